/*
 * Binds a FeedModelOnMedia into a feed row for subclasses. initViews caches the row's child views
 * once, then each bindData call reads the current account and managers from the application, fills
 * counts, poster header, media preview, time and first comment, and wires click handlers. The
 * click handlers registered here only forward the feed or its poster to the FeedViewListener set
 * by setListener, and do nothing while that listener is null. Because the handlers read the
 * feedModel and userInfo fields when clicked, a click after rebinding reports the most recently
 * bound item. initViews must run before bindData, which uses the cached views without null checks
 * except for mediaImage.
 */
package com.jalrolix.mocha.onmedia.holder;

import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedAction;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.holder.BaseHolder;
import com.jalrolix.mocha.listener.FeedViewListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.TagTextView;

import java.util.ArrayList;

public abstract class BaseFeedHolder extends BaseHolder {

	private static final String TAG = "a";
	private String myName;
	private String myMsisdn;
	/**
	 * Character limit read from resources on each bind; buildActionText truncates names to it only
	 * for LIKE and COMMENT actions.
	 */
	private int maxNameLength;
	private FeedModelOnMedia feedModel;
	private UserInfo userInfo;
	private Resources resources;
	private ContactManager contactManager;
	/**
	 * Supplies getDeltaTime(), which is passed to TimeHelper.formatTimeAgo together with the feed
	 * timestamp.
	 */
	private FeedManager configManager;
	private AvatarLoader imageLoader;
	private FeedViewListener listener;
	/**
	 * Tag-click handler given to statusText; bindUser passes whatever value this holds at bind
	 * time, so it must be set before bindData.
	 */
	private TagOnMedia.OnClickTag onClickTag;

	private TextView likeCountText;
	private TextView commentCountText;
	private TextView shareCountText;
	private TextView siteText;

	private ImageView likeButton;
	private ImageView shareButton;
	private ImageView commentButton;

	private CircleImageView avatarImage;
	private TextView avatarText;
	private TextView userNameText;
	private TextView timeText;

	private TagTextView statusText;

	private ApplicationController app;

	private ImageView mediaImage;
	private TextView mediaTitle;
	private View feedContentView;

	private ImageView moreOptionButton;

	private ReengAccount userAccount;
	private LinearLayout userCommentLayout;
	private TagTextView userCommentText;
	private RelativeLayout statusLayout;
	private LinearLayout userInfoLayout;

	/**
	 * Called once per inflated row from the subclass's createView. The more-option button is made
	 * visible here for every row, whatever the layout declares.
	 */
	protected void initViews(View view) {
		likeCountText = view.findViewById(R.id.tvw_number_like);
		likeButton = view.findViewById(R.id.img_like_feed);
		shareButton = view.findViewById(R.id.img_share_feed);
		commentButton = view.findViewById(R.id.img_comment_feed);
		commentCountText = view.findViewById(R.id.tvw_comment);
		shareCountText = view.findViewById(R.id.tvw_share);
		mediaImage = view.findViewById(R.id.img_media_item);
		mediaTitle = view.findViewById(R.id.tvw_media_item_title);
		siteText = view.findViewById(R.id.tvw_site);
		feedContentView = view.findViewById(R.id.feed_content);

		avatarImage = view.findViewById(R.id.img_onmedia_avatar);
		avatarText = view.findViewById(R.id.tvw_onmedia_avatar);
		userNameText = view.findViewById(R.id.tvw_onmedia_user);
		timeText = view.findViewById(R.id.tvw_onmedia_time);
		statusText = view.findViewById(R.id.tvw_status);

		moreOptionButton = view.findViewById(R.id.img_more_option);
		moreOptionButton.setVisibility(View.VISIBLE);

		userCommentLayout = view.findViewById(R.id.layout_user_comment);
		userCommentText = view.findViewById(R.id.tvw_user_comment);

		statusLayout = view.findViewById(R.id.layout_user_status);
		userInfoLayout = view.findViewById(R.id.layout_user_info);
	}

