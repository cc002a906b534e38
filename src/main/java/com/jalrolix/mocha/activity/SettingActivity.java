/*
 * Hosts the settings screens in a single fragment container and handles the side flows those
 * screens start. onCreate wires up the managers and reads an integer "fragment" extra, and
 * initContent picks the first fragment from it. Listener callbacks from the hosted fragments
 * either swap in another fragment or launch another activity. Changing the avatar is a chain of
 * activity results: camera (1014) or image browser (1016), then crop (1018), then a save to the
 * account and an AvatarUploadTask upload; the file paths pass between these steps through
 * SharedPreferences. Deactivation runs LogoutTask, which unregisters, disconnects, clears app
 * state and restarts the task at HomeActivity.
 */
package com.jalrolix.mocha.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.manager.ContactManager2;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.fragment.BlockListFragment;
import com.jalrolix.mocha.fragment.PackDataDetailFragment;
import com.jalrolix.mocha.fragment.setting.FeedbackFragment;
import com.jalrolix.mocha.fragment.AppsListFragment;
import com.jalrolix.mocha.fragment.setting.InviteAppFragment;
import com.jalrolix.mocha.fragment.setting.InviteFriendFragment;
import com.jalrolix.mocha.fragment.RoomListFragment;
import com.jalrolix.mocha.fragment.StarMusicFragment;
import com.jalrolix.mocha.fragment.CampaignListFragment;
import com.jalrolix.mocha.fragment.GroupListFragment;
import com.jalrolix.mocha.fragment.SettingFragment;
import com.jalrolix.mocha.fragment.EditStatusFragment;
import com.jalrolix.mocha.fragment.TranslationSettingFragment;
import com.jalrolix.mocha.fragment.AboutFragment;
import com.jalrolix.mocha.fragment.SettingMessageFragment;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.facebook.FacebookShareHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.CountListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.fileTransfer.AvatarUploadTask;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.notification.NotificationHelper;
import com.jalrolix.mocha.ui.cropimage.CropImage;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.XMPPException;

