/*
 * Shows a linked page inside a WebView and lets the user like it, comment on it and share it
 * through OnMediaApi. onCreateView reads the URL and feed type from the arguments and picks a
 * matching FeedModelOnMedia from FeedManager. It then builds the views and listeners, loads the
 * page, and asks the server for the like status, the names of likers and an ad. Two URLs drive the
 * state: actionUrl is the page the fragment was opened with, and currentUrl follows whichever page
 * last finished loading. Liking, share-now and comment counting use feedModel only while the two
 * URLs match; otherwise they work on the bare URL. Likes change the button at once and are undone
 * when the server does not answer with code 200, while shares are written into FeedManager's lists
 * so the feed screen can see them.
 */
package com.jalrolix.mocha.onmedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalrolix.mocha.adapter.UserTokenAdapter;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedAction;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.OnMediaActionHelper;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.SwipyRefresh.SwipyDirection;
import com.jalrolix.mocha.ui.SwipyRefresh.SwipyRefreshLayout;
import com.jalrolix.mocha.ui.tokenautocomplete.TagsCompletionView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own ClickHandler.ClickCallback, so the overflow menu opened from the action
 * bar reports the chosen item back to onItemClick2 with the menu id given in buildMenuItems.
 */
public class OnMediaWebFragment extends Fragment implements ClickHandler.ClickCallback{
    public final static String TAG = "h";
    //bien view
    private View rootView;
    private ProgressBar loadingProgress;
    /**
     * Assigned in initViews; onDestroy destroys it and sets it back to null.
     */
    WebView webView;
    /**
     * Cast in onAttach, so the host must be an OnMediaActivityNew; any other activity throws
     * ClassCastException there. Toasts, analytics, the toolbar and the like and share lists all go
     * through it.
     */
    private OnMediaActivityNew activity;
    private ApplicationController app;
    private ContactManager contactManager;
    private Resources resources;
    private FeedManager feedManager;
    /**
     * Points at this fragment from onAttach until onDetach. It is handed to DialogHelper.showMenu
     * so that menu clicks arrive at onItemClick2.
     */
    private ClickHandler.ClickCallback listener;

    //swipy layout
    SwipyRefreshLayout swipyLayout;

    //custom action bar
    private View moreButton;
    private View closeButton;
    private TextView titleView;
    private ProgressBar webProgress;
    private ArrayList<MenuItem> menuItems;
    /**
     * The feed entry for actionUrl, chosen in onCreateView by feed type and possibly null.
     * onPageFinished sets it to null as soon as a different URL finishes loading, and nothing in
     * this class assigns it again afterwards.
     */
    FeedModelOnMedia feedModel;

    /**
     * String resource ids for the analytics category and action, set in onCreate and passed
     * together with a label id to every trackEventByIds call here.
     */
    private int gaCategory, gaAction;
    /**
     * Likers shown in the title: replaced by the server list in requestLikeStatus, then edited
     * locally after a successful like or unlike. updateLikeText reads at most its first two
     * entries.
     */
    private ArrayList<UserInfo> likeUsers = new ArrayList<>();
    /**
     * Like count for the URL-only path, taken from the server response and moved by one in either
     * direction by updateLikeUi.
     */
    private long totalLike;

    //comment
    private View sendView;
    /**
     * Suggests contacts from the ContactManager display list while typing, so users can be tagged
     * in a comment.
     */
    protected UserTokenAdapter mentionAdapter;
    private TagsCompletionView commentInput;

    private ImageButton likeButton;
    /**
     * Server like flag for the current page, used when no feedModel applies; likeOrUnlike treats
     * true as "send UNLIKE".
     */
    private boolean liked = false;
    private ReengAccount currentUser;
    /**
     * Normalized URL of the last like-status request. An equal URL is not requested again, so the
     * request made in onCreateView is not repeated when the same page finishes loading.
     */
    private String lastLikeUrl = "";
    /**
     * JSON of the users tagged in the latest comment, rebuilt by sendComment before each request.
     */
    private String commentTags = "";
    String actionUrl;
    String currentUrl;//url thuc te hien thi tren webivew
    private String userId;
    /**
     * Read from the arguments. A value of 2 takes the last feed and 1 searches the temporary
     * feeds; any other value uses the main feed list. In handleShareContent it also decides where
     * a new share is stored.
     */
    private int feedType;

    private View topAdsView;
    private View bottomAdsView;

    /**
     * Filled from the like-status response and kept when a later response has no value. loadAds
     * shows a banner only when adsImageUrl is not empty.
     */
    private String adsUrl = "";
    private String adsImageUrl = "";
    private ImageView topCloseButton;
    private ImageView bottomCloseButton;
    private ImageView topAdImage;
    private ImageView bottomAdImage;

