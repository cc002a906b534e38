/*
 * Shows the user's chat threads in a list, loading and sorting them off the UI thread and
 * redrawing when the message, thread, contact and data-load callbacks report changes. onAttach
 * binds the host, which must be a ChatActivity implementing OnMessageActionListener; onCreateView
 * builds the views and adapter; onResume registers the listeners and starts a load. Clicks go to
 * the host as a selected thread, a shared room, or a thread looked up or created for a contact.
 * Callbacks post their UI work through a Handler that exists only between onResume and onPause, so
 * events arriving while paused are dropped.
 */
package com.jalrolix.mocha.threaddetail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.adapter.ContentAdapter;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.SortComparators;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.MediaItemListener;
import com.jalrolix.mocha.listener.MediaPlayerListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.network.connection.RequestInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Callbacks from the four listener interfaces reach the list only through postToHandler; several
 * are left empty.
 */
public class ThreadDetailFragment2 extends Fragment implements MediaItemListener,
        ContactListener, PauseListener, MediaPlayerListener {

    private final String TAG = ThreadDetailFragment2.class.getSimpleName();

    /**
     * The host activity, cast in onAttach and set to null in onDetach.
     */
    private OnMessageActionListener listener;
    private ChatActivity chatActivity;
    private ApplicationController appController;
    private ContactManager threadBusiness;
    private MessageManager messageBusiness;
    private Resources resources;

    /**
     * Created in onResume and set to null in onPause; a null value means paused, which
     * postToHandler and addNewContact check.
     */
    private Handler handler;
    private View rootView;
    private ProgressBar loadingProgressBar;
    private TextView emptyNoteView;
    private ListView listView;

    /**
     * Built in onCreateView; refreshAdapter also creates it if it is still null.
     */
    private ContentAdapter adapter;
    private ArrayList<Object> displayItems;
    /**
     * Result of the last load; it is null when the message manager has no threads, and
     * updateEmptyView counts that as empty.
     */
    private ArrayList<ChatThread> messages;
    private LoadMessagesTask loadTask;

    /**
     * The arguments Bundle is attached empty; nothing in this class reads it.
     */
    public static ThreadDetailFragment2 newInstance() {
        ThreadDetailFragment2 fragment = new ThreadDetailFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public interface OnMessageActionListener {
        void onMessageSelected(ChatThread thread);

        void onShareRoom(String rId, String rName, String rImage);
    }

    /**
     * Needs chatActivity, so it can only run after onAttach.
     */
    private void initViews(View rootView) {
        resources = chatActivity.getResources();
        listView = (ListView) rootView.findViewById(R.id.message_list_list_view);
        loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.message_list_loading_progressbar);
        emptyNoteView = (TextView) rootView.findViewById(R.id.message_list_note_empty);
    }

    private void initManagers() {
        threadBusiness = appController.getContactManager();
        messageBusiness = appController.getMessageManager();
    }

    private void setupViews() {
        setListeners();
    }

    private void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                    position, long id) {
                // Rows can hold either a ChatThread or a ContactModel, and each type is handled
                // differently.
                Object object = parent.getItemAtPosition(position);
                if (object instanceof ChatThread) {
                    ChatThread thread = (ChatThread) object;
                    // thread type 3 is handed to onShareRoom instead of onMessageSelected
                    if(thread.getThreadType() == 3){
                        // The thread icon doubles as the room id for the media manager lookup; if
                        // no account is found, the image passed to onShareRoom stays the empty
                        // string.
                        String rId = thread.getThreadIcon();
                        OfficialAccount account = appController.getMediaManager().getItem(rId);
                        String rImage = "";
                        if(account != null){
                            rImage = account.getDescription();
                        }
                        listener.onShareRoom(rId, thread.getName(), rImage);
                        return;
                    }
                    listener.onMessageSelected(thread);
                } else if (object instanceof ContactModel) {
                    ContactModel contact = (ContactModel) object;
                    if(contact == null) return;
                    // If the current number is unknown or equals the contact's jid, a toast is
                    // shown instead of opening a thread, so no chat with oneself is started.
                    String myName = appController.getAccountManager().getCurrentNumber();
                    if(myName == null || contact.getJid().equals(myName)){
                        chatActivity.showToastWithDuration(resources.getString(R.string.msg_not_send_me), Toast.LENGTH_LONG);
                    }else{
                        // Reuses an existing thread for this number or creates one, so tapping a
                        // contact always hands the host a thread.
                        ChatThread thread = messageBusiness.getOrCreateThreadByNumber(contact.getJid());
                        listener.onMessageSelected(thread);
                    }
                }
            }
        });

        // Pause-on-scroll listener from the application, with no other scroll listener chained to
        // it.
        listView.setOnScrollListener(appController.newPauseOnScrollListener((AbsListView.OnScrollListener) null));
    }

    private void updateEmptyView() {
        // Checks messages, not displayItems, so the empty note reflects the last load result.
        int visible = (messages == null || messages.isEmpty()) ? View.VISIBLE : View.GONE;
        emptyNoteView.setVisibility(visible);
    }

    /**
     * Copies messages into a new list on every call, so the adapter never holds the list that a
     * later load replaces.
     */
    private void refreshAdapter() {
        updateEmptyView();
        displayItems = new ArrayList<>();
        if (messages != null)
            displayItems.addAll(messages);

        if (adapter == null) {
            createAdapter();
        }

        adapter.setItems(displayItems);
        adapter.notifyDataSetChanged();
    }


    private void createAdapter() {
        // Only binds the adapter to listView; refreshAdapter supplies the items.
        adapter = new ContentAdapter(chatActivity, 6, null);
        listView.setAdapter(adapter);
    }

    /**
     * A load ends in one of three ways: null when the manager has no threads, an empty list after
     * an exception, or the filtered threads sorted by timestamp.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<ChatThread>> {
        @Override
        protected void onPreExecute() {
            // The progress bar is shown only while no adapter exists.
            if (adapter == null) {
                loadingProgressBar.setVisibility(View.VISIBLE);
                loadingProgressBar.setEnabled(true);
            }
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ChatThread> doInBackground(Void... params) {
            return loadMessages(params);
        }

        protected ArrayList<ChatThread> loadMessages(Void... params) {
            try {
                ArrayList<ChatThread> list = new ArrayList<>();
                // Asks the manager for getThreads up to three times: twice for this check and once
                // for the loop.
                if (messageBusiness.getThreads() != null && !messageBusiness.getThreads().isEmpty()) {
                    for (ChatThread thread : messageBusiness.getThreads()) {
                        // Threads failing isDisplayable are left out, so the list can be empty
                        // even when the manager holds threads.
                        if (thread.isDisplayable(messageBusiness))
                            list.add(thread);
                    }
                } else {
                    // The null result reaches onLoadFinished, which sets messages to null and
                    // shows the empty note.
                    return null;
                }
                if (!list.isEmpty()) {
                    Collections.sort(list, SortComparators.timestampComparator());
                }
                return list;
            } catch (Exception e) {
                AppLogger.error(TAG, "Exception", e);
            }
            // Reached only after an exception, so a failed load shows the empty state instead of
            // crashing.
            return new ArrayList<>();
        }

        @Override
        protected void onPostExecute(ArrayList<ChatThread> threads) {
            onLoadFinished(threads);
        }

        /**
         * Runs on the UI thread through onPostExecute; it hides the progress bar and then redraws
         * the list from the new result.
         */
        protected void onLoadFinished(ArrayList<ChatThread> list) {
            loadingProgressBar.setEnabled(false);
            loadingProgressBar.setVisibility(View.GONE);
            messages = list;
            refreshAdapter();
            super.onPostExecute(list);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startLoadTask() {
        AppLogger.info(TAG, "startAsynctaskInitThreads");
        // Cancelling the previous task keeps a stale load from applying its result, because a
        // cancelled AsyncTask calls onCancelled instead of onPostExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LoadMessagesTask();
        // On Honeycomb and later, the thread pool lets this load run beside other AsyncTasks
        // instead of waiting behind them on the default serial executor.
        if (DeviceUtils.isHoneycombOrLater()) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // A host that is not a ChatActivity fails here with a plain ClassCastException; the
        // listener cast below rethrows with a message.
        this.chatActivity = (ChatActivity) context;
        this.appController = (ApplicationController) chatActivity.getApplicationContext();
        try {
            this.listener = (OnMessageActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: initViews must come before setupViews, which attaches listeners to
        // listView, and before createAdapter, which sets its adapter.
        rootView = inflater.inflate(R.layout.fragment_thread_detail_inbox, container, false);
        initViews(rootView);
        setupViews();
        initManagers();
        createAdapter();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Clearing these fields ends the fragment's links to the activity and application.
        AppLogger.warn(TAG, "onDetach");
        super.onDetach();
        this.listener = null;
        this.chatActivity = null;
        this.appController = null;
    }

    @Override
    public void onPause() {
        // Undoes every registration made in onResume or addNewContact.
        ListenerManager.getInstance().removeDataLoadListener(this);
        ListenerManager.getInstance().removeContactListener(this);
        MessageManager.removeMessageListener(this);
        MessageManager.removeThreadListener(this);
        // Runnables that were already posted still run on the old Handler; only new posts are
        // dropped.
        handler = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.info(TAG, "onResume");
        // A fresh Handler for each resume, since onPause discards the old one.
        if (handler == null) handler = new Handler();
        // The data-load listener is always registered; the others wait until the data is ready,
        // after which addNewContact registers them.
        ListenerManager.getInstance().addDataLoadListener(this);
        if (appController.isDataReady()) {
            MessageManager.addMessageListener(this);
            MessageManager.addThreadListener(this);
            ListenerManager.getInstance().addContactListener(this);
            startLoadTask();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Stopping cancels an unfinished load, so its result is never applied to the views.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onStop();
    }

    @Override
    public void onMediaIndex(MediaModel entry, int adapterPosition) {
        AppLogger.warn(TAG, "onUpdateMediaDetail from sv: " + adapterPosition);
    }

    private void postToHandler(Runnable runnable) {
        // The field is copied to a local first, so a concurrent onPause setting it to null cannot
        // cause a null dereference between the check and the post.
        Handler h = handler;
        if (h != null) h.post(runnable);
    }

    /**
     * Redraws the current items and the empty note without loading again.
     */
    @Override
    public void onIndexD(int position) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }
        });
    }

    /**
     * Rebuilds the rows from the messages already held, without querying the manager.
     */
    @Override
    public void onIndexC(int threadId) {
        AppLogger.info(TAG, "onRefreshMessage");
        postToHandler(new Runnable() {
            @Override
            public void run() {
                refreshAdapter();
            }
        });
    }


    @Override
    public void onCount2(int visibility) {

    }

    @Override
    public void onFinish2() {

    }

    @Override
    public void onTextB(String action) {

    }

    /**
     * Data became ready, so the whole list is loaded again.
     */
    @Override
    public void onReady() {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                startLoadTask();
            }
        });
    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onPresenceChanged(ContactModel rosterElement) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                // The adapter is checked here because contact changes can arrive before any
                // adapter exists.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onMessageSendResult(int event, ChatMessage msgRequest, boolean isFavorite, String action) {

    }

    @Override
    public void onNewMessage(ChatMessage message, ChatThread thread) {
        AppLogger.info(TAG, "notifyNewIncomingMessage");
        postToHandler(new Runnable() {
            @Override
            public void run() {
                startLoadTask();
            }
        });
    }

    @Override
    public void onSendMessageResult(ChatMessage message, RequestInfo requestInfo) {
        postToHandler(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onThreadRefresh(ChatThread thread) {

    }

    @Override
    public void onThreadStateChanged(ChatThread thread, int roomId) {
        // Only roomId 200 leads to a redraw; every other value is ignored.
        if (roomId == 200) {
            postToHandler(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onTyping(String threadId, ChatThread message) {

    }

    @Override
    public void addNewContact() {
        // Ignored while paused, so no listeners are registered between onPause and onResume.
        if(handler == null) return;
        MessageManager.addMessageListener(this);
        MessageManager.addThreadListener(this);
        ListenerManager.getInstance().addContactListener(this);
        postToHandler(new Runnable() {
            @Override
            public void run() {
                startLoadTask();
            }
        });
    }
}
