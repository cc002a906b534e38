/*
 * checkSpam judges each outgoing message in two stages. First a per-type duplicate or rate check
 * returns 3 or 4 without locking. Then a burst check over recent messages raises the lock level,
 * hands a notice to the message manager and saves the lock. getLockTime reports the lock's
 * remaining milliseconds and clears an expired one. One lazily created instance holds the
 * duplicate trackers and message queue in memory, and lock level, start and duration are restored
 * from preferences when it is built.
 */
package com.jalrolix.mocha.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects chat spam and keeps a timed send lock. The lock state lives in the shared
 * "com.jalrolix.reeng.app" file, so clearing that file also lifts any lock.
 */
public class SpamLockManager {
    private final String TAG = SpamLockManager.class.getSimpleName();
    private SharedPreferences preferences;
    private ApplicationController application;
    private static SpamLockManager instance;
    private int lockState = 0; // 0: unlocked, 1: first lock, 2: repeated lock
    /**
     * Newest first, with at most five entries: a full queue either locks and empties or drops its
     * oldest entry before the new one is added.
     */
    private LinkedList<ChatMessage> recentMessages;
    /**
     * Lock start, in the message clock, and its length in milliseconds; getLockTime zeroes both
     * once the lock expires.
     */
    private long lockTimeStart = 0;
    private long lockDuration = 0;
    // check duplicate
    private String lastMessageContent = "";
    /**
     * Last voice sticker's id and time; -1 until the first sticker is seen.
     */
    private int lastStickerId = -1;
    private int lastStickerTime = -1;

    private SpamLockManager(ApplicationController mApplicationController) {
        this.application = mApplicationController;
        preferences = application.getSharedPreferences("com.jalrolix.reeng.app",
                Context.MODE_PRIVATE);
        recentMessages = new LinkedList<>();
        loadState();
    }

    public static SpamLockManager getInstance(ApplicationController application) {
        if (instance == null) {
            // The first caller's application is kept; arguments of later calls are ignored.
            instance = new SpamLockManager(application);
        }
        return instance;
    }

    private boolean isWithinTimeWindow(ChatMessage newestMessage, ChatMessage oldestMessage) {
        long timeWindow = 10 * 1000;
        long newestTime = oldestMessage.getTime();
        long oldestTime = newestMessage.getTime();
        // Only the absolute gap counts, so argument order does not matter; times 1000 and 11000
        // differ by exactly 10000 ms and still fall inside.
        long diff = Math.abs(newestTime - oldestTime);
        return diff <= timeWindow;
    }

    private void saveState() {
        try {
            JSONObject json = new JSONObject();
            // The duration is stored under "lockTime". If building the JSON fails, the key is
            // emptied so loadState restores nothing.
            json.put("lockState", lockState);
            json.put("lockTimeStart", lockTimeStart);
            json.put("lockTime", lockDuration);
            preferences.edit().putString("PREF_LOCK_SPAM_ROOM_CHAT", json.toString()).commit();
        } catch (JSONException ex) {
            //Logs error message
            AppLogger.error(TAG, "JSONException", ex);
            preferences.edit().putString("PREF_LOCK_SPAM_ROOM_CHAT", "").commit();
        }
    }

    private void loadState() {
        try {
            // Missing keys keep the field defaults and unparsable text is only logged, so a
            // cleared file starts unlocked.
            String jsonString = preferences.getString("PREF_LOCK_SPAM_ROOM_CHAT", "");
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject json = new JSONObject(jsonString);
                if (json.has("lockState")) {
                    lockState = json.getInt("lockState");
                }
                if (json.has("lockTimeStart")) {
                    lockTimeStart = json.getLong("lockTimeStart");
                }
                if (json.has("lockTime")) {
                    lockDuration = json.getLong("lockTime");
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "JSONException", e);
        }
    }

    private void notifySpamWarning() {
        "HT".equals(application.getAccountManager().getCountryCodeValue());
        // Posts a fixed notice as incoming content from a "support" sender with a display name and
        // avatar URL.
        application.getMessageManager().processIncomingContent(application, "support", "Mocha",
                "http://app.service.example:8080/download/images/officialAvatar_1.png",
                "H\u1ec7 th\u1ed1ng cho r\u1eb1ng b\u1ea1n \u0111ang c\u00f3 d\u1ea5u hi\u1ec7u spam tin nh\u1eafn khi tham gia room nh\u1ea1c. T\u00e0i kho\u1ea3n c\u1ee7a b\u1ea1n c\u00f3 th\u1ec3 b\u1ecb c\u1ea5m nh\u1eafn tin trong room nh\u1ea1c n\u1ebfu ti\u1ebfp t\u1ee5c vi ph\u1ea1m.\n\nTham kh\u1ea3o th\u00eam t\u1ea1i http://service.example/provision.html. N\u1ebfu b\u1ea1n c\u00f3 khi\u1ebfu n\u1ea1i ho\u1eb7c ph\u1ea3n h\u1ed3i, vui l\u00f2ng li\u00ean h\u1ec7 support@company.example");
    }

