/*
 * Shows a web page inside the app and adds social actions on top of it: like, comment, share, copy
 * link, and lists of who liked or shared. onCreate works out which address to open and looks for a
 * matching cached feed item through FeedManager. It then builds the views, loads the page and asks
 * the server for the page's like status. Two addresses are tracked. actionUrl is the page the
 * screen opened with, and currentUrl follows navigation inside the WebView. Most actions use the
 * cached feed item only while the two are equal, and otherwise fall back to server calls keyed by
 * URL alone. Like actions change the button and counts at once and roll them back when the server
 * call fails or does not answer with code 200.
 */
package com.jalrolix.mocha.activity;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalrolix.mocha.adapter.UserTokenAdapter;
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
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.OnMediaActionHelper;
import com.jalrolix.mocha.helper.ViewHelper;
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

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ClickHandler.ClickCallback so the popup menu opened from the more button reports the
 * chosen entry back through onItemClick2.
 */
public class WebViewActivity extends BaseSlidingFragmentActivity implements ClickHandler.ClickCallback {
	static final String TAG = "WebViewActivity";
	private FeedManager feedManager;
	private WebView webView;
	private ProgressBar webLoadingBar;
	private OnMediaApi feedApi;
	private FeedModelOnMedia feedModel;
	private View closeButton;
	private View moreButton;
	private TextView titleText;
	private Resources resources;
	private int feedType; // 0 - feed, 1 - temp feed, 2 - last feed
	private TagsCompletionView commentInput;
	private View sendButton;
	private ContactManager dataManager;
	protected UserTokenAdapter commentAdapter;
	private int gaCategory;
	private int gaAction;
	private ProgressBar onMediaLoadingBar;
	/**
	 * Kept in a field so onBackPressed can ask it to leave full-screen mode.
	 */
	private CustomChromeClient chromeClient=null;
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private RelativeLayout titleBarLayout;
	/**
	 * The activity's original layout root, saved while a full-screen view replaces the content and
	 * put back in onHideCustomView.
	 */
	private View mContentRoot;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private TextView avatarTextView;
	private CircleImageView avatarImage;
	private ApplicationController app;
	/**
	 * Always this activity; passed to DialogHelper as the popup menu callback.
	 */
	private ClickHandler.ClickCallback listener;
	private ArrayList<MenuItem> menuItems;
	SwipyRefreshLayout refreshLayout;
	ImageButton likeButton;
	/**
	 * likeCount and liked are the like state for the URL-only path: loadLikeStatus fills them and
	 * applyLikeState changes them.
	 */
	long likeCount;
	boolean liked = false;
	/**
	 * actionUrl is the address the screen opened with; currentUrl is the address now shown,
	 * updated from page progress.
	 */
	String actionUrl;
	String currentUrl;
	private ReengAccount currentUser;
	private View topAdsView;
	private View bottomAdsView;
	private ImageView topAdsCloseButton;
	private ImageView bottomAdsCloseButton;
	private ImageView topAdsImage;
	private ImageView bottomAdsImage;
	/**
	 * Last normalized address whose like status was requested; empty means no request yet, so the
	 * first call always goes out.
	 */
	private String lastTitleUrl = "";
	private String userKey;
	/**
	 * Users named in the like summary; updateLikeSummary reads at most the first two entries, and
	 * entries may be null.
	 */
	ArrayList<UserInfo> likedUsers = new ArrayList<>();
	private String commentTags = "";
	/**
	 * Ad target and image addresses stay empty until a like-status reply supplies them.
	 */
	String adsUrl = "";
	String adsImageUrl = "";

	@Override
	public void onBackPressed() {
		if ((mCustomViewContainer != null) && (mCustomView != null)) {
			AppLogger.info(TAG, "mCustomViewContainer !null");
			chromeClient.onHideCustomView();
		} else if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any popup shown through DialogHelper is closed before the configuration change is passed
		// on.
		DialogHelper.getInstance((Context) this).dismissPopup();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_webview);

		app = (ApplicationController) getApplication();
		userKey = app.getAccountManager().getUserKey();
		resources = getResources();
		dataManager = app.getContactManager();
		feedManager = app.getFeedManager();
		currentUser = app.getAccountManager().getCurrentUser();

		listener = this;
		feedApi = new OnMediaApi(app);

		gaCategory = R.string.ga_category_onmedia;
		gaAction = R.string.ga_onmedia_action_web;

		// actionUrl is resolved in order: the "data" extra, then the intent's data, then a home
		// address from shared preferences with a built-in default.
		actionUrl = getIntent().getStringExtra("data");
		// A link opened in the app (a VIEW intent for this package) carries its address as data.
		if (TextUtils.isEmpty(actionUrl) && getIntent().getData() != null) {
			actionUrl = getIntent().getDataString();
		}

		if (TextUtils.isEmpty(actionUrl)) {
			actionUrl = getSharedPreferences("com.jalrolix.reeng.app", 0).getString("pref_url_web_view_home", "http://messenger-home.example");
		}
		// currentUrl starts equal to actionUrl. CustomChromeClient moves it as the page navigates,
		// and many actions check whether the two still match.
		currentUrl = actionUrl;

		// feed_type picks which cache is searched. Type 2 takes the last feed whatever the URL;
		// type 1 searches the temp feeds; any other value searches the main feed.
		feedType = getIntent().getIntExtra("feed_type", 0);
		if (feedType == 2)
			feedModel = feedManager.getLastFeed();
		else if (feedType == 1)
			feedModel = feedManager.findTempFeedByUrl(actionUrl);
		else
			feedModel = feedManager.findFeedByUrl(actionUrl);

		// For an item of type "total", the item's open link is loaded instead. Both addresses move
		// to it, so the cached item still counts as the current page.
		if (feedModel != null && feedModel.getFeedContent().getItemType().equals("total")) {
			currentUrl = actionUrl = feedModel.getFeedContent().getOpenLink();
		}

