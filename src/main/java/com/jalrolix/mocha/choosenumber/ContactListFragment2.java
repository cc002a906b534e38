/*
 * Shows a list of chat threads in a fragment, filled from the message manager's pinned threads,
 * sorted by timestamp and filtered live from a search field in the host's toolbar. onStart creates
 * the handler and registers for data-load completion. onResume, or addNewContact once data is
 * ready, registers thread and contact listeners and starts LoadContactsTask, which writes the
 * shared contacts field off the main thread. Its completion either reruns the current search
 * through SearchContactsTask or pushes the list into the adapter. onPause unregisters everything
 * and cancels both tasks, and onStop drops the handler. A tapped thread goes to the host activity
 * through OnContactSelectedListener.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.activity.ContactListActivity;
import com.jalrolix.mocha.adapter.ItemListAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.SortComparators;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.MediaItemListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.ReengSearchView;

import java.util.ArrayList;
import java.util.Collections;

public class ContactListFragment2 extends Fragment implements ClickHandler.ClickCallback, MediaItemListener,
        ContactListener, PauseListener {
    /**
     * Log tag passed to every AppLogger call in this class.
     */
    private static final String TAG = "f";
    private ApplicationController applicationController;
    private ContactListActivity activity;
    private Resources resources;
    /**
     * Set in onCreateView from the arguments or the saved state; 1 loads pinned threads and picks
     * the group-list title, and 2 only changes the title.
     */
    private int displayType;

    private View rootView;
    private View detailLayout;
    private View searchLayout;
    private View toolbarView;
    private ProgressBar loadingProgressBar;
    private TextView noteText;
    private ListView listView;
    private EllipsisTextView titleText;
    private ImageView moreButton;
    private ImageView searchButton;
    private ImageView backButton;
    private ImageView searchBackButton;

    private ReengSearchView searchView;
    /**
     * Read by the search TextWatcher: while false, text changes (including the clearing done in
     * setSearchMode) start no search.
     */
    private boolean searchEnabled = true;
    private ItemListAdapter adapter;
    private Handler handler;
    private MessageManager contactBusiness2;
    /**
     * Written by LoadContactsTask.doInBackground on a worker thread and read on the main thread by
     * searchContacts and onLoadFinished; null until the first load returns a list.
     */
    private ArrayList<ChatThread> contacts;
    /**
     * At most one load and one search run at once: starting a new task cancels the previous one,
     * and onPause cancels both.
     */
    private LoadContactsTask loadTask;
    private SearchContactsTask searchTask;

    private ClickHandler.ClickCallback currentListener;
    private OnContactSelectedListener contactSelectedListener;

    /**
     * Replaces the whole content of the host's toolbar with the ab_contacts layout, then resolves
     * every toolbar and list view from it. Needs activity, set in onAttach, and resources for
     * setSearchMode.
     */
    private void initViews(View view, LayoutInflater inflater) {
        toolbarView = activity.getToolbar();
        ((Toolbar) toolbarView).removeAllViews();
        View layoutToolbar = inflater.inflate(R.layout.ab_contacts, null);
        ((Toolbar) toolbarView).addView(layoutToolbar);
        backButton = toolbarView.findViewById(R.id.ab_back_btn);
        moreButton = toolbarView.findViewById(R.id.ab_more_btn);
        searchButton = toolbarView.findViewById(R.id.ab_search_btn);
        titleText = toolbarView.findViewById(R.id.ab_title);
        searchBackButton = toolbarView.findViewById(R.id.ab_search_back);
        detailLayout = toolbarView.findViewById(R.id.ab_detail_ll);
        searchLayout = toolbarView.findViewById(R.id.ab_search_ll);
        searchView = toolbarView.findViewById(R.id.ab_search_view);
        listView = view.findViewById(R.id.fragment_group_listview);
        noteText = view.findViewById(R.id.fragment_group_note_text);
        loadingProgressBar = view.findViewById(R.id.fragment_group_loading_progressbar);

        searchButton.setVisibility(View.VISIBLE);
        noteText.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        ViewHelper.setupHideKeyboardOnTouch(view, activity);

        // Starts in the normal title bar with searching allowed, which also sets the empty-list
        // note text.
        setSearchMode(false, true);
    }

    /**
     * The display type is stored under "display_type_list", the key onCreateView reads back.
     */
    public static ContactListFragment2 newInstance(int displayType) {
        ContactListFragment2 fragment = new ContactListFragment2();
        Bundle args = new Bundle();
        args.putInt("display_type_list", displayType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Toggles the toolbar between the title row and the search row and picks the matching
     * empty-state text. searchEnabled is assigned before the text is cleared so the TextWatcher
     * already sees the new flag: with allowSearch true, clearing runs a search for "" that shows
     * the full list again; with false, nothing is searched.
     */
    private void setSearchMode(boolean isSearch, boolean allowSearch) {
        searchEnabled = allowSearch;
        searchView.setText("");
        if (isSearch) {
            searchLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            noteText.setText(resources.getString(R.string.not_find));
        } else {
            searchLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
            noteText.setText(resources.getString(R.string.list_empty));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void searchContacts(String content) {
        AppLogger.warn(TAG, "searchContactAsynctask ");
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        if(contacts == null){
            return;
        }
        searchTask = new SearchContactsTask();
        searchTask.setContacts(contacts);

        // On Honeycomb and later the task runs on the thread pool, so it is not queued behind
        // other AsyncTasks on the serial executor.
        if (DeviceUtils.hasHoneycomb()) {
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, content);
        } else {
            searchTask.execute(content);
        }
    }


    /**
     * Runs on the search worker thread. A key that is empty after trimming and normalizing returns
     * the given list itself, not a copy, or a new empty list when that is null.
     */
    private ArrayList<ChatThread> filterContacts(String key, ArrayList<ChatThread> threads) {
        key = key.trim();
        final String normalizedKey = ClipboardHelper.getInstance().normalize(key);
        if (normalizedKey == null || normalizedKey.length() <= 0) {
            return threads != null ? threads : new ArrayList<ChatThread>();
        }

        ArrayList<ChatThread> result = threads != null ? new ArrayList<>(threads) : new ArrayList<ChatThread>();
        // Each whitespace-separated word narrows the previous result, so every word must match.
        // Example: a normalized key "nam 09" first keeps threads whose name or members contain
        // "nam", then keeps only those of them that also contain "09".
        for (final String keyWord : normalizedKey.split("\\s+")) {
            if (keyWord.trim().length() > 0) {
                ArrayList<ChatThread> newResult = new ArrayList<>();
                for (ChatThread contact : result) {
                    String contactName = applicationController.getMessageManager().getThreadDisplayName(contact);
                    contactName = ClipboardHelper.getInstance().normalize(contactName);
                    String number = contact.getJoinedMembers();
                    // For threads of type 0 that are silent, only the display name is compared and
                    // the member string is ignored.
                    if (contact.getThreadType() == 0 && contact.isSilent()) { //group an danh k so sanh
                        if (contactName != null && contactName.contains(keyWord)) {
                            newResult.add(contact);
                        }
                    } else {
                        // Because && binds tighter than ||, this reads (name matches) || (members
                        // match): the member string is checked even when the name is null.
                        if (contactName != null && contactName.contains(keyWord) || number.contains(keyWord)) {
                            newResult.add(contact);
                        }
                    }
                }
                result = newResult;
            }
        }
        return result;
    }

    @Override
    public void onPresenceChanged(ContactModel contactItem) {
        AppLogger.warn(TAG, "presence change: ");
        // Posts through the handler created in onStart, so the adapter refresh runs on that
        // thread.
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
    public void onThreadRefresh(ChatThread threadMessage) {
    }

    @Override
    public void onThreadStateChanged(ChatThread threadMessage, int typeChange) {
        AppLogger.warn(TAG, "onConfigGroupChange");
        // Any thread state change reloads the whole list rather than patching one row.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        });
    }

    @Override
    public void onCount2(int number) {
    }

    @Override
    public void onEmpty() {
    }

    @Override
    public void onReady() {
        AppLogger.warn(TAG, "onContactChange");
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        });
    }

    /**
     * Shows the note text for a null or empty list, then either builds the adapter or swaps its
     * items in place.
     */
    private void updateAdapter(ArrayList<ChatThread> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            noteText.setVisibility(View.VISIBLE);
        } else {
            noteText.setVisibility(View.GONE);
        }
        if (adapter == null) {
            setupAdapter(contacts);
        } else {
            adapter.setItems(contacts);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Used after a load: with the search row open and a non-blank query it reruns the search on
     * the new data; otherwise it shows the full list.
     */
    private void refreshList(ArrayList<ChatThread> contacts) {
        String query = searchView.getText().toString();
        if (searchLayout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(query.trim())) {
            searchContacts(query.trim());
        } else {
            if (adapter == null) {
                setupAdapter(contacts);
            } else {
                updateAdapter(contacts);
            }
        }
    }

    /**
     * Returns true when the press was used to leave search mode. It returns false when the title
     * row is already showing, so the caller can handle the press as usual.
     */
    public boolean handleBackPressed() {
        if (searchLayout.getVisibility() == View.VISIBLE) {
            ViewHelper.hideSoftKeyboard2((EditText) searchView, activity);
            setSearchMode(false, true);
            return true;
        }
        return false;
    }

    /**
     * The adapter gets this fragment as its click callback, so item clicks inside rows come back
     * through onItemClick2.
     */
    private void setupAdapter(ArrayList<ChatThread> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            noteText.setVisibility(View.VISIBLE);
        } else {
            noteText.setVisibility(View.GONE);
        }

        adapter = new ItemListAdapter(applicationController, 1, this, contacts);
        listView.setAdapter(adapter);
    }

    private void setupListeners() {
        setupListViewListeners();
        setupBackListener();
        setupSearchButtonListener();
        setupSearchBackListener();
        setupSearchListeners();
    }

    private void setupSearchBackListener() {
        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHelper.hideSoftKeyboard2((EditText) searchView, activity);
                setSearchMode(false, true);
            }
        });
    }

    private void setupSearchListeners() {
        // afterTextChanged shows the clear icon based on whether the text is empty and, if
        // searching is allowed, searches the current text untrimmed; filterContacts trims it.
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                ViewHelper.setClearIconVisible(activity, searchView, (TextUtils.isEmpty(query)));
                if (searchEnabled) {
                    searchContacts(query);
                }
            }
        });
        searchView.setDrawableClickListener(new ReengSearchView.DrawableClickListener() {

            @Override
            public void onDrawableClick(DrawablePosition target) {
                // Tapping the right-hand drawable clears the text, which through the watcher
                // searches "" and brings back the full list.
                switch (target) {
                    case RIGHT:
                        searchView.setText("");
                        ViewHelper.setClearIconVisible(activity, searchView, true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDrawableClick(int resLeftId) {

            }

        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the default editor-action handling run after the keyboard
                // is hidden.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    ViewHelper.hideSoftKeyboard2((EditText) searchView, activity);
                return false;
            }
        });
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false keeps the field's own touch handling, such as cursor placement,
                // working.
                ViewHelper.showKeyboard(activity, searchView);
                return false;
            }
        });
    }

    private void setupBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    private void setupSearchButtonListener() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering search mode also clears any earlier query before the keyboard is shown.
                setSearchMode(true, true);
                searchView.requestFocus();
                searchView.setSelection(0);
                ViewHelper.showKeyboard(activity, searchView);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadContacts() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        loadTask = new LoadContactsTask();

        if (DeviceUtils.hasHoneycomb()) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }
    }

    private void setupListViewListeners() {
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list still scroll and take clicks after the keyboard is
                // hidden.
                ViewHelper.hideKeyboard(activity);
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                ChatThread contact = (ChatThread) adapter.getItemAtPosition(position);
                if (contact == null) {
                    return;
                }
                // Leaves search mode with searching turned off, so clearing the field starts no
                // search. searchEnabled stays false until the search button or a back action calls
                // setSearchMode with true.
                setSearchMode(false, false);
                contactSelectedListener.onOfficalSelected(contact);
            }
        });
        // A null inner scroll listener is passed, so the list gets only the pause-on-scroll
        // behaviour from the application controller.
        listView.setOnScrollListener(applicationController.newPauseOnScrollListener((AbsListView.OnScrollListener) null));
    }

    @Override
    public void onItemClick2(View view, Object item, int clickType) {
        // Only click type 1020 from the adapter selects the thread; other click types are ignored.
        if (clickType == 1020) {
            contactSelectedListener.onOfficalSelected((ChatThread) item);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = (ContactListActivity) activity;
        this.applicationController = (ApplicationController) this.activity.getApplication();
        try {
            contactSelectedListener = (OnContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        resources = this.activity.getResources();
        contactBusiness2 = applicationController.getMessageManager();
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dismisses whatever dialog DialogHelper is showing when the configuration changes.
        DialogHelper.getInstance(applicationController).dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_group_list, container, false);
        // Arguments take priority over saved state, and a missing key gives 1. With neither
        // present displayType stays 0 and no title is set.
        if (getArguments() != null)
            displayType = getArguments().getInt("display_type_list", 1);
        else if (savedInstanceState != null)
            displayType = savedInstanceState.getInt("display_type_list", 1);
        initViews(rootView, inflater);
        // initViews must run first, because the listeners are attached to the views it looks up.
        setupListeners();
        if (displayType == 1)
            titleText.setText(resources.getString(R.string.title_group_list));
        else if (displayType == 2)
            titleText.setText(resources.getString(R.string.title_social_friends));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to a detached host; item clicks after this
        // point would find it null.
        contactSelectedListener = null;
    }

    @Override
    public void onPause() {
        AppLogger.warn(TAG, "OnPause");
        currentListener = null;
        // Removes all three registrations so no callback posts work while paused. Cancelling the
        // tasks below keeps their completion handlers from touching the views.
        ListenerManager.getInstance().removeDataLoadListener(this);
        ListenerManager.getInstance().removeContactListener(this);
        MessageManager.removeThreadListener(this);
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        AppLogger.warn(TAG, "OnResume");
        // Until application data is ready, only the spinner is shown. addNewContact, through the
        // data-load listener added in onStart and again here (onPause removes it), later registers
        // the listeners and loads.
        if (applicationController.isDataReady()) {
            ListenerManager.getInstance().addContactListener(this);
            MessageManager.addThreadListener(this);
            currentListener = this;
            loadContacts();
        } else {
            ListenerManager.getInstance().addDataLoadListener(this);
            loadingProgressBar.setVisibility(View.VISIBLE);
            loadingProgressBar.setEnabled(true);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so onCreateView can restore the display type when no arguments are present.
        outState.putInt("display_type_list", displayType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Registered here so addNewContact fires if data finishes loading. The handler is created
        // before any callback can post to it.
        ListenerManager.getInstance().addDataLoadListener(this);
        handler = new Handler();
        super.onStart();

    }

    @Override
    public void onStop() {
        // With the handler null, addNewContact returns early until the next onStart.
        handler = null;
        DialogHelper.getInstance((Context) activity).dismiss();
        super.onStop();
    }

    @Override
    public void addNewContact() {
        AppLogger.warn(TAG, "load data complate");
        if (handler == null)
            return;
        ListenerManager.getInstance().addContactListener(this);
        MessageManager.addThreadListener(this);
        currentListener = this;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        });
    }

    /**
     * Reads from the message manager off the main thread and stores the result in the outer
     * contacts field instead of returning it.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The spinner shows only before the adapter exists, so later reloads refresh the list
            // without flashing it.
            if (adapter == null) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                loadingProgressBar.setEnabled(true);
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // For any display type other than 1, contacts keeps its previous value, which is null
            // on the first load, so the empty note is shown.
            if (displayType == 1)
                contacts = contactBusiness2.getPinnedThreads();
            if (contacts != null && !contacts.isEmpty()) {
                // Sorts the returned list in place with the timestamp comparator.
                Collections.sort(contacts, SortComparators.timestampComparator());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        /**
         * Hides the spinner, then either reruns the open search on the reloaded data or shows the
         * full list through refreshList.
         */
        protected void onLoadFinished(Void result) {
            loadingProgressBar.setEnabled(false);
            loadingProgressBar.setVisibility(View.GONE);
            String query = searchView.getText().toString();
            if (searchLayout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(query.trim())) {
                searchContacts(query.trim());
            } else {
                refreshList(contacts);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Filters the list reference handed over by setContacts on a worker thread and returns the
     * matches to the main thread.
     */
    private class SearchContactsTask extends AsyncTask<String, Void, ArrayList<ChatThread>> {
        private ArrayList<ChatThread> contacts;

        /**
         * Must be called before execute; searchContacts in the fragment passes the current outer
         * list.
         */
        public void setContacts(ArrayList<ChatThread> contacts) {
            this.contacts = contacts;
        }

        @Override
        protected ArrayList<ChatThread> doInBackground(String... params) {
            String query = params[0];
            return searchContacts(query);
        }

        protected ArrayList<ChatThread> searchContacts(String query) {
            return filterContacts(query, contacts);
        }

        @Override
        protected void onPostExecute(ArrayList<ChatThread> result) {
            onSearchFinished(result);
        }

        /**
         * An empty query returns the full list itself, so this also restores the unfiltered view.
         */
        protected void onSearchFinished(ArrayList<ChatThread> contacts) {
            updateAdapter(contacts);
            super.onPostExecute(contacts);
        }
    }

    /**
     * Implemented by the host activity, which receives the thread picked from the list or from an
     * adapter click.
     */
    public interface OnContactSelectedListener {
        void onOfficalSelected(ChatThread info);
    }
}
