/*
 * Shows a searchable list of chat threads, followed by contacts that have no single-chat thread,
 * so the user can pick where a forwarded message, a message array or a shared song goes. On
 * resume, once application data is ready, ThreadListLoadTask filters and sorts the message
 * manager's threads off the main thread. It then starts a SearchTask with the current search text,
 * and every edit of the toolbar search box restarts that SearchTask; results reach the list
 * through ContentAdapter. A row tap branches on actionType: it opens a confirm dialog whose answer
 * returns through onItemClick2 with code 143 or 144, routes a song through popupManager, or calls
 * the host's ThreadActionListener directly. The host activity must implement ThreadActionListener,
 * and both background tasks are cancelled in onPause.
 */
package com.jalrolix.mocha.choosenumber;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.activity.ChooseContactActivity;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.adapter.ContentAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.MessageArray;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.SortComparators;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.InviteHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.ui.ReengSearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class ForwardThreadListFragment extends Fragment implements ClickHandler.ClickCallback, ContactListener,
        PauseListener {
    /**
     * Log tag passed to every AppLogger call in this class.
     */
    private static final String TAG = "a";
    /**
     * Assigned in onAttach only when the host is a ChooseContactActivity or a HomeActivity;
     * supplies the toolbar, toasts and dialogs used by this fragment.
     */
    private BaseSlidingFragmentActivity activity;
    private Resources resources;
    /**
     * Created in onResume and set to null in onPause; addNewContact checks it for null and returns
     * early, so contact callbacks that arrive after a pause do nothing.
     */
    private Handler handler;

    private ApplicationController applicationController;
    private AccountManager threadDataManager;
    private MessageManager threadManager;
    private ContactManager mediaDataManager;
    private StrangerMusicManager popupManager;

    /**
     * Set to this fragment in onResume and passed to each confirm dialog, so the dialog result
     * comes back through onItemClick2.
     */
    private ClickHandler.ClickCallback dialogListener;

    /**
     * The host activity, cast in onAttach and cleared in onDetach; it receives every final
     * selection.
     */
    private ThreadActionListener callback;

    /**
     * Read from the arguments and again from saved state; it decides the thread filter in
     * ThreadListLoadTask, the search hint, whether the footer is added and which branch a row tap
     * takes.
     */
    private int actionType;
    /**
     * The single message being forwarded. The factory sets it directly, but initData and
     * onActivityCreated reload it from the bundle only when the host is a ChooseContactActivity.
     */
    private ChatMessage reengMessage;

    private MediaModel musicModel;
    /**
     * Thread last picked for a song; it is written into the saved state under "thread_message".
     */
    private ChatThread selectedThread;

    private boolean showShareOnMedia = false;

    /**
     * Result of the last ThreadListLoadTask. It is null when the message manager has no threads, a
     * case searchThreads handles, and it is handed to each new SearchTask.
     */
    private ArrayList<ChatThread> threads;
    private View rootView;
    private ReengSearchView searchView;

    private View footerView;
    private LayoutInflater inflater;
    private View actionBarView;

    private LinearLayout backLayout;
    private ImageView moreButton;

    private TextView emptyNoteView;

    private ListView listView;
    private ContentAdapter threadAdapter;

    private String ownNumber;
    private LinearLayout shareOnMediaLayout;
    private TextView shareOnMediaText;
    private ImageView shareOnMediaImage;
    private MessageArray messageArray;
    private int threadType;
    /**
     * At most one load task and one search task are referenced at a time; starting a new one
     * cancels the previous one first.
     */
    private ThreadListLoadTask threadListTask;
    private SearchTask searchTask;

    public static ForwardThreadListFragment newInstanceWithMessage(int actionType, int threadType, ChatMessage reengMessage) {
        // Puts the message into the arguments and into the field, so the field holds a value even
        // before initData reads the bundle.
        ForwardThreadListFragment fragment = new ForwardThreadListFragment();
        Bundle args = new Bundle();
        args.putInt("action_type", actionType);
        args.putInt("thread_type", threadType);
        args.putSerializable("reeng_message", reengMessage);
        fragment.reengMessage = reengMessage;
        fragment.setArguments(args);
        return fragment;
    }

    public static ForwardThreadListFragment newInstanceWithArray(int actionType, int threadType, MessageArray messageArray, boolean isShowShareOnMedia) {
        // Same pattern for a message array. The extra boolean decides, together with the banner
        // manager, whether the share-on-media row becomes visible in initData.
        ForwardThreadListFragment fragment = new ForwardThreadListFragment();
        Bundle args = new Bundle();
        args.putInt("action_type", actionType);
        args.putInt("thread_type", threadType);
        args.putSerializable("array_message", messageArray);
        args.putBoolean("data_show_share_onmedia", isShowShareOnMedia);
        fragment.messageArray = messageArray;
        fragment.setArguments(args);
        return fragment;
    }

    public static ForwardThreadListFragment newInstanceForMusic(int actionType, MediaModel musicModel) {
        // No "thread_type" is stored here, so initData reads 0 through Bundle.getInt's default;
        // the song is passed only through the arguments.
        ForwardThreadListFragment fragment = new ForwardThreadListFragment();
        Bundle args = new Bundle();
        args.putInt("action_type", actionType);
        args.putSerializable("data_together_music", musicModel);
        fragment.setArguments(args);
        return fragment;
    }

    private String getForwardConfirmText(String destination) {
        // Inserts the lowercased display name of the message type and the destination into the
        // forward_message_confirm format, in that order.
        MessageQueries.MessageType type = reengMessage.getType();
        String textInsert = resources.getString(MessageQueries.MessageType
                .getDisplayResId(type)).toLowerCase();
        return String.format(resources.getString(R.string.forward_message_confirm), textInsert,
                destination);
    }

    /**
     * Returns threads first and then contacts as one Object list for the adapter. A non-empty
     * keyword is split on whitespace and every word must match, so "an ba" keeps only threads
     * whose name, or joined members, contain both "an" and "ba". An empty keyword returns every
     * thread plus every named contact that has no single-chat thread. In both cases a header
     * ContactModel titled with the contact string is put before the contacts only when there are
     * threads above them.
     */
    private ArrayList<Object> searchThreads(String keyword, ArrayList<ChatThread> listThread) {
        keyword = keyword.trim();
        // Normalizing both the keyword and each display name the same way lets the contains checks
        // below compare like with like.
        keyword = ClipboardHelper.getInstance().normalize(keyword);
        if (keyword != null && keyword.length() > 0) {
            String[] keywords = keyword.split("\\s+");
            ArrayList<ChatThread> list;
            if (listThread != null) {
                // Works on a copy, so narrowing the list never changes the caller's thread list.
                list = new ArrayList<>(listThread);
            } else {
                list = new ArrayList<>();
            }
            for (String key : keywords) {
                // Skips empty tokens, so extra spaces never empty the result.
                if (key.trim().length() > 0) {
                    ArrayList<ChatThread> listSearchTmp = new ArrayList<>();
                    for (ChatThread threadMessage : list) {
                        String name = applicationController.getMessageManager().getThreadDisplayName(threadMessage);
                        name = ClipboardHelper.getInstance().normalize(name);

                        String jMembers = threadMessage.getJoinedMembers();

                        // Single-chat threads (type 0) flagged silent can match only by display
                        // name; all other threads can also match by their joined members string.
                        if (threadMessage.getThreadType() == 0 && threadMessage.isSilent()) {
                            if (name == null || !name.contains(key)) {
                                continue;
                            } else {
                                listSearchTmp.add(threadMessage);
                            }
                        } else {
                            if ((name == null || !name.contains(key)) && !jMembers.contains(key)) {
                                continue;
                            }
                            listSearchTmp.add(threadMessage);
                        }
                    }
                    // Each word filters the survivors of the previous word, which gives AND
                    // semantics across the keywords.
                    list = listSearchTmp;
                }
            }
            /** search phone, lay tu contacts **/
            ArrayList<ContactModel> listContacts = filterContacts(keywords, list);
            // Without threads above them the contacts need no separating header, so the header is
            // added only when both lists are non-empty.
            if (list != null && !list.isEmpty()) {
                if (listContacts != null && !listContacts.isEmpty()) {
                    ContactModel header = new ContactModel();
                    header.setName(resources.getString(R.string.contact));
                    header.setAvatar(null);
                    listContacts.add(0, header);
                }
            }
            ArrayList<Object> objectThreadAndContact = new ArrayList<>();
            if (list != null) {
                objectThreadAndContact.addAll(list);
            }
            // Safe to add without a null check because filterContacts always returns a list,
            // possibly empty.
            objectThreadAndContact.addAll(listContacts);


            return objectThreadAndContact;
        } else {
            ArrayList<Object> objectThreadAndContact = new ArrayList<>();
            if (listThread != null) {
                objectThreadAndContact.addAll(listThread);
            }
            // The keyword is empty, so instead of matching, every contact that already has a
            // single-chat thread is dropped.
            ArrayList<ContactModel> listContacts = getNonThreadContacts(listThread);
            if (listThread != null && !listThread.isEmpty()) {
                if (listContacts != null && !listContacts.isEmpty()) {
                    ContactModel header = new ContactModel();
                    header.setName(resources.getString(R.string.contact));
                    header.setAvatar(null);
                    listContacts.add(0, header);
                }
            }
            objectThreadAndContact.addAll(listContacts);
            return objectThreadAndContact;
        }
    }

    /**
     * get contacts khong co trong threads
     */
    private ArrayList<ContactModel> getNonThreadContacts(ArrayList<ChatThread> listThread) {
        if (listThread == null) {
            listThread = new ArrayList<>();
        }
        //lay listcontact
        ArrayList<ContactModel> listContacts = mediaDataManager.getMochaList();
        if (listContacts != null && !listContacts.isEmpty()) {
            //list numer in threadMessage
            HashSet<String> listNumber = new HashSet<>();
            for (ChatThread thread : listThread) {
                if (thread.getThreadType() == 0) {
                    String number = thread.getDisplayName();
                    listNumber.add(number);
                }
            }
            //tao ds moi cho contact tim kiem
            ArrayList<ContactModel> listSearch = new ArrayList<>(listContacts);

            ArrayList<ContactModel> listContactsTmp = new ArrayList<>();
            //filter contact
            for (ContactModel contact : listSearch) {
                // Nameless contacts are never offered as destinations.
                if (contact.getName() == null) {
                    continue;
                }
                String number = contact.getPhoneNumber();
                if (!listNumber.contains(number)) {
                    listContactsTmp.add(contact);
                }
            }
            return listContactsTmp;
        }
        return new ArrayList<>();
    }

    /**
     * search phone, lay tu contacts
     * filter contains trong thread
     */
    private ArrayList<ContactModel> filterContacts(String[] keywords, ArrayList<ChatThread> listThread) {
        //lay listcontact
        ArrayList<ContactModel> listContacts = mediaDataManager.getMochaList();
        if (listContacts != null && !listContacts.isEmpty()) {
            //list numer in threadMessage
            HashSet<String> listNumber = new HashSet<>();
            for (ChatThread thread : listThread) {
                if (thread.getThreadType() == 0) {
                    String number = thread.getDisplayName();
                    listNumber.add(number);
                }
            }
            //tao ds moi cho contact tim kiem
            ArrayList<ContactModel> listContactsTmp = new ArrayList<>(listContacts);
            for (String key : keywords) {
                if (key.trim().length() > 0) {
                    ArrayList<ContactModel> listSearchTmp = new ArrayList<>();
                    //filter contact
                    for (ContactModel contact : listContactsTmp) {
                        if (contact.getName() == null) {
                            continue;
                        }
                        String name = contact.getSearchName();
                        String phone = contact.getPhoneNumber();
                        String phoneFormat;

                        // A leading "0" is replaced by "+84"; any other number uses the contact's
                        // own formatted number, which may be null and is checked before use.
                        if (phone.startsWith("0")) {
                            String start = "+84";
                            phoneFormat = start + phone.substring(1, phone.length());
                        } else {
                            phoneFormat = contact.getFormattedNumber();
                        }
                        // Excludes the contact before keyword matching when its number is already
                        // a single-chat thread in the results.
                        if (listNumber.contains(phone)) {
                            continue;
                        }
                        if (name.contains(key) || phone.contains(key) || (phoneFormat != null && phoneFormat.contains(key))) {
                            listSearchTmp.add(contact);
                        }
                    }
                    listContactsTmp = listSearchTmp;
                }
            }
            return listContactsTmp;
        }
        return new ArrayList<>();
    }

    /**
     * Stores the song in popupManager and lets onStrangerRoomClick decide the flow. The positive
     * answer sends a share-music invite, the negative one sends a song change, and both then tell
     * the host through onThreadOpened. popupManager must already be assigned, which
     * sendMusicToSelected does before calling here. thread is null when the pick was a contact.
     */
    private void handleSongSelection(int type, final ChatThread thread, String threadId, String threadName, final MediaModel model) {
        AppLogger.info(TAG, "goToSelectSongOr ShowError " + popupManager.getRoomId());
        popupManager.saveMedia(model);
        popupManager.onStrangerRoomClick(activity, type, threadId, threadName, new StrangerMusicManager.InviteCallback() {

            @Override
            public void onPositive() {
                applicationController.getMessageManager().sendInviteShareMusic(thread, model,
                        activity);
                callback.onThreadOpened(thread);
            }

            @Override
            public void onNegative() {
                applicationController.getMessageManager().sendChangeSong(thread, model, activity);
                callback.onThreadOpened(thread);
            }
        });
    }

    /**
     * Init views
     *
     * @param view parent fragment view
     */
    private void initViews(View view) {
        inflater = (LayoutInflater) activity.getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        actionBarView = activity.getToolbar();
        View v = inflater.inflate(R.layout.ab_search_box, null);
        activity.setCustomViewToolBar(v);

        // Inflated every time but attached to the list only for actionType 20, in initData.
        footerView = inflater.inflate(R.layout.button_layout, null);
        backLayout = actionBarView.findViewById(R.id.ab_back_ll);

        moreButton = actionBarView.findViewById(R.id.ab_more_btn);
        searchView = actionBarView.findViewById(R.id.ab_search_view);

        listView = (ListView) view.findViewById(R.id.message_list_list_view);

        shareOnMediaLayout = (LinearLayout) view.findViewById(R.id.layout_share_onmedia);
        // Hidden here; initData shows it only when the arguments flag and the banner manager both
        // allow it.
        shareOnMediaLayout.setVisibility(View.GONE);
        shareOnMediaText = (TextView) view.findViewById(R.id.tvw_share_to_onmedia);
        shareOnMediaImage = (ImageView) view.findViewById(R.id.img_share_to_onmedia);

        emptyNoteView = (TextView) view.findViewById(R.id.message_list_note_empty);
        emptyNoteView.setText(resources.getString(R.string.not_find));
        // Stays hidden until showSearchResults receives an empty or null list.
        emptyNoteView.setVisibility(View.GONE);

        ViewHelper.setupHideKeyboardOnTouch(view, activity);

        // Focuses the search box so the user can type right away.
        searchView.requestFocus();

    }

    /**
     * Works out the chat type, display name and id, either from the thread or, when thread is
     * null, from the contact. A contact is treated as a single chat (type 0) with its phone number
     * as the id. If both are null, nothing happens.
     */
    private void sendMusicToSelected(ChatThread thread, ContactModel contact, MediaModel musicModel) {
        // Assigned here because handleSongSelection reads popupManager right away.
        popupManager = applicationController.getCallManager();
        int threadType;
        String threadName;
        String threadId;
        if (thread != null) {
            selectedThread = thread;
            threadType = thread.getThreadType();
            threadName = applicationController.getMessageManager().getThreadDisplayName(selectedThread);
            // only single chats carry a phone number
            threadId = thread.getThreadType() == 0 ? thread.getDisplayName() : null;
        } else {
            if (contact == null) {
                return;
            }
            threadName = contact.getDisplayName();
            threadId = contact.getPhoneNumber();
            threadType = 0;
        }
        handleSongSelection(threadType, thread, threadId, threadName, musicModel);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startSearch(String keyword) {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        searchTask = new SearchTask();
        // Gives the task the current threads reference; a later reload replaces the field but not
        // this task's copy of the reference.
        searchTask.setThreads(threads);
        if (DeviceUtils.isHoneycombOrLater()) {
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
        } else {
            searchTask.execute(keyword);
        }
    }

    private void showSearchResults(ArrayList<Object> list) {
        // The adapter is created on first use, so the first search result also attaches it to the
        // list.
        if (threadAdapter == null) {
            initAdapter();
        }
        threadAdapter.setItems(list);
        threadAdapter.notifyDataSetChanged();
        // Shows the "not found" note for an empty or null result and hides it otherwise.
        if (list == null || list.isEmpty()) {
            emptyNoteView.setVisibility(View.VISIBLE);
        } else {
            emptyNoteView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs searchThreads on a background thread and hands the list to showSearchResults on the
     * main thread. setThreads must be called before execute.
     */
    private class SearchTask extends AsyncTask<String, Void, ArrayList<Object>> {

        private String key;
        private ArrayList<ChatThread> threads;

        protected ArrayList<Object> runSearch(String... params) {
            key = params[0];
            return searchThreads(key, threads);
        }

        public void setThreads(ArrayList<ChatThread> threads) {
            this.threads = threads;
        }

        /**
         * Called from onPostExecute, so it runs on the main thread where touching views is
         * allowed.
         */
        protected void publishResult(ArrayList<Object> list) {
            ForwardThreadListFragment.this.showSearchResults(list);
            super.onPostExecute(list);
        }

        @Override
        protected ArrayList<Object> doInBackground(String... keywords) {
            return runSearch(keywords);
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            publishResult(result);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startLoadThreads() {
        if (threadListTask != null) {
            threadListTask.cancel(true);
            threadListTask = null;
        }
        threadListTask = new ThreadListLoadTask();
        if (DeviceUtils.isHoneycombOrLater()) {
            threadListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            threadListTask.execute();
        }
    }

    /**
     * Loads the thread list in the background and then chains into a search with the current text.
     */
    private class ThreadListLoadTask extends AsyncTask<Void, Void, ArrayList<ChatThread>> {
        protected ArrayList<ChatThread> loadThreadsInBackground(Void... voids) {
            long start = System.currentTimeMillis();
            try {
                ArrayList<ChatThread> list = new ArrayList<>();
                // Returns null, not an empty list, when the manager holds no threads;
                // searchThreads and getNonThreadContacts both accept null.
                if (threadManager.getThreads() == null || threadManager.getThreads().isEmpty()) {
                    return null;
                }
                for (ChatThread thread : threadManager.getThreads()) {
                    // For actionType 28 only visible single-chat threads (type 0) are kept. Every
                    // other mode keeps all visible threads except type 3, which row taps for
                    // actionType 26 also refuse.
                    if (actionType == 28) {
                        if (thread.getThreadType() != 0 || !thread.isVisibleFor(threadManager)) {
                            continue;
                        }
                    } else {
                        if (thread.getThreadType() == 3 ||
                                !thread.isVisibleFor(threadManager)) {
                            continue;
                        }
                    }
                    list.add(thread);
                }
                if (!list.isEmpty()) {
                    // Sorted with SortComparators.timestampComparator before display.
                    Collections.sort(list, SortComparators.timestampComparator());
                }
                long time = System.currentTimeMillis() - start;
                AppLogger.info(TAG, "InitThreadList doinBackground take " + time + " ms");
                return list;
            } catch (Exception e) {
                AppLogger.error(TAG, "Exception", e);
            }
            return new ArrayList<>();

        }

        protected void onThreadsLoaded(ArrayList<ChatThread> list) {
            super.onPostExecute(list);
            // Stores the list before starting the search, because startSearch reads the threads
            // field; the search reapplies whatever text is already in the box.
            ForwardThreadListFragment.this.threads = list;
            String key = getSearchText();
            ForwardThreadListFragment.this.startSearch(key);
        }

        @Override
        protected ArrayList<ChatThread> doInBackground(Void... voids) {
            return loadThreadsInBackground(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<ChatThread> chatThreads) {
            onThreadsLoaded(chatThreads);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * actionType 28 gets its own hint; every other mode uses the default search hint.
     */
    private void updateSearchHint() {
        int resId = R.string.search_hint;
        if (actionType == 28) {
            resId = R.string.search_hint_keeng_together_music;
        }
        searchView.setHint(resources.getString(resId));
    }

    /**
     * Takes the managers from the application context and reads the own number used to block
     * self-sends. The message fields are reloaded from the arguments only when the host is a
     * ChooseContactActivity, while the song is always read. The footer is added only for
     * actionType 20, and the footer count check keeps a recreated view from adding it twice.
     */
    private void initData() {
        applicationController = (ApplicationController) activity.getApplicationContext();
        threadDataManager = applicationController.getAccountManager();
        threadManager = applicationController.getMessageManager();
        mediaDataManager = applicationController.getContactManager();
        ownNumber = threadDataManager.getUserNumber();
        if (getArguments() != null) {
            actionType = getArguments().getInt("action_type");
            threadType = getArguments().getInt("thread_type");
            showShareOnMedia = getArguments().getBoolean("data_show_share_onmedia");
            /** check banner shareOnmedia **/
            if (showShareOnMedia && applicationController.getBannerManager().isShareOnMediaEnabled()) {
                shareOnMediaLayout.setVisibility(View.VISIBLE);
            } else {
                shareOnMediaLayout.setVisibility(View.GONE);
            }
            if (activity instanceof ChooseContactActivity) {
                reengMessage = (ChatMessage) getArguments().getSerializable(
                        "reeng_message");
                messageArray = (MessageArray) getArguments().getSerializable(
                        "array_message");
            }
            musicModel = (MediaModel) getArguments().getSerializable(
                    "data_together_music");
        }
        if (actionType == 20) {
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
            }
        }
        moreButton.setVisibility(View.GONE);
        updateSearchHint();
    }

    private void setupListeners() {
        setSearchListeners();
        setItemClickListener();
        setBackClick();
        setShareOnMediaClicks();
    }

    /**
     * The layout, its text and its image all share one handler, so a tap on any part opens the
     * share screen.
     */
    private void setShareOnMediaClicks() {
        shareOnMediaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShareOnMedia();
            }
        });
        shareOnMediaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShareOnMedia();
            }
        });
        shareOnMediaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openShareOnMedia();
            }
        });
    }

    /**
     * Acts only when the array's first message is a non-empty text message. Its content goes to
     * OnMediaActivityNew with type_fragment 10 under request code 1027; any other case does
     * nothing.
     */
    private void openShareOnMedia() {
        if (messageArray != null && !messageArray.getMessages().isEmpty()) {
            ChatMessage message = (ChatMessage) messageArray.getMessages().get(0);
            if (message != null && message.getType() == MessageQueries.MessageType.text && !TextUtils.isEmpty(message.getContent())) {
                Intent shareOnMediaIntent = new Intent(applicationController, OnMediaActivityNew.class);
                shareOnMediaIntent.putExtra("data", message.getContent());
                shareOnMediaIntent.putExtra("type_fragment", 10);
                startActivityForResult(shareOnMediaIntent, 1027);
            }
        }
    }

    private void setBackClick() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the toolbar back tap to the activity's normal back handling.
                activity.onBackPressed();
            }
        });
    }

    /**
     * For a thread row with actionType 26: room threads (type 3) are refused with a toast, text
     * messages go straight to onThreadSelected, and other messages open a confirm dialog coded
     * 143. actionType 28 sends the song, actionType 29 falls through to onThreadChosen when the
     * array has messages, and any other type is ignored. Contact rows follow the same split with
     * code 144 and sendToContact. For actionType 29, getOrCreateThreadByNumber first supplies a
     * thread.
     */
    private void setItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                AppLogger.info(TAG, "position: " + position);
                Object object = adapterView.getItemAtPosition(position);
                Object item = null;// threadMessage or contact
                String confirm;
                ChatThread chatThreadU = null;
                if (object instanceof ChatThread) {
                    ChatThread chatThread = (ChatThread) object;
                    item = chatThread;
                    chatThreadU = chatThread;
                    if (actionType == 26) {
                        if (chatThread.getThreadType() == 3) {
                            activity.showToast(R.string.cant_forward_msg_to_room);
                            return;
                        }
                        // A text message is forwarded without asking; any other message type must
                        // be confirmed first.
                        if (reengMessage != null && reengMessage.getType() == MessageQueries.MessageType.text) {
                            callback.onThreadSelected(chatThread);
                            return;
                        }
                        String name = applicationController.getMessageManager().getThreadDisplayName(chatThread);
                        // ChooseContactActivity hosts get a wording that names the message type;
                        // other hosts get the generic share_confirm text with the destination
                        // name.
                        if (activity instanceof ChooseContactActivity) {
                            confirm = getForwardConfirmText(name);
                        } else {
                            String format = resources.getString(R.string.share_confirm);
                            confirm = String.format(format, name);
                        }
                        DialogHelper dialogHelper = DialogHelper.getInstance(activity);
                        // The thread travels with the dialog as its entry, and code 143 tells
                        // onItemClick2 to treat that entry as a ChatThread.
                        dialogHelper.showConfirmDialog(getFragmentManager(),
                                "",
                                confirm, resources.getString(R.string.ok),
                                resources.getString(R.string.cancel), dialogListener, item,
                                143);
                        return;
                    } else if (actionType == 28) {
                        if (musicModel != null) {
                            sendMusicToSelected(chatThread, null, musicModel);
                        }
                        return;
                    } else if (actionType == 29) {
                        if (messageArray == null || messageArray.getMessages().isEmpty()) {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (object instanceof ContactModel) {
                    ContactModel contact = (ContactModel) object;
                    item = contact;
                    if (item == null) {
                        return;
                    }
                    if (contact.getName() == null) {
                        return;
                    }
                    String phone = contact.getPhoneNumber();
                    ReengAccount mAccount = threadDataManager.getCurrentUser();
                    // Selecting your own number shows a toast and stops here, so no thread with
                    // yourself is created.
                    if (phone.equals(ownNumber)) {// chat to ourself -> not create thread
                        activity.showToastWithDuration(resources.getString(R.string.msg_not_send_me), Toast.LENGTH_SHORT);
                        return;
                    }
                    // Offers an invite instead of sending when the contact is not a Mocha user and
                    // either the current account is invalid or the contact is not registered.
                    if ((!contact.isMocha()) && (!mAccount.isAccountValid() || !contact.isRegistered())) {
                        InviteHelper.getInstance().recommendFriend(applicationController, activity, getFragmentManager(), contact.getDisplayName(), contact.getPhoneNumber(), false);
                        return;
                    } else {
                        if (actionType == 26) {
                            if (reengMessage != null && reengMessage.getType() == MessageQueries.MessageType.text) {
                                callback.sendToContact(phone);
                                return;
                            }
                            if (activity instanceof ChooseContactActivity) {
                                confirm = getForwardConfirmText(contact.getDisplayName());
                            } else {
                                String format = resources.getString(R.string.share_confirm);
                                confirm = String.format(format, contact.getDisplayName());
                            }
                            DialogHelper dialogHelper = DialogHelper.getInstance(activity);
                            dialogHelper.showConfirmDialog(getFragmentManager(),
                                    "",
                                    confirm, resources.getString(R.string.ok),
                                    resources.getString(R.string.cancel), dialogListener, item,
                                    144);
                            return;
                        } else if (actionType == 28) {
                            if (musicModel != null) {
                                sendMusicToSelected(null, contact, musicModel);
                            }
                            return;
                        } else if (actionType == 29) {
                            if (messageArray == null || messageArray.getMessages().isEmpty()) {
                                return;
                            }
                        } else {
                            return;
                        }
                        // Only the actionType 29 path gets here; it finds or creates a single-chat
                        // thread for the phone number so the host always receives a thread.
                        chatThreadU = threadManager.getOrCreateThreadByNumber(phone);
                        item = chatThreadU;
                    }
                } else {
                    return;
                }
                // Reached only through the actionType 29 branches, either with the tapped thread
                // or with the thread made for the contact.
                callback.onThreadChosen(chatThreadU);
            }
        });
        // Installs the scroll listener built by applicationController, with no inner listener to
        // pass scroll events on to.
        listView.setOnScrollListener(applicationController.newPauseOnScrollListener((AbsListView.OnScrollListener) null));
    }

    /**
     * Every text change restarts the search, so each keystroke cancels the previous SearchTask.
     */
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
                String text = s.toString();
                // Passes true to setClearIconVisible when the box is empty and false otherwise.
                if (text == null || text.length() <= 0) {
                    ViewHelper.setClearIconVisible(activity, searchView, true);
                } else {
                    ViewHelper.setClearIconVisible(activity, searchView, false);
                }
                startSearch(text);
            }
        });
        searchView.setDrawableClickListener(new ReengSearchView.DrawableClickListener() {
            @Override
            public void onDrawableClick(int target) {

            }

            @Override
            public void onDrawableClick(DrawablePosition target) {
                switch (target) {
                    case RIGHT:
                        ViewHelper.setClearIconVisible(activity, searchView, true);
                        // Clearing the text fires afterTextChanged, which reruns the search with
                        // an empty keyword and brings back the full list.
                        searchView.setText("");
                        break;
                    default:
                        break;
                }

            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewHelper.hideSoftKeyboard2(searchView, activity);
                }
                // Returns false so the default editor action still runs after the keyboard is
                // hidden.
                return false;
            }
        });
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewHelper.showKeyboard(activity, searchView);
                // Returns false so the search view still handles the touch itself, for example
                // placing the cursor.
                return false;
            }
        });
    }

    /**
     * Returns the trimmed search text, or null when the view or its text is missing;
     * onThreadsLoaded passes this value straight to startSearch.
     */
    private String getSearchText() {
        if (searchView == null) {
            return null;
        } else if (searchView.getText() == null) {
            return null;
        } else {
            return searchView.getText().toString().trim();
        }
    }

    private void initAdapter() {
        // The adapter starts with no items; showSearchResults fills it.
        threadAdapter = new ContentAdapter(activity, 6, null);
        listView.setAdapter(threadAdapter);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            actionType = savedInstanceState.getInt("action_type");
            threadType = savedInstanceState.getInt("thread_type");
            if (activity instanceof ChooseContactActivity) {
                reengMessage = (ChatMessage) savedInstanceState.getSerializable(
                        "reeng_message");
                messageArray = (MessageArray) savedInstanceState.getSerializable(
                        "array_message");
            }
            musicModel = (MediaModel) savedInstanceState.getSerializable(
                    "data_together_music");
            selectedThread = (ChatThread) savedInstanceState.getSerializable("thread_message");
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        AppLogger.warn(TAG, "onAttach :");
        if (activity instanceof ChooseContactActivity) {
            this.activity = (ChooseContactActivity) activity;
        } else if (activity instanceof HomeActivity) {
            this.activity = (HomeActivity) activity;
        }
        resources = this.activity.getResources();
        try {
            callback = (ThreadActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        super.onAttach(activity);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dismisses any open confirm dialog when the configuration changes.
        DialogHelper.getInstance(applicationController).dismissDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_thread_list, container, false);
        initViews(rootView);
        initData();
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
        // Clears the host reference so the detached fragment stops referring to the activity.
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        ListenerManager.getInstance().removeDataLoadListener(this);
        ListenerManager.getInstance().removeContactListener(this);
        handler = null;
        if (threadListTask != null) {
            threadListTask.cancel(true);
            threadListTask = null;
        }
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    @Override
    public void onResume() {
        AppLogger.warn(TAG, "onResume");
        handler = new Handler();
        dialogListener = this;
        ListenerManager.getInstance().addDataLoadListener(this);
        if (applicationController.isDataReady()) {
            ListenerManager.getInstance().addContactListener(this);
            startLoadThreads();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("action_type", actionType);
        outState.putInt("thread_type", threadType);
        outState.putSerializable("reeng_message", reengMessage);
        outState.putSerializable("array_message", messageArray);
        outState.putSerializable("data_together_music", musicModel);
        outState.putSerializable("thread_message", selectedThread);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Dismisses any open dialog when the fragment stops.
        DialogHelper.getInstance(activity).dismissDialog();
        super.onStop();
    }


    @Override
    public void addNewContact() {
        if (handler == null) {
            return;
        }
        ListenerManager.getInstance().addContactListener(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onItemClick2(View view, Object entry, int type) {
        ChatThread thread;
        ContactModel contact;
        switch (type) {
            case 143:
                thread = (ChatThread) entry;
                callback.onThreadSelected(thread);
                break;
            case 144:
                contact = (ContactModel) entry;
                callback.sendToContact(contact.getPhoneNumber());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCount2(int count) {

    }

    @Override
    public void onPresenceChanged(ContactModel contact) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (threadAdapter != null)
                    threadAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onReady() {
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onEmpty() {

    }

    /**
     * Contract the host activity must implement; onAttach enforces it with a cast.
     */
    public interface ThreadActionListener {
        /**
         * Called for a text forward right away, or after the 143 confirm for other message types.
         */
        void onThreadSelected(ChatThread thread);

        /**
         * Called after the song invite or song change has been sent for the chosen thread.
         */
        void onThreadOpened(ChatThread thread);

        /**
         * Called for actionType 29, with the tapped thread or a thread found or created for the
         * contact's number.
         */
        void onThreadChosen(ChatThread thread);

        /**
         * Receives the contact's phone number, directly for text forwards or after the 144
         * confirm.
         */
        void sendToContact(String phone);
    }


}