		// Order matters. findViews creates the views and the comment adapter. setupWebView
		// attaches CustomChromeClient. onInviteClicked2 binds titleText and webLoadingBar, which
		// page progress and the like summary write to. setListeners installs the WebViewClient
		// before the first load.
		findViews();
		setupWebView();
		onInviteClicked2();
		setListeners();
		AppLogger.info(TAG, "load: " + actionUrl);
		webView.loadUrl(actionUrl);
		// The menu items capture feedModel, so they are built only after the feed lookup above.
		openRegisterVip();
		logOpenWebview();
		// First like-status request. onPageFinished repeats it for later pages, and loadLikeStatus
		// skips an address it has just asked about.
		loadLikeStatus(actionUrl);

		// The icon starts from the cached item's like flag; with no cached item it is not set
		// here.
		if (feedModel != null) {
			if (feedModel.getIsLike() == 1)
				likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border_press);
			else
				likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border);
		}

		// Like and send share one slot, and the comment box's TextWatcher swaps them as text
		// appears or disappears.
		likeButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_news);

		// On tablets the input method is kept from taking the whole screen; on phones the keyboard
		// shows no special action key.
		if (DeviceUtils.isTablet(this)) {
			commentInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		} else {
			commentInput.setImeOptions(EditorInfo.IME_ACTION_NONE);
		}
	}

	@Override
	public void onDestroy() {
		// The null check keeps a repeated destroy harmless once the WebView has been released.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPause() {
		super.onPause();
		// The WebView is paused after the activity and resumed before it, so the page does no
		// extra processing while the screen is hidden.
		webView.onPause();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {
		webView.onResume();
		super.onResume();
	}

	@Override
	public void onStop() {
		DialogHelper.getInstance((Context) this).dismissPopup();
		feedManager.showNotify(true, false);
		super.onStop();
	}

	/**
	 * Shows full-screen content from the page by swapping the activity's content view. Page
	 * progress drives the loading bar and currentUrl.
	 */
	private class CustomChromeClient extends WebChromeClient {

		/**
		 * A single params object shared by the container and the full-screen view, both filling
		 * the screen.
		 */
		FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		CustomChromeClient() {
			super();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// if a view already exists then immediately terminate the new one
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			// The title bar is hidden for as long as the full-screen view is shown.
			titleBarLayout = (RelativeLayout) findViewById(R.id.ab_webview);
			titleBarLayout.setVisibility(View.GONE);

			mCustomViewContainer = new FrameLayout(WebViewActivity.this);
			mCustomViewContainer.setLayoutParams(fullScreenParams);
			mCustomViewContainer.setBackgroundResource(android.R.color.black);
			view.setLayoutParams(fullScreenParams);
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;

			mCustomViewContainer.setVisibility(View.VISIBLE);
			// The current layout root is saved before setContentView replaces it, so
			// onHideCustomView can restore it.
			mContentRoot = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			setContentView(mCustomViewContainer);
		}

		@Override
		public void onHideCustomView() {

			// A hide with no view showing does nothing; onBackPressed also checks mCustomView
			// before calling this.
			if (mCustomView == null) {
				return;
			}

			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			// Tells the WebView the custom view is gone so the page can leave its full-screen
			// state.
			mCustomViewCallback.onCustomViewHidden();

			titleBarLayout.setVisibility(View.VISIBLE);
			// The saved layout comes back as the content, and the avatar is then drawn again from
			// the current account.
			setContentView(mContentRoot);

            app.getAvatarManager().displayAvatar(avatarImage, avatarTextView, avatarTextView,
                    app.getAccountManager().getCurrentUser(), null);
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			// Progress below 20 is raised to 20, so the bar shows a visible part from the start;
			// for example, a reported 5 displays as 20.
			if (progress < 20) progress = 20;
			// currentUrl is taken from the WebView only past 50 percent, normalized by
			// ClipboardHelper. A redirect or a link followed inside the page therefore changes
			// currentUrl but never actionUrl.
			if(progress > 50){
				AppLogger.info(TAG, "webview get url: " + view.getUrl() + " get ori: "+ view.getOriginalUrl());
				currentUrl = ClipboardHelper.normalizeUrl(view.getUrl());
			}
			webLoadingBar.setProgress(progress);
			// The bar hides at 95 or more: a reported 94 keeps it visible, and 100 hides it.
			webLoadingBar.setVisibility(progress >= 95 ? View.INVISIBLE : View.VISIBLE);
		}

	}

	/**
	 * Looks up the views and hides the spinner and both ad banners until an ad image arrives. The
	 * comment box gets a UserTokenAdapter over the contact display list, so contacts can be tagged
	 * in comments.
	 */
	private void findViews(){
		webView = (WebView) findViewById(R.id.webview);
		onMediaLoadingBar = (ProgressBar) findViewById(R.id.progress_loading_onmedia);
		onMediaLoadingBar.setVisibility(View.GONE);
		refreshLayout = (SwipyRefreshLayout) findViewById(R.id.webview_swipy_layout);
		sendButton =  findViewById(R.id.person_chat_detail_send_reeng_text);
		commentInput = (TagsCompletionView) findViewById(R.id.person_chat_detail_input_text);
		commentAdapter = new UserTokenAdapter(app, dataManager.getDisplayList(), commentInput);
		commentInput.setAdapter(commentAdapter);
		commentInput.setHint(R.string.onmedia_hint_enter_comment);
		avatarTextView = (TextView) findViewById(R.id.tvw_onmedia_avatar);
		avatarImage = (CircleImageView) findViewById(R.id.img_onmedia_avatar);
		app.getAvatarManager().displayAvatar(avatarImage, avatarTextView, avatarTextView,
				app.getAccountManager().getCurrentUser(), null);
		likeButton = (ImageButton) findViewById(R.id.btn_like_video);
		topAdsView= findViewById(R.id.top_ads);
		bottomAdsView= findViewById(R.id.bottom_ads);
		topAdsView.setVisibility(View.GONE);
		bottomAdsView.setVisibility(View.GONE);
		// Both banners contain children with the same ids, so each lookup starts from its own
		// banner view.
		bottomAdsCloseButton = (ImageView) bottomAdsView.findViewById(R.id.ic_close);
		topAdsCloseButton = (ImageView) topAdsView.findViewById(R.id.ic_close);
		topAdsImage= (ImageView) topAdsView.findViewById(R.id.img_ad);
		bottomAdsImage= (ImageView) bottomAdsView.findViewById(R.id.img_ad);
	}

	/**
	 * Enables JavaScript and pinch zoom with a wide viewport. The on-screen zoom buttons are
	 * turned off when DeviceUtils.shouldHideZoomControls says so.
	 */
	private void setupWebView () {
		chromeClient = new CustomChromeClient();
		webView.setWebChromeClient(chromeClient);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		if (DeviceUtils.shouldHideZoomControls()) {
			webSettings.setDisplayZoomControls(false);
		}
	}

	private void setListeners () {

		bottomAdsCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bottomAdsView.setVisibility(View.GONE);
			}
		});

		topAdsCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topAdsView.setVisibility(View.GONE);
			}
		});

		// Acts only while the page has history. The step back runs on the key's non-down event,
		// and the down event returns false.
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
					if (event.getAction() != KeyEvent.ACTION_DOWN) {
						AppLogger.info(TAG, "goback");
						webView.goBack();
						return true;
					}
				}
				return false;
			}

		});
		
		// Refresh reloads currentUrl, the page the user navigated to, not the one the screen
		// opened with.
		refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyDirection direction) {
				webView.loadUrl(currentUrl);
			}

		});
		
		webView.setWebViewClient(new UrlWebViewClient() {

			@Override
			public void onPageFinished (WebView view, String url) {
				AppLogger.info(TAG, "onPageFinished currentUrl: " + currentUrl + " actionUrl: " + actionUrl);
				loadLikeStatus(currentUrl);
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
			}

			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				AppLogger.info(TAG, "onPageStarted: " + url);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
				// Every branch returns true, so the WebView never loads the link on its own. This
				// code either hands the link to another app or loads it explicitly.
				AppLogger.info(TAG, "shouldOverrideUrlLoading currentUrl: " + currentUrl);

				if (url.startsWith("intent://")) {
					Intent intent;
					try {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException e) {
						AppLogger.error(TAG, "shouldOverrideUrlLoading parse error", e);
						return true;
					}
					// Adding the BROWSABLE category and clearing the component and selector
					// resolves the target only among activities that accept links from a browser,
					// not one the page names directly.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// When no activity can take the intent, the page may supply
						// browser_fallback_url, which is loaded in this WebView; without one,
						// nothing happens.
						String fallbackUrl = intent.getStringExtra("browser_fallback_url");
						if (!TextUtils.isEmpty(fallbackUrl)) {
							view.loadUrl(fallbackUrl);
						}
					}
					return true;
				}

				// Store, video-app, phone and mail schemes are sent out as ACTION_VIEW for another
				// app to handle.
				if (url.startsWith("market://")
						|| url.startsWith("vnd:youtube") || url.startsWith("tel:")
						|| url.startsWith("mailto:")) {

					Intent intent =  new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					return true;
				}

				// All other links load in this WebView, so navigation stays on this screen and
				// currentUrl follows it.
				view.loadUrl(url);
				return true;
			}
		});


		commentInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {
				AppLogger.info(TAG, "link: " +s.toString());
				String text = s.toString();
				if ((!text.isEmpty()) && (likeButton.getVisibility() == View.VISIBLE)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							likeButton.setVisibility(View.GONE);
							sendButton.setVisibility(View.VISIBLE);
						}
					});

				} else if (text.isEmpty()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sendButton.setVisibility(View.GONE);
							likeButton.setVisibility(View.VISIBLE);
						}
					});
				}

			}

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count,
										   int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {}

		});

		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendComment();
			}
		});

		likeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_like);
				// The cached-item path is used only while still on the opening page and when the
				// item is not "total". Otherwise the like is toggled by URL, starting from the
				// liked flag that loadLikeStatus set.
				if (feedModel != null && currentUrl.equals(actionUrl) && !feedModel.getFeedContent().getItemType().equals("total")) {
					actionLike(feedModel);
				}
				else
					toggleLike(liked);
			}
		});

	}

	/**
	 * Reports the opening address once per onCreate; the reply and any error are only logged.
	 */
	private void logOpenWebview() {
		feedApi.logClickLink(actionUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				AppLogger.info(TAG, "logOpenWebview response: " + s);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				volleyError.printStackTrace();
			}
		});
	}

	/**
	 * Empty text and offline state are rejected before anything changes. Tagged users are turned
	 * into a JSON string kept in commentTags, and the raw text comes from the tagged text. The box
	 * is cleared and the local comment count raised before the request is sent, whatever its
	 * result.
	 */
	private void sendComment() {
		if (commentInput.getText().toString().length() == 0) return;
		if (!NetworkHelper.isConnected(this)) {
			showToast(R.string.no_connectivity_check_again);
			return;
		}
		AppLogger.info(TAG, "send text: " + commentInput.getText().toString());
		ArrayList<TagOnMedia> tagsOnMedia = feedManager.buildTags(commentInput.getUserInfo());
		commentTags = feedManager.tagsToJson(tagsOnMedia);
		String textAfterGetRaw = ClipboardHelper.getRawText(commentInput.getTextTag());
		commentInput.clearText();
		AppLogger.info(TAG, "text after getRaw: " + textAfterGetRaw);
		incrementCommentCount();
		// The feed id is sent only when the cached item matches the page shown. After navigation,
		// or with no item, the comment goes out by URL with an empty id.
		String feedId = (feedModel == null || !currentUrl.equals(actionUrl)) ? "" : feedModel.getStringRowId();
		feedApi.logApp(currentUrl, "", FeedModelOnMedia.ActionLogApp.COMMENT, textAfterGetRaw, feedId,
				commentTags, //tags
				new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				AppLogger.info(TAG, "actionComment: onresponse: " + response);
				try {
					JSONObject jsonObj = new JSONObject(response);
					// Only a "code" of 200 counts as success. A missing code, any other code, or
					// an unparsable body shows the generic error.
					if (jsonObj.has("code")) {
						int code = jsonObj.getInt("code");
						if (code == 200) {
							showToast(R.string.comment_success);
							return;
						}
					}

					showToast(R.string.e601_error_but_undefined);
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.e601_error_but_undefined);
				}
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLogger.info(TAG, "Response error" + error.getMessage());
				showToast(R.string.e601_error_but_undefined);
			}
		});

		trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_comment);
	}

	/**
	 * Used when the page has no cached feed item: asks the server for its metadata with the share
	 * action. Each missing field throws, and the catch only logs it, so no toast appears. The code
	 * is read with getString and parsed, so a string or a number both work. With 200, "content" is
	 * parsed by Gson into a FeedContent and recorded; otherwise the server's "desc" is shown.
	 */
	private void handleShareCurrentUrl() {
		feedApi.getMetaDataWithAction(currentUrl, FeedModelOnMedia.ActionLogApp.SHARE,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						AppLogger.info(TAG, " handleShareCurrentUrl response: " + response);
						try {
							JSONObject resJsonObj = new JSONObject(response);
							if (!resJsonObj.has("code")) {
								throw new Exception();
							}

							int code = Integer.parseInt(resJsonObj.getString("code"));

							if (code == 200) {
								if (!resJsonObj.has("content")) {
									throw new Exception();
								}

								String mediaContent = resJsonObj.getString("content");
								Gson gson = new Gson();
								FeedContent feedContent = gson.fromJson(mediaContent, FeedContent.class);

								if (feedContent == null) {
									throw new Exception();
								}

								recordShare(feedContent);
							} else {
								if (!resJsonObj.has("desc")) {
									throw new Exception();
								}

								String desc = resJsonObj.getString("desc");
								showToastWithDuration(desc, Toast.LENGTH_SHORT);
							}

						} catch (Exception e) {
							AppLogger.error(TAG, "getMetaDataFromServer parse error", e);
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
	 * Only the cached item of the opening page is counted; for example, a count of 4 becomes 5.
	 */
	private void incrementCommentCount() {
		if (currentUrl.equals(actionUrl) && feedModel != null) {
			long countComment = feedModel.getFeedContent().getCountComment();
			feedModel.getFeedContent().setCountComment(countComment + 1);
		}
	}

	/**
	 * Adds the shared post locally, and feedType picks the list. For the main feed, an existing
	 * item with the same URL is removed and reused, so it moves to the top instead of appearing
	 * twice; its share count rises by one and it is also added to the post list. For temp feeds, a
	 * new model goes to the head of the temp list.
	 */
	private void recordShare (FeedContent feed) {
		FeedModelOnMedia feedM = new FeedModelOnMedia();
		if (feedType == 0) {
			// on feed
			FeedModelOnMedia itemModel = feedManager.findFeedByUrl(currentUrl);
			if (itemModel != null) {
				feedManager.getFeedList().remove(itemModel);
				feedM = itemModel;
			} else {
				feedM.setFeedContent(feed);
				feedM.setIsLike(0);
				feedM.setIsShare(0);
			}

			long countShare = feedM.getFeedContent().getCountShare();
			feedM.getFeedContent().setCountShare(countShare + 1);
			feedM.setIsShare(1);
			feedM.setUserInfo(new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
			feedM.setTimeStamp(System.currentTimeMillis());
			feedM.setTimeServer(System.currentTimeMillis());
			feedM.setActionType(FeedModelOnMedia.ActionLogApp.SHARE);

			feedManager.getFeedList().add(0, feedM);
			feedManager.getFeedListPost().add(feedM);

		} else if (feedType == 1) {
			feedM.setFeedContent(feed);
			feedM.setIsLike(0);
			feedM.setIsShare(0);
			long countShare = feedM.getFeedContent().getCountShare();
			feedM.getFeedContent().setCountShare(countShare+1);

			feedM.setUserInfo(new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
			feedM.setTimeStamp(System.currentTimeMillis());
			feedM.setTimeServer(System.currentTimeMillis());
			feedM.setActionType(FeedModelOnMedia.ActionLogApp.SHARE);

			feedManager.getTempFeeds().add(0, feedM);
		} else {
			feedM.setFeedContent(feed);
			feedM.setIsLike(0);
			feedM.setIsShare(0);
			long countShare = feedM.getFeedContent().getCountShare();
			feedM.getFeedContent().setCountShare(countShare+1);

			feedM.setUserInfo(new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
			feedM.setTimeStamp(System.currentTimeMillis());
			feedM.setTimeServer(System.currentTimeMillis());
			feedM.setActionType(FeedModelOnMedia.ActionLogApp.SHARE);
		}

		showToast(R.string.onmedia_share_success);
	}

	/**
	 * Adds +1 or -1 to the feed's like count and sets flag and icon to match; for example, 7
	 * becomes 8 on like. Passing the previous state undoes an earlier call, which the failure
	 * paths of actionLike rely on.
	 */
	private void setLikeState(FeedModelOnMedia feed, boolean isLike) {
		int flag;
		if (isLike) {
			flag = 1;
			feed.setIsLike(1);
			likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border_press);
		} else {
			flag = -1;
			feed.setIsLike(0);
			likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border);
		}

		long countLike = feed.getFeedContent().getCountLike();
		feed.getFeedContent().setCountLike(countLike + flag);
	}

	/**
	 * Rejects an item already marked shared, or offline state. Sends the feed content serialized
	 * by Gson with its URL and row id. On 200, an existing item with that URL is moved to the
	 * front of the feed list, or a new model is built; either way it is marked shared and its
	 * share count rises by one. Code 206 means already shared; anything else shows the generic
	 * error.
	 */
	private void shareNow (final FeedModelOnMedia feed) {
		if (feed.getIsShare() == 1) {
			showToast(R.string.onmedia_already_shared);
			return;
		}
		if (!NetworkHelper.isConnected(this)) {
			showToast(R.string.no_connectivity_check_again);
			return;
		}

		Gson gson = new Gson();
		final String mediaContent = gson.toJson(feed.getFeedContent());
		final String feedUrl = feed.getFeedContent().getUrl();
		final String feedId = feed.getStringRowId();

		feedApi.logApp(feedUrl, mediaContent, FeedModelOnMedia.ActionLogApp.SHARE, "", feedId, "",
				new com.android.volley.Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				AppLogger.info(TAG, "handleShareNow: onresponse: " + response);
				FeedModelOnMedia feedM;
				try {
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj.has("code")) {
						int code = jsonObj.getInt("code");
						if (code == 200) {
							showToast(R.string.onmedia_share_success);
							feedM = new FeedModelOnMedia();
							FeedModelOnMedia itemModel = feedManager.findFeedByUrl(feedUrl);
							if (itemModel != null) {
								feedManager.getFeedList().remove(itemModel);
								feedM = itemModel;
							} else {
								feedM.setFeedContent(feedModel.getFeedContent());
								feedM.setIsLike(0);
							}

							feedM.setIsShare(1);
							long countShare = feedM.getFeedContent().getCountShare();
							feedM.getFeedContent().setCountShare(countShare+1);
							feedM.setUserStatus("");
							feedM.setUserInfo(new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
							feedM.setTimeStamp(System.currentTimeMillis());
							feedM.setTimeServer(System.currentTimeMillis());
							feedM.setActionType(FeedModelOnMedia.ActionLogApp.SHARE);

							feedManager.getFeedList().add(0, feedM);
							feedManager.showNotify(true, true);
							feedManager.getFeedListPost().add(feedM);

							return;
						} else if (code == 206) {
							showToast(R.string.onmedia_already_shared);
							return;
						}
					}

					showToast(R.string.e601_error_but_undefined);
				} catch (JSONException e) {
					e.printStackTrace();
					showToast(R.string.e601_error_but_undefined);
				}
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showToast(R.string.e601_error_but_undefined);
			}
		});
	}


	/**
	 * Normalizes the address and skips it when it equals the last one requested. lastTitleUrl is
	 * set before the reply arrives, so an address whose request failed is not asked again until
	 * another address comes between.
	 */
	private void loadLikeStatus(String titleUrl) {
		String newTitleUrl = ClipboardHelper.normalizeUrl(titleUrl);
		if (!TextUtils.isEmpty(lastTitleUrl) && newTitleUrl.equals(lastTitleUrl)) {
			return;
		}
		lastTitleUrl = newTitleUrl;
		feedApi.getLikeTitle(newTitleUrl, new Response.Listener<RestAllFeedAction>() {
			@Override
			public void onResponse(RestAllFeedAction restAllFeedAction) {
				if (restAllFeedAction.getCode() == 200) {
					liked = restAllFeedAction.getIsLike() != 0;

					likedUsers = restAllFeedAction.getUserLikes();

					// While on the opening page, the icon follows the cached item from onCreate
					// and actionLike, so server state sets the icon only after navigation.
					if (!currentUrl.equals(actionUrl)) {
						if (liked) {
							likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border_press);
						} else {
							likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border);
						}
					}

					// Ad values are replaced only when present, so a reply without them keeps the
					// earlier ones.
					if (restAllFeedAction.getAdsImageUrl() != null) {
							AppLogger.warn(TAG, restAllFeedAction.getAdsImageUrl());
							adsImageUrl = restAllFeedAction.getAdsImageUrl();
					}

					if (restAllFeedAction.getAdsUrl() != null) {
							AppLogger.warn(TAG, restAllFeedAction.getAdsUrl());
							adsUrl = restAllFeedAction.getAdsUrl();
					}

					// likeCount seeds the URL-only toggle. The summary is redrawn, and the bottom
					// ad is shown if an image address is known.
					likeCount = restAllFeedAction.getTotalLike();
					updateLikeSummary(restAllFeedAction.getTotalLike());
					openInviteFriend();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				AppLogger.info(TAG, "getTitleLike onErrorResponse: " + volleyError.toString());
			}
		});
	}

	/**
	 * The current user shows as the "you" string. Others show as the contact name, then the
	 * server-supplied name, then the masked number. getMsisdn must not be null here, since equals
	 * is called on it.
	 */
	private String getDisplayName(UserInfo userInfo) {
		String name;
		if (currentUser != null && userInfo.getMsisdn().equals(currentUser.getPhoneNumber())) {
			name = resources.getString(R.string.you);
		} else {
			ContactModel contact = dataManager.getPhoneNumberByKey(userInfo.getMsisdn());
			name = contact != null? contact.getName() :
					(!TextUtils.isEmpty(userInfo.getName())? userInfo.getName() :
							TextFormatUtils.maskString(userInfo.getMsisdn()));
		}
		return name;
	}

	/**
	 * Builds the like summary shown in titleText from the total and at most the first two
	 * likedUsers, with names in bold. A null entry counts as an unnamed liker and becomes part of
	 * a number instead.
	 */
	private void updateLikeSummary(long totalLike) {
		String message;
		int likedUserSize = likedUsers.size();
		if (totalLike == 0) {
			// No likes yet: a prompt string is shown instead of names.
			message = resources.getString(R.string.onmedia_fisrt_like);
		} else if (totalLike == 1) {
			String name;
			if (likedUserSize == 0) {
				name = "1 " + resources.getString(R.string.onmedia_person);
				AppLogger.info(TAG, "1 person liked this");
			} else {
				AppLogger.info(TAG, "contact A liked this");
				UserInfo User0 = likedUsers.get(0);
				if (User0 != null) {
					name = getDisplayName(User0);
				} else {
					name = "1 " + resources.getString(R.string.onmedia_person);
				}
			}

			message = new StringBuilder().append(ClipboardHelper.boldText(name)).append(" ").append(resources.getString(R.string.onmedia_like_this)).toString();
		} else if (totalLike == 2) {
			String name;
			String name2;
			if (likedUserSize == 0) {
				AppLogger.info(TAG, "2 people liked this");
				name = "2 " + resources.getString(R.string.onmedia_people);
				message = new StringBuilder().append(ClipboardHelper.boldText(name)).append(" ").append(resources.getString(R.string.onmedia_like_this)).toString();
				titleText.setText(Html.fromHtml(message));
				return;
			} else if (likedUserSize == 1) {
				AppLogger.info(TAG, "contact A and 1 other liked this");

				UserInfo User0 = likedUsers.get(0);
				if (User0 != null) {
					name = getDisplayName(User0);
					name2 = "1 " + resources.getString(R.string.onmedia_other);
				} else {
					name = "2 " + resources.getString(R.string.onmedia_others);
					message = new StringBuilder().append(ClipboardHelper.boldText(name)).append(" ").append(resources.getString(R.string.onmedia_like_this)).toString();
					titleText.setText(Html.fromHtml(message));
					return;
				}
			} else {
				UserInfo User0 = likedUsers.get(0);
				UserInfo User1 = likedUsers.get(1);
				if (User0 != null && User1 != null) {
					AppLogger.info(TAG, "contact A and contact B liked this");
					name = getDisplayName(User0);
					name2 = getDisplayName(User1);
				} else if (User0 == null && User1 != null) {
					AppLogger.info(TAG, "contact B and 1 other liked this");
					name = getDisplayName(User1);
					name2 = "1 " + resources.getString(R.string.onmedia_other);
				} else if (User0 != null && User1 == null) {
					AppLogger.info(TAG, "contact A and 1 other liked this");
					name = getDisplayName(User0);
					name2 = "1 " + resources.getString(R.string.onmedia_other);
				} else {
					AppLogger.info(TAG, "2 people liked this");
					name = "2 " + resources.getString(R.string.onmedia_people);
					message = new StringBuilder().append(ClipboardHelper.boldText(name)).append(" ").append(resources.getString(R.string.onmedia_like_this)).toString();
					titleText.setText(Html.fromHtml(message));
					return;
				}
			}

			message = new StringBuilder().append(ClipboardHelper.boldText(name)).append(" ")
					.append(resources.getString(R.string.text_and)).append(" ")
					.append(ClipboardHelper.boldText(name2)).append(" ").append(
							resources.getString(R.string.onmedia_like_this)).toString();
		} else if (likedUserSize == 0) {
			message = ClipboardHelper.boldText(String.valueOf(totalLike) + " " + resources.getString(R.string.onmedia_people)) + " " + resources.getString(R.string.onmedia_like_this);
			AppLogger.info(TAG, "3 people liked this");
		} else if (likedUserSize == 1) {
			AppLogger.info(TAG, "contact A and 2 others liked this");
			UserInfo User0 = likedUsers.get(0);
			if (User0 != null) {
				String name = getDisplayName(User0);
				long s = totalLike - 1;
				String name2 = String.valueOf(s) + " " + resources.getString(R.string.onmedia_others);
				message = new StringBuilder().append(ClipboardHelper.boldText(name)).append(" ")
						.append(resources.getString(R.string.text_and)).append(" ")
						.append(ClipboardHelper.boldText(name2)).append(" ")
						.append(resources.getString(R.string.onmedia_like_this)).toString();
			} else {
				message = ClipboardHelper.boldText(String.valueOf(totalLike) + " " + resources.getString(R.string.onmedia_people)) + " " + resources.getString(R.string.onmedia_like_this);
			}

		} else {
			UserInfo User0 = likedUsers.get(0);
			UserInfo User1 = likedUsers.get(1);
			String name;
			String name2;
			if (User0 != null && User1 != null) {
				AppLogger.info(TAG, "contact A, contact B and 1 other liked this");
				name = getDisplayName(User0);
				String name1 = getDisplayName(User1);
				long u = totalLike - 2;
				String name3;
				if (u == 1) {
					name3 = "1 " + resources.getString(R.string.onmedia_other);
				} else {
					name3 = String.valueOf(u) + " " + resources.getString(R.string.onmedia_others);
				}

				message = new StringBuilder().append(ClipboardHelper.boldText(name)).append(", ")
						.append(ClipboardHelper.boldText(name1)).append(" ")
						.append(resources.getString(R.string.text_and)).append(" ")
						.append(ClipboardHelper.boldText(name3)).append(" ")
						.append(resources.getString(R.string.onmedia_like_this)).toString();
			} else if (User0 == null && User1 != null) {
				AppLogger.info(TAG, "contact B and 2 other liked this");
				name = getDisplayName(User1);
				long s = totalLike - 1;
				name2 = String.valueOf(s) + " " + resources.getString(R.string.onmedia_others);
				message = new StringBuilder().append(ClipboardHelper.boldText(name)).append(" ")
						.append(resources.getString(R.string.text_and)).append(" ")
						.append(ClipboardHelper.boldText(name2)).append(" ")
						.append(resources.getString(R.string.onmedia_like_this)).toString();
			} else if (User0 != null && User1 == null) {
				AppLogger.info(TAG, "contact A and 2 other liked this");
				name = getDisplayName(User0);
				long s = totalLike - 1;
				name2 = String.valueOf(s) + " " + resources.getString(R.string.onmedia_others);
				message = new StringBuilder().append(ClipboardHelper.boldText(name)).append(" ")
						.append(resources.getString(R.string.text_and)).append(" ")
						.append(ClipboardHelper.boldText(name2)).append(" ")
						.append(resources.getString(R.string.onmedia_like_this)).toString();
			} else {
				AppLogger.info(TAG, "3 people liked this");
				message = ClipboardHelper.boldText(String.valueOf(totalLike) + " " + resources.getString(R.string.onmedia_people)) + " "
						+ resources.getString(R.string.onmedia_like_this);
			}
		}

		// The message is parsed as HTML, so the markup from boldText is displayed rather than
		// shown as text.
		titleText.setText(Html.fromHtml(message));
	}

	/**
	 * Acts only when an ad image address is known. It passes the bottom banner, its image, the
	 * WebView and adsUrl to ImageDisplayManager; the top banner is not used here.
	 */
	final void openInviteFriend() {
		if(!TextUtils.isEmpty(adsImageUrl)){
			ImageDisplayManager.getInstance(app.getApplicationContext()).showImageAndLoadUrlOnClick(bottomAdsView, bottomAdsImage, webView, adsImageUrl, adsUrl);
		}
	}

	/**
	 * Builds the five popup entries. Each carries feedModel and an id, and the ids are the values
	 * onItemClick2 switches on; for example, 192 leads to the share-now path.
	 */
	private void openRegisterVip() {
		menuItems = new ArrayList<>();
		MenuItem bookmarkItem = new MenuItem(app, resources
				.getString(R.string.web_pop_sharelink),
				-1, feedModel,
				192);
		MenuItem shareNow = new MenuItem(app, resources
				.getString(R.string.onmedia_write_status),
				-1, feedModel,
				193);
		MenuItem listLike = new MenuItem(app, resources
				.getString(R.string.onmedia_list_like),
				-1, feedModel,
				217);
		MenuItem listShare = new MenuItem(app, resources
				.getString(R.string.onmedia_list_share),
				-1, feedModel,
				215);
		MenuItem copyLink = new MenuItem(app, resources
				.getString(R.string.web_pop_copylink),
				-1, feedModel,
				102);
		menuItems.add(bookmarkItem);
		menuItems.add(shareNow);
		menuItems.add(listLike);
		menuItems.add(listShare);
		menuItems.add(copyLink);
	}

	/**
	 * Binds the action-bar views and must run before the first page progress, since the chrome
	 * client writes to webLoadingBar. Close hides the keyboard and finishes with a slide
	 * animation. More opens the popup with menuItems and this activity as callback. Tapping the
	 * title opens the like list.
	 */
	public void onInviteClicked2 () {
		moreButton = findViewById(R.id.ab_more_btn);
		closeButton = findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ViewHelper.hideKeyboard(WebViewActivity.this);
					}

				});
				WebViewActivity.this.finish();
				overridePendingTransition(R.anim.slide_in_from_left,R.anim.slide_out_to_right);
			}
		});
		
		titleText = (TextView) findViewById(R.id.ab_title);
		webLoadingBar = (ProgressBar) findViewById(R.id.progress_web_loading);
		moreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 DialogHelper.getInstance((Context) WebViewActivity.this).showPopupMenu(
				 webView, listener, menuItems);
			}
		});

		titleText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLikeList();
			}
		});
	}

	/**
	 * The like list is opened for currentUrl, so after navigation it shows the page on screen.
	 */
	private void openLikeList() {
		openLikeListScreen(currentUrl);
		trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_list_like);
	}

	private void openShareList() {
		openShareListScreen(currentUrl);
		trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_list_share);
	}

	@Override
	public void onItemClick2(View menuItemView, Object item, int menuId) {
		switch (menuId) {
		case 193:
			OnMediaActionHelper.getInstance(this).shareLink(currentUrl, gaCategory, gaAction);
			trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_write_status);
			break;
		case 192:
			trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share_now);

			// item is the feedModel carried by the menu entry and is used only while still on the
			// opening page. Otherwise the current URL is looked up in the feed, and an unknown
			// page goes through server metadata.
			if (currentUrl.equals(actionUrl) && item != null)
				shareNow((FeedModelOnMedia) item);
			else {
				FeedModelOnMedia actionFeed = feedManager.findFeedByUrl(currentUrl);
				if (actionFeed == null)
					handleShareCurrentUrl();
				else
					shareNow(actionFeed);
			}
			break;
		case 102:
			ClipboardHelper.copyToClipboard(this, currentUrl);
			showToast(R.string.copy_to_clipboard);
			trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy);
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
	 * Flips the flag, count and icon first, then sends LIKE or UNLIKE with the feed's URL and row
	 * id. On 200, likedUsers is updated and the summary redrawn. A missing code, any other code,
	 * bad JSON or a network error restores the previous state through setLikeState and shows the
	 * generic error.
	 */
	public void actionLike(final FeedModelOnMedia feed) {
		if (!NetworkHelper.isConnected(this)) {
			showToast(R.string.no_connectivity_check_again);
			return;
		}
		final boolean wasLiked = feed.getIsLike() == 1;
		final FeedModelOnMedia.ActionLogApp actionType = wasLiked ? FeedModelOnMedia.ActionLogApp.UNLIKE :
				FeedModelOnMedia.ActionLogApp.LIKE;

		setLikeState(feed, !wasLiked);
		feedApi.logApp(feed.getFeedContent().getUrl(), "", actionType, "", feed.getStringRowId(),
				"", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				AppLogger.info(TAG, "actionLike: onresponse: " + response);
				try {
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj.has("code")) {
						int code = jsonObj.getInt("code");
						if (code == 200) {
							// A like puts the current user first and trims the list to two; for
							// example, [A, B] becomes [me, A].
							if (!wasLiked) {
								likedUsers.add(0, new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
								if (likedUsers.size() > 2) {
									ArrayList<UserInfo> list = new ArrayList<>();
									list.add(0, likedUsers.get(0));
									list.add(1, likedUsers.get(1));
									likedUsers = list;
								}

							} else {
								if (likedUsers.size() == 0) {
									AppLogger.info(TAG, "Loi roi, size phai khac 0");
								} else if (likedUsers.size() == 1) {
									likedUsers.clear();
								} else if (likedUsers.size() == 2) {
									int index = -1;

									for (int i = 0; i < likedUsers.size(); i++) {
										if (likedUsers.get(i) != null && likedUsers.get(i).getMsisdn().equals(currentUser.getPhoneNumber())) {
											index = i;
											break;
										}
									}

									if (index != -1) {
										likedUsers.remove(index);
									}
								} else {
									AppLogger.info(TAG, "Loi roi, size phai < 3");
								}
							}

							// The count here was already changed by setLikeState before the
							// request.
							updateLikeSummary(feed.getFeedContent().getCountLike());
							return;
						} else {
							setLikeState(feed, wasLiked);
						}
					} else {
						setLikeState(feed, wasLiked);
					}
					showToast(R.string.e601_error_but_undefined);
				} catch (JSONException e) {
					e.printStackTrace();
					setLikeState(feed, wasLiked);
					showToast(R.string.e601_error_but_undefined);
				}
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				setLikeState(feed, wasLiked);
				showToast(R.string.e601_error_but_undefined);
			}
		});

	}

	/**
	 * Passes the page address as "data"; the like and share list screens differ only in the
	 * type_fragment extra.
	 */
	public void openLikeListScreen(String itemId) {
		Intent intent = new Intent(this, OnMediaListLikeShareActivity.class);
		intent.putExtra("data", itemId);
		intent.putExtra("type_fragment", 2);
		startActivityAnimated(intent, true);
	}

	public void openShareListScreen(String itemId) {
		Intent intent = new Intent(this, OnMediaListLikeShareActivity.class);
		intent.putExtra("data", itemId);
		intent.putExtra("type_fragment", 11);
		startActivityAnimated(intent, true);
	}

	/**
	 * Same flow as actionLike, but the request carries currentUrl with empty ids, and state lives
	 * in liked and likeCount through applyLikeState. The summary is redrawn from likeCount.
	 */
	public void toggleLike (final boolean wasLiked) {
		if (!NetworkHelper.isConnected(this)) {
			showToast(R.string.no_connectivity_check_again);
			return;
		}
		final FeedModelOnMedia.ActionLogApp actionType = wasLiked ? FeedModelOnMedia.ActionLogApp.UNLIKE :
				FeedModelOnMedia.ActionLogApp.LIKE;

		applyLikeState(!wasLiked);

		feedApi.logApp(currentUrl, "", actionType, "", "", "",
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				AppLogger.info(TAG, "actionLike: onresponse: " + response);
				try {
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj.has("code")) {
						int code = jsonObj.getInt("code");
						if (code == 200) {
							if (!wasLiked) {
								likedUsers.add(0, new UserInfo(currentUser.getPhoneNumber(), currentUser.getName()));
								if (likedUsers.size() > 2) {
									ArrayList<UserInfo> list = new ArrayList<>();
									list.add(0, likedUsers.get(0));
									list.add(1, likedUsers.get(1));
									likedUsers = list;
								}

							} else {
								if (likedUsers.size() == 0) {
									AppLogger.info(TAG, "Loi roi, size phai khac 0");
								} else if (likedUsers.size() == 1) {
									likedUsers.clear();
								} else if (likedUsers.size() == 2) {
									int index = -1;

									for (int i = 0; i < likedUsers.size(); i++) {
										if (likedUsers.get(i) != null && likedUsers.get(i).getMsisdn().equals(currentUser.getPhoneNumber())) {
											index = i;
											break;
										}
									}

									if (index != -1) {
										likedUsers.remove(index);
									}
								} else {
									AppLogger.info(TAG, "Loi roi, size phai < 3");
								}
							}

							updateLikeSummary(likeCount);
							return;
						} else {
							applyLikeState(wasLiked);
						}
					} else {
						applyLikeState(wasLiked);
					}
					showToast(R.string.e601_error_but_undefined);
				} catch (JSONException e) {
					e.printStackTrace();
					applyLikeState(wasLiked);
					showToast(R.string.e601_error_but_undefined);
				}
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				applyLikeState(wasLiked);
				showToast(R.string.e601_error_but_undefined);
			}
		});
	}

	/**
	 * Sets liked and the icon and moves likeCount by one. For example, 3 becomes 4 on like, and
	 * the rollback call brings it back to 3.
	 */
	private void applyLikeState(boolean isLike) {
		if (isLike) {
			likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border_press);
			liked = true;
			likeCount = likeCount + 1;
		} else {
			liked = false;
			likeButton.setBackgroundResource(R.drawable.ic_onmedia_like_border);
			likeCount = likeCount - 1;
		}
	}

	/**
	 * Loads every link in the same WebView. setListeners subclasses it to add routing for app
	 * schemes and like-status updates.
	 */
	class UrlWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

}