	/**
	 * Order matters where two steps touch the same view: bindUser sets a click listener on
	 * avatarImage and setAvatarClick, called later, replaces it, since a View keeps only one
	 * OnClickListener. The avatar tap that survives therefore also requires a non-empty msisdn.
	 */
	protected void bindData(Object data) {
		feedModel = (FeedModelOnMedia) data;
		userInfo = feedModel.getUserInfo();
		// Requires the holder's context to be the ApplicationController, as AlbumFeedHolder's
		// constructor arranges; any other Context makes this cast throw ClassCastException.
		app = (ApplicationController) getContext();
		this.resources = app.getResources();
		this.contactManager = app.getContactManager();
		this.imageLoader = app.getAvatarManager();
		this.configManager = app.getLocationManager();
		// Account name and number are re-read on every bind, so isMyMsisdn compares against the
		// account that is current at bind time.
		userAccount = app.getAccountManager().getCurrentAccount();
		myName = userAccount.getName();
		myMsisdn = userAccount.getPhoneNumber();

		maxNameLength = resources.getInteger(R.integer.max_length_name_onmedia);
		bindCounts();
		bindUser();
		setLikeClick();
		setCommentClick();
		setShareClick();
		setAvatarClick();
		bindMediaContent();
		bindComment();
		setMoreOptionClick();
		setStatusLongClick();
	}