public class SettingActivity extends BaseSlidingFragmentActivity implements
        InviteFriendFragment.OnFragmentInteractionListener, BlockListFragment.OnFragmentBlockListListener
        , RoomListFragment.OnRoomListListener, FeedbackFragment.OnFragmentInteractionListener
        , InviteAppFragment.OnFragmentInteractionListener, GroupListFragment.OnGroupListInteractionListener, GroupListFragment.OnRoomListListener, SettingFragment.OnSettingListener
        , SettingMessageFragment.OnSettingListener, AboutFragment.OnFragmentSettingListener, StarMusicFragment.OnStarMusicListener
        , ClickHandler.ClickCallback, CountListener {

    private final String TAG = SettingActivity.class.getSimpleName();
    /**
     * Stays -1 when the intent has no extras; initContent treats -1, like any code it does not
     * list, as the default SettingFragment.
     */
    private int fragmentType = -1;
    /**
     * Last pick mode passed in by captureImage or onDeselect.
     */
    private int pickMode = 0;
    private SharedPreferences preferences;
    private ApplicationController application;
    private MessageManager dataManager;
    private AccountManager userData;
    /**
     * At most one avatar upload is held here; it is cancelled before a new upload starts and again
     * in onStop.
     */
    private AvatarUploadTask avatarTask;
    private Resources res;
    // facebook
    private CallbackManager callbackManager6;
    /**
     * Set to this activity in onResume and cleared in onPause and onStop, so it is non-null only
     * while the activity is resumed.
     */
    private ClickHandler.ClickCallback callbackListener;
    private Handler handler;
    private FacebookShareHelper facebookHelper;
    /**
     * Block list fragment, set by openBlockList or looked up from the container when a result 30
     * arrives; createGroup reads its blocked list.
     */
    private BlockListFragment contactFragment;

    private void initToolbar() {
        View toolbar = findViewById(R.id.tool_bar);
        setToolBar(toolbar);
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a bundle without "fragment" gives 0, which
     * initContent also maps to the default SettingFragment.
     */
    private void getDataFromIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            fragmentType = bundle.getInt("fragment");
        }
    }

    /**
     * Maps fragmentType to the first screen; for example 8 gives
     * SettingFragment.newInstanceWithFunctionId(8). Codes 9 and 10 return early because
     * onSearchBackPressed and openProfileSetting call replaceFragment themselves with different
     * flags.
     */
    private void initContent() {
        Fragment fragment;
        if (fragmentType == 6) {
            fragment = EditStatusFragment.newInstance();
        } else if (fragmentType == 7) {
            fragment = AppsListFragment.newInstance();
        } else if (fragmentType == 8) {
            fragment = SettingFragment.newInstanceWithFunctionId(8);
        } else if (fragmentType == 2) {
            fragment = TranslationSettingFragment.newInstance();
        } else if (fragmentType == 9) {
            onSearchBackPressed();
            return;
        } else if (fragmentType == 10) {
            openProfileSetting();
            return;
        } else
            fragment = SettingFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, false, false);
    }

    @Override
    public void onSearchBackPressed() {
        Fragment fragment = RoomListFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, false, true);
    }

    public void openProfileSetting() {
        Fragment fragment = CampaignListFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, false, true);
    }

    /**
     * Type code 129 starts LogoutTask only when the device has a network and the network manager
     * reports it is authenticated; the two toasts tell a server failure apart from a missing
     * connection. Type code 153 shares a link on Facebook built entirely from string resources.
     */
    @Override
    public void onItemClick2(View view, Object item, int typeViewCode) {
        switch (typeViewCode) {
            case 129:
                if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {
                    if (application.getNetworkManager().isAuthenticated2()) {
                        (new LogoutTask()).execute("deactive");
                    } else {
                        showToastWithDuration(getString(
                                R.string.e604_error_connect_server),
                                Toast.LENGTH_SHORT);
                    }
                } else {// no internet
                    showToastWithDuration(getString(
                            R.string.error_internet_disconnect),
                            Toast.LENGTH_SHORT);
                }
                break;
            case 153:
                facebookHelper.shareLink("", application.getString(R.string.fb_share_title),
                        application.getString(R.string.fb_share_des),
                        application.getString(R.string.fb_share_url),
                        application.getString(R.string.fb_share_img_url),
                        FacebookShareHelper.PendingAction.POST_STATUS_UPDATE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onEnabled(boolean b) {
    }

    @Override
    public void onSongSelected(ChatThread thread) {
        Intent intentThread = new Intent(getApplicationContext(),
                ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", thread.getId());
        bundle.putInt("THREAD_IS_GROUP", thread.getThreadType());
        intentThread.putExtras(bundle);
        startActivityAnimated(intentThread, true);
    }

    /**
     * The camera writes to a timestamped file named "tmp" plus the current milliseconds. Its path
     * is stored under "avatar_capture" before the launch, because result 1014 arrives without it
     * and onActivityResult reads it back to crop. The screen and app states are set to true before
     * the launch, and every failure sets them back to false and shows a toast.
     * ActivityNotFoundException is caught first so that a missing camera app gets its own message.
     */
    @Override
    public void captureImage(int pickMode) {
        try {
            this.pickMode = pickMode;
            userData.beginAvatarChange();
            String timeStamp = String.valueOf(System.currentTimeMillis());
            Intent photoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(AppConstants.StoragePaths.externalDir + "/.cpthumbs", "tmp"
                    + timeStamp + ".jpg");
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            photoIntent.putExtra("return-data", true);
            preferences.edit().putString("avatar_capture", file.toString())
                    .commit();
            updateScreenState(true);
            updateAppState(true);
            startActivityForResult(photoIntent, 1014);
        } catch (android.content.ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            updateScreenState(false);
            updateAppState(false);
            showToast(R.string.permission_activity_notfound);
        } catch (Exception e) {
            e.printStackTrace();
            updateScreenState(false);
            updateAppState(false);
            showToast(R.string.prepare_photo_fail);
        }
    }

    /**
     * User data is cleared before HomeActivity starts, and CLEAR_TOP with CLEAR_TASK leaves no
     * earlier activity on the task.
     */
    private void logoutAndGoHome() {
        application.clearUserData();
        Intent intent = new Intent(getApplicationContext(),
                HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    /**
     * The crop output path is stored under "avatar_crop" because result 1018 reads the image from
     * that file: "return-data" is false, so the bitmap is not returned in the intent. The crop is
     * a 1:1 square scaled to 800 by 800.
     */
    private void cropImage(String filePath) {
        try {
            String timeStamp = String.valueOf(System.currentTimeMillis());
            File file = new File(AppConstants.StoragePaths.externalDir + "/.Profile", "avatar"
                    + timeStamp + ".jpg");
            preferences.edit().putString("avatar_crop", file.toString())
                    .commit();
            Intent intent = new Intent(this, CropImage.class);
            intent.putExtra("image-path", filePath);
            intent.putExtra("image-output-path", file.getPath());
            intent.putExtra("scale", true);
            intent.putExtra("outputX", 800);
            intent.putExtra("outputY", 800);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("return-data", false);
            startActivityForResult(intent, 1018);
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
            showInfoDialogByRes(R.string.file_not_found_exception, null);
        }
    }

    @Override
    public void openLink(String link) {
        DomainManager.getInstance(this).openUrl(this, link);
    }

    /**
     * Opens ImageBrowserActivity with multiple pick when pickMode is 2 and simple pick otherwise.
     * Result 1016 returns a path list under "data", and only its first entry is cropped.
     */
    @Override
    public void onDeselect(int pickMode) {
        this.pickMode = pickMode;
        userData.beginAvatarChange();
        Intent intent = new Intent(getApplicationContext(), ImageBrowserActivity.class);
        intent.putExtra("param_action", (pickMode == 2) ?
                "action.MULTIPLE_PICK"
                : "action.SIMPLE_PICK");
        intent.putExtra("path_root", "/");
        intent.putExtra("accept_text",
                getResources().getString(R.string.action_done));
        intent.putExtra("show_take_and_gallery", 0);// not show
        intent.putExtra("crop_size", 0);
        startActivityForResult(intent, 1016);
    }

    @Override
    public void onEmailClicked(String emailTo, String feedback) {
        emailTo = emailTo + " " + userData.getCurrentUser().getPhoneNumber();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.add_email_support)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_title_email));
        intent.putExtra(Intent.EXTRA_TEXT, emailTo);
        updateScreenState(true);
        startActivityForResult(Intent.createChooser(intent, emailTo),
                1009);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (preferences == null) {
            preferences = getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        }
        AppLogger.warn(TAG, "onActivityResult requestCode: " + requestCode
                + " resultCode: " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1016) {
                if (data != null && resultCode == Activity.RESULT_OK) {
                    ArrayList<String> listPath = data.getStringArrayListExtra("data");
                    if (listPath == null || listPath.size() <= 0) {
                        updateScreenState(false);
                        showInfoDialogByRes(R.string.file_not_found_exception, null);
                    } else {
                        String saveFileName = listPath.get(0);
                        cropImage(saveFileName);
                    }
                }
            } else if (requestCode == 1014) {
                String saveFileName = new File(preferences.getString("avatar_capture", "")).getPath();
                cropImage(saveFileName);
            } else if (requestCode == 1018) {
                if (data != null) {
                    String saveFileName = preferences.getString("avatar_crop", "");

                    // Cancels any earlier upload so that only the newest cropped avatar is sent.
                    if (avatarTask != null) {
                        avatarTask.cancel(true);
                        avatarTask = null;
                    }
                    String newSave = MessageHelper.saveProfileImage(saveFileName,
                            "/.Profile", false);
                    // The account records the new avatar path and the upload flag and is persisted
                    // before the upload task starts.
                    ReengAccount me = userData.getCurrentUser();
                    me.setNeedUpload(true);
                    me.setAvatarPath(newSave);
                    userData.updateAccount(me);
                    avatarTask = new AvatarUploadTask(application, newSave);
                    // Uses the thread-pool executor where the device supports parallel execution,
                    // and the default serial execute otherwise.
                    if (DeviceUtils.supportsParallelExecution()) {
                        avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        avatarTask.execute();
                    }
                }
                updateAppState(false);
                updateScreenState(false);
            } else if (requestCode == 1009) {
                updateScreenState(false);
            } else if (requestCode == 1002) {
                updateScreenState(false);
                ContactManager2.getInstance(this).setAction(-1);
            } else if (requestCode == 30) {
                ArrayList<String> listContact = data.getStringArrayListExtra(
                        "result");
                AppLogger.warn(TAG, listContact.size() + "");
                // The field can be null when the block list fragment was restored by the fragment
                // manager instead of being opened through openBlockList, so it is looked up in the
                // container here.
                if (contactFragment == null) {
                    Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (current instanceof BlockListFragment) {
                        contactFragment = (BlockListFragment) current;
                    }
                }
                if (contactFragment != null) {
                    contactFragment.blockContacts(listContact);
                }
            }
        } else {
            if (requestCode == 1002) {
                ContactManager2.getInstance(this).setAction(-1);
            }
            updateScreenState(false);
            updateAppState(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager6.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When a setting has changed, the flag is cleared and the app goes to home instead of
        // popping this screen.
        if (application.isSettingChanged()) {
            application.setSettingChanged(false);
            goToHome();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        if (preferences == null) {
            preferences = getSharedPreferences("com.jalrolix.reeng.app",
                    Context.MODE_PRIVATE);
        }
        application = (ApplicationController) getApplicationContext();
        userData = application.getAccountManager();
        dataManager = application.getMessageManager();
        facebookHelper = new FacebookShareHelper(this);
        callbackManager6 = CallbackManager.Factory.create();
        res = getResources();
        initToolbar();
        getDataFromIntent();
        if (savedInstanceState == null) {
            initContent();
        }
        trackScreenName(TAG);
    }

    @Override
    protected void onPause() {
        callbackListener = null;
        handler = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        callbackListener = this;
        handler = new Handler();
        // Hides the keyboard on a 60 ms delayed post instead of immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewHelper.hideKeyboard(SettingActivity.this);
            }
        }, 60);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same "fragment" key that getDataFromIntent reads.
        outState.putInt("fragment", fragmentType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        AppLogger.warn(TAG, "onStop");
        // Cancels an avatar upload still in progress when the activity stops.
        if (avatarTask != null) {
            avatarTask.cancel(true);
            avatarTask = null;
        }
        callbackListener = null;
        handler = null;
        super.onStop();
    }

    @Override
    public void onRefreshData() {
    }

    @Override
    public void openInviteFriend() {
        Fragment fragment = InviteFriendFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, true, true);
    }

    @Override
    public void openRegisterVip() {
    }

    @Override
    public void onDataPackClicked() {
        Fragment fragment = PackDataDetailFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, true, true);
    }

    @Override
    public void onInviteClicked() {
        Intent intentInvite = new Intent(getApplicationContext(),
                ChooseContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("action_type", 25);
        intentInvite.putExtras(bundle);
        startActivityForResultAnimated(intentInvite, 25, true);
    }


    @Override
    public void onTranslateClicked() {
        Fragment fragment = TranslationSettingFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, true, true);
    }

    @Override
    public void onChatSettingClicked() {
        Fragment fragment = SettingMessageFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, true, true);
    }

    // The privacy rows (birthday, listening log, seen state, block list) are in the chat settings.
    @Override
    public void onPrivacyClicked() {
        onChatSettingClicked();
    }

    @Override
    public void onAboutClicked() {
        Fragment fragment = AboutFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, true, true);
    }

    @Override
    public void onInviteClicked2() {
        Fragment fragment = InviteAppFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, true, true);
    }

    @Override
    public void onAddFriendClicked() {
        // If WRITE_CONTACTS was declined, it is requested with code 6 and nothing else happens.
        // Otherwise ContactManager2 is marked with action 1002 and the system insert-contact
        // screen opens. On ICS and later, the extra asks that screen to finish after saving so the
        // result returns here. onActivityResult resets the action to -1 whatever the result.
        if (PermissionHelper.declinedPermission(this, Manifest.permission.WRITE_CONTACTS)) {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_CONTACTS, 6);
        } else {
            ContactManager2.getInstance(this).setAction(1002);
            Intent addFriendIntent = new Intent(Intent.ACTION_INSERT);
            addFriendIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            if (DeviceUtils.isSdkAboveIcs()) {
                AppLogger.warn(TAG, "SDK_INT > 14: ");
                addFriendIntent.putExtra("finishActivityOnSaveCompleted", true);
            }
            updateScreenState(true);
            startActivityForResult(addFriendIntent, 1002);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onDeactivateConfirmed() {
        // Same network and authentication checks as type code 129 in onItemClick2, and LogoutTask
        // is started on the thread-pool executor when the device supports parallel execution.
        if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {
            if (application.getNetworkManager().isAuthenticated2()) {
                if (DeviceUtils.supportsParallelExecution()) {
                    (new LogoutTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    (new LogoutTask()).execute("deactive");
                }
            } else {
                showToastWithDuration(getString(R.string.e604_error_connect_server), Toast.LENGTH_SHORT);
            }
        } else {// no internet
            showToastWithDuration(getString(R.string.error_internet_disconnect), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void openBlockList() {
        // Keeps a reference so that createGroup and result 30 can reach this fragment.
        contactFragment = BlockListFragment.newInstance();
        replaceFragment(contactFragment, R.id.fragment_container, true, true);
    }

    /**
     * Must be called only while contactFragment is set, because it passes that fragment's blocked
     * list as "list_member". ChooseContactActivity returns with code 30, and onActivityResult then
     * blocks the chosen contacts.
     */
    public void createGroup() {
        Intent addIntent = new Intent(getApplicationContext(), ChooseContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("action_type", 30);
        bundle.putStringArrayList("list_member", contactFragment.getBlockedList());
        addIntent.putExtras(bundle);
        startActivityForResultAnimated(addIntent, 30, true);
        trackEventByIds(R.string.ga_category_home, R.string.ga_action_click_new_group, R.string.ga_action_click_new_group);
    }

    @Override
    public void openSearchSetting() {
        Fragment fragment = GroupListFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, false, true);
    }

    /**
     * asyntask logout
     */
    private class LogoutTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Created and shown in onPreExecute and dismissed in onPostExecute; the dialog cannot be
         * cancelled, so the user waits for the result.
         */
        private ProgressDialog progress;
        private XmppConnectionManager connection;

        /**
         * Unregisters the account and disconnects off the UI thread; an XMPPException or any other
         * exception makes the result false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean b = true;
            try {
                userData.unregister(getApplicationContext());
                connection.disconnect();
            } catch (XMPPException e) {
                b = false;
                AppLogger.error(TAG, "XMPPException", e);
            } catch (Exception e) {
                b = false;
                AppLogger.error(TAG, "Exception", e);
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progress.dismiss();
            if (result) {
                NotificationHelper.cancelNotification(getApplicationContext(), 4000);
                NotificationHelper.cancelNotification(getApplicationContext(), 5000);
                NotificationHelper.cancelNotification(getApplicationContext(), 6000);
                ((ApplicationController) getApplication()).getNetworkManager().resetConnection();
                application.clearNotificationIcon();
                LoginManager.getInstance().logOut();
                application.getMediaManager().release();
                logoutAndGoHome();
            } else {
                showToastWithDuration(getString(R.string.e604_error_connect_server), Toast.LENGTH_SHORT);
                connection.reconnect();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the connection is fetched before the
            // background step uses it.
            connection = ((ApplicationController) getApplication()).getNetworkManager();
            progress = new ProgressDialog(SettingActivity.this);
            progress.setTitle(getString(R.string.app_name));
            progress.setMessage(getString(R.string.msg_waiting));
            progress.setIndeterminate(false);
            progress.setCancelable(false);
            progress.show();
        }
    }
}
