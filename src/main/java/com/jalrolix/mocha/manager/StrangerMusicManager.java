/*
 * Manages the user's listen-together music state across stranger rooms, invites between friends
 * and group chat rooms. It loads, filters, posts, accepts and cancels stranger music rooms over
 * HTTP. Each request carries a security hash built from its own parameters, the token and a
 * timestamp, and most replies are decrypted with the token before JSON parsing. The session fields
 * roomId, ownerMsisdn, invitedMsisdn, currentRoomId and waitingSince are shared by every room
 * predicate and are wiped together by resetListenTogether. Outgoing change actions wait in
 * pendingActions under one response timer, and ping/pong alarms count missed replies and end a
 * stranger room after repeated failures. Songs come from a lazily loaded cache backed by DAOs,
 * which initServices must set up first, and list results reach the UI through registered
 * SessionListener callbacks.
 */
package com.jalrolix.mocha.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.dao.MediaDao;
import com.jalrolix.mocha.database.dao.MediaDao2;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ServiceLabel;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.database.model.StrangerStickyTitle;
import com.jalrolix.mocha.database.model.message.StatusMessage;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.LocationHelper;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.helper.view.CryptoHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.restful.RestModel;
import com.jalrolix.mocha.restful.SongService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jivesoftware.smack.c.Presence;
import org.jivesoftware.smack.c.ChatMessagePacket;
import org.jivesoftware.smack.c.MusicPacket;

/**
 * Registered as an XMPP connection listener in initServices. Its connect and connecting callbacks
 * do nothing, and the disconnect callback only logs, so no room state changes when the connection
 * drops.
 */
public class StrangerMusicManager implements LoadStateListener {
    private static final String TAG = StrangerMusicManager.class.getSimpleName();
    /**
     * Assigned from the application's voice manager just before each stranger thread is created,
     * in processAcceptedRoom and reinviteRoom.
     */
    private StrangerManager threadHelper;

    /**
     * Empties the history store that getMusicHistory reads. mediaStore is null until initServices
     * has run, so calling this earlier throws.
     */
    public void clearMusicHistory() {
        this.mediaStore.deleteAll();
    }

    /**
     * Result of acceptRoom. On error the second argument carries the poster's name, not a number,
     * and getErrorMessage inserts it into the 205 message.
     */
    public interface StrangerRoomCallback {
        void onSuccess(ChatThread thread);

        void onError(int errorCode, String ownerMsisdn);
    }

    public interface AcceptCallback {
        void onSuccess(ChatThread thread);
    }

    /**
     * Result of postStrangerMusic. onSuccess receives the whole strangerRooms list with the user's
     * new room moved to the top, not only the new room.
     */
    public interface RoomLoadCallback {
        void onError(int errorCode);

        void onSuccess(ArrayList<StrangerMusicRoom> rooms);
    }

    /**
     * Used by cancelStrangerMusic and deleteStrangerHistory. An error code of -1 covers no
     * network, a Volley failure and a reply without a code field.
     */
    public interface CancelCallback {
        void onSuccess();

        void onError(int errorCode);
    }

    /**
     * Single listener told when the group tabs (firstRoom, secondRoom, thirdRoom) change in
     * loadGroupRooms or clearGroupRooms.
     */
    public interface RoomListener {
        void onRoomsRefreshed();
    }

    /**
     * Outcome of onStrangerRoomClick. onPositive means the caller may go on to the clicked room.
     * onNegative means the user is already in that very session.
     */
    public interface InviteCallback {
        void onPositive();

        void onNegative();
    }

    /**
     * Receives list results. onRefreshDataResponse gets a fresh list with banners,
     * onLoadMoreDataResponse gets the whole list plus the page just appended, onNewRoomResponse
     * tells a refresh whether newer rooms wait in loadMoreRooms, onResponseError marks a failed
     * first load (the lists are emptied first), and onError marks a failed refresh or page.
     */
    public interface SessionListener {
        void onRoomsUpdated(ArrayList<StrangerMusicRoom> rooms);

        void onDataChanged();

        void onShowEmpty();

        void onLoadMoreDataResponse(ArrayList<StrangerMusicRoom> rooms,
                             ArrayList<StrangerMusicRoom> loadMoreRooms);

        void onResponseError(int errorCode);

        void onNewRoomResponse(boolean hasMore);

        void onRefreshDataResponse(ArrayList<StrangerMusicRoom> rooms,
                                      ArrayList<StrangerStickyTitle> banners);

        void onError(int errorCode);
    }

    /**
     * Told whether a change action sent by sendMusicChangeAction got its response (onActionSent)
     * or ran out its 30-second timer (onActionTimeout).
     */
    public interface ActionListener {
        void onActionSent(MusicPacket packet);

        void onActionTimeout(MusicPacket packet);
    }

    /**
     * The only running response timer. It is null when none runs, which isWaitingResponse reports.
     * Starting a new one cancels the old one.
     */
    private CountDownTimer responseTimer;
    private CopyOnWriteArrayList<ActionListener> actionListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    /**
     * Sent music actions keyed by packet id until a response or a timeout removes them with
     * takePendingAction.
     */
    private ConcurrentHashMap<String, MusicPacket> pendingActions;
    /**
     * Number of the stranger room's owner. With roomId set, it makes isStrangerRoom true and is
     * the target of pings, leaves and change actions.
     */
    private String ownerMsisdn;
    /**
     * Session id of a room song offered or playing. confirmPlayRoomMusic ignores a message whose
     * session equals it, so the same offer is not confirmed twice.
     */
    private String pendingSessionId;
    /**
     * Server id of the group room whose music is playing. hasCurrentRoom tests it.
     */
    private String currentRoomId;
    /**
     * Number of the friend in an invite session. hasInvitedRoom tests it.
     */
    private String invitedMsisdn;
    /**
     * Session id of the stranger room the user posted, joined or is waiting on.
     */
    private String roomId;
    /**
     * Time the user's own stranger post started waiting for an acceptor, or -1. isWaitingAccept is
     * true only while it is above zero, and isInRoom drops the room once TimeHelper reports it
     * expired.
     */
    private long waitingSince;
    /**
     * Id of the song to play. -1 or 0 makes playCurrentMedia and playRoomMusicNow skip playback.
     */
    private long currentMediaId;
    /**
     * Id of the chosen group tab. -1 means none was chosen yet, and -20 is set while a room update
     * is pending.
     */
    private int selectedRoomId;
    /**
     * Room given to the last acceptRoom call. The request's params and reply read this field, so a
     * second call before the reply replaces the room both replies use.
     */
    private StrangerMusicRoom pendingAcceptRoom;
    /**
     * Rooms currently shown. Replaced on a full load and appended to on paging.
     */
    private ArrayList<StrangerMusicRoom> strangerRooms;
    /**
     * Newer rooms found by a refresh and held here until the UI applies them, as
     * onNewRoomResponse(true) signals.
     */
    private ArrayList<StrangerMusicRoom> loadMoreRooms;
    private ArrayList<StrangerStickyTitle> stickyBanners;
    private ArrayList<StrangerStickyTitle> loadMoreBanners;
    /**
     * Gender or star filter. -1 until read, then loaded from preferences by
     * getStrangerFilterOption.
     */
    private int strangerFilterOption ;
    /**
     * Group id last returned by the server in a list reply, used by getCurrentGroupFilter when no
     * tab overrides it.
     */
    private int groupFilter;
    private boolean playlistPlaying;
    /**
     * Page index sent with the next around request. Reset to 0 on a fresh load and increased after
     * each successful page.
     */
    private int loadPage;
    private ApplicationController app;
    private Context context;
    private Resources resources;
    /**
     * Pings sent since the last reset. onReceivePingAlarm ends the room once it exceeds 4.
     */
    private int pingFailCount;
    private MediaDao2 mediaStore;
    private MediaDao mediaDao;
    /**
     * Songs by id. Null until loadList runs, and set back to null by releaseDb so the next lookup
     * reloads from the database.
     */
    private ConcurrentHashMap<Long, MediaModel> mediaCache;
    private String banner;
    private ArrayList<MediaModel> playlist;
    private ReengAccount userInfo;
    /**
     * Group id returned when the user posted a stranger room. cancelStrangerMusic sends it. -1
     * when the reply had none.
     */
    private int groupId = -1;
    private boolean isPlaying;
    /**
     * Group tab labels. firstRoom and secondRoom must both be set before selectGroupLabel or
     * setPendingRoomUpdate touches them.
     */
    private ServiceLabel firstRoom;
    private SharedPreferences prefs;
    private String songId;
    private RoomListener listener;
    private ServiceLabel secondRoom;
    private ServiceLabel thirdRoom;
    /**
     * Pong alarms since the last available pong. onReceivePongAlarm ends the room once it exceeds
     * 4.
     */
    private int pongFailCount;
    /**
     * True while the group choice has changed and the room list must be reloaded on the next tab
     * selection.
     */
    private boolean pendingRoomUpdate;
    private boolean musicClosed;
    /**
     * Id of the chat message whose change request is in flight, or -1. Cleared on any response or
     * timeout.
     */
    private int pendingRequestId;
    private String roomTitle;
    /**
     * True while a friend or group listen-together session is on. sessionGroupId tells which kind
     * it is.
     */
    private boolean sessionActive;
    private boolean callEnabled = true;
    private boolean busy;
    private boolean locationMode;
    /**
     * Group id of a group session, or null for a one-to-one session.
     */
    private String sessionGroupId;

    /**
     * Only sets defaults and opens preferences. The DAOs, pendingActions and the XMPP listener
     * come from initServices, which must be called before any media lookup or save.
     */
    public StrangerMusicManager(ApplicationController app) {
        strangerRooms = new ArrayList<>();
        loadMoreRooms = new ArrayList<>();
        stickyBanners = new ArrayList<>();
        loadMoreBanners = new ArrayList<>();
        strangerFilterOption = -1;
        groupFilter = -1;
        isPlaying = false;
        waitingSince = -1;
        pendingRoomUpdate = false;
        musicClosed = false;
        selectedRoomId = -1;
        this.pendingRequestId = -1;
        playlistPlaying = false;
        loadPage = 0;
        this.app = app;
        this.context = app.getApplicationContext();
        this.resources = this.context.getResources();
        // Measures and logs how long opening the preferences file takes, since this runs on
        // construction.
        long start = System.currentTimeMillis();
        this.prefs = this.context.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        AppLogger.warn(TAG, "[] pref take: " + (System.currentTimeMillis() - start));
    }

    /**
     * Stores a sent notification in the owner's thread saying the user left, tagged with the
     * current song. musicState is set twice here and the later value, 4, is the one stored. Needs
     * ownerMsisdn, so leaveRoom calls it before resetListenTogether clears it.
     */
    private ChatMessage createLeftMusicMessage(MessageManager messageManager, String myNumber) {
        Resources resources = this.context.getResources();
        ChatThread thread = messageManager.getOrCreateThreadByNumber(this.ownerMsisdn);
        ChatMessage message = new ChatMessage();
        message.setPacketId(CryptoHelper.getInstance().createPacketId());
        message.setSender(myNumber);
        message.setReceiver(this.ownerMsisdn);
        message.setThreadId(thread.getId());
        message.setReadState(1);
        message.setChatMode(1);
        message.setMusicState(7);
        message.setDirection(MessageQueries.MessageDirection.send);
        message.setMusicMode(1);
        message.setTime(new Date().getTime());
        message.setMusicState(4);
        message.setMessageType(MessageQueries.MessageType.notification);
        message.setSongId(this.currentMediaId);
        message.setContent(resources.getString(R.string.left_music_room_you));
        messageManager.insertNewMessage(thread, 0, message);
        return message;
    }

    /**
     * Builds the signed GET url for strangers near the given location. userInfo and location must
     * be non-null. Filter 178 sends gender 1, 179 sends 0, and any other value sends -1.
     */
    private String buildStrangerAroundUrl(int filterOption, String lastGeoHash, int page, Location location) {
        String token = this.userInfo.getToken();
        StringBuilder builder = new StringBuilder();
        String posterMsisdn = this.userInfo.getJidNumber();
        String posterInfo = buildPosterInfo(this.userInfo);
        String countryCode = this.userInfo.getRegionCode();
        String filterGender = "-1";
        if (filterOption == 178) {
            filterGender = String.valueOf(1);
        } else if (filterOption == 179) {
            filterGender = String.valueOf(0);
        }
        long currentTimeStamp = TimeHelper.getCurrentTime();
        // The hash covers the raw values concatenated in this exact order with the token and
        // timestamp. The query sends the same values, some url-encoded, so the server can rebuild
        // it. Reordering or adding a field breaks the signature.
        String security = ServiceUrls.encodeUrl(
                ServiceUrls.sendTokenAndMd5(this.app,
                        builder.append(posterMsisdn).append(posterInfo).append(countryCode).append(filterGender).append(page).append(lastGeoHash).append(location.getLongitude()).append(location.getLatitude()).append(token).append(currentTimeStamp).toString(), token));
        return new StringBuilder(DomainManager.getInstance(this.context).getFileApiUrl(AppConstants.ServiceCommand.STRANGER_AROUND))
                .append("?posterMsisdn=").append(ServiceUrls.encodeUrl(posterMsisdn))
                .append("&posterInfo=").append(ServiceUrls.encodeUrl(posterInfo))
                .append("&countryCode=").append(countryCode)
                .append("&filterGender=").append(filterGender)
                .append("&page=").append(page)
                .append("&lastGeoHash=").append(ServiceUrls.encodeUrl(lastGeoHash))
                .append("&longitude=").append(location.getLongitude())
                .append("&latitude=").append(location.getLatitude())
                .append("&timestamp=").append(currentTimeStamp)
                .append("&security=").append(security)
                .toString();
    }

