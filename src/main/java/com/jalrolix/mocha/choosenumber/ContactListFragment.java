/*
 * Shows the user's contacts in a scrollable, indexed list with a toolbar search, loading and
 * filtering the data on background tasks and passing the user's choices to the hosting activity.
 * onResume registers with ListenerManager and starts LoadContactsTask when the app's data is
 * ready; otherwise the load starts later from addNewContact or onReady. A finished load stores
 * allContacts and either shows it or, when the search bar is open with text, runs
 * SearchContactTask, which narrows allContacts through filterContacts. Menu and dialog choices
 * come back to onItemClick2 as integer codes, which route to the ContactListListener, starring,
 * invites or DeleteContactTask. onPause unregisters, cancels both tasks and clears handler and
 * callback, so addNewContact does nothing until the next onResume.
 */
package com.jalrolix.mocha.choosenumber;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.ContactsAdapter;
import com.jalrolix.mocha.activity.ContactListActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.InviteHelper;
import com.jalrolix.mocha.helper.api.ServiceReporter;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.FollowListener;
import com.jalrolix.mocha.listener.MarkerListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.ContactManager2;
import com.jalrolix.mocha.manager.MediaManager;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.IndexableListView;
import com.jalrolix.mocha.ui.ReengSearchView;

import java.util.ArrayList;

/**
 * Receives click codes, contact-list events, follow and presence updates; onResume and
 * addNewContact register it with ListenerManager and onPause removes it.
 */
public class ContactListFragment extends Fragment implements ClickHandler.ClickCallback, ContactListener, FollowListener, PauseListener, MarkerListener {
    private static final String TAG = "e";
    /**
     * Read once in onAttach and compared with each contact's number, so the user cannot open a
     * chat with their own number.
     */
    private String ownNumber;
    private ProgressBar loadingProgress;
    /**
     * Nothing in this class reassigns it, so buildContextMenu always offers both edit and delete.
     */
    private int mode = 1;
    private ApplicationController app;
    private ContactManager contactBusiness;
    private MediaManager userBusiness;
    private AccountManager accountInfo;
    private Resources resources;
    private ContactListActivity activity;
    /**
     * At most one load runs at a time: loadContacts cancels the previous task before starting a
     * new one, and onPause cancels it as well.
     */
    private LoadContactsTask loadTask;
    /**
     * Written on the background thread by LoadContactsTask; it is the raw display list that gets
     * copied into allContacts.
     */
    private ArrayList<ContactModel> contacts;
    /**
     * Unfiltered source for every search; null until the first load finishes, which makes
     * searchContacts return without doing anything. Each load replaces the reference rather than
     * changing the old list.
     */
    private ArrayList<Object> allContacts;
    private SearchContactTask searchTask;
    /**
     * Handed to dialogs and popup menus so their selections reach onItemClick2. It is set to this
     * only once contact data is ready (onResume or addNewContact) and cleared in onPause.
     */
    private ClickHandler.ClickCallback callback;
    private ArrayList<MenuItem> addMenuItems;
    /**
     * The hosting activity, cast in onAttach and cleared in onDetach.
     */
    private ContactListListener listener;
    /**
     * Null until the first data is shown and again after onDestroyView. This null check decides
     * whether a new adapter is built or the existing one is refilled, and whether the load shows
     * the progress bar.
     */
    private ContactsAdapter adapter;

    /**
     * Created in onResume and set to null in onPause. Callbacks that arrive from other listeners
     * post their UI work through it.
     */
    private Handler handler;

    private View rootView;
    private View toolbar;
    private ImageView moreButton;
    private ImageView searchButton;
    private ImageView backButton;
    private ImageView searchBackButton;


    private EllipsisTextView titleText;
    private IndexableListView listView;
    private ReengSearchView searchView;
    private View detailLayout;
    private View searchLayout;
    private TextView noteText;

