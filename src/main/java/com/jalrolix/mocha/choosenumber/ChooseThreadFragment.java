/*
 * Shows a searchable, section-indexed contact list and reports the picked contact to the hosting
 * activity through ThreadSelectListener, with the outcome chosen by the action type passed in the
 * arguments. onCreateView builds the views and reads the arguments. onResume registers with
 * ListenerManager, and once application data is ready a LoadContactsTask fetches the list off the
 * main thread and hands it to updateAdapter. Each edit of the search box starts a
 * FilterContactsTask that narrows the loaded list by whitespace-separated keywords and feeds its
 * result back through updateAdapter and showSearchResult. onPause unregisters the listeners, drops
 * the handler and cancels both tasks.
 */
package com.jalrolix.mocha.choosenumber;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.adapter.ContactsAdapter;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.SectionIndex;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.InviteHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.IndexableListView;
import com.jalrolix.mocha.ui.ReengSearchView;

import java.util.ArrayList;

/**
 * As ClickCallback it receives the confirm-dialog result started by shareContact. As
 * ContactListener and PauseListener it gets data-ready and contact-change events from
 * ListenerManager while resumed.
 */
public class ChooseThreadFragment extends Fragment implements ClickHandler.ClickCallback, ContactListener, PauseListener {

    private final String tag = ChooseThreadFragment.class.getSimpleName();
    private ThreadSelectListener callback;

    private BaseSlidingFragmentActivity activity;
    private ApplicationController application;
    private AccountManager accountBusiness;
    private ContactManager contactBusiness;
    private MessageManager threadBusiness;
    private Resources resources;
    private View rootView;
    private LayoutInflater inflater;
    private int actionType;
    private int threadType;
    /**
     * Set directly by the three-argument factory and read again from the arguments in initData,
     * with the current value as the default; shareContact uses it to name the target thread.
     */
    private int threadId;
    private String myNumber;
    private Handler handler;
    /**
     * Holds this fragment only between onResume and onStop; it is the callback handed to the share
     * dialog, so a dialog confirmed after onStop reports to null.
     */
    private ClickHandler.ClickCallback selfListener;
    private View inviteLayout;
    private IndexableListView listView;
    private ProgressBar progressBar;
    private Button inviteButton;
    /**
     * At most one load task is kept; loadContacts and onPause cancel the previous one before
     * dropping it.
     */
    private ChooseThreadFragment.LoadContactsTask loadTask;
    private ChooseThreadFragment.FilterContactsTask filterTask;
    /**
     * Full, unfiltered result of the last load; every search filters this list, not the adapter's
     * current contents.
     */
    private ArrayList<ContactModel> contacts;
    private ContactsAdapter adapter;
    /**
     * Section indexes for the fast-scroll index, computed by LoadContactsTask and pushed to the
     * adapter together with the list.
     */
    private ArrayList<SectionIndex> threadList;
    private View toolbarView;
    private View headerView;
    private ImageView moreButton;
    private CircleImageView avatarImage;
    private FrameLayout avatarFrame;
    private TextView avatarText;
    private EllipsisTextView contentText;
    private ImageView arrowIcon;
    private ArrayList<MenuItem> presentItems;
    private ReengSearchView searchView;
    private LinearLayout backButton;
    private TextView emptyText;

