/*
 * Shows the data-pack information page from the file API in a WebView inside the settings screen.
 * onCreateView sets up the toolbar and views, attaches the back, key, progress and navigation
 * handlers, and then loads the page. The page URL carries the user number, a timestamp and a token
 * built from them; with no network an error text is shown instead. The WebView is destroyed in
 * onDestroy.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.ui.EllipsisTextView;

public class PackDataDetailFragment extends Fragment {
    private static final String TAG = "d";

    private SettingActivity activity;
    private Resources resources;
    private ApplicationController application;

    // UI
    private View toolbarView;
    private EllipsisTextView toolbarTitle;
    private ImageView backButton;
    private ImageView moreButton;

    private WebView webView;
    private TextView errorText;
    private ProgressBar progressBar;

    public PackDataDetailFragment() {
    }

    public static PackDataDetailFragment newInstance() {
        PackDataDetailFragment fragment = new PackDataDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View rootView, LayoutInflater inflater) {
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_detail, null));
        toolbarView = activity.getToolbar();
        toolbarTitle = (EllipsisTextView) toolbarView.findViewById(R.id.ab_title);
        backButton = (ImageView) toolbarView.findViewById(R.id.ab_back_btn);
        moreButton = (ImageView) toolbarView.findViewById(R.id.ab_more_btn);

        errorText = (TextView) rootView.findViewById(R.id.text_detail);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_loading);
        webView = (WebView) rootView.findViewById(R.id.webview);

        moreButton.setVisibility(View.GONE);
        toolbarTitle.setText(resources.getString(R.string.setting_data_pack_info));
        // JavaScript stays off for every page loaded here.
        webView.getSettings().setJavaScriptEnabled(false);
    }

    private void setupWebView() {
        setBackClickListener();
        webView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Back presses step through the WebView's own history first. With no history left,
                // false is returned, so the key goes on to the activity.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack())
                {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress below 20 is shown as 20, so the bar never looks empty: 5 shows as 20,
                // while 60 shows as 60.
                int progress = newProgress >= 20 ? newProgress : 20;
                progressBar.setProgress(progress);
                AppLogger.info(TAG, "progress: " + progress);

                // The bar hides once progress reaches 95, and a later value below 95 shows it
                // again.
                progressBar.setVisibility(progress >= 95 ? View.INVISIBLE : View.VISIBLE);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this WebView rather than handed to another app.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                AppLogger.info(TAG, "load done");
            }
        });
    }

    /**
     * With no network nothing is requested: the progress bar is removed and the error text is
     * shown.
     */
    private void loadPage() {
        if (NetworkHelper.isNetworkAvailable(application)) {
            webView.loadUrl(buildPageUrl());
        } else {
            progressBar.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The user number is URL-encoded first, and that encoded form is the one used for the token
     * and for the URL. The same timestamp string goes into both, so token and URL describe one
     * request.
     */
    private String buildPageUrl() {
        AccountManager accountManager = application.getAccountManager();
        String username = ServiceUrls.encodeUrl(accountManager.getUserNumber());
        String timestamp = String.valueOf(TimeHelper.getCurrentTime());
        String region = accountManager.getRegion();
        // Token input is encoded number, region and timestamp joined with no separator; the token
        // is then URL-encoded as well.
        String token = ServiceUrls.sendTokenAndMd5(application, username + region + timestamp, accountManager.getRegion());
        token = ServiceUrls.encodeUrl(token);

        String baseUrl = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.GET_PACK_DATA_INFO);
        // The base URL is a format pattern whose placeholders take timestamp, token and username,
        // in that order.
        String url = String.format(baseUrl, timestamp, token, username);
        return url;
    }

    private void setBackClickListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (SettingActivity) activity;
        resources = this.activity.getResources();
        application = (ApplicationController) this.activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pack_data_detail, container, false);
        initViews(rootView, inflater);
        setupWebView();
        loadPage();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Destroying the WebView releases its resources; nulling the field makes a second call
        // skip this.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