	/**
	 * Returning false leaves the long press unconsumed by this listener.
	 */
	private void setStatusLongClick() {
		statusText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null) {
					listener.onFeedReport(feedModel);
				}
				return false;
			}
		});
	}

	private void setMoreOptionClick() {
		moreOptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFeedDelete(feedModel);
				}
			}
		});
	}

	/**
	 * Only the first entry of the comment list is shown. Example: with poster number X and status
	 * "hi", a first comment from X reading "hi" is hidden, while the same text from another number
	 * is shown with its author's name.
	 */
	private void bindComment() {
		ArrayList<FeedAction> listComment = feedModel.getListComment();
		if (listComment == null || listComment.isEmpty()) {
			userCommentLayout.setVisibility(View.GONE);
		} else {
			UserInfo userInfo = listComment.get(0).getUserInfo();
			if (userInfo == null) {
				return;
			}
			// In the check below && binds tighter than ||, so the row is hidden when the commenter
			// has no msisdn, or when all three hold: the poster is known, the two numbers match
			// and the comment text equals the status.
			FeedAction feedAction = listComment.get(0);
			// hide the first comment when it is the poster repeating the status text
			if (TextUtils.isEmpty(userInfo.getMsisdn())
					|| this.userInfo != null && userInfo.getMsisdn().equals(this.userInfo.getMsisdn()) && feedAction.getComment().equals(feedModel.getUserStatus())) {
				userCommentLayout.setVisibility(View.GONE);
			} else {
				userCommentLayout.setVisibility(View.VISIBLE);
				String number = feedAction.getUserInfo().getMsisdn();
				String name;
				// Name priority: own account name, then the phone contact's name, then the
				// commenter's own name, and the masked number when that name is empty.
				if (isMyMsisdn(number)) {
					name = myName;
				} else {
					ContactModel contact = contactManager.getPhoneNumberByKey(number);
					if (contact != null) {
						name = contact.getName();
					} else {
						name = TextUtils.isEmpty(feedAction.getUserInfo().getName())
								? TextFormatUtils.maskString(number) : feedAction.getUserInfo().getName();
					}
				}
				userCommentText.setEmoticonWithTagFirstTextBold(app, feedAction.getComment(),
						feedAction.getComment().hashCode(),
						feedAction.getComment(), feedAction.getListTag(), name, null);

				userCommentText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onFeedLike(feedModel);
						}
					}
				});

			}

		}
	}

	/**
	 * Compares against the number cached in bindData; a null argument gives false. Every call is
	 * logged.
	 */
	private boolean isMyMsisdn(String msisdn) {
		AppLogger.info(TAG, "msisdn: " + msisdn);
		return myMsisdn.equals(msisdn);
	}

	/**
	 * The title's line count depends on image presence and item type. News with no image URL gets
	 * 1 line and a hidden image, news with an image gets 3 lines, and any other type gets 2 lines
	 * with the image shown whether or not a URL exists. The image, title, site label and whole
	 * content area all forward taps to onFeedShare.
	 */
	private void bindMediaContent() {
		FeedContent feedContent = feedModel.getFeedContent();
		String imgUrl = feedContent.getImageUrl();
		String itemType = feedContent.getItemType();
		String itemName = feedContent.getItemName();
		String site = feedContent.getSite();
		// Layouts without img_media_item leave mediaImage null, so the image branch is skipped
		// while the title and site are still bound.
		if (mediaImage != null) {
			AppLogger.warn(TAG, "url: " + imgUrl);
			if (TextUtils.isEmpty(imgUrl)) {
				if (itemType.equals("news")) {
					mediaTitle.setMaxLines(1);
					mediaImage.setVisibility(View.GONE);
				} else {
					mediaTitle.setMaxLines(2);
					mediaImage.setVisibility(View.VISIBLE);
				}
			} else {
				mediaImage.setVisibility(View.VISIBLE);
				if (itemType.equals("news")) {
					mediaTitle.setMaxLines(3);
				} else {
					mediaTitle.setMaxLines(2);
				}
				app.getAvatarManager().displayFeedImage(mediaImage, feedContent.getImageUrl());
			}
			mediaImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onFeedShare(feedModel);
					}
				}
			});
		}
		// The title falls back to the site when the item name is empty. Example: itemName "" and
		// site "abc" set both the title and the site label to "abc".
		String domain = TextUtils.isEmpty(itemName) ? site : itemName;
		mediaTitle.setText(domain);
		siteText.setText(site);

		AppLogger.info(TAG, "timeSV: " + feedModel.getTimeServer() + " timeFeed: " + feedModel.getTimeStamp());
		// Only the feed timestamp and configManager's delta are passed; the server time logged
		// above is not used for display.
		timeText.setText(TimeHelper.formatTimeAgo(app, feedModel.getTimeStamp(), configManager.getDeltaTime()));

		mediaTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFeedShare(feedModel);
				}
			}
		});

		siteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFeedShare(feedModel);
				}
			}
		});


		feedContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFeedShare(feedModel);
				}
			}
		});

	}

	/**
	 * Counts come from the feed content, compacted by TextFormatUtils. getIsLike() equal to 1
	 * selects the pressed like icon and every other value the normal one, so a recycled row is
	 * reset on each bind.
	 */
	private void bindCounts() {
		String countLike = TextFormatUtils.formatCompactNumber(feedModel.getFeedContent().getCountLike());
		String countComment = TextFormatUtils.formatCompactNumber(feedModel.getFeedContent().getCountComment());
		String countShare = TextFormatUtils.formatCompactNumber(feedModel.getFeedContent().getCountShare());

		likeCountText.setText(countLike);
		commentCountText.setText(countComment);
		shareCountText.setText(countShare);
		if (feedModel.getIsLike() == 1) {
			likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_press);
		} else {
			likeButton.setBackgroundResource(R.drawable.ic_onmedia_like);
		}
	}

	// builds the header line: the user's name followed by the action performed on the feed
	private String buildActionText(String name) {
		// LIKE and COMMENT truncate the name to maxNameLength before appending their resource
		// string. SHARE and POST pass the full name to ClipboardHelper.formatSharedText, and any
		// other action yields the name alone. Callers pass the result through Html.fromHtml.
		String result;
		switch (feedModel.getActionType()) {
		case LIKE:
			name = ClipboardHelper.truncateName(name, maxNameLength);
			result = name + " " + resources.getString(R.string.connections_cung_thich);
			break;
		case COMMENT:
			name = ClipboardHelper.truncateName(name, maxNameLength);
			result = name + " " + resources.getString(R.string.connections_feed_comment);
			break;
		case SHARE:
		case POST:
			result = ClipboardHelper.formatSharedText(name);
			break;
		default:
			result = name;
			break;
		}
		return result;
	}

	/**
	 * user_type 0 resolves the poster by msisdn, trying own account, then contacts, then the
	 * feed's own user data; any other type takes name and avatar from userInfo directly. A null
	 * userInfo only logs, leaving the header, avatar and status views as the previous bind left
	 * them.
	 */
	private void bindUser() {
		if (userInfo != null) {
			// Pixel size from the dimension resource, truncated to int, used for contact and
			// URL-based avatar loads; the own-account load does not take it.
			int avatarSize = (int) context.getResources().getDimension(R.dimen.avatar_small_size);
			if (userInfo.getUser_type() == 0) {
				String msisdn = userInfo.getMsisdn();
				if (!TextUtils.isEmpty(msisdn)) {
					if (isMyMsisdn(msisdn)) {
						userNameText.setText(Html.fromHtml(buildActionText(myName)));
						imageLoader.displayAvatar(avatarImage, avatarText, avatarText, userAccount, null);
					} else {
						ContactModel contact = contactManager.getPhoneNumberByKey(msisdn);
						if (contact != null) {
							String avatar = userInfo.getAvatar();
							AppLogger.info(TAG, "avatar: " + avatar);
							userNameText.setText(Html.fromHtml(buildActionText(contact.getName())));
							imageLoader.displayAvatar(avatarImage, avatarText, contact, avatarSize);
						} else {
							String name = TextUtils.isEmpty(userInfo.getName())
									? TextFormatUtils.maskString(msisdn) : userInfo.getName();
							userNameText.setText(Html.fromHtml(buildActionText(name)));
							String avatar;
							// For app users the stored avatar value is turned into a URL by
							// buildAvatarUrl with the number and size, except the value "0", which
							// becomes an empty string. Avatar values of other users pass through
							// unchanged.
							if (userInfo.isUserMocha()) {
								if (userInfo.getAvatar().equals("0")) {
									avatar = "";
								} else {
									avatar = imageLoader.buildAvatarUrl(userInfo.getAvatar(), userInfo.getMsisdn(), avatarSize);
								}
							} else {
								avatar = userInfo.getAvatar();
							}
							imageLoader.setAvatar(avatarImage, avatarText, avatar, userInfo.getMsisdn(), name, avatarSize);
						}
					}
					// These listeners are attached only when the msisdn is non-empty; the avatar
					// one is later replaced by setAvatarClick.
					avatarImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.onUser(userInfo);
							}
						}
					});
					userInfoLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null) {
								listener.onUser(userInfo);
							}
						}
					});
				} else {
					AppLogger.warn(TAG, "sao lai vao day dc @@ phoneNumber null");
				}
			} else {
				userNameText.setText(Html.fromHtml(buildActionText(userInfo.getName())));
				imageLoader.displayAvatar(avatarImage, userInfo.getAvatar(), avatarSize);
			}

			AppLogger.info(TAG, "status: " + feedModel.getUserStatus());
			// Tagged statuses also receive onClickTag for tag taps, while untagged ones use the
			// plain emoticon binding. An empty status hides the text, so a recycled row shows no
			// earlier status.
			if (!TextUtils.isEmpty(feedModel.getUserStatus())) {
				statusText.setVisibility(View.VISIBLE);
				String status = feedModel.getUserStatus();
				if (feedModel.getListTag() == null || feedModel.getListTag().isEmpty()) {
					statusText.setEmoticon(app, status, status.hashCode(), status);
				} else {
					statusText.setEmoticonWithTag(app, status, status.hashCode(),
							status, feedModel.getListTag(), onClickTag);
				}
			} else {
				statusText.setVisibility(View.GONE);
			}
		} else {
			AppLogger.warn(TAG, "sao lai vao day dc @@ user null");
		}
	}

	/**
	 * Registered after bindUser, so this is the listener avatarImage keeps. It also skips posters
	 * without an msisdn.
	 */
	private void setAvatarClick() {
		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && listener != null) {
					if (userInfo != null && !TextUtils.isEmpty(userInfo.getMsisdn())) {
						listener.onUser(userInfo);
					}
				}
			}
		});
	}

	private void setCommentClick() {
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFeedLike(feedModel);
				}
			}
		});
	}

	private void setLikeClick() {
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFeed(feedModel);
				}
			}
		});
	}

	private void setShareClick() {
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onFeedComment(feedModel);
				}

			}
		});
	}

	public void setOnClickTag(TagOnMedia.OnClickTag onClickTag) {
		this.onClickTag = onClickTag;
	}

	/**
	 * The listener may be set or replaced after binding, because handlers read this field only
	 * when clicked.
	 */
	public void setListener(FeedViewListener listener) {
		this.listener = listener;
	}

	public FeedViewListener getListener() {
		return listener;
	}
}
