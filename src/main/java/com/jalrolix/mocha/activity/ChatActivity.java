/*
 * Hosts one chat conversation in a drawer layout: the center container holds a
 * ThreadDetailFragment for the current ChatThread, the left drawer a ThreadDetailFragment2 and the
 * right drawer a ThreadSettingFragment. onCreate and onNewIntent call restoreState, which reads
 * the thread id, type and phone numbers from extras or saved state. Once the application's data is
 * ready, restoreState calls displayThreadFragment, which resolves or creates the thread and builds
 * all three fragments through displayMessageDetail. Fragments ask this activity to open cameras,
 * pickers, the cropper and contact screens under fixed request codes. onActivityResult waits for
 * data readiness and routes each code through handleActivityResult, which either switches the
 * current thread or passes the result to the static filePickerListener and imageCropListener. The
 * fields threadMessage, threadId and threadType hold the current thread; every thread switch
 * rewrites all three before the fragments are rebuilt.
 */
package com.jalrolix.mocha.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.MessageArray;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.threaddetail.ThreadDetailFragment;
import com.jalrolix.mocha.threaddetail.ThreadDetailFragment2;
import com.jalrolix.mocha.threaddetail.ThreadSettingFragment;
import com.jalrolix.mocha.helper.ActivityStackChecker;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.MediaFileUtils;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.helper.MiscConstants;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.StarRoomHelper;
import com.jalrolix.mocha.helper.facebook.FacebookShareHelper;
import com.jalrolix.mocha.helper.image.BitmapCache;
import com.jalrolix.mocha.helper.image.ImageInfo;
import com.jalrolix.mocha.helper.model.TrackInfo;
import com.jalrolix.mocha.listener.ChatListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.listener.ProgressListener;
import com.jalrolix.mocha.listener.StringListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.ContactManager2;
import com.jalrolix.mocha.manager.MediaManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.ui.cropimage.CropImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ChatActivity extends BaseSlidingFragmentActivity implements
        ThreadDetailFragment.FragmentListener, ThreadDetailFragment2.OnMessageActionListener,
        ThreadSettingFragment.ThreadSettingListener,
        PauseListener, ProgressListener {

    /**
     * Tag passed to every AppLogger call here and used as the screen name given to trackScreenName
     * in onCreate.
     */
    private static final String logTag = "ChatActivity";

    private ContactManager contactDataSource;
    private AccountManager accountDataSource;
    private SharedPreferences prefs;
    /**
     * Center fragment for the open thread. It is replaced on every thread switch, and
     * onBackPressed, the drawer listener and updateMessageDetailState all read it.
     */
    private ThreadDetailFragment messageDetailFragment;

    /**
     * Left drawer fragment. displayMessageDetail creates it only while this is null, and
     * restoreState sets it back to null when data is not ready so that the next display recreates
     * it.
     */
    private ThreadDetailFragment2 leftFragment;

    private DrawerLayout drawerLayout;
    private FrameLayout leftMenuFrame;
    private FrameLayout rightMenuFrame;
    private ProgressBar loadingProgress;

    private ReengAccount userAccount;
    private MessageManager threadDataSource;
    private ApplicationController app;
    private ThreadSettingFragment rightFragment;
    /**
     * Current thread. It is set by displayThreadFragment, the forward and member results,
     * onMessageSelected, showThread and onRoomNameClick, and it is read by the background picker
     * and by onInviteClicked2.
     */
    private ChatThread threadMessage;

    /**
     * Optional hook whose onDone is called when a camera or video launch fails or a camera
     * permission is refused, so the caller can undo its waiting state.
     */
    private ChatActivityCallback callback;

    /**
     * Main-thread handler recreated in onStart. onMessageSelected, addNewContact and onProgress
     * post their work through it.
     */
    private Handler handler;
    /**
     * Set only from intent extras in restoreState and never saved in onSaveInstanceState, so a
     * thread restored from saved state opens without it.
     */
    private MessageArray messageArray;
    /**
     * -1 means no thread is known yet. displayThreadFragment then resolves one from numberNewUser
     * or numberFromOtherApp.
     */
    private int threadId;
    private int threadType;
    private String numberNewUser = null;
    /**
     * A raw number from an external caller. displayThreadFragment rewrites it with the normalized
     * E.164 form once it parses.
     */
    private String numberFromOtherApp = null;
    /**
     * Path of the last captured or picked video. handleActivityResult sets it, and
     * startVideoCapture clears it when the launch fails.
     */
    private String filePath;

    /**
     * Read from the extras or the saved bundle by restoreState and written back by
     * onSaveInstanceState under the same key.
     */
    private boolean backNormal;

    private View toolBar;
    /**
     * canChat, contactSendable and contactStranger are recomputed by updateChatState for each
     * displayed thread. The last two are pushed to the center fragment.
     */
    private boolean canChat = false;
    private boolean contactSendable = false;
    private boolean contactStranger;

    private FacebookShareHelper facebookHelper;
    /**
     * Receives every activity result in onActivityResult, so Facebook share dialogs started from
     * openUrl get their outcome.
     */
    private CallbackManager callbackManager2;

    /**
     * Must run before restoreState, because displayThreadFragment and updateChatState use these
     * managers.
     */
    private void initApp() {
        app = (ApplicationController) getApplicationContext();
        threadDataSource = app.getMessageManager();
        accountDataSource = app.getAccountManager();
        contactDataSource = app.getContactManager();
    }

    /**
     * Resolves the thread in priority order: a new-user number when the id is -1, then a number
     * from another app, then the id itself; with none of these it goes home. A thread is shown
     * only if one was found.
     */
    private void displayThreadFragment() {
        AppLogger
                .warn(logTag, "Perform - findOrCreateAndDisplayFragment");
        loadingProgress.setVisibility(View.GONE);
        loadingProgress.setEnabled(false);
        // Refreshed here because updateChatState checks this account with isAccountReady.
        userAccount = accountDataSource.getCurrentUser();
        if (threadId == -1 && numberNewUser != null) {
            threadMessage = threadDataSource
                    .getOrCreateThreadByNumber(numberNewUser);
            threadId = threadMessage.getId();
        } else if (threadId == -1 && numberFromOtherApp != null) {
            ReengAccount account = accountDataSource.getCurrentUser();

            // The raw number is parsed against the current user's region. For a local number
            // without a country prefix, the region supplies the country code, and the E.164 form
            // then carries that code.
            Phonenumber.PhoneNumber number = PhoneNumberHelper.getInstance().parsePhoneNumber(app.getCloudMessaging(), numberFromOtherApp,
                    account.getRegion());
            if (number != null) {
                numberFromOtherApp = PhoneNumberHelper.getInstance()
                        .normalizeNumber(app.getCloudMessaging().format(number, PhoneNumberUtil.PhoneNumberFormat.E164));
                // An invalid or unparseable number goes home. A valid number opens a thread only
                // if it is supported, or if it belongs to a contact flagged as a stranger.
                if (PhoneNumberHelper.getInstance().isValidNumber(app.getCloudMessaging(), number)) {
                    if (PhoneNumberHelper.getInstance().isSupportedNumber(
                            numberFromOtherApp)) {
                        threadMessage = threadDataSource
                                .getOrCreateThreadByNumber(numberFromOtherApp);
                        threadId = threadMessage.getId();
                    } else {
                        ContactModel stranger = contactDataSource.getPhoneNumberByKey(numberFromOtherApp);
                        if (stranger != null && stranger.isStranger()) {
                            threadMessage = threadDataSource
                                    .getOrCreateThreadByNumber(numberFromOtherApp);
                            threadId = threadMessage.getId();
                        } else {
                            goToHome();
                        }
                    }
                } else {
                    goToHome();
                }
            } else {
                goToHome();
            }

        } else if (threadId != -1) {
            threadMessage = threadDataSource.findThreadById(threadId);
        } else {
            goToHome();
        }

        if (threadMessage != null) {
            // A MessageArray comes only from intent extras (see restoreState).
            // Without one the thread opens normally.
            if (messageArray != null) {
                displayMessageDetailWithArray(threadMessage, messageArray);
            } else {
                displayThread(threadMessage);
            }
        }
    }

    /**
     * Only person threads (type 0) are checked. canChat needs a ready account and a supported
     * number. contactSendable is true only when both hold and the contact is known and not a
     * stranger. contactStranger follows the contact's flag even when chatting is not possible. All
     * three are false for other thread types.
     */
    private void updateChatState() {
        // 0: person chat thread
        if (threadType == 0) {
            // The display name is used as the lookup key for the contact, so a person thread is
            // looked up by the number it shows.
            String threadNumber = threadMessage.getDisplayName();
            ContactModel contact = contactDataSource
                    .getPhoneNumberByKey(threadNumber);
            if (PhoneNumberHelper.getInstance().isAccountReady(userAccount)
                    && PhoneNumberHelper.getInstance().isSupportedNumber(threadNumber)) {
                canChat = true;
                if (contact == null) {
                    contactSendable = false;
                } else {
                    contactSendable = !(contact.isStranger());
                }
            } else {
                canChat = false;
            }
            if (contact != null) {
                contactStranger = contact.isStranger();
            } else {
                contactStranger = false;
            }
        } else {
            canChat = false;
            contactSendable = false;
            contactStranger = false;
        }
        updateMessageDetailState();
    }

    /**
     * Precondition: messageDetailFragment is already set. displayMessageDetail calls
     * updateChatState only after creating the fragment.
     */
    private void updateMessageDetailState() {
        messageDetailFragment.setGsmMode(contactSendable, contactStranger);
    }

    /**
     * setupDrawerListener sizes the drawers from leftMenuFrame and rightMenuFrame, so both frames
     * must be found before it runs.
     */
    private void initViews() {
        toolBar = findViewById(R.id.tool_bar);
        setToolBar(toolBar);
        loadingProgress = (ProgressBar) findViewById(R.id.progress_loading);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftMenuFrame = (FrameLayout) findViewById(R.id.activity_slide_menu_left_frame);
        rightMenuFrame = (FrameLayout) findViewById(R.id.activity_slide_menu_right_frame);

        // draw listener
        setupDrawerListener();
    }

    /**
     * Only one drawer may be open at a time. Opening one locks the other closed and hides the
     * keyboard and popups. Closing one unlocks the other, unless the sticker preview is showing,
     * in which case both stay locked. Closing the right drawer also returns it from group
     * management to settings mode, so the next open starts on settings.
     */
    private void setupDrawerListener() {
        setDrawerWidth();
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                AppLogger.info(logTag, "onDrawerOpened id = " +
                        drawerView.getId());
                if (drawerView.getId() == R.id.activity_slide_menu_right_frame) {
                    lockLeftDrawer();
                } else if (drawerView.getId() == R.id.activity_slide_menu_left_frame) {
                    lockRightDrawer();
                }
                messageDetailFragment.hideKeyboardAndPopup();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                AppLogger.info(logTag, "onDrawerClosed id = " +
                        drawerView.getId());
                if (messageDetailFragment.isStickerPreviewShown()) {
                    AppLogger.info(logTag, "disable both side slide menu because cusKeyboard is opening");
                    setDrawerLocks(false);
                } else if (drawerView.getId() == R.id.activity_slide_menu_right_frame) {
                    unlockLeftDrawer();
                    if (rightFragment.getMode() == ThreadSettingFragment.modeManageGroup) {
                        rightFragment.setMode(ThreadSettingFragment.modeSetting);
                        rightFragment.showSettingMode(threadType);
                    }
                } else if (drawerView.getId() == R.id.activity_slide_menu_left_frame) {
                    unlockRightDrawer();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
    }

    /**
     * Gravity.END is used for the right drawer and Gravity.LEFT for the left one in all of these
     * lock helpers and in showRightMenu, hideRightMenu and hideLeftMenu.
     */
    private void unlockRightDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
    }

    private void unlockLeftDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
    }

    private void lockRightDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
    }

    private void lockLeftDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
    }

    /**
     * Each drawer is as wide as the screen minus a padding scaled by display density. The padding
     * stays at 100 px only when density is not positive. For example, a 300 px padding on a 1080
     * px screen gives 780 px drawers.
     */
    private void setDrawerWidth() {
        double density = getResources().getDisplayMetrics().density;
        int rightPadding = 100;
        if (density > 0) {
            rightPadding = (int) (MiscConstants.RgbColor.blue * density);
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        width = width - rightPadding;

        // The existing layout params objects are modified in place. onConfigurationChanged calls
        // this again so the width follows rotation.
        DrawerLayout.LayoutParams leftParam = (DrawerLayout.LayoutParams) leftMenuFrame.getLayoutParams();
        DrawerLayout.LayoutParams rightParam = (DrawerLayout.LayoutParams) rightMenuFrame.getLayoutParams();
        leftParam.width = width;
        rightParam.width = width;
    }

    /**
     * Requires prefs and messageDetailFragment to be set. onActivityResult only calls this once
     * data is ready. Any non-OK result resets screen and app state and stops, except for the
     * sticker refresh above and the contact-action reset for 1002.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the sticker store (its back gives RESULT_CANCELED): the collections
        // downloaded there join the footer's sticker tabs.
        if (requestCode == 1011 && messageDetailFragment != null) {
            messageDetailFragment.refreshPanels();
        }
        if (resultCode != RESULT_OK) {
            if (requestCode == 1002) {
                ContactManager2.getInstance(this).setAction(-1);
            }
            updateScreenState(false);
            updateAppState(false);
            return;
        }
        // The group avatar flows (1029 camera, 1030 gallery) go on into the cropper, so their
        // waiting state is kept until the crop result 1018 or a failure resets it.
        if ((requestCode != 1029) && (requestCode != 1030)) {
            updateScreenState(false);
            updateAppState(false);
        }
        switch (requestCode) {
            case 1014: {
                // take photo
                String photoPath = prefs.getString("pref_chat_image_path", "");
                AppLogger.info(logTag, "ACTION_TAKE_PHOTO OK " + photoPath);
                if (!TextUtils.isEmpty(photoPath)) {
                    app.scanFile(photoPath);
                    filePickerListener.onText2(photoPath);
                } else {
                    showToast(R.string.prepare_photo_fail);
                }
            }
            break;
            case 1016: {
                // pick photos
                if (data == null) {
                    break;
                }
                ArrayList<String> list = data.getStringArrayListExtra("data");
                if (list != null) {
                    filePickerListener.onList(list);
                }
            }
            break;
            case 1015:
                // take video
                filePath = MediaFileUtils.getDataPath(this, data.getData());
                AppLogger.info(logTag, "ACTION_TAKE_VIDEO OK " + filePath);
                if (filePath != null && !TextUtils.isEmpty(filePath)) {
                    app.scanFile(filePath);
                    sendVideo(MediaFileUtils.getVideoInfo(app, filePath));
                } else {
                    showToast(R.string.prepare_photo_fail);
                }
                break;
            case 1017: {
                // pick video
                if (data != null) {
                    ArrayList<String> list = data.getStringArrayListExtra("data");
                    if (list != null) {
                        // Only the first picked path is used, and the returned duration is only
                        // logged. sendVideo takes the duration from getVideoInfo instead.
                        filePath = list.get(0);
                        int duration = (int) data.getLongExtra(
                                "duration", 0L);
                        AppLogger.info(logTag, "ACTION_PICK_VIDEO OK "
                                + filePath + " duration: " + duration);
                        File file = new File(filePath);
                        AppLogger.warn("file size:",
                                String.valueOf((int) file.length()));
                        file.isFile();
                        sendVideo(MediaFileUtils.getVideoInfo(app, filePath));
                    } else {
                        showToast(R.string.prepare_photo_fail);
                    }
                }
            }
            break;
            // Results of member additions to a group or new thread (21, 22) and to a broadcast
            // (31, 32), as requested by onMembersAdd. The returned thread id replaces the current
            // thread.
            case 21:
            case 22:
                if (data != null) {
                    replaceThreadFromIntent(data);
                }
                break;
            case 31:
            case 32:
                if (data != null) {
                    replaceBroadcastFromIntent(data);
                }
                break;
            // Clears the action that onNamedProfileClick set to 1002 before opening the system
            // contact editor.
            case 1002:
                ContactManager2.getInstance(this).setAction(-1);
                break;
            // Sets the picked background on this thread. With apply-all, it also stores the path
            // as the default and sets it on every thread except official accounts, saved in one
            // background batch. The apply-all flag is stored with a synchronous commit, and the
            // analytics label depends on where the background came from.
            case 1010: {
                // change background
                ArrayList<String> changeBgPath = data.getStringArrayListExtra("data");
                boolean applyAll = data.getBooleanExtra("CHANGE_BACKGROUND_APPLY_ALL", false);
                AppLogger.warn(logTag, "" + applyAll);
                if (data != null && changeBgPath != null && changeBgPath.size() > 0) {
                    String fileName = changeBgPath.get(0);
                    if (fileName != null) {
                        threadMessage.setBackground(fileName);
                        if (applyAll) {
                            prefs.edit().putString("PREF_DEFAULT_BG_PATH", fileName).apply();
                            ArrayList<ChatThread> listThreadMessage = new ArrayList<>();
                            for (ChatThread threadMessage : threadDataSource.getThreads()) {
                                // 3: official account thread keeps its background
                                if (!(threadMessage.getThreadType() == 3)) {
                                    threadMessage.setBackground(fileName);
                                    listThreadMessage.add(threadMessage);
                                }
                            }
                            threadDataSource.saveThreadsInBackground(listThreadMessage);
                        } else {
                            threadDataSource.saveThreadAsync(threadMessage);
                        }
                        prefs.edit().putBoolean("PREF_APPLY_BACKGROUND_ALL", applyAll).commit();
                        messageDetailFragment.displayBackgroundAsync(fileName);
                        String bgSource = data.getStringExtra("CHANGE_BACKGROUND_IN_CHAT_SCREEN");
                        int resInt;
                        if (bgSource != null && bgSource.equals("CHANGE_BACKGROUND_FROM_SERVER")) {
                            resInt = R.string.ga_action_change_background_from_server;
                        } else if (bgSource != null && bgSource.equals("CHANGE_BACKGROUND_FROM_DEVICE")) {
                            resInt = R.string.ga_action_change_background_from_device;
                        } else {
                            resInt = R.string.ga_action_change_background;
                        }
                        trackEventWithLabel(R.string.ga_category_chat_screen, getString(resInt), fileName);
                    }
                }
            }
            break;
            // The forwarded message opens in its target thread: the serialized thread when one is
            // returned, otherwise a thread found or created for the returned number. The
            // current-thread fields switch before the fragments are rebuilt.
            case 26: {
                // forward message
                ChatMessage message = (ChatMessage) data
                        .getSerializableExtra("reeng_message");

                ChatThread otherThreadMessage = null;
                if (data.hasExtra("thread_message")) {
                    otherThreadMessage = (ChatThread) data
                            .getSerializableExtra("thread_message");
                } else {
                    String otherPhoneNumber = data.getStringExtra("contact_number");
                    AppLogger.info(logTag, "number: " + otherPhoneNumber);
                    otherThreadMessage = threadDataSource.getOrCreateThreadByNumber(
                            otherPhoneNumber);
                }
                threadMessage = otherThreadMessage;
                threadId = threadMessage.getId();
                threadType = threadMessage.getThreadType();
                if (findViewById(R.id.fragment_container) != null) {
                    // Marks the forwarded message for display in detail when the new center
                    // fragment opens on it.
                    message.setShowDetail(true);
                    displayMessageDetail(threadMessage, message, null);
                }
            }
            break;
            case 1012: {
                // share location
                String mAddress = data.getStringExtra("data_location_address");
                String mLatitude = data.getStringExtra("data_location_latitude");
                String mLongitude = data.getStringExtra("data_location_longitude");
                AppLogger.info(logTag, "mThreadId transfer Share Location " + filePickerListener.hashCode());
                filePickerListener.onTripleText(mAddress, mLatitude, mLongitude);
            }
            break;
            case 23:
                // pick contact
                if (data != null) {
                    String mContactName = data.getStringExtra("contact_name");
                    String mContactNumber = data.getStringExtra("contact_number");
                    AppLogger.info(logTag, "mThreadId transferSelectedContact " + filePickerListener.hashCode());
                    filePickerListener.onTextPair(mContactName, mContactNumber);
                }
                break;
            case 1029: {
                // take photo for group avatar
                String photoPath = prefs.getString("pref_avatar_group_image_path", "");
                if (TextUtils.isEmpty(photoPath)) {
                    updateScreenState(false);
                    updateAppState(false);
                    showToast(R.string.prepare_photo_fail);
                } else {
                    cropAvatarImage(photoPath);
                }
            }
            break;

            case 1018:
                // crop group avatar
                if (data != null) {
                    // The output path was committed by cropAvatarImage before the cropper started.
                    // The file is resized in place before imageCropListener receives its path.
                    String photoCropped = prefs.getString(
                            "avatar_group_crop", "");
                    MessageHelper.resizeImageFile(photoCropped, false);

                    imageCropListener.onImageCropped(photoCropped);
                }
                // Runs even when data is null, removing the camera photo stored under the avatar
                // key and ending the waiting state begun by startCameraCapture.
                MediaFileUtils.deleteFile(getApplicationContext(),
                        prefs.getString(
                                "pref_avatar_group_image_path",
                                ""));
                updateAppState(false);
                updateScreenState(false);
                break;
            case 1030:
                // pick photo for group avatar
                if (data != null) {
                    ArrayList<String> mediaList = data.getStringArrayListExtra("data");
                    // Only the first picked image is cropped. An empty result shows a
                    // file-not-found dialog instead.
                    if (mediaList != null && mediaList.size() > 0) {
                        String mediaPath = mediaList.get(0);
                        cropAvatarImage(mediaPath);
                    } else {
                        updateScreenState(false);
                        updateAppState(false);
                        showInfoDialogByRes(R.string.file_not_found_exception, null);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Source priority is explicit extras (from onNewIntent), then the activity's intent extras,
     * then saved state. The saved-state branch restores no messageArray. If data is not loaded
     * yet, it shows the progress bar and detaches every fragment; otherwise it displays the thread
     * at once.
     */
    private void restoreState(Bundle savedInstanceState, Bundle extras) {
        Bundle bundleGetIntent = this.getIntent().getExtras();
        Uri data = this.getIntent().getData();

        String scheme = "";

        if (!TextUtils.isEmpty(scheme)) {
            numberNewUser = data.getQueryParameter("to");
            threadType = 0;
        } else {
            if (extras != null) {
                threadId = extras.getInt("id");
                threadType = extras.getInt("THREAD_IS_GROUP");
                numberNewUser = extras.getString("number_new_user");
                numberFromOtherApp = extras.getString("number_from_other_app");
                messageArray = (MessageArray) extras.getSerializable("array_message");
                backNormal = extras.getBoolean("BUNDLE_BACK_NORMAL");
            } else if (bundleGetIntent != null) {
                threadId = bundleGetIntent.getInt("id");
                threadType = bundleGetIntent.getInt("THREAD_IS_GROUP");
                numberNewUser = bundleGetIntent.getString("number_new_user");
                numberFromOtherApp = bundleGetIntent.getString("number_from_other_app");

                messageArray = (MessageArray) bundleGetIntent.getSerializable("array_message");
                backNormal = bundleGetIntent.getBoolean("BUNDLE_BACK_NORMAL");
            } else if (savedInstanceState != null) {
                threadId = savedInstanceState.getInt("id");
                threadType = savedInstanceState.getInt("THREAD_IS_GROUP");
                numberNewUser = savedInstanceState.getString("number_new_user");
                numberFromOtherApp = savedInstanceState.getString("number_from_other_app");
                backNormal = savedInstanceState.getBoolean("BUNDLE_BACK_NORMAL");
            }
        }
        if (!app.isDataReady()) {
            loadingProgress.setVisibility(View.VISIBLE);
            loadingProgress.setEnabled(true);
            // With data not ready, old fragments left by the fragment manager are detached.
            // leftFragment is cleared so displayMessageDetail later creates a new one.
            detachFragment(
                    (ThreadDetailFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.fragment_container)
            );
            rightFragment = (ThreadSettingFragment) getSupportFragmentManager().findFragmentById(R.id.activity_slide_menu_right_frame);
            detachFragment(rightFragment);
            leftFragment = (ThreadDetailFragment2)
                    getSupportFragmentManager().findFragmentById(R.id.activity_slide_menu_left_frame);
            AppLogger.info(logTag, "removeFragment(mThreadDetailInboxFragment)");
            detachFragment(leftFragment);
            leftFragment = null;
            AppLogger.warn(logTag, "Perform - !mApplication.isDataReady()");
        } else {
            this.displayThreadFragment();
        }
    }

    /**
     * Does nothing until data is ready and a thread is given. It rebuilds the right fragment on
     * every call but reuses the left one if it exists. The center fragment opens on messageArray
     * when given, otherwise on the single message, which may be null. updateChatState runs last
     * because it needs the new center fragment.
     */
    private void displayMessageDetail(final ChatThread threadMessage, ChatMessage message,
                                      MessageArray messageArray) {
        long start = System.currentTimeMillis(), end;
        if (app
                .isDataReady() && threadMessage != null) {
            // Locals shadow the fields, so the fragments get the given thread's id and type even
            // if the fields differ.
            final int threadId = threadMessage.getId();
            final int threadType = threadMessage.getThreadType();
            detachFragment(
                    (ThreadDetailFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.fragment_container));
            rightFragment = ThreadSettingFragment.newInstance(threadId);
            replaceFragment(rightFragment, R.id.activity_slide_menu_right_frame,
                    false, false);
            if (leftFragment == null) {
                leftFragment = ThreadDetailFragment2.newInstance();
                replaceFragment(leftFragment, R.id.activity_slide_menu_left_frame,
                        false, false);
            }
            if (messageArray != null) {
                messageDetailFragment = ThreadDetailFragment
                        .newInstance(threadId, threadType,
                                messageArray);
            } else {
                messageDetailFragment = ThreadDetailFragment
                        .newInstance(threadId, threadType,
                                message);
            }
            replaceFragment(messageDetailFragment, R.id.fragment_container,
                    false, false);
            updateChatState();
            end = System.currentTimeMillis();
            AppLogger.warn(logTag,
                    "Perform - displayMessageDetailFragment take " + (end - start) + " ms");
        }
    }

    private void displayMessageDetailWithArray(final ChatThread threadMessage, MessageArray messageArray) {
        this.displayMessageDetail(threadMessage, null, messageArray);
    }

    /**
     * Static, so the last listener registered by any caller receives photo, video, location and
     * contact results for every ChatActivity instance.
     */
    private static ChatListener filePickerListener;
    /**
     * Static receiver of the cropped group avatar path delivered on request 1018.
     */
    private static StringListener imageCropListener;
    public static void setImageCropListener(StringListener listener) {
        imageCropListener = listener;
    }

    public static void setFilePickerListener(ChatListener listener) {
        AppLogger.info(logTag, "mThreadId setFilePickerListener " + listener.hashCode());
        filePickerListener = listener;
    }


    /**
     * The output file path is saved under a key chosen by request code: 1029 uses the group-avatar
     * key and every other code the chat-photo key. handleActivityResult reads it back under the
     * same code. Screen and app state are set to waiting before launch. A missing camera app or
     * any other failure shows a toast and calls callback.onDone.
     */
    private void startCameraCapture(int requestCode) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = BitmapCache.getInstance(this).createImageFile(getApplicationContext());
            if (requestCode == 1029) {// change avatar
                prefs.edit().putString("pref_avatar_group_image_path", file.getAbsolutePath()).apply();
            } else {
                prefs.edit().putString("pref_chat_image_path", file.getAbsolutePath()).apply();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            updateScreenState(true);
            updateAppState(true);
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showToast(R.string.permission_activity_notfound);
            if (callback != null) callback.onDone();
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.prepare_photo_fail);
            if (callback != null) callback.onDone();
        }
    }

    private void displayThread(ChatThread threadMessage) {
        displayMessageDetail(threadMessage, null, null);
    }

    /**
     * Reuses a room thread that already has playable media. Otherwise it follows the room through
     * StarRoomHelper behind a progress dialog, and on success creates the room thread and shows
     * it. The room type comes from the official account when one is known, else 0.
     */
    private void openOrCreateThread(String server_id, final String name, final String url) {
        final ChatThread room1 = app.getMessageManager().findRoomThreadByNumber(server_id);
        if (room1 != null && room1.hasPlayableMedia()) {
            showThread(room1);
        } else {
            MediaManager.MediaLoadCallback callbackLoad = new MediaManager.MediaLoadCallback() {
                @Override
                public void onSuccess(ArrayList<MediaModel> mediaModels, int page, String state) {
                    dismissProgressDialog();
                    ChatThread roomThread = app.getMessageManager().createRoomThread(server_id, name
                            , url, 0, 0);
                    showThread(roomThread);
                }

                @Override
                public void onError(int code, String msg) {
                    dismissProgressDialog();
                    showToast(R.string.e601_error_but_undefined);
                }
            };
            showProgressDialogByRes("", R.string.loading);
            OfficialAccount account = app.getOfficialAccountManager().getItem(server_id);
            int type = 0;
            if (account != null) {
                type = account.getType();
            }
            StarRoomHelper.getInstance(app).followRoom(server_id, type, callbackLoad);
        }
    }

    /**
     * The recorder gets a byte size limit, a duration limit and quality 1, which MediaStore
     * defines as high quality. After launch, a toast gives the size limit in megabytes. Failures
     * clear filePath, show a toast and call callback.onDone.
     */
    private void startVideoCapture(int requestCode) {
        try {
            Intent intentVideo = new Intent(
                    MediaStore.ACTION_VIDEO_CAPTURE);
            intentVideo.putExtra(MediaStore.EXTRA_SIZE_LIMIT,
                    26214400L);
            intentVideo.putExtra(MediaStore.EXTRA_DURATION_LIMIT,
                    (short) 15);
            intentVideo
                    .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // Unlike startCameraCapture, only the screen state is set here. handleActivityResult
            // still resets both states when the result arrives.
            updateScreenState(true);
            startActivityForResult(intentVideo, requestCode);

            int maxVideoSize = (int) MediaFileUtils.bytesToMegabytes(26214400L);

            String tmp = String.format(getString(R.string.video_size_limit),
                    maxVideoSize);
            showToastWithDuration(tmp, Toast.LENGTH_SHORT);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showToast(R.string.permission_activity_notfound);
            if (callback != null) callback.onDone();
        } catch (Exception e) {
            e.printStackTrace();
            filePath = null;
            showToast(R.string.prepare_photo_fail);
            if (callback != null) callback.onDone();
        }
    }

    /**
     * A missing thread_id extra gives -1, and findThreadById then decides what is shown. The right
     * drawer closes so the new thread is visible.
     */
    private void replaceThreadFromIntent(Intent data) {
        threadId = data.getIntExtra("thread_id", -1);
        threadType = data.getIntExtra("thread_type", -1);

        threadMessage = threadDataSource
                .findThreadById(threadId);
        AppLogger.info(logTag, "replace fragment " + threadMessage);

        if (findViewById(R.id.fragment_container) != null) {
            displayThread(threadMessage);
        }
        hideRightMenu();
    }

    /**
     * Unlike replaceThreadFromIntent, the thread object is taken from the serialized extra rather
     * than looked up by id.
     */
    private void replaceBroadcastFromIntent(Intent data) {
        threadId = data.getIntExtra("thread_id", -1);
        threadType = data.getIntExtra("thread_type", -1);
        threadMessage = (ChatThread) data.getSerializableExtra("thread_message");

        AppLogger.info(logTag, "getResultCreateBroadcast replace fragment " + threadMessage);

        if (findViewById(R.id.fragment_container) != null) {
            displayThread(threadMessage);
        }
        hideRightMenu();
    }

    /**
     * The timestamped output file name keeps each crop separate. The path is committed
     * synchronously before launch so the 1018 result can read it. Output is a square with equal
     * width, height and aspect values.
     */
    private void cropAvatarImage(String filePath) {
        try {
            long timeStamp = System.currentTimeMillis();
            File croppedImage = new File(
                    AppConstants.StoragePaths.externalDir
                            + "/.cpthumbs",
                    "/avatar_group" + String.valueOf(timeStamp) + ".jpg");
            prefs.edit()
                    .putString("avatar_group_crop",
                            croppedImage.toString()).commit();
            Intent intent = new Intent(getApplicationContext(),
                    CropImage.class);
            intent.putExtra("image-path", filePath);
            intent.putExtra("image-output-path",
                    croppedImage.getPath());
            intent.putExtra("scale", true);
            // size output crop
            intent.putExtra("outputX",
                    800);
            intent.putExtra("outputY",
                    800);
            intent.putExtra("aspectX",
                    800);
            intent.putExtra("aspectY",
                    800);

            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("return-data", false);

            startActivityForResult(intent,
                    1018);
        } catch (Exception e) {
            AppLogger.error(logTag, "Exception", e);
            showInfoDialogByRes(R.string.file_not_found_exception, null);
        }
    }

    /**
     * The chooser returns under 23, and handleActivityResult passes the name and number to
     * filePickerListener.
     */
    public void openContactInfo() {
        Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
        intent.putExtra("action_type", 23);
        intent.putExtra("thread_type",
                threadType);
        intent.putExtra("thread_id", threadId);
        startActivityForResultAnimated(intent, 23, true);
    }

    /**
     * Input type 1 opens the location screen to pick a place. Its result comes back under 1012.
     */
    public void openShareLocation() {
        Intent intent = new Intent(getApplicationContext(), ShareLocationActivity.class);
        intent.putExtra("data_location_input_type", 1);
        startActivityForResultAnimated(intent, 1012, true);
    }

    /**
     * Broadcast threads get a not-supported toast. Other threads switch the right fragment to
     * settings mode before opening the drawer. The click is tracked in both cases. The two methods
     * below follow the same pattern with other modes.
     */
    public void showGroupSettings() {
        // 2: broadcast thread
        if (threadType == 2) {
            String msgNotSupport = getString(R.string.msg_notsupport_feature);
            showToastWithDuration(msgNotSupport, Toast.LENGTH_SHORT);
        } else {
            rightFragment.setMode(ThreadSettingFragment.modeSetting);
            rightFragment.showSettingMode(threadType);
            showRightMenu();
        }
        trackEventByIds(R.string.ga_category_chat_screen,
                R.string.ga_action_interaction,
                R.string.ga_action_click_setting2);
    }

    public void showGroupManage() {
        if (threadType == 2) {
            String msgNotSupport = getString(R.string.msg_notsupport_feature);
            showToastWithDuration(msgNotSupport, Toast.LENGTH_SHORT);
        } else {
            rightFragment.setMode(ThreadSettingFragment.modeManageGroup);
            rightFragment.showGroupSettingsMode();
            showRightMenu();
        }
        trackEventByIds(R.string.ga_category_chat_screen,
                R.string.ga_action_interaction,
                R.string.ga_action_click_manage_group);
    }

    public void showBroadcastManage() {
        if (threadType == 2) {
            String msgNotSupport = getString(R.string.msg_notsupport_feature);
            showToastWithDuration(msgNotSupport, Toast.LENGTH_SHORT);
        } else {
            rightFragment.setMode(ThreadSettingFragment.modeManageBroadcast);
            rightFragment.showManageBroadcastMode();
            showRightMenu();
        }
        trackEventByIds(R.string.ga_category_chat_screen,
                R.string.ga_action_interaction,
                R.string.ga_action_click_manage_broadcast);
    }

    /**
     * A known stranger opens detail type 3, filled from the stranger's room id, title and acceptor
     * number. Otherwise detail type 4 uses the given name and number, with the avatar extra fixed
     * to "1".
     */
    @Override
    public void onStrangerClick(StrangerInfo stranger, String phoneNumber, String name) {
        Intent i = new Intent(getApplicationContext(), ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        if (stranger != null) {
            bundle.putInt("CONTACT_DETAIL_TYPE", 3);
            bundle.putString("name", stranger.getRoomJid());
            bundle.putString("STRANGER_PHONE_NUMBER", stranger.getTitle());
            bundle.putString("lc_avatar", stranger.getAcceptorNumber());
        } else {
            bundle.putInt("CONTACT_DETAIL_TYPE", 4);
            bundle.putString("name", name);
            bundle.putString("STRANGER_PHONE_NUMBER", phoneNumber);
            bundle.putString("lc_avatar", "1");
        }
        i.putExtras(bundle);
        startActivityAnimated(i, true);
    }


    /**
     * Switches thread only when the selection differs from the current one. The left drawer closes
     * 650 ms after a fragment swap, and after 50 ms otherwise.
     */
    @Override
    public void onMessageSelected(ChatThread threadMessage) {
        int delay = 50;
        if (threadMessage.getId() != threadId) {
            this.threadMessage = threadMessage;
            threadId = this.threadMessage.getId();
            threadType = this.threadMessage.getThreadType();
            if (findViewById(R.id.fragment_container) != null) {
                displayThread(this.threadMessage);
                delay = 650;
            }
        }
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideLeftMenu();
            }
        }, delay);
    }

    public void showThread(ChatThread threadMessage) {
        this.threadMessage = threadMessage;
        threadId = this.threadMessage.getId();
        threadType = this.threadMessage.getThreadType();

        AppLogger.info(logTag, "replace fragment " + this.threadMessage);
        if (findViewById(R.id.fragment_container) != null) {
            displayThread(this.threadMessage);
        }
    }

    /**
     * Input type 2 opens the location screen on the message's saved coordinates. Its result shares
     * request code 1012 with openShareLocation.
     */
    @Override
    public void onMessageClick(ChatMessage message) {
        Intent intent = new Intent(getApplicationContext(), ShareLocationActivity.class);
        intent.putExtra("data_location_input_type", 2);
        intent.putExtra("data_location_address", message.getLocationAddress());
        intent.putExtra("data_location_latitude", message.getLatitude());
        intent.putExtra("data_location_longitude", message.getLongitude());
        startActivityForResultAnimated(intent, 1012, true);
    }

    /**
     * send takePhoto request to Activity
     */
    public void requestPermission(int requestCode) {
        // A missing camera permission is requested with a code that onRequestPermissionsResult
        // maps back: 1029 uses 13, 1015 uses 4, and any other code uses 3, which later starts a
        // photo capture under 1014. For example, requestPermission(1015) without permission
        // requests code 4, and granting it calls startVideoCapture(1015).
        if (PermissionHelper.needsPermission(ChatActivity.this, Manifest.permission.CAMERA)) {
            int mRequestCode;
            if (requestCode == 1029) {
                mRequestCode = 13;
            } else if (requestCode == 1015) {
                mRequestCode = 4;
            } else {
                mRequestCode = 3;
            }
            PermissionHelper.requestPermission(ChatActivity.this, Manifest.permission.CAMERA, mRequestCode);
        } else if (requestCode == 1015) {
            startVideoCapture(requestCode);
        } else {
            startCameraCapture(requestCode);
        }
    }

    /**
     * A single image picked here comes back under 1030 and goes on to the avatar cropper.
     */
    @Override
    public void pickFromGallery() {
        Intent intent = new Intent(getApplicationContext(), ImageBrowserActivity.class);
        intent.putExtra("param_action", "action.SIMPLE_PICK");
        intent.putExtra("path_root", "/");
        intent.putExtra("accept_text", getResources().getString(R.string.action_done));
        intent.putExtra("show_take_and_gallery", 0);
        intent.putExtra("crop_size", 0);
        startActivityForResult(intent, 1030);
    }

    /**
     * Only hides the keyboard, 200 ms later, using a new Handler on the current thread.
     */
    @Override
    public void removeAvatar() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewHelper.hideKeyboard(ChatActivity.this);
            }
        }, 200L);
    }

    /**
     * openDrawer is called directly, so this works while the right drawer is locked closed, for
     * example after resetDrawers.
     */
    public void showRightMenu() {
        if (drawerLayout.isDrawerVisible(Gravity.END)) {
            AppLogger.info(logTag, "right slide menu is visible");
        } else {
            AppLogger.info(logTag, "right slide menu is invisible");
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    public void hideRightMenu() {
        if (drawerLayout.isDrawerVisible(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        }
    }

    public void hideLeftMenu() {
        if (drawerLayout.isDrawerVisible(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Swiping can open only the left drawer. The right drawer stays locked and opens only through
     * showRightMenu.
     */
    public void resetDrawers() {
        unlockLeftDrawer();
        lockRightDrawer();
    }

    /**
     * Finds or creates a thread keyed by the given name and makes it current, as showThread does
     * for a thread object.
     */
    @Override
    public void onRoomNameClick(final String name) {
        threadMessage = threadDataSource.getOrCreateThreadByNumber(name);
        threadId = threadMessage.getId();
        threadType = threadMessage.getThreadType();

        AppLogger.info(logTag, "replace fragment " + threadMessage);
        if (findViewById(R.id.fragment_container) != null) {
            displayThread(threadMessage);
        }
    }

    @Override
    public void onShareRoom(String room, String message, String url) {
        openOrCreateThread(room, message, url);
    }

    /**
     * Tells the center fragment not to reload the last messages before leaving. The chooser
     * returns under 26, which opens the target thread.
     */
    public void openForwardContact(ChatMessage message) {
        Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
        intent.putExtra("action_type", 26);
        intent.putExtra("thread_type", threadType);
        intent.putExtra("reeng_message", message);

        messageDetailFragment.setHasLoadLast(false);

        startActivityForResultAnimated(intent, 26, true);
    }

    /**
     * The action code doubles as the request code. No case in handleActivityResult handles it, so
     * only the shared state reset runs.
     */
    public void openSearchSong(int actionCode, int threadId) {
        Intent intent = new Intent(getApplicationContext(), SearchSongActivity.class);
        intent.putExtra("actionCode", actionCode);
        intent.putExtra("threadId", threadId);
        startActivityForResult(intent, actionCode);
    }

    @Override
    public void onProfileClick(String userNumber) {
        Intent intent = new Intent(getApplicationContext(), ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CONTACT_DETAIL_TYPE", 1);
        bundle.putString("number_id", userNumber);
        intent.putExtras(bundle);
        startActivityAnimated(intent, true);
    }

    /**
     * Without contacts write permission it only requests it, under code 6, which
     * onRequestPermissionsResult does not handle. Otherwise it opens the system insert-contact
     * screen with the name and a number formatted for the account's country code. It marks action
     * 1002 in ContactManager2 until the result arrives.
     */
    @Override
    public void onNamedProfileClick(String phoneNumber, String name) {
        if (PermissionHelper.needsPermission(this, Manifest.permission.WRITE_CONTACTS)) {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_CONTACTS, 6);
        } else {
            String formatterNumber = PhoneNumberHelper.getInstance().formatForContacts(app.getCloudMessaging(), phoneNumber,
                    app.getAccountManager().getCountryCodeValue());
            ContactManager2.getInstance(this).setAction(1002);
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.dir/contact");

            if (!TextUtils.isEmpty(name)) {
                intent.putExtra("name", name);
            }
            if (!TextUtils.isEmpty(formatterNumber)) {
                intent.putExtra("phone", formatterNumber);
            }
            // Asks the contact editor to close after saving on devices that DeviceUtils selects.
            if (DeviceUtils.shouldFinishOnSave()) {
                intent.putExtra("finishActivityOnSaveCompleted", true);
            }
            updateScreenState(true);
            startActivityForResultAnimated(intent, 1002, true);
        }
    }

    @Override
    public void onNumberClick(String number) {
        Intent intent = new Intent(getApplicationContext(), ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CONTACT_DETAIL_TYPE", 1);
        bundle.putString("number", number);
        intent.putExtras(bundle);
        startActivityAnimated(intent, true);
    }

    /**
     * A showing sticker preview is hidden before another activity opens over the chat.
     */
    @Override
    public void onGroupClick(String roomId) {
        if (messageDetailFragment.isStickerPreviewShown()) {
            messageDetailFragment.hideKeyboardAndPopup();
        }
        Intent intent = new Intent(getApplicationContext(), TransferMoneyActivity.class);
        intent.putExtra("number", roomId);
        startActivityAnimated(intent, true);
    }

    /**
     * Opens the dialer on the given number. A missing dialer app is caught and shown as a toast.
     */
    @Override
    public void onSettingsClick(String number) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + number));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.permission_activity_notfound);
        }
    }

    @Override
    public void onAddFriend(String roomId) {
        DomainManager.getInstance(this).openLink(this, roomId);
    }

    /**
     * Opens a send chooser addressed to the given contact as an email recipient.
     */
    @Override
    public void onFriendClick(String contact) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{contact});
        startActivity(intent);
    }

    /**
     * prefs is created here too if it is still null, because handleActivityResult reads it. The
     * room lock listener is set again because results arrive before onResume. While data is not
     * ready, the result is kept and checked every 200 ms until it can be handled. The Facebook
     * callback manager sees every result without waiting.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        AppLogger.info(logTag, "onActivityResult requestCode = " + requestCode);
        if (prefs == null) {
            prefs = getSharedPreferences("com.jalrolix.reeng.app",
                    Context.MODE_PRIVATE);
        }
        super.onActivityResult(requestCode, resultCode, data);
        MessageManager.setRoomLockListener((ProgressListener) this);
        if (!app.isDataReady()) {
            // wait until data is ready before handling the result
            final Handler waitHandler = new Handler();
            waitHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!app.isDataReady()) {
                        waitHandler.postDelayed(this, 200L);
                        return;
                    }
                    handleActivityResult(requestCode, resultCode, data);
                }
            });
        } else {
            handleActivityResult(requestCode, resultCode, data);
        }
        callbackManager2.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: with no center fragment the activity finishes; a sticker preview is only
     * hidden; then the fragment may consume back through checkBeforeLeave. Only after all these
     * does onInviteClicked2 leave the screen.
     */
    @Override
    public void onBackPressed() {
        AppLogger.info(logTag, "onBackPressed");
        if (messageDetailFragment == null) {
            AppLogger.warn(logTag, "onBackPressed -> MessageDetailFragment == null");
            finish();
        } else if (messageDetailFragment.isStickerPreviewShown()) {
            AppLogger.info(logTag, "onBackPressed hideCusKeyboard");
            messageDetailFragment.hideKeyboardAndPopup();
            return;
        } else if (messageDetailFragment.checkBeforeLeave()) {
            return;
        } else onInviteClicked2();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setDrawerWidth();
    }

    /**
     * Order matters: managers are set before the layout, prefs and views exist before restoreState
     * may display fragments, and restoreState gets null extras so the intent's own extras come
     * first. The Facebook helpers are created last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        long timeCreate = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        AppLogger.info(logTag, " onCreate ... ");

        initApp();

        MessageManager.setRoomLockListener((ProgressListener) this);

        setContentView(R.layout.activity_chat_detail);

        if (prefs == null) {
            prefs = getSharedPreferences("com.jalrolix.reeng.app",
                    MODE_PRIVATE);
        }

        initViews();
        long end = System.currentTimeMillis();
        AppLogger.warn(logTag,
                "     Perform - before getDataAndDisplayFragment take " + (end - timeCreate) + " ms");

        restoreState(savedInstanceState, null);
        trackScreenName(logTag);
        end = System.currentTimeMillis();
        AppLogger.warn(logTag,
                "     Perform - onCreateActivity take " + (end - timeCreate) + " ms");
        facebookHelper = new FacebookShareHelper(this);
        callbackManager2 = CallbackManager.Factory.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the room lock listener, which onCreate, onStart, onResume and onActivityResult
     * register and onPause and onStop also clear.
     */
    @Override
    protected void onDestroy() {
        AppLogger.warn(logTag, "onDestroy ");
        super.onDestroy();
        MessageManager.clearRoomLockListener();
        System.gc();
        System.runFinalization();
    }

    /**
     * The new intent's extras take priority in restoreState. This may switch the displayed thread
     * without recreating the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.info(logTag, "onNewIntent");
        restoreState(null, intent.getExtras());
    }

    /**
     * Removes the data-load registration added in onResume, so the two stay paired.
     */
    @Override
    protected void onPause() {
        MessageManager.clearRoomLockListener();
        AppLogger.info(logTag, "onPause");
        ListenerManager.getInstance().removeDataLoadListener(ChatActivity.this);
        super.onPause();
    }

    /**
     * Granted codes 3, 4 and 13 restart the capture that requestPermission deferred. A refusal
     * calls callback.onDone, and unknown granted codes do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        AppLogger.warn(logTag, "onRequestPermissionsResult: " + requestCode +
                " permissions " + permissions + " grantResults " + grantResults);
        if (PermissionHelper.isGranted(grantResults)) {
            switch (requestCode) {
                case 3:
                    startCameraCapture(1014);
                    break;

                case 4:
                    startVideoCapture(1015);
                    break;

                case 13:
                    startCameraCapture(1029);
                    break;
            }
        } else if (callback != null) callback.onDone();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        MessageManager.setRoomLockListener((ProgressListener) this);
        long start = System.currentTimeMillis();
        if (handler == null) {
            handler = new Handler();
        }
        ListenerManager.getInstance().addDataLoadListener(ChatActivity.this);
        super.onResume();

        long end = System.currentTimeMillis();
        AppLogger.warn(logTag,
                "     Perform - onResumeChatActivity take " + (end - start) + " ms");
    }

    /**
     * Saves the keys read back by the saved-state branch of restoreState. The other-app number is
     * stored only when not empty, so restore then gives null. messageArray is not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putInt("id", threadId);
        state.putInt("THREAD_IS_GROUP", threadType);
        state.putString("number_new_user", numberNewUser);
        state.putBoolean("BUNDLE_BACK_NORMAL", backNormal);
        if (!TextUtils.isEmpty(numberFromOtherApp)) {
            state.putString("number_from_other_app", numberFromOtherApp);
        }
        super.onSaveInstanceState(state);
        AppLogger.warn("[TEST]", "---onSaveInstanceState");
    }

    /**
     * A new Handler is created on each start, replacing the earlier one.
     */
    @Override
    public void onStart() {
        handler = new Handler();
        MessageManager.setRoomLockListener((ProgressListener) this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.info(logTag, "onStop");
        MessageManager.clearRoomLockListener();
        super.onStop();
        hideRightMenu();
    }

    /**
     * Posts a deferred display of the thread. It does nothing before onStart creates the handler,
     * and nothing once a center fragment exists, so repeated calls don't rebuild the screen.
     */
    @Override
    public void addNewContact() {
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (messageDetailFragment != null) return;
                displayThreadFragment();
            }
        });
    }

    @Override
    public void openInviteFriend() {
        startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
    }

    /**
     * Starts the group-avatar photo flow (1029) through the camera permission check.
     */
    @Override
    public void openRegisterVip() {
        this.requestPermission(1029);
    }

    /**
     * Posts a status link through FacebookShareHelper. onFacebookAction later runs whatever action
     * it left pending.
     */
    public void postFacebookStatus(String content, String link, String picture, String name, String description) {
        facebookHelper.shareLink(content, name, description, link, picture,
                FacebookShareHelper.PendingAction.POST_STATUS_UPDATE);
    }

    /**
     * Type 1 uses request 22 and type 4 uses 32, both with the thread's id. Any other type uses 21
     * with thread id -1. The current member list goes with the request, and handleActivityResult
     * switches to the returned thread.
     */
    @Override
    public void onMembersAdd(ArrayList<String> membersNumber, ChatThread threadMessage) {
        Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list_member", membersNumber);
        int actionType;
        if (threadMessage.getThreadType() == 1) {
            actionType = 22;
        } else if (threadMessage.getThreadType() == 4) {
            actionType = 32;
        } else {
            actionType = 21;
            bundle.putInt("action_type", actionType);
            bundle.putInt("thread_id", -1);
            intent.putExtras(bundle);
            startActivityForResultAnimated(intent, actionType, true);
            return;
        }
        bundle.putInt("action_type", actionType);
        bundle.putInt("thread_id",
                threadMessage.getId());
        intent.putExtras(bundle);
        startActivityForResultAnimated(intent, actionType, true);
    }


    /**
     * The callback is kept until replaced and is called on every capture failure or permission
     * refusal.
     */
    public void setCallback(ChatActivityCallback callback) {
        this.callback = callback;
    }

    /**
     * Preselects the thread's background, or the default asset when none is set. The result comes
     * back under 1010. The thread id is passed as a string.
     */
    public void openBackgroundPicker() {
        Intent intent = new Intent(getApplicationContext(), ImageBrowserActivity.class);
        intent.putExtra("param_action", "action.SIMPLE_PICK");
        intent.putExtra("path_root", "assets:bgfull");
        intent.putExtra("accept_text", getResources().getString(R.string.action_done));
        intent.putExtra("pick_background", true);
        intent.putExtra("path_selected", TextUtils.isEmpty(threadMessage.getBackground()) ?
                "assets:bgfull/default_v1.jpg" : threadMessage.getBackground());
        intent.putExtra("gen_cache_file", true);
        intent.putExtra("thread_id", String.valueOf(threadMessage.getId()));
        updateScreenState(true);
        startActivityForResult(intent, 1010);
    }

    /**
     * Up to 20 images can be chosen. The list returns under 1016 and goes to filePickerListener.
     */
    public void openMultiImagePicker() {
        Intent intent = new Intent(getApplicationContext(), ImageBrowserActivity.class);
        intent.putExtra("param_action", "action.MULTIPLE_PICK");
        intent.putExtra("show_take_and_gallery", 0);
        intent.putExtra("max_images", 20);
        updateScreenState(true);
        startActivityForResult(intent, 1016);
    }

    /**
     * Goes home instead of finishing when this is the last activity in the stack, or when it is on
     * top with ChooseContactActivity as the stack's base. The thread is marked read only after its
     * media has loaded.
     */
    public void onInviteClicked2() {
        if (ActivityStackChecker.getInstance().isLastActivityInStack(getApplication(), ChatActivity.class.getName()) ||
                (ActivityStackChecker.getInstance().isActivityOnTop(getApplication(), ChatActivity.class.getName())
                        && ActivityStackChecker.getInstance().isBaseActivity(getApplication(), ChooseContactActivity.class.getName()))) {
            goToHome();
        } else {
            finish();
        }
        // mark as read
        if (threadMessage != null && threadMessage.isMediaLoaded()) {
            threadDataSource.markThreadAsRead(threadMessage, threadMessage.getId());
        }
    }


    /**
     * The parameters are ignored. Each call posts the same long toast to the main-thread handler,
     * and the handler is created here if onStart has not run.
     */
    @Override
    public void onProgress(int fileType, int state, long process) {
        if (handler == null) {
            handler = new Handler();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Resources res = getResources();
                String msg = res.getString(R.string.notify_spam);
                showToastWithDuration(msg, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * The output file is a new temp file, or an empty path if it cannot be made. The input path is
     * passed with spaces escaped by backslashes, so "/a/My clip.mp4" becomes "/a/My\ clip.mp4".
     * filePickerListener still gets the raw path, file name and duration.
     */
    public void sendVideo(ImageInfo videoInfo) {
        String outPath;
        try {
            File outFile = MediaFileUtils.createVideoTempFile();
            outPath = outFile.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            outPath = "";
        }
        // File length is cast to int for TrackInfo and logging.
        int fileSize = (int) (new File(videoInfo.getImagePath()).length());
        AppLogger.warn(logTag, "onSendVideo" + videoInfo.toString());
        AppLogger.warn(logTag, "outPath" + outPath);
        AppLogger.warn(logTag, "extension" +
                videoInfo.getImagePath().substring(
                        videoInfo.getImagePath().lastIndexOf(".")));
        TrackInfo providerTrackInfo = new TrackInfo(videoInfo.getImagePath().replace(" ", "\\ "),
                outPath,
                videoInfo.getDurationInSecond(),
                fileSize,
                videoInfo.getThumbnailPath());

        filePickerListener.onVideo(videoInfo.getImagePath(),
                MediaFileUtils
                        .getFileName(videoInfo.getImagePath()),
                videoInfo.getDurationInSecond(),
                0,
                providerTrackInfo);
    }

    /**
     * Implemented by callers of setCallback to learn that a capture request ended without a
     * result.
     */
    public interface ChatActivityCallback {
        void onDone();
    }

    @Override
    public void onStickerSend(int threadId, int stickerId, String imagePath) {
        if (messageDetailFragment.isStickerPreviewShown()) {
            messageDetailFragment.hideKeyboardAndPopup();
        }
        Intent intent = new Intent(getApplicationContext(), MessageDetailActivity.class);
        intent.putExtra("ab_status", imagePath);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("id", stickerId);
        startActivityAnimated(intent, true);
    }

    /**
     * Passes the current thread and the message to the contact chooser under 27. No case in
     * handleActivityResult handles 27, so only the shared state reset runs.
     */
    public void openChooseContactForMessage(ChatMessage message) {
        Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
        intent.putExtra("action_type",
                27);
        intent.putExtra("thread_type",
                threadType);
        intent.putExtra("thread_id", threadId);
        intent.putExtra("reeng_message", message);
        startActivityForResultAnimated(intent,
                27, true);
    }

    /**
     * Used by the center fragment, for example to lock both drawers while its sticker panel is
     * open. The drawer listener also locks both when a drawer closes during a sticker preview.
     */
    public void setDrawerLocks(boolean unlock) {
        if (unlock) {
            unlockLeftDrawer();
            unlockRightDrawer();
        } else {
            lockLeftDrawer();
            lockRightDrawer();
        }
    }

    public void openUrl(String url, String serviceType) {
        if (TextUtils.isEmpty(url)) {
            showToast(R.string.e601_error_but_undefined);
            return;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String ref = uri.getQueryParameter("ref");
        if ("fb".equals(host)) {
            FacebookShareHelper facebook = new FacebookShareHelper(this);
            threadDataSource.setShareLinkUrl(ref);
            threadDataSource.setShareServiceType(serviceType);
            facebook.shareContentToFacebook(this,
                    callbackManager2, ref, null, null, null);
        } else {
            Intent myIntent = new Intent();
            try {
                myIntent.setAction(Intent.ACTION_VIEW);
                myIntent.setPackage(getPackageName());
                Uri data = Uri.parse(url);
                myIntent.setData(data);
                myIntent.addFlags(1073807360);
                ChatActivity.this.startActivity(myIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the share that postFacebookStatus left pending in facebookHelper.
     */
    public void onFacebookAction() {
        facebookHelper.performPendingAction();
    }
}
