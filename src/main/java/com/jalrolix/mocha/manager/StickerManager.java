package com.jalrolix.mocha.manager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.dao.StickerDao;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.database.model.StickerCollectionResponse;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.SortComparators;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.helper.emoticon.HtmlEmoticonParser;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.fileTransfer.ImageDownloadTask;
import com.jalrolix.mocha.task.StickerDownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps in-memory copies of stickers, collections and recent stickers in step with StickerDao. It
 * also restarts the default collection download when that download fails.
 */
public class StickerManager implements StickerDownloadTask.StickerDownloadListener {
    private static final String TAG = StickerManager.class.getSimpleName();
    private ApplicationController app;
    // data
    private StickerDao stickerDataSource;
    private List<StickerItem> stickers;
    private List<StickerCollection> collections;
    private List<StickerCollection> storeCollections;
    private List<StickerCollection> stickyCollections;
    private List<Integer> newCollectionIds;
    private StickerCollection defaultCollection;
    // state
    private long lastListUpdateTime;
    private boolean isDownloadingDefault;
    private int retryCount;
    private HashSet<Integer> downloadingIds;
    private HashMap<Integer, ArrayList<StickerItem>> stickersByCollection;
    private ArrayList<StickerItem> recentStickers = new ArrayList<>();
    /**
     * The replacement string contains no '$' or '\', so replaceAll inserts it literally.
     */
    private Pattern oldStickerPathPattern = Pattern.compile("/Mocha/.Sticker");
    private String newStickerPath = "/Mocha_Timor/.Sticker";
    private SharedPreferences prefs;

    public StickerManager(ApplicationController app) {
        this.app = app;
        retryCount = 0;
        downloadingIds = new HashSet<>();
        prefs = app.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
    }

    /**
     * Initializes sticker manager.
     * <p>
     * Initializes lastListUpdateTime from preferences and creates a data source
     * for sticker storage.
     */
    public void init() {
        stickerDataSource = StickerDao.getInstance(app);
        // -1 means no stored list fetch time.
        lastListUpdateTime = prefs.getLong("TIMESTAMP_GET_LIST_STICKER", -1);
    }

    /**
     * Loads sticker data from the database.
     * <p>
     * Loads all stickers, initializes the sticker list, rebuilds the sticker
     * index by collection, and creates missing stickers for downloaded
     * collections if needed.
     */
    public void loadStickers() {
        // collections must already be loaded so missing stickers can be created. reloadAll sets it
        // before calling this.
        stickers = stickerDataSource.getAllStickerItems();
        stickersByCollection = new HashMap<>();
        if (stickers != null && !stickers.isEmpty()) {
            // The index must be built before the containsKey check below, or every downloaded
            // collection would look empty and get duplicate stickers.
            rebuildStickerIndex(stickers);
        }
        if (collections != null && !collections.isEmpty()) {
            List<StickerCollection> needCreateStickerCollections = new ArrayList<>();
            for (StickerCollection collection : collections) {
                if (collection.isDownloaded()
                        && !stickersByCollection.containsKey(collection.getServerId())) {
                    needCreateStickerCollections.add(collection);
                }
            }
            if (!needCreateStickerCollections.isEmpty()) {
                createStickersForCollections(needCreateStickerCollections);
            }
        }
    }

    /**
     * Builds sticker paths from collection server id and sticker id and
     * inserts stickers into the data source.
     * <p>
     * Iterates through collections that need sticker creation, builds the path
     * for each sticker based on its collection and creation order, inserts the
     * corresponding database records, and appends them to the in-memory sticker
     * list. The sticker index is then rebuilt.
     *
     * @param needCreateStickerCollections Collections are marked as downloaded but do not yet have
     *                                     corresponding StickerItem records in the database.
     */
    private void createStickersForCollections(List<StickerCollection> needCreateStickerCollections) {
        List<StickerItem> listNewStickers = new ArrayList<>();
        for (StickerCollection collection : needCreateStickerCollections) {
            // Sticker ids are 1 to numberSticker, and each path is built from the collection's
            // server id. Example: server id 12 with 3 stickers gives ids 1 to 3 and image files
            // .Sticker/12/1.png to .Sticker/12/3.png under externalDir.
            int maxOrder = collection.getNumberSticker();
            for (int order = 1; order <= maxOrder; order++) {
                StickerItem newItem = new StickerItem();
                // set ids
                newItem.setStickerId(order); //fake
                newItem.setCollectionId(collection.getServerId());
                // generate path
                String path = AppConstants.StoragePaths.externalDir + "/.Sticker/" + collection.getServerId() + "/";
                // set image path
                newItem.setImagePath(path + order + ".png");
                // set audio path
                newItem.setAudioPath(path + order + ".mp3");

                // Items are marked downloaded without checking that the files exist.
                newItem.setImageDownloaded(true);
                newItem.setAudioDownloaded(true);
                listNewStickers.add(newItem);
            }
        }

        if (!listNewStickers.isEmpty()) {
            stickerDataSource.insertListStickerItems(listNewStickers);
            stickers.addAll(listNewStickers);
            rebuildStickerIndex(stickers);
        }
    }

    /**
     * Reloads all sticker collections from the data source.
     * <p>
     * Refreshes all collections from the data source and updates sticky and
     * store collection lists. The collection parameter is currently unused.
     *
     * @param collection The collection to reload.
     */
    public void reloadCollection(StickerCollection collection) {
        collections = stickerDataSource.getAllStickerCollections();
        updateCollectionLists();
    }

