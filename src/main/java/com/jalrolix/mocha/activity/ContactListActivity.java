/*
 * Hosts one of several contact-related fragments in a single container and turns their callbacks
 * into intents for other screens. onCreate takes the message and contact managers from the
 * application, reads the "data_frag" and "tab_position" extras and, on a fresh start only, picks
 * the first fragment. Callbacks open contact detail, chat, song search, a contact chooser or the
 * system contacts editor. Editor launches set an action code on ContactManager2 and call
 * updateScreenState(true). onActivityResult always calls updateScreenState(false), resets the
 * action to -1 on some paths, and uses pendingPhone to know which contact an edit result belongs
 * to.
 */
package com.jalrolix.mocha.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.choosenumber.ContactListFragment;
import com.jalrolix.mocha.choosenumber.ContactListFragment2;
import com.jalrolix.mocha.choosenumber.GroupListFragment;
import com.jalrolix.mocha.choosenumber.SocialFriendListFragment;
import com.jalrolix.mocha.choosenumber.SocialTabPagerFragment;
import com.jalrolix.mocha.database.model.ContactEntry;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.friend.SocialFriendInfo;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.ContactManager2;
import com.jalrolix.mocha.manager.MessageManager;

import java.util.ArrayList;

public class ContactListActivity extends BaseSlidingFragmentActivity implements ContactListFragment.ContactListListener, ContactListFragment2.OnContactSelectedListener, GroupListFragment.OnThreadSelectedListener, SocialFriendListFragment.InteractionListener {
    private final String tag = ContactListActivity.class.getSimpleName();
    private ApplicationController application;
    private MessageManager threadBusiness;
    private ContactManager contactBusiness;

    /**
     * Contact id saved by onInviteSms before the editor opens, and read back when result 1003
     * arrives; it stays null until the first invite.
     */
    private String pendingPhone;
    /**
     * Stays -1 without extras; if extras exist but lack "data_frag", getInt gives 0, and both
     * values lead to the default fragment.
     */
    private int dataFragment = -1;
    private int tabPosition = 0;
    /**
     * Only read and written through the accessors in this class.
     */
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Code 1 and any unknown code both build ContactListFragment2 with that code and always
     * animate; the animation flag only matters for code 2.
     */
    private void showFragment(int dataFragment, boolean animation, int tabPosition) {
        switch (dataFragment) {
            case 1:
                replaceFragment(ContactListFragment2.newInstance(dataFragment), R.id.fragment_container, true, true);
                break;
            case 2:
                replaceFragment(SocialTabPagerFragment.newInstance(tabPosition), R.id.fragment_container, animation, true);
                break;
            default:
                replaceFragment(ContactListFragment2.newInstance(dataFragment), R.id.fragment_container, true, true);
                break;

        }
    }

    /**
     * The animation flag is passed for both boolean arguments of replaceFragment.
     */
    private void showContactFragment(boolean animation) {
        replaceFragment(GroupListFragment.newInstance(1), R.id.fragment_container, animation, animation);
    }

