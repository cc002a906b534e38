/*
 * Caches official accounts from OfficialAccountDao in memory, both as a list and as a map keyed by
 * server id for direct lookups. init must run first to obtain the DAO, and load then fills both
 * from the database and collects state-2 accounts into processingItems. updateOrAddItem creates
 * missing accounts through the DAO or saves changed ones, while removeItem and release only touch
 * memory. The display list, search results and name list are holders that callers set and read.
 */
package com.jalrolix.mocha.manager;

import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.dao.OfficialAccountDao;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.OfficialAccount;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * manager data
 */
public class MediaManager {
	private static final String TAG = "q";
	/**
	 * Set by callers through setMediaList; load and release reset it to an empty list, and
	 * removeItem drops entries from it.
	 */
	private ArrayList<OfficialAccount> mediaList;
	private ArrayList<OfficialAccount> mediaItems; // danh sach chua tat ca muc
	// trong db
	private ArrayList<OfficialAccount> searchResults;
	private ArrayList<String> nameList;

	/**
	 * Index from server id to account; addItem, load and removeItem keep it in step with
	 * mediaItems.
	 */
	private HashMap<String, OfficialAccount> mediaItemMap;
	private ArrayList<OfficialAccount> processingItems;
	private OfficialAccountDao mediaDb;
	private ApplicationController applicationController;

	public MediaManager(ApplicationController applicationController) {
		this.applicationController = applicationController;
	}

	private OfficialAccount addItem(String serverId, String alias, String avatarUrl, int state, int numOfLikes,
									int isLike) {
		// A negative row id from the DAO means the insert failed, so nothing is cached and null is
		// returned. mediaItems must already exist (after load or release), because it is not
		// created here.
		OfficialAccount item = mediaDb.createOfficialAccount(serverId, alias, avatarUrl, state, numOfLikes, isLike);
		if (item.getRowId() >= 0) {
			mediaItems.add(item);
			if (mediaItemMap == null)
				mediaItemMap = new HashMap<>();
			mediaItemMap.put(item.getServerId(), item);
			return item;
		} else {
			return null;
		}
	}

	public OfficialAccount getItem(String id) {
		// Returns null instead of throwing for a null id or an empty or missing map, as before
		// load has run.
		if (mediaItemMap == null || mediaItemMap.isEmpty() || id == null)
			return null;
		return mediaItemMap.get(id);
	}

	public void init() {
		mediaDb = OfficialAccountDao.getInstance(applicationController);
	}

	/**
	 * Drops an account from the lists in memory (not from the DB).
	 */
	public void removeItem(String serverId) {
		if (serverId == null || mediaItemMap == null) {
			return;
		}
		// The account taken from the map is then removed from each list that exists; an unknown id
		// changes nothing.
		OfficialAccount item = mediaItemMap.remove(serverId);
		if (item != null) {
			if (mediaItems != null) mediaItems.remove(item);
			if (mediaList != null) mediaList.remove(item);
			if (processingItems != null) processingItems.remove(item);
		}
	}

	public void saveItem(OfficialAccount item) {
		mediaDb.updateOfficialAccount(item);
	}

	/**
	 * New items are created with state 1. An existing item is saved only when a non-empty alias or
	 * avatar link differs. Both fields are then written as given, including one that is empty or
	 * null.
	 */
	public void updateOrAddItem(String serverId, String alias, String avatarUrl, int numOfLikes, int isLike) {
		OfficialAccount item = getItem(serverId);
		// A missing account is created with state 1; if the insert fails, addItem returns null and
		// nothing is cached.
		if (item == null)
			item = addItem(serverId, alias, avatarUrl, 1, numOfLikes, isLike);
		else {
			String currentTitle = item.getAlias(), currentImage = item.getDisplayName();
			// Example: stored alias A, call with alias B and an empty avatar link: the alias test
			// holds, so the alias becomes B and the empty link is written too before saving.
			if ((!TextUtils.isEmpty(alias) && !alias.equals(currentTitle))
					|| (!TextUtils.isEmpty(avatarUrl) && !avatarUrl.equals(currentImage))) {
				item.setAlias(alias);
				item.setAvatarUrl(avatarUrl);
				saveItem(item);
			}
		}
	}

	/**
	 * On log out: the accounts in memory are dropped; load() reads them again.
	 */
	public void release() {
		mediaList = new ArrayList<>();
		// Nulled instead of emptied, so getSearchResults and getNames hand out a fresh empty list
		// on their next call.
		searchResults = null;
		nameList = null;
		processingItems = new ArrayList<>();
		mediaItems = new ArrayList<>();
		mediaItemMap = new HashMap<>();
	}

	public void setMediaList(ArrayList<OfficialAccount> mediaList) {
		this.mediaList = mediaList;
	}

	public String getValueByKey(String key) {
		OfficialAccount item = getItem(key);
		return item != null ? item.getDisplayName() : null;
	}

	public void load() {
		mediaList = new ArrayList<>();
		processingItems = new ArrayList<>();
		// Needs init to have set mediaDb. A null result becomes an empty list, and the map and
		// processingItems are rebuilt from scratch, so repeated calls do not duplicate entries.
		mediaItems = mediaDb.getAllOfficialAccount();
		if (mediaItems == null) {
			mediaItems = new ArrayList<>();
		}
		mediaItemMap = new HashMap<>();
		for (OfficialAccount item : mediaItems) {
			mediaItemMap.put(item.getServerId(), item);
			// Accounts in state 2 are kept in processingItems as well as in the map and the full
			// list.
			if (item.getState() == 2) {
				processingItems.add(item);
			}
		}
	}

	public void setSearchResults(ArrayList<OfficialAccount> searchResults) {
		this.searchResults = searchResults;
	}

	public ArrayList<OfficialAccount> getMediaList() {
		return mediaList;
	}

	public ArrayList<String> getNames() {
		if (nameList == null) {
			nameList = new ArrayList<>();
		}
		return nameList;
	}

	public ArrayList<OfficialAccount> getSearchResults() {
		if (searchResults == null) {
			searchResults = new ArrayList<>();
		}
		return searchResults;
	}

	/**
	 * The callback interfaces below are only declared here; this class neither implements nor
	 * calls them.
	 */
	public interface ThreadLoadCallback {
		void onSuccess(ArrayList<OfficialAccount> msgs);

		void onError(int errorCode, String msg);
	}

	public interface ItemLoadCallback {
		void onSuccess(ArrayList<OfficialAccount> msgs);

		void onError(int errorCode, String msg);
	}

	public interface MediaLoadCallback {
		void onSuccess(ArrayList<MediaModel> msgs, int nextPage, String msg);

		void onError(int errorCode, String msg);
	}

	public interface CancelCallback {
		void onCancel2();

		void onError2(int code, String msg);
	}

	public interface ProgressCallback {
		void onProgress(int progressPercentage);

		void onComplete();
	}

}
