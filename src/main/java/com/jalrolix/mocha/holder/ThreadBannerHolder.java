/*
 * Fills a chat-list-style row from a BannerMocha: the title goes into the name view, the
 * description into the last-content line and the icon URL into the avatar. createView inflates
 * holder_thread_banner_layout against the parent without attaching it and caches those three
 * views; bind stores the banner and writes them.
 */
package com.jalrolix.mocha.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.BannerMocha;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;

/**
 * show banner as a thread
 */
public class ThreadBannerHolder extends BaseHolder {
    private Context context;
    private ApplicationController application;
    private ThreadBannerHolder self = this;

    private BannerMocha banner;
    private CircleImageView avatarImage;
    private TextView titleText;
    private EllipsisTextView descText;

    public ThreadBannerHolder(Context context) {
        this.context = context;
        this.application = (ApplicationController) context.getApplicationContext();
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.holder_thread_banner_layout,parent,false);
        avatarImage = (CircleImageView) view.findViewById(R.id.thread_avatar);
        titleText = (TextView) view.findViewById(R.id.thread_name);
        descText = (EllipsisTextView) view.findViewById(R.id.thread_last_content);

        view.setTag(self);
        setView(view);
    }

    @Override
    public void bind(Object item) {
        banner = (BannerMocha) item;
        bindData();
    }

    private void bindData() {
        titleText.setText(banner.getTitle());
        String desc = banner.getDesc();
        // The description is passed as the text and also as its own hashCode, so getDesc must not
        // return null or hashCode throws NullPointerException.
        descText.setEmoticon(context,desc,desc.hashCode(),desc);
        application.getAvatarManager().displayAvatarUrl(banner.getIcon(), avatarImage);
    }
}
