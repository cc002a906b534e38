/*
 * Keeps the chat threads in memory with their loaded messages, mirrors changes into MessageDao,
 * ThreadDao and EventMessageDao, and passes events to the static listener lists. Incoming XMPP
 * stanzas enter through the process methods. These drop repeats through a bounded list of packet
 * ids, find or create the target thread, store the message, and then tell the listeners and the
 * notification helper. Outgoing traffic (group IQ requests, chat messages, music invites) is built
 * here and handed to the XMPP manager. Replies and receipts come back through the same process
 * methods, which update message status and read state. init() must run before any other member,
 * since it creates the DAOs and listener lists, and loadMessages() then fills the thread list from
 * the database.
 */
package com.jalrolix.mocha.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.activity.QuickReplyActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageDirection;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageType;
import com.jalrolix.mocha.database.dao.EventMessageDao;
import com.jalrolix.mocha.database.dao.MessageDao;
import com.jalrolix.mocha.database.dao.ThreadDao;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.database.model.message.StatusMessage;
import com.jalrolix.mocha.gcm.GcmRegistrar;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.SortComparators;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.helper.view.CryptoHelper;
import com.jalrolix.mocha.listener.MediaItemListener;
import com.jalrolix.mocha.listener.MediaPlayerListener;
import com.jalrolix.mocha.listener.ProfileListener;
import com.jalrolix.mocha.listener.ProgressListener;
import com.jalrolix.mocha.listener.TextListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.DisplayNameUtils;
import com.jalrolix.mocha.network.connection.RequestInfo;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.notification.NotificationHelper;
import com.jalrolix.mocha.restful.UrlBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.XMPPError;

/**
 * One instance is built per ApplicationController, but the listener fields below are static: they
 * are shared by every instance and replaced by each init().
 */
public class MessageManager implements TextListener {
    private static final String TAG = "m";
    /**
     * Message-level listeners, null until init(). The notify methods check for null, but
     * addMessageListener and removeMessageListener dereference the list directly, so they must run
     * after init().
     */
    private static ArrayList<MediaPlayerListener> messageListeners;
    /**
     * Thread-level listeners. Each notifyThread method passes its own code to
     * onThreadStateChanged: notifyThreadUpdated 200, notifyThreadFlagChanged 201,
     * notifyThreadRemoved 202, notifyThreadDeleted 203.
     */
    private static ArrayList<MediaItemListener> threadListeners;
    /**
     * A single slot, not a list: setting a new listener replaces the previous one. Read by
     * notifyProfileChanged and notifyTrackingChanged.
     */
    private static ProfileListener chatStateListener;
    /**
     * A single slot for room lock events from notifyRoomLock; while it is null those events are
     * dropped.
     */
    private static ProgressListener roomLockListener;
    /**
     * Numbers that have already had the stranger alert. Null until the first
     * shouldShowStrangerAlert call loads them from preferences.
     */
    private ArrayList<String> strangerAlertNumbers;
    /**
     * All threads in memory. CopyOnWriteArrayList lets the find methods iterate while other
     * threads add or remove entries. loadMessages replaces the whole list with the DAO's result,
     * so references taken earlier go stale.
     */
    private CopyOnWriteArrayList<ChatThread> threads;
    private MessageDao messageDao;
    private ThreadDao threadDao;
    private EventMessageDao deliveryDao;
    private BlockChecker blockChecker;
    private Resources resources;
    /**
     * The last code seen by processErrorResponse; it picks which error code and text are reported
     * to listeners.
     */
    private int gsmErrorCode;
    /**
     * Many handlers reassign this from the account manager before use. processIncomingContent
     * reads whatever value was last stored.
     */
    private String myNumber;
    private ContactManager contactManager;
    /**
     * Holds outgoing packets by packet id so that receipts can be matched. getPacket can return a
     * ChatMessage or a ReceiptPacket, and the process methods branch on which one it is.
     */
    private RetryManager packetStore;
    /**
     * Answers the user settings read here: send seen, notification, preview, quick reply, muted
     * threads and popup on the lock screen.
     */
    private PreferenceManager readStateManager;
    /**
     * Sliding window of recently handled packet ids, used by isDuplicatePacket. rememberPacketId
     * caps it at 2001 entries, and loadMessages seeds it with up to 500 ids from the database.
     */
    private LinkedList<String> recentPacketIds;
    private AppStateManager appStateManager;
    private OfficialHandler officialHandler;
    private MessageRequestHelper syncHandler;
    /**
     * Null unless initPendingSeenMessages has run. While it is non-null, processDeliverPacket
     * collects the sent messages that just became seen; flushPendingSeen can set it back to null.
     */
    private CopyOnWriteArrayList<ChatMessage> pendingSeenMessages;
    private boolean suppressUpdates;
    private SharedPreferences preferences;
    /**
     * Set to true only at the end of loadMessages and reported by isMessageLoaded; init() resets
     * it to false.
     */
    private boolean threadsLoaded = false;
    /**
     * True only while saveThread is inserting a thread; reported by isUpdatingThread.
     */
    private boolean threadUpdating = false;
    /**
     * Link and service type for logShareFacebook. Both must be set for a request to go out, and
     * both are cleared only after a successful response.
     */
    private String shareLinkUrl = null;
    private String shareServiceType = null;
    /**
     * The three old folder patterns and their replacement folders are used only by
     * updateMediaPaths. Each pattern is replaced wherever it occurs in a stored file path.
     */
    private Pattern imageFolderPattern = Pattern.compile("/Mocha/Mocha Images");
    private Pattern voicemailFolderPattern = Pattern.compile("/Mocha/.Voicemails");
    private Pattern videoFolderPattern = Pattern.compile("/Mocha/Mocha Videos");
    private String newImageFolder = "/Mocha_Timor/Mocha Images";
    private String newVoicemailFolder = "/Mocha_Timor/.Voicemails";
    private String newVideoFolder = "/Mocha_Timor/Mocha Videos";
    private ApplicationController applicationController;
    /**
     * Set by setActivity and cleared by clearActivity; read through getCurrentActivity.
     */
    private BaseSlidingFragmentActivity currentActivity;
    /**
     * One-shot flag: the next UpdateUnreadAndSendSeenMessageTask to finish calls
     * notifyThreadUpdated and resets the flag to false.
     */
    private boolean needNotifyThread = false;

    /**
     * Only stores the controller. The DAOs, listeners and helpers stay null until init() is
     * called.
     */
    public MessageManager(ApplicationController ctx) {
        this.applicationController = ctx;
    }

    /**
     * Clears the new-message flags of a thread on a worker thread, then on the UI thread tells
     * message listeners to redraw it. Only received messages lose their flag; the read state, the
     * unread counter and the database are left as they are.
     */
    private class UpdateUnreadMessageTask extends AsyncTask<Void, Void, Void> {
        int threadId;
        ChatThread thread;

        public UpdateUnreadMessageTask(int threadId, ChatThread thread) {
            this.threadId = threadId;
            this.thread = thread;
        }

