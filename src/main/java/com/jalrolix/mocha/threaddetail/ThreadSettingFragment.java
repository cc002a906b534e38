/*
 * Shows the settings and member-management screen for one chat thread, whose id comes from the
 * fragment arguments or the saved state under "id". onAttach takes the host ChatActivity and its
 * listener, and onCreateView builds a ListView whose header holds the settings rows and whose
 * footer holds the leave button and the "show full" link. onResume registers for thread, contact
 * and data-ready events and, once app data is ready, reloads the thread, applies the current mode
 * and starts LoadFriendsTask. LoadFriendsTask builds the admin and member rows on a background
 * thread and then re-applies the mode. Menu and confirm-dialog answers return through onItemClick2
 * keyed by numeric ids, which start the AsyncTasks that send group requests; handler and callback
 * exist only between onResume and onPause.
 */
package com.jalrolix.mocha.threaddetail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.adapter.ContactsAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.MediaItemListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.listener.StringListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.BlockChecker;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.ErrorMessageMapper;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.PreferenceManager;
import com.jalrolix.mocha.network.MessageSender;
import com.jalrolix.mocha.network.connection.RequestInfo;
import com.jalrolix.mocha.network.fileTransfer.GroupAvatarUploadTask;
import com.jalrolix.mocha.ui.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

/**
 * Serves as its own dialog callback, list-menu listener, image-crop listener, contact listener and
 * data-ready listener, so every outside event ends up in updateComponentViews, loadFriendList or
 * onItemClick2.
 */
