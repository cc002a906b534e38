/*
 * Banner row that loads an image and passes its link on when tapped. createView inflates the
 * layout and sets the click handler. bindItem shows the image named by the pair's title and keeps
 * the subtitle as the link. setAppController must be called before bindItem, and setListener
 * before a tap with a link, since both fields start null. The generic bind does nothing, so items
 * must go through bindItem.
 */
package com.jalrolix.mocha.holder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.TextPair;

public class GameBannerHolder extends BaseHolder {
    private OnBannerClickListener listener;
    private TextPair item;
    private ImageView bannerImage;
    private String link;
    private ApplicationController appController;

    public GameBannerHolder() {
    }


    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.item_game_banner, parent, false);
        bannerImage = (ImageView) view.findViewById(R.id.image_banner);

        // Taps are ignored when the link is null or empty. The listener is reached only after
        // bindItem has stored a non-empty subtitle.
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!TextUtils.isEmpty(link)) {
                    listener.onLinkClick(link);
                }
            }
        });

        view.setTag(this);
        setView(view);
    }

    public void setAppController(ApplicationController appController) {
        this.appController = appController;
    }

    /**
     * The pair's title is used as the image address and its subtitle as the link.
     */
    public void bindItem(TextPair item) {
        this.item = item;
        appController.getAvatarManager().displayFeedImage(bannerImage, item.getTitle());
        link = item.getSubtitle();
    }

    @Override
    public void bind(Object item) {

    }

    /**
     * A null argument is ignored, and any earlier listener is kept.
     */
    public void setListener(OnBannerClickListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public interface OnBannerClickListener {
        void onLinkClick(String url);

    }
}
