/*
 * Renders one social-friend row with name, status, avatar and follow buttons. bind stores the
 * SocialFriendInfo, fills the views through bindFriendInfo, which finishes with bindFollowStatus,
 * and then attaches three click listeners that pass the friend to the ThreadActionListener. The
 * contact field carries the locally found ContactModel for avatar taps. createView must run before
 * bind, since every step uses the views it looks up.
 */
package com.jalrolix.mocha.holder2;

import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.ThreadAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.friend.SocialFriendInfo;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;

public class SocialFriendViewHolder extends BaseHolder {

    /**
     * Tag passed to AppLogger for this holder's warnings.
     */
    private static final String TAG = "d";

    private SocialFriendInfo friend;
    /**
     * Set from getUserInfo for user type 0 and cleared for other user types. The branch for an
     * empty or own number leaves it unchanged from the previous bind.
     */
    private ContactModel contact = null;

    private View itemView;

    private Resources resources;
    private CircleImageView avatar;
    private TextView avatarText;
    private TextView listenButton;
    private TextView nameText;
    private EllipsisTextView infoText;

    private FrameLayout avatarFrame;
    private ImageView cancelButton;
    private AvatarLoader imageLoader;
    private ThreadAdapter.ThreadActionListener listener;


    private ApplicationController app;

    /**
     * Fills the inherited context field with the application and caches its resources and avatar
     * manager.
     */
    public SocialFriendViewHolder(ApplicationController app, ThreadAdapter.ThreadActionListener mCallback) {
        this.app = app;
        this.context = app;
        resources = context.getResources();
        this.listener = mCallback;
        imageLoader = app.getAvatarManager();
    }

