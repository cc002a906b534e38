/*
 * Runs the sign-in and activation flow. On creation it detects the phone number or country, then
 * picks the first fragment from the network state and the stored account. The fragments then drive
 * the steps through the listener callbacks here: introduce, register, code entry, personal info,
 * and finally HomeActivity. It also handles the avatar flow. Camera capture or picking an image
 * leads to cropping, then to saving and uploading the image. Output paths are passed between steps
 * through shared preferences under the keys "avatar_capture" and "avatar_crop".
 */
package com.jalrolix.mocha.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.facebook.CallbackManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrolix.mocha.activation.ui.EnterCodeFragment;
import com.jalrolix.mocha.activation.ui.IntroduceFragment;
import com.jalrolix.mocha.activation.ui.PersonalInfoFragment;
import com.jalrolix.mocha.activation.ui.RegisterFragment;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.facebook.FacebookShareHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.network.fileTransfer.AvatarUploadTask;
import com.jalrolix.mocha.ui.cropimage.CropImage;

import java.io.File;
import java.util.ArrayList;

public class LoginActivity extends BaseSlidingFragmentActivity implements
        IntroduceFragment.RegisterListener,
        EnterCodeFragment.OnCodeVerifiedListener,
        PersonalInfoFragment.PersonalInfoListener, RegisterFragment.OnRegisterListener, ClickHandler.ClickCallback,
        FacebookShareHelper.UserInfoCallback {
    private final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Stays empty unless onCreate detects a number; then it holds the normalized E.164 form, which
     * initFragment passes to the register screen when there is no stored user.
     */
    private String userPhone = "";
    /**
     * Keeps "VN" only when onCreate detects neither a phone number nor a country ISO code.
     */
    private String countryCode = "VN";
    private RegisterFragment registerFragment;
    private EnterCodeFragment verifyFragment;
    private PersonalInfoFragment personalInfoFragment;
    /**
     * Stores the capture and crop output paths so onActivityResult can find the files the other
     * activity wrote. It is created lazily in onCreate and again in onActivityResult if missing.
     */
    private SharedPreferences prefs;
    private ApplicationController application;
    /**
     * At most one upload is tracked: a new crop result cancels the previous task, and onStop
     * cancels and clears it.
     */
    private AvatarUploadTask avatarUploadTask;
    private ReengAccount user;
    private AccountManager session;
    private ClickHandler.ClickCallback resumedActivity;
    /**
     * Passed to the Facebook login in getFacebookUserInfo and fed every activity result, so it
     * must exist before onActivityResult runs.
     */
    private CallbackManager callbackManager;
    private FacebookShareHelper facebookHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.info(TAG, " onCreate ... ");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);
        application = (ApplicationController) getApplicationContext();
        session = application.getAccountManager();
        user = session.getCurrentUser();
        facebookHelper = new FacebookShareHelper(this);

        // A detected number yields both the phone and its region; otherwise only the SIM or
        // network country is tried, and a null result keeps the default country.
        PhoneNumberHelper phoneNumberHelper = PhoneNumberHelper.getInstance();
        Phonenumber.PhoneNumber phoneNumberPr = phoneNumberHelper.detectPhoneNumber(application);
        if (phoneNumberPr != null) {
            PhoneNumberUtil phoneUtil = application.getPhoneUtil();
            userPhone = phoneNumberHelper.normalizePhoneNumber(phoneUtil.format(phoneNumberPr,
                    PhoneNumberUtil.PhoneNumberFormat.E164));
            countryCode = phoneUtil.getRegionCodeForNumber(phoneNumberPr);
        } else {
            String countryIso = phoneNumberHelper.detectCountryCode(application);
            if (countryIso != null) {
                countryCode = countryIso;
            }
        }
        if (prefs == null)
            prefs = getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        callbackManager = CallbackManager.Factory.create();

        // The first screen is chosen only after session, user, phone and country are set, because
        // initFragment reads all four.
        initFragment(savedInstanceState);

        trackScreenName(TAG);
        initAppController(application);
        setToolBar(findViewById(R.id.tool_bar));
        // The toolbar is registered with the base activity but hidden, so the activation screens
        // show without it.
        getToolbar().setVisibility(View.GONE);
        // Each missing permission is requested at creation; the grant handling for some request
        // codes comes back through onRequestPermissionsResult.
        requestPermissions();
    }

    /**
     * Decision order: no container does nothing, and restored state does nothing. With no network,
     * or with a network but no stored user and connection type 0, it shows IntroduceFragment.
     * Otherwise a valid account shows personal info. A stored user with a phone shows the register
     * screen with that phone and region. Any other case shows the register screen with the
     * detected phone and country.
     */
    private void initFragment(Bundle savedInstanceState) {
        if (findViewById(R.id.fragment_container) != null) {
            // On restore the fragment manager re-creates the previous fragment, so adding one here
            // would place a second screen over it.
            if (savedInstanceState != null) {
                return;
            }
            if (NetworkHelper.isConnected(getApplicationContext())) {// co mang
                if (session.isValidAccount()) {// da kich hoat
                    // goto personal info
                    AppLogger.warn(TAG, "Go to personal info");
                    showPersonalInfo();
                } else {// chua kich hoat
                    if (user != null && !TextUtils.isEmpty(user.getPhoneNumber())) {// force sau
                        // khi de
                        // active
                        AppLogger.info(TAG, "Go to login after deActive");
                        showLoginFragment(user.getPhoneNumber(), user.getRegionCode());
                    } else if ((NetworkHelper.getConnectionType(getApplicationContext()) != 0)) {
                        AppLogger.warn(TAG, "Go to RegisterFragment");
                        showLoginFragment(userPhone, countryCode);
                    } else {
                        AppLogger.warn(TAG, "Go to DetectPhoneFragment");
                        showRegisterFragment();
                    }
                }
            } else {// ko co mang
                AppLogger.warn(TAG, "Go to RegisterFragment");
                showRegisterFragment();
            }
        }
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed before pausing so it is not left attached to an activity that is
        // no longer in front.
        dismissProgressDialog();
        resumedActivity = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumedActivity = this;
        super.onResume();
    }

    @Override
    public void onRegisterRequested(String phone, String usernameUPE) {
        showLoginFragment(phone, usernameUPE);
    }

    @Override
    public void onRegistered(String username, String userCountryCode) {
        // The code-entry screen receives the username and country that RegisterFragment reports as
        // registered, and it is the only transition here that passes true for both replaceFragment
        // flags.
        verifyFragment = EnterCodeFragment.newInstance(username, userCountryCode);
        replaceFragment(verifyFragment, R.id.fragment_container, true, true);
    }

    @Override
    public void showPersonalInfo() {
        // The reference is kept so that setAvatar can push a cropped image into this screen later.
        personalInfoFragment = PersonalInfoFragment.newInstance("1", "2");
        replaceFragment(personalInfoFragment, R.id.fragment_container,
                false, true);
    }

    @Override
    public void onInfoUpdated() {
        // NEW_TASK with CLEAR_TASK removes the login task, so Back from HomeActivity cannot return
        // here; clearBackStack and finish also drop this activity's own fragments.
        Intent intent = new Intent(getApplicationContext(),
                HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityAnimated(intent, false);
        clearBackStack();
        finish();
    }

    @Override
    public void onItemClick2(View view, Object item, int position) {
        // Only position 153 is handled; it shares a link built from string resources, and any
        // other position is ignored.
        switch (position) {
            case 153:
                facebookHelper.shareLink("", application.getString(R.string.fb_share_title),
                        application.getString(R.string.fb_share_des),
                        application.getString(R.string.fb_share_url),
                        application.getString(R.string.fb_share_img_url),
                        FacebookShareHelper.PendingAction.POST_STATUS_UPDATE);
                break;
        }
    }

    @Override
    public void onUserInfo(String facebookId, final String fullName, final String birthdayString, final int gender) {
        // Stores the Facebook id on the current user, sends name, birthday and gender to
        // registered listeners, then loads the Facebook avatar. Any exception along the way shows
        // an error dialog instead.
        try {
            application.getAccountManager().getCurrentUser().setFacebookId(facebookId);

            ListenerManager.getInstance().notifyFacebookRequest(fullName, birthdayString, gender);
            application.getAvatarManager().loadFacebookAvatar(application, this, facebookId);
            AppLogger.warn(TAG, "requestGetProfile fullName: " + fullName + " userId: " + facebookId
                    + " birthDay: " + birthdayString + " gender: " + gender + "=====:");
        } catch (Exception e) {
            showInfoDialogByRes(R.string.facebook_get_error, "");
        }
    }

    /**
     * Does nothing until showPersonalInfo has created the fragment.
     */
    public void setAvatar(String pathAvatar) {
        if (personalInfoFragment != null) {
            AppLogger.info(TAG, "setAvatarPersonalInfo");
            personalInfoFragment.loadAvatar(pathAvatar);
        }
    }

    /**
     * Despite its name, this shows IntroduceFragment.
     */
    private void showRegisterFragment() {
        replaceFragment(new IntroduceFragment(), R.id.fragment_container, false, false);
    }

    /**
     * Converts the phone to its national number for the given region before handing both to
     * RegisterFragment.
     */
    private void showLoginFragment(String phone, String countryCode) {
        PhoneNumberUtil phoneUtil = application.getPhoneUtil();
        java.lang.String nationalNumber = PhoneNumberHelper.getInstance().getNationalNumber(phoneUtil, phone, countryCode);
        registerFragment = RegisterFragment.newInstance(nationalNumber, countryCode);
        replaceFragment(registerFragment, R.id.fragment_container, false, false);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.info(TAG, "onActivityResult");
        // The avatar paths below are read from prefs, so the preferences are opened again if this
        // result arrives before onCreate set them.
        if (prefs == null) {
            prefs = getSharedPreferences(
                    "com.jalrolix.reeng.app",
                    Context.MODE_PRIVATE);
        }
        // Every result goes to the Facebook callback manager first, whatever its request code, so
        // the SDK can finish its own login requests.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK resets the busy screen and app state that captureAvatar
        // set.
        switch (resultCode) {
            case RESULT_OK:
                String imagePath;
                switch (requestCode) {
                    // Camera result from captureAvatar: the camera wrote to the file saved under
                    // "avatar_capture", so that path is cropped. A missing key gives an empty
                    // path.
                    case 1014:
                        File file = new File(prefs.getString(
                                "avatar_capture", ""));
                        imagePath = file.getPath();
                        cropAvatar(imagePath);
                        break;
                    // Image-browser result from pickAvatarPhoto: the first path in the "data" list
                    // is cropped. A null or empty list shows a file-not-found dialog. A null
                    // intent does nothing.
                    case 1016:
                        if (data != null) {
                            ArrayList<String> images = data.getStringArrayListExtra("data");
                            if (data != null && images != null && images.size() > 0) {
                                imagePath = images.get(0);
                                cropAvatar(imagePath);
                            } else {
                                updateScreenState(false);
                                showInfoDialogByRes(R.string.file_not_found_exception, null);
                            }
                        }
                        break;
                    // Crop result from cropAvatar: the cropped file is shown, copied into
                    // "/.Profile", recorded on the account as needing upload, saved, and uploaded
                    // by a fresh task that replaces any running one.
                    case 1018:
                        if (data != null) {
                            String picturePath = prefs.getString(
                                    "avatar_crop", "");
                            setAvatar(picturePath);
                            if (avatarUploadTask != null) {
                                avatarUploadTask.cancel(true);
                                avatarUploadTask = null;
                            }
                            String fileMedia = MessageHelper.saveProfileImage(picturePath,
                                    "/.Profile", false);
                            ReengAccount reengAccount = session.getCurrentUser();
                            reengAccount.setNeedUpload(true);
                            reengAccount.setAvatarPath(fileMedia);
                            session.updateReengAccount(reengAccount);
                            avatarUploadTask = new AvatarUploadTask(application, fileMedia);
                            // On Honeycomb and later, executeOnExecutor with the thread pool runs
                            // the upload in parallel instead of on the serial default executor.
                            if (DeviceUtils.isHoneycombOrLater()) {
                                avatarUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                            } else {
                                avatarUploadTask.execute(new Void[]{});
                            }
                        }
                        // The busy state is cleared after a crop result even when the intent is
                        // null.
                        updateScreenState(false);
                        updateAppState(false);
                        break;
                }
                break;
            default:
                updateScreenState(false);
                updateAppState(false);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initAppController(ApplicationController application) {
        DeviceUtils.checkToSendDeviceIdOnFirstTime(application);
    }

    /**
     * Starts the camera with a file named from the current milliseconds, such as 12345 giving
     * "tmp12345.jpg" in externalDir/.Profile. The path is committed to prefs before launch so the
     * result handler can find it. Busy state is set before launching and reset on any failure.
     */
    private void captureAvatar() {
        try {
            session.beginAvatarChange();
            String timeStamp = String.valueOf(System.currentTimeMillis());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(AppConstants.StoragePaths.externalDir
                    + "/.Profile", "tmp" + timeStamp + ".jpg");
            Uri outputFileUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            intent.putExtra("return-data", true);
            // save photo
            prefs.edit().putString("avatar_capture", file.toString()).commit();
            updateScreenState(true);
            updateAppState(true);
            startActivityForResult(intent, 1014);
        } catch (ActivityNotFoundException exit) {
            exit.printStackTrace();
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

    @Override
    public void takeAvatarPhoto() {
        // Without camera permission, the request uses code 3, and onRequestPermissionsResult calls
        // captureAvatar once it is granted.
        if (PermissionHelper.declinedPermission(this, Manifest.permission.CAMERA)) {
            PermissionHelper.requestPermission(
                    this, Manifest.permission.CAMERA, 3);
        } else {
            captureAvatar();
        }
    }

    /**
     * Saves the output path "avatar<millis>.jpg" under "avatar_crop", then asks CropImage for a
     * scaled 800x800 square written to that file rather than returned as data. The result arrives
     * with request code 1018.
     */
    private void cropAvatar(String imagePath) {
        try {
            String timeStamp = String.valueOf(System.currentTimeMillis());
            File file = new File(AppConstants.StoragePaths.externalDir
                    + "/.Profile", "avatar" + timeStamp + ".jpg");
            // save file crop
            prefs.edit().putString("avatar_crop", file.toString()).commit();
            Intent intent = new Intent(this, CropImage.class);
            intent.putExtra("image-path", imagePath);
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
    public void pickAvatarPhoto() {
        // Opens the image browser for a single pick; the chosen paths come back with request code
        // 1016.
        session.beginAvatarChange();
        Intent intent = new Intent(getApplicationContext(), ImageBrowserActivity.class);
        intent.putExtra("param_action", "action.SIMPLE_PICK");
        intent.putExtra("path_root", "/");
        intent.putExtra("accept_text", getResources().getString(R.string.action_done));
        intent.putExtra("show_take_and_gallery", 0);
        intent.putExtra("crop_size", 0);
        startActivityForResult(intent, 1016);
    }

    @Override
    public void getFacebookUserInfo() {
        // The login result returns through onActivityResult to callbackManager, and the profile
        // then arrives in onUserInfo.
        facebookHelper.loginAndHandle(callbackManager, this, FacebookShareHelper.PendingAction.GET_USER_INFO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Nothing runs unless verifyPermissions accepts every grant result. Only codes 3, 8 and 9
        // have a follow-up; the other request codes used here only rely on the base class.
        if (PermissionHelper.verifyPermissions(grantResults)) {
            switch (requestCode) {
                case 3:
                    captureAvatar();
                    break;
                case 8:
                    application.createFolders();
                    break;
                case 9:
                    application.startReloadContactThread();
                    break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // The progress dialog is closed before super, which may finish the activity or pop a
        // fragment.
        dismissProgressDialog();
        super.onBackPressed();
        AppLogger.info(TAG, "back to previous fragment when waiting code");
    }

    @Override
    protected void onStop() {
        AppLogger.warn(TAG, "onStop");
        dismissProgressDialog();
        // Cancelling here stops the upload when the activity leaves the screen; the account was
        // already flagged as needing upload in onActivityResult.
        if (avatarUploadTask != null) {
            avatarUploadTask.cancel(true);
            avatarUploadTask = null;
        }
        super.onStop();
    }

    private void requestPermissions() {
        // Each permission is requested on its own with its own code; codes 9 and 8 later start the
        // contact reload and folder creation in onRequestPermissionsResult.
        if (PermissionHelper.declinedPermission(this, Manifest.permission.WRITE_CONTACTS)) {
            PermissionHelper.requestPermission(
                    this, Manifest.permission.WRITE_CONTACTS,
                    9);
        }
        if (PermissionHelper.declinedPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    8);
        }
        if (PermissionHelper.declinedPermission(this, Manifest.permission.RECORD_AUDIO)) {
            PermissionHelper.requestPermission(this, Manifest.permission.RECORD_AUDIO,
                    2);
        }
        if (PermissionHelper.declinedPermission(this, Manifest.permission.CAMERA)) {
            PermissionHelper.requestPermission(this, Manifest.permission.CAMERA,
                    12);
        }
        if (PermissionHelper.declinedPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
                    1);
        }
        if (PermissionHelper.declinedPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            PermissionHelper.requestPermission(this, Manifest.permission.READ_PHONE_STATE,
                    10);
        }
    }
}
