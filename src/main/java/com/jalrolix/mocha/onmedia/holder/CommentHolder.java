/*
 * Binds one FeedAction into a comment row. The constructor resolves managers and the current
 * account's name and number from the application context, createView inflates the row and caches
 * its child views, and bind fills name, avatar, text and relative time. createView must run before
 * bind, which writes to the cached views. Taps on avatar or name forward the commenter to onUser,
 * and long presses on avatar, name or time forward the whole action to onAction; all of them do
 * nothing while no listener is set.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedAction;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.listener.UserActionListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.TagTextView;

public class CommentHolder extends BaseHolder {

	private static final String TAG = "b";
	private Context context;
	private View avatarLayout;
	private UserActionListener listener;

	private FeedManager configManager;
	private ContactManager contactManager;
	private AvatarLoader imageLoader;
	private ApplicationController app;
	private Resources resources;
	private ReengAccount userAccount;
	private String myName;
	private String myMsisdn;

	/**
	 * name, msisdn and contact are overwritten on every bind and hold only the values of the last
	 * bound comment.
	 */
	private String name;
	private String msisdn;

	private CircleImageView avatarImage;
	private TextView avatarText;
	private TagTextView contentText;

	private LinearLayout commentLayout;
	private TextView nameText;
	private TextView timeText;
	private TagOnMedia.OnClickTag onClickTag;
	private ContactModel contact;

	/**
	 * Account name and number are read once here, so rows compare against the account that was
	 * current when the holder was built. getApplicationContext() must return the
	 * ApplicationController, or the cast throws.
	 */
	public CommentHolder(Context context) {
		this.context = context;
		this.resources = context.getResources();
		app = (ApplicationController) this.context.getApplicationContext();
		imageLoader = app.getAvatarManager();
		contactManager = app.getContactManager();
		configManager = app.getLocationManager();
		userAccount = app.getAccountManager().getCurrentAccount();
		myName = userAccount.getName();
		myMsisdn = userAccount.getPhoneNumber();
	}

	@Override
	public void createView(ViewGroup viewGroup, View convertView, int type, LayoutInflater inflater) {
		convertView = inflater.inflate(R.layout.holder_onmedia_comment_status, viewGroup, false);
		nameText = convertView.findViewById(R.id.tvw_comment_name);
		timeText = convertView.findViewById(R.id.tvw_comment_time);
		avatarImage = convertView.findViewById(R.id.img_comment_user);
		avatarLayout = convertView.findViewById(R.id.layout_avatar_comment);
		avatarText = convertView.findViewById(R.id.tvw_comment_avatar);
		contentText = convertView.findViewById(R.id.tvw_comment_content);
		// Comment text is capped at ten lines.
		contentText.setMaxLines(10);
		commentLayout = convertView.findViewById(R.id.layout_onmedia_comment);
		convertView.setTag(this);
		setView(convertView);
	}

	public void setOnClickTag(TagOnMedia.OnClickTag onClickTag) {
		this.onClickTag = onClickTag;
	}

	public void setListener(UserActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void bind(Object item) {
		FeedAction feedAction = (FeedAction) item;
		AppLogger.info(TAG, "comment; " + feedAction.toString());
		bindComment(feedAction);
	}

	/**
	 * A comment without user info returns before any view is touched.
	 */
	private void bindComment(final FeedAction feedAction) {
		final UserInfo userInfo = feedAction.getUserInfo();
		if (userInfo == null) {
			return;
		}
		int avatarSize = (int) resources.getDimension(R.dimen.avatar_small_size);
		msisdn = userInfo.getMsisdn();
		if (userInfo.getUser_type() == 0) {
			// Only user_type 0 is resolved by number. The own number shows the account name and
			// avatar, and a saved contact shows its contact name; otherwise the commenter's name
			// is used, or the masked number when that name is empty. Other types show name and
			// avatar from userInfo.
			if (msisdn.equals(myMsisdn)) {
				name = myName;
				imageLoader.displayAvatar(avatarImage, avatarText, avatarText, userAccount, null);
			} else {
				contact = contactManager.getPhoneNumberByKey(msisdn);
				if (contact != null) {
					name = contact.getName();
					imageLoader.displayAvatar(avatarImage, avatarText, contact, avatarSize);
				} else {
					name = TextUtils.isEmpty(userInfo.getName())
							? TextFormatUtils.maskString(msisdn) : userInfo.getName();
					String avatar;
					if (userInfo.isUserMocha()) {
						// The avatar value "0" is replaced by an empty string before setAvatar;
						// other app-user values are expanded by buildAvatarUrl with number and
						// size.
						if (userInfo.getAvatar().equals("0")) {
							avatar = "";
						} else {
							avatar = imageLoader.buildAvatarUrl(userInfo.getAvatar(), userInfo.getMsisdn(), avatarSize);
						}
					} else {
						avatar = userInfo.getAvatar();
					}
					imageLoader.setAvatar(avatarImage, avatarText,avatar,userInfo.getMsisdn(), name, avatarSize);
				}
			}
		} else {
			name = userInfo.getName();
			imageLoader.displayAvatar(avatarImage, userInfo.getAvatar(), avatarSize);
		}
		nameText.setText(name);
		String comment = feedAction.getComment();
		// An empty comment is shown as the uppercase share string, so a share action with no text
		// still shows a label.
		if (TextUtils.isEmpty(comment)) {
			String shareText = resources.getString(R.string.connections_share_uppercase);
			contentText.setText(shareText);
		} else {
			if (feedAction.getListTag() == null || feedAction.getListTag().isEmpty()) {
				contentText.setEmoticon(app, comment, comment.hashCode(), comment);
			} else {
				contentText.setEmoticonWithTag(app, comment, comment.hashCode(),
						comment, feedAction.getListTag(), onClickTag);
			}
		}

		timeText.setText(TimeHelper.formatTimeAgo(app, feedAction.getTimeStamp(), configManager.getDeltaTime()));
		avatarLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onUser(userInfo);
				}
			}
		});
		nameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onUser(userInfo);
				}
			}
		});
		// The long-press listeners return true, consuming the press so no click follows it.
		avatarLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null) {
					listener.onAction(feedAction);
				}
				return true;
			}
		});
		nameText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null) {
					listener.onAction(feedAction);
				}
				return true;
			}
		});
		timeText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null) {
					listener.onAction(feedAction);
				}
				return true;
			}
		});

	}
}
