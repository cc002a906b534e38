/*
 * Shows one banner image for a StrangerStickyTitle and reports taps to an ItemClickListener.
 * createView inflates the layout against the parent without attaching it and installs the click
 * handler once. bind stores the item and has the avatar manager load the item's image URL into
 * that view.
 */
package com.jalrolix.mocha.holder;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.StrangerStickyTitle;
import com.jalrolix.mocha.listener.ItemClickListener;

public class StrangerStickyHolder extends BaseHolder {
    private static final String TAG = "k";
    private Context context;
    private StrangerStickyTitle item;
    private ApplicationController application;
    private ItemClickListener listener;

    private ImageView stickyImage;


    
    public StrangerStickyHolder(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        application = (ApplicationController) context.getApplicationContext();
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.stranger_sticky_holder,parent,false);
        stickyImage = (ImageView) view.findViewById(R.id.stranger_sticky_image);
        // Installed once per view, it reads the item field at tap time, so it reports whatever
        // bind stored last, or null if tapped before any bind.
        stickyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBannerClick(item);
            }
        });
        view.setTag(this);
        setView(view);
    }

    @Override
    public void bind(Object item) {
        this.item = (StrangerStickyTitle) item;
        bindImage();
    }

    private void bindImage() {
        Log.d(TAG, "drawHolderDetail");
        application.getAvatarManager().displayFeedImage(stickyImage,item.getImageUrl());
    }
}
