/*
 * Shows three on/off privacy toggles and keeps them in step with values stored through the
 * PreferenceManager singleton. onAttach caches the host activity, resources and preference
 * manager. onCreateView then inflates the layout, sets up the toolbar, finds the toggles, attaches
 * listeners and finally loads the stored values into them. Each toggle change is written straight
 * to its matching preference, so there is no separate save step.
 */
package com.jalrolix.mocha.onmedia.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.manager.PreferenceManager;

/**
 * Fragment for PRIVACY SETTING
 */
public class PrivacySettingFragment extends Fragment {

    public String tag = PrivacySettingFragment.class.getSimpleName();

    /**
     * Set by a cast in onAttach, so attaching this fragment to any other activity type throws
     * ClassCastException.
     */
    private OnMediaActivityNew activity;
    private ApplicationController application;
    private Resources resources;
    private View rootView;
    private ToggleButton strangerToggle;
    private ToggleButton notifyNewToggle;
    private ToggleButton secureWebToggle;
    private PreferenceManager settingManager;
    /**
     * Snapshots read in updateToggles only; the change listeners write to preferences but do not
     * update these fields, so they can lag behind the toggles.
     */
    private boolean strangerEnabled, notifyNewEnabled, secureWebEnabled;

    public PrivacySettingFragment() {

    }

    /**
     * Passes no arguments, so every instance starts the same and takes its state from preferences.
     */
    public static PrivacySettingFragment newInstance() {
        PrivacySettingFragment fragment = new PrivacySettingFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The fields are filled before super.onAttach, so they are ready for every later lifecycle
        // call.
        this.activity = (OnMediaActivityNew) activity;
        application = (ApplicationController) activity.getApplicationContext();
        resources = application.getResources();
        settingManager = PreferenceManager.getInstance(application);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_onmedia_setting_private, container, false);
        // initViews must run before setListeners and updateToggles, because both dereference the
        // toggle fields it assigns.
        initToolbar(inflater);
        initViews();
        setListeners();
        // Runs after the listeners are attached, so when setChecked changes a toggle's state, its
        // listener fires and writes the same stored value back.
        updateToggles();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Custom toolbar
     */
    private void initToolbar(LayoutInflater inflater) {
        // Inflated with a null parent, so the layout_ attributes on the root of that layout are
        // not applied.
        View viewToolBar = inflater.inflate(R.layout.ab_title_gray, null);
        activity.setCustomViewToolBar(viewToolBar);
        // The back button and title are looked up in the activity's toolbar, not in this
        // fragment's layout; this local shadows the rootView field.
        View rootView = activity.getToolbar();

        ImageView btnBack = (ImageView) rootView.findViewById(R.id.ab_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        TextView tvTitle = (TextView) rootView.findViewById(R.id.ab_title);
        tvTitle.setText(resources.getString(R.string.onmedia_setting_private));
        // Tints the back arrow black to suit the gray title bar.
        btnBack.setColorFilter(resources.getColor(R.color.black));
    }

    /**
     * Each listener forwards the new checked state directly to the preference with no validation
     * and no network call.
     */
    private void setListeners() {
        strangerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settingManager.setStrangerEnabled(isChecked);
            }
        });
        notifyNewToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settingManager.setNotifyNewEnabled(isChecked);
            }
        });
        secureWebToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    settingManager.setSecureWebEnabled(isChecked);
            }
        });
    }

    /**
     * Reads all three preferences and then applies them, so the toggles show the stored state
     * every time the view is created.
     */
    private void updateToggles() {
        strangerEnabled = settingManager.isStrangerEnabled();
        notifyNewEnabled = settingManager.isNotifyNewEnabled();
        secureWebEnabled = settingManager.isSecureWebEnabled();
        strangerToggle.setChecked(strangerEnabled);
        notifyNewToggle.setChecked(notifyNewEnabled);
        secureWebToggle.setChecked(secureWebEnabled);
    }

    /**
     * findViewById returns null if an id is missing from the layout, which would surface later as
     * a NullPointerException in setListeners.
     */
    private void initViews() {
        strangerToggle = (ToggleButton) rootView.findViewById(R.id.toggle_stranger);
        notifyNewToggle = (ToggleButton) rootView.findViewById(R.id.toggle_notify_new);
        secureWebToggle = (ToggleButton) rootView.findViewById(R.id.toggle_secure_web);
    }


}
