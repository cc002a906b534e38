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
import com.jalrolix.mocha.business.ContactRequestHelper;
import com.jalrolix.mocha.business.MessageBusiness;
import com.jalrolix.mocha.business.ReengAccountBusiness;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.ThreadMessage;
import com.jalrolix.mocha.fragment.BlockListFragment;
import com.jalrolix.mocha.fragment.setting.DataPackFragment;
import com.jalrolix.mocha.fragment.setting.FeedbackFragment;
import com.jalrolix.mocha.fragment.setting.GroupChatSettingFragment;
import com.jalrolix.mocha.fragment.setting.InviteAppFragment;
import com.jalrolix.mocha.fragment.setting.InviteFriendFragment;
import com.jalrolix.mocha.fragment.setting.MoreSettingFragment;
import com.jalrolix.mocha.fragment.setting.ProfileSettingFragment;
import com.jalrolix.mocha.fragment.setting.SearchSettingFragment;
import com.jalrolix.mocha.fragment.SettingFragment;
import com.jalrolix.mocha.fragment.setting.SingleChatSettingFragment;
import com.jalrolix.mocha.fragment.setting.TranslateSettingFragment;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.ImageHelper;
import com.jalrolix.mocha.helper.KeyboardHelper;
import com.jalrolix.mocha.helper.LinkHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.helper.Utilities;
import com.jalrolix.mocha.helper.facebook.FacebookHelper;
import com.jalrolix.mocha.listeners.ClickListener;
import com.jalrolix.mocha.listeners.SettingActionListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.fileTransfer.UploadAvatarAsyncTask;
import com.jalrolix.mocha.network.xmpp.XMPPManager;
import com.jalrolix.mocha.notification.NotificationHelper;
import com.jalrolix.mocha.ui.cropimage.CropImage;

import java.io.File;
import java.util.ArrayList;

import org.jivesoftware.smack.XMPPException;

