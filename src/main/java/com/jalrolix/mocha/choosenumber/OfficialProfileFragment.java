/*
 * Shows an official account's profile inside ContactDetailActivity as a parallax list. The list
 * header holds the cover, avatar, name, follower line, album grid and follow/message buttons, and
 * the rows are that account's feed posts. onAttach caches the activity and the application-wide
 * managers, so it has to run before onCreate and onCreateView, which both use them. onCreateView
 * reads the id, name and avatar arguments, builds the views, wires listeners and the adapter, and
 * starts the profile request through updateHeader. When the banner manager is ready it also
 * fetches the first feed page. Scrolling fades in the action bar and pages more feeds under the
 * loading and noMoreFeeds guards. Row actions reach onItemClick2 by menu id, update the local
 * feeds list optimistically and call the REST client.
 */
package com.jalrolix.mocha.choosenumber;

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
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.OfficalAccountOnMedia;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedsModel;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.JsonHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.OnMediaActionHelper;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.listener.FeedViewListener;
import com.jalrolix.mocha.listener.SwipeVisibilityListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.ImageProfileBusiness;
import com.jalrolix.mocha.manager.StrangerMusicManager;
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
 * Acts as the tag-click, context-menu, load-complete and feed-row callback all at once, so
 * adapters and dialogs built here are handed this same instance.
 */
public class OfficialProfileFragment extends Fragment implements TagOnMedia.OnClickTag , ClickHandler.ClickCallback , SwipeVisibilityListener, FeedViewListener {
    private final String logTag = OfficialProfileFragment.class.getSimpleName();
    private String emptyText = "";
    private int offset = 0;
    private ParallaxScollListView listView;
    private RelativeLayout headerLayout;
    /**
     * Scroll distance in pixels over which the action bar background fades in. It starts at 500,
     * setupAdapter sets it to screen height minus status bar height, and the header layout
     * listener then sets it to header height minus action bar height.
     */
    private int listHeight = 500;
    /**
     * Value that alphaForScroll copies back into listHeight. It is set together with listHeight
     * once the header has been measured.
     */
    private int maxHeight = 500;
    private ImageView backButton;
    private ImageView moreActionButton;
    private TextView titleText;
    private Resources resources;
    private View headerView;
    private ContactDetailActivity activity;
    private ArrayList<FeedModelOnMedia> feeds = new ArrayList<>();
    private OnMediaAdapter feedAdapter;
    private AvatarLoader avatarLoader;
    private Drawable actionBarDrawable;
    private ApplicationController application;
    private EllipsisTextView nameText;
    private EllipsisTextView statusText;
    private CircleImageView avatarImage;
    private TextView avatarText;
    private FeedManager feedDataManager;
    private View actionBarView;
    private AccountManager contactManager;
    private ReengAccount contact;
    private FeedCommentListener feedCommentListener;
    private ClickHandler.ClickCallback feedActionListener;
    /**
     * True while a feed page request is in flight. It is cleared in both response callbacks, so a
     * second page is never requested at the same time.
     */
    private boolean loading = false;
    /**
     * Set when a page comes back empty or null. It then stops loadMoreFeeds from asking for more
     * until a non-empty page clears it.
     */
    private boolean noMoreFeeds = false;
    private View loadMoreLayout;
    private View loadMoreFooter;
    private View albumLayout;
    private View smallImagesLayout;
    private View bigImagesLayout;
    /**
     * Five grid cells: indexes 0 to 2 sit in the small row and 3 to 4 in the big row, matching the
     * lookups in initViews.
     */
    private SquareImageView[] albumImages;
    private View showAllAlbumView;
    private ImageView uploadImageButton;
    /**
     * Album images of the official account. loadOfficialInfo refills this list in place, and it is
     * passed whole to the album and preview screens.
     */
    private ArrayList<ImageProfile> albums;
    private ImageProfileBusiness coverImageLoader;
    private ImageView updateAvatarButton;
    private ImageView updateCoverButton;
    private ImageView editStatusButton;
    /**
     * Cover image from the profile response. It stays null until loadOfficialInfo succeeds, and
     * updateCoverImage puts a placeholder of type 1 in its place if none arrived.
     */
    private ImageProfile coverPhoto;
    private ImageDisplayManager configHelper;
    /**
     * Toggled by each tag click so that only every other OnClickUser call opens a profile.
     * onResume resets it to true so the first click after resuming acts.
     */
    private boolean userClickPending = false;
    private ImageView coverImageView;
    private Handler handler;
    private StrangerMusicManager mediaPlayer;
    /**
     * Last requested feed page. loadFeeds increments it before each request, so the first request
     * asks for page 1, and showFeeds replaces rather than appends when it is 1.
     */
    private int page = 0;
    private OnMediaApi restClient;
    private View headerActionLayout;
    private View messageLayout;
    private Button messageButton;
    private Button followButton;
    private LinearLayout layoutBirthday;
    private TextView birthdayText;
    private TextView genderText;
    private View layoutStatus;
    /**
     * String resource ids used as the analytics category and action in every trackEventByIds call
     * made from feed interactions.
     */
    private int gaCategory;
    private int gaAction;
    /**
     * Profile returned by the server, null until loadOfficialInfo succeeds. The follow and message
     * controls start hidden and are only revealed after this is set, so their click handlers can
     * read it.
     */
    private OfficalAccountOnMedia official;
    private String officialId;
    private String officialName;
    private String officialAvatar;
    private OnMediaActionHelper actionHelper;