    /**
     * The argument bundle is empty and nothing in this class reads it back.
     */
    public static ContactListFragment newInstance() {
        AppLogger.info(TAG, "ContactListFragment newInstance ...");
        ContactListFragment fragment = new ContactListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflated in initViews and added once as the list header. It holds the group, stranger,
     * officer, register-VIP and new-socials rows.
     */
    private View headerView;
    private View strangerLayout;
    private View groupLayout;
    private View officerLayout;
    private View registerVipLayout;
    private View newSocialsLayout;

    /**
     * When false, text changes in the search box do not start a search; setSearchMode writes it
     * before clearing the text, so that call controls whether the clear re-filters the list.
     */
    private boolean autoSearch = true;

    /**
     * The hosting activity must implement this interface; onAttach rethrows ClassCastException
     * otherwise. Each method is called from one of the click paths in this fragment.
     */
    public interface ContactListListener {
        void onContactSelected(ContactModel contact);

        void onOfficalSelected(ChatThread thread);

        void onInviteSms(String phone);

        void onSendMessage(String phone);

        void onInviteClicked2();

        void addNewContact();

        void openInviteFriend();

        void openRegisterVip();

        void openNewSocials();
    }

    private class LoadContactsTask extends AsyncTask<Void, Void, Void> {
        /**
         * The progress bar appears only when no adapter exists yet, so reloading a list that is
         * already shown does not flash the spinner.
         */
        protected void onPreExecute() {
            if (adapter == null) {
                loadingProgress.setVisibility(View.VISIBLE);
                loadingProgress.setEnabled(true);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Builds the manager's lists on this background thread only if they are not ready yet,
            // so getDisplayList below has data to return.
            if (!contactBusiness.isReady()) {
                contactBusiness.buildLists();
            }
            // A new list object is filled and then published, so any search task or adapter still
            // holding the previous list never sees it change.
            ArrayList<Object> loaded = new ArrayList<>();
            contacts = contactBusiness.getDisplayList();
            // A null or empty display list leaves loaded empty rather than null, so allContacts is
            // always non-null once a load completes.
            if (contacts != null && !contacts.isEmpty())
                loaded.addAll(contacts);
            allContacts = loaded;
            return null;
        }

        // can use UI thread here
        protected void onPostExecute(final Void unused) {
            loadingProgress.setEnabled(false);
            loadingProgress.setVisibility(View.GONE);
            String keyword = searchView.getText().toString();
            // If the search bar is open with non-blank text, the search runs again against the new
            // allContacts so the visible results reflect the fresh data; otherwise the full list
            // is shown.
            if (searchLayout.getVisibility() == View.VISIBLE
                    && !TextUtils.isEmpty(keyword.trim())) {
                searchContacts(keyword.trim());
            } else {
                refreshList(allContacts);
            }
            super.onPostExecute(unused);
        }
    }

    /**
     * Its field initializers read resources when the task is constructed, so it can only be
     * created after onAttach has set resources.
     */
    private class DeleteContactTask extends AsyncTask<String, Integer, Boolean> {
        private String number;
        private String title = resources.getString(R.string.title_delete_contact);
        private String errorMessage = resources.getString(R.string.msg_delete_contact_error);
        private String waitingMessage = resources.getString(R.string.msg_waiting);

        @Override
        protected Boolean doInBackground(String... params) {
            // Despite the field name, the value is a contact id: confirmDeleteContact is called
            // with getContactId, and that id comes back here through case 129.
            number = params[0];
            // Only a successful delete rebuilds the contact lists and refreshes the message
            // threads, both on the background thread; a failure returns false and changes nothing.
            if (contactBusiness.deleteRawContact(number)) {
                contactBusiness.buildLists();
                app.getMessageManager().refreshThreads();
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Writes -1 to clear the action value that onPreExecute set, whether or not the delete
            // succeeded.
            ContactManager2.getInstance(activity).setAction(-1);
            activity.dismissProgressDialog();
            // Only a failure shows a dialog; a successful delete closes the progress dialog
            // silently.
            if (!result) {
                DialogHelper.getInstance(activity).showInfoDialog(getFragmentManager(),
                        title, errorMessage);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The action value is set before the progress dialog appears and stays set until
            // onPostExecute.
            ContactManager2.getInstance(activity).setAction(1004);
            activity.showProgressDialog(title, waitingMessage);
            super.onPreExecute();
        }
    }

    /**
     * Filters a snapshot of the list on a background thread and applies the result on the UI
     * thread.
     */
    private class SearchContactTask extends AsyncTask<String, Void, ArrayList<Object>> {
        private ArrayList<Object> searchSource;

        @Override
        protected ArrayList<Object> doInBackground(String... params) {
            String keyword = params[0];
            return filterContacts(keyword, searchSource);
        }

        /**
         * searchContacts always sets this to the current allContacts before executing the task.
         */
        public void setSearchSource(ArrayList<Object> searchSource) {
            this.searchSource = searchSource;
        }

        @Override
        protected void onPostExecute(final ArrayList<Object> result) {
            // A search that searchContacts or onPause cancelled does not reach this method, since
            // AsyncTask calls onCancelled instead, so an older result cannot overwrite a newer
            // one.
            updateAdapter(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Splits the keyword on whitespace and applies each term in turn, keeping only the items that
     * match every term. For example, "an 09" first keeps contacts whose name, number or global
     * number contains "an", then keeps those among them that also contain "09". The checks use
     * String.contains on the normalized keyword.
     */
    private ArrayList<Object> filterContacts(String keyword, ArrayList<Object> sources) {
        keyword = keyword.trim();
        keyword = ClipboardHelper.getInstance().normalize(keyword);
        // A null or empty normalized keyword returns the source list object itself, not a copy, so
        // an empty search shows all of allContacts.
        if (keyword == null || keyword.length() <= 0) {
            return sources;
        }
        String[] searchKeywords = keyword.split("\\s+");
        // Starts from a copy, so the source list, which is allContacts, is never modified by
        // filtering.
        ArrayList<Object> result = new ArrayList<>(sources);
        for (String key : searchKeywords) {
            if (key.trim().length() > 0) {
                ArrayList<Object> temp = new ArrayList<>();
                for (Object object : result) {
                    if (object instanceof ContactModel) {
                        ContactModel contact = (ContactModel) object;
                        // Contacts without a contact id are dropped whenever at least one term is
                        // applied.
                        if (contact.getContactId() == null) continue;
                        String name = contact.getNormalizedName();
                        String number = contact.getNumber();
                        String global;
                        // Numbers that start with 0 are also matched in a rebuilt form:
                        // "0912345678" becomes "+84912345678", so the term "+849" matches it.
                        // Other numbers fall back to the stored global number.
                        if (number.startsWith("0")) {
                            global = "+84" + number.substring(1, number.length());
                        } else {
                            global = contact.getGlobalNumber();
                        }

                        if ((name != null && name.contains(key)) ||
                                number.contains(key) || (global != null && global.contains(key))) {
                            temp.add(object);
                        }
                    } else {
                        // Any item that is not a ContactModel is treated as an OfficialAccount and
                        // matched by name only; any other type would throw ClassCastException.
                        OfficialAccount official = (OfficialAccount) object;
                        String name = official.getName();
                        if (name != null && name.contains(key)) {
                            temp.add(object);
                        }
                    }
                }
                // The next term filters only the items that survived this one, which gives the AND
                // behaviour.
                result = temp;
            }
        }
        return result;
    }

    /**
     * init views
     */
    private void initViews(View view, LayoutInflater inflater) {
        // toolbar
        toolbar = activity.getToolbar();
        ((Toolbar) toolbar).removeAllViews();
        // The activity's toolbar is emptied and refilled with this layout each time the view is
        // created. Every toolbar view found below belongs to this layout, so initViews must run
        // before setListeners.
        View viewToolbar = inflater.inflate(R.layout.ab_contacts, null);
        ((Toolbar) toolbar).addView(viewToolbar);

        backButton = (ImageView) toolbar.findViewById(R.id.ab_back_btn);
        moreButton = (ImageView) toolbar.findViewById(R.id.ab_more_btn);
        searchButton = (ImageView) toolbar.findViewById(R.id.ab_search_btn);
        titleText = (EllipsisTextView) toolbar.findViewById(R.id.ab_title);

        searchBackButton = (ImageView) toolbar.findViewById(R.id.ab_search_back);

        detailLayout = toolbar.findViewById(R.id.ab_detail_ll);
        searchLayout = toolbar.findViewById(R.id.ab_search_ll);
        searchView = (ReengSearchView) toolbar.findViewById(R.id.ab_search_view);

        titleText.setText(resources.getString(R.string.title_contact_list));
        searchButton.setVisibility(View.VISIBLE);
        // The list and note views come from the fragment's own layout, not from the toolbar.
        listView = (IndexableListView) view.findViewById(R.id.fragment_contact_listview);
        noteText = (TextView) view.findViewById(R.id.fragment_contact_note_text);

        loadingProgress = (ProgressBar) view.findViewById(R.id.fragment_contact_loading_progressbar);

        // Inflated without a parent because it is attached as a list header below, not placed in a
        // layout.
        headerView = inflater.inflate(R.layout.header_pin_contacts, null);
        groupLayout = headerView.findViewById(R.id.header_view_list_group_layout);
        strangerLayout = headerView.findViewById(R.id.header_view_list_stranger_layout);
        officerLayout = headerView.findViewById(R.id.header_view_list_officer_layout);
        registerVipLayout = headerView.findViewById(R.id.layout_register_vip);
        newSocialsLayout = headerView.findViewById(R.id.layout_new_socials);

        // The register-VIP row is shown only when the account is not VIP, isVietnam is true and
        // the current user is valid; setHeaderVisible repeats the same test.
        if (!accountInfo.isVip() && accountInfo.isVietnam() && accountInfo.getCurrentUser().isAccountValid()) {
            registerVipLayout.setVisibility(View.VISIBLE);
        } else {
            registerVipLayout.setVisibility(View.GONE);

        }
        noteText.setVisibility(View.GONE);
        listView.setFastScrollEnabled(true);

        // The header is added here, before the first load sets any adapter.
        listView.addHeaderView(headerView);

        listView.setVisibility(View.VISIBLE);

        ViewHelper.setupHideKeyboardOnTouch(view, activity);

        // Starts in normal mode with an empty search box; the TextWatcher is not attached yet, so
        // no search starts here.
        setSearchMode(false, true);
    }


    /**
     * A null or empty value does nothing. Otherwise a waiting dialog is shown and both outcomes
     * close it; an error also shows the returned message in a toast. The only caller passes a
     * fixed string from case 219.
     */
    private void inviteContacts(String phone) {
        if (!TextUtils.isEmpty(phone)) {
            // inbox dưới server
            activity.showProgressDialog(null, resources.getString(R.string.waiting));
            ServiceReporter.sendFakeMo(app, phone, "contacts", new ServiceReporter.MoCallback() {
                @Override
                public void onSuccess() {
                    activity.dismissProgressDialog();
                }

                @Override
                public void onError(String message) {
                    activity.dismissProgressDialog();
                    activity.showToastWithDuration(message, 1);
                }
            });
        }
    }

    /**
     * Always builds a new adapter, even if one already exists. The section indexes come from
     * ContactManager rather than from the passed list.
     */
    private void setContactAdapter(ArrayList<Object> contacts) {
        AppLogger.info(TAG, "setAdapter ... ");
        if (contacts == null || contacts.isEmpty()) {
            noteText.setVisibility(View.VISIBLE);
        } else {
            noteText.setVisibility(View.GONE);
        }
        adapter = new ContactsAdapter(app, contacts, this,
                1, true);
        adapter.setMode(1);
        adapter.setSectionIndexes(contactBusiness.getSectionIndexes());
        listView.setAdapter(adapter);
    }

    /**
     * Showing the header re-checks the VIP condition, while hiding it hides every row regardless
     * of that condition.
     */
    private void setHeaderVisible(boolean visible) {
        if (visible) {
            headerView.setVisibility(View.VISIBLE);
            groupLayout.setVisibility(View.VISIBLE);
            strangerLayout.setVisibility(View.VISIBLE);
            officerLayout.setVisibility(View.VISIBLE);
            if (!accountInfo.isVip() && accountInfo.isVietnam() && accountInfo.getCurrentUser().isAccountValid()) {
                registerVipLayout.setVisibility(View.VISIBLE);
            } else {
                registerVipLayout.setVisibility(View.GONE);
            }

        } else {
            headerView.setVisibility(View.GONE);
            groupLayout.setVisibility(View.GONE);
            strangerLayout.setVisibility(View.GONE);
            officerLayout.setVisibility(View.GONE);
            registerVipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * autoSearch is stored before the text is cleared because clearing the text goes through the
     * TextWatcher. For example, the search back button passes true, so the clear runs
     * searchContacts(""), which restores the full list; an item click passes false, so the list is
     * not filtered again.
     */
    private void setSearchMode(boolean isSearchMode, boolean autoSearch) {
        this.autoSearch = autoSearch;
        searchView.setText("");
        if (isSearchMode) {
            searchLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            // The note text reads "not found" while searching and "list empty" otherwise;
            // setContactAdapter and updateAdapter decide whether it is visible.
            noteText.setText(resources.getString(R.string.not_find));
            // Entering search mode hides the header only when no contacts are loaded; afterwards
            // the TextWatcher hides it once text is typed.
            if (allContacts == null || allContacts.isEmpty()) {
                setHeaderVisible(false);
            }
        } else {
            searchLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
            setHeaderVisible(true);
            noteText.setText(resources.getString(R.string.list_empty));
        }
    }

    /**
     * build option menu cho Item
     */
    private ArrayList<MenuItem> buildContextMenu(ContactModel phoneNumber) {
        // Each menu item carries the contact and a code (100 for delete, 101 for edit), which come
        // back to onItemClick2 through callback.
        MenuItem deleteMenuItem = new MenuItem(activity, resources.getString(R.string.del_contact), -1, phoneNumber, 100);
        MenuItem editMenuItem = new MenuItem(activity, resources.getString(R.string.edit_contact), -1, phoneNumber, 101);
        ArrayList<MenuItem> listMenu = new ArrayList<>();
        if (mode == 1) {
            listMenu.add(editMenuItem);
            listMenu.add(deleteMenuItem);
        }
        return listMenu;
    }

    /**
     * Contacts without an id return false, so the long press is not consumed. Every other
     * position, including non-contact items, returns true and opens no menu unless it is a
     * contact.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
            Object object = a.getItemAtPosition(position);
            if (object instanceof ContactModel) {
                final ContactModel entry = (ContactModel) object;
                if (entry == null
                        || entry.getContactId() == null)
                    return false;
                DialogHelper.getInstance(activity).showContextMenu(
                        getFragmentManager(), entry.getName(),
                        buildContextMenu(entry), callback);
            }
            return true;
        }
    };

    /**
     * Runs at most one search at a time: any running search is cancelled first. Before the first
     * load allContacts is null and nothing runs. On Honeycomb and later the search uses the thread
     * pool, so it does not queue behind a load on AsyncTask's serial executor.
     */
    @TargetApi(11)
    private void searchContacts(String keyword) {
        AppLogger.warn(TAG, "searchContactAsynctask ");
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        if (allContacts == null) {
            return;
        }
        searchTask = new SearchContactTask();
        // The task keeps this reference, so a later load that replaces allContacts does not change
        // the list being searched.
        searchTask.setSearchSource(allContacts);
        if (DeviceUtils.isHoneycombOrLater())
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
        else searchTask.execute(keyword);
    }

    /**
     * Reuses the existing adapter when there is one: it swaps in the items, reapplies the section
     * indexes and notifies the adapter before the list view refreshes.
     */
    private void updateAdapter(ArrayList<Object> list) {
        if (list == null || list.isEmpty()) {//neu list is empty
            noteText.setVisibility(View.VISIBLE);
        } else {
            noteText.setVisibility(View.GONE);
        }
        if (adapter == null) {
            setContactAdapter(list);
        } else {
            adapter.setItems(list);
            adapter.setSectionIndexes(contactBusiness.getSectionIndexes());
            adapter.notifyDataSetChanged();
            listView.updateAdapter(adapter);
        }
    }

    /**
     * If the write-contacts permission has been declined, it only requests that permission with
     * request code 7, and the user must ask for the delete again. Otherwise a confirm dialog
     * carries the contact id and code 129, which onItemClick2 handles by starting
     * DeleteContactTask.
     */
    private void confirmDeleteContact(String number) {
        if (PermissionHelper.declinedPermission(activity, Manifest.permission.WRITE_CONTACTS)) {
            PermissionHelper.requestPermission(activity, Manifest.permission.WRITE_CONTACTS,
                    7);
        } else {
            String ok = resources.getString(R.string.ok);
            String cancel = resources.getString(R.string.cancel);
            String title = resources.getString(R.string.title_delete_contact);
            String messageDelete = resources.getString(R.string.msg_delete_contact);
            DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), title, messageDelete, ok, cancel, callback, number, 129);
        }
    }

    /**
     * With an open search bar and non-blank text, the passed list is ignored and a search over
     * allContacts runs instead.
     */
    private void refreshList(ArrayList<Object> contactsList) {
        String keyword = searchView.getText().toString();
        if (searchLayout.getVisibility() == View.VISIBLE
                && !TextUtils.isEmpty(keyword.trim())) {
            searchContacts(keyword.trim());
            return;
        }
        if (adapter == null) {
            setContactAdapter(contactsList);
        } else {
            updateAdapter(contactsList);
        }
    }

    /**
     * Every view used here is assigned in initViews, so this must run after it, as onCreateView
     * does.
     */
    private void setListeners() {
        setListViewListeners();
        setBackButtonListener();
        setSearchButtonListener();
        setMoreButtonListener();
        setSearchBackListener();
        setSearchListeners();
        setHeaderListeners();
    }

    private void setSearchBackListener() {
        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closes the keyboard before leaving search mode; passing true makes the text
                // clear refill the list with all contacts.
                ViewHelper.hideSoftKeyboard2((EditText) searchView, activity);
                setSearchMode(false, true);
            }
        });
    }

    private void setSearchListeners() {
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text puts the list into search entry and hides the header rows; empty
                // text restores both.
                String keyword = s.toString();
                if (!TextUtils.isEmpty(keyword)) {
                    ViewHelper.setClearIconVisible(activity, searchView, false);
                    listView.setSearchEntry(true);
                    setHeaderVisible(false);
                } else {
                    ViewHelper.setClearIconVisible(activity, searchView, true);
                    listView.setSearchEntry(false);
                    setHeaderVisible(true);
                }
                // When true, every change to the text, including a clear, starts a new search that
                // cancels the previous one.
                if (autoSearch)
                    searchContacts(keyword);
            }
        });
        searchView.setDrawableClickListener(new ReengSearchView.DrawableClickListener() {

            @Override
            public void onDrawableClick(int index) {
            }

            @Override
            public void onDrawableClick(ReengSearchView.DrawableClickListener.DrawablePosition target) {
                switch (target) {
                    // Only the right-hand drawable acts: clearing the text goes through the
                    // TextWatcher above, which restores the header and runs the search.
                    case RIGHT:
                        searchView.setText("");
                        ViewHelper.setClearIconVisible(activity, searchView,
                                true);
                        break;
                    default:
                        break;
                }
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action hides the keyboard; returning false keeps the default
                // editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewHelper.hideSoftKeyboard2((EditText) searchView, activity);
                }
                return false;
            }
        });
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the normal touch handling still place the cursor and focus.
                ViewHelper.showKeyboard(activity, searchView);
                return false;
            }
        });
    }

    private void setHeaderListeners() {
        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The group row calls openRegisterVip, while the register-VIP row below opens the
                // confirm dialog instead.
                listener.openRegisterVip();
            }
        });
        strangerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.openNewSocials();
            }
        });
        officerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The thread is found or created from three string resources, then passed on as
                // the selected thread.
                ChatThread thread = app.getMessageManager().findOrCreateOfficialThread(resources.getString(R.string.officalId), resources.getString(R.string.officalName), resources.getString(R.string.officalAvatar));
                listener.onOfficalSelected(thread);
            }
        });

        registerVipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRegisterVipDialog();
            }
        });
    }

    /**
     * Built in onAttach so the more button's popup has its items from the first click. The codes
     * 107 and 184 are handled in onItemClick2.
     */
    private void initAddMenu() {
        addMenuItems = new ArrayList<>();
        MenuItem addNewMenuItem = new MenuItem(activity, resources.getString(R.string.add_new_contact), -1, null, 107);
        addMenuItems.add(addNewMenuItem);
        MenuItem inviteMenuItem = new MenuItem(activity, resources.getString(R.string.title_invite_friend), -1, null, 184);
        addMenuItems.add(inviteMenuItem);
    }

    private void setBackButtonListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                activity.onBackPressed();
            }
        });
    }

    private void setSearchButtonListener() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchMode(true, true);
                searchView.requestFocus();
                searchView.setSelection(0);
                ViewHelper.showKeyboard(activity, searchView);
            }
        });
    }

    private void setMoreButtonListener() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.getInstance(activity).showPopupMenu(
                        rootView, callback, addMenuItems);
            }
        });
    }

    /**
     * Cancels any running load and starts a new one, on the thread pool on Honeycomb and later.
     */
    @TargetApi(11)
    private void loadContacts() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadContactsTask();
        if (DeviceUtils.isHoneycombOrLater())
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else loadTask.execute();
    }

    private void setListViewListeners() {
        listView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides the keyboard; returning false keeps scrolling and
                // clicks working.
                ViewHelper.hideKeyboard(activity);
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg3) {
                // The adapter view resolves the position, so non-contact items are ignored.
                Object o = arg0.getItemAtPosition(position);
                if (o instanceof ContactModel) {
                    ContactModel contact = (ContactModel) o;
                    if (contact == null || contact.getContactId() == null)
                        return;
                    // neu khong phai la so minh
                    ReengAccount currentAccount = app.getAccountManager().getCurrentUser();
                    // Tapping your own number shows a toast instead of opening a chat.
                    if (ownNumber != null && ownNumber
                            .equals(contact.getNumber())) {
                        activity.showToastWithDuration(resources.getString(R.string.msg_not_send_me), 0);
                    } else if (contact.isReengUser() || (currentAccount.isAccountValid() && contact.canChat())) {
                        setSearchMode(false, false);
                        ChatThread thread = app.getMessageManager().getOrCreateThreadByNumber(contact.getNumber());
                        listener.onOfficalSelected(thread);
                    } else {
                        // Contacts that cannot be chatted with get an invite suggestion instead.
                        InviteHelper.getInstance().recommendFriend(app, activity, getFragmentManager(), contact.getName(), contact.getNumber(), false);
                    }
                }
            }

        });
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView
                .setOnScrollListener(app.newPauseOnScrollListener((AbsListView.OnScrollListener) null));
    }

    /**
     * dialogs
     */
    private void showRegisterVipDialog() {
        // Passes this rather than callback, so the confirmation reaches case 219 even while
        // callback is null.
        String ok = resources.getString(R.string.register);
        String cancel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.register_vip);
        String messageDelete = resources.getString(R.string.text_confirm_register_vip);
        DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), title, messageDelete, ok, cancel, this, null, 219);
    }
    /**
     * override
     */

    @Override
    public void onFollow() {
        // May be called from a non-UI thread, so the row's visibility is changed on the UI thread,
        // using the same check as onResume.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (app.getBannerManager().isSocialsEnabled()) {
                    newSocialsLayout.setVisibility(View.VISIBLE);
                } else {
                    newSocialsLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCount2(int count) {

    }

    @TargetApi(11)
    @Override
    public void onItemClick2(View v, Object o, int type) {
        ContactModel contact;
        switch (type) {
            case 123:
                listener.openInviteFriend();
                break;
            case 106:
                contact = (ContactModel) o;
                // Leaves search mode without re-filtering and hides the keyboard before handing
                // off the selection.
                setSearchMode(false, false);
                ViewHelper.hideSoftKeyboard2((EditText) searchView, activity);
                if (ownNumber != null
                        && ownNumber.equals(contact.getNumber())) {
                    listener.onInviteClicked2();
                } else {
                    listener.onContactSelected(contact);
                }
                break;
            case 101: // edit contact
                contact = (ContactModel) o;
                setSearchMode(false, false);
                // Passes the contact id, not the number, to onInviteSms.
                listener.onInviteSms(contact.getContactId());
                break;
            case 125:
                // Codes 125 and 126 set or clear the starred flag for the same contact id.
                contactBusiness.setStarred(((ContactModel) o).getContactId(), true);
                break;
            case 129: // delete confirmed
                // Runs on the thread pool on Honeycomb and later; the String is the contact id
                // passed with the confirm dialog from confirmDeleteContact.
                DeleteContactTask deleteContactTask = new DeleteContactTask();
                if (DeviceUtils.isHoneycombOrLater())
                    deleteContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) o);
                else deleteContactTask.execute((String) o);
                break;
            case 100: // delete contact
                contact = (ContactModel) o;
                // Goes through the permission check and a confirm dialog; the delete itself
                // happens only when code 129 comes back.
                confirmDeleteContact(contact.getContactId());
                break;
            case 134:
                activity.showToastWithDuration(resources.getString(R.string.msg_notsupport_feature), 0);
                break;
            case 107: // add contact
                listener.addNewContact();
                break;
            case 126:
                contactBusiness.setStarred(((ContactModel) o).getContactId(), false);
                break;
            case 1013:
                contact = (ContactModel) o;
                listener.onSendMessage(contact.getNumber());
                break;
            case 219: // register vip confirmed
                // Runs only after the VIP confirm dialog from showRegisterVipDialog is accepted.
                inviteContacts("APPMC");
                break;
            case 184:
                // The empty number comes from the invite entry added in initAddMenu.
                listener.onSendMessage("");
                break;
            default:
                break;
        }
    }

    @Override
    public void onPresenceChanged(ContactModel entry) {
        AppLogger.warn(TAG, "presence change: ");
        // Only redraws the current rows; the list data is not reloaded.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onEmpty() {

    }

    /**
     * Returns true when it closed an open search bar, and false when no search bar was showing.
     */
    public boolean hideSearchIfShown() {
        if (searchLayout.getVisibility() == View.VISIBLE) {
            ViewHelper.hideSoftKeyboard2((EditText) searchView, activity);
            setSearchMode(false, true);
            return true;
        } else return false;
    }

    @Override
    public void onReady() {
        AppLogger.warn(TAG, "onContactChange");
        // Posted through the handler so the reload starts on the UI thread, where the AsyncTask
        // must be created.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Order matters: activity, app and resources must be set before initAddMenu, which reads
        // them; ownNumber is also fixed here for the fragment's lifetime.
        this.activity = (ContactListActivity) activity;
        app = (ApplicationController) this.activity.getApplication();
        try {
            listener = (ContactListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        resources = this.activity.getResources();
        contactBusiness = app.getContactManager();
        userBusiness = app.getMediaManager();
        accountInfo = app.getAccountManager();
        ownNumber = accountInfo.getUserNumber();
        initAddMenu();
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Closes any shown dialog when the configuration changes.
        DialogHelper.getInstance(app).dismissDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info(TAG, "ContactListFragment onCreate ...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLogger.warn(TAG, "onCreateView");
        // Views are inflated and listeners attached each time the view is recreated; the data load
        // itself starts in onResume.
        rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);
        initViews(rootView, inflater);
        setListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        AppLogger.warn(TAG, "onDestroyView");
        listView.release();
        // Clearing the adapter makes the next load after a new view build a fresh adapter and show
        // the progress bar.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, listener is null until the fragment is attached again.
        listener = null;
    }

    @Override
    public void onPause() {
        AppLogger.warn(TAG, "OnPause");
        // Undoes every registration made in onResume and addNewContact and cancels pending tasks,
        // so no load or search result arrives while the fragment is paused.
        callback = null;
        ListenerManager.getInstance().removeContactListener(this);
        ListenerManager.getInstance().removeDataLoadListener(this);
        ListenerManager.getInstance().removeActionListener(this);

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        ListenerManager.getInstance().removeListDataListener(this);
        // A null handler makes addNewContact return early until onResume creates a new one.
        handler = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLogger.warn(TAG, "OnResume");
        // The data-load and action listeners are registered on every resume; the contact listener
        // and callback only once data is ready.
        ListenerManager.getInstance().addDataLoadListener(this);
        ListenerManager.getInstance().addActionListener(this);
        handler = new Handler();
        // If data is not ready yet, only the progress bar is shown; the load starts later from
        // addNewContact.
        if (app.isDataReady()) {
            ListenerManager.getInstance().addContactListener(this);
            callback = this;
            loadContacts();
        } else {// wait
            loadingProgress.setVisibility(View.VISIBLE);
            loadingProgress.setEnabled(true);
        }
        if (app.getBannerManager().isSocialsEnabled()) {
            newSocialsLayout.setVisibility(View.VISIBLE);
        } else {
            newSocialsLayout.setVisibility(View.GONE);
        }
        ListenerManager.getInstance().addListDataListener(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Closes any dialog from this fragment so it does not outlive the screen.
        DialogHelper.getInstance(activity).dismissDialog();
        super.onStop();
    }

    @Override
    public void addNewContact() {
        AppLogger.warn(TAG, "load data complate");
        if (handler == null) {
            return;
        }
        ListenerManager.getInstance().addContactListener(this);
        callback = this;
        handler.post(new Runnable() {

            @Override
            public void run() {
                loadContacts();
            }
        });
    }
}
