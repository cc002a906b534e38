/*
 * Shows the current account's own profile as one scrolling list: a parallax header with cover,
 * avatar, name, status, gender, birthday and a grid of up to five profile images, followed by that
 * account's timeline feeds fetched page by page. onAttach wires the managers and host listeners.
 * onCreateView builds the views, binds click and scroll handlers and may fetch the first page.
 * onResume registers the upload and avatar listeners and redraws the header. Feed pages live in
 * feedManager's temp list, which the adapter displays; likes, shares, deletes, edits and reposts
 * change that list locally and then notify the adapter. Menu and dialog choices come back through
 * onItemClick2 keyed by numeric ids, and uploadMode records which button started an image pick.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalrolix.mocha.activity.AlbumViewActivity;
import com.jalrolix.mocha.activity.ProfileActivity;
import com.jalrolix.mocha.adapter.OnMediaAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia.ActionLogApp;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedsModel;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.JsonHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.OnMediaActionHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.listener.FeedViewListener;
import com.jalrolix.mocha.listener.MessageListener;
import com.jalrolix.mocha.listener.NotifyListener;
import com.jalrolix.mocha.listener.SwipeVisibilityListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.ImageProfileBusiness;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.OnMediaShareDialog;
import com.jalrolix.mocha.ui.ParallaxScollListView;
import com.jalrolix.mocha.ui.SquareImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from its own feed adapter, the menu and confirm dialogs, tag clicks and
 * upload notifications, so most user actions end up in one of the override methods below.
 */