    /**
     * Leaves thread_id out of the arguments, so threadId stays at its default of 0.
     */
    public static ChooseThreadFragment newInstance(int actionType, int threadType) {
        ChooseThreadFragment fragment = new ChooseThreadFragment();
        Bundle args = new Bundle();
        args.putInt("action_type", actionType);
        args.putInt("thread_type", threadType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores threadId both in the field and in the arguments, so it survives re-creation from the
     * arguments.
     */
    public static ChooseThreadFragment newInstance(int actionType, int threadType, int threadId) {
        ChooseThreadFragment fragment = new ChooseThreadFragment();
        Bundle args = new Bundle();
        args.putInt("action_type", actionType);
        args.putInt("thread_type", threadType);
        args.putInt("thread_id", threadId);
        fragment.threadId = threadId;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks up the thread by id and fills msg_share_contact with the contact name followed by that
     * thread's display name.
     */
    private String buildShareMessage(String name, int threadId) {
        AppLogger.info(tag, "contactName " + name + " ; threadId " + threadId);
        ChatThread thread = threadBusiness.findThreadById(threadId);
        String msg = String.format(resources.getString(R.string.msg_share_contact), name,
                application.getMessageManager().getThreadDisplayName(thread));
        return msg;
    }

    /**
     * The back, more and search controls are looked up on the activity toolbar only after the
     * search-box layout has been set into it. The list, empty text and progress bar come from
     * rootView, and the invite button from the separately inflated inviteLayout.
     */
    private void initViews(View rootView){
        inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        toolbarView = activity.getToolbar();
        View actionBarView = inflater.inflate(R.layout.ab_search_box, null);
        activity.setCustomViewToolBar(actionBarView);

        inviteLayout = inflater.inflate(R.layout.button_layout, null);

        backButton = (LinearLayout) toolbarView.findViewById(R.id.ab_back_ll);
        moreButton = (ImageView) toolbarView.findViewById(R.id.ab_more_btn);
        searchView = (ReengSearchView) toolbarView.findViewById(R.id.ab_search_view);
        listView =  rootView.findViewById(R.id.fragment_choose_number_listview);
        emptyText =  rootView.findViewById(R.id.fragment_choose_number_note_text);
        progressBar = rootView.findViewById(R.id.fragment_choose_number_loading_progressbar);
        inviteButton = inviteLayout.findViewById(R.id.button_invite);

        headerView = inflater.inflate(R.layout.header_chat_more, null, true);
        avatarFrame = headerView.findViewById(R.id.chat_more_avatar_frame);
        avatarImage = headerView.findViewById(R.id.chat_more_avatar_img);
        avatarText = headerView.findViewById(R.id.chat_more_avatar_text);
        contentText = headerView.findViewById(R.id.chat_more_number_content);
        arrowIcon = headerView.findViewById(R.id.chat_more_number_arrow_icon);
        // ListView only accepts header views before an adapter is set on older platform versions,
        // so the header is added here ahead of any updateAdapter call. It takes list position 0,
        // which is why the adapter gets a position offset of 1.
        listView.addHeaderView(headerView);


        listView.setFastScrollEnabled(true);
        setHeaderVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        progressBar.setEnabled(false);
        progressBar.setVisibility(View.GONE);
        ViewHelper.setupHideKeyboardOnTouch(rootView, activity);
        // Focus is requested 150 ms later through the search view's own message queue, not right
        // away.
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.requestFocus();
            }
        }, 150);
    }

    /**
     * Cancelling the previous task stops its onPostExecute from running, so only the latest
     * query's result reaches the list. When nothing is loaded yet it returns quietly;
     * LoadContactsTask.onPostExecute reruns the search with the current text once contacts arrive.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void searchContacts(String query) {
        if (filterTask != null) {
            filterTask.cancel(true);
            filterTask = null;
        }
        if (contacts == null) {
            return;
        }
        filterTask = new ChooseThreadFragment.FilterContactsTask();
        filterTask.setContacts(contacts);
        if (DeviceUtils.supportsParallelExecution()) {
            filterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
        } else {
            filterTask.execute(query);
        }
    }

    /**
     * Only action type 20 uses the header. With no matches, a query that ClipboardHelper
     * classifies as type 0 and PhoneNumberHelper accepts as valid shows the header offering that
     * raw number, for example "0912345678", and hides the empty text; any other query leaves only
     * the empty text. With matches the header is hidden and emptyText keeps the state
     * updateAdapter gave it.
     */
    private void showSearchResult(String query, ArrayList<ContactModel> resultList) {
        if (actionType != 20) return;

        int queryType = ClipboardHelper.checkNumberType(query);
        if (resultList == null || resultList.isEmpty()) {
            if (queryType == 0 && PhoneNumberHelper.getInstance().isValidNumber(query)) {
                contentText.setText(String.format(resources.getString(R.string.chat_more), query));
                setHeaderVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);

            } else {
                setHeaderVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            setHeaderVisibility(View.GONE);
        }
    }