    /**
     * Returns all stickers for the given collection id from the in-memory index.
     * <p>
     * If recent stickers are requested, returns the default recent collection.
     *
     * @param collectionId Server id of the sticker collection.
     * @return List of stickers in the collection, or an empty list if none are found.
     */
    public ArrayList<StickerItem> getStickersByCollection(int collectionId) {
        if (stickersByCollection == null)
            rebuildStickerIndex(stickers);

        if (collectionId == -1) {
            // Recents come back as a new list. Any other id returns the indexed list itself,
            // sorted in place, so a caller that changes it changes the index too.
            return new ArrayList<>(Arrays.asList(HtmlEmoticonParser.RECENT_COLLECTION_STICKERS));
        } else {
            ArrayList<StickerItem> stickers = stickersByCollection.get(collectionId);
            if (stickers != null && !stickers.isEmpty()) {
                Collections.sort(stickers, SortComparators.orderComparator());
                return stickers;
            }
        }

        return new ArrayList<>();
    }

    /**
     * Adds a sticker to the sticker list and inserts it into the data source.
     *
     * @param sticker The sticker to insert.
     */
    public void addSticker(StickerItem sticker) {
        stickerDataSource.insertStickerItem(sticker);
        stickers.add(sticker);
        // The index is rebuilt as a new map, so lists handed out earlier no longer track later
        // changes.
        rebuildStickerIndex(stickers);
    }

    /**
     * Adds a sticker to the recent stickers list and updates its usage time.
     *
     * @param stickerId    The id of the sticker.
     * @param collectionId The id of the sticker's collection.
     * @return false if the collection cannot be added to recents, true otherwise.
     */
    public boolean addRecentSticker(int stickerId, int collectionId) {
        // Collection ids -1, 73 and 47 are never kept as recents. initRecentStickers deletes the
        // same ids from storage, so the two checks must stay in sync.
        if (collectionId == -1 || collectionId == 73 || collectionId == 47)
            return false;
        StickerItem sticker = new StickerItem();
        sticker.setCollectionId(collectionId);
        sticker.setStickerId(stickerId);

        // The lookup uses StickerItem.equals against a probe that carries only the collection id
        // and sticker id.
        StickerItem sticker1 = findRecentSticker(sticker);
        if (sticker1 != null) {
            //nếu đã nằm trong list recent thì ko làm gì cả insert vào db và update lại last_used_time
            if (sticker1.getLocalId() == -1) {
                sticker1.setLastUsedTime(TimeHelper.getCurrentTime());
                insertSticker(sticker1);
            } else {
                sticker1.setLastUsedTime(TimeHelper.getCurrentTime());
                stickerDataSource.updateRecentItem(sticker1);
            }
        } else {
            //nếu chưa nằm trong list recent thì insert vào db, xóa cài cuối cùng (nếu list > 20) và add vào
            sticker.setLastUsedTime(TimeHelper.getCurrentTime());
            insertSticker(sticker);

            // The cap is 20. The dropped item is the one last in the recentTimeComparator order
            // from the previous sort; the new sticker is only placed by the sort below.
            if (recentStickers.size() >= 20) {
                StickerItem deleteSticker = recentStickers.get(recentStickers.size() - 1);
                stickerDataSource.deleteRecentItem(deleteSticker);

                recentStickers.remove(deleteSticker);
            }
            recentStickers.add(sticker);
        }

        // sort find top
        Collections.sort(recentStickers, SortComparators.recentTimeComparator());
        return true;
    }

    private void insertSticker(StickerItem sticker) {
        long collectionRowId = stickerDataSource.insertRecentItem(sticker);
        // An insert returning -1 failed, so localId is left unchanged.
        if (collectionRowId != -1) sticker.setLocalId(collectionRowId);
    }

    private StickerItem findRecentSticker(StickerItem sticker) {
        if (recentStickers == null || recentStickers.isEmpty())
            return null;
        for (StickerItem sticker1 : recentStickers) {
            if (sticker1.equals(sticker))
                return sticker1;
        }
        return null;
    }

