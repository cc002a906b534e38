/*
 * List row for a song, filled from either a search query or a media model. createView caches the
 * title, singer, thumbnail and play-icon views, and bind stores the item and chooses a binder by
 * its runtime type. Both binders make this holder the play icon's click listener. onClick passes
 * the stored item, with code 1023, to the ClickCallback given in the constructor. An item of any
 * other type is stored but leaves the views as they were.
 */
package com.jalrolix.mocha.holder;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.SearchQuery;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.listener.ClickHandler;

public class SongHolder extends BaseHolder implements View.OnClickListener {
    private static final String TAG = SongHolder.class.getSimpleName();

    private SongHolder self;
    private ImageView thumbView;
    private TextView titleView;
    private TextView singerView;
    private ImageView tryPlayIcon;
    private Context mContext;
    private ClickHandler.ClickCallback listener;
    /**
     * The last item passed to bind, of any type. onClick sends this item, so a tap reports
     * whatever was bound most recently.
     */
    private Object item;

    private Resources resources;

    public SongHolder(Context context, ClickHandler.ClickCallback listener) {
        this.mContext = context;
        this.resources = context.getResources();
        this.listener = listener;
        self = this;
    }

    /**
     * Shows the model's name and its singer, using an empty string when the singer is null. The
     * image value goes to the avatar manager as given, without a domain prefix.
     */
    private void bindMediaModel(MediaModel item) {
        self.tryPlayIcon.setOnClickListener(this);
        self.titleView.setText(item.getName());
        self.singerView.setText(item.getSinger() != null ? item.getSinger() : "");
        ApplicationController app = (ApplicationController) mContext.getApplicationContext();
        app.getAvatarManager().displayAvatar(thumbView, item.getImage());
    }

    private void bindSearchQuery(SearchQuery item) {
        self.tryPlayIcon.setOnClickListener(this);
        String title = item.getKeyQuery();
        // Upper-cases only the first character, so "rock ballad" becomes "Rock ballad". A null or
        // empty key is set as it is.
        if (title != null && title.length() > 0) {
            title = item.getKeyQuery().substring(0, 1).toUpperCase() + item.getKeyQuery().substring(1);
        }
        self.titleView.setText(title);
        self.singerView.setText(item.getSinger() != null ? item.getSinger() : "");
        ApplicationController app = (ApplicationController) mContext.getApplicationContext();
        String imageDomain = DomainManager.getInstance(mContext).getImageDomain();
        String linkView = null;
        // The image value is joined directly after the image domain, so a domain ending in '/'
        // plus "a.jpg" gives that domain followed by "a.jpg". If either part is empty, the avatar
        // manager gets null.
        if (!TextUtils.isEmpty(item.getImage()) && !TextUtils.isEmpty(imageDomain)) {
            linkView = imageDomain + item.getImage();
        }
        app.getAvatarManager().displayAvatar(thumbView, linkView);
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.holder_song, parent, false);
        self.titleView = (TextView) view.findViewById(R.id.title);
        self.singerView = (TextView) view.findViewById(R.id.singer);
        self.thumbView = (ImageView) view.findViewById(R.id.image_thumnail);
        self.tryPlayIcon = (ImageView) view.findViewById(R.id.try_play_icon);

        view.setTag(self);
        setView(view);
    }

    @Override
    public void bind(Object item) {
        this.item = item;
        if (item instanceof SearchQuery) {
            bindSearchQuery((SearchQuery) item);
        } else if (item instanceof MediaModel) {
            bindMediaModel((MediaModel) item);
        }
    }

    /**
     * A null listener makes taps do nothing.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemClick2(view, item, 1023);
        }
    }
}