    /**
     * Returns the user's profile as JSON for requests, or null when the account is inactive, has
     * no token, or the JSON cannot be built. Birthday, status and avatar are sent only when
     * non-empty.
     */
    private String buildPosterInfo(ReengAccount userInfo) {
        if (userInfo != null && userInfo.isActive() && !TextUtils.isEmpty(userInfo.getToken())) {
            try {
                JSONObject posterInfoJson = new JSONObject();
                posterInfoJson.put("msisdn", userInfo.getJidNumber());
                String userName = userInfo.getName();
                // A user with no name is sent under the JID number instead, so "name" is never
                // empty.
                if (TextUtils.isEmpty(userName)) userName = userInfo.getJidNumber();
                posterInfoJson.put("name", userName);
                if (!TextUtils.isEmpty(userInfo.getLastChangeAvatar()))
                    posterInfoJson.put("lastChangeAvatar", userInfo.getLastChangeAvatar());
                if (!TextUtils.isEmpty(userInfo.getBirthdayString()))
                    posterInfoJson.put("birthdayStr", userInfo.getBirthdayString());
                if (!TextUtils.isEmpty(userInfo.getStatus()))
                    posterInfoJson.put("status", userInfo.getStatus());
                posterInfoJson.put("gender", userInfo.getGender());
                this.app.getAccountManager().clearSession();
                posterInfoJson.put("hideStrangleHistory", 0);
                return posterInfoJson.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds the signed url for the music room list. Filter 181 uses the star-music endpoint with
     * six format arguments. Any other filter uses the general endpoint with eight, including
     * gender and a fixed "-1". Each template must have exactly as many placeholders as arguments
     * passed here.
     */
    private String buildStrangerMusicUrl(String lastGeoHash, int filterOption) {
        StringBuilder hash = new StringBuilder();
        long currentTimeStamp = TimeHelper.getCurrentTime();
        String posterMsisdn = this.userInfo.getJidNumber();
        String encodedPosterMsisdn = ServiceUrls.encodeUrl(posterMsisdn);
        String countryCode = this.userInfo.getRegionCode();
        String token = this.userInfo.getToken();
        String filterGroupId = String.valueOf(getCurrentGroupFilter());
        String filterGender;
        String security;
        String originalURL;
        if (filterOption == 181) {
            security = ServiceUrls.encodeUrl(
                    ServiceUrls.sendTokenAndMd5(this.app,
                            hash.append(posterMsisdn).append(countryCode).append(filterGroupId).append(lastGeoHash).append(token).append(currentTimeStamp).toString(), token));
            originalURL = DomainManager.getInstance(this.context).getFileApiUrl(AppConstants.ServiceCommand.GET_STRANGER_STAR_MUSIC);
            // The hash and url leave out gender for the star list. A template change must keep
            // this argument order.
            return String.format(originalURL, encodedPosterMsisdn, countryCode, filterGroupId, lastGeoHash, String.valueOf(currentTimeStamp), security);
        } else {
            filterGender = "-1";
            if (filterOption == 178) {
                filterGender = String.valueOf(1);
            } else if (filterOption == 179) {
                filterGender = String.valueOf(0);
            }
            // The fixed "-1" is hashed at the same spot it takes in the url arguments below, so
            // both sides agree.
            security = ServiceUrls.encodeUrl(
                    ServiceUrls.sendTokenAndMd5(this.app,
                            hash.append(posterMsisdn).append(countryCode).append(filterGroupId).append(filterGender).append("-1").append(lastGeoHash).append(token).append(currentTimeStamp).toString(), token));
            originalURL = DomainManager.getInstance(this.context).getFileApiUrl(AppConstants.ServiceCommand.GET_STRANGER_MUSIC);
            return String.format(originalURL,
                    encodedPosterMsisdn, countryCode, filterGroupId, filterGender, "-1", lastGeoHash, String.valueOf(currentTimeStamp), security);
        }
    }

    /**
     * Returns an empty list, never null, when "listRoom" is missing or empty. A malformed entry
     * throws JSONException, which the caller's catch reports as a load error.
     */
    private ArrayList<StrangerMusicRoom> parseStrangerRooms(JSONObject response) throws JSONException {
        ArrayList<StrangerMusicRoom> roomList = new ArrayList<>();
        StrangerMusicRoom item;
        if (response.has("listRoom")) {
            JSONArray infoRoom = response.getJSONArray("listRoom");
            int size = infoRoom.length();
            if (infoRoom != null && size > 0) {
                for (int i = 0; i < size; i++) {
                    JSONObject obj = infoRoom.getJSONObject(i);
                    item = new StrangerMusicRoom();
                    item.parseFromRoomJson(obj);
                    roomList.add(item);
                }
            }
        }
        return roomList;
    }

    /**
     * Fetches one page of strangers near the location. A load-more call appends to strangerRooms,
     * and any other call replaces the rooms and banners. Errors go to notifyLoadError on a first
     * load and to notifyRefreshError otherwise.
     */
    private void requestStrangerList(Location location, String idLastIndex, final boolean isFirstLoad, final boolean isLoadMore) {
        // Cancels requests queued under "TAG_LOAD_STRANGER_LIST". This request itself is queued
        // under "TAG_LOAD_STRANGER_AROUND_LIST", which loadStrangerAroundList and
        // loadStrangerAroundRooms cancel.
        VolleyRequestManager.getInstance(this.context).cancelPendingRequests("TAG_LOAD_STRANGER_LIST");
        this.userInfo = this.app.getAccountManager().getCurrentUser();
        if (NetworkHelper.isNetworkAvailable(this.context) && this.userInfo != null && this.userInfo.isActive()) {
            // Any call that is not load-more starts again from page 0.
            if (!isLoadMore) {
                this.loadPage = 0;
            }
            String url = buildStrangerAroundUrl(getStrangerFilterOption(), idLastIndex, this.loadPage, location);
            AppLogger.warn(StrangerMusicManager.TAG, "url: " + url);
            StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The body is decrypted with the same token that signed the request,
                            // and the token is read again from userInfo at reply time.
                            String decryptResponse = ServiceUrls.parseResponseData(response, userInfo.getToken());
                            String result = decryptResponse;
                            AppLogger.warn(StrangerMusicManager.TAG, "decryptResponse: " + result);
                            // Stays -1 when the reply has no "code", so listeners get -1 and not a
                            // server code.
                            int errorCode = -1;
                            try {
                                JSONObject js = new JSONObject(result);
                                if (js.has("code")) {
                                    errorCode = js.getInt("code");
                                }
                                if (errorCode == 200) {
                                    if (js.has("groupId")) {
                                        int filterGroupId = js.getInt("groupId");
                                        AppLogger.warn(StrangerMusicManager.TAG, "filterGroupId: " + filterGroupId);
                                        // The server can move the user to another group, and later
                                        // requests sign and send that group through
                                        // getCurrentGroupFilter.
                                        setGroupFilter(filterGroupId);
                                    }
                                    // Missing banner becomes the empty string, never null, for
                                    // getBanner.
                                    StrangerMusicManager.this.banner = js.has("banner") ? js.getString("banner") : "";
                                    ArrayList<StrangerMusicRoom> result1 = StrangerMusicManager.this.parseStrangerAroundRooms(js);
                                    ArrayList<StrangerStickyTitle> bannerList = StrangerMusicManager.this.parseStickyBanners(js);
                                    if (isLoadMore) {
                                        // The page index grows only when the page had rooms, so an
                                        // empty page is asked for again on the next load-more.
                                        // Listeners are told either way and get the empty page.
                                        if (result1 != null && !result1.isEmpty()) {
                                            StrangerMusicManager.this.strangerRooms.addAll(result1);
                                            StrangerMusicManager.this.loadPage++;
                                        }
                                        StrangerMusicManager.this.notifyLoadMoreRooms(StrangerMusicManager.this.strangerRooms, result1);
                                    } else {
                                        // After a fresh load at page 0, loadPage becomes 1, so the
                                        // next load-more asks for page 1.
                                        StrangerMusicManager.this.loadPage++;
                                        StrangerMusicManager.this.strangerRooms = result1;
                                        StrangerMusicManager.this.stickyBanners = bannerList;
                                        StrangerMusicManager.this.notifyRoomsAndBanners(StrangerMusicManager.this.strangerRooms, StrangerMusicManager.this.stickyBanners);
                                    }
                                } else {
                                    // Same error split as below. A failed first load also empties
                                    // both lists through notifyLoadError.
                                    if (isFirstLoad) {
                                        StrangerMusicManager.this.notifyLoadError(errorCode);
                                    } else {
                                        StrangerMusicManager.this.notifyRefreshError(errorCode);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (isFirstLoad) {
                                    StrangerMusicManager.this.notifyLoadError(errorCode);
                                } else {
                                    StrangerMusicManager.this.notifyRefreshError(errorCode);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (isFirstLoad) {
                        StrangerMusicManager.this.notifyLoadError(-1);
                    } else {
                        StrangerMusicManager.this.notifyRefreshError(-1);
                    }
                }
            });
            // Passing false is the third argument of the shared queue helper, used the same way by
            // every request here.
            VolleyRequestManager.getInstance(this.context).
                    addToRequestQueue(stringRequest, "TAG_LOAD_STRANGER_AROUND_LIST", false);
        } else {
            // -2 marks no network or no active account. getErrorMessage shows it as a disconnect
            // message.
            if (isFirstLoad) {
                this.notifyLoadError(-2);
            } else {
                this.notifyRefreshError(-2);
            }
        }
    }

    /**
     * Asks before switching to a group room song. When showPendingDialog reports the dialog was
     * not shown, the song plays at once. Declining does nothing.
     */
    private void showConfirmSendDialog(final ChatThread thread, final ChatMessage message, String content) {
        boolean showed = DialogHelper.getInstance(this.app).showPendingDialog(null, content, message, new DialogHelper.ItemActionCallback() {
            @Override
            public void onSuccess(Object item) {
                StrangerMusicManager.this.playRoomMusicNow(thread, (ChatMessage) item);
            }

            @Override
            public void onFailure(Object item) {
            }
        });
        if (!showed) {
            playRoomMusicNow(thread, message);
        }
    }

    /**
     * Sends a status notification in the owner's thread through processMessage. It reads
     * ownerMsisdn and currentMediaId, so callers must call it before clearRoom or
     * resetListenTogether change them.
     */
    private void sendRoomStatusMessage(MessageManager messageManager, ChatThread thread, String content) {
        String my = this.app.getAccountManager().getMyNumber();
        StatusMessage message = new StatusMessage(thread, this.ownerMsisdn, my);
        message.setPacketId(CryptoHelper.getInstance().createMessageId(thread.getThreadType(), null));
        message.setMusicState(4);
        message.setMessageType(MessageQueries.MessageType.notification);
        message.setSongId(this.currentMediaId);
        message.setContent(content);
        messageManager.processMessage(this.app, thread, message, thread.getThreadType());
    }

    /**
     * Copies only the acceptor fields and the type. Poster, song and session stay as they were on
     * the shown room.
     */
    private void updateAcceptorInfo(StrangerMusicRoom room, StrangerMusicRoom newInfo) {
        room.setAcceptorName(newInfo.getAcceptorName());
        room.setAcceptorJid(newInfo.getAcceptorJid());
        room.setAcceptorAvatar(newInfo.getAcceptorAvatar());
        room.setAcceptorGender(newInfo.getAcceptorGender());
        room.setAcceptorBirthday(newInfo.getAcceptorBirthday());
        room.setType(newInfo.getType());
    }

    /**
     * Decides what to do with a group room's playlist when its thread opens. A non-empty list
     * plays at once, or after a confirm dialog when a stranger session would be dropped. A missing
     * or empty list stops a room that is playing.
     */
    private void checkAndConfirmPlaylist(ChatThread thread, ArrayList<MediaModel> musics) {
        if (musics != null && !musics.isEmpty()) {
            // With music blocked in preferences, no playlist starts and nothing is reset.
            if (PreferenceManager.getInstance(this.app).isMusicBlocked()) {
                return;
            }
            // Reopening the room whose playlist is already playing changes nothing.
            if (this.currentRoomId != null && this.currentRoomId.equals(thread.getServerId()) && this.playlistPlaying) {
                return;
            }
            Resources resources = this.app.getResources();
            String confirmString;
            if (this.isStrangerRoom()) {
                String ownerName = this.app.getMessageManager().getStrangerDisplayName(this.ownerMsisdn);
                confirmString = String.format(resources.getString(R.string.confirm_music_solo_in_room_playlist), ownerName, thread.getThreadName());
            } else {
                // Not in a stranger room and not waiting for an acceptor: nothing would be lost,
                // so the playlist starts with no dialog.
                if (!this.isWaitingAccept()) {
                    setPlaylistAndPlay(thread.getServerId(), musics);
                    return;
                }
                confirmString = String.format(resources.getString(R.string.confirm_music_stranger_in_room_playlist), thread.getThreadName());
            }
            showConfirmPlaylistDialog(thread, musics, confirmString);
            return;
        }
        // The room has no playlist while a group room was playing: resetSession stops the player.
        if (this.currentRoomId != null && this.isPlaying) {
            resetSession();
        }
    }

    private void showConfirmPlaylistDialog(ChatThread thread, ArrayList<MediaModel> musics, String content) {
        // Kept final so the dialog callback still has the room id after this method returns.
        final String roomId = thread.getServerId();
        boolean showed = DialogHelper.getInstance(this.app).showPendingDialog(null, content, musics, new DialogHelper.ItemActionCallback() {
            @Override
            public void onSuccess(Object item) {
                StrangerMusicManager.this.setPlaylistAndPlay(roomId, (ArrayList) item);
            }

            @Override
            public void onFailure(Object item) {
            }
        });
        if (!showed) {
            setPlaylistAndPlay(roomId, musics);
        }
    }

    /**
     * Switches to a group room's playlist. resetRoomState first leaves any stranger room and
     * records roomId as the current room with no pending session, then the play flags are set, and
     * the player gets the list with a random start.
     */
    private void setPlaylistAndPlay(String roomId, ArrayList<MediaModel> musics) {
        this.resetRoomState(roomId, null);
        this.isPlaying = true;
        this.playlistPlaying = true;
        this.pendingSessionId = null;
        if (this.app.getConnectionManager() != null) {
            int startPlayIndex = 0;
            int size = musics.size();
            if (size > 1) {
                // nextInt(size - 1) gives 0 to size-2. For 4 songs the start index is 0, 1 or 2.
                // One song always starts at 0.
                startPlayIndex = new Random().nextInt(size - 1);
            }
            this.app.getConnectionManager().setPlaylist(musics, startPlayIndex);
            this.app.getConnectionManager().setRepeatMode(0);
        }
    }

    /**
     * Hands a fresh list and its banners to each listener's onRefreshDataResponse.
     */
    private void notifyRoomsAndBanners(ArrayList<StrangerMusicRoom> rooms,
                                       ArrayList<StrangerStickyTitle> banners) {
        if (sessionListeners != null && !sessionListeners.isEmpty()) {
            for (SessionListener listener : sessionListeners) {
                listener.onRefreshDataResponse(rooms, banners);
            }
        }
    }

    /**
     * True only when name, singer, media url, image, crbt code and price all match. Each value
     * read from the first argument must be non-null, so a field that is null there counts as a
     * difference even if both are null.
     */
    private boolean isSameMedia(MediaModel currentMedia, MediaModel newMedia) {
        String currentName = newMedia.getName();
        String currentSinger = newMedia.getSinger();
        String currentMediaUrl = newMedia.getMedia_url();
        String currentImage = newMedia.getImage();
        String currentCrbtCode = newMedia.getCrbtCode();
        String currentCrbtPrice = newMedia.getCrbtPrice();

        String newName = currentMedia.getName();
        String newSinger = currentMedia.getSinger();
        String newMediaUrl = currentMedia.getMedia_url();
        String newImage = currentMedia.getImage();
        String newCrbtCode = currentMedia.getCrbtCode();
        String newCrbtPrice = currentMedia.getCrbtPrice();

        boolean sameName = newName != null && newName.equals(currentName);
        boolean sameSinger = newSinger != null && newSinger.equals(currentSinger);
        boolean sameMediaUrl = newMediaUrl != null && newMediaUrl.equals(currentMediaUrl);
        boolean sameImage = newImage != null && newImage.equals(currentImage);
        boolean sameCrbtCode = newCrbtCode != null && newCrbtCode.equals(currentCrbtCode);
        boolean sameCrbtPrice = newCrbtPrice != null && newCrbtPrice.equals(currentCrbtPrice);

        return sameName && sameSinger && sameMediaUrl && sameImage && sameCrbtCode && sameCrbtPrice;
    }

    /**
     * Same as parseStrangerRooms, but reads "listStrangerAround" and parses each entry as a nearby
     * stranger. Returns an empty list when the key is missing.
     */
    private ArrayList<StrangerMusicRoom> parseStrangerAroundRooms(JSONObject response) throws JSONException {
        ArrayList<StrangerMusicRoom> roomList = new ArrayList<>();
        StrangerMusicRoom item;
        if (response.has("listStrangerAround")) {
            JSONArray infoRoom = response.getJSONArray("listStrangerAround");
            int size = infoRoom.length();
            if (infoRoom != null && size > 0) {
                for (int i = 0; i < size; i++) {
                    JSONObject obj = infoRoom.getJSONObject(i);
                    item = new StrangerMusicRoom();
                    item.parseFromStrangerAroundJson(obj);
                    roomList.add(item);
                }
            }
        }
        return roomList;
    }

    /**
     * Puts the room first and drops every other room from the same poster. Example: posters [A, B,
     * A] plus a new A room gives [newA, B].
     */
    private void addStrangerRoomToTop(StrangerMusicRoom selectedRoom) {
        if (this.strangerRooms.isEmpty()) {
            this.strangerRooms.add(selectedRoom);
        } else {
            int size = this.strangerRooms.size();
            for (int i = 0; i < size; i++) {
                StrangerMusicRoom room = this.strangerRooms.get(i);
                if (room.getPosterJid() != null && room.getPosterJid().equals(selectedRoom.getPosterJid())) {
                    this.strangerRooms.remove(i);
                    // The list shifts left after a removal, so the index steps back and the size
                    // shrinks to check the element that moved into this slot.
                    size--;
                    i--;
                }
            }
            this.strangerRooms.add(0, selectedRoom);
        }
    }

    /**
     * Plays a group room's song at once. The song must be in the cache: song.getId() is read
     * without a null check, and confirmPlayRoomMusic returns early when findMedia gives null.
     */
    private void playRoomMusicNow(final ChatThread thread, final ChatMessage message) {
        MediaModel song = findMedia(message.getSongId());
        String sessionId = message.getRoomSessionId();
        // resetRoomState can end in leaveRoom, and from there in resetListenTogether, which sets
        // isPlaying to false and currentMediaId to -1. So the play flags and setPlayOffset must
        // come after this call, never before it.
        this.resetRoomState(thread.getServerId(), sessionId);
        this.isPlaying = true;
        this.playlistPlaying = false;
        this.songId = String.valueOf(message.getRoomSongId());
        this.setPlayOffset(song.getId());
        // Same guard as playCurrentMedia: no valid song id or no connection manager means no
        // playback, but the message is still processed.
        if (this.currentMediaId > 0 && this.app.getConnectionManager() != null) {
            this.app.getConnectionManager().playMedia(song);
            this.app.getConnectionManager().setStopped(false);
        }
        this.app.getMessageManager().processMessage(this.app, thread, message, 3);
    }

    /**
     * Passes the whole list and the page just added to each onLoadMoreDataResponse. An empty page
     * is still reported.
     */
    private void notifyLoadMoreRooms(ArrayList<StrangerMusicRoom> rooms, ArrayList<StrangerMusicRoom> newRooms) {
        if (sessionListeners != null && !sessionListeners.isEmpty()) {
            for (SessionListener listener : sessionListeners) {
                listener.onLoadMoreDataResponse(rooms, newRooms);
                AppLogger.warn(StrangerMusicManager.TAG, "notify display load More: " + TimeHelper.getCurrentTime());
            }
        }
    }

    /**
     * Serializes the song for postStrangerMusic, where the string is both the songInfo param and
     * part of the hash. Returns null if building the JSON fails.
     */
    private String mediaToJson(MediaModel media) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", media.getId());
            obj.put("name", media.getName());
            obj.put("singer", media.getSinger());
            obj.put("image", media.getImage());
            obj.put("url", media.getUrl());
            obj.put("mediaurl", media.getMedia_url());
            obj.put("crbt_code", media.getCrbtCode());
            obj.put("crbt_price", media.getCrbtPrice());
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns an empty list when "listStickyBanner" is missing. The raw array is logged.
     */
    private ArrayList<StrangerStickyTitle> parseStickyBanners(JSONObject response) throws JSONException {
        ArrayList<StrangerStickyTitle> bannerList = new ArrayList<>();
        if (response.has("listStickyBanner")) {
            JSONArray bannerArray = response.getJSONArray("listStickyBanner");
            AppLogger.warn(StrangerMusicManager.TAG, "listStickyBanner" + bannerArray.toString());
            int size = bannerArray.length();
            if (bannerArray != null && size > 0) {
                for (int i = 0; i < size; i++) {
                    JSONObject obj = bannerArray.getJSONObject(i);
                    StrangerStickyTitle item = new StrangerStickyTitle();
                    item.parseFromJson(obj);
                    bannerList.add(item);
                }
            }
        }
        return bannerList;
    }

    /**
     * Marks the user's freshly posted room as waiting. waitingSince set to now makes
     * isWaitingAccept and isInRoom true, and isPlaying stays false until someone accepts, as
     * onRoomReleased then handles.
     */
    private void applyRoom(StrangerMusicRoom room) {
        roomId = room.getSessionId();
        currentMediaId = room.getSongModel().getId();
        waitingSince = TimeHelper.getCurrentTime();
        isPlaying = false;
        musicClosed = false;
    }

    /**
     * Calls each onActionSent with the packet whose response arrived.
     */
    private void notifyActionSent(MusicPacket packet) {
        if (actionListeners != null && !actionListeners.isEmpty()) {
            for (ActionListener listener : actionListeners) {
                listener.onActionSent(packet);
            }
        }
    }

    // true when at least 3 of the new rooms are newer than the first room currently shown
    private boolean hasMoreRooms(ArrayList<StrangerMusicRoom> oldRooms, ArrayList<StrangerMusicRoom> newRooms) {
        // A null or empty new list is never "more". An empty current list makes any new rooms
        // count.
        if (newRooms == null || newRooms.isEmpty()) {
            return false;
        }
        if (oldRooms == null || oldRooms.isEmpty()) {
            return true;
        }
        // roomId serves as the ordering key and only the leading run counts. Old first id 50 with
        // new ids [55, 53, 51, 49, 60] gives 3 and returns true. [55, 49, 60, 58] stops at 49 with
        // a count of 1 and returns false.
        long firstRoomStartTime = oldRooms.get(0).getRoomId();
        int lastRooms = 0;
        for (StrangerMusicRoom room : newRooms) {
            if (room.getRoomId() > firstRoomStartTime) {
                lastRooms++;
            } else {
                break;
            }
        }
        return lastRooms >= 3;
    }

    /**
     * Runs after the server confirms an accept. It creates or finds the stranger thread, records
     * and sends the accept message, then joins the room. joinRoom sets the session fields, starts
     * playback and starts pinging.
     */
    private ChatThread processAcceptedRoom(StrangerMusicRoom room) {
        AppLogger.warn(StrangerMusicManager.TAG, "processAcceptedStrangerMusic: " + room.toString());

        //Tao cuoc trò chuyện
        this.threadHelper = this.app.getVoiceManager();
        ChatThread thread = this.threadHelper.findOrCreateStrangerThread(room);
        //Tao tin nhắn thong bao
        sendStrangerAcceptMessage(this.app.getMessageManager(), thread, room);
        this.waitingSince = -1;
        //Cap nhat trang thai bai hat dang nghe
        this.joinRoom(room.getSessionId(), room.getPosterJid(), room.getSongModel().getId());
        return thread;
    }

    /**
     * Calls each onActionTimeout with a change packet that got no response in time.
     */
    private void notifyActionTimeout(MusicPacket packet) {
        if (actionListeners != null && !actionListeners.isEmpty()) {
            for (ActionListener listener : actionListeners) {
                listener.onActionTimeout(packet);
            }
        }
    }

    /**
     * Passes to each onNewRoomResponse whether a refresh left newer rooms in loadMoreRooms.
     */
    private void notifyRefreshState(boolean hasMore) {
        if (sessionListeners != null && !sessionListeners.isEmpty()) {
            for (SessionListener listener : sessionListeners) {
                listener.onNewRoomResponse(hasMore);
            }
        }
    }

    /**
     * A failed first load empties the shown rooms and banners before listeners hear of it. New
     * list objects are assigned, so lists handed out earlier keep their content.
     */
    private void notifyLoadError(int error) {
        strangerRooms = new ArrayList<>();
        stickyBanners = new ArrayList<>();
        if (sessionListeners != null && !sessionListeners.isEmpty()) {
            for (SessionListener listener : sessionListeners) {
                listener.onResponseError(error);
            }
        }
    }

    /**
     * A failed refresh keeps the current rooms. Listeners only get the code.
     */
    private void notifyRefreshError(int error) {
        if (sessionListeners != null && !sessionListeners.isEmpty()) {
            for (SessionListener listener : sessionListeners) {
                listener.onError(error);
            }
        }
    }

    /**
     * Called when an invite's timer ends. Only an invite message, or one of music type 7, is
     * changed: its countdown stops, status becomes 3, and both texts show it was not sent.
     * Listeners are notified before the database update.
     */
    private void handleInviteTimeout(String packetId) {
        MessageManager messageManager = app.getMessageManager();
        ChatMessage message = messageManager.findMessageByPacketId(packetId);
        if (message == null) return;
        if (message.getMessageType() == MessageQueries.MessageType.inviteShareMusic
                || message.getMusicType() == 7) {
            message.stopCountDown();
            message.setStatus(3);
            message.setContent(context.getResources().getString(R.string.invite_share_music_not_send));
            message.setFilePath(context.getResources().getString(R.string.invite_share_music_not_send));
            message.setMusicState(2);
            MessageManager.notifyMessagesChanged(message.getThreadId());
            messageManager.updateMessage(message);
        }
    }

    /**
     * Removes the first room posted by the given number, skipping rooms of type 10. acceptRoom
     * sets that type on a room the user accepted.
     */
    private void removeRoomById(String id) {
        if (strangerRooms.isEmpty()) {
            return;
        }
        for (StrangerMusicRoom room : strangerRooms) {
            // Rooms of type 10 are never removed here. reinviteRoom sets that type on the
            // room the user accepted.
            if (room.getType() == 10) {
                continue;
            }
            if (room.getPosterJid() != null && room.getPosterJid().equals(id)) {
                // Removing during a for-each on an ArrayList would throw on the next step, so the
                // loop ends right after the removal.
                strangerRooms.remove(room);
                break;
            }
        }
    }

    /**
     * Clears every session field and then resets the player. The connection manager must be set.
     */
    public void resetSession() {
        AppLogger.warn(StrangerMusicManager.TAG, "reset session");
        resetListenTogether();
        // The connection manager must be non-null. resetListenTogether alone leaves the player
        // running.
        this.app.getConnectionManager().resetPlayer();
    }

    /**
     * True once loadList has built the cache, even if it holds no songs.
     */
    public boolean isListLoaded() {
        return this.mediaCache != null;
    }

    /**
     * Synchronized, so two threads arriving together build the cache once. The map is created even
     * when the DAO returns null, so a failed read is not retried until releaseDb clears it.
     */
    public synchronized void loadList() {
        if (this.mediaCache == null) {
            ArrayList<MediaModel> mediaList = this.mediaDao.getAll();
            this.mediaCache = new ConcurrentHashMap<>();
            if (mediaList != null) {
                for (MediaModel item : mediaList) {
                    this.mediaCache.put(item.getId(), item);
                }
            }
        }
    }

    /**
     * Cancels any running ping alarm first, so only one runs, then restarts the miss count at 0.
     * The alarm is set only when the receiver exists.
     */
    public void startPing() {
        this.stopPing();
        this.pingFailCount = 0;
        if (this.app.getAlarmReceiver() != null) {
            this.app.getAlarmReceiver().setAlarm(this.app, 11112);
        }
    }

    /**
     * Each alarm sends a ping and counts it. Counts 0 through 4 send pings, so after five pings
     * with no resetPingFailCount the sixth alarm sees 5 and gives up through onRoomUnavailable.
     */
    public void onReceivePingAlarm() {
        AppLogger.warn(StrangerMusicManager.TAG, "onReceivePingAlarm: count fail: > " + this.pingFailCount);
        if (this.pingFailCount > 4) {
            this.onRoomUnavailable();
        } else {
            // The ping goes to ownerMsisdn for roomId. Both are read at alarm time, so they must
            // still be set.
            this.app.getNetworkManager().sendMusicStatus(this.ownerMsisdn, this.roomId, null, ChatMessagePacket.SubType.music_ping);
            ++this.pingFailCount;
        }
    }

    public void stopPing() {
        AppLogger.info(StrangerMusicManager.TAG, "stopPing");
        this.app.getAlarmReceiver().cancelAlarm(this.app, 11112);
    }

    /**
     * Cancels the pong alarm and restarts its count, mirroring startPing.
     */
    public void startPong() {
        this.stopPong();
        this.pongFailCount = 0;
        if (this.app.getAlarmReceiver() != null) {
            this.app.getAlarmReceiver().setAlarm(this.app, 11113);
        }
    }

    /**
     * The count rises before the check. Five alarms with no available pong reach 5 and end the
     * room.
     */
    public void onReceivePongAlarm() {
        ++this.pongFailCount;
        AppLogger.warn(StrangerMusicManager.TAG, "onReceivePongAlarm: count fail: > " + this.pongFailCount);
        if (this.pongFailCount > 4) {
            this.onRoomUnavailable();
        }
    }

    public void stopPong() {
        AppLogger.info(StrangerMusicManager.TAG, "stopPong");
        this.app.getAlarmReceiver().cancelAlarm(this.app, 11113);
    }

    /**
     * Cancels both alarms. The counts are kept, and startPing or startPong resets them.
     */
    public void stopPingPong() {
        AppLogger.info(StrangerMusicManager.TAG, "stopPingPong");
        this.app.getAlarmReceiver().cancelAlarm(this.app, 11112);
        this.app.getAlarmReceiver().cancelAlarm(this.app, 11113);
    }

    /**
     * Cancelling keeps onFinish from running, so the pending action is neither timed out nor
     * removed.
     */
    public void cancelResponseTimer() {
        if (this.responseTimer != null) {
            this.responseTimer.cancel();
            this.responseTimer = null;
        }
    }

    /**
     * Restores the last sent invite after a restart, using the thread id saved in preferences. An
     * invite still pending (music status 4) expires once 119 seconds have passed. Otherwise its
     * countdown resumes for the time left, and the room fields are filled from it when the user is
     * in no other room.
     */
    public void refreshStatus() {
        if (this.prefs == null) {
            this.prefs = this.app.getSharedPreferences("com.jalrolix.reeng.app", 0);
        }
        int lastThreadId = this.prefs.getInt("pref_send_music_last_thread_id", -1);
        if (lastThreadId != -1) {
            MessageManager messageManager = this.app.getMessageManager();
            ChatThread chatThread = messageManager.findThreadById(lastThreadId);
            if (chatThread != null) {
                ChatMessage chatMessage = messageManager.findLastInviteShareMessage(chatThread);
                if (chatMessage != null && chatMessage.getMusicStatus() == 4) {
                    long currentTime = TimeHelper.getCurrentTime();
                    long timeSend = currentTime - chatMessage.getTime();
                    // the invite expires 119 seconds after it was created
                    if (timeSend > 119000L) {
                        messageManager.handleInviteTimeout(chatMessage);
                        chatMessage.stopCountDown();
                        if (!TextUtils.isEmpty(this.roomId)) {
                            resetListenTogether();
                        }
                    } else {
                        // Example: an invite sent 30000 ms ago gets a countdown of 119000 - 30000
                        // = 89000 ms.
                        int duration = 119000 - (int) timeSend;
                        chatMessage.setCountDownTime(duration);
                        chatMessage.startCountDown();
                        // Only taken over when no other session holds the user, so an active room
                        // is not overwritten. isPlaying stays false: the invite still waits.
                        if (!this.isInRoom()) {
                            this.roomId = chatMessage.getMusicSessionId();
                            this.ownerMsisdn = chatMessage.getSender();
                            this.currentMediaId = chatMessage.getSongId();
                            this.isPlaying = false;
                            this.musicClosed = false;
                        }
                    }
                    messageManager.updateMessage(chatMessage);
                }
            }
        }
    }

    /**
     * Local time plus the offset saved by saveReceiveTimeOffset. Example: offset 1500 gives local
     * time + 1500 ms. Before any offset is saved the default adds 1 ms.
     */
    public long getServerTime() {
        if (this.prefs == null) {
            this.prefs = this.app.getSharedPreferences("com.jalrolix.reeng.app", 0);
        }
        long difTime = this.prefs.getLong("pref_receive_music_difference_time", 1L);
        return TimeHelper.getCurrentTime() + difTime;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up here.
     */
    public ArrayList<StrangerMusicRoom> getStrangerRooms() {
        return this.strangerRooms;
    }

    public ArrayList<StrangerMusicRoom> getLoadMoreRooms() {
        return this.loadMoreRooms;
    }

    public ArrayList<StrangerStickyTitle> getStickyBanners() {
        return this.stickyBanners;
    }

    public ArrayList<StrangerStickyTitle> getLoadMoreBanners() {
        return this.loadMoreBanners;
    }

    /**
     * Any value of 0 or below, including the initial -1, triggers a preference read with a default
     * of 180. After that the field is used. setFilterOption updates both.
     */
    public int getStrangerFilterOption() {
        if (this.strangerFilterOption <= 0) {
            this.strangerFilterOption = this.prefs.getInt("stranger_option_filter", 180);
        }
        return this.strangerFilterOption;
    }

    /**
     * While the call manager reports an active call and a tab is chosen, the tab's id wins.
     * Otherwise the server-given group is used. This value is signed into every list, post and
     * accept request.
     */
    public int getCurrentGroupFilter() {
        if (app.getCallManager().isCallActive() && selectedRoomId != -1) {
            return selectedRoomId;
        }
        return groupFilter;
    }

    public String getCurrentRoomId() {
        return this.currentRoomId;
    }

    public boolean isPlaylistPlaying() {
        return this.playlistPlaying;
    }

    public String getRoomTitle() {
        return this.roomTitle;
    }

    /**
     * Leaves a joined stranger room with a leave packet, or cancels the user's own waiting post on
     * the server and ignores the outcome. In any other state it does nothing.
     */
    public void quitCurrentRoom() {
        if (this.isStrangerRoom()) {
            this.leaveRoom(true);
        } else if (this.isWaitingAccept()) {
            this.cancelStrangerMusic(this.getRoomId(), new CancelCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(int error) {
                }
            });
        }
    }

    public String getSongId() {
        return this.songId;
    }

    public long getCurrentMediaId() {
        return this.currentMediaId;
    }

    /**
     * Maps request error codes to text: -2 no network, 401 unauthorized, 100 not found, 101 no
     * permission, 0 cancelled, 206 timed out. Anything else gets the generic text.
     */
    public String getErrorMessage(int error, String ownerMsisdn) {
        int messId;
        Resources res = this.context.getResources();
        switch (error) {
            case -2:
                messId = R.string.error_internet_disconnect;
                break;
            case 401:
                messId = R.string.e401_unauthorized;
                break;
            case 100:
                messId = R.string.e100_error_stranger_music_not_found;
                break;
            case 101:
                messId = R.string.e101_error_stranger_music_no_permission;
                break;
            case 0:
                messId = R.string.e0_error_stranger_music_cancel;
                break;
            // 205 needs a name to format. With none, the generic text is shown.
            case 205:
                if (ownerMsisdn == null) {
                    messId = R.string.e601_error_but_undefined;
                } else {
                    return String.format(res.getString(R.string.e205_error_stranger_music_accepted),
                            ownerMsisdn);
                }
                break;
            case 206:
                messId = R.string.e206_error_stranger_music_time_out;
                break;
            default:
                messId = R.string.e601_error_but_undefined;
                break;
        }
        return res.getString(messId);
    }

    /**
     * commit() writes at once, so refreshStatus on the next start sees the value. -1 clears the
     * saved invite thread.
     */
    public void saveLastThreadId(int id) {
        if (this.prefs == null) {
            this.prefs = this.app.getSharedPreferences("com.jalrolix.reeng.app", 0);
        }
        this.prefs.edit().putInt("pref_send_music_last_thread_id", id).commit();
    }

    /**
     * Setting a value above zero makes isWaitingAccept true. -1 ends waiting.
     */
    public void setWaitingSince(long waitingSince) {
        this.waitingSince = waitingSince;
    }

    /**
     * Fetches a song's details. A new call cancels earlier song requests by tag, so only the
     * latest completes. The song is saved to the cache and database before listeners are told, so
     * they can read it with findMedia. requestType is only passed on to them.
     */
    public void loadMediaInfo(long idMusic, final int requestType) {
        final SongService songService = new SongService(this.context);
        VolleyRequestManager.getInstance(this.context).cancelPendingRequests(SongService.TAG_GET_SONG);
        AppLogger.warn(StrangerMusicManager.TAG, "request get infor mediaModel ");
        songService.getSong(idMusic,
                new Response.Listener<RestModel>() {
                    @Override
                    public void onResponse(RestModel response) {
                        if (response.getData() != null) {
                            AppLogger.warn(StrangerMusicManager.TAG, "response get mediaModel: ");
                            StrangerMusicManager.this.saveMedia(response.getData());
                            MessageManager.notifyUpdateMediaDetail(response.getData(), requestType);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });
    }

    /**
     * Sends one around request for page 0 with no cursor so the server records the location. The
     * reply is only decrypted and logged, and the lists stay as they are.
     */
    public void logLocation(Location location) {
        this.userInfo = this.app.getAccountManager().getCurrentUser();
        if (NetworkHelper.isNetworkAvailable(this.context) && this.userInfo != null && this.userInfo.isActive()) {
            String idLastIndex = "-1";
            String url = buildStrangerAroundUrl(getStrangerFilterOption(), idLastIndex, 0, location);
            StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String decryptResponse = ServiceUrls.parseResponseData(response, userInfo.getToken());
                            String result = decryptResponse;
                            AppLogger.warn(StrangerMusicManager.TAG, "decryptResponse: " + result);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            VolleyRequestManager.getInstance(this.context).
                    addToRequestQueue(stringRequest, "TAG_LOG_LOCATION", false);
        }
    }

    /**
     * Decides whether the user may leave the current session for the clicked stranger or room.
     * Clicking oneself shows a toast. Outside any room it goes straight to onPositive. Inside one
     * it may refuse, ask with a dialog, or reset the session first.
     */
    public void onStrangerRoomClick(final BaseSlidingFragmentActivity activity,
                                    final int type, final String number, final String name, final InviteCallback callback) {
        if (this.app.getAccountManager().getMyNumber().equals(number)) {
            activity.showToast(R.string.invite_not_send_me);
        } else {
            if (this.isInRoom()) {
                // In a group room this skips straight to resetSession below. Only stranger and
                // invite states are checked here.
                if (!this.hasCurrentRoom()) {
                    if (this.hasInvitedRoom()) {
                        // Type 1 for the friend already invited means the user is in that session,
                        // so onNegative. Any other target falls through to resetSession.
                        if (type == 1 && this.invitedMsisdn.equals(number)) {
                            callback.onNegative();
                            return;
                        }
                    } else {
                        String owner = this.getOwnerMsisdn();
                        // Clicking the owner of the current stranger room: while still waiting
                        // (not playing) a toast says so, and once playing onNegative.
                        if (!TextUtils.isEmpty(owner) && owner.equals(number)) {
                            if (!this.isPlaying()) {
                                activity.showToastWithDuration(String.format(this.resources.getString(R.string.already_waiting_accept_music), this.app.getMessageManager().getStrangerDisplayName(owner)), 1);
                            } else {
                                callback.onNegative();
                            }
                            return;
                        }
                        // In another stranger room or waiting on the user's own post: a confirm
                        // dialog whose text depends on the type (3, 5 or other) and on whether an
                        // owner is known.
                        if (!TextUtils.isEmpty(owner) || this.isWaitingAccept()) {
                            String content;
                            if (!TextUtils.isEmpty(owner)) {
                                String ownerName = this.app.getMessageManager().getStrangerDisplayName(owner);
                                if (type == 3) {
                                    content = String.format(this.resources.getString(R.string.confirm_music_solo_in_room_playlist), ownerName, name);
                                } else if (type == 5) {
                                    content = String.format(this.resources.getString(R.string.stranger_music_warning_create_when_already_join), ownerName);
                                } else {
                                    content = String.format(this.resources.getString(R.string.warning_accept_when_already_join), ownerName, name);
                                }
                            } else {
                                if (type == 3) {
                                    content = String.format(this.resources.getString(R.string.confirm_music_stranger_in_room_playlist), name);
                                } else {
                                    content = String.format(this.resources.getString(R.string.confirm_music_stranger_in_room), name);
                                }
                            }
                            DialogHelper.getInstance(activity).showConfirmDialog(activity.getSupportFragmentManager(), "", content, this.resources.getString(R.string.ok), this.resources.getString(R.string.cancel), new ClickHandler.ClickCallback() {
                                @Override
                                public void onItemClick2(View view, Object item, int position) {
                                    // Confirming while waiting cancels the post on the server
                                    // first. onPositive runs only after the cancel succeeds, and a
                                    // failed cancel shows the error and keeps the post.
                                    if (StrangerMusicManager.this.isWaitingAccept()) {
                                        activity.showProgressDialog(null, StrangerMusicManager.this.resources.getString(R.string.waiting));
                                        StrangerMusicManager.this.cancelStrangerMusic(StrangerMusicManager.this.getRoomId(), new CancelCallback() {
                                            @Override
                                            public void onSuccess() {
                                                activity.dismissProgressDialog();
                                                StrangerMusicManager.this.resetListenTogether();
                                                callback.onPositive();
                                            }

                                            @Override
                                            public void onError(int error) {
                                                activity.dismissProgressDialog();
                                                activity.showToastWithDuration(StrangerMusicManager.this.getErrorMessage(error, null),
                                                        1);
                                            }
                                        });
                                    } else {
                                        // Confirming in a joined room leaves it with a leave
                                        // packet before going on.
                                        StrangerMusicManager.this.leaveRoom(true);
                                        callback.onPositive();
                                    }
                                }
                            }, -1, 1);
                            return;
                        }
                    }
                }
                // Any other room state (group room, a different invite, or a roomId with no owner
                // that is not waiting) is dropped with no dialog.
                this.resetSession();
            }
            callback.onPositive();
        }
    }

    /**
     * Stores and sends the accept notice in the stranger thread. The content holds the raw poster
     * name, and the file path holds it formatted by ClipboardHelper. The packet goes out only when
     * insertNewMessage reports the message added.
     */
    public void sendStrangerAcceptMessage(
            MessageManager messageManager, ChatThread thread, StrangerMusicRoom room) {
        Resources res = context.getResources();
        String me = app.getAccountManager().getMyNumber();
        StatusMessage message = new StatusMessage(thread, me, room.getPosterJid());
        message.setPacketId(CryptoHelper.getInstance()
                .createMessageId(thread.getThreadType(), ChatMessagePacket.SubType.music_stranger_accept));
        message.setMessageType(MessageQueries.MessageType.inviteShareMusic);
        message.setDirection(MessageQueries.MessageDirection.send);
        message.setMusicState(7);
        message.setSongId(room.getSongModel().getId());
        message.setMusicSessionId(room.getSessionId());
        message.setCountDownTime(0);
        // The countdown is stopped and ends at 1 after the later setCountDownTime call.
        message.stopCountDown();
        message.setStatus(1);
        String contentAccepted = String.format(
                res.getString(R.string.stranger_music_acceptor_accepted), room.getPosterName());
        String contentAlt = String.format(
                res.getString(R.string.stranger_music_acceptor_accepted),
                ClipboardHelper.getNameForDisplay(room.getPosterName()));
        message.setContent(contentAccepted);
        message.setFilePath(contentAlt);
        message.setCountDownTime(1);
        boolean added = messageManager.insertNewMessage(thread, 0, message);
        if (added) {
            MessageManager.notifyMessagesChanged(message.getThreadId());
            app.getNetworkManager().sendMediaMessage(message, room, thread,
                    ChatMessagePacket.SubType.music_stranger_accept);
        }
    }

    /**
     * A listener added twice is kept once. The copy-on-write list lets a listener remove itself
     * during a notify loop, since iteration runs over a snapshot.
     */
    public void addActionListener(ActionListener listener) {
        if (!this.actionListeners.contains(listener)) {
            this.actionListeners.add(listener);
        }
    }

    public void addSessionListener(SessionListener listener) {
        if (!this.sessionListeners.contains(listener)) {
            this.sessionListeners.add(listener);
        }
    }

    /**
     * Deletes the user's stranger history on the server. Unlike the other requests here, the reply
     * is parsed as sent, with no decryption. Missing network, country code or user gives
     * onError(-1) at once.
     */
    public void deleteStrangerHistory(final CancelCallback callback) {
        this.userInfo = this.app.getAccountManager().getCurrentUser();
        if (NetworkHelper.isNetworkAvailable(this.context) && this.app.getAccountManager().hasCountryCode() && this.userInfo != null) {
            String url = DomainManager.getInstance(context).getFileApiUrl(AppConstants.ServiceCommand.DELETE_STRANGER_HISTORY);
            StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AppLogger.warn(StrangerMusicManager.TAG, "response: " + response);
                            int errorCode = -1;
                            try {
                                JSONObject js = new JSONObject(response);
                                if (js.has("code")) {
                                    errorCode = js.getInt("code");
                                }
                                if (errorCode == 200) {
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onError(errorCode);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (callback != null) {
                                    callback.onError(errorCode);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    long currentTimeStamp = TimeHelper.getCurrentTime();
                    int filterGroupId = -1;
                    // While a room update is pending, the group is sent as -1, and the same value
                    // is signed.
                    if (!isPendingRoomUpdate()) {
                        filterGroupId = getCurrentGroupFilter();
                    }
                    String posterMsisdn = userInfo.getJidNumber();
                    String countryCode = userInfo.getRegionCode();
                    String token = userInfo.getToken();
                    String security = ServiceUrls.sendTokenAndMd5(app, posterMsisdn + countryCode + filterGroupId + token + currentTimeStamp, userInfo.getToken());
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("posterMsisdn", userInfo.getJidNumber());
                    params.put("countryCode", userInfo.getRegionCode());
                    params.put("groupId", String.valueOf(filterGroupId));
                    params.put("timestamp", String.valueOf(currentTimeStamp));
                    params.put("security", security);
                    AppLogger.warn(StrangerMusicManager.TAG, "params: " + params.toString());
                    return params;
                }
            };
            VolleyRequestManager.getInstance(this.context).
                    addToRequestQueue(stringRequest, TAG, false);
        } else {
            if (callback != null) {
                callback.onError(-1);
            }
        }
    }

    public void setRoomListener(RoomListener l) {
        listener = l;
    }

    /**
     * Asks the room owner to switch songs. The packet is stored as pending and its 30-second timer
     * starts before it is sent, so a fast response can still find it. A null media sends a change
     * with no song fields.
     */
    public void sendMusicChangeAction(MediaModel media) {
        MusicPacket changeAction = new MusicPacket();
        changeAction.setNoAck(true);
        changeAction.setChatType(ChatMessagePacket.ChatType.chat);
        changeAction.setSubType(ChatMessagePacket.SubType.music_action);
        changeAction.setPacketID(CryptoHelper.getInstance().generatePacketId(changeAction.getChatType().toString(), changeAction.getSubType().toString()));
        changeAction.setTo(this.ownerMsisdn + "@reeng/reeng");
        changeAction.setRoomId(this.roomId);
        changeAction.setAction(MusicPacket.Action.change);
        if (media != null) {
            changeAction.setMediaId(media.getId());
            changeAction.setMediaName(media.getName());
            changeAction.setSinger(media.getSinger());
            changeAction.setUrl(media.getUrl());
            changeAction.setMediaUrl(media.getMedia_url());
            changeAction.setImage(media.getImage());
            changeAction.setCrbtCode(media.getCrbtCode());
            changeAction.setCrbtPrice(media.getCrbtPrice());
        }
        this.addPendingAction(changeAction);
        this.startResponseTimer(MusicPacket.Action.change, changeAction.getPacketID(), 30000);
        this.app.getNetworkManager().sendXmppPacket(changeAction);
    }

    /**
     * Posts the given song as the user's stranger room. On code 200 a local room is built from the
     * reply, put at the top of the list, and applyRoom starts the wait for an acceptor. Errors use
     * -2 for no network or account and -1 for transport or missing code.
     */
    public void postStrangerMusic(final MediaModel media, final RoomLoadCallback c) {
        this.userInfo = this.app.getAccountManager().getCurrentUser();
        if (!NetworkHelper.isNetworkAvailable(this.context) || this.userInfo == null || !this.userInfo.isActive()) {
            c.onError(-2);
        } else {
            String url = DomainManager.getInstance(this.context).getFileApiUrl(AppConstants.ServiceCommand.POST_STRANGER_MUSIC);
            StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String decryptResponse = ServiceUrls.parseResponseData(response, userInfo.getToken());
                            String result = decryptResponse;
                            AppLogger.warn(StrangerMusicManager.TAG, "decryptResponse: " + result);
                            int errorCode = -1;
                            try {
                                JSONObject js = new JSONObject(result);
                                if (js.has("code")) {
                                    errorCode = js.getInt("code");
                                }
                                if (errorCode == 200) {
                                    StrangerMusicRoom selectedRoom = new StrangerMusicRoom();
                                    selectedRoom.setPosterJid(userInfo.getJidNumber());
                                    selectedRoom.setPosterName(userInfo.getName());
                                    selectedRoom.setPosterAvatar(userInfo.getLastChangeAvatar());
                                    selectedRoom.setState(0);
                                    // Type 5 with state 0 marks the user's own open post. The
                                    // server reply does not set these.
                                    selectedRoom.setType(5);
                                    if (js.has("sessionId")) {
                                        selectedRoom.setSessionId(js.getString("sessionId"));
                                    }
                                    if (js.has("groupId")) {
                                        int strangerGroupId = js.getInt("groupId");
                                        // Saved for cancelStrangerMusic, which must send the group
                                        // the post was made in.
                                        groupId = strangerGroupId;
                                    }

                                    if (js.has("roomId")) {
                                        long strangerRoomId = js.getLong("roomId");
                                        selectedRoom.setRoomId(strangerRoomId);
                                    }
                                    selectedRoom.setSongModel(media);
                                    addStrangerRoomToTop(selectedRoom);
                                    // Sets roomId and waitingSince, so quitCurrentRoom and
                                    // onStrangerRoomClick treat the user as waiting.
                                    applyRoom(selectedRoom);
                                    c.onSuccess(strangerRooms);
                                } else {
                                    c.onError(errorCode);
                                }
                            } catch (Exception ex) {
                                AppLogger.error(StrangerMusicManager.TAG, "JSONException:", ex);
                                c.onError(errorCode);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    c.onError(-1);
                }
            }) {
                // Volley calls this when it builds the body. The values are read then, so a filter
                // change between queueing and sending shows up in the request.
                @Override
                protected Map<String, String> getParams() {
                    long currentTimeStamp = TimeHelper.getCurrentTime();
                    String posterInfo = buildPosterInfo(userInfo);
                    String songInfo = mediaToJson(media);
                    int filterGroupId = getCurrentGroupFilter();
                    String posterMsisdn = userInfo.getJidNumber();
                    String countryCode = userInfo.getRegionCode();
                    String token = userInfo.getToken();
                    String security = ServiceUrls.sendTokenAndMd5(app,
                            posterMsisdn + posterInfo + songInfo + countryCode + filterGroupId + token + currentTimeStamp, userInfo.getToken());
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("posterInfo", posterInfo);
                    params.put("songInfo", songInfo);
                    params.put("countryCode", userInfo.getRegionCode());
                    params.put("groupId", String.valueOf(filterGroupId));
                    params.put("timestamp", String.valueOf(currentTimeStamp));
                    params.put("security", security);
                    return params;
                }
            };
            VolleyRequestManager.getInstance(this.context).
                    addToRequestQueue(stringRequest, TAG, false);
        }
    }

    /**
     * Marks the given tab selected and clears the first two. firstRoom and secondRoom must be
     * non-null. If a room update was pending, it empties the list, tells listeners, and refreshes
     * the location to load the new group's rooms.
     */
    public void selectGroupLabel(ServiceLabel label) {
        this.selectedRoomId = label.getId();
        this.firstRoom.setSelected(false);
        this.secondRoom.setSelected(false);
        label.setSelected(true);
        if (this.pendingRoomUpdate) {
            this.pendingRoomUpdate = false;
            this.strangerRooms = new ArrayList<>();
            this.notifyRoomsUpdated();
            LocationHelper.getInstance(this.app).refreshLocation();
        }
    }

    /**
     * An expired room message stops both alarms and clears the room id and song. The owner stays
     * recorded.
     */
    public void onRoomMessageExpired(ChatMessage message) {
        this.stopPingPong();
        this.clearRoom();
    }

    /**
     * Caches the room's song only when it has a real id and a media url, so a song with no url is
     * not stored.
     */
    public void saveRoomSong(StrangerMusicRoom room) {
        MediaModel song = room.getSongModel();
        long id = song.getId();
        String mediaUrl = song.getMedia_url();
        if (id != -1L && !TextUtils.isEmpty(mediaUrl)) {
            saveMedia(song);
        }
    }

    /**
     * Accepts a stranger's posted song on the server. On code 200 the room gets the session id and
     * the user as acceptor, its song is cached, and processAcceptedRoom opens the thread and
     * joins.
     */
    public void acceptRoom(final StrangerMusicRoom room, final StrangerRoomCallback callback) {
        this.pendingAcceptRoom = room;
        this.userInfo = this.app.getAccountManager().getCurrentUser();
        if (!NetworkHelper.isNetworkAvailable(this.context) || this.userInfo == null || !this.userInfo.isActive()) {
            callback.onError(-2, this.pendingAcceptRoom.getPosterName());
        } else {
            String url = DomainManager.getInstance(this.context).getFileApiUrl(AppConstants.ServiceCommand.ACCEPT_STRANGER_MUSIC);
            StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String decryptResponse = ServiceUrls.parseResponseData(response, userInfo.getToken());
                            String result = decryptResponse;
                            AppLogger.warn(StrangerMusicManager.TAG, "decryptResponse: " + result);
                            int errorCode = -1;
                            try {
                                JSONObject js = new JSONObject(result);
                                if (js.has("code")) {
                                    errorCode = js.getInt("code");
                                }
                                if (errorCode == 200) {
                                    if (js.has("sessionId")) {
                                        pendingAcceptRoom.setSessionId(js.getString("sessionId"));
                                    }
                                    // Type 10 keeps this room in strangerRooms when removeRoomById
                                    // runs.
                                    pendingAcceptRoom.setType(10);
                                    pendingAcceptRoom.setAcceptorJid(userInfo.getJidNumber());
                                    pendingAcceptRoom.setAcceptorName(userInfo.getName());
                                    pendingAcceptRoom.setAcceptorAvatar(userInfo.getLastChangeAvatar());
                                    // The song is cached before joining, so playCurrentMedia finds
                                    // its full details and does not fall back to a model holding
                                    // only the id.
                                    saveRoomSong(pendingAcceptRoom);
                                    ChatThread thread = processAcceptedRoom(pendingAcceptRoom);
                                    callback.onSuccess(thread);
                                } else {
                                    callback.onError(errorCode, pendingAcceptRoom.getPosterName());
                                }
                            } catch (Exception ex) {
                                AppLogger.error(StrangerMusicManager.TAG, "JSONException:", ex);
                                callback.onError(errorCode, pendingAcceptRoom.getPosterName());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    callback.onError(-1, pendingAcceptRoom.getPosterName());
                }
            }) {
                // The acceptor's profile is sent as acceptorInfo and signed together with the
                // room's session id.
                @Override
                protected Map<String, String> getParams() {
                    long currentTimeStamp = TimeHelper.getCurrentTime();
                    String posterInfo = buildPosterInfo(userInfo);
                    int filterGroupId = getCurrentGroupFilter();
                    String posterMsisdn = userInfo.getJidNumber();
                    String sessionId = pendingAcceptRoom.getSessionId();
                    String countryCode = userInfo.getRegionCode();
                    String token = userInfo.getToken();
                    String security = ServiceUrls.sendTokenAndMd5(app,
                            posterMsisdn + posterInfo + sessionId + countryCode + filterGroupId + token + currentTimeStamp, userInfo.getToken());
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("acceptorInfo", posterInfo);
                    params.put("sessionId", pendingAcceptRoom.getSessionId());
                    params.put("countryCode", userInfo.getRegionCode());
                    params.put("groupId", String.valueOf(filterGroupId));
                    params.put("timestamp", String.valueOf(currentTimeStamp));
                    params.put("security", security);
                    return params;
                }
            };
            VolleyRequestManager.getInstance(this.context).
                    addToRequestQueue(stringRequest, TAG, false);
        }
    }

    /**
     * Invites the poster of a room again with no server call. It uses the userInfo field from an
     * earlier request, so some request must have set it before. Type 15 marks the room, and the
     * thread gets the reinvite message.
     */
    public void reinviteRoom(StrangerMusicRoom room, AcceptCallback callback) {
        saveRoomSong(room);
        room.setType(15);
        room.setAcceptorJid(userInfo.getJidNumber());
        room.setAcceptorName(userInfo.getName());
        room.setAcceptorAvatar(userInfo.getLastChangeAvatar());
        room.setAcceptorBirthday(this.userInfo.getBirthdayString());
        room.setAcceptorGender(userInfo.getGender());
        //Tao cuoc trò chuyện
        this.threadHelper = this.app.getVoiceManager();
        ChatThread thread = this.threadHelper.findOrCreateStrangerThread(room);
        sendStrangerReinvite(app.getMessageManager(), thread, room);
        this.waitingSince = -1;
        callback.onSuccess(thread);
    }

    /**
     * Cancels the user's own pending invite in a one-to-one thread (type 0). Only an invite still
     * at music status 4 is marked cancelled (status 2). The saved thread is cleared, a leave is
     * sent, and all session fields are reset.
     */
    public void cancelInviteMessage(ChatThread chatThread) {
        if (chatThread.getThreadType() != 0) {
            return;
        }
        MessageManager messageManager = app.getMessageManager();
        Resources res = context.getResources();
        ChatMessage cancelMsg = app.getMessageManager().findLastInviteShareMessage(chatThread);
        if (cancelMsg != null
                && cancelMsg.getMusicStatus() == 4) {
            saveLastThreadId(-1);
            cancelMsg.setCountDownTime(0);
            cancelMsg.stopCountDown();
            cancelMsg.setStatus(2);
            cancelMsg.setContent(
                    String.format(res.getString(R.string.invite_share_music_canceled),
                            res.getString(R.string.you)));
            cancelMsg.setFilePath(
                    String.format(res.getString(R.string.invite_share_music_canceled),
                            ClipboardHelper.getNameForDisplay(
                                    res.getString(R.string.you))));
            MessageManager.notifyMessagesChanged(cancelMsg.getThreadId());
            messageManager.updateMessage(cancelMsg);
            // Sent before resetListenTogether so ownerMsisdn and roomId are still set.
            app.getNetworkManager().sendMusicLeave(ownerMsisdn, roomId, chatThread);
            resetListenTogether();
        }
    }

    /**
     * Offers the song of a group room message. It skips a song missing from the cache, a message
     * with no session, blocked music, or the session already pending. It asks first when a
     * stranger room or waiting post would be dropped, and otherwise plays at once.
     */
    public void confirmPlayRoomMusic(final ChatThread thread, final ChatMessage message) {
        final MediaModel song = findMedia(message.getSongId());
        String sessionId = message.getRoomSessionId();
        if (song == null || TextUtils.isEmpty(sessionId)) {
            return;
        }
        if (PreferenceManager.getInstance(this.app).isMusicBlocked()) {
            return;
        }
        if (this.pendingSessionId != null && this.pendingSessionId.equals(sessionId)) {
            AppLogger.warn(StrangerMusicManager.TAG, "playRoomMusic: cung sessionId");
        } else {
            Resources resources = this.app.getResources();
            String confirmString;
            if (this.isStrangerRoom()) {
                String ownerName = this.app.getMessageManager().getStrangerDisplayName(this.ownerMsisdn);
                confirmString = String.format(resources.getString(R.string.confirm_music_solo_in_room), ownerName, thread.getThreadName());
            } else {
                // Nothing to lose, so the song plays with no dialog.
                if (!this.isWaitingAccept()) {
                    playRoomMusicNow(thread, message);
                    return;
                }
                confirmString = String.format(resources.getString(R.string.confirm_music_stranger_in_room), thread.getThreadName());
            }
            this.showConfirmSendDialog(thread, message, confirmString);
        }
    }

    public void setRoomId(String id) {
        this.roomId = id;
    }

    /**
     * Cancels the user's stranger post on the server and drops it from the shown list. Code 100
     * counts as success together with 200, so a post the server no longer has is still removed
     * here.
     */
    public void cancelStrangerMusic(final String sessionId, final CancelCallback callback) {
        this.userInfo = this.app.getAccountManager().getCurrentUser();
        if (NetworkHelper.isNetworkAvailable(this.context) && this.userInfo != null && this.userInfo.isActive()) {
            String url = DomainManager.getInstance(this.context).getFileApiUrl(AppConstants.ServiceCommand.CANCEL_STRANGER_MUSIC);
            StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String decryptResponse = ServiceUrls.parseResponseData(response, userInfo.getToken());
                            AppLogger.warn(StrangerMusicManager.TAG, "decryptResponse: " + decryptResponse);
                            int errorCode = -1;
                            try {
                                JSONObject js = new JSONObject(decryptResponse);
                                if (js.has("code")) {
                                    errorCode = js.getInt("code");
                                }
                                if (errorCode != 200 && errorCode != 100) {
                                    if (callback != null) {
                                        callback.onError(errorCode);
                                    }
                                } else {
                                    StrangerMusicManager.this.removeRoomById(userInfo.getJidNumber());
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (callback != null) {
                                    callback.onError(errorCode);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    if (callback != null) {
                        callback.onError(-1);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    long currentTimeStamp = TimeHelper.getCurrentTime();
                    String posterMsisdn = userInfo.getJidNumber();
                    String countryCode = userInfo.getRegionCode();
                    // Uses the group saved by postStrangerMusic, not the current filter, in both
                    // the hash and the param.
                    int filterGroupId = groupId;
                    String token = userInfo.getToken();
                    String security = ServiceUrls.sendTokenAndMd5(app,
                            posterMsisdn + sessionId + countryCode + filterGroupId + token + currentTimeStamp, userInfo.getToken());
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("poster", userInfo.getJidNumber());
                    params.put("sessionId", sessionId);
                    params.put("countryCode", userInfo.getRegionCode());
                    params.put("groupId", String.valueOf(groupId));
                    params.put("timestamp", String.valueOf(currentTimeStamp));
                    params.put("security", security);
                    return params;
                }
            };
            VolleyRequestManager.getInstance(this.context).
                    addToRequestQueue(stringRequest, TAG, false);
        } else {
            if (callback != null) {
                callback.onError(-1);
            }
        }
    }

    /**
     * Starts playing a friend's invite song. The song id is set before playCurrentMedia reads it.
     * The stranger room fields are cleared, but invitedMsisdn stays, so hasInvitedRoom and
     * isInRoom are true.
     */
    public void joinInvitedRoom(String invitedMsisdn, ChatMessage message) {
        this.app.getResources();
        this.musicClosed = false;
        this.setInvitedMsisdn(invitedMsisdn);
        this.setPlayOffset(message.getSongId());
        this.isPlaying = true;
        this.playCurrentMedia();
        this.waitingSince = -1;
        this.roomId = null;
        this.ownerMsisdn = null;
        this.currentRoomId = null;
        this.pendingSessionId = null;
        // Playback is prepared to start, not to pause.
        this.app.getConnectionManager().setPauseOnPrepare(false);
    }

    /**
     * Ends the stranger room only when the leave is for the room the user is in and an owner is
     * set. Other leaves are ignored.
     */
    public void onMusicLeaveReceived(String sessionId, ChatThread thread) {
        if (!TextUtils.isEmpty(this.roomId) && !TextUtils.isEmpty(this.ownerMsisdn) && this.roomId.equals(sessionId)) {
            this.stopPingPong();
            this.clearRoom();
        }
    }

    /**
     * Called when the owner answers a ping. Restarting the count gives the room five more
     * unanswered pings before onRoomUnavailable.
     */
    public void resetPingFailCount(String sessionId, String threadId) {
        this.pingFailCount = 0;
    }

    /**
     * Records a stranger room as joined but not yet playing, and clears invite, group and waiting
     * state. The owner's existing one-to-one thread, if any, gets its last share time set to now.
     */
    public void openRoom(String roomId, String ownerMsisdn, long currentMedia) {
        this.roomId = roomId;
        this.ownerMsisdn = ownerMsisdn;
        this.currentMediaId = currentMedia;
        this.waitingSince = -1;
        this.invitedMsisdn = null;
        this.currentRoomId = null;
        this.pendingSessionId = null;
        this.isPlaying = false;
        this.musicClosed = false;
        ChatThread thread = this.app.getMessageManager().findExistingSoloThread(ownerMsisdn);
        if (thread != null) {
            long elapsedRealtime = TimeHelper.getCurrentTime();
            thread.setLastTimeShareMusic(elapsedRealtime);
            app.getMessageManager().updateThread(thread);
        }
    }

    /**
     * Answers a ping. Only an available state restarts the pong miss count, so repeated
     * unavailable answers still let onReceivePongAlarm end the room.
     */
    public void sendPongAction(String sessionId, String threadId, MusicPacket.MusicState status) {
        this.app.getNetworkManager().sendMusicStatus(sessionId, threadId, status, ChatMessagePacket.SubType.music_pong);
        if (status == MusicPacket.MusicState.available) {
            this.pongFailCount = 0;
        }
    }

    /**
     * Gets the location first, then requests the nearby list. A failed location is reported as a
     * first-load error (-1) whatever isFirstLoad is. The location callback is cleared in both
     * cases so it fires once.
     */
    public void loadStrangerList(final String idLastGeo, final boolean isRefresh, final boolean isFirstLoad, final boolean isLoadMore) {
        VolleyRequestManager.getInstance(this.context).cancelPendingRequests("TAG_LOAD_STRANGER_LIST");
        LocationHelper.getInstance(this.app).requestLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLocationFailed() {
                AppLogger.warn(StrangerMusicManager.TAG, "loadListStrangerAround: onFail");
                StrangerMusicManager.this.notifyLoadError(-1);
                LocationHelper.getInstance(StrangerMusicManager.this.app).setLocationCallback(null);
            }

            @Override
            public void onLocationReceived(Location location) {
                AppLogger.warn(StrangerMusicManager.TAG, "loadListStrangerAround getCurrentLatLng: onResponse: " + location.getLatitude() + "," + location.getLongitude());
                LocationHelper.getInstance(StrangerMusicManager.this.app).setLocationCallback(null);
                StrangerMusicManager.this.requestStrangerList(location, idLastGeo, isFirstLoad, isLoadMore);
            }
        });
    }

    /**
     * Writes the songs to the history store that getMusicHistory reads. initServices must have
     * run.
     */
    public void saveMediaList(ArrayList<MediaModel> mediaModels) {
        this.mediaStore.insertList(mediaModels);
    }

    /**
     * Sets a room thread's member count from a presence. The room id is the part before "@", so
     * "abc@host/res" gives "abc". No thread means no change.
     */
    public void handleCountUsers(Presence presence) {
        String userName = presence.getFrom();
        userName = userName.split("@")[0].trim();
        int status = presence.getUserCount();
        ChatThread thread = this.app.getMessageManager().findRoomThreadByNumber(userName);
        if (thread != null) {
            thread.setNumberOfMembers(status);
            MessageManager.notifyThreadChanged(thread);
        }
    }

    /**
     * Only music_info presences carrying room JSON with "info" are used. The matching room in
     * loadMoreRooms and strangerRooms, matched by roomId, gets the new acceptor. Only a match in
     * strangerRooms notifies listeners, because only that list is shown.
     */
    public void handleMusicPresence(Presence presence, Presence.SubType type) {
        if (type != Presence.SubType.music_info) {
            return;
        }
        String json = presence.getRoomInfo();
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            StrangerMusicRoom room = new StrangerMusicRoom();
            JSONObject obj = new JSONObject(json);
            if (obj.has("info")) {
                room.parseFromRoomJson(obj.getJSONObject("info"));
                if (this.loadMoreRooms != null) {
                    for (StrangerMusicRoom item : this.loadMoreRooms) {
                        if (item.getRoomId() == room.getRoomId()) {
                            updateAcceptorInfo(item, room);
                            break;
                        }
                    }
                }
                if (this.strangerRooms != null) {
                    for (StrangerMusicRoom item : this.strangerRooms) {
                        if (item.getRoomId() == room.getRoomId()) {
                            updateAcceptorInfo(item, room);
                            notifyRoomsLoaded();
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            AppLogger.warnException(StrangerMusicManager.TAG, "JSONException", e);
        }
    }

    /**
     * Starts the single response timer for a sent action. A new timer cancels the old one, so an
     * earlier pending change keeps its entry but gets no timeout. When it ends, a change still
     * pending is taken and reported, and an invite is marked not sent.
     */
    public void startResponseTimer(final MusicPacket.Action type, final String packetId, int countdown) {
        this.cancelResponseTimer();
        AppLogger.info(StrangerMusicManager.TAG, "startTimerReceiveResponse");
        // The interval equals the whole countdown, so onTick does no real work and only onFinish
        // matters.
        this.responseTimer = new CountDownTimer((long) countdown, (long) countdown) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                AppLogger.info(StrangerMusicManager.TAG, "End timer ============================> " + packetId);

                if (type == MusicPacket.Action.change) {
                    // takePendingAction returns null when a response already took the packet, so
                    // no timeout is reported after a success.
                    MusicPacket pkg = StrangerMusicManager.this.takePendingAction(packetId);
                    if (pkg != null) {
                        StrangerMusicManager.this.notifyActionTimeout(pkg);
                    }
                } else if (type == MusicPacket.Action.invite) {
                    StrangerMusicManager.this.handleInviteTimeout(packetId);
                }

                // Any timeout ends the in-flight change request started by tryChangeMusic.
                StrangerMusicManager.this.pendingRequestId = -1;
            }
        }.start();
    }

    /**
     * The map is made if missing. A packet with the same id replaces the earlier one.
     */
    public void addPendingAction(MusicPacket pkg) {
        if (this.pendingActions == null) {
            this.pendingActions = new ConcurrentHashMap<>();
        }
        this.pendingActions.put(pkg.getPacketID(), pkg);
    }

    /**
     * Offers to retry a timed-out change, only while in a room and playing. Retry re-sends the
     * same packet and id with a fresh pending entry and 30-second timer. The callback acts only
     * when position equals 183, the value passed as the dialog's last argument.
     */
    public void showTimeoutChangeSongDialog(final MusicPacket packet, BaseSlidingFragmentActivity activity, FragmentManager fm) {
        if (this.isInRoom() && this.isPlaying()) {
            Resources resources = activity.getResources();
            String negativeLabel = resources.getString(R.string.close);
            String positiveLabel = resources.getString(R.string.retry);
            String title = resources.getString(R.string.note_title);
            String owner = packet.getOwner();
            if (owner == null) {
                owner = "";
            }

            String content = String.format(resources.getString(R.string.timeout_change_song), owner);
            ClickHandler.ClickCallback callback = new ClickHandler.ClickCallback() {
                @Override
                public void onItemClick2(View view, Object item, int position) {
                    AppLogger.warn(StrangerMusicManager.TAG, "showDialogTimeoutChangeSong click: " + position);
                    // Checked again at click time, since the user may have left the room while the
                    // dialog was open.
                    if (StrangerMusicManager.this.isInRoom() && StrangerMusicManager.this.isPlaying()) {
                        MusicPacket pkt = (MusicPacket) item;
                        if (pkt != null && position == 183) {
                            StrangerMusicManager.this.addPendingAction(pkt);
                            StrangerMusicManager.this.startResponseTimer(MusicPacket.Action.change, pkt.getPacketID(), 30000);
                            StrangerMusicManager.this.app.getNetworkManager().sendXmppPacket(pkt);
                        }
                    }
                }
            };
            DialogHelper.getInstance(activity).showConfirmDialog(fm, title, content, positiveLabel, negativeLabel, callback, packet, 183);
        }
    }

    /**
     * Applies a music action from the room. Chat-type actions are answered to the sender with the
     * room id. The action's song then becomes current and starts playing.
     */
    public void sendActionWithSession(MusicPacket action, String toJid) {
        if (action.getChatType() == ChatMessagePacket.ChatType.chat) {
            this.app.getNetworkManager().sendMusicActionResponse(toJid, action.getAction(), action.getPacketID(), this.roomId);
        }
        this.app.getConnectionManager().setPauseOnPrepare(this.app.getConnectionManager().isPauseOnPrepare() ? true : false);
        setMediaIdAndSync(action.getMediaId());
    }

    /**
     * Takes the pending action named by the response id only when the reply comes from the room
     * owner. A match is reported as sent and its timer cancelled, and the in-flight request id is
     * cleared in every case.
     */
    public void handleMessageActionResponse(MusicPacket message, String sender, ChatThread chatThread) {
        if (sender != null && sender.equals(this.ownerMsisdn)) {
            MusicPacket packet = takePendingAction(message.getResponseId());
            if (packet != null) {
                notifyActionSent(packet);
                this.cancelResponseTimer();
                AppLogger.info(StrangerMusicManager.TAG, "message action response " + packet.toString());
            }
        }
        this.pendingRequestId = -1;
    }

    public void setMusicClosed(boolean value) {
        this.musicClosed = value;
    }

    /**
     * Loads the music room list without a cursor. A refresh only stores newer rooms in
     * loadMoreRooms and reports whether there are any. A normal load replaces the list and
     * banners. saveStrangers also adds the rooms to the stranger manager.
     */
    public void loadStrangerAroundList(final boolean isRefresh, final boolean saveStrangers, final boolean isFirstLoad) {
        VolleyRequestManager.getInstance(this.context).cancelPendingRequests("TAG_LOAD_STRANGER_AROUND_LIST");
        this.userInfo = this.app.getAccountManager().getCurrentUser();
        if (NetworkHelper.isNetworkAvailable(this.context) && this.userInfo != null && this.userInfo.isActive()) {
            int filterOption = getStrangerFilterOption();
            // The star list (181) cannot be refreshed, so -3 is reported and no request is sent.
            if (filterOption == 181 && isRefresh) {
                notifyRefreshError(-3);
                return;
            } else {
                // This request is queued under the same tag below, so a first load also cancels an
                // earlier list request still in flight.
                if (saveStrangers && isFirstLoad) {
                    VolleyRequestManager.getInstance(this.context).cancelPendingRequests("TAG_LOAD_STRANGER_LIST");
                }
                String idLastIndex = "-1";
                String url = buildStrangerMusicUrl(idLastIndex, filterOption);
                AppLogger.warn(StrangerMusicManager.TAG, "url: " + url);
                StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                String decryptResponse = ServiceUrls.parseResponseData(response, userInfo.getToken());
                                String result = decryptResponse;
                                AppLogger.warn(StrangerMusicManager.TAG, "decryptResponse: " + result);
                                int errorCode = -1;
                                try {
                                    JSONObject js = new JSONObject(result);
                                    if (js.has("code")) {
                                        errorCode = js.getInt("code");
                                    }
                                    if (errorCode == 200) {
                                        if (js.has("groupId")) {
                                            int filterGroupId = js.getInt("groupId");
                                            AppLogger.warn(StrangerMusicManager.TAG, "filterGroupId: " + filterGroupId);
                                            setGroupFilter(filterGroupId);
                                        }
                                        StrangerMusicManager.this.banner = js.has("banner") ? js.getString("banner") : "";
                                        ArrayList<StrangerMusicRoom> result1 = StrangerMusicManager.this.parseStrangerRooms(js);
                                        ArrayList<StrangerStickyTitle> bannerList = StrangerMusicManager.this.parseStickyBanners(js);
                                        if (isRefresh) {
                                            // At least three leading rooms newer than the first
                                            // shown one are needed before the UI is told more
                                            // rooms are waiting.
                                            if (StrangerMusicManager.this.hasMoreRooms(StrangerMusicManager.this.strangerRooms, result1)) {
                                                StrangerMusicManager.this.loadMoreRooms = result1;
                                                StrangerMusicManager.this.loadMoreBanners = bannerList;
                                                StrangerMusicManager.this.notifyRefreshState(true);
                                            } else {
                                                StrangerMusicManager.this.notifyRefreshState(false);
                                            }
                                        } else {
                                            StrangerMusicManager.this.strangerRooms = result1;
                                            StrangerMusicManager.this.stickyBanners = bannerList;
                                            StrangerMusicManager.this.notifyRoomsAndBanners(StrangerMusicManager.this.strangerRooms, StrangerMusicManager.this.stickyBanners);
                                        }
                                        if (saveStrangers)
                                            StrangerMusicManager.this.app.getStrangerManager().addStrangers(result1);
                                    } else {
                                        // A failed refresh is reported only as "nothing new" and
                                        // the shown list stays. A failed load goes to the
                                        // first-load or refresh error path.
                                        if (isRefresh) {
                                            StrangerMusicManager.this.notifyRefreshState(false);
                                        } else {
                                            if (isFirstLoad) {
                                                StrangerMusicManager.this.notifyLoadError(errorCode);
                                            } else {
                                                StrangerMusicManager.this.notifyRefreshError(errorCode);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    if (isRefresh) {
                                        StrangerMusicManager.this.notifyRefreshState(false);
                                    } else {
                                        if (isFirstLoad) {
                                            StrangerMusicManager.this.notifyLoadError(errorCode);
                                        } else {
                                            StrangerMusicManager.this.notifyRefreshError(errorCode);
                                        }
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (isRefresh) {
                            StrangerMusicManager.this.notifyRefreshState(false);
                        } else {
                            if (isFirstLoad) {
                                StrangerMusicManager.this.notifyLoadError(-1);
                            } else {
                                StrangerMusicManager.this.notifyRefreshError(-1);
                            }
                        }
                    }
                });
                VolleyRequestManager.getInstance(this.context).
                        addToRequestQueue(stringRequest, "TAG_LOAD_STRANGER_LIST", false);
            }
        } else {
            if (isFirstLoad) {
                this.notifyLoadError(-2);
            } else {
                this.notifyRefreshError(-2);
            }
        }
    }

    /**
     * Sends a song change to the room owner when there is one and both network and XMPP are
     * connected, and returns true. Otherwise it shows why and returns false.
     */
    public boolean tryChangeMusic(BaseSlidingFragmentActivity activity, MediaModel media, ChatMessage message) {
        XmppConnectionManager connectionManager = this.app.getNetworkManager();
        int messId;
        if (TextUtils.isEmpty(this.getOwnerMsisdn())) {
            messId = R.string.music_room_no_longer_exist;
        } else if (!NetworkHelper.isNetworkAvailable(activity) || !connectionManager.isConnected()) {
            messId = R.string.no_connectivity_not_feature;
        } else {
            // The message id is cast to int to mark which message started the change. -1 when no
            // message is given.
            this.pendingRequestId = message != null ? (int) message.getId() : -1;
            sendMusicChangeAction(media);
            return true;
        }
        activity.showToast(messId);
        return false;
    }

    /**
     * True when the first two group tabs are known. The third tab is not checked.
     */
    public boolean hasActiveRoom() {
        return this.firstRoom != null && this.secondRoom != null;
    }

    public ServiceLabel getFirstTab() {
        return this.firstRoom;
    }

    public ServiceLabel getSecondTab() {
        return this.secondRoom;
    }


    /**
     * Drops all three tabs and tells the room listener.
     */
    public void clearGroupRooms() {
        this.firstRoom = null;
        this.secondRoom = null;
        this.thirdRoom = null;
        if (this.listener != null) {
            this.listener.onRoomsRefreshed();
        }

    }

    /**
     * Sets the group tabs from the default groups, which must number at least 3 or all tabs are
     * cleared. With no chosen tab and no saved group, the third default is selected. Otherwise the
     * chosen or saved group is selected through selectRoom, and the first default is used when it
     * cannot be found.
     */
    public void loadGroupRooms() {
        ConfigManager configManager = this.app.getBannerManager();
        ArrayList<ServiceLabel> roomList = configManager.getDefaultGroups();
        int groupId = configManager.getSavedGroupId();
        if (roomList == null || roomList.size() < 3) {
            this.firstRoom = null;
            this.secondRoom = null;
            this.thirdRoom = null;
            if (this.listener != null) {
                this.listener.onRoomsRefreshed();
            }
            return;
        }
        this.firstRoom = roomList.get(0);
        // Example: no tab chosen yet and saved group -1 gives tabs 0, 1 and 2 with tab 2 selected.
        if (this.selectedRoomId == -1) {
            if (groupId == -1) {
                this.secondRoom = roomList.get(1);
                this.thirdRoom = roomList.get(2);
                this.selectGroupLabel(this.thirdRoom);
                if (this.listener != null) {
                    this.listener.onRoomsRefreshed();
                }

                return;
            }

            // A saved group becomes the chosen tab when the user has not picked one in this run.
            this.selectedRoomId = groupId;
        }

        // The chosen group is not the first default: selectRoom searches all groups and sets it as
        // secondRoom. A failed search falls back to the first default.
        if (this.firstRoom.getId() != this.selectedRoomId) {
            if (!this.selectRoom(this.selectedRoomId)) {
                this.selectedRoomId = this.firstRoom.getId();
                this.secondRoom = roomList.get(1);
                this.thirdRoom = roomList.get(2);
                this.selectGroupLabel(this.firstRoom);
            }
        } else {
            this.secondRoom = roomList.get(1);
            this.thirdRoom = roomList.get(2);
            this.selectGroupLabel(this.firstRoom);
        }

        if (this.listener != null) {
            this.listener.onRoomsRefreshed();
        }

    }

    public boolean isPendingRoomUpdate() {
        return this.pendingRoomUpdate;
    }

    public int getSelectedRoomId() {
        return this.selectedRoomId;
    }

    /**
     * commit() writes at once. The next request signs with this filter through
     * getStrangerFilterOption.
     */
    public void setFilterOption(int flt) {
        this.strangerFilterOption = flt;
        this.prefs.edit().putInt("stranger_option_filter", flt).commit();
    }

    /**
     * Only sets currentMediaId. Playback starts when playCurrentMedia runs.
     */
    public void setPlayOffset(long play_offset) {
        this.currentMediaId = play_offset;
    }

    /**
     * Stores and sends the reinvite notice in the stranger thread. The content holds the raw
     * poster name, and the file path holds it formatted for display. The packet goes out only when
     * the message was added.
     */
    public void sendStrangerReinvite(MessageManager messageManager, ChatThread thread, StrangerMusicRoom room) {
        Resources res = context.getResources();
        String me = app.getAccountManager().getMyNumber();
        StatusMessage message = new StatusMessage(thread, me, room.getPosterJid());
        message.setPacketId(CryptoHelper.getInstance()
                .createMessageId(thread.getThreadType(), ChatMessagePacket.SubType.music_stranger_reinvite));
        message.setMessageType(MessageQueries.MessageType.inviteShareMusic);
        message.setDirection(MessageQueries.MessageDirection.send);
        message.setMusicState(7);
        message.setSongId(room.getSongModel().getId());
        message.setMusicSessionId(room.getSessionId());
        String contentInvited = String.format(res.getString(R.string.invite_share_music_send), room.getPosterName());
        String contentAlt = String.format(res.getString(R.string.invite_share_music_send),
                ClipboardHelper.getNameForDisplay(room.getPosterName()));
        message.setContent(contentInvited);
        message.setFilePath(contentAlt);
        boolean added = messageManager.insertNewMessage(thread, 0, message);
        if (added) {
            MessageManager.notifyMessagesChanged(message.getThreadId());
            app.getNetworkManager().sendMediaMessage(message, room, thread,
                    ChatMessagePacket.SubType.music_stranger_reinvite);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeActionListener(ActionListener listener) {
        if (this.actionListeners.contains(listener)) {
            this.actionListeners.remove(listener);
        }

    }

    public void removeSessionListener(SessionListener listener) {
        if (this.sessionListeners.contains(listener)) {
            this.sessionListeners.remove(listener);
        }

    }

    /**
     * Adds a new song to the cache and database. For a known song, an identical copy, or an
     * incoming copy missing its media url or image, changes nothing. Otherwise the known crbt code
     * and price are kept when the new copy lacks them, and the song is updated.
     */
    public void saveMedia(MediaModel media) {
        long mediaId = media.getId();
        MediaModel oldMediaModel = this.findMedia(mediaId);
        if (oldMediaModel == null) {
            // New
            this.mediaCache.put(Long.valueOf(mediaId), media);
            this.mediaDao.insert(media);
        } else if (this.isSameMedia(media, oldMediaModel) || media.getMedia_url() == null || media.getImage() == null) {
        } else {
            // An empty crbt value in the reply does not erase one already stored.
            if (!TextUtils.isEmpty(oldMediaModel.getCrbtCode()) && TextUtils.isEmpty(media.getCrbtCode())) {
                media.setCrbtCode(oldMediaModel.getCrbtCode());
            }
            if (!TextUtils.isEmpty(oldMediaModel.getCrbtPrice()) && TextUtils.isEmpty(media.getCrbtPrice())) {
                media.setCrbtPrice(oldMediaModel.getCrbtPrice());
            }
            // Update
            this.mediaCache.put(Long.valueOf(mediaId), media);
            this.mediaDao.update(media);
        }

    }

    /**
     * Caches the thread's playlist and title. A room in state 0 offers its playlist through
     * checkAndConfirmPlaylist. Any other state stops a playlist that is playing and marks playlist
     * play off.
     */
    public void onThreadOpened(ChatThread thread) {
        playlist = thread.getRoomPlaylist();
        roomTitle = thread.getRoomTitle();
        if (thread.getRoomState() == 0) {
            this.checkAndConfirmPlaylist(thread, playlist);
        } else {
            if (this.isPlaylistPlaying() && this.isPlaying) {
                resetSession();
            }
            this.playlistPlaying = false;
        }
    }

    public void setOwnerMsisdn(String ownerMsisdn) {
        this.ownerMsisdn = ownerMsisdn;
    }

    /**
     * Leaves or cancels any stranger session first, then clears the stranger and invite fields.
     * The given values become the current room id and pending session. Either may be null.
     */
    public void resetRoomState(String originRoomId_, String originMocha) {
        quitCurrentRoom();
        this.waitingSince = -1;
        this.roomId = null;
        this.ownerMsisdn = null;
        this.invitedMsisdn = null;
        this.app.getConnectionManager().setPauseOnPrepare(false);
        this.musicClosed = false;
        this.setCurrentRoomId(originRoomId_);
        this.setPendingSessionId(originMocha);
    }

    /**
     * Joins a stranger room and starts at once. openRoom sets the room and clears the rest,
     * isPlaying goes true, the song plays, and pinging starts.
     */
    public void joinRoom(String currentRoomId, String owner, long currentMediaId) {
        this.openRoom(currentRoomId, owner, currentMediaId);
        this.isPlaying = true;
        this.playCurrentMedia();
        this.waitingSince = -1;
        this.app.getConnectionManager().setPauseOnPrepare(false);
        this.startPing();
    }

    public void setStrangerRooms(ArrayList<StrangerMusicRoom> strangerRooms) {
        this.strangerRooms = strangerRooms;
    }

    /**
     * Renames a room thread from a presence. The room id is the part of the sender before "@".
     */
    public void handleRoomNameChanged(Presence presence) {
        String userName = presence.getFrom();
        userName = userName.split("@")[0].trim();
        String name = presence.getRoomName();
        ChatThread thread = this.app.getMessageManager().findRoomThreadByNumber(userName);
        if (thread != null) {
            this.app.getMessageManager().updateThreadNameIfChanged(thread, name);
            MessageManager.notifyThreadChanged(thread);
        }
    }

    /**
     * Example: a packet stamped 1500 ms ahead of local time stores 1500.
     */
    public void saveReceiveTimeOffset(MusicPacket packet) {
        if (this.prefs == null) {
            this.prefs = this.app.getSharedPreferences("com.jalrolix.reeng.app", 0);
        }
        // Stores packet.getTime() minus local time. getServerTime adds it back. commit() writes
        // synchronously.
        long difTime = packet.getTime() - TimeHelper.getCurrentTime();
        this.prefs.edit().putLong("pref_receive_music_difference_time", difTime).commit();
    }


    /**
     * Leaves the current stranger room. A still-waiting invite (not playing) is marked cancelled
     * instead of adding a "left" message. Both alarms stop, a leave packet goes to the owner, all
     * fields are reset, and the player is reset. With no stranger room, only alarms, fields and
     * the player are released.
     */
    public void leaveRoom(boolean sendPacket) {
        boolean handled = false;
        // Clearing the saved thread id stops refreshStatus from restoring this room's
        // invite on the next start.
        saveLastThreadId(-1);
        if (!TextUtils.isEmpty(this.roomId) && !TextUtils.isEmpty(this.ownerMsisdn)) {
            MessageManager messageManager = this.app.getMessageManager();
            ChatThread thread = messageManager.findExistingSoloThread(this.ownerMsisdn);
            // Not playing yet means the user never got past the invite, so that invite message is
            // cancelled in place.
            if (!this.isPlaying && !TextUtils.isEmpty(this.ownerMsisdn)) {
                Resources resources = this.app.getResources();
                if (thread != null) {
                    ChatMessage inviteMessage = messageManager.findLastInviteShareMessage(thread);
                    if (inviteMessage != null
                            && inviteMessage.getMusicStatus() == 4) {
                        inviteMessage.setCountDownTime(0);
                        inviteMessage.stopCountDown();
                        inviteMessage.setStatus(2);
                        inviteMessage.setContent(String.format(resources.getString(R.string.invite_share_music_canceled),
                                resources.getString(R.string.you)));
                        inviteMessage.setFilePath(String.format(resources.getString(R.string.invite_share_music_canceled),
                                ClipboardHelper.getNameForDisplay(resources.getString(R.string.you))));
                        MessageManager.notifyMessagesChanged(inviteMessage.getThreadId());
                        messageManager.updateMessage(inviteMessage);
                        handled = true;
                    }
                }
            }
            String myself = this.app.getAccountManager().getMyNumber();
            // The "you left" note is added only when no invite was cancelled and the caller asked
            // for it.
            if (!handled && sendPacket) {
                this.createLeftMusicMessage(messageManager, myself);
            }
            this.stopPingPong();                //Clear ping pong
            // The leave needs ownerMsisdn and roomId, so it is sent before resetListenTogether
            // clears them.
            this.app.getNetworkManager().sendMusicLeave(this.ownerMsisdn, this.roomId, thread);
            this.resetListenTogether();
            this.app.getConnectionManager().resetPlayer();
        } else {
            this.stopPingPong();                //Clear ping pong
            this.resetListenTogether();
            // With no stranger room the player is released, not just reset.
            this.app.getConnectionManager().releasePlayer();
        }
    }

    /**
     * Returns and removes the packet, so of a response and a timeout for the same id only the
     * first finds it. Unknown ids and an empty map give null.
     */
    public MusicPacket takePendingAction(String id) {
        if (this.pendingActions != null && !this.pendingActions.isEmpty()) {
            MusicPacket action = this.pendingActions.get(id);
            if (action != null) {
                this.pendingActions.remove(id);
            }
            return action;
        } else {
            return null;
        }
    }

    @Override
    public void onXmppConnected() {
    }

    /**
     * Stores the group the server assigned. getCurrentGroupFilter returns it when no tab overrides
     * it.
     */
    public void setGroupFilter(int groupId) {
        AppLogger.warn(StrangerMusicManager.TAG, "updateGroupFilter: " + groupId);
        this.groupFilter = groupId;
    }


    /**
     * Makes the given song current and plays it. Ids of 0 or below are stored but do not play.
     */
    public void setMediaIdAndSync(long mediaId) {
        currentMediaId = mediaId;
        playCurrentMedia();
    }

    public void setLoadMoreBanners(ArrayList<StrangerStickyTitle> loadMoreBanners) {
        this.stickyBanners = loadMoreBanners;
    }


    /**
     * Marking the update clears the first two tab selections, but only when both tabs exist.
     */
    public void setPendingRoomUpdate(boolean value) {
        // -20 marks "no group selected" while the update is pending. The next selectGroupLabel sees
        // pendingRoomUpdate, clears the list and refreshes the location to reload it.
        if (value && this.firstRoom != null && this.secondRoom != null) {
            this.selectedRoomId = -20;
            this.firstRoom.setSelected(false);
            this.secondRoom.setSelected(false);
        }

        this.pendingRoomUpdate = value;
    }

    /**
     * Loads the cache on first use. An empty cache returns null for any id. After a releaseDb the
     * next lookup reads the database again.
     */
    public MediaModel findMedia(long id) {
        if (this.mediaCache == null) {
            this.loadList();
        }
        if (this.mediaCache != null && !this.mediaCache.isEmpty()) {
            return this.mediaCache.get(id);
        } else {
            return null;
        }
    }

    /**
     * Must run before any media lookup, save or history call, since the DAOs and pendingActions
     * are created only here. It also registers this object for XMPP connection events.
     */
    public void initServices() {
        this.mediaStore = MediaDao2.getInstance(this.app);
        this.mediaDao = MediaDao.getInstance(this.app);
        XmppConnectionManager.addListener(this);
        this.pendingActions = new ConcurrentHashMap<>();
    }

    public void setInvitedMsisdn(String invitedMsisdn) {
        this.invitedMsisdn = invitedMsisdn;
    }


    /**
     * Searches all groups for the id and makes the match the second tab, then selects it. An empty
     * or missing group list clears all tabs and returns false. selectedRoomId is set to the id
     * before the search.
     */
    public boolean selectRoom(int roomId) {
        ArrayList<ServiceLabel> roomList = this.app.getBannerManager().getGroups();
        if (roomList != null && !roomList.isEmpty()) {
            this.selectedRoomId = roomId;
            int size = roomList.size();

            for (int i = 0; i < size; ++i) {
                if (this.selectedRoomId == roomList.get(i).getId()) {
                    this.secondRoom = roomList.get(i);
                    break;
                }
            }

            if (this.secondRoom != null) {
                this.selectGroupLabel(this.secondRoom);
                return true;
            } else {
                return false;
            }
        } else {
            this.firstRoom = null;
            this.secondRoom = null;
            this.thirdRoom = null;
            return false;
        }
    }


    public String getRoomId() {
        return this.roomId;
    }

    /**
     * Fetches the next music room page after the given music id, which serves as the cursor. Rooms
     * are appended to strangerRooms and the stranger manager, and listeners get the full list and
     * the new page. An id of -1 is reported as -2, like no network.
     */
    public void loadStrangerAroundRooms(long musicId) {
        VolleyRequestManager.getInstance(this.context).cancelPendingRequests("TAG_LOAD_STRANGER_AROUND_LIST");
        this.userInfo = this.app.getAccountManager().getCurrentUser();
        if (musicId == -1 || !NetworkHelper.isNetworkAvailable(this.context) || this.userInfo == null || !this.userInfo.isActive()) {
            this.notifyRefreshError(-2);
        } else {
            int filterOption = getStrangerFilterOption();
            String idLastGeo = String.valueOf(musicId);
            String url = buildStrangerMusicUrl(idLastGeo, filterOption);
            AppLogger.warn(StrangerMusicManager.TAG, "url: " + url);
            StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String decryptResponse = ServiceUrls.parseResponseData(response, userInfo.getToken());
                            String result = decryptResponse;
                            AppLogger.warn(StrangerMusicManager.TAG, "decryptResponse: " + result);
                            int errorCode = -1;
                            try {
                                JSONObject js = new JSONObject(result);
                                if (js.has("code")) {
                                    errorCode = js.getInt("code");
                                }
                                if (errorCode == 200) {
                                    if (js.has("groupId")) {
                                        int filterGroupId = js.getInt("groupId");
                                        setGroupFilter(filterGroupId);
                                    }
                                    StrangerMusicManager.this.banner = js.has("banner") ? js.getString("banner") : "";
                                    ArrayList<StrangerMusicRoom> result1 = StrangerMusicManager.this.parseStrangerRooms(js);
                                    // An empty page adds nothing, but listeners are still told
                                    // with the empty page.
                                    if (result1 != null && !result1.isEmpty()) {
                                        StrangerMusicManager.this.strangerRooms.addAll(result1);
                                        StrangerMusicManager.this.app.getStrangerManager().addStrangers(result1);
                                    }
                                    StrangerMusicManager.this.notifyLoadMoreRooms(StrangerMusicManager.this.strangerRooms, result1);
                                } else {
                                    StrangerMusicManager.this.notifyRefreshError(errorCode);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                StrangerMusicManager.this.notifyRefreshError(errorCode);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    StrangerMusicManager.this.notifyRefreshError(-1);
                }
            });
            VolleyRequestManager.getInstance(this.context).
                    addToRequestQueue(stringRequest, "TAG_LOAD_STRANGER_LIST", false);
        }
    }

    /**
     * True only while playing in the stranger room of that owner. Waiting or
     * joined-but-not-started returns false.
     */
    public boolean isCurrentRoom(String ownerMsisdn) {
        return this.ownerMsisdn != null && this.ownerMsisdn.equals(ownerMsisdn) && this.isPlaying;
    }

    public String getOwnerMsisdn() {
        return this.ownerMsisdn;
    }

    /**
     * True only while playing in an invite session with that friend.
     */
    public boolean isInvitedRoom(String mochaUrl) {
        return this.invitedMsisdn != null && this.invitedMsisdn.equals(mochaUrl) && this.isPlaying;
    }

    @Override
    public void onXmppConnecting() {
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    /**
     * True only while playing the group room with that id.
     */
    public boolean isRoomOwner(String currentRoomId) {
        return this.currentRoomId != null && this.currentRoomId.equals(currentRoomId) && this.isPlaying;
    }

    @Override
    public void onXmppDisconnected() {
        AppLogger.warn(StrangerMusicManager.TAG, "onXMPPDisconnected reset room");
    }

    public String getBanner() {
        return this.banner;
    }

    /**
     * Starts playback when the awaited room matches and has not started yet. The waiting and
     * invite fields are cleared, and a second call for the same room does nothing.
     */
    public void onRoomReleased(String userId) {
        if (userId != null && userId.equals(this.roomId)) {
            if (!this.isPlaying) {
                this.isPlaying = true;
                this.waitingSince = -1;
                this.invitedMsisdn = null;
                this.playCurrentMedia();
                this.app.getConnectionManager().setPauseOnPrepare(false);
            }

        }
    }

    /**
     * Passes the current room list, which may be empty after a group change, to each
     * onRoomsUpdated.
     */
    public void notifyRoomsUpdated() {
        if (this.sessionListeners != null && !this.sessionListeners.isEmpty()) {
            for (SessionListener listener : this.sessionListeners) {
                listener.onRoomsUpdated(this.strangerRooms);
            }
        }
    }

    public void setCurrentRoomId(String currentRoomId) {
        this.currentRoomId = currentRoomId;
    }


    /**
     * Tells listeners the shown rooms changed in place, for example after an acceptor update from
     * a presence.
     */
    public void notifyRoomsLoaded() {
        if (this.sessionListeners != null && !this.sessionListeners.isEmpty()) {
            for (SessionListener listener : this.sessionListeners) {
                listener.onDataChanged();
            }
        }
    }

    public void setPendingSessionId(String pendingSessionId) {
        this.pendingSessionId = pendingSessionId;
    }

    /**
     * Asks each listener to show its empty state.
     */
    public void notifyRoomEmpty() {
        if (this.sessionListeners != null && !this.sessionListeners.isEmpty()) {
            for (SessionListener listener : this.sessionListeners) {
                listener.onShowEmpty();
            }
        }
    }

    /**
     * Forgets a stranger: the contact's state becomes 0 and is saved, and the stranger is removed.
     * If it is the group room now playing, that session is cleared and the player reset.
     */
    public void removeStrangerRoomMusic(String number) {
        ContactModel info = this.app.getContactManager().getPhoneNumberByKey(number);
        if (info != null) {
            info.setState(0);
            this.app.getContactManager().saveContactInfo(info, false);
        }

        this.app.getStrangerManager().removeStranger(number);
        if (this.hasCurrentRoom() && this.currentRoomId.equals(number)) {
            this.currentRoomId = null;
            this.resetSession();
        }
    }

    /**
     * Marks a room thread's music state as 0 and refreshes the thread list. A stranger's room with
     * no playlist playing re-offers its playlist. The current group room with no playlist stops
     * and releases the player.
     */
    public void onRoomThreadReset(String threadId) {
        if (!TextUtils.isEmpty(threadId)) {
            ChatThread thread = this.app.getMessageManager().findRoomThreadByNumber(threadId);
            if (thread != null) {
                thread.setRoomMusicState(0);
                this.app.getMessageManager();
                MessageManager.refreshThreads();
                if (this.app.getStrangerManager().isStranger(threadId) && !this.playlistPlaying) {
                    this.checkAndConfirmPlaylist(thread, playlist);
                } else if (threadId.equals(this.currentRoomId) && !this.playlistPlaying) {
                    this.resetListenTogether();
                    this.app.getConnectionManager().releasePlayer();
                }

            }
        }
    }

    public boolean isMusicClosed() {
        return this.musicClosed;
    }

    public String getFriendNumber() {
        return this.invitedMsisdn;
    }

    /**
     * True in a group room or an invite session, or with a stranger roomId whose wait has not
     * expired. The expiry check clears roomId and waitingSince as a side effect, so calling this
     * can end a stale waiting post.
     */
    public boolean isInRoom() {
        if (this.hasCurrentRoom()) {
            return true;
        } else if (this.hasInvitedRoom()) {
            return true;
        } else if (TextUtils.isEmpty(this.roomId)) {
            return false;
        } else if (TimeHelper.isExpired(this.waitingSince)) {
            this.waitingSince = -1;
            this.roomId = null;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Needs both a room id and an owner. A waiting post that the user made has no owner, so it
     * returns false.
     */
    public boolean isStrangerRoom() {
        if (!TextUtils.isEmpty(this.roomId)) {
            return !TextUtils.isEmpty(this.ownerMsisdn);
        } else {
            return false;
        }
    }

    public boolean hasInvitedRoom() {
        return !TextUtils.isEmpty(this.invitedMsisdn);
    }

    public boolean hasCurrentRoom() {
        return !TextUtils.isEmpty(this.currentRoomId);
    }

    /**
     * True only while the user's own post waits. Joining, accepting and every reset set -1.
     */
    public boolean isWaitingAccept() {
        return this.waitingSince > 0;
    }

    /**
     * ownerMsisdn and invitedMsisdn are kept. With roomId null, isStrangerRoom becomes false anyway.
     */
    public void clearRoom() {
        this.setRoomId((String) null);
        this.waitingSince = -1;
        this.currentMediaId = -1;
    }

    /**
     * Clears every room and invite field and stops counting as playing. The player, alarms,
     * musicClosed, playlistPlaying and the friend or group session flags are left as they are, so
     * callers stop the player themselves.
     */
    public void resetListenTogether() {
        AppLogger.warn(StrangerMusicManager.TAG, "resetListenTogether");
        this.setRoomId((String) null);
        this.setOwnerMsisdn((String) null);
        this.setInvitedMsisdn((String) null);
        this.setCurrentRoomId((String) null);
        this.setPendingSessionId((String) null);
        this.waitingSince = -1;
        this.currentMediaId = -1;
        this.isPlaying = false;
    }

    /**
     * Drops only the waiting post. The owner, invite and group fields stay.
     */
    public void resetWaiting() {
        this.setRoomId((String) null);
        this.waitingSince = -1;
    }

    /**
     * Quit from the notification: leaves the room with a leave packet, then makes sure playback is
     * not paused on prepare.
     */
    public void closeMusicNotify() {
        AppLogger.info(StrangerMusicManager.TAG, "closeMusicNotify click quit in notify");
        this.musicClosed = false;
        this.leaveRoom(true);
        this.app.getConnectionManager().setPauseOnPrepare(false);
        this.resetListenTogether();
    }

    /**
     * Ends a stranger room whose owner stopped answering. If the owner's thread is not joined, a
     * status message naming the owner is added first. Alarms stop and the room id clears, while
     * the owner stays recorded.
     */
    public void onRoomUnavailable() {
        if (!TextUtils.isEmpty(this.roomId) && !TextUtils.isEmpty(this.ownerMsisdn)) {
            MessageManager messageManager = this.app.getMessageManager();
            ChatThread thread = messageManager.getOrCreateThreadByNumber(this.ownerMsisdn);
            if (!thread.isJoined()) {
                String content = this.context.getResources().getString(R.string.unavaiable_music_room);
                String name = messageManager.getStrangerDisplayName(this.ownerMsisdn);
                content = String.format(content, name);
                this.sendRoomStatusMessage(messageManager, thread, content);
            }

            this.stopPingPong();
            this.clearRoom();
        }
    }

    /**
     * Playback failed: in a stranger room a timeout status is sent to the owner's thread and
     * alarms stop, then every session field is cleared and the player reset. Group and invite
     * sessions skip the message.
     */
    public void onMusicError() {
        if (!this.hasInvitedRoom() && !this.hasCurrentRoom()) {
            // The status message needs ownerMsisdn, so it must be sent before resetListenTogether
            // clears it.
            if (!TextUtils.isEmpty(this.roomId) && !TextUtils.isEmpty(this.ownerMsisdn)) {
                MessageManager messageManager = this.app.getMessageManager();
                String content = this.context.getResources().getString(R.string.play_music_time_out);
                ChatThread thread = messageManager.getOrCreateThreadByNumber(this.ownerMsisdn);
                this.sendRoomStatusMessage(messageManager, thread, content);
            }

            this.stopPingPong();
        }

        this.resetListenTogether();
        this.app.getConnectionManager().resetPlayer();
    }

    /**
     * Plays currentMediaId when it is above 0 and a connection manager exists. A song missing from
     * the cache plays as a model holding only the id, so its details must come from elsewhere.
     * Each play is logged as listening together.
     */
    public void playCurrentMedia() {
        if (this.currentMediaId > 0 && this.app.getConnectionManager() != null) {
            MediaModel mediaModel = this.findMedia(this.currentMediaId);
            if (mediaModel == null) {
                mediaModel = new MediaModel();
                mediaModel.setId(this.currentMediaId);
            }

            this.app.getConnectionManager().playMedia(mediaModel);
            this.app.getConnectionManager().setStopped(false);
            this.app.getSoundManager().logListenTogether(mediaModel);
        }

    }

    /**
     * Reads the stored history. Before initServices it returns a new empty list, not null.
     */
    public ArrayList<MediaModel> getMusicHistory() {
        return this.mediaStore == null ? new ArrayList<MediaModel>() : this.mediaStore.getAll();
    }

    /*
     * The listen-together session of a one-to-one or group chat (invite sent or accepted).
     */
    public void setSessionInfo(String sessionId, String friendNumber, long songId) {
        // A one-to-one session: clearing the group id makes isSessionWith true and
        // isPlayingWithGroup false.
        this.pendingSessionId = sessionId;
        this.invitedMsisdn = friendNumber;
        this.songId = String.valueOf(songId);
        this.sessionGroupId = null;
        this.sessionActive = true;
    }

    /**
     * A group session. A null message keeps the previous session id and song.
     */
    public void setGroupSession(String groupId, com.jalrolix.mocha.database.model.ChatMessage message) {
        this.sessionGroupId = groupId;
        if (message != null) {
            this.pendingSessionId = message.getMusicSessionId();
            this.songId = String.valueOf(message.getSongId());
        }
        this.sessionActive = true;
    }

    public void setSongForInvite(long songId) {
        this.songId = String.valueOf(songId);
    }

    public MediaModel getSongById(long songId) {
        return findMedia(songId);
    }

    /**
     * True only in an active one-to-one session with that number.
     */
    public boolean isSessionWith(String number) {
        return sessionActive && sessionGroupId == null && number != null && number.equals(invitedMsisdn);
    }

    public boolean isGroupSession(String groupId) {
        return sessionActive && groupId != null && groupId.equals(sessionGroupId);
    }

    /**
     * Turning a session off also forgets its group, so isGroupSession becomes false for every
     * group.
     */
    public void setSessionActive(boolean active) {
        this.sessionActive = active;
        if (!active) {
            this.sessionGroupId = null;
        }
    }

    public String getGroupId() {
        return sessionGroupId;
    }

    public boolean isInSession() {
        return sessionActive;
    }

    public boolean isPlayingWithGroup() {
        return sessionActive && sessionGroupId != null;
    }

    public boolean isPlayingInRoom() {
        return hasCurrentRoom();
    }

    /**
     * In a room only its owner moves to the next song.
     */
    public boolean isRoomNextEnabled() {
        return isRoomOwner(currentRoomId);
    }

    /**
     * A song from the feeds: no listen-together session and no room.
     */
    public boolean isPlayingOnMedia() {
        // isInRoom can clear an expired waiting post as a side effect.
        return !sessionActive && !isInRoom();
    }

    public boolean canContinuePlaying() {
        return isPlaylistPlaying();
    }

    /**
     * The player finished after being closed.
     */
    public void onMusicCompleted() {
        setMusicClosed(true);
    }

    /**
     * True while a change or invite waits for a response or its timeout.
     */
    public boolean isWaitingResponse() {
        return responseTimer != null;
    }

    /**
     * True only for a waiting post whose start time TimeHelper reports expired. Unlike isInRoom,
     * it clears nothing.
     */
    public boolean isSessionExpired() {
        return waitingSince > 0 && TimeHelper.isExpired(waitingSince);
    }

    /**
     * Reports the flag set by setCallEnabled. It starts true.
     */
    public boolean isCallActive() {
        return callEnabled;
    }

    public void setCallEnabled(boolean callEnabled) {
        this.callEnabled = callEnabled;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setLocationMode(boolean locationMode) {
        this.locationMode = locationMode;
    }

    public boolean isLocationMode() {
        return locationMode;
    }

    /**
     * An invite accepted from the quick reply or the chat: its session and song become the current
     * ones, and the inviter is told with a music action "invite" of the session and song (built as
     * sendMusicChangeAction builds its change), which MessageManager.processMusicAction takes.
     */
    public void acceptInvite(String sessionId, String friendNumber, long mediaId) {
        // Session info is set and the song plays before the packet is sent. No pending entry or
        // timer is made, so this invite never times out here.
        setSessionInfo(sessionId, friendNumber, mediaId);
        setMediaIdAndSync(mediaId);
        MusicPacket accept = new MusicPacket();
        accept.setNoAck(true);
        accept.setChatType(ChatMessagePacket.ChatType.chat);
        accept.setSubType(ChatMessagePacket.SubType.music_action);
        accept.setPacketID(CryptoHelper.getInstance().generatePacketId(accept.getChatType().toString(), accept.getSubType().toString()));
        accept.setTo(friendNumber + "@reeng/reeng");
        accept.setRoomId(sessionId);
        accept.setAction(MusicPacket.Action.invite);
        accept.setMediaId(mediaId);
        this.app.getNetworkManager().sendXmppPacket(accept);
    }

    /**
     * An invite message accepted from the quick reply or the chat: it reads as accepted, is saved,
     * and the invite is accepted.
     */
    public void acceptInviteMessage(ChatThread thread, ChatMessage message, String friendNumber) {
        // onThreadOpened runs first so a room playlist is handled before the invite's song starts.
        // The stored content holds the raw name, and the displayed content the escaped one.
        onThreadOpened(thread);
        message.setReadState(1);
        MessageManager messages = app.getMessageManager();
        String name = messages.getStrangerDisplayName(friendNumber);
        String accepted = app.getResources().getString(R.string.invite_share_music_accepted);
        message.setDisplayContent(String.format(accepted, ClipboardHelper.escapeText(name)));
        message.setContent(String.format(accepted, name));
        message.refreshTime();
        messages.updateMessage(message);
        acceptInvite(message.getSessionId(), friendNumber, message.getMediaId());
    }

    /**
     * Quits only when the given room is the one now playing.
     */
    public void leaveRoomChat(String roomId) {
        if (roomId != null && roomId.equals(currentRoomId)) {
            quitCurrentRoom();
        }
    }

    /**
     * The details of a song not yet in the cache are asked from the server.
     */
    public void requestMedia(long songId, String requestTag) {
        AppLogger.info(TAG, "requestMedia " + songId + " for " + requestTag);
        // The tag is only logged. Type -1 is what listeners of notifyUpdateMediaDetail receive.
        loadMediaInfo(songId, -1);
    }

    /**
     * The next findMedia reloads every song from the database.
     */
    public void releaseDb() {
        this.mediaCache = null;
    }

    /**
     * Image of the current song, or null when it is not cached.
     */
    public String getMusicImageUrl() {
        MediaModel media = findMedia(currentMediaId);
        return media == null ? null : media.getImage();
    }

    /**
     * A room's owner changed its background: the room thread takes the new picture.
     */
    public void handleChangeBackground(Presence presence) {
        // The room id is the part of the sender before "@". The presence's room-name field is
        // stored as the background, and the thread is saved without waiting before listeners are
        // told.
        String roomId = presence.getFrom().split("@")[0].trim();
        ChatThread thread = this.app.getMessageManager().findRoomThreadByNumber(roomId);
        if (thread != null) {
            thread.setBackground(presence.getRoomName());
            this.app.getMessageManager().saveThreadAsync(thread);
            MessageManager.notifyThreadChanged(thread);
        }
    }
}
