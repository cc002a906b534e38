/*
 * Plays one feed item's video in a VideoView and shows a paged comment list under it, with a
 * comment box, a like button and a share menu. onCreate finds the feed from the intent, binds
 * views and listeners and loads the first page of comments. onResume starts playback each time,
 * and onPrepared then starts a 200 ms polling runnable that keeps two sets of time labels and seek
 * bars (the normal bars and the full-screen overlay) in step. Like, comment and share actions
 * update the local model and are sent through logApp; a like is reverted if the request fails, and
 * hasChanges makes onBackPressed ask the feed manager to refresh. Full-screen mode swaps the
 * normal bars for overlay bars, forces landscape and hides the overlay three seconds after the
 * last tap.
 */
package com.jalrolix.mocha.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalrolix.mocha.adapter.FeedActionAdapter;
import com.jalrolix.mocha.adapter.UserTokenAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedAction;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedAction;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.OnMediaActionHelper;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.UserActionListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.log.TimeFormatter;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.OnMediaShareDialog;
import com.jalrolix.mocha.ui.tokenautocomplete.TagsCompletionView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for media player events, both seek bars, tag clicks, menu
 * selections (onItemClick2) and user actions on comment rows. Callbacks from all of these
 * therefore read and write the same fields.
 */
public class VideoPlayerActivity extends BaseSlidingFragmentActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener, TagOnMedia.OnClickTag,
        ClickHandler.ClickCallback, UserActionListener {
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * The application instance, cast from getApplicationContext in onCreate. It supplies the
     * account, contact, feed and avatar managers used throughout.
     */
    private ApplicationController appController3;

    private VideoView videoView;
    private SeekBar seekBar;
    private RelativeLayout topBar, bottomBar, commentLayout;
    private ImageButton backButton, moreButton, fakeMoreButton, likeButton;
    private ProgressBar progressBar;
    private CountDownTimer hideTimer;
    private Handler handler;
    /**
     * Set to true only in onPrepared. Both play/pause buttons ignore taps until then, so start and
     * pause are never triggered from the UI before the player is ready.
     */
    boolean videoPrepared = false;
    /**
     * Read once while the views are bound. onTouchEvent uses it to build the 10%–90% band that
     * toggles the full-screen overlay.
     */
    private int screenHeight;
    private ImageView fullButton;
    private ListView commentList;
    private TextView currentTimeText, totalTimeText, descText;

    private TextView fakeCurrentTimeText, fakeTotalTimeText;
    private SeekBar fakeSeekBar;

    private View layoutVideo, layoutFakeVideo;
    /**
     * Refreshes both time labels and both seek bars, then schedules itself again 200 ms later, but
     * only while the video is playing. Once playback pauses or ends the chain stops, and
     * onInviteClicked2 must post it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying()) {
                int duration = videoView.getDuration();
                long current = videoView.getCurrentPosition();
                currentTimeText.setText(TextFormatUtils.formatDuration(current));
                fakeCurrentTimeText.setText(TextFormatUtils.formatDuration(current));
                totalTimeText.setText(durationText);
                fakeTotalTimeText.setText(durationText);
                // The percentage comes from TextFormatUtils.calcPercent and is written to both
                // bars. Both bars therefore always show the same position whichever layout is
                // visible.
                int percent = TextFormatUtils.calcPercent(current, duration);
                seekBar.setProgress(percent);
                fakeSeekBar.setProgress(percent);
                handler.postDelayed(this, 200);
            }
        }
    };
    private ImageView switchButton , fakeFullButton, fakeSwitchButton, fakeBackButton;
    private FeedModelOnMedia feedModel;
    /**
     * videoUrl is the media URL from the feed content. durationText is formatted once in
     * onPrepared and then reused by the runnable and onProgressChanged.
     */
    private String videoUrl, durationText;
    private OnMediaApi feedService;
    private FeedManager feedBusiness;
    /**
     * The "data" intent extra. It serves both as the lookup key for findFeedByUrl and as the id
     * sent to getListComment.
     */
    private String feedId;
    private View sendLayout;
    private TagsCompletionView inputText;
    /**
     * The comment rows shown by the adapter. addComment inserts at index 0; showComments replaces
     * this reference on a first-page load and appends on later pages, then hands the list to the
     * adapter through setItems.
     */
    private ArrayList<FeedAction> feedActions = new ArrayList<>();
    private FeedActionAdapter commentAdapter;
    /**
     * isLoadingComments stops the scroll listener from sending a second request while one is in
     * flight. noMoreComments becomes true once a page comes back empty or with fewer than 10
     * items.
     */
    private boolean isLoadingComments = false, noMoreComments = false;
    private RelativeLayout loadMoreLayout, fakeFullScreenBar, fakeTopBar;
    private Resources resources;
    /**
     * The three share entries built by buildMediaMenu. The normal and overlay "more" buttons share
     * this one list.
     */
    private ArrayList<MenuItem> menuItems = new ArrayList<>();
    /**
     * String resource ids passed to every trackEventByIds call in this class as category and
     * action.
     */
    private int gaCategory, gaAction;
    /**
     * myMsisdn is compared with a comment's author to decide whether to offer Reply. mentionText
     * holds the tag JSON of the last comment sent.
     */
    private String myMsisdn, mentionText = "";
    private ContactManager contactBusiness;
    /**
     * Points at this activity and is passed as the callback for the share popup menu.
     */
    private ClickHandler.ClickCallback tagListener;
    /**
     * Set on each onResume and cleared by the first OnClickUser, so only one tag click per resume
     * opens a user.
     */
    private boolean waitingForUser = false;
    private OnMediaActionHelper userHandler;

    /**
     * Tracks whether hideTimer is counting, since CountDownTimer offers no way to ask.
     * restartHideTimer cancels only when this is true, and onFinish clears it.
     */
    boolean hideTimerRunning = false;

    /**
     * The no-comment header row. noCommentText is shown or hidden by the first-page load in
     * fetchComments, and hidden when a comment is sent.
     */
    private TextView noCommentText;
    private View noCommentView;


    /**
     * Suggestions for tagging contacts in the comment input.
     */
    protected UserTokenAdapter tagsAdapter;

    /**
     * Order matters here. openRegisterVip binds every view and resolves feedModel, and must run
     * right after setContentView. When no feed can be found it has already called finish, and
     * onCreate returns before listeners, the list, the handler or the menu are set up. Otherwise
     * listeners are wired, the first comment page is requested, the share menu is built, and the
     * keyboard options are chosen by device type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.warn(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        // The application context is cast to ApplicationController; every manager below comes from
        // it.
        appController3 = (ApplicationController) this.getApplicationContext();
        myMsisdn = appController3.getAccountManager().getMsisdn();
        contactBusiness = appController3.getContactManager();
        resources = appController3.getResources();
        feedService = new OnMediaApi(appController3);
        feedBusiness = appController3.getFeedManager();
        userHandler = new OnMediaActionHelper(this);
        tagListener = this;


        // The layout must be set before openRegisterVip, because that method looks up every view
        // with findViewById.
        setContentView(R.layout.activity_onmedia_playvideo);
        openRegisterVip();
        // No feed from either source: openRegisterVip has already requested finish, so nothing
        // else is set up.
        if (feedModel == null) {
            return;
        }
        openInviteFriend();
        // setupList creates the Handler used for progress polling, so it has to run before
        // onPrepared can post the runnable.
        setupList();
        buildMediaMenu(feedModel);
        trackScreenName(TAG);

        gaCategory = R.string.ga_category_onmedia;
        gaAction = R.string.ga_onmedia_action_video;
        // Tablets get IME_FLAG_NO_FULLSCREEN so the keyboard does not cover the whole screen in
        // landscape; phones get IME_ACTION_NONE. Each call replaces the whole imeOptions value
        // instead of combining flags.
        if (DeviceUtils.isTablet(this)) {
            inputText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        } else {
            inputText.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }
    }

    /**
     * First looks up the feed in the feed manager by the "data" extra, then falls back to a
     * serialized "feeds_data" extra. It then binds the views, header and footer. The views are
     * bound even when finish has been requested.
     */
    private void openRegisterVip() {
        feedId = this.getIntent().getStringExtra("data");
        feedModel = feedBusiness.findFeedByUrl(feedId);
        if (feedModel != null) {
            videoUrl = feedModel.getFeedContent().getMediaUrl();
        } else {
            feedModel = (FeedModelOnMedia) getIntent().getSerializableExtra("feeds_data");
            if (feedModel == null) {
                finish();
            } else {
                videoUrl = feedModel.getFeedContent().getMediaUrl();
            }
        }

        // Keeps the screen awake while this window is showing, so the display does not sleep
        // during playback.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        seekBar = (SeekBar) findViewById(R.id.v_p_seekbar);
        videoView = (VideoView) findViewById(R.id.video);
        topBar = (RelativeLayout) findViewById(R.id.video_topbar);
        bottomBar = (RelativeLayout) findViewById(R.id.video_bot_bar);
        progressBar = (ProgressBar) findViewById(R.id.video_progress);
        descText = (TextView) findViewById(R.id.video_text_desc);
        layoutVideo = findViewById(R.id.layout_video);
        currentTimeText = (TextView) findViewById(R.id.v_p_text);
        totalTimeText = (TextView) findViewById(R.id.v_p_fulltime);
        switchButton = (ImageView) findViewById(R.id.btnSwitch);
        fullButton = (ImageView) findViewById(R.id.v_p_full);

        backButton = (ImageButton) findViewById(R.id.btn_back);
        moreButton = (ImageButton) findViewById(R.id.ab_more_btn);
        commentLayout = (RelativeLayout) findViewById(R.id.layout_comment_video);

        // Height of the default display at this moment, in its current orientation.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();                  //get chieu cao man hinh

        commentList = (ListView) findViewById(R.id.listview_cmt);
        LayoutInflater mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loading footer is inflated once. loadMore shows it, and showComments or a failed
        // request hides it again.
        View root = mInflater.inflate(
                R.layout.item_onmedia_loading_footer, null, true);
        loadMoreLayout = (RelativeLayout) root
                .findViewById(R.id.load_more_layout);
        commentList.addFooterView(root);


        fakeFullScreenBar = (RelativeLayout) findViewById(R.id.fake_ab_full_screen);

        fakeTopBar = (RelativeLayout) findViewById(R.id.fake_ab_full_screen_video_topbar);

        fakeBackButton = (ImageView) findViewById(R.id.fake_ab_full_screen_btn_back);
        fakeFullButton = (ImageView) findViewById(R.id.fake_ab_full_screen_v_p_full);

        fakeSwitchButton = (ImageView) findViewById(R.id.fake_ab_full_screen_btnSwitch);
        fakeDescText = (TextView) findViewById(R.id.fake_ab_full_screen_video_text_desc);
        fakeCurrentTimeText = (TextView) findViewById(R.id.fake_ab_full_screen_v_p_text);
        fakeTotalTimeText= (TextView) findViewById(R.id.fake_ab_full_screen_v_p_fulltime);
        fakeSeekBar = (SeekBar) findViewById(R.id.fake_ab_full_screen_v_p_seekbar);
        fakeMoreButton = (ImageButton) findViewById(R.id.fake_ab_more_btn);


        layoutFakeVideo = findViewById(R.id.layout_fake_video);
        likeButton = (ImageButton) findViewById(R.id.btn_like_video);

        // Both overlay bars start hidden and appear only through setFullScreenLayout or a touch in
        // full-screen mode.
        fakeTopBar.setVisibility(View.GONE);
        fakeFullScreenBar.setVisibility(View.GONE);

        // input
        sendLayout = findViewById(R.id.person_chat_detail_send_reeng_text);
        inputText = (TagsCompletionView) findViewById(R.id.person_chat_detail_input_text);
        // The token input offers contact suggestions from the contact manager's list, so comments
        // can carry user tags.
        tagsAdapter = new UserTokenAdapter( appController3, appController3.getContactManager().getMochaList(), inputText);
        inputText.setAdapter(tagsAdapter );
        inputText.setHint(R.string.onmedia_hint_enter_comment);
        //av
        TextView tvwAvatar = (TextView) findViewById(R.id.tvw_onmedia_avatar);
        CircleImageView imgAvatar = (CircleImageView) findViewById(R.id.img_onmedia_avatar);
        // Shows the current account's avatar next to the comment input.
        appController3.getAvatarManager().displayAvatar(imgAvatar, tvwAvatar, tvwAvatar, appController3.getAccountManager().getCurrentAccount(), null);
        //no comment view
        noCommentView = mInflater.inflate(
                R.layout.view_no_comment, null, true);
        noCommentText = (TextView) noCommentView.findViewById(R.id.layout_no_comment);
        noCommentText.setVisibility(View.GONE);
        commentList.addHeaderView(noCommentView);
    }

    /**
     * Creates the Handler and comment adapter, adds paging on scroll, shows the title and like
     * state, hides the send button and requests the first page. Everything here depends on
     * feedModel being non-null.
     */
    private void setupList() {
        handler = new Handler();
        commentAdapter = new FeedActionAdapter(this, feedActions, this, this);
        commentList.setAdapter(commentAdapter);
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row, counting header and footer, is on screen. For example,
                // 12 comments plus header and footer make 14 rows; with firstVisibleItem 9 and 5
                // rows visible, 9 + 5 = 14 triggers a load.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // An empty list does not trigger paging, so the first page is never requested
                    // twice by scrolling before it arrives.
                    if (!isLoadingComments && !feedActions.isEmpty() && !noMoreComments) {
                        AppLogger.info(TAG, "needToLoad");
                        // Set before calling loadMore so later scroll callbacks in the same fling
                        // send no more requests. fetchComments clears it when the request
                        // completes, fails or cannot be sent.
                        isLoadingComments = true;
                        loadMore();
                    }
                }
            }
        });

        descText.setText(feedModel.getFeedContent().getItemName());
        // An isLike value of 1 selects the pressed heart; any other value shows the outline.
        if (feedModel.getIsLike() == 1) {
            likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border_press);
        } else {
            likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border);
        }
        likeButton.setVisibility(View.VISIBLE);
        // send

        sendLayout.setVisibility(View.GONE);

        // An empty offset means a first-page load, which replaces the list in showComments instead
        // of appending.
        fetchComments(feedId, "");
    }

    /**
     * Shows the footer spinner and asks for the page after lastRowId(). When paging has ended it
     * only hides the footer.
     */
    private void loadMore() {
        if (!noMoreComments) {
            AppLogger.info(TAG, "loaddata onLoadMore " + lastRowId());
            this.loadMoreLayout.setVisibility(View.VISIBLE);
            fetchComments(feedId, lastRowId());
        } else {
            AppLogger.info(TAG, "loaddata onLoadMore nomorefeed");
            this.loadMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The loop returns on its first pass, at index size - 1, so the result is the row id of the
     * last comment in the list. An empty or null list gives "", which fetchComments treats as a
     * first-page request.
     */
    private String lastRowId() {
        if (feedActions != null && !feedActions.isEmpty()) {
            for (int i = feedActions.size() - 1; i >= 0; i--) {
                FeedAction page = feedActions.get(i);
                return page.getStringRowId();
            }
        }
        return "";
    }

    /**
     * Set by setLikeState and addComment. onBackPressed reads it to decide whether the feed list
     * must be told to refresh.
     */
    private boolean hasChanges = false;

    /**
     * Updates the UI at once by flipping the like state through setLikeState, then reports the
     * action with logApp. Only a JSON reply with code 200 keeps the new state. A missing or other
     * code, an unparsable body or a network error restores the old state and shows an error toast.
     */
    private void likeOrUnlike() {
        if(feedModel==null){
            return;
        }
        if (!NetworkHelper.isConnectivityAvailable(this)) {
            showToast(R.string.no_connectivity_check_again);
            return;
        }
        // Captured before the flip so the callbacks below can tell which action was sent and which
        // state to restore.
        final boolean wasLiked = feedModel.getIsLike() == 1;
        FeedModelOnMedia.ActionLogApp action = wasLiked ?
                FeedModelOnMedia.ActionLogApp.UNLIKE : FeedModelOnMedia.ActionLogApp.LIKE;
        setLikeState(feedModel,!wasLiked);
        feedService.logApp(feedModel.getFeedContent().getUrl(), "", action,
                "", feedModel.getStringRowId(), "", new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (wasLiked) {
                            AppLogger.info(TAG, "actionUNLike: onresponse: " + response);
                        } else {
                            AppLogger.info(TAG, "actionLike: onresponse: " + response);
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.has("code")) {
                                if (object.getInt("code") == 200) {
                                    // Success returns here, skipping the error toast below.
                                    return;
                                } else {
                                    setLikeState(feedModel, wasLiked);
                                }
                            } else {
                                setLikeState(feedModel, wasLiked);
                            }
                            // Reached only after one of the revert branches above.
                            showToast(R.string.e601_error_but_undefined);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            setLikeState(feedModel, wasLiked);
                            showToast(R.string.e601_error_but_undefined);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setLikeState(feedModel,wasLiked);
                        showToast(R.string.e601_error_but_undefined);
                    }
                });
        trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_like);
    }

    /**
     * Sets isLike, the heart icon and the like count in one step. For example, a count of 5
     * becomes 6 on like, and a failed request turns it back to 5. hasChanges is set on reverts
     * too.
     */
    private void setLikeState(FeedModelOnMedia feedModel, boolean like){
        int delta;
        if (like) {
            feedModel.setIsLike(1);
            likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border_press);
            delta = 1;
        } else {
            delta = -1;
            feedModel.setIsLike(0);
            likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border);
        }
        long oldLike = feedModel.getFeedContent().getCountLike();
        feedModel.getFeedContent().setCountLike(oldLike + delta);
        hasChanges = true;
    }

    /**
     * Text that is empty or only whitespace is ignored, and sending needs connectivity. Tags are
     * built from the token view's selected users and turned into mention JSON, the raw text is
     * taken from the tagged text, and the input is cleared. The comment is then added locally
     * before logApp is sent. A server failure only shows a toast; the local comment stays in the
     * list.
     */
    private void sendComment() {
        String content = inputText.getText().toString();
        if (content.length() != 0) {
            if (TextUtils.isEmpty(content.trim())) {
                return;
            }
            if (!NetworkHelper.isConnectivityAvailable(this)) {
                showToast(R.string.no_connectivity_check_again);
                return;
            }
            noCommentText.setVisibility(View.GONE);
            AppLogger.info(TAG, "send text: " + inputText.getText().toString());
            // Tags must be read before clearText below, because clearing the input drops the
            // selected users.
            ArrayList<TagOnMedia> tags = feedBusiness.buildTags(inputText
                    .getUserInfo());
            mentionText = feedBusiness.tagsToJson(tags);
            // string with tag name
            String realContent = ClipboardHelper.getRawText(inputText.getTextTag());
            inputText.clearText();
            AppLogger.info(TAG, "text after getRaw: " + realContent);
            addComment(realContent, tags);
            feedService.logApp(feedModel.getFeedContent().getUrl(), "",
                    FeedModelOnMedia.ActionLogApp.COMMENT, realContent, feedModel.getStringRowId(), mentionText,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            AppLogger.info(TAG, "actionComment: onresponse: " + response);

                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.has("code")) {
                                    if (object.getInt("code") == 200) {
                                        return;
                                    }
                                }
                                showToast(R.string.e601_error_but_undefined);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showToast(R.string.e601_error_but_undefined);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppLogger.info(TAG, "Response error" +error.getMessage());
                            showToast(R.string.e601_error_but_undefined);
                        }
                    });
            trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_comment);
        }
    }

    /**
     * Builds the comment from the user's own msisdn, the content, and the current time for both
     * timestamps, attaching tags only when there are any. It is inserted at index 0, and the
     * feed's comment count goes up by one.
     */
    private void addComment(String content, ArrayList<TagOnMedia> tags) {
        String userNumber = appController3.getAccountManager().getMsisdn();
        FeedAction _item = new FeedAction(userNumber, content, System.currentTimeMillis(), System.currentTimeMillis());
        if (!tags.isEmpty()) {
            _item.setListTag(tags);
        }
        feedActions.add(0, _item);
        long oldCommentar = feedModel.getFeedContent().getCountComment();
        feedModel.getFeedContent().setCountComment(oldCommentar + 1);
        commentAdapter.notifyDataSetChanged();
        // The scroll is posted so it runs after the list has laid out the changed data. Scrolling
        // to position 0 brings the header and the new first comment into view.
        commentList.post(new Runnable() {
            @Override
            public void run() {
                // Scroll to the new comment at the top
                if (DeviceUtils.supportsSmoothScrollFromTop()) {
                    commentList.smoothScrollToPositionFromTop(0, 0);
                } else {
                    commentList.smoothScrollToPosition(0, 0);
                }
            }
        });
        hasChanges = true;
    }

    /**
     * Always hides the footer first. A page with fewer than 10 items ends paging: for example, 7
     * comments set noMoreComments, while 10 allow another request, which, if empty, ends paging.
     * Tag names are resolved before the rows are shown.
     */
    private void showComments(ArrayList<FeedAction> comments, String offset) {
        loadMoreLayout.setVisibility(View.GONE);
        if (comments != null && !comments.isEmpty()) {
            noMoreComments = (comments.size()<10);
            ArrayList<FeedAction> ret = feedBusiness.resolveTagNames(comments);
            // An empty offset replaces the list with the resolved page; any other offset appends
            // the page after the rows already loaded.
            if (TextUtils.isEmpty(offset)) {
                feedActions = ret;
            } else {
                feedActions.addAll(ret);
            }
            commentAdapter.setItems(feedActions);
            commentAdapter.notifyDataSetChanged();
            AppLogger.info(TAG, "load data done: " + feedActions.size());
        } else {
            // A null or empty page ends paging and leaves the rows already shown untouched.
            AppLogger.info(TAG, "nomore feed");
            //set no more data
            noMoreComments = true;
        }
    }




    /**
     * Without connectivity, it shows a toast, hides the footer and clears the loading flag, so
     * paging can be tried again. Otherwise it requests one page through a new OnMediaApi. Only a
     * 200 code changes the list, and both callbacks clear the loading flag.
     */
    private void fetchComments(String feedId, final String offset) {
        if (!NetworkHelper.isConnectivityAvailable(this)) {
            showToast(R.string.no_connectivity_check_again);
            this.loadMoreLayout.setVisibility(View.GONE);
            isLoadingComments = false;
            return;
        }
        isLoadingComments = true;
        OnMediaApi feedService2 = new OnMediaApi(appController3);
        feedService2.getListComment(feedId, offset, new Response.Listener<RestAllFeedAction>() {

            @Override
            public void onResponse(RestAllFeedAction object) {
                isLoadingComments = false;
                AppLogger.info(TAG, "list cmt code: " + object.getCode());
                if (object.getCode() == 200) {
                    showComments(object.getData(), offset);

                    // On the first page only, the no-comment text follows the feed's stored
                    // comment count, not the size of the returned page.
                    if(TextUtils.isEmpty(offset)){
                        if(feedModel.getFeedContent().getCountComment()!=0){
                            noCommentText.setVisibility(View.GONE);
                        }else{
                            noCommentText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoadingComments = false;
                loadMoreLayout.setVisibility(View.GONE);
                AppLogger.info(TAG, "error");
            }
        });
    }

    /**
     * Runs on every onResume, because onPause stops playback. It sets the URI, shows the spinner
     * and starts the view, then registers the player listeners and the listener for both seek
     * bars. Any exception is only printed.
     */
    private void startVideo() {
        try {
            AppLogger.warn(TAG, "Video : " + videoUrl);
            Uri _video = Uri.parse(videoUrl);

            videoView.setVideoURI(_video);
            progressBar.setVisibility(View.VISIBLE);
            videoView.requestFocus();
            videoView.start();
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            seekBar.setOnSeekBarChangeListener(this);
            fakeSeekBar.setOnSeekBarChangeListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires every click and text listener: both play/pause buttons, both back buttons, both
     * full-screen switches, send, both share menus, like, the input watcher and the comment
     * long-click.
     */
    private void openInviteFriend() {
        fullButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!videoPrepared)
                    return;
                // Pausing lets the polling runnable stop by itself. Resuming must restart it
                // through onInviteClicked2, because the runnable reschedules only while playing.
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    updatePlayPauseIcon(false);
                } else {
                    videoView.start();
                    updatePlayPauseIcon(true);
                    onInviteClicked2();
                }
            }
        });

        // Same play/pause logic for the overlay button, so both buttons behave the same in either
        // layout.
        fakeFullButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!videoPrepared)
                    return;
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    updatePlayPauseIcon(false);
                } else {
                    videoView.start();
                    updatePlayPauseIcon(true);
                    onInviteClicked2();
                }
            }
        });

        // Both back buttons go through onBackPressed, so in full-screen they first return to the
        // small layout.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        fakeBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });
        sendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });


        fakeSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });

        // The normal and overlay "more" buttons show the same share menu, each anchored to the
        // video layout that is visible.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (DialogHelper.getInstance(appController3)).showPopupMenu(layoutVideo, tagListener, menuItems);
                trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share);
            }
        });

        fakeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                (DialogHelper.getInstance(appController3)).showPopupMenu(layoutFakeVideo, tagListener, menuItems);
                trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share);
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeOrUnlike();
            }
        });
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLogger.info(TAG, "link: " + s.toString());
                final String link = s.toString();
                // The first character typed while the like button is visible swaps it for send.
                // Later edits do nothing until the text is empty again, which restores the like
                // button.
                if (!link.isEmpty() && likeButton.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            likeButton.setVisibility(View.GONE);
                            sendLayout.setVisibility(View.VISIBLE);
                        }
                    });

                } else if (link.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendLayout.setVisibility(View.GONE);
                            likeButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        //comment click
        commentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Removes the header offset: with one header, position 3 maps to index 2. The
                // header itself gives -1, and the footer gives an index past the end; both return
                // false so the long-click is not consumed.
                int index = position - commentList.getHeaderViewsCount();
                if (index < 0 || index >= feedActions.size()) {
                    return false;
                }
                FeedAction item = feedActions.get(index);
                if (item != null) {
                    showCommentMenu(item);
                }
                return true;
            }
        });
    }

    /**
     * Copy text (id 227) is always offered. Reply (id 228) is offered only when the comment has an
     * author whose msisdn differs from the user's own. onItemClick2 handles both ids.
     */
    private void showCommentMenu(final FeedAction item) {
        ArrayList<MenuItem> menus = new ArrayList<>();
        menus.add(new MenuItem(this, resources.getString(R.string.onmedia_copy_text), -1, item, 227));
        if(item.getUserInfo()!=null&&(!item.getUserInfo().getMsisdn().equals(myMsisdn))) {
            menus.add(new MenuItem(this, "Reply", -1, item, 228));
        }
        if (!menus.isEmpty()) {
            DialogHelper.getInstance(VideoPlayerActivity.this).showMenuDialog(getSupportFragmentManager(), null, menus, this);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Called for either bar, since both share this listener. Polling stops, the chosen percentage
     * is turned into milliseconds with getPercentValue, the video seeks there, and polling starts
     * again.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressRunnable);
        if (videoView != null) {
            int length = videoView.getDuration();
            int val = TextFormatUtils.getPercentValue(seekBar.getProgress(), length);
            videoView.seekTo(val);
            onInviteClicked2();
        }
    }

    /**
     * Removing before posting ensures only one polling chain runs. Without it, two calls in a row
     * would refresh twice every 200 ms.
     */
    public void onInviteClicked2() {
        handler.removeCallbacks(progressRunnable);
        if (videoView != null) {
            handler.postDelayed(progressRunnable, 200);
        }
    }

    /**
     * Only drags by the user update the normal time label, so the label follows the thumb during a
     * drag. For example, a 120000 ms video at progress 25 shows 120000 * 25 / 100 = 30000 ms.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        if (fromUser) {
            int length = videoView.getDuration();
            int val = length * progress / 100;

            currentTimeText.setText(TextFormatUtils.formatDuration(val));
            totalTimeText.setText(durationText);
        }
    }

    /**
     * The button returns to the play icon. The polling runnable ends by itself because isPlaying
     * is now false.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        updatePlayPauseIcon(false);
    }

    /**
     * Marks the player ready and starts it. The total duration is formatted once with
     * TimeFormatter, and both current-time labels are reset to zero. Polling starts and the
     * spinner is hidden.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLogger.warn(TAG, "onPrepared: ");
        videoPrepared = true;
        mp.start();
        durationText = TimeFormatter.formatDuration(videoView.getDuration());
        updatePlayPauseIcon(true);
        currentTimeText.setText("00:00" + " ");
        fakeCurrentTimeText.setText("00:00");
        totalTimeText.setText(durationText);
        fakeTotalTimeText.setText(durationText);        // in ra thoi gian trong 1 video
        onInviteClicked2();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Opens the video again through startVideo each time, because onPause stops playback. The
     * adapter is refreshed so rows redraw after returning. waitingForUser is re-armed for one tag
     * click.
     */
    @Override
    public void onResume() {
        super.onResume();
        waitingForUser = true;
        startVideo();
        if (commentAdapter != null && commentAdapter.getCount() != 0) {
            commentAdapter.notifyDataSetChanged();
            AppLogger.info(TAG, "notify when resume");
        }
    }

    /**
     * stopPlayback releases the player, so a resumed activity starts the stream again. The polling
     * chain and the overlay hide timer are also stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        handler.removeCallbacks(progressRunnable);
        if (hideTimer != null) {
            hideTimer.cancel();
        }
    }


    /**
     * Keeps the normal and overlay play/pause buttons showing the same icon.
     */
    private void updatePlayPauseIcon(boolean playing) {
        fullButton.setBackgroundResource(playing ? R.drawable.ic_om_video_pause
                : R.drawable.ic_om_video_play);
        fakeFullButton.setBackgroundResource(playing ? R.drawable.ic_om_video_pause
                : R.drawable.ic_om_video_play);
    }

    /**
     * One specific what/extra pair gets the load-failure dialog; every other error is logged and
     * gets the unsupported dialog. Returning true in both cases marks the error as handled, so the
     * VideoView's own error handling and completion callback are skipped.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if ((what == -38) && (extra == 0)) {
            showLoadFailDialog();
            return true;
        } else {
            AppLogger.info(TAG, "onError" + what + "/" + extra);
            showUnsupportedDialog();
        }
        return true;
    }

    /**
     * Shows a message with a single Ok button that closes the activity.
     */
    private void showLoadFailDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                this);

        builder.setMessage("" + getString(R.string.video_load_fail_support));
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        finish();

                    }
                });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();

    }

    /**
     * Same as showLoadFailDialog, but with the unsupported-video message.
     */
    private void showUnsupportedDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                this);

        builder.setMessage("" + getString(R.string.video_load_fail_support2));
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        finish();
                    }
                });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.show();
    }

    /**
     * In full-screen, back only returns to the small layout. Otherwise the feed list is notified
     * if a like or comment changed anything, and the activity closes normally.
     */
    @Override
    public void onBackPressed() {
        if (isFullScreen) {
            toggleFullScreen();
        } else {
            if (hasChanges) {
                AppLogger.info(TAG, "notify list feed");
                feedBusiness.showNotify(true, false);
            }
            super.onBackPressed();
        }
    }

    /**
     * Creates the timer on first use and cancels a running countdown, so each call gives a full
     * three seconds from the latest tap.
     */
    private void restartHideTimer() {
        if (hideTimer == null) {
            initCountDownHideBar();
        } else if (hideTimerRunning) {
            hideTimer.cancel();
            AppLogger.info(TAG, "cdHide.cancel");

        }
        hideTimer.start();
        hideTimerRunning=true;
        AppLogger.info(TAG, "cdHide.start");
    }

    private void initCountDownHideBar() {
        AppLogger.info(TAG, "initCountDownHideBar");
        // One interval equal to the whole duration, so onTick adds nothing and onFinish hides both
        // overlay bars after 3000 ms.
        hideTimer = new CountDownTimer(3000L, 3000L) {
            @Override
            public void onFinish() {
                // Time is over
                AppLogger.info(TAG, "onFinish");
                hideTimerRunning = false;
                fakeFullScreenBar.setVisibility(View.GONE);
                fakeTopBar.setVisibility(View.GONE);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
    }


    /**
     * Read by applyOrientation, onBackPressed, onTouchEvent and toggleFullScreen; changed only in
     * enterFullScreen and toSmallScreen.
     */
    private boolean isFullScreen = false;

    /**
     * Calls updateScreenState(false) for every result. For request code 1027 with RESULT_OK and
     * data, EDIT_SUCCESS calls showNotify(true, false); any other result calls showNotify(true,
     * true).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.warn(TAG, "requestCode: "+requestCode + " resultCode: "+resultCode);
        updateScreenState(false);
        super.onActivityResult(requestCode, resultCode, data);
        // cap nhat dang moi
        if (resultCode == Activity.RESULT_OK && data != null &&
                requestCode == 1027) {
            boolean isEdit = data.getBooleanExtra("EDIT_SUCCESS", false);
            boolean isPost = data.getBooleanExtra("POST_SUCCESS", false);
            if(isEdit){
                feedBusiness.showNotify(true, false);//edit feed
            }else {
                feedBusiness.showNotify(true, true);//post
            }
        }
        }

    /**
     * Only in full-screen, and only on ACTION_UP inside the middle band. For example, with a
     * height of 1920, p10 is 192 and p90 is 1728: a release at y = 100 is ignored, and one at y =
     * 900 shows the overlay and restarts the hide timer. Other touches return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
            if (isFullScreen) {
                double _p10 = screenHeight * 0.1;
                int p10 = (int) _p10;
                double _p90 = screenHeight * 0.9;
                int p90 = (int) _p90;
                AppLogger.info(TAG, "devuser----> touch " + p10 + "/ " + p90);
                if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                    if (!(event.getY() < p10 || event.getY() > p90)) {
                        AppLogger.info(TAG, "SHow or show");
                        if (fakeFullScreenBar.getVisibility() == View.GONE) {
                            fakeFullScreenBar.setVisibility(View.VISIBLE);
                            fakeTopBar.setVisibility(View.VISIBLE);
                        }
                        restartHideTimer();
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Swaps the window flags for full-screen and sets isFullScreen before applyOrientation, which
     * reads it. The video is sized to the display metrics with zero margins, and the parent is
     * asked to lay out again. The overlay is shown and the hide timer starts.
     */
    private void enterFullScreen() {
        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        isFullScreen = true;
        applyOrientation();

        switchButton.setImageResource(R.drawable.ic_om_video_smallscreen);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) videoView
                .getLayoutParams();
        p.width = width;
        p.height = height;
        p.leftMargin = 0;
        p.topMargin = 0;
        p.bottomMargin = 0;
        p.rightMargin = 0;
        AppLogger.info(TAG, "VideoPlayerActivity.fullScreen() p " + width + "/ " + height);

        videoView.setLayoutParams(p);
        videoView.getParent().requestLayout();

        setFullScreenLayout(true);
        restartHideTimer();

    }

    /**
     * Clears isFullScreen before applyOrientation so portrait is requested. The video takes the
     * display width and 200 dp of height: at density 2.0, that is 400 px. The hide timer is
     * cancelled so it cannot hide bars after the overlay is gone.
     */
    private void toSmallScreen() {
        isFullScreen = false;
        applyOrientation();
        switchButton.setImageResource(R.drawable.ic_om_video_fullscreen);

        this.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = 200;
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) videoView
                .getLayoutParams();
        p.width = width;
        p.height = (int) (height * dm.density);

        AppLogger.info(TAG, "VideoPlayerActivity.smallScreen() p " + width + "/ " + dm.heightPixels);

        videoView.setLayoutParams(p);
        videoView.getParent().requestLayout();

        setFullScreenLayout(false);
        if (hideTimer != null) {
            hideTimer.cancel();
        }

    }

    /**
     * Full-screen hides the comments and normal bars and shows the overlay bars with the feed
     * title; small mode reverses each of these.
     */
    private void setFullScreenLayout(boolean isFull){
        if(isFull){
            commentLayout.setVisibility(View.GONE);
            fakeFullScreenBar.setVisibility(View.VISIBLE);
            fakeTopBar.setVisibility(View.VISIBLE);

            fakeDescText.setText(feedModel.getFeedContent().getItemName());

            bottomBar.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
        }else {
            commentLayout.setVisibility(View.VISIBLE);

            fakeFullScreenBar.setVisibility(View.GONE);
            fakeTopBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Locks the orientation to match isFullScreen, so the device stays landscape in full-screen
     * and portrait otherwise.
     */
    private void applyOrientation(){
        setRequestedOrientation(isFullScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void toggleFullScreen() {
        if (!isFullScreen) {
            enterFullScreen();
        } else {
            toSmallScreen();
        }
    }

    /**
     * Each entry carries the feed as its entity. The ids 192, 193 and 102 are matched in
     * onItemClick2.
     */
    private void buildMediaMenu(FeedModelOnMedia feed) {
        MenuItem shareNow = new MenuItem(this,
                resources.getString(R.string.onmedia_share_now), -1, feed, 192);
        MenuItem writeStatus = new MenuItem(this,
                resources.getString(R.string.onmedia_write_status), -1, feed, 193);
        MenuItem copyLink = new MenuItem(this,
                resources.getString(R.string.web_pop_copylink), -1, feed, 102);
        menuItems.add(shareNow);
        menuItems.add(writeStatus);
        menuItems.add(copyLink);
    }

    /**
     * Title label on the overlay top bar, filled by setFullScreenLayout.
     */
    private TextView fakeDescText;

    /**
     * Handles both the share menu and the comment menu. Copy link, share now, write status and
     * copy text record an analytics event afterwards; Reply and unknown ids return before
     * tracking.
     */
    @Override
    public void onItemClick2(View view, Object entity, int menuId) {
        int label;
        switch (menuId) {
            case 102:
                FeedModelOnMedia item = (FeedModelOnMedia) entity;
                ClipboardHelper.copyToClipboard(VideoPlayerActivity.this, item.getFeedContent().getUrl());
                showToast(R.string.copy_to_clipboard);
                label = R.string.ga_onmedia_label_opt_copy;
                break;
            case 192:
                item = (FeedModelOnMedia) entity;
                shareNow(item);
                label = R.string.ga_onmedia_label_click_share_now;
                break;
            case 193:
                item = (FeedModelOnMedia) entity;
                shareMedia(item);
                label = R.string.ga_onmedia_label_click_write_status;
                break;
            case 227:
                FeedAction comment = (FeedAction) entity;
                // The stored comment and its tag list go through replaceTagNames before copying,
                // so the clipboard gets the display text.
                String cmt = feedBusiness.replaceTagNames(comment.getComment(), comment.getListTag());
                ClipboardHelper.copyToClipboard(VideoPlayerActivity.this, cmt);
                showToast(R.string.copy_to_clipboard);
                label = R.string.ga_onmedia_label_opt_copy_text;
                break;
            case 228:
                comment = (FeedAction) entity;
                selectUserForReply(comment);
                return;
            default:
                return;
        }
        trackEventByIds(gaCategory, gaAction, label);
    }

    /**
     * Handles a tag click inside a comment. It builds a minimal UserInfo (user type 0, state 1)
     * from the tag's msisdn and name for userHandler, and is accepted only once per resume.
     */
    @Override
    public void OnClickUser(String msisdn, String name) {
        if (waitingForUser) {
            waitingForUser = false;
            AppLogger.info(TAG, "msisdn: " + msisdn);
            UserInfo userInfo = new UserInfo();
            userInfo.setMsisdn(msisdn);
            userInfo.setName(name);
            userInfo.setUser_type(0);
            userInfo.setStateMocha(1);
            userHandler.handleClickUser(userInfo);
        }
    }

    /**
     * Handles an avatar click on a comment row. The event is tracked even when userInfo is null.
     */
    @Override
    public void onUser(final UserInfo userInfo) {
        if(userInfo!=null) {
            userHandler.handleClickUser(userInfo);
        }
        trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_avatar);
    }

    /**
     * Row actions from the adapter open the same menu as a long-click.
     */
    @Override
    public void onAction(FeedAction action) {
        if (action != null) {
            showCommentMenu(action);
        }
    }

    /**
     * Finds a contact for the comment's author. If none is found, a temporary contact is built
     * with the name copied into name, full name and nickname. The input is cleared first so the
     * reply starts with only this author's tag.
     */
    private void selectUserForReply(final FeedAction item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserInfo user = item.getUserInfo();
                ContactModel contact = contactBusiness.
                        getPhoneNumberByKey(user.getMsisdn());
                if (contact == null) {
                    contact = new ContactModel();
                    contact.setMsisdn(user.getMsisdn());
                    contact.setName(user.getName());
                    contact.setFullName(user.getName());
                    contact.setNickName(user.getName());
                }
                inputText.clearText();
                inputText.setSelectedObject(contact);
                inputText.addContactTag(contact);
            }
        });
    }

    /**
     * Opens the write-status share dialog. A successful share puts the new feed at the top of the
     * feed and temp lists and appends it to the post list.
     */
    private void shareMedia(final FeedModelOnMedia item) {
        (DialogHelper.getInstance(appController3)).showShareDialog(this, item.getFeedContent(), "", item.getStringRowId(), false, new OnMediaShareDialog.OnMediaShareListener() {
            @Override
            public void onShared(FeedModelOnMedia newFeed) {
                feedBusiness.getFeedList().add(0, newFeed);
                feedBusiness.getFeedListPost().add(newFeed);
                feedBusiness.getTempFeeds().add(0, newFeed);
                showToast(R.string.onmedia_share_success);
            }
        });

    }


    /**
     * An already shared feed only shows a toast, and offline sharing is refused. The feed content
     * is serialized with Gson and sent as the share content. On success the feed list gets a
     * shared entry at the top, and the post list gets it too.
     */
    private void shareNow(final FeedModelOnMedia feed) {
        if (feed.getIsShare() == 1) {
            showToast(R.string.onmedia_already_shared);
            return;
        }
        if (!NetworkHelper.isConnectivityAvailable(this)) {
            showToast(R.string.no_connectivity_check_again);
            return;
        }
        final String message = "";
        final String content = new Gson().toJson(feed.getFeedContent());
        final String url = feed.getFeedContent().getUrl();
        feedService.logApp(url, content,
                FeedModelOnMedia.ActionLogApp.SHARE, message, feed.getStringRowId(), "",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        AppLogger.info(TAG, "handleShareNow: onresponse: " + response);

                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.has("code")) {
                                if (object.getInt("code") == 200) {
                                    showToast(R.string.onmedia_share_success);
                                    FeedModelOnMedia f = new FeedModelOnMedia();
                                    // An existing feed with the same URL is removed and reused, so
                                    // it moves to the top instead of appearing twice. Otherwise a
                                    // new entry copies the content with isLike 0.
                                    FeedModelOnMedia old = feedBusiness.findFeedByUrl(url);
                                    if(old!=null){
                                        feedBusiness.getFeedList().remove(old);
                                        f = old;
                                    }else {
                                        f.setFeedContent(feedModel.getFeedContent());
                                        f.setIsLike(0);
                                    }
                                    f.setIsShare(1);
                                    // For example, a share count of 4 becomes 5 on the entry
                                    // placed in the list.
                                    long old2 = f.getFeedContent().getCountShare();
                                    f.getFeedContent().setCountShare(old2 + 1);
                                    f.setUserStatus("");
                                    f.setUserInfo(new UserInfo(appController3.getAccountManager().getMsisdn(), appController3.getAccountManager().getUserName()));
                                    f.setTimeStamp(System.currentTimeMillis());
                                    f.setTimeServer(System.currentTimeMillis());
                                    f.setActionType(FeedModelOnMedia.ActionLogApp.SHARE);
                                    feedBusiness.getFeedList().add(0, f);
                                    feedBusiness.showNotify(true, true);
                                    feedBusiness.getFeedListPost().add(f);
                                    return;
                                }
                            }
                            showToast(R.string.e601_error_but_undefined);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(R.string.e601_error_but_undefined);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showToast(R.string.e601_error_but_undefined);
                    }
                });
    }

    /**
     * Closes any dialog opened through DialogHelper once the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        AppLogger.warn(TAG, "onStop: ");
        super.onStop();
        DialogHelper.getInstance(this).dismissDialogs();
    }

    @Override
    protected void onDestroy() {
        AppLogger.warn(TAG, "onDestroy: ");
        super.onDestroy();

    }

    /**
     * Runs only for configuration changes the activity handles itself. Open dialogs are closed
     * before the change is passed on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DialogHelper.getInstance(this).dismissDialogs();
        super.onConfigurationChanged(newConfig);
    }

}
