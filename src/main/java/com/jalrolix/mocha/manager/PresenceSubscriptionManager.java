/*
 * Tracks which subscriptions the client holds over the XMPP connection and sends the matching
 * subscribe and unsubscribe requests through XmppConnectionManager. Four kinds are kept: a
 * most-recent-first list of at most ten contacts, a single current star room, a set of stranger
 * music session ids, and an on/off feed flag. Three CountDownTimers delay unsubscribing from the
 * room (one minute), from strangers (two minutes) and from feeds (one minute). A shared partial
 * wake lock is kept while any timer exists. A disconnect reported to the listener wipes the
 * contact list and the current room locally without sending anything.
 */
package com.jalrolix.mocha.manager;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.api.StarRoomHelper;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

public class PresenceSubscriptionManager implements LoadStateListener {
    private static PresenceSubscriptionManager instance;
    private ApplicationController application;
    private XmppConnectionManager xmppManager;
    private String currentRoomId;
    /**
     * A timer that is not running is null; releaseWakeLock depends on this to tell whether any
     * countdown still needs the device awake.
     */
    private CountDownTimer roomTimer, strangerTimer, feedsTimer;
    private PowerManager.WakeLock wakeLock;

    /**
     * The most recent contact is at the head. Entries are added only while authenticated2 holds,
     * and a subscribe is sent for each new one.
     */
    private LinkedList<String> recentSubscribeList;
    private final String logTag = PresenceSubscriptionManager.class
            .getSimpleName();
    /**
     * Session ids already subscribed, used so that subscribeNewStrangers never sends the same id
     * twice. unsubscribeStrangers replaces this set with an empty one.
     */
    private HashSet<String> strangerJids = new HashSet<>();
    /**
     * Becomes true after a stranger list is actually sent; isSubscribing exposes it, and
     * unsubscribeStrangers sends an unsubscribe only while it is set.
     */
    private boolean strangerListSent = false;
    private boolean feedsSubscribed = false;
    private boolean strangerTimerRunning = false;

    private boolean feedsTimerRunning = false;

    public PresenceSubscriptionManager(ApplicationController app) {
        application = app;
        xmppManager = application.getNetworkManager();
        recentSubscribeList = new LinkedList<>();
        // The instance registers itself at construction, so a disconnect clears its local state.
        // reset removes the registration and start adds it again.
        XmppConnectionManager.addListener(this);
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Countdown");
    }

    public static PresenceSubscriptionManager getInstance(
            ApplicationController app) {
        if (instance == null) {
            instance = new PresenceSubscriptionManager(app);
        }
        return instance;
    }

    @Override
    public void onXmppConnected() {
    }

    @Override
    public void onXmppConnecting() {

    }

    @Override
    public void onXmppDisconnected() {
        // Only local bookkeeping is dropped; no unsubscribe is sent, because the connection is
        // already gone.
        clearSubscribeList();
        clearCurrentRoom();
    }

    /**
     * Forgets the subscriptions and stops listening to the connection (managers rebuilt).
     */
    public void reset() {
        onXmppDisconnected();
        XmppConnectionManager.removeListener(this);
    }

    /**
     * Listens to the connection again.
     */
    public void start() {
        XmppConnectionManager.addListener(this);
    }

    /**
     * When offline, nothing is recorded, so the same ids are offered again by the next
     * subscribeNewStrangers call.
     */
    private void subscribeStrangerList(ArrayList<String> listJid) {
        if (xmppManager == null || !NetworkHelper.isConnectInternet(application)) {
            return;
        }
        strangerListSent = true;
        strangerJids.addAll(listJid);
        xmppManager.sendMusicSubscribe(listJid, true);
    }

    public boolean isSubscribing() {
        return strangerListSent;
    }

    /**
     * The thread's display name is used as the contact id. For a list [A, B, C], pushing B moves
     * it to give [B, A, C] with no new request. Pushing A does nothing, because A is already at
     * the head.
     */
    private void pushToSubscribeList(ChatThread chatThread) {
        String friendJid = chatThread.getDisplayName();
        if (TextUtils.isEmpty(friendJid)) return;
        if (!xmppManager.isAuthenticated2()) return;
        if (recentSubscribeList.contains(friendJid)) {
            if (recentSubscribeList.getFirst().equals(friendJid)) {
                // neu nam o dau danh sach thi ko lam gi
                AppLogger.warn(logTag, "neu nam o dau danh sach thi ko lam gi");
                return;
            } else {
                AppLogger.warn(logTag, "remove list sub");
                recentSubscribeList.remove(friendJid);
            }
        } else {
            AppLogger.warn(logTag, "chua co, kiem tra list");
            // keep at most 10 subscriptions, dropping the oldest
            if (recentSubscribeList.size() >= 10) {
                AppLogger.warn(logTag, "remove list sub - max size");
                String removeJid = recentSubscribeList.getLast();
                recentSubscribeList.pollLast();
                if (xmppManager.isAuthenticated2())
                    xmppManager.sendSubscribe(removeJid, false);
            }
            AppLogger.warn(logTag, "send presence subcribe");

            if (xmppManager.isAuthenticated2())
                xmppManager.sendSubscribe(friendJid, true);
        }
        // Every path that reaches this line leaves friendJid at the head exactly once.
        recentSubscribeList.addFirst(friendJid);
        AppLogger.warn(logTag, "pushToSubscribeList: " + recentSubscribeList);
    }