    public long getLockDuration(int state) {
        // 1 and 4 give one minute, 2 gives five minutes, anything else 0; checkSpam sets the same
        // lengths directly.
        switch (state) {
            case 1:
            case 4:
                return 60000L;
            case 2:
                return 300000L;
            default:
                return 0;
        }
    }

    public int checkSpam(ChatThread thread, ChatMessage nextMessage) {
        // -1 lets the message pass. A duplicate or music hit returns at once, skipping the burst
        // check and leaving the message out of the queue.
        int result = -1;
        switch (nextMessage.getType()) {
            case text:
                // Compared only with the previous text across all chat threads, so "a","b","a"
                // passes while "a","a" returns 3.
                if (lastMessageContent.equals(nextMessage.getContent())) {
                    result = 3;
                    AppLogger.warn(TAG, "spam text duplicate");
                } else {
                    lastMessageContent = nextMessage.getContent();
                }
                break;
            case voiceSticker:
                // A repeat needs both the id parsed from the sticker URL and the sticker time to
                // match; an unparsable URL gives id -1.
                int stickerId = ClipboardHelper.parseIntOrDefault(nextMessage.getStickerUrl(), -1);
                int stickerTime = (int) nextMessage.getStickerTime();
                if (stickerId == lastStickerId && stickerTime == lastStickerTime) {
                    result = 4;
                    AppLogger.warn(TAG, "spam sticker duplicate");
                } else {
                    lastStickerId = stickerId;
                    lastStickerTime = stickerTime;
                }
                break;
            case inviteShareMusic:
                // check so lan danh nhac
                long currentTime = TimeHelper.getCurrentTime();
                // Rate-limited per thread: another invite within 60 s of the last accepted one
                // returns 4, and only accepted invites move the thread's timestamp.
                long timeSpamMusic = currentTime - thread.getLastTimeShareMusic();
                if (timeSpamMusic < 60000L) {
                    result = 4;
                    AppLogger.warn(TAG, "spam music ********");
                } else {
                    thread.setLastTimeShareMusic(currentTime);
                    application.getMessageManager().updateThread(thread);
                }
                break;
        }
        if (result != -1)
            return result;
        // check limit message send
        if (recentMessages.size() >= 5) {
            if (isWithinTimeWindow(recentMessages.getLast(), nextMessage)) {
                // A burst at level 1 or 2 escalates to level 2 with five minutes, otherwise level
                // 1 with one minute. Expiry never resets the level, so the next burst after an
                // expired first lock locks for five minutes.
                if (lockState == 1 || lockState == 2) {
                    // lan 2
                    lockState = 2;
                    lockDuration = 300000L;
                } else {
                    // lan 1
                    lockState = 1;
                    lockDuration = 60000L;
                }
                // send message notify
                notifySpamWarning();
                // set save lock
                result = lockState;
                // The lock starts at the message's own time, and the queue is emptied so counting
                // restarts.
                lockTimeStart = nextMessage.getTime();
                saveState();
                recentMessages.clear();
                return result;
            } else {
                recentMessages.pollLast();
            }
        }
        recentMessages.addFirst(nextMessage);
        return result;
    }

    public long getLockTime() {
        // Returns the milliseconds left, e.g. a level 1 lock started 20 s ago leaves 40000.
        if (lockState != 1 && lockState != 2) {
            return 0;
        }
        if (lockDuration == 0) {
            return 0;
        }
        // The absolute gap lets a start time ahead of the clock still count down.
        long timeDis = Math.abs(TimeHelper.getCurrentTime() - lockTimeStart);
        if (timeDis < lockDuration) {
            return (lockDuration - timeDis);
        }

        // The expired lock is zeroed and saved, but lockState keeps its level so the next burst
        // escalates.
        lockTimeStart = 0;
        lockDuration = 0;
        saveState();
        return 0;
    }
}
