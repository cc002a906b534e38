/*
 * Shows the settings screen's about page: the toolbar title, a version name and build line, an
 * optional information text fetched through the banner manager, and an update button shown only
 * when the banner manager reports a newer version. onAttach has to run first, because it caches
 * the host SettingActivity, the application, the resources and the shared preferences.
 * onCreateView then uses those through initViews, populateViews and setupListeners, in that order.
 * Help and privacy taps are handed to the host's OnFragmentSettingListener, while the update tap
 * opens a link read from the preferences.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.ConfigManager;
import com.jalrolix.mocha.ui.EllipsisTextView;

public class AboutFragment extends Fragment {
    private static final String TAG = "a";
    private SettingActivity activity;
    private Resources resources;

    // UI
    private View toolbarView;
    private EllipsisTextView toolbarTitle;
    private ImageView toolbarBackButton;
    private ImageView toolbarMoreButton;
    private TextView revisionText;
    private TextView versionNameText;
    private TextView appInformationText;
    private RelativeLayout helpView;
    private RelativeLayout privacyView;
    private Button updateButton;

    /**
     * Host activity cast in onAttach; set back to null in onDetach.
     */
    private OnFragmentSettingListener listener;
    private ApplicationController mApplication;
    /**
     * Opened in onAttach only when still null, so a re-attach reuses the same preferences object.
     */
    private SharedPreferences mPref;

    public AboutFragment() {
    }

    /**
     * Sets an empty argument bundle; no values are passed in.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Gives the version code to the banner manager and fills the information text from its
     * callback: null or empty content hides the text, and anything else shows it. The popup
     * callback does nothing, so only about content reaches this screen.
     */
    private void loadAppInformation(int currentVersionCode) {
        mApplication.getBannerManager().requestAppInfo(currentVersionCode, new ConfigManager.AppInfoListener() {
            @Override
            public void setAboutContent(String content) {
                if (TextUtils.isEmpty(content)) {
                    appInformationText.setVisibility(View.GONE);
                } else {
                    appInformationText.setVisibility(View.VISIBLE);
                    appInformationText.setText(content);
                }
            }

            @Override
            public void setPopupContent(String content) {

            }
        });
    }

    /**
     * The host's toolbar is replaced with the ab_detail layout before the title, back and more
     * views are looked up, so the lookups find the newly inflated views. The other views come from
     * the fragment's own layout.
     */
    private void initViews(View rootView, LayoutInflater inflater) {
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_detail, null));
        toolbarView = activity.getToolbar();
        toolbarTitle =  toolbarView.findViewById(R.id.ab_title);
        toolbarBackButton = toolbarView.findViewById(R.id.ab_back_btn);
        toolbarMoreButton = toolbarView.findViewById(R.id.ab_more_btn);

        revisionText = rootView.findViewById(R.id.about_reversion);
        versionNameText = rootView.findViewById(R.id.about_version_name);
        appInformationText = rootView.findViewById(R.id.about_app_information);
        helpView = rootView.findViewById(R.id.setting_help_view);
        privacyView = rootView.findViewById(R.id.setting_privacy_view);
        updateButton = rootView.findViewById(R.id.btn_update_version);
    }

    /**
     * Every field it touches is set in initViews, so it must run after it.
     */
    private void populateViews() {
        toolbarMoreButton.setVisibility(View.GONE);
        // Stays hidden until loadAppInformation's callback delivers non-empty content.
        appInformationText.setVisibility(View.GONE);
        toolbarTitle.setText(resources.getString(R.string.setting_about));
        String rev = getString(R.string.revision);
        // version_name is a format pattern, and the fixed version name is substituted into it.
        versionNameText.setText(String.format(resources.getString(R.string.version_name), "2.7.2"));
        revisionText.setText(activity.getResources().getString(R.string.build) + " " + rev);

        if (mApplication.getBannerManager().isNewVersionAvailable()) {
            updateButton.setVisibility(View.VISIBLE);
        } else {
            updateButton.setVisibility(View.GONE);
        }

        // 161 is sent unless a newer version is known. In that case the value stored under
        // version.code.app is parsed with -1 as the fallback, and an absent key makes the string
        // "0" the input.
        int versionCode = 161;
        if (mApplication.getBannerManager().isNewVersionAvailable()) {
            versionCode = ClipboardHelper.parseIntOrDefault(mPref.getString("version.code.app", "0"), -1);
        }
        loadAppInformation(versionCode);
    }

    private void setupListeners() {
        setBackClickListener();
        setHelpClickListener();
        setPrivacyClickListener();
        setUpdateClickListener();
    }

    private void setUpdateClickListener() {
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to a built-in default address when no update link is stored.
                String url = mPref.getString("version.link.update", "http://update.example/download.html");
                AppLogger.info(TAG, "URL update: " + url);
                DomainManager.getInstance(activity).openLink(activity, url);
            }
        });
    }

    private void setBackClickListener() {
        toolbarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    private void setHelpClickListener() {
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openLink(resources.getString(R.string.help_link));
            }
        });
    }

    private void setPrivacyClickListener() {
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openLink(resources.getString(R.string.privacy_link));
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host is not a SettingActivity, before the
        // listener check below.
        this.activity = (SettingActivity) activity;
        mApplication = (ApplicationController) this.activity.getApplication();
        resources = this.activity.getResources();
        if (mPref == null) {
            mPref = this.activity.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        }
        try {
            // Rethrows with the host's name, so a wrong host fails at attach time rather than on
            // the first tap.
            listener = (OnFragmentSettingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentSettingListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        initViews(rootView, inflater);
        populateViews();
        setupListeners();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The host must implement this; onAttach rejects hosts that don't.
     */
    public interface OnFragmentSettingListener {
        void openLink(String link);
    }
}
