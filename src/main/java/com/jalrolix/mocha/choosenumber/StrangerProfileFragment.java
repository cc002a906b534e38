/*
 * Shows the profile of a phone number that may not be a saved contact: a header with avatar, name,
 * status, gender and age, a cover and album grid, a follow button and a message button, above a
 * paged list of that user's timeline feeds. onAttach must run first, because it casts the host to
 * ContactDetailActivity and fills the manager fields that every later method uses. onCreateView
 * reads the newInstance arguments, draws one of two header variants, wires the adapter, asks for
 * the follow status and requests the first timeline page. Feed actions come back through the
 * listener interfaces and the numeric menu ids dispatched in onItemClick2, and scrolling both
 * fades the action bar and triggers paging.
 */
package com.jalrolix.mocha.choosenumber;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrolix.mocha.activity.AlbumViewActivity;
import com.jalrolix.mocha.activity.ContactDetailActivity;
import com.jalrolix.mocha.activity.PreviewImageProfileActivity;
import com.jalrolix.mocha.adapter.OnMediaAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.Room;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedsModel;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.JsonHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.OnMediaActionHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.listener.FeedViewListener;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.listener.SwipeVisibilityListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.ImageProfileBusiness;
import com.jalrolix.mocha.manager.StrangerManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.OnMediaShareDialog;
import com.jalrolix.mocha.ui.ParallaxScollListView;
import com.jalrolix.mocha.ui.SquareImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself implements the tag, load-state, menu-click, contact, swipe and feed
 * callbacks, so the adapter, the dialogs and ListenerManager all call back into this one instance.
 */