    /**
     * The launch code 1 shows GroupListFragment here, while showFragment(1, ...) shows
     * ContactListFragment2, so the same number means different screens at launch and from
     * openRegisterVip.
     */
    private void showInitialFragment() {
        if (dataFragment == 1) {
            showContactFragment(false);
        } else if (dataFragment == 2) {
            showFragment(2, false, tabPosition);
        }else{
            showDefaultFragment();
        }
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            dataFragment = extras.getInt("data_frag");
            tabPosition = extras.getInt("tab_position");
        }
    }

    private void initData() {
    }

    private void initToolbar() {
        View toolbarView = findViewById(R.id.tool_bar);
        setToolBar(toolbarView);
    }

    public View getToolBarView() {
        return getToolbar();
    }

    /**
     * Plain ContactListFragment, added without animation, used when no known code was given.
     */
    private void showDefaultFragment() {
        replaceFragment(ContactListFragment.newInstance(), R.id.fragment_container, false, false);
    }

    @Override
    public void onFriendAction(int actionCode, SocialFriendInfo socialFriendInfo) {
        // actionCode is both the extra and the request code. onActivityResult ignores the
        // song-search result unless that code happens to be 24, 1002 or 1003.
        Intent intent = new Intent(getApplicationContext(), SearchSongActivity.class);
        intent.putExtra("actionCode", actionCode);
        if (socialFriendInfo != null) {
            // Only phone number, name and avatar are copied; with a null friend the search screen
            // receives just the action code.
            StrangerMusicRoom stranger = new StrangerMusicRoom();
            stranger.setPhoneNumber(socialFriendInfo.getPhoneNumber());
            stranger.setName(socialFriendInfo.getName());
            stranger.setAvatar(socialFriendInfo.getAvatar());
            intent.putExtra("strangerObj", stranger);
        }
        startActivityForResult(intent, actionCode);
    }

    // A social friend who is a saved contact opens the same contact profile.
    @Override
    public void onProfileSelected(ContactModel contactModel) {
        onContactSelected(contactModel);
    }

    @Override
    public void onContactSelected(ContactModel contact) {
        // Start activity show info
        Intent i = new Intent(getApplicationContext(), ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        // Type 1 means a saved contact, identified only by its number id.
        bundle.putInt("CONTACT_DETAIL_TYPE", 1);
        bundle.putString("number_id", contact.getNumberId());
        i.putExtras(bundle);
        startActivityAnimated(i, true);
    }

    @Override
    public void openStrangerDetail(StrangerInfo stranger, String pNumber, String name, String
            lvAvatar, String lvStatus, int lvGender) {
        Intent i = new Intent(getApplicationContext(), ContactDetailActivity.class);
        Bundle b = new Bundle();
        // A StrangerInfo (type 3) overrides the separate arguments; without one, type 4 is built
        // from them and also carries status and gender.
        if (stranger != null) {
            b.putInt("CONTACT_DETAIL_TYPE", 3);
            b.putString("name", stranger.getName());
            b.putString("STRANGER_PHONE_NUMBER", stranger.getPhoneNumber());
            b.putString("lc_avatar", stranger.getAvatar());
        } else {
            b.putInt("CONTACT_DETAIL_TYPE", 4);
            b.putString("name", name);
            b.putString("STRANGER_PHONE_NUMBER", pNumber);
            b.putString("lc_avatar", lvAvatar);
            b.putString("status", lvStatus);
            b.putInt("gender", lvGender);
        }
        i.putExtras(b);
        startActivityAnimated(i, true);
    }

    @Override
    public void onOfficalSelected(ChatThread chatThread) {
        // A null thread is ignored, so nothing opens.
        if (chatThread == null) {
            return;
        }
        Intent i = new Intent(getApplicationContext(), ChatActivity.class);
        Bundle b = new Bundle();
        b.putInt("id", chatThread.getId());
        // The thread type integer is passed under the group key as is.
        b.putInt("THREAD_IS_GROUP", chatThread.getThreadType());
        i.putExtras(b);
        startActivityAnimated(i, true);
    }

    @Override
    public void onInviteSms(String contactId) {
        // When the permission is denied, it is only requested (code 5), and the editor is not
        // opened on this call.
        if (PermissionHelper.isPermissionDenied(this,
                Manifest.permission.WRITE_CONTACTS)) {
            PermissionHelper.requestPermission(this,
                    Manifest.permission.WRITE_CONTACTS, 5);
        } else {
            pendingPhone = contactId;
            ContactManager2.getInstance(this).setAction(1003);
            Intent intent = new Intent(Intent.ACTION_EDIT);
            Uri contactUri = Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + contactId);
            intent.setData(contactUri);
            // Asks the editor to close itself after saving, only where DeviceUtils reports
            // support.
            if (DeviceUtils.supportsFinishOnSaveCompleted()) {
                intent.putExtra("finishActivityOnSaveCompleted", true);
            }
            updateScreenState(true);
            startActivityForResultAnimated(intent, 1003, true);
        }
    }

    @Override
    public void openOfficialAccount(String id, String name, String url) {
        Intent i = new Intent(getApplicationContext(), ContactDetailActivity.class);
        Bundle b = new Bundle();
        b.putInt("CONTACT_DETAIL_TYPE", 5);
        b.putString("official_id", id);
        b.putString("official_name", name);
        b.putString("official_avatar", url);
        i.putExtras(b);
        startActivityAnimated(i, true);
    }

    @Override
    public void onSendMessage(String message) {
        ArrayList<String> listFriend = new ArrayList<>();
        // A null message gives an empty member list rather than a null entry.
        if(message != null){
            listFriend.add(message);
        }

        Intent i = new Intent(getApplicationContext(), ChooseContactActivity.class);
        Bundle b = new Bundle();
        b.putStringArrayList("list_member", listFriend);
        b.putInt("action_type", 25);
        i.putExtras(b);
        // Request code 25 has no branch in onActivityResult, so its result is dropped.
        startActivityForResultAnimated(i, 25, true);
    }

    @Override
    public void onInviteClicked2() {
        startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.warn(tag, "requestCode: " + requestCode + " resultCode: " + resultCode);
        // Runs for every result, before any early return, undoing updateScreenState(true) from the
        // launchers.
        updateScreenState(false);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // Result of openInviteFriend: the chosen phone id is looked up and its contact
            // starred. It returns before the action reset.
            if (requestCode == 24) {
                String phoneId = data.getStringExtra("phone_id");
                contactBusiness.setStarred(contactBusiness.findPhoneNumberByNumber(phoneId).getContactId(), true);
                AppLogger.warn(tag, "requestCode: " + requestCode + " phoneId: " + phoneId);
                return;
            } else if (requestCode == 1002) {
                //Khong can xu ly
            } else if (requestCode == 1003) {
                // Without a saved contact id, the edit cannot be applied and the action code is
                // left as is.
                if (pendingPhone == null) {
                    return;
                }
                // Re-reads the contact, merges the editor's returned data, rebuilds the contact
                // lists, then refreshes the message manager so threads show the new details.
                ContactEntry contact = contactBusiness.findContactById(pendingPhone);
                contactBusiness.updateContactFromIntent(data, contact);
                contactBusiness.buildLists();
                application.getMessageManager().refreshAll();
            } else {
                return;
            }
        } else {
            AppLogger.warn(tag, "DATA null: ");
            // A cancelled or empty add or edit still reaches the action reset below; other request
            // codes stop here.
            if (requestCode == 1002 || requestCode == 1003) {
                //Khong can xu ly
            } else {
                return;
            }
        }
        // Reached only for request 1002 or 1003, whether saved or cancelled.
        ContactManager2.getInstance(this).setAction(-1);
    }

    @Override
    public void onBackPressed() {
        // The visible fragment gets the first chance to use the back press, e.g. to close its
        // search; only if it declines does the activity go back.
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean closeSearch = false;
        if (mainFragment != null) {
            if (mainFragment instanceof ContactListFragment) {
                ContactListFragment friendFragment = (ContactListFragment) mainFragment;
                closeSearch = friendFragment.hideSearchIfShown();
            } else if (mainFragment instanceof ContactListFragment2) {
                ContactListFragment2 friendFragment = (ContactListFragment2) mainFragment;
                closeSearch = friendFragment.handleBackPressed();
            }
        }
        AppLogger.warn(tag, "CloseSearch" + closeSearch);
        if (!closeSearch) super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.info(tag, " onCreate ... ");
        super.onCreate(savedInstanceState);
        // The managers must be set before any fragment or result callback uses them.
        application = (ApplicationController) getApplicationContext();
        threadBusiness = application.getMessageManager();
        contactBusiness = application.getContactManager();
        setContentView(R.layout.activity_detail);
        initData();
        initToolbar();
        // Extras must be read before showInitialFragment, which depends on them.
        readIntentExtras();
        // After recreation the fragment manager restores the previous fragment, so adding one
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            showInitialFragment();
        }
        trackScreenName(tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AppLogger.warn(tag, "onDestroy: ");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        AppLogger.warn(tag, "onDestroy: ");
        super.onStop();
    }

    @Override
    public void addNewContact() {
        // Same permission pattern as onInviteSms, with request code 6.
        if (PermissionHelper.isPermissionDenied(this,
                Manifest.permission.WRITE_CONTACTS)) {
            PermissionHelper.requestPermission(this,
                    Manifest.permission.WRITE_CONTACTS, 6);
        } else {
            ContactManager2.getInstance(this).setAction(1002);
            Intent intent = new Intent(Intent.ACTION_INSERT);
            // Opens the system insert screen for a new contact. This launch is not animated, and
            // its result only resets the action.
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            if (DeviceUtils.supportsFinishOnSaveCompleted()) {
                intent.putExtra("finishActivityOnSaveCompleted", true);
            }
            updateScreenState(true);
            startActivityForResult(intent, 1002);
        }
    }

    @Override
    public void openInviteFriend() {
        Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
        Bundle bundle = new Bundle();
        // Action and request code 24 lead to the starring branch of onActivityResult.
        bundle.putInt("action_type", 24);
        intent.putExtras(bundle);
        startActivityForResultAnimated(intent, 24, true);
    }

    @Override
    public void openRegisterVip() {

        // Code 1 always animates in showFragment, so the true flag has no effect here.
        showFragment(1, true, 0);

    }

    @Override
    public void openNewSocials() {
        // Opens the social pager on its first tab.
        showFragment(2, true, 0);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
