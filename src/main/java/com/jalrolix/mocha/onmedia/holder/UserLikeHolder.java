/*
 * Row holder for a user, showing a name, an avatar and a chat button whose look depends on who the
 * user is. bind stores the UserInfo and then calls bindViews, which picks the name and avatar in
 * three cases. The first case is the current account's own number. The second is a user of type 0,
 * looked up in the phone contacts first. The third is any other type, shown with its own name and
 * avatar. bindClicks then connects the chat button and the whole row to
 * UserInfoAdapter.UserActionListener.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.UserInfoAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.ui.CircleImageView;

public class UserLikeHolder extends BaseHolder {
    private static final String TAG = "o";
    private ApplicationController app;
    private Resources resources;
    private AccountManager account;
    private String msisdn;
    private String displayName;
    private AvatarLoader avatarLoader;
    private ContactManager contactManager;
    private ContactModel contact;
    private String avatarUrl;
    /**
     * True when the bound number is the current account's own; chat button clicks are ignored in
     * that case.
     */
    private boolean isSelf;
    private View rootView;

    //callback
    private UserInfoAdapter.UserActionListener listener;

    private TextView avatarTextView;
    private CircleImageView avatarView;
    private TextView nameView;
    private Button chatButton;
    private UserInfo userInfo;

    public UserLikeHolder(ApplicationController app, UserInfoAdapter.UserActionListener listener) {
        // setContext gives BaseHolder the context that bindViews later uses to resolve the
        // button's text colour.
        setContext(app);
        this.resources = app.getResources();
        this.app = app;
        this.listener = listener;
        account = this.app.getAccountManager();
        contactManager = this.app.getContactManager();
        avatarLoader = this.app.getAvatarManager();
    }

    /**
     * Runs on every bind and replaces both click listeners; the handlers read userInfo and isSelf
     * when clicked, so they always act on the most recently bound user.
     */
    private void bindClicks() {
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A chat tap is dropped on the user's own row and when no listener was given.
                if (!isSelf && listener != null) listener.onUserSelected(userInfo);
            }
        });
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the row calls onUserRemoved with the bound user, and this
                // includes the user's own row.
                if (listener != null) listener.onUserRemoved(userInfo);
            }
        });
    }

    private void bindViews() {
        msisdn = userInfo.getMsisdn();
        String currentNumber = account.getUserNumber();
        String currentName = account.getNickname();
        // An empty or null number returns before any view is touched, so the name, avatar, button
        // and isSelf keep the values from the previous bind.
        if (TextUtils.isEmpty(msisdn)) return;
        int defaultSize = (int) resources.getDimension(R.dimen.avatar_small_size);
        // On the user's own row, the nickname and the current user's avatar are shown and the chat
        // button is made INVISIBLE, which keeps its space in the layout.
        if (msisdn.equals(currentNumber)) {
            displayName = currentName;
            isSelf = true;

            chatButton.setVisibility(View.INVISIBLE);
            avatarLoader.displayAvatar(avatarView, avatarTextView,
                    avatarTextView, account.getCurrentUser(), null);
        } else {
            isSelf = false;
            // A user_type of 0 is looked up in the phone contacts; any other type shows the name
            // and avatar from userInfo directly, with no chat button.
            if (userInfo.getUser_type() == 0) {
                // A saved contact's name and avatar take priority over the ones in userInfo.
                contact = contactManager.getPhoneNumberByKey(msisdn);
                if (contact != null) {
                    displayName = contact.getName();
                    avatarLoader.displayAvatar(avatarView, avatarTextView,
                            contact, defaultSize);
                } else {
                    // When userInfo has no name, the number is shown in the form
                    // TextFormatUtils.maskString returns instead of in full.
                    displayName = TextUtils.isEmpty(userInfo.getName()) ?
                            TextFormatUtils.maskString(msisdn) : userInfo.getName();
                    String avatar = userInfo.getAvatar();
                    // For isUserMocha users, the avatar value goes through buildAvatarUrl with the
                    // number and size, and "0" becomes an empty string; for other users the value
                    // is passed on unchanged.
                    avatarUrl = userInfo.isUserMocha() ? (avatar.equals("0") ? "" :
                            avatarLoader.buildAvatarUrl(avatar, msisdn, defaultSize)) : avatar;
                    avatarLoader.setAvatar(avatarView, avatarTextView,
                            avatarUrl, msisdn, displayName, defaultSize);
                }
                // The chat button shows only for isUserMocha users; its background, colour and
                // label are set again on every bind because the row may be reused.
                if (userInfo.isUserMocha()) {
                    chatButton.setVisibility(View.VISIBLE);
                    chatButton.setBackgroundResource(R.drawable.selector_rec_w_border_purple);
                    chatButton.setTextColor(ContextCompat.getColor(context, R.color.bg_mocha));
                    chatButton.setText(resources.getString(R.string.chat));
                } else {
                    chatButton.setVisibility(View.INVISIBLE);
                }
            } else {
                chatButton.setVisibility(View.INVISIBLE);
                // The name from userInfo is shown as given, even if it is empty.
                displayName = userInfo.getName();
                avatarUrl = userInfo.getAvatar();
                avatarLoader.setAvatar(avatarView, avatarTextView,
                        avatarUrl, msisdn, displayName, defaultSize);
            }
        }
        nameView.setText(displayName);
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater layoutInflater) {
        // The row view is kept in rootView so that bindClicks can attach the whole-row click to
        // it.
        rootView = layoutInflater.inflate(
                R.layout.holder_onmedia_user_like,
                parent, false);
        this.chatButton = rootView.findViewById(R.id.onmedia_button_chat);
        this.nameView = rootView.findViewById(R.id.tvw_onmedia_user);
        this.avatarView = rootView.findViewById(R.id.img_onmedia_avatar);
        this.avatarTextView = rootView.findViewById(R.id.tvw_onmedia_avatar);

        rootView.setTag(this);
        setView(rootView);
    }

    @Override
    public void bind(Object item) {
        // The item must be a UserInfo; any other type throws ClassCastException before any view
        // changes.
        userInfo = (UserInfo) item;
        bindViews();
        bindClicks();
    }
}