    /**
     * Packs the id, name and avatar under the keys that readArguments reads back. Because they
     * travel as fragment arguments, they are still available when the fragment is recreated.
     */
    public static OfficialProfileFragment newInstance(String numberId, String name, String avatar) {
        OfficialProfileFragment fragment = new OfficialProfileFragment();
        Bundle args = new Bundle();
        args.putString("official_id", numberId);
        args.putString("official_name", name);
        args.putString("official_avatar", avatar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // activity is already set here because onAttach runs before onCreate, and
        // OnMediaActionHelper is built from it.
        super.onCreate(savedInstanceState);
        gaCategory = R.string.ga_category_onmedia;
        gaAction = R.string.ga_onmedia_action_official_profile;
        feedActionListener = this;
        actionHelper = new OnMediaActionHelper(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLogger.info(logTag, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_profile2, container, false);
        // Allocated before initViews, which fills the five slots.
        albumImages = new SquareImageView[5];
        // Arguments are read first because setupAdapter and updateHeader use officialName,
        // officialAvatar and officialId.
        readArguments();
        initViews(rootView, inflater, container);
        setupListeners();
        setupAdapter();
        updateHeader();
        // Within this class, feeds are otherwise only requested by scrolling, and scrolling
        // requires a non-empty list. If the banner manager is not ready at this point, the list
        // stays empty.
        if (application.getBannerManager().isReady()) {
            loadFeeds();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        AppLogger.warn(logTag, "onResume");
        // Re-arms the alternating tag-click gate so the next click opens a profile.
        userClickPending = true;
        // Registered here and removed in onPause, so onStateChanged is only received while the
        // fragment is resumed.
        ListenerManager.getInstance().addLoadCompleteListener(this);
        // onDetach nulls the handler, so it is rebuilt here when the fragment comes back.
        if(handler == null){
            handler = new Handler();
        }
        // Redraws rows already loaded so they show any changes made to the shared feed objects
        // while the fragment was paused. An empty list is skipped.
        if (feedAdapter != null && feedAdapter.getCount() != 0) {
            feedAdapter.notifyDataSetChanged();
            AppLogger.info(logTag, "notify when resume");
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        ListenerManager.getInstance().removeLoadCompleteListener(this);
    }

    private void initViews(View rootView, LayoutInflater inflater, ViewGroup container) {
        // The host toolbar is hidden because this layout draws its own action bar, whose
        // background fades in with scroll.
        activity.getToolbar().setVisibility(View.GONE);
        resources = activity.getResources();
        listView = (ParallaxScollListView) rootView.findViewById(R.id.list_action);
        // Inflated with no parent so it can be added as the list header. The cover image inside it
        // becomes the parallax image, zoomable up to a ratio of 2.
        headerView = inflater.inflate(
                R.layout.header_contact_detail_v2, null, true);
        coverImageView = (ImageView) headerView.findViewById(R.id.img_cover);
        listView.setZoomRatio(2.0);
        listView.setParallaxImageView(coverImageView);
        listView.addHeaderView(headerView);
        avatarImage = (CircleImageView) headerView.findViewById(R.id.profile_avatar_image);
        avatarText = (TextView) headerView.findViewById(R.id.contact_avatar_text);
        layoutStatus = headerView.findViewById(R.id.layout_status);
        layoutStatus.setVisibility(View.GONE);
        nameText = (EllipsisTextView) headerView.findViewById(R.id.profile_name);
        statusText = (EllipsisTextView) headerView.findViewById(R.id.profile_status);
        birthdayText = (TextView) headerView.findViewById(R.id.tvw_birthday);
        genderText = (TextView) headerView.findViewById(R.id.tvw_gender);
        genderText.setVisibility(View.GONE);
        layoutBirthday = (LinearLayout) headerView.findViewById(R.id.layout_birthday);

        updateAvatarButton = (ImageView) headerView.findViewById(R.id.img_update_avatar);
        updateCoverButton = (ImageView) headerView.findViewById(R.id.img_update_cover);
        editStatusButton = (ImageView) headerView.findViewById(R.id.img_edit_status);

        // Footer holding the loading indicator. It stays hidden until loadMoreFeeds shows it, and
        // both response paths hide it again.
        loadMoreFooter = inflater.inflate(R.layout.item_onmedia_loading_footer, null, true);
        loadMoreLayout = (LinearLayout) loadMoreFooter.findViewById(R.id.layout_loadmore);
        loadMoreLayout.setVisibility(View.GONE);
        listView.addFooterView(loadMoreFooter);

        headerLayout = (RelativeLayout) headerView.findViewById(R.id.layout_header);
        headerActionLayout = headerView.findViewById(R.id.layoutHeaderAction);
        messageLayout = headerView.findViewById(R.id.layout_header_message);
        messageButton = (Button) headerView.findViewById(R.id.btn_header_message);
        followButton = (Button) headerView.findViewById(R.id.btn_header_follow);


        albumLayout = headerView.findViewById(R.id.rl_image_view);
        showAllAlbumView = albumLayout.findViewById(R.id.rl_show_all_album);
        showAllAlbumView.setVisibility(View.GONE);
        // Follow, message, album, status and upload controls all start hidden. The update methods
        // reveal them once the profile response arrives.
        followButton.setVisibility(View.GONE);
        smallImagesLayout = albumLayout.findViewById(R.id.ll_image_view_small);
        bigImagesLayout = albumLayout.findViewById(R.id.ll_image_view_big);
        albumImages[0] = (SquareImageView) smallImagesLayout.findViewById(R.id.img_0);
        albumImages[1] = (SquareImageView) smallImagesLayout.findViewById(R.id.img_1);
        albumImages[2] = (SquareImageView) smallImagesLayout.findViewById(R.id.img_2);
        albumImages[3] = (SquareImageView) bigImagesLayout.findViewById(R.id.img_3);
        albumImages[4] = (SquareImageView) bigImagesLayout.findViewById(R.id.img_4);
        uploadImageButton = (ImageView) albumLayout.findViewById(R.id.btn_upload_image);
        uploadImageButton.setVisibility(View.GONE);
        smallImagesLayout.setVisibility(View.GONE);
        bigImagesLayout.setVisibility(View.GONE);
        // All five cells start hidden, and displayImageGrid later decides which ones to show for
        // the number of album images.
        for (int i = 0; i < 5; i++) {
            albumImages[i].setVisibility(View.GONE);
        }
        showAllAlbumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllAlbum();
            }
        });
        messageLayout.setVisibility(View.GONE);
        messageButton.setVisibility(View.GONE);
        headerActionLayout.setVisibility(View.GONE);
        actionBarView = rootView.findViewById(R.id.view_bg_actionbar);
        backButton = (ImageView) rootView.findViewById(R.id.ab_back_btn);
        moreActionButton = (ImageView) rootView.findViewById(R.id.ab_more_action_btn);
        moreActionButton.setVisibility(View.GONE);
        titleText = (TextView) rootView.findViewById(R.id.ab_title);
        // Placeholder title. setupAdapter replaces it with officialName, and it stays invisible
        // until the scroll alpha reaches 200.
        titleText.setText(R.string.setting_profile);
        titleText.setVisibility(View.INVISIBLE);
        actionBarDrawable = ContextCompat.getDrawable(activity, R.drawable.bg_actionbar);
        // Starts fully transparent. onScroll changes this same drawable's alpha, which is why it
        // is kept in a field.
        actionBarDrawable.setAlpha(0);
        // setBackground only exists from API 16, so older devices use the older
        // setBackgroundDrawable call.
        if (Build.VERSION.SDK_INT >= 16) {
            actionBarView.setBackground(actionBarDrawable);
        } else {
            actionBarView.setBackgroundDrawable(actionBarDrawable);
        }
        editStatusButton.setVisibility(View.GONE);
        updateAvatarButton.setVisibility(View.GONE);
        updateCoverButton.setVisibility(View.GONE);

    }

    /**
     * Updates every row whose content URL matches the given feed, because the same link can appear
     * in several rows. A value of 1 marks the rows as shared and any other value clears the mark.
     * For example, a share count of 4 becomes 5 with isShare 1, and a later call with -1 returns
     * it to 4 with isShare 0. Every row is assumed to have content and a URL.
     */
    private void updateShareCount(FeedModelOnMedia feed, int value) {
        String url = feed.getFeedContent().getUrl();
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).getFeedContent().getUrl().equals(url)) {
                long countShare = feeds.get(i).getFeedContent().getCountShare();
                feeds.get(i).getFeedContent().setCountShare(countShare + value);
                if (value == 1) {
                    feeds.get(i).setIsShare(1);
                } else {
                    feeds.get(i).setIsShare(0);
                }
            }
        }
        feedAdapter.notifyDataSetChanged();
    }

    /**
     * Flips the like flag on every row with the same content URL and moves its like count by one.
     * For example, a count of 10 with newLike true becomes 10 + 1 = 11 with isLike 1.
     */
    private void updateLikeState(FeedModelOnMedia feed, boolean newLike) {
        String url = feed.getFeedContent().getUrl();
        for (int i = 0; i < feeds.size(); i++) {
            if (feeds.get(i).getFeedContent().getUrl().equals(url)) {
                int delta;
                if (newLike) {
                    delta = 1;
                    feeds.get(i).setIsLike(1);
                } else {
                    delta = -1;
                    feeds.get(i).setIsLike(0);
                }
                long countLike = feeds.get(i).getFeedContent().getCountLike();
                feeds.get(i).getFeedContent().setCountLike(countLike + delta);
            }
        }
        feedAdapter.notifyDataSetChanged();
    }

    /**
     * Applies one page of results. An empty or null page only sets noMoreFeeds and leaves the
     * current rows as they are.
     */
    private void showFeeds(ArrayList<FeedModelOnMedia> list) {
        if (list == null || list.isEmpty()) {
            // truong hop khong co data
            AppLogger.info(logTag, "nomore feed");
            noMoreFeeds = true;
            return;
        } else {
            noMoreFeeds = false;
        }
        // The result of resolving tag names is what gets stored, so rows keep the resolved list
        // rather than the raw one.
        list = feedDataManager.resolveAllTagNames(list);
        // Page 1 replaces the list reference and reveals the header action layout. Later pages are
        // appended, and the adapter is handed the current reference because it may have changed.
        if (page == 1) {
            this.feeds = list;
            headerActionLayout.setVisibility(View.VISIBLE);
        } else {
            this.feeds.addAll(list);
        }
        AppLogger.info(logTag, "load data done: " + this.feeds.size());
        feedAdapter.setListFeed(this.feeds);
        feedAdapter.notifyDataSetChanged();
    }

    /**
     * Maps a scroll offset to an alpha between 0 and 255 across listHeight pixels. Offsets above
     * listHeight give 255 and negative offsets give 0. For example, with listHeight 500 and y 250,
     * 255 / 500 × 250 = 127.5, which truncates to 127.
     */
    private int alphaForScroll(int y) {
        int height = listHeight;
        if (y > height) {
            return 255;
        } else if (y < 0) {
            return 0;
        }
        // Only the in-range branch restores listHeight from maxHeight, and the alpha below still
        // uses the height read before this line.
        listHeight = maxHeight;
        double alpha = (255 / (double) height) * y;
        return (int) alpha;
    }

    private void readArguments() {
        Bundle data = getArguments();
        // Without arguments, the id, name and avatar stay null.
        if (data != null) {
            officialId = data.getString("official_id");
            officialName = data.getString("official_name");
            officialAvatar = data.getString("official_avatar");
        }
    }

    /**
     * Opens the full album screen for this account. A missing album list is replaced with an empty
     * one so the intent always carries a list, and the result of request code 1 only reaches
     * super.onActivityResult.
     */
    private void showAllAlbum() {
        activity.trackEventByIds(gaCategory, R.string.ga_action_interaction,
                R.string.ga_label_show_all_album);
        if (albums == null) {
            albums = new ArrayList<>();
        }
        Intent intent = new Intent(application, AlbumViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("list_image", albums);
        intent.putExtra("hire_remove_btn", true);
        intent.putExtra("fragment_type", 0);
        intent.putExtra("thread_name", officialName);
        intent.putExtra("contact_type", 3);
        activity.startActivityForResult(intent, 1);
    }



    /**
     * Fills the header from the arguments before any network data arrives, then starts the profile
     * request. coverPhoto is still null on the first call, so the cover is normally drawn later by
     * loadOfficialInfo.
     */
    private void updateHeader() {
        int size = (int) resources.getDimension(
                R.dimen.avatar_small_size);
        moreActionButton.setImageResource(R.drawable.ic_add_white);
        avatarLoader.setAvatar(avatarImage, avatarText,
                officialAvatar, "", officialName, size);
        nameText.setText(officialName);
        if (coverPhoto != null) {
            updateCoverImage();
        }

        loadOfficialInfo();
        // genderText was hidden in initViews, so at this point the birthday row's visibility
        // depends only on birthdayText being visible.
        layoutBirthday.setVisibility(genderText.getVisibility() == View.VISIBLE ||
                birthdayText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        if (statusText.getVisibility() == View.VISIBLE) {
            updateStatusBackground();
        }
    }

    /**
     * Chooses the quote background from how many lines the status wraps to. The work is posted so
     * it runs after layout, when getLineCount reports the measured value instead of 0. One line or
     * fewer uses one drawable, and more lines use the other.
     */
    private void updateStatusBackground() {
        if (activity != null && statusText != null) {
            statusText.post(new Runnable() {
                public void run() {
                    int lineCount = statusText.getLineCount();
                    AppLogger.info(logTag, "lineCount=" + lineCount);
                    if (lineCount <= 1) {
                        statusText.setBackgroundResource(R.drawable.nic_quote);
                    } else if (lineCount > 1) {
                        statusText.setBackgroundResource(R.drawable.ic_quote);
                    }
                }
            });
        }
    }

    /**
     * Wraps the adapter over the same feeds list in a swing-in animation adapter bound to the
     * list.
     */
    private void setupAdapter() {
        AppLogger.info(logTag, "official id: " + officialId);
        feedAdapter = new OnMediaAdapter(application, feeds,  this, this);
        com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter(feedAdapter);
        animationAdapter.setAbsListView(listView);
        listView.setAdapter(animationAdapter);
        //get height
        observeHeaderLayout();
        //ajust height
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // The logged height is the value before the assignment below. The layout listener
        // registered just above fires later and overwrites listHeight with the measured header
        // value.
        AppLogger.info(logTag, "height listview: " + listHeight);
        // The list itself is sized to the screen height minus the status bar.
        listHeight = application.getScreenHeight() - application.getStatusBarHeight();
        layoutParams.height = listHeight;
        listView.setLayoutParams(layoutParams);
        listView.requestLayout();
        titleText.setText(officialName);
    }

    /**
     * Requests the next feed page for officialId. Offline, it shows a toast, hides the footer, and
     * leaves page and loading unchanged.
     */
    private void loadFeeds() {
        if (activity == null) return;
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            loadMoreLayout.setVisibility(View.GONE);
            return;
        }
        loading = true;
        // page is advanced before the request and is not rolled back in the error callback, so the
        // next call asks for the following page.
        page++;
        final long startTime = System.currentTimeMillis();
        AppLogger.info(logTag,"getactivity: " + startTime);
        restClient.getActivitiesOfficial(officialId, page, new Response.Listener<RestAllFeedsModel>() {
                    @Override
                    public void onResponse(RestAllFeedsModel restFeedsModel) {
                        AppLogger.info(logTag, "onResponse: getActivitiesOfficial code " + restFeedsModel.getCode() + " take: " + (System.currentTimeMillis() - startTime));
                        loading = false;
                        loadMoreLayout.setVisibility(View.GONE);
                        if (restFeedsModel.getCode() == 200) {
                            // Stores the gap between the device clock and the server time for the
                            // feed manager. Responses with any code other than 200 only clear
                            // loading and hide the footer.
                            feedDataManager.setDeltaTime(System.currentTimeMillis() - restFeedsModel.getCurrentTimeServer());
                            showFeeds(restFeedsModel.getData());
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError){
                        loading = false;
                        loadMoreLayout.setVisibility(View.GONE);
                        AppLogger.info(logTag, "error");
                    }
                });
    }

    /**
     * Skips while a request is in flight. Once a page has come back empty, it only logs and does
     * not show the footer or request again.
     */
    private void loadMoreFeeds() {
        if (loading) {
            return;
        }
        if (noMoreFeeds) {
            AppLogger.info(logTag, "loaddata onLoadMore nomorefeed");
        } else {
            loadMoreLayout.setVisibility(View.VISIBLE);
            loadFeeds();
        }
    }


    /**
     * Measures the header once. The listener removes itself after the first global layout. For
     * example, a 900 px header with a 150 px action bar dimension gives a fade span of 750 px,
     * stored as both listHeight and maxHeight.
     */
    private void observeHeaderLayout() {
        ViewTreeObserver observer  = headerLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        listHeight = headerLayout.getHeight()
                                - resources.getDimensionPixelOffset(R.dimen.mocha_abs_default_height);
                        maxHeight = listHeight;
                        AppLogger.info(logTag, "maxheight: " + listHeight);
                        ViewTreeObserver obs = headerLayout.getViewTreeObserver();
                        // removeOnGlobalLayoutListener is API 16 and later, and older releases
                        // only have removeGlobalOnLayoutListener.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            obs.removeOnGlobalLayoutListener(this);
                        } else {
                            obs.removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    /**
     * Opens the write-status dialog for sharing a feed with text. On success it puts the new post
     * at the head of the feed manager's main and temp lists, appends it to the post list, and
     * copies the original feed's counts and like flag onto matching rows here.
     */
    private void writeStatus(final FeedModelOnMedia originFeed) {
        DialogHelper.getInstance(application).showShareStatusDialog(
                activity,
                originFeed.getFeedContent(),
                "",
                originFeed.getStringRowId(), false, new OnMediaShareDialog.OnMediaShareListener() {
                    @Override
                    public void onShared(FeedModelOnMedia shared) {
                        feedDataManager.getFeedList().add(0, shared);
                        feedDataManager.getFeedListPost().add(shared);
                        feedDataManager.getTempFeeds().add(0, shared);
                        for (int i = 0; i < feeds.size(); i++) {
                            FeedModelOnMedia feedModel = feeds.get(i);
                            // The loop stops at the first row without content or URL, so rows
                            // after that one are not refreshed.
                            if (feedModel == null || feedModel.getFeedContent() == null ||
                                    TextUtils.isEmpty(feedModel.getFeedContent().getUrl())) {
                                break;
                            }
                            if (feedModel.getFeedContent().getUrl().equals(originFeed.getFeedContent().getUrl())) {
                                feedModel.getFeedContent().setCountShare(originFeed.getFeedContent().getCountShare());
                                feedModel.getFeedContent().setCountComment(originFeed.getFeedContent().getCountComment());
                                feedModel.getFeedContent().setCountLike(originFeed.getFeedContent().getCountLike());
                                feedModel.setIsLike(originFeed.getIsLike());
                            }
                        }
                        feedAdapter.notifyDataSetChanged();
                    }
                }
        );
    }

    private void setupListeners() {
        setAvatarClickListener();
        setScrollListener();
        setBackListener();
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFollow();
            }
        });
    }

    /**
     * Offers a single entry with id 227, which onItemClick2 handles by copying the post's status
     * text.
     */
    private void showCopyMenu(FeedModelOnMedia entry) {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        MenuItem copy = new MenuItem
                (activity, resources.getString(R.string.onmedia_copy_text),
                        -1, entry, 227);
        menuItems.add(copy);
        if(!menuItems.isEmpty()) {
            DialogHelper.getInstance(activity).showContextMenu(getFragmentManager(), null ,menuItems, this);
        }
    }

    /**
     * Follows or unfollows the official account depending on its current state. The progress
     * dialog is dismissed before the reply is parsed.
     */
    private void toggleFollow() {
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            loadMoreLayout.setVisibility(View.GONE);
            return;
        }
        activity.showProgressDialog("", "");
        // Sends 0 when already following, which asks to unfollow, and 1 otherwise.
        restClient.followOfficial(officialId, official.isUserFollow() ? 0 : 1, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        AppLogger.info(logTag, "resones: " + s);
                        activity.dismissProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if(jsonObject.has("code")){
                                // On code 200 the local state flips and the follower count moves
                                // the opposite way. For example, following with 120 followers
                                // becomes not following with 120 - 1 = 119. A reply without a code
                                // key changes nothing and shows no toast.
                                if (jsonObject.getInt("code") == 200) {
                                    // cap nhat UI neu thanh cong
                                    long delta = (official.isUserFollow() ? -1: 1) ;
                                    long follower = official.getFollower();
                                    AppLogger.info(logTag, "delta: " + delta + " follower: " + follower);
                                    official.setFollower(follower + delta);
                                    official.setUserStateFollow(!official.isUserFollow());
                                    AppLogger.info(logTag, "official: " + official);
                                    updateFollowButton();
                                    updateFollowerText();
                                } else {
                                    activity.showToast(R.string.e601_error_but_undefined);
                                }
                            }
                        } catch (Exception ex) {
                            AppLogger.error(logTag, "ex: " + ex.toString());
                            activity.showToast(R.string.e601_error_but_undefined);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        AppLogger.error(logTag, "volleyError: " + volleyError.toString());
                        activity.showToast(R.string.e601_error_but_undefined);
                        activity.dismissProgressDialog();
                    }
                });

    }

    /**
     * Offers three entries with ids 192, 193 and 215. onItemClick2 routes them to sharing now,
     * writing a status, and opening the list of sharers.
     */
    private void showShareMenu(FeedModelOnMedia entry) {
        ArrayList<MenuItem> menuItems = new ArrayList<>();
        MenuItem shareNow = new MenuItem(application, resources.getString(R.string.onmedia_share_now), -1, entry, 192);
        MenuItem shareStatus = new MenuItem(application, resources.getString(R.string.onmedia_write_status), -1, entry, 193);
        MenuItem listShare = new MenuItem(application, resources.getString(R.string.onmedia_list_share), -1, entry, 215);
        menuItems.add(shareNow);
        menuItems.add(shareStatus);
        menuItems.add(listShare);
        if(!menuItems.isEmpty()) {
            DialogHelper.getInstance(activity).showContextMenu(getFragmentManager(), null ,menuItems, this);
        }
    }

    /**
     * Writes the follower line into birthdayText and reveals the status layout. Zero or fewer
     * followers gives the nobody-follows text, exactly 1 gives the singular string with "1", and
     * any other count gives the plural string with the formatted count.
     */
    private void updateFollowerText() {
        String follower = "";
        if (official.getFollower() <= 0) {
            follower = resources.getString(R.string.onmedia_nobody_follow);
        } else if (official.getFollower() == 1l) {
            follower = String.format(resources.getString(R.string.onmedia_follower), String.valueOf(1));
        } else {
            follower = String.format(resources.getString(R.string.onmedia_followers), TextFormatUtils.formatCount(official.getFollower()));
        }
        birthdayText.setText(follower);
        layoutStatus.setVisibility(View.VISIBLE);
    }

    private void playMedia(FeedModelOnMedia entry) {
        FeedContent feedContent = entry.getFeedContent();
        // Any item type other than "video" takes the music path. Both paths first close the music
        // notification and stop current playback.
        if (feedContent.getItemType().equals("video")) {
            mediaPlayer.closeMusicNotify();
            application.getConnectionManager().stopPlaying();
            // Video playback is handed to the host only when a media URL is present.
            if (!TextUtils.isEmpty(feedContent.getMediaUrl())) {
                if (feedCommentListener != null) {
                    feedCommentListener.playVideo(entry);
                }
            }
        } else {
            mediaPlayer.closeMusicNotify();
            application.getConnectionManager().stopPlaying();
            // The media mode and the from-feed flag are set on the connection manager before the
            // player is shown.
            application.getConnectionManager().setMediaMode(feedContent.getMediaMode());
            application.getConnectionManager().setPlayFromFeed(true);
            if (feedCommentListener != null) {
                feedCommentListener.showMusicPlayer(entry);
            }
            application.getSoundManager().logListenTogether(feedContent.getMediaMode());
        }

    }

    /**
     * Reveals the follow button and message layout, and labels the button from the current follow
     * state. It is called only after official has been set.
     */
    private void updateFollowButton() {
        followButton.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.VISIBLE);
        followButton.setText(official.isUserFollow() ? resources.getString(R.string.onmedia_unfollow) :
                resources.getString(R.string.onmedia_follow));
    }

    /**
     * Offers report (206) and copy link (102). Choosing report opens a confirm dialog rather than
     * reporting straight away.
     */
    private void showOptionMenu(FeedModelOnMedia entry) {
        ArrayList<MenuItem> menuItemList = new ArrayList<>();
        MenuItem report = new MenuItem(application, resources.getString(R.string.onmedia_setting_report), -1, entry, 206);
        MenuItem copy = new MenuItem
                (application, resources.getString(R.string.web_pop_copylink), -1, entry, 102);

        menuItemList.add(report);
        menuItemList.add(copy);


        if(!menuItemList.isEmpty()) {
            DialogHelper.getInstance(activity).showContextMenu(getFragmentManager(), null , menuItemList, this);
        }
    }

    /**
     * The dialog is tagged with 207, the id that onItemClick2 routes to unfollowUser, so the
     * unfollow only happens after the user confirms.
     */
    private void showUnfollowDialog(FeedModelOnMedia entry) {
        String ok = resources.getString(R.string.ok);
        String cancel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.onmedia_setting_unfollow_text1);
        String content = resources.getString(R.string.onmedia_message_unfollow);
        DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), title, content,
                ok, cancel, this, entry, 207);
    }

    /**
     * The dialog is tagged with 208, the id that onItemClick2 routes to reportFeed.
     */
    private void showReportDialog(FeedModelOnMedia entry) {
        String ok = resources.getString(R.string.ok);
        String cancel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.onmedia_setting_report);
        String content = resources.getString(R.string.onmedia_message_report);
        DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), title, content,
                ok, cancel, this, entry, 208);
    }

    /**
     * Each cell captures its own index. On click, getGridImageIndex turns that cell position into
     * an album position, given the album count capped at 5. When there are no albums the click is
     * only logged.
     */
    private void setAlbumClickListeners() {
        for (int i = 0; i < 5; i++) {
            final int index = i;
            albumImages[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (coverImageLoader != null && albums != null && albums.size() != 0) {
                        int gridImageIndex = coverImageLoader.getGridImageIndex(Math.min(5, albums.size()), index);
                        openImagePreview(gridImageIndex);
                    } else {
                        AppLogger.warn(logTag, "NULL CMNR");
                    }
                }
            });
        }
    }

    /**
     * Unfollows the post's author by phone number. A reply missing the code key, or with any code
     * other than 200, is thrown so that all failures share one error toast.
     */
    private void unfollowUser(FeedModelOnMedia entry) {
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }
        restClient.unFollowFriend(entry.getUserInfo().getMsisdn(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        int code = -1;
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (!jsonObject.has("code")) {
                                throw new Exception();
                            }
                            // A missing or unreadable code falls back to 0, which then fails the
                            // 200 check.
                            code = JsonHelper.getIntFromJson(jsonObject, "code", 0);
                            if (code != 200) {
                                throw new Exception();
                            }
                            activity.showToast(R.string.onmedia_action_success);
                        } catch (Exception e) {
                            activity.showToast(R.string.e601_error_but_undefined);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        activity.showToast(R.string.e601_error_but_undefined);
                    }
                });
    }

    private void setBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    private void setAvatarClickListener() {
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarLoader.showImagePreview(officialName, officialAvatar);
            }
        });
    }

    /**
     * Drives both the action bar fade and paging from scroll events.
     */
    private void setScrollListener() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View topChild = listView.getChildAt(0);
                if (topChild != null) {
                    // The offset is only computed while the header is the top child. The first
                    // visible position is then 0, so the value is simply the pixels scrolled past
                    // the header top. For example, 400 px scrolled with a 500 px span gives alpha
                    // 204, which shows the title.
                    if (headerView == topChild) {
                        // xac dinh vi tri
                        int top = -topChild.getTop() + listView.getFirstVisiblePosition() * topChild.getHeight();
                        int alpha = alphaForScroll(top);
                        actionBarDrawable.setAlpha(alpha);
                        titleText.setVisibility(alpha < 200 ? View.INVISIBLE : View.VISIBLE);
                    }
                }
                // load more
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loading && !feeds.isEmpty()) {
                    AppLogger.info(logTag, "loading");
                    loadMoreFeeds();
                }
            }

        });
    }

    /**
     * Reports a post to the server. It follows the same pattern as unfollowUser: a missing or
     * non-200 code is thrown so it reaches the single error toast.
     */
    private void reportFeed(FeedModelOnMedia entry){
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }
        restClient.reportViolation(entry,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (!jsonObject.has("code")) {
                                throw new Exception();
                            }
                            int code = JsonHelper.getIntFromJson(jsonObject, "code", 0);
                            if (code != 200) {
                                throw new Exception();
                            }
                            activity.showToast(R.string.onmedia_action_success);
                        } catch (Exception e) {
                            activity.showToast(R.string.e601_error_but_undefined);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        activity.showToast(R.string.e601_error_but_undefined);
                    }
                });
    }

    /**
     * Draws the cover and makes it tappable. When no cover arrived, a placeholder ImageProfile of
     * type 1 is created so displayImageProfile always receives an object.
     */
    private void updateCoverImage() {
        if (coverPhoto == null) {
            coverPhoto = new ImageProfile();
            coverPhoto.setTypeImage(1);
        }
        coverImageLoader.displayImageProfile(coverImageView, coverPhoto, false);
        coverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 tells openImagePreview to show the cover alone instead of the album.
                openImagePreview(-1);
            }
        });
    }

    /**
     * With no album images, the section is hidden and albums becomes an empty list. Otherwise the
     * section is shown, the cell clicks are wired, and the grid is filled.
     */
    private void updateAlbum() {
        if (albums == null || albums.isEmpty()) {
            albums = new ArrayList<>();
            albumLayout.setVisibility(View.GONE);
        } else {
            albumLayout.setVisibility(View.VISIBLE);
            setAlbumClickListeners();
            coverImageLoader.displayImageGrid(albums, albumImages, showAllAlbumView, smallImagesLayout, bigImagesLayout, false);
        }
    }

    /**
     * The message button only appears when the profile carries chat info. Tapping it finds or
     * creates the official chat thread from that info and opens it in the host activity.
     */
    private void updateChatButton() {
        if (official.getOfChatInfo() != null) {
            messageButton.setVisibility(View.VISIBLE);
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // chuyen sang man hinh chat
                    AppLogger.info(logTag, "click: " + official.getOfChatInfo());
                    ChatThread chat = application.getMessageManager().findOrCreateOfficialThread(
                            official.getOfChatInfo().getOfChatId(),
                            official.getOfChatInfo().getOfChatName(),
                            official.getOfChatInfo().getOfChatAvatar()
                            );
                    activity.openChatThread(chat);
                }
            });

        }
    }





    /**
     * Handles a tag tap on a user name. Calls alternate between acting and only re-arming the
     * flag, so two calls in a row open at most one profile. Taps on the official account's own id
     * open nothing.
     */
    @Override
    public void OnClickUser(String senderMsisdn, String userName) {
        if (userClickPending) {
            userClickPending = false;
            AppLogger.info(logTag, "msisdn: " + senderMsisdn);
            if (!senderMsisdn.equals(officialId)) {
                // khong phai là chinh no
                UserInfo user = new UserInfo();
                user.setMsisdn(senderMsisdn);
                user.setName(userName);
                // A profile is opened for a user built from just the phone number and name, with
                // user type 0 and state 1.
                user.setUser_type(0);
                user.setStateMocha(1);
                actionHelper.openUserProfile(user);
            }
        } else {
            userClickPending = true;
        }
    }

    /**
     * Fetches the official profile and fills the header from it. On an error, or a null result,
     * only the cover is drawn, which falls back to the placeholder.
     */
    public void loadOfficialInfo() {
        final long startTime = System.currentTimeMillis();
        AppLogger.warn(logTag,"getInfoContactFromNumber: " + startTime);
        restClient.getProfileOfficial(officialId, officialName, officialAvatar, new ContactRequestHelper.OfficialAccountListener() {
            @Override
            public void onError(int code) {
                updateCoverImage();
                AppLogger.error(logTag, "Error getInfoContactFromNumber: " + code);
            }

            @Override
            public void onSuccess(OfficalAccountOnMedia returnOfficial) {
                if(returnOfficial != null){
                    official = returnOfficial;
                    AppLogger.info(logTag, "official: " + official + " take: " +(System.currentTimeMillis() - startTime));

                    coverPhoto = official.getImageCover();
                    // Albums are refilled in place rather than replaced, so any existing reference
                    // to the list sees the new images.
                    if (albums == null) {
                        albums = new ArrayList<>();
                    } else {
                        albums.clear();
                    }
                    albums.addAll(official.getAlbums());

                    updateCoverImage();
                    updateAlbum();
                    statusText.setText(official.getStatus());
                    updateFollowerText();
                    updateFollowButton();
                    updateChatButton();
                } else {
                    updateCoverImage();
                }
            }
        });
    }

    /**
     * Opens the image viewer. A position of 0 or more shows the whole album at that index, and a
     * negative position shows a one-item list with only the cover at index 0.
     */
    public void openImagePreview(int position) {
        ArrayList<ImageProfile> listImage = new ArrayList<>();
        if (position >= 0) {
            listImage = albums;
        } else {
            listImage.add(coverPhoto);
            position = 0;
        }
        Intent intent = new Intent(application, PreviewImageProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("list_image", listImage);
        intent.putExtra("current_image", position);
        intent.putExtra("display_avatar_cover", true);
        intent.putExtra("contact_type", 3);
        intent.putExtra("thread_name", officialName);
        intent.putExtra("phone_number", officialId);
        activity.startActivity(intent);
    }




    /**
     * Forwards a rendered row view to the share helper with this screen's analytics ids.
     */
    @Override
    public void onView(View convertView) {
        actionHelper.shareViewToFacebook(convertView, gaCategory, gaAction);
    }

    /**
     * Dispatches menu and dialog choices by id. Menus built in this class use 192, 193 and 215 for
     * sharing, 227 for copying text, and 102 for copying the link. Dialogs built here use 206 and
     * 208 to confirm then report, and 205 and 207 to confirm then unfollow. Id 135 plays media.
     */
    @Override
    public void onItemClick2(View view, Object entry, int menuId) {
        switch (menuId) {
            case 192:
                shareFeed((FeedModelOnMedia) entry);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share_now);
                break;
            case 193:
                writeStatus((FeedModelOnMedia) entry);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_write_status);
                break;
            case 215:
                FeedModelOnMedia e = (FeedModelOnMedia) entry;
                if (feedCommentListener != null && !TextUtils.isEmpty(e.getFeedContent().getUrl())) {
                    feedCommentListener.openListShare(e.getFeedContent().getUrl());
                }
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_list_share);
                break;
            case 227:
                FeedModelOnMedia origin = (FeedModelOnMedia) entry;
                // The copied text is the status with tag names substituted back in, rather than
                // the raw status.
                String orgStrComment = feedDataManager.replaceTagNames(origin.getUserStatus(), origin.getListTag());
                ClipboardHelper.copyToClipboard(activity, orgStrComment);
                activity.showToast(R.string.copy_to_clipboard);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy_text);
                break;
            case 102:
                FeedModelOnMedia urlText = (FeedModelOnMedia) entry;
                ClipboardHelper.copyToClipboard(activity, urlText.getFeedContent().getUrl());
                activity.showToast(R.string.copy_to_clipboard);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy);
                break;
            case 205:
                showUnfollowDialog((FeedModelOnMedia) entry);
                break;
            case 206:
                showReportDialog((FeedModelOnMedia) entry);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_report);
                break;
            case 207:
                unfollowUser((FeedModelOnMedia) entry);
                break;
            case 208:
                reportFeed((FeedModelOnMedia) entry);
                break;
            case 135:
                playMedia((FeedModelOnMedia) entry);
                break;
        }
    }

    /**
     * Opens the tapped user's profile, except for a null user or the official account itself. The
     * avatar click is tracked either way.
     */
    @Override
    public void onUser(UserInfo user) {
        if (user != null && !user.getMsisdn().equals(officialId)) {
            actionHelper.openUserProfile(user);
        }
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_avatar);
    }

    /**
     * Toggles the like on a post. The row updates at once and the action is queued with the feed
     * manager. For example, isLike 0 with 3 likes becomes isLike 1 with 4 likes and a LIKE action.
     * Offline, nothing changes.
     */
    @Override
    public void onFeed(FeedModelOnMedia newFeed) {
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }
        boolean currentLike;
        if (newFeed.getIsLike() == 1) {
            currentLike = true;
        } else {
            currentLike = false;
        }
        FeedModelOnMedia.ActionLogApp actionLogApp;
        if (currentLike) {
            actionLogApp = FeedModelOnMedia.ActionLogApp.UNLIKE;
        } else {
            actionLogApp = FeedModelOnMedia.ActionLogApp.LIKE;
        }
        updateLikeState(newFeed, !currentLike);
        feedDataManager.addLikeAction(newFeed.getFeedContent().getUrl(), newFeed.getStringRowId(),
                actionLogApp);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_like);
    }

     /**
      * Copies counts and the like flag from the feed manager's last changed feed onto matching
      * rows. The work runs through runOnUiThread so the list and adapter are touched on the UI
      * thread whatever thread calls in.
      */
     public void notifyFeedsChanged(final boolean collapse) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.info(logTag, "notify nowwwwwwwwwwwwww");
                FeedModelOnMedia changedFeed = feedDataManager.getLastFeed();
                if (changedFeed == null || changedFeed.getFeedContent() == null ||
                        TextUtils.isEmpty(changedFeed.getFeedContent().getUrl())) {
                    return;
                }
                for (int i = 0; i < feeds.size(); i++) {
                    FeedModelOnMedia feedModel = feeds.get(i);
                    if (feedModel == null || feedModel.getFeedContent() == null ||
                            TextUtils.isEmpty(feedModel.getFeedContent().getUrl())) {
                        // The loop stops at the first row without a URL, as it does in
                        // writeStatus.
                        break;
                    }
                    if (feedModel.getFeedContent().getUrl().equals(changedFeed.getFeedContent().getUrl())) {
                        feedModel.getFeedContent().setCountShare(changedFeed.getFeedContent().getCountShare());
                        feedModel.getFeedContent().setCountComment(changedFeed.getFeedContent().getCountComment());
                        feedModel.getFeedContent().setCountLike(changedFeed.getFeedContent().getCountLike());
                        feedModel.setIsLike(changedFeed.getIsLike());
                    }
                }
                feedAdapter.notifyDataSetChanged();
                // Position 0 is the list header, so selecting 1 scrolls to the first feed row.
                if (collapse) listView.setSelection(1);
            }
        });
    }


    /**
     * Load-complete callback registered in onResume. It refreshes the rows from the feed manager's
     * last feed.
     */
    @Override
    public void onStateChanged(boolean scaleUp, boolean collapse) {
        AppLogger.info(logTag, "notifyFeedOnMedia: " + scaleUp + " selection: " + collapse);
        notifyFeedsChanged(collapse);
    }

    /**
     * This row callback opens the comment screen for the post.
     */
    @Override
    public void onFeedLike(FeedModelOnMedia feedBusinessModel) {
        openComment(feedBusinessModel);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_comment);
    }
    public void openComment(FeedModelOnMedia feedContent) {
        if (feedCommentListener != null) {
            feedCommentListener.openComment(feedContent);
        }
    }
    /**
     * This row callback shows the share menu for the post.
     */
    @Override
    public void onFeedComment(FeedModelOnMedia feedBusinessModel) {
        showShareMenu(feedBusinessModel);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share);
    }

    /**
     * Hands the row click to the action helper. feedActionListener is this fragment, so any menu
     * the helper shows reports back to onItemClick2.
     */
    @Override
    public void onFeedShare(FeedModelOnMedia feedBusinessModel) {
        actionHelper.onFeedItemClicked(feedBusinessModel, gaCategory, gaAction,feedCommentListener, feedActionListener);
    }

    /**
     * This row callback shows the report and copy-link menu.
     */
    @Override
    public void onFeedDelete(FeedModelOnMedia feedBusinessModel) {
        showOptionMenu(feedBusinessModel);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_option_feed);
    }

    /**
     * This row callback shows the copy-text menu and ignores a null post.
     */
    @Override
    public void onFeedReport(FeedModelOnMedia feedBusinessModel) {
        if (feedBusinessModel != null)
            showCopyMenu(feedBusinessModel);
    }

    /**
     * Shares a post immediately. A post already marked shared, or no connection, only shows a
     * toast.
     */
    public void shareFeed(final FeedModelOnMedia feed) {
        if (feed.getIsShare() == 1) {
            activity.showToast(R.string.onmedia_already_shared);
            return;
        }

        if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);

            return;
        }
        // The share count rises before the server replies. Every failure path calls
        // updateShareCount with -1 to undo it. For example, 7 shows as 8 at once and returns to 7
        // if the request fails.
        updateShareCount(feed, 1);
        restClient.logApp(feed.getFeedContent().getUrl(), "", FeedModelOnMedia.ActionLogApp.SHARE, "", feed.getStringRowId(), "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        AppLogger.info(logTag, "actionShare: onresponse: " + s);
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.has("code")) {
                                if (jsonObject.getInt("code") == 200) {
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
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        updateShareCount(feed, -1);
                        activity.showToast(R.string.e601_error_but_undefined);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Caches the host and the managers that the rest of the class uses. A host that is not a
     * ContactDetailActivity fails at the first cast. A host that does not implement
     * FeedCommentListener fails with a ClassCastException carrying a message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (ContactDetailActivity) activity;
        application = (ApplicationController) activity.getApplicationContext();
        contactManager = application.getAccountManager();
        avatarLoader = application.getAvatarManager();
        feedDataManager = application.getLocationManager();
        contact = contactManager.getCurrentUser();
        coverImageLoader = application.getStatisticsManager();
        configHelper = ImageDisplayManager.getInstance(application.getApplicationContext());
        mediaPlayer = application.getCallManager();
        // Each attach builds a fresh REST client bound to the application context.
        restClient = new OnMediaApi(application);
        try {
            feedCommentListener = (FeedCommentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ConnectionFeedInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Rebuilt in onResume if the fragment is attached again.
        handler = null;
    }

    @Override
    public void onDestroyView() {
        // Drops the avatar bitmap before the view hierarchy goes away.
        avatarImage.setImageBitmap(null);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
