/*
 * Shows a consent screen when another app sends the "com.jalrolix.mocha.SHARE_ACCOUNT" action with
 * type text/plain, asking whether to give that app the current account's profile. onCreate binds
 * the views, wires the two buttons and then reads the app id, name and icon from the intent or the
 * saved state. If app data is not ready yet, a spinner shows until the data-load callback,
 * registered between onResume and onPause, fills in the account. Accept returns the profile as
 * JSON with RESULT_OK, and skip finishes without a result. An inactive or missing account leads to
 * LoginActivity, and an unrecognised intent leads to HomeActivity.
 */
package com.jalrolix.mocha.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAccountInfoActivity extends BaseSlidingFragmentActivity implements PauseListener {
    private final String TAG = ShareAccountInfoActivity.class.getSimpleName();
    private ApplicationController application;
    private Resources res;
    /**
     * Created in onResume and cleared in onPause; addNewContact posts onto it.
     */
    private Handler handler;

    private ImageView backButton;
    private CircleImageView otherAppIcon;
    private CircleImageView userAvatar;
    private Button skipButton;
    private Button acceptButton;
    private TextView contentText;
    private ProgressBar loadingBar;
    private LinearLayout detailLayout;
    private LinearLayout buttonLayout;
    private EllipsisTextView titleText;
    private ReengAccount account;
    /**
     * Starts as "" and is reset to "" wherever it may be null, since the intent extra can be
     * absent and it is used as the tracking action.
     */
    private String appId;
    private String appName;
    private String appIcon;

    public ShareAccountInfoActivity() {
        appId = "";
    }

    /**
     * The saved state takes priority and is used without checking the intent action. A fresh
     * launch must carry both the SHARE_ACCOUNT action and type "text/plain"; any other combination
     * goes to openHomeOnError. Either path shows the account at once if data is ready, and
     * otherwise shows the spinner.
     */
    private void getDataFromIntent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (savedInstanceState != null) {
            appId = savedInstanceState.getString("app_id");
            appIcon = savedInstanceState.getString("app_icon");
            appName = savedInstanceState.getString("app_name");
            if (application.isDataReady()) {
                openRegisterVip();
            } else {
                showLoading(true);
            }
            return;

        } else {
            if (intent == null) return;
            final String action = intent.getAction();
            final String type = intent.getType();
            if ("com.jalrolix.mocha.SHARE_ACCOUNT".equals(action) && "text/plain".equals(type)) {
                appId = intent.getStringExtra("app_id");
                appIcon = intent.getStringExtra("app_icon");
                appName = intent.getStringExtra("app_name");
                AppLogger.warn(TAG, "getdata other appId: " + appId + " appName: " + appName + " appIcon: " + appIcon);
                if (application.isDataReady()) {
                    openRegisterVip();
                } else {
                    showLoading(true);
                }
            } else {
                AppLogger.warn(TAG, "getdata other app: else----------");
                openHomeOnError();
            }
        }
    }

    /**
     * msisdn and gender are always put, name, birthdayStr and status only when non-null, and
     * avatar_url only when the 400-size URL is non-empty. A JSONException stops further fields but
     * still returns the JSON built so far. Success is tracked before setResult and finish.
     */
    private void returnAccountResult(ReengAccount me) {
        Intent intent = new Intent();
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("msisdn", me.getMsisdn());
            if (me.getName() != null) {
                jsonData.put("name", me.getName());
            }
            if (me.getBirthdayString() != null) {
                jsonData.put("birthdayStr", me.getBirthdayString());
            }
            if (me.getStatus() != null) {
                jsonData.put("status", me.getStatus());
            }
            String linkAva = application.getAvatarBusiness().buildAvatarUrl(me.getLastChangeAvatar(), me.getMsisdn(), 400);
            if (!TextUtils.isEmpty(linkAva)) {
                jsonData.put("avatar_url", linkAva);
            }
            jsonData.put("gender", me.getGender());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (appId == null) {
            appId = "";
        }
        trackEventWithCategory(res.getString(R.string.ga_category_share_account), appId, res.getString(R.string.ga_label_success));
        intent.putExtra("reeng_account", jsonData.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Loading shows only the progress bar; otherwise the detail and button layouts show instead.
     */
    private void showLoading(boolean isLoading) {
        if (isLoading) {
            loadingBar.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.GONE);
        } else {
            loadingBar.setVisibility(View.GONE);
            buttonLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up a centred-title toolbar and binds the screen's views; the toolbar back arrow is
     * hidden.
     */
    private void openInviteFriend2() {
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View actionBarView = layoutInflater.inflate(R.layout.ab_title_center, null);
        View toolbar = findViewById(R.id.tool_bar);
        setToolBar(toolbar);
        setCustomViewToolBar(actionBarView);
        skipButton = (Button) findViewById(R.id.btn_skip);
        acceptButton = (Button) findViewById(R.id.btn_accept);
        contentText = (TextView) findViewById(R.id.share_account_content_txt);
        otherAppIcon = (CircleImageView) findViewById(R.id.other_app_icon);
        userAvatar = (CircleImageView) findViewById(R.id.user_mocha_avatar);
        loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        detailLayout = (LinearLayout) findViewById(R.id.share_acc_detail_ll);
        buttonLayout = (LinearLayout) findViewById(R.id.share_acc_btn_ll);
        //set navige
        backButton = (ImageView) actionBarView.findViewById(R.id.ab_back_btn);
        backButton.setVisibility(View.GONE);
        //set text title
        titleText = (EllipsisTextView) actionBarView.findViewById(R.id.ab_title);
        titleText.setText(getString(R.string.title_share_account));
    }

    /**
     * Skip tracks and finishes without calling setResult, so the caller receives the default
     * cancelled result. Accept reads the current account at click time and returns it.
     */
    private void openInviteFriend() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appId == null) {
                    appId = "";
                }
                trackEventWithCategory(res.getString(R.string.ga_category_share_account), appId, res.getString(R.string.ga_label_skip));
                finish();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReengAccount me = application.getReengAccountBusiness().getCurrentAccount();
                returnAccountResult(me);
            }
        });
    }

    /**
     * Ends the loading state. Only an active account is shown, with its avatar, the other app's
     * icon and a message formatted with appName; anything else goes to openLoginOnError.
     */
    private void openRegisterVip() {
        showLoading(false);
        account = application.getReengAccountBusiness().getCurrentAccount();
        if (account != null && account.isActive()) {
            AvatarLoader avatarLoader = application.getAvatarBusiness();
            avatarLoader.displayAccountAvatar(userAvatar, account);
            avatarLoader.loadAvatar(otherAppIcon, appIcon);

            //content text
            contentText.setText(String.format(res.getString(R.string.msg_share_account), appName));
        } else {
            openLoginOnError();
        }
    }


    /**
     * Tracks an error and restarts in a new, cleared task at LoginActivity, finishing this screen.
     */
    private void openLoginOnError() {
        if (appId == null) {
            appId = "";
        }
        trackEventWithCategory(res.getString(R.string.ga_category_share_account), appId, res.getString(R.string.ga_label_error));
        Intent openLogin = new Intent(getApplicationContext(), LoginActivity.class);
        openLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityAnimated(openLogin, false);
        finish();
    }

    /**
     * Same as openLoginOnError but lands on HomeActivity.
     */
    private void openHomeOnError() {
        if (appId == null) {
            appId = "";
        }
        trackEventWithCategory(res.getString(R.string.ga_category_share_account), appId, res.getString(R.string.ga_label_error));
        Intent openLogin = new Intent(getApplicationContext(), HomeActivity.class);
        openLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityAnimated(openLogin, false);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_account);
        application = (ApplicationController) getApplicationContext();
        res = getResources();
        // Views must be bound before getDataFromIntent runs, because it may call showLoading or
        // openRegisterVip straight away.
        openInviteFriend2();
        openInviteFriend();
        getDataFromIntent(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The data-load listener is registered only while resumed, so addNewContact is not called
        // while paused.
        ListenerManager.getInstance().removeDataLoadListener(this);
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ListenerManager.getInstance().addDataLoadListener(this);
        if (handler == null) {
            handler = new Handler();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the three app values for the restore path in getDataFromIntent.
        outState.putString("app_id", appId);
        outState.putString("app_icon", appIcon);
        outState.putString("app_name", appName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void addNewContact() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                openRegisterVip();
            }
        });
    }
}
