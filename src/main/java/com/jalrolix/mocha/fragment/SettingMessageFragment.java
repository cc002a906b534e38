/*
 * Runs the message-settings screen, where each option is a row layout paired with a check box
 * whose state is loaded from stored settings and written back when it changes. onAttach captures
 * the host activity, which must be a SettingActivity implementing OnSettingListener, and onCreate
 * obtains the PreferenceManager. onCreateView then inflates the layout, binds and fills every
 * view, and only afterwards registers listeners, so filling the boxes triggers no saves or
 * requests. Row taps toggle their check box, and every change then flows through onCheckedChanged.
 * Most options are saved locally; two are sent through UserProfileManager and revert to the
 * account manager's stored value when offline or on error.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.api.UserProfileManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.PreferenceManager;
import com.jalrolix.mocha.ui.EllipsisTextView;

public class SettingMessageFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Tag for the AppLogger warnings written on check changes and on failed remote requests.
     */
    private final String TAG = SettingMessageFragment.class.getSimpleName();
    private ImageView backButton;
    private ApplicationController app;
    /**
     * Reassigned from app.getAccountManager() at the start of each remote change; the request
     * callbacks read it later to store or restore the flag.
     */
    private AccountManager appSettings;
    /**
     * Host activity cast in onAttach; it provides the toolbar, toasts, progress dialog and back
     * navigation used throughout.
     */
    private SettingActivity activity;
    private CheckBox checkDisplayNotify;
    private CheckBox checkOnVibrate;
    private CheckBox checkRingtone;
    private CheckBox checkMsgPopup;
    private CheckBox checkEnableUnlock;
    private CheckBox checkPreviewMsg;
    private CheckBox checkAutoPlaySticker;
    private CheckBox checkEnableLogListen;
    private CheckBox checkEnableSeen;
    private CheckBox checkShowBirthday;
    private CheckBox checkNotifyNewUser;
    private CheckBox checkImageQuality;
    private RelativeLayout layoutDisplayNotify;
    private RelativeLayout layoutOnVibrate;
    private RelativeLayout layoutRingtone;
    private RelativeLayout layoutMsgPopup;
    private RelativeLayout layoutEnableUnlock;
    private RelativeLayout layoutPreviewMsg;
    private RelativeLayout layoutAutoPlaySticker;
    private RelativeLayout layoutEnableSeen;
    private RelativeLayout layoutNotifyNewUser;
    private RelativeLayout layoutImageQuality;
    private RelativeLayout layoutShowBirthday;
    private RelativeLayout layoutOnBlockList;
    private RelativeLayout layoutEnableLogListen;
    private RelativeLayout layoutKeyboardSend;
    private RelativeLayout layoutPlayMusic;
    private RelativeLayout layoutShowMedia;
    private CheckBox checkKeyboardSend;
    private CheckBox checkPlayMusic;
    private CheckBox checkShowMedia;
    /**
     * The host activity viewed as OnSettingListener; only the block-list row uses it.
     */
    private OnSettingListener listener;
    /**
     * Local settings store, set in onCreate; updateViewStates reads it during onCreateView, so it
     * must be set before the view is built.
     */
    private PreferenceManager settingManager;
    private TextView titleText;

    /**
     * Takes no arguments, so it is equivalent to calling the public constructor.
     */
    public static SettingMessageFragment newInstance() {
        return new SettingMessageFragment();
    }

    /**
     * Fragment needs a public no-argument constructor so the framework can re-create it after a
     * configuration change or process restart.
     */
    public SettingMessageFragment() {
    }

    /**
     * Installs the ab_detail toolbar view on the host, hides its more button, sets the title and
     * keeps the back button for setClickListeners. It then binds every row and check box from
     * rootView, pads the boxes, and loads their states.
     */
    private void initViews(View rootView, LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent because setCustomViewToolBar places it in the activity's
        // toolbar, not in this fragment's view.
        View viewActionBar = inflater.inflate(R.layout.ab_detail, null);
        activity.setCustomViewToolBar(viewActionBar);
        View abToolbar = activity.getToolbar();
        ImageView menuMore = (ImageView) abToolbar.findViewById(R.id.ab_more_btn);
        menuMore.setVisibility(View.GONE);
        titleText = (EllipsisTextView) abToolbar.findViewById(R.id.ab_title);
        titleText.setText(activity.getResources().getString(R.string.setting_message));
        backButton = (ImageView) abToolbar.findViewById(R.id.ab_back_btn);

        layoutKeyboardSend = (RelativeLayout) rootView.findViewById(R.id.btn_keyboard_send);
        layoutDisplayNotify = (RelativeLayout) rootView
                .findViewById(R.id.btn_display_notify);
        layoutOnVibrate = (RelativeLayout) rootView.findViewById(R.id.btn_on_vibrate);
        layoutRingtone = (RelativeLayout) rootView.findViewById(R.id.btn_ringtone);
        layoutMsgPopup = (RelativeLayout) rootView.findViewById(R.id.btn_msg_popup);
        layoutEnableUnlock = (RelativeLayout) rootView
                .findViewById(R.id.btn_enable_unlock);
        layoutPreviewMsg = (RelativeLayout) rootView.findViewById(R.id.btn_preview_msg);
        layoutAutoPlaySticker = (RelativeLayout) rootView
                .findViewById(R.id.btn_auto_play_sticker);
        layoutEnableSeen = (RelativeLayout) rootView.findViewById(R.id.btn_enable_seen);
        layoutNotifyNewUser = (RelativeLayout) rootView.findViewById(R.id.btn_notify_new_user);
        layoutOnBlockList = (RelativeLayout) rootView.findViewById(R.id.btn_on_block_list);
        layoutImageQuality = (RelativeLayout) rootView.findViewById(R.id.btn_image_quality);
        layoutShowBirthday = (RelativeLayout) rootView.findViewById(R.id.btn_show_birthday);
        layoutEnableLogListen = (RelativeLayout) rootView.findViewById(R.id.btn_enable_log_listen);
        layoutPlayMusic = (RelativeLayout) rootView.findViewById(R.id.btn_playmusic_in_room);
        layoutShowMedia = (RelativeLayout) rootView.findViewById(R.id.btn_enable_show_media);

        checkKeyboardSend = (CheckBox) rootView.findViewById(R.id.cb_keyboard_send);
        checkDisplayNotify = (CheckBox) rootView
                .findViewById(R.id.cb_display_notify);
        checkOnVibrate = (CheckBox) rootView.findViewById(R.id.cb_on_vibrate);
        checkRingtone = (CheckBox) rootView.findViewById(R.id.cb_ringtone);
        checkMsgPopup = (CheckBox) rootView.findViewById(R.id.cb_msg_popup);
        checkEnableUnlock = (CheckBox) rootView
                .findViewById(R.id.cb_enable_unlock);
        checkPreviewMsg = (CheckBox) rootView.findViewById(R.id.cb_preview_msg);
        checkAutoPlaySticker = (CheckBox) rootView
                .findViewById(R.id.cb_auto_play_sticker);
        checkEnableSeen = (CheckBox) rootView.findViewById(R.id.cb_enable_seen);
        checkNotifyNewUser = (CheckBox) rootView.findViewById(R.id.cb_notify_new_user);
        checkImageQuality = (CheckBox) rootView.findViewById(R.id.cb_image_quality);
        checkShowBirthday = (CheckBox) rootView.findViewById(R.id.cb_show_birthday);
        checkEnableLogListen = (CheckBox) rootView.findViewById(R.id.cb_enable_log_listen);
        checkPlayMusic = (CheckBox) rootView.findViewById(R.id.cb_play_music);
        checkShowMedia = (CheckBox) rootView.findViewById(R.id.cb_show_media);

        // Each box gets this padding once per view creation; calling the helper twice on the same
        // box would add the extra space twice.
        setCheckBoxPadding(checkDisplayNotify);
        setCheckBoxPadding(checkOnVibrate);
        setCheckBoxPadding(checkRingtone);
        setCheckBoxPadding(checkMsgPopup);
        setCheckBoxPadding(checkEnableUnlock);
        setCheckBoxPadding(checkPreviewMsg);
        setCheckBoxPadding(checkAutoPlaySticker);
        setCheckBoxPadding(checkEnableSeen);
        setCheckBoxPadding(checkNotifyNewUser);
        setCheckBoxPadding(checkImageQuality);
        setCheckBoxPadding(checkShowBirthday);
        setCheckBoxPadding(checkEnableLogListen);
        setCheckBoxPadding(checkKeyboardSend);
        setCheckBoxPadding(checkPlayMusic);
        setCheckBoxPadding(checkShowMedia);

        // Runs before setClickListeners, so the setChecked calls inside it reach no listener and
        // cause no saves or network requests.
        updateViewStates();
    }

    /**
     * On API 17 and later, adds 20 dp to the box's existing right padding. The dp value is
     * converted to pixels with rounding: density 2.0 gives 20 × 2.0 + 0.5 = 40.5, which truncates
     * to 40 px; density 1.5 gives 30.5, which becomes 30 px. Older versions keep the layout's
     * padding unchanged.
     */
    private void setCheckBoxPadding(CheckBox checkBox) {
        if (Build.VERSION.SDK_INT >= 17) {
            // set margin right of check box
            final float scale = activity.getResources().getDisplayMetrics().density;
            checkBox.setPadding(
                    checkBox.getPaddingLeft(),
                    checkBox.getPaddingTop(),
                    checkBox.getPaddingRight() + (int) (20.0f * scale + 0.5f),
                    checkBox.getPaddingBottom());
        }
    }

    /**
     * One listener instance serves every view, and onClick and onCheckedChanged tell them apart by
     * view id. The block-list row has no check box, so it appears only in the first group.
     */
    private void setClickListeners() {
        backButton.setOnClickListener(this);

        layoutDisplayNotify.setOnClickListener(this);
        layoutOnVibrate.setOnClickListener(this);
        layoutRingtone.setOnClickListener(this);
        layoutMsgPopup.setOnClickListener(this);
        layoutEnableUnlock.setOnClickListener(this);
        layoutPreviewMsg.setOnClickListener(this);
        layoutAutoPlaySticker.setOnClickListener(this);
        layoutEnableSeen.setOnClickListener(this);
        layoutOnBlockList.setOnClickListener(this);
        layoutNotifyNewUser.setOnClickListener(this);
        layoutImageQuality.setOnClickListener(this);
        layoutShowBirthday.setOnClickListener(this);
        layoutEnableLogListen.setOnClickListener(this);
        layoutKeyboardSend.setOnClickListener(this);
        layoutPlayMusic.setOnClickListener(this);
        layoutShowMedia.setOnClickListener(this);

        checkDisplayNotify.setOnCheckedChangeListener(this);
        checkOnVibrate.setOnCheckedChangeListener(this);
        checkRingtone.setOnCheckedChangeListener(this);
        checkMsgPopup.setOnCheckedChangeListener(this);
        checkEnableUnlock.setOnCheckedChangeListener(this);
        checkPreviewMsg.setOnCheckedChangeListener(this);
        checkAutoPlaySticker.setOnCheckedChangeListener(this);
        checkEnableSeen.setOnCheckedChangeListener(this);
        checkNotifyNewUser.setOnCheckedChangeListener(this);
        checkImageQuality.setOnCheckedChangeListener(this);
        checkShowBirthday.setOnCheckedChangeListener(this);
        checkEnableLogListen.setOnCheckedChangeListener(this);
        checkKeyboardSend.setOnCheckedChangeListener(this);
        checkPlayMusic.setOnCheckedChangeListener(this);
        checkShowMedia.setOnCheckedChangeListener(this);
    }

    /**
     * Copies each stored value into its box, then applies the dependency rules. Vibrate, ringtone,
     * popup and preview are usable only while display notify is on. Unlock additionally needs
     * popup. If preview is off, popup and unlock are disabled whatever the other boxes say.
     * Example: display on, popup on, preview off gives popup disabled and unlock disabled.
     */
    private void updateViewStates() {
        checkDisplayNotify.setChecked(settingManager.isDisplayNotify());
        checkOnVibrate.setChecked(settingManager.isVibrate());
        checkRingtone.setChecked(settingManager.isRingtone());
        checkMsgPopup.setChecked(settingManager.isMsgPopup());
        checkEnableUnlock.setChecked(settingManager.isEnableUnlock());
        checkPreviewMsg.setChecked(settingManager.isPreviewMsg());
        checkAutoPlaySticker.setChecked(settingManager.isAutoPlaySticker());
        checkEnableSeen.setChecked(settingManager.isEnableSeen());
        checkNotifyNewUser.setChecked(settingManager.isNotifyNewUser());
        checkImageQuality.setChecked(settingManager.isHighImageQuality());
        checkPlayMusic.setChecked(settingManager.isPlayMusicInRoom());
        // These two boxes reflect flags held by the account manager rather than PreferenceManager,
        // because they are changed through server requests.
        checkShowBirthday.setChecked(app.getAccountManager().isCallAllowed());
        checkEnableLogListen.setChecked(app.getAccountManager().isSecondaryEnabled());
        checkKeyboardSend.setChecked(settingManager.isKeyboardSend());
        checkShowMedia.setChecked(settingManager.isShowMedia());

        // setAddStatesFromChildren lets a row's drawable state include its check box's state, so
        // the row's look follows whether its option is active.
        layoutKeyboardSend.setAddStatesFromChildren(checkKeyboardSend.isChecked());
        layoutOnVibrate.setAddStatesFromChildren(checkDisplayNotify.isChecked());
        layoutRingtone.setAddStatesFromChildren(checkDisplayNotify.isChecked());
        layoutMsgPopup.setAddStatesFromChildren(checkDisplayNotify.isChecked());
        layoutPreviewMsg.setAddStatesFromChildren(checkDisplayNotify.isChecked());

        layoutOnVibrate.setEnabled(checkDisplayNotify.isChecked());
        layoutRingtone.setEnabled(checkDisplayNotify.isChecked());
        layoutMsgPopup.setEnabled(checkDisplayNotify.isChecked());
        layoutEnableUnlock.setEnabled(checkDisplayNotify.isChecked() && checkMsgPopup.isChecked());
        checkEnableUnlock.setEnabled(checkDisplayNotify.isChecked() && checkMsgPopup.isChecked());
        layoutPreviewMsg.setEnabled(checkDisplayNotify.isChecked());

        checkOnVibrate.setEnabled(checkDisplayNotify.isChecked());
        checkRingtone.setEnabled(checkDisplayNotify.isChecked());
        checkMsgPopup.setEnabled(checkDisplayNotify.isChecked());
        checkPreviewMsg.setEnabled(checkDisplayNotify.isChecked());

        // Runs last so its disabling overrides the enable calls above whenever preview is off.
        if (!checkPreviewMsg.isChecked()) {
            layoutMsgPopup.setAddStatesFromChildren(checkPreviewMsg.isChecked());
            layoutMsgPopup.setEnabled(checkPreviewMsg.isChecked());
            checkMsgPopup.setEnabled(checkPreviewMsg.isChecked());

            layoutEnableUnlock.setAddStatesFromChildren(checkPreviewMsg.isChecked());
            layoutEnableUnlock.setEnabled(checkPreviewMsg.isChecked());
            checkEnableUnlock.setEnabled(checkPreviewMsg.isChecked());
        }
    }

    /**
     * Each save helper reads the box itself instead of taking the new value. It is only called
     * from onCheckedChanged, where the box already holds the new state.
     */
    private void saveDisplayNotify() {
        settingManager.setDisplayNotify(checkDisplayNotify.isChecked());
    }

    private void saveOnVibrate() {
        settingManager.setVibrate(checkOnVibrate.isChecked());
    }

    private void saveRingtone() {
        settingManager.setRingtone(checkRingtone.isChecked());
    }

    private void saveMsgPopup() {
        settingManager.setMsgPopup(checkMsgPopup.isChecked());
    }

    private void saveEnableSeen() {
        settingManager.setEnableSeen(checkEnableSeen.isChecked());
    }

    /**
     * Sends the show-birthday change to the server. When offline it shows a toast and puts the box
     * back to the stored value; that setChecked re-enters this method once, and the second pass
     * sets an equal value, so no further change event occurs.
     */
    private void changeShowBirthday() {
        appSettings = app.getAccountManager();
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToastWithDuration(activity.getString(R.string.error_internet_disconnect), Toast.LENGTH_SHORT);
            checkShowBirthday.setChecked(appSettings.isCallAllowed());
            return;
        }
        // The server takes the option as an int: 1 when checked, 0 when unchecked.
        int checked = checkShowBirthday.isChecked() ? 1 : 0;
        // The dialog stays up until one of the callbacks below dismisses it.
        activity.showProgressDialogByRes("", R.string.processing);
        UserProfileManager.PermissionCallback callback = new UserProfileManager.PermissionCallback() {
            @Override
            public void onSuccess() {
                activity.showToast(R.string.change_setting_success);
                activity.dismissProgressDialog();
                // Reads the box when the callback runs rather than the value sent, and records it
                // in the account manager so the next updateViewStates shows it.
                appSettings.setCbnvFlag(checkShowBirthday.isChecked());
            }

            @Override
            public void onError(int code) {
                activity.dismissProgressDialog();
                AppLogger.warn(TAG, "onError: " + code);
                activity.showToastWithDuration(activity.getString(R.string.e490_illegal_state_exception), Toast.LENGTH_SHORT);
                // Restores the box to the account manager's value, so the screen does not show a
                // setting the server rejected.
                checkShowBirthday.setChecked(appSettings.isCallAllowed());
            }
        };
        // Issued for the current user; the outcome arrives only through the callback, which
        // dismisses the dialog in both branches.
        UserProfileManager.getInstance(app).setPermission(appSettings.getCurrentUser(), checked, callback);
    }

    /**
     * Uses the same flow as changeShowBirthday for the log-listen box: an offline revert, a 1 or 0
     * value, and a progress dialog. It sends setHideStrangerHistory, stores success with
     * setSecondaryFlag, and restores from isSecondaryEnabled.
     */
    private void changeEnableLogListen() {
        appSettings = app.getAccountManager();
        if (!NetworkHelper.isConnected(activity)) {
            activity.showToastWithDuration(activity.getString(R.string.error_internet_disconnect), Toast.LENGTH_SHORT);
            checkEnableLogListen.setChecked(appSettings.isSecondaryEnabled());
            return;
        }
        // Checked maps to 1 and unchecked to 0 for the request.
        int checked = checkEnableLogListen.isChecked() ? 1 : 0;
        activity.showProgressDialogByRes("", R.string.processing);
        UserProfileManager.PermissionCallback callback = new UserProfileManager.PermissionCallback() {
            @Override
            public void onSuccess() {
                activity.showToast(R.string.change_setting_success);
                activity.dismissProgressDialog();
                // Stores the box's state at callback time so later screens read the updated flag.
                appSettings.setSecondaryFlag(checkEnableLogListen.isChecked());
            }

            @Override
            public void onError(int code) {
                activity.dismissProgressDialog();
                AppLogger.warn(TAG, "onError: " + code);
                activity.showToastWithDuration(activity.getString(R.string.e490_illegal_state_exception), Toast.LENGTH_SHORT);
                // Puts the box back to the stored flag after a failed request.
                checkEnableLogListen.setChecked(appSettings.isSecondaryEnabled());
            }
        };
        UserProfileManager.getInstance(app).setHideStrangerHistory(appSettings.getCurrentUser(), checked, callback);
    }

    private void saveShowMedia() {
        settingManager.setShowMedia(checkShowMedia.isChecked());
    }

    /**
     * The SettingActivity cast comes first, so a host of another type fails there with a plain
     * ClassCastException before the listener check runs. A SettingActivity that lacks
     * OnSettingListener fails with the more descriptive message below.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (SettingActivity) activity;
        // The application context is cast to ApplicationController to reach the account manager
        // used by the two remote options.
        this.app = (ApplicationController) this.activity.getApplicationContext();
        try {
            listener = (OnSettingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentSettingListener");
        }
    }

    /**
     * Called both for direct taps on a box and for row taps that toggle it in onClick. Each case
     * saves the option and, for the gating options, updates the enabled state of the dependent
     * rows and boxes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppLogger.warn(TAG, "onCheckedChanged--- ");
        switch (buttonView.getId()) {
            // Display notify gates the vibrate, ringtone, popup and preview rows and boxes. Their
            // stored values are left as they are; only their enabled state changes.
            case R.id.cb_display_notify:
                saveDisplayNotify();
                checkOnVibrate.setEnabled(isChecked);
                checkRingtone.setEnabled(isChecked);
                checkMsgPopup.setEnabled(isChecked);
                checkPreviewMsg.setEnabled(isChecked);

                layoutOnVibrate.setAddStatesFromChildren(isChecked);
                layoutRingtone.setAddStatesFromChildren(isChecked);
                layoutMsgPopup.setAddStatesFromChildren(isChecked);
                // When notifications come back on, the unlock row's state follows popup rather
                // than simply being turned on.
                if (isChecked)
                    layoutEnableUnlock.setAddStatesFromChildren(checkMsgPopup.isChecked());
                else
                    layoutEnableUnlock.setAddStatesFromChildren(isChecked);

                layoutPreviewMsg.setAddStatesFromChildren(isChecked);

                layoutOnVibrate.setEnabled(isChecked);
                layoutRingtone.setEnabled(isChecked);
                layoutMsgPopup.setEnabled(isChecked);

                // Unlock is usable only when notifications are on and popup is checked; for
                // example, display on with popup off leaves unlock disabled.
                if (isChecked && checkMsgPopup.isChecked()) {
                    layoutEnableUnlock.setEnabled(true);
                    checkEnableUnlock.setEnabled(true);
                } else {
                    layoutEnableUnlock.setEnabled(false);
                    checkEnableUnlock.setEnabled(false);
                }

                layoutPreviewMsg.setEnabled(isChecked);

                break;
            // Preview gates the popup and unlock rows and boxes, matching the preview-off rule
            // applied in updateViewStates.
            case R.id.cb_preview_msg:
                settingManager.setPreviewMsg(checkPreviewMsg.isChecked());
                layoutMsgPopup.setAddStatesFromChildren(isChecked);
                layoutMsgPopup.setEnabled(isChecked);
                checkMsgPopup.setEnabled(isChecked);

                layoutEnableUnlock.setAddStatesFromChildren(isChecked);
                layoutEnableUnlock.setEnabled(isChecked);
                checkEnableUnlock.setEnabled(isChecked);
                break;
            case R.id.cb_ringtone:
                saveRingtone();
                break;
            case R.id.cb_enable_unlock:
                settingManager.setEnableUnlock(checkEnableUnlock.isChecked());
                break;
            case R.id.cb_notify_new_user:
                settingManager.setNotifyNewUser(checkNotifyNewUser.isChecked());
                break;
            case R.id.cb_on_vibrate:
                saveOnVibrate();
                break;
            // Popup gates the unlock row and box.
            case R.id.cb_msg_popup:
                saveMsgPopup();
                layoutEnableUnlock.setAddStatesFromChildren(isChecked);
                layoutEnableUnlock.setEnabled(isChecked);
                checkEnableUnlock.setEnabled(isChecked);
                break;
            case R.id.cb_enable_seen:
                saveEnableSeen();
                break;
            case R.id.cb_auto_play_sticker:
                settingManager.setAutoPlaySticker(checkAutoPlaySticker.isChecked());
                break;
            case R.id.cb_image_quality:
                settingManager.setHighImageQuality(checkImageQuality.isChecked());
                break;
            // Both server-backed options run asynchronously and may revert the box later through
            // their callbacks.
            case R.id.cb_show_birthday:
                changeShowBirthday();
                break;
            case R.id.cb_enable_log_listen:
                changeEnableLogListen();
                break;
            case R.id.cb_play_music:
                settingManager.setPlayMusicInRoom(checkPlayMusic.isChecked());
                break;
            case R.id.cb_keyboard_send:
                settingManager.setKeyboardSend(checkKeyboardSend.isChecked());
                break;
            case R.id.cb_show_media:
                saveShowMedia();
                break;
        }
    }

    /**
     * Rows act as large toggles: each flips its own box, and the save logic then runs in
     * onCheckedChanged. A row disabled by the rules above stops delivering clicks, because Android
     * does not call click listeners on disabled views.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ab_back_btn:
                activity.onBackPressed();
                break;
            case R.id.btn_display_notify:
                checkDisplayNotify.setChecked(!checkDisplayNotify.isChecked());
                break;
            case R.id.btn_on_vibrate:
                checkOnVibrate.setChecked(!checkOnVibrate.isChecked());
                break;
            case R.id.btn_ringtone:
                checkRingtone.setChecked(!checkRingtone.isChecked());
                break;
            case R.id.btn_msg_popup:
                checkMsgPopup.setChecked(!checkMsgPopup.isChecked());
                break;
            case R.id.btn_enable_unlock:
                checkEnableUnlock.setChecked(!checkEnableUnlock.isChecked());
                break;
            case R.id.btn_preview_msg:
                checkPreviewMsg.setChecked(!checkPreviewMsg.isChecked());
                break;
            case R.id.btn_auto_play_sticker:
                checkAutoPlaySticker.setChecked(!checkAutoPlaySticker.isChecked());
                break;
            case R.id.btn_enable_seen:
                checkEnableSeen.setChecked(!checkEnableSeen.isChecked());
                break;
            // Opens no screen itself; the host decides how to show the block list.
            case R.id.btn_on_block_list:
                if (listener != null)
                    listener.openBlockList();
                break;
            case R.id.btn_notify_new_user:
                checkNotifyNewUser.setChecked(!checkNotifyNewUser.isChecked());
                break;
            case R.id.btn_image_quality:
                checkImageQuality.setChecked(!checkImageQuality.isChecked());
                break;
            case R.id.btn_show_birthday:
                checkShowBirthday.setChecked(!checkShowBirthday.isChecked());
                break;
            case R.id.btn_enable_log_listen:
                checkEnableLogListen.setChecked(!checkEnableLogListen.isChecked());
                break;
            case R.id.btn_playmusic_in_room:
                checkPlayMusic.setChecked(!checkPlayMusic.isChecked());
                break;
            case R.id.btn_keyboard_send:
                checkKeyboardSend.setChecked(!checkKeyboardSend.isChecked());
                break;
            case R.id.btn_enable_show_media:
                checkShowMedia.setChecked(!checkShowMedia.isChecked());
                break;
        }
    }

    /**
     * Taken from the application context so the settings store does not hold a reference to this
     * activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingManager = PreferenceManager.getInstance(getActivity().getApplicationContext());
    }

    /**
     * The order matters: initViews binds and fills the views before setClickListeners attaches
     * listeners, so loading does not save back or start requests.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_setting_message, container, false);
        initViews(rootView, inflater, container);
        setClickListeners();
        return rootView;
    }

    /**
     * Implemented by the hosting activity; onAttach enforces this by casting.
     */
    public interface OnSettingListener {
        void openBlockList();
    }
}
