/*
 * Shows the delivery and read state of one message in a chat thread, either as one
 * "sent/delivered/seen + time" line or as a list of per-recipient records. The thread id, message
 * id and a toolbar status text come from arguments or saved state; updateHeader looks up the
 * thread and message, fills the toolbar title and picks the view. Data is loaded in onResume when
 * the application data is ready, or otherwise when addNewContact is called. Contact, data-load and
 * thread listeners are registered while resumed and removed in onPause, and their callbacks post
 * UI work to a Handler created in onResume.
 */
package com.jalrolix.mocha.threaddetail;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.TypedItemAdapter;
import com.jalrolix.mocha.activity.MessageDetailActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.MediaItemListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.ui.EllipsisTextView;

import java.util.ArrayList;
import java.util.HashSet;

public class StatusMessageFragment extends Fragment implements MediaItemListener, ContactListener, PauseListener {
    private static final String TAG = "a";

    private MessageDetailActivity activity;
    private TypedItemAdapter messageAdapter;
    private ArrayList<ChatMessage> messages;
    private MessageManager messageManager;
    private Resources resources;
    private int threadId;
    private int messageId;
    private ChatThread thread;
    private ChatMessage message;
    private EllipsisTextView titleView;
    private TextView statusTextView;
    private TextView sentStatusText;
    private ImageButton shareMusicButton;
    private ImageButton attachButton;
    private View profileLayout;
    private View backLayout;
    private Handler handler;
    private ContactManager dataManager;
    private ApplicationController app;
    private ProgressBar loadingBar;
    private int threadType;
    private ListView listView;
    private String abStatus;

    /**
     * Use this factory method to create a new instance of this
     * fragment using the provided parameters.
     *
     * @param threadId id of the thread
     * @param messageId id of the message
     * @param abStatus status text shown in the action bar
     * @return A new instance of fragment StatusMessageFragment.
     */
    public static StatusMessageFragment newInstance(int threadId, int messageId, String abStatus) {
        StatusMessageFragment fragment = new StatusMessageFragment();
        Bundle args = new Bundle();
        args.putInt("thread_id", threadId);
        args.putInt("id", messageId);
        args.putString("ab_status", abStatus);
        fragment.setArguments(args);
        return fragment;
    }

    public StatusMessageFragment() {

    }

    /**
     * Returns null for a null or empty set, and an empty list when no record has status 8.
     */
    private ArrayList<ChatMessage> filterMessagesByType(HashSet<ChatMessage> chatMessages) {
        if (chatMessages == null || chatMessages.isEmpty()) {
            return null;
        }
        ArrayList<ChatMessage> messagesFilter = new ArrayList<>();
        for (ChatMessage chatMessage : chatMessages) {
            // Status 8 records make up the second group of the list built in loadMessages.
            if (chatMessage.getStatus() == 8) {
                messagesFilter.add(chatMessage);
            }
        }

        return messagesFilter;
    }

    /**
     * With no status 8 records every record is returned whatever its status. Example: {A status 3
     * sender x, B status 8 sender y, C status 3 sender y} gives read [B] and keeps only A, since y
     * already appears in read.
     */
    private ArrayList<ChatMessage> filterNewMessages(HashSet<ChatMessage> chatMessages, ArrayList<ChatMessage> messageRead) {
        if (chatMessages == null || chatMessages.isEmpty()) {
            return null;
        }

        if (messageRead == null || messageRead.isEmpty()) {
            return new ArrayList<>(chatMessages);
        }

        // keeps status 3 records whose sender is not already in messageRead
        ArrayList<ChatMessage> messagesFilter = new ArrayList<>();
        for (ChatMessage chatMessage : chatMessages) {
            if (chatMessage.getStatus() == 3
                    && !containsMessage(chatMessage, messageRead)) {
                messagesFilter.add(chatMessage);
            }
        }
        return messagesFilter;
    }

    /**
     * Toolbar views come from the activity's toolbar, not from rootView; the loading bar and both
     * menu buttons start hidden.
     */
    private void bindViews(View rootView, LayoutInflater inflater, ViewGroup container) {
        listView = (ListView) rootView.findViewById(R.id.status_message_listview);
        loadingBar = (ProgressBar) rootView.findViewById(R.id.fragment_loading_progressbar);
        sentStatusText = (TextView) rootView.findViewById(R.id.status_message_sent_txt);
        View bar = activity.getToolbar();
        titleView = (EllipsisTextView) bar.findViewById(R.id.ab_title);
        statusTextView = (TextView) bar.findViewById(R.id.ab_status_text);
        shareMusicButton = (ImageButton) bar.findViewById(R.id.message_menu_share_music);
        attachButton = (ImageButton) bar.findViewById(R.id.message_menu_attach);
        profileLayout = bar.findViewById(R.id.ab_profile_chat_layout);
        backLayout = bar.findViewById(R.id.ab_back_layout);
        loadingBar.setVisibility(View.GONE);
        shareMusicButton.setVisibility(View.GONE);
        attachButton.setVisibility(View.GONE);
    }