    private OnMediaApi restClient;
    /**
     * Keeps followed links inside this WebView by loading them itself and returning true.
     * setListeners installs an anonymous subclass that overrides this method again to send some
     * schemes to other apps.
     */
    class OnMediaWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * The key "data" carries the page URL and "feed_type" the feed source. onCreateView reads
     * both, and onSaveInstanceState writes "data" again.
     */
    public static OnMediaWebFragment newInstance(String url, int feedType) {
        OnMediaWebFragment itemWork = new OnMediaWebFragment();
        Bundle args = new Bundle();
        args.putString("data", url);
        args.putInt("feed_type", feedType);
        itemWork.setArguments(args);
        return itemWork;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Everything cached here comes from the application controller of the host, so the fields
        // are ready before onCreateView runs.
        this.activity = (OnMediaActivityNew) activity;
        app = (ApplicationController) this.activity.getApplication();
        userId = app.getAccountManager().getUserId();
        resources = this.activity.getResources();
        contactManager = app.getContactManager();
        feedManager = app.getFeedManager();
        currentUser = app.getAccountManager().getCurrentAccount();
        this.listener = this;
        // A new REST client is created on each attach and used for every like, comment, share and
        // log request in this fragment.
        restClient = new OnMediaApi(app);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Closes any open overflow menu when the configuration changes, for example on rotation.
        DialogHelper.getInstance((Context) activity).dismissMenu();
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gaCategory = R.string.ga_category_onmedia;
        gaAction = R.string.ga_onmedia_action_web;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no arguments, the URL falls back to a home-page preference stored in the app's
        // shared preferences, with a built-in default when it is missing.
        actionUrl = getArguments() != null ? getArguments().getString(
                "data") : app.getSharedPreferences("com.jalrolix.reeng.app", 0).getString("pref_url_web_home", "http://web.example");
        // Both URLs start equal, so the feed-based paths apply until another page finishes
        // loading.
        currentUrl = actionUrl;
        feedType = getArguments().getInt("feed_type");
        // For example, a type of 1 looks the URL up in the temporary feeds. Whichever lookup runs,
        // feedModel stays null when nothing matches.
        if (feedType == 2) {
            feedModel = feedManager.getLastFeed();
        } else if (feedType == 1) {
            feedModel = feedManager.findTempFeedByUrl(actionUrl);
        } else {
            feedModel = feedManager.findFeedByUrl(actionUrl);
        }
        // Views have to exist before the listeners are attached and before loadUrl runs. Menu
        // items are built only after feedModel is chosen, because each MenuItem is given its value
        // at that moment.
        initViews(inflater, container);
        setListeners();
        AppLogger.info(TAG, "load: " + actionUrl);
        webView.loadUrl(actionUrl);
        buildMenuItems();
        logOpenWebView();
        // Requests the like status for actionUrl now. Because of lastLikeUrl, onPageFinished
        // repeats the request only when the page ends on a different normalized URL, for example
        // after a redirect.
        requestLikeStatus(actionUrl);

        // When a feed is known, its own like flag paints the button; otherwise requestLikeStatus
        // paints it once the server answers.
        if (feedModel != null) {
            if (feedModel.getIsLike() == 1) {
                likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border_press);
            } else {
                likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border);
            }
        }
        // The like button and the send button take turns in the same place; the text watcher in
        // setListeners swaps them as the comment box fills or empties.
        likeButton.setVisibility(View.VISIBLE);
        sendView.setVisibility(View.GONE);

        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_news);
        return rootView;
    }

    private void initViews(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching, because the fragment returns rootView from onCreateView and
        // the framework adds it to the container.
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.progress_loading_onmedia);
        loadingProgress.setVisibility(View.GONE);
        swipyLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.webview_swipy_layout);
        webView = (WebView) rootView.findViewById(R.id.webview);

        WebSettings ws = webView.getSettings();
        // JavaScript is enabled so that script-driven pages render inside the view.
        ws.setJavaScriptEnabled(true);

        // Add zoom control to web view
        ws.setBuiltInZoomControls(true);
        ws.setSupportZoom(true);
        ws.setUseWideViewPort(true);
        // Hide zoom buttons
        if (DeviceUtils.supportsDisplayZoomControls()) {
            // Only the on-screen zoom buttons are hidden, and only where DeviceUtils reports the
            // setting is supported; pinch zoom stays on through the built-in controls.
            ws.setDisplayZoomControls(false);
        }
        sendView = rootView.findViewById(R.id.person_chat_detail_send_reeng_text);
        commentInput = (TagsCompletionView) rootView.findViewById(R.id.person_chat_detail_input_text);
        // The adapter receives the contact display list and the input view itself, and the input
        // then uses it for mention suggestions.
        mentionAdapter = new UserTokenAdapter(app, app.getContactManager().getDisplayList(), commentInput);
        commentInput.setAdapter(mentionAdapter);
        commentInput.setHint(R.string.onmedia_hint_enter_comment);

        TextView tvwAvatarSender = (TextView) rootView.findViewById(R.id.tvw_onmedia_avatar);
        CircleImageView avatarSender = (CircleImageView) rootView.findViewById(R.id.img_onmedia_avatar);
        // Shows the current account's avatar beside the comment box, with the text view used where
        // the helper falls back to text.
        app.getAvatarManager().displayAvatar(avatarSender, tvwAvatarSender, tvwAvatarSender,
                app.getAccountManager().getCurrentAccount(), null);
        // initActionBar assigns titleView and webProgress, which the WebView callbacks and like
        // responses write to, so it runs inside initViews before any page is loaded.
        initActionBar();

        likeButton = (ImageButton) rootView.findViewById(R.id.btn_like_video);

        topAdsView = rootView.findViewById(R.id.top_ads);
        bottomAdsView = rootView.findViewById(R.id.bottom_ads);

        // Both banners start hidden; loadAds only ever passes the bottom one on.
        topAdsView.setVisibility(View.GONE);
        bottomAdsView.setVisibility(View.GONE);

        // Both banners use the same child ids, so each lookup goes through its own banner view
        // rather than rootView.
        bottomCloseButton = (ImageView) bottomAdsView.findViewById(R.id.ic_close);
        topCloseButton = (ImageView) topAdsView.findViewById(R.id.ic_close);

        topAdImage = (ImageView) topAdsView.findViewById(R.id.img_ad);
        bottomAdImage = (ImageView) bottomAdsView.findViewById(R.id.img_ad);

        // The close icon hides only its own banner; a later loadAds call can pass the bottom
        // banner on again.
        bottomCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomAdsView.setVisibility(View.GONE);
            }
        });

        topCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topAdsView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Records a share built from server metadata. For feed type 0, an existing feed for currentUrl
     * is moved to the top of the feed list, or a new feed wraps the content, and it is also added
     * to the post list. For other types a fresh feed is built, and only type 1 stores it, at the
     * top of the temporary feeds. In each branch the share count rises by one, so 4 becomes 5, and
     * a success toast follows.
     */
    private void handleShareContent(FeedContent feedContent) {
        FeedModelOnMedia feed = new FeedModelOnMedia();
        FeedModelOnMedia tempFeed;

        if (feedType == 0) {
            tempFeed = feedManager.findFeedByUrl(currentUrl);
            if (tempFeed != null) {
                // Removing before the later add(0, ...) moves an existing entry to the top instead
                // of listing it twice.
                feedManager.getFeedList().remove(tempFeed);
                feed = tempFeed;
            } else {
                feed.setFeedContent(feedContent);
                feed.setIsLike(0);
                feed.setIsShare(0);
            }
            // The count is read from the feed's content, which for a found feed is the one already
            // in FeedManager's list.
            long totalShare = feed.getFeedContent().getCountShare();
            feed.getFeedContent().setCountShare(totalShare + 1);
            feed.setIsShare(1);
            feed.setUserInfo(new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
            feed.setTimeStamp(System.currentTimeMillis());
            feed.setTimeServer(System.currentTimeMillis());
            feed.setActionType(FeedModelOnMedia.ActionLogApp.SHARE);
            // Goes to the top of the visible list and is also queued in the post list.
            feedManager.getFeedList().add(0, feed);
            feedManager.getFeedListPost().add(feed);
        } else {
            feed.setFeedContent(feedContent);
            feed.setIsLike(0);
            feed.setIsShare(0);
            long totalShare = feed.getFeedContent().getCountShare();
            feed.getFeedContent().setCountShare(totalShare + 1);
            feed.setUserInfo(new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
            feed.setTimeStamp(System.currentTimeMillis());
            feed.setTimeServer(System.currentTimeMillis());
            feed.setActionType(FeedModelOnMedia.ActionLogApp.SHARE);
            if (feedType == 1) {
                feedManager.getTempFeeds().add(0, feed);
            }
        }
        activity.showToast(R.string.onmedia_share_success);
    }

    /**
     * Applies a like or unlike to a feed and to the button together. likeFeed calls it first with
     * the new state and again with the old state to undo, so a failed like on a count of 7 goes to
     * 8 and back to 7.
     */
    private void updateLikeState(FeedModelOnMedia feed, boolean liked) {
        if (liked) {
            feed.setIsLike(1);
            likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border_press);
            long totalLike = feed.getFeedContent().getCountLike();
            feed.getFeedContent().setCountLike(totalLike + 1);
        } else {
            feed.setIsLike(0);
            likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border);
            long totalLike = feed.getFeedContent().getCountLike();
            feed.getFeedContent().setCountLike(totalLike - 1);
        }
    }

    private void requestLikeStatus(String url) {
        // Normalizing lets the same page reached through slightly different URLs match lastLikeUrl
        // and the currentUrl set in onPageFinished.
        url = ClipboardHelper.normalizeUrl(url);
        // The empty check means the first call always goes through, whatever URL it has.
        if (!TextUtils.isEmpty(lastLikeUrl) && url.equals(lastLikeUrl))
            return;
        lastLikeUrl = url;
        restClient.getLikeTitle(url, new Response.Listener<RestAllFeedAction>() {
            @Override
            public void onResponse(RestAllFeedAction response) {
                // Only code 200 changes anything. Other codes are ignored and network errors are
                // only logged, so the button and title keep their previous state.
                if (response.getCode() == 200) {
                    if (response.getIsLike() == 0) {
                        liked = false;
                    } else {
                        liked = true;
                    }
                    likeUsers = response.getUserLikes();
                    // With a feedModel, the button already shows the feed's own flag, so the
                    // server flag repaints it only when no feed applies.
                    if (feedModel == null) {
                        if (liked) {
                            likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border_press);
                        } else {
                            likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border);
                        }
                    }
                    if (response.getAdsImageUrl() != null) {
                        AppLogger.warn(TAG, response.getAdsImageUrl());
                        adsImageUrl = response.getAdsImageUrl();
                    }
                    if (response.getAdsUrl() != null) {
                        AppLogger.warn(TAG, response.getAdsUrl());
                        adsUrl = response.getAdsUrl();
                    }
                    // totalLike is reset to the server count before the title is rebuilt, so local
                    // counting for the URL-only path starts from the server value. The ad is
                    // refreshed after each successful response.
                    totalLike = response.getTotalLike();
                    updateLikeText(response.getTotalLike());
                    loadAds();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.info(TAG, "getTitleLike onErrorResponse: " + error.toString());
            }
        });
    }

    private void setListeners() {
        // Back is handled only on the non-down event and only while the WebView has history. In
        // every other case this returns false and leaves the key to the rest of the view
        // hierarchy.
        webView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()
                        && (event.getAction() != KeyEvent.ACTION_DOWN)) {
                    AppLogger.info(TAG, "goback");
                    webView.goBack();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Pull to refresh reloads currentUrl, not the page the fragment was opened with;
        // onPageFinished stops the spinner.
        swipyLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyDirection direction) {
                webView.loadUrl(currentUrl);
            }
        });

        webView.setWebViewClient(new OnMediaWebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                //load finish roi thi moi set currentUrl
                currentUrl = ClipboardHelper.normalizeUrl(url);
                // Leaving the opened page drops feedModel, so from then on the like button,
                // sharing and comment counting work on the bare URL.
                if (!currentUrl.equals(actionUrl)) {
                    feedModel = null;
                }
                AppLogger.info(TAG, "onPageFinished currentUrl: " + currentUrl + " actionUrl: " + actionUrl);
                // Runs for every finished page; lastLikeUrl skips a repeated request for the same
                // normalized URL.
                requestLikeStatus(currentUrl);
                // Ends the pull-to-refresh animation that the refresh listener started.
                if (swipyLayout.isRefreshing()) swipyLayout.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppLogger.info(TAG, "onPageStarted: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLogger.info(TAG, "shouldOverrideUrlLoading currentUrl: " + currentUrl);
                // Ordinary links load inside the WebView. URLs starting with the five listed
                // prefixes are handed to the system as ACTION_VIEW. If no activity can take them,
                // the failure is only logged and true is still returned, so the WebView does not
                // try to load those URLs itself.
                if (!url.startsWith("market://") &&
                        !url.startsWith("vnd:youtube") &&
                        !url.startsWith("tel:") &&
                        !url.startsWith("mailto:") &&
                        !url.startsWith("intent://")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AppLogger.info(TAG, "no activity for: " + url);
                    }
                    return true;
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar never shows less than 20 and is hidden from 95 up: a reported 5 is drawn
                // as 20, and 96 hides it.
                if (newProgress < 20) {
                    newProgress = 20;
                }
                webProgress.setProgress(newProgress);
                if (newProgress >= 95) {
                    webProgress.setVisibility(View.INVISIBLE);
                } else {
                    webProgress.setVisibility(View.VISIBLE);
                }
            }
        });

        // Only onTextChanged does work: it swaps the like button for the send button while the box
        // has text, and swaps back when it becomes empty.
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLogger.info(TAG, "link: " + s.toString());
                // The visibility check skips the swap when the like button is already gone, so
                // typing more characters does not repeat it.
                if (!s.toString().isEmpty() && likeButton.getVisibility() == View.VISIBLE) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            likeButton.setVisibility(View.GONE);
                            sendView.setVisibility(View.VISIBLE);
                        }
                    });
                } else if (s.toString().isEmpty()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendView.setVisibility(View.GONE);
                            likeButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sendComment itself returns early for empty text or when there is no network.
                sendComment();
            }
        });

        // Uses the feed path while the opened page and its feed are shown, and otherwise the URL
        // path with the liked flag from the server.
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_like);
                if (feedModel != null && currentUrl.equals(actionUrl)) {
                    likeFeed(feedModel);
                } else {
                    likeOrUnlike(liked);
                }
            }
        });
    }

    /**
     * Shares a known feed by sending its content, serialized with Gson, to logApp. A feed already
     * marked shared, or a missing network, stops early with a toast. On code 200, the feed list
     * entry for the URL is moved to the top with its share flag set and its count raised by one,
     * or a new entry is made from the content; it is then queued in the post list. Code 206 shows
     * the already-shared toast.
     */
    private void shareNow(final FeedModelOnMedia feedModel) {
        if (feedModel.getIsShare() == 1) {
            activity.showToast(R.string.onmedia_already_shared);
            return;
        }
        if (!NetworkHelper.isConnectivityAvailable(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }

        String feedStringRowId = feedModel.getStringRowId();
        Gson gsonShare = new Gson();
        FeedContent feedContent = feedModel.getFeedContent();
        String content = gsonShare.toJson(feedContent);
        // Captured as final so the response callback can look the feed up by URL when the reply
        // arrives.
        final String url = feedModel.getFeedContent().getUrl();
        restClient.logApp(url, content, FeedModelOnMedia.ActionLogApp.SHARE, "", feedStringRowId, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "handleShareNow: onresponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("code")) {
                        int code = jsonObject.getInt("code");
                        if (code == 200) {
                            activity.showToast(R.string.onmedia_share_success);
                            FeedModelOnMedia tempFeed = new FeedModelOnMedia();
                            // The lookup runs again at reply time, so the entry updated is the one
                            // in FeedManager's list, which may be a different object from the feed
                            // passed in.
                            FeedModelOnMedia feed = feedManager.findFeedByUrl(url);
                            if (feed != null) {
                                feedManager.getFeedList().remove(feed);
                                tempFeed = feed;
                            } else {
                                tempFeed.setFeedContent(feedModel.getFeedContent());
                                tempFeed.setIsLike(0);
                            }
                            // Counting starts from the found entry's own share count, for example
                            // 2 becomes 3.
                            tempFeed.setIsShare(1);
                            long totalShare = tempFeed.getFeedContent().getCountShare();
                            tempFeed.getFeedContent().setCountShare(totalShare + 1);
                            tempFeed.setUserStatus("");
                            tempFeed.setUserInfo(new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
                            tempFeed.setTimeStamp(System.currentTimeMillis());
                            tempFeed.setTimeServer(System.currentTimeMillis());
                            tempFeed.setActionType(FeedModelOnMedia.ActionLogApp.SHARE);
                            feedManager.getFeedList().add(0, tempFeed);
                            feedManager.showNotify(true, true);
                            feedManager.getFeedListPost().add(tempFeed);
                        } else if (code == 206) {
                            activity.showToast(R.string.onmedia_already_shared);
                        } else {
                            activity.showToast(R.string.e601_error_but_undefined);
                        }
                    } else {
                        activity.showToast(R.string.e601_error_but_undefined);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });

    }

    /**
     * The URL-path counterpart of updateLikeState: it sets liked and moves totalLike by one.
     * likeOrUnlike calls it with the new state before the request and with the old state to undo,
     * so a failed like goes from 3 to 4 and back to 3.
     */
    private void updateLikeUi(boolean isLiked) {
        if (isLiked) {
            likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border_press);
            liked = true;
            totalLike ++;
        } else {
            liked = false;
            totalLike --;
            likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border);
        }
    }

    /**
     * Does nothing until a like-status response has supplied an image URL. It passes the bottom
     * banner, its image view, the WebView and both ad URLs to ImageDisplayManager.
     */
    private void loadAds() {

        if (!TextUtils.isEmpty(adsImageUrl)) {
            ImageDisplayManager.getInstance(app.getApplicationContext()).showImageAndLoadUrlOnClick(bottomAdsView, bottomAdImage, webView, adsImageUrl, adsUrl);
        }
    }

    /**
     * Logs the opening of actionUrl once for each onCreateView; the reply is only written to the
     * log, and errors only print their stack trace.
     */
    private void logOpenWebView() {
        restClient.logClickLink(actionUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "logOpenWebview response: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });

    }

    /**
     * Both list screens are opened for currentUrl, so after navigating they show the page
     * currently on screen.
     */
    private void openLikeList() {
        activity.openLikeList(currentUrl);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_list_like);
    }

    private void openShareList() {
        activity.openShareList(currentUrl);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_list_share);
    }

    /**
     * Each item is given feedModel as it stands when this runs, and the last number is the id that
     * onItemClick2 switches on. The list is built once, in onCreateView, after feedModel is
     * chosen.
     */
    private void buildMenuItems() {
        menuItems = new ArrayList<>();
        MenuItem shareNow = new MenuItem(app, resources.getString(R.string.web_pop_sharelink), -1, feedModel, 192);
        MenuItem writeStatus = new MenuItem(app, resources.getString(R.string.onmedia_write_status), -1, feedModel, 193);
        MenuItem listLike = new MenuItem(app, resources.getString(R.string.onmedia_list_like), -1, feedModel, 217);
        MenuItem listShare = new MenuItem(app, resources.getString(R.string.onmedia_list_share), -1, feedModel, 215);
        MenuItem copyLink = new MenuItem(app, resources.getString(R.string.web_pop_copylink), -1, feedModel, 102);
        menuItems.add(shareNow);
        menuItems.add(writeStatus);
        menuItems.add(listLike);
        menuItems.add(listShare);
        menuItems.add(copyLink);
    }

    /**
     * Returns early when the box is empty or there is no network. The tags and text are read
     * before the box is cleared, and the comment count rises before the server replies; a failed
     * reply shows an error toast but does not lower the count again.
     */
    private void sendComment() {
        if (commentInput.getText().toString().length() == 0) {
            return;
        }
        if (!NetworkHelper.isConnectivityAvailable(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }

        AppLogger.info(TAG, "send text: " + commentInput.getText().toString());
        // Turns the users picked in the input into tag objects and then into the JSON string sent
        // with the comment.
        ArrayList<TagOnMedia> tagOnMedias = feedManager.buildTags(commentInput.getUserInfo());
        commentTags = feedManager.tagsToJson(tagOnMedias);
        // Reads the tagged text before clearText, because clearing first would leave nothing to
        // send.
        String text = ClipboardHelper.getRawText(commentInput.getTextTag());
        commentInput.clearText();//xoa edt
        AppLogger.info(TAG, "text after getRaw: " + text);
        increaseCommentCount();
        // With no feed, the row id is sent as an empty string and the comment is tied only to
        // currentUrl.
        String stringRowId = "";
        if (feedModel != null) {
            stringRowId = feedModel.getStringRowId();
        }
        restClient.logApp(currentUrl, "", FeedModelOnMedia.ActionLogApp.COMMENT, text, stringRowId, commentTags, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "actionComment: onresponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("code")) {
                        if (jsonObject.getInt("code") == 200) {
                            activity.showToast(R.string.comment_success);
                        } else {
                            activity.showToast(R.string.e601_error_but_undefined);
                        }
                    } else {
                        activity.showToast(R.string.e601_error_but_undefined);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.info(TAG, "Response error" + error.getMessage());
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_comment);
    }

    //tang so luong comment khi dang xem 1 status ma tu chuc nang comment
    private void increaseCommentCount() {
        // Only the opened page's feed has a count to raise, for example from 9 to 10; other pages
        // change nothing locally.
        if (currentUrl.equals(actionUrl) && feedModel != null) {
            long totalComment = feedModel.getFeedContent().getCountComment();
            feedModel.getFeedContent().setCountComment(totalComment + 1);
        }
    }

    /**
     * Used when no feed matches the URL. It asks the server for the page metadata, parses the
     * "content" field into a FeedContent with Gson, and passes it to handleShareContent. A missing
     * code, content or desc, or a body that cannot be parsed, throws into the catch and is only
     * logged. A code other than 200 shows the server's desc text as a toast.
     */
    private void shareCurrentUrl() {
        restClient.getMetaDataWithAction(currentUrl, FeedModelOnMedia.ActionLogApp.SHARE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, " handleShareCurrentUrl response: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.has("code")) {
                        throw new Exception();
                    } else {
                        // The code is read as a string and then parsed, so a numeric or a quoted
                        // code both work, and anything else ends in the catch.
                        int code = Integer.parseInt(jsonObject.getString("code"));
                        if (code == 200) {
                            if (!jsonObject.has("content"))
                                throw new Exception();
                            String content = jsonObject.getString("content");
                            FeedContent feedContent = (new Gson()).fromJson(content, FeedContent.class);
                            if (feedContent == null) {
                                throw new Exception();
                            } else {
                                handleShareContent(feedContent);
                            }

                        } else {
                            // loi tu httpserver
                            if (!jsonObject.has("desc"))
                                throw new Exception();
                            String desc = jsonObject.getString("desc");
                            activity.showToastWithDuration(desc, Toast.LENGTH_SHORT);
                        }
                    }

                } catch (Exception ex) {
                    AppLogger.error(TAG, "getMetaDataFromServer parse error", ex);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.info(TAG, "handleShareCurrentUrl err: " + error.toString());
            }
        });
    }

    /**
     * Picks the label for one liker: the "you" string for the current account, then the saved
     * contact name, then the name sent by the server, and finally the masked number.
     */
    private String getUserDisplayName(UserInfo userInfo) {
        String userName = "";
        if (currentUser != null && userInfo.getMsisdn().equals(currentUser.getPhoneNumber())) {
            userName = resources.getString(R.string.you);
        } else {
            ContactModel contactModel = contactManager.getPhoneNumberByKey(userInfo.getMsisdn());
            if (contactModel != null) {
                userName = contactModel.getName();
            } else if (!TextUtils.isEmpty(userInfo.getName())) {
                userName = userInfo.getName();
            } else {
                userName = TextFormatUtils.maskString(userInfo.getMsisdn());
            }
        }
        return userName;
    }

    /**
     * Builds the HTML title in the action bar from the like count and at most two names in
     * likeUsers; names go through formatHtmlName and the whole string through Html.fromHtml. For
     * example, a count of 0 gives the first-like prompt, and a count of 1 with one known user
     * gives that user's name followed by the "like this" text. A count of 5 with two users gives
     * both names, the "and" text, "3" and the "others" text.
     */
    private void updateLikeText(long countLike) {
        String titleLike;
        String subTitleLike = "";
        int size = likeUsers.size();
        // A count of 0 ignores likeUsers completely.
        if (countLike == 0) {
            titleLike = resources.getString(R.string.onmedia_fisrt_like);
        } else {
            if (countLike == 1) {
                String nameA = "";
                // Without any names, a single like is shown as a plain count of one person.
                if (size == 0) {
                    nameA = "1 " + resources.getString(R.string.onmedia_person);
                    AppLogger.info(TAG, "1 person liked this");
                } else {
                    AppLogger.info(TAG, "contact A liked this");
                    UserInfo userInfoA = likeUsers.get(0);
                    if (userInfoA != null) {
                        nameA = getUserDisplayName(userInfoA);
                    } else {
                        nameA = "1 " + resources.getString(R.string.onmedia_person);
                    }
                }
                titleLike = ClipboardHelper.formatHtmlName(nameA);
                subTitleLike = " " + resources.getString(R.string.onmedia_like_this);
            } else if (countLike == 2) {
                String nameA = "";
                // stays null when only one name part is shown
                String nameB = null;
                if (size == 0) {
                    nameA = "2 " + resources.getString(R.string.onmedia_people);
                    AppLogger.info(TAG, "2 people liked this");
                } else if (size == 1) {
                    AppLogger.info(TAG, "contact A and 1 other liked this");
                    UserInfo userInfoA = likeUsers.get(0);
                    if (userInfoA != null) {
                        nameA = getUserDisplayName(userInfoA);
                        nameB = "1 " + resources.getString(R.string.onmedia_other);
                    } else {
                        nameA = "2 " + resources.getString(R.string.onmedia_others);
                    }
                } else {
                    UserInfo userInfoA = likeUsers.get(0);
                    UserInfo userInfoB = likeUsers.get(1);
                    // With two entries, a null one is skipped: two names if both are present, one
                    // name plus one other if only one is, and a plain count if neither is.
                    if (userInfoA != null && userInfoB != null) {
                        AppLogger.info(TAG, "contact A and contact B liked this");
                        nameA = getUserDisplayName(userInfoA);
                        nameB = getUserDisplayName(userInfoB);
                    } else if (userInfoA == null && userInfoB != null) {
                        AppLogger.info(TAG, "contact B and 1 other liked this");
                        nameA = getUserDisplayName(userInfoB);
                        nameB = "1 " + resources.getString(R.string.onmedia_other);
                    } else if (userInfoA != null && userInfoB == null) {
                        AppLogger.info(TAG, "contact A and 1 other liked this");
                        nameA = getUserDisplayName(userInfoA);
                        nameB = "1 " + resources.getString(R.string.onmedia_other);
                    } else {
                        nameA = "2 " + resources.getString(R.string.onmedia_people);
                        AppLogger.info(TAG, "2 people liked this");
                    }
                }
                // When a second part exists, the "like this" text is built into titleLike itself
                // and subTitleLike stays empty.
                if (nameB != null) {
                    titleLike = ClipboardHelper.formatHtmlName(nameA) + " " + resources.getString(R.string.text_and) + " " + ClipboardHelper.formatHtmlName(nameB) + " " + resources.getString(R.string.onmedia_like_this);
                } else {
                    titleLike = ClipboardHelper.formatHtmlName(nameA);
                    subTitleLike = " " + resources.getString(R.string.onmedia_like_this);
                }
            } else {
                // nameA holds the already formatted leading names
                String nameA = "";
                String nameB = null;
                if (size == 0) {
                    nameA = ClipboardHelper.formatHtmlName(String.valueOf(countLike) + " " + resources.getString(R.string.onmedia_people));
                    AppLogger.info(TAG, "3 people liked this");
                } else if (size == 1) {
                    AppLogger.info(TAG, "contact A and 2 others liked this");
                    UserInfo userInfoA = likeUsers.get(0);
                    if (userInfoA != null) {
                        nameA = ClipboardHelper.formatHtmlName(getUserDisplayName(userInfoA));
                        // One name plus the rest as others, so 4 likes give one name and 3 others.
                        nameB = String.valueOf(countLike - 1) + " " + resources.getString(R.string.onmedia_others);
                    } else {
                        nameA = ClipboardHelper.formatHtmlName(String.valueOf(countLike) + " " + resources.getString(R.string.onmedia_people));
                    }
                } else {
                    UserInfo userInfoA = likeUsers.get(0);
                    UserInfo userInfoB = likeUsers.get(1);
                    if (userInfoA != null && userInfoB != null) {
                        AppLogger.info(TAG, "contact A, contact B and 1 other liked this");
                        String firstName = getUserDisplayName(userInfoA);
                        String nameC = getUserDisplayName(userInfoB);
                        // After two names the remainder is the count minus 2, with the singular
                        // word when exactly one is left: 3 likes give two names and 1 other, and 6
                        // give two names and 4 others.
                        if (countLike - 2 == 1) {
                            nameB = "1 " + resources.getString(R.string.onmedia_other);
                        } else {
                            nameB = String.valueOf(countLike - 2) + " " + resources.getString(R.string.onmedia_others);
                        }
                        nameA = ClipboardHelper.formatHtmlName(firstName) + ", " + ClipboardHelper.formatHtmlName(nameC);

                    } else if (userInfoA == null && userInfoB != null) {
                        AppLogger.info(TAG, "contact B and 2 other liked this");
                        // With only one usable entry out of two, the remainder is the count minus
                        // 1, for example 5 likes give one name and 4 others.
                        nameA = ClipboardHelper.formatHtmlName(getUserDisplayName(userInfoB));
                        nameB = String.valueOf(countLike - 1) + " " + resources.getString(R.string.onmedia_others);
                    } else if (userInfoA != null && userInfoB == null) {
                        AppLogger.info(TAG, "contact A and 2 other liked this");
                        nameA = ClipboardHelper.formatHtmlName(getUserDisplayName(userInfoA));
                        nameB = String.valueOf(countLike - 1) + " " + resources.getString(R.string.onmedia_others);
                    } else {
                        AppLogger.info(TAG, "3 people liked this");
                        nameA = ClipboardHelper.formatHtmlName(String.valueOf(countLike) + " " + resources.getString(R.string.onmedia_people));
                    }
                }
                if (nameB != null) {
                    // nameA is already formatted at this point, so only nameB is wrapped here.
                    titleLike = nameA + " " + resources.getString(R.string.text_and) + " " + ClipboardHelper.formatHtmlName(nameB);
                } else {
                    titleLike = nameA;
                }
                subTitleLike = " " + resources.getString(R.string.onmedia_like_this);
            }
        }
        // For counts above 2 and for single-part titles the "like this" text is added here; for
        // count 0 the suffix is empty.
        titleLike += subTitleLike;

        titleView.setText(Html.fromHtml(titleLike));
    }

    /**
     * Hides the activity's toolbar and wires the fragment's own bar. Close goes back through the
     * activity, the more button opens the menu, and tapping the like title opens the like list. It
     * also assigns titleView and webProgress, which the like callbacks and the progress listener
     * write to.
     */
    public void initActionBar() {
        activity.getToolbar().setVisibility(View.GONE);

        moreButton = rootView.findViewById(R.id.ab_more_btn);
        closeButton = rootView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        // Set title
        titleView = (TextView) rootView.findViewById(R.id.ab_title);
        webProgress = (ProgressBar) rootView
                .findViewById(R.id.progress_web_loading);

        // Set option button
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // menuItems is read when the button is tapped, so it has been built by
                // buildMenuItems even though this listener is attached earlier.
                DialogHelper.getInstance((Context) activity).showMenu(webView, listener, menuItems);
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLikeList();
            }
        });
    }

    @Override
    public void onItemClick2(View view, Object item, int menuId) {
        // The ids are the same numbers given to the items in buildMenuItems; any other id is
        // ignored.
        switch (menuId) {
            case 192:
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share_now);
                // On the original page the menu's item, if any, is shared directly. Elsewhere a known feed
                // for the URL is shared, otherwise the page metadata is fetched and shared as a
                // new feed.
                if (currentUrl.equals(actionUrl) && item != null) {
                    shareNow((FeedModelOnMedia) item);
                } else {
                    FeedModelOnMedia tempFeed = feedManager.findFeedByUrl(currentUrl);
                    if (tempFeed == null) {
                        shareCurrentUrl();
                    } else {
                        shareNow(tempFeed);
                    }
                }
                break;
            case 102:
                // Copies currentUrl, so the link copied is the page shown now, not necessarily the
                // one the fragment was opened with.
                ClipboardHelper.copyToClipboard(activity, currentUrl);
                activity.showToast(R.string.copy_to_clipboard);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy);
                break;
            case 193:
                // Hands currentUrl and the analytics ids to OnMediaActionHelper for writing a
                // status with the link.
                OnMediaActionHelper.getInstance(activity).shareLink(currentUrl, gaCategory, gaAction);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_write_status);
                break;
            case 217:
                openLikeList();
                break;
            case 215:
                openShareList();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the like on a known feed. The feed and button change first through updateLikeState,
     * then logApp sends LIKE or UNLIKE with the feed's own URL and row id. A reply other than code
     * 200, a body without a code, invalid JSON or a network error calls updateLikeState with the
     * old state to undo the change. On success likeUsers is edited to match, and the title is
     * rebuilt from the feed's count.
     */
    public void likeFeed(final FeedModelOnMedia feed) {
        if (!NetworkHelper.isConnectivityAvailable(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }

        // Captured before the change so that both the action sent and the undo state come from the
        // same value.
        final boolean isLiked = feed.getIsLike() == 1;
        FeedModelOnMedia.ActionLogApp actionLogApp = (isLiked) ? FeedModelOnMedia.ActionLogApp.UNLIKE : FeedModelOnMedia.ActionLogApp.LIKE;
        updateLikeState(feed, !isLiked);
        restClient.logApp(feed.getFeedContent().getUrl(), "", actionLogApp, "", feed.getStringRowId(), "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "actionLike: onresponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("code")) {
                        int code = jsonObject.getInt("code");
                        if (code == 200) {
                            if (!isLiked) {
                                // A like puts the current user first and keeps only the first two
                                // entries, since the title shows at most two names: [B, C] becomes
                                // [me, B].
                                likeUsers.add(0, new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
                                ArrayList<UserInfo> tmpLike;
                                if (likeUsers.size() > 2) {
                                    tmpLike = new ArrayList<>();
                                    tmpLike.add(0, likeUsers.get(0));
                                    tmpLike.add(1, likeUsers.get(1));
                                    likeUsers = tmpLike;
                                }
                            } else {
                                // An unlike clears a one-entry list whatever it holds, and removes
                                // the current user's number from a two-entry list when it is
                                // there; any other size is only logged.
                                if (likeUsers.size() == 0) {
                                    AppLogger.info(TAG, "Loi roi, size phai khac 0");
                                } else if (likeUsers.size() == 1) {
                                    likeUsers.clear();
                                } else if (likeUsers.size() == 2) {
                                    int index = -1;
                                    for (int i = 0; i < likeUsers.size(); i++) {
                                        if (likeUsers.get(i).getMsisdn().equals(currentUser.getPhoneNumber())) {
                                            index = i;
                                            break;
                                        }
                                    }
                                    if (index != -1) {
                                        likeUsers.remove(index);
                                    }
                                } else {
                                    AppLogger.info(TAG, "Loi roi, size phai < 3");
                                }
                            }
                            // The feed's count was already changed by updateLikeState before the
                            // request, so the title shows the new total.
                            updateLikeText(feed.getFeedContent().getCountLike());
                        } else {
                            updateLikeState(feed, isLiked);
                            activity.showToast(R.string.e601_error_but_undefined);
                        }
                    } else {
                        updateLikeState(feed, isLiked);
                        activity.showToast(R.string.e601_error_but_undefined);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateLikeState(feed, isLiked);
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateLikeState(feed, isLiked);
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });
    }

    /**
     * The URL-only version of likeFeed, used for pages without a feed: isLike is the current liked
     * flag, so true sends UNLIKE. It sends currentUrl with an empty row id and moves liked and
     * totalLike through updateLikeUi. Any failure calls updateLikeUi with the old flag to undo the
     * change, and success edits likeUsers the same way as likeFeed.
     */
    public void likeOrUnlike(final boolean isLike) {
        if (!NetworkHelper.isConnectivityAvailable(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }

        // Reads the flag before updateLikeUi changes it, so the action matches the state the user
        // saw.
        FeedModelOnMedia.ActionLogApp actionLogApp = (isLike) ? FeedModelOnMedia.ActionLogApp.UNLIKE : FeedModelOnMedia.ActionLogApp.LIKE;
        updateLikeUi(!isLike);
        restClient.logApp(currentUrl, "", actionLogApp, "", "", "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "actionLike: onresponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("code")) {
                        int code = jsonObject.getInt("code");
                        if (code == 200) {
                            if (!isLike) {
                                likeUsers.add(0, new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
                                ArrayList<UserInfo> tmpLike;
                                if (likeUsers.size() > 2) {
                                    tmpLike = new ArrayList<>();
                                    tmpLike.add(0, likeUsers.get(0));
                                    tmpLike.add(1, likeUsers.get(1));
                                    likeUsers = tmpLike;
                                }
                            } else {
                                if (likeUsers.size() == 0) {
                                    AppLogger.info(TAG, "Loi roi, size phai khac 0");
                                } else if (likeUsers.size() == 1) {
                                    likeUsers.clear();
                                } else if (likeUsers.size() == 2) {
                                    int index = -1;
                                    for (int i = 0; i < likeUsers.size(); i++) {
                                        if (likeUsers.get(i).getMsisdn().equals(currentUser.getPhoneNumber())) {
                                            index = i;
                                            break;
                                        }
                                    }
                                    if (index != -1) {
                                        likeUsers.remove(index);
                                    }
                                } else {
                                    AppLogger.info(TAG, "Loi roi, size phai < 3");
                                }
                            }
                            // totalLike was already moved by updateLikeUi, so a like on 3 shows 4
                            // here.
                            updateLikeText(totalLike);
                        } else {
                            updateLikeUi(isLike);
                            activity.showToast(R.string.e601_error_but_undefined);
                        }
                    } else {
                        updateLikeUi(isLike);
                        activity.showToast(R.string.e601_error_but_undefined);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    updateLikeUi(isLike);
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateLikeUi(isLike);
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });
    }

    /**
     * Set in onSaveInstanceState and cleared in onResume; onStop skips the feed notification while
     * it is set, that is, when the stop comes together with a state save.
     */
    private boolean isSavingState = false;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onPause() {
        super.onPause();
        // Pauses WebView processing that can be paused, such as animations, while the fragment is
        // not in the foreground.
        webView.onPause();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onResume() {
        webView.onResume();
        // A return to the foreground clears the flag, so the next plain stop calls showNotify
        // again.
        isSavingState = false;
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        DialogHelper.getInstance((Context) activity).dismissMenu();
        if (!isSavingState) {
            // Calls showNotify only when the stop was not preceded by a state save.
            feedManager.showNotify(true, false);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The null check and reset make a second destroy pass harmless, and drop the reference so
        // the view can be freed.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, together with the assignment in onAttach, so the fragment's callback
        // reference lasts only while it is attached.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes actionUrl under the same key newInstance uses for the arguments, and marks the
        // save so onStop can see it.
        outState.putString("data", actionUrl);
        isSavingState = true;
        super.onSaveInstanceState(outState);
    }
}
