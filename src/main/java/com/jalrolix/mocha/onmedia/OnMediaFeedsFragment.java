/*
 * Shows a scrolling, paged list of feed items fetched through OnMediaService. FeedManager holds
 * the shared feed list, and the adapter is re-pointed at it after every change. A first load shows
 * the cached list, then requests the first page (empty row id). Pull-to-refresh repeats that
 * request, and reaching the list bottom requests the page after the last row id. Updates that
 * arrive while the user is scrolled down are held in FeedManager's new-feeds buffer until the user
 * returns to the top or taps the new-stories bar. Menus and confirm dialogs report back through
 * onItemClick2 by numeric id. XMPP and tab callbacks turn the feeds presence subscription on or
 * off.
 */
package com.jalrolix.mocha.onmedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalrolix.mocha.adapter.OnMediaAdapter;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedsModel;
import com.jalrolix.mocha.database.model.onmedia.TagOnMedia;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.listener.FeedViewListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.listener.SwipeVisibilityListener;
import com.jalrolix.mocha.listener.VisibilityListener;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.JsonHelper;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.OnMediaActionHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.PresenceSubscriptionManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.restful.OnMediaService;
import com.jalrolix.mocha.ui.FloatButton.FloatingActionButton;
import com.jalrolix.mocha.ui.OnMediaShareDialog;
import com.jalrolix.mocha.ui.SwipyRefresh.SwipyRefreshLayout;
import com.jalrolix.mocha.ui.SwipyRefresh.SwipyDirection;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements many listener interfaces. The adapter, FeedManager, XmppConnectionManager,
 * ListenerManager and the hosting activity all call back into this one object.
 */
