/*
 * Shows a music player screen for one media feed item, with a paged, taggable comment thread under
 * it. onAttach gets the app managers, the shared MediaPlayer and saved repeat and shuffle
 * settings, and registers as a MusicPlayer listener until onDetach. onCreateView picks the feed
 * model, builds the toolbar, views and listeners in that order, then requests the first page of
 * comments. Player callbacks update the play button, spinner, seek bar and time labels, mostly
 * through runOnUiThread. A new comment is added to the local list and count first, then sent to
 * the server. isSavingState and pendingBack hold back navigation until the fragment resumes.
 */
package com.jalrolix.mocha.onmedia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.adapter.FeedActionAdapter;
import com.jalrolix.mocha.adapter.MusicPlayerAdapter;
import com.jalrolix.mocha.adapter.UserTokenAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedAction;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedAction;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.OnMediaActionHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.UserActionListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.music.MusicPlayer;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.HeaderListView;
import com.jalrolix.mocha.ui.tokenautocomplete.TagsCompletionView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from its seek bar, the playlist rows, the shared music player, comment tags,
 * the options dialog and comment rows, and routes each to the matching UI or network step below.
 */
public class OnMediaPlayerFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        MusicPlayerAdapter.OnRowClickListener, MusicPlayer.PlayerListener, TagOnMedia.OnClickTag,
        ClickHandler.ClickCallback, UserActionListener {
    public String logTag = this.getClass().getSimpleName();
    private OnMediaActivityNew activity;
    private MediaPlayer mediaPlayer;
    private Resources resources;
    private ApplicationController app;
    private StrangerMusicManager mediaManager;
    private MusicPlayerAdapter songListAdapter;
    private ArrayList<MediaModel> mediaList;
    private int pageCount = 0;
    private int currentProgress = 0;
    private int lastPosition = 0;
    /**
     * repeatMode and shuffleMode are read from shared preferences in onAttach and default to 0
     * when the keys are absent.
     */
    private int repeatMode = 0;
    private int shuffleMode = 0;
    private HeaderListView mediaListView;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, progress callbacks
     * leave the seek bar and time labels alone so the drag is not overwritten.
     */
    private boolean isSeeking = false;
    /**
     * False when the item type is "song", true otherwise; it decides whether the playlist panel is
     * shown and whether the no-comment header (and so noCommentText) exists at all.
     */
    private boolean showMediaList = false;

    /**
     * Set when a page comes back empty, which stops scroll-triggered paging; reset when a page has
     * rows.
     */
    private boolean noMoreData = false;
    /**
     * Keeps the scroll listener from starting a second request while one is in flight; both
     * response callbacks clear it.
     */
    private boolean isLoading = false;
    /**
     * Comment rows in display order; the row id of the last element is the paging cursor sent for
     * the next page.
     */
    private ArrayList<FeedAction> feedActions = new ArrayList<>();
    private OnMediaApi feedRestService;
    private String dataKey = null;
    private String myMsisdn;
    /**
     * True from onSaveInstanceState until onResume; while set, back navigation is deferred and
     * onStop skips its notify call.
     */
    private boolean isSavingState = false;
    private String tagString = "";
    /**
     * Set on resume and cleared by the first user click, so repeated taps before the profile opens
     * trigger only one profile.
     */
    private boolean canClickUser = false;
    /**
     * Records that the player closed while state was saved, so onResume can perform the back
     * navigation then.
     */
    private boolean pendingBack = false;
    // action bar
    private View backButton;
    private TextView titleView;
    // play video
    private ImageView playButton;
    private TextView timeView;
    private TextView durationView;
    private TextView likeCountView;
    private TextView noCommentText;
    private ProgressBar loadingProgress;
    private RelativeLayout loadMoreLayout;
    private SeekBar bufferSeekBar;
    private ImageView turnOffButton;
    private FeedManager feedManager;
    private OnMediaActionHelper profileHandler;
    private LinearLayout mediaListLayout;
    private View noCommentView;

    /**
     * gaCategory and gaAction hold string resource ids used as the category and action of every
     * tracking event sent here.
     */
    private int gaCategory;
    private int gaAction;
    //comment view
    private View sendButton;
    private TagsCompletionView commentInput;
    private UserTokenAdapter tagAdapter;
    private ListView commentListView;
    private FeedActionAdapter feedAdapter;
    private FeedModelOnMedia feedModel;
    /**
     * A value of 1 routes new comments into the feed manager's temp feeds; any other value only
     * bumps the count on feedModel.
     */
    private int feedType;
    private ContactManager contactBusiness;
    private SharedPreferences prefs;

    /**
     * Packs the arguments under "data", "feeds_data" and "feed_type", the keys onCreateView reads
     * back.
     */
    public static OnMediaPlayerFragment newInstance(String data, FeedModelOnMedia feed, int feedType) {
        OnMediaPlayerFragment fragment = new OnMediaPlayerFragment();
        Bundle args = new Bundle();
        args.putString("data", data);
        args.putSerializable("feeds_data", feed);
        args.putInt("feed_type", feedType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run after initViews, because it uses commentListView, bufferSeekBar and playButton
     * found there.
     */
    private void initListeners() {
        feedAdapter = new FeedActionAdapter(activity, feedActions,
                this, this);
        commentListView.setAdapter(feedAdapter);
        commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Fires when the last visible row is the last row, footer included. For example,
                // first 0 plus 10 visible with 10 total triggers it. The empty-list check keeps it
                // from firing before the first page arrives.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading
                        && !feedActions.isEmpty() && !noMoreData) {
                    AppLogger.info(logTag, "needToLoad");
                    // Set here, before loadMore, so the scroll frames that follow do nothing until
                    // a response clears it.
                    isLoading = true;
                    loadMore();
                }
            }
        });
        bufferSeekBar.setOnSeekBarChangeListener(this);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only asks the connection manager to toggle; the button icon changes later
                // through the player callbacks.
                app.getConnectionManager().toggleMusic2();
            }
        });

        commentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list position counts header rows, so they are subtracted. With the one
                // no-comment header, position 3 maps to comment index 2.
                int index = position - commentListView.getHeaderViewsCount();
                // header and footer rows carry no comment
                if (index < 0 || index >= feedActions.size()) {
                    return true;
                }
                final FeedAction feedAction = feedActions.get(index);
                if (feedAction != null) {
                    showCommentMenu(feedAction);
                }
                return true;
            }
        });
    }

    private void setupToolbar(LayoutInflater inflater) {
        // Installed as the activity toolbar's custom view, so the buttons and title below are
        // looked up through the toolbar.
        View customActionBar = inflater.inflate(R.layout.ab_player_list, null);
        activity.setCustomViewToolBar(customActionBar);
        activity.getToolbar().setVisibility(View.VISIBLE);
        View v = activity.getToolbar();
        backButton = v.findViewById(R.id.ab_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        titleView = v.findViewById(R.id.ab_title);
        turnOffButton = v.findViewById(R.id.img_turnoff);
        turnOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the music before leaving, unlike the back button, which leaves playback
                // running.
                app.getConnectionManager().closeMusic();
                activity.onBackPressed();
            }
        });
        // Albums get the album label and ": " before the item name; every other type shows the
        // name alone.
        String docTitle = feedModel.getFeedContent().getItemType().equals("album")
                ? resources.getString(R.string.album) + ": " + feedModel.getFeedContent().getItemName() : feedModel.getFeedContent().getItemName();
        titleView.setText(docTitle);

    }

    /**
     * Resets repeat mode on the connection manager to 0 and syncs the play controls to the current
     * play state; it runs at the end of initViews because updatePlayerState needs the views found
     * there.
     */
    private void startPlayback(View view) {
        app.getConnectionManager().setRepeatMode(0);
        updatePlayerState(app.getConnectionManager().getPlayState());
        onPlayerReady();
    }

    private void onPlayerReady() {
    }


    /**
     * Expects feedModel to be set already, since updateCommentCount and startPlayback read it;
     * likeCountView and bufferSeekBar are found before the calls that use them.
     */
    private void initViews(View parenView, LayoutInflater inflater) {
        mediaListLayout = parenView.findViewById(R.id.layout_list_media);
        mediaListView = parenView.findViewById(R.id.list_media);
        if (!showMediaList) {
            mediaListLayout.setVisibility(View.GONE);
        }
        likeCountView = parenView.findViewById(R.id.tvw_media_player_count_like);
        commentListView = parenView.findViewById(R.id.list_comment);
        bufferSeekBar = parenView.findViewById(R.id.media_buffer);
        // The spinner footer sits below the comments and counts toward totalItemCount in the
        // scroll check; the load callbacks hide it again.
        View loadingFooter = inflater.inflate(R.layout.item_onmedia_loading_footer,
                null, true);
        loadMoreLayout = loadingFooter.findViewById(R.id.load_more_layout);
        commentListView.addFooterView(loadingFooter);

        updateCommentCount();
        commentInput = parenView.findViewById(R.id.person_chat_detail_input_text);
        // Offers the app's contact list as mention suggestions while typing a comment.
        tagAdapter = new UserTokenAdapter(app, app.getContactManager().getMochaList(), commentInput);
        commentInput.setAdapter(tagAdapter);
        sendButton = parenView.findViewById(R.id.person_chat_detail_send_reeng_text);
        TextView mTvwAvatar = parenView.findViewById(R.id.tvw_onmedia_avatar);
        CircleImageView mImgAvatar = parenView.findViewById(R.id.img_onmedia_avatar);
        final String myNumber = app.getAccountManager().getJidNumber();
        app.getAvatarManager().displayAvatar(mImgAvatar, mTvwAvatar, mTvwAvatar, app.getAccountManager().getCurrentAccount(), null);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        // The no-comment header exists only for songs, so every later use of noCommentText is
        // guarded by !showMediaList.
        if (!showMediaList) {
            noCommentView = inflater.inflate(R.layout.view_no_comment,
                    null, true);
            noCommentText = noCommentView.findViewById(R.id.layout_no_comment);
            noCommentText.setVisibility(View.GONE);
            commentListView.addHeaderView(noCommentView);
        }

        playButton = parenView.findViewById(R.id.img_play);
        timeView = parenView.findViewById(R.id.text_time_video);
        durationView = parenView.findViewById(R.id.text_duration);
        loadingProgress = parenView.findViewById(R.id.progress_loading_media);
        // Called last, once playButton, loadingProgress and the time views exist.
        startPlayback(parenView);

    }


    /**
     * Adds one to the comment count of every temp feed whose content url matches this item. For
     * example, two matches at 4 both become 5. It then puts a new COMMENT entry for the current
     * user at the front of the temp feeds. feedModel's own count changes here only if it is one of
     * those temp objects.
     */
    private void appendLocalComment(String commentTxt) {
        AppLogger.info(logTag, "addAllStatusOnProfile");
        String mUrl = feedModel.getFeedContent().getUrl();
        for (FeedModelOnMedia temp : feedManager.getTempFeeds()) {
            if (temp.getFeedContent().getUrl().equals(mUrl)) {
                long countCmt = temp.getFeedContent().getCountComment();
                temp.getFeedContent().setCountComment(countCmt + 1);
            }
        }

        FeedModelOnMedia feed = new FeedModelOnMedia();
        feed.setFeedContent(feedModel.getFeedContent());
        feed.setIsLike(feedModel.getIsLike());
        feed.setUserStatus(commentTxt);
        feed.setUserInfo(new UserInfo(app.getAccountManager().getMsisdn(),
                app.getAccountManager().getUserName()));
        feed.setTimeStamp(System.currentTimeMillis());
        feed.setTimeServer(System.currentTimeMillis());
        feed.setActionType(FeedModelOnMedia.ActionLogApp.COMMENT);
        feedManager.getTempFeeds().add(0, feed);
    }

    /**
     * An empty lastRowId asks for the first page, whose rows replace the list; otherwise the rows
     * are appended. With no connection it clears isLoading and hides the footer without asking.
     */
    private void loadComments(String dataKey, final String lastRowId) {
        if (NetworkHelper.isConnected(app)) {
            isLoading = true;
            feedRestService.getListComment(dataKey, lastRowId,
                    new Response.Listener<RestAllFeedAction>() {
                        @Override
                        public void onResponse(RestAllFeedAction restAllFeedAction) {
                            isLoading = false;
                            AppLogger.info(logTag, "list cmt code: " + restAllFeedAction.getCode());
                            // Any non-200 code leaves the list and the footer as they are, apart
                            // from clearing isLoading.
                            if (restAllFeedAction.getCode() == 200) {
                                onCommentsLoaded(restAllFeedAction.getData(), lastRowId);

                                // Only on the first page, and only when the header exists, the
                                // no-comment label follows the feed's stored comment count rather
                                // than the size of the returned page.
                                if(!showMediaList && TextUtils.isEmpty(lastRowId)){
                                    if (feedModel.getFeedContent().getCountComment() != 0) {
                                        noCommentText.setVisibility(View.GONE);
                                    } else {
                                        noCommentText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            isLoading = false;
                            loadMoreLayout.setVisibility(View.GONE);
                            AppLogger.info(logTag, "error");
                        }
                    });
        } else {
            isLoading = false;
            activity.showToast(R.string.no_connectivity_check_again);
            loadMoreLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Adds the comment locally before the server call in sendComment, so it shows at once. Tags
     * are attached only when there are some.
     */
    private void postComment(String commentTxt, ArrayList<TagOnMedia> listTag) {
        FeedAction comment = new FeedAction(myMsisdn, commentTxt, System.currentTimeMillis(), System.currentTimeMillis());
        if (!listTag.isEmpty()) {
            comment.setListTag(listTag);
        }
        feedActions.add(0, comment);
        long countCmt = feedModel.getFeedContent().getCountComment();
        if (feedType == 1) {
            appendLocalComment(commentTxt);
        } else {
            feedModel.getFeedContent().setCountComment(countCmt + 1);
            AppLogger.info(logTag, "add status on feed bussiness");
        }
        feedAdapter.notifyDataSetChanged();
        // Posted so the scroll runs after the list has laid out the new first row.
        commentListView.post(new Runnable() {
            @Override
            public void run() {
                // Uses the smooth scroll from top where DeviceUtils reports support for it, and
                // the plain smooth scroll otherwise.
                if (DeviceUtils.hasSmoothScrollFromTop()) {
                    commentListView.smoothScrollToPositionFromTop(0, 0);
                } else {
                    commentListView.smoothScrollToPosition(0, 0);
                }
            }
        });
        updateCommentCount();
    }

    /**
     * Tag names are resolved by the feed manager before display. An empty or null page leaves the
     * current rows untouched and only ends paging.
     */
    private void onCommentsLoaded(ArrayList<FeedAction> listComment, String lastLoad) {
        loadMoreLayout.setVisibility(View.GONE);
        if (listComment == null || listComment.isEmpty()) {
            AppLogger.info(logTag, "nomore feed");
            noMoreData = true;
        } else {
            noMoreData = false;
            ArrayList<FeedAction> list = feedManager.resolveTagNames(listComment);
            if (TextUtils.isEmpty(lastLoad)) {
                // Replacing the list object means the adapter still holds the old one, which is
                // why setItems re-points it below.
                feedActions = list;
            } else {
                feedActions.addAll(list);
            }
            feedAdapter.setItems(feedActions);
            feedAdapter.notifyDataSetChanged();

            AppLogger.info(logTag, "load data done: " + feedActions.size());
        }
    }

    /**
     * Shows the footer spinner and requests the page after the current last row.
     */
    private void loadMore() {
        if (noMoreData) {
            AppLogger.info(logTag, "loaddata onLoadMore nomorefeed");
            loadMoreLayout.setVisibility(View.GONE);
        } else {
            AppLogger.info(logTag, "loaddata onLoadMore " + getLastRowId());
            loadMoreLayout.setVisibility(View.VISIBLE);
            loadComments(dataKey, getLastRowId());
        }
    }

    /**
     * Copy (id 227) is always offered; Reply (id 228) only for a comment whose author is not the
     * current user. The chosen id comes back through onItemClick2.
     */
    private void showCommentMenu(FeedAction feedAction) {
        ArrayList<MenuItem> listMenu = new ArrayList<>();
        listMenu.add(new MenuItem(activity, resources.getString(R.string.onmedia_copy_text)
                , -1, feedAction, 227));
        if (feedAction.getUserInfo() != null && !feedAction.getUserInfo().getMsisdn().equals(myMsisdn)) {
            listMenu.add(new MenuItem(activity, "Reply", -1, feedAction, 228));
        }

        if (!listMenu.isEmpty()) {
            DialogHelper.getInstance(activity).showOptionsDialog(getFragmentManager(),
                    null, listMenu, this);
        }
    }

    /**
     * Returns "" for an empty list, which loadComments treats as a first-page request.
     */
    private String getLastRowId() {
        if (feedActions != null && !feedActions.isEmpty()) {
            return feedActions.get(feedActions.size() - 1).getStringRowId();
        }
        return "";
    }

    /**
     * Uses the saved contact for the author's number if there is one, otherwise builds one from
     * the comment's name. It replaces the input with that contact as a single mention token.
     */
    private void mentionUser(final FeedAction comment) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserInfo user = comment.getUserInfo();
                ContactModel contact = contactBusiness.getPhoneNumberByKey(user.getMsisdn());
                if (contact == null) {
                    contact = new ContactModel();
                    contact.setMsisdn(user.getMsisdn());
                    contact.setName(user.getName());
                    contact.setNameUnicode(user.getName());
                    contact.setNickName(user.getName());
                }
                commentInput.clearText();
                commentInput.setSelectedObject(contact);
                commentInput.addObject(contact);
            }
        });
    }

    /**
     * Shows the first-comment prompt at zero; otherwise the count plus the lowercased comment
     * word. For example, 3 gives "3 " followed by that word.
     */
    private void updateCommentCount() {
        if (feedModel.getFeedContent().getCountComment() == 0) {
            likeCountView.setText(resources.getString(R.string.onmedia_fisrt_cmt));
        } else {
            likeCountView.setText(feedModel.getFeedContent().getCountComment() + " " + resources.getString(R.string.comment).toLowerCase());
        }
    }

    /**
     * Empty or whitespace-only text is ignored, and going offline only shows a toast. Otherwise it
     * builds tags from the users mentioned, strips the text to raw form, clears the input and
     * posts locally before logging the comment to the server.
     */
    private void sendComment() {
        final String text = commentInput.getText().toString();
        if (text.length() == 0 || TextUtils.isEmpty(text.trim())) {
            //doesn't do anything
        } else if (!NetworkHelper.isConnected(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
        } else {
            AppLogger.info(logTag, "send text: " + commentInput.getText().toString());
            ArrayList<TagOnMedia> listTag = feedManager.buildTags(commentInput.getUserInfo());
            tagString = feedManager.tagsToJson(listTag);
            String textAfterGetRaw = ClipboardHelper.getRawText(commentInput.getTextTag());
            commentInput.clearText();
            AppLogger.info(logTag, "text after getRaw: " + textAfterGetRaw);
            postComment(textAfterGetRaw, listTag);
            if (!showMediaList) {
                noCommentText.setVisibility(View.GONE);
            }
            feedRestService.logApp(feedModel.getFeedContent().getUrl(),
                    "", FeedModelOnMedia.ActionLogApp.COMMENT, textAfterGetRaw, feedModel.getStringRowId(), tagString, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            AppLogger.info(logTag, "actionComment: onresponse: " + s);
                            try {
                                JSONObject response = new JSONObject(s);
                                if (response.has("code")) {
                                    int code = response.getInt("code");
                                    // Success is silent. A different code, a missing code, a parse
                                    // failure or a network error shows the same toast, and the
                                    // local comment stays in the list.
                                    if (code == 200) {
                                    } else {
                                        activity.showToast(R.string.e601_error_but_undefined);
                                    }
                                } else {
                                    activity.showToast(R.string.e601_error_but_undefined);
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                activity.showToast(R.string.e601_error_but_undefined);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            AppLogger.info(logTag, "Response error" + volleyError.getMessage());
                            activity.showToast(R.string.e601_error_but_undefined);
                        }
                    });
            // Sends the tracking event as soon as the request is queued, not when it succeeds.
            activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_comment);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The host must be an OnMediaActivityNew, or the cast throws. Everything onCreateView needs is
     * resolved here, since onAttach runs first. The player listener added here is removed in
     * onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (OnMediaActivityNew) activity;
        app = (ApplicationController) this.activity.getApplication();
        contactBusiness = app.getContactManager();
        mediaManager = app.getCallManager();
        feedManager = app.getLocationManager();
        myMsisdn = app.getAccountManager().getMsisdn();
        feedRestService = new OnMediaApi(app);

        MusicPlayer.addListener(this);
        mediaPlayer = app.getConnectionManager().getPlayer();
        resources = this.activity.getResources();
        // Preferences are opened only once per instance; missing repeat and shuffle keys give 0.
        if (prefs == null) {
            prefs = this.activity.getSharedPreferences(
                    "com.jalrolix.reeng.app",
                    Context.MODE_PRIVATE);
        }

        repeatMode = prefs.getInt("PREF_ALBUM_REPEAT", 0);
        shuffleMode = prefs.getInt("PREF_ALBUM_SUFFER", 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * activity is already set by onAttach, so the action helper gets a live context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gaCategory = R.string.ga_category_onmedia;
        gaAction = R.string.ga_onmedia_action_song;
        profileHandler = new OnMediaActionHelper(activity);
    }

    /**
     * Prefers the feed manager's current feed over the serialized argument, so one of the two must
     * be non-null. dataKey falls back to the content url.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            dataKey = getArguments().getString("data");
            feedType = getArguments().getInt("feed_type");
        }
        feedModel = feedManager.getCurrentFeed();

        if (feedModel == null) {
            feedModel = (FeedModelOnMedia) getArguments().getSerializable("feeds_data");
        }
        if (TextUtils.isEmpty(dataKey)) {
            dataKey = feedModel.getFeedContent().getUrl();
        }
        if (feedModel.getFeedContent().getItemType().equals("song")) {
            showMediaList = false;
        } else {
            showMediaList = true;
        }
        // setupToolbar, initViews and initListeners must run in this order, after feedModel and
        // showMediaList are decided.
        View parentView = inflater.inflate(R.layout.fragment_onmedia_player, container, false);
        setupToolbar(inflater);
        initViews(parentView, inflater);
        initListeners();
        mediaList = app.getConnectionManager().getPlaylist();
        // Only non-song items get the playlist adapter; the stranger-music manager is told whether
        // music counts as closed, true for lists and false for single songs.
        if (showMediaList) {
            songListAdapter = new MusicPlayerAdapter(activity, app.getConnectionManager(), mediaList);
            mediaListView.setAdapter(songListAdapter);
            songListAdapter.setListener(this);
            mediaManager.setMusicClosed(true);
        } else {
            mediaManager.setMusicClosed(false);
        }

        // The empty cursor requests the first page; the scroll listener handles later pages.
        loadComments(dataKey, "");
        // Tablets keep the keyboard out of fullscreen mode; phones set no IME action.
        if (DeviceUtils.isTablet(activity)) {
            commentInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        } else {
            commentInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
        }
        return parentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with addListener in onAttach so the player stops calling a detached fragment.
        MusicPlayer.removeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

    }

    /**
     * Runs a back navigation that was deferred while state was saved, then re-enables user clicks
     * and redraws the comments.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLogger.info(logTag, "onResume");
        if (isSavingState && pendingBack) {
            activity.onBackPressed();
        }
        canClickUser = true;
        isSavingState = false;
        if (feedAdapter != null && feedAdapter.getCount() != 0) {
            feedAdapter.notifyDataSetChanged();
            AppLogger.info(logTag, "notify when resume");
        }
    }

    /**
     * Popping the back stack after state is saved can throw IllegalStateException, so this flag
     * defers it to onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLogger.info(logTag, "onSaveInstanceState");
        isSavingState = true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeeking = true;
    }

    /**
     * While state is being saved the notify call is skipped; it runs only on a real stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (isSavingState) {
            return;
        }
        AppLogger.info(logTag, "onstop: notify");
        feedManager.showNotify(true, false);
    }

    /**
     * Converts the seek bar progress to a position using the current duration, and seeks only when
     * both values are non-negative.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;
        if (mediaPlayer == null || bufferSeekBar == null) {
            return;
        }
        int duration = 0;
        if (mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
        }
        int newPosition = TextFormatUtils.progressToPosition(seekBar.getProgress(), duration);
        if (duration >= 0 && newPosition >= 0) {
            mediaPlayer.seekTo(newPosition);
        }
    }


    @Override
    public void onPlayStopped() {
        AppLogger.info(logTag, "onChangeStateNone");
        updatePlayerState(app.getConnectionManager().getPlayState());
    }

    @Override
    public void onPlayPaused() {
        AppLogger.info(logTag, "onChangeStateGetData");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePlayerState(app.getConnectionManager().getPlayState());
            }
        });
    }

    /**
     * Leaves the screen when the player closes, or defers that until onResume if state is saved.
     */
    @Override
    public void onClosed() {
        if (isSavingState) {
            pendingBack = true;
        } else {
            this.activity.onBackPressed();
        }
    }

    /**
     * Builds a minimal profile with user type 0 and mocha state 1 for the tapped user; ignored
     * until the next resume once a click has gone through.
     */
    @Override
    public void OnClickUser(String msisdn, String name) {
        if (canClickUser) {
            canClickUser = false;
            AppLogger.info(logTag, "msisdn: " + msisdn);
            UserInfo userInfo = new UserInfo();
            userInfo.setMsisdn(msisdn);
            userInfo.setName(name);
            userInfo.setUser_type(0);
            userInfo.setStateMocha(1);
            profileHandler.openUserProfile(userInfo);
        }
    }

    /**
     * State 5 shows the pause icon and state 6 the play icon, each hiding the spinner. Every other
     * state, 2 included, shows the spinner, hides the button and resets the seek bar to 0.
     */
    public void updatePlayerState(int playState) {
        if (playState != 2) {
            switch (playState) {
                case 5:
                    loadingProgress.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackgroundResource(R.drawable.ic_om_video_pause_dark);
                    return;
                case 6:
                    loadingProgress.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setBackgroundResource(R.drawable.ic_om_video_play_dark);
                    return;
                default:
                    break;
            }
        }
        loadingProgress.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        bufferSeekBar.setProgress(0);
    }

    /**
     * Posted to the UI thread. The seek bar is left alone while the user drags it, and the play
     * icon follows isPlaying on every tick.
     */
    @Override
    public void onProgress(final int progress, final int currentPos) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isSeeking) {
                    bufferSeekBar.setProgress(progress);
                }
                AppLogger.info(logTag, "update progess " + progress);
                currentProgress = progress;
                updateDuration(progress, currentPos);
                setPlayIcon(app.getConnectionManager().isPlaying());
            }
        });
    }

    /**
     * For 227 the tag placeholders are turned back into names before copying; 228 starts a reply
     * mention. Other ids are ignored.
     */
    @Override
    public void onItemClick2(View view, Object entry, int menuId) {
        switch (menuId) {
            case 227:
                FeedAction comment = (FeedAction) entry;
                String textWithTags = feedManager.replaceTagNames(comment.getComment(), comment.getListTag());
                ClipboardHelper.copyToClipboard(activity, textWithTags);
                this.activity.showToast(R.string.copy_to_clipboard);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy_text);
                break;
            case 228:
                mentionUser((FeedAction) entry);
                break;
        }

    }

    /**
     * Starts the row by its id and shows a waiting dialog, which setPlayIcon dismisses once
     * playing is reported.
     */
    @Override
    public void onRowClick(AdapterView<?> parent, View view, int position, int id, long mediaId) {
        AppLogger.info(logTag, "onRowItemClick: " + id + " id: " + mediaId);
        activity.showProgressDialog(null, resources.getString(R.string.waiting));
        app.getConnectionManager().playAt(id);
    }

    /**
     * Refreshes the playlist rows, when that list exists, so the new current track shows, then
     * syncs the controls.
     */
    @Override
    public void onMediaStarted(MediaModel media) {
        AppLogger.info(logTag, "onChangeStatePreparing");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // update ui
                if (songListAdapter != null) {
                    songListAdapter.notifyDataSetChanged();
                }

                updatePlayerState(app.getConnectionManager().getPlayState());
            }
        });

    }

    @Override
    public void onMediaLoaded(MediaModel media) {

    }

    /**
     * The avatar-click event is tracked even when no user info came with the click.
     */
    @Override
    public void onUser(UserInfo userInfo) {
        if (userInfo != null) {
            profileHandler.openUserProfile(userInfo);
        }
        activity.trackEventByIds(gaCategory, gaAction,
                R.string.ga_onmedia_label_click_avatar);
    }

    /**
     * A row's action button opens the same options menu as a long press.
     */
    @Override
    public void onAction(FeedAction feedContent) {
        if (feedContent != null) {
            showCommentMenu(feedContent);
        }

    }

    /**
     * The pause icon also closes the waiting dialog opened by onRowClick.
     */
    public void setPlayIcon(boolean isPlaying) {
        if (isPlaying) {
            playButton.setBackgroundResource(R.drawable.ic_om_video_pause_dark);
            activity.dismissProgressDialog();
        } else {
            playButton.setBackgroundResource(R.drawable.ic_om_video_play_dark);
        }
    }

    /**
     * Only refreshes the controls; the repeat mode passed in is not stored in the field.
     */
    @Override
    public void onRepeatChanged(int repeatMode) {
        AppLogger.info(logTag, "onChangeStateRepeat");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePlayerState(app.getConnectionManager().getPlayState());
            }
        });
    }

    /**
     * Skips everything while seeking or without a player. It leaves the labels unchanged when the
     * duration exceeds 9000000 or is below the current position. MediaPlayer returns -1 when no
     * duration is known, which falls below any positive position. For example, 180000 and 60000
     * set both labels.
     */
    public void updateDuration(int progress, int currentPos) {

        if (bufferSeekBar == null || isSeeking || app.getConnectionManager() == null
                || mediaPlayer == null) {
            return;
        }
        bufferSeekBar.setProgress(progress);
        long mDuration = mediaPlayer.getDuration();
        if (mDuration > 9000000L || mDuration < currentPos) {
            return;
        }
        durationView.setText(TextFormatUtils.formatDuration(mDuration));
        timeView.setText(TextFormatUtils.formatDuration(currentPos));
    }

    /**
     * Refreshes the controls from the connection manager's play state on the UI thread.
     */
    @Override
    public void onMediaUpdated(MediaModel media) {
        AppLogger.info(logTag, "onChangeStatePlaying");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePlayerState(app.getConnectionManager().getPlayState());
            }
        });
    }

    private void onFeedRefresh() {

    }

    /**
     * Hands the error to onFeedRefresh on the UI thread; errorMsg is not passed on.
     */
    @Override
    public void onPlayError(String errorMsg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onFeedRefresh();
            }
        });

    }
}
