/*
 * Shows the users who liked or shared a feed and lets the viewer reach each of them. onCreate
 * reads "type_fragment" (2 for likes, 11 for shares), sets up the toolbar and places the matching
 * fragment, built from the "data" extra, in R.id.fragment_container. As the adapter's
 * UserActionListener, this activity receives two kinds of callback. A selected user goes through
 * openChatOrContact, which opens a chat thread or shows a toast. A removed user goes through
 * handleUserClick, which opens the profile, a contact detail screen, or does nothing. Both paths
 * depend on the current account, the user's app-user flags and whether the number is a saved
 * contact.
 */
package com.jalrolix.mocha.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalrolix.mocha.adapter.UserInfoAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.onmedia.UserLikesFragment;
import com.jalrolix.mocha.onmedia.UserSharesFragment;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.FeedManager;

public class OnMediaListLikeShareActivity extends BaseSlidingFragmentActivity
        implements UserInfoAdapter.UserActionListener {

    private static final String TAG = OnMediaListLikeShareActivity.class
            .getSimpleName();

    private String userMsisdn;
    private ApplicationController app;
    /**
     * Stays -1 without extras and becomes 0 when extras lack the key. Either value leaves the
     * container empty.
     */
    private int fragmentType = -1;
    private FeedManager feedManager;
    private Resources resources;







    @Override
    public void onUserSelected(UserInfo userInfo) {
        openChatOrContact(userInfo);
    }

    /**
     * Detail type 1 identifies a saved contact by its number id.
     */
    public void openContactDetail(ContactModel contact) {
        Intent i = new Intent(getApplicationContext(), ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CONTACT_DETAIL_TYPE", 1);
        bundle.putString("number_id", contact.getNumberId());
        i.putExtras(bundle);
        startActivityAnimated(i, true);
    }

    /**
     * The thread's type is passed as THREAD_IS_GROUP, next to its id, so ChatActivity can open the
     * right kind of thread.
     */
    public void openChat(ChatThread chatThread) {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", chatThread.getId());
        bundle.putInt("THREAD_IS_GROUP", chatThread.getThreadType());
        intent.putExtras(bundle);
        startActivityAnimated(intent, true);
    }



    /**
     * Detail type 4 describes a number that is not a saved contact, using the name, avatar, phone
     * number and status passed in.
     */
    private void openContactDetail(String msisdn, String name, String ava, String status,
                                  String social_id, int social_type) {
        Intent i = new Intent(getApplicationContext(),
                ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CONTACT_DETAIL_TYPE", 4);
        bundle.putString("name", name);
        bundle.putString("lc_avatar", ava);
        bundle.putString("STRANGER_PHONE_NUMBER", msisdn);
        bundle.putString("status", status);
        i.putExtras(bundle);
        startActivityAnimated(i, true);
    }


    /**
     * Opens a contact detail screen in both branches. A saved contact with a number id gets type
     * 1, and anything else gets type 4 built from the supplied fields.
     */
    public void openContactOrChat(String msisdn, String name, String ava, String status,
                                  String social_id, int social_type) {
        ContactModel contactModel = app.getContactManager().getPhoneNumberByKey(msisdn);
        if (contactModel != null && contactModel.getNumberId() != null) {
            openContactDetail(contactModel);
        } else {
            openContactDetail(msisdn, name, ava, status, social_id, social_type);
        }
    }

    private void openChatOrContact(UserInfo userInfo) {
        // Users not flagged as app users stop here with a toast and never reach the account or
        // contact lookups.
        if (!userInfo.isUserMocha()) {
            showToast(R.string.number_not_user_mocha);
            return;
        }
        String msisdn = userInfo.getMsisdn();
        String name = userInfo.getName();
        String ava = userInfo.getAvatar();
        ApplicationController app = (ApplicationController) getApplicationContext();
        ReengAccount account = app.getAccountManager().getCurrentAccount();
        ContactModel contactModel = app.getContactManager().getPhoneNumberByKey(msisdn);
        // A missing account or an empty number cannot open a thread, so an error toast is shown
        // instead.
        if (account == null || TextUtils.isEmpty(msisdn)) {
            showToast(R.string.e601_error_but_undefined);
        } else {
            String yourNumber = app.getAccountManager().getUserMsisdn();
            // Selecting your own number shows a short message instead of opening a chat with
            // yourself.
            if (yourNumber != null && yourNumber.equals(msisdn)) {
                showToastWithDuration(
                        resources.getString(
                                R.string.msg_not_send_me), Toast.LENGTH_SHORT);
            } else {
                ChatThread mThread;
                if (contactModel != null) {
                    // && binds tighter than ||, so isMocha() alone is enough. Otherwise both a
                    // valid account and isOnMocha() are required. For example, isMocha false,
                    // account valid and isOnMocha true opens the chat.
                    if (contactModel.isMocha() ||
                            account.isAccountValid() && contactModel.isOnMocha()) {
                        mThread = app.getMessageManager()
                                .getOrCreateThreadByNumber(msisdn);
                        openChat(mThread);
                    } else {
                        showToast(R.string.number_not_user_mocha);
                    }
                } else {
                    if (userInfo.isUserMocha()) {
                        // A number with no saved contact gets a thread created through the voice
                        // manager with type "mocha_stranger", seeded with the name and avatar from
                        // the list.
                        mThread = app.getVoiceManager().getOrCreateThreadByType(msisdn, name, ava, "mocha_stranger");
                        openChat(mThread);
                    } else {
                        showToast(R.string.number_not_user_mocha);
                    }

                }
            }
        }
    }

    @Override
    public void onUserRemoved(UserInfo userInfo) {
        handleUserClick(userInfo);
    }

    private void handleUserClick(UserInfo userInfo) {
        // Tapping your own entry opens ProfileActivity. After that, only user_type 0 continues,
        // and other types return without feedback.
        if (userInfo.getMsisdn().equals(userMsisdn)) {
            addNewContact();
            return;
        }
        if (userInfo.getUser_type() != 0) return;
        if (userInfo.isUserMocha()) {
            // Passes an empty status and social id with social type 1.
            openContactOrChat(userInfo.getMsisdn(), userInfo.getName(), userInfo.getAvatar(), "", "", 1);
        } else {
            showToast(R.string.number_not_user_mocha);
        }
    }




    /**
     * Type 2 shows the likes fragment, type 11 shows the shares fragment, and any other value only
     * logs.
     */
    private void openInviteFriend() {
        if (fragmentType == 2) {
            openRegisterVip();

        } else if (fragmentType == 11) {
            showShareFragment();

        } else {
            AppLogger.info(TAG, "what the f*ck");
        }
    }

    private void openRegisterVip() {
        // The fragment receives the "data" extra unchanged: a URL or a row id, depending on the
        // caller.
        UserLikesFragment fragment = UserLikesFragment.newInstance(getIntent().getStringExtra("data"));
        replaceFragment(fragment, R.id.fragment_container, false, true);
    }

    private void showShareFragment() {
        UserSharesFragment fragment = UserSharesFragment.newInstance(getIntent().getStringExtra("data"));
        replaceFragment(fragment, R.id.fragment_container, false, true);
    }







    /**
     * Opens ProfileActivity with no extras.
     */
    public void addNewContact() {
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        startActivityAnimated(intent, true);
    }

    public void onInviteClicked2() {
        // Needs the views inflated by setContentView, which is why onCreate calls this after it.
        setToolBar(findViewById(R.id.tool_bar));
        setCustomViewToolBar(getLayoutInflater().inflate(R.layout.ab_detail, null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            fragmentType = extras.getInt("type_fragment");
        }
        // The account, feed manager and resources are set before the fragment is placed.
        // openChatOrContact later relies on resources.
        app = (ApplicationController) getApplicationContext();
        userMsisdn = app.getAccountManager().getUserMsisdn();
        feedManager = app.getLocationManager();
        resources = getResources();
        setContentView(R.layout.activity_detail);

        onInviteClicked2();

        openInviteFriend();
    }
}
