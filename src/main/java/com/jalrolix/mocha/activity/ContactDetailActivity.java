/*
 * Shows the profile of one person or account in a fragment container. CONTACT_DETAIL_TYPE from the
 * extras picks the fragment: a stranger profile for types 3 and 4, an official profile for 5, and
 * a contact profile for any other value. If application data is not ready, the progress bar is
 * shown and no fragment opens until addNewContact runs. That callback only does work while the
 * activity is resumed, because the handler exists only between onResume and onPause. The fragments
 * call back to open chats, feed screens and the system contacts editor. Editor results update the
 * contact manager and reset the pending contact action.
 */
package com.jalrolix.mocha.activity;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.choosenumber.ContactProfileFragment;
import com.jalrolix.mocha.choosenumber.OfficialProfileFragment;
import com.jalrolix.mocha.choosenumber.StrangerProfileFragment;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactEntry;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.Room;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.facebook.FacebookShareHelper;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.ContactManager2;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.MessageManager;

/**
 * class contain contact detail fragment
 */
public class ContactDetailActivity extends BaseSlidingFragmentActivity implements
        ContactProfileFragment.ProfileCallback, StrangerProfileFragment.StrangerProfileListener,
        PauseListener, FeedCommentListener {
    private final String TAG = ContactDetailActivity.class.getSimpleName();
    private ProgressBar progressBar;
    private ApplicationController app;
    private Resources res;
    private ContactManager contactBusiness;
    private MessageManager threadManager;
    /**
     * Obtained from getLocationManager; every feed callback records the feed here before starting
     * the next screen.
     */
    private FeedManager mediaManager;
    /**
     * Non-null only between onResume and onPause; addNewContact uses it to tell whether the
     * activity is resumed.
     */
    private Handler handler;
    /**
     * Lookup key for type 1; saved and restored with the other arguments.
     */
    private String numberId;
    private ContactModel contact;
    private Room stranger;
    /**
     * Holds the phone id passed to onContactRequested so the 1003 result can find which contact
     * entry was edited.
     */
    private String writeContactName;
    private AccountManager facebookManager;
    /**
     * Profile values from the extras; which ones are filled depends on detailType, and
     * openRegisterVip replaces name with the contact's name when a contact is found.
     */
    private String name, avatar, status, birthday, number;
    /**
     * Contact key for type 2 and official account id for type 5; both are saved under the
     * contact_notification_number key.
     */
    private String notificationNumber;
    private String strangerPhone;
    private int gender;
    private FacebookShareHelper facebookHelper;
    /**
     * detail type:
     * 1: contact found by number id
     * 2: contact found by notification number
     * 3: stranger (number and name only)
     * 4: stranger with profile data
     * 5: official account
     */
    private int detailType;
    private LayoutInflater layoutInflater;

    /**
     * Intent extras take priority here, and saved state is read only when the intent carries no
     * extras. On save, the official fields share keys with the stranger fields, so a restored type
     * 5 still gets its name, avatar and id back.
     */
    private void readArguments(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            numberId = bundle.getString("number_id");
            strangerPhone = bundle.getString("STRANGER_PHONE_NUMBER");
            // A missing key reads as 0, which takes the final else branch and later the
            // notificationNumber lookup in openRegisterVip.
            detailType = bundle.getInt("CONTACT_DETAIL_TYPE");
            if (detailType == 4 || detailType == 3) {
                name = bundle.getString("name");
                avatar = bundle.getString("lc_avatar");
                status = bundle.getString("status");
                birthday = bundle.getString("birthday_string");
                gender = bundle.getInt("gender", -1);
            } else if (detailType == 2) {
                notificationNumber = bundle.getString("contact_notification_number");
            } else if (detailType == 5) {
                name = bundle.getString("official_name");
                notificationNumber = bundle.getString("official_id");
                avatar = bundle.getString("official_avatar");
            } else {
                // Only types other than 2 to 5 fill number, which openRegisterVip uses for the
                // stranger lookup.
                number = bundle.getString("number");
            }
        } else if (savedInstanceState != null) {
            numberId = savedInstanceState.getString("number_id");
            strangerPhone = savedInstanceState.getString("STRANGER_PHONE_NUMBER");
            detailType = savedInstanceState.getInt("CONTACT_DETAIL_TYPE");
            name = savedInstanceState.getString("name");
            avatar = savedInstanceState.getString("lc_avatar");
            status = savedInstanceState.getString("status");
            birthday = savedInstanceState.getString("birthday_string");
            gender = savedInstanceState.getInt("gender", -1);
            number = savedInstanceState.getString("number");
            notificationNumber = savedInstanceState.getString("contact_notification_number");
        }

        // Needs app and progressBar, so initViews must have run. When data isn't ready, any
        // fragment already in the container is detached and the screen waits for addNewContact.
        if (!app.isDataReady()) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setEnabled(true);
            detachFragment(getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        } else {
            progressBar.setVisibility(View.GONE);
            progressBar.setEnabled(false);
            openInviteFriend();
        }
    }

    private void openInviteFriend() {
        // Same routing that addNewContact repeats once data is ready.
        if (detailType == 4 || detailType == 3) {
            showStrangerDetail();
        } else if (detailType == 5) {
            showOfficialDetail();
        } else {
            openRegisterVip();
        }
    }

    /**
     * detail contact
     */
    private void openRegisterVip() {
        // Only type 1 looks up by number id; every other type reaching here, including 2 and a
        // missing type read as 0, looks up by notificationNumber.
        if (detailType == 1) {
            contact = contactBusiness.getContactFromNumberId(numberId);
        } else {
            contact = contactBusiness.getPhoneNumberByKey(notificationNumber);
        }
        // The lookup by number runs in every case, but its result is used only when no contact
        // matched; when both are null the screen closes.
        stranger = contactBusiness.findContactInfo(number);
        if (contact == null && stranger == null) {
            finish();
        } else {
            ContactProfileFragment fragment;
            if (contact != null) {//co trong danh ba
                name = contact.getName();
                fragment = ContactProfileFragment.newInstanceByNumberId(contact.getNumberId());
            } else {//ko co trong danh ba
                fragment = ContactProfileFragment.newInstance(stranger.getServerId());
            }
            replaceFragment(fragment, R.id.fragment_container, false, false);
        }
    }

    private void showStrangerDetail() {
        if (TextUtils.isEmpty(strangerPhone)) {
            finish();
        }
        StrangerProfileFragment fragment;
        // Type 4 carries the full profile from the extras; type 3 passes only the phone and name.
        if (detailType == 4) {
            fragment = StrangerProfileFragment.newInstance(strangerPhone, name, avatar,
                    status, birthday, gender);
        } else {
            fragment = StrangerProfileFragment.newInstance(strangerPhone, name);
        }
        replaceFragment(fragment, R.id.fragment_container, false, false);
    }

    private void showOfficialDetail() {
        if (TextUtils.isEmpty(notificationNumber)) {
            finish();
        }
        OfficialProfileFragment fragment;
        // For type 5, notificationNumber holds the official account id.
        fragment = OfficialProfileFragment.newInstance(notificationNumber, name, avatar);
        replaceFragment(fragment, R.id.fragment_container, false, false);
    }

    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progress_loading);
        app = (ApplicationController) getApplicationContext();
        contactBusiness = app.getContactManager();
        threadManager = app.getMessageManager();
        facebookManager = app.getAccountManager();
        mediaManager = app.getLocationManager();
        res = app.getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info(TAG, " onCreate ... ");
        setContentView(R.layout.activity_detail);
        // initViews must come before readArguments, which reads app and progressBar.
        initViews();
        readArguments(savedInstanceState);
        trackScreenName(TAG);
        layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setToolBar(findViewById(R.id.tool_bar));
        setCustomViewToolBar(layoutInflater.inflate(R.layout.ab_detail, null));
        facebookHelper = new FacebookShareHelper(this);
    }

    @Override
    public void addNewContact() {
        // A call arriving while paused finds no handler and is dropped.
        if (handler == null)
            return;
        // The fragment switch is posted to the handler made in onResume on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                progressBar.setEnabled(false);
                openInviteFriend();
            }
        });
    }

    @Override
    protected void onDestroy() {
        AppLogger.warn(TAG, "ondestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unregisters before clearing the handler, the reverse of onResume, which creates the
        // handler before registering.
        ListenerManager.getInstance().removeDataLoadListener(this);
        handler = null;
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Created before registering so that a callback arriving right after registration finds a
        // handler.
        handler = new Handler();
        ListenerManager.getInstance().addDataLoadListener(this);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys match the saved-state branch of readArguments; gender is restored with -1 when
        // absent.
        outState.putString("number_id", numberId);
        outState.putString("name", name);
        outState.putString("lc_avatar", avatar);
        outState.putString("number", number);
        outState.putString("status", status);
        outState.putString("birthday_string", birthday);
        outState.putInt("gender", gender);
        outState.putInt("CONTACT_DETAIL_TYPE", detailType);
        outState.putString("STRANGER_PHONE_NUMBER", strangerPhone);
        outState.putString("contact_notification_number", notificationNumber);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onOpenFeedLink(FeedModelOnMedia mFeedModelOnMedia) {
        // The feed is recorded before the web view opens with the URL from its content and
        // fragment type 1.
        mediaManager.setLastFeed(mFeedModelOnMedia);
        Intent intent = new Intent(app, WebViewActivity.class);
        intent.putExtra("data", mFeedModelOnMedia.getFeedContent().getUrl());
        intent.putExtra("type_fragment", 1);
        startActivityAnimated(intent, true);
    }

    @Override
    public void onDone() {

    }

    @Override
    public void onStrangerResolved(ChatThread threadChat) {
        Intent ircv = new Intent(getApplicationContext(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", threadChat.getId());
        bundle.putInt("THREAD_IS_GROUP", threadChat.getThreadType());
        ircv.putExtras(bundle);
        startActivityAnimated(ircv, true);
    }

    // The official profile's chat button opens its thread the same way.
    public void openChatThread(ChatThread threadChat) {
        onStrangerResolved(threadChat);
    }

    @Override
    public void playVideo(FeedModelOnMedia mFeedModelOnMedia) {
        mediaManager.setLastFeed(mFeedModelOnMedia);
        // Uses a plain startActivity without animation and passes the whole feed along with its
        // URL.
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("data", mFeedModelOnMedia.getFeedContent().getUrl());
        intent.putExtra("feeds_data", mFeedModelOnMedia);
        startActivity(intent);
    }

    @Override
    public void openComment(FeedModelOnMedia mFeedModelOnMedia) {
        mediaManager.setLastFeed(mFeedModelOnMedia);
        // Sets both the last and the current feed before opening fragment type 8 for feed type 2.
        mediaManager.setCurrentFeed(mFeedModelOnMedia);
        Intent intent = new Intent(app, OnMediaActivityNew.class);
        intent.putExtra("type_fragment", 8);
        intent.putExtra("feed_type", 2);
        startActivityAnimated(intent, true);
    }

    @Override
    public void showMusicPlayer(FeedModelOnMedia mFeedModelOnMedia) {
        mediaManager.setLastFeed(mFeedModelOnMedia);
        Intent intentNoti = new Intent(app, OnMediaActivityNew.class);
        intentNoti.putExtra("type_fragment", 9);
        intentNoti.putExtra("feed_type", 2);
        intentNoti.putExtra("data", mFeedModelOnMedia.getFeedContent().getUrl());
        startActivityAnimated(intentNoti, true);
    }

    @Override
    public void onChatRequested(String number) {
        // Fetches or creates the thread for the number, then opens it the same way as
        // onStrangerResolved.
        ChatThread thread = threadManager.getOrCreateThreadByNumber(number);
        Intent ircv = new Intent(getApplicationContext(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", thread.getId());
        bundle.putInt("THREAD_IS_GROUP", thread.getThreadType());
        ircv.putExtras(bundle);
        startActivityAnimated(ircv, true);
    }

    @Override
    public void onContactRequested(String phone_id) {
        // Without write permission, only the permission request with code 5 is made and the editor
        // is not opened.
        if(PermissionHelper.isPermissionDenied(this, permission.WRITE_CONTACTS)){
            PermissionHelper.requestPermission(this, permission.WRITE_CONTACTS, 5);
        }else {
            writeContactName = phone_id;
            // The pending action is set to the request code and cleared again in onActivityResult.
            ContactManager2.getInstance(this).setAction(1003);
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.parse(Contacts.CONTENT_URI + "/" + phone_id));
            if (DeviceUtils.isFinishOnSaveSupported()) {
                intent.putExtra("finishActivityOnSaveCompleted", true);
            }
            updateScreenState(true);
            startActivityForResultAnimated(intent, 1003, true);
        }

    }

    @Override
    public void onContactWithNameRequested(String phone_number, String name) {
        if(PermissionHelper.isPermissionDenied(this, permission.WRITE_CONTACTS)){
            PermissionHelper.requestPermission(this, permission.WRITE_CONTACTS, 6);
        }else {
            // Formats the number with the account's country code; an empty result or name leaves
            // that extra out of the insert intent.
            String phoneNumber = PhoneNumberHelper.getInstance().formatNumber(app.getCloudMessaging(),
                    phone_number, app.getAccountManager().getCountryCodeValue());
            ContactManager2.getInstance(this).setAction(1002);
            Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
            addContactIntent.setType(Contacts.CONTENT_TYPE);
            if (!TextUtils.isEmpty(phoneNumber)) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
            }
            if (!TextUtils.isEmpty(name)) {
                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            }
            if (DeviceUtils.isFinishOnSaveSupported())
                addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
            updateScreenState(true);
            updateAppState(true);
            startActivityForResultAnimated(addContactIntent, 1002, true);
        }
    }

    @Override
    public void openListShare(String data) {
        Intent intent = new Intent(this,
                OnMediaListLikeShareActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("type_fragment", 11);
        startActivityAnimated(intent, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears both state flags set before launching the contacts editor, whatever the request
        // code or result.
        updateScreenState(false);
        updateAppState(false);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // A result carrying phone_id stars the contact that owns that number and returns
            // early.
            if (requestCode == 24) {
                String id = data.getStringExtra("phone_id");
                contactBusiness.setStarred(contactBusiness.findPhoneNumberByNumber(id).getContactId(), true);
                AppLogger.warn(TAG, "requestCode: " + requestCode + " phoneId: " + id);
                return;

            }
            switch (requestCode) {
                case 1003:
                    ContactEntry en = null;
                    // Without a remembered phone id nothing is updated, and returning here also
                    // skips the action reset below.
                    if (writeContactName == null) return;
                    en = contactBusiness.findContactById(writeContactName);
                    // Applies the edit to the found entry, then rebuilds the contact lists and
                    // refreshes the message manager.
                    contactBusiness.updateContactFromIntent(data, en);
                    contactBusiness.buildLists();
                    app.getMessageManager().refreshAll();
                    break;
                case 1002:
                    break;
                default:
            }
        } else {
            AppLogger.warn(TAG, "DATA null: ");
        }
        // reset the pending contact action after adding or editing a contact
        switch (requestCode) {
            case 1002:
            case 1003:
                // Runs whenever requestCode is 1002 or 1003, including a cancelled editor or
                // missing data, unless the return for a null writeContactName was taken.
                ContactManager2.getInstance(this).setAction(-1);
                break;
            default:
                break;
        }
    }

}