public class ThreadSettingFragment extends Fragment implements StringListener, ClickHandler.ClickCallback,
        MediaItemListener, ContactListener, PauseListener {
    /**
     * Mode values compared by applyMode; any other value falls back to the settings layout.
     */
    public static int modeManageGroup = 2;
    public static int modeSetting = 1;
    public static int modeManageBroadcast = 3;
    private final String tag = ThreadSettingFragment.class.getSimpleName();
    /**
     * Created lazily by the first updateFriendList call, with its kind chosen from the thread type
     * at that moment; later calls only replace its data.
     */
    private ContactsAdapter friendAdapter;
    private ThreadSettingListener listener;
    /**
     * Inflated once in initViews and attached to the list as header and footer, so the settings
     * rows scroll together with the member rows.
     */
    private View footerView, headerView;
    private TextView showFullMemberText, groupNameText, adminsTitleText,
            makeAdminTitleText, settingTitleText, groupAvatarText;
    private CheckBox speakerCheckBox, silentCheckBox, groupPrivateCheckBox, smartNotifyCheckBox,
            blockCheckBox;
    private Button addFriendButton, leaveGroupButton;
    private GroupAvatarUploadTask avatarUploadTask;
    private RelativeLayout backgroundLayout, speakerLayout, silentLayout, blockLayout,
            groupProfileLayout, groupPrivateLayout, smartNotifyLayout;
    private ListView friendsListView;
    private CircleImageView groupAvatarImage;
    private View groupAvatarLayout, groupNameLayout;
    private ImageView groupAvatarEditImage, backgroundImage;
    /**
     * Last result of LoadFriendsTask; the show*Mode methods rebind it so switching modes does not
     * need a new load.
     */
    private ArrayList<ContactModel> friendList;
    /**
     * At most one load runs at a time: loadFriendList and onPause cancel the previous task before
     * dropping it.
     */
    private LoadFriendsTask loadFriendsTask;
    private ChatActivity chatActivity;
    private ApplicationController appController;
    private SharedPreferences preferences;
    private Resources resources;
    private ContactManager contactBusiness;
    private MessageManager groupBusiness;
    /**
     * Fetched again from MessageManager on every updateComponentViews call; it stays null until
     * the first successful call, and several handlers return early while it is null.
     */
    private ChatThread thread;
    private int mode = modeSetting;
    /**
     * When false, buildFriendList cuts the member block to five rows; the "show full" link sets
     * it, and onResume and addNewContact reset it.
     */
    private boolean showFullMember = false;
    private int threadId;
    /**
     * Created in onResume and set to null in onPause; addNewContact checks it for null before
     * posting work to the main thread.
     */
    private Handler handler;
    /**
     * Set to this fragment in onResume and cleared in onPause; confirm and input dialogs receive
     * whatever value it holds when they are opened.
     */
    private ClickHandler.ClickCallback callback;
    private LayoutInflater layoutInflater;
    /**
     * Both flags are written by buildFriendList on the background thread and read on the main
     * thread by updateMemberLabels and showManageBroadcastMode after the task has delivered its
     * result.
     */
    private boolean hasMoreMembers = false;
    private boolean noFriends = false;

    /**
     * Opens a confirm dialog tagged 129; a positive answer comes back through onItemClick2 case
     * 129, which starts LeaveGroupTask with the current thread.
     */
    private void showLeaveGroupDialog() {
        String okLabel = resources.getString(R.string.ok);
        String cancelLabel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.title_leave_groupchat);
        String msg = resources.getString(R.string.msg_leave_group);
        DialogHelper.getInstance(chatActivity).showConfirmDialog(getFragmentManager(), title, msg,
                okLabel, cancelLabel, callback, null, 129);
    }

    /** Delete Broadcast */
    private void showDeleteBroadcastDialog() {
        // Tag 198 routes a positive answer to onItemClick2, which runs DeleteBroadcastTask and
        // then finishes the activity.
        String okLabel = resources.getString(R.string.ok);
        String cancelLabel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.title_delete_broadcast);
        String msg = resources.getString(R.string.msg_delete_broadcast);
        DialogHelper.getInstance(chatActivity).showConfirmDialog(getFragmentManager(), title, msg,
                okLabel, cancelLabel, callback, null, 198);
    }

    /**
     * Only type 1 threads and broadcast (type 4) threads load members; the two branches differ
     * only in whether the admins title is shown. Any earlier task is cancelled first, and a
     * cancelled AsyncTask does not reach onPostExecute, so an older, slower load cannot overwrite
     * a newer one. On Honeycomb and later the task runs on the thread pool, so it does not wait
     * behind other AsyncTasks on the serial executor.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadFriendList() {
        if (thread == null) return;
        if (thread.getThreadType() == 1) {
            adminsTitleText.setVisibility(View.VISIBLE);
            if (loadFriendsTask != null) {
                loadFriendsTask.cancel(true);
                loadFriendsTask = null;
            }
            loadFriendsTask = new LoadFriendsTask(showFullMember);
            if (DeviceUtils.isHoneycomb()) {
                loadFriendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                loadFriendsTask.execute();
            }
            /** Load Broadcast */
        } else if (thread.getThreadType() == 4) {
            adminsTitleText.setVisibility(View.GONE);
            if (loadFriendsTask != null) {
                loadFriendsTask.cancel(true);
                loadFriendsTask = null;
            }
            loadFriendsTask = new LoadFriendsTask(showFullMember);
            if (DeviceUtils.isHoneycomb()) {
                loadFriendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                loadFriendsTask.execute();
            }
        } else
            return;
    }

    /**
     * noFriends is true when buildFriendList found no entries in getMutedUsers, the list that
     * showMemberMenu treats as admins; only then is the make-admin title shown, letting the user
     * make themselves admin through setMakeAdminListener.
     */
    private void updateMemberLabels() {
        if (noFriends) {
            makeAdminTitleText.setVisibility(View.VISIBLE);
        } else
            makeAdminTitleText.setVisibility(View.GONE);

        if (hasMoreMembers) {
            showFullMemberText.setVisibility(View.VISIBLE);
        } else
            showFullMemberText.setVisibility(View.GONE);

    }

    /**
     * Types 3 and 4 hide the background row. Otherwise the thread's own background is used; when
     * it is empty and PREF_APPLY_BACKGROUND_ALL is true, the shared default path replaces it, and
     * when both are absent an empty or null path is passed on.
     */
    private void updateBackground() {
        if (thread == null) return;
        if (thread.getThreadType() == 3
                || thread.getThreadType() == 4) {
            backgroundLayout.setVisibility(View.GONE);
            return;
        }
        backgroundLayout.setVisibility(View.VISIBLE);
        String imagePath = thread.getBackground();
        if (TextUtils.isEmpty(imagePath)
                && preferences.getBoolean("PREF_APPLY_BACKGROUND_ALL", false)) {
            imagePath = preferences.getString("PREF_DEFAULT_BG_PATH", null);
        }
        setBackground(imagePath);
    }

    /**
     * The dialog lists capture first and gallery second; the chosen item comes back to
     * onItemClick2 as id 113 or 112.
     */
    private void showAvatarPicker() {
        ArrayList<MenuItem> items = new ArrayList<>();
        MenuItem galleryItem = new MenuItem(chatActivity, resources
                .getString(R.string.select_from_gallery),
                -1, null, 112);
        MenuItem captureItem = new MenuItem(chatActivity, resources
                .getString(R.string.capture_image),
                -1, null, 113);
        items.add(captureItem);
        items.add(galleryItem);

        DialogHelper.getInstance(chatActivity).showListDialog(
                getFragmentManager(), null, items, this);
    }

    /**
     * threadType is forwarded only to showSettingMode; the other two modes read the thread field
     * themselves.
     */
    private void applyMode(int mode, int threadType) {
        if (mode == modeManageGroup) {
            showGroupSettingsMode();
        } else if (mode == modeSetting) {
            showSettingMode(threadType);
        } else if (mode == modeManageBroadcast) {
            showManageBroadcastMode();
        } else {
            showSettingMode(threadType);
        }
    }

    /**
     * init all view
     *
     * @param view
     */
    private void initViews(View view) {
        // Needs chatActivity, which onAttach sets, and it sets resources, which most later methods
        // use for labels.
        resources = chatActivity.getResources();
        // Header and footer are inflated with no parent, so their layout params come from the
        // ListView once they are added.
        layoutInflater = (LayoutInflater) chatActivity.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = layoutInflater.inflate(R.layout.footer_message_setting,
                null);

        headerView = layoutInflater.inflate(R.layout.header_detail_setting, null);

        showFullMemberText = (TextView) footerView.findViewById(R.id.message_setting_show_full_member);
        leaveGroupButton = (Button) footerView.findViewById(R.id.message_setting_leave_group_btn);
        addFriendButton = (Button) headerView.findViewById(R.id.message_setting_add_friend_btn);

        groupProfileLayout = (RelativeLayout) headerView.findViewById(R.id.message_setting_group_profile);
        speakerLayout = (RelativeLayout) headerView.findViewById(R.id.message_setting_speaker_layout);
        backgroundLayout = (RelativeLayout) headerView.findViewById(R.id.message_setting_background_layout);
        silentLayout = (RelativeLayout) headerView.findViewById(R.id.message_setting_slient_layout);
        groupPrivateLayout = (RelativeLayout) headerView.findViewById(R.id.message_setting_group_private_layout);
        blockLayout = (RelativeLayout) headerView.findViewById(R.id.message_setting_block_layout);
        smartNotifyLayout = (RelativeLayout) headerView.findViewById(R.id.message_setting_smart_notify_layout);

        speakerCheckBox = (CheckBox) headerView.findViewById(R.id.message_setting_speaker_checkbox);
        silentCheckBox = (CheckBox) headerView.findViewById(R.id.message_setting_slient_checkbox);
        groupPrivateCheckBox = (CheckBox) headerView.findViewById(R.id.message_setting_group_private_checkbox);
        smartNotifyCheckBox = (CheckBox) headerView.findViewById(R.id.message_setting_smart_notify_checkbox);
        blockCheckBox = (CheckBox) headerView.findViewById(R.id.message_setting_block_checkbox);

        groupNameText = (TextView) headerView.findViewById(R.id.message_setting_group_name_text);
        adminsTitleText = (TextView) headerView.findViewById(R.id.message_setting_title_admins);
        makeAdminTitleText = (TextView) headerView.findViewById(R.id.message_setting_title_make_admin);
        settingTitleText = (TextView) headerView.findViewById(R.id.message_setting_title_setting);
        backgroundImage = (ImageView) headerView.findViewById(R.id.message_setting_background_image);
        groupAvatarLayout = headerView.findViewById(R.id.message_setting_group_avatar);
        groupNameLayout = headerView.findViewById(R.id.message_setting_group_name);
        groupAvatarImage = (CircleImageView) headerView.findViewById(R.id.message_setting_group_avatar_img);
        groupAvatarEditImage = (ImageView) headerView.findViewById(R.id.message_setting_group_avatar_edit);
        groupAvatarText = (TextView) headerView.findViewById(R.id.message_setting_group_avatar_text);
        backgroundImage.setImageBitmap(null);

        friendsListView = (ListView) view
                .findViewById(R.id.message_setting_friends_listview);
        // Header and footer are added here, before updateFriendList first calls setAdapter,
        // because older ListView versions only accept header views before an adapter is set.
        friendsListView.addHeaderView(headerView);
        friendsListView.addFooterView(footerView);

        // Each settings row takes on the pressed and checked drawable states of its child views,
        // so touching the checkbox highlights the whole row.
        backgroundLayout.setAddStatesFromChildren(true);
        speakerLayout.setAddStatesFromChildren(true);
        silentLayout.setAddStatesFromChildren(true);
        groupPrivateLayout.setAddStatesFromChildren(true);
        blockLayout.setAddStatesFromChildren(true);
        smartNotifyLayout.setAddStatesFromChildren(true);

        // smart notify is hidden
        smartNotifyLayout.setVisibility(View.GONE);

        // Default footer label; showManageBroadcastMode replaces it with the delete-broadcast text
        // for broadcasts.
        leaveGroupButton.setText(resources.getString(R.string.title_leave_groupchat).toUpperCase());
    }

    /**
     * update member
     *
     * @param result
     */
    private void updateFriendList(ArrayList<ContactModel> result) {
        // A null or empty result becomes a fresh empty list, so the adapter never receives null;
        // showSettingMode relies on this to clear the member rows by passing null.
        ArrayList<ContactModel> tmp = (result == null || result.isEmpty()) ? new ArrayList<ContactModel>()
                : result;
        int threadType1 = 0;

        if (friendAdapter == null) {
            if (thread != null) {
                threadType1 = thread.getThreadType();
            }

            // The adapter kind is fixed here: broadcasts get this fragment as a listener and kind
            // 8, other threads get no listener and kind 7. Because the adapter is built only once,
            // a later change of thread type keeps the first kind.
            if (threadType1 == 4)
                friendAdapter = new ContactsAdapter(appController, tmp, this, 8);
            else
                friendAdapter = new ContactsAdapter(appController, tmp, null, 7);

            friendsListView.setAdapter(friendAdapter);
        } else {
            // Later loads only swap the data and notify the list.
            friendAdapter.updateContacts(tmp);
            friendAdapter.notifyDataSetChanged();
        }
    }

    /**
     * block or unblock user
     *
     * @param isChecked
     */
    private void toggleBlock(boolean isChecked) {
        String title, message;
        if (!isChecked) {
            setBlockState(isChecked);
        } else {
            blockCheckBox.setChecked(false);
            String okLabel = resources.getString(R.string.ok);
            String cancelLabel = resources.getString(R.string.cancel);
            title = resources.getString(R.string.title_block_number);
            message = resources.getString(R.string.msg_block_number);

            DialogHelper.getInstance(chatActivity).showConfirmDialog(
                    getFragmentManager(), title, message, okLabel, cancelLabel, callback,
                    "block", 132);
        }
    }

    /**
     * The id is stored under "id", the key onActivityCreated and onSaveInstanceState use as well.
     */
    public static ThreadSettingFragment newInstance(int threadId) {
        ThreadSettingFragment settingFragment = new ThreadSettingFragment();
        Bundle args = new Bundle();
        args.putInt("id", threadId);
        settingFragment.setArguments(args);
        return settingFragment;
    }

    /**
     * Builds the long-press or tap menu for one member row. For broadcasts, the user's own row or
     * a saved contact gets "view profile", and any other number gets "remove member", whose entry
     * is the jid string. For other threads, another user gets "add contact" or "view profile"
     * depending on contactId, plus "kick", and each row offers "make member" or "make admin"
     * depending on whether the jid is in getMutedUsers. Example: another user with no contactId
     * who is not in that list gets add contact, kick and make admin.
     */
    private void showMemberMenu(ContactModel contact) {
        ArrayList<String> members = thread.getMutedUsers();
        String phoneNumber = contact.getJid();
        String userNumber = appController.getAccountManager().getJid();
        ArrayList<MenuItem> items = new ArrayList<>();

        MenuItem viewItem = new MenuItem(chatActivity, resources
                .getString(R.string.make_admin), -1, contact,
                199);
        MenuItem remove = new MenuItem(chatActivity, resources
                .getString(R.string.make_member), -1, contact,
                200);
        MenuItem kick = new MenuItem(chatActivity, resources
                .getString(R.string.kick_member), -1, contact,
                201);
        MenuItem viewProfile = new MenuItem(chatActivity, resources
                .getString(R.string.view_profile), -1, contact,
                202);
        MenuItem addFriend = new MenuItem(chatActivity, resources
                .getString(R.string.add_contact),
                -1, contact, 203);
        /** remove member broadcast */
        MenuItem menuRemoveMember = new MenuItem(chatActivity, resources.getString(R.string
                .title_remove_member_broadcast), -1, contact.getJid(), 197);

        if (thread.getThreadType() == 4) {
            if ((!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(userNumber) && phoneNumber.equals(userNumber))
                    || contact.getContactId() != null)
                items.add(viewProfile);
            if (!TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(userNumber)
                    && !phoneNumber.equals(userNumber))
                items.add(menuRemoveMember);
        } else {
            // The non-broadcast branch calls equals on the contact's jid directly, so it expects
            // every row in this branch to carry a jid.
            if (!phoneNumber.equals(userNumber)) {
                if (contact.getContactId() == null)
                    items.add(addFriend);
                else
                    items.add(viewProfile);
            } else
                items.add(viewProfile);
            if (!phoneNumber.equals(userNumber))
                items.add(kick);
            if (members.contains(phoneNumber)) // current member is admin
                items.add(remove);
            else
                items.add(viewItem);
        }

        // In the broadcast branch both conditions can fail, for example when the jid or the
        // account jid is empty, and then no dialog is shown at all.
        if (!items.isEmpty())
            DialogHelper.getInstance(chatActivity).showListDialog(
                    getFragmentManager(), null, items, ThreadSettingFragment.this);
    }

    /**
     * The block key is the thread's display name, the same key updateComponentViews uses to read
     * the block state. If the store throws, the box is set back to the opposite of the requested
     * state and a generic error dialog is shown.
     */
    private void setBlockState(boolean isChecked) {
        String phone = thread.getDisplayName();
        BlockChecker blockChecker = appController.getPreferenceManager();
        try {
            blockChecker.setBlocked(phone, isChecked);
            blockCheckBox.setChecked(isChecked);
        } catch (Exception e) {
            AppLogger.error(tag, "Block", e);
            blockCheckBox.setChecked(!isChecked);
            String message = resources.getString(R.string.error_unidentify);
            DialogHelper.getInstance(chatActivity).showErrorDialog(
                    getFragmentManager(), message, null);
        }
    }

    /**
     * Runs on LoadFriendsTask's background thread. The result holds the sorted admin rows first,
     * then a title row with contactId null, then the sorted member rows. A thread that is no
     * longer visible yields an empty list with both flags cleared.
     */
    private ArrayList<ContactModel> buildFriendList(boolean showFull) {
        ArrayList<ContactModel> result = new ArrayList<>();
        int threadType = 0;
        if (thread != null && !thread.isVisible()) {
            noFriends = false;
            hasMoreMembers = false;
            return result;
        }

        String userNumber = appController.getAccountManager().getJid();

        ArrayList<String> listMuted = thread.getMutedUsers();
        ArrayList<String> listMember = thread.getMembers();
        if (thread != null) {
            threadType = thread.getThreadType();
        }
        if (listMuted == null) {
            listMuted = new ArrayList<>();
        }
        if (listMember == null) {
            listMember = new ArrayList<>();
        }

        // Members are the set difference of members minus admins. Example: members {A, B, C, me}
        // and admins {A} give {B, C, me}, and a type 1 thread then drops me to leave {B, C}.
        HashSet<String> setMuted = new HashSet<>(listMuted);
        HashSet<String> setMember = new HashSet<>(listMember);

        setMember.removeAll(setMuted); // get friends in group

        if (threadType == 1) {
            setMember.remove(userNumber); // remove friend is me
        }

        // build friends block
        if (!setMuted.isEmpty()) {
            // Admins are resolved to sorted ContactModel rows, and noFriends records whether the
            // admin block is empty.
            result.addAll(contactBusiness.getSortedNumbers(new ArrayList<>(setMuted)));
            noFriends = false;
        } else {
            noFriends = true;
        }

        // build members block
        ArrayList<ContactModel> listSorted = contactBusiness.getSortedNumbers(new ArrayList<>(setMember));
        List<ContactModel> listMembers = listSorted;
        // Existing comment aside, the placeholder row carries the user's own jid with contactId
        // "-2", and a click on a row with the user's own jid opens the invite screen instead of a
        // profile.
        if (threadType == 1 && !thread.isAdmin()) { // block add friend
            ContactModel temp = new ContactModel();
            temp.setJid(userNumber);
            temp.setContactId("-2");
            listSorted.add(0, temp);
        }

        // Example: eight sorted members with showFull false show the first five, and
        // hasMoreMembers turns on the "show full" link. The sublist is a view of listSorted, so
        // the title row inserted below also lands in listSorted, which is not read again.
        if (!showFull && listSorted.size() > 5) {
            listMembers = listSorted.subList(0, 5);
            hasMoreMembers = true;
        } else {
            hasMoreMembers = false;
        }

        // The title row (contactId null) is added only when at least one member row follows; its
        // label depends on whether the thread is a broadcast.
        if (!listMembers.isEmpty()) {
            ContactModel temp = new ContactModel();
            if (threadType == 4)
                temp.setName(resources.getString(R.string.list_members_broadcast));
            else
                temp.setName(resources.getString(R.string.friend_list));
            temp.setContactId(null);
            listMembers.add(0, temp);

            result.addAll(listMembers);
        }
        return result;
    }

    /**
     * Fetches the managers and the thread again on every call, so the screen reflects the latest
     * stored state; if the thread cannot be found, all views keep their previous content. The mode
     * is applied first, then the checkbox states, then the parts that depend on the thread type.
     */
    private void updateComponentViews() {
        contactBusiness = appController.getContactManager();
        groupBusiness = appController.getMessageManager();
        thread = groupBusiness.findThreadById(threadId);
        if (thread == null)
            return;

        AppLogger.warn(tag, "setComponentViews setting");
        // applyMode rebinds the friendList from the previous load; the new member rows only appear
        // when LoadFriendsTask finishes and applies the mode again.
        applyMode(mode, thread.getThreadType());

        // update speaker
        boolean speakerOn = preferences.getBoolean("pref_speaker", true);
        speakerCheckBox.setChecked(speakerOn);
        // update slient
        boolean isSlient = PreferenceManager.getInstance(chatActivity).isSilent(threadId);
        silentCheckBox.setChecked(isSlient);
        // update private mode
        groupPrivateCheckBox.setChecked(thread.isSpecialMode());
        // update smart notify
        boolean enableSmartNotify = PreferenceManager.getInstance(chatActivity).isNotifyEnabled(threadId);
        smartNotifyCheckBox.setChecked(enableSmartNotify);

        int type = thread.getThreadType();
        // One-to-one threads (type 0) read the block state by display name; "add friend" is
        // enabled only when that number resolves to a contact marked isMocha.
        if (type == 0) {
            // update block
            BlockChecker blockChecker = appController.getPreferenceManager();
            String phoneNumber = thread.getDisplayName();
            boolean isBlock = blockChecker.isBlocked(phoneNumber);
            ContactModel phone = contactBusiness.getPhoneNumberByKey(phoneNumber);
            blockCheckBox.setChecked(isBlock);

            if (phone != null && phone.isMocha()) {
                addFriendButton.setEnabled(true);
            } else {
                thread.isSilent();
                addFriendButton.setEnabled(false);
            }

            groupProfileLayout.setVisibility(View.GONE);
            leaveGroupButton.setVisibility(View.GONE);
            blockLayout.setVisibility(View.GONE);
            addFriendButton.setText(resources.getString(R.string.add_friend_chat_solo));

        } else if (type == 1) {

            // A thread that is no longer visible disables adding members and hides the leave
            // button.
            if (thread.isVisible()) {
                addFriendButton.setEnabled(true);
                leaveGroupButton.setVisibility(View.VISIBLE);
            } else {
                addFriendButton.setEnabled(false);
                leaveGroupButton.setVisibility(View.GONE);
            }

            // update block
            blockLayout.setVisibility(View.GONE);

            // group profile
            groupAvatarLayout.setVisibility(View.VISIBLE);
            // The same rule gates the avatar click listener: in a special-mode thread only admins
            // may change the avatar.
            if (thread.isSpecialMode() && !thread.isAdmin()) {
                groupAvatarEditImage.setVisibility(View.GONE);
            } else {
                groupAvatarEditImage.setVisibility(View.VISIBLE);
            }
            // group name
            groupNameText.setText(thread.getName());
            addFriendButton.setText(resources.getString(R.string.add_friend_chat_group).toUpperCase());

        } else if (type == 4) {

            // The mode switch comes after applyMode has already run in this call, so the broadcast
            // layout takes effect on the next applyMode, for example when LoadFriendsTask
            // finishes.
            mode = modeManageBroadcast;

            if (thread.isVisible()) {
                addFriendButton.setEnabled(true);
            } else {
                addFriendButton.setEnabled(false);
            }

            // update block
            leaveGroupButton.setVisibility(View.GONE);
            blockLayout.setVisibility(View.GONE);

            // group profile
            groupAvatarLayout.setVisibility(View.GONE);
            // group name
            groupNameText.setText(thread.getName());
            addFriendButton.setText(resources.getString(R.string.add_members_broadcast).toUpperCase());
        }
    }

    /**
     * Only type 1 threads have a group avatar to load; the thread field must already be set, which
     * is why onResume calls this after updateComponentViews.
     */
    private void updateGroupAvatar() {
        if (thread.getThreadType() == 1) {
            appController.getAvatarManager().loadGroupAvatar(groupAvatarImage, thread);
        }
    }

    /**
     * Called once from onCreateView after initViews, because every listener is attached to a view
     * found there.
     */
    private void initListeners() {
        setListItemListeners();
        setGroupListeners();
        setBackgroundListener();
        setSpeakerListener();
        setSpeakerCheckedListener();
        setSilentListener();
        setSilentCheckedListener();
        setBlockListener();
        setBlockCheckedListener();
        setAddFriendListener();
        setMakeAdminListener();
        setShowFullListener();
        setLeaveListener();
        setSmartNotifyListener();
        setSmartNotifyCheckedListener();
        setGroupPrivateListener();
        setGroupPrivateCheckedListener();
    }

    /**
     * A tap on the row flips the checkbox in code and stores the new value for this thread id.
     */
    private void setSmartNotifyListener() {
        smartNotifyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = !smartNotifyCheckBox.isChecked();
                smartNotifyCheckBox.setChecked(isChecked);
                PreferenceManager.getInstance(chatActivity).setNotifyEnabled(thread.getId(), isChecked);
            }
        });
    }

    /**
     * A click listener, unlike a checked-change listener, does not fire when updateComponentViews
     * calls setChecked, so restoring the stored value does not write it back.
     */
    private void setSmartNotifyCheckedListener() {
        smartNotifyCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = smartNotifyCheckBox.isChecked();
                PreferenceManager.getInstance(chatActivity).setNotifyEnabled(thread.getId(), isChecked);
            }
        });
    }

    /**
     * event click setting
     */
    private void setListItemListeners() {
        // addHeaderView and addFooterView attach the header and footer with null data, so
        // getItemAtPosition returns null for them and the null check ignores those taps. Admins
        // and broadcast owners get the member menu; other users go straight to the invite screen,
        // a contact profile, or a profile looked up by jid.
        friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ContactModel contact = (ContactModel)parent.getItemAtPosition(position);
                if (thread == null)
                    return;
                if (contact == null || contact.getId() == null)
                    return;
                if (thread.isAdmin() || thread.getThreadType() == 4) {
                    showMemberMenu(contact);
                } else {
                    String userNumber = appController.getAccountManager().getJid();
                    if (userNumber != null && userNumber.equals(contact.getJid())) {
                        listener.openInviteFriend();
                    } else if (contact.getContactId() != null) {
                        listener.onProfileClick(contact.getContactId());
                    } else {
                        listener.onNamedProfileClick(contact.getJid(), null);
                    }
                }

            }
        });

        friendsListView.setOnScrollListener(appController
                .newPauseOnScrollListener((AbsListView.OnScrollListener) null));
        // A long press opens the menu only for broadcasts, but returns true for any non-null row
        // with an id, so the press is consumed either way.
        friendsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                ContactModel contact = (ContactModel)parent.getItemAtPosition(position);
                if (thread == null)
                    return false;
                if (contact == null || contact.getId() == null)
                    return false;
                if (thread.getThreadType() == 4) {
                    showMemberMenu(contact);
                }
                return true;
            }
        });
    }

    /**
     * For type 1 threads a hidden thread shows a toast instead of the input dialog. Broadcasts use
     * a titled input dialog tagged 130, and onItemClick2 case 130 handles the entered name for
     * both thread types.
     */
    private void setGroupListeners() {
        /**
         * group name
         */
        groupNameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (thread == null) return;
                if (thread.getThreadType() == 1) {
                    if (!thread.isVisible()) {
                        chatActivity.showToastWithDuration(resources.getString(R.string
                                .e415_not_allow_leave_room), Toast.LENGTH_LONG);
                        return;
                    }
                    String oldName = thread.getName();

                    DialogHelper.getInstance(chatActivity).showInputDialog(getFragmentManager(),
                            oldName, 20,
                            chatActivity, callback);
                } else if (thread.getThreadType() == 4) {
                    String oldName = thread.getName();
                    String hint = resources.getString(R.string.title_rename_broadcast);
                    String okLabel = resources.getString(R.string.save);
                    String cancelLabel = resources.getString(R.string.exit);

                    DialogHelper.getInstance(chatActivity).showTextInputDialog(getFragmentManager(),
                            hint, oldName, hint, okLabel, cancelLabel,
                            20,
                            chatActivity, 130, callback);
                }
            }
        });
        /**
         * group avatar
         */
        groupAvatarLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps for hidden threads and for non-admins of special-mode threads,
                // matching the edit icon rule in updateComponentViews.
                if (!thread.isVisible()) return;
                if (thread.isSpecialMode() && !thread.isAdmin()) {
                    return;
                }
                showAvatarPicker();
            }
        });
    }

    /**
     * background
     */
    private void setBackgroundListener() {
        backgroundLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The right menu is closed before the background picker is opened.
                chatActivity.hideRightMenu();
                chatActivity.openBackgroundPicker();
            }
        });
    }

    /**
     * speaker
     */
    private void setSpeakerListener() {
        // Only flips the checkbox; storing the value is left to the checked-change listener below.
        speakerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = !speakerCheckBox.isChecked();
                speakerCheckBox.setChecked(isChecked);

            }
        });
    }

    /**
     * A checked-change listener also fires on setChecked calls made in code, so each time
     * updateComponentViews restores the stored value it is sent to MessageSender and written
     * again. commit() writes the preference synchronously on the main thread.
     */
    private void setSpeakerCheckedListener() {
        speakerCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        MessageSender.getInstance().setSpeakerOn(isChecked);
                        preferences.edit()
                                .putBoolean("pref_speaker", isChecked)
                                .commit();
                    }
                });
    }

    /**
     * Slient
     */
    private void setSilentListener() {
        // Same pattern as smart notify: the row flips the box and stores the silent flag for this
        // thread id.
        silentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = !silentCheckBox.isChecked();
                silentCheckBox.setChecked(isChecked);
                PreferenceManager.getInstance(chatActivity).setSilent(thread.getId(), isChecked);
            }
        });
    }

    /**
     * group private mode
     */
    private void setGroupPrivateListener() {
        // The row leaves the checkbox unchanged and only requests the opposite state from the
        // server through PrivacyTask; the box shows the outcome after the next
        // updateComponentViews reads isSpecialMode.
        groupPrivateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = !groupPrivateCheckBox.isChecked();
                if (DeviceUtils.isHoneycomb()) {
                    new PrivacyTask(thread, isChecked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new PrivacyTask(thread, isChecked).execute();
                }
            }
        });

    }

    /**
     * A click has already toggled the box, so its current state is the value to store.
     */
    private void setSilentCheckedListener() {
        silentCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = silentCheckBox.isChecked();
                PreferenceManager.getInstance(chatActivity).setSilent(thread.getId(), isChecked);
            }
        });
    }

    /**
     * The checkbox has already toggled itself, so it shows the requested state before PrivacyTask
     * reports success or failure.
     */
    private void setGroupPrivateCheckedListener() {
        groupPrivateCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean checked = groupPrivateCheckBox.isChecked();
                if (DeviceUtils.isHoneycomb())
                    new PrivacyTask(thread, checked).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new PrivacyTask(thread, checked).execute();
            }
        });

    }

    /**
     * Block
     */
    private void setBlockListener() {
        // The target state is the inverse of the box, because a tap on the row does not toggle it.
        blockLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean isChecked = !blockCheckBox.isChecked();
                toggleBlock(isChecked);
            }
        });
    }

    private void setBlockCheckedListener() {
        blockCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The box has toggled itself by now, so isChecked is the target state, and
                // toggleBlock resets it when a confirmation is needed.
                boolean isChecked = blockCheckBox.isChecked();
                toggleBlock(isChecked);
            }
        });
    }

    private void setAddFriendListener() {
        addFriendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the current member list together with the thread so the host activity can
                // offer people not yet in it.
                ArrayList<String> numbers = thread.getMembers();
                listener.onMembersAdd(numbers, thread);
            }
        });
    }

    /**
     * The title is visible only when the thread has no admins; it asks to make the current user
     * admin through ChangeAdminTask.
     */
    private void setMakeAdminListener() {
        makeAdminTitleText.setOnClickListener(new View.OnClickListener() {

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(View v) {
                String myNumber = appController.getAccountManager().getJid();
                ChangeAdminTask adminTask = new ChangeAdminTask(thread, myNumber, true);
                if (DeviceUtils.isHoneycomb())
                    adminTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    adminTask.execute();
            }
        });
    }

    private void setShowFullListener() {
        showFullMemberText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The flag stays set until onResume or addNewContact clears it, so reloads
                // triggered by events keep showing every member.
                showFullMember = true;
                loadFriendList();
            }
        });

    }

    private void setLeaveListener() {
        leaveGroupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null thread counts as type 0 and so opens the leave-group dialog; only
                // broadcasts get the delete dialog.
                int type = 0;
                if (thread != null) {
                    type = thread.getThreadType();
                }
                if (type == 4) {
                    showDeleteBroadcastDialog();
                } else
                    showLeaveGroupDialog();
            }
        });
    }

    @Override
    public void onCount2(int count) {

    }

    /**
     * Central handler for list-menu and confirm-dialog answers, keyed by the ids passed when they
     * were shown. The entry's type depends on the id: ContactModel for ids 199 to 203, String for
     * 130, 132 and 197, and the thread id cases ignore it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onItemClick2(View view, Object entry, int menuId) {
        switch (menuId) {
            case 112:
                listener.pickFromGallery();
                break;
            case 113:
                listener.openRegisterVip();
                break;
            case 130:
                // Renaming needs a connection, so a disconnected device gets an error dialog and
                // nothing is sent.
                if (!NetworkHelper.isConnected(chatActivity)) {
                    String message = resources.getString(R.string.error_internet_disconnect);
                    DialogHelper.getInstance(chatActivity).showErrorDialog(getFragmentManager(), message, null);
                    return;
                }
                String newName = (String) entry;
                // Type 1 threads rename through RenameGroupTask, which shows progress and errors;
                // broadcasts are renamed directly on the main thread.
                if (thread != null && thread.getThreadType() == 1) {
                    if (DeviceUtils.isHoneycomb())
                        new RenameGroupTask(thread, newName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new RenameGroupTask(thread, newName).execute();
                } else if (thread != null && thread.getThreadType() == 4) {
                    groupBusiness.renameBroadcast(newName, thread);
                }
                break;
            case 131:
                listener.removeAvatar();
                break;
            case 201:
                // Kicks the member whose row opened the menu; KickMemberTask reports any non-200
                // result.
                ContactModel member = (ContactModel) entry;
                if (DeviceUtils.isHoneycomb())
                    new KickMemberTask(thread, member.getJid()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new KickMemberTask(thread, member.getJid()).execute();
                break;
            case 200:
                // 200 demotes the selected member and 199 promotes them; both use ChangeAdminTask
                // and differ only in the makeAdmin flag.
                member = (ContactModel) entry;
                ChangeAdminTask memberTask = new ChangeAdminTask(thread, member.getJid(), false);
                if (DeviceUtils.isHoneycomb())
                    memberTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    memberTask.execute();
                break;
            case 199:
                member = (ContactModel) entry;
                ChangeAdminTask adminTask = new ChangeAdminTask(thread, member.getJid(), true);
                if (DeviceUtils.isHoneycomb())
                    adminTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    adminTask.execute();
                break;
            case 202:
                // The user's own row opens the invite screen; any other row opens the profile by
                // contactId.
                String userNumber = appController.getAccountManager().getJid();
                ContactModel threadMember = (ContactModel) entry;
                if (userNumber != null && userNumber.equals(threadMember.getJid())) {
                    listener.openInviteFriend();
                } else {
                    listener.onProfileClick(threadMember.getContactId());
                }
                break;
            case 203:
                member = (ContactModel) entry;
                listener.onNamedProfileClick(member.getJid(), null);
                break;
            case 129: // leave group
                // The thread travels as the task parameter, so LeaveGroupTask works on the thread
                // as it was when the dialog was confirmed.
                if (DeviceUtils.isHoneycomb())
                    new LeaveGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thread);
                else
                    new LeaveGroupTask().execute(thread);
                break;
            case 132:
                // Only the entry "block", set by toggleBlock, triggers blocking.
                String tag = (String) entry;
                if (!TextUtils.isEmpty(tag) && tag.equals("block"))
                    setBlockState(true);
                break;
            case 198:
                if (DeviceUtils.isHoneycomb())
                    new DeleteBroadcastTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thread);
                else
                    new DeleteBroadcastTask().execute(thread);
                break;
            case 197:
                // Entry is the bare jid set in showMemberMenu, wrapped in a one-element list for
                // the removal call.
                String number = (String) entry;
                ArrayList<String> numbers = new ArrayList<>();
                numbers.add(number);
                groupBusiness.removeBroadcastMembers(numbers, thread);
                chatActivity.trackEventByIds(R.string.ga_category_message_setting, R.string
                        .ga_action_click_remove_member_broadcast, R.string.ga_action_click_remove_member_broadcast);
                break;
            default:
                break;
        }
    }

    /**
     * Posts to the main thread and refreshes both the member rows and the whole header.
     */
    @Override
    public void onPresenceChanged(ContactModel contact) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (friendAdapter != null) {
                    friendAdapter.notifyDataSetChanged();
                }
                updateComponentViews();
            }
        });

    }

    @Override
    public void onThreadRefresh(ChatThread thread) {

    }

    /**
     * Events for other threads are ignored. 200 updates the name only, 201 refreshes everything
     * and reloads members, 202 refreshes the header views, 203 reloads the avatar, and other event
     * types do nothing.
     */
    @Override
    public void onThreadStateChanged(ChatThread thread, int eventType) {
        if (thread.getId() != (this.thread.getId()))
            return;
        if (eventType == 200) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads this fragment's own thread field, not the argument.
                    groupNameText.setText(ThreadSettingFragment.this.thread.getName());
                }
            });
        } else if (eventType == 201) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateComponentViews();
                    ThreadSettingFragment.this.loadFriendList();
                }
            });
        } else if (eventType == 202) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateComponentViews();
                }
            });
        } else if (eventType == 203) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateGroupAvatar();
                }
            });
        }

    }

    /**
     * Cancels an upload still running so only the latest cropped image is sent for this thread.
     */
    @Override
    public void onImageCropped(String path) {
        if (avatarUploadTask != null) {
            avatarUploadTask.cancel(true);
            avatarUploadTask = null;
        }
        avatarUploadTask = new GroupAvatarUploadTask(chatActivity, thread, path);
        if (DeviceUtils.isHoneycomb())
            avatarUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            avatarUploadTask.execute();
    }

    @Override
    public void onEmpty() {

    }

    public void setBackground(String filePath) {
        ImageDisplayManager.getInstance(chatActivity).displayThumbBackground(filePath,
                backgroundImage);
    }

    /**
     * Hides the per-user settings rows and shows the group profile and the add button. The member
     * labels then depend on the thread: anything other than a type 1 thread disables everything,
     * and a hidden group thread hides the labels and the leave button. It ends by rebinding the
     * last loaded friendList.
     */
    public void showGroupSettingsMode() {
        mode = modeManageGroup;
        settingTitleText.setText(R.string.manage_group);
        showFullMemberText.setText(R.string.show_full_member);
        // child
        backgroundLayout.setVisibility(View.GONE);
        silentLayout.setVisibility(View.GONE);
        groupPrivateLayout.setVisibility(View.GONE);
        speakerLayout.setVisibility(View.GONE);
        blockLayout.setVisibility(View.GONE);
        groupProfileLayout.setVisibility(View.VISIBLE);
        addFriendButton.setVisibility(View.VISIBLE);

        if (thread == null || thread.getThreadType() != 1) {
            adminsTitleText.setVisibility(View.GONE);
            showFullMemberText.setVisibility(View.GONE);
            makeAdminTitleText.setVisibility(View.GONE);
            leaveGroupButton.setVisibility(View.GONE);
            addFriendButton.setEnabled(false);

        } else {
            if (thread.isVisible()) {
                adminsTitleText.setVisibility(View.VISIBLE);
                leaveGroupButton.setVisibility(View.VISIBLE);
                addFriendButton.setEnabled(true);
                // updateMemberLabels uses the flags from the most recent buildFriendList run.
                updateMemberLabels();
            } else {
                makeAdminTitleText.setVisibility(View.GONE);
                leaveGroupButton.setVisibility(View.GONE);
                showFullMemberText.setVisibility(View.GONE);
                adminsTitleText.setVisibility(View.GONE);
                addFriendButton.setEnabled(false);
            }
        }
        footerView.setVisibility(View.VISIBLE);

        updateFriendList(friendList);
    }

    /**
     * Shows only the personal settings rows and empties the member list; the private-mode row
     * appears only for type 1 threads where the user is admin.
     */
    public void showSettingMode(int threadType) {
        mode = modeSetting;
        settingTitleText.setText(R.string.setting);
        // child
        backgroundLayout.setVisibility(View.VISIBLE);
        silentLayout.setVisibility(View.VISIBLE);
        speakerLayout.setVisibility(View.VISIBLE);
        blockLayout.setVisibility(View.GONE);

        groupProfileLayout.setVisibility(View.GONE);
        smartNotifyLayout.setVisibility(View.GONE);
        addFriendButton.setVisibility(View.GONE);

        makeAdminTitleText.setVisibility(View.GONE);

        adminsTitleText.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);

        // friendList itself is kept, so switching back to a manage mode shows the previous members
        // without a reload.
        updateFriendList(null);
        if (thread != null && thread.getThreadType() == 1
                && thread.isAdmin()) {
            groupPrivateLayout.setVisibility(View.VISIBLE);
        } else {
            groupPrivateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Manage Broadcast Mode
     */
    public void showManageBroadcastMode() {
        mode = modeManageBroadcast;
        settingTitleText.setText(R.string.manage_broadcast);
        showFullMemberText.setText(R.string.show_all_members_broadcast);
        // child
        backgroundLayout.setVisibility(View.GONE);
        silentLayout.setVisibility(View.GONE);
        groupPrivateLayout.setVisibility(View.GONE);
        speakerLayout.setVisibility(View.GONE);
        blockLayout.setVisibility(View.GONE);
        groupProfileLayout.setVisibility(View.VISIBLE);

        showFullMemberText.setVisibility(View.VISIBLE);
        adminsTitleText.setVisibility(View.GONE);
        addFriendButton.setVisibility(View.VISIBLE);

        if (thread == null ||
                thread.getThreadType() != 4 ||
                !thread.isVisible()) {
            addFriendButton.setEnabled(false);
            leaveGroupButton.setVisibility(View.GONE);
            showFullMemberText.setVisibility(View.GONE);
        } else {
            addFriendButton.setEnabled(true);
            leaveGroupButton.setVisibility(View.VISIBLE);
            leaveGroupButton.setText(resources.getString(R.string.title_delete_broadcast).toUpperCase());
            if (hasMoreMembers) {
                showFullMemberText.setVisibility(View.VISIBLE);
            } else
                showFullMemberText.setVisibility(View.GONE);
        }

        footerView.setVisibility(View.VISIBLE);

        updateFriendList(friendList);
    }

    /**
     * Only stores the value; the layout changes on the next applyMode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Data-ready callback used when onResume found the data not yet ready. It reloads members and
     * header views but, unlike onResume, does not register the thread and contact listeners.
     */
    @Override
    public void onReady() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                ThreadSettingFragment.this.loadFriendList();
                updateComponentViews();
            }
        });
    }

    /**
     * Arguments take priority over saved state; both use the key "id".
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (getArguments() != null) {
            threadId = getArguments().getInt("id");
        } else if (savedInstanceState != null) {
            threadId = savedInstanceState.getInt("id");
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The host must be a ChatActivity and must implement ThreadSettingListener; appController
     * comes from its application context.
     */
    @Override
    public void onAttach(Activity activity) {
        AppLogger.warn(tag, "onAttach");
        super.onAttach(activity);
        chatActivity = (ChatActivity) activity;
        appController = (ApplicationController) chatActivity.getApplicationContext();

        try {
            listener = (ThreadSettingListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the shared preferences file that holds the speaker, background and default
        // background values read elsewhere in this class.
        preferences = chatActivity.getSharedPreferences("com.jalrolix.reeng.app", 0);
        // Registers this fragment for crop results; onStart registers it again.
        ChatActivity.setImageCropListener(this);
    }

    /**
     * Only builds views and listeners; filling them with thread data waits for onResume or
     * onReady.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLogger.warn(tag, "onCreateView");

        View rootView = inflater.inflate(
                R.layout.fragment_thread_detail_setting, container, false);
        initViews(rootView);
        initListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        AppLogger.warn(tag, "onDetach");
        super.onDetach();
        // Cleared so that no callback reaches a detached activity through this field.
        listener = null;
    }

    /**
     * Unregisters every listener, drops handler and callback, and cancels the member load, so no
     * result is delivered while paused.
     */
    @Override
    public void onPause() {
        ListenerManager.getInstance().removeDataLoadListener(this);
        ListenerManager.getInstance().removeContactListener(this);
        MessageManager.removeThreadListener(this);
        callback = null;
        handler = null;
        if (loadFriendsTask != null) {
            loadFriendsTask.cancel(true);
            loadFriendsTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // handler and callback are created before anything else, because the refresh below and the
        // dialogs it may open use them.
        handler = new Handler();
        callback = ThreadSettingFragment.this;

        ListenerManager.getInstance().addDataLoadListener(this);

        // When data is not ready, only the data-ready listener is registered, and onReady performs
        // the load later. updateComponentViews runs first, since the avatar, member and background
        // steps read the thread it loads.
        if (appController.isDataReady()) {
            MessageManager.addThreadListener(this);
            ListenerManager.getInstance().addContactListener(this);
            updateComponentViews();
            updateGroupAvatar();
            showFullMember = false;
            loadFriendList();
            updateBackground();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Kept so onActivityCreated can restore the id when the fragment is rebuilt without
        // arguments.
        outState.putInt("id", threadId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The crop listener is a single static slot on ChatActivity, so registering on each start
        // makes this fragment the receiver again after another one took it.
        ChatActivity.setImageCropListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Does nothing while paused (handler is null); otherwise it registers the thread and contact
     * listeners and repeats the refresh sequence of onResume.
     */
    @Override
    public void addNewContact() {
        if (handler == null) return;
        MessageManager.addThreadListener(this);
        ListenerManager.getInstance().addContactListener(this);
        handler.post(new Runnable() {

            @Override
            public void run() {
                updateComponentViews();
                updateGroupAvatar();
                showFullMember = false;
                loadFriendList();
                updateBackground();
            }
        });

    }

    /**
     * Implemented by the host activity; onAttach enforces this by casting it.
     */
    public interface ThreadSettingListener {
        void onMembersAdd(ArrayList<String> numbers, ChatThread thread);

        void onProfileClick(String contactId);

        void onNamedProfileClick(String jid, String name);

        void openInviteFriend();

        void openRegisterVip();

        void pickFromGallery();

        void removeAvatar();
    }

    /**
     * Shows a progress dialog, sends the rename request off the main thread, and shows a titled
     * error dialog unless the result code is 200.
     */
    private class RenameGroupTask extends AsyncTask<Void, Void, RequestInfo> {

        private String newName;
        private String title;
        private ChatThread thread;

        public RenameGroupTask(ChatThread thread, String newName) {
            this.newName = newName;
            this.thread = thread;

        }

        @Override
        protected RequestInfo doInBackground(Void... params) {
            chatActivity.trackEventByIds(R.string.ga_category_message_setting, R.string
                    .title_rename_group, R.string
                    .title_rename_group);
            return groupBusiness.sendRenameRequest(thread, newName);
        }

        @Override
        protected void onPostExecute(RequestInfo result) {
            chatActivity.dismissProgressDialog();
            // getProgress carries the result code; for any code other than 200, ErrorMessageMapper
            // picks the string resource shown in the error dialog.
            int code = result.getProgress();
            if (code != 200) {
                int errorId = ErrorMessageMapper.getErrorMessageRes(code);
                String errorString = resources.getString(errorId);
                DialogHelper.getInstance(chatActivity).showTitledErrorDialog(getFragmentManager(), title, errorString);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // title is set here rather than in the constructor, and onPostExecute reuses it as the
            // error dialog title.
            title = resources.getString(R.string.title_rename_group);
            chatActivity.showProgressDialog(title, resources.getString(R.string.processing));

            super.onPreExecute();
        }

    }

    /**
     * Leaves the thread passed as the task parameter. Result codes 200, 404, 415 and 416 all count
     * as having left: a local leave notice is inserted, the views and member list are refreshed,
     * and calls are disabled. Any other code shows an error.
     */
    private class LeaveGroupTask extends AsyncTask<ChatThread, Void, RequestInfo> {

        private String title;
        private String message;
        private ChatThread thread;

        public LeaveGroupTask() {
            title = resources.getString(R.string.title_leave_groupchat);
            message = resources.getString(R.string.msg_waiting);
        }

        @Override
        protected RequestInfo doInBackground(ChatThread... params) {
            thread = params[0];
            chatActivity.trackEventByIds(R.string.ga_category_message_setting, R.string
                    .leave_group, R.string.leave_group);
            return groupBusiness.leaveGroup(thread);
        }

        @Override
        protected void onPostExecute(RequestInfo result) {
            chatActivity.dismissProgressDialog();
            int code = result.getProgress();
            if (code == 200 || code == 404 || code == 415 || code == 416) {
                String myJid = appController.getAccountManager().getJid();
                String leaveRoom = resources.getString(R.string.msg_noti_leave);
                // The leave notice is stamped with the current device time in milliseconds.
                Date date = new Date();
                long currentDate = date.getTime();
                groupBusiness.processNotificationMessage(appController, thread, "packetId-leave-" +
                        "111", thread.getThreadIcon(), myJid, leaveRoom, org.jivesoftware.smack.c.ChatMessagePacket.SubType.leave, currentDate, null);
                updateComponentViews();
                loadFriendList();

                appController.getCallManager().setCallEnabled(false);

            } else {
                String errorString = resources.getString(ErrorMessageMapper.getErrorMessageRes(code));
                DialogHelper.getInstance(chatActivity).showTitledErrorDialog(getFragmentManager(), title, errorString);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            chatActivity.showProgressDialog(title, message);

            super.onPreExecute();
        }

    }

    /**
     * Promotes or demotes one member; the progress and error titles are picked by makeAdmin in the
     * constructor.
     */
    private class ChangeAdminTask extends AsyncTask<Void, Void, RequestInfo> {

        private String title = "";
        private String message;
        private String memberJid;
        private ChatThread thread;
        private boolean makeAdmin;

        public ChangeAdminTask(ChatThread thread, String memberJid, boolean makeAdmin) {
            title = makeAdmin ? resources.getString(R.string.title_make_admin_groupchat) :
                    resources.getString(R.string.title_make_member_groupchat);
            message = resources.getString(R.string.msg_waiting);

            this.makeAdmin = makeAdmin;
            this.memberJid = memberJid;
            this.thread = thread;
        }

        @Override
        protected RequestInfo doInBackground(Void... params) {
            chatActivity.trackEventByIds(R.string.ga_category_message_setting, R.string
                    .leave_group, R.string.leave_group);
            return groupBusiness.sendMakeAdminRequest(memberJid, thread, makeAdmin);
        }

        @Override
        protected void onPostExecute(RequestInfo result) {
            chatActivity.dismissProgressDialog();
            int code = result.getProgress();
            if (code != 200) {
                String errorString = resources.getString(ErrorMessageMapper.getErrorMessageRes(code));
                DialogHelper.getInstance(chatActivity).showTitledErrorDialog(getFragmentManager(), title, errorString);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            chatActivity.showProgressDialog(title, message);

            super.onPreExecute();
        }
    }

    /**
     * Kicks one member; the progress dialog shows only the waiting message, while the error dialog
     * uses the kick title.
     */
    private class KickMemberTask extends AsyncTask<Void, Void, RequestInfo> {

        private String title, message;
        private String memberJid;
        private ChatThread thread;

        public KickMemberTask(ChatThread thread, String memberJid) {
            this.title = resources.getString(R.string.title_kick_member_groupchat);
            this.message = resources.getString(R.string.msg_waiting);

            this.thread = thread;
            this.memberJid = memberJid;
        }

        @Override
        protected RequestInfo doInBackground(Void... params) {
            chatActivity.trackEventByIds(R.string.ga_category_message_setting, R.string
                    .leave_group, R.string.leave_group);
            return groupBusiness.sendKickRequest(memberJid, thread);
        }

        @Override
        protected void onPostExecute(RequestInfo result) {
            chatActivity.dismissProgressDialog();
            int code = result.getProgress();
            if (code != 200) {
                String errorString = resources.getString(ErrorMessageMapper.getErrorMessageRes(code));
                DialogHelper.getInstance(chatActivity).showTitledErrorDialog(getFragmentManager(), title, errorString);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            chatActivity.showProgressDialog(null, message);

            super.onPreExecute();
        }
    }

    /**
     * Takes the showFull value at creation, so a later change of the flag does not affect a task
     * already running.
     */
    private class LoadFriendsTask extends AsyncTask<Void, Void, ArrayList> {

        private boolean showFull = false;

        public LoadFriendsTask(boolean isFull) {
            AppLogger.warn(tag, "GetFriendListAsyncTask: " + isFull);
            this.showFull = isFull;
        }

        @Override
        protected ArrayList doInBackground(Void... params) {
            long start = System.currentTimeMillis();
            ArrayList<ContactModel> result = buildFriendList(showFull);
            AppLogger.warn(tag, "GetFriendListAsynctask take: " + (System.currentTimeMillis() - start));
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            // After a successful, uncancelled load: stores the rows, rebinds the adapter, then
            // re-applies the mode so the labels pick up the new hasMoreMembers and noFriends
            // values.
            super.onPostExecute(result);

            friendList = result;
            updateFriendList(friendList);
            int type = 0;
            if (thread != null) {
                type = thread.getThreadType();
            }
            AppLogger.warn(tag, "GetFriendListAsyncTask onPostExecute setting");
            applyMode(mode, type);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the requested private-mode value; the local field tag holds the dialog title and hides
     * the fragment's tag field inside this class.
     */
    private class PrivacyTask extends AsyncTask<Void, Void, RequestInfo> {
        private String tag;
        private boolean makePrivate;
        private ChatThread thread;

        public PrivacyTask(ChatThread thread, boolean makePrivate) {
            this.makePrivate = makePrivate;
            this.thread = thread;
        }

        @Override
        protected RequestInfo doInBackground(Void... params) {

            return groupBusiness.sendGroupPrivacy(thread, makePrivate);
        }

        @Override
        protected void onPostExecute(RequestInfo result) {
            chatActivity.dismissProgressDialog();
            int code = result.getProgress();
            if (code != 200) {
                int errorId = ErrorMessageMapper.getErrorMessageRes(code);
                String errorString = resources.getString(errorId);
                DialogHelper.getInstance(chatActivity).showTitledErrorDialog(getFragmentManager(), tag, errorString);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            tag = resources.getString(R.string.title_private_group);
            chatActivity.showProgressDialog(tag, resources.getString(R.string.processing));

            super.onPreExecute();
        }
    }

    /**
     * Deletes the thread through MessageManager on a background thread and then finishes the
     * activity; no result code is checked.
     */
    private class DeleteBroadcastTask extends AsyncTask<ChatThread, Void, Void> {

        private String title;
        private String message;
        private ChatThread thread;

        public DeleteBroadcastTask() {
            title = resources.getString(R.string.title_leave_groupchat);
            message = resources.getString(R.string.msg_waiting);
        }

        @Override
        protected Void doInBackground(ChatThread... params) {
            thread = params[0];
            chatActivity.trackEventByIds(R.string.ga_category_message_setting, R.string
                    .delete_broadcast, R.string.delete_broadcast);
            groupBusiness.deleteThread(thread);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            chatActivity.dismissProgressDialog();
            chatActivity.finish();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            chatActivity.showProgressDialog(title, message);

            super.onPreExecute();
        }
    }
}