        /**
         * Runs on the worker thread and changes only the in-memory flags of the thread and its
         * received messages.
         */
        protected Void runUpdateUnread(Void... params) {
            AppLogger.info(TAG, "UpdateUnreadMessageTask doInBackground");
            thread.setHasNewMessage(false);
            for (ChatMessage chat : thread.getAllMessages()) {
                if (chat.getDirection().equals(MessageDirection.received) && chat.isNewMessage()) {
                    chat.setNewMessage(false);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after runUpdateUnread, so listeners redraw from the UI thread.
         */
        protected void finishUpdateUnread(Void result) {
            super.onPostExecute(result);
            notifyMessagesChanged(threadId);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runUpdateUnread(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishUpdateUnread(result);
        }
    }

    /**
     * Writes a batch of threads through ThreadDao on a worker thread. A null list does nothing,
     * and nothing is reported back to the caller.
     */
    private class SaveThreadsTask extends AsyncTask<Void, Void, Void> {
        private ArrayList<ChatThread> threads;

        public SaveThreadsTask(ArrayList<ChatThread> threads) {
            this.threads = threads;
        }

        protected Void runSaveThreads(Void... params) {
            if (threads != null) {
                threadDao.saveThreadsInBackground(threads);
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runSaveThreads(params);
        }
    }

    /**
     * Writes one thread through ThreadDao on a worker thread, for saveThreadAsync; a null thread
     * does nothing.
     */
    private class UpdateThreadTask extends AsyncTask<Void, Void, Void> {
        private ChatThread thread;

        public UpdateThreadTask(ChatThread thread) {
            this.thread = thread;
        }

        protected Void runUpdateThread(Void... params) {
            if (thread != null) {
                threadDao.updateThread(thread);
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runUpdateThread(params);
        }
    }

    /**
     * Marks a thread's messages read on a worker thread, sends seen reports for the received
     * messages that ask for one, and clears the thread's unread counter and notification; the
     * UI-thread step then refreshes listeners and the badge.
     */
    private class UpdateUnreadAndSendSeenMessageTask extends AsyncTask<Void, Void, Void> {
        private ChatThread thread;
        private CopyOnWriteArrayList<ChatMessage> messages;

        public UpdateUnreadAndSendSeenMessageTask(ChatThread thread, CopyOnWriteArrayList<ChatMessage> messages) {
            this.thread = thread;
            this.messages = messages;
        }

        /**
         * Read state moves 0 → 1 → 2 for received messages. 1 means a seen report has been queued,
         * and processReceivedPacket sets 2 when the report's receipt comes back. With seen reports
         * off, messages go straight to 2.
         */
        protected Void runMarkSeen(Void... params) {
            AppLogger.info(TAG, "UpdateUnreadAndSendSeenMessageTask doInBackground");
            if (thread != null && messages != null) {
                // The counter and notifications are reset only when there were unread messages, so
                // repeated calls skip these writes.
                if (thread.getNumOfUnreadMessage() > 0) {
                    thread.setNumOfUnreadMessage(0);
                    threadDao.updateThread(thread);
                    NotificationHelper.getInstance(applicationController).cancelNotification(applicationController, thread.getId());
                    NotificationHelper.getInstance(applicationController).notifyUnreadMessages(applicationController, thread.getId());
                }
                // Thread types other than 0 and 1 get no seen reports. All messages of such a
                // thread are set to read state 2 in the DB in one update, and the loop below is
                // skipped.
                if (thread.getThreadType() != 1 && thread.getThreadType() != 0) {
                    messageDao.updateReadStateOfThread(thread.getId(), 2);
                    return null;
                }
                // listMessageChanged collects the messages whose state changed and must be saved.
                // listSeenMsg collects the received messages to report as seen. A message already
                // at state 1 can be reported again without being saved.
                ArrayList<ChatMessage> listMessageChanged = new ArrayList<>();
                CopyOnWriteArrayList<ChatMessage> listSeenMsg = new CopyOnWriteArrayList<>();
                // With seen reports turned off, each received message not already at 2 is moved to
                // 2 and saved, and nothing is sent.
                boolean seenDisabled = !readStateManager.isSendSeenEnabled();
                for (ChatMessage chat : messages) {
                    if (chat.getDirection().equals(MessageDirection.received)) {
                        if (seenDisabled) {
                            if (chat.getReadState() == 2) {
                                continue;
                            }
                            chat.setReadState(2);
                        } else if (chat.getReadState() == 0) {
                            if (chat.isNeedSendSeen()) {
                                chat.setReadState(1);
                                listSeenMsg.add(chat);
                            } else {
                                chat.setReadState(2);
                            }
                        } else {
                            // State 1 means a report was queued before but its receipt has not
                            // moved the message to 2. It is queued again but not saved, since its
                            // state does not change. Without a pending report it is finished at 2.
                            if (chat.getReadState() != 1) {
                                continue;
                            }
                            if (chat.isNeedSendSeen()) {
                                listSeenMsg.add(chat);
                                continue;
                            }
                            chat.setReadState(2);
                        }
                    } else {
                        // My own sent messages at state 0 move to 1 and are saved; sent messages
                        // in other states are left alone.
                        if (chat.getReadState() != 0) {
                            continue;
                        }
                        chat.setReadState(1);
                    }
                    listMessageChanged.add(chat);
                }
                // Saved before the seen report is sent, so this batch cannot overwrite the state 2
                // that a later receipt writes in processReceivedPacket.
                MessageManager.this.updateListMessage(listMessageChanged);
                if (!listSeenMsg.isEmpty()) {
                    applicationController.getXmppManager().sendSeenMessages(listSeenMsg, thread);
                    // Suppression is lifted only when reports were actually sent.
                    MessageManager.this.setSuppressUpdates(false);
                }
            }
            return null;
        }

        /**
         * UI thread: the thread's messages are redrawn and the launcher badge is refreshed. Thread
         * listeners are told only when setNeedNotifyThread(true) was called before.
         */
        protected void finishMarkSeen(Void result) {
            super.onPostExecute(result);
            MessageManager.notifyMessagesChanged(thread.getId());
            MessageManager.this.applicationController.updateNotificationBadge();
            if (needNotifyThread) {
                needNotifyThread = false;
                MessageManager.notifyThreadUpdated(thread);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runMarkSeen(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishMarkSeen(result);
        }
    }

    /**
     * Replacing the listener lists drops every listener registered before this call. threadsLoaded
     * stays false until loadMessages runs.
     */
    public void init() {
        messageDao = MessageDao.getInstance(applicationController);
        threadDao = ThreadDao.getInstance(applicationController);
        deliveryDao = EventMessageDao.getInstance(applicationController);
        threads = new CopyOnWriteArrayList<>();
        // Preferences file that holds the stranger alert list (see loadStrangerAlerts and
        // saveStrangerAlerts).
        preferences = applicationController.getSharedPreferences("com.jalrolix.reeng.app", 0);
        blockChecker = applicationController.getBlockChecker();
        contactManager = applicationController.getContactManager();
        threadsLoaded = false;
        messageListeners = new ArrayList<>();
        threadListeners = new ArrayList<>();
        readStateManager = PreferenceManager.getInstance(applicationController);
        resources = applicationController.getResources();
        packetStore = RetryManager.getInstance(applicationController);
        // A fresh, empty duplicate window: packet ids seen before init are forgotten until
        // loadMessages reseeds the list from the DB.
        recentPacketIds = new LinkedList<>();
        appStateManager = applicationController.getAppStateManager();
        // Both helpers are built with a reference back to this manager and the controller.
        officialHandler = new OfficialHandler(this, applicationController);
        syncHandler = new MessageRequestHelper(this, applicationController);
    }

    /**
     * Builds an unsaved, received text message with a fresh packet id, read state 0, status 4 and
     * the current time. processIncomingMessage then overwrites the packet id and type with the
     * packet's values.
     */
    private ChatMessage buildMessage(int threadId, String sender, String receiver, String content) {
        ChatMessage message = new ChatMessage();
        message.setPacketId(CryptoHelper.getInstance().generatePacketId());
        message.setReceiver(receiver);
        message.setReadState(0);
        message.setThreadId(threadId);
        message.setDirection(MessageDirection.received);
        message.setTime(new Date().getTime());
        message.setSender(sender);
        message.setMessageType(MessageType.text);
        message.setStatus(4);
        message.setContent(content);
        return message;
    }

    /**
     * Looks the message up in three places, in order: the given object, the threads in memory,
     * then the DB. Each lookup runs only if the one before found nothing; null is returned with a
     * warning when all three miss.
     */
    private ChatMessage resolveMessage(String packetId, ChatMessage existingMessage) {
        if (existingMessage == null) {
            existingMessage = findMessageByPacketId(packetId);
        }
        if (existingMessage == null) {
            existingMessage = messageDao.findMessageByPacketId(packetId);
            AppLogger.warn(TAG, "In DB " + existingMessage);
        }
        if (existingMessage == null) {
            AppLogger.warn(TAG, "can not find message with packetid = " + packetId);
        }
        return existingMessage;
    }

    /**
     * Unlike buildMessage, this stores the message at once through insertMessageToDb, which
     * assigns its id and moves the thread's last message id. Callers then only pass it to
     * addMessageAndNotify; the caller chooses the read state.
     */
    private ChatMessage buildNotificationMessage(String content, String receiver, String sender, ChatThread thread, int readState) {
        ChatMessage message = new ChatMessage();
        message.setPacketId(CryptoHelper.getInstance().generatePacketId());
        message.setReceiver(receiver);
        message.setSender(sender);
        message.setReadState(readState);
        message.setThreadId(thread.getId());
        message.setDirection(MessageDirection.received);
        message.setTime(new Date().getTime());
        message.setStatus(4);
        message.setMessageType(MessageType.notification);
        message.setContent(content);
        insertMessageToDb(thread, message);
        return message;
    }

    /**
     * Shared builder for official (type 2) and room (type 3) threads. Server id, name and status
     * come from the caller, the last message id starts at -1, and the thread is not stored yet.
     */
    private ChatThread buildThread(int threadType, String serverId, String name, int status) {
        ChatThread thread = new ChatThread();
        thread.setThreadType(threadType);
        thread.setState(0);
        thread.setName(name);
        thread.setServerId(serverId);
        thread.setLastChangeTime(TimeHelper.getCurrentTime());
        thread.setThreadStatus(status);
        thread.setLastMessageId(-1);
        return thread;
    }

    /**
     * Builds a one-to-one thread (type 0) whose only member is the number. Creation and change
     * times are both now and status is 0; the caller stores it.
     */
    private ChatThread buildThreadWithNumber(String number, String friendName) {
        ChatThread thread = new ChatThread();
        thread.setThreadType(0);
        thread.setState(0);
        thread.addMember(number);
        thread.setName(friendName);
        thread.setLastChangeTime(TimeHelper.getCurrentTime());
        thread.setTimeCreated(TimeHelper.getCurrentTime());
        thread.setThreadStatus(0);
        thread.setLastMessageId(-1);
        return thread;
    }

    /**
     * Code 201 to every thread listener. It is sent after member or admin lists change and after
     * broadcast members are removed.
     */
    public static void notifyThreadFlagChanged(ChatThread thread) {
        if (threadListeners != null && !threadListeners.isEmpty()) {
            for (MediaItemListener listener : threadListeners) {
                listener.onThreadStateChanged(thread, 201);
            }
        }
    }

    /**
     * Calls onThreadRefresh instead of onThreadStateChanged, with no code.
     */
    public static void notifyThreadChanged(ChatThread thread) {
        if (threadListeners != null && !threadListeners.isEmpty()) {
            for (MediaItemListener listener : threadListeners) {
                listener.onThreadRefresh(thread);
            }
        }
    }

    /**
     * Code 203; processGroupMessage also sends it after a group avatar change.
     */
    public static void notifyThreadDeleted(ChatThread thread) {
        if (threadListeners != null && !threadListeners.isEmpty()) {
            for (MediaItemListener listener : threadListeners) {
                listener.onThreadStateChanged(thread, 203);
            }
        }
    }

    /**
     * Code 202; sent after a group's private flag changes, both from replies and from pushed
     * events.
     */
    public static void notifyThreadRemoved(ChatThread thread) {
        if (threadListeners != null && !threadListeners.isEmpty()) {
            for (MediaItemListener listener : threadListeners) {
                listener.onThreadStateChanged(thread, 202);
            }
        }
    }

    /**
     * Code 200; sent after renames and from finishMarkSeen when setNeedNotifyThread asked for it.
     */
    public static void notifyThreadUpdated(ChatThread thread) {
        if (threadListeners != null && !threadListeners.isEmpty()) {
            for (MediaItemListener listener : threadListeners) {
                listener.onThreadStateChanged(thread, 200);
            }
        }
    }

    /**
     * Passes the thread id, lock level and lock duration to the single room lock listener.
     * insertNewMessage passes level 1 for a lock that is already running.
     */
    public static void notifyRoomLock(ChatThread thread, int level, long time) {
        if (roomLockListener != null) {
            roomLockListener.onProgress(thread.getId(), level, time);
        }
    }

    /**
     * Replaces any previous room lock listener; there is only one slot.
     */
    public static void setRoomLockListener(ProgressListener listener) {
        roomLockListener = listener;
    }

    public static void clearRoomLockListener() {
        roomLockListener = null;
    }

    /**
     * Calls onIndexD with the thread id on every message listener. When nobody listens it only
     * logs a warning.
     */
    public static void notifyMessageSent(int threadId) {
        if (messageListeners != null && !messageListeners.isEmpty()) {
            AppLogger.info(TAG, "notifyMessageSentSuccessfully in thread " + threadId + " " + messageListeners.size() + " listeners");
            for (MediaPlayerListener listener : messageListeners) {
                listener.onIndexD(threadId);
            }
            return;
        }
        AppLogger.warn(TAG, "notifyMessageSentSuccessfully but no listener to process");
    }

    /**
     * showDialog and content are passed through unchanged. processSendFailPacket passes null
     * content and false.
     */
    public static void notifyMessageSendError(int threadId, ChatMessage message, boolean showDialog, String content) {
        if (messageListeners != null && !messageListeners.isEmpty()) {
            for (MediaPlayerListener listener : messageListeners) {
                AppLogger.info(TAG, "onNonReengResponse 2");
                listener.onMessageSendResult(threadId, message, showDialog, content);
            }
        }
    }

    /**
     * onMediaIndex with the model and thread id; a warning is logged when no listener is
     * registered.
     */
    public static void notifyUpdateMediaDetail(MediaModel model, int threadId) {
        if (messageListeners != null && !messageListeners.isEmpty()) {
            for (MediaPlayerListener listener : messageListeners) {
                listener.onMediaIndex(model, threadId);
            }
        } else {
            AppLogger.warn(TAG, "notifyUpdateMediaDetail Successfully but no listener to process");
        }
    }

    /**
     * Only hands the message to listeners; this method does not add it to the thread.
     * addMessageAndNotify adds it directly when no listener exists.
     */
    public static void notifyNewMessage(ChatMessage message, ChatThread thread) {
        if (messageListeners != null && !messageListeners.isEmpty()) {
            for (MediaPlayerListener listener : messageListeners) {
                listener.onNewMessage(message, thread);
            }
        }
    }

    /**
     * Used by processErrorResponse, with the mapped error code and text in info.
     */
    public static void notifyMessageResult(ChatMessage message, RequestInfo info) {
        if (messageListeners != null && !messageListeners.isEmpty()) {
            for (MediaPlayerListener listener : messageListeners) {
                listener.onSendMessageResult(message, info);
            }
        }
    }

    /**
     * onTextB with the stranger's number. insertNewMessage calls it after it marks a stranger from
     * another app as accepted.
     */
    public static void notifyStrangerChanged(String number) {
        if (messageListeners != null && !messageListeners.isEmpty()) {
            for (MediaPlayerListener listener : messageListeners) {
                listener.onTextB(number);
            }
        }
    }

    /**
     * Calls onFinish2 on every message listener and does nothing else.
     */
    public static void refreshThreads() {
        if (messageListeners != null && !messageListeners.isEmpty()) {
            for (MediaPlayerListener listener : messageListeners) {
                listener.onFinish2();
            }
        }
    }

    /**
     * onIndexC with the thread id; refreshAll passes -1.
     */
    public static void notifyMessagesChanged(int threadId) {
        if (messageListeners != null && !messageListeners.isEmpty()) {
            for (MediaPlayerListener listener : messageListeners) {
                listener.onIndexC(threadId);
            }
        }
    }

    /**
     * Same callback as notifyMessagesChanged (onIndexC). deleteThread calls it after the thread
     * has left memory.
     */
    public static void notifyThreadCleared(int threadId) {
        if (messageListeners != null && !messageListeners.isEmpty()) {
            for (MediaPlayerListener listener : messageListeners) {
                listener.onIndexC(threadId);
            }
        }
    }

    /**
     * A listener already in the list is ignored. This must run after init(), which creates the
     * list.
     */
    public static void addThreadListener(MediaItemListener listener) {
        if (!threadListeners.contains(listener)) {
            threadListeners.add(listener);
        }
    }

    /**
     * Must run after init(); removing a listener that is not in the list does nothing.
     */
    public static void removeThreadListener(MediaItemListener listener) {
        if (threadListeners.contains(listener)) {
            threadListeners.remove(listener);
        }
    }

    /**
     * A listener already in the list is ignored. This must run after init(), which creates the
     * list.
     */
    public static void addMessageListener(MediaPlayerListener listener) {
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    /**
     * Must run after init(); removing a listener that is not in the list does nothing.
     */
    public static void removeMessageListener(MediaPlayerListener listener) {
        if (messageListeners.contains(listener)) {
            messageListeners.remove(listener);
        }
    }

    /**
     * Only makeAdmin responses are applied. Members whose isAdmin() is true become admins, and members
     * as well unless they are me; other members are left as they are. The thread is saved and flag
     * listeners are notified only when the list is non-empty.
     */
    private void handleGroupAdminError(org.jivesoftware.smack.c.GroupIq groupIq, ChatThread thread) {
        // A reply whose packet id was handled before is ignored entirely.
        if (!isDuplicatePacket(groupIq.getPacketID())) {
            contactManager = applicationController.getContactManager();
            myNumber = applicationController.getAccountManager().getJidNumber();
            ArrayList<org.jivesoftware.smack.c.GroupMember> members = groupIq.getMembers();
            if (members != null && !members.isEmpty()) {
                org.jivesoftware.smack.c.GroupIq.RequestType groupType = groupIq.getRequestType();
                AppLogger.warn(TAG, "processErrorAdminExistGroup groupType: " + groupType);
                if (groupType == org.jivesoftware.smack.c.GroupIq.RequestType.makeAdmin) {
                    for (org.jivesoftware.smack.c.GroupMember member : members) {
                        AppLogger.warn(TAG, "processErrorAdminExistGroup member: " + member.getName());
                        if (member.isAdmin()) {
                            // My own number is kept out of the member list, as elsewhere in this
                            // class, but it can still be added as an admin.
                            if (!(myNumber == null || myNumber.equals(member.getNumber()))) {
                                thread.addMember(member.getNumber());
                            }
                            thread.addAdmin(member.getNumber());
                        }
                    }
                    updateAdminState(thread);
                    threadDao.updateThread(thread);
                    notifyThreadFlagChanged(thread);
                }
            }
        }
    }

    /**
     * Applies a successful group IQ reply to the local thread and sets code 200 in requestInfo;
     * thread is null for create replies. config, and kick or makeAdmin with at least one member,
     * break to the shared save and flag notification at the end. The other cases save, or simply
     * return, on their own.
     */
    private void handleGroupResponse(RequestInfo requestInfo, org.jivesoftware.smack.c.GroupIq groupIq, ChatThread thread) {
        // A repeated reply id skips everything, including the 200 code, so requestInfo keeps
        // whatever code it had before.
        if (!isDuplicatePacket(groupIq.getPacketID())) {
            contactManager = applicationController.getContactManager();
            myNumber = applicationController.getAccountManager().getJidNumber();
            requestInfo.setErrorCode(200);
            String groupName = groupIq.getName();
            // An empty name from the server falls back to the default group name for every case
            // below.
            if (TextUtils.isEmpty(groupName)) {
                groupName = resources.getString(R.string.group_name_default);
            }
            org.jivesoftware.smack.c.GroupIq.RequestType groupType = groupIq.getRequestType();
            ChatMessage notifyMessage;
            switch (groupType) {
                case config:
                    thread.setName(groupName);
                    if (groupIq.getMembers() != null) {
                        ArrayList<String> listParticipant = new ArrayList<>();
                        ArrayList<String> listAdmins = new ArrayList<>();
                        // The list from getMembers() replaces members and admins wholesale. My own number
                        // is kept out of members but can still be an admin, which updateAdminState
                        // depends on.
                        for (org.jivesoftware.smack.c.GroupMember member : groupIq.getMembers()) {
                            if (member.getNumber() != null) {
                                if (!member.getNumber().equals(myNumber)) {
                                    listParticipant.add(member.getNumber());
                                }
                                if (member.isAdmin()) {
                                    listAdmins.add(member.getNumber());
                                }
                            }
                        }
                        thread.setMembers(listParticipant);
                        thread.setAdmins(listAdmins);
                    }
                    updateAdminState(thread);
                    thread.setPrivateGroup(groupIq.getPrivate());
                    thread.setGroupAvatar(groupIq.getAvatar());
                    break;
                // The new group thread is saved and added to the thread list, then handed back
                // through requestInfo.
                case create:
                    requestInfo.setObject(createGroupThread(groupIq.getRoomId(), groupName, groupIq.getMembers(), 1));
                    return;
                case invite:
                    ArrayList<org.jivesoftware.smack.c.GroupMember> members = groupIq.getMembers();
                    ArrayList<String> listIdGood = new ArrayList<>();
                    ArrayList<String> listIdError = new ArrayList<>();
                    ArrayList<String> groupMemberList = thread.getMembers();
                    // Each member carries its own result code. Example with codes 200, 409 and
                    // 500: the 200 number is added and announced as joined. The 409 number is
                    // added only if it is not a member yet, and it is not announced. The 500
                    // number is announced as failed unless it is already a member.
                    for (org.jivesoftware.smack.c.GroupMember member2 : members) {
                        String number = member2.getNumber();
                        int errorCode = member2.getCode();
                        if (errorCode == 200) {
                            listIdGood.add(number);
                        } else if (errorCode != 409) {
                            if (!groupMemberList.contains(number)) {
                                listIdError.add(number);
                            }
                            continue;
                        } else if (thread.getMembers().contains(number)) {
                            continue;
                        }
                        thread.addMember(number);
                    }
                    // The member list is saved even when no notice follows.
                    threadDao.updateThread(thread);
                    // The notice for failed invites is stored at read state 0, the one for joined
                    // members at read state 1.
                    if (listIdError.size() > 0) {
                        notifyMessage = buildNotificationMessage(contactManager.joinDisplayNames(listIdError) + " " + applicationController.getString(R.string.can_not_join_group), myNumber, thread.getServerId(), thread, 0);
                        addMessageAndNotify(notifyMessage, thread);
                    }
                    if (listIdGood.size() > 0) {
                        notifyMessage = buildNotificationMessage(contactManager.joinDisplayNames(listIdGood) + " " + applicationController.getString(R.string.have_joined_group), myNumber, thread.getServerId(), thread, 1);
                        addMessageAndNotify(notifyMessage, thread);
                    }
                    // The caller gets the updated thread back through requestInfo.
                    requestInfo.setObject(thread);
                    return;
                case rename:
                    // The server's echo of my own rename is saved, stored as a notice naming me,
                    // and sent to thread listeners with code 200.
                    thread.setName(groupName);
                    threadDao.updateThread(thread);
                    notifyMessage = buildNotificationMessage(String.format(resources.getString(R.string.msg_noti_rename_group_me), new Object[]{groupName}), myNumber, thread.getServerId(), thread, 1);
                    addMessageAndNotify(notifyMessage, thread);
                    notifyThreadUpdated(thread);
                    return;
                case kick:
                    // Only the first member of the reply is handled. The notice is stored before
                    // the member and admin entries are removed. An empty list returns without
                    // saving.
                    ArrayList<org.jivesoftware.smack.c.GroupMember> listKickNumber = groupIq.getMembers();
                    if (listKickNumber != null && !listKickNumber.isEmpty()) {
                        String numberKicked = listKickNumber.get(0).getNumber();
                        String kickName = getStrangerDisplayName(numberKicked);
                        notifyMessage = buildNotificationMessage(String.format(resources.getString(R.string.msg_noti_kick_member), new Object[]{resources.getString(R.string.you), kickName}), myNumber, thread.getServerId(), thread, 1);
                        addMessageAndNotify(notifyMessage, thread);
                        thread.removeMember(numberKicked);
                        thread.removeAdmin(numberKicked);
                        updateAdminState(thread);
                        break;
                    }
                    return;
                case makeAdmin:
                    // Only the first member is applied: isAdmin() true adds an admin, false
                    // removes one. The notice text depends on whether the number is mine. An empty
                    // list returns without saving.
                    ArrayList<org.jivesoftware.smack.c.GroupMember> listAdminNumber = groupIq.getMembers();
                    if (listAdminNumber != null && !listAdminNumber.isEmpty()) {
                        org.jivesoftware.smack.c.GroupMember member3 = listAdminNumber.get(0);
                        String phoneNumber = member3.getNumber();
                        String adminName = getStrangerDisplayName(phoneNumber);
                        if (!(myNumber == null || myNumber.equals(phoneNumber))) {
                            thread.addMember(phoneNumber);
                        }
                        String content;
                        if (member3.isAdmin()) {
                            thread.addAdmin(phoneNumber);
                            if (myNumber == null || !myNumber.equals(phoneNumber)) {
                                content = String.format(resources.getString(R.string.msg_noti_make_admin), new Object[]{resources.getString(R.string.you), adminName});
                            } else {
                                content = resources.getString(R.string.msg_noti_make_admin_me);
                            }
                        } else {
                            thread.removeAdmin(phoneNumber);
                            if (myNumber == null || !myNumber.equals(phoneNumber)) {
                                content = String.format(resources.getString(R.string.msg_noti_make_member), new Object[]{resources.getString(R.string.you), adminName});
                            } else {
                                content = resources.getString(R.string.msg_noti_make_member_me);
                            }
                        }
                        addMessageAndNotify(buildNotificationMessage(content, myNumber, thread.getServerId(), thread, 1), thread);
                        updateAdminState(thread);
                        break;
                    }
                    return;
                case groupPrivate:
                    // Saves the private flag and sends code 202; it does not reach the common save
                    // at the end.
                    thread.setPrivateGroup(groupIq.getPrivate());
                    threadDao.updateThread(thread);
                    notifyThreadRemoved(thread);
                    return;
                default:
                    return;
            }
            // Reached only by the cases that break out of the switch.
            threadDao.updateThread(thread);
            notifyThreadFlagChanged(thread);
        }
    }

    /**
     * Sends a group IQ and turns the outcome into a RequestInfo code. 603 means no reply; an error
     * reply gives its XMPP error code, or 602 without one; any other reply type gives 602.
     * IllegalStateException gives 490, XMPPException 604 and other exceptions 601. A RESULT reply
     * is applied by handleGroupResponse.
     */
    private RequestInfo sendGroupRequest(org.jivesoftware.smack.c.GroupIq groupIq, ChatThread thread) {
        RequestInfo requestInfo = new RequestInfo();
        try {
            // The object stays null unless handleGroupResponse sets one: the new thread for
            // create, the thread for invite.
            requestInfo.setObject(null);
            // The call returns the reply IQ, so it waits for it; getOrCreateGroupThread runs its
            // config request on an AsyncTask.
            org.jivesoftware.smack.packet.IQ responseIq = applicationController.getXmppManager().sendIqPacket(groupIq);
            if (responseIq == null) {
                requestInfo.setErrorCode(603);
                return requestInfo;
            }
            org.jivesoftware.smack.packet.IQ.Type iqType = responseIq.getType();
            if (iqType != null) {
                if (iqType == org.jivesoftware.smack.packet.IQ.Type.RESULT) {
                    handleGroupResponse(requestInfo, (org.jivesoftware.smack.c.GroupIq) responseIq, thread);
                } else if (iqType == org.jivesoftware.smack.packet.IQ.Type.ERROR) {
                    XMPPError xmppError = responseIq.getError();
                    if (xmppError != null) {
                        requestInfo.setErrorCode(xmppError.getCode());
                    } else {
                        requestInfo.setErrorCode(602);
                    }
                    // Only error code 405 changes local data, by applying the reply's admin
                    // members through handleGroupAdminError.
                    if (xmppError != null && xmppError.getCode() == 405) {
                        handleGroupAdminError((org.jivesoftware.smack.c.GroupIq) responseIq, thread);
                    }
                } else {
                    requestInfo.setErrorCode(602);
                }
            }
            return requestInfo;
        } catch (IllegalStateException e) {
            requestInfo.setErrorCode(490);
            AppLogger.error(TAG, "IllegalStateException ", e);
            return requestInfo;
        } catch (org.jivesoftware.smack.XMPPException e2) {
            requestInfo.setErrorCode(604);
            AppLogger.error(TAG, "XMPPException ", e2);
            return requestInfo;
        } catch (Exception e3) {
            requestInfo.setErrorCode(601);
            AppLogger.error(TAG, "Exception ", e3);
            return requestInfo;
        }
    }

    /**
     * Sent with a null thread. On success handleGroupResponse creates and stores the group thread
     * and returns it in requestInfo's object. The third IQ argument is the literal "create" in
     * place of a server id.
     */
    public RequestInfo sendCreateGroupRequest(String groupName, ArrayList<String> listMemberJID) {
        org.jivesoftware.smack.c.GroupIq groupIQ = new org.jivesoftware.smack.c.GroupIq(org.jivesoftware.smack.c.GroupIq.RequestType.create,
                org.jivesoftware.smack.packet.IQ.Type.SET, "create");
        groupIQ.setName(groupName);
        groupIQ.setNumbers(listMemberJID);
        return sendGroupRequest(groupIQ, null);
    }

    public RequestInfo sendRenameRequest(ChatThread thread, String threadName) {
        org.jivesoftware.smack.c.GroupIq groupIq = new org.jivesoftware.smack.c.GroupIq(org.jivesoftware.smack.c.GroupIq.RequestType.rename,
                org.jivesoftware.smack.packet.IQ.Type.SET, thread.getServerId());
        groupIq.setName(threadName);
        return sendGroupRequest(groupIq, thread);
    }

    /**
     * A single number is wrapped in a list. The reply's first member is removed locally, after the
     * notice is stored.
     */
    public RequestInfo sendKickRequest(String number, ChatThread thread) {
        ArrayList<String> listNumber = new ArrayList<>();
        listNumber.add(number);
        org.jivesoftware.smack.c.GroupIq groupIq = new org.jivesoftware.smack.c.GroupIq(org.jivesoftware.smack.c.GroupIq.RequestType.kick,
                org.jivesoftware.smack.packet.IQ.Type.SET, thread.getServerId());
        groupIq.setNumbers(listNumber);
        return sendGroupRequest(groupIq, thread);
    }

    /**
     * The per-member results are applied in handleGroupResponse's invite case, which returns the
     * thread in requestInfo.
     */
    public RequestInfo sendInviteRequest(ArrayList<String> listNumber, ChatThread thread) {
        org.jivesoftware.smack.c.GroupIq groupIq = new org.jivesoftware.smack.c.GroupIq(org.jivesoftware.smack.c.GroupIq.RequestType.invite,
                org.jivesoftware.smack.packet.IQ.Type.SET, thread.getServerId());
        groupIq.setNumbers(listNumber);
        return sendGroupRequest(groupIq, thread);
    }

    /**
     * A GET, unlike the other group requests. The reply replaces name, members, admins, private
     * flag and avatar.
     */
    public RequestInfo sendConfigRequest(ChatThread thread) {
        String roomId = thread.getServerId();
        org.jivesoftware.smack.c.GroupIq groupIq = new org.jivesoftware.smack.c.GroupIq(org.jivesoftware.smack.c.GroupIq.RequestType.config,
                org.jivesoftware.smack.packet.IQ.Type.GET, roomId);
        return sendGroupRequest(groupIq, thread);
    }

    /**
     * The private flag travels as 1 for true and 0 for false.
     */
    public RequestInfo sendGroupPrivacy(ChatThread thread, boolean isPrivate) {
        org.jivesoftware.smack.c.GroupIq groupIq = new org.jivesoftware.smack.c.GroupIq(org.jivesoftware.smack.c.GroupIq.RequestType.groupPrivate,
                org.jivesoftware.smack.packet.IQ.Type.SET, thread.getServerId());
        groupIq.setPrivate(isPrivate ? 1 : 0);
        return sendGroupRequest(groupIq, thread);
    }

    /**
     * The wanted role goes out as owner or member. The reply's isAdmin() then decides the local
     * change.
     */
    public RequestInfo sendMakeAdminRequest(String number, ChatThread thread, boolean isAdmin) {
        ArrayList<org.jivesoftware.smack.c.GroupMember> listMember = new ArrayList<>();
        org.jivesoftware.smack.c.GroupMember member = new org.jivesoftware.smack.c.GroupMember();
        member.setNumber(number);
        member.setRole(isAdmin ? org.jivesoftware.smack.c.GroupMember.Role.owner : org.jivesoftware.smack.c.GroupMember.Role.member);
        listMember.add(member);
        org.jivesoftware.smack.c.GroupIq groupIq = new org.jivesoftware.smack.c.GroupIq(org.jivesoftware.smack.c.GroupIq.RequestType.makeAdmin,
                org.jivesoftware.smack.packet.IQ.Type.SET, thread.getServerId());
        groupIq.setMembers(listMember);
        return sendGroupRequest(groupIq, thread);
    }

    /**
     * Codes 200, 404, 415 and 416 all count as having left: the thread stays but is marked not
     * joined, with empty member and admin lists. Any other code leaves it unchanged.
     */
    public RequestInfo leaveGroup(ChatThread thread) {
        org.jivesoftware.smack.c.GroupIq packet = new org.jivesoftware.smack.c.GroupIq(org.jivesoftware.smack.c.GroupIq.RequestType.leave,
                org.jivesoftware.smack.packet.IQ.Type.SET, thread.getServerId());
        RequestInfo requestInfo = sendGroupRequest(packet, thread);
        int code = requestInfo.getErrorCode();
        if (code == 200 || code == 404 || code == 415 || code == 416) {
            thread.setJoined(false);
            thread.setMembers(new ArrayList<String>());
            thread.setAdmins(new ArrayList<String>());
            updateAdminState(thread);
            threadDao.updateThread(thread);
        }
        return requestInfo;
    }

    /**
     * Accepts the same codes as leaveGroup, but the thread, its messages and its delivery records
     * are then deleted.
     */
    public RequestInfo leaveGroupAndDelete(ChatThread thread) {
        org.jivesoftware.smack.c.GroupIq packet = new org.jivesoftware.smack.c.GroupIq(org.jivesoftware.smack.c.GroupIq.RequestType.leave,
                org.jivesoftware.smack.packet.IQ.Type.SET, thread.getServerId());
        RequestInfo requestInfo = sendGroupRequest(packet, thread);
        int code = requestInfo.getErrorCode();
        if (code == 200 || code == 404 || code == 415 || code == 416) {
            deleteThread(thread);
        }
        return requestInfo;
    }

    /**
     * Broadcasts change only local data: the new name is saved and stored as a notice, with no
     * server request. An empty name falls back to the default group name.
     */
    public void renameBroadcast(String newName, ChatThread thread) {
        contactManager = applicationController.getContactManager();
        myNumber = applicationController.getAccountManager().getJidNumber();
        ChatMessage notifyMessage;
        if (TextUtils.isEmpty(newName)) {
            newName = resources.getString(R.string.group_name_default);
        }
        thread.setName(newName);
        threadDao.updateThread(thread);
        notifyMessage = buildNotificationMessage(String.format(resources.getString(R.string.msg_noti_rename_broadcast_me), new Object[]{newName}), myNumber, thread.getServerId(), thread, 1);
        addMessageAndNotify(notifyMessage, thread);
        notifyThreadUpdated(thread);
    }

    /**
     * Numbers already in the member list are skipped. The notice names only the numbers actually
     * added and is not written when none were.
     */
    public void addBroadcastMembers(ArrayList<String> listNumbers, ChatThread thread) {
        contactManager = applicationController.getContactManager();
        myNumber = applicationController.getAccountManager().getJidNumber();
        ArrayList<String> listIdGood = new ArrayList<>();
        for (String number : listNumbers) {
            if (!thread.getMembers().contains(number)) {
                thread.addMember(number);
                listIdGood.add(number);
            }
        }
        threadDao.updateThread(thread);
        if (listIdGood.size() > 0) {
            addMessageAndNotify(buildNotificationMessage(contactManager.joinDisplayNames(listIdGood) + " " + applicationController.getString(R.string.have_added_broadcast), myNumber, thread.getServerId(), thread, 1), thread);
        }
    }

    /**
     * Mirror of addBroadcastMembers, for removal. Flag listeners are told even when nothing was
     * removed.
     */
    public void removeBroadcastMembers(ArrayList<String> listNumbers, ChatThread thread) {
        contactManager = applicationController.getContactManager();
        myNumber = applicationController.getAccountManager().getJidNumber();
        AppLogger.logError(TAG, "remove broadcast");
        ArrayList<String> listIdGood = new ArrayList<>();
        for (String number : listNumbers) {
            if (thread.getMembers().contains(number)) {
                thread.removeMember(number);
                listIdGood.add(number);
            }
        }
        threadDao.updateThread(thread);
        if (listIdGood.size() > 0) {
            addMessageAndNotify(buildNotificationMessage(contactManager.joinDisplayNames(listIdGood) + " " + applicationController.getString(R.string.have_removed_broadcast), myNumber, thread.getServerId(), thread, 1), thread);
        }
        notifyThreadFlagChanged(thread);
    }

    /**
     * Loads up to limit messages before lastMessageId, or the newest when it is -1, with this
     * manager passed to the DAO.
     */
    public CopyOnWriteArrayList<ChatMessage> getMessagesPage(int threadId, int limit, int lastMessageId) {
        return messageDao.loadMessages(threadId, limit, this, lastMessageId);
    }

    /**
     * Applies a pushed group event to the local group thread, then writes a notice through
     * processNotificationMessage. The delivery report goes out before the duplicate check, so
     * repeats are still acknowledged. A null or empty nameContentChange means no notice is stored.
     */
    public void processGroupMessage(ApplicationController app, org.jivesoftware.smack.c.ChatMessagePacket packet) {
        String uuid = packet.getMember();
        // The group id is the local part of the sender JID: "g1@host" gives "g1". uuid is the
        // member who caused the event.
        String uuidNoDomain = packet.getFrom().split("@")[0];
        String packetId = packet.getPacketID();
        app.getXmppManager().sendNoRouteMessage(packetId, uuidNoDomain, uuid, 1);
        if (!isDuplicatePacket(packetId)) {
            ChatThread thread;
            app.sendEvent(resources.getString(R.string.ga_category_receive_mesage), resources.getString(R.string.ga_action_receive_group), packet.getSubType().toString());
            contactManager = applicationController.getContactManager();
            String groupName = resources.getString(R.string.group_name_default);
            if (packet.getGroupName() != null) {
                groupName = packet.getGroupName();
            }
            myNumber = app.getAccountManager().getJidNumber();
            org.jivesoftware.smack.c.ChatMessagePacket.SubType type = packet.getSubType();
            String nameContentChange = "";
            String timestamp = packet.getTimestamp();
            String uname = getContactDisplayName(uuid);
            ArrayList<org.jivesoftware.smack.c.GroupMember> listMember = packet.getMembers();
            switch (type) {
                case create:
                    // A member list is required; an existing thread with this id is reused instead
                    // of creating a second one.
                    if (listMember != null && !listMember.isEmpty()) {
                        nameContentChange = String.format(resources.getString(R.string.msg_noti_join_new_group), new Object[]{uname});
                        thread = findGroupThread(uuidNoDomain);
                        if (thread == null) {
                            thread = createGroupThread(uuidNoDomain, groupName, listMember, 1);
                        }
                        break;
                    }
                    return;
                case invite:
                    // For a known thread, the added members (never me) and admins are merged in
                    // and saved. An unknown thread gets a placeholder whose config is fetched, and
                    // its notice names nobody, since listNameInvite stays empty.
                    if (listMember != null && !listMember.isEmpty()) {
                        ArrayList<String> listNameInvite = new ArrayList<>();
                        thread = findGroupThread(uuidNoDomain);
                        if (thread != null) {
                            for (org.jivesoftware.smack.c.GroupMember member : listMember) {
                                if (member.getNumber() != null) {
                                    if (!member.getNumber().equals(myNumber)) {
                                        thread.addMember(member.getNumber());
                                        listNameInvite.add(member.getNumber());
                                    }
                                    if (member.isAdmin()) {
                                        thread.addAdmin(member.getNumber());
                                    }
                                }
                            }
                            updateAdminState(thread);
                            threadDao.updateThread(thread);
                        } else {
                            thread = getOrCreateGroupThread(uuidNoDomain);
                        }
                        // Unhidden and given the packet timestamp as its avatar value.
                        // processNotificationMessage saves the thread afterwards through
                        // saveThreadAsync.
                        thread.setHidden(false);
                        thread.setGroupAvatar(timestamp);
                        nameContentChange = String.format(resources.getString(R.string.msg_noti_invite_old_member), new Object[]{uname, contactManager.joinDisplayNames(listNameInvite)});
                        notifyThreadFlagChanged(thread);
                        break;
                    }
                    return;
                case join:
                    // Unlike invite, the member and admin lists are replaced wholesale, and the
                    // thread is marked joined and renamed.
                    if (listMember != null && !listMember.isEmpty()) {
                        thread = findGroupThread(uuidNoDomain);
                        if (thread != null) {
                            thread.setJoined(true);
                            ArrayList<String> listParticipant = new ArrayList<>();
                            ArrayList<String> listAdmins = new ArrayList<>();
                            for (org.jivesoftware.smack.c.GroupMember member : listMember) {
                                if (member.getNumber() != null) {
                                    if (!member.getNumber().equals(myNumber)) {
                                        listParticipant.add(member.getNumber());
                                    }
                                    if (member.isAdmin()) {
                                        listAdmins.add(member.getNumber());
                                    }
                                }
                            }
                            thread.setMembers(listParticipant);
                            thread.setAdmins(listAdmins);
                            thread.setName(groupName);
                            updateAdminState(thread);
                            notifyThreadFlagChanged(thread);
                            threadDao.updateThread(thread);
                        } else {
                            thread = createGroupThread(uuidNoDomain, groupName, listMember, 1);
                        }
                        thread.setHidden(false);
                        thread.setGroupAvatar(timestamp);
                        nameContentChange = String.format(resources.getString(R.string.msg_noti_invite_new_member), new Object[]{uname});
                        break;
                    }
                    return;
                case rename:
                    // The rename is saved and sent with code 200 before the notice is written.
                    nameContentChange = String.format(resources.getString(R.string.msg_noti_rename_group), new Object[]{uname, groupName});
                    thread = getOrCreateGroupThread(uuidNoDomain);
                    if (thread == null) {
                        return;
                    }
                    thread.setName(groupName);
                    threadDao.updateThread(thread);
                    notifyThreadUpdated(thread);
                    break;
                case leave:
                    thread = getOrCreateGroupThread(uuidNoDomain);
                    if (thread == null) {
                        return;
                    }
                    // My own leave (uuid is mine) empties members and admins and marks the thread
                    // not joined; the notice is the packet text or a timeout text. Another
                    // member's leave only removes that number.
                    if (uuid != null && uuid.equals(myNumber)) {
                        if (!TextUtils.isEmpty(packet.getText())) {
                            nameContentChange = packet.getText();
                        } else {
                            nameContentChange = resources.getString(R.string.msg_noti_leave_timeout);
                        }
                        thread.setJoined(false);
                        thread.setMembers(new ArrayList<String>());
                        thread.setAdmins(new ArrayList<String>());
                        updateAdminState(thread);
                        threadDao.updateThread(thread);
                        break;
                    }
                    nameContentChange = String.format(resources.getString(R.string.msg_noti_leave_member), new Object[]{uname});
                    thread.removeMember(uuid);
                    thread.removeAdmin(uuid);
                    threadDao.updateThread(thread);
                    updateAdminState(thread);
                    notifyThreadFlagChanged(thread);
                    break;
                case makeAdmin:
                    // Every listed member is applied, gaining or losing admin rights by isAdmin().
                    // A notice is written only when my number is in the list, and makeAdmin
                    // becomes true if any listed member is an admin.
                    if (listMember != null && !listMember.isEmpty()) {
                        ChatThread adminThread = getOrCreateGroupThread(uuidNoDomain);
                        boolean isMe = false;
                        boolean makeAdmin = false;
                        for (org.jivesoftware.smack.c.GroupMember member : listMember) {
                            if (member.getNumber() != null) {
                                if (!member.getNumber().equals(myNumber)) {
                                    adminThread.addMember(member.getNumber());
                                } else {
                                    isMe = true;
                                }
                                if (member.isAdmin()) {
                                    adminThread.addAdmin(member.getNumber());
                                    makeAdmin = true;
                                    continue;
                                }
                                adminThread.removeAdmin(member.getNumber());
                            }
                        }
                        if (isMe) {
                            if (makeAdmin) {
                                nameContentChange = String.format(resources.getString(R.string.msg_noti_make_admin), new Object[]{uname, resources.getString(R.string.you).toLowerCase()});
                            } else {
                                nameContentChange = String.format(resources.getString(R.string.msg_noti_make_member), new Object[]{uname, resources.getString(R.string.you).toLowerCase()});
                            }
                        } else {
                            // Null content means processNotificationMessage stores no notice for
                            // changes to other members.
                            nameContentChange = null;
                        }
                        updateAdminState(adminThread);
                        adminThread.setPrivateGroup(packet.getPrivate());
                        threadDao.updateThread(adminThread);
                        notifyThreadFlagChanged(adminThread);
                        thread = adminThread;
                        break;
                    }
                    return;
                case kick:
                    // Only the first member counts. If it is me, the thread is emptied and marked
                    // not joined; otherwise that number loses its member and admin entries.
                    if (listMember != null && !listMember.isEmpty()) {
                        ChatThread kickGroupThread = getOrCreateGroupThread(uuidNoDomain);
                        String numberKicked = listMember.get(0).getNumber();
                        String kickName = getStrangerDisplayName(numberKicked);
                        if (myNumber != null && myNumber.equals(numberKicked)) {
                            nameContentChange = String.format(resources.getString(R.string.msg_noti_kick_member), new Object[]{uname, resources.getString(R.string.you).toLowerCase()});
                            kickGroupThread.setJoined(false);
                            kickGroupThread.setMembers(new ArrayList<String>());
                            kickGroupThread.setAdmins(new ArrayList<String>());
                        } else {
                            nameContentChange = String.format(resources.getString(R.string.msg_noti_kick_member), new Object[]{uname, kickName});
                            kickGroupThread.removeMember(numberKicked);
                            kickGroupThread.removeAdmin(numberKicked);
                        }
                        updateAdminState(kickGroupThread);
                        threadDao.updateThread(kickGroupThread);
                        notifyThreadFlagChanged(kickGroupThread);
                        thread = kickGroupThread;
                        break;
                    }
                    return;
                case groupPrivate:
                    // No notice text is set, so processNotificationMessage stores nothing for this
                    // case.
                    ChatThread privateGroupThread = getOrCreateGroupThread(uuidNoDomain);
                    privateGroupThread.setPrivateGroup(packet.getPrivate());
                    threadDao.updateThread(privateGroupThread);
                    notifyThreadRemoved(privateGroupThread);
                    thread = privateGroupThread;
                    break;
                case groupAvatar:
                    ChatThread avatarGrThread = getOrCreateGroupThread(uuidNoDomain);
                    // The packet timestamp becomes the avatar value; thread listeners get code
                    // 203.
                    nameContentChange = String.format(resources.getString(R.string.msg_noti_change_avatar_group), new Object[]{uname});
                    avatarGrThread.setGroupAvatar(timestamp);
                    threadDao.updateThread(avatarGrThread);
                    notifyThreadDeleted(avatarGrThread);
                    thread = avatarGrThread;
                    break;
                // Unknown sub types leave thread null and the content empty.
                // processNotificationMessage returns on empty content before it reads the thread.
                default:
                    thread = null;
                    break;
            }
            // The notice reuses the group packet's id and time, with the group id as sender.
            processNotificationMessage(app, thread, packetId, uuidNoDomain, myNumber, nameContentChange, type, packet.getTime(), timestamp);
        }
    }

    /**
     * Stores a group notice with the event's packet id and time, adds it to the thread, raises the
     * unread counter and a system notification for counted kinds, refreshes the badge, and saves
     * the thread in the background. Empty content does nothing.
     */
    public void processNotificationMessage(ApplicationController app, ChatThread thread, String packetId, String groupId, String myNumber, String content, org.jivesoftware.smack.c.ChatMessagePacket.SubType type, long time, String timeStamp) {
        if (!TextUtils.isEmpty(content)) {
            NotificationHelper notificationHelper = NotificationHelper.getInstance(app);
            ChatMessage message = new ChatMessage();
            message.setPacketId(packetId);
            message.setReceiver(myNumber);
            message.setSender(groupId);
            message.setReadState(0);
            message.setThreadId(thread.getId());
            message.setDirection(MessageDirection.received);
            message.setTime(time);
            message.setStatus(4);
            message.setMessageType(MessageType.notification);
            message.setContent(content);
            // only notifications of other kinds count as unread and raise a notification
            int isRead = 0;
            // The cases compare enum ordinals, so reordering the constants of
            // org.jivesoftware.smack.c.ChatMessagePacket.SubType changes which branch runs. Ordinal 20 keeps the
            // timestamp as extra id; ordinal 16 stores the message at read state 1.
            switch (type.ordinal()) {
                case 20:
                    message.setExtraId(timeStamp);
                    break;
                case 16:
                    message.setReadState(1);
                    break;
                default:
                    isRead = 1;
                    break;
            }
            // Stored before it is shown, so the message already has its DB id when listeners see
            // it.
            insertMessageToDb(thread, message);
            // isRead is either 0 or 1, so each notice raises the counter by at most one.
            thread.setNumOfUnreadMessage(thread.getNumOfUnreadMessage() + isRead);
            addMessageAndNotify(message, thread);
            if (isRead > 0) {
                notificationHelper.notifyNewMessage(app, thread, 1, message);
            }
            applicationController.updateNotificationBadge();
            saveThreadAsync(thread);
        }
    }

    public void processIncomingContent(ApplicationController app, String officialId, String displayName, String cloudName, String content) {
        if (officialId == null) {
            return;
        }
        // indexOf > 0 cuts only after a non-empty local part: "abc@x" becomes "abc", while "@x"
        // stays as it is.
        if (officialId.indexOf("@") > 0) {
            officialId = officialId.substring(0, officialId.indexOf("@"));
        }
        ChatThread thread = findOrCreateOfficialThread(officialId, displayName, cloudName);
        // myNumber here is the value last stored in the field by another handler.
        processMessage(app, thread, buildMessage(thread.getId(), officialId, myNumber, content), 2);
    }

    /**
     * Batch insert of the delivery rows built by processDeliverPacket.
     */
    private void saveDeliveryRecords(ArrayList<ChatMessage> records) {
        deliveryDao.insertListEvent(records);
    }

    /**
     * Finds the type 2 thread whose server id equals the number; findOrCreateOfficialThread uses
     * it for official accounts.
     */
    private ChatThread findSingleThread(String phoneNumber) {
        Iterator<ChatThread> iterator = threads.iterator();
        while (iterator.hasNext()) {
            ChatThread thread = iterator.next();
            if (thread.getThreadType() == 2 && thread.getServerId().equals(phoneNumber)) {
                return thread;
            }
        }
        return null;
    }

    /**
     * Case-insensitive scan of every loaded message in every thread; messages only in the DB are
     * not found. packetId must not be null.
     */
    public ChatMessage findMessageByPacketId(String packetId) {
        String packetIdLowerCase = packetId.toLowerCase();
        Iterator<ChatThread> iterator = threads.iterator();
        while (iterator.hasNext()) {
            for (ChatMessage message : iterator.next().getAllMessages()) {
                if (message.getPacketId() != null && packetIdLowerCase.equals(message.getPacketId().toLowerCase())) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Stores a notice at read state 0, sent from the thread's server id, and shows it. The stanza
     * argument is not read.
     */
    public void addNotificationMessage(ChatThread thread, org.jivesoftware.smack.c.QuizOption stanza, String message) {
        myNumber = applicationController.getAccountManager().getJidNumber();
        addMessageAndNotify(buildNotificationMessage(message, myNumber, thread.getServerId(), thread, 0), thread);
    }

    /**
     * The packet id is parsed from the stanza text, not read from l(), and the stored entry
     * decides the branch. A ChatMessage, or no entry at all, marks the message as status 1. An
     * org.jivesoftware.smack.c.ReceiptPacket entry moves each packet id it lists to read state 2.
     */
    public void processReceivedPacket(ApplicationController app, org.jivesoftware.smack.packet.Packet stanza) {
        AppLogger.info(TAG, "processReceivedPacket " + stanza.toXML());
        // Records the arrival time of this stanza with the XMPP manager.
        app.getXmppManager().setLastPacketTime(System.currentTimeMillis());
        String packetId = extractPacketId(stanza);
        Object sent = packetStore.getPacket(packetId);
        if (sent == null || (sent instanceof ChatMessage)) {
            ChatMessage message = findMessageByPacketId(packetId);
            if (message == null) {
                return;
            }
            // Timing is logged only when the message came from the retry store.
            if (sent != null) {
                long timeSent = System.currentTimeMillis() - message.getTime();
                AppLogger.debug(TAG, "[perform] sent message take : " + timeSent);
            }
            // A music invite at status 7 whose music state is not 1, 5 or 6 starts its answer
            // countdown here. The response timer is cancelled, a 119000 ms (119 s) countdown
            // starts with music state 4, and the session and thread are saved in the call manager.
            if (message.getMessageType() == MessageType.inviteShareMusic && message.getStatus() == 7 && message.getMusicState() != 5 && message.getMusicState() != 6 && message.getMusicState() != 1) {
                app.getCallManager().cancelResponseTimer();
                message.setDuration(119000);
                message.startCountDown();
                message.setMusicState(4);
                app.getCallManager().setSessionInfo(message.getMusicSessionId(), message.getReceiver(), message.getSongId());
                app.getCallManager().saveLastThreadId(message.getThreadId());
            }
            // Listeners are told before the status is written to the DB.
            message.setStatus(1);
            notifyMessageSent(message.getThreadId());
            updateMessage(message);
        } else if (sent instanceof org.jivesoftware.smack.c.ReceiptPacket) {
            org.jivesoftware.smack.c.ReceiptPacket deliverPacket = (org.jivesoftware.smack.c.ReceiptPacket) sent;
            ArrayList<ChatMessage> listMessageNeedSend = new ArrayList<>();
            // Each listed id is looked up in memory and then the DB; ids with no message are only
            // logged, and the found ones are saved in one batch.
            for (String seenPacketId : deliverPacket.getPacketIds()) {
                ChatMessage seenMessage = resolveMessage(seenPacketId, null);
                if (seenMessage != null) {
                    AppLogger.info(TAG, "sent seen succeed for message " + seenMessage);
                    seenMessage.setReadState(2);
                    listMessageNeedSend.add(seenMessage);
                } else {
                    AppLogger.info(TAG, "processReceived seen but no message have id " + seenPacketId);
                }
            }
            if (!listMessageNeedSend.isEmpty()) {
                updateListMessage(listMessageNeedSend);
            }
        }
    }

    /**
     * The report is acknowledged first, unless isNoAck() is true, and then applied to every packet id it
     * lists. The kind passed to sendDeliverReport follows the chat type: groupchat 1, roomchat 3,
     * chat 0 with no sender, offical 2. Any other type is not acknowledged.
     */
    public void processDeliverPacket(ApplicationController controller, org.jivesoftware.smack.c.ReceiptPacket deliverPacket) {
        XmppConnectionManager connectionManager = controller.getXmppManager();
        String fromJid = deliverPacket.getFrom();
        String packetId = deliverPacket.getPacketID();
        if (!deliverPacket.isNoAck()) {
            if (deliverPacket.getChatType() == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.groupchat) {
                connectionManager.sendNoRouteMessage(packetId, fromJid, deliverPacket.getMember(), 1);
            } else if (deliverPacket.getChatType() == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.roomchat) {
                connectionManager.sendNoRouteMessage(packetId, fromJid, deliverPacket.getMember(), 3);
            } else if (deliverPacket.getChatType() == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.chat) {
                connectionManager.sendNoRouteMessage(packetId, fromJid, null, 0);
            } else if (deliverPacket.getChatType() == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.offical) {
                connectionManager.sendNoRouteMessage(packetId, fromJid, deliverPacket.getMember(), 2);
            }
        }
        ArrayList<ChatMessage> listMessageNeedSend = new ArrayList<>();
        ArrayList<ChatMessage> listDeliver = new ArrayList<>();
        int lastThreadId = -1;
        for (String packetKey : deliverPacket.getPacketIds()) {
            Object tempObjPacket = packetStore.getPacket(packetKey);
            // Entries in the retry store that are not ChatMessage are skipped. A missing entry
            // falls back to the threads in memory and then to the DB.
            if (tempObjPacket != null && !(tempObjPacket instanceof ChatMessage)) {
                continue;
            }
            ChatMessage message = (ChatMessage) tempObjPacket;
            if (message == null) {
                message = resolveMessage(packetKey, message);
            }
            if (message == null) {
                AppLogger.warn(TAG, "processDeliverReengPacket can not find message with packetid = " + packetKey);
                continue;
            }
            // Seen state -1 gives the row status 3, 0 or 1 give status 8, and any other value
            // leaves the row's default status.
            int state = deliverPacket.getSeenState();
            ChatMessage delivery = new ChatMessage();
            delivery.setMessageId((long) message.getId());
            // Group rows are keyed by the member who received the message, other chats by the
            // sender JID.
            if (deliverPacket.getChatType() == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.groupchat) {
                delivery.setNumber(deliverPacket.getMember());
            } else {
                delivery.setNumber(fromJid);
            }
            delivery.setTime(deliverPacket.getTime());
            if (state == -1) {
                delivery.setStatus(3);
            } else if (state == 0 || state == 1) {
                delivery.setStatus(8);
            }
            delivery.setPacketId(message.getPacketId());
            delivery.setThreadId(message.getThreadId());
            listDeliver.add(delivery);
            // Received messages still get a delivery row but keep their own status.
            if (message.getDirection() == MessageDirection.received) {
                continue;
            }
            // A late -1 report never lowers status 8 back to 3; the status time is set only when
            // the status really changes.
            if (state == -1) {
                if (message.getStatus() != 8) {
                    message.setStatusTime(System.currentTimeMillis());
                    message.setStatus(3);
                }
            } else if (state == 0) {
                if (pendingSeenMessages != null && message.getSeenTime() == 0L && message.getStatus() != 8) {
                    message.setSeenTime(System.currentTimeMillis());
                    message.setJustSeen(true);
                    pendingSeenMessages.add(message);
                }
                message.setStatus(8);
            } else if (state == 1) {
                if (pendingSeenMessages != null && message.getStatus() != 8) {
                    message.setJustSeen(true);
                    pendingSeenMessages.add(message);
                }
                message.setSeenTime(System.currentTimeMillis());
                message.setStatus(8);
            } else {
                // Unknown seen states are logged, but the message is still saved below.
                AppLogger.info(TAG, "need to process here");
            }
            listMessageNeedSend.add(message);
            lastThreadId = message.getThreadId();
        }
        // Only the thread of the last sent message matched is redrawn; -1 means no sent message
        // matched.
        if (lastThreadId != -1) {
            notifyMessagesChanged(lastThreadId);
        }
        // Runs even for an empty list.
        updateListMessage(listMessageNeedSend);
        // Delivery rows are kept only for chat and groupchat reports.
        if (deliverPacket.getChatType() == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.chat || deliverPacket.getChatType() == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.groupchat) {
            saveDeliveryRecords(listDeliver);
        }
    }

    /**
     * The report goes out before the duplicate check, as for group messages, and is skipped when
     * isNoAck() is true.
     */
    public void processOfficialMessage(ApplicationController app, org.jivesoftware.smack.c.ChatMessagePacket packet) {
        // The official id is the local part of the sender JID.
        String idProxy = packet.getFrom().split("@")[0];
        String messageId = packet.getPacketID();
        if (!packet.isNoAck()) {
            app.getXmppManager().sendNoRouteMessage(messageId, idProxy, null, 2);
        }
        if (!isDuplicatePacket(messageId)) {
            app.sendEvent(resources.getString(R.string.ga_category_receive_mesage), resources.getString(R.string.ga_action_receive_offical), packet.getSubType().toString());
            // The rest of the handling is done by OfficialHandler.
            officialHandler.processOfficialMessage(app, packet, idProxy);
        }
    }

    public void processSmsStatus(ApplicationController controller, org.jivesoftware.smack.c.ReceiptPacket deliverPacket, int threadType) {
        controller.getXmppManager().sendDeliverMessage(deliverPacket, threadType, false, false);
        String idPacket = deliverPacket.getPacketIds().get(0);
        Object tempObjPacket = packetStore.getPacket(idPacket);
        // A non-message entry for this id in the retry store means nothing is done.
        if (tempObjPacket == null || (tempObjPacket instanceof ChatMessage)) {
            ChatMessage message = resolveMessage(idPacket, (ChatMessage) tempObjPacket);
            if (message == null) {
                return;
            }
            String errorCode = deliverPacket.getCode();
            // -1 is the fallback passed to parseInt. Example: 5 gives the "remaining" text; 0
            // gives that text plus a stored notice; -1 gives the plain SMS text; -2 gives an empty
            // note.
            int smsRemain = ClipboardHelper.parseInt(deliverPacket.getSmsRemain(), -1);
            int threadId = message.getThreadId();
            // Only one-to-one threads are searched; the stored notice below uses this thread.
            ChatThread thread = findPersonalThreadById(threadId);
            // Chat mode 2 is set whatever the result.
            message.setChatMode(2);
            String notifyContent = null;
            // errorCode is compared as text and must not be null.
            if (errorCode.equals("0")) {
                message.setStatus(3);
                String smsStatus;
                if (smsRemain == 0) {
                    smsStatus = resources.getString(R.string.msg_mocha_sms_remain);
                    notifyContent = resources.getString(R.string.msg_mocha_sms_rm_0);
                } else if (smsRemain == -1) {
                    smsStatus = resources.getString(R.string.msg_mocha_sms);
                } else if (smsRemain == -2) {
                    smsStatus = "";
                } else {
                    smsStatus = resources.getString(R.string.msg_mocha_sms_remain);
                }
                // Music invites do not get the SMS note. One that is still counting down (state 4)
                // is stopped at state 1 and the session is reset. Voice stickers keep their sub
                // content.
                if (message.getMessageType() == MessageType.inviteShareMusic) {
                    if (message.getMusicState() == 4) {
                        message.setMusicState(1);
                        message.setDuration(0);
                        message.stopCountDown();
                        applicationController.getCallManager().resetSession();
                    }
                } else if (message.getMessageType() != MessageType.voiceSticker) {
                    message.setSubContent(smsStatus);
                }
            } else if (errorCode.equals("401")) {
                message.setStatus(2);
                notifyMessageSendError(threadId, message, false, resources.getString(R.string.msg_mocha_sms_err_401));
            } else if (errorCode.equals("-1")) {
                message.setStatus(2);
                notifyMessageSendError(threadId, message, true, resources.getString(R.string.msg_mocha_sms_err__1));
            } else if (errorCode.equals("-10")) {
                message.setStatus(2);
                notifyMessageSendError(threadId, message, false, resources.getString(R.string.msg_mocha_sms_err__10));
            } else if (errorCode.equals("-11")) {
                message.setStatus(2);
                // The remaining SMS count fills the format of the error text.
                String errorContent = String.format(resources.getString(R.string.msg_mocha_sms_err__11), new Object[]{Integer.valueOf(smsRemain)});
                notifyMessageSendError(threadId, message, false, errorContent);
            } else if (errorCode.equals("-3")) {
                message.setStatus(2);
                // For -3 the server's text is stored as a notice in the thread instead of being
                // shown as a send error.
                notifyContent = deliverPacket.getText();
                AppLogger.warn(TAG, "notifyContent: " + notifyContent);
            } else if (errorCode.equals("-4")) {
                message.setStatus(2);
                // -4 shows the server's text only when it is not empty.
                if (!TextUtils.isEmpty(deliverPacket.getText())) {
                    notifyMessageSendError(threadId, message, false, deliverPacket.getText());
                }
            } else if (errorCode.equals("-5")) {
                message.setStatus(2);
            } else {
                message.setStatus(2);
                notifyMessageSendError(threadId, message, false, resources.getString(R.string.msg_mocha_sms_err_unknown));
            }
            // The notice uses the message's own receiver and sender and is stored at read state 1.
            if (!TextUtils.isEmpty(notifyContent)) {
                addMessageAndNotify(buildNotificationMessage(notifyContent, message.getReceiver(), message.getSender(), thread, 1), thread);
            }
            notifyMessagesChanged(message.getThreadId());
            updateMessage(message);
        }
    }

    public void processSendFailPacket(org.jivesoftware.smack.packet.Packet packet) {
        if (isDuplicatePacket(packet.getPacketID())) {
            return;
        }
        ChatMessage message = findMessageByPacketId(packet.getPacketID());
        if (message == null) {
            message = messageDao.findMessageByPacketId(packet.getPacketID());
            AppLogger.info(TAG, "In DB " + message);
        }
        if (message == null) {
            return;
        }
        int status = message.getStatus();
        if (status == 7 || status == 6) {
            message.setStatus(2);
            updateMessage(message);
            notifyMessagesChanged(message.getThreadId());
            notifyMessageSendError(message.getThreadId(), message, false, null);
        }
    }

    /**
     * Turns an SMS status or message error stanza into a failed message. A code of 0, or any other
     * packet class, counts as no error. A found message is always marked failed and saved;
     * listeners are told only for codes above 0.
     */
    public void processErrorResponse(org.jivesoftware.smack.packet.Packet packet) {
        if (!isDuplicatePacket(packet.getPacketID())) {
            AppLogger.info(TAG, packet.toXML() + "");
            String messagedId = packet.getPacketID();
            int errorCode = 0;
            if (packet instanceof org.jivesoftware.smack.c.SmsStatusPacket) {
                errorCode = ((org.jivesoftware.smack.c.SmsStatusPacket) packet).getCode();
            } else if (packet instanceof org.jivesoftware.smack.c.MessageErrorPacket) {
                errorCode = ((org.jivesoftware.smack.c.MessageErrorPacket) packet).getCode();
            }
            AppLogger.info(TAG, "errorCode = " + errorCode);
            if (errorCode == 0) {
                AppLogger.info(TAG, "no error");
                return;
            }
            ChatMessage message = findMessageByPacketId(messagedId);
            AppLogger.warn(TAG, "In Memory " + message);
            if (message == null) {
                message = messageDao.findMessageByPacketId(messagedId);
                AppLogger.warn(TAG, "In DB " + message);
            }
            if (message != null) {
                message.setSending(false);
                message.setStatus(2);
                RequestInfo info = new RequestInfo();
                gsmErrorCode = errorCode;
                AppLogger.info(TAG, "gsmMessageErrorCode = " + gsmErrorCode);
                // Mapping example: code 2 reports 560, 1 reports 561, 404 reports 666, and any
                // other positive code reports itself with the text from ErrorMessageMapper.
                if (gsmErrorCode > 0) {
                    if (gsmErrorCode == 2) {
                        info.setErrorCode(560);
                        info.setDescription(applicationController.getString(R.string.e560_error_over_total_message));
                    } else if (gsmErrorCode == 1) {
                        info.setErrorCode(561);
                        info.setDescription(applicationController.getString(R.string.e561_error_over_24h_messages));
                    } else if (gsmErrorCode == 404) {
                        info.setErrorCode(666);
                        info.setDescription(applicationController.getString(R.string.e666_not_support_function));
                    } else {
                        info.setErrorCode(errorCode);
                        info.setDescription(applicationController.getString(ErrorMessageMapper.getErrorMessageRes(errorCode)));
                    }
                    notifyMessagesChanged(message.getThreadId());
                    notifyMessageResult(message, info);
                }
                updateMessage(message);
            }
        }
    }

    /**
     * Tracking is disabled whenever isTracking() is false. startTracking runs only when tracking is enabled
     * and a connection manager exists.
     */
    public void processSettingsPacket(org.jivesoftware.smack.c.ReceiptPacket packet) {
        // The packet text carries the tracking id.
        String trackingId = packet.getText();
        String trackingKey = packet.getTrackingKey();
        boolean isTracking = packet.isTracking();
        AccountManager accountBusiness = applicationController.getAccountManager();
        accountBusiness.setTrackingDisabled(!isTracking);
        accountBusiness.setTrackingId(trackingId);
        accountBusiness.setTrackingKey(trackingKey);
        if (isTracking && applicationController.getXmppManager() != null) {
            applicationController.getXmppManager().startTracking();
        }
        // Listeners get the new values even when tracking is off.
        notifyTrackingChanged(trackingId, trackingKey, isTracking);
    }

    /**
     * Forwards a typing indicator to every message listener. One-to-one typing goes by sender
     * number and is skipped when that number is blocked; group typing goes by member and thread.
     * Other chat types are ignored.
     */
    public void processTypingPacket(org.jivesoftware.smack.c.ReceiptPacket packet) {
        if (packet.getChatType() == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.chat) {
            String number = packet.getFrom().split("@")[0].trim();
            if (!blockChecker.isBlocked(number) && messageListeners != null && !messageListeners.isEmpty()) {
                for (MediaPlayerListener listener : messageListeners) {
                    listener.onTyping(number, null);
                }
            }
        } else if (packet.getChatType() == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.groupchat) {
            String number = packet.getMember();
            // Typing in an unknown group creates its placeholder thread and fetches its config.
            ChatThread thread = getOrCreateGroupThread(packet.getFrom().split("@")[0].trim());
            if (thread != null && messageListeners != null && !messageListeners.isEmpty()) {
                for (MediaPlayerListener listener : messageListeners) {
                    listener.onTyping(number, thread);
                }
            }
        }
    }

    /**
     * Handles a list of resync commands pushed by the server. Each one only sets a reload flag or
     * starts its job. LISTGAME is accepted and ignored, and unknown commands are skipped.
     */
    public void processSyncCommands(org.jivesoftware.smack.c.ChatMessagePacket packet) {
        ArrayList<String> commands = packet.getCommands();
        if (commands != null && commands.size() > 0) {
            for (String command : commands) {
                if (command.equals("CONFIG")) {
                    applicationController.getConfigManager().setNeedReloadConfig(true);
                    continue;
                }
                if (command.equals("STICKER")) {
                    applicationController.getDataManager().setNeedReloadSticker(true);
                    continue;
                }
                if (command.equals("LISTGAME")) {
                    continue;
                }
                if (command.equals("REGID")) {
                    new GcmRegistrar(applicationController).register(true);
                    continue;
                }
                if (command.equals("CONTACT")) {
                    reloadContacts();
                    continue;
                }
                // Client info is sent only when the XMPP connection exists and is authenticated.
                if (command.equals("DEVICEINFO") && applicationController.getXmppManager() != null && applicationController.getXmppManager().isAuthenticated2()) {
                    applicationController.getXmppManager().sendClientInfo("code");
                }
            }
        }
    }

    /**
     * Appends to the thread's in-memory list only; nothing is stored.
     */
    public void setThreadMessages(ChatThread thread, List<ChatMessage> listMessage) {
        thread.addListMessages(listMessage);
    }

    /**
     * Status 6 is set before sending, and the DB is written only when the status actually changed.
     * A resend of a message already at 6 therefore skips that write.
     */
    public void sendXmppMessage(ChatMessage message, ChatThread thread) {
        AppLogger.info(TAG, "sendXMPPMessage " + message);
        boolean needUpdateAfterSent = false;
        if (message.getStatus() != 6) {
            message.setStatus(6);
            needUpdateAfterSent = true;
        }
        applicationController.getXmppManager().sendReengMessage(message, thread);
        // Listeners redraw right after the message is handed to the XMPP manager.
        notifyMessagesChanged(message.getThreadId());
        if (needUpdateAfterSent) {
            updateMessage(message);
        }
        // Sending also clears the thread's new-message flags in the background.
        if (thread.hasNewMessage()) {
            markThreadAsRead(thread, thread.getId());
        }
    }

    /**
     * Each message is registered for retry, then all are stored and appended to the thread, in
     * that order.
     */
    public void addListMessages(ChatThread thread, List<ChatMessage> messageList) {
        for (ChatMessage message : messageList) {
            packetStore.addMessage(message);
        }
        saveThreadMessages(thread, messageList);
        setThreadMessages(thread, messageList);
    }

    /**
     * The thread's last message id becomes the id the last element holds after insertListMessage.
     * A null or empty list leaves it unchanged.
     */
    private void saveThreadMessages(ChatThread thread, List<ChatMessage> messageList) {
        messageDao.insertListMessage(messageList);
        if (messageList != null && !messageList.isEmpty()) {
            thread.setLastMessageId(messageList.get(messageList.size() - 1).getId());
            threadDao.updateLastMessageId(thread);
        }
    }

    /**
     * Opens QuickReplyActivity for an incoming message when no call is active, no popup is
     * showing, and the app is not visible, the screen is off, or the screen is locked with another
     * activity on top. While locked, the lock screen popup setting must also allow it.
     */
    public void showQuickReply(Context context, ChatMessage message, ChatThread thread) {
        String topActivity = appStateManager.getTopActivityName();
        boolean screenOn = appStateManager.isScreenOn();
        boolean screenLocked = appStateManager.isScreenLocked();
        if (readStateManager.isPopupOnLockScreen() || !screenLocked) {
            AppLogger.info(TAG, "Check:----mApplicationStateManager.isAppWentToBg()" + appStateManager.isAppWentToBg());
            if (!appStateManager.isInCall() && !appStateManager.isQuickReplyShowing() && (!appStateManager.isAppVisible() || !screenOn || (screenLocked && !topActivity.equals(QuickReplyActivity.class.getCanonicalName())))) {
                AppLogger.info(TAG, "Show QuickReplyActivity: " + message);
                // When unread messages are not loaded yet, the page before the first loaded
                // message is added, sized to the unread count, so the popup can show them.
                if (!thread.isUnreadLoaded() && thread.getNumOfUnreadMessage() > 0) {
                    long start = System.currentTimeMillis();
                    int lastMessageId = -1;
                    if (!(thread.getAllMessages() == null || thread.getAllMessages().isEmpty())) {
                        lastMessageId = (int) thread.getAllMessages().get(0).getId();
                    }
                    thread.insertOlderMessages(getMessagesPage(thread.getId(), thread.getNumOfUnreadMessage(), lastMessageId));
                    AppLogger.info(TAG, "Show QuickReplyActivity load from DB take: " + (System.currentTimeMillis() - start));
                }
                // Marked as showing before the start, so another incoming message does not open a
                // second popup.
                appStateManager.setQuickReplyShowing(true);
                try {
                    Intent intent = new Intent(context, QuickReplyActivity.class);
                    intent.setFlags(268763140);
                    intent.putExtra("reengMessage", message);
                    // The background is transparent only when the screen is on and unlocked.
                    if (screenLocked || !screenOn) {
                        intent.putExtra("bgTranparent", false);
                    } else {
                        intent.putExtra("bgTranparent", true);
                    }
                    if (screenOn) {
                        intent.putExtra("screen_off", false);
                    } else {
                        intent.putExtra("screen_off", true);
                    }
                    this.applicationController.acquireWakeLock();
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Common path for received messages. typeMessage is the kind passed to the notification
     * helper: 0 from processIncomingMessage for one-to-one, 1 for groups, 2 from
     * processIncomingContent. With 3, a message is stored only when isSaveInRoom is true, and no
     * notification is raised.
     */
    protected void processMessage(ApplicationController controller, ChatThread thread, ChatMessage message, int typeMessage) {
        NotificationHelper notificationHelper = NotificationHelper.getInstance(controller);
        // A restore carries the packet id of an earlier message, and that message becomes type
        // restore, read state 1, status 8. An unknown original is ignored, and the restore itself
        // is never stored.
        if (message.getMessageType() == MessageType.restore) {
            ChatMessage oldMsg = findMessageByPacketId(message.getOriginalPacketId());
            AppLogger.warn(TAG, "In Memory " + message);
            if (oldMsg == null) {
                oldMsg = messageDao.findMessageByPacketId(message.getOriginalPacketId());
                AppLogger.warn(TAG, "In DB " + oldMsg);
            }
            if (oldMsg == null) {
                return;
            }
            oldMsg.setMessageType(MessageType.restore);
            oldMsg.setReadState(1);
            oldMsg.setStatus(8);
            updateMessage(oldMsg);
            notifyMessagesChanged(oldMsg.getThreadId());
            return;
        }
        if (typeMessage != 3 || message.isSaveInRoom()) {
            insertMessageToDb(thread, message);
        }
        // The counter goes up even when a typeMessage 3 message was not stored.
        thread.setNumOfUnreadMessage(thread.getNumOfUnreadMessage() + 1);
        addMessageAndNotify(message, thread);
        MessageType messageType = message.getMessageType();
        // Voicemails, files and images start their transfer at once; gifts download their media.
        if (messageType == MessageType.voicemail || messageType == MessageType.file || messageType == MessageType.image) {
            applicationController.getTransferFileManager().startTransfer(message);
        } else if (messageType == MessageType.gift) {
            applicationController.getDataManager().downloadMedia(message);
        }
        if (typeMessage != 3) {
            notificationHelper.notifyNewMessage(controller, thread, typeMessage, message);
            applicationController.updateNotificationBadge();
        }
        saveThreadAsync(thread);
        // Quick reply applies only to one-to-one messages, only when notifications, preview and
        // quick reply are on and the thread is not muted, and only for the listed message types.
        if (typeMessage == 0) {
            if (readStateManager.isNotificationEnabled() && readStateManager.isPreviewEnabled() && readStateManager.isQuickReplyEnabled() && !readStateManager.isThreadMuted(thread.getId())) {
                AppLogger.warn(TAG, "type====" + message.getMessageType().toString());
                if (messageType == MessageType.text || messageType == MessageType.voicemail || messageType == MessageType.file || messageType == MessageType.image || messageType == MessageType.shareVideo || messageType == MessageType.shareContact || messageType == MessageType.inviteShareMusic || messageType == MessageType.voiceSticker || messageType == MessageType.greeting_voicesticker || messageType == MessageType.transferMoney || messageType == MessageType.gift) {
                    showQuickReply(controller.getApplicationContext(), message, thread);
                }
            }
        }
    }

    /**
     * Removes from the duplicate window the ids of the thread's messages that have an empty
     * sender, so those packets are processed again if they arrive.
     */
    public void removePacketIds(ChatThread thread) {
        if (thread != null && thread.getAllMessages() != null) {
            for (ChatMessage message : thread.getAllMessages()) {
                if (TextUtils.isEmpty(message.getSender()) && recentPacketIds != null) {
                    recentPacketIds.remove(message.getPacketId());
                }
            }
        }
    }

    /**
     * Checks and records in one step: the first call with an id returns false and remembers it,
     * and later calls return true. A null id counts as a duplicate, so packets without an id are
     * dropped.
     */
    protected boolean isDuplicatePacket(String packetId) {
        if (packetId == null) {
            return true;
        }
        if (isPacketIdKnown(packetId)) {
            AppLogger.info(TAG, "packetId " + packetId + " already exist --> duplicate message  --> not process");
            return true;
        }
        rememberPacketId(packetId);
        return false;
    }

    /**
     * Drops the oldest id only when more than 2000 are held, so the window settles at 2001.
     * Example: at 2000, an add gives 2001; at 2001, the next add polls one and adds one, leaving
     * 2001.
     */
    private void rememberPacketId(String packetId) {
        if (recentPacketIds.size() > 2000) {
            recentPacketIds.pollFirst();
        }
        recentPacketIds.addLast(packetId);
    }

    /**
     * Linear search over at most 2001 ids.
     */
    private boolean isPacketIdKnown(String packetId) {
        return recentPacketIds.contains(packetId);
    }

    /**
     * Empties the whole window, so any earlier packet id can be processed again; deleteThread
     * calls it.
     */
    private void clearPacketIds() {
        recentPacketIds.clear();
    }

    /**
     * Status 1 becomes 0 and status 3 becomes 2, and the change is saved. Any other status is left
     * as it is and nothing is written.
     */
    private void resetThreadStatus(ChatThread thread) {
        int status;
        if (thread.getThreadStatus() == 1) {
            status = 0;
        } else {
            if (thread.getThreadStatus() != 3) {
                return;
            }
            status = 2;
        }
        thread.setThreadStatus(status);
        threadDao.updateThread(thread);
    }

    /**
     * Runs on a new thread. It polls every 200 ms until contacts are ready, reloads local contact
     * info, then fetches contacts from the server and applies them. An interrupt is logged and
     * polling goes on; server errors are ignored.
     */
    private void reloadContacts() {
        new Thread() {
            @Override
            public void run() {
                // wait until the local contacts are ready
                while (!contactManager.isReady()) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                        AppLogger.error(TAG, "InterruptedException", e);
                    }
                }
                contactManager.loadContactInfos();
                ContactRequestHelper.getInstance(applicationController).getContactsFromServer(new ContactRequestHelper.ContactListListener() {
                    @Override
                    public void onError(int errorCode) {
                    }

                    @Override
                    public void onResponse(ArrayList<ContactModel> contacts) {
                        contactManager.updateContacts(contacts);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns true at most once per number, and only for type 0 stranger threads. The number is
     * saved to preferences before returning true. Example: the first call for a stranger returns
     * true and stores the number; every later call returns false, even after a restart.
     */
    public boolean shouldShowStrangerAlert(ChatThread thread) {
        if (thread == null) {
            return false;
        }
        if (thread.getThreadType() != 0) {
            return false;
        }
        if (!thread.isStranger()) {
            return false;
        }
        String number = thread.getSoloNumber();
        // Loaded lazily on first use.
        if (strangerAlertNumbers == null) {
            loadStrangerAlerts();
        }
        if (strangerAlertNumbers.contains(number)) {
            return false;
        }
        strangerAlertNumbers.add(number);
        saveStrangerAlerts();
        return true;
    }

    /**
     * Reads the comma-separated list and drops empty parts: "a,,b" gives [a, b], and "" gives an
     * empty list.
     */
    private void loadStrangerAlerts() {
        String value = preferences.getString("pref_stranger_show_alerts", "");
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(value)) {
            String[] strings = value.split(",");
            for (String str : strings) {
                if (str.length() > 0) {
                    list.add(str);
                }
            }
        }
        strangerAlertNumbers = list;
    }

    /**
     * Writes the list back comma-separated, removing the trailing comma: [a, b] is stored as "a,b"
     * and an empty list as "". commit() writes synchronously.
     */
    private void saveStrangerAlerts() {
        String value = "";
        if (!(strangerAlertNumbers == null || strangerAlertNumbers.size() <= 0)) {
            StringBuilder sb = new StringBuilder();
            for (String number : strangerAlertNumbers) {
                sb.append(number);
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            value = sb.toString();
        }
        preferences.edit().putString("pref_stranger_show_alerts", value).commit();
    }

    /**
     * Searches only the thread's loaded messages; a null thread gives null.
     */
    public ChatMessage findMessageById(int messageId, ChatThread thread) {
        if (thread == null) {
            return null;
        }
        for (ChatMessage message : thread.getAllMessages()) {
            if (message.getId() == messageId) {
                return message;
            }
        }
        return null;
    }

    /**
     * Returns the first music invite of the thread whose session id equals sessionId; messages
     * without a session id are skipped.
     */
    public ChatMessage findInviteShareMessage(String sessionId, ChatThread thread) {
        if (thread != null && thread.getAllMessages() != null) {
            CopyOnWriteArrayList<ChatMessage> list = thread.getAllMessages();
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    ChatMessage message = list.get(i);
                    if (message.getMessageType() == MessageType.inviteShareMusic && message.getMusicSessionId() != null && message.getMusicSessionId().equals(sessionId)) {
                        return message;
                    }
                }
            }
        }
        return null;
    }

    public ChatMessage findLastSentInviteMessage(ChatThread thread) {
        if (thread == null) {
            return null;
        }
        CopyOnWriteArrayList<ChatMessage> list = thread.getAllMessages();
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                ChatMessage message = list.get(i);
                if (message.getMessageType() == MessageType.inviteShareMusic && message.getDirection() == MessageDirection.send) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Returns the newest music invite in either direction, or null.
     */
    public ChatMessage findLastInviteShareMessage(ChatThread thread) {
        if (thread == null) {
            return null;
        }
        CopyOnWriteArrayList<ChatMessage> list = thread.getAllMessages();
        if (list != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                ChatMessage message = list.get(i);
                if (message.getMessageType() == MessageType.inviteShareMusic) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * Returns the newest voice sticker still at read state 0, scanning from the end of the list.
     */
    public ChatMessage findLastVoiceSticker(CopyOnWriteArrayList<ChatMessage> listMessages) {
        for (int i = listMessages.size() - 1; i >= 0; i--) {
            if (listMessages.get(i).getMessageType() == MessageType.voiceSticker && listMessages.get(i).getReadState() == 0) {
                return listMessages.get(i);
            }
        }
        return null;
    }

    /**
     * Stores a stranger thread named from the stranger info, adds it to memory and tells message
     * listeners.
     */
    public ChatThread createStrangerThread(String number, StrangerInfo strangerInfo) {
        ChatThread thread = buildThreadWithNumber(number, strangerInfo.getName());
        thread.setStranger(true);
        thread.setStrangerInfo(strangerInfo);
        saveThread(thread);
        threads.add(thread);
        notifyMessagesChanged(thread.getId());
        return thread;
    }

    /**
     * Same steps as createStrangerThread.
     */
    public ChatThread createOtherAppStrangerThread(String phoneNumber, StrangerInfo strangerInfo) {
        ChatThread thread = buildThreadWithNumber(phoneNumber, strangerInfo.getName());
        thread.setStranger(true);
        thread.setStrangerInfo(strangerInfo);
        saveThread(thread);
        threads.add(thread);
        notifyMessagesChanged(thread.getId());
        return thread;
    }

    /**
     * Refreshes the thread info cache, then returns the type 2 thread for the id. An existing
     * thread is renamed when a different non-empty display name arrives; otherwise a new thread is
     * built, stored and added. No listener is told about a new thread.
     */
    public ChatThread findOrCreateOfficialThread(String phoneNumber, String displayName, String cloudName) {
        applicationController.getThreadInfoCache().updateOrAddItem(phoneNumber, displayName, cloudName, 0, 0);
        ChatThread existThread = findSingleThread(phoneNumber);
        if (existThread != null) {
            String friendName = getThreadDisplayName(existThread);
            if (!(TextUtils.isEmpty(displayName) || displayName.equals(friendName))) {
                existThread.setName(displayName);
                threadDao.updateThread(existThread);
            }
            return existThread;
        }
        ChatThread newThread = buildThread(2, phoneNumber, displayName, 0);
        saveThread(newThread);
        threads.add(newThread);
        return newThread;
    }

    /**
     * Works like findOrCreateOfficialThread, but for rooms (type 3); status applies only to a new
     * thread.
     */
    public ChatThread createRoomThread(String roomId, String displayName, String cloudName, int maxMember, int status) {
        // maxMember is only passed to the cache.
        applicationController.getThreadInfoCache().updateOrAddItem(roomId, displayName, cloudName, 1, maxMember);
        ChatThread existThread = findRoomThreadByNumber(roomId);
        if (existThread != null) {
            String friendName = getThreadDisplayName(existThread);
            if (!(TextUtils.isEmpty(displayName) || displayName.equals(friendName))) {
                existThread.setName(displayName);
                threadDao.updateThread(existThread);
            }
            return existThread;
        }
        ChatThread newThread = buildThread(3, roomId, displayName, status);
        saveThread(newThread);
        threads.add(newThread);
        return newThread;
    }

    /**
     * Returns the group thread for the id after resetting status 1 or 3. A missing group gets a
     * thread with the default name and no members, and its config is then requested on a
     * background task.
     */
    public ChatThread getOrCreateGroupThread(String groupId) {
        ChatThread existThread = findGroupThread(groupId);
        if (existThread != null) {
            resetThreadStatus(existThread);
            return existThread;
        }
        ChatThread newThread = createGroupThread(groupId, resources.getString(R.string.group_name_default), new ArrayList<org.jivesoftware.smack.c.GroupMember>(), 0);
        // load the group configuration from the server
        new AsyncTask<ChatThread, Void, Void>() {
            protected Void runSendConfig(ChatThread... params) {
                MessageManager.this.sendConfigRequest(params[0]);
                return null;
            }

            @Override
            protected Void doInBackground(ChatThread... params) {
                return runSendConfig(params);
            }
        }.execute(new ChatThread[]{newThread});
        return newThread;
    }

    /**
     * synchronized together with the check below, so two callers for the same id get a single
     * thread. Members leave out my number; admins may include it, and updateAdminState then moves
     * it to the front.
     */
    public synchronized ChatThread createGroupThread(String groupId, String groupName, ArrayList<org.jivesoftware.smack.c.GroupMember> listMember, int adminFlag) {
        if (findGroupThread(groupId) != null) {
            return findGroupThread(groupId); // the create reply and the create event race on their own threads
        }
        String myNumber = applicationController.getAccountManager().getJidNumber();
        ArrayList<String> listPhoneNumbers = new ArrayList<>();
        ArrayList<String> listAdmin = new ArrayList<>();
        for (org.jivesoftware.smack.c.GroupMember member : listMember) {
            if (member.getNumber() != null) {
                if (!member.getNumber().equals(myNumber)) {
                    listPhoneNumbers.add(member.getNumber());
                }
                if (member.isAdmin()) {
                    listAdmin.add(member.getNumber());
                }
            }
        }
        ChatThread thread = new ChatThread();
        thread.setThreadType(1);
        thread.setState(0);
        thread.setMembers(listPhoneNumbers);
        thread.setAdmins(listAdmin);
        thread.setName(groupName);
        thread.setServerId(groupId);
        thread.setLastChangeTime(TimeHelper.getCurrentTime());
        thread.setThreadStatus(0);
        thread.setLastMessageId(-1);
        // Stored, so the thread has its DB state, before admin state is set and the thread joins
        // the in-memory list.
        saveThread(thread);
        updateAdminState(thread);
        threads.add(thread);
        return thread;
    }

    /**
     * Builds a type 4 thread with the given numbers as members, stores it and adds it to memory;
     * no listener is told.
     */
    public ChatThread createBroadcastThread(String groupId, String groupName, ArrayList<String> listNumber, int status, boolean removeMember) {
        ChatThread thread = new ChatThread();
        thread.setThreadType(4);
        thread.setState(0);
        thread.setMembers(listNumber);
        thread.setName(groupName);
        thread.setServerId(groupId);
        thread.setLastChangeTime(TimeHelper.getCurrentTime());
        thread.setThreadStatus(status);
        thread.setLastMessageId(-1);
        saveThread(thread);
        threads.add(thread);
        return thread;
    }

    /**
     * Text for a list preview. Text, notification and quiz messages show their content, media
     * kinds show a fixed label, and any type not listed falls back to its content.
     */
    public String getMessagePreview(ChatMessage message, Resources res) {
        MessageType type = message.getMessageType();
        if (type == MessageType.text) {
            return message.getContent();
        }
        if (type == MessageType.notification) {
            return message.getContent();
        }
        if (type == MessageType.file) {
            return res.getString(R.string.file_message);
        }
        if (type == MessageType.image) {
            return res.getString(R.string.image_message);
        }
        if (type == MessageType.voicemail) {
            return res.getString(R.string.voice_message);
        }
        if (type == MessageType.shareContact) {
            return res.getString(R.string.person_chat_share_contact);
        }
        if (type == MessageType.shareVideo) {
            return res.getString(R.string.person_chat_share_video);
        }
        if (type == MessageType.voiceSticker) {
            return res.getString(R.string.voice_sticker_message);
        }
        if (type == MessageType.funquiz) {
            return message.getContent();
        }
        if (type == MessageType.suggestShareMusic) {
            return res.getString(R.string.msg_suggest_share_music);
        }
        if (type == MessageType.inviteShareMusic) {
            // A playing invite (music state 4) shows the song name when the song is known,
            // otherwise its content.
            if (message.getMusicState() == 4) {
                MediaModel model = applicationController.getCallManager().getSongById(message.getSongId());
                if (model == null) {
                    return message.getContent();
                }
                String name = model.getName();
                return String.format(resources.getString(R.string.invite_share_music_last_content), name);
            }
            return message.getContent();
        }
        if (type == MessageType.shareLocation) {
            return res.getString(R.string.msg_share_location);
        }
        if (type == MessageType.restore) {
            return res.getString(R.string.message_restored);
        }
        if (type == MessageType.transferMoney) {
            return res.getString(R.string.msg_transfer_money);
        }
        return message.getContent();
    }

    /**
     * Types 2 and 4 cannot share music. Group invites start in music state 1 and room invites in
     * state 6, and the packet id doubles as the room id. Only one-to-one invites close the player and
     * wait 20000 ms (20 s) for an answer. The event is tracked even when insertNewMessage refuses.
     */
    public void sendInviteShareMusic(ChatThread thread, MediaModel song, BaseSlidingFragmentActivity activity) {
        if (thread != null) {
            int threadType = thread.getThreadType();
            if (threadType != 2 && threadType != 4) {
                // The addressing text (number, server id or broadcast key) is the status message's
                // content; an empty one stops here.
                String fakeContent = getThreadPreviewText(thread, activity);
                if (!TextUtils.isEmpty(fakeContent)) {
                    StrangerMusicManager mediaManager = applicationController.getCallManager();
                    myNumber = applicationController.getAccountManager().getJidNumber();
                    StatusMessage chatMessage = new StatusMessage(thread, myNumber, fakeContent);
                    chatMessage.setPacketId(CryptoHelper.getInstance().generatePacketIdForType(threadType, org.jivesoftware.smack.c.ChatMessagePacket.SubType.music_invite));
                    chatMessage.setExtraInfo(chatMessage.getPacketId());
                    chatMessage.setSongId(song.getId());
                    chatMessage.setMessageType(MessageType.inviteShareMusic);
                    String msg = "";
                    String contentSolution = "";
                    String friendName = getThreadDisplayName(thread);
                    if (threadType == 0) {
                        msg = String.format(resources.getString(R.string.invite_share_music_send), new Object[]{friendName});
                        // contentSolution is the same text with the friend's name passed through
                        // convertToAscii.
                        contentSolution = String.format(resources.getString(R.string.invite_share_music_send), new Object[]{ClipboardHelper.convertToAscii(friendName)});
                    } else if (threadType == 1) {
                        msg = String.format(resources.getString(R.string.invite_share_group_music), new Object[]{resources.getString(R.string.you), friendName});
                        contentSolution = String.format(resources.getString(R.string.invite_share_group_music), new Object[]{resources.getString(R.string.you), ClipboardHelper.convertToAscii(friendName)});
                        chatMessage.setMusicState(1);
                    } else if (threadType == 3) {
                        msg = String.format(resources.getString(R.string.invite_share_room_music), new Object[]{friendName});
                        contentSolution = String.format(resources.getString(R.string.invite_share_room_music), new Object[]{ClipboardHelper.convertToAscii(friendName)});
                        chatMessage.setMusicState(6);
                    }
                    chatMessage.setContent(msg);
                    chatMessage.setSubContent(contentSolution);
                    if (insertNewMessage(thread, threadType, chatMessage)) {
                        if (threadType == 0) {
                            if (applicationController.getConnectionManager() != null) {
                                applicationController.getConnectionManager().closeMusic();
                            }
                            mediaManager.startResponseTimer(org.jivesoftware.smack.c.MusicPacket.Action.invite, chatMessage.getPacketId(), 20000);
                        }
                        updateMediaForMessage(chatMessage, thread);
                    }
                    applicationController.sendEventByResIds(R.string.ga_category_chat_screen, R.string.ga_action_send_message, R.string.send_share_music);
                }
            }
        }
    }

    /**
     * Returns the id a thread is addressed by: the solo number for type 0, the server id for types
     * 1 to 3 (with an error toast when it is empty), and "broadcast" plus the local id for type 4.
     * Example: thread 7 of type 4 gives "broadcast7". A null thread or another type shows the
     * toast and returns null.
     */
    public String getThreadPreviewText(ChatThread thread, BaseSlidingFragmentActivity activity) {
        if (thread != null) {
            int type = thread.getThreadType();
            if (type == 0) {
                return thread.getSoloNumber();
            }
            if (type == 1 || type == 2 || type == 3) {
                if (TextUtils.isEmpty(thread.getServerId())) {
                    activity.showToast(resources.getString(R.string.e601_error_but_undefined), 1);
                }
                return thread.getServerId();
            } else if (type == 4) {
                return "broadcast" + thread.getId();
            }
        }
        activity.showToast(resources.getString(R.string.e601_error_but_undefined), 1);
        return null;
    }

    /**
     * Returns the first non-empty of: the contact name, the given name, the default name, then the
     * formatted number.
     */
    public String getDisplayName(String number, String name, String defaultName) {
        contactManager = applicationController.getContactManager();
        ContactModel contact = contactManager.getPhoneNumberByKey(number);
        if (contact != null) {
            return contact.getName();
        }
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        if (!TextUtils.isEmpty(defaultName)) {
            return defaultName;
        }
        return PhoneNumberHelper.getInstance().getDisplayNumber(applicationController, number);
    }

    /**
     * Announces a song change in a music session; types 2 and 4 are refused. A one-to-one change
     * goes through tryChangeMusic and is stored only if it succeeds, with an error toast
     * otherwise. Group and room changes are stored and sent directly. In both, the new song id is
     * synced and the event tracked.
     */
    public void sendChangeSong(ChatThread thread, MediaModel song, BaseSlidingFragmentActivity activity) {
        int threadType = thread.getThreadType();
        if (threadType != 2 && threadType != 4) {
            String contentPlain = getThreadPreviewText(thread, activity);
            if (!TextUtils.isEmpty(contentPlain)) {
                myNumber = applicationController.getAccountManager().getJidNumber();
                StatusMessage chatMessage = new StatusMessage(thread, myNumber, contentPlain);
                chatMessage.setPacketId(CryptoHelper.getInstance().generatePacketIdForType(thread.getThreadType(), org.jivesoftware.smack.c.ChatMessagePacket.SubType.music_action));
                chatMessage.setMessageType(MessageType.actionShareMusic);
                chatMessage.setDirection(MessageDirection.send);
                chatMessage.setStatus(-1);
                chatMessage.setSongId(song.getId());
                chatMessage.setDuration(1);
                chatMessage.setContent(String.format(resources.getString(R.string.friend_change_song_v2), new Object[]{resources.getString(R.string.you)}) + " \"" + song.getName() + "\"");
                // The sub content is the "you changed the song" text passed through
                // convertToAscii, without the song name.
                chatMessage.setSubContent(String.format(resources.getString(R.string.friend_change_song_v2), new Object[]{ClipboardHelper.convertToAscii(resources.getString(R.string.you))}));
                if (threadType == 0) {
                    if (!applicationController.getCallManager().tryChangeMusic(activity, song, null)) {
                        activity.showToastById(R.string.e601_error_but_undefined);
                    } else {
                        insertMessageToDb(thread, chatMessage);
                        addMessageAndNotify(chatMessage, thread);
                        applicationController.getCallManager().setMediaIdAndSync(song.getId());
                    }
                } else {
                    insertMessageToDb(thread, chatMessage);
                    applicationController.getXmppManager().sendMusicMessage(chatMessage, song, thread);
                    addMessageAndNotify(chatMessage, thread);
                    applicationController.getCallManager().setMediaIdAndSync(song.getId());
                }
                applicationController.sendEventByResIds(R.string.ga_category_invite_music, R.string.action_change_song, R.string.action_change_song);
            }
        }
    }

    /**
     * The DAO's row id becomes both the message id and the thread's last message id, and only that
     * thread column is then saved.
     */
    public void insertMessageToDb(ChatThread thread, ChatMessage message) {
        int messageId = (int) messageDao.insertMessage(message);
        message.setId(messageId);
        thread.setLastMessageId(messageId);
        threadDao.updateLastMessageId(thread);
    }

    /**
     * Messages are added unhighlighted.
     */
    public void addMessageToThread(ChatThread thread, ChatMessage message) {
        message.setHighlight(false);
        thread.insertNewMessage(message);
    }

    /**
     * Marks the message new unless its thread is the one open now
     * (NotificationHelper.getCurrentThreadId). Then it either adds the message to the thread, when
     * no listener exists, or only hands it to the listeners.
     */
    public void addMessageAndNotify(ChatMessage message, ChatThread thread) {
        boolean isCurrentThread;
        if (thread.getId() == NotificationHelper.getCurrentThreadId()) {
            isCurrentThread = true;
        } else {
            isCurrentThread = false;
        }
        if (isCurrentThread) {
            message.setNewMessage(false);
        } else {
            message.setNewMessage(true);
            thread.setHasNewMessage(true);
        }
        if (messageListeners == null || messageListeners.isEmpty()) {
            addMessageToThread(thread, message);
        } else {
            notifyNewMessage(message, thread);
        }
    }

    /**
     * Sends the music message for an invite. Rooms skip setSongForInvite, and only groups record a
     * group session.
     */
    public void updateMediaForMessage(ChatMessage message, ChatThread chatThread) {
        StrangerMusicManager mediaManager = applicationController.getCallManager();
        MediaModel mediaModel = mediaManager.getSongById(message.getSongId());
        if (chatThread.getThreadType() != 3) {
            mediaManager.setSongForInvite(message.getSongId());
        }
        applicationController.getXmppManager().sendMusicMessage(message, mediaModel, chatThread);
        if (chatThread.getThreadType() == 1) {
            mediaManager.setGroupSession(chatThread.getServerId(), message);
        }
    }

    /**
     * Deletes the delivery records first, then the message row, then fixes up the thread for the
     * removed message. The in-memory message list is not touched here.
     */
    public void deleteMessage(ChatThread thread, ChatMessage message) {
        deleteDeliveryOfMessage((long) message.getId());
        messageDao.deleteMessage(message.getId());
        threadDao.updateThreadAfterDeleteMessage(thread);
    }

    /**
     * True only for the newest loaded message of its thread, matched by packet id. A thread not in
     * memory gives false; the thread's message list must not be empty.
     */
    public boolean shouldShowStatus(ChatMessage message) {
        ChatThread thread = findThreadById(message.getThreadId());
        boolean isLast = false;
        if (thread == null) {
            return false;
        }
        CopyOnWriteArrayList<ChatMessage> list = thread.getAllMessages();
        ChatMessage lastMessage = list.get(list.size() - 1);
        return message.getPacketId() != null && message.getPacketId().equals(lastMessage.getPacketId()) ? true : isLast;
    }

    /**
     * Returns the live in-memory list, or null when the thread is not in memory.
     */
    public CopyOnWriteArrayList<ChatMessage> getMessagesOfThread(int threadId) {
        ChatThread thread = findThreadById(threadId);
        if (thread == null) {
            return null;
        }
        return thread.getAllMessages();
    }

    /**
     * Ends a music invite whose answer did not come. Reply state 2 only resets music state to 1.
     * Otherwise the text becomes a timeout or no-answer text and music state 3; a sent invite also
     * resets the session. In every case the duration is zeroed, the message saved, the last thread
     * id reset to -1 and listeners told.
     */
    public void handleInviteTimeout(ChatMessage invite) {
        if (invite.getMusicReplyState() == 2) {
            invite.setMusicState(1);
        } else {
            String msg;
            String contentSolution;
            if (invite.getDirection() == MessageDirection.received) {
                msg = resources.getString(R.string.invite_share_music_time_out);
                contentSolution = msg;
            } else if (invite.getDirection() == MessageDirection.send) {
                String friendName = getStrangerDisplayName(invite.getReceiver());
                msg = String.format(resources.getString(R.string.invite_share_music_not_answer), new Object[]{friendName});
                contentSolution = String.format(resources.getString(R.string.invite_share_music_not_answer), new Object[]{ClipboardHelper.convertToAscii(friendName)});
                applicationController.getCallManager().resetSession();
            } else {
                msg = "";
                contentSolution = "";
            }
            invite.setContent(msg);
            invite.setSubContent(contentSolution);
            invite.setMusicState(3);
        }
        invite.setDuration(0);
        updateMessage(invite);
        applicationController.getCallManager().saveLastThreadId(-1);
        notifyMessagesChanged(invite.getThreadId());
    }

    /**
     * DB lookup by message id; null when no row exists.
     */
    public String getMessagePacketId(int messageId) {
        ChatMessage chatMessage = messageDao.getMessageById(messageId);
        if (chatMessage != null) {
            return chatMessage.getPacketId();
        }
        return null;
    }

    public OfficialHandler getOfficialHandler() {
        return this.officialHandler;
    }

    public MessageRequestHelper getSyncHandler() {
        return this.syncHandler;
    }

    /**
     * Startup load: replaces the in-memory thread list with the DB's, loads a page of messages per
     * thread, fixes last message ids, and seeds the duplicate window. A load-from id of -2 loads
     * the newest page; 0 or more loads from that id on with no older pages; other values start
     * empty.
     */
    public void loadMessages() {
        AppLogger.warn(TAG, "begin loadAllThreadMessageOnFirstTime");
        threads = threadDao.getAllThreads();
        long start = System.currentTimeMillis();
        ArrayList<ChatThread> listUpdateThread = new ArrayList<>();
        for (ChatThread thread : threads) {
            CopyOnWriteArrayList<ChatMessage> listMessage;
            if (thread.getLoadFromMessageId() == -2) {
                int load = 20;
                // Example: 35 unread messages give a page of 35, while 5 give a page of 20.
                if (thread.getNumOfUnreadMessage() > 20) {
                    load = thread.getNumOfUnreadMessage();
                }
                listMessage = messageDao.loadMessages(thread.getId(), load, this, -1);
                thread.setHasMoreMessages(true);
                int lastMessageId = -1;
                if (!(listMessage == null || listMessage.isEmpty())) {
                    // The last element's id becomes the thread's last message id, or -1 for an
                    // empty page; these threads are saved in one batch below.
                    lastMessageId = (int) listMessage.get(listMessage.size() - 1).getId();
                }
                thread.setLastMessageId(lastMessageId);
                listUpdateThread.add(thread);
            } else if (thread.getLoadFromMessageId() >= 0) {
                listMessage = messageDao.loadMessagesFromId(thread.getLoadFromMessageId(), this);
                thread.setHasMoreMessages(false);
            } else {
                listMessage = new CopyOnWriteArrayList<>();
                thread.setHasMoreMessages(true);
            }
            // Threads with unread messages start with the new-message flag set.
            if (thread.getNumOfUnreadMessage() > 0) {
                thread.setHasNewMessage(true);
            }
            thread.setAllMessages(listMessage);
            // Group threads get their admin flag and admin order rebuilt.
            if (thread.getThreadType() == 1) {
                updateAdminState(thread);
            }
        }
        if (!listUpdateThread.isEmpty()) {
            AppLogger.warn(TAG, "[] update list thread after sync last message id take " + (System.currentTimeMillis() - start) + " ms");
            threadDao.updateLastMessageIds(listUpdateThread);
        }
        // Up to 500 recent ids from the DB join the window, so stored packets sent again by the
        // server count as duplicates.
        ArrayList<String> listPackets = messageDao.getRecentPacketIds(500);
        if (listPackets != null && !listPackets.isEmpty()) {
            for (String packetId : listPackets) {
                rememberPacketId(packetId);
            }
        }
        AppLogger.warn(TAG, "[] loadAllThreadMessageOnFirstTime take " + (System.currentTimeMillis() - start) + " ms");
        threadsLoaded = true;
    }

    /**
     * Re-registers the message for retry and restamps its time, which also restarts the 600000 ms
     * window used by onMessageLoaded.
     */
    public void resendMessage(ChatMessage message, ChatThread thread) {
        packetStore.addMessage(message);
        message.setTime(System.currentTimeMillis());
        sendXmppMessage(message, thread);
    }

    /**
     * Saves the thread on a new thread, with priority 10, and notifies message listeners from that
     * thread, not the UI thread.
     */
    public void updateThread(final ChatThread thread) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(10);
                MessageManager.this.threadDao.updateThread(thread);
                MessageManager.notifyMessagesChanged(thread.getId());
            }
        }).start();
    }

    /**
     * Tries in order: an existing one-to-one thread; a stranger thread, when the number is not a
     * contact and the stranger manager knows it; otherwise a new solo thread.
     */
    public ChatThread getOrCreateThreadByNumber(String friendPhoneNumber) {
        contactManager = applicationController.getContactManager();
        ChatThread existingThread = findExistingSoloThread(friendPhoneNumber);
        if (existingThread != null) {
            return existingThread;
        }
        if (contactManager.getPhoneNumberByKey(friendPhoneNumber) == null) {
            StrangerInfo stranger = applicationController.getStrangerManager().getStranger(friendPhoneNumber);
            if (stranger != null) {
                if (stranger.getStrangerType() == StrangerInfo.StrangerType.other_app_stranger) {
                    return createStrangerThread(friendPhoneNumber, stranger);
                }
                return createOtherAppStrangerThread(friendPhoneNumber, stranger);
            }
        }
        return createSoloThread(friendPhoneNumber);
    }

    /**
     * Returns the first type 0 thread whose solo number equals the number.
     */
    public ChatThread findExistingSoloThread(String number) {
        Iterator<ChatThread> iterator = threads.iterator();
        while (iterator.hasNext()) {
            ChatThread thread = iterator.next();
            if (thread.getThreadType() == 0 && thread.getSoloNumber().equals(number)) {
                return thread;
            }
        }
        return null;
    }

    /**
     * Returns the type 0 thread with this local id; other types are not matched.
     */
    public ChatThread findPersonalThreadById(int threadId) {
        Iterator<ChatThread> iterator = threads.iterator();
        while (iterator.hasNext()) {
            ChatThread thread = iterator.next();
            if (thread.getThreadType() == 0 && thread.getId() == threadId) {
                return thread;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public CopyOnWriteArrayList<ChatThread> getThreads() {
        return this.threads;
    }

    public void setShareLinkUrl(String url) {
        this.shareLinkUrl = url;
    }

    public void setShareServiceType(String shareServiceType) {
        this.shareServiceType = shareServiceType;
    }

    /**
     * Writes the message's current fields to the DB.
     */
    public void updateMessage(ChatMessage message) {
        messageDao.updateMessage(message);
    }

    /**
     * Writes the listed messages to the DB in one call.
     */
    public void updateListMessage(List<ChatMessage> messages) {
        messageDao.updateListMessage(messages);
    }

    /**
     * The DAO searches message content for the keyword.
     */
    public ArrayList<ChatMessage> searchMessages(String keyword) {
        return messageDao.getMessagesByContent(keyword);
    }

    /**
     * Checks a message as it comes back from the DB. Sent messages still at status 5, 6 or 7
     * within 600000 ms (10 minutes) of their time are registered for retry, and images and
     * voicemails restart their transfer. Older ones become status 2 and are saved. Received ones
     * at those statuses restart their download or fail the same way.
     */
    public void onMessageLoaded(ChatMessage chatMessage) {
        MessageDirection direction = chatMessage.getDirection();
        if (direction == MessageDirection.send) {
            int status = chatMessage.getStatus();
            if (status == 6 || status == 7 || status == 5) {
                if (!TimeHelper.isPassedRange(chatMessage.getTime(), 600000L)) {
                    packetStore.addMessage(chatMessage);
                    if (chatMessage.getMessageType() == MessageType.image || chatMessage.getMessageType() == MessageType.voicemail) {
                        applicationController.getTransferFileManager().startTransfer(chatMessage);
                    }
                } else {
                    chatMessage.setStatus(2);
                    updateMessage(chatMessage);
                }
            }
        } else if (direction == MessageDirection.received) {
            int status2 = chatMessage.getStatus();
            AppLogger.warn(TAG, "checkMessageWhenLoadFromDB: " + chatMessage.toString() + " status: " + status2);
            if (status2 == 6 || status2 == 7 || status2 == 5) {
                if (!TimeHelper.isPassedRange(chatMessage.getTime(), 600000L)) {
                    AppLogger.warn(TAG, "isPassedARangeTime: false");
                    applicationController.getTransferFileManager().downloadFile(chatMessage);
                } else {
                    AppLogger.warn(TAG, "isPassedARangeTime: true");
                    chatMessage.setStatus(2);
                    updateMessage(chatMessage);
                }
            }
        }
        // Text content is also passed to the image helper.
        if (chatMessage.getMessageType() == MessageType.text) {
            applicationController.getImageHelper().add(chatMessage.getContent());
        }
    }

    /**
     * Runs on the thread pool on API 11 and later, so the task does not wait behind other
     * AsyncTasks; older versions use execute().
     */
    @TargetApi(11)
    public void markThreadAsRead(ChatThread thread, int threadId) {
        if (DeviceUtils.isHoneycombOrHigher()) {
            new UpdateUnreadMessageTask(threadId, thread).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            new UpdateUnreadMessageTask(threadId, thread).execute(new Void[0]);
        }
    }

    /**
     * Uses the same executor choice for the read and seen update.
     */
    @TargetApi(11)
    public void markAllMessagesAsRead(ChatThread thread, CopyOnWriteArrayList<ChatMessage> messages) {
        if (DeviceUtils.isHoneycombOrHigher()) {
            new UpdateUnreadAndSendSeenMessageTask(thread, messages).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            new UpdateUnreadAndSendSeenMessageTask(thread, messages).execute(new Void[0]);
        }
    }

    /**
     * Uses the same executor choice for saving a batch of threads.
     */
    @TargetApi(11)
    public void saveThreadsInBackground(ArrayList<ChatThread> listThread) {
        SaveThreadsTask task = new SaveThreadsTask(listThread);
        if (DeviceUtils.isHoneycombOrHigher()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Uses the same executor choice for saving one thread.
     */
    @TargetApi(11)
    public void saveThreadAsync(ChatThread thread) {
        UpdateThreadTask task = new UpdateThreadTask(thread);
        if (DeviceUtils.isHoneycombOrHigher()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            task.execute(new Void[0]);
        }
    }

    /**
     * Removes the delivery rows of one message.
     */
    public void deleteDeliveryOfMessage(long messageId) {
        deliveryDao.deleteEventsOfMessage(messageId);
    }

    /**
     * Removes the delivery rows of every message in the thread.
     */
    public void deleteDeliveryOfThread(int threadId) {
        deliveryDao.deleteEventsOfThread(threadId);
    }

    /**
     * Sets the single static slot, shared by every instance.
     */
    public void setChatStateListener(ProfileListener listener) {
        MessageManager.chatStateListener = listener;
    }

    public void removeChatStateListener() {
        chatStateListener = null;
    }

    /**
     * Calls onLoaded on the chat state listener if one is set.
     */
    public void notifyProfileChanged() {
        if (chatStateListener != null) {
            chatStateListener.onLoaded();
        }
    }

    /**
     * Passes the tracking values to onProfile; nothing happens without a listener.
     */
    public void notifyTrackingChanged(String trackingId, String trackingKey, boolean isTracking) {
        if (chatStateListener != null) {
            chatStateListener.onProfile(trackingId, trackingKey, isTracking);
        }
    }

    /**
     * Sends my typing state to a number or room through the XMPP manager.
     */
    public void sendChatState(String to, int threadType) {
        applicationController.getXmppManager().sendTypingState(to, threadType);
    }

    /**
     * Refreshes the stranger state of one-to-one threads, then asks listeners to redraw with
     * thread id -1.
     */
    public void refreshAll() {
        updateStrangerRequests();
        notifyMessagesChanged(-1);
    }

    public boolean isUpdatingThread() {
        return this.threadUpdating;
    }

    public boolean isMessageLoaded() {
        return threadsLoaded;
    }

    /**
     * Takes the text between the first "<id>" and the next "</id>" in the stanza XML and trims it;
     * the XML must contain an id element. Example: "<id> ab1 </id>" gives "ab1".
     */
    private String extractPacketId(org.jivesoftware.smack.packet.Packet packet) {
        String packetId = packet.toXML().split("<id>")[1].split("</id>")[0].trim();
        AppLogger.info(TAG, "packet Id = " + packetId);
        return packetId;
    }

    /**
     * Counts every thread passed in, rooms included, unlike getUnreadMessageCount.
     */
    public int countUnreadMessages(ArrayList<ChatThread> listThread) {
        int unreadMsg = 0;
        for (ChatThread thread : listThread) {
            unreadMsg += thread.getNumOfUnreadMessage();
        }
        return unreadMsg;
    }

    /**
     * Sums the unread counters of all threads in memory except rooms (type 3).
     */
    public int getUnreadMessageCount() {
        int unreadMsg = 0;
        for (ChatThread thread : threads) {
            if (thread.getThreadType() != 3) {
                unreadMsg += thread.getNumOfUnreadMessage();
            }
        }
        return unreadMsg;
    }

    public boolean insertNewMessage(ChatThread thread, int threadType, ChatMessage message) {
        if (threadType == 3) {
            SpamLockManager manager = SpamLockManager.getInstance(applicationController);
            long lockTime = manager.getLockTime();
            if (lockTime > 0L) {
                notifyRoomLock(thread, 1, lockTime);
                AppLogger.warn(TAG, "lock room");
                return false;
            }
            int level = manager.checkSpam(thread, message);
            // checkSpam returns -1 when the message may go; any other level starts a lock of
            // getLockDuration(level).
            if (level != -1) {
                notifyRoomLock(thread, level, manager.getLockDuration(level));
                AppLogger.warn(TAG, "start lock room");
                return false;
            }
        }
        packetStore.addMessage(message);
        if (message.getDirection() == MessageDirection.send) {
            addMessageToThread(thread, message);
            if (threadType != 3) {
                insertMessageToDb(thread, message);
            }
            if (threadType == 0 && thread.isStranger()) {
                StrangerInfo strangerInfo = thread.getStrangerInfo();
                if (strangerInfo != null && strangerInfo.getStrangerType() == StrangerInfo.StrangerType.other_app_stranger && strangerInfo.getAcceptStatus() == StrangerInfo.AcceptStatus.not_accept) {
                    StrangerManager strangerManager = applicationController.getStrangerManager();
                    strangerInfo.setAcceptStatus(StrangerInfo.AcceptStatus.accepted.toString());
                    strangerManager.updateStranger(strangerInfo);
                    notifyStrangerChanged(strangerInfo.getPhoneNumber());
                }
            }
        }
        return true;
    }

    /**
     * Saves newName as the thread's changed name when it is non-empty and differs from the old
     * one, or there was none, and returns whether it saved. Example: old "A" with new "A" gives
     * false; old null with new "B" gives true.
     */
    public boolean updateThreadNameIfChanged(ChatThread thread, String newName) {
        String oldName = thread.getChangedName();
        if (TextUtils.isEmpty(newName)) {
            return false;
        }
        if ((oldName != null || newName == null) && (oldName == null || oldName.equals(newName))) {
            return false;
        }
        thread.setChangedName(newName);
        saveThreadAsync(thread);
        return true;
    }

    /**
     * Delivery rows for the message by id and packet id. The HashSet drops rows equal under
     * ChatMessage's equals, so the returned order is not kept.
     */
    public ArrayList<ChatMessage> getDeliveryRecords(ChatMessage message) {
        if (message == null) {
            return null;
        }
        HashSet<ChatMessage> records = new HashSet<>(deliveryDao.getEventsOfMessage(message.getId(), message.getPacketId()));
        return new ArrayList<>(records);
    }

    /**
     * True only for a one-to-one thread whose number is not among the contacts.
     */
    public boolean isNewContactThread(ChatThread thread) {
        boolean isNewThread = false;
        if (thread.getThreadType() == 0) {
            contactManager = applicationController.getContactManager();
            String friendNumber = thread.getSoloNumber();
            if (contactManager.getPhoneNumberByKey(friendNumber) == null) {
                isNewThread = true;
            }
        }
        return isNewThread;
    }

    /**
     * Returns the contact name or the formatted number; unlike getStrangerDisplayName, strangers
     * are not looked up.
     */
    public String getContactDisplayName(String number) {
        contactManager = applicationController.getContactManager();
        ContactModel contact = contactManager.getPhoneNumberByKey(number);
        if (contact != null) {
            return contact.getName();
        }
        return PhoneNumberHelper.getInstance().getDisplayNumber(applicationController, number);
    }

    /**
     * Returns the contact name, then the stranger's name (or a default built from the number when
     * that is empty), then the formatted number.
     */
    public String getStrangerDisplayName(String number) {
        contactManager = applicationController.getContactManager();
        ContactModel contact = contactManager.getPhoneNumberByKey(number);
        if (contact != null) {
            return contact.getName();
        }
        StrangerInfo stranger = applicationController.getStrangerManager().getStranger(number);
        if (stranger != null) {
            if (TextUtils.isEmpty(stranger.getName())) {
                return DisplayNameUtils.getDefaultName(number);
            }
            return stranger.getName();
        }
        return PhoneNumberHelper.getInstance().getDisplayNumber(applicationController, number);
    }

    /**
     * For one-to-one threads the name is recomputed and written to the thread before it is
     * returned.
     */
    public String getThreadDisplayName(ChatThread thread) {
        if (thread.getThreadType() == 0) {
            thread.setName(getStrangerDisplayName(thread.getSoloNumber()));
        }
        return thread.getThreadName();
    }

    /**
     * Returns the first thread in memory with this local id, of any type.
     */
    public ChatThread findThreadById(int threadId) {
        for (ChatThread thread : threads) {
            if (thread.getId() == threadId) {
                return thread;
            }
        }
        return null;
    }

    /**
     * Same search as findThreadById, with an explicit iterator.
     */
    public ChatThread getThreadById(int threadId) {
        Iterator<ChatThread> iterator = threads.iterator();
        while (iterator.hasNext()) {
            ChatThread thread = iterator.next();
            if (thread.getId() == threadId) {
                return thread;
            }
        }
        return null;
    }

    /**
     * An empty id returns null without a scan; otherwise the first type 1 thread with that server
     * id is returned.
     */
    public ChatThread findGroupThread(String groupId) {
        boolean empty = TextUtils.isEmpty(groupId);
        ChatThread result = null;
        if (empty) {
            return null;
        }
        for (ChatThread thread : threads) {
            if (thread.getThreadType() == 1 && thread.getServerId().equals(groupId)) {
                result = thread;
                break;
            }
        }
        return result;
    }

    /**
     * Type 3 threads with a null server id are skipped.
     */
    public ChatThread findRoomThreadByNumber(String roomId) {
        Iterator<ChatThread> iterator = threads.iterator();
        while (iterator.hasNext()) {
            ChatThread thread = iterator.next();
            if (thread.getThreadType() == 3 && thread.getServerId() != null && thread.getServerId().equals(roomId)) {
                return thread;
            }
        }
        return null;
    }

    /**
     * Sets the admin flag from whether my number is in the admin list and moves my number to the
     * front. Example: [b, me, c] becomes [me, b, c] with the flag true; [b, c] stays as it is with
     * the flag false.
     */
    public void updateAdminState(ChatThread thread) {
        if (thread == null) {
            return;
        }
        String myJid = applicationController.getAccountManager().getJidNumber();
        ArrayList<String> admins = thread.getAdmins();
        if (admins != null && !admins.isEmpty() && admins.contains(myJid)) {
            admins.remove(myJid);
            thread.setAdmin(true);
            admins.add(0, myJid);
        } else {
            thread.setAdmin(false);
        }
    }

    /**
     * Inserts the thread and marks it stored; threadUpdating is true only while the insert runs.
     */
    public void saveThread(ChatThread thread) {
        threadUpdating = true;
        threadDao.insertThread(thread);
        thread.setInDatabase(true);
        threadUpdating = false;
    }

    /**
     * Builds a type 0 thread named after the number, stores it, adds it to memory and tells
     * listeners. A number that is neither a contact nor known contact info is also recorded as a
     * non-contact.
     */
    public ChatThread createSoloThread(String destinationNumber) {
        ChatThread thread = buildThreadWithNumber(destinationNumber, getStrangerDisplayName(destinationNumber));
        saveThread(thread);
        threads.add(thread);
        notifyMessagesChanged(thread.getId());
        contactManager = applicationController.getContactManager();
        if (contactManager.getPhoneNumberByKey(destinationNumber) == null && contactManager.findContactInfo(destinationNumber) == null) {
            contactManager.insertNonContact(destinationNumber);
        }
        return thread;
    }

    /**
     * Removes a thread everywhere. It stops a running music countdown or session tied to the
     * thread, deletes the messages and thread row, drops the thread from memory, tells listeners,
     * refreshes the badge, cancels notification 0 and deletes the delivery rows.
     */
    public void deleteThread(ChatThread thread) {
        AppLogger.warn(TAG, "deleteThreadMessage");
        int threadId = thread.getId();
        StrangerMusicManager mediaManager = applicationController.getCallManager();
        if (thread.getThreadType() == 0) {
            ChatMessage inviteMessage = findLastInviteShareMessage(thread);
            if (inviteMessage != null && inviteMessage.getMusicState() == 4) {
                inviteMessage.stopCountDown();
            }
            if (mediaManager.isSessionWith(thread.getSoloNumber())) {
                mediaManager.setSessionActive(false);
            }
        } else if (thread.getThreadType() == 1 && mediaManager.isGroupSession(thread.getServerId())) {
            mediaManager.setSessionActive(false);
        }
        messageDao.deleteMessagesOfThread(threadId);
        threadDao.deleteThread(threadId);
        thread.setAllMessages(null);
        threads.remove(thread);
        notifyThreadCleared(thread.getId());
        applicationController.updateNotificationBadge();
        NotificationHelper.getInstance(applicationController).cancelNotification(applicationController, 0);
        deleteDeliveryOfThread(threadId);
        // The whole duplicate window is cleared, not only this thread's ids.
        clearPacketIds();
    }

    /**
     * Both TextListener callbacks do nothing in this class.
     */
    @Override
    public void onFirstText(String text) {
    }

    @Override
    public void onSecondText(String text) {
    }

    /**
     * Returns the threads, other than rooms, that have unread messages, sorted by the shared
     * thread comparator.
     */
    public ArrayList<ChatThread> getUnreadThreads() {
        ArrayList<ChatThread> listFinal = new ArrayList<>();
        for (ChatThread thread : threads) {
            if (thread.getThreadType() != 3 && thread.getNumOfUnreadMessage() > 0) {
                listFinal.add(thread);
            }
        }
        Collections.sort(listFinal, SortComparators.getThreadComparator());
        return listFinal;
    }

    /**
     * Passes each one-to-one thread and its first member to the stranger manager; a thread without
     * members is only logged.
     */
    public void updateStrangerRequests() {
        if (!(this.threads == null || this.threads.isEmpty())) {
            for (ChatThread thread : this.threads) {
                if (thread.getThreadType() == 0) {
                    ArrayList<String> listNumbers = thread.getMembers();
                    if (!listNumbers.isEmpty()) {
                        this.applicationController.getStrangerManager().updateStrangerThread(thread, listNumbers.get(0));
                        continue;
                    }
                    AppLogger.info(TAG, "why?");
                }
            }
        }
    }

    /**
     * Starts collecting just-seen messages in processDeliverPacket; any list already collected is
     * replaced.
     */
    public void initPendingSeenMessages() {
        this.pendingSeenMessages = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns the live list, or null when collection is off.
     */
    public CopyOnWriteArrayList<ChatMessage> getPendingSeenMessages() {
        return this.pendingSeenMessages;
    }

    /**
     * Clears the just-seen flag of the collected messages and stops collecting. An empty list is
     * left in place, so collection continues in that case.
     */
    public void flushPendingSeen() {
        if (this.pendingSeenMessages != null && !this.pendingSeenMessages.isEmpty()) {
            for (ChatMessage message : this.pendingSeenMessages) {
                message.setJustSeen(false);
            }
            this.pendingSeenMessages = null;
        }
    }

    public void setSuppressUpdates(boolean suppressUpdates) {
        this.suppressUpdates = suppressUpdates;
    }

    /**
     * Returns only pinned group threads (type 1).
     */
    public ArrayList<ChatThread> getPinnedThreads() {
        ArrayList<ChatThread> listPin = new ArrayList<>();
        if (!(this.threads == null || this.threads.isEmpty())) {
            for (ChatThread chatThread : this.threads) {
                if (chatThread.getThreadType() == 1 && chatThread.isPinned()) {
                    listPin.add(chatThread);
                }
            }
        }
        return listPin;
    }

    /**
     * Reports a shared link to the server when a link and service type are set, the account is
     * valid and the network is up. dataEncrypt is built from link, service type, number, token and
     * timestamp, joined in that order, together with the token.
     */
    public void logShareFacebook() {
        AppLogger.warn(TAG, "logShareFacebook");
        if (!TextUtils.isEmpty(this.shareLinkUrl) && !TextUtils.isEmpty(this.shareServiceType) && this.applicationController.getAccountManager().isValidAccount() && NetworkHelper.isConnectInternet(this.applicationController)) {
            ReengAccount account = this.applicationController.getAccountManager().getCurrentAccount();
            long timeStamp = TimeHelper.getCurrentTime();
            String msisdn = account.getJidNumber();
            String token = account.getToken();
            String linkShare = this.shareLinkUrl;
            String serviceType = this.shareServiceType;
            String dataPlain = linkShare + serviceType + account.getJidNumber() + token + timeStamp;
            String dataEncrypt = ServiceUrls.sendTokenAndMd5(this.applicationController, dataPlain, token);
            String url = DomainManager.getInstance(this.applicationController).getUrl(AppConstants.ServiceCommand.LOG_SHARE_FB);
            UrlBuilder urlBuilder = new UrlBuilder(url);
            urlBuilder.addParam("msisdn", msisdn);
            urlBuilder.addParam("linkShare", this.shareLinkUrl);
            urlBuilder.addParam("serviceType", this.shareServiceType);
            urlBuilder.addParam("timestamp", String.valueOf(timeStamp));
            urlBuilder.addParam("dataEncrypt", dataEncrypt);
            AppLogger.warn(TAG, "url: " + url);
            StringRequest request = new StringRequest(0, urlBuilder.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    AppLogger.info(MessageManager.TAG, "onResponse: " + response);
                    // The share fields are cleared only on success, so after an error the same
                    // share can be reported again.
                    MessageManager.this.shareLinkUrl = null;
                    MessageManager.this.shareServiceType = null;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            VolleyRequestManager.getInstance(this.applicationController).addRequestToQueue(request, TAG, false);
        }
    }

    /**
     * Rewrites stored file paths of images, voicemails and shared videos from the old folders to
     * the new ones, in one batch write. Every message with a path is written back, even when its
     * pattern did not match. Example: "/sd/Mocha/Mocha Images/a.jpg" becomes
     * "/sd/Mocha_Timor/Mocha Images/a.jpg".
     */
    public void updateMediaPaths() {
        ArrayList<ChatMessage> pendingMessages = new ArrayList<>();
        ArrayList<ChatMessage> listImages = messageDao.getMessagesByType("image");
        if (listImages != null && !listImages.isEmpty()) {
            for (ChatMessage message : listImages) {
                if (message.getFilePath() != null) {
                    message.setFilePath(this.imageFolderPattern.matcher(message.getFilePath()).replaceAll(this.newImageFolder));
                    pendingMessages.add(message);
                }
            }
        }
        ArrayList<ChatMessage> listVoicemails = messageDao.getMessagesByType("voicemail");
        if (listVoicemails != null && !listVoicemails.isEmpty()) {
            for (ChatMessage message : listVoicemails) {
                if (message.getFilePath() != null) {
                    message.setFilePath(this.voicemailFolderPattern.matcher(message.getFilePath()).replaceAll(this.newVoicemailFolder));
                    pendingMessages.add(message);
                }
            }
        }
        ArrayList<ChatMessage> listVideo = messageDao.getMessagesByType("shareVideo");
        if (listVideo != null && !listVideo.isEmpty()) {
            for (ChatMessage message : listVideo) {
                if (message.getFilePath() != null) {
                    message.setFilePath(this.videoFolderPattern.matcher(message.getFilePath()).replaceAll(this.newVideoFolder));
                    pendingMessages.add(message);
                }
            }
        }
        messageDao.updateFilePaths(pendingMessages);
    }

    /**
     * The screen the user has open, set when it starts and cleared when it stops.
     */
    public void setActivity(BaseSlidingFragmentActivity activity) {
        this.currentActivity = activity;
    }

    /**
     * Paired with setActivity; afterwards getCurrentActivity returns null.
     */
    public void clearActivity() {
        this.currentActivity = null;
    }

    public BaseSlidingFragmentActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * After a reply from the quick reply popup, the thread listeners are told once the thread's
     * read state is saved (markAllMessagesAsRead).
     */
    public void setNeedNotifyThread(boolean needNotifyThread) {
        this.needNotifyThread = needNotifyThread;
    }

    /**
     * Number of threads (rooms left out) that have unread messages.
     */
    public int getUnreadThreadCount() {
        return threads == null ? 0 : getUnreadThreads().size();
    }

    /**
     * After contacts are (re)loaded: one-to-one threads take the current contact or stranger
     * names, then the listeners redraw.
     */
    public void updateThreads() {
        if (threads == null) {
            return;
        }
        for (ChatThread thread : threads) {
            // Called for its effect: each one-to-one thread's name is refreshed on the thread
            // itself.
            getThreadDisplayName(thread);
        }
        refreshAll();
    }

    /**
     * A star room removed on the server: its entry leaves the official accounts list. deleteThread
     * removes the thread itself.
     */
    public void removeRoom(ChatThread thread) {
        if (thread == null) {
            return;
        }
        applicationController.getMediaManager().removeItem(thread.getThreadIcon());
    }

    /**
     * A message announced to the quick reply: it stays in its thread in memory.
     */
    public void handleIncomingMessage(ChatThread thread, ChatMessage message) {
        if (thread == null || message == null) {
            return;
        }
        CopyOnWriteArrayList<ChatMessage> messages = thread.getAllMessages();
        // The contains check keeps the same message object from being added twice.
        if (messages == null || !messages.contains(message)) {
            addMessageToThread(thread, message);
        }
    }

    /**
     * The music invite written in the quick reply goes out like any chat message.
     */
    public void sendInviteMessage(ChatMessage message, ChatThread thread) {
        sendXmppMessage(message, thread);
    }

    /**
     * One message changed (state, countdown): its thread's listeners redraw.
     */
    public void notifyMessageChanged(ChatMessage message) {
        if (message != null) {
            notifyMessagesChanged(message.getThreadId());
        }
    }

    /**
     * A message stanza from the chat server. Group events and official messages go to their own
     * paths, and music actions and their answers to the music manager. A one-to-one or group
     * message of a known sub type (text, media, sticker, contact, location, transfer, recall,
     * music invite) from a number that is not blocked and not seen before is stored, as a
     * received unread message with the sender's packet id and the packet's fields, in the thread
     * of that number (found or created) or group, then the sender is told it was delivered.
     */
    public void processIncomingMessage(ApplicationController app, org.jivesoftware.smack.c.ChatMessagePacket packet) {
        org.jivesoftware.smack.c.ChatMessagePacket.ChatType chatType = packet.getChatType();
        MessageType messageType = getReceivedType(packet.getSubType());
        boolean group = chatType == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.groupchat;
        // A group packet with no stored message type is a group event.
        if (group && messageType == null) {
            processGroupMessage(app, packet);
            return;
        }
        if (chatType == org.jivesoftware.smack.c.ChatMessagePacket.ChatType.offical) {
            processOfficialMessage(app, packet);
            return;
        }
        // Only chat and groupchat packets with a sender get past this point.
        if ((chatType != org.jivesoftware.smack.c.ChatMessagePacket.ChatType.chat && !group) || packet.getFrom() == null) {
            AppLogger.warn(TAG, "processIncomingMessage: not handled " + chatType);
            return;
        }
        // For groups this is the group id; for chats it is the sender's number.
        String number = packet.getFrom().split("@")[0].trim();
        // Blocked senders are dropped without a delivery report.
        if (blockChecker != null && blockChecker.isBlocked(number)) {
            return;
        }
        // Music packets without a stored type are actions, handled without storing anything.
        if (packet instanceof org.jivesoftware.smack.c.MusicPacket && messageType == null) {
            processMusicAction(app, (org.jivesoftware.smack.c.MusicPacket) packet, number);
            return;
        }
        if (messageType == null) {
            AppLogger.warn(TAG, "processIncomingMessage: sub type not handled " + packet.getSubType());
            return;
        }
        // Only messages that will be stored go through the duplicate window here.
        if (isDuplicatePacket(packet.getPacketID())) {
            return;
        }
        myNumber = app.getAccountManager().getJidNumber();
        // An unknown group drops the message; an unknown one-to-one number gets a new thread.
        ChatThread thread = group ? findGroupThread(number) : getOrCreateThreadByNumber(number);
        if (thread == null) {
            return;
        }
        ChatMessage message = buildMessage(thread.getId(), group ? packet.getMember() : number, myNumber, packet.getBody());
        message.setPacketId(packet.getPacketID());
        message.setMessageType(messageType);
        // Every stored incoming message asks for a seen report, which
        // UpdateUnreadAndSendSeenMessageTask later reads.
        message.setNeedSendSeen(true);
        readReceivedFields(message, packet);
        processMessage(app, thread, message, group ? 1 : 0);
        // The delivery report goes out after the message is stored, with kind 1 for groups and 0
        // for chats.
        app.getNetworkManager().sendDeliverMessage(packet, group ? 1 : 0, false, true);
    }

    /**
     * The message type a received sub type is stored as; null for events and music actions.
     */
    private MessageType getReceivedType(org.jivesoftware.smack.c.ChatMessagePacket.SubType subType) {
        if (subType == null) {
            return null;
        }
        switch (subType) {
            case text:
                return MessageType.text;
            case image:
                return MessageType.image;
            case file:
                return MessageType.file;
            case voicemail:
                return MessageType.voicemail;
            case contact:
                return MessageType.shareContact;
            case sharevideov2:
                return MessageType.shareVideo;
            case voicesticker:
                return MessageType.voiceSticker;
            case location:
                return MessageType.shareLocation;
            case transfer_money:
                return MessageType.transferMoney;
            case restore:
                return MessageType.restore;
            case music_invite:
                return MessageType.inviteShareMusic;
            default:
                return null;
        }
    }

    /**
     * The fields of a received message, read where XmppConnectionManager.sendReengMessage and
     * sendMusicMessage put them.
     */
    private void readReceivedFields(ChatMessage message, org.jivesoftware.smack.c.ChatMessagePacket packet) {
        switch (message.getMessageType()) {
            case image:
            case file:
            case voicemail:
            case shareVideo:
                message.setFileName(packet.getFileName());
                message.setFileId(packet.getFileId());
                message.setSize((int) packet.getSize());
                message.setDuration(packet.getDuration());
                message.setRatio(packet.getRatio());
                message.setExtraInfo(packet.getExtraInfo());
                // the media folder of the download (ChatMessagePacket.MediaType: image, file, voicemail, sharevideo)
                message.setFileType(message.getMessageType().toString().toLowerCase(Locale.ROOT));
                // Status 5 marks media that is not downloaded yet; onMessageLoaded restarts the
                // download for such messages within 600000 ms.
                message.setStatus(5);
                break;
            case shareContact:
                // Contact shares reuse fields: the packet's file id becomes the content, and the
                // contact number fills both the file id and the file name.
                message.setContent(packet.getFileId());
                message.setFileId(packet.getContactNumber());
                message.setFileName(packet.getContactNumber());
                break;
            case voiceSticker:
                message.setFileId(packet.getStickerFileId());
                message.setFileName(packet.getCollectionId());
                message.setItemId(packet.getStickerId());
                break;
            case shareLocation:
                message.setSubInfo(packet.getSubInfo());
                message.setExtraInfo(packet.getExtraInfo());
                break;
            case transferMoney:
                message.setContent(packet.getContent());
                message.setSubInfo(packet.getSubInfo());
                message.setExtraInfo(packet.getExtraInfo());
                break;
            case restore:
                // A restore's body is the packet id of the message to restore; processMessage
                // reads it.
                message.setOriginalPacketId(packet.getBody());
                break;
            case inviteShareMusic:
                // The cast needs a MusicPacket for every music_invite sub type.
                org.jivesoftware.smack.c.MusicPacket invite = (org.jivesoftware.smack.c.MusicPacket) packet;
                message.setSongId(invite.getMediaId());
                message.setMusicSessionId(invite.getRoomId());
                message.setSessionId(invite.getRoomId());
                message.setMediaId(invite.getMediaId());
                // The invite text names the thread (the sender, in a one-to-one thread) and me.
                message.setContent(String.format(resources.getString(R.string.invite_share_group_music), getThreadDisplayName(findThreadById(message.getThreadId())), resources.getString(R.string.you)));
                break;
            default:
                break;
        }
    }

    /**
     * Music packets that are not stored: the friend's action (an accepted invite or a song
     * change) is answered and its song played; an answer to my change goes to
     * handleMessageActionResponse; a leave ends the session.
     */
    private void processMusicAction(ApplicationController app, org.jivesoftware.smack.c.MusicPacket packet, String number) {
        StrangerMusicManager musicManager = app.getCallManager();
        // Null when no one-to-one thread exists for the number.
        ChatThread thread = findExistingSoloThread(number);
        switch (packet.getSubType()) {
            case music_action:
                // An accepted invite ends the wait started by sendInviteShareMusic and records the
                // session before the answer goes out.
                if (packet.getAction() == org.jivesoftware.smack.c.MusicPacket.Action.invite) {
                    musicManager.cancelResponseTimer();
                    musicManager.setSessionInfo(packet.getRoomId(), number, packet.getMediaId());
                }
                musicManager.sendActionWithSession(packet, number);
                break;
            case music_action_response:
                musicManager.handleMessageActionResponse(packet, number, thread);
                break;
            case music_leave:
                musicManager.onMusicLeaveReceived(packet.getRoomId(), thread);
                break;
            default:
                AppLogger.warn(TAG, "processIncomingMessage: music packet not handled " + packet.getSubType());
                break;
        }
    }
}
