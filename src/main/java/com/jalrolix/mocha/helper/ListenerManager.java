/*
 * Keeps one process-wide registry with a listener list per event kind, and fans each event out to
 * every listener in the matching list in insertion order. Callers register with an add method,
 * later call the matching remove, and producers call a notify method that walks the list. Each
 * list is a CopyOnWriteArrayList, so a dispatch iterates a snapshot: a listener added or removed
 * during a dispatch does not change that dispatch. The add, remove and notify methods near the end
 * only forward to others under other names, so two names can reach the same list.
 */
package com.jalrolix.mocha.helper;

import com.jalrolix.mocha.database.model.BannerMocha;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.listener.FollowListener;
import com.jalrolix.mocha.listener.MarkerListener;
import com.jalrolix.mocha.listener.MessageListener;
import com.jalrolix.mocha.listener.NotifyListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.listener.SwipeVisibilityListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.BannerListener;
import com.jalrolix.mocha.network.transfer.DownloadListener;
import com.jalrolix.mocha.network.transfer.DownloadRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manage listener
 * 
 */

public class ListenerManager {

	private static final String tag = "o";
	/**
	 * Null until the first getInstance call creates it.
	 */
	private static ListenerManager instance = null;
	/**
	 * Contact listeners receive four events: init-complete result code, presence change, contacts
	 * change and roster change.
	 */
	private CopyOnWriteArrayList<ContactListener> contactListeners;
	/**
	 * Shared by three events: avatar change through onText, the notifyFacebookRequest result
	 * through onTextPair, and cover change through onTextB.
	 */
	private CopyOnWriteArrayList<NotifyListener> avatarListeners;
	/**
	 * Filled by addDataLoadListener and its forwarding names addListener, addPauseListener and
	 * addInitDataListener, so one listener added under two of them is still stored once; notified
	 * by notifyDataLoadComplete.
	 */
	private CopyOnWriteArrayList<PauseListener> dataLoadListeners;
	private CopyOnWriteArrayList<ClickHandler.ClickCallback> dialogListeners;
	private CopyOnWriteArrayList<MarkerListener> actionListeners;
	/**
	 * Notified with the loaded banner list by notifyBannerChanged.
	 */
	private CopyOnWriteArrayList<BannerListener> bannerListeners;
	/**
	 * Receives the end, success and failure events of uploads; this is the only list whose add and
	 * remove ignore a null listener.
	 */
	private CopyOnWriteArrayList<MessageListener> uploadListeners;
	/**
	 * Reached through both the load-complete and swipe-visibility names; notified by
	 * notifyLoadComplete and by notifyFeedChanged, which forwards to it.
	 */
	private CopyOnWriteArrayList<SwipeVisibilityListener> loadCompleteListeners;
	private CopyOnWriteArrayList<FollowListener> listDataListeners;
	/**
	 * Shared by the network and download add and remove names; gets completion and progress
	 * events, and unlike the other lists nothing is logged when it is empty.
	 */
	private CopyOnWriteArrayList<DownloadListener> networkListeners;

	/**
	 * Every list is created here, so the null checks in the notify methods always pass and only
	 * the empty check decides whether the method logs instead of dispatching.
	 */
	private ListenerManager() {
		contactListeners = new CopyOnWriteArrayList<>();
		avatarListeners = new CopyOnWriteArrayList<>();
		dataLoadListeners = new CopyOnWriteArrayList<>();
		dialogListeners = new CopyOnWriteArrayList<ClickHandler.ClickCallback>();
		actionListeners = new CopyOnWriteArrayList<>();
		bannerListeners = new CopyOnWriteArrayList<>();
		uploadListeners = new CopyOnWriteArrayList<>();
		loadCompleteListeners = new CopyOnWriteArrayList<>();
		listDataListeners = new CopyOnWriteArrayList<>();
		networkListeners = new CopyOnWriteArrayList<>();
	}