    public void clearSubscribeList() {
        // A null list is recreated instead of cleared, so later pushes never meet null.
        if (recentSubscribeList != null) {
            recentSubscribeList.clear();
        } else {
            recentSubscribeList = new LinkedList<>();
        }
    }

    public void clearCurrentRoom() {
        currentRoomId = null;
    }

    public void unsubscribeCurrentRoom() {
        // The room is forgotten locally even when not authenticated, so no unsubscribe is retried
        // later.
        if (currentRoomId != null) {
            if (xmppManager != null && xmppManager.isAuthenticated2())
                xmppManager.sendStarSubscription(currentRoomId, -1, false, -1);
            currentRoomId = null;
        }
    }

    /**
     * Android wake locks are reference counted by default; acquiring only when not held keeps the
     * count at one, so a single release frees it.
     */
    private void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        // The lock is released only when all three timers are null, so each stop method nulls its
        // own timer before calling this.
        if (wakeLock != null && wakeLock.isHeld() && roomTimer == null && strangerTimer == null && feedsTimer == null) {
            wakeLock.release();
        }
    }

    public void addToSubscribeList(ChatThread chatThread) {
        AppLogger.warn(logTag, "begin pushToSubscribeList");
        if (chatThread == null) return;
        // Only thread type 0 is tracked in the recent list; other types are ignored.
        switch (chatThread.getThreadType()) {
            case 0:
                pushToSubscribeList(chatThread);
                break;
        }
    }

    public void fetchAvatarForRoom(final ChatThread chatThread, final OfficialAccount official, MediaManager.MediaLoadCallback callback) {
        // Without playable media, the room is followed through StarRoomHelper, and only when an
        // official account is given. Otherwise it is subscribed over XMPP.
        if (!chatThread.hasPlayableMedia()) {
            if (official != null)
                StarRoomHelper.getInstance(application).followRoom(chatThread.getThreadIcon(), official.getVisibleUnreadCount(), callback);
        } else {
            subscribeRoom(chatThread);
        }
    }

    public void subscribeRoom(ChatThread chatThread) {
        // A pending room countdown is cancelled first, so it cannot unsubscribe a room that is
        // being entered again.
        stopRoomTimer();
        if (currentRoomId != null) { // Subcribed
            // Re-entering the current room sends nothing, but the timer above has still been
            // stopped.
            if (currentRoomId.equals(chatThread.getThreadIcon())) // da subcribed r
                return;
            else { // co room khac => remove old
                if (xmppManager != null && xmppManager.isAuthenticated2())
                    xmppManager.sendStarSubscription(currentRoomId, -1, false, -1);
                currentRoomId = null;
            }
        }

        // When authenticated but the account lookup returns null, no request is sent, yet the room
        // is still recorded as current.
        OfficialAccount offical = application.getMediaManager().getItem(chatThread.getThreadIcon());
        // xmppManager when logged
        if (xmppManager != null && xmppManager.isAuthenticated2()) {
            if (offical != null)
                xmppManager.sendStarSubscription(chatThread.getThreadIcon(), offical.getVisibleUnreadCount(), true, chatThread.getId());
            // save current room
            currentRoomId = chatThread.getThreadIcon();
        }
        // A zero unread count is raised to 1 and saved, whether or not a subscription was sent.
        if (offical != null && offical.getUnreadCount() == 0) {
            offical.setUnreadCount(1);
            application.getMediaManager().saveItem(offical);
        }
    }

    public void startRoomTimer(final ChatThread mChatThread) {
        // Only thread type 3 starts the countdown. On finish it unsubscribes whichever room is
        // current at that moment, which may not be mChatThread.
        if (mChatThread != null && mChatThread.getThreadType() == 3) {
            acquireWakeLock();
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            // The interval equals the duration, so the only timer callback that matters is
            // onFinish.
            roomTimer = new CountDownTimer(60000, 60000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    AppLogger.warn(logTag, "countDownUnSubRoom finish: ");
                    unsubscribeCurrentRoom();
                    stopRoomTimer();
                }
            };
            roomTimer.start();
        }
    }

    public void startSubscription() {
        // A countdown that is already running is not restarted, so repeated calls do not extend
        // the two minutes.
        if (strangerTimer != null && strangerTimerRunning) {
            return;
        }
        acquireWakeLock();
        // countdow giu sub 2 phut
        strangerTimer = new CountDownTimer(120000, 120000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                AppLogger.warn(logTag, "countDownUnSubStranger finish: ");
                unsubscribeStrangers();
                stopSubscription();
            }
        };
        // The running flag is set before start and cleared by stopSubscription, which also runs
        // when the timer finishes.
        strangerTimerRunning = true;
        strangerTimer.start();
    }

    public void stopSubscription() {
        if (strangerTimer != null) {
            strangerTimer.cancel();
            strangerTimer = null;
        }
        strangerTimerRunning = false;
        releaseWakeLock();
    }

    /**
     * Rooms whose created date equals 10 and ids already in strangerJids are skipped. With the set
     * holding {a} and rooms a, b, c where c has created date 10, only [b] is sent.
     */
    public void subscribeNewStrangers(ArrayList<StrangerMusicRoom> listStrangerRoom) {
        if (listStrangerRoom == null || listStrangerRoom.isEmpty())
            return;
        if (strangerJids == null)
            strangerJids = new HashSet<>();
        ArrayList<String> listJidToSubscribe = new ArrayList<>();
        for (StrangerMusicRoom room : listStrangerRoom) {
            // lay list jis de subscribe
            if (room.getCreatedDate() != 10 && !strangerJids.contains(room.getSessionId())) {
                listJidToSubscribe.add(room.getSessionId());
            }
        }
        if (!listJidToSubscribe.isEmpty()) {
            subscribeStrangerList(listJidToSubscribe); // gui
        }
    }

    /**
     * Local state is cleared before the connectivity check, so an offline call still forgets every
     * stranger id without telling the server.
     */
    public void unsubscribeStrangers() {
        if (isSubscribing()) {
            strangerJids = new HashSet<>();
            strangerListSent = false;
            if (xmppManager == null || !NetworkHelper.isConnectInternet(application)) {
                return;
            }
            // A null list with false asks the connection manager to unsubscribe from all strangers
            // at once.
            xmppManager.sendMusicSubscribe(null, false);
        } else {
            strangerJids = new HashSet<>();
            strangerListSent = false;
        }
    }

    public void stopRoomTimer() {
        if (roomTimer != null) {
            roomTimer.cancel();
            roomTimer = null;
        }
        releaseWakeLock();
    }

    public void unsubscribeRoom(String roomId) {
        if (roomId != null) {
            if (xmppManager != null && xmppManager.isAuthenticated2())
                xmppManager.sendStarSubscription(roomId, -1, false, -1);
            if (roomId.equals(currentRoomId))
                currentRoomId = null;
        }
    }

    public boolean isSubscribedRoom(String id) {
        return currentRoomId != null && currentRoomId.equals(id);
    }

    public void subscribeFeeds() {
        // A pending feeds countdown is cancelled first, so a scheduled unsubscribe cannot undo
        // this subscription.
        stopFeedsTimer();
        if (feedsSubscribed) {
            return;
        }
        // When offline the flag stays false, so a later call will try again.
        if (xmppManager == null || !NetworkHelper.isConnectInternet(application)) {
            return;
        }
        feedsSubscribed = true;
        xmppManager.sendFeedSubscribe(true);
    }

    public void unsubscribeFeeds() {
        // The flag is cleared before the connectivity check, so an offline unsubscribe is not
        // retried.
        if (isFeedsSubscribed()) {
            feedsSubscribed = false;
            if (xmppManager == null || !NetworkHelper.isConnectInternet(application)) {
                return;
            }
            xmppManager.sendFeedSubscribe(false);
        }
        feedsSubscribed = false;
    }

    public boolean isFeedsSubscribed() {
        return feedsSubscribed;
    }

    public void startFeedsTimer() {
        // A countdown that is already running keeps its original deadline.
        if (feedsTimer != null && feedsTimerRunning) {
            return;
        }
        // keep the device awake until the timer ends
        acquireWakeLock();
        feedsTimer = new CountDownTimer(60000, 60000) {

            public void onTick(long millisUntilFinished) {
            }

            // When the countdown finishes, the feed is unsubscribed and the timer is then nulled,
            // which lets the wake lock be released if no other timer remains.
            public void onFinish() {
                AppLogger.warn(logTag, "countDownUnSubConnectionFeeds finish: ");
                unsubscribeFeeds();
                stopFeedsTimer();
            }
        };
        feedsTimerRunning = true;
        feedsTimer.start();
    }

    public void stopFeedsTimer() {
        if (feedsTimer != null) {
            feedsTimer.cancel();
            feedsTimer = null;
        }
        feedsTimerRunning = false;
        releaseWakeLock();
    }
}