public class ProfileFragment extends Fragment
		implements
			TagOnMedia.OnClickTag,
			MessageListener,
			ClickHandler.ClickCallback,
			SwipeVisibilityListener, FeedViewListener, NotifyListener {
	private final String TAG = ProfileFragment.class.getSimpleName();

	/**
	 * Set in onAttach by casting the host; every UI method here assumes a ProfileActivity, and any
	 * other host makes onAttach throw.
	 */
	private ProfileActivity activity;
	private ParallaxScollListView listView;
	private Resources resources;
	private Handler handler;
	private ApplicationController appController;
	/**
	 * Reloaded from the account manager in onAttach and again on each drawProfile call, so header
	 * values follow the latest current-user object.
	 */
	private ReengAccount userProfile = null;
	private AccountManager userManager;
	private StrangerMusicManager strangerMusicManager;
	private View headerView;
	private CircleImageView avatarImage;
	private TextView avatarTextView;
	private EllipsisTextView nameText, statusText;
	private TextView genderText;

	private LinearLayout birthdayLayout;

	private RelativeLayout headerLayout;

	private LinearLayout loadMoreLayout;
	/**
	 * True while a timeline request is in flight. It is set in loadUserFeeds and cleared in both
	 * Volley callbacks, so the scroll listener cannot start a second page load at the same time.
	 */
	private boolean loadingMore = false;
	/**
	 * Set when a page comes back null or empty and cleared when a non-empty page arrives; while
	 * true, scrolling to the end requests nothing more.
	 */
	private boolean noMoreFeeds = false;
	/**
	 * Set true on each resume. OnClickUser flips it, so one call opens a profile and the next only
	 * re-arms it.
	 */
	private boolean canClickUser = false;

	private ImageView editStatusButton, updateAvatarButton, updateCoverButton;
	private ImageView coverImage;
	private ProfileInteractionListener fragmentListener;
	private View actionBarBg, footerView, headerActionLayout;
	private ImageView backButton, moreButton;
	private TextView titleText;
	/**
	 * Scroll distance in pixels over which the action bar fades in. Both start at 500 and are
	 * replaced by the measured header height minus the action bar height once the header has been
	 * laid out.
	 */
	private int listHeight = 500, maxHeight = 500;
	private Drawable actionBarDrawable;
	/**
	 * Holds the temp feed list this screen shows, plus the feed and post lists that edits and
	 * reposts also update; taken from the controller's getLocationManager.
	 */
	private FeedManager feedManager;
	private OnMediaAdapter adapter;
	/**
	 * String resource ids passed to trackEventByIds as the category and label of every tracked
	 * action; set in onCreate.
	 */
	private int actionCategory, actionLabel;
	private ClickHandler.ClickCallback interactionListener;
	private FeedCommentListener feedListener;

	private View showAllAlbumButton;
	private View bigImagesLayout, smallImagesLayout;
	/**
	 * Five grid cells created in onCreateView. Indexes 0 to 2 are the small row and 3 and 4 the
	 * big row; bindImageGrid fills them according to how many images exist.
	 */
	private SquareImageView imageViews[];
	private ImageView uploadImageButton;
	private OnMediaActionHelper actionHelper;
	/**
	 * Image profile store taken from the controller's getStatisticsManager; it supplies the cover,
	 * the grid images and the upload limit.
	 */
	private ImageProfileBusiness avatarManager;
	private View imageViewLayout;
	private ArrayList<ImageProfile> listImages;
	/**
	 * Target of the next pick or capture. It is 0 from the avatar image or its update button, 1
	 * from the cover button, and 2 from the album upload buttons; onItemClick2 passes it to the
	 * host.
	 */
	private int uploadMode = 0;
	/**
	 * Largest number of profile images allowed, read in onAttach; it falls back to 1 when reading
	 * it throws, which also clears uploadEnabled.
	 */
	private int maxUploadSize = 1;
	private boolean uploadEnabled = true;
	/**
	 * Formatted birth date and age, computed in drawProfile; the birthday row switches between
	 * them on each tap.
	 */
	private String birthdayString = "";
	private int birthdayValue = 0;
	private TextView birthdayText;
	private OnMediaApi restClient;

	public ProfileFragment() {
	}

	public static ProfileFragment newInstance() {
		ProfileFragment fragment = new ProfileFragment();
		return fragment;
	}

	/**
	 * Builds the header and footer, hooks the list to the parallax cover and the animated adapter,
	 * and finds every view the rest of the class uses. It must run after onAttach, since it reads
	 * activity, appController and userProfile, and after imageViews has been allocated.
	 */
	private void initViews(View v, LayoutInflater layoutInflater,
			ViewGroup container) {
		// The fragment draws its own action bar from the root layout (back, more and title views),
		// so the activity toolbar is hidden.
		activity.getToolbar().setVisibility(View.GONE);
		resources = activity.getResources();
		listView = (ParallaxScollListView) v
				.findViewById(R.id.list_action);
		headerView = layoutInflater.inflate(
				R.layout.header_contact_detail_v2, null, true);
		coverImage = (ImageView) headerView.findViewById(R.id.img_cover);
		listView.setZoomRatio(2);
		listView.setParallaxImageView(coverImage);
		listView.addHeaderView(headerView);
		// avatar & name & status
		avatarImage = (CircleImageView) headerView
				.findViewById(R.id.profile_avatar_image);
		avatarTextView = (TextView) headerView
				.findViewById(R.id.contact_avatar_text);
		nameText = (EllipsisTextView) headerView
				.findViewById(R.id.profile_name);
		statusText = (EllipsisTextView) headerView
				.findViewById(R.id.profile_status);
		birthdayText = (TextView) headerView
				.findViewById(R.id.tvw_birthday);
		genderText = (TextView) headerView.findViewById(R.id.tvw_gender);
		// birthday
		birthdayLayout = (LinearLayout) headerView
				.findViewById(R.id.layout_birthday);
		updateAvatarButton = (ImageView) headerView
				.findViewById(R.id.img_update_avatar);
		updateCoverButton = (ImageView) headerView
				.findViewById(R.id.img_update_cover);
		editStatusButton = (ImageView) headerView
				.findViewById(R.id.img_edit_status);

		headerActionLayout = headerView
				.findViewById(R.id.layoutHeaderAction);
		// Hidden until onFeedsLoaded receives a non-empty first page.
		headerActionLayout.setVisibility(View.GONE);

		footerView = layoutInflater.inflate(
				R.layout.item_onmedia_loading_footer, null, true);

		loadMoreLayout = (LinearLayout) footerView
				.findViewById(R.id.layout_loadmore);
		// The loading row stays hidden until loadMoreFeeds shows it. It is hidden again when the
		// request finishes, or at once when there is no network.
		loadMoreLayout.setVisibility(View.GONE);
		listView.addFooterView(footerView);
		headerLayout = (RelativeLayout) headerView
				.findViewById(R.id.layout_header);

		// action bar
		actionBarBg = v.findViewById(R.id.view_bg_actionbar);
		backButton = (ImageView) v.findViewById(R.id.ab_back_btn);
		moreButton = (ImageView) v.findViewById(R.id.ab_more_action_btn);
		titleText = (TextView) v.findViewById(R.id.ab_title);
		titleText.setVisibility(View.INVISIBLE);
		actionBarDrawable = ContextCompat.getDrawable(
				activity, R.drawable.bg_actionbar);
		// setBackground exists from API 16; older devices need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			actionBarBg.setBackground(actionBarDrawable);
		} else {
			actionBarBg.setBackgroundDrawable(actionBarDrawable);
		}
		String name = userProfile.getName();
		// The adapter starts with an empty list and gets feedManager's temp list in onFeedsLoaded;
		// this fragment fills both of its trailing constructor arguments.
		adapter = new OnMediaAdapter(
				appController, new ArrayList<FeedModelOnMedia>(),
				this, this);
		// The list is given the animation wrapper, while later updates go through the inner
		// adapter's notifyDataSetChanged.
		com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter animAdapter = new com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter(adapter);
		animAdapter.setAbsListView(listView);
		listView.setAdapter(animAdapter);

		imageViewLayout = headerView.findViewById(R.id.rl_image_view);
		imageViewLayout.setVisibility(View.VISIBLE);
		showAllAlbumButton = imageViewLayout
				.findViewById(R.id.rl_show_all_album);
		showAllAlbumButton.setVisibility(View.VISIBLE);
		smallImagesLayout = headerView
				.findViewById(R.id.ll_image_view_small);
		bigImagesLayout = headerView.findViewById(R.id.ll_image_view_big);
		// Cells 0 to 2 come from the small row layout and cells 3 and 4 from the big row;
		// bindImageGrid relies on this split.
		imageViews[0] = (SquareImageView) smallImagesLayout
				.findViewById(R.id.img_0);
		imageViews[1] = (SquareImageView) smallImagesLayout
				.findViewById(R.id.img_1);
		imageViews[2] = (SquareImageView) smallImagesLayout
				.findViewById(R.id.img_2);
		imageViews[3] = (SquareImageView) bigImagesLayout
				.findViewById(R.id.img_3);
		imageViews[4] = (SquareImageView) bigImagesLayout
				.findViewById(R.id.img_4);
		smallImagesLayout.setVisibility(View.GONE);
		bigImagesLayout.setVisibility(View.GONE);

		showAllAlbumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openAlbumActivity();
			}
		});

		// All five cells start hidden; bindImageGrid shows the needed ones once images load.
		for (int i = 0; i < 5; i++) {
			SquareImageView image = imageViews[i];
			image.setVisibility(View.GONE);
		}
		uploadImageButton = (ImageView) headerView
				.findViewById(R.id.btn_upload_image);

		// Registers a one-shot layout listener. It runs after the header is measured, so the
		// listHeight it computes replaces the screen-based value assigned next.
		setupHeaderScrollHeight();
		// de set height cho cai listview
		android.view.ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
		AppLogger.info(TAG, "height listview: " + listHeight);
		// Sizes the list to the screen minus the status bar, for example 1920 - 72 = 1848 pixels;
		// the log call above still prints the earlier value.
		listHeight = appController.getScreenHeight()
				- appController.getStatusBarHeight();
		layoutParams.height = listHeight;
		listView.setLayoutParams(layoutParams);
		listView.requestLayout();
		titleText.setText(name);
		// The activity's page index holds the last alpha (0 to 255), so the bar fade and the title
		// state carry over when the view is rebuilt. The title shows from 200 up, the same
		// threshold as in updateActionBarAlpha.
		actionBarDrawable.setAlpha(activity.getPageIndex());
		if (activity.getPageIndex() < 200) {
			titleText.setVisibility(View.INVISIBLE);
		} else {
			titleText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds i (1 when a share starts, -1 to undo it) to the share count of every temp feed whose
	 * content URL matches feed, not only the given object. It sets their share flag to 1 for +1
	 * and to 0 otherwise; for example a count of 4 becomes 5 on share and returns to 4 on
	 * rollback.
	 */
	private void updateShareCount(final FeedModelOnMedia feed, int i) {
		String url = feed.getFeedContent().getUrl();
		ArrayList<FeedModelOnMedia> feedArray = feedManager.getTempFeeds();
		for (int j = 0; j < feedArray.size(); j++) {
			if (feedArray.get(j).getFeedContent().getUrl()
					.equals(url)) {
				long countShare = feedArray.get(j).getFeedContent()
						.getCountShare();
				feedArray.get(j).getFeedContent().setCountShare(countShare + i);
				if (i == 1) {
					feedArray.get(j).setIsShare(1);
				} else {
					feedArray.get(j).setIsShare(0);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Marks every temp feed that shares feed's content URL as liked or not liked and moves its
	 * like count by one, for example 7 becomes 8 on like and 6 on unlike. On unlike, an entry
	 * whose action type is LIKE is dropped from the list; when several match, only the last such
	 * index is removed.
	 */
	private void updateLikeState(final FeedModelOnMedia feed, boolean like) {
		String url = feed.getFeedContent().getUrl();

		ArrayList<FeedModelOnMedia> feedArray = feedManager.getTempFeeds();
		int indexFeedLike = -1;
		for (int j = 0; j < feedArray.size(); j++) {
			FeedModelOnMedia item = feedArray.get(j);
			if (item.getFeedContent().getUrl().equals(url)) {

				int delta = 1;
				if (like) {
					item.setIsLike(1);
				} else {
					item.setIsLike(0);
					if (item.getActionType() == ActionLogApp.LIKE) {
						AppLogger.info(TAG, "indexFeedLike: " + j);
						indexFeedLike = j;
					}
					delta = -1;
				}
				long countLike = feedArray.get(j).getFeedContent()
						.getCountLike();
				item.getFeedContent().setCountLike(countLike + delta);
			}
		}
		// Removal waits until after the loop so the indexes walked above are not shifted during
		// iteration.
		if (indexFeedLike != -1) {
			feedArray.remove(indexFeedLike);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Merges one timeline page into feedManager's temp list. An empty rowId means the first page,
	 * which replaces the list; a non-empty rowId is the cursor of a following page, which is
	 * appended.
	 */
	private void onFeedsLoaded(ArrayList<FeedModelOnMedia> list, String rowId) {
		if (list == null || list.isEmpty()) {
			AppLogger.info(TAG, "nomore feed");
			noMoreFeeds = true;

			// An empty first page clears old feeds so the adapter shows none. An empty later page
			// changes nothing and returns before the adapter is touched.
			if (TextUtils.isEmpty(rowId)) {
				feedManager.getTempFeeds().clear();
			} else {
				return;
			}
		} else {
			noMoreFeeds = false;
			// The page goes through resolveAllTagNames, and that result is what gets stored.
			ArrayList<FeedModelOnMedia> feeds = feedManager.resolveAllTagNames(list);

			if (TextUtils.isEmpty(rowId))// lan dau tien
			{
				feedManager.setTempFeeds(feeds);
				headerActionLayout.setVisibility(View.VISIBLE);
			} else {
				feedManager.getTempFeeds().addAll(feeds);
			}
			AppLogger.info(TAG,
					"load data done: " + feedManager.getTempFeeds().size());
		}
		// After every merge the adapter is handed the temp list and redrawn.
		adapter.setListFeed(feedManager.getTempFeeds());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Measures the header once after layout and derives the fade distance from it.
	 */
	private void setupHeaderScrollHeight() {
		headerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// For example a 600 pixel header with a 112 pixel action bar gives 488,
						// stored in both listHeight and maxHeight.
						listHeight = headerLayout.getHeight()
								- resources.getDimensionPixelOffset(R.dimen.mocha_abs_default_height);

						maxHeight = listHeight;
						AppLogger.info(TAG, "maxheight: " + listHeight);
						ViewTreeObserver obs = headerLayout.getViewTreeObserver();
						// The listener removes itself after its first run; the removal method has
						// a different name before API 16.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
							obs.removeOnGlobalLayoutListener(this);
						} else {
							@SuppressWarnings("deprecation")
							ViewTreeObserver tmpObs = obs;
							tmpObs.removeGlobalOnLayoutListener(this);
						}
					}
				});
	}

	/**
	 * Requests one timeline page for the profile's phone number, with rowId as the paging cursor
	 * (empty for the first page). Without an activity it does nothing. Without network it shows a
	 * toast and hides the loading row, and loadingMore is never set.
	 */
	private void loadUserFeeds(final String rowId) {
		if (activity == null) {
			return;
		}
		if (!NetworkHelper.isNetworkAvailable(activity)) {
			activity.showToast(R.string.no_connectivity_check_again);
			loadMoreLayout.setVisibility(View.GONE);
			return;
		}
		loadingMore = true;
		restClient.getUserTimeLine(userProfile.getPhoneNumber(), rowId, new Response.Listener<RestAllFeedsModel>() {
			@Override
			public void onResponse(RestAllFeedsModel response) {
				AppLogger.info(TAG, "onResponse: getUserTimeLine code " + response.getCode());
				loadingMore = false;
				loadMoreLayout.setVisibility(View.GONE);
				// Only code 200 is merged. Other codes just end the loading state, so noMoreFeeds
				// stays as it was and a later scroll can try again.
				if (response.getCode() == 200) {
					// Local clock minus server clock, for example 1,000,500 ms local minus
					// 1,000,000 ms server gives 500; the value is passed to
					// feedManager.setDeltaTime.
					long deltaTime = System.currentTimeMillis() - response.getCurrentTimeServer();
					feedManager.setDeltaTime(deltaTime);
					onFeedsLoaded(response.getData(), rowId);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request also clears loadingMore, so the next scroll to the end retries
				// with the same cursor, because getLastFeedId is unchanged.
				loadingMore = false;
				loadMoreLayout.setVisibility(View.GONE);
				AppLogger.info(TAG, "error");
			}
		});
	}

	/**
	 * Turns scroll distance i into an action bar alpha from 0 to 255 across listHeight pixels.
	 * Past that height the bar is opaque, and below zero it is transparent.
	 */
	private int computeAlpha(int i) {
		// the ratio uses the height before it is reset to maxHeight
		int height = listHeight;
		if (i > height) {
			return 255;
		} else if (i < 0) {
			return 0;
		} else {
			listHeight = maxHeight;
			// For example with height 488 and i = 244, 255 / 488 * 244 = 127.5, which is truncated
			// to 127.
			return (int) ((255 / (double) height) * i);
		}
	}

	/**
	 * Each setup call binds a handler to views found in initViews, so this must run after
	 * initViews.
	 */
	private void setupAllListeners() {
		setupEditStatus();
		setupAvatarClick();
		setupScrollListener();
		setupUpdateCover();
		setupUpdateAvatar();
		setupUploadButton();
		setupBackButton();
		setupMoreButton();
		setupBirthdayClick();
	}

	/**
	 * Makes each grid cell open the image preview. The cell index is mapped to a list position by
	 * getGridImageIndex using the shown count, capped at 5, so the preview starts at the picture
	 * that cell displays.
	 */
	private void setupImageClickListeners() {
		for (int i = 0; i < 5; i++) {
			final int finalI = i;
			imageViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With no images loaded, a tap only logs a warning.
					if (avatarManager != null && listImages != null && listImages.size() != 0) {
						avatarManager.startPreviewActivity(activity, null, userProfile.getName(), false,
								0, userProfile.getPhoneNumber(), avatarManager.getGridImageIndex(Math.min(5, listImages.size()), finalI));
					} else {
						AppLogger.warn(TAG, "NULL CMNR");
					}
				}
			});
		}
	}

	/**
	 * Opens the album screen with the full image list (an empty list if none has loaded yet), the
	 * profile name and fixed flag extras.
	 */
	private void openAlbumActivity() {
		if (listImages == null) {
			listImages = new ArrayList<ImageProfile>();
		}
		Intent intent = new Intent(appController, AlbumViewActivity.class);
		intent.putExtra("list_image", listImages);
		intent.putExtra("thread_name", userProfile.getName());
		intent.putExtra("hire_remove_btn", false);
		intent.putExtra("contact_type", 0);
		intent.putExtra("fragment_type", 0);
		intent.putExtra("contact_type", 0);
		activity.startActivity(intent);
	}

	/**
	 * The more button calls the host's openInviteFriend; nothing happens once onDetach has cleared
	 * the listener.
	 */
	private void setupMoreButton() {
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fragmentListener != null) {
					fragmentListener.openInviteFriend();
				}
			}
		});
	}

	private void setupBackButton() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.onBackPressed();
			}
		});
	}

	/**
	 * The upload button goes through uploadImage, which selects album mode before showing the
	 * picker.
	 */
	private void setupUploadButton() {
		uploadImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadImage();
			}
		});
	}

	/**
	 * Opens the status editor for an existing post. A feed without a row id cannot be edited and
	 * only shows a generic error toast.
	 */
	private void editFeed(final FeedModelOnMedia feed) {
		if (TextUtils.isEmpty(feed.getStringRowId())) {
			activity.showToast(R.string.e601_error_but_undefined);
			return;
		}
		DialogHelper.getInstance(appController).showWriteStatusDialog(
				activity, feed.getFeedContent(), feed.getUserStatus(), feed.getStringRowId(), true,
				new OnMediaShareDialog.OnMediaShareListener() {
					@Override
					public void onShared(FeedModelOnMedia feedMedia) {
						// The edited feed replaces the old one. The old object leaves the temp
						// list, and the returned one goes first in the temp and feed lists and is
						// appended to the post list.
						feedManager.getTempFeeds().remove(feed);
						feedManager.getFeedList().add(0, feedMedia);
						feedManager.getFeedListPost().add(feedMedia);
						feedManager.getTempFeeds().add(0, feedMedia);
						adapter.setListFeed(feedManager.getTempFeeds());
						adapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Switches to album mode (2) and shows the gallery or camera picker. The limit on how many
	 * images may be added is checked when a picker item is chosen in onItemClick2.
	 */
	private void uploadImage() {
		if (maxUploadSize <= 0 && maxUploadSize > 0) {
			activity.showToastWithDuration(
					String.format(getString(R.string.upload_image_maximum), maxUploadSize),
					Toast.LENGTH_LONG);
		} else {
			uploadMode = 2;
			showUploadPicker();
		}
	}

	/**
	 * Opens the status editor with the feed content and an empty status to repost it. The new post
	 * goes first in the temp and feed lists, is appended to the post list, and is shown at once.
	 */
	private void repostFeed(FeedModelOnMedia feed) {
		DialogHelper.getInstance(appController).showWriteStatusDialog(
				activity, feed.getFeedContent(), "", feed.getStringRowId(), false,
				new OnMediaShareDialog.OnMediaShareListener() {
					@Override
					public void onShared(FeedModelOnMedia feed) {
						feedManager.getFeedList().add(0, feed);
						feedManager.getFeedListPost().add(feed);
						feedManager.getTempFeeds().add(0, feed);
						adapter.setListFeed(feedManager.getTempFeeds());
						adapter.notifyDataSetChanged();

					}
				});
	}

	/**
	 * Mode 0 is the same mode that a tap on the avatar image sets.
	 */
	private void setupUpdateAvatar() {
		updateAvatarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadMode = 0;
				showUploadPicker();
			}
		});
	}

	/**
	 * Offers a single copy-text item (id 227); onItemClick2 copies the status with its tag names
	 * replaced.
	 */
	private void showCopyTextMenu(FeedModelOnMedia feed) {
		ArrayList<MenuItem> list = new ArrayList<MenuItem>();
		MenuItem delMenu = new MenuItem(activity,
				resources.getString(R.string.onmedia_copy_text), -1, feed, 227);
		list.add(delMenu);
		if (!list.isEmpty()) {
			DialogHelper.getInstance(activity).showMenuDialog(
					getFragmentManager(), null, list, this);
		}
	}

	/**
	 * Mode 1 is set only by the cover button.
	 */
	private void setupUpdateCover() {
		updateCoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadMode = 1;
				showUploadPicker();
			}
		});
	}

	/**
	 * Builds the options menu for one feed. When the feed author's number equals the profile's
	 * phone number, POST feeds get edit (101) and POST or SHARE feeds get delete (100); other
	 * authors get report (206). Copy link (102) is added in every case, and the choice returns to
	 * onItemClick2.
	 */
	private void showFeedMenu(FeedModelOnMedia feed) {
		ArrayList<MenuItem> list = new ArrayList<MenuItem>();
		MenuItem delMenu;
		if (feed.getUserInfo().getMsisdn().equals(userProfile.getPhoneNumber())) {
			if (feed.getActionType() == ActionLogApp.POST) {
				delMenu = new MenuItem(appController,
						resources.getString(R.string.edit), -1, feed, 101);
				list.add(delMenu);
			}
			if (feed.getActionType() == ActionLogApp.POST || feed.getActionType() == ActionLogApp.SHARE) {
				delMenu = new MenuItem(appController,
						resources.getString(R.string.delete), -1, feed, 100);
				list.add(delMenu);
			}
		} else {
			delMenu = new MenuItem(appController,
					resources.getString(R.string.onmedia_setting_report), -1, feed, 206);
			list.add(delMenu);
		}
		delMenu = new MenuItem(appController,
				resources.getString(R.string.web_pop_copylink), -1, feed, 102);
		list.add(delMenu);
		if (!list.isEmpty()) {
			DialogHelper.getInstance(activity).showMenuDialog(
					getFragmentManager(), null, list, this);
		}
	}

	private void setupAvatarClick() {
		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadMode = 0;
				showUploadPicker();
			}
		});
	}

	/**
	 * Plays a feed's media, first closing any music notification and stopping the connection
	 * manager in both branches. A video item goes to the host only when its media URL is
	 * non-empty. Any other item type switches the connection manager to the feed's media mode,
	 * enables it, opens the music player and logs the listen.
	 */
	private void playFeedMedia(FeedModelOnMedia feed) {
		FeedContent feedContent = feed.getFeedContent();
		if (feedContent.getItemType().equals("video")) {
			strangerMusicManager.closeMusicNotify();
			appController.getConnectionManager().stop();
			if (!TextUtils.isEmpty(feedContent.getMediaUrl()) && feedListener != null) {
				feedListener.playVideo(feed);
			}
		} else {
			strangerMusicManager.closeMusicNotify();
			appController.getConnectionManager().stop();
			appController.getConnectionManager().setMediaMode(
					feedContent.getMediaMode());
			appController.getConnectionManager().setMediaEnabled(true);
			if (feedListener != null) {
				feedListener.showMusicPlayer(feed);
			}
			appController.getSoundManager().logListenTogether(
					feedContent.getMediaMode());
		}
	}

	/**
	 * This button calls the host's addNewContact, and the call is skipped once onDetach has
	 * cleared the listener.
	 */
	private void setupEditStatus() {
		editStatusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fragmentListener != null) {
					fragmentListener.addNewContact();
				}
			}
		});
	}

	/**
	 * Asks for confirmation. Confirming returns menu id 209 with the feed to onItemClick2, which
	 * then calls deleteFeed.
	 */
	private void confirmDeleteFeed(final FeedModelOnMedia feed) {
		String title = resources.getString(R.string.ok);
		String items1 = resources.getString(R.string.cancel);
		String msgTitle = resources.getString(R.string.delete);
		String msgContent = resources
				.getString(R.string.onmedia_message_delete);
		DialogHelper.getInstance(activity).showConfirmDialog(
				getFragmentManager(), msgTitle, msgContent, title, items1, this,
				feed, 209);

	}

	/**
	 * Each tap swaps the row between the age set by drawProfile and the formatted date, so the
	 * first tap normally shows the date and the next one the age again.
	 */
	private void setupBirthdayClick() {
		// click birthday
		birthdayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (birthdayText.getText().equals(birthdayString)) {
					birthdayText.setText(String.valueOf(birthdayValue));
				} else {
					birthdayText.setText(birthdayString);
				}
			}
		});
	}

	/**
	 * Sends a DELETE action log carrying the feed content as JSON and its row id, then removes the
	 * feed from the temp list on the UI thread without waiting for the reply. The reply is only
	 * logged, and a Volley error shows a toast.
	 */
	private void deleteFeed(final FeedModelOnMedia feed) {
		if (!NetworkHelper.isNetworkAvailable(activity)) {
			activity.showToast(R.string.no_connectivity_check_again);
			return;
		}

		Gson gson = new Gson();
		String editContentString = gson.toJson(feed.getFeedContent());
		String stringRowId = feed.getStringRowId();
		restClient.logApp(feed.getFeedContent().getUrl(), editContentString,
				ActionLogApp.DELETE, "", stringRowId, "", new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						AppLogger.info(TAG, "DeleteFeed: onresponse: "
								+ arg0);
						boolean success = false;
						try {
							JSONObject objects = new JSONObject(arg0);
							if (objects.has("code")) {
								int code = JsonHelper.getIntFromJson(objects,
										"code", 0);
								if (code == 200) {
									success = true;
								}
							}
							// A missing code or any code other than 200 is routed to the catch
							// block by throwing, and the catch block only prints the trace.
							if (!success) {
								throw new Exception();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						activity.showToast(R.string.e601_error_but_undefined);
					}
				});
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				feedManager.getTempFeeds().remove(feed);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Measures how far the header has scrolled, applies the matching alpha to the action bar and
	 * stores it in the activity's page index. It acts only while the header is the first child, so
	 * once the header scrolls out the last alpha stays.
	 */
	private void updateActionBarAlpha() {
		View c = listView.getChildAt(0);
		if (c != null && headerView == c) {
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			int top = -c.getTop();
			// While the header is at position 0, this is just how far its top has moved above the
			// list; for example a top of -120 gives 0 * height + 120 = 120 pixels.
			int alpha = firstVisiblePosition * c.getHeight() + top;
			alpha = computeAlpha(alpha);
			activity.setPageIndex(alpha);
			actionBarDrawable.setAlpha(alpha);

			// The title appears once the bar is at least 200 of 255 opaque.
			if (!(alpha < 200)) {
				titleText.setVisibility(View.VISIBLE);
			} else {
				titleText.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void setupScrollListener() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				updateActionBarAlpha();
				// Requests the next page when the last adapter row is visible, for example first
				// 10 + 5 visible = 15 total. It does so only when feeds are already loaded, no
				// load is running and more are expected.
				if ((firstVisibleItem + visibleItemCount == totalItemCount)
						&& !loadingMore && !feedManager.getTempFeeds().isEmpty() && !noMoreFeeds) {
					AppLogger.info(TAG, "loading");
					loadMoreFeeds();
				}
			}
		});
	}

	/**
	 * Shows the loading row and requests the page after the last loaded feed; the guards stop it
	 * while a page is loading or after an empty page.
	 */
	private void loadMoreFeeds() {
		if (loadingMore) {
			return;
		}
		if (noMoreFeeds) {// khong con item nao nua.
			AppLogger.info(TAG, "loaddata onLoadMore nomorefeed");
			return;
		}
		loadMoreLayout.setVisibility(View.VISIBLE);
		String lastFeedId = getLastFeedId();
		loadUserFeeds(lastFeedId);
	}

	/**
	 * Row id of the last loaded feed, used as the paging cursor; an empty string asks for the
	 * first page.
	 */
	private String getLastFeedId() {
		if (feedManager.getTempFeeds() == null || feedManager.getTempFeeds().isEmpty()) {
			return "";
		}
		return feedManager.getTempFeeds().get(feedManager.getTempFeeds().size() - 1).getStringRowId();
	}

	/**
	 * Shows the picker with capture (113) listed before gallery (112). Neither item carries an
	 * entry; the uploadMode set by the caller decides the target.
	 */
	private void showUploadPicker() {
		ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();
		MenuItem menuItem2 = new MenuItem(activity,
				resources.getString(R.string.select_from_gallery), -1, null,
				112);
		MenuItem menuItem3 = new MenuItem(activity,
				resources.getString(R.string.capture_image), -1, null,
				113);
		menuItemList.add(menuItem3);
		menuItemList.add(menuItem2);
		DialogHelper.getInstance(activity).showMenuDialog(
				getFragmentManager(), null, menuItemList, this);
	}

	/**
	 * Loads the image profiles, shows the current one in the cover view and rebuilds the grid from
	 * all of them.
	 */
	private void displayCoverAndProfile() {
		AppLogger.info(TAG, "displayCoverAndProfile");
		avatarManager.loadAllImageProfile();
		avatarManager.displayImageProfile(
				coverImage, avatarManager.getCurrentImageProfile(), true);
		setListImages(true, avatarManager.getImageProfiles());
	}

	/**
	 * Chooses the quote background from the number of status lines.
	 */
	private void updateQuoteBackground() {
		if (activity != null && statusText != null) {
			// Posted to the view so that getLineCount is read after the text has been laid out;
			// before layout it returns 0.
			statusText.post(new Runnable() {
				@Override
				public void run() {
					int lineCount = statusText.getLineCount();
					AppLogger.warn(TAG, "lineCount=" + lineCount);
					// One line or fewer uses nic_quote; more lines use ic_quote.
					if (lineCount <= 1) {
						statusText.setBackgroundDrawable(ContextCompat
								.getDrawable(activity, R.drawable.nic_quote));
					} else {
						if (lineCount <= 1) {
							return;
						} else {
							statusText.setBackgroundDrawable(ContextCompat
									.getDrawable(activity, R.drawable.ic_quote));
						}
					}
				}
			});
		}
	}

	/**
	 * Opens another user's profile from a tapped tag. Calls alternate: with canClickUser true the
	 * profile opens and the flag clears, otherwise the call only sets the flag back, and onResume
	 * re-arms it. The signed-in user's own number opens nothing.
	 */
	@Override
	public void OnClickUser(String msisdn, String name) {
		if (canClickUser) {
			canClickUser = false;
			AppLogger.info(TAG, "msisdn: " + msisdn);
			if (msisdn.equals(userManager.getUserNumber())) {
				return;
			}
			// Only the number and name come from the tag; user type and state are fixed at 0 and
			// 1.
			UserInfo info = new UserInfo();
			info.setMsisdn(msisdn);
			info.setName(name);
			info.setUser_type(0);
			info.setStateMocha(1);
			actionHelper.openUserProfile(info);
		} else {
			canClickUser = true;
		}
	}

	/**
	 * Handles the end of an image upload. The progress dialog is dismissed at once, and the UI
	 * update is posted to the handler, so nothing more happens after onDetach has cleared it. Type
	 * 3 is success with a list of uploaded profiles, type 2 carries a server message, and any
	 * other type shows a failure toast.
	 */
	@Override
	public void onUploadEnd(final int type,
							   final ArrayList<ImageProfile> imageProfiles, final String message) {
		AppLogger.info(TAG, "type= " + type + ". onUploadEnd");
		activity.dismissProgressDialog();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (type == 3) {
						if (imageProfiles != null && !imageProfiles.isEmpty()) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										setListImages(true, avatarManager.getImageProfiles());
									}
								});
							}
							int size = imageProfiles.size();
							// More than one image and exactly one image use two different success
							// texts, each formatted with the count; either way the grid is rebuilt
							// from the manager's profiles.
							if (size > 1) {
								activity.showToastWithDuration(
										String.format(activity.getString(R.string.upload_image_profile_success), size),
										Toast.LENGTH_LONG);
								setListImages(true, avatarManager.getImageProfiles());
							} else {
								activity.showToastWithDuration(
										String.format(activity.getString(R.string.upload_image_profile_success2), size),
										Toast.LENGTH_LONG);
								setListImages(true, avatarManager.getImageProfiles());
							}
						} else {
							activity.showToast(R.string.upload_image_profile_success3);
						}
					} else if (type == 2) {
						String textToast = message;
						try {
							// Re-decodes the message by taking its ISO-8859-1 bytes and reading
							// them as UTF-8; on failure textToast keeps the message. A null
							// message throws here, stays null, and falls through to the generic
							// failure toast.
							textToast = new String(textToast.getBytes("ISO-8859-1"), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							AppLogger.error(TAG, "onUploadExceeded UnsupportedEncodingException", e);
						} catch (Exception e) {
							AppLogger.error(TAG, "onUploadExceeded Exception", e);
						}
						if (!TextUtils.isEmpty(textToast)) {
							activity.showToastWithDuration(textToast, Toast.LENGTH_LONG);
						} else {
							activity.showToast(R.string.upload_image_profile_fail);
						}
					} else {
						activity.showToast(R.string.upload_image_profile_fail);
					}
				}
			});
		}
	}

	/**
	 * Hands the view to actionHelper.shareViewToFacebook with this screen's tracking ids.
	 */
	@Override
	public void onView(View v) {
		actionHelper.shareViewToFacebook(v, actionCategory, actionLabel);
	}

	/**
	 * Handles menu and confirm dialog choices. Most ids carry the feed as entry; 112 and 113 are
	 * the gallery and camera picks from showUploadPicker and depend on uploadMode. The image count
	 * and limit are read first because both picker cases need them.
	 */
	@Override
	public void onItemClick2(View view, Object entry, int menuId) {
		int totalImages = avatarManager.getImageProfileCount();
		AppLogger.warn(TAG, "totalImages : " + totalImages);
		AppLogger.warn(TAG, "maxSizeUpload : " + maxUploadSize);
		AppLogger.warn(TAG, "" + (uploadMode == 2)
				+ " , "
				+ uploadEnabled
				+ " , "
				+ (totalImages >= maxUploadSize)
				+ " , "
				+ (maxUploadSize > 0));
		switch (menuId) {
			case 102: {
				FeedModelOnMedia feed = (FeedModelOnMedia) entry;
				ClipboardHelper.copyToClipboard(activity,
						feed.getFeedContent().getUrl());
				activity.showToast(R.string.copy_to_clipboard);
				activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_opt_copy);
				break;
			}
			case 100: {
				FeedModelOnMedia feed = (FeedModelOnMedia) entry;
				confirmDeleteFeed(feed);
				activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_opt_delete);
				break;
			}
			// 209 comes from confirmDeleteFeed's dialog, so the delete runs with no further
			// prompt.
			case 209: {
				FeedModelOnMedia feed = (FeedModelOnMedia) entry;
				deleteFeed(feed);
			}
			break;
			case 101: {
				FeedModelOnMedia feed = (FeedModelOnMedia) entry;
				editFeed(feed);
				activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_opt_edit);
				break;
			}
			case 227: {
				FeedModelOnMedia feed = (FeedModelOnMedia) entry;
				String replace = feedManager.replaceTagNames(feed.getUserStatus(), feed.getListTag());
				ClipboardHelper.copyToClipboard(activity, replace);
				activity.showToast(R.string.copy_to_clipboard);
				activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_opt_copy_text);
				break;
			}
			case 112: {
				// Only album uploads (mode 2) are limited. When uploads are enabled, the limit is
				// positive and the count already reaches it, a toast replaces the picker. Avatar
				// and cover picks go straight to the host.
				if (uploadMode == 2 && uploadEnabled && (totalImages >= maxUploadSize) &&
						(maxUploadSize > 0)) {
					activity.showToastWithDuration(
							String.format(getString(R.string.upload_image_maximum), maxUploadSize),
							Toast.LENGTH_LONG);
				} else {
					// Asks for at most 10 images and no more than the room left; for example a
					// limit of 12 with 5 stored gives min(10, 7) = 7, and a limit of 30 with 5
					// stored gives 10.
					fragmentListener.pickImages(uploadMode,
							Math.min(10, maxUploadSize - totalImages));
				}
				return;
			}
			case 113: {
				if (uploadMode == 2 && uploadEnabled && (totalImages >= maxUploadSize) &&
						(maxUploadSize > 0)) {
					activity.showToastWithDuration(
							String.format(getString(R.string.upload_image_maximum), maxUploadSize),
							Toast.LENGTH_LONG);
				} else {
					fragmentListener.captureImage(uploadMode);
				}
				return;
			}
			// 135 plays the feed's media, 193 reposts it, 192 shares it, and 215 opens the share
			// list when the feed has a URL.
			case 135: {
				FeedModelOnMedia feedModelOnMedia = (FeedModelOnMedia) entry;
				playFeedMedia(feedModelOnMedia);
				return;
			}
			case 193: {
				FeedModelOnMedia feed = (FeedModelOnMedia) entry;
				repostFeed(feed);
				activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_click_write_status);
				break;
			}
			case 192: {
				FeedModelOnMedia feed = (FeedModelOnMedia) entry;
				shareFeed(feed);
				return;
			}
			case 215: {
				FeedModelOnMedia feed = (FeedModelOnMedia) entry;
				if (feedListener != null && !TextUtils.isEmpty(feed.getFeedContent().getUrl())) {
					feedListener.openListShare(feed.getFeedContent().getUrl());
				}
				activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_click_list_share);
				break;
			}
		}
	}

	/**
	 * Opens a tapped user's profile unless it is the signed-in user; the tap is tracked either
	 * way.
	 */
	@Override
	public void onUser(UserInfo userInfo) {
		if (userInfo != null && !userInfo.getMsisdn().equals(userManager.getUserNumber())) {
			actionHelper.openUserProfile(userInfo);
		}
		activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_click_avatar);
	}

	@Override
	public void onUploadSuccess(ImageProfile imageProfile) {
		AppLogger.info(TAG, "onUploadSuccess");

	}

	/**
	 * Toggles the like on a feed: a feed marked liked (1) sends UNLIKE, and any other value sends
	 * LIKE. The list is updated locally first and the action is then passed to
	 * feedManager.addLikeAction by URL and row id; without network nothing changes.
	 */
	@Override
	public void onFeed(FeedModelOnMedia feed) {
		if (!NetworkHelper.isNetworkAvailable(activity)) {
			activity.showToast(R.string.no_connectivity_check_again);
			return;
		}
		int isLike = feed.getIsLike();
		boolean liked = false;
		if (isLike == 1) {
			liked = true;
		}
		ActionLogApp action = liked ? ActionLogApp.UNLIKE : ActionLogApp.LIKE;
		updateLikeState(feed, !liked);
		feedManager.addLikeAction(feed.getFeedContent().getUrl(),
				feed.getStringRowId(), action);
		activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_click_like);
	}

	@Override
	public void onText(String url) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

				}
			});
		}
	}

	@Override
	public void onTextPair(String url, String title, int lastPosition) {

	}

	/**
	 * Fills the five-cell grid from the first five images. One to three images use only the small
	 * row; four or five show both rows. With hasPlusButton, a spare small cell becomes an upload
	 * button: cell 2 for two or four images, cell 1 for one image. Three or five images leave no
	 * spare cell, and an empty list hides both rows and the show-all button.
	 */
	public void bindImageGrid(final ArrayList<ImageProfile> imageList, SquareImageView[] imageViews,
							  View smallImagesLayout, View bigImagesLayout, boolean hasPlusButton) {
		if (!imageList.isEmpty()) {
			int sizeImageList = Math.min(imageList.size(), 5);
			AppLogger.warn(TAG, "sizeImageList: " + sizeImageList);
			// The count is capped at 5, so the else branch covers exactly four and five images.
			if (sizeImageList > 0 && sizeImageList <= 3) {
				smallImagesLayout.setVisibility(View.VISIBLE);
				bigImagesLayout.setVisibility(View.GONE);
			} else {
				smallImagesLayout.setVisibility(View.VISIBLE);
				bigImagesLayout.setVisibility(View.VISIBLE);
			}
			if (sizeImageList == 4 || sizeImageList == 5) {
				if (sizeImageList == 4) {
					imageViews[4].setVisibility(View.VISIBLE);
					imageViews[3].setVisibility(View.VISIBLE);
					imageViews[0].setVisibility(View.VISIBLE);
					imageViews[1].setVisibility(View.VISIBLE);
					for (int i = 0; i < sizeImageList; i++) {
						SquareImageView image = imageViews[i];
						image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						image.setVisibility(View.VISIBLE);
					}
					// For four images the big row (cells 3 and 4) shows images 0 and 1, and small
					// cells 0 and 1 show images 2 and 3, leaving cell 2 free.
					avatarManager.displayImageProfile(imageViews[0], imageList.get(2), false);
					avatarManager.displayImageProfile(imageViews[1], imageList.get(3), false);
					avatarManager.displayImageProfile(imageViews[3], imageList.get(0), false);
					avatarManager.displayImageProfile(imageViews[4], imageList.get(1), false);
					if (hasPlusButton) {
						imageViews[2].setVisibility(View.VISIBLE);
						imageViews[2].setClickable(true);
						imageViews[2].setScaleType(ImageView.ScaleType.CENTER);
						imageViews[2].setImageResource(R.drawable.ic_upload_image);
						imageViews[2].setBackgroundColor(resources.getColor(R.color.gray_light));
						imageViews[2].setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								uploadImage();
							}
						});
					}
				} else {
					// For five images the cell-to-image mapping comes from getGridImageIndex, the
					// same mapping the click handlers use to open the preview.
					for (int i = 0; i < sizeImageList; i++) {
						SquareImageView image = imageViews[i];
						image.setScaleType(ImageView.ScaleType.CENTER_CROP);
						image.setVisibility(View.VISIBLE);
						avatarManager.displayImageProfile(imageViews[i], imageList.get(
								avatarManager.getGridImageIndex(sizeImageList, i)), false);
					}
					showAllAlbumButton.setVisibility(View.VISIBLE);
				}
			} else {
				// One to three images fill the cells in order, with cell i showing image i.
				for (int i = 0; i < sizeImageList; i++) {
					SquareImageView image = imageViews[i];
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					image.setVisibility(View.VISIBLE);
					avatarManager.displayImageProfile(imageViews[i], imageList.get(i), false);
				}
				if (!hasPlusButton) {
					return;
				}
				if (sizeImageList == 2) {
					imageViews[2].setVisibility(View.VISIBLE);
					imageViews[2].setClickable(true);
					imageViews[2].setScaleType(ImageView.ScaleType.CENTER);
					imageViews[2].setImageResource(R.drawable.ic_upload_image);
					imageViews[2].setBackgroundColor(resources.getColor(R.color.gray_light));
					imageViews[2].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							uploadImage();
						}
					});
				} else if (sizeImageList == 1) {
					imageViews[1].setVisibility(View.VISIBLE);
					imageViews[1].setClickable(true);
					imageViews[1].setScaleType(ImageView.ScaleType.CENTER);
					imageViews[1].setImageResource(R.drawable.ic_upload_image);
					imageViews[1].setBackgroundColor(resources.getColor(R.color.gray_light));
					imageViews[1].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							uploadImage();
						}
					});
					// Cell 2 may still be showing as the plus button from an earlier two-image
					// bind, so it is hidden here.
					imageViews[2].setVisibility(View.GONE);
				}
			}
		} else {
			smallImagesLayout.setVisibility(View.GONE);
			bigImagesLayout.setVisibility(View.GONE);
			showAllAlbumButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the comments for the feed through forwardFeedAction and tracks the tap as a comment
	 * click.
	 */
	@Override
	public void onFeedLike(FeedModelOnMedia feed) {
		forwardFeedAction(feed);
		activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_click_comment);
	}

	/**
	 * Shows the local file at path in the cover view. The path is written into the current image
	 * profile, or into a new ImageProfile when there is none; after onDetach the handler is null
	 * and nothing runs.
	 */
	@Override
	public void onTextB(final String path) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ImageProfile currentProfile = avatarManager.getCurrentImageProfile();
					if (currentProfile == null) {
						currentProfile = new ImageProfile();
					}
					currentProfile.setImagePathLocal(path);
					avatarManager.displayImageProfile(coverImage, currentProfile, true);
				}
			});
		}
	}

	/**
	 * Implemented by the host activity, which onAttach checks. Pick and capture receive the
	 * uploadMode set by the button that opened the picker, and pickImages also gets the number of
	 * images still allowed.
	 */
	public interface ProfileInteractionListener {
		void pickImages(int uploadMode, int maxImageUpload);

		void captureImage(int uploadMode);

		void addNewContact();

		void openInviteFriend();
	}

	/**
	 * Opens the comment view for a feed through the host's FeedCommentListener, when one is set.
	 */
	public void forwardFeedAction(FeedModelOnMedia feed) {
		if (feedListener != null) {
			feedListener.openComment(feed);
		}
	}

	/**
	 * Opens actionHelper's share dialog for the feed with this fragment passed along, and tracks a
	 * share click.
	 */
	@Override
	public void onFeedComment(FeedModelOnMedia feed) {
		actionHelper.showShareDialog(feed, this);
		activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_click_share);
	}

	/**
	 * Hands a feed tap to actionHelper together with the tracking ids and both listeners.
	 */
	@Override
	public void onFeedShare(FeedModelOnMedia feed) {
		actionHelper.onFeedItemClicked(feed, actionCategory, actionLabel, feedListener, interactionListener);
	}

	/**
	 * Opens the options menu for the feed and tracks the options click.
	 */
	@Override
	public void onFeedDelete(FeedModelOnMedia feed) {
		showFeedMenu(feed);
		activity.trackEventByIds(actionCategory, actionLabel, R.string.ga_onmedia_label_click_option_feed);
	}

	/**
	 * Opens the copy-text menu, but only for a non-null feed.
	 */
	@Override
	public void onFeedReport(FeedModelOnMedia feed) {
		if (feed != null) {
			showCopyTextMenu(feed);
		}
	}

	/**
	 * Shares a feed. An already shared feed only gets a toast, and no network stops early. The
	 * share count goes up by one before the request is sent. It is taken back, with an error
	 * toast, on a Volley error, a reply without a code, a code other than 200, or unparsable JSON.
	 */
	public void shareFeed(final FeedModelOnMedia feed) {
		if (feed.getIsShare() == 1) {
			activity.showToast(R.string.onmedia_already_shared);
			return;
		}

		if (!NetworkHelper.isNetworkAvailable(activity)) {
			activity.showToast(R.string.no_connectivity_check_again);
			return;
		}

		updateShareCount(feed, 1);
		restClient.logApp(feed.getFeedContent().getUrl(), "",
				ActionLogApp.SHARE, "", feed.getStringRowId(), "", new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						AppLogger.info(TAG, "actionShare: onresponse: "
								+ arg0);
						boolean success = false;
						try {
							JSONObject objects = new JSONObject(arg0);
							if (objects.has("code")) {
								int code = objects.getInt("code");
								if (code == 200) {
									success = true;
								}
								if (success) {
									activity.showToast(R.string.onmedia_share_success);
								} else {
									updateShareCount(feed, -1);
									activity.showToast(R.string.e601_error_but_undefined);
								}
							} else {
								updateShareCount(feed, -1);
								activity.showToast(R.string.e601_error_but_undefined);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							updateShareCount(feed, -1);
							activity.showToast(R.string.e601_error_but_undefined);
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						updateShareCount(feed, -1);
						activity.showToast(R.string.e601_error_but_undefined);
					}
				});
	}

	/**
	 * Request code 1 with RESULT_OK redraws the header; other results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case 1: {
				drawProfile();
				break;
			}
		}
	}

	/**
	 * Caches the activity, the application controller and the managers used throughout; it runs
	 * before onCreate and onCreateView, which depend on these fields. A host that is not a
	 * ProfileActivity, a ProfileInteractionListener and a FeedCommentListener makes it throw
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (ProfileActivity) activity;
		appController = (ApplicationController) activity.getApplicationContext();
		userManager = appController.getAccountManager();
		userProfile = userManager.getCurrentUser();
		avatarManager = appController.getStatisticsManager();
		try {
			maxUploadSize = avatarManager.getMaxImageProfiles();
			uploadEnabled = true;
		} catch (Exception e) {
			uploadEnabled = false;
			maxUploadSize = 1;
			AppLogger.error(TAG, "Exception", e);
		}
		try {
			fragmentListener = (ProfileInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
		try {
			feedListener = (FeedCommentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ConnectionFeedInterface");
		}
		feedManager = appController.getLocationManager();
		strangerMusicManager = appController.getCallManager();
		// One OnMediaApi client serves every timeline, delete and share request this fragment
		// makes.
		restClient = new OnMediaApi(appController);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLogger.warn(TAG, "newConfig=" + newConfig.orientation);
	}

	/**
	 * Sets the tracking ids and creates the action helper; activity is already set because
	 * onAttach runs first.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionCategory = R.string.ga_category_onmedia;
		actionLabel = R.string.ga_onmedia_action_my_profile;
		interactionListener = this;
		actionHelper = new OnMediaActionHelper(activity);
	}

	/**
	 * Allocates imageViews before initViews fills it, then builds the views and handlers. The
	 * first feed page is requested only when the banner manager is enabled; otherwise the feed
	 * list stays empty.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		AppLogger.info(TAG, "onCreateView");
		imageViews = new SquareImageView[5];
		View rootView = inflater.inflate(R.layout.fragment_profile2, container,
				false);
		initViews(rootView, inflater, container);
		setupAllListeners();
		if (appController.getBannerManager().isEnabled()) {
			loadUserFeeds("");
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Drops the avatar bitmap reference before the view is torn down.
		avatarImage.setImageBitmap(null);
		super.onDestroyView();
	}

	/**
	 * With handler cleared, posted upload and cover updates are skipped once detached.
	 * fragmentListener is cleared too, and the more and edit buttons check it before calling.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		fragmentListener = null;
		handler = null;
	}

	/**
	 * Removes the three listeners that onResume adds.
	 */
	@Override
	public void onPause() {
		ListenerManager.getInstance().removeAvatarListener(this);
		ListenerManager.getInstance().removeUploadListener(this);
		ListenerManager.getInstance()
				.removeLoadCompleteListener(this);
		super.onPause();
	}

	/**
	 * Re-arms user clicks, makes sure a handler exists for posted updates, and registers for
	 * avatar, upload and load-complete callbacks. It then redraws the header and refreshes any
	 * feeds already loaded.
	 */
	@Override
	public void onResume() {
		AppLogger.warn(TAG, "onResume");
		canClickUser = true;
		if (handler == null) {
			handler = new Handler();
		}
		ListenerManager.getInstance().addAvatarListener(this);
		ListenerManager.getInstance().addUploadListener(this);
		ListenerManager.getInstance()
				.addLoadCompleteListener(this);
		drawProfile();
		if (adapter != null && adapter.getCount() != 0) {
			adapter.notifyDataSetChanged();
			AppLogger.info(TAG, "notify when resume");
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Refreshes the list; sendBroadcast is only logged.
	 */
	@Override
	public void onStateChanged(boolean sendBroadcast, boolean scrollToTop) {
		AppLogger.info(TAG, "notifyFeedOnMedia: " + sendBroadcast
				+ " selection: " + scrollToTop);
		refreshFeedList(scrollToTop);
	}

	/**
	 * Fetches the first page of the user's feeds again, after a post was edited or added; for a
	 * new post the list also scrolls to the top.
	 */
	public void reloadFeeds(boolean scrollToTop) {
		// The page request is asynchronous, so the refresh below redraws the current data first,
		// and onFeedsLoaded redraws again when the page arrives.
		loadUserFeeds("");
		refreshFeedList(scrollToTop);
	}

	/**
	 * Runs on the UI thread, so it can be called from callbacks on other threads.
	 */
	public void refreshFeedList(final boolean scrollToTop) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppLogger.info(TAG, "notify nowwwwwwwwwwwwww");
				adapter.notifyDataSetChanged();
				if (scrollToTop) {
					// Position 1 is the first feed row, because the header view occupies position
					// 0.
					listView.setSelection(1);
				}
			}
		});
	}

	/**
	 * Updates the image list behind the grid and rebinds it. With isRefresh the list is replaced
	 * by imageList; otherwise each new image is inserted at the front, so the last one given ends
	 * up first: adding [a, b] to [x] gives [b, a, x].
	 */
	public void setListImages(boolean isRefresh, ArrayList<ImageProfile> imageList) {
		AppLogger.info(TAG, "setListImageSmall refresh=" + isRefresh);
		if (listImages == null) {
			listImages = new ArrayList<ImageProfile>();
		}
		if (isRefresh) {
			listImages.clear();
			listImages.addAll(imageList);
		} else {
			if (imageList != null && imageList.size() > 0) {
				for (int i = 0; i < imageList.size(); i++) {
					listImages.add(0, imageList.get(i));
				}
			}
		}
		// Preview handlers are bound before the grid is drawn, so the plus cell's upload handler
		// set in bindImageGrid replaces the preview handler on that cell.
		setupImageClickListeners();
		bindImageGrid(listImages, imageViews, smallImagesLayout, bigImagesLayout, true);
	}

	/**
	 * Fills the header from the current user: status, name and title, avatar, gender and birthday,
	 * then the quote background and the cover with the image grid. With no current user, only the
	 * last two steps run.
	 */
	public void drawProfile() {
		AppLogger.info(TAG, "drawProfile");
		userProfile = userManager.getCurrentUser();
		if (userProfile != null) {
			String status = userProfile.getStatus();
			String name = userProfile.getName();
			if (!TextUtils.isEmpty(status)) {
				statusText.setVisibility(View.VISIBLE);
				statusText.setEmoticon(activity, status, status.hashCode(), status);
			} else {
				// An empty status keeps its space in the layout, because it is INVISIBLE rather
				// than GONE.
				statusText.setVisibility(View.INVISIBLE);
				status = "";
				statusText.setText(status);
			}
			if (name != null && name.length() > 0) {
				nameText.setText(name);
				titleText.setText(name);
			} else {
				nameText.setText("");
				titleText.setText("");
			}
			// The avatar is drawn only when the profile has a last-change avatar value.
			if (!TextUtils.isEmpty(userProfile.getLastChangeAvatar())) {
				appController.getAvatarManager().displayAvatar(
						avatarImage, avatarTextView, null,
						userProfile, null);
			}
			// Gender 0 shows female; any other value shows male.
			if (userProfile.getGender() == 0) {
				genderText.setText(resources.getString(R.string.sex_female));
			} else {
				genderText.setText(resources.getString(R.string.sex_male));
			}
			// The birthday comes from the string form when present, otherwise from the millisecond
			// value if a birthday is set. A failure in that path keeps the previous values.
			if (!TextUtils.isEmpty(userProfile.getBirthdayStr())) {
				birthdayString = TimeHelper.formatDate(userProfile.getBirthdayStr());
				birthdayValue = TimeHelper.getAge(TimeHelper.parseDate(userProfile.getBirthdayStr()));
			} else {
				if (userProfile.getBirthday() != null) {
					try {
						birthdayString = TimeHelper.formatDate(userProfile.getBirthdayMillis());
						birthdayValue = TimeHelper.getAge(userProfile.getBirthdayMillis());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The row starts on the age, and the birthday click handler switches it to the date.
			birthdayText.setText(String.valueOf(birthdayValue));
		}
		updateQuoteBackground();
		displayCoverAndProfile();
	}

	/**
	 * A failed upload only dismisses the progress dialog here.
	 */
	@Override
	public void onUploadFail(ImageProfile imageProfile) {
		AppLogger.info(TAG, "onUploadFail");
		activity.dismissProgressDialog();
	}
}