	/**
	 * Returns the single instance, creating it on the first call; every later call returns the
	 * same object, so a listener registered from one screen is seen by notifiers anywhere.
	 */
	public static ListenerManager getInstance() {
		if (instance == null)
			instance = new ListenerManager();
		return instance;
	}

	/**
	 * Passes resultCode unchanged to onCount2 of each contact listener; with none registered it
	 * only logs.
	 */
	public void notifyInitContactListComplete(int resultCode) {
		if (contactListeners != null && !contactListeners.isEmpty()) {
			Iterator<ContactListener> i = contactListeners.iterator();
			ContactListener mListener;
			// If a listener throws, the exception leaves this method and the listeners after it in
			// the list are not called for this event.
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onCount2(resultCode);
			}
		} else
			AppLogger.info(tag, "no listener for initContactListComplate");
	}

	/**
	 * Logs, then hands the same responseCode, image list instance and description to each upload
	 * listener in turn.
	 */
	public void notifyUploadEnd(int responseCode,
			ArrayList<ImageProfile> listImage, String des) {
		AppLogger.info(tag, "onUploadEnd");
		if (uploadListeners != null && !uploadListeners.isEmpty()) {
			Iterator<MessageListener> i = uploadListeners.iterator();
			MessageListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onUploadEnd(responseCode, listImage, des);
			}
		} else
			AppLogger.info(tag, "no listener for onUploadEnd");
	}

	/**
	 * A listener already present by equals is skipped, so registering twice still gives one
	 * callback per event.
	 */
	public void addBannerListener(BannerListener listener) {
		if (!bannerListeners.contains(listener))
			bannerListeners.add(listener);
	}

	public void notifyUploadFail(ImageProfile image) {
		AppLogger.info(tag, "onUploadFail");
		if (uploadListeners != null && !uploadListeners.isEmpty()) {
			Iterator<MessageListener> i = uploadListeners.iterator();
			MessageListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onUploadFail(image);
			}
		} else
			AppLogger.info(tag, "no listener for onUploadFail");
	}

	/**
	 * Passes the same contact object to onPresenceChanged of every contact listener.
	 */
	public void notifyPresenceChanged(ContactModel contact) {
		if (contactListeners != null && !contactListeners.isEmpty()) {
			Iterator<ContactListener> i = contactListeners.iterator();
			ContactListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onPresenceChanged(contact);
			}
		} else
			AppLogger.info(tag, "no listener for presence changed");
	}

	/**
	 * Null is ignored here, while the other add methods check only for duplicates.
	 */
	public void addUploadListener(MessageListener listener) {
		if (listener != null && !uploadListeners.contains(listener))
			uploadListeners.add(listener);
	}

	public void addContactListener(ContactListener listener) {
		if (!contactListeners.contains(listener))
			this.contactListeners.add(listener);
	}

	public void addLoadCompleteListener(SwipeVisibilityListener listener) {
		if (!loadCompleteListeners.contains(listener))
			this.loadCompleteListeners.add(listener);
	}

	public void addListDataListener(FollowListener listener) {
		if (!listDataListeners.contains(listener))
			this.listDataListeners.add(listener);
	}

	public void addDataLoadListener(PauseListener listener) {
		if (!dataLoadListeners.contains(listener))
			this.dataLoadListeners.add(listener);
	}

	public void addActionListener(MarkerListener listener) {
		if (!actionListeners.contains(listener))
			this.actionListeners.add(listener);
	}

	public void addAvatarListener(NotifyListener listener) {
		if (!avatarListeners.contains(listener))
			this.avatarListeners.add(listener);
	}

	public void addNetworkListener(DownloadListener listener) {
		if (!networkListeners.contains(listener))
			this.networkListeners.add(listener);
	}

	/**
	 * Reports a finished download to each network listener; with none registered nothing happens
	 * and nothing is logged.
	 */
	public void notifyNetworkPacket(DownloadRequest packet) {
		if (networkListeners != null && !networkListeners.isEmpty()) {
			Iterator<DownloadListener> i = networkListeners.iterator();
			DownloadListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onDownloadComplete(packet);
			}
		}
	}

	/**
	 * Forwards total size, loaded size and progress exactly as given; no range check is made here.
	 */
	public void notifyNetworkProgress(DownloadRequest packet,
			long totalSize, long loadedSize, int progress) {
		if (networkListeners != null && !networkListeners.isEmpty()) {
			Iterator<DownloadListener> i = networkListeners.iterator();
			DownloadListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onProgress(packet, totalSize, loadedSize, progress);
			}
		}
	}

	/**
	 * Gives the avatar URL to onText of every avatar listener; cover and notifyFacebookRequest
	 * events reach the same listeners through other callbacks.
	 */
	public void notifyAvatarChanged(String avatarUrl) {
		if (avatarListeners != null && !avatarListeners.isEmpty()) {
			Iterator<NotifyListener> i = avatarListeners.iterator();
			NotifyListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onText(avatarUrl);
			}
		} else
			AppLogger.info(tag, "no listener for onAvatar changed");
	}

	/**
	 * Reuses the avatar list but calls onTextPair with url, msisdn and result.
	 */
	public void notifyFacebookRequest(String url, String msisdn, int result) {
		if (avatarListeners != null && !avatarListeners.isEmpty()) {
			Iterator<NotifyListener> i = avatarListeners.iterator();
			NotifyListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onTextPair(url, msisdn, result);
			}
		} else
			AppLogger.info(tag, "no listener for onRequestFacebook changed");
	}

	public void notifyBannerChanged(ArrayList<BannerMocha> bannerList) {
		if (bannerListeners != null && !bannerListeners.isEmpty()) {
			Iterator<BannerListener> i = bannerListeners.iterator();
			BannerListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onBannersLoaded(bannerList);
			}
		} else
			AppLogger.info(tag, "no listener for onConfigBannerChanged");
	}

	/**
	 * Both flags go unchanged to onStateChanged of every load-complete listener.
	 */
	public void notifyLoadComplete(boolean success, boolean noPagging) {
		if (loadCompleteListeners != null && !loadCompleteListeners.isEmpty()) {
			Iterator<SwipeVisibilityListener> i = loadCompleteListeners
					.iterator();
			SwipeVisibilityListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onStateChanged(success, noPagging);
			}
		} else
			AppLogger.info(tag, "no listener for load data complate");
	}

	/**
	 * Calls onReady, which carries no data, on each contact listener; notifyRosterChanged calls
	 * onEmpty instead, so the two events stay distinct to listeners.
	 */
	public void notifyContactsChanged() {
		if (contactListeners != null && !contactListeners.isEmpty()) {
			Iterator<ContactListener> i = contactListeners.iterator();
			ContactListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onReady();
			}
		} else
			AppLogger.info(tag, "no listener for contacts changed");
	}

	/**
	 * Removing an absent listener is a no-op; because add rejects duplicates, one remove takes the
	 * listener out entirely.
	 */
	public void removeBannerListener(BannerListener listener) {
		if (bannerListeners.contains(listener))
			bannerListeners.remove(listener);
	}

	public void notifyUploadSuccess(ImageProfile imageSuccess) {
		AppLogger.info(tag, "onUploadSuccess");
		if (uploadListeners != null && !uploadListeners.isEmpty()) {
			Iterator<MessageListener> i = uploadListeners.iterator();
			MessageListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onUploadSuccess(imageSuccess);
			}
		} else
			AppLogger.info(tag, "no listener for onUploadSuccess");
	}

	/**
	 * A null listener is ignored.
	 */
	public void removeUploadListener(MessageListener listener) {
		if (listener != null && uploadListeners.contains(listener))
			uploadListeners.remove(listener);
	}

	public void removeContactListener(ContactListener listener) {
		if (contactListeners.contains(listener))
			this.contactListeners.remove(listener);
	}

	public void removeLoadCompleteListener(SwipeVisibilityListener listener) {
		if (loadCompleteListeners.contains(listener))
			this.loadCompleteListeners.remove(listener);
	}

	public void removeListDataListener(FollowListener listener) {
		if (listDataListeners.contains(listener))
			this.listDataListeners.remove(listener);
	}

	public void removeDataLoadListener(PauseListener listener) {
		if (dataLoadListeners.contains(listener))
			this.dataLoadListeners.remove(listener);
	}

	public void removeActionListener(MarkerListener listener) {
		if (actionListeners.contains(listener))
			this.actionListeners.remove(listener);
	}

	public void removeAvatarListener(NotifyListener listener) {
		if (avatarListeners.contains(listener))
			this.avatarListeners.remove(listener);
	}

	public void removeNetworkListener(DownloadListener listener) {
		if (networkListeners.contains(listener))
			this.networkListeners.remove(listener);
	}

	/**
	 * Logs the cover URL, then passes it to onTextB of every avatar listener.
	 */
	public void notifyCoverChanged(String coverUrl) {
		AppLogger.info(tag, "onCoverChange=" + coverUrl);
		if (avatarListeners != null && !avatarListeners.isEmpty()) {
			Iterator<NotifyListener> i = avatarListeners.iterator();
			NotifyListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onTextB(coverUrl);
			}
		} else
			AppLogger.info(tag, "no listener for onCoverChange");
	}

	public void notifyRosterChanged() {
		if (contactListeners != null && !contactListeners.isEmpty()) {
			Iterator<ContactListener> i = contactListeners.iterator();
			ContactListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onEmpty();
			}
		} else
			AppLogger.info(tag, "no listener for roster changed");
	}

	/**
	 * Calls addNewContact on each data-load listener; notifyDataLoaded forwards here.
	 */
	public void notifyDataLoadComplete() {
		if (dataLoadListeners != null && !dataLoadListeners.isEmpty()) {
			Iterator<PauseListener> i = dataLoadListeners.iterator();
			PauseListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.addNewContact();
			}
		} else
			AppLogger.info(tag, "no listener for load data complate");
	}

	/**
	 * Calls onFollow on each list-data listener, passing no data.
	 */
	public void notifyListDataLoadComplete() {
		if (listDataListeners != null && !listDataListeners.isEmpty()) {
			Iterator<FollowListener> i = listDataListeners.iterator();
			FollowListener mListener;
			while (i.hasNext()) {
				mListener = i.next();
				mListener.onFollow();
			}
		} else
			AppLogger.info(tag, "no listener for load data complate");
	}

	/**
	 * Same list as addNetworkListener, so adding a listener under both names stores it once and
	 * removing it under either name removes it.
	 */
	public void addDownloadListener(DownloadListener listener) {
		addNetworkListener(listener);
	}

	public void removeDownloadListener(DownloadListener listener) {
		removeNetworkListener(listener);
	}

	/** Data-load listeners (told when the app's data has loaded), under their callers' names. */
	public void addListener(PauseListener listener) {
		addDataLoadListener(listener);
	}

	public void removeListener(PauseListener listener) {
		removeDataLoadListener(listener);
	}

	public void addPauseListener(PauseListener listener) {
		addDataLoadListener(listener);
	}

	public void removePauseListener(PauseListener listener) {
		removeDataLoadListener(listener);
	}

	public void addInitDataListener(PauseListener listener) {
		addDataLoadListener(listener);
	}

	public void removeInitDataListener(PauseListener listener) {
		removeDataLoadListener(listener);
	}

	/**
	 * Same list as addLoadCompleteListener, so the listener also receives notifyFeedChanged calls.
	 */
	public void addSwipeVisibilityListener(SwipeVisibilityListener listener) {
		addLoadCompleteListener(listener);
	}

	public void removeSwipeVisibilityListener(SwipeVisibilityListener listener) {
		removeLoadCompleteListener(listener);
	}

	/**
	 * Forwards to notifyLoadComplete with the same two flags.
	 */
	public void notifyFeedChanged(boolean success, boolean noPaging) {
		notifyLoadComplete(success, noPaging);
	}

	public void notifyDataLoaded() {
		notifyDataLoadComplete();
	}
}
