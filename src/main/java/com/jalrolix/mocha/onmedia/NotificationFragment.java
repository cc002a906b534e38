/*
 * Shows the OnMedia notification list and pages it from the server. At view creation the adapter
 * is filled from the notifications cached in FeedManager. Pull-to-refresh fetches the first page
 * by passing an empty row id, and scrolling to the bottom fetches the next page keyed by the last
 * item's row id. Every response goes through showNotifications, which either replaces or appends
 * to the manager's list and then saves it. The listeners and the network callbacks share the
 * isLoading, noMoreFeed and needsReload flags. While resumed, the fragment is registered as a
 * data-load listener, and addNewContact reloads only if setNeedsReload(true) was called before it.
 */
package com.jalrolix.mocha.onmedia;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.adapter.NotificationAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.NotificationModel;
import com.jalrolix.mocha.database.model.onmedia.RestAllNotifyModel;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.SwipyRefresh.SwipyDirection;
import com.jalrolix.mocha.ui.SwipyRefresh.SwipyRefreshLayout;

import java.util.ArrayList;

public class NotificationFragment extends Fragment implements PauseListener {

    private static final String TAG = "f";
    private HomeActivity activity;
    private ApplicationController app;
    private FeedManager dataManager;
    private RelativeLayout loadMoreLayout;
    private ListView listView;
    private LinearLayout emptyLayout;
    private View footerView;
    private OnMediaApi api;
    private NotificationAdapter adapter;
    private SwipyRefreshLayout refreshLayout;

    /**
     * Set by setNeedsReload and cleared at the start of every loadNotifications call, so one
     * pending request triggers at most one reload from addNewContact.
     */
    private boolean needsReload;
    /**
     * True from the moment a request is sent until either of its callbacks runs. Refresh, scroll
     * and loadMore check it so that requests never overlap.
     */
    private boolean isLoading = false;
    /**
     * Set when any response carries no data, and cleared only by a first-page response that has
     * data. While it is set, loadMore sends nothing.
     */
    private boolean noMoreFeed;