    /**
     * With an empty msisdn both buttons are hidden. Relation 2 shows a gray follow_none button,
     * and relation 1 shows the cancel button plus a purple button. Any other relation shows the
     * listen button only for user type 0 when the friend is a Mocha user or the number is valid.
     * For example, relation 0, user type 0 and a non-Mocha friend with a valid number gets the
     * purple-bordered around_listen button.
     */
    private void bindFollowStatus(String msisdn) {
        if (TextUtils.isEmpty(msisdn)) {
            cancelButton.setVisibility(View.GONE);
            listenButton.setVisibility(View.GONE);
        } else {
            if (friend.getRelation() == 2) {
                cancelButton.setVisibility(View.GONE);
                listenButton.setVisibility(View.VISIBLE);
                listenButton.setText(resources.getString(R.string.contact_follow_none));
                listenButton.setBackgroundResource(R.drawable.selector_rec_w_border_gray);
                listenButton.setTextColor(ContextCompat.getColor(context, R.color.text_gray));

            } else if (friend.getRelation() == 1) {
                cancelButton.setVisibility(View.VISIBLE);
                listenButton.setVisibility(View.VISIBLE);
                listenButton.setText(resources.getString(R.string.contact_follow_be_followed));
                listenButton.setBackgroundResource(R.drawable.selector_rec_purple);
                listenButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            } else {
                cancelButton.setVisibility(View.GONE);
                if (friend.getUserType() == 0 && (friend.isMochaUser() || PhoneNumberHelper
                        .getInstance().isValidNumber(msisdn))) {
                    listenButton.setVisibility(View.VISIBLE);
                    listenButton.setText(resources.getString(R.string.around_listen));
                    listenButton.setBackgroundResource(R.drawable.selector_rec_w_border_purple);
                    listenButton.setTextColor(ContextCompat.getColor(context, R.color.bg_mocha));

                } else {
                    listenButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * An empty msisdn or the account's own number blanks the row with the default avatar. That
     * branch neither touches cancelButton nor calls bindFollowStatus.
     */
    private void bindFriendInfo() {
        if (TextUtils.isEmpty(friend.getMsisdn()) || friend.getMsisdn().equals
                (app.getAccountManager().getMyNumber())) {
            AppLogger.warn(TAG, "server lỗi bắn cả số của mình về");
            nameText.setText("");
            infoText.setVisibility(View.INVISIBLE);
            avatar.setImageResource(R.drawable.ic_avatar_default);
            avatarText.setText("");
            listenButton.setVisibility(View.GONE);
        } else {
            int avatarSize = (int) resources.getDimension(R.dimen.avatar_small_size);
            String msisdn = friend.getMsisdn();
            if (friend.getUserType() == 0) {
                if (TextUtils.isEmpty(msisdn)) {
                    AppLogger.warn(TAG, "server error khong co msisdn");
                    return;
                } else {
                    //khi user con tim thay trong danh ba trong may
                    contact = friend.getUserInfo();
                    // A locally found contact supplies the name, avatar and status instead of the
                    // server fields.
                    if (contact != null) {
                        nameText.setText(contact.getName());
                        imageLoader.displayAvatar(avatar, avatarText, contact,
                                avatarSize);
                        if (TextUtils.isEmpty(contact.getStatus())) {
                            infoText.setVisibility(View.INVISIBLE);
                        } else {
                            infoText.setVisibility(View.VISIBLE);
                            infoText.setEmoticon(context, contact.getStatus(), contact.getStatusHash(), contact);
                        }
                    } else {
                        //su dung thong tin server tra ve
                        String nameStr = friend.getName();
                        // Without a server name, the masked msisdn is shown and is also passed to
                        // setAvatar as the name.
                        if (TextUtils.isEmpty(friend.getName())) {
                            nameStr = TextFormatUtils.maskString(msisdn);
                        }
                        nameText.setText(nameStr);
                        String infoStr = friend.getStatus();
                        if (TextUtils.isEmpty(infoStr)) {
                            infoText.setVisibility(View.INVISIBLE);
                        } else {
                            infoText.setVisibility(View.VISIBLE);
                            // The status string's own hashCode is passed as the hash alongside the
                            // string.
                            infoText.setEmoticon(app, infoStr, infoStr.hashCode(), infoStr);
                        }
                        String avatarUrl = null;
                        // Mocha users get a URL built from the avatar value, msisdn and size, but
                        // only when the avatar value is non-empty; otherwise avatarUrl stays null.
                        // Non-Mocha friends use the avatar value as given.
                        if (friend.isMochaUser()) {
                            if (!TextUtils.isEmpty(friend.getAvatar())) {
                                avatarUrl = imageLoader.buildAvatarUrl(friend.getAvatar
                                        (), msisdn, avatarSize);
                            }
                        } else {
                            avatarUrl = friend.getAvatar();
                        }
                        imageLoader.setAvatar(avatar, avatarText, avatarUrl, msisdn, nameStr,
                                avatarSize);
                    }
                }
            } else {
                // Other user types get no local contact, and the avatar is loaded straight from
                // the friend's avatar value.
                contact = null;
                imageLoader.loadAvatarUrl(avatar, friend.getAvatar(), avatarSize);
                nameText.setText(friend.getName());
                String infoStr = friend.getStatus();
                if (TextUtils.isEmpty(infoStr)) {
                    infoText.setVisibility(View.INVISIBLE);
                } else {
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setEmoticon(app, infoStr, infoStr.hashCode(), infoStr);
                }
                // bindFollowStatus runs afterwards and shows this button again for relation 1 or
                // 2.
                listenButton.setVisibility(View.GONE);
            }
            // Runs last so its button state overrides the listen-button visibility set above.
            bindFollowStatus(msisdn);
        }
    }

    /**
     * New listener objects are created on every bind and replace the previous ones. They read
     * friend and contact when clicked, so they use the values from the latest bind.
     */
    private void setupListeners() {
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Listen taps go to onThreadClick.
                    listener.onThreadClick(friend);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Cancel taps go to onThreadLongClick.
                    listener.onThreadLongClick(friend);
                }
            }
        });

        avatarFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Avatar taps pass both the friend and the local contact, which may be null.
                    listener.onParticipantClick(friend, contact);
                }
            }
        });

    }

    /**
     * convertView and viewType are ignored, so a new view is always inflated. The tag lets code
     * that holds the view get this holder back.
     */
    @Override
    public void createView(ViewGroup viewGroup, View convertView, int viewType, LayoutInflater
            inflater) {
        View view = inflater.inflate(R.layout.holder_social_friend, viewGroup, false);
        itemView = view;
        avatar = (CircleImageView) view
                .findViewById(R.id.holder_avatar);
        avatarFrame = (FrameLayout) view
                .findViewById(R.id.holder_layout_avatar);

        nameText = (TextView) view
                .findViewById(R.id.holder_name);

        avatarText = (TextView) view
                .findViewById(R.id.holder_avatar_text);

        infoText = (EllipsisTextView) view
                .findViewById(R.id.holder_info);
        cancelButton = (ImageView) view
                .findViewById(R.id.holder_button_cancel);

        listenButton = (TextView) view
                .findViewById(R.id.holder_button_listen);
        view.setTag(this);
        setView(view);
    }

    /**
     * A null object returns before the views or listeners are touched, so both stay as last bound.
     * A non-SocialFriendInfo object throws ClassCastException.
     */
    @Override
    public void bind(Object object) {
        friend = (SocialFriendInfo) object;
        if (friend == null) {
            return;
        }
        bindFriendInfo();
        setupListeners();
    }

}
