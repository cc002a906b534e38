/*
 * Keeps the in-memory OnMedia feed lists and notifications, caches them as JSON in
 * SharedPreferences, and batches like actions before sending them. Feeds that arrive in presence
 * packets gather in presenceFeeds. handleFeedInfo merges them into feedList at once only when
 * every pending one belongs to the current user; otherwise they wait for a later getNewFeeds and
 * clearNewFeeds. addLikeAction keeps one pending action per URL and restarts a 3-second timer, and
 * the timer's finish sends them all. The tag helpers turn tagged phone numbers into display names,
 * using the account nickname, the contact list, a masked number or a fixed placeholder.
 */
package com.jalrolix.mocha.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.onmedia.FeedAction;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia.ActionLogApp;
import com.jalrolix.mocha.database.model.onmedia.NotificationModel;
import com.jalrolix.mocha.database.model.onmedia.ObjectLikeTmp;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedsModel;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.listener.VisibilityListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.restful.OnMediaApi;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedManager {
    private static final String TAG = "g";
    /**
     * Debounce window for likes, in milliseconds: the timer fires 3 s after the latest
     * addLikeAction.
     */
    private static int REQUEST_DELAY = 3000;
    private static int MIN_DELAY = 500;
    private FeedModelOnMedia currentFeed;
    private FeedModelOnMedia lastFeed;
    /**
     * A separate list searched only by the findTempFeed methods; it is never merged into feedList
     * here.
     */
    private ArrayList<FeedModelOnMedia> tempFeeds = new ArrayList<>();
    private ApplicationController app;
    private ContactManager contactManager;
    private OnMediaApi restClient;
    private ArrayList<FeedModelOnMedia> feedList = new ArrayList<>();
    /**
     * Presence feeds not yet merged into feedList; feeds from the newest packet sit at the front.
     */
    private ArrayList<FeedModelOnMedia> presenceFeeds = new ArrayList<>();
    /**
     * Feeds loaded on a separate path and merged into feedList by onLoadFeedsDone.
     */
    private ArrayList<FeedModelOnMedia> feedListPost = new ArrayList<>();
    private ArrayList<FeedModelOnMedia> pendingFeeds = new ArrayList<>();
    private ArrayList<NotificationModel> notifications = new ArrayList<>();
    private SharedPreferences prefs;
    private VisibilityListener feedListener;
    private boolean hasUpdate;
    private int actionCount = 0;
    private CountListener countListener;
    private long deltaTime;
    /**
     * Pending like actions keyed by feed URL; a later action for the same URL replaces the earlier
     * one.
     */
    private HashMap<String, ObjectLikeTmp> pendingLikes = new HashMap<>();
    /**
     * True while likeTimer is counting, so addLikeAction knows it must cancel the timer before
     * restarting it.
     */
    private boolean likeScheduled;
    private CountDownTimer likeTimer;
    /**
     * The current user's number, read once in the constructor. If no user was signed in then it
     * stays null, and no tag or feed ever matches the user.
     */
    private String myMsisdn;

    public FeedManager(ApplicationController app) {
        this.app = app;
        contactManager = app.getContactManager();
        ReengAccount me = app.getAccountManager().getCurrentUser();
        if (me != null) {
            myMsisdn = me.getPhoneNumber();
        }
        prefs = app.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        restClient = new OnMediaApi(app);
        // Created here so that addLikeAction normally finds a timer ready to start.
        createLikeTimer();
    }

    private void sendLikeAction(String url, String feedRowId, final ActionLogApp action) {
        AppLogger.info(TAG, "actionLikeFeed: " + url + " action: " + action);
        // The response is only logged and errors are ignored; nothing here retries a failed send.
        restClient.logApp(url, "", action, "", feedRowId, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                AppLogger.info(TAG, "action " + action.toString() + " response: " + s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }

    private void removeDuplicateFeeds(ArrayList<FeedModelOnMedia> feeds) {
        ArrayList<FeedModelOnMedia> newList = new ArrayList<>();
        HashMap<String, FeedModelOnMedia> map = new HashMap<>();
        for (FeedModelOnMedia the : feeds) {
            String rowid = the.getStringRowId();
            if (!map.containsKey(rowid)) {
                newList.add(the);
                map.put(rowid, the);
            }
        }
        Collections.sort(newList);
    }

    /**
     * Keeps the first feed for each normalized URL, in input order, and drops DELETE and UNLIKE
     * actions. A dropped feed is not recorded in the map, so for [A: url x, DELETE; B: url x,
     * LIKE] only B survives.
     */
    public ArrayList<FeedModelOnMedia> filterFeeds(ArrayList<FeedModelOnMedia> feeds) {
        ArrayList<FeedModelOnMedia> filtered = new ArrayList<>();
        HashMap<String, FeedModelOnMedia> map = new HashMap<>();
        for (FeedModelOnMedia f : feeds) {
            String url = ClipboardHelper.normalizeUrl(f.getFeedContent().getUrl());
            if (!map.containsKey(url) && f.getActionType() != ActionLogApp.DELETE
                    && f.getActionType() != ActionLogApp.UNLIKE) {
                filtered.add(f);
                map.put(url, f);
            }
        }
        return filtered;
    }

    /**
     * True when every presence feed's user number equals myMsisdn, and also when presenceFeeds is
     * empty. The loop does not stop at the first mismatch, but the result is the same.
     */
    private boolean hasOnlyMyFeed() {
        boolean ok = true;
        for (FeedModelOnMedia feed : presenceFeeds) {
            if (!feed.getUserInfo().getMsisdn().equals(myMsisdn)) {
                ok = false;
            }
        }
        return ok;
    }

    private void createLikeTimer() {
        // The total time and the tick interval are both REQUEST_DELAY, so onTick does no work and
        // onFinish is the only effect.
        likeTimer = new CountDownTimer(REQUEST_DELAY, REQUEST_DELAY) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                AppLogger.info(TAG, "onfinish, sendactionlike");
                // Cleared before sending, so the next addLikeAction starts the timer without
                // cancelling it first.
                likeScheduled = false;
                sendPendingLikes();
            }
        };
    }

    private void sendPendingLikes() {
        if (pendingLikes == null) {
            pendingLikes = new HashMap<>();
            return;
        }
        // One request per URL; the map is cleared afterwards whatever each request's outcome.
        for (Map.Entry<String, ObjectLikeTmp> entry : pendingLikes.entrySet()) {
            String url = entry.getKey();
            ObjectLikeTmp likeTmp = entry.getValue();
            sendLikeAction(url, likeTmp.getRowId(), likeTmp.getActionLogApp());
        }
        pendingLikes.clear();
    }

    public FeedModelOnMedia findFeedByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Both sides are normalized with ClipboardHelper.normalizeUrl before comparing;
        // findTempFeedByUrl compares raw URLs instead.
        String targetUrl = ClipboardHelper.normalizeUrl(url);
        for (FeedModelOnMedia the : feedList) {
            if (ClipboardHelper.normalizeUrl(the.getFeedContent().getUrl())
                    .equals(targetUrl)) {
                return the;
            }
        }
        return null;
    }

    public String replaceTagNames(String text, ArrayList<TagOnMedia> tags) {
        String result = text;
        if (!TextUtils.isEmpty(text) && (tags != null && !tags.isEmpty())) {
            for (TagOnMedia tagg : tags) {
                // Replaces only the first literal occurrence of each tag name, in list order;
                // quote and quoteReplacement keep characters such as $ or . literal. For "@abc hi
                // @abc" with two tags named "@abc" and contact name "X", the result is "X hi X";
                // with one such tag it is "X hi @abc".
                result = result.replaceFirst(Pattern.quote(tagg.getTagName()),
                        Matcher.quoteReplacement(tagg.getContactName()));
            }
        }
        return result;
    }

    public void saveFeedsToCache() {
        Gson gson = new Gson();
        String json = gson.toJson(feedList);
        // commit() writes synchronously, unlike the apply() used by the notice preferences.
        prefs.edit().putString("feeds_data", json).commit();
    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
        // Read once into a local, so the null check and the call see the same listener.
        CountListener listener = countListener;
        if (listener != null) {
            listener.onCountChanged(actionCount);
        }
    }

    public void setDeltaTime(long deltaTime) {
        this.deltaTime = deltaTime;
        // Persisted so that getDeltaTime can restore the value after the field is lost.
        prefs.edit().putLong("delta_time", deltaTime).commit();
    }

    public void setCountListener(CountListener countListener) {
        this.countListener = countListener;
    }

    public void setCurrentFeed(FeedModelOnMedia currentFeed) {
        this.currentFeed = currentFeed;
    }

    public void setFeedListener(VisibilityListener feedListener) {
        this.feedListener = feedListener;
    }

    public void addLikeAction(String url, String rowId, ActionLogApp action) {
        AppLogger.info(TAG, "addUrlActionLike: " + url + " action: " + action);
        if (pendingLikes == null) {
            pendingLikes = new HashMap<>();
        }
        // Removing and then putting keeps one entry per URL, holding only the latest action.
        // Example: like on x at 0 s and unlike on x at 1 s leave one unlike for x; the timer,
        // restarted at 1 s, fires at 4 s and sends just that unlike.
        if (pendingLikes.containsKey(url)) {
            pendingLikes.remove(url);
        }
        pendingLikes.put(url, new ObjectLikeTmp(rowId, action));
        if (likeTimer == null) {
            createLikeTimer();
        }
        // Restarting, instead of letting the running countdown finish, makes the window count from
        // the latest action.
        if (likeScheduled) {
            likeTimer.cancel();
        }
        likeScheduled = true;
        likeTimer.start();
    }

    public void setFeedList(ArrayList<FeedModelOnMedia> feedList) {
        this.feedList = feedList;
    }

    public void handleFeedInfo(org.jivesoftware.smack.c.Presence presence) {
        // Handled only when getPresenceType() equals PresenceType.available. Other presences are ignored.
        if (presence.getPresenceType() == org.jivesoftware.smack.c.Presence.PresenceType.available) {
            String feedString = presence.getFeed();
            AppLogger.info(TAG, "feedString: " + feedString);
            // The presence's feed string is parsed with Gson into the REST list model.
            RestAllFeedsModel feedsModel = new Gson().fromJson(feedString, RestAllFeedsModel.class);
            if (feedsModel.getData() != null) {
                AppLogger.info(TAG, "feed presence size: " + feedsModel.getData().size());
                // The newest packet's feeds go to the front, ahead of earlier unmerged ones.
                presenceFeeds.addAll(0, feedsModel.getData());
                AppLogger.info(TAG, "listFeedPresence after add: " + presenceFeeds.size());
                // If every unmerged feed is the user's own, they are merged into feedList at once
                // and showNotify(true, false) follows. Otherwise they stay pending and
                // showNotify(false, false) is sent.
                if (hasOnlyMyFeed()) {
                    AppLogger.info(TAG, "hasOnlyMyFeed notify nowwww");
                    feedList = getNewFeeds();
                    clearNewFeeds();
                    showNotify(true, false);
                } else {
                    AppLogger.info(TAG, "wtf");
                    showNotify(false, false);
                }
            }
        }
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public void showNotify(boolean notify, boolean fromOffline) {
        ListenerManager.getInstance().notifyFeedChanged(notify, fromOffline);
    }

    public FeedModelOnMedia findFeedByRowId(String rowId) {
        // Exact row-id comparison; a null rowId matches nothing and gives null.
        for (FeedModelOnMedia f : feedList) {
            if (f.getStringRowId().equals(rowId)) {
                return f;
            }
        }
        return null;
    }

    /**
     * A non-empty cached list replaces feedList, and that same list object is returned. An empty,
     * missing or unreadable cache returns a new empty list and leaves feedList as it was.
     */
    public ArrayList<FeedModelOnMedia> loadFeeds() {
        try {
            String json = prefs.getString("feeds_data", "");
            AppLogger.info(TAG, "Cache: " + json);
            Gson gson = new Gson();
            Type type = new TypeToken<List<FeedModelOnMedia>>() {
            }.getType();
            ArrayList<FeedModelOnMedia> list = (ArrayList<FeedModelOnMedia>) gson.fromJson(json, type);
            if (list != null && !list.isEmpty()) {
                feedList = list;
                return feedList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public FeedModelOnMedia getLastFeed() {
        return lastFeed;
    }

    public void setLastFeed(FeedModelOnMedia feed) {
        lastFeed = feed;
    }

    public FeedModelOnMedia findTempFeedByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        for (FeedModelOnMedia the : tempFeeds) {
            // Raw string comparison with no URL normalization, unlike findFeedByUrl.
            if (the.getFeedContent().getUrl().equals(url)) {
                return the;
            }
        }
        return null;
    }

    public void saveNotifications() {
        Gson gson = new Gson();
        String json = gson.toJson(notifications);
        prefs.edit().putString("notify_data", json).commit();
    }

    public void setNotifications(ArrayList<NotificationModel> notifications) {
        this.notifications = notifications;
    }

    public ArrayList<FeedModelOnMedia> getTempFeeds() {
        return tempFeeds;
    }

    public void setTempFeeds(ArrayList<FeedModelOnMedia> tempFeeds) {
        this.tempFeeds = tempFeeds;
    }

    public FeedModelOnMedia findTempFeedByRowId(String rowId) {
        if (TextUtils.isEmpty(rowId)) {
            return null;
        }
        for (FeedModelOnMedia the : tempFeeds) {
            if (the.getStringRowId().equals(rowId)) {
                return the;
            }
        }
        return null;
    }

    /**
     * Follows the same rules as loadFeeds, for notifications stored under notify_data.
     */
    public ArrayList<NotificationModel> loadNotifications() {
        try {
            String json = prefs.getString("notify_data", "");
            AppLogger.info(TAG, "Cache: " + json);
            Gson gson = new Gson();
            Type type = new TypeToken<List<NotificationModel>>() {
            }.getType();
            ArrayList<NotificationModel> list = (ArrayList<NotificationModel>) gson.fromJson(json, type);
            if (list != null && !list.isEmpty()) {
                notifications = list;
                return notifications;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Sets the display name on each tag of each comment, changing the given objects and returning
     * the same list. Name order: the user's own number gives the account nickname, then the name
     * of a contact found by number, then the tag's own name, then the masked number, and last
     * "***".
     */
    public ArrayList<FeedAction> resolveTagNames(ArrayList<FeedAction> comments) {
        if (comments != null && !comments.isEmpty()) {
            for (FeedAction comment : comments) {
                ArrayList<TagOnMedia> tags = comment.getListTag();
                if (tags != null && !tags.isEmpty()) {
                    for (TagOnMedia t : tags) {
                        String msisdn = t.getMsisdn();
                        String name;
                        if (!TextUtils.isEmpty(msisdn) && msisdn.equals(myMsisdn)) {
                            name = app.getAccountManager().getNickname();
                        } else {
                            ContactModel contact = contactManager.getPhoneNumberByKey(msisdn);
                            name = contact != null ? contact.getName() :
                                    (!TextUtils.isEmpty(t.getName()) ? t.getName() :
                                            (!TextUtils.isEmpty(t.getMsisdn()) ? TextFormatUtils.maskString(t.getMsisdn()) : "***"));
                        }
                        t.setContactName(name);
                    }
                }
            }
        }
        return comments;
    }

    public ArrayList<FeedModelOnMedia> getFeedList() {
        return feedList;
    }

    /**
     * Applies the same name order to each feed's own tags and to the feed's first comment. Feed
     * tags with an empty number keep their current contact name, while comment tags are always
     * resolved.
     */
    public ArrayList<FeedModelOnMedia> resolveAllTagNames(ArrayList<FeedModelOnMedia> feeds) {
        if (feeds != null && !feeds.isEmpty()) {
            for (FeedModelOnMedia feed : feeds) {
                // Resolve tags trong feed
                ArrayList<TagOnMedia> feedTags = feed.getListTag();
                if (feedTags != null && !feedTags.isEmpty()) {
                    for (TagOnMedia t : feedTags) {
                        String msisdn = t.getMsisdn();
                        if (!TextUtils.isEmpty(msisdn)) {
                            String name;
                            if (msisdn.equals(myMsisdn)) {
                                name = app.getAccountManager().getNickname();
                            } else {
                                ContactModel contact = contactManager.getPhoneNumberByKey(msisdn);
                                name = contact != null ? contact.getName() :
                                        (!TextUtils.isEmpty(t.getName()) ? t.getName() :
                                                (!TextUtils.isEmpty(t.getMsisdn()) ? TextFormatUtils.maskString(t.getMsisdn()) : "***"));
                            }
                            t.setContactName(name);
                        }
                    }
                }
                // Resolve tags trong comments
                if (feed.getListComment() != null && !feed.getListComment().isEmpty()) {
                    // Only index 0 is handled; the cast requires the comment list to hold
                    // FeedAction objects.
                    FeedAction comment = (FeedAction) feed.getListComment().get(0);
                    if (comment != null) {
                        ArrayList<TagOnMedia> commentTags = comment.getListTag();
                        if (commentTags != null && !commentTags.isEmpty()) {
                            for (TagOnMedia t : commentTags) {
                                String msisdn = t.getMsisdn();
                                String name;
                                if (!TextUtils.isEmpty(msisdn) && msisdn.equals(myMsisdn)) {
                                    name = app.getAccountManager().getNickname();
                                } else {
                                    ContactModel contact = contactManager.getPhoneNumberByKey(msisdn);
                                    name = contact != null ? contact.getName() :
                                            (!TextUtils.isEmpty(t.getName()) ? t.getName() :
                                                    (!TextUtils.isEmpty(t.getMsisdn()) ? TextFormatUtils.maskString(t.getMsisdn()) : "***"));
                                }
                                t.setContactName(name);
                            }
                        }
                    }
                }
            }
        }
        return feeds;
    }

    public void resetNotify(String userId) {
        restClient.resetNotify(userId, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                AppLogger.info(TAG, "reset notify ok");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.info(TAG, "reset notify onErrorResponse");
            }
        });
    }

    public ArrayList<FeedModelOnMedia> getNewFeeds() {
        // list refers to feedList itself, so the presence feeds are added to the front of the
        // stored list, and filterFeeds then returns a new list. handleFeedInfo assigns that result
        // to feedList and calls clearNewFeeds; without that clear, the same presence feeds would
        // be added again on the next call.
        ArrayList<FeedModelOnMedia> list = this.feedList;
        list.addAll(0, presenceFeeds);
        removeDuplicateFeeds(list);
        list = filterFeeds(list);
        return list;
    }

    public ArrayList<TagOnMedia> buildTags(ArrayList<ContactModel> contacts) {
        ArrayList<TagOnMedia> tags = new ArrayList<>();
        if (contacts != null && !contacts.isEmpty()) {
            for (final ContactModel contact : contacts) {
                String nickname = contact.getNickname();
                if (TextUtils.isEmpty(nickname)) nickname = TextFormatUtils.maskString(contact.getMsisdn());
                if (!TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(contact.getMsisdn())) {
                    TagOnMedia tag = new TagOnMedia("@" + nickname, nickname, contact.getMsisdn());
                    tag.setContactName(contact.getName());
                    tags.add(tag);
                }
            }
        }
        return tags;
    }

    /**
     * Wraps the tags as {"tags":[...]}. An empty list gives "", and so does any exception,
     * including one caused by a null list.
     */
    public String tagsToJson(ArrayList<TagOnMedia> tags) {
        try {
            if (!tags.isEmpty()) {
                Gson gson = new GsonBuilder().create();
                JsonArray jsonArray = gson.toJsonTree(tags).getAsJsonArray();
                AppLogger.info(TAG, "jsonarray: " + jsonArray.toString());
                JsonObject jobj = new JsonObject();
                jobj.add("tags", jsonArray);
                AppLogger.info(TAG, "jsonobject: " + jobj.toString());
                return jobj.toString();
            }
        } catch (Exception ex) {
            AppLogger.error(TAG, "getTextTag ex: " + ex.toString());
        }
        return "";
    }

    public void clearNewFeeds() {
        presenceFeeds.clear();
    }

    public ArrayList<FeedModelOnMedia> getFeedListPost() {
        return feedListPost;
    }

    public void onLoadFeedsDone() {
        // Does nothing if either list is empty. Otherwise it drops from feedListPost every feed
        // already in feedList, using the model's equals and hashCode, and stores the rest back in
        // HashSet order. It then appends them to feedList and sorts by the model's natural order.
        // Example: feedList {A, B} and post {B, C} leave post {C} and feedList {A, B, C}.
        if (feedListPost.isEmpty() || feedList.isEmpty()) return;
        AppLogger.info(TAG, "deleteDuplicateTwoList size listpost: " + feedListPost.size());
        HashSet<FeedModelOnMedia> listBeforeMerge = new HashSet<>(feedList);
        HashSet<FeedModelOnMedia> listRemoveDuplicate = new HashSet<>(feedListPost);
        listRemoveDuplicate.removeAll(listBeforeMerge);
        feedListPost = new ArrayList<>(listRemoveDuplicate);
        AppLogger.info(TAG, "after deleteDuplicateTwoList size listpost: " + feedListPost.size());
        feedList.addAll(feedListPost);
        Collections.sort(feedList);
        AppLogger.info(TAG, " listafterMerger size: " + feedList.size());
    }

    public ArrayList<NotificationModel> getNotifications() {
        return notifications;
    }

    public FeedModelOnMedia getCurrentFeed() {
        return currentFeed;
    }

    public boolean isNeedReloadNotify() {
        // Returns only the flag last passed to setHasUpdate; nothing else in this class changes
        // it.
        return hasUpdate;
    }

    public interface CountListener {
        void onCountChanged(int count);
    }

    public int getTotalNotify() {
        // Returns the count last passed to setActionCount, 0 before any call.
        return actionCount;
    }

    public long getDeltaTime() {
        // Zero doubles as "not loaded": the stored value is read lazily from preferences, and a
        // stored 0 is read again on every call.
        if (deltaTime == 0) {
            deltaTime = prefs.getLong("delta_time", 0);
        }
        return deltaTime;
    }

    /**
     * A new notification arrived while the notification list was not open.
     */
    public boolean hasNewNotice() {
        return prefs.getBoolean("PREF_ONMEDIA_NEW_NOTICE", false);
    }

    public void setHasNewNotice(boolean hasNewNotice) {
        // apply() makes the new value visible to later reads at once and writes it to disk in the
        // background.
        prefs.edit().putBoolean("PREF_ONMEDIA_NEW_NOTICE", hasNewNotice).apply();
    }

    /**
     * The last notification the user has seen ("" once the list is opened).
     */
    public void setLastNotifyId(String lastNotifyId) {
        // Saved with apply(), like the new-notice flag, so the write is asynchronous.
        prefs.edit().putString("PREF_ONMEDIA_LAST_NOTIFY_ID", lastNotifyId).apply();
    }
}