@TargetApi(11)
public class OnMediaFeedsFragment extends Fragment implements TagOnMedia.OnClickTag, LoadStateListener,
        ClickHandler.ClickCallback, VisibilityListener, SwipeVisibilityListener, PauseListener, FeedViewListener, OnMediaShareDialog.OnMediaShareListener {
    private static final String TAG = "b";
    private View rootView;
    private SwipyRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private ListView listView;
    private OnMediaService restService;
    /**
     * True from the moment a page request is sent until its response or error arrives. Refresh,
     * loadMore and the bottom-of-list check read it so that only one page request is in flight.
     */
    private boolean isLoading = false;
    private View footerView;
    private HomeActivity activity;
    private OnMediaAdapter adapter;
    private ApplicationController app;
    private Resources resources;
    private LinearLayout loadMoreLayout;
    private FeedCommentListener connectionFeedListener;
    private OnMediaActionHelper actionHelper;
    private FloatingActionButton fab;
    private int gaAction;
    private int gaCategory;
    /**
     * Set when a page comes back empty. The scroll listener and loadMore then stop asking for
     * more. A non-empty page clears it again.
     */
    private boolean noMoreFeed = false;
    private StrangerMusicManager player;
    /**
     * True while the tab is shown. onXmppConnected reads it to decide whether to resubscribe.
     * onPause and onStop reset it.
     */
    private boolean visibleToUser = false;
    private FeedManager feedManager;
    /**
     * Read together with needsReload in onResume, which shows the metadata-failure dialog for this
     * URL.
     */
    private String pendingUrl;
    /**
     * Set in onSaveInstanceState and cleared in onResume.
     */
    private boolean savedState = false;
    private ClickHandler.ClickCallback itemListener;
    private ReengAccount currentUser;
    private LinearLayout newFeedLayout;
    /**
     * Kept by the scroll listener: true only while the first visible row is position 0.
     * onStateChanged uses it to choose between swapping in new feeds at once and showing the
     * new-stories bar.
     */
    private boolean atTop = true;
    private boolean needsReload = false;
    /**
     * Gate for OnClickUser. onResume sets it to true, and each OnClickUser call flips it.
     */
    private boolean userClickPending = false;

    /**
     * Flips the like flag and changes the like count by one. Example: liked with 5 likes, then
     * like=false gives isLike 0 and a count of 4. The model is changed in place, so re-pointing
     * the adapter at FeedManager's list is what redraws it.
     */
    private void updateLikeState(FeedModelOnMedia feedModel, boolean like) {
        int likeTypeToCalculate = 1;
        if (like) {
            feedModel.setIsLike(1);
        } else {
            likeTypeToCalculate = -1;
            feedModel.setIsLike(0);
        }
        long likes = feedModel.getFeedContent().getCountLike();
        long newLikes = likes + likeTypeToCalculate;
        feedModel.getFeedContent().setCountLike(newLikes);
        adapter.setListFeed(feedManager.getFeedList());
        adapter.notifyDataSetChanged();
    }

    /**
     * Requests one page of feeds. An empty rowId asks for the first page, and any other value asks
     * for the page after that row. With no connection it only toasts and clears both spinners, and
     * isLoading stays false so a later scroll or refresh can retry.
     */
    private void loadFeeds(final String rowId) {
        if (activity == null) return;

        if (!NetworkHelper.isConnectInternet(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            progressBar.setVisibility(View.GONE);
            refreshLayout.setRefreshing(false);
            return;
        }

        // Set before the call so that scroll events during the request cannot start a second one.
        isLoading = true;

        // Make the API call
        restService.getFeeds(rowId, new Response.Listener<RestAllFeedsModel>() {
            @Override
            public void onResponse(RestAllFeedsModel response) {
                AppLogger.info(TAG, "onResponse: getFeedOnMedia code: " + response.getCode());
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);

                // Any non-200 code leaves the list untouched; only the spinners have been cleared
                // above. deltaTime is the local clock minus the server clock. Example: a local
                // time of 1000500 and a server time of 1000000 store 500.
                if (response.getCode() == 200) {
                    long deltaTime = System.currentTimeMillis() - response.getCurrentTimeServer();
                    feedManager.setDeltaTime(deltaTime);
                    showFeeds(response.getData(), rowId);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path also hides the load-more footer, which loadMore made visible
                // before the request.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                loadMoreLayout.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                AppLogger.error(TAG, "error: " + error.toString());
            }
        });
    }


    /**
     * Applies a fetched page. For the first page (empty rowId) it replaces the list, clears the
     * new-feeds buffer and saves the cache. For later pages it appends to FeedManager's list.
     * filterFeeds runs on the incoming items before either path.
     */
    private void showFeeds(ArrayList<FeedModelOnMedia> feeds, String rowId) {
        loadMoreLayout.setVisibility(View.GONE);
        if (feeds == null || feeds.isEmpty()) {
            AppLogger.info(TAG, "nomore feed");
            noMoreFeed = true;
            // An empty later page keeps the current list and returns here, so onLoadFeedsDone is
            // not called in that case. An empty first page falls through and clears the list.
            if (!TextUtils.isEmpty(rowId)) return;
            feedManager.setFeedList(new ArrayList<FeedModelOnMedia>());
            adapter.setListFeed(new ArrayList<FeedModelOnMedia>());
            adapter.notifyDataSetChanged();
        } else {
            noMoreFeed = false;
            ArrayList<FeedModelOnMedia> newFeeds = feedManager.filterFeeds(feeds);
            if (TextUtils.isEmpty(rowId)) {
                feedManager.clearNewFeeds();
                feedManager.setFeedList(newFeeds);
                feedManager.saveFeedsToCache();
            } else {
                // Appends straight into the list object FeedManager returns, then hands that same
                // list to the adapter.
                feedManager.getFeedList().addAll(newFeeds);
            }
            AppLogger.info(TAG, "load data done: " + feedManager.getFeedList().size());
            adapter.setListFeed(feedManager.getFeedList());
            adapter.notifyDataSetChanged();
        }
        feedManager.onLoadFeedsDone();
    }

    /**
     * Shows an alert with the metadata-failure text; the URL is passed along as the dialog's
     * payload.
     */
    private void showMetadataFailDialog(String url) {
        String message = resources.getString(R.string.onmedia_get_metadata_fail);
        DialogHelper.getInstance(activity).showAlertDialog(getFragmentManager(), "", message, OnMediaFeedsFragment.this,
                url, 216);
    }

    /**
     * Visible: subscribes to feed presence, logs a tab-view event and refreshes the notification
     * count. Hidden: starts the feeds timer in PresenceSubscriptionManager instead of
     * unsubscribing at once.
     */
    private void setPageVisible(boolean isVisible) {
        this.visibleToUser = isVisible;
        if (isVisible) {
            AppLogger.info(TAG, "is visible");
            PresenceSubscriptionManager.getInstance(app).subscribeFeeds();
            activity.trackEventByIds(R.string.ga_category_stranger_music, R.string.ga_action_interaction, R.string.ga_label_on_media_tab_view);
            fetchNotifyNumber();
        } else {
            PresenceSubscriptionManager.getInstance(app).startFeedsTimer();
        }
    }

    /**
     * Swaps the buffered new feeds into the main list and hides the new-stories bar. The work is
     * posted to the UI thread because it changes the adapter and views. The buffer is cleared only
     * after its contents have been handed to the list and the adapter.
     */
    private void refreshFeeds(final boolean needLoadData) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feedManager.setFeedList(feedManager.getNewFeeds());
                adapter.setListFeed(feedManager.getFeedList());
                adapter.notifyDataSetChanged();
                hideNewFeedButton(needLoadData);
                feedManager.clearNewFeeds();
            }
        });
    }

    public static OnMediaFeedsFragment newInstance() {
        return new OnMediaFeedsFragment();
    }

    /**
     * Hides the new-stories bar if it is showing.
     */
    private void hideNewFeedButton(boolean needToLoad) {
        if (newFeedLayout.getVisibility() == View.VISIBLE) {
            newFeedLayout.setVisibility(View.GONE);
        }
    }

    private void shareClipboardUrl() {
        String url = ClipboardHelper.getClipboardText(app);
        url = url.trim();
        AppLogger.info(TAG, "urlClipboard: " + url);
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        if (Patterns.WEB_URL.matcher(url).matches()) {
            activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_button_paste);
        } else {
            activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_button_paste_no_link);
        }
        actionHelper.shareLink(url, gaCategory, gaAction);
    }

    /**
     * Shows cached feeds immediately when there are any, hiding the full-screen spinner. It then
     * always requests the first page, which replaces the cached list when it arrives.
     */
    private void loadInitialFeeds() {
        ArrayList<FeedModelOnMedia> feedsFromCache = feedManager.loadFeeds();
        if (feedsFromCache != null && !feedsFromCache.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            adapter.setListFeed(feedsFromCache);
            adapter.notifyDataSetChanged();
        }
        loadFeeds("");
    }

    /**
     * Deletes a feed. It is rejected when the row id string is empty, "[]" or "null", since the
     * server call needs a row id. The server response is only logged; a network error shows a
     * toast.
     */
    private void deleteFeed(final FeedModelOnMedia model) {
        if (!NetworkHelper.isConnectInternet(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }
        AppLogger.info(TAG, "rowID: " + model.getStringRowId());
        if (TextUtils.isEmpty(model.getStringRowId()) || model.getStringRowId().equals("[]") || model.getStringRowId().equals("null")) {
            activity.showToast(R.string.e601_error_but_undefined);
            return;
        }
        String contentFeed = new Gson().toJson(model.getFeedContent());
        restService.logApp(model.getFeedContent().getUrl(), contentFeed, FeedModelOnMedia.ActionLogApp.DELETE, "", model.getStringRowId(), "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "DeleteFeed: onresponse: " + response);
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.has("code")) {
                        int code = JsonHelper.getIntFromJson(result, "code", 0);
                        if (code != 200) {
                            throw new Exception();
                        }
                    } else {
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });
        // The feed is removed locally without waiting for the server
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                feedManager.getFeedList().remove(model);
                adapter.setListFeed(feedManager.getFeedList());
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Wires the FAB, the new-stories bar, pull-to-refresh and the scroll listener. It must run
     * after onCreateView has found those views.
     */
    private void setListeners() {
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareClipboardUrl();
            }
        });
        // Same swap as refreshFeeds, but it also scrolls to the top and logs the tap, so the user
        // sees the new items they asked for.
        newFeedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        feedManager.setFeedList(feedManager.getNewFeeds());
                        adapter.setListFeed(feedManager.getFeedList());
                        adapter.notifyDataSetChanged();
                        hideNewFeedButton(true);
                        scrollToTop();
                        feedManager.clearNewFeeds();
                        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_new_stories);
                    }
                });
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyDirection direction) {
                // A refresh during a load is ignored. The pending request's callback still stops
                // the refresh spinner.
                if (isLoading) {
                    AppLogger.info(TAG, "isloading....");
                    loadMoreLayout.setVisibility(View.GONE);
                    return;
                }
                AppLogger.info(TAG, "loaddata onRefresh");
                loadFeeds("");
            }
        });
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visibleCount, int totalItem) {
                onFirstVisibleItem(absListView, first);

                // Any scroll back to position 0 while the new-stories bar is visible applies the
                // buffered feeds at once.
                if (first > 0) {
                    atTop = false;
                } else {
                    atTop = true;
                    if (newFeedLayout.getVisibility() == View.VISIBLE)
                        refreshFeeds(true);
                }

                if (totalItem == 0) return;

                // Fires when the last visible row is the last item, and totalItem includes the
                // footer view. Example: first=18 and visibleCount=3 with totalItem=21 triggers a
                // load. An empty list, a load in flight or noMoreFeed blocks it.
                if (first + visibleCount == totalItem) {
                    if (isLoading || feedManager.getFeedList().isEmpty() || noMoreFeed) return;
                    AppLogger.info(TAG, "needToLoad");
                    loadMore();
                }
            }

            private void onFirstVisibleItem(AbsListView view, int first) {
            }
        };
        // The scroll listener is wrapped by the application's pause-on-scroll listener, which
        // forwards the callbacks above.
        listView.setOnScrollListener(app.newPauseOnScrollListener(onScrollListener));
    }

    /**
     * Builds a one-item context menu. Id 227 is the case onItemClick2 handles by copying the
     * status text.
     */
    private void showCopyMenu(FeedModelOnMedia feedModelOnMedia) {
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(activity, resources.getString(R.string.onmedia_copy_text), -1, feedModelOnMedia, 227));
        if (!items.isEmpty()) {
            DialogHelper.getInstance(activity).showContextMenu(getFragmentManager(), null, items, OnMediaFeedsFragment.this);
        }
    }

    /**
     * Shows the footer spinner and requests the page after the last loaded row. It does nothing
     * while a load runs or once noMoreFeed is set.
     */
    private void loadMore() {
        if (isLoading) {
            return;
        }
        if (!noMoreFeed) {
            AppLogger.info(TAG, "loaddata onLoadMore " + getLastRowId());
            loadMoreLayout.setVisibility(View.VISIBLE);
            loadFeeds(getLastRowId());
        } else {
            AppLogger.info(TAG, "loaddata onLoadMore nomorefeed");
        }
    }

    /**
     * Reshares a feed under the current user. A feed already marked shared only gets a toast. On
     * code 200 the result is put at the top of the list, and any other code, a missing code or
     * unparseable JSON shows an error toast.
     */
    private void shareFeed(final FeedModelOnMedia feedModelOnMedia) {
        if (feedModelOnMedia.getIsShare() == 1) {
            activity.showToast(R.string.onmedia_already_shared);
            return;
        }

        if (!NetworkHelper.isConnectInternet(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }

        String contentFeed = new Gson().toJson(feedModelOnMedia.getFeedContent());
        final String url = feedModelOnMedia.getFeedContent().getUrl();
        restService.logApp(url, contentFeed, FeedModelOnMedia.ActionLogApp.SHARE, "", feedModelOnMedia.getStringRowId(), "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "handleShareNow: onresponse: " + response);
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.has("code")) {
                        int code = result.getInt("code");
                        if (code == 200) {
                            activity.showToast(R.string.onmedia_share_success);
                            FeedModelOnMedia feedModel = new FeedModelOnMedia();
                            // A feed with the same URL already in the list is moved to the top
                            // instead of duplicated. Otherwise a new model is built from the
                            // shared feed's content.
                            FeedModelOnMedia feedFindFromList = feedManager.findFeedByUrl(url);
                            if (feedFindFromList != null) {
                                feedManager.getFeedList().remove(feedFindFromList);
                                feedModel = feedFindFromList;
                            } else {
                                feedModel.setFeedContent(feedModelOnMedia.getFeedContent());
                                feedModel.setIsLike(0);
                            }
                            feedModel.setIsShare(1);
                            long share = feedModel.getFeedContent().getCountShare();
                            feedModel.getFeedContent().setCountShare(share + 1);
                            feedModel.setUserStatus("");
                            feedModel.setUserInfo(new UserInfo(currentUser.getJidNumber(), currentUser.getName()));
                            feedModel.setTimeStamp(System.currentTimeMillis());
                            feedModel.setTimeServer(System.currentTimeMillis());
                            feedModel.setActionType(FeedModelOnMedia.ActionLogApp.SHARE);
                            feedModel.setRowId(new byte[]{});
                            feedManager.getFeedList().add(0, feedModel);
                            adapter.setListFeed(feedManager.getFeedList());
                            adapter.notifyDataSetChanged();
                            // The new entry is also recorded in FeedManager's post list, as
                            // onShared does for feeds posted through the share dialog.
                            feedManager.getFeedListPost().add(feedModel);
                            return;
                        }
                    }
                    activity.showToast(R.string.e601_error_but_undefined);
                } catch (JSONException e) {
                    e.printStackTrace();
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });
    }

    /**
     * Row id of the last item, used as the paging cursor. An empty or null list gives "", which
     * loadFeeds treats as a first-page request.
     */
    private String getLastRowId() {
        if (feedManager.getFeedList() == null || feedManager.getFeedList().isEmpty()) {
            return "";
        }
        return feedManager.getFeedList().get(feedManager.getFeedList().size() - 1).getStringRowId();
    }

    @Override
    public void OnClickUser(String msisdn, String name) {
        // Only every other call opens the profile; onResume arms the first one
        if (userClickPending) {
            userClickPending = false;
            AppLogger.info(TAG, "msisdn: " + msisdn);
            UserInfo info = new UserInfo();
            info.setMsisdn(msisdn);
            info.setName(name);
            info.setUser_type(0);
            info.setStateMocha(1);
            actionHelper.openUserProfile(info);
        } else {
            userClickPending = true;
        }
    }

    /**
     * Builds the per-feed options menu. Ids 100 and 101 lead, through onItemClick2, to the delete
     * confirmation and to edit. Id 206 leads to the report confirmation, 102 copies the link, and
     * 121 calls the listener's onDone.
     */
    private void showOptionsMenu(FeedModelOnMedia feedModelOnMedia) {
        ArrayList<MenuItem> items = new ArrayList<>();
        // Only the poster sees edit (own POST feeds) and delete (own POST or SHARE feeds).
        // Everyone else gets report instead. Copy link and the feed settings are always offered.
        if (feedModelOnMedia.getUserInfo().getMsisdn().equals(currentUser.getJidNumber())) {
            if (feedModelOnMedia.getActionType() == FeedModelOnMedia.ActionLogApp.POST)
                items.add(new MenuItem(app, resources.getString(R.string.edit), -1, feedModelOnMedia, 101));

            if (feedModelOnMedia.getActionType() == FeedModelOnMedia.ActionLogApp.POST ||
                    feedModelOnMedia.getActionType() == FeedModelOnMedia.ActionLogApp.SHARE)
                items.add(new MenuItem(app, resources.getString(R.string.delete), -1, feedModelOnMedia, 100));
        } else {
            items.add(new MenuItem(activity, resources.getString(R.string.onmedia_setting_report), -1, feedModelOnMedia, 206));
        }
        items.add(new MenuItem(activity, resources.getString(R.string.web_pop_copylink), -1, feedModelOnMedia, 102));
        items.add(new MenuItem(activity, resources.getString(R.string.onmedia_setting_feed), -1, feedModelOnMedia, 121));
        if (!items.isEmpty()) {
            DialogHelper.getInstance(activity).showContextMenu(getFragmentManager(), null, items, OnMediaFeedsFragment.this);
        }
    }

    /**
     * Fetches the notification count and stores it in FeedManager when the code is 200. A response
     * with code 200 but no "number" field throws JSONException, which is caught and only logged.
     */
    private void fetchNotifyNumber() {
        restService.getNumberNotify(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "getNumberNotify: " + response);
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.has("code")) {
                        int code = result.getInt("code");
                        if (code == 200) {
                            int number = result.getInt("number");
                            feedManager.setActionCount(number);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "error: " + error.toString());
            }
        });
    }

    /**
     * Opens the write-status dialog on the existing feed, prefilled with its status and with the
     * edit flag set to true. A feed without a row id gets an error toast instead.
     */
    private void editFeed(FeedModelOnMedia feedModelOnMedia) {
        String rowId = feedModelOnMedia.getStringRowId();
        if (TextUtils.isEmpty(rowId)) {
            activity.showToast(R.string.e601_error_but_undefined);
            return;
        }
        FeedContent feedContent = feedModelOnMedia.getFeedContent();
        DialogHelper.getInstance(app).showWriteStatusDialog(activity, feedContent, feedModelOnMedia.getUserStatus(), rowId, true, OnMediaFeedsFragment.this);
    }

    /**
     * Shows the new-stories bar only from GONE, so calling it again while the bar is showing
     * changes nothing.
     */
    private void showNewFeedButton() {
        if (newFeedLayout.getVisibility() == View.GONE) {
            newFeedLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same dialog as editFeed, but with an empty status and the flag false. It does not check the
     * row id.
     */
    private void writeStatus(FeedModelOnMedia model) {
        String rowId = model.getStringRowId();
        FeedContent feedContent = model.getFeedContent();
        DialogHelper.getInstance(app).showWriteStatusDialog(activity, feedContent, "", rowId, false, OnMediaFeedsFragment.this);
    }

    /**
     * smoothScrollToPositionFromTop exists only from API 11, so older devices fall back to
     * smoothScrollToPosition.
     */
    private void scrollToTop() {
        if (!DeviceUtils.isHoneycombOrLater()) {
            listView.smoothScrollToPosition(0);
        } else {
            listView.smoothScrollToPositionFromTop(0, 0);
        }
    }

    /**
     * Both branches first stop any music in progress. A "video" item is handed to the listener
     * only when it has a media URL. Any other type sets the connection manager's media mode, marks
     * playback as coming from the feed, opens the music player and logs the listen.
     */
    private void playMedia(FeedModelOnMedia feedModelOnMedia) {
        FeedContent feed = feedModelOnMedia.getFeedContent();
        if (feed.getItemType().equals("video")) {
            player.closeMusicNotify();
            app.getConnectionManager().stopMusic();
            if (!TextUtils.isEmpty(feed.getMediaUrl())) {
                if (connectionFeedListener != null) {
                    connectionFeedListener.playVideo(feedModelOnMedia);
                }
            }
        } else {
            player.closeMusicNotify();
            app.getConnectionManager().stopMusic();
            app.getConnectionManager().setMediaMode(feed.getMediaMode());
            app.getConnectionManager().setFromFeed(true);
            if (connectionFeedListener != null) {
                connectionFeedListener.showMusicPlayer(feedModelOnMedia);
            }
            app.getSoundManager().logListenTogether(feed.getMediaMode());
        }
    }

    /**
     * Confirm dialog with id 207, which onItemClick2 maps to unfollowUser. The same pattern is
     * used by the report dialog (208, reportFeed) and the delete dialog (209, deleteFeed).
     */
    private void showUnfollowDialog(FeedModelOnMedia feedModelOnMedia) {
        String ok = resources.getString(R.string.ok);
        String cancel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.onmedia_setting_unfollow_text1);
        String content = resources.getString(R.string.onmedia_message_unfollow);
        DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), title, content, ok, cancel, OnMediaFeedsFragment.this,
                feedModelOnMedia, 207);
    }

    private void showReportDialog(final FeedModelOnMedia feedModelOnMedia) {
        String ok = resources.getString(R.string.ok);
        String cancel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.onmedia_setting_report);
        String content = resources.getString(R.string.onmedia_message_report);
        DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), title, content, ok, cancel, OnMediaFeedsFragment.this,
                feedModelOnMedia, 208);
    }

    private void showDeleteDialog(final FeedModelOnMedia feedModelOnMedia) {
        String ok = resources.getString(R.string.ok);
        String cancel = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.delete);
        String content = resources.getString(R.string.onmedia_message_delete);
        DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), title, content, ok, cancel, OnMediaFeedsFragment.this,
                feedModelOnMedia, 209);
    }

    /**
     * Unfollows the feed's poster by phone number. The thrown Exception sends every case that is
     * not a 200 into the same error toast as a JSON parse failure.
     */
    private void unfollowUser(final FeedModelOnMedia feedModelOnMedia) {
        if (!NetworkHelper.isConnectInternet(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }
        restService.unfollow(feedModelOnMedia.getUserInfo().getMsisdn(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.has("code")) {
                        int code = JsonHelper.getIntFromJson(result, "code", 0);
                        if (code == 200) {
                            activity.showToast(R.string.onmedia_action_success);
                            return;
                        }
                    }
                    throw new Exception();
                } catch (Exception ex) {
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });
    }

    /**
     * Reports the feed. The success and error handling is the same as in unfollowUser.
     */
    private void reportFeed(FeedModelOnMedia feedModelOnMedia) {
        if (!NetworkHelper.isConnectInternet(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }
        restService.report(feedModelOnMedia, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.has("code")) {
                        int code = JsonHelper.getIntFromJson(result, "code", 0);
                        if (code == 200) {
                            activity.showToast(R.string.onmedia_action_success);
                            return;
                        }
                    }
                    throw new Exception();
                } catch (Exception ex) {
                    activity.showToast(R.string.e601_error_but_undefined);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });
    }

    @Override
    public void onView(View view) {
        actionHelper.shareViewToFacebook(view, gaCategory, gaAction);
    }

    /**
     * Central dispatcher for menu and dialog choices, keyed by the ids given to MenuItem and the
     * dialogs in this class. Ids not created here can arrive through the adapter and
     * OnMediaActionHelper, which both receive this fragment as their callback. Unknown ids are
     * ignored.
     */
    @Override
    public void onItemClick2(View view, Object entry, int menuId) {
        switch (menuId) {
            case 121:
                if (connectionFeedListener != null) {
                    connectionFeedListener.onDone();
                }
                break;
            case 135:
                playMedia((FeedModelOnMedia) entry);
                break;
            case 227:
                FeedModelOnMedia feedCopyText = (FeedModelOnMedia) entry;
                String status = feedCopyText.getUserStatus();
                // Tag markers in the status are replaced with names via FeedManager before
                // copying, so the clipboard gets readable text.
                status = feedManager.replaceTagNames(status, feedCopyText.getListTag());
                ClipboardHelper.copyToClipboard(activity, status);
                activity.showToast(R.string.copy_to_clipboard);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy_text);
                break;
            // Delete from the menu only opens the confirmation; the actual deleteFeed runs on id
            // 209.
            case 100:
                showDeleteDialog((FeedModelOnMedia) entry);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_delete);
                break;
            case 101:
                editFeed((FeedModelOnMedia) entry);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_edit);
                break;
            case 102:
                FeedModelOnMedia feedModel2 = (FeedModelOnMedia) entry;
                ClipboardHelper.copyToClipboard(activity, feedModel2.getFeedContent().getUrl());
                activity.showToast(R.string.copy_to_clipboard);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_copy);
                break;
            case 192:
                shareFeed((FeedModelOnMedia) entry);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share_now);
                break;
            case 193:
                writeStatus((FeedModelOnMedia) entry);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_write_status);
                break;
            case 205:
                showUnfollowDialog((FeedModelOnMedia) entry);
                break;
            case 206:
                showReportDialog((FeedModelOnMedia) entry);
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_opt_report);
                break;
            case 207:
                unfollowUser((FeedModelOnMedia) entry);
                break;
            case 208:
                reportFeed((FeedModelOnMedia) entry);
                break;
            case 209:
                deleteFeed((FeedModelOnMedia) entry);
                break;
            case 214:
                FeedModelOnMedia feedMedia = (FeedModelOnMedia) entry;
                if (connectionFeedListener != null) {
                    connectionFeedListener.showMusicPlayer(feedMedia);
                }
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_button_now_playing);
                break;
            case 215:
                FeedModelOnMedia feedModel = (FeedModelOnMedia) entry;
                if (connectionFeedListener != null && !TextUtils.isEmpty(feedModel.getFeedContent().getUrl())) {
                    connectionFeedListener.openListShare(feedModel.getFeedContent().getUrl());
                }
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_list_share);
                break;
            default:
                break;
        }
    }

    @Override
    public void onUser(UserInfo user) {
        if (user != null) {
            actionHelper.openUserProfile(user);
        }
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_avatar);
    }

    /**
     * Toggles the like on a feed. The screen updates at once through updateLikeState, and the
     * server action is queued in FeedManager. Example: isLike 1 gives type UNLIKE and lowers the
     * count by one.
     */
    @Override
    public void onFeed(final FeedModelOnMedia feedModelOnMedia) {
        if (!NetworkHelper.isConnectInternet(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }

        boolean like = feedModelOnMedia.getIsLike() == 1;
        FeedModelOnMedia.ActionLogApp type = like ? FeedModelOnMedia.ActionLogApp.UNLIKE : FeedModelOnMedia.ActionLogApp.LIKE;
        updateLikeState(feedModelOnMedia, !like);
        final String url = feedModelOnMedia.getFeedContent().getUrl();
        feedManager.addLikeAction(url, feedModelOnMedia.getStringRowId(), type);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_like);
    }

    @Override
    public void onTabVisible(boolean isActive) {
        AppLogger.warn(TAG, "onPageStateVisible: " + isActive);
        setPageVisible(isActive);
    }

    /**
     * Called by FeedManager. needToLoad=false means new feeds are buffered: they are applied at
     * once when at the top, otherwise the new-stories bar appears. needToLoad=true only redraws
     * the current list, scrolling up when asked.
     */
    @Override
    public void onStateChanged(final boolean needToLoad, final boolean scrollToTop) {
        if (!needToLoad) {
            if (atTop) {
                AppLogger.info(TAG, "ontoplist, update now");
                refreshFeeds(false);
            } else {
                AppLogger.info(TAG, "show button update");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // View changes are posted to the UI thread because this callback is not
                        // tied to it here.
                        showNewFeedButton();
                    }
                });
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppLogger.info(TAG, "notify nowwwwwwwwwwwwww");
                    adapter.setListFeed(feedManager.getFeedList());
                    adapter.notifyDataSetChanged();
                    if (scrollToTop){
                        scrollToTop();
                    }
                }
            });
        }
    }

    /**
     * Inserts the feed posted through the share dialog at the top and records it in FeedManager's
     * post list.
     */
    @Override
    public void onShared(FeedModelOnMedia model) {
        AppLogger.info(TAG, "onpostfeed");
        feedManager.getFeedList().add(0, model);
        adapter.setListFeed(feedManager.getFeedList());
        adapter.notifyDataSetChanged();
        feedManager.getFeedListPost().add(model);
    }

    /**
     * Despite the callback name, it opens the comment screen for the entry.
     */
    @Override
    public void onFeedLike(FeedModelOnMedia entry) {
        openComment(entry);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_comment);
    }

    @Override
    public void onXmppConnecting() {

    }

    public void openComment(FeedModelOnMedia entry) {
        if (connectionFeedListener != null) {
            connectionFeedListener.openComment(entry);
        }
    }

    /**
     * Opens the share dialog for the feed, with this fragment receiving onShared.
     */
    @Override
    public void onFeedComment(FeedModelOnMedia model) {
        actionHelper.showShareDialog(model, OnMediaFeedsFragment.this);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_share);
    }

    /**
     * Jumps to the top without animation when the tab is tapped again.
     */
    @Override
    public void onTabReselected() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /**
     * Hands a feed tap to OnMediaActionHelper, which gets this fragment as the item callback so
     * that any menu ids it raises come back to onItemClick2.
     */
    @Override
    public void onFeedShare(FeedModelOnMedia feedModelOnMedia) {
        actionHelper.onFeedItemClicked(feedModelOnMedia, gaCategory, gaAction, connectionFeedListener,
                itemListener);
    }

    /**
     * Opens the options menu for the feed.
     */
    @Override
    public void onFeedDelete(FeedModelOnMedia feedModelOnMedia) {
        showOptionsMenu(feedModelOnMedia);
        activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_option_feed);
    }

    /**
     * Resubscribes to feed presence after a reconnect, but only while the tab is visible.
     */
    @Override
    public void onXmppConnected() {
        if (visibleToUser) {
            PresenceSubscriptionManager.getInstance(app).subscribeFeeds();
        }
    }

    /**
     * A null feed is ignored; otherwise the copy-text menu opens.
     */
    @Override
    public void onFeedReport(FeedModelOnMedia feedModelOnMedia) {
        if (feedModelOnMedia != null) {
            showCopyMenu(feedModelOnMedia);
        }
    }

    /**
     * Unsubscribes only when a subscription is active.
     */
    @Override
    public void onXmppDisconnected() {
        if (PresenceSubscriptionManager.getInstance(app).isFeedsSubscribed())
            PresenceSubscriptionManager.getInstance(app).unsubscribeFeeds();
    }

    @TargetApi(11)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs before onCreate, so the activity, resources, service and FeedManager are ready before
     * onCreate builds OnMediaActionHelper. Registering as FeedManager's listener is what routes
     * onStateChanged here. A host that is not a HomeActivity fails at the cast, and one that does
     * not implement FeedCommentListener throws with the message below.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.activity = (HomeActivity) activity;
        resources = this.activity.getResources();
        app = (ApplicationController) this.activity.getApplication();
        restService = new OnMediaService(app);

        player = app.getCallManager();
        feedManager = app.getLocationManager();
        feedManager.setFeedListener(this);

        currentUser = app.getAccountManager().getCurrentAccount();
        try {
            connectionFeedListener = (FeedCommentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ConnectionFeedInterface");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLogger.warn(TAG, "onConfigurationChanged ");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resource ids used as the analytics category and action for every tracked event in this
        // fragment.
        gaCategory = R.string.ga_category_onmedia;
        gaAction = R.string.ga_onmedia_action_tab_hot;
        itemListener = this;

        actionHelper = new OnMediaActionHelper(activity);
    }

    /**
     * The footer is added before setAdapter because older Android versions reject addFooterView
     * after an adapter is set. Passing false makes the footer unselectable. The OnMediaAdapter is
     * wrapped in a swing-in animation adapter bound to the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_onmedia_feeds, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_feed_onmedia);
        listView.setItemsCanFocus(true);
        refreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.onmedia_swipy_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_loading_onmedia);
        progressBar.setVisibility(View.VISIBLE);
        newFeedLayout = (LinearLayout) rootView.findViewById(R.id.layout_new_feed);
        newFeedLayout.setVisibility(View.GONE);

        footerView = inflater.inflate(R.layout.item_onmedia_loading_footer, null, true);
        loadMoreLayout = (LinearLayout) footerView.findViewById(R.id.layout_loadmore);
        loadMoreLayout.setVisibility(View.GONE);
        listView.addFooterView(footerView, null, false);
        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        setListeners();
        adapter = new OnMediaAdapter(app, new ArrayList<FeedModelOnMedia>(),
                OnMediaFeedsFragment.this, OnMediaFeedsFragment.this);

        com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(listView);
        listView.setAdapter(animationAdapter);
        // Loads only when the application reports its data ready. Otherwise the initial load waits
        // for addNewContact.
        if (app.isDataReady()) {
            AppLogger.info(TAG, "load on create");
            loadInitialFeeds();
        }
        // These registrations are undone in onDestroyView, which keeps the XMPP and swipe
        // registries from holding a destroyed view.
        XmppConnectionManager.addListener(this);
        ViewHelper.setupHideKeyboardOnTouch(rootView, activity);
        ListenerManager.getInstance().addSwipeVisibilityListener((SwipeVisibilityListener) this);
        AppLogger.info(TAG, "tab: " + activity.getCurrentTab());

        // When the activity is already on tab 2 at creation, the tab is marked visible here, since
        // no tab-change callback may follow.
        if (activity.getCurrentTab() == 2 && !visibleToUser) {
            setPageVisible(true);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        XmppConnectionManager.removeListener(this);
        ListenerManager.getInstance().removeSwipeVisibilityListener((SwipeVisibilityListener) this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Detaches the visibility and pause listeners, hides the keyboard and starts the feeds timer.
     * visibleToUser becomes false, so a reconnect while paused does not resubscribe.
     */
    @Override
    public void onPause() {
        activity.setVisibilityListener(null);
        ListenerManager.getInstance().removePauseListener(this);
        ViewHelper.hideKeyboard(activity);
        PresenceSubscriptionManager.getInstance(app).startFeedsTimer();
        visibleToUser = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Arms OnClickUser so that the first user tap after resuming opens a profile.
        userClickPending = true;
        activity.setVisibilityListener(this);
        ListenerManager.getInstance().addPauseListener(this);
        savedState = false;
        // Shows the metadata-failure dialog once for pendingUrl, then clears the flag.
        if (needsReload && !pendingUrl.isEmpty()) {
            showMetadataFailDialog(pendingUrl);
            needsReload = false;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Redraws from FeedManager's list to pick up changes made while paused. It is
                // skipped when either the adapter or the list is empty.
                if (adapter != null && adapter.getCount() != 0 && !feedManager.getFeedList().isEmpty()) {
                    adapter.setListFeed(feedManager.getFeedList());
                    adapter.notifyDataSetChanged();
                    AppLogger.info(TAG, "notify when resume");
                }
            }
        });
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedState = true;
    }

    @Override
    public void onStop() {
        visibleToUser = false;
        super.onStop();
    }

    @Override
    public void addNewContact() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.info(TAG, "load ondataready");
                loadInitialFeeds();
            }
        });
    }

}