    private boolean containsMessage(ChatMessage msg, ArrayList<ChatMessage> messageRead) {
        if (messageRead == null || messageRead.isEmpty()) {
            return false;
        }

        for (ChatMessage message : messageRead) {
            // Matches on sender, not on message identity, so one read record hides every status 3
            // record from the same sender.
            if (message.getSender().equals(msg.getSender())) {
                return true;
            }
        }
        return false;
    }

    private void setupProfileClick() {
        setupBackClick();
        // The profile area gets an empty click listener.
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Clicking the back area in the toolbar runs the activity's back handling.
     */
    private void setupBackClick() {
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    private void updateHeader() {
        // Arguments, when present, override the ids restored in onActivityCreated.
        if (getArguments() != null) {
            threadId = getArguments().getInt("thread_id");
            messageId = getArguments().getInt("id");
            abStatus = getArguments().getString("ab_status");
        }
        thread = messageManager.findThreadById(threadId);
        message = messageManager.findMessageById(messageId, thread);

        // If the thread or message can't be found, the title and body keep whatever they showed
        // before.
        if (thread == null || message == null) {
            return;
        }

        threadType = thread.getThreadType();

        updateTitle();

        // Thread types 0 and 2, and a message with status 1 in any thread, get the single status
        // line; other cases load the per-recipient list.
        if (threadType == 0 || threadType == 2 ||
                message.getStatus() == 1) {
            listView.setVisibility(View.GONE);
            sentStatusText.setVisibility(View.VISIBLE);
            // Example: a type 0 thread with a status 3 message shows the delivered text plus its
            // time; a status other than 1 or 3 shows the seen text.
            if (message.getStatus() == 1) {
                sentStatusText.setText(resources.getString(R.string.sent) + " " + TimeHelper.formatTime(message.getTime()));
            } else if (message.getStatus() == 3) {
                sentStatusText.setText(resources.getString(R.string.delivered) + " " + TimeHelper.formatTime(message.getTime()));
            } else {
                sentStatusText.setText(resources.getString(R.string.seen) + " " + TimeHelper.formatTime(message.getTime()));
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            sentStatusText.setVisibility(View.GONE);
            loadMessages();
        }
    }

    /**
     * Only thread types 1, 4 and 0 change the title; any other type leaves the toolbar as it was.
     */
    private void updateTitle() {
        if (threadType == 1) {
            statusTextView.setVisibility(View.VISIBLE);
            titleView.setText(app.getMessageManager().getThreadDisplayName(thread));
            statusTextView.setText(dataManager.joinDisplayNames(thread.getMembers()));
        } else if (threadType == 4) {
            statusTextView.setVisibility(View.VISIBLE);
            titleView.setText(app.getMessageManager().getThreadDisplayName(thread));
            statusTextView.setText(dataManager.joinDisplayNames(thread.getMembers()));
            // Type 4 is like type 1 but adds the ic_ab_broadcast drawable to the right of the
            // title.
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ab_broadcast, 0);
        } else if (threadType == 0) {
            String threadName = thread.getDisplayName();
            String name = messageManager.getStrangerDisplayName(threadName);
            titleView.setText(name);
            // The status line is hidden when the status text passed in is null or empty.
            if (TextUtils.isEmpty(abStatus)) {
                statusTextView.setVisibility(View.GONE);
            } else {
                statusTextView.setVisibility(View.VISIBLE);
                statusTextView.setText(abStatus);
            }
        }
    }

    /**
     * The adapter is created once and then reused; it is attached again only if the list view
     * holds a different adapter.
     */
    private void updateListView() {
        if (messageAdapter == null) {
            messageAdapter = new TypedItemAdapter(activity, messages, threadType);
            listView.setAdapter(messageAdapter);
        } else {
            messageAdapter.setItems(messages);
            if (listView.getAdapter() != messageAdapter) {
                listView.setAdapter(messageAdapter);
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    private void loadMessages() {
        // Copying into a HashSet drops duplicates as judged by ChatMessage equality, and HashSet
        // iteration order means records within each group have no set order.
        HashSet<ChatMessage> messagesSet = new HashSet<>(messageManager.getDeliveryRecords(message));
        ArrayList<ChatMessage> readMessages = filterMessagesByType(messagesSet);
        ArrayList<ChatMessage> deliverMessages = filterNewMessages(messagesSet, readMessages);

        messages = new ArrayList<>();
        // Records from filterNewMessages come first and status 8 records follow.
        if (deliverMessages != null && !deliverMessages.isEmpty()) {
            messages.addAll(deliverMessages);
        }
        if (readMessages != null && !readMessages.isEmpty()) {
            messages.addAll(readMessages);
        }
        if (messages.isEmpty()) {
            //add them item cho sent
            messages.add(createPlaceholderMessage());
        }
        updateListView();
    }

    private ChatMessage createPlaceholderMessage() {
        int statusMessage = message.getStatus();
        long time = message.getTime();
        String myNumber = "";
        if (thread.getMembers() != null && thread.getMembers().size() > 0) {
            // The first member of the thread is used as the sender, or an empty string if the
            // thread has no members.
            myNumber = thread.getMembers().get(0);
        }
        ChatMessage msg = new ChatMessage();
        msg.setSender(myNumber);
        msg.setStatus(statusMessage);
        msg.setTime(time);
        return msg;
    }

    @Override
    public void onCount2(int totalUnread) {
    }

    @Override
    public void onPresenceChanged(ContactModel entry) {
        // Presence changes matter only for type 0 threads, and only after onResume has created the
        // handler.
        if (handler == null || thread == null || threadType != 0) {
            return;
        }
        String threadNumber = thread.getDisplayName();
        // The thread's display name is compared with the contact's phone number; on a match the
        // title refresh runs through the handler.
        if (threadNumber != null && threadNumber.equals(entry.getPhoneNumber())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateTitle();
                }
            });
        }
    }

    @Override
    public void onThreadRefresh(ChatThread threadChange) {
    }

    @Override
    public void onThreadStateChanged(ChatThread threadChange, int event) {
        if (thread == null) {
            return;
        }
        // Only events for the thread on screen are handled.
        if (threadChange.getId() != thread.getId()) {
            return;
        }
        switch (event) {
            // Event 200 refreshes the title with the thread display name, and event 201 refreshes
            // the joined member names.
            case 200:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        titleView.setText(app.getMessageManager().getThreadDisplayName(thread));
                    }
                });
                break;
            case 201:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        statusTextView.setText(dataManager.joinDisplayNames(thread.getMembers()));
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onEmpty() {
        // handler is null before the first onResume and after onDestroy, so late callbacks do
        // nothing.
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateTitle();
            }
        });
    }

    @Override
    public void onReady() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateTitle();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Restores the ids from saved state; updateHeader still prefers arguments when they exist.
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            threadId = savedInstanceState.getInt("thread_id");
            messageId = savedInstanceState.getInt("id");
            abStatus = savedInstanceState.getString("ab_status");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MessageDetailActivity; any other activity throws a ClassCastException
        // here.
        this.activity = (MessageDetailActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.info(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_status_message, container, false);
        // Managers and resources must be set before bindViews and before any listener callback can
        // reach updateTitle.
        app = (ApplicationController) activity.getApplicationContext();
        messageManager = app.getMessageManager();
        dataManager = app.getContactManager();
        resources = activity.getResources();
        bindViews(rootView, inflater, container);
        setupProfileClick();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.info(TAG, "onDestroy");
        // Clearing the handler makes the null checks in the callbacks return early after
        // destruction.
        handler = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Unregisters all three listeners, including the thread listener that is only added when
        // data was ready or when addNewContact ran.
        ListenerManager.getInstance().removeDataLoadListener(this);
        ListenerManager.getInstance().removeContactListener(this);
        MessageManager.removeThreadListener(this);
        super.onPause();
        AppLogger.info(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        ListenerManager.getInstance().addDataLoadListener(this);
        ListenerManager.getInstance().addContactListener(this);
        AppLogger.info(TAG, "onResume");

        // Created here, in onResume, so posted runnables run on the thread that runs onResume.
        if (handler == null) {
            handler = new Handler();
        }
        // When data is not ready the loading bar stays visible and the header is filled later by
        // addNewContact.
        if (app.isDataReady()) {
            loadingBar.setVisibility(View.GONE);
            MessageManager.addThreadListener(this);
            updateHeader();
        } else {
            loadingBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("thread_id", threadId);
        outState.putInt("id", messageId);
        outState.putString("ab_status", abStatus);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        AppLogger.info(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void addNewContact() {
        if (handler == null) {
            return;
        }
        // Registers the thread listener and, through the handler, hides the loading bar and fills
        // the header, finishing what onResume put off.
        MessageManager.addThreadListener(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.GONE);
                updateHeader();
            }
        });
    }

}