    /**
     * The first call creates the adapter with constructor argument 4 and offset 1 for the header.
     * Later calls replace data and sections only when isChanged; every caller in this class passes
     * true. The adapter is set again if the list has lost it, and updateSections refreshes the
     * fast-scroll index after the data changes.
     */
    private void updateAdapter(ArrayList<ContactModel> favoriteList, boolean isChanged) {
        if (favoriteList == null || favoriteList.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);

        } else {
            emptyText.setVisibility(View.GONE);
        }
        if (adapter == null) {
            adapter = new ContactsAdapter(application, favoriteList, null, 4);
            adapter.setPositionOffset(1);
            adapter.setSectionIndexes(threadList);
            listView.setAdapter(adapter);
        } else {
            if (isChanged) {
                adapter.updateContacts(favoriteList);
                adapter.setSectionIndexes(threadList);
            }
            adapter.notifyDataSetChanged();
            if (listView.getAdapter() == null) {
                listView.setAdapter(adapter);
            }
            if (isChanged) {
                listView.updateSections(adapter);
            }
        }
    }

    /**
     * An empty normalized query returns the same list instance, so the full list is shown.
     * Otherwise each whitespace-separated keyword filters the survivors of the previous keyword,
     * so every keyword must match. For example, "an 091" keeps only contacts matching "an" that
     * also match "091", each match being against the search name, the raw phone or the national
     * form.
     */
    private ArrayList<ContactModel> filterByKeyword(String needle, ArrayList<ContactModel> collator) {
        String needleLower = ClipboardHelper.getInstance().normalize(needle.trim());
        if (needleLower == null || needleLower.length() <= 0) {
            return collator;
        }
        String[] keywords = needleLower.split("\\s+");
        // A copy is made so narrowing never touches the caller's list.
        ArrayList<ContactModel> list = new ArrayList<>(collator);

        ArrayList<ContactModel> tmpList = null;
        for (String key : keywords) {
            if (key.trim().length() <= 0) continue;
            tmpList = new ArrayList<>();
            for (ContactModel contact : list) {
                // Entries without a contact id never match, the same entries the click handler
                // ignores.
                if (contact.getContactId() == null) continue;
                String normalizedName = contact.getSearchName();
                String phoneNumber = contact.getPhoneNumber();
                String forceNationalNumber;
                // A number with a leading 0 is also compared with the 0 replaced by +84, for
                // example "0912" as "+84912", so "+849" finds it; any other number is compared
                // with its normalized phone instead.
                if (phoneNumber.startsWith("0")) {
                    forceNationalNumber = "+84" + phoneNumber.substring(1, phoneNumber.length());
                } else {
                    forceNationalNumber = contact.getNormalizedPhone();
                }
                /*không dấu*/
                if (normalizedName.contains(key) ||
                        phoneNumber.contains(key) ||
                        (forceNationalNumber != null && forceNationalNumber.contains(key))
                ) {
                    tmpList.add(contact);
                }
            }
            // The next keyword searches only what this keyword kept.
            list = tmpList;
        }

        return list;
    }

    /**
     * Applies one visibility to the header and its avatar frame, number text and arrow together.
     */
    private void setHeaderVisibility(int visibility) {
        headerView.setVisibility(visibility);
        avatarFrame.setVisibility(visibility);
        contentText.setVisibility(visibility);
        arrowIcon.setVisibility(visibility);
    }

    private void prepareUi() {
    }

    /**
     * Needs initViews to have run, because it touches listView, inviteLayout and emptyText. The
     * invite footer is used only for action type 20 and is added only when the list has no footer
     * yet, so repeated calls add just one. The empty text set here is replaced by updateEmptyView
     * after each load.
     */
    private void initData() {
        application = (ApplicationController) activity.getApplicationContext();
        accountBusiness = application.getAccountManager();
        contactBusiness = application.getContactManager();
        threadBusiness = application.getMessageManager();
        myNumber = accountBusiness.getUserNumber();
        if (getArguments() != null) {
            actionType = getArguments().getInt("action_type");
            threadType = getArguments().getInt("thread_type");
            threadId = getArguments().getInt("thread_id", threadId);
        }
        if (actionType == 20) {
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(inviteLayout);
            }
            emptyText.setText(resources.getString(R.string.list_choose_empty));
        } else {
            emptyText.setText(resources.getString(R.string.not_find));
        }
        moreButton.setVisibility(View.GONE);
    }

    private void setupListeners() {
        setSearchListeners();
        setListItemListener();
        setBackListener();
        setInviteListener();
    }

    private void setInviteListener() {
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onInviteClicked();
                }
            }
        });
    }

    private void setBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Builds a single menu entry with id 124, the id that onItemClick2 routes to the invite
     * callback.
     */
    private void initPresentItems() {
        presentItems = new ArrayList<>();
        MenuItem dialPad = new MenuItem(activity, resources.getString(R.string.present), -1, null, 124);
        presentItems.add(dialPad);
    }

    private void setListItemListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The header and footer were added without data, so their positions return null
                // here and the click is ignored.
                ContactModel contact = (ContactModel) (adapterView.getItemAtPosition(position));
                if (contact == null || contact.getContactId() == null) {
                    return;
                }
                // For type 20, picking your own number shows a toast. A contact who is not an app
                // user is offered an invite when the current account is invalid or the contact is
                // outside the network. Everyone else is passed to onNumberSelected. Type 23 opens
                // the share confirmation, type 24 reports the contact as added, and other types do
                // nothing.
                if (actionType == 20) {
                    String phoneNumber = contact.getPhoneNumber();
                    ReengAccount mReengAccount = application.getAccountManager().getCurrentUser();
                    if (phoneNumber.equals(myNumber)) {
                        activity.showToastWithDuration(resources.getString(R.string.msg_not_send_me), Toast.LENGTH_SHORT);
                    } else if (!contact.isReengUser() && (!mReengAccount.isAccountValid() || !contact.isInNetwork())) {
                        InviteHelper.getInstance().recommendFriend(application, activity, getFragmentManager(), contact.getName(),contact.getPhoneNumber(),false);
                    } else {
                        callback.onNumberSelected(contact.getPhoneNumber());
                    }
                } else if (actionType == 23) {
                    shareContact(contact);
                } else if (actionType == 24) {
                    if (callback != null) {
                        callback.onContactAdded(contact);
                    }
                }
            }
        });
        // Uses the application's pause-on-scroll listener with no wrapped listener; the cast picks
        // the overload that takes an OnScrollListener.
        listView.setOnScrollListener(application.newPauseOnScrollListener((AbsListView.OnScrollListener) null));
    }

    /**
     * Each call restarts loading from scratch, dropping any load still in flight.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadContacts() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new ChooseThreadFragment.LoadContactsTask();
        if (DeviceUtils.supportsParallelExecution()) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }
    }

    private void setSearchListeners() {
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter reruns on every change, including to empty text, which brings back
                // the full list.
                String text = s.toString();
                if (!TextUtils.isEmpty(text)) {
                    ViewHelper.setClearIconVisible(activity, searchView, false);
                    listView.setSearchEntry(true);
                } else {
                    ViewHelper.setClearIconVisible(activity, searchView, true);
                    listView.setSearchEntry(false);
                }
                searchContacts(text);
            }
        });
        searchView.setDrawableClickListener(new ReengSearchView.DrawableClickListener() {
            @Override
            public void onDrawableClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        // Clearing the text goes through afterTextChanged, so the list resets as
                        // well.
                        searchView.setText("");
                        ViewHelper.setClearIconVisible(activity, searchView, true);
                        break;
                }
            }

            @Override
            public void onDrawableClick(int id) {

            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewHelper.hideSoftKeyboard((EditText) searchView, (Context) activity);
                }
                // Returning false lets the default editor action handling run after the keyboard
                // is hidden.
                return false;
            }
        });
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewHelper.showKeyboard(activity, searchView);
                // Returning false lets the touch still reach the text field for cursor placement.
                return false;
            }
        });
    }

    @Override
    public void onCount2(int count) {

    }

    @Override
    public void onItemClick2(View view, Object entry, int menuId) {
        // Id 129 is the one shareContact passes to the confirm dialog, with the chosen contact as
        // entry. Id 124 is the invite entry from initPresentItems.
        switch (menuId) {
            case 129:
                ContactModel entry2 = (ContactModel) entry;
                callback.onContactSelected(entry2);
                break;
            case 124:
                if (callback != null) {
                    callback.onInviteClicked();
                }
            default:
                break;
        }
    }

    /**
     * Called after each load. With no source contacts it shows the message for an empty list and
     * hides the invite footer. Otherwise the empty text becomes not_find, which appears only when
     * a search matches nothing.
     */
    private void updateEmptyView() {
        if (contacts == null || contacts.isEmpty()) {
            if (actionType == 20) {
                emptyText.setText(resources.getString(R.string.list_choose_empty));
            } else {
                emptyText.setText(resources.getString(R.string.list_empty));
            }
            inviteLayout.setVisibility(View.GONE);
        } else {
            inviteLayout.setVisibility(View.VISIBLE);
            emptyText.setText(resources.getString(R.string.not_find));
        }
        inviteButton.setVisibility(contacts == null || contacts.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPresenceChanged(final ContactModel contact) {
        // The handler is created on the main thread in onResume, so the adapter refresh runs on
        // the UI thread whatever thread reports the change.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onReady() {
        // Fired when application data becomes ready after onResume found it not ready; the load is
        // posted to the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        });
    }

    /**
     * Reads contact data in doInBackground, then swaps the fragment's list and refreshes the UI in
     * onPostExecute.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<ContactModel>> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setEnabled(true);
            super.onPreExecute();
        }

        /**
         * Returns an empty list if the manager has no contacts or no phone numbers. Types 20, 23
         * and 26 use the manager's display list with its stored section indexes. Type 24 uses the
         * unfavorited list with indexes built from it, and any other type gets an empty list.
         */
        protected ArrayList<ContactModel> loadInBackground(Void... params) {
            if (contactBusiness.getContactList().isEmpty() || contactBusiness.getPhoneNumbers().isEmpty()) {
                return new ArrayList<>();
            }
            if (actionType == 20 || actionType == 23 || actionType == 26) {
                threadList = contactBusiness.getSectionIndexes();
                return contactBusiness.getDisplayList();
            } else if (actionType == 24){
                threadList = contactBusiness.buildSectionIndexes(contactBusiness.buildUnfavoritedList());
                return contactBusiness.buildUnfavoritedList();
            }
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(ArrayList<ContactModel> favoriteList) {
            AppLogger.warn(tag, favoriteList.size() + ";;;;");
            progressBar.setVisibility(View.GONE);
            progressBar.setEnabled(false);
            contacts = favoriteList;
            updateEmptyView();

            // A non-empty query is applied to the fresh list instead of showing it whole, so a
            // reload keeps the user's current search.
            String query = searchView.getText().toString().trim();
            if (!TextUtils.isEmpty(query)) {
                AppLogger.warn(tag, favoriteList.size() + ";;;;123123");
                searchContacts(query);
            } else {
                AppLogger.warn(tag, favoriteList.size() + ";;;;sdfdf");
                updateAdapter(contacts, true);
            }
            super.onPostExecute(favoriteList);
        }

        @Override
        protected ArrayList<ContactModel> doInBackground(Void... params) {
            return loadInBackground(params);
        }
    }

    /**
     * Filters the contact list it was given for a single query off the main thread.
     */
    private class FilterContactsTask extends AsyncTask<String, Void, ArrayList<ContactModel>> {

        /**
         * The list reference is set by setContacts before execution and only read during
         * filtering.
         */
        private ArrayList<ContactModel> contacts;
        private String query;

        protected ArrayList<ContactModel> filterInBackground(String... params) {
            query = params[0];
            return filterByKeyword(query, contacts);
        }

        public void setContacts(ArrayList<ContactModel> contacts) {
            this.contacts = contacts;
        }

        /**
         * updateAdapter sets the empty text from the result first; showSearchResult then may
         * override it for type 20, for example hiding it when the raw-number header is shown.
         */
        protected void onFilterResult(ArrayList<ContactModel> resultList) {
            updateAdapter(resultList, true);
            showSearchResult(query, resultList);
            super.onPostExecute(resultList);
        }

        @Override
        protected ArrayList<ContactModel> doInBackground(String... params) {
            return filterInBackground(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ContactModel> o) {
            onFilterResult(o);
        }
    }

    /**
     * Shows an OK/Cancel dialog with the share message. Confirming returns to onItemClick2 with
     * menu id 129 and this contact, which then reaches onContactSelected.
     */
    private void shareContact(ContactModel contact) {
        String textShare = buildShareMessage(contact.getName(), threadId);
        String OK = resources.getString(R.string.ok);
        String Cancel = resources.getString(R.string.cancel);
        String msgTitle = resources.getString(R.string.title_share_contact);
        DialogHelper.getDialogManager((Context) activity).showDialogConfirm(getFragmentManager(), msgTitle, textShare, OK, Cancel, selfListener, contact, 129);
    }

    /**
     * Runs after onCreateView, so saved action and thread types override the values initData read
     * from the arguments.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            actionType = savedInstanceState.getInt("action_type");
            threadType = savedInstanceState.getInt("thread_type");
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The host must be a BaseSlidingFragmentActivity that also implements ThreadSelectListener, or
     * attaching throws ClassCastException. Resources are fetched here before initPresentItems
     * needs them.
     */
    @Override
    public void onAttach(Activity activity) {
        AppLogger.warn(tag, "onAttach :");
        this.activity = (BaseSlidingFragmentActivity) activity;
        this.resources = this.activity.getResources();
        try {
            callback = (ChooseThreadFragment.ThreadSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        initPresentItems();
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Open dialogs are dismissed whenever the configuration changes.
        DialogHelper.getDialogManager(application).dismissAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choose_number, container, false);
        initViews(rootView);
        initData();
        prepareUi();
        setupListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        listView.release();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the callback is null; the invite and add paths check for null before
        // calling it.
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        ListenerManager.getInstance().removeDataLoadListener(this);
        ListenerManager.getInstance().removeContactListener(this);
        // A null handler marks the fragment as paused; addNewContact then ignores events.
        handler = null;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (filterTask != null) {
            filterTask.cancel(true);
            filterTask = null;
        }
    }

    @Override
    public void onResume() {
        AppLogger.warn(tag, "onResume");
        // A fresh main-thread handler is created for each resume. If data is not ready, the
        // progress bar stays up until onReady starts the load.
        handler = new Handler();
        selfListener = this;
        ListenerManager.getInstance().addDataLoadListener(this);
        if (application.isDataReady()) {
            ListenerManager.getInstance().addContactListener(this);
            loadContacts();
            AppLogger.warn(tag, "isDataReady");
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setEnabled(true);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("action_type", actionType);
        outState.putInt("thread_type", threadType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Dialogs are closed and selfListener is cleared, so a share confirmation cannot outlive
        // the visible fragment.
        DialogHelper.getDialogManager((Context) activity).dismissAll();
        selfListener = null;
        super.onStop();
    }

    @Override
    public void addNewContact() {
        // Ignored while paused; otherwise it re-registers for contact events and reloads the list
        // on the main thread.
        if (handler == null) return;
        ListenerManager.getInstance().addContactListener(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        });
    }

    /**
     * Receives the fragment's results: a contact confirmed for sharing, a contact added for type
     * 24, a number picked for type 20, and invite taps.
     */
    public interface ThreadSelectListener {

        void onContactSelected(ContactModel entry2);

        void onContactAdded(ContactModel contact);

        void onNumberSelected(String number);

        void onInviteClicked();

    }

}
