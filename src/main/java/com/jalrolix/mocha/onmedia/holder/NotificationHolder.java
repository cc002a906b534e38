/*
 * Renders one media notification row. createView caches the avatar, text, time and site views.
 * bind stores the NotificationModel, chooses the seen or unseen background, formats the time and
 * site, and then calls bindActor. bindActor resolves the actor's display name and avatar and
 * builds the sentence shown in contentView through buildActionText and the onmedia_notify format.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.NotificationModel;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.ui.CircleImageView;

public class NotificationHolder extends BaseHolder {

    private static final String TAG = "k";


    private View rootView;

    private CircleImageView avatarView;

    private TextView avatarTextView;

    private TextView contentView;

    private TextView timeView;

    private TextView siteView;

    private NotificationModel notification;

    private ApplicationController app;

    private Resources resources;

    private ContactManager contactManager;

    private AvatarLoader avatarLoader;

    private FeedManager onMediaManager;

    public NotificationHolder(ApplicationController context) {
        app = context;
        resources = app.getResources();
        contactManager = app.getContactManager();
        avatarLoader = app.getAvatarManager();
        onMediaManager = app.getLocationManager();
    }

    /**
     * Formats the name and then appends the phrase for the action. SHARE and POST get the same
     * phrase, and any other action type returns only the formatted name.
     */
    private String buildActionText(String name) {
        name = ClipboardHelper.formatDisplayName(name);
        switch (notification.getActionType()) {
            case LIKE:
                name += " " + resources.getString(R.string.connections_cung_thich);
                break;
            case COMMENT:
                name += " " + resources.getString(R.string.feed_comment_on);
                break;
            case SHARE:
                name += " " + resources.getString(R.string.connections_cung_chia_se);
                break;
            case POST:
                name += " " + resources.getString(R.string.connections_cung_chia_se);
                break;
        }
        return name;
    }

    /**
     * A user_type of 0 resolves the actor by phone number through contacts. Every other type uses
     * the name and avatar URL sent with the notification.
     */
    private void bindActor() {
        UserInfo user = notification.getUserInfo();
        if (user != null) {
            String name = "";
            String avatar = "";
            // getDimension returns pixels as a float. The cast drops the fraction, so 40.5 becomes
            // 40.
            int AVATAR_SIZE = (int) resources.getDimension(R.dimen.avatar_small_size);
            if (user.getUser_type() ==
                    0) {
                String msisdn = user.getMsisdn();
                // With an empty msisdn, name and avatar both stay empty. The avatar loader gets
                // "", and the sentence is built with an empty name.
                if (!TextUtils.isEmpty(msisdn)) {
                    ContactModel phoneNumber = contactManager.getPhoneNumberByKey(msisdn);
                    if (phoneNumber != null) {
                        AppLogger.info(TAG, "avatar: " + user.getAvatar());
                        name = buildActionText(phoneNumber.getName());
                        avatarLoader.displayAvatar(avatarView, avatarTextView, phoneNumber, AVATAR_SIZE);
                    } else {
                        // user ngoai danh ba
                        String displayName;
                        if (!TextUtils.isEmpty(user.getName())) {
                            displayName = user.getName();
                        } else {
                            displayName = TextFormatUtils.maskString(msisdn);
                        }
                        name = buildActionText(displayName);
                        // For users flagged by isUserMocha, an avatar value of "0" becomes "" and
                        // any other value is turned into a URL from avatar, msisdn and size. For
                        // other users the value is used as it is.
                        if (user.isUserMocha())
                            avatar = user.getAvatar().equals("0") ? "" : avatarLoader.buildAvatarUrl(user.getAvatar(), user.getMsisdn(), AVATAR_SIZE);
                        else avatar = user.getAvatar();
                        avatarLoader.setAvatar(avatarView, avatarTextView, avatar
                                , user.getMsisdn(), displayName, AVATAR_SIZE);
                    }
                } else {
                    AppLogger.warn(TAG, "wtf ko tra ve msisdn");
                    avatarLoader.setAvatar(avatarView, avatarTextView, avatar
                            , user.getMsisdn(), "", AVATAR_SIZE);
                }
            } else {
                name = buildActionText(user.getName());
                avatarLoader.loadAvatarUrl((ImageView) avatarView, user.getAvatar(), AVATAR_SIZE);
                AppLogger.info(TAG, "url avatar off: " + user.getAvatar());
            }
            // A missing content or an empty item name leaves the second format argument as "".
            FeedContent content = notification.getContent();
            String nameContent = "";
            if (content != null && !TextUtils.isEmpty(content.getItemName())) {
                nameContent = content.getItemName();
            }
            // The name comes already encoded and in bold from buildActionText; the item name is
            // HTML-encoded before Html.fromHtml, so "<" or "&" in it is shown as text.
            String format = String.format(resources.getString(R.string.onmedia_notify),
                    name, TextUtils.htmlEncode(nameContent));
            AppLogger.info(TAG, "comment: " + format);
            // Html.fromHtml turns the markup in the onmedia_notify string into styled text.
            contentView.setText(Html.fromHtml(format));
        } else {
            // With no user, contentView is not written, so a recycled row keeps the text from its
            // previous binding.
            AppLogger.warn(TAG, "sao lai vao day dc @@ user null");
        }
    }

    @Override
    public void createView(ViewGroup parent, View convertView, int position, LayoutInflater inflater) {
        // A null parent means the root's layout_* attributes are not applied against a container.
        convertView = inflater.inflate(R.layout.holder_onmedia_notification, null);
        rootView = convertView.findViewById(R.id.layout_holder_notification);
        avatarView = (CircleImageView) convertView.findViewById(R.id.img_notify_avatar);
        avatarTextView = (TextView) convertView.findViewById(R.id.tvw_notify_avatar);
        contentView = (TextView) convertView.findViewById(R.id.tvw_notify_content);
        timeView = (TextView) convertView.findViewById(R.id.tvw_notify_time);
        siteView = (TextView) convertView.findViewById(R.id.tvw_notify_site);
        convertView.setTag(this);
        setView(convertView);
    }

    @Override
    public void bind(Object data) {
        notification = (NotificationModel) data;
        // 1: the notification has already been seen
        if (notification.getActive() == 1) {
            rootView.setBackgroundResource(R.drawable.bg_onmedia_notify_seen);
        } else {
            rootView.setBackgroundResource(R.drawable.bg_onmedia_notify);
        }
        // The time is formatted relative to now, adjusted by onMediaManager.getDeltaTime().
        String textTime = TimeHelper.formatFeedTime(app, notification.getTime(), onMediaManager.getDeltaTime());
        timeView.setText(textTime);
        // With no content, the site label is cleared rather than left from the previous row.
        siteView.setText(notification.getContent() != null ? notification.getContent().getSite() : "");
        // This runs last because bindActor reads the notification field set at the top of bind.
        bindActor();
    }
}