public class StrangerProfileFragment extends Fragment
		implements TagOnMedia.OnClickTag, LoadStateListener, ClickHandler.ClickCallback, ContactListener,
		SwipeVisibilityListener, FeedViewListener {
	private static final String logTag = "k";
	private ImageView coverImage;
	/**
	 * Set to this in onCreate and passed to shareHelper.onFeedItemClicked, so menu choices made
	 * there come back to onItemClick2.
	 */
	private ClickHandler.ClickCallback feedListener;
	/**
	 * This field and gaAction hold string resource ids, set in onCreate and passed to every
	 * trackEventByIds call on this screen.
	 */
	private int gaCategory;
	private int gaAction;
	private View actionBarBgView;
	private ImageView backButton;
	private ImageView moreActionButton;
	private TextView actionBarTitle;
	/**
	 * Its alpha runs from 0 to 255 according to scroll distance (see calculateAlpha); it starts at
	 * 0, so the action bar is transparent over the cover.
	 */
	private Drawable actionBarBackground;
	private RelativeLayout headerLayout;
	private View headerActionLayout;
	/**
	 * The host activity, cast in onAttach; it plays video, shows the music player, and opens
	 * comments and share lists for feed items.
	 */
	private FeedCommentListener connectionFeedListener;
	private View albumLayout, bigImagesLayout, smallImagesLayout, showAllAlbumLayout;
	/**
	 * Exactly five thumbnails: slots 0 to 2 sit in the small row and slots 3 and 4 in the big row.
	 * The array is created in onCreateView before initViews fills it.
	 */
	private SquareImageView[] albumThumbs;
	/**
	 * Filled by loadProfileByPhone. Several methods replace null with an empty list before they
	 * use it.
	 */
	private ArrayList<ImageProfile> albumImages;

	private ImageView updateCoverButton, updateAvatarButton;
	private ImageView editStatusButton;
	private ImageView uploadImageButton;
	private ImageProfileBusiness imageProfileBusiness;
	/**
	 * The cover from the profile response; drawCover puts an empty ImageProfile of type 1 here
	 * when it is still null.
	 */
	private ImageProfile coverImageInfo;

	private View headerMessageLayout;
	private Button messageButton, followButton;

	/**
	 * The host, cast in onAttach and cleared in onDetach; onItemClick2 returns early while it is
	 * null.
	 */
	private StrangerProfileListener listener;
	private CircleImageView avatarImage;
	private TextView avatarText;
	private EllipsisTextView nameText, statusText;

	private ParallaxScollListView listView;
	private View headerView;
	private View footerView;
	private LinearLayout loadMoreView, layoutBirthday;
	private OnMediaAdapter feedAdapter;

	private ApplicationController app;
	private ContactDetailActivity activity;
	private Resources resources;
	private View rootView;
	private String displayName;
	private String lcAvatar;
	private String status;

	/**
	 * Raw birthday from the arguments; it is read only when no contact record is found for the
	 * number.
	 */
	private String birthdayString;
	/**
	 * 0 shows female, 1 shows male, and any other value hides the gender text; it is -1 when the
	 * argument is absent.
	 */
	private int gender;
	// formatted birthday, toggled with the age when the birthday layout is clicked
	private String birthdayDisplay = "";
	private int age = 0;
	/**
	 * 3 from the two-argument newInstance, 4 from the six-argument one; only 3 can make
	 * isOtherAppStranger true. It is stored on the instance rather than in the arguments Bundle,
	 * so it holds only for the instance that newInstance builds.
	 */
	protected int sourceType;
	private TextView birthdayText, genderText;
	private StrangerInfo stranger;
	private String phoneNumber;
	private Handler handler;
	/**
	 * True after drawMochaDetail and false after the other-app draw. It gates copying loaded image
	 * profiles back onto mochaContact.
	 */
	private boolean isMochaDetail = false;
	private FeedManager feedBusiness;
	private OnMediaApi restClient;
	/**
	 * Shared with feedAdapter. The first page replaces it and later pages append to it.
	 */
	private ArrayList<FeedModelOnMedia> feedList = new ArrayList<>();
	/**
	 * True from the moment a timeline request is sent until its response or error arrives, so that
	 * loadMore and the scroll listener never overlap page requests.
	 */
	private boolean isLoading = false;
	/**
	 * Passed to showFullAvatar when the avatar is tapped; each draw method sets it.
	 */
	private String avatarUrl = "";

	/**
	 * Scroll distance in pixels over which the action bar fades from transparent to opaque.
	 * setupAdapter sets it to the screen height minus the status bar, then the header layout
	 * listener sets it and defaultHeight to the header height minus the action bar height.
	 */
	private int listHeight = 500;
	private int defaultHeight = 500;
	/**
	 * Set when a page comes back null or empty, which stops further paging; any non-empty page
	 * clears it again.
	 */
	private boolean noMoreFeed = false;
	/**
	 * albumLoading is set when the profile request starts and albumLoaded on success; together
	 * they keep the draw methods from requesting the profile twice.
	 */
	private boolean albumLoaded = false;
	private boolean albumLoading = false;
	/**
	 * Number of album images; setupAlbumClicks uses it to map a grid slot to an album index.
	 */
	private int albumSize = 0;

	private StrangerMusicManager mediaPlayerManager;
	private ImageDisplayManager imageManager;
	private OnMediaActionHelper shareHelper;
	private StrangerManager strangerBusiness;
	private ContactManager contactBusiness;
	private Room mochaContact;
	private boolean isOtherAppStranger;
	/**
	 * OnClickUser acts only on every second call; onResume sets this flag to true so the first
	 * call after resuming acts.
	 */
	private boolean userClickPending = false;
	/**
	 * -2 until the server answers. Values 0 to 3 get a button label, and any other value hides the
	 * follow button.
	 */
	private int followStatus = -2;


	/**
	 * Requests the page after the last loaded row and shows the footer spinner. It does nothing
	 * while a request is in flight, and once noMoreFeed is set it only logs.
	 */
	private void loadMore() {
		if (isLoading) return;
		if (!noMoreFeed) {
			loadMoreView.setVisibility(View.VISIBLE);
			requestTimeline(lastFeedRowId());
		} else {
			AppLogger.info(logTag, "loaddata onLoadMore nomorefeed");
		}
	}

	/**
	 * On success it stores the status and relabels the button. On error it only logs, so
	 * followStatus stays -2 and the button is left as the layout drew it.
	 */
	private void loadFollowStatus() {
		ContactRequestHelper.getInstance(app).getDetailFollow(phoneNumber, new ContactRequestHelper.FollowCallback() {
			@Override
			public void onFollowSuccess(int status) {
				AppLogger.warn(logTag, "getDetailFollow onResponse: " + status);
				followStatus = status;
				updateFollowButton();
			}

			@Override
			public void onFollowError(int errorCode) {
				AppLogger.warn(logTag, "getDetailFollow onError: " + errorCode);
			}
		});
	}

	/**
	 * A two-step flow: a context menu with one item (id 225), then a confirm dialog that shows the
	 * displayed name. Confirming calls sendFollowRequest with the current status 3. Neither
	 * callback checks its menuId, so any selection moves on to the next step.
	 */
	private void showUnfollowDialog() {
		ArrayList<MenuItem> menuItems = new ArrayList<>();
		MenuItem item = new MenuItem(activity, resources.getString(R.string
				.contact_follow_menu_un_follow), -1, null, 225);
		menuItems.add(item);
		DialogHelper.getInstance((Context) activity).
				showContextMenu(getFragmentManager(), null, menuItems, new ClickHandler.ClickCallback() {
					@Override
					public void onItemClick2(View v, Object entry, int menuId) {
						String friendName = nameText.getText().toString();
						String msg = String.format(resources.getString(R.string.msg_confirm_social_unfriend), friendName);
						DialogHelper.getInstance((Context) activity).showConfirmDialog(getFragmentManager(), null, msg, new ClickHandler.ClickCallback() {
							@Override
							public void onItemClick2(View v, Object entry, int menuId) {
								sendFollowRequest();
							}
						}, null, 229);
					}
				});
	}

	/**
	 * Sends the current followStatus and takes the status the server returns as the new one. The
	 * entity id sent is the displayed name text, and the progress dialog is dismissed on both
	 * success and error.
	 */
	private void sendFollowRequest() {
		activity.showProgressDialogByRes(null, R.string.waiting);
		String entityId = nameText.getText().toString();
		ContactRequestHelper.getInstance(app).changeFollowStatus(phoneNumber, entityId, 0, followStatus, new ContactRequestHelper.FollowCallback() {
			@Override
			public void onFollowSuccess(int status) {
				activity.dismissProgressDialog();
				followStatus = status;
				updateFollowButton();
			}

			@Override
			public void onFollowError(int errorCode) {
				activity.dismissProgressDialog();
				activity.showToast(R.string.e601_error_but_undefined);
			}
		});

	}

	/**
	 * Maps the server status to a label: 0 none, 1 followed, 2 be followed, 3 friend. Any other
	 * value, including the initial -2, hides the button.
	 */
	private void updateFollowButton() {
		switch (followStatus) {
			case 0:
				followButton.setVisibility(View.VISIBLE);
				followButton.setText(R.string.contact_follow_none);
				break;
			case 1:
				followButton.setVisibility(View.VISIBLE);
				followButton.setText(R.string.contact_follow_followed);
				break;
			case 2:
				followButton.setVisibility(View.VISIBLE);
				followButton.setText(R.string.contact_follow_be_followed);
				break;
			case 3:
				followButton.setVisibility(View.VISIBLE);
				followButton.setText(R.string.contact_follow_friend);
				break;
			default:
				followButton.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Builds the fragment with only a phone number and a name; the avatar, status, birthday and
	 * gender then come from the stored stranger or the contact record. It sets sourceType to 3.
	 */
	public static StrangerProfileFragment newInstance(String phoneNumberParam,
													  String nameParam) {
		StrangerProfileFragment fragment = new StrangerProfileFragment();
		Bundle b = new Bundle();
		b.putString("STRANGER_PHONE_NUMBER", phoneNumberParam);
		b.putString("name", nameParam);
		fragment.setArguments(b);
		fragment.sourceType = 3;
		return fragment;
	}

	/**
	 * Also passes the avatar, status, birthday and gender, which drawProfileInfo uses when the
	 * number has no contact record. It sets sourceType to 4.
	 */
	public static StrangerProfileFragment newInstance(String phoneNumberParam,
													  String nameParam, String urlAvatarParam, String status,
													  String birthday, int gender) {
		StrangerProfileFragment fragment = new StrangerProfileFragment();
		Bundle b = new Bundle();
		b.putString("STRANGER_PHONE_NUMBER", phoneNumberParam);
		b.putString("name", nameParam);
		b.putString("lc_avatar", urlAvatarParam);
		b.putString("status", status);
		b.putString("birthday_string", birthday);
		b.putInt("gender", gender);
		fragment.setArguments(b);
		fragment.sourceType = 4;
		return fragment;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLogger.info(logTag, "newConfig=" + newConfig.orientation);
	}

	/**
	 * activity is already set here, because onAttach runs before onCreate in the fragment
	 * lifecycle; OnMediaActionHelper depends on that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gaCategory = R.string.ga_category_onmedia;
		gaAction = R.string.ga_onmedia_action_stranger_profile;
		feedListener = this;
		shareHelper = new OnMediaActionHelper(activity);
	}

	/**
	 * The order of calls matters. initViews must come before initListeners, which attaches to
	 * those views. readArguments must come before the draw methods, which need the phone number,
	 * stranger, contact and isOtherAppStranger. setupAdapter comes after, because it copies
	 * displayName into the action bar title.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The array is created before initViews writes the five thumbnails into it.
		albumThumbs = new SquareImageView[5];
		rootView = inflater.inflate(R.layout.fragment_profile2, container,
				false);
		initViews(rootView, inflater);
		initListeners();
		readArguments();

		//set content
		if (isOtherAppStranger) {
			drawKeengDetail();
		} else {
			drawMochaDetail();
		}
		setupAdapter();
		loadFollowStatus();
		// send request load feed data.
		if (app.getBannerManager().isFeedEnabled()) {
			// An empty row id asks for the first page, and onFeedsLoaded treats an empty id as a
			// replace rather than an append.
			requestTimeline("");
		}

		return rootView;
	}

	/**
	 * The header is inflated separately and added as a list header so that it scrolls with the
	 * feeds. The cover is registered as the list's parallax image, with zoom ratio 2.0.
	 */
	private void initViews(View view, LayoutInflater layoutInflater) {
		activity.getToolbar().setVisibility(View.GONE);
		resources = activity.getResources();
		listView = (ParallaxScollListView) view.findViewById(R.id.list_action);
		// With a null parent the attach flag has no effect, so the header root view itself is
		// returned.
		headerView = layoutInflater.inflate(R.layout.header_contact_detail_v2, null, true);

		// init avatar & cover view
		coverImage = (ImageView) headerView.findViewById(R.id.img_cover);
		listView.setZoomRatio(2.0);
		listView.setParallaxImageView(coverImage);
		listView.addHeaderView(headerView);

		//header layout
		avatarImage = (CircleImageView) headerView.findViewById(R.id.profile_avatar_image);
		avatarText = (TextView) headerView.findViewById(R.id.contact_avatar_text);
		nameText = (EllipsisTextView) headerView.findViewById(R.id.profile_name);
		statusText = (EllipsisTextView) headerView.findViewById(R.id.profile_status);
		birthdayText = (TextView) headerView.findViewById(R.id.tvw_birthday);
		genderText = (TextView) headerView.findViewById(R.id.tvw_gender);
		layoutBirthday = (LinearLayout) headerView.findViewById(R.id.layout_birthday);

		updateAvatarButton = (ImageView) headerView.findViewById(R.id.img_update_avatar);
		updateCoverButton = (ImageView) headerView.findViewById(R.id.img_update_cover);
		editStatusButton = (ImageView) headerView.findViewById(R.id.img_edit_status);

		headerMessageLayout = headerView.findViewById(R.id.layout_header_message);
		messageButton = (Button) headerView.findViewById(R.id.btn_header_message);
		followButton = (Button) headerView.findViewById(R.id.btn_header_follow);
		// The message and follow row is always shown on this screen; updateFollowButton later
		// hides only the follow button.
		headerMessageLayout.setVisibility(View.VISIBLE);

		//footer layout
		footerView = layoutInflater.inflate(R.layout.item_onmedia_loading_footer, null, true);
		loadMoreView = (LinearLayout) footerView.findViewById(R.id.layout_loadmore);
		loadMoreView.setVisibility(View.GONE);
		listView.addFooterView(footerView);

		headerLayout = (RelativeLayout) headerView.findViewById(R.id.layout_header);
		headerActionLayout = headerView.findViewById(R.id.layoutHeaderAction);
		// Hidden until the first non-empty feed page arrives; onFeedsLoaded shows it.
		headerActionLayout.setVisibility(View.GONE);

		//setupActionBar
		actionBarBgView = view.findViewById(R.id.view_bg_actionbar);
		backButton = (ImageView) view.findViewById(R.id.ab_back_btn);
		moreActionButton = (ImageView) view.findViewById(R.id.ab_more_action_btn);
		moreActionButton.setImageResource(R.drawable.ic_add_white);
		actionBarTitle = (TextView) view.findViewById(R.id.ab_title);
		actionBarTitle.setText(R.string.setting_profile);
		// The title stays invisible until the scroll listener computes an alpha of 200 or more.
		actionBarTitle.setVisibility(View.INVISIBLE);

		actionBarBackground = ContextCompat.getDrawable(activity, R.drawable.bg_actionbar);
		actionBarBackground.setAlpha(0);
		// setBackground exists only from API 16; older releases use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			actionBarBgView.setBackground(actionBarBackground);
		} else {
			actionBarBgView.setBackgroundDrawable(actionBarBackground);
		}

		albumLayout = headerView.findViewById(R.id.rl_image_view);
		showAllAlbumLayout = albumLayout.findViewById(R.id.rl_show_all_album);
		showAllAlbumLayout.setVisibility(View.GONE);
		smallImagesLayout = albumLayout.findViewById(R.id.ll_image_view_small);
		bigImagesLayout = albumLayout.findViewById(R.id.ll_image_view_big);
		albumThumbs[0] = (SquareImageView) smallImagesLayout.findViewById(R.id.img_0);
		albumThumbs[1] = (SquareImageView) smallImagesLayout.findViewById(R.id.img_1);
		albumThumbs[2] = (SquareImageView) smallImagesLayout.findViewById(R.id.img_2);
		albumThumbs[3] = (SquareImageView) bigImagesLayout.findViewById(R.id.img_3);
		albumThumbs[4] = (SquareImageView) bigImagesLayout.findViewById(R.id.img_4);
		uploadImageButton = (ImageView) albumLayout.findViewById(R.id.btn_upload_image);
		// Every album part starts hidden. Later, drawAlbum and displayImageGrid decide which rows
		// and slots to show.
		uploadImageButton.setVisibility(View.GONE);
		smallImagesLayout.setVisibility(View.GONE);
		bigImagesLayout.setVisibility(View.GONE);
		for (int i = 0; i < 5; i++) {
			albumThumbs[i].setVisibility(View.GONE);
		}
		showAllAlbumLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAlbum();
			}
		});

		// No editing controls are shown on this screen.
		editStatusButton.setVisibility(View.GONE);
		updateAvatarButton.setVisibility(View.GONE);
		updateCoverButton.setVisibility(View.GONE);
	}

	/**
	 * Implemented by the host activity, which onAttach enforces. onChatRequested opens a chat by
	 * phone, onStrangerResolved receives a thread created for an unknown number, and
	 * onContactWithNameRequested is fired by the action-bar plus button.
	 */
	public interface StrangerProfileListener {
		void onChatRequested(String phone);

		void onStrangerResolved(ChatThread thread);

		void onContactWithNameRequested(String phone, String name);
	}

	/**
	 * Changes every feed whose content URL matches, since the same content can appear more than
	 * once. An increaseBy of 1 marks the feed shared and any other value clears the mark. Example:
	 * a count of 4 becomes 5 with isShare 1, and a rollback with -1 returns it to 4 with isShare
	 * 0.
	 */
	private void updateShareCount(FeedModelOnMedia modelOnMedia, int increaseBy) {
		String id = modelOnMedia.getFeedContent().getUrl();
		for (int i = 0; i < feedList.size(); i++) {
			if (feedList.get(i).getFeedContent().getUrl().equals(id)) {
				long countShare = feedList.get(i).getFeedContent().getCountShare();
				feedList.get(i).getFeedContent().setCountShare(countShare + increaseBy);
				if (increaseBy == 1) {
					feedList.get(i).setIsShare(1);
				} else {
					feedList.get(i).setIsShare(0);
				}
			}
		}
		feedAdapter.notifyDataSetChanged();
	}

	/**
	 * Like updateShareCount, it changes every feed with the same content URL: liking sets isLike
	 * to 1 and adds 1, and unliking sets it to 0 and subtracts 1.
	 */
	private void updateLikeState(FeedModelOnMedia modelOnMedia, boolean isLiked) {
		String id = modelOnMedia.getFeedContent().getUrl();
		for (int i = 0; i < feedList.size(); i++) {
			if (feedList.get(i).getFeedContent().getUrl().equals(id)) {
				int change;
				if (isLiked) {
					change = 1;
					feedList.get(i).setIsLike(1);
				} else {
					change = -1;
					feedList.get(i).setIsLike(0);
				}
				long countLike = feedList.get(i).getFeedContent().getCountLike();
				feedList.get(i).getFeedContent().setCountLike(countLike + change);
			}
		}
		feedAdapter.notifyDataSetChanged();
	}

	/**
	 * An empty rowId means this was the first page: the list is replaced and the header action row
	 * is revealed. Otherwise the page is appended. A null or empty page sets noMoreFeed and leaves
	 * the list untouched.
	 */
	private void onFeedsLoaded(ArrayList<FeedModelOnMedia> list, String rowId) {
		if (list != null && !list.isEmpty()) {
			noMoreFeed = false;
			// Tag names are resolved before the items reach the adapter.
			list = feedBusiness.resolveAllTagNames(list);
			if (TextUtils.isEmpty(rowId)) {
				feedList = list;
				headerActionLayout.setVisibility(View.VISIBLE);
			} else {
				feedList.addAll(list);
			}
			AppLogger.info(logTag, "load data done: " + feedList.size());
			// Needed because replacing feedList creates a reference that the adapter does not hold
			// yet.
			feedAdapter.setListFeed(feedList);
			feedAdapter.notifyDataSetChanged();
		} else {
			AppLogger.info(logTag, "nomore feed");
			noMoreFeed = true;
		}
	}

	/**
	 * Without network it shows a toast, hides the footer and returns without changing isLoading. A
	 * response code other than 200 only hides the spinner.
	 */
	private void requestTimeline(final String lastRowId) {
		if (activity == null) return;
		if (!NetworkHelper.isConnectInternet(activity)) {
			activity.showToast(R.string.no_connectivity_check_again);
			loadMoreView.setVisibility(View.GONE);
			return;
		}

		isLoading = true;
		restClient.getUserTimeLine(phoneNumber, lastRowId, new Response.Listener<RestAllFeedsModel>() {
			@Override
			public void onResponse(RestAllFeedsModel response) {
				AppLogger.info(logTag, "onResponse: getUserTimeLine code" + response.getCode());
				isLoading = false;
				loadMoreView.setVisibility(View.GONE);
				if (response.getCode() == 200) {
					// Stores local time minus server time. Example: local 1,000,500 ms and server
					// 1,000,000 ms give an offset of 500 ms.
					feedBusiness.setDeltaTime(System.currentTimeMillis() - response.getCurrentTimeServer());
					onFeedsLoaded(response.getData(), lastRowId);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				isLoading = false;
				loadMoreView.setVisibility(View.GONE);
				AppLogger.info(logTag, "error");
			}
		});
	}

	/**
	 * Maps scroll distance linearly onto 0 to 255. Example: with listHeight 400, a distance of 100
	 * gives 255/400*100 = 63.75, truncated to 63. A distance above the maximum gives 255 and a
	 * negative one gives 0. Only the in-range branch resets listHeight to defaultHeight, after the
	 * maximum for this call has already been taken.
	 */
	private int calculateAlpha(int distanceY) {
		int maxDistance = listHeight;
		if (distanceY > maxDistance) {
			return 255;
		} else if (distanceY < 0) {
			return 0;
		}
		listHeight = defaultHeight;
		double alpha = (255.0 / (double) (maxDistance) * (double) (distanceY));
		return (int) alpha;
	}


	/**
	 * Besides reading the arguments, it looks up the stored stranger and the contact record. If
	 * the number has no contact record, it asks ContactManager to request one. An empty name falls
	 * back to the formatted phone number.
	 */
	private void readArguments() {
		if (getArguments() != null) {
			phoneNumber = getArguments().getString("STRANGER_PHONE_NUMBER");
			displayName = getArguments().getString("name");
			lcAvatar = getArguments().getString("lc_avatar");
			status = getArguments().getString("status");
			birthdayString = getArguments().getString("birthday_string");
			gender = getArguments().getInt("gender", -1);
			AppLogger.info(logTag, "getData mFriendGender =" + gender);
			stranger = strangerBusiness.getStranger(phoneNumber);
			mochaContact = contactBusiness.findContactInfo(phoneNumber);
			if (mochaContact == null) {
				contactBusiness.requestContactInfo(phoneNumber);
			}
			if (TextUtils.isEmpty(displayName)) {
				displayName = TextFormatUtils.formatPhoneDisplay(phoneNumber);
			}
			// True only when a stored stranger exists, the fragment came from the two-argument
			// newInstance (sourceType 3) and the stranger's type is other_app_stranger.
			isOtherAppStranger = (stranger != null && sourceType == 3
					&& stranger.getStrangerType() == StrangerInfo.StrangerType.other_app_stranger);
		}
	}

	/**
	 * Returns the row id of the last loaded feed, or "" when none are loaded, which makes the next
	 * request a first-page request.
	 */
	private String lastFeedRowId() {
		if (feedList != null && !feedList.isEmpty()) {
			return feedList.get(feedList.size() - 1).getStringRowId();
		}
		return "";
	}

	private void setupAdapter() {
		// The fragment serves as both the tag-click and the feed-view listener for the adapter.
		feedAdapter = new OnMediaAdapter(app, feedList, this, this);
		com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter animAdapter = new com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter(feedAdapter);
		animAdapter.setAbsListView(listView);
		listView.setAdapter(animAdapter);
		listView.setAdapter(feedAdapter);
		setupHeaderLayoutListener();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		AppLogger.info(logTag, "height listview: " + listHeight);
		// Fixes the list height to the screen height minus the status bar; the header layout
		// listener later replaces listHeight with the fade distance.
		listHeight = app.getScreenHeight() - app.getStatusBarHeight();
		params.height = listHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
		actionBarTitle.setText(displayName);
	}

	/**
	 * Runs once, after the header has been measured, and then removes itself so it does not run on
	 * every layout pass. Example: a 600 px header and a 56 px action bar give a fade distance of
	 * 544 px.
	 */
	private void setupHeaderLayoutListener() {
		ViewTreeObserver vto = headerLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int headerHeight = headerLayout.getHeight();
				listHeight = headerHeight - resources.getDimensionPixelOffset(R.dimen.mocha_abs_default_height);
				defaultHeight = listHeight;
				AppLogger.info(logTag, "maxheight: " + listHeight);
				ViewTreeObserver obs = headerLayout.getViewTreeObserver();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	/**
	 * Must run after initViews, because every setter here attaches to views found there.
	 */
	private void initListeners() {
		setBackClick();
		setMoreClick();
		setBirthdayClick();
		setScrollListener();
		setAvatarClick();

		setupClickListeners();
	}

	/**
	 * Opens the status composer prefilled with the feed. When a post is made, it goes to the front
	 * of FeedManager's feed list and temp feeds and is added to the posted list. The counts of the
	 * original feed are then copied onto matching local items.
	 */
	private void writeStatus(final FeedModelOnMedia data) {
		DialogHelper.getInstance(app).showDialogWriteStatus(activity, data.getFeedContent(), "", data.getStringRowId(), false, new OnMediaShareDialog.OnMediaShareListener() {
			@Override
			public void onShared(FeedModelOnMedia posted) {
				feedBusiness.getFeedList().add(0, posted);
				feedBusiness.getFeedListPost().add(posted);
				feedBusiness.getTempFeeds().add(0, posted);

				//cập nhập lại trạng thái
				for (int i = 0; i < feedList.size(); i++) {
					FeedModelOnMedia model = feedList.get(i);
					if (model != null && model.getFeedContent() != null &&
							!TextUtils.isEmpty(model.getFeedContent().getUrl())) {
						if (model.getFeedContent().getUrl().equals(data.getFeedContent().getUrl())) {
							model.getFeedContent().setCountShare(data.getFeedContent().getCountShare());
							model.getFeedContent().setCountComment(data.getFeedContent().getCountComment());
							model.getFeedContent().setCountLike(data.getFeedContent().getCountLike());
							model.setIsLike(data.getIsLike());
						}
					} else break;
				}
				feedAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The follow click is tracked first and needs network. Status 3 asks for confirmation through
	 * showUnfollowDialog, and every other status sends the request directly.
	 */
	private void setupClickListeners() {
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.trackEventByIds(gaCategory, R.string.ga_action_interaction, R.string.ga_label_follow);
				if (!NetworkHelper.isConnectInternet(app)) {
					activity.showToast(R.string.error_internet_disconnect);
					return;
				}

				if (followStatus == 3) {
					showUnfollowDialog();
				} else {
					sendFollowRequest();
				}
			}

		});

		messageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMessageClicked();
			}
		});
	}

	/**
	 * Menu id 227 comes back to onItemClick2, which copies the feed text with tag names
	 * substituted.
	 */
	private void showCopyMenu(FeedModelOnMedia object) {
		ArrayList<MenuItem> menuItems = new ArrayList<>();
		MenuItem copyTextItem = new MenuItem(activity, resources.getString(R.string.onmedia_copy_text), -1, object, 227);
		menuItems.add(copyTextItem);
		if (!menuItems.isEmpty())
			DialogHelper.getInstance((Context) activity).showContextMenu(getFragmentManager(), null, menuItems, this);
	}

	/**
	 * Each grid slot's position is turned into an album index by getGridImageIndex, with the image
	 * count capped at 5 to match the five slots. Example: an album of 8 images is passed as 5.
	 */
	private void setupAlbumClicks() {
		for (int i = 0; i < 5; i++) {
			final int pos = i;
			albumThumbs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppLogger.warn(logTag, "albumSize : " + albumSize);
					if (imageProfileBusiness == null) {
						AppLogger.warn(logTag, "mImageProfileBusiness NULL CMNR");
						return;
					}
					int calculatedPos = imageProfileBusiness.getGridImageIndex(Math.min(5, albumSize), pos);
					showImagePreview(calculatedPos);
				}
			});
		}
	}

	/**
	 * Both branches first close the music notification and stop the current media, so only one
	 * item plays at a time. Video is forwarded only when its media URL is non-empty. Other items
	 * set the media mode, mark a feed as playing, show the player and log the listen.
	 */
	private void playMedia(FeedModelOnMedia e) {
		FeedContent fc = e.getFeedContent();
		if (fc.getItemType().equals("video")) {
			mediaPlayerManager.closeMusicNotify();
			app.getConnectionManager().stopMedia();
			if (!TextUtils.isEmpty(fc.getMediaUrl())) {
				if (connectionFeedListener != null) {
					connectionFeedListener.playVideo(e);
				}
			}
		} else {
			mediaPlayerManager.closeMusicNotify();
			app.getConnectionManager().stopMedia();
			app.getConnectionManager().setMediaMode(fc.getMediaMode());
			app.getConnectionManager().setFeedPlaying(true);
			if (connectionFeedListener != null) {
				connectionFeedListener.showMusicPlayer(e);
			}
			app.getSoundManager().logListenTogether(fc.getMediaMode());
		}
	}

	private void setMoreClick() {
		moreActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing if the fragment has been detached.
				if (listener != null) listener.onContactWithNameRequested(phoneNumber, displayName);
			}
		});
	}

	/**
	 * Picks either a direct URL (strangerAvatar) or a last-change value (avatarSource). An
	 * other-app stranger uses its friend URL. Any other stranger uses the contact's last-change
	 * value when the contact type is 1, and otherwise its friend URL. With no stranger, it uses
	 * lcAvatar when there is no contact, nothing for a contact whose type is not 1, and the
	 * contact's last-change value for type 1.
	 */
	private void setAvatarClick() {
		avatarImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String strangerAvatar;
				String avatarSource;
				if (stranger != null) {
					if (stranger.getStrangerType() == StrangerInfo.StrangerType.other_app_stranger) {
						strangerAvatar = stranger.getFriendAvatarUrl();
						avatarSource = null;
					} else {
						if (mochaContact == null || mochaContact.getType() != 1) {
							avatarSource = stranger.getFriendAvatarUrl();
						} else {
							avatarSource = mochaContact.getLastChangeAvatar();
						}
						strangerAvatar = null;
					}
				} else if (mochaContact == null) {
					avatarSource = lcAvatar;
					strangerAvatar = null;
				} else if (mochaContact.getType() != 1) {
					avatarSource = null;
					strangerAvatar = null;
				} else {
					avatarSource = mochaContact.getLastChangeAvatar();
					strangerAvatar = null;
				}
				// The full-size viewer opens only when at least one source is non-empty.
				if (!TextUtils.isEmpty(avatarSource) || !TextUtils.isEmpty(strangerAvatar)) {
					app.getAvatarManager().showFullAvatar(phoneNumber, avatarSource, displayName, strangerAvatar, avatarUrl);
				}
			}
		});
	}

	private void setBackClick() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}

	/**
	 * Toggles the birthday text between the age, which drawProfileInfo shows first, and the
	 * formatted birthday.
	 */
	private void setBirthdayClick() {
		layoutBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (birthdayText.getText().equals(birthdayDisplay)) {
					birthdayText.setText(String.valueOf(age));
				} else {
					birthdayText.setText(birthdayDisplay);
				}
			}
		});
	}

	/**
	 * The scroll listener handles the action-bar fade and paging at the bottom of the list.
	 */
	private void setScrollListener() {
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				//DO NOTHING
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
				// The fade is updated only while the header is the first child; once it has
				// scrolled off, the alpha keeps its last value.
				View v = listView.getChildAt(0);
				if (v != null && headerView == v) {
					// With the header at position 0 this equals -top. Example: a top of -150 gives
					// a distance of 150.
					int distanceY = -v.getTop() + listView.getFirstVisiblePosition() *
							v.getHeight();
					int alpha = calculateAlpha(distanceY);
					actionBarBackground.setAlpha(alpha);
					actionBarTitle.setVisibility(alpha < 200 ? View.INVISIBLE : View.VISIBLE);
				}

				// totalCount includes the header and footer, so reaching the footer triggers the
				// next page when feeds exist, none is loading and more remain.
				if (firstVisible + visibleCount == totalCount) {
					if (!isLoading && !feedList.isEmpty() && !noMoreFeed) {
						AppLogger.info(logTag, "loading");
						loadMore();
					}
				}
			}
		});
	}

	/**
	 * When a contact record exists, the avatar comes from its last-change value. Otherwise it
	 * comes from the lcAvatar argument together with the stranger. The album is requested only for
	 * a known contact that is neither loaded nor loading.
	 */
	private void drawMochaDetail() {
		isMochaDetail = true;
		AppLogger.info(logTag, "drawStrangerMochaDetail");
		int avatarSize = (int) resources.getDimension(R.dimen.avatar_small_size);
		updateFriendState();
		nameText.setText(displayName);
		if (mochaContact != null) {
			app.getAvatarManager().displayAvatar(avatarImage, avatarText, null,
					phoneNumber, displayName, mochaContact.getLastChangeAvatar(), avatarSize);
			avatarUrl = app.getAvatarManager().buildAvatarUrl(mochaContact.getLastChangeAvatar(), phoneNumber, avatarSize);
		} else {
			app.getAvatarManager().displayAvatar(avatarImage, avatarText, stranger,
					phoneNumber, displayName, lcAvatar, avatarSize);
			avatarUrl = app.getAvatarManager().buildAvatarUrl(lcAvatar, phoneNumber, avatarSize);
		}
		drawProfileInfo();
		refreshCover();

		if (!albumLoaded && !albumLoading && mochaContact != null) {
			loadProfileByPhone(phoneNumber);
		}
	}

	/**
	 * Opens the album for result code 1 and passes an empty list when nothing is loaded. The phone
	 * extra is the contact's server id when a contact record exists, and the raw number otherwise.
	 */
	private void openAlbum() {
		activity.trackEventByIds(gaCategory, R.string.ga_action_interaction, R.string.ga_label_show_all_album);
		if (albumImages == null) {
			albumImages = new ArrayList<>();
		}
		Intent album = new Intent(app, AlbumViewActivity.class);
		album.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		album.putExtra("list_image", albumImages);
		album.putExtra("hire_remove_btn", true);
		album.putExtra("fragment_type", 0);
		album.putExtra("contact_type", 1);
		album.putExtra("phone_number", mochaContact != null ? mochaContact.getServerId() : phoneNumber);
		activity.startActivityForResult(album, 1);
	}

	private void updateFriendState() {
		if (isOtherAppStranger) {
			stranger.getAcceptStatus();
			StrangerInfo.AcceptStatus notAccept = StrangerInfo.AcceptStatus.not_accept;
		}
	}

	/**
	 * Accepting the dialog returns to onItemClick2 with id 207 and the feed, which calls
	 * unfollowUser.
	 */
	private void confirmUnfollow(final FeedModelOnMedia feed) {
		String strYes = resources.getString(R.string.ok);
		String strNo = resources.getString(R.string.cancel);
		String title = resources.getString(R.string.onmedia_setting_unfollow_text1);
		String message = resources.getString(R.string.onmedia_message_unfollow);
		DialogHelper.getInstance((Context) activity).showMessageConfirm(getFragmentManager(), title, message, strYes,
				strNo, this, feed, 207);
	}

	/**
	 * Accepting the dialog returns to onItemClick2 with id 208, which calls reportFeed.
	 */
	private void confirmReport(final FeedModelOnMedia feed) {
		String strYes = resources.getString(R.string.ok);
		String strNo = resources.getString(R.string.cancel);
		String title = resources.getString(R.string.onmedia_setting_report);
		String message = resources.getString(R.string.onmedia_message_report);
		DialogHelper.getInstance((Context) activity).showMessageConfirm(getFragmentManager(), title, message, strYes,
				strNo, this, feed, 208);
	}

	/**
	 * Offers report (id 206, which leads to confirmReport) and copy link (id 102).
	 */
	private void showFeedMenu(FeedModelOnMedia feed) {
		ArrayList<MenuItem> menuItems = new ArrayList<>();
		MenuItem reportItem = new MenuItem(app, resources.getString(R.string.onmedia_setting_report), -1, feed, 206);
		menuItems.add(reportItem);
		MenuItem copyLinkItem = new MenuItem(app, resources.getString(R.string.web_pop_copylink), -1, feed, 102);
		menuItems.add(copyLinkItem);
		if (!menuItems.isEmpty())
			DialogHelper.getInstance((Context) activity).showContextMenu(getFragmentManager(), null, menuItems, this);
	}

	/**
	 * Unfollows the feed's author. Success needs JSON with code 200; a missing code, another code
	 * or unparsable text is sent to the catch block and shows the error toast.
	 */
	private void unfollowUser(FeedModelOnMedia data) {
		if (!NetworkHelper.isConnectInternet(activity)) {
			activity.showToast(R.string.no_connectivity_check_again);
			return;
		}
		restClient.unFollowFriend(data.getUserInfo().getMsisdn(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (!jsonObject.has("code")) {
								throw new Exception();
							}
							int code = JsonHelper.getInt(jsonObject, "code", 0);
							if (code != 200) {
								throw new Exception();
							}
							activity.showToast(R.string.onmedia_action_success);
						} catch (Exception e) {
							e.printStackTrace();
							activity.showToast(R.string.e601_error_but_undefined);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						activity.showToast(R.string.e601_error_but_undefined);
					}
				});
	}

	/**
	 * Follows the same rule as unfollowUser: only JSON with code 200 counts as success, and every
	 * other outcome shows the error toast.
	 */
	private void reportFeed(FeedModelOnMedia feed) {
		if (!NetworkHelper.isConnectInternet(activity)) {
			activity.showToast(R.string.no_connectivity_check_again);
			return;
		}
		restClient.reportViolation(feed, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (!jsonObject.has("code")) {
						throw new Exception();
					}
					int code = JsonHelper.getInt(jsonObject, "code", 0);
					if (code != 200) {
						throw new Exception();
					}
					activity.showToast(R.string.onmedia_action_success);
				} catch (Exception e) {
					activity.showToast(R.string.e601_error_but_undefined);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				activity.showToast(R.string.e601_error_but_undefined);
			}
		});
	}

	/**
	 * Has three cases. A contact of type 1 fills status, gender and birthday from the contact. A
	 * contact of any other type hides them all. With no contact, they come from the arguments.
	 * Afterwards the birthday row is shown if gender or birthday is visible, and the quote
	 * background is applied when the status is visible.
	 */
	private void drawProfileInfo() {
		if (mochaContact != null && mochaContact.getType() == 1) {
			String strStatus = mochaContact.getChatName();
			if (!TextUtils.isEmpty(strStatus)) {
				statusText.setEmoticon(activity, strStatus, strStatus.hashCode(), strStatus);
				statusText.setVisibility(View.VISIBLE);
			} else {
				statusText.setText("");
				statusText.setVisibility(View.GONE);
			}
			// The contact's getStatus is used as the gender code here: 0 shows female and 1 shows
			// male.
			if (mochaContact.getStatus() == 0) {
				genderText.setText(resources.getString(R.string.sex_female));
				genderText.setVisibility(View.VISIBLE);
			} else if (mochaContact.getStatus() == 1) {
				genderText.setText(resources.getString(R.string.sex_male));
				genderText.setVisibility(View.VISIBLE);
			} else {
				genderText.setVisibility(View.GONE);
			}
			// Birthday and age are shown only when isAvatarVisible is true, and the dot drawable
			// between gender and age only in that case.
			if (mochaContact.isAvatarVisible()) {
				birthdayDisplay = TimeHelper.formatBirthday(mochaContact.getBirthdayString());
				age = TimeHelper.calculateAge(TimeHelper.parseBirthday(mochaContact.getBirthdayString()));
				birthdayText.setText(String.valueOf(age));
				genderText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(activity,
						R.drawable.ic_dot), null);
				birthdayText.setVisibility(View.VISIBLE);
			} else {
				genderText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				birthdayText.setVisibility(View.GONE);
			}

		} else if (mochaContact != null) {
			statusText.setText("");
			statusText.setVisibility(View.GONE);
			genderText.setVisibility(View.GONE);
			birthdayText.setVisibility(View.GONE);
			layoutBirthday.setVisibility(View.GONE);

		} else {
			if (!TextUtils.isEmpty(status)) {
				statusText.setEmoticon(activity, status, status.hashCode(), status);
				statusText.setVisibility(View.VISIBLE);
			} else {
				statusText.setText("");
				statusText.setVisibility(View.GONE);
			}

			if (gender == 0) {
				genderText.setText(resources.getString(R.string.sex_female));
				genderText.setVisibility(View.VISIBLE);
			} else if (gender == 1) {
				genderText.setText(resources.getString(R.string.sex_male));
				genderText.setVisibility(View.VISIBLE);
			} else {
				genderText.setVisibility(View.GONE);
			}
			// Both branches fill the birthday the same way and differ only in the context passed
			// to getDrawable.
			if (stranger != null) {
				if (!TextUtils.isEmpty(birthdayString)) {
					birthdayDisplay = TimeHelper.formatBirthday(birthdayString);
					age = TimeHelper.calculateAge(TimeHelper.parseBirthday(birthdayString));
					birthdayText.setText(String.valueOf(age));
					genderText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(app,
							R.drawable.ic_dot), null);
					birthdayText.setVisibility(View.VISIBLE);
				} else {
					genderText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					birthdayText.setVisibility(View.GONE);
				}
			} else {
				if (!TextUtils.isEmpty(birthdayString)) {
					birthdayDisplay = TimeHelper.formatBirthday(birthdayString);
					age = TimeHelper.calculateAge(TimeHelper.parseBirthday(birthdayString));
					birthdayText.setText(String.valueOf(age));
					genderText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(activity,
							R.drawable.ic_dot), null);
					birthdayText.setVisibility(View.VISIBLE);
				} else {
					genderText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					birthdayText.setVisibility(View.GONE);
				}
			}
		}
		if (genderText.getVisibility() == View.VISIBLE || birthdayText.getVisibility() == View.VISIBLE) {
			layoutBirthday.setVisibility(View.VISIBLE);
		} else {
			layoutBirthday.setVisibility(View.GONE);
		}
		if (statusText.getVisibility() == View.VISIBLE) setStatusBackground();
	}

	/**
	 * Posted to the view so the line count is read after layout. One line or fewer gets nic_quote,
	 * and more lines get ic_quote.
	 */
	private void setStatusBackground() {
		if (activity == null || statusText == null) {
			return;
		}
		statusText.post(new Runnable() {

			@Override
			public void run() {
				int line = statusText.getLineCount();
				AppLogger.info(logTag, "lineCount=" + line);
				if (line <= 1) {
					statusText.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.nic_quote));
				} else if (line > 1) {
					statusText.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_quote));
				}
			}
		});
	}

	/**
	 * An other-app stranger who has not accepted gets an accept request and no chat, and on
	 * success the stored stranger is reloaded. With no stranger at all, a thread is created and
	 * handed to the host. Every other case asks the host to open a chat with the stranger's phone.
	 */
	private void onMessageClicked() {
		if (stranger != null && isOtherAppStranger) {
			if (stranger.getAcceptStatus() == StrangerInfo.AcceptStatus.not_accept) {
				activity.showProgressDialog(null, resources.getString(R.string.waiting));
				StrangerManager.AcceptStrangerCallback acceptStrangerCallback = new StrangerManager.AcceptStrangerCallback() {
					@Override
					public void onSuccess() {
						activity.dismissProgressDialog();
						stranger = strangerBusiness.getStranger(phoneNumber);
						updateFriendState();
						AppLogger.info(logTag, "onResponse");
					}

					@Override
					public void onFailure(int errorCode) {
						activity.dismissProgressDialog();
						activity.showToastWithDuration(resources.getString(R.string.e601_error_but_undefined), 1);
					}
				};
				strangerBusiness.acceptStranger(stranger.getPhoneNumber(),
						stranger.getStrangerKey(), acceptStrangerCallback);
				return;
			}
		} else if (stranger == null) {
			ChatThread chatThread;
			chatThread = app.getVoiceManager().getOrCreateThreadByType(phoneNumber,
					displayName, lcAvatar, "mocha_stranger");
			listener.onStrangerResolved(chatThread);
			return;
		}
		listener.onChatRequested(stranger.getPhoneNumber());
	}

	/**
	 * When no cover is loaded yet, a placeholder of type 1 is displayed. A tap passes -1 to
	 * showImagePreview, which means the cover alone.
	 */
	private void drawCover() {
		if (coverImageInfo == null) {
			coverImageInfo = new ImageProfile();
			coverImageInfo.setTypeImage(1);
		}
		imageProfileBusiness.displayImageProfile(coverImage, coverImageInfo, false);
		coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (coverImageInfo == null) {
					AppLogger.warn(logTag, "Image Cover NULL CMNR");
				}
				showImagePreview(-1);
			}
		});
	}

	/**
	 * An empty album hides the album section; otherwise it wires the slot clicks and lets
	 * displayImageGrid lay out the thumbnails.
	 */
	private void drawAlbum() {
		if (albumImages == null || albumImages.isEmpty()) {
			AppLogger.warn(logTag, "ff1");
			albumImages = new ArrayList<>();
			albumLayout.setVisibility(View.GONE);
		} else {
			AppLogger.warn(logTag, "ff2");
			albumLayout.setVisibility(View.VISIBLE);
			setupAlbumClicks();
			imageProfileBusiness.displayImageGrid(albumImages, albumThumbs,
					showAllAlbumLayout, smallImagesLayout, bigImagesLayout, false);
		}
	}

	/**
	 * An empty phone number only draws the cover. On success it stores the cover and album, draws
	 * both, and copies the image profiles onto mochaContact for the regular detail view. On an
	 * error or null data it only draws the cover, and albumLoading stays true, so the draw methods
	 * do not request the profile again.
	 */
	public void loadProfileByPhone(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			drawCover();
			return;
		}
		albumLoading = true;
		ContactRequestHelper.getInstance(app).getInfoContactFromNumber(phoneNumber,
				new ContactRequestHelper.ContactInfoCallback2() {

					@Override
					public void onError(int errorCode) {
						drawCover();
						AppLogger.error(logTag, "Error getInfoContactFromNumber: " + errorCode);
					}

					@Override
					public void onContactInfo(ContactModel data) {
						if (data != null) {
							AppLogger.warn(logTag, "GET PROFILE SUCCESS");
							albumLoaded = true;
							albumLoading = false;
							coverImageInfo = data.getImageCover();
							if (albumImages == null) {
								albumImages = new ArrayList<>();
							} else {
								albumImages.clear();
							}
							albumImages.addAll(data.getImageProfiles());
							albumSize = albumImages.size();
							drawCover();
							drawAlbum();
							ArrayList<ImageProfile> listImg = new ArrayList<>();
							if (coverImageInfo != null) {
								listImg.add(coverImageInfo);
							}
							listImg.addAll(data.getImageProfiles());
							if (isMochaDetail && mochaContact != null) {
								mochaContact.setImageProfiles(data.getImageProfiles());
							}
						} else {
							drawCover();
						}
					}
				});
	}

	/**
	 * Resolves the managers from the application and casts the host. It throws ClassCastException
	 * when the host does not implement StrangerProfileListener or FeedCommentListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (ContactDetailActivity) activity;
		app = (ApplicationController) this.activity.getApplication();
		contactBusiness = app.getContactManager();
		strangerBusiness = app.getVoiceManager();
		feedBusiness = app.getLocationManager();
		imageProfileBusiness = app.getStatisticsManager();
		handler = new Handler();
		resources = this.activity.getResources();
		imageManager = ImageDisplayManager.getInstance(app.getApplicationContext());
		mediaPlayerManager = app.getCallManager();
		restClient = new OnMediaApi(app);
		try {
			listener = (StrangerProfileListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
		try {
			connectionFeedListener = (FeedCommentListener) activity;
		} catch (ClassCastException ex) {
			throw new ClassCastException(activity.toString() + " must implement ConnectionFeedInterface");
		}
	}

	/**
	 * Dispatches menu and dialog choices by id; entry is cast to the type that each id expects.
	 * The whole switch is in a try block, so a wrong cast or a null only prints a stack trace. It
	 * does nothing after onDetach.
	 */
	@Override
	public void onItemClick2(View view, Object entry, int menuId) {
		if (listener == null) {
			return;
		}
		try {
			switch (menuId) {
				case 102: {
					FeedModelOnMedia feed = (FeedModelOnMedia) entry;
					ClipboardHelper.copyToClipboard(activity, feed.getFeedContent().getUrl());
					activity.showToast(R.string.copy_to_clipboard);
					activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy);
					break;
				}
				case 135:
					playMedia((FeedModelOnMedia) entry);
					break;
				case 192:
					shareFeed((FeedModelOnMedia) entry);
					activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share_now);
					break;
				case 193:
					writeStatus((FeedModelOnMedia) entry);
					activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_write_status);
					break;
				case 205:
					confirmUnfollow((FeedModelOnMedia) entry);
					break;
				case 206:
					confirmReport((FeedModelOnMedia) entry);
					activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_report);
					break;
				case 207:
					unfollowUser((FeedModelOnMedia) entry);
					break;
				case 208:
					reportFeed((FeedModelOnMedia) entry);
					break;
				case 215: {
					FeedModelOnMedia feed = (FeedModelOnMedia) entry;
					if (connectionFeedListener != null && !TextUtils.isEmpty(feed.getFeedContent().getUrl())) {
						connectionFeedListener.openListShare(feed.getFeedContent().getUrl());
					}
					activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_list_share);
					break;
				}
				case 227: {
					FeedModelOnMedia feed = (FeedModelOnMedia) entry;
					String text = feedBusiness.replaceTagNames(feed.getUserStatus(), feed.getListTag());
					ClipboardHelper.copyToClipboard(activity, text);
					activity.showToast(R.string.copy_to_clipboard);
					activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy_text);
					break;
				}
				case 1001: {
					String number = ((ContactModel) entry).getPhoneNumber();
					listener.onChatRequested(number);
					break;
				}
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFeedLike(FeedModelOnMedia data) {
		openComments(data);
		activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_comment);
	}

	/**
	 * Applies the like toggle optimistically: local state changes first, then the action is queued
	 * in FeedManager. A feed that was liked sends UNLIKE, and one that was not sends LIKE.
	 */
	@Override
	public void onFeed(FeedModelOnMedia data) {
		if (!NetworkHelper.isConnectInternet(activity)) {
			activity.showToast(R.string.no_connectivity_check_again);
			return;
		}
		boolean isLiked = data.getIsLike() == 1;
		FeedModelOnMedia.ActionLogApp type = isLiked ? FeedModelOnMedia.ActionLogApp.UNLIKE : FeedModelOnMedia.ActionLogApp.LIKE;
		updateLikeState(data, !isLiked);
		feedBusiness.addLikeAction(data.getFeedContent().getUrl(), data.getStringRowId(), type);
		activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_like);
	}

	/**
	 * Redraws the header only when the changed contact has this screen's number. The work is
	 * posted to the handler made in onAttach or onResume, and the event is ignored after onDetach,
	 * when the handler is null.
	 */
	@Override
	public void onPresenceChanged(final ContactModel friend) {
		AppLogger.warn(logTag, "onPresenceChange");
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (StrangerProfileFragment.this.phoneNumber != null
							&& StrangerProfileFragment.this.phoneNumber.equals(friend.getPhoneNumber())) {
						if (isOtherAppStranger) {
							drawKeengDetail();
						} else {
							mochaContact = contactBusiness.findContactInfo(phoneNumber);
							drawMochaDetail();
						}
					}
				}
			});
		}
	}

	/**
	 * Finishes the host when there is no stored stranger. Otherwise the name and avatar come from
	 * the stranger, and the profile is requested if it is not already loaded or loading.
	 */
	private void drawKeengDetail() {
		AppLogger.info(logTag, "drawStrangerKeengDetail");
		if (stranger == null) {
			activity.finish();
			return;
		}
		isMochaDetail = false;
		int avatarSize = (int) resources.getDimension(R.dimen.avatar_small_size);
		updateFriendState();
		nameText.setText(stranger.getFriendName());
		app.getAvatarManager().displayAvatar(avatarImage, avatarText, stranger, stranger.getPhoneNumber(), null, null, avatarSize);
		avatarUrl = stranger.getFriendAvatarUrl();
		AppLogger.info(logTag, "drawStrangerKeengDetail urlAvatarTmp=" + avatarUrl);
		drawProfileInfo();
		refreshCover();
		if (!albumLoaded && !albumLoading) {
			loadProfileByPhone(phoneNumber);
		}
		// Hidden after the request is sent; a later successful response calls drawAlbum, which
		// shows the section again when images exist.
		albumLayout.setVisibility(View.GONE);
	}

	/**
	 * Runs on the UI thread and copies counts and like state from FeedManager's last feed onto
	 * every local item with the same URL, stopping at the first item without a URL. Selection 1 is
	 * the first row after the header.
	 */
	public void notifyFeedChanged(final boolean isChangedSelection) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppLogger.info(logTag, "notify nowwwwwwwwwwwwww");
				FeedModelOnMedia modelOnMedia = feedBusiness.getLastFeed();
				if (modelOnMedia == null || modelOnMedia.getFeedContent() == null ||
						TextUtils.isEmpty(modelOnMedia.getFeedContent().getUrl())) {
					return;
				}

				//cập nhập lại trạng thái
				for (int i = 0; i < feedList.size(); i++) {
					FeedModelOnMedia model = feedList.get(i);
					if (model != null && model.getFeedContent() != null &&
							!TextUtils.isEmpty(model.getFeedContent().getUrl())) {
						if (model.getFeedContent().getUrl().equals(modelOnMedia.getFeedContent().getUrl())) {
							model.getFeedContent().setCountShare(modelOnMedia.getFeedContent().getCountShare());
							model.getFeedContent().setCountComment(modelOnMedia.getFeedContent().getCountComment());
							model.getFeedContent().setCountLike(modelOnMedia.getFeedContent().getCountLike());
							model.setIsLike(modelOnMedia.getIsLike());
						}
					} else break;
				}
				feedAdapter.notifyDataSetChanged();
				if (isChangedSelection) {
					listView.setSelection(1);
				}
			}
		});
	}

	@Override
	public void onStateChanged(final boolean isChangedData, final boolean isChangedSelection) {
		AppLogger.info(logTag, "notifyFeedOnMedia: " + isChangedData + " selection: " + isChangedSelection);
		// isChangedData is only logged; the refresh always runs.
		notifyFeedChanged(isChangedSelection);
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onEmpty() {
	}


	/**
	 * An index of 0 or more previews the whole album from that image. A negative index previews
	 * the cover alone at index 0. Nothing opens while coverImageInfo is null. The activity is
	 * started from the application context, which is why NEW_TASK is added.
	 */
	public void showImagePreview(int index) {
		if (albumImages == null) {
			AppLogger.warn(logTag, "mImageProfiles NULL");
			albumImages = new ArrayList<>();
		}
		if (coverImageInfo == null) {
			AppLogger.warn(logTag, "mImageCover NULL");
			return;
		}
		ArrayList<ImageProfile> listImg = new ArrayList<>();
		if (index >= 0) {
			listImg = albumImages;
		} else {
			listImg.add(coverImageInfo);
			index = 0;
		}
		Intent intent = new Intent(app, PreviewImageProfileActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("list_image", listImg);
		intent.putExtra("current_image", index);
		intent.putExtra("display_avatar_cover", true);
		intent.putExtra("thread_name", displayName);
		intent.putExtra("phone_number", phoneNumber);
		app.startActivity(intent);
	}

	/**
	 * Acts only on every second call. The first argument is stored as the msisdn and the second as
	 * the name, and the profile opens only when the first argument differs from this screen's
	 * number.
	 */
	@Override
	public void OnClickUser(String username, String msisdn) {
		if (userClickPending) {
			userClickPending = false;
			AppLogger.info(logTag, "msisdn: " + username);
			if (!username.equals(phoneNumber)) {
				UserInfo user = new UserInfo();
				user.setMsisdn(username);
				user.setName(msisdn);
				user.setUser_type(0);
				user.setStateMocha(1);
				shareHelper.openUserProfile(user);
			}
		} else {
			userClickPending = true;
		}
	}

	@Override
	public void onCount2(int tagId) {
		// do nothing
	}

	@Override
	public void onView(View view) {
		shareHelper.shareViewToFacebook(view, gaCategory, gaAction);
	}

	@Override
	public void onUser(UserInfo user) {
		// Clicking this same user's avatar only records the tap.
		if (user != null && !user.getMsisdn().equals(phoneNumber)) {
			shareHelper.openUserProfile(user);
		}
		activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_avatar);
	}

	@Override
	public void onFeedComment(FeedModelOnMedia data) {
		shareHelper.showShareDialog(data, this);
		activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share);
	}

	@Override
	public void onFeedShare(FeedModelOnMedia data) {
		shareHelper.onFeedItemClicked(data, gaCategory, gaAction, connectionFeedListener, feedListener);
	}

	@Override
	public void onFeedDelete(FeedModelOnMedia data) {
		showFeedMenu(data);
		activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_option_feed);
	}

	@Override
	public void onFeedReport(FeedModelOnMedia data) {
		if (data != null) {
			showCopyMenu(data);
		}
	}

	public void openComments(FeedModelOnMedia data) {
		if (connectionFeedListener != null) {
			connectionFeedListener.openComment(data);
		}
	}

	/**
	 * Clearing these makes onItemClick2 and onPresenceChanged do nothing until the fragment is
	 * attached again.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
		handler = null;
	}

	/**
	 * Redraws only once a cover has been loaded or a placeholder set.
	 */
	public void refreshCover() {
		if (coverImageInfo != null) {
			drawCover();
		}
	}

	/**
	 * Unregisters the three listeners that onResume registers, so callbacks stop while the
	 * fragment is paused.
	 */
	@Override
	public void onPause() {
		XmppConnectionManager.removeListener(this);
		ListenerManager.getInstance().removeContactListener(this);
		ListenerManager.getInstance().removeLoadCompleteListener(this);
		super.onPause();
	}

	/**
	 * Resets the user-click toggle, registers the listeners again, recreates the handler that
	 * onDetach cleared, refreshes a non-empty adapter and redraws a loaded album.
	 */
	@Override
	public void onResume() {
		AppLogger.warn(logTag, "onResume");
		userClickPending = true;
		XmppConnectionManager.addListener(this);
		ListenerManager.getInstance().addContactListener(this);
		ListenerManager.getInstance().addLoadCompleteListener(this);
		if (handler == null) {
			handler = new Handler();
		}
		if (feedAdapter != null && feedAdapter.getCount() != 0) {
			feedAdapter.notifyDataSetChanged();
			AppLogger.info(logTag, "notify when resume");
		}
		if (albumLoaded) {
			drawAlbum();
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onDestroyView() {
		// Drops the avatar bitmap before the view hierarchy goes away.
		avatarImage.setImageBitmap(null);
		super.onDestroyView();
	}

	/**
	 * Refuses a feed that is already shared and needs network. The share count goes up before the
	 * request, and it is rolled back by 1 on a non-200 code, a missing code, unparsable JSON or a
	 * network error.
	 */
	public void shareFeed(final FeedModelOnMedia data) {
		if (data.getIsShare() == 1) {
			activity.showToast(R.string.onmedia_already_shared);
			return;
		}
		if (!NetworkHelper.isConnectInternet(activity)) {
			activity.showToast(R.string.no_connectivity_check_again);
			return;
		}
		updateShareCount(data, 1);
		restClient.logApp(data.getFeedContent().getUrl(), "", FeedModelOnMedia.ActionLogApp.SHARE, "", data.getStringRowId(), "",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						AppLogger.info(logTag, "actionShare: onresponse: " + response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							if (jsonObject.has("code")) {
								int code = jsonObject.getInt("code");
								if (code == 200) {
									activity.showToast(R.string.onmedia_share_success);
								} else {
									updateShareCount(data, -1);
									activity.showToast(R.string.e601_error_but_undefined);
								}
							} else {
								updateShareCount(data, -1);
								activity.showToast(R.string.e601_error_but_undefined);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							updateShareCount(data, -1);
							activity.showToast(R.string.e601_error_but_undefined);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						updateShareCount(data, -1);
						activity.showToast(R.string.e601_error_but_undefined);
					}
				});
	}

	@Override
	public void onXmppDisconnected() {
		AppLogger.warn(logTag, "onXMPPDisconnected");
	}

	@Override
	public void onXmppConnected() {
		AppLogger.warn(logTag, "onXMPPConnected");
	}

	@Override
	public void onXmppConnecting() {
	}
}