public class SettingActivity extends BaseSlidingFragmentActivity implements
        InviteFriendFragment.OnFragmentInteractionListener, BlockListFragment.OnFragmentInteractionListener
        , MoreSettingFragment.OnFragmentInteractionListener, FeedbackFragment.OnFragmentInteractionListener
        , InviteAppFragment.OnFragmentInteractionListener, SearchSettingFragment.OnFragmentInteractionListener, SearchSettingFragment.OnSearchListener, SettingFragment.OnFragmentInteractionListener
        , ClickListener.IconListener, SettingActionListener {

    private final String TAG = SettingActivity.class.getSimpleName();
    private int fragmentType = -1;
    private int pickMode = 0;
    private SharedPreferences preferences;
    private ApplicationController application;
    private MessageBusiness dataManager;
    private ReengAccountBusiness userData;
    private UploadAvatarAsyncTask avatarTask;
    private Resources res;
    // facebook
    private CallbackManager callbackManager6;
    private ClickListener.IconListener callbackListener;
    private Handler handler;
    private FacebookHelper facebookHelper;
    private BlockListFragment contactFragment;

    private void initToolbar() {
        View toolbar = findViewById(R.id.tool_bar);
        setToolBar(toolbar);
    }

    private void getDataFromIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            fragmentType = bundle.getInt("fragment");
        }
    }

    private void initContent() {
        Fragment fragment;
        if (fragmentType == 6) {
            fragment = SingleChatSettingFragment.newInstance();
        } else if (fragmentType == 7) {
            fragment = GroupChatSettingFragment.newInstance();
        } else if (fragmentType == 8) {
            fragment = SettingFragment.newInstance(8);
        } else if (fragmentType == 2) {
            fragment = TranslateSettingFragment.newInstance();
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
        Fragment fragment = MoreSettingFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, false, true);
    }

    public void openProfileSetting() {
        Fragment fragment = ProfileSettingFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, false, true);
    }

    @Override
    public void onItemClick2(View view, Object item, int typeViewCode) {
        switch (typeViewCode) {
            case 129:
                if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {
                    if (application.getXmppManager().isAuthenticated()) {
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
                        FacebookHelper.ShareAction.POST_STATUS_UPDATE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onEnabled(boolean b) {
    }

    @Override
    public void onSongSelected(ThreadMessage thread) {
        Intent intentThread = new Intent(getApplicationContext(),
                ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", thread.getId());
        bundle.putInt("THREAD_IS_GROUP", thread.getThreadType());
        intentThread.putExtras(bundle);
        startActivityAnimated(intentThread, true);
    }

    @Override
    public void captureImage(int pickMode) {
        try {
            this.pickMode = pickMode;
            userData.prepareChangeAvatar();
            String timeStamp = String.valueOf(System.currentTimeMillis());
            Intent photoIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(AppConstants.StoragePaths.ROOT_FOLDER + "/.cpthumbs", "tmp"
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
            showToast(R.string.permission_activity_notfound);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(R.string.prepare_photo_fail);
        }
    }

    private void logoutAndGoHome() {
        application.clearUserData();
        Intent intent = new Intent(getApplicationContext(),
                HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

    private void cropImage(String filePath) {
        try {
            String timeStamp = String.valueOf(System.currentTimeMillis());
            File file = new File(AppConstants.StoragePaths.ROOT_FOLDER + "/.Profile", "avatar"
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
        LinkHelper.getInstance(this).openUrl(this, link);
    }

    @Override
    public void onDeselect(int pickMode) {
        this.pickMode = pickMode;
        userData.prepareChangeAvatar();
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
        emailTo = emailTo + " " + userData.getCurrentAccount().getMsisdn();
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

                    if (avatarTask != null) {
                        avatarTask.cancel(true);
                        avatarTask = null;
                    }
                    String newSave = ImageHelper.saveProfileImage(saveFileName,
                            "/.Profile", false);
                    ReengAccount me = userData.getCurrentAccount();
                    me.setNeedUpload(true);
                    me.setAvatarPath(newSave);
                    userData.saveAccount(me);
                    avatarTask = new UploadAvatarAsyncTask(application, newSave);
                    if (Utilities.supportsParallelExecution()) {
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
                ContactRequestHelper.getInstance(this).setAction(-1);
            } else if (requestCode == 30) {
                ArrayList<String> listContact = data.getStringArrayListExtra(
                        "result");
                AppLogger.warn(TAG, listContact.size() + "");
                contactFragment.blockContacts(listContact);
            }
        } else {
            if (requestCode == 1002) {
                ContactRequestHelper.getInstance(this).setAction(-1);
            }
            updateScreenState(false);
            updateAppState(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager6.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (application.isSettingChanged()) {
            application.setSettingChanged(false);
            onInfoUpdated();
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
        userData = application.getReengAccountBusiness();
        dataManager = application.getMessageBusiness();
        facebookHelper = new FacebookHelper(this);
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
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardHelper.hideKeyboard(SettingActivity.this);
            }
        }, 60);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("fragment", fragmentType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        AppLogger.warn(TAG, "onStop");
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
        Fragment fragment = DataPackFragment.newInstance();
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
        Fragment fragment = TranslateSettingFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, true, true);
    }

    @Override
    public void onInviteClicked2() {
        Fragment fragment = InviteAppFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, true, true);
    }

    @Override
    public void onAddFriendClicked() {
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_CONTACTS)) {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_CONTACTS, 6);
        } else {
            ContactRequestHelper.getInstance(this).setAction(1002);
            Intent addFriendIntent = new Intent(Intent.ACTION_INSERT);
            addFriendIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            if (Utilities.isSdkAboveIcs()) {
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
        if (NetworkHelper.isNetworkAvailable(getApplicationContext())) {
            if (application.getXmppManager().isAuthenticated()) {
                if (Utilities.supportsParallelExecution()) {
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
        contactFragment = BlockListFragment.newInstance();
        replaceFragment(contactFragment, R.id.fragment_container, true, true);
    }

    public void addNewContact() {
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
        Fragment fragment = SearchSettingFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, false, true);
    }

    /**
     * asyntask logout
     */
    private class LogoutTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progress;
        private XMPPManager connection;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean b = true;
            try {
                connection.disconnect();
                userData.unregister(getApplicationContext());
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
                ((ApplicationController) getApplication()).getXmppManager().resetConnection();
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
            connection = ((ApplicationController) getApplication()).getXmppManager();
            progress = new ProgressDialog(SettingActivity.this);
            progress.setTitle(getString(R.string.app_name));
            progress.setMessage(getString(R.string.msg_waiting));
            progress.setIndeterminate(false);
            progress.setCancelable(false);
            progress.show();
        }
    }
}
