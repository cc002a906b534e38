/*
 * Tracks strangers (numbers with no phone-book contact) as StrangerInfo records kept in a DAO, a
 * list and a phone-number map, and picks or builds the one-to-one ChatThread for such a number
 * when a music room, a sharing source, another app or an incoming packet brings it up. Each thread
 * method looks up an existing solo thread and a contact, then goes through createOrUpdateStranger,
 * which either inserts a new record (posted to the server, saved, cached) or updates a matching
 * one. Separate Volley calls sync the stranger list with the server, fetch anonymous names, accept
 * strangers, and page three social-friend lists kept here with their page tokens. init() has to
 * run before anything that reads strangerDao or strangerList; network results arrive later on the
 * Volley listeners.
 */
package com.jalrolix.mocha.manager;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.dao.StrangerDao;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.database.model.friend.SocialFriendInfo;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.DisplayNameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.c.ChatMessagePacket;
import org.jivesoftware.smack.c.MusicPacket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrangerManager {
    /**
     * Serves both as the log tag and as the tag every request in this class is queued under in
     * VolleyRequestManager.
     */
    private static final String TAG = "x";
    /**
     * Phone number to cached record, shared with strangerList so both point at the same objects.
     * reloadStrangerList adds and overwrites keys without clearing, so a key leaves the map only
     * through removeStranger.
     */
    private HashMap<String, StrangerInfo> strangerMap = new HashMap<>();
    /**
     * Reassigned from the application at the start of buildSocialFriendsUrl, loadSocialFriends and
     * cancelFriend; the getParams of a cancel request reads this field when Volley builds the
     * body.
     */
    private AccountManager account;
    private ApplicationController application;
    /**
     * Null until init() runs. getStranger treats a null or empty list as "no strangers" even when
     * the map still holds entries.
     */
    private List<StrangerInfo> strangerList;
    /**
     * Set in init(); every DB read and write in this class goes through it.
     */
    private StrangerDao strangerDao;

    /**
     * Stored social lists for item types 0, 1 and 2; getSocialFriends hands out these same
     * objects, not copies.
     */
    private ArrayList<SocialFriendInfo> friendsList = new ArrayList<>();
    private ArrayList<SocialFriendInfo> requestsList = new ArrayList<>();
    private ArrayList<SocialFriendInfo> suggestionsList = new ArrayList<>();
    /**
     * Page tokens per type for load-more requests; a first load sends "" instead of these.
     */
    private String friendsPage = "";
    private String requestsPage = "";
    private String suggestionsPage = "";

    /**
     * Only stores the application; init() must follow before stranger lookups or inserts work.
     */
    public StrangerManager(ApplicationController application) {
        this.application = application;
    }

    /**
     * Maps a room onto the generic create path: the room's own name goes into the jid slot (stored
     * as myName) and the stranger's avatar into the appId slot (stored as the friend avatar URL),
     * with source "music_stranger" and no not_accept mark.
     */
    private StrangerInfo addMusicStranger(String strangerNumber, StrangerMusicRoom stranger) {
        String source = "music_stranger";
        return createOrUpdateStranger(strangerNumber, stranger.getMyName(), stranger.getStrangerName(),
                stranger.getStrangerAvatar(), source, false);
    }

    /**
     * Returns the cached record for the number, creating or refreshing it first. A new record is
     * inserted with all given fields. An existing record with the same source is updated in place
     * (so list and map see the change) and written to the DB only when isSameInfo reports a
     * difference. An existing record with a different source comes back unchanged, e.g. a saved
     * "keeng" stranger stays "keeng" when a "music_stranger" call arrives. notAccept affects new
     * records alone.
     */
    private StrangerInfo createOrUpdateStranger(String strangerNumber, String strangerJid, String strangerName, String appId, String source, boolean notAccept) {
        StrangerInfo stranger = getStranger(strangerNumber);
        //tao hoac cap nhat stranger
        if (TextUtils.isEmpty(strangerName)) {
            // An empty name is replaced by the default name derived from the number before both
            // the create and the compare paths use it.
            strangerName = DisplayNameUtils.getDefaultName(strangerNumber);
        }
        if (stranger == null) {
            AppLogger.warn(TAG, "strangerPhoneNumber == null");
            stranger = new StrangerInfo();
            stranger.setSource(source);
            stranger.setPhoneNumber(strangerNumber);
            stranger.setMyName(strangerJid);
            stranger.setFriendName(strangerName);
            stranger.setFriendAvatarUrl(appId);
            if (notAccept) {
                stranger.setStatus(StrangerInfo.AcceptStatus.not_accept.toString());
            }
            // Inserting also posts the stranger to the server and adds it to strangerList and
            // strangerMap, so init() must have run first.
            insertStranger(stranger);
        } else {
            // Records are never re-tagged to another source here; a source mismatch skips the
            // update entirely.
            if (source.equals(stranger.getSource())) {
                //cung app id cap nhat thong tin
                AppLogger.warn(TAG, "// cung app id cap nhat thong tin");
                // Comparing first avoids a DB write each time a thread is opened with unchanged
                // info.
                if (!stranger.isSameInfo(strangerJid, strangerName, appId)) {
                    stranger.setMyName(strangerJid);
                    stranger.setFriendName(strangerName);
                    stranger.setFriendAvatarUrl(appId);
                    updateStranger(stranger);
                }
            }
        }
        return stranger;
    }

    /**
     * Picks jid, name and avatar from the packet by sub type, then delegates to
     * createOrUpdateStranger; notAccept only matters if that call creates the record.
     */
    private StrangerInfo createOrUpdateStrangerFromMessage(String strangerPhoneNumber, ChatMessagePacket packet, boolean notAccept) {
        AppLogger.warn(TAG, "createOrUpdateStrangerPhoneNumber" + notAccept);
        String strangerJid;
        String strangerName;
        String appId;
        // Only invite_friend packets take getFriendJid() as jid, getFriendName() as name and getAppId() as avatar. Every other
        // packet type swaps getFriendJid() and getFriendName() and uses getAcceptAppId().
        if (packet.getSubType() == ChatMessagePacket.SubType.invite_friend) {
            //minh bi moi
            AppLogger.warn(TAG, "// minh duoc moi");
            strangerJid = packet.getFriendJid();
            strangerName = packet.getFriendName();
            appId = packet.getAppId();
        } else {
            //minh moi thanh cong
            AppLogger.warn(TAG, "// ban tin bao minh moi thanh cong");
            strangerJid = packet.getFriendName();
            strangerName = packet.getFriendJid();
            appId = packet.getAcceptAppId();
        }
        // The source always comes from getSource(), whichever branch ran.
        String source = packet.getSource();//app id;
        return createOrUpdateStranger(strangerPhoneNumber, strangerJid, strangerName, appId, source, notAccept);
    }

    /**
     * Only types 0 (friends) and 1 (requests) have a URL; any other type yields "", which
     * loadSocialFriends turns into failure -1. The format arguments are, in order, the encoded
     * user number, the literal "20", the page token, the timestamp and the signature. The page
     * token is URL-encoded for type 0 and inserted as is for type 1.
     */
    private String buildSocialFriendsUrl(int type, String page, long timestamp, String uSig) {
        account = application.getAccountManager();
        String url = "";
        if (type == 0) {
            url = String.format(DomainManager.getInstance(application).getMediaApiUrl(AppConstants.ServiceCommand.SOCIAL_GET_FRIENDS),
                    ServiceUrls.encode(account.getUserNumber()), "20", ServiceUrls.encode(page), String.valueOf(timestamp), uSig);
        } else if (type == 1) {
            url = String.format(DomainManager.getInstance(application).getMediaApiUrl(AppConstants.ServiceCommand.SOCIAL_GET_FRIEND_REQUESTS),
                    ServiceUrls.encode(account.getUserNumber()), "20", page, String.valueOf(timestamp), uSig);
        }
        return url;
    }

    /**
     * A first load always starts from "" so paging restarts; load-more resumes from the token
     * stored for that type, and an unknown type also gets "".
     */
    private String getPageToken(int type, boolean loadMore) {
        if (!loadMore) return "";
        if (type == 0) return friendsPage;
        else if (type == 1) return requestsPage;
        else if (type == 2) return suggestionsPage;
        return "";
    }

    /**
     * Builds one SocialFriendInfo per element of the "data" array, tagging each with the requested
     * type; a missing or empty array gives an empty list. An element that is not a JSON object
     * throws, which the response listener catches and reports as failure -1.
     */
    private ArrayList<SocialFriendInfo> parseFriendItems(JsonObject jsonObj, int type) {
        ArrayList<SocialFriendInfo> friendList = new ArrayList<>();
        if (jsonObj.has("data")) {
            JsonArray dataArray = jsonObj.getAsJsonArray("data");
            if (dataArray != null && dataArray.size() > 0) {
                for (JsonElement element : dataArray) {
                    JsonObject friendObject = element.getAsJsonObject();
                    SocialFriendInfo friend = new SocialFriendInfo();
                    friend.parse(friendObject);
                    friend.setType(type);
                    friendList.add(friend);
                }
            }
        }
        return friendList;
    }

    /**
     * Merges a parsed page into the stored state. On load-more a non-empty page advances the token
     * and is appended, then onListLoaded gets the whole stored list; on a first load the token and
     * list are replaced and onSuccess gets just the new page. Example: friends holds 20 items, a
     * load-more returns none, so friendsPage is kept and onListLoaded(0, those 20, true) fires.
     */
    private void deliverFriendList(ArrayList<SocialFriendInfo> list, String page, boolean loadMore, int type, FriendListCallback callback) {
        if (list == null) list = new ArrayList<>();
        if (loadMore) {
            // An empty page leaves the token where it was, so the next load-more repeats the same
            // request.
            boolean isEmpty = list.isEmpty();
            if (!isEmpty) {
                if (type == 0) {
                    friendsPage = page;
                    friendsList.addAll(list);
                } else if (type == 1) {
                    requestsPage = page;
                    requestsList.addAll(list);
                } else {
                    suggestionsPage = page;
                    suggestionsList.addAll(list);
                }
            }
            callback.onListLoaded(type, getSocialFriends(type), isEmpty);
        } else {
            if (type == 0) {
                friendsPage = page;
                // The field now points at the parsed list, so a list obtained earlier from
                // getSocialFriends no longer reflects this type.
                friendsList = list;
            } else if (type == 1) {
                requestsPage = page;
                requestsList = list;
            } else {
                suggestionsPage = page;
                suggestionsList = list;
            }
            callback.onSuccess(type, list);
        }
    }

    /**
     * Reconciles local strangers with the server's "list" array. Each server item becomes a
     * StrangerInfo keyed by its "to" number, with the current account's name as myName. Local
     * records missing on the server are posted again; server items missing locally are written to
     * the DB; a final reload brings them into list and map. An empty array returns before anything
     * changes, and a missing "list" makes arr null so the exception ends in requestStrangerList's
     * catch.
     */
    private void parseStrangerList(JSONObject js) {
        ReengAccount account = application.getAccountManager().getCurrentUser();
        JSONArray arr = js.optJSONArray("list");
        //code == 200 && count > 0
        if (arr.length() < 1) {
            return;
        }
        strangerList = new ArrayList<>();
        // Compares against what the DB holds right now rather than the cached list.
        reloadStrangerList();
        ArrayList<StrangerInfo> strangerNumbers = new ArrayList<>();
        //parse stranger item -> update, insert
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            String from = item.optString("from");
            String to = item.optString("to");
            String source = item.optString("source");
            String name = item.optString("name");
            String avatarUrl = item.optString("avatar");
            StrangerInfo stranger = new StrangerInfo();
            // The server's "to" field is the stranger's number and is what the later
            // containsPhoneNumber checks match on.
            stranger.setPhoneNumber(to);
            stranger.setMyName(account.getName());
            stranger.setFriendName(name);
            stranger.setFriendAvatarUrl(avatarUrl);
            stranger.setSource(source);
            strangerNumbers.add(stranger);
            AppLogger.warn(TAG, stranger.getFriendName() + ",source:" + source + ",avatar:" + avatarUrl);
        }
        // co trong db nhung khong co tren server -> request them
        for (StrangerInfo stranger : strangerList) {
            // Re-posting uses requestAddStranger only; the local row is already there, so nothing
            // is written here.
            if (!containsPhoneNumber(stranger, strangerNumbers)) {
                requestAddStranger(stranger);
            }
        }
        // co tren server nhung khong co trong db -> luu xuong db
        for (StrangerInfo stranger : strangerNumbers) {
            // The cast needs the DAO to return an ArrayList; another List type would throw
            // ClassCastException.
            if (!containsPhoneNumber(stranger, (ArrayList<StrangerInfo>) strangerList)) {
                // Goes straight to the DAO rather than insertStranger, so the record is not posted
                // back to the server and list and map pick it up only at the reload below.
                strangerDao.insertStranger(stranger);
            }
        }

        // Without this second reload the rows inserted just above would be absent from getStranger
        // until the next init or sync.
        reloadStrangerList();
    }

    /**
     * Linear scan by exact phone-number string. An empty number, a null list or an empty list all
     * give false, so a stranger with no number counts as missing. Example: "0901" against records
     * "0901" and "0902" returns true on the first.
     */
    private boolean containsPhoneNumber(StrangerInfo needCheck, ArrayList<StrangerInfo> list) {
        String strangerPhoneNumberNeedCheck = needCheck.getPhoneNumber();
        if (!TextUtils.isEmpty(strangerPhoneNumberNeedCheck) && (list != null && !list.isEmpty())) {
            for (StrangerInfo i : list) {
                if (strangerPhoneNumberNeedCheck.equals(i.getPhoneNumber())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Order: the async server post is queued first, then the DB insert, then list and map.
     * strangerList must be non-null, which init() provides; the DB insert does not wait for the
     * server reply.
     */
    private void insertStranger(StrangerInfo strangerInfo) {
        AppLogger.warn(TAG, "insertStrangerPhoneNumber" + strangerInfo.getSource());
        // call api -> ghi log
        requestAddStranger(strangerInfo);
        // luu xuong db
        strangerDao.insertStranger(strangerInfo);
        // add list, map
        strangerList.add(strangerInfo);
        strangerMap.put(strangerInfo.getPhoneNumber(), strangerInfo);
    }

    /**
     * Map lookup gated on a non-empty strangerList. Example: once removeStranger has taken out the
     * last list entry, every number returns null here even if other keys remain in the map.
     */
    public StrangerInfo getStranger(String strangerPhoneNumber) {
        if (!TextUtils.isEmpty(strangerPhoneNumber) && strangerList != null && !strangerList.isEmpty()) {
            return strangerMap.get(strangerPhoneNumber);
        }
        return null;
    }

    /**
     * Four cases. An existing stranger thread whose info is missing or of music type gets fresh
     * info in memory. An existing non-stranger thread with no contact and no messages becomes a
     * stranger thread and is saved. With no thread, a contact gets a normal thread and anyone else
     * a new stranger thread. An existing thread that has a contact or messages is returned
     * untouched.
     */
    public ChatThread findOrCreateStrangerThread(StrangerMusicRoom stranger) {
        String strangerPhoneNumber = stranger.getStrangerNumber();
        MessageManager messageManager = application.getMessageManager();
        ContactManager contactManager = application.getContactManager();
        ChatThread thread = messageManager.findExistingSoloThread(strangerPhoneNumber);

        ContactModel contact = contactManager.getPhoneNumberByKey(strangerPhoneNumber);
        if (thread != null) {
            if (thread.isStranger()) {
                if (thread.getStrangerInfo() == null
                        || thread.getStrangerInfo().getStrangerType() == StrangerInfo.StrangerType.music_stranger) {
                    // The refreshed info is set on the thread object only; updateThread is not
                    // called in this branch.
                    StrangerInfo strangerMusic = addMusicStranger(strangerPhoneNumber, stranger);
                    thread.setStrangerInfo(strangerMusic);
                }
            } else {
                if (contact == null && (thread.getAllMessages() == null || thread.getAllMessages().isEmpty())) {
                    thread.setStranger(true);
                    StrangerInfo strangerMusic = addMusicStranger(strangerPhoneNumber, stranger);
                    thread.setStrangerInfo(strangerMusic);
                    messageManager.updateThread(thread);
                }
            }
        } else {
            if (contact != null) {
                thread = messageManager.getOrCreateThreadByNumber(strangerPhoneNumber);
            } else {
                StrangerInfo strangerMusic = addMusicStranger(strangerPhoneNumber, stranger);
                thread = messageManager.createStrangerThread(strangerPhoneNumber, strangerMusic);
            }
        }
        return thread;
    }

    /********************************* Thread from Friend Sharing or Keeng *******************************/
    public ChatThread getOrCreateThreadBySource(String strangerNumber, String strangerName, String source) {
        //fix tuong thich bo mocha
        if ("makefriend".equals(source)) {
            // "makefriend" is stored as "keeng"; the music_stranger branch reassigns the same
            // value, so every other source passes through as given.
            source = "keeng";
        } else if ("music_stranger".equals(source)) {
            source = "music_stranger";
        }

        // Unlike the other thread methods, an existing stranger thread is left as is, and the
        // record is created with a null avatar. Conversion of an existing thread needs both no
        // contact and no messages.
        MessageManager messageManager = application.getMessageManager();
        ContactManager contactManager = application.getContactManager();
        String myName = application.getAccountManager().getNickname();
        ChatThread thread = messageManager.findExistingSoloThread(strangerNumber);
        ContactModel contact = contactManager.getPhoneNumberByKey(strangerNumber);
        if (thread != null) {
            // Da co thread
            if (contact == null && !thread.isStranger()
                    && (thread.getAllMessages() == null || thread.getAllMessages().isEmpty())) {
                // co thread nhung chua phai la stranger.
                thread.setStranger(true);
                // myName is the account's nickname, so it lands in the record's myName field.
                StrangerInfo strangerInfo = createOrUpdateStranger(strangerNumber, myName, strangerName, null, source, false);
                thread.setStrangerInfo(strangerInfo);
                messageManager.updateThread(thread);
            }
        } else {
            if (contact != null) {
                thread = messageManager.getOrCreateThreadByNumber(strangerNumber);
            } else {
                StrangerInfo strangerInfo = createOrUpdateStranger(strangerNumber, myName, strangerName, null, source, false);
                // The record was cached by the call above before the fetch starts, which lets the
                // later response find it through getStranger and fill in names and avatar.
                thread = messageManager.createStrangerThread(strangerNumber, strangerInfo);
                // request anonymous
                fetchAnonymousInfo(strangerNumber, source);
            }
        }
        return thread;
    }

    /**
     * The chat a push about another app's user opens: that user gets a stranger thread (name and
     * avatar kept in the stranger record) unless already a contact.
     */
    public ChatThread findOrCreateThread(String number, String name, String avatar, String appId) {
        // The avatar is passed in the appId slot, which createOrUpdateStranger stores as the
        // friend avatar URL, and the source is fixed to other_app_stranger.
        return getOrCreateThreadByType(number, name, avatar, StrangerInfo.StrangerType.other_app_stranger.toString());
    }

    /********************************* Thread from Other app *******************************/
    public ChatThread getOrCreateThreadByType(String strangerNumber, String strangerName, String appId, String source) {
        // Same four cases as findOrCreateStrangerThread, but an existing stranger thread is
        // refreshed when its info is missing or of mocha_stranger type, and records carry the
        // given source.
        MessageManager messageManager = application.getMessageManager();
        ContactManager contactManager = application.getContactManager();
        String myName = application.getAccountManager().getNickname();
        // A null or empty source falls back to "mocha_stranger" before any record is created or
        // compared.
        if (TextUtils.isEmpty(source)) {
            source = "mocha_stranger";
        }
        ChatThread thread = messageManager.findExistingSoloThread(strangerNumber);
        ContactModel contact = contactManager.getPhoneNumberByKey(strangerNumber);
        if (thread != null) {
            // Da co thread
            if (thread.isStranger()) {
                if (thread.getStrangerInfo() == null
                        || thread.getStrangerInfo().getStrangerType() == StrangerInfo.StrangerType.mocha_stranger) {
                    StrangerInfo strangerInfo = createOrUpdateStranger(strangerNumber, myName, strangerName, appId, source, false);
                    thread.setStrangerInfo(strangerInfo);
                }
            } else {
                if (contact == null && (thread.getAllMessages() == null || thread.getAllMessages().isEmpty())) {
                    thread.setStranger(true);
                    StrangerInfo strangerInfo = createOrUpdateStranger(strangerNumber, myName, strangerName, appId, source, false);
                    thread.setStrangerInfo(strangerInfo);
                    messageManager.updateThread(thread);
                }
            }
        } else {
            if (contact != null) {
                thread = messageManager.getOrCreateThreadByNumber(strangerNumber);
            } else {
                StrangerInfo strangerInfo = createOrUpdateStranger(strangerNumber, myName, strangerName, appId, source, false);
                thread = messageManager.createStrangerThread(strangerNumber, strangerInfo);
            }
        }
        return thread;
    }

    /********************************* Thread from Other app *******************************/
    public ChatThread getOrCreateInvitedThread(String phoneNumber, ChatMessagePacket packet) {
        // Differs from the other thread methods: an existing non-stranger thread with no messages
        // is converted without checking for a contact, and both conversion and a brand-new thread
        // mark the record not_accept when it is created. New threads come from
        // createOtherAppStrangerThread.
        AppLogger.warn(TAG, "processInviteFriend");
        ContactManager contactManager = application.getContactManager();
        MessageManager messageManager = application.getMessageManager();
        ContactModel contact = contactManager.getPhoneNumberByKey(phoneNumber);
        ChatThread thread = messageManager.findExistingSoloThread(phoneNumber);
        if (thread != null) {
            if (thread.isStranger()) {
                if (thread.getStrangerInfo() == null
                        || thread.getStrangerInfo().getStrangerType() == StrangerInfo.StrangerType.other_app_stranger) {
                    // Refresh passes notAccept false, which has no effect on an existing record
                    // and leaves a newly created one without the not_accept mark.
                    StrangerInfo strangerInfo = createOrUpdateStrangerFromMessage(phoneNumber, packet, false);
                    thread.setStrangerInfo(strangerInfo);
                }
            } else {
                // No contact check here, so a saved contact's empty thread is still turned into a
                // stranger thread.
                if (thread.getAllMessages() == null || thread.getAllMessages().isEmpty()) {
                    // Neu chua la stranger -> update
                    thread.setStranger(true);
                    StrangerInfo strangerInfo = createOrUpdateStrangerFromMessage(phoneNumber, packet, true);
                    thread.setStrangerInfo(strangerInfo);
                    messageManager.updateThread(thread);
                }
            }
        } else {
            if (contact == null) {
                AppLogger.warn(TAG, "thread da ton tai khong co trong danh ba, chua co thread (danh dau la chua dong y)");
                StrangerInfo strangerInfo = createOrUpdateStrangerFromMessage(phoneNumber, packet, true);
                thread = messageManager.createOtherAppStrangerThread(phoneNumber, strangerInfo);
            } else {
                thread = messageManager.getOrCreateThreadByNumber(phoneNumber);
            }
        }
        return thread;
    }

    /**
     * Takes jid, name and avatar from the music packet and follows the same four cases as
     * findOrCreateStrangerThread, always with source "music_stranger".
     */
    public ChatThread getOrCreateThreadFromUser(String friendPhoneNumber, MusicPacket user) {
        MessageManager messageManager = application.getMessageManager();
        ContactManager contactManager = application.getContactManager();
        ChatThread thread = messageManager.findExistingSoloThread(friendPhoneNumber);
        String strangerJid = user.getStrangerJid();
        String strangerName = user.getStrangerName();
        String appId = user.getStrangerAvatar();
        ContactModel contact = contactManager.getPhoneNumberByKey(friendPhoneNumber);
        if (thread != null) {
            if (thread.isStranger()) {
                if (thread.getStrangerInfo() == null
                        || thread.getStrangerInfo().getStrangerType() == StrangerInfo.StrangerType.music_stranger) {
                    StrangerInfo stranger = createOrUpdateStranger(friendPhoneNumber, strangerJid, strangerName, appId,
                            "music_stranger", false);
                    thread.setStrangerInfo(stranger);
                }
            } else {
                if (contact == null && (thread.getAllMessages() == null || thread.getAllMessages().isEmpty())) {
                    thread.setStranger(true);
                    StrangerInfo strangerInfo = createOrUpdateStranger(friendPhoneNumber, strangerJid, strangerName, appId,
                            "music_stranger", false);
                    thread.setStrangerInfo(strangerInfo);
                    messageManager.updateThread(thread);
                }
            }
        } else {
            if (contact != null) {
                thread = messageManager.getOrCreateThreadByNumber(friendPhoneNumber);
            } else {
                StrangerInfo stranger = createOrUpdateStranger(friendPhoneNumber, strangerJid, strangerName, appId,
                        "music_stranger", false);
                thread = messageManager.createStrangerThread(friendPhoneNumber, stranger);
            }
        }
        return thread;
    }

    /**
     * Returns the stored list object itself for types 0 to 2, so callers that change it change the
     * stored state; any other type gets a new empty list that is not stored.
     */
    public ArrayList<SocialFriendInfo> getSocialFriends(int itemType) {
        if (itemType == 0) return friendsList;
        else if (itemType == 1) return requestsList;
        else if (itemType == 2) return suggestionsList;
        else return new ArrayList<>();
    }

    /**
     * Must run before any stranger lookup, insert or sync: it sets strangerDao and fills
     * strangerList and strangerMap from the DB.
     */
    public void init() {
        strangerDao = StrangerDao.getInstance(application);
        reloadStrangerList();
    }

    /**
     * Result codes: -1 for no country code, an empty URL (any type but 0 and 1), a network error
     * or a parse failure; -2 for no internet; otherwise the server's own code when it is not 200.
     * On 200 the page is parsed, contacts attached, then handed to deliverFriendList.
     */
    public void loadSocialFriends(int type, boolean isLoadMore, FriendListCallback callback) {
        account = application.getAccountManager();
        if (!account.hasCountryCode()) {
            callback.onFailure(type, -1, isLoadMore);
            return;
        }
        if (!NetworkHelper.isConnectInternet(application)) {
            callback.onFailure(type, -2, isLoadMore);
            return;
        }

        // The same timestamp and page token feed both the signature and the URL, so they must not
        // be recomputed between the two.
        long timestamp = TimeHelper.getCurrentTime();
        final String page = getPageToken(type, isLoadMore);
        AppLogger.warn(TAG, "getSocialFriendRequest page: " + page);
        String msisdn = account.getUserNumber();
        String language = account.getRegion();
        String rawString = msisdn + "20" + page + language + timestamp;
        // The raw string is user number + "20" + page + region + timestamp, encrypted with the
        // region as key and then URL-encoded for the query string.
        String uSig = ServiceUrls.encode(ServiceUrls.encrypt(application, rawString, account.getRegion()));
        String url = buildSocialFriendsUrl(type, page, timestamp, uSig);

        if (TextUtils.isEmpty(url)) {
            callback.onFailure(type, -1, isLoadMore);
            return;
        }
        AppLogger.warn(TAG, "getSocialFriendRequest url: " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "response: " + response);
                try {
                    JsonObject jsonObj = new JsonParser().parse(response).getAsJsonObject();
                    // A response without "code" keeps -1 and is reported as a failure.
                    int code = -1;
                    if (jsonObj.has("code")) {
                        code = jsonObj.get("code").getAsInt();
                    }
                    if (code == 200) {
                        ArrayList<SocialFriendInfo> list = parseFriendItems(jsonObj, type);
                        // generate friend source -> from phonebook or not
                        refreshSocialFriends(list);
                        String pageToken = "";
                        if (jsonObj.has("page")) {
                            // Without a "page" field the token becomes "", so after a first load
                            // the next load-more asks for the first page again.
                            pageToken = jsonObj.get("page").getAsString();
                        }
                        deliverFriendList(list, pageToken, isLoadMore, type, callback);

                    } else {
                        callback.onFailure(type, code, isLoadMore);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(type, -1, isLoadMore);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onFailure(type, -1, isLoadMore);
                volleyError.printStackTrace();
            }
        });

        VolleyRequestManager.getInstance(application).addToRequestQueue(request, TAG, false);
    }

    /**
     * Failure codes mirror loadSocialFriends: -1 for no country code, a null friend, a network
     * error or a parse failure, -2 for no internet, else the server's code.
     */
    public void cancelFriend(SocialFriendInfo friend, int type, CancelFriendCallback callback) {
        account = application.getAccountManager();
        if (!account.hasCountryCode() || friend == null) {
            callback.onFailure(type, -1);
            return;
        }
        if (!NetworkHelper.isConnectInternet(application)) {
            callback.onFailure(type, -2);
            return;
        }

        String url = DomainManager.getInstance(application).getMediaApiUrl(AppConstants.ServiceCommand.SOCIAL_CANCEL_FRIEND_REQUEST);
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "response: " + response);
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    int code = jsonObj.optInt("code", -1);
                    if (code == 200) {
                        // On success the friend is removed from the stored list for this type and
                        // that stored list is passed to the callback.
                        ArrayList<SocialFriendInfo> list = getSocialFriends(type);
                        if (list != null) {
                            // Removal relies on SocialFriendInfo equality and drops the first
                            // match. For an unknown type getSocialFriends returns a fresh list, so
                            // no stored list changes.
                            list.remove(friend);
                        }
                        callback.onSuccess(type, list);
                    } else {
                        callback.onFailure(type, code);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFailure(type, -1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onFailure(type, -1);
                volleyError.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Params are built when Volley sends the request, so the timestamp and signature
                // reflect send time; the raw string is own number + other number + region +
                // timestamp, encrypted with the region.
                long timestamp = TimeHelper.getCurrentTime();
                String otherMsisdn = friend.getMsisdn();
                String rawString = account.getUserNumber() + otherMsisdn + account.getRegion() + timestamp;
                String uSig = ServiceUrls.encrypt(application, rawString, account.getRegion());
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", account.getUserNumber());
                params.put("otherMsisdn", otherMsisdn);
                params.put("timestamp", String.valueOf(timestamp));
                params.put("security", uSig);
                return params;
            }
        };
        VolleyRequestManager.getInstance(application).addToRequestQueue(request, TAG, false);
    }

    /**
     * Writes to the DB only; because callers mutate the cached object itself, list and map already
     * hold the new values.
     */
    public void updateStranger(final StrangerInfo stranger) {
        strangerDao.updateStranger(stranger);
    }

    /**
     * Sets the stranger flag only when the number has no contact and a cached record exists; any
     * other case clears it. The thread is changed in memory and not saved here.
     */
    public void updateStrangerThread(ChatThread thread, String friendPhoneNumber) {
        if (thread == null || TextUtils.isEmpty(friendPhoneNumber)) {
            return;
        }
        ContactManager contactManager = application.getContactManager();
        ContactModel contact = contactManager.getPhoneNumberByKey(friendPhoneNumber);
        if (contact == null) {
            StrangerInfo stranger = getStranger(friendPhoneNumber);
            if (stranger != null) {
                thread.setStranger(true);
                thread.setStrangerInfo(stranger);
                return;
            }
        }
        thread.setStranger(false);
    }

    /**
     * Does nothing without internet or an active account. The signature is jid + stranger + app +
     * token + timestamp encrypted with the token, while the response is decrypted with the region.
     * On code 200 with both nicknames present, the cached record gets to_nickname as friend name,
     * from_nickname as myName and to_lavatar as avatar, then is saved.
     */
    public void fetchAnonymousInfo(final String strangerNumber, final String strangerApp) {
        ReengAccount currentAccount = application.getAccountManager().getCurrentUser();
        if (NetworkHelper.isConnectInternet(application) && currentAccount != null && currentAccount.isActive()) {
            String me = ServiceUrls.encode(currentAccount.getJidNumber());
            String stranger = ServiceUrls.encode(strangerNumber);
            String app = ServiceUrls.encode(strangerApp);
            long timestamp = TimeHelper.getCurrentTime();
            String rawString = currentAccount.getJidNumber() + strangerNumber + strangerApp + currentAccount.getToken() + timestamp;
            String uSig = ServiceUrls.encode(ServiceUrls.encrypt(application, rawString, currentAccount.getToken()));
            String url = String.format(DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.ANONYMOUS_DETAIL), me, stranger, app, String.valueOf(timestamp), uSig);

            AppLogger.warn(TAG, "requestGetAnonymous url: " + url);
            StringRequest getAnonymousRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // The body arrives encrypted and has to be decrypted before it can be parsed
                    // as JSON.
                    s = ServiceUrls.decrypt(s, application.getAccountManager().getRegion());
                    AppLogger.info(TAG, "onResponse: decrypt: " + s);
                    try {
                        JSONObject js = new JSONObject(s);
                        int code = -1;
                        if (js.has("code")) {
                            code = js.getInt("code");
                        }
                        switch (code) {
                            case 200:
                                String to_nick = null;
                                String from_nick = null;
                                String to_ava = null;
                                if (js.has("to_nickname"))
                                    to_nick = js.getString("to_nickname");
                                if (js.has("to_lavatar"))
                                    to_ava = js.getString("to_lavatar");
                                if (js.has("from_nickname"))
                                    from_nick = js.getString("from_nickname");

                                // Both nicknames must be present; the avatar may still be null and
                                // overwrites the stored one.
                                if (!TextUtils.isEmpty(to_nick)
                                        &&
                                        !TextUtils.isEmpty(from_nick)) {
                                    // luu xuong db
                                    StrangerInfo stranger = getStranger(strangerNumber);
                                    // A number that is no longer cached is skipped, since nothing
                                    // here creates records.
                                    if (stranger != null) {
                                        stranger.setFriendName(to_nick);
                                        stranger.setMyName(from_nick);
                                        stranger.setFriendAvatarUrl(to_ava);
                                        updateStranger(stranger);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
            VolleyRequestManager.getInstance(application).addToRequestQueue(getAnonymousRequest, TAG, false);
        }
    }

    /**
     * Posts from (own number), from_name (the given stranger name) and to (the stranger number).
     * The reply is read from "errorCode", not "code". On 200 the callback succeeds even when no
     * cached record exists to mark accepted. No network check is made before queueing.
     */
    public void acceptStranger(final String strangerNumber, final String strangerName, final AcceptStrangerCallback callback) {
        String url = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.ACCEPT_STRANGER_KEENG);
        StringRequest acceptStrangerRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                AppLogger.warn(TAG, "onResponse: requestAcceptStranger: " + s);
                int errorCode = -1;
                try {
                    JSONObject js = new JSONObject(s);
                    if (js.has("errorCode")) {
                        errorCode = js.getInt("errorCode");
                    }
                    switch (errorCode) {
                        case 200:
                            StrangerInfo strangerInfo = getStranger(strangerNumber);
                            if (strangerInfo != null) {
                                strangerInfo.setStatus(StrangerInfo.AcceptStatus.accepted.toString());
                                updateStranger(strangerInfo);
                            }
                            callback.onSuccess();
                            break;
                        default:
                            callback.onFailure(errorCode);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSONException can come only from parsing or getInt, both before errorCode
                    // is assigned, so this reports -1.
                    callback.onFailure(errorCode);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                callback.onFailure(-1);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                String myNumber = application.getAccountManager().getUserNumber();
                Map<String, String> params = new HashMap<>();
                params.put("from", myNumber);
                params.put("from_name", strangerName);
                params.put("to", strangerNumber);
                return params;
            }
        };
        VolleyRequestManager.getInstance(application).addToRequestQueue(acceptStrangerRequest, TAG, false);
    }

    /**
     * Only type-0 entries with a number get a contact lookup, which may itself return null; every
     * other entry has its contact cleared. Example: a request (type 1) from a phone-book number
     * still ends with a null contact.
     */
    public void refreshSocialFriends(ArrayList<SocialFriendInfo> list) {
        if (list == null || list.isEmpty()) return;
        for (SocialFriendInfo entry : list) {
            if (entry.getType() == 0) {
                String phoneNumber = entry.getMsisdn();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    entry.setContact(application.getContactManager().getPhoneNumberByKey(phoneNumber));
                    continue;
                }
            }
            entry.setContact((ContactModel) null);
        }
    }

    /**
     * Same cases as getOrCreateInvitedThread, including conversion without a contact check, except
     * that a brand-new thread's record is created without the not_accept mark.
     */
    public ChatThread getOrCreateMessageThread(String phoneNumber, ChatMessagePacket message) {
        MessageManager messageManager = application.getMessageManager();
        ContactManager contactManager = application.getContactManager();

        ContactModel contact = contactManager.getPhoneNumberByKey(phoneNumber);
        ChatThread thread = messageManager.findExistingSoloThread(phoneNumber);
        if (thread != null) {
            if (thread.isStranger()) {
                if (thread.getStrangerInfo() == null
                        || thread.getStrangerInfo().getStrangerType() == StrangerInfo.StrangerType.other_app_stranger) {
                    StrangerInfo strangerInfo = createOrUpdateStrangerFromMessage(phoneNumber, message, false);
                    thread.setStrangerInfo(strangerInfo);
                }
            } else {
                if (thread.getAllMessages() == null || thread.getAllMessages().isEmpty()) {
                    thread.setStranger(true);
                    StrangerInfo strangerInfo = createOrUpdateStrangerFromMessage(phoneNumber, message, true);
                    thread.setStrangerInfo(strangerInfo);
                    messageManager.updateThread(thread);
                }
            }
        } else {
            if (contact == null) {
                StrangerInfo strangerInfo = createOrUpdateStrangerFromMessage(phoneNumber, message, false);
                thread = messageManager.createOtherAppStrangerThread(phoneNumber, strangerInfo);
            } else {
                thread = messageManager.getOrCreateThreadByNumber(phoneNumber);
            }
        }
        return thread;
    }

    /**
     * Replaces strangerList with the DAO's list and adds or overwrites map keys; it needs
     * strangerDao, so it fails before init().
     */
    public void reloadStrangerList() {
        strangerList = strangerDao.getAllStrangers();
        for (StrangerInfo stranger : strangerList) {
            strangerMap.put(stranger.getPhoneNumber(), stranger);
        }
    }

    /**
     * Posts a stranger's number, source, nickname and avatar to the server; the reply is logged
     * and no local state depends on it.
     */
    public void requestAddStranger(StrangerInfo stranger) {
        String url = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.ADD_STRANGER);
        AppLogger.warn(TAG, url);
        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                AppLogger.warn(TAG, "onResponse: requestAddStranger: " + s);
                try {
                    JSONObject js = new JSONObject(s);
                    if (js.has("code")) {
                        js.getInt("code");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Auth fields are built at send time: the jid is encrypted with the account token
                // and request time, and that time is sent alongside.
                ReengAccount me = application.getAccountManager().getCurrentUser();
                String myNumber = me.getJidNumber();
                String encryptData = me.getJidNumber();
                String tokenKeeng = me.getToken();
                long reqTime = TimeHelper.getCurrentTime();
                String dataEncrypt = ServiceUrls.encryptData(application, encryptData, tokenKeeng, reqTime);
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", myNumber);
                params.put("dataEncrypt", dataEncrypt);
                params.put("reqTime", String.valueOf(reqTime));

                params.put("to", stranger.getPhoneNumber());
                params.put("source", stranger.getSource());
                params.put("nickname", stranger.getFriendName());
                params.put("avatar", stranger.getFriendAvatarUrl());
                AppLogger.warn(TAG, stranger.getFriendName() + ",source:" + stranger.getSource() + ",getFriendAvatarUrl:" + stranger.getFriendAvatarUrl());
                return params;
            }
        };
        VolleyRequestManager.getInstance(application).addToRequestQueue(req, TAG, false);
    }

    /**
     * Does nothing without internet or an active account. The signature is jid + token + request
     * time encrypted with the token; the URL takes msisdn, time and signature in that order. A
     * decrypted reply with code 200 goes to parseStrangerList, which needs init() to have run.
     */
    public void requestStrangerList() {
        ReengAccount me = application.getAccountManager().getCurrentUser();
        if (NetworkHelper.isConnectInternet(application) && me != null && me.isActive()) {
            long reqTime = TimeHelper.getCurrentTime();
            String msisdn = ServiceUrls.encode(me.getJidNumber());
            String dataEncrypt = me.getJidNumber() + me.getToken() + reqTime;
            String encrypt = ServiceUrls.encode(ServiceUrls.encrypt(application, dataEncrypt, me.getToken()));
            String url = DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.GET_STRANGER_LIST);
            url = String.format(url, msisdn, String.valueOf(reqTime), encrypt);

            AppLogger.warn(TAG, url);
            StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    s = ServiceUrls.decrypt(s, application.getAccountManager().getRegion());
                    AppLogger.info(TAG, "onResponse: decrypt: " + s);
                    try {
                        JSONObject js = new JSONObject(s);
                        int code = -1;
                        if (js.has("code")) {
                            code = js.getInt("code");
                        }
                        switch (code) {
                            case 200:
                                parseStrangerList(js);
                                break;
                            default:
                                break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                }
            });
            VolleyRequestManager.getInstance(application).addToRequestQueue(req, TAG, false);
        }
    }

    /**
     * Result of acceptStranger; onFailure gets the server's errorCode, or -1 for network or parse
     * errors.
     */
    public interface AcceptStrangerCallback {
        void onSuccess();

        void onFailure(int errorCode);
    }

    /**
     * onSuccess answers a first load with just that page; onListLoaded answers a load-more with
     * the whole stored list and whether the page was empty; onFailure carries -1, -2 or a server
     * code.
     */
    public interface FriendListCallback {
        void onSuccess(int itemType, ArrayList<SocialFriendInfo> list);

        void onListLoaded(int itemType, ArrayList<SocialFriendInfo> list, boolean isEmpty);

        void onFailure(int itemType, int resultCode, boolean isLoadMore);
    }

    /**
     * onSuccess receives the stored list after the cancelled friend is removed.
     */
    public interface CancelFriendCallback {
        void onSuccess(int itemType, ArrayList<SocialFriendInfo> list);

        void onFailure(int itemType, int resultCode);
    }

    /**
     * The strangers of a loaded room list are kept as music strangers.
     */
    public void addStrangers(ArrayList<StrangerMusicRoom> rooms) {
        if (rooms == null) {
            return;
        }
        for (StrangerMusicRoom room : rooms) {
            // Rooms with an empty stranger number are skipped, since records are keyed by number.
            if (!TextUtils.isEmpty(room.getStrangerNumber())) {
                addMusicStranger(room.getStrangerNumber(), room);
            }
        }
    }

    /**
     * The stranger leaves the lists in memory (his stored record stays).
     */
    public void removeStranger(String number) {
        // A later reloadStrangerList or parseStrangerList reads the record back from the DB into
        // both collections.
        StrangerInfo stranger = strangerMap.remove(number);
        if (stranger != null && strangerList != null) {
            strangerList.remove(stranger);
        }
    }

    public boolean isStranger(String number) {
        // True only while the number is cached and strangerList is non-empty, following
        // getStranger.
        return getStranger(number) != null;
    }
}