    /**
     * Starts the download task for a chat message in status 5 or 2,
     * after moving the message to status 6.
     *
     * @param message The chat message containing media to download.
     */
    public void downloadMedia(ChatMessage message) {
        // The status moves to 6 before the task starts, so a second call for the same message does
        // nothing while the download runs.
        if (message.getStatus() == 5
                || message.getStatus() == 2) {
            message.setStatus(6);
            ImageDownloadTask task = new ImageDownloadTask(app, message);
            // On Honeycomb and later, plain execute() runs AsyncTasks one at a time. The thread
            // pool lets this download run alongside others.
            if (DeviceUtils.isHoneycombOrLater()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    /**
     * Checks if the collection ID corresponds to a new collection in the list.
     *
     * @param collectionId The ID of the collection to check.
     * @return true if the collection ID exists in the new collection list, false otherwise.
     */
    private boolean isNewCollection(int collectionId) {
        for (Integer id : newCollectionIds) {
            if (id.intValue() == collectionId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the default sticker collection.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void downloadDefaultSticker() {
        // Without a network this returns without counting a retry.
        if (!NetworkHelper.isNetworkAvailable(app))
            return;

        StickerDownloadTask task = new StickerDownloadTask(app, defaultCollection, false, this);
        if (DeviceUtils.isHoneycombOrLater()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @Override
    public void onProgress(int percentage) {
        AppLogger.info(TAG, "download default sticker onProgressUpdate");
    }

    @Override
    public void onDownloadStart(StickerCollection collection) {
        AppLogger.info(TAG, "download default sticker onPreExecute");
        isDownloadingDefault = true;
    }

    @Override
    public void onDownloadComplete(Boolean result, StickerCollection collection) {
        isDownloadingDefault = false;
        if (!result) {
            // retryCount is never reset in this class. Over the manager's lifetime the default
            // collection gets at most two automatic retries: failures 1 and 2 retry, failure 3
            // stops.
            retryCount++;
            if (retryCount < 3) {
                downloadDefaultSticker();
            }
        }
    }

    /**
     * Update local list collection with new data.
     * <p>
     * This method handles three scenarios:
     * 1. Server returns empty list: mark all local collections as deleted.
     * 2. Local collections are empty: insert all new collections from server.
     * 3. Both local and new collections exist: compare and update changed
     * collections and insert new ones.
     * </p>
     *
     * @param localCollections The current local sticker collections.
     * @param newCollections   The new sticker collections from the server.
     */
    public void updateCollections(final List<StickerCollection> localCollections, List<StickerCollection> newCollections) {
        if (localCollections == null || localCollections.isEmpty()) {
            if (newCollections == null || newCollections.isEmpty()) return;
            // The server list object becomes the local list, so later changes to collections also
            // change that list.
            collections = newCollections;
            for (StickerCollection collection : collections) {
                if (collection.isSticky() == 1 && !collection.isDownloaded()) {
                    collection.setLastSticky(TimeHelper.getCurrentTime());
                }
                collection.setIsNew(true);
                // Setting lastLocalUpdate above the server timestamp means a fresh collection is
                // not flagged for a sticker reload by updateChangedCollections until the server
                // value rises past it.
                collection.setLastLocalUpdate(collection.getLastServerUpdate() + 1);
                collection.setLastInfoUpdate(collection.getLastInfoUpdate() + 1);
                // Only the default collection starts a download here; the others wait for the
                // user.
                if (collection.isDefault() == 1) {
                    defaultCollection = collection;
                    downloadDefaultSticker();
                }
            }

            stickerDataSource.insertListStickerCollections(newCollections);
        } else if (newCollections == null || newCollections.isEmpty()) {
            //danh sach collection tu server tra ve = null
            //set trang thai cho tat ca cac collection hien tai la da bi xoa
            for (StickerCollection collection : localCollections) {
                // State -1 marks a collection as deleted. updateCollectionLists still shows it
                // only if it is downloaded.
                collection.setCollectionState(-1);
            }
            stickerDataSource.updateListStickerCollections(localCollections);
        } else {
            // update data(ko phai delete all, insert) => can xac dinh cac item can add, update
            HashSet<StickerCollection> removeItems = new HashSet<>(localCollections);
            removeItems.removeAll(new HashSet<>(newCollections));

            // new Items
            HashSet<StickerCollection> newItems = new HashSet<>(newCollections);
            newItems.removeAll(new HashSet<>(localCollections));

            // check collections that have been changed
            HashSet<StickerCollection> equalItems = new HashSet<>(newCollections);
            // Nothing in removeItems is in the server set, so this removes nothing and equalItems
            // holds every server collection. Server-only ones are skipped by the null lookup in
            // updateChangedCollections.
            equalItems.removeAll(removeItems);

            // update
            if (!equalItems.isEmpty()) {
                updateChangedCollections(equalItems);
            }
            // insert
            if (!newItems.isEmpty()) {
                List<StickerCollection> needInsertCollection = new ArrayList<>(newItems);
                for (StickerCollection collection : needInsertCollection) {
                    if (collection.isSticky() == 1 && !collection.isDownloaded()) {
                        collection.setLastSticky(TimeHelper.getCurrentTime());
                    }
                    collection.setIsNew(true);
                    collection.setLastLocalUpdate(collection.getLastServerUpdate() + 1);
                    collection.setLastInfoUpdate(collection.getLastInfoUpdate() + 1);
                }
                // collections is the live local list, so inserted items appear without reloading
                // from the database.
                collections.addAll(needInsertCollection);
                stickerDataSource.insertListStickerCollections(needInsertCollection);
            }
        }
    }

    /**
     * Updates changed collections with new data from the server.
     * <p>
     * This method compares local collections with new server collections.
     * - If changes are detected, copy the new information into the local collection.
     * - If the last server update is newer than the last local update, the stickers of the collection must be reloaded.
     * - The default collection is downloaded again when it is not downloaded or its stickers must be reloaded.
     * - Changed collections, and non-default collections whose stickers must be reloaded, are updated in the database.
     *
     * @param equalCollections The collections that match between local data and server data.
     */
    private void updateChangedCollections(HashSet<StickerCollection> equalCollections) {
        HashMap<Integer, StickerCollection> mapLocalCollection = new HashMap<>();
        // When two collections share a server id, the later one in the list wins.
        for (StickerCollection collection : collections) {
            mapLocalCollection.put(collection.getServerId(), collection);
        }

        List<StickerCollection> needUpdateCollection = new ArrayList<>();
        for (StickerCollection newCollection : equalCollections) {
            boolean needUpdate = false;
            StickerCollection collection = mapLocalCollection.get(newCollection.getServerId());
            // Collections that exist only on the server reach here and are skipped; the insert
            // step of updateCollections adds them.
            if (collection == null) continue;
            // check exist modify
            if (isCollectionChanged(collection, newCollection)) {
                needUpdate = true;
                // update info
                copyCollectionFields(collection, newCollection);
            }
            // check notify
            boolean isNeedLoadSticker = false;
            // The stored timestamps sit one above the server value, so reloading needs the server
            // to move by at least two. Example: server 100 is stored as lastLocalUpdate 101; a
            // later 101 is not newer, 102 is.
            if (collection.getLastLocalUpdate() < newCollection.getLastServerUpdate()) {
                AppLogger.info(TAG, "need to update item of collection " + collection.getServerId());
                // need notify client update info
                isNeedLoadSticker = true;
                collection.setLastServerUpdate(newCollection.getLastServerUpdate());
            }
            // check default
            if (collection.isDefault() == 1) {
                defaultCollection = collection;
                // update list sticker item
                if (!defaultCollection.isDownloaded() || isNeedLoadSticker) {
                    defaultCollection.setLastLocalUpdate(newCollection.getLastServerUpdate() + 1);
                    downloadDefaultSticker();
                }
            }

            // && binds tighter than ||, so this reads needUpdate || (isNeedLoadSticker && not
            // default). A default collection that only needs its stickers reloaded is not written
            // to the database here; its new lastLocalUpdate stays in memory.
            if (needUpdate || isNeedLoadSticker && collection.isDefault() != 1) {
                needUpdateCollection.add(collection);
            }
        }

        if (!needUpdateCollection.isEmpty()) {
            stickerDataSource.updateListStickerCollections(needUpdateCollection);
        }
    }

    /**
     * Checks if a collection has changed compared to another collection.
     * <p>
     * This method compares the following fields to determine if the collection has been updated:
     * - Last server update timestamp
     * - Last info update timestamp
     * - Sticky list state
     * - Default collection flag
     * - Sticker count
     * - Collection name (if not null)
     * - Collection preview path (if not null)
     * - Collection icon path (if not null)
     * - Collection order
     *
     * @param collection    The local collection to check for changes.
     * @param newCollection The new collection from the server to compare against.
     * @return true if any of the fields differ, indicating the collection has been changed.
     */
    private boolean isCollectionChanged(StickerCollection collection, StickerCollection newCollection) {
        // copyCollectionFields stores the server timestamps plus one, so resending the same data
        // is not a change. Example: server 100 is stored as 101, and 101 < 100 is false.
        if (collection.getLastServerUpdate() < newCollection.getLastServerUpdate()) {
            return true;
        } else if (collection.getLastInfoUpdate() < newCollection.getLastInfoUpdate()) {
            return true;
        } else if (collection.isSticky() != newCollection.isSticky()) {
            return true;
        } else if (collection.isDefault() != newCollection.isDefault()) {
            return true;
        } else if (collection.getNumberSticker() != newCollection.getNumberSticker()) {
            return true;
        } else if (newCollection.getCollectionName() != null && !newCollection.getCollectionName().equals(collection.getCollectionName())) {
            return true;
        } else if (newCollection.getCollectionPreviewPath() != null && !newCollection.getCollectionPreviewPath().equals(collection.getCollectionPreviewPath())) {
            return true;
        } else if (newCollection.getCollectionIconPath() != null && !newCollection.getCollectionIconPath().equals(collection.getCollectionIconPath())) {
            return true;
        } else return collection.getOrder() != newCollection.getOrder();
    }

    private void copyCollectionFields(StickerCollection collection, StickerCollection newCollection) {
        // need to set last sticky
        if (collection.isSticky() == 0 && newCollection.isSticky() == 1 && !collection.isDownloaded()) {
            collection.setLastSticky(TimeHelper.getCurrentTime());
        }
        collection.setIsSticky(newCollection.isSticky());
        collection.setIsDefault(newCollection.isDefault());
        collection.setLastInfoUpdate(newCollection.getLastInfoUpdate() + 1);
        // Stored one above the server value so the same response is not treated as changed again
        // on the next sync.
        collection.setLastServerUpdate(newCollection.getLastServerUpdate() + 1);
        collection.setCollectionName(newCollection.getCollectionName());
        collection.setCollectionPreviewPath(newCollection.getCollectionPreviewPath());
        collection.setCollectionIconPath(newCollection.getCollectionIconPath());
        collection.setNumberSticker(newCollection.getNumberSticker());
        collection.setOrder(newCollection.getOrder());
    }

    /**
     * Rebuilds the sticker index grouped by collection ID.
     */
    private void rebuildStickerIndex(List<StickerItem> stickers) {
        HashMap<Integer, ArrayList<StickerItem>> map = new HashMap<>();
        for (StickerItem sticker : stickers) {
            int key = sticker.getCollectionId();
            ArrayList<StickerItem> items;
            if (map.containsKey(key)) {
                items = map.get(key);
            } else {
                items = new ArrayList<>();
                map.put(key, items);
            }
            items.add(sticker);
        }
        stickersByCollection = map;
    }


    public StickerCollection findCollection(long collectionId) {
        if (collections != null && !collections.isEmpty()) {
            for (StickerCollection collection : collections) {
                if (collection != null && collection.getServerId() == collectionId) {
                    return collection;
                }
            }
        }
        return null;
    }

    public void saveServerCollection(StickerCollection serverCol) {
        // Matching is by server id. A collection seen for the first time and not downloaded is
        // stored as deleted (-1), which keeps it out of the store list.
        long collectionRowId = getLocalIdByServerId(serverCol.getServerId());
        if (collectionRowId != -1) {
            serverCol.setLocalId(collectionRowId);
            updateCollection(serverCol);
        } else {
            if (!serverCol.isDownloaded())
                serverCol.setCollectionState(-1);
            saveCollection(serverCol);
        }
    }

    /**
     * update collection
     */
    public void updateCollection(StickerCollection collection) {
        stickerDataSource.updateStickerCollection(collection);
        // The list is replaced with what the DAO returns, so collection objects held elsewhere may
        // no longer be the ones in the list.
        collections = stickerDataSource.getAllStickerCollections();
        updateCollectionLists();
    }

    /**
     * Inserts sticker collection data into the data source and reloads collections.
     */
    public void saveCollection(StickerCollection collection) {
        stickerDataSource.insertStickerCollection(collection);
        reloadCollection(collection);
    }

    private long getLocalIdByServerId(int serverId) {
        for (StickerCollection itemCollection : collections) {
            if (itemCollection.getServerId() == serverId) {
                return itemCollection.getLocalId();
            }
        }
        return -1;
    }

    /**
     * Updates all collections and reloads data.
     */
    public void reloadAll() {
        // Order matters: loadStickers reads collections, and updateCollectionLists needs them
        // loaded.
        collections = stickerDataSource.getAllStickerCollections();
        loadStickers();
        initRecentStickers();
        updateCollectionLists();
        loadNewCollectionIds();
    }

    /**
     * Rebuilds the sticky and store collection lists from the loaded collections
     * and picks the default collection.
     */
    private void updateCollectionLists() {
        List<StickerCollection> tempStore = new ArrayList<>();
        stickyCollections = new ArrayList<>();
        // filter list collection: ATTENTION LIST IS ORDERED
        for (StickerCollection collection : collections) {
            if (collection.isDefault() != 0) { // default collection
                defaultCollection = collection;
            } else if (collection.getCollectionState() != -2) { // ko lay cac collection ko duoc kich hoat
                if (collection.getCollectionState() == 0
                        || (collection.getCollectionState() == -1
                        && collection.isDownloaded())) {// ko lay cac collection bi xoa
                    tempStore.add(collection);
                    if (collection.isSticky() == 1 || collection.isDownloaded()) {
                        stickyCollections.add(collection);
                    }
                }
            }
        }

        Collections.sort(stickyCollections, SortComparators.stickerLastStickyComparator());
        Collections.sort(tempStore, SortComparators.stickerOrderComparator());
        storeCollections = tempStore;
    }

    /**
     * Cleans up queued collection downloads and resets download state.
     *
     * @return 3 if queued downloads were cleared, -1 if none were queued.
     */
    public int clearDownloadingIds() {
        // The return codes are 3 when queued ids were cleared and -1 when there were none.
        if (downloadingIds == null || downloadingIds.isEmpty()) return -1;
        downloadingIds = new HashSet<>();
        return 3;
    }

    /**
     * Loads new sticker collection IDs from shared preferences.
     */
    private void loadNewCollectionIds() {
        // On a JSONException newCollectionIds keeps its previous value, which may still be null.
        // The "[]" default gives an empty list.
        String collectionIdsStr = prefs.getString("new_stickers_from_server_v2", "[]");
        try {
            JSONArray collectionIds = new JSONArray(collectionIdsStr);
            int size = collectionIds.length();
            newCollectionIds = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                newCollectionIds.add(collectionIds.optInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the recent stickers list from the default sticker set.
     */
    private void initRecentStickers() {
        // subList(0, size) covers the whole array, so defaultRecent is a full copy of
        // DEFAULT_RECENT_STICKERS.
        int size = HtmlEmoticonParser.DEFAULT_RECENT_STICKERS.length;
        ArrayList<StickerItem> defaultRecent = new ArrayList<>();
        defaultRecent.addAll(Arrays.asList(HtmlEmoticonParser.DEFAULT_RECENT_STICKERS).subList(0, size));
        ArrayList<StickerItem> recentItems = loadRecentStickers();

        ArrayList<StickerItem> stickerInvalid = new ArrayList<>();
        ArrayList<StickerItem> stickerValid = new ArrayList<>();
        for (StickerItem item : recentItems) {
            if (item.getCollectionId() == -1 || item.getCollectionId() == 47 ||
                    item.getCollectionId() == 73) {
                stickerInvalid.add(item);
            } else {
                stickerValid.add(item);
            }
        }

        if (!stickerInvalid.isEmpty()) {
            stickerDataSource.deleteListRecentItems(stickerInvalid);
        }

        // With no usable stored recents, the defaults are used as they are.
        if (stickerValid.isEmpty()) {
            recentStickers = defaultRecent;
        } else {
            recentStickers = new ArrayList<>();
            // sort to get the latest element
            Collections.sort(stickerValid, SortComparators.recentTimeComparator());
            // Merges the recent sticker list with the default stickers when there are fewer than 20 recent stickers.
            if (stickerValid.size() >= 20) { // if the list returned from the db has at least 20 elements
                recentStickers.addAll(stickerValid.subList(0, 20));
            } else {
                int toGet = 20 - stickerValid.size();
                defaultRecent.removeAll(stickerValid);// get remove_stickers
                if (!defaultRecent.isEmpty()) {
                    if (defaultRecent.size() > toGet)
                        recentStickers.addAll(defaultRecent.subList(0, toGet));
                    else
                        recentStickers.addAll(defaultRecent);
                }

                // Inserting at index 0 puts the stored items ahead of the defaults that were added
                // just above.
                recentStickers.addAll(0, stickerValid);
            }
        }
    }

    /**
     * Loads recently used stickers from the data source.
     */
    private ArrayList<StickerItem> loadRecentStickers() {
        return stickerDataSource.getAllRecentItems();
    }

    /**
     * Loads collection data from file system and updates database.
     *
     * @param collectionId The id of collection to load data from file system and update database    .
     */
    public void loadCollectionFromFile(int collectionId) {
        try {
            String collectionStr = null;
            String path = AppConstants.StoragePaths.externalDir + "/.Sticker/" + collectionId
                    + "/";
            File fileConfig = new File(path, "info.json");
            if (!fileConfig.exists())
                return;

            // info.json is memory-mapped and decoded with the platform default charset.
            FileInputStream inputStream = new FileInputStream(fileConfig);
            try {
                FileChannel fc = inputStream.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                collectionStr = Charset.defaultCharset().decode(bb)
                        .toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                inputStream.close();
            }
            AppLogger.warn(TAG, "get file content: " + collectionStr);
            // If reading failed, collectionStr is still null, this parse throws, and the outer
            // catch ends the method without changes.
            JSONObject responseObject = new JSONObject(collectionStr);
            // parse info, don't need to parse store collection list
            if (responseObject.has("stickerCollection")) {
                JSONArray stickerCollection = responseObject.getJSONArray("stickerCollection");
                if (stickerCollection != null && stickerCollection.length() > 0) {
                    // Only the first entry of stickerCollection is used.
                    JSONObject objectCollection = stickerCollection.getJSONObject(0);
                    StickerCollection moreCollection = new StickerCollection();
                    moreCollection.setDataFromJsonObject(objectCollection);
                    // insert sticker
                    ArrayList<StickerItem> stickers = new ArrayList<>();
                    JSONArray stickerDetailArr = objectCollection.getJSONArray("stickers");
                    if (stickerDetailArr != null && stickerDetailArr.length() > 0) {
                        for (int i = 0, size = stickerDetailArr.length(); i < size; i++) {
                            StickerItem item = new StickerItem();
                            item.parseFromJson(stickerDetailArr.getJSONObject(i), collectionId, path);
                            // Stickers loaded from the local folder are treated as already
                            // downloaded.
                            item.setImageDownloaded(true);
                            item.setAudioDownloaded(true);
                            stickers.add(item);
                        }
                    }
                    // An empty sticker array makes refreshCollectionStickers return without
                    // touching stored stickers.
                    refreshCollectionStickers(collectionId, stickers);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateSticker(StickerItem sticker) {
        stickerDataSource.updateStickerItem(sticker);
    }

    public StickerItem findStickerInCollection(int collectionRemoteId, int stickerId) {
        ArrayList<StickerItem> stickers = stickersByCollection.get(collectionRemoteId);
        if (stickers == null || stickers.isEmpty()) return null;
        for (StickerItem sticker : stickersByCollection.get(collectionRemoteId)) {
            if (sticker.getStickerId() == stickerId) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * Reconciles local sticker state with fresh data.
     * <p>
     * Deletes local stickers missing from the new items, updates stickers that
     * are not fully downloaded, inserts new stickers and then rebuilds the
     * sticker index.
     *
     * @param collectionId The id of the collection being updated.
     * @param newItems     The new sticker items.
     */
    private void refreshCollectionStickers(int collectionId, ArrayList<StickerItem> newItems) {
        // A negative id or an empty list does nothing, so an empty source never wipes a
        // collection.
        if (collectionId < 0 || newItems == null || newItems.isEmpty()) return;

        ArrayList<StickerItem> localItems = stickersByCollection.get(collectionId);
        if (localItems == null || localItems.isEmpty()) {
            stickerDataSource.insertListStickerItems(newItems);
            stickers.addAll(newItems);
        } else {
            // update data(ko phai delete all, insert) => can xac dinh cac item can add, update
            HashSet<StickerItem> setLocalIssue = new HashSet<>(localItems);
            HashSet<StickerItem> setNewIssue = new HashSet<>(newItems);

            // remove items
            setLocalIssue.removeAll(new HashSet<>(newItems));
            if (!setLocalIssue.isEmpty()) {
                stickerDataSource.deleteListStickerItems(new ArrayList<>(setLocalIssue));
                stickers.removeAll(new ArrayList<>(setLocalIssue));
            }
            // update list sticker
            ArrayList<StickerItem> needUpdateItems = stickersByCollection.get(collectionId);
            if (needUpdateItems != null && !needUpdateItems.isEmpty()) {
                ArrayList<StickerItem> tobeUpdated = new ArrayList<>();
                for (StickerItem item : needUpdateItems) {
                    if (!item.isImageDownloaded() || !item.isAudioDownloaded()) {
                        StickerItem mergedSticker = mergeLocalStickerState(item, newItems);
                        tobeUpdated.add(mergedSticker);
                    }
                }
                if (!tobeUpdated.isEmpty()) {
                    stickerDataSource.updateListStickerItems(tobeUpdated);
                }
            }
            // new Items
            setNewIssue.removeAll(new HashSet<>(localItems));
            if (!setNewIssue.isEmpty()) {
                ArrayList<StickerItem> listInsert = new ArrayList<>(setNewIssue);
                stickerDataSource.insertListStickerItems(listInsert);
                stickers.addAll(listInsert);
            }
        }

        // The index is rebuilt only here, so the steps above still see the index as it was on
        // entry.
        rebuildStickerIndex(stickers);
    }

    /**
     * Merges the download state of the new sticker items into a local sticker and returns it.
     * <p>
     * If a new sticker with the same sticker id exists, the local sticker is
     * marked as downloaded and takes the new sticker's file paths. If there
     * are no new stickers, the local sticker is marked as not downloaded.
     *
     * @param local The locally stored sticker to update.
     * @param news  The list of new sticker items.
     * @return The provided local sticker instance.
     */
    private StickerItem mergeLocalStickerState(StickerItem local, ArrayList<StickerItem> news) {
        if (news == null || news.isEmpty()) {
            local.setImageDownloaded(false);
            local.setAudioDownloaded(false);
        } else {
            for (StickerItem sticker : news) {
                // When no new item has the same sticker id, the local item comes back unchanged.
                if (sticker.getStickerId() == local.getStickerId()) {
                    local.setImageDownloaded(true);
                    local.setAudioDownloaded(true);
                    local.setImagePath(sticker.getImagePath());
                    local.setAudioPath(sticker.getAudioPath());
                }
            }
        }
        return local;
    }


    public ArrayList<StickerItem> parseStickersJson(String json) throws JSONException {
        // Returns null, never an empty list, for an empty string or an empty array.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        JSONArray stickerArr = new JSONArray(json);
        ArrayList<StickerItem> stickers = new ArrayList<>();
        if (stickerArr.length() > 0) {
            for (int i = 0, size = stickerArr.length(); i < size; i++) {
                JSONObject stickerObject = stickerArr.getJSONObject(i);
                StickerItem items = new StickerItem();
                items.parseFromJson(stickerObject);
                stickers.add(items);
            }
        } else {
            return null;
        }
        return stickers;
    }

    /**
     * Request to server to get list all sticker
     */
    public void requestStickerList(boolean getFromServer) {
        if (getFromServer) {
            // The flag is written with commit before the request is sent. When called unforced,
            // the stored flag still forces a server fetch.
            prefs.edit().putBoolean("PREF_FORCE_GET_STICKER_NOT_DONE", true).commit(); // request to server
        } else {
            getFromServer = prefs.getBoolean("PREF_FORCE_GET_STICKER_NOT_DONE", false);
        }
        // Unforced calls within the recent-update window make no request.
        if (TimeHelper.isRecentlyUpdated(lastListUpdateTime) && !getFromServer) {
            return;
        }
        AccountManager accountBusiness = app.getAccountManager();
        if (!accountBusiness.hasCountryCode() || !NetworkHelper.isNetworkAvailable(app))
            return;
        ReengAccount account = accountBusiness.getCurrentUser();
        String msisdn = ServiceUrls.encodeUrl(account.getPhoneNumber());
        String pathTemp = DomainManager.getInstance(app).getApiPath(AppConstants.ServiceCommand.GET_ALL_STICKER);
        long timeStamp = TimeHelper.getCurrentTime();
        // The same timeStamp goes into the token and the URL, so both must come from this one
        // value.
        String tokenKey = ServiceUrls.sendTokenAndTimestampMd5(app, account.getPhoneNumber(), account.getToken(), timeStamp);
        tokenKey = ServiceUrls.encodeUrl(tokenKey);
        // The argument order (msisdn, timestamp, token, region) must match the placeholders in the
        // GET_ALL_STICKER template.
        String path = String.format(pathTemp, msisdn, String.valueOf(timeStamp), tokenKey, account.getRegion());
        // Only the template is logged, not the filled path carrying the token.
        AppLogger.warn(TAG, "url: " + pathTemp);
        StringRequest request = new StringRequest(Request.Method.GET, path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    AppLogger.warn(TAG, "onResponse: " + response);
                    handleCollectionResponse(response);
                } catch (JsonSyntaxException e) {
                    AppLogger.error(TAG, "JsonSyntaxException", e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "Error:", error);
            }
        });
        VolleyRequestManager.getInstance(app).addToRequestQueue(request, TAG, false);
    }

    /**
     * Handles the sticker collection JSON response from the server.
     * <p>
     * Parses the response, updates local collections, applies store metadata,
     * refreshes the collection lists, and stores new collection ids.
     *
     * @param response The raw JSON response string from the server.
     */
    private void handleCollectionResponse(String response) {
        StickerCollectionResponse collectionResponse = new Gson().fromJson(
                response,
                StickerCollectionResponse.class
        );
        // Order matters: collections are merged first so store info also applies to newly inserted
        // ones, and the visible lists are rebuilt only after all states are settled.
        if (200 == collectionResponse.getCode()) {
            // update data(ko phai delete all, insert) => can xac dinh cac item can add, remove, update
            updateCollections(collections, collectionResponse.getStickerCollection());

            // update store info
            applyStoreInfo(collectionResponse.getStoreInfo());

            // update collection list
            updateCollectionLists();

            lastListUpdateTime = TimeHelper.getCurrentTime();
            prefs.edit().putLong("TIMESTAMP_GET_LIST_STICKER", lastListUpdateTime)
                    .putBoolean("PREF_FORCE_GET_STICKER_NOT_DONE", false).apply();

            // save new collections
            try {
                // The response is parsed again with org.json to read storeInfo.newCollections
                // directly. A missing storeInfo makes parseNewCollectionIds throw, and this catch
                // swallows it.
                parseNewCollectionIds(new JSONObject(response));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Extracts and saves the list of new collection ids from the response root object.
     *
     * @param rootObject The root JSON object.
     */
    private void parseNewCollectionIds(JSONObject rootObject) {
        JSONObject storeInfoObject = rootObject.optJSONObject("storeInfo");
        JSONArray newCollectionIds = storeInfoObject.optJSONArray("newCollections");
        this.newCollectionIds = new ArrayList<>();

        if (newCollectionIds != null && newCollectionIds.length() != 0) {
            // Persisted so loadNewCollectionIds can restore the same ids after a restart. An empty
            // or missing array is stored as "[]".
            prefs.edit().putString("new_stickers_from_server_v2", newCollectionIds.toString()).commit();
            int size = newCollectionIds.length();
            for (int i = 0; i < size; i++)
                this.newCollectionIds.add(newCollectionIds.optInt(i));
        } else {
            prefs.edit().putString("new_stickers_from_server_v2", "[]").commit();
        }
    }

    /**
     * Applies server store info to local collection state.
     * <p>
     * Updates collection state for deleted or disabled collections based on
     * the store info response.
     *
     * @param storeInfo The store info returned from the server.
     */
    private void applyStoreInfo(StickerCollectionResponse.StoreInfo storeInfo) {
        if (storeInfo == null) return;

        if (collections == null || collections.isEmpty()) return;

        ArrayList<Integer> deletedCollectionIds = storeInfo.getDeletedCollections();
        ArrayList<Integer> disabledCollectionIds = storeInfo.getDisabledCollections();
        ArrayList<StickerCollection> needUpdateCollections = new ArrayList<>();

        for (StickerCollection collection : collections) {
            if (collection == null) continue;

            // Server disabled this collection.
            if (disabledCollectionIds != null
                    && disabledCollectionIds.contains(collection.getServerId())) {
                if (collection.getCollectionState() == -2) {
                    continue;
                }
                collection.setCollectionState(-2);
                needUpdateCollections.add(collection);
                continue;
            }

            // Server marked this collection as deleted.
            if (deletedCollectionIds != null
                    && deletedCollectionIds.contains(collection.getServerId())) {
                if (collection.getCollectionState() == -1) {
                    continue;
                }
                collection.setCollectionState(-1);
                needUpdateCollections.add(collection);
                continue;
            }

            // Restore state if collection was previously deleted/disabled locally.
            if (collection.getCollectionState() == 0) {
                continue;
            }
            collection.setCollectionState(0);
            needUpdateCollections.add(collection);
        }

        // The list is written even when empty.
        stickerDataSource.updateListStickerCollections(needUpdateCollections);
    }

    /**
     * Marks an id as downloading.
     *
     * @param localId The id to mark.
     */
    public void addDownloadingId(int localId) {
        if (downloadingIds == null) {
            downloadingIds = new HashSet<>();
        }
        downloadingIds.add(localId);
    }

    /**
     * Removes the downloading mark of an id.
     */
    public void removeDownloadingId(int localId) {
        if (downloadingIds != null && !downloadingIds.isEmpty()) {
            downloadingIds.remove(localId);
        }
    }

    public ArrayList<StickerItem> getRecentStickers() {
        return recentStickers;
    }

    public List<StickerCollection> getStickyCollections() {
        return stickyCollections;
    }

    public List<StickerCollection> getStoreCollections() {
        return storeCollections;
    }

    public StickerCollection findCollectionByServerId(long collectionRemoteId) {
        if (collections == null || collections.isEmpty())
            return null;
        for (StickerCollection item : collections) {
            if (item != null && item.getServerId() == collectionRemoteId) {
                return item;
            }
        }
        return null;
    }

    public ArrayList<Integer> getNewCollectionIds() {
        loadNewCollectionIds();
        ArrayList<Integer> newIds = (ArrayList<Integer>) newCollectionIds;
        // An id stays in the result unless its collection is already stored locally and no longer
        // flagged new.
        for (StickerCollection collection : collections) {
            // co trong list content moi
            //chua add vao localColection
            if (isNewCollection(collection.getServerId()) && !collection.isNew()) {
                int position = newIds.indexOf(collection.getServerId());
                // position is an int, so this calls remove(int index), not remove(Object). indexOf
                // cannot return -1 here because isNewCollection just found the id. With duplicate
                // ids, only the first copy is removed.
                newIds.remove(position);
            }
        }
        return newIds;
    }

    /**
     * Get gif path from gif id
     *
     * @param gifId  gif id
     * @param format file extension
     */
    public String getGifPath(String gifId, String format) {
        // Example: gifId "abc" with format "gif" gives externalDir + "/.Gif/abc.gif".
        String gifPath = AppConstants.StoragePaths.externalDir + "/.Gif/" + gifId + "." + format;
        return gifPath;
    }

    public StickerCollection getDefaultCollection() {
        return defaultCollection;
    }

    /**
     * Resets a sticker collection so that it can be downloaded again.
     * <p>
     * Removes local collection data unless the collection is sticky or default,
     * resets its downloaded and lastSticky state, marks it as new, and saves
     * the updated collection in the data source.
     *
     * @param collection The collection to reset.
     */
    public void redownloadCollection(StickerCollection collection) {
        // Sticky and default collections keep their files; only the flags are reset.
        if (collection.isSticky() != 1 && collection.isDefault() != 1) {
            app.getDataManager().deleteStickerCollectionData(collection.getServerId());
        }
        collection.setDownloaded(false);
        collection.setLastSticky(0);
        collection.setIsNew(true);
        updateCollection(collection);
    }

    public void updateStickerPaths() {
        // Replace /Mocha/.Sticker → /Mocha_Timor/.Sticker
        if (stickers != null) {
            ArrayList<StickerItem> updatedStickers = new ArrayList<>();
            for (StickerItem sticker : stickers) {
                boolean isUpdate = false;
                // Every sticker with a non-null path is counted as updated, even when the pattern
                // did not match.
                if (sticker.getImagePath() != null) {
                    Matcher imageMatcher = oldStickerPathPattern.matcher(sticker.getImagePath());
                    String newImagePath = imageMatcher.replaceAll(newStickerPath);
                    sticker.setImagePath(newImagePath);
                    isUpdate = true;
                }
                if (sticker.getAudioPath() != null) {
                    Matcher audioMatcher = oldStickerPathPattern.matcher(sticker.getAudioPath());
                    String newAudioPath = audioMatcher.replaceAll(newStickerPath);
                    sticker.setAudioPath(newAudioPath);
                    isUpdate = true;
                }
                if (isUpdate) {
                    updatedStickers.add(sticker);
                }
            }
            stickerDataSource.updateStickerItemPaths(updatedStickers);
        }
    }

    /**
     * A sync command from the server: the next sticker list check asks the server.
     */
    public void setNeedReloadSticker(boolean needReload) {
        prefs.edit().putBoolean("PREF_FORCE_GET_STICKER_NOT_DONE", needReload).apply();
    }

    public StickerCollection getStickerCollectionById(long collectionId) {
        return findCollectionByServerId(collectionId);
    }

    /**
     * A collection unzipped after download: it is marked downloaded and its stickers are read
     * from its info.json.
     */
    public void markCollectionDownloaded(int serverId) {
        StickerCollection collection = findCollectionByServerId(serverId);
        if (collection != null) {
            collection.setDownloaded(true);
            collection.setIsDownloading(false);
            updateCollection(collection);
        }
        loadCollectionFromFile(serverId);
    }

    /**
     * A newly downloaded collection is pinned: the other pinned ones (not fixed sticky) lose
     * their pin.
     */
    public void markNotSticky(int serverId) {
        if (collections == null) {
            return;
        }
        for (StickerCollection collection : collections) {
            if (collection.getServerId() != serverId && collection.isSticky() != 1 && collection.getLastSticky() > 0) {
                collection.setLastSticky(0);
                updateCollection(collection);
            }
        }
    }

    /**
     * Removes the stickers of a collection (rows, memory and files) before it is downloaded
     * again.
     */
    public void deleteStickerCollectionData(int serverId) {
        ArrayList<StickerItem> items = getStickersByCollection(serverId);
        if (items != null && !items.isEmpty()) {
            stickerDataSource.deleteListStickerItems(items);
            if (stickers != null) {
                stickers.removeAll(items);
            }
        }
        if (stickersByCollection != null) {
            stickersByCollection.remove(serverId);
        }
        deleteRecursive(new java.io.File(AppConstants.StoragePaths.externalDir + "/.Sticker/" + serverId));
    }

    private void deleteRecursive(java.io.File file) {
        if (file == null || !file.exists()) {
            return;
        }
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