    /**
     * String resource ids set in onCreate and passed to trackEventByIds together with the click
     * label.
     */
    private int gaCategory;
    private int gaAction;

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a HomeActivity; any other host makes this cast throw
        // ClassCastException.
        this.activity = (HomeActivity) context;
        app = (ApplicationController) activity.getApplication();
        api = new OnMediaApi(app);
        dataManager = app.getLocationManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gaCategory = R.string.ga_category_onmedia;
        gaAction = R.string.ga_onmedia_action_notify;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onmedia_notification, container, false);
        listView = (ListView) rootView.findViewById(R.id.listview);
        // The footer sits below every row; its load_more_layout is shown only while a next page is
        // being fetched.
        footerView = inflater.inflate(R.layout.item_onmedia_loading_footer, null, true);
        loadMoreLayout = (RelativeLayout) footerView.findViewById(R.id.load_more_layout);
        // The footer is added before setAdapter, and it counts as one extra item in the
        // totalItemCount that onScroll receives.
        listView.addFooterView(footerView);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.layout_no_notify);
        emptyLayout.setVisibility(View.GONE);
        refreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.onmedia_swipy_layout);
        // The adapter starts with whatever the manager already holds, so cached notifications
        // appear before any network call.
        ArrayList<NotificationModel> listNotifications = dataManager.loadNotifications();
        adapter = new NotificationAdapter(app, listNotifications);
        listView.setAdapter(adapter);
        setListeners();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogger.info(TAG, "onpause");
        // Unregistering on pause stops addNewContact from firing while the fragment is hidden; the
        // current list is also saved to storage here.
        ListenerManager.getInstance().removeDataLoadListener(this);
        dataManager.saveNotifications();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.info(TAG, "onresume");
        ListenerManager.getInstance().addDataLoadListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void handleNotificationClick(NotificationModel item) {
        if (item == null)
            return;
        // The item is marked active and redrawn before the URL check, so items with no content or
        // URL are still marked but open nothing.
        item.setActive(1);
        adapter.notifyDataSetChanged();
        if (item.getContent() == null || TextUtils.isEmpty(item.getContent().getUrl())) {
            return;
        }
        // A cached feed is reused when one exists. Otherwise a minimal feed is built from the
        // notification: the user is its msisdn with an empty name, and the server time is the
        // local clock.
        FeedModelOnMedia feed = dataManager.findFeedByRowId(item.getStringFeedId());
        if (feed == null) {
            AppLogger.info(TAG, "create new feed");
            feed = new FeedModelOnMedia();
            feed.setRowId(item.getFeedId());
            feed.setFeedContent(item.getContent());
            feed.setActionType(item.getActionType());
            feed.setUserInfo(new UserInfo(item.getMsisdn(), ""));
            feed.setTimeServer(System.currentTimeMillis());
            feed.setTimeStamp(item.getTime());
        }
        activity.openFeedDetail(feed, item.getStringRowId());
        // These run only after the detail screen has been opened, which happens only for items
        // that have a URL.
        dataManager.resetNotify(item.getStringRowId());
        dataManager.setHasUpdate(true);

    }

    /**
     * An empty lastRowId means the first page. Example: a first page with 20 items replaces the
     * list and clears noMoreFeed; a next page keyed by item 20's row id that returns nothing sets
     * noMoreFeed and keeps all 20 items.
     */
    private void showNotifications(ArrayList<NotificationModel> data, String lastRowId) {
        loadMoreLayout.setVisibility(View.GONE);
        if (data == null || data.isEmpty()) {
            AppLogger.info(TAG, "nomore feed");
            noMoreFeed = true;
            // An empty first page wipes the cached list, saves the empty list and shows the empty
            // layout.
            if (TextUtils.isEmpty(lastRowId)) {//<- first time
                emptyLayout.setVisibility(View.VISIBLE);
                dataManager.setNotifications(new ArrayList<NotificationModel>());
                adapter.setData(dataManager.getNotifications());
                adapter.notifyDataSetChanged();
                dataManager.saveNotifications();
            }
        } else {
            emptyLayout.setVisibility(View.GONE);
            if (TextUtils.isEmpty(lastRowId)) {//<- first time
                dataManager.setNotifications(data);
                noMoreFeed = false;
            } else {
                // Later pages are appended in place to the manager's list, and that same list is
                // then handed back to the adapter.
                dataManager.getNotifications().addAll(data);
            }
            adapter.setData(dataManager.getNotifications());
            adapter.notifyDataSetChanged();
            dataManager.saveNotifications();
            AppLogger.info(TAG, "load data done: " + dataManager.getNotifications().size());
        }
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyDirection direction) {
                // A refresh in any direction reloads the first page. While a request is running,
                // the spinner is left for that request's callback to stop.
                if (isLoading) {
                    AppLogger.info(TAG, "isloading....");
                } else {
                    AppLogger.info(TAG, "loaddata onRefresh");
                    loadNotifications("");
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // This is true once the last visible position reaches totalItemCount, which
                // includes the footer. Example: first 10, visible 8, total 18 (17 rows plus the
                // footer). It fires repeatedly while at the bottom, so repeats are stopped by the
                // isLoading and noMoreFeed checks.
                boolean needToLoad = (firstVisibleItem + visibleItemCount)
                        == totalItemCount;
                if (needToLoad) {
                    if (isLoading) {
                        return;
                    }
                    // With an empty list nothing is paged; the first page comes only from a
                    // refresh.
                    if (!dataManager.getNotifications().isEmpty()) {
                        AppLogger.info(TAG, "needToLoad");
                        loadMore();
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (dataManager.getNotifications().isEmpty()) {
                    return;
                }
                NotificationModel item = (NotificationModel) adapter.getItem(i);
                handleNotificationClick(item);
                // The click is tracked even when the item opens nothing.
                activity.trackEventByIds(gaCategory, gaAction, R.string.ga_onmedia_label_click_notify);
            }
        });
    }

    private void loadMore() {
        if (isLoading) {
            return;
        }
        // When offline, a toast is shown, the footer is hidden and no request is sent; noMoreFeed
        // is left as it was.
        if (!NetworkHelper.isConnectInternet(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            loadMoreLayout.setVisibility(View.GONE);
            return;
        }
        if (!noMoreFeed) {
            AppLogger.info(TAG, "loaddata onLoadMore " + getLastRowId());
            loadMoreLayout.setVisibility(View.VISIBLE);
            loadNotifications(getLastRowId());
        } else {
            AppLogger.info(TAG, "loaddata onLoadMore nomorefeed");
            loadMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns an empty string for a null or empty list, which loadNotifications and
     * showNotifications read as a first-page request.
     */
    private String getLastRowId() {
        ArrayList<NotificationModel> list = dataManager.getNotifications();
        if (list == null || list.isEmpty()) {
            return "";
        }
        return list.get(list.size() - 1).getStringRowId();
    }

    /**
     * lastRowId is final so the callback can pass it to showNotifications, which uses it to choose
     * between replacing and appending. If no activity is attached, nothing is sent, but
     * needsReload is still cleared.
     */
    public void loadNotifications(final String lastRowId) {
        AppLogger.info(TAG, "load list notify");
        needsReload = false;
        if (activity != null) {
            isLoading = true;
            api.getListNotify(lastRowId, new Response.Listener<RestAllNotifyModel>() {
                @Override
                public void onResponse(RestAllNotifyModel restGetListNotify) {
                    AppLogger.info(TAG, "loaddata success code: " + restGetListNotify.getCode());
                    refreshLayout.setRefreshing(false);
                    isLoading = false;
                    // Responses with a code other than 200 only clear isLoading and the spinner;
                    // the list and the footer stay as they were.
                    if (restGetListNotify.getCode() == 200) {
                        // The offset is local time minus server time. Example: local 1,000,500 and
                        // server 1,000,000 store 500 ms.
                        dataManager.setDeltaTime(System.currentTimeMillis() - restGetListNotify.getCurrentTimeServer());
                        showNotifications(restGetListNotify.getData(), lastRowId);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    isLoading = false;
                    loadMoreLayout.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    // The empty layout is shown on error only when there are no cached items to
                    // display.
                    if (dataManager.getNotifications().isEmpty()) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    AppLogger.info(TAG, "error");
                }
            });
        }
    }

    @Override
    public void addNewContact() {
        // Callback from ListenerManager, active only between onResume and onPause. The reload is
        // posted through runOnUiThread, so it starts on the main thread whichever thread invoked
        // the callback.
        if (needsReload) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadNotifications("");
                }
            });
        }
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }
}
