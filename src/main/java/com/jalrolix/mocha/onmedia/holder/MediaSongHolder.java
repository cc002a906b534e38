/*
 * Row holder for a song item. createView inflates the song layout and keeps its name, singer and
 * thumbnail views; bind then casts the item to MediaModel and fills those views. The highlighted
 * flag, set through setHighlighted before binding, chooses the colour of the name. onClick passes
 * the bound item with the fixed id 1023 to listener when one is set.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.listener.ClickHandler;

public class MediaSongHolder extends BaseHolder implements View.OnClickListener {
    private static final String TAG = "n";
    private MediaSongHolder self;
    private Object item;
    private boolean highlighted;
    private Context context5;
    private ClickHandler.ClickCallback listener;

    private ImageView thumbView;
    private TextView songNameView;
    private TextView singerView;


    private Resources resources;

    public MediaSongHolder(Context context) {
        this.context5 = context;
        resources = context.getResources();
        self = this;
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater layoutInflater) {
        // The passed convertView is replaced by a new inflation each time, so the view handed in
        // is not reused.
        convertView = layoutInflater.inflate(R.layout.holder_onmedia_song_item, parent, false);
        this.songNameView = convertView.findViewById(R.id.tvw_name_song);
        this.singerView = convertView.findViewById(R.id.tvw_name_singer);
        this.thumbView = convertView.findViewById(R.id.img_thumb);
        convertView.setTag(self);
        setView(convertView);
    }


    public void bindMedia(MediaModel mediaModel) {

        songNameView.setText(mediaModel.getName());
        // Highlighted rows use bg_mocha and others use text_song_name; the flag is read only here,
        // so setHighlighted has to come before bind for the change to show.
        songNameView.setTextColor(getHighlighted() ? ContextCompat.getColor(context5, R.color.bg_mocha) : ContextCompat.getColor(context5, R.color.text_song_name));
        // A null singer is replaced by an empty string.
        singerView.setText(mediaModel.getSinger() != null ? mediaModel.getSinger() : "");

        if (mediaModel.getImage() != null) {
            ((ApplicationController) context5.
                    getApplicationContext()).getAvatarManager().displayAvatar(thumbView, mediaModel.getImage());
        } else {
            // With no image, the thumbnail is set to a plain colour resource, which also replaces
            // any avatar left from the row's previous item.
            thumbView.setImageResource(R.color.bg_onmedia_content_item);
        }

    }

    @Override
    public void bind(Object item) {
        this.item = item;
        // The item must be a MediaModel; any other type throws ClassCastException at this cast.
        bindMedia((MediaModel) this.item);

    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean getHighlighted() {
        return highlighted;
    }

    @Override
    public void onClick(View v) {
        if (null != listener) {
            // The id 1023 goes where ClickCallback expects a position; the click is ignored while
            // listener is null.
            listener.onItemClick2(v, item, 1023);
        }
    }

}
