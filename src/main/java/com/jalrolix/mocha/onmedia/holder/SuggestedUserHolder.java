/*
 * Row holder that shows a contact's name and avatar in the user-like layout, with the chat button
 * hidden. createView inflates the layout and keeps its views. bind casts the item to ContactModel,
 * sets the name, and asks the app's avatar manager to draw the avatar at the small avatar size.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.ui.CircleImageView;

public class SuggestedUserHolder extends BaseHolder {
    private static final String TAG = "p";
    private ApplicationController app;
    private Resources resources;
    private ContactModel contact;

    private TextView avatarTextView;
    private CircleImageView avatarView;
    private TextView nameView;
    private Button chatButton;

    public SuggestedUserHolder(ApplicationController app) {
        this.app = app;
        this.resources = app.getResources();
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater layoutInflater) {
        convertView = layoutInflater.inflate(
                R.layout.holder_onmedia_user_like,
                parent, false);
        this.chatButton = convertView.findViewById(R.id.onmedia_button_chat);
        // The chat button is hidden for every row of this holder, and bind never shows it again.
        this.chatButton.setVisibility(View.GONE);
        this.nameView = convertView.findViewById(R.id.tvw_onmedia_user);
        this.avatarView = convertView.findViewById(R.id.img_onmedia_avatar);
        this.avatarTextView = convertView.findViewById(R.id.tvw_onmedia_avatar);

        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object item) {
        // The item must be a ContactModel; any other type throws ClassCastException here.
        contact = (ContactModel) item;
        nameView.setText(contact.getName());
        // The dimension is cut to whole pixels by the int cast, so 40.5 becomes 40.
        int defaultSize = (int) resources.getDimension(R.dimen.avatar_small_size);
        app.getAvatarManager().displayAvatar(avatarView, avatarTextView,
                contact, defaultSize);
    }
}
