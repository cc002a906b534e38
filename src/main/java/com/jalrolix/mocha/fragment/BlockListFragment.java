/*
 * Lists the user's blocked numbers as contacts in the settings screen and sends a new block list
 * to the server. Numbers are read from the preference store (blockStore), resolved to ContactModel
 * entries by the contact manager and shown through a ContactsAdapter. A row tap takes the number
 * at that position from blockedList, so rows follow blockedList's order. blockContacts saves and
 * reloads only after the server accepts the list, and sets needsReload so that onResume keeps the
 * in-memory list instead of rereading the store. While resumed, the fragment is registered with
 * ListenerManager, and addNewContact rereads the store and refreshes the rows through the Handler.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.ContactsAdapter;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.BlockChecker;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.ui.EllipsisTextView;

import java.util.ArrayList;

public class BlockListFragment extends Fragment implements ClickHandler.ClickCallback, PauseListener {
    private static final String TAG = "b";
    // UI elements
    private ListView listView;
    private ProgressBar progressLoading;
    private SettingActivity activity;
    private ImageView moreIcon;
    private EllipsisTextView titleText;
    private ContactsAdapter adapter;
    private OnFragmentBlockListListener listener;
    /**
     * Rows shown by the adapter, produced from blockedList by resolveNumbers.
     */
    private ArrayList<ContactModel> blockedContacts;
    /**
     * Blocked numbers as last read from the store; null until the first read.
     */
    private ArrayList<String> blockedList;
    private TextView emptyNoteText;
    private ApplicationController application;
    private BlockChecker blockStore;
    private ContactManager contactManager;
    /**
     * Set by blockContacts and cleared only once onResume has resolved the contacts. While it is
     * set, onResume keeps blockedList instead of rereading the store.
     */
    private boolean needsReload = false;
    private View blockButton;

    /**
     * Nulled in onStop and recreated in onResume, so addNewContact does nothing while the fragment
     * is stopped.
     */
    private Handler handler;

    public BlockListFragment() {
    }

    public static BlockListFragment newInstance() {
        BlockListFragment fragment = new BlockListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses the toolbar already on the host instead of inflating a new one.
     */
    private void initViews(View rootView, LayoutInflater inflater) {
        View toolbarView = activity.getToolbar();

        // UI refs
        titleText = (EllipsisTextView) toolbarView.findViewById(R.id.ab_title);
        moreIcon = (ImageView) toolbarView.findViewById(R.id.ab_more_btn);
        listView = (ListView) rootView.findViewById(R.id.fragment_block_listview);
        progressLoading = (ProgressBar) rootView.findViewById(R.id.fragment_block_loading_progressbar);
        emptyNoteText = (TextView) rootView.findViewById(R.id.fragment_block_note_text);
        blockButton = rootView.findViewById(R.id.block_button);
        // UI values
        titleText.setText(activity.getResources().getString(R.string.title_block_list));
        moreIcon.setVisibility(View.GONE);
        progressLoading.setVisibility(View.GONE);

        // Touches on the root view hide the soft keyboard.
        ViewHelper.setupHideKeyboardOnTouch(rootView, activity);
    }

    /**
     * The number's chat thread is used, or created when none exists yet.
     */
    private void openChat(String jidNumber) {
        // The chat screen is started through the host's animated start, with the thread's id and
        // type carried as extras.
        ChatThread thread = application.getMessageManager().getOrCreateThreadByNumber(jidNumber);
        Intent intent = new Intent(activity, ChatActivity.class);
        Bundle args = new Bundle();
        args.putInt("id", thread.getId());
        args.putInt("THREAD_IS_GROUP", thread.getThreadType());
        args.putBoolean("BUNDLE_BACK_NORMAL", true);
        intent.putExtras(args);
        activity.startActivityAnimated(intent, true);
    }

    /**
     * The empty note follows blockedContacts, not the argument; its one caller passes
     * blockedContacts.
     */
    private void setupAdapter(ArrayList<ContactModel> contacts) {
        adapter = new ContactsAdapter(application, contacts, this, 3);
        listView.setAdapter(adapter);
        listView.setSelection(0);
        if (blockedContacts != null && blockedContacts.isEmpty()) {
            emptyNoteText.setVisibility(View.VISIBLE);
        } else {
            emptyNoteText.setVisibility(View.GONE);
        }
    }

    /**
     * Starts with an empty list, so an adapter exists before onResume resolves real contacts.
     * refreshList and onResume call the adapter without a null check.
     */
    private void initAdapter() {
        blockedContacts = new ArrayList<>();
        adapter = new ContactsAdapter(application, blockedContacts, this, 3);
        listView.setAdapter(adapter);
    }

    /**
     * The note shows only when blockedContacts exists and is empty; a null list hides it.
     */
    private void refreshList() {
        adapter.notifyDataSetChanged();
        if (blockedContacts != null && blockedContacts.isEmpty()) {
            emptyNoteText.setVisibility(View.VISIBLE);
        } else {
            emptyNoteText.setVisibility(View.GONE);
        }

    }

    private void setupListeners() {
        setTitleClickListener();
        setItemClickListener();
        setBlockButtonListener();
    }

    private void setBlockButtonListener() {
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.createGroup();
            }
        });
    }

    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // The row position indexes blockedList directly.
                openChat(blockedList.get(pos));
            }
        });
    }

    private void setTitleClickListener() {
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    @Override
    public void onItemClick2(View row, Object object, int type) {
        if (type == 1005) {
            ContactModel contact = (ContactModel) object;
            if (contact != null && contact.getJid() == null) {
            }
        }
    }

    /**
     * The empty note is set from the requested numbers at once, before the server replies. On
     * success the numbers are saved, the stored list is reread and resolved, and then either a new
     * adapter is built or the existing one is updated. On error only an info dialog appears and
     * nothing is saved.
     */
    public void blockContacts(final ArrayList<String> numbers) {
        // Set before the request, so an onResume while it is pending keeps blockedList as it is.
        needsReload = true;
        if (numbers == null || numbers.isEmpty()) {
            emptyNoteText.setVisibility(View.VISIBLE);
        } else {
            emptyNoteText.setVisibility(View.GONE);
        }

        activity.showProgressDialogByRes("", R.string.processing);
        ContactRequestHelper.getInstance(application).setBlockList(numbers,
                new ContactRequestHelper.BlockListListener() {
                    @Override
                    public void onSuccess(String msisdn) {
                        activity.dismissProgressDialog();
                        // The store is written only after the server accepts the list. blockedList
                        // is then reread from the store rather than taken from numbers.
                        blockStore.saveBlockedContacts(numbers);
                        blockedList = blockStore.getBlockedNumbers();
                        blockedContacts = contactManager.resolveNumbers(blockedList);
                        // adapter is assigned only here and in initAdapter, so it is null only
                        // when this runs before onCreateView.
                        if (adapter == null) {
                            setupAdapter(blockedContacts);
                        } else {
                            adapter.updateContacts(blockedContacts);
                            refreshList();
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        activity.dismissProgressDialog();
                        activity.showInfoDialog(activity.getResources().getString(R.string.e500_internal_server_error), null);
                    }
                }, AppConstants.ServiceCommand.SET_BLOCK_CONTACTS);
    }

    /**
     * Returns the field itself, not a copy; it is null until the store is first read.
     */
    public ArrayList<String> getBlockedList() {
        return blockedList;
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = (SettingActivity) activity;
        this.application = (ApplicationController) this.activity.getApplicationContext();
        // The blocked-number store is the application's preference manager.
        blockStore = application.getPreferenceManager();
        contactManager = application.getContactManager();
        try {
            // The interface has no methods, so this only checks the host's type and names the host
            // when the check fails.
            listener = (OnFragmentBlockListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentBlockListListener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_block_list, container, false);
        initViews(rootView, inflater);
        initAdapter();
        setupListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        AppLogger.warn(TAG, "OnPause");
        // Undoes the registration made in onResume.
        ListenerManager.getInstance().removeDataLoadListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        ListenerManager.getInstance().addDataLoadListener(this);
        handler = new Handler();
        AppLogger.warn(TAG, "OnResume");
        // While needsReload is set, blockedList stays as blockContacts left it.
        if (!needsReload) {
            blockedList = blockStore.getBlockedNumbers();
        }
        // Contacts are resolved only once the application reports its data ready. Until then the
        // adapter keeps its old rows and needsReload stays set, so the next resume tries again
        // without rereading the store.
        if (application.isDataReady() && blockedList != null) {
            blockedContacts = contactManager.resolveNumbers(blockedList);
            adapter.updateContacts(blockedContacts);
            adapter.notifyDataSetChanged();
            needsReload = false;
        }
        // Runs in both cases, so the empty note matches whatever blockedContacts holds now.
        refreshList();
        super.onResume();
    }

    @Override
    public void onStop() {
        AppLogger.warn(TAG, "onStop");
        handler = null;
        super.onStop();
    }

    @Override
    public void addNewContact() {
        // The reload runs later on the handler. It rereads the store and updates the rows, but
        // leaves needsReload and the empty note alone.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    blockedList = blockStore.getBlockedNumbers();
                    if (blockedList != null) {
                        blockedContacts = contactManager.resolveNumbers(blockedList);
                        adapter.updateContacts(blockedContacts);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentBlockListListener {
    }
}
