/*
 * Shows stranger music rooms in a grid under a header that holds a rotating banner pager and a tab
 * bar, and reloads them through StrangerMusicManager. The manager's callbacks
 * (onRefreshDataResponse, onLoadMoreDataResponse, onRoomsUpdated, onNewRoomResponse) write the
 * rooms and banners fields, and updateRoomGrid and showBanners then push those fields into the two
 * adapters. The result of isPendingRoomUpdate() picks between two modes. One is a one-column list
 * paged by page key and marked by the "around" tab. The other is a two-column grid paged by room
 * id, with a 40-second auto reload and presence subscription. The handler field doubles as a
 * resumed flag: onResume creates it, onPause clears it, and several callbacks skip their work
 * while it is null. onCreateView must build the views before any loading starts, because every
 * load path touches the grid, spinner and banner views directly.
 */
package com.jalrolix.mocha.songsearch;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.adapter.ItemPagerAdapter;
import com.jalrolix.mocha.adapter.MixedItemAdapter;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ServiceLabel;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.database.model.StrangerStickyTitle;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.LocationHelper;
import com.jalrolix.mocha.helper.MiscConstants;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.helper.api.ServiceReporter;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.EmptyStateListener;
import com.jalrolix.mocha.listener.ItemClickListener;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.listener.ThreadActionListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.ConfigManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.PresenceSubscriptionManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;
import com.jalrolix.mocha.ui.GridViewHeaderAndFooter;
import com.jalrolix.mocha.ui.ReengViewPager;
import com.jalrolix.mocha.ui.SwipyRefresh.SwipyDirection;
import com.jalrolix.mocha.ui.SwipyRefresh.SwipyRefreshLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that acts as the listener for the manager's session and room events, for taps on rooms
 * and banners, for the popup menus, for pull-to-refresh, for permission results and for XMPP
 * connection changes, so most of its public methods are entry points called by other components.
 */
public class StrangerMusicFragment extends Fragment implements View.OnClickListener,
        StrangerMusicManager.SessionListener, StrangerMusicManager.RoomListener,
        EmptyStateListener,
        ThreadActionListener, ItemClickListener,
        LoadStateListener,
        ClickHandler.ClickCallback, PauseListener, PermissionHelper.PermissionCallback, SwipyRefreshLayout.OnRefreshListener {

    private static String TAG = "b";
    /**
     * Pending 40-second reload countdown; startReloadTimer replaces it and cancelReloadTimer
     * clears it, so at most one countdown is pending at a time.
     */
    private CountDownTimer loadMoreTimer;
    /**
     * Tracks whether the sticky tab copy is shown, so the slide-down animation runs once per
     * reveal rather than on every scroll event.
     */
    private boolean stickyTabVisible = false;
    /**
     * Stays false from loadRooms until the first onRefreshDataResponse; while it is false,
     * scrolling never triggers load-more and no auto reload is scheduled.
     */
    private boolean hasLoadedRooms = false;
    /**
     * Guards against firing a second load-more request while one is in flight; hideLoadMore resets
     * it.
     */
    private boolean isLoadingMore = false;
    /**
     * Whether the "new rooms" bar should show; once set by onNewRoomResponse it stays set until a
     * refresh response, a mode switch or a tap on the bar clears it.
     */
    private boolean showNewRoom = false;
    /**
     * True only while the page is reported visible and not paused or stopped; it gates the auto
     * reload and presence subscription.
     */
    private boolean isPageVisible = false;
    /**
     * for menu
     */
    private ArrayList<MenuItem> items;

    /*
    banner
     */
    private ReengViewPager bannerPager;
    private ItemPagerAdapter bannerAdapter;
    /**
     * Arrow buttons that page the banner by one; updateArrows hides whichever one would step past
     * either end.
     */
    private ImageView arrowLeft, arrowRight;
    //    tab header
    private View tabLayout;
    /**
     * Header copy of the tab bar; it scrolls away with the grid header and is mirrored by the
     * sticky copy below.
     */
    private TextView tabFirstText, tabLastText, tabSecondText;
    private ImageView headerMenuButton;
    //    sticky tab
    private View stickyTabLayout;
    /**
     * Sticky copy of the tab bar, shown above the grid once the header has scrolled out of view;
     * it uses the same view ids as the header copy, so onClick serves both.
     */
    private TextView stickyTabFirstText, stickyTabLastText, stickyTabSecondText;
    private ImageView stickyMenuButton;
    /**
     * Page index read just before an arrow tap moves the banner by one.
     */
    int currentBannerPage = 0;
    /**
     * Cached result of hasActiveRoom(); it decides whether either tab bar may be shown.
     */
    private boolean roomActive = false;
    /**
     * Tab labels fetched in updateTabs and kept so onClick can compare their ids with the selected
     * room id; they are only set while roomActive is true.
     */
    private ServiceLabel firstTab, secondTab;
    /*
    list room ui
     */
    private int dividerSize;
    /**
     * Banner content height in pixels, set by calculateBannerSize; setItems also uses it to push
     * the empty-state spinner below the banner.
     */
    private int bannerHeight;
    private int progressSize;
    /**
     * Layout params of the loading spinner, changed in place by setItems to fit either below the
     * banner or on its own.
     */
    private ViewGroup.LayoutParams loadingLayoutParams;
    private BannerTimerTask bannerTimerTask;
    private Timer bannerTimer;
    /**
     * Index that the banner timer advances; it is shared between the Timer thread and the UI
     * thread.
     */
    private int bannerPosition;
    private int bannerCount;
    /**
     * Last scroll position reported by onScroll, read later in onScrollStateChanged to decide on
     * load-more when scrolling stops.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    private HomeActivity activity;
    private ApplicationController app;
    private Resources resources;
    private StrangerMusicListener listener;
    private StrangerMusicManager strangerBusiness;
    private MessageManager userBusiness;
    private ConfigManager screenSettings;
    /**
     * UI
     */
    private SwipyRefreshLayout swipyRefresh;
    private GridViewHeaderAndFooter roomGrid;
    private TextView emptyText;
    private ProgressBar loadingProgress;
    private View loadMoreFooter;
    private View rootView;
    /**
     * header view
     */
    private View headerView;
    private LinearLayout newRoomLayout;
    private LinearLayout loadMoreLayout;
    /**
     * Created in onResume and set to null in onPause, so a null handler means the fragment is
     * paused and deferred UI work should be skipped.
     */
    private Handler handler;
    private MixedItemAdapter roomAdapter;
    private ArrayList<StrangerMusicRoom> rooms;
    private ArrayList<StrangerStickyTitle> banners;
    /**
     * Result of accepting a room: closes the progress dialog, then either shows the manager's
     * error text or redraws the grid and forwards the room to the host, the latter only while the
     * host is attached and the fragment resumed.
     */
    private StrangerMusicManager.StrangerRoomCallback joinListener = new StrangerMusicManager.StrangerRoomCallback() {
        @Override
        public void onError(int from, String msg) {
            activity.dismissProgressDialog();
            activity.showToastWithDuration(strangerBusiness.getErrorMessage(from, msg), Toast.LENGTH_LONG);
        }

        @Override
        public void onSuccess(ChatThread room) {
            activity.dismissProgressDialog();
            updateRoomGrid(false);
            if (listener != null && handler != null) {
                listener.onNotificationUpdated(room);
            }
        }
    };
    /**
     * Result of a reinvite: closes the progress dialog and forwards the room to the host under the
     * same attached-and-resumed check as joinListener.
     */
    private StrangerMusicManager.AcceptCallback reinviteListener = new StrangerMusicManager.AcceptCallback() {
        @Override
        public void onSuccess(final ChatThread room) {
            activity.dismissProgressDialog();
            if (listener != null && handler != null) {
                listener.onNotificationUpdated(room);
            }
        }
    };
    /**
     * menu listener
     */
    private ClickHandler.ClickCallback menuListener = new ClickHandler.ClickCallback() {
        @Override
        public void onItemClick2(View view, Object item, int pos) {
            ServiceLabel tab = (ServiceLabel) item;
            if (tab.getId() != strangerBusiness.getSelectedRoomId()) {
                strangerBusiness.selectRoom(tab.getId());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTabs();
                    }
                });
                refreshRooms();
            }
        }
    };

    /**
     * Hides the load-more footer and clears the in-flight flag, so the next scroll that stops near
     * the end may request another page.
     */
    private void hideLoadMore() {
        loadMoreLayout.setVisibility(View.GONE);
        isLoadingMore = false;
    }

    /**
     * First fill of the page: it reads the manager's cached rooms and banners. With no cached
     * rooms it shows the spinner, hides the banner and requests the first page for the current
     * mode; otherwise it draws the cache at once. Clearing hasLoadedRooms blocks load-more until
     * the answer arrives.
     */
    private void loadRooms() {
        roomActive = strangerBusiness.hasActiveRoom();
        hasLoadedRooms = false;

        rooms = strangerBusiness.getStrangerRooms();
        banners = strangerBusiness.getStickyBanners();
        if (rooms == null || rooms.isEmpty()) {
            loadingProgress.setVisibility(View.VISIBLE);
            setBannerVisible(false);
            if (strangerBusiness.isPendingRoomUpdate()) {
                strangerBusiness.loadStrangerList("-1", true, true, false);
            } else {
                strangerBusiness.loadStrangerAroundList(false, false, false);
            }
        } else {
            loadingProgress.setVisibility(View.GONE);
            showBanners();
            updateRoomGrid(false);

        }
        updateTabs();
    }

    /**
     * Chooses between the spinner and the empty text when there are no rooms. If the spinner is up
     * in around mode with the banner showing, it shows the "loading" note. If no banners exist
     * either, it shows the empty note, worded for the mode. In around mode with banners it shows
     * the around-empty note. Otherwise it hides the spinner. Every path that does not return,
     * including the case where rooms exist, hides the empty text.
     */
    private void updateEmptyView() {
        if (rooms == null || rooms.isEmpty()) {
            if (loadingProgress != null && loadingProgress.getVisibility() == View.VISIBLE) {
                if (strangerBusiness.isPendingRoomUpdate() && bannerPager.getVisibility() == View.VISIBLE) {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(resources.getString(R.string.around_loading));
                    return;
                }
            } else if (banners == null || banners.isEmpty()) {
                loadingProgress.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                if (!strangerBusiness.isPendingRoomUpdate()) {
                    emptyText.setText(resources.getString(R.string.list_empty));
                } else {
                    emptyText.setText(resources.getString(R.string.around_empty));
                }
                return;
            } else if (strangerBusiness.isPendingRoomUpdate()) {
                loadingProgress.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(resources.getString(R.string.around_empty));
                return;
            } else {
                loadingProgress.setVisibility(View.GONE);
            }
        }
        emptyText.setVisibility(View.GONE);
    }

    /**
     * User-driven reload of the first page: it always shows the refresh indicator and closes any
     * load-more footer, unlike reloadRooms, which skips the call while a refresh is already
     * running.
     */
    private void refreshRooms() {
        hideLoadMore();
        swipyRefresh.setRefreshing(true);
        if (strangerBusiness.isPendingRoomUpdate()) {
            strangerBusiness.loadStrangerList("-1", true, true, false);
        } else {
            strangerBusiness.loadStrangerAroundList(false, true, true);
        }
    }

    /**
     * Mirrors showNewRoom onto the "new rooms" bar; it is called after every change to that flag
     * and again in onResume.
     */
    private void updateNewRoomVisibility() {
        if (showNewRoom) {
            newRoomLayout.setVisibility(View.VISIBLE);
        } else {
            newRoomLayout.setVisibility(View.GONE);
        }
    }

    // Switches to the around tab once play services and location are available
    private void resetAndReload() {
        // Play services must be available before location is checked; if it is missing, the
        // helper's dialog is shown and no mode switch happens.
        if (LocationHelper.getInstance(app).isPlayServicesAvailable()) {
            // With both the network and GPS providers off, the settings dialog is shown with this
            // fragment as its callback, and the mode stays unchanged.
            if (!LocationHelper.getInstance(app).isNetworkLocationEnabled() && !LocationHelper.getInstance(app).isGpsEnabled())
                LocationHelper.getInstance(app).showLocationSettingsDialog(activity, this);
            else {
                // Presence subscriptions belong to the list being replaced, so they are dropped
                // before the mode and the room cache change.
                if (PresenceSubscriptionManager.getInstance(app).isSubscribing()) {
                    PresenceSubscriptionManager.getInstance(app).unsubscribeStrangers();
                }
                // Switching to location mode and emptying the manager's cache first means the
                // setItems, updateTabs and refreshRooms calls below all see the new mode and an
                // empty list, which shows the spinner in the one-column layout.
                strangerBusiness.setLocationMode(true);
                strangerBusiness.setStrangerRooms(new ArrayList<StrangerMusicRoom>());

                showNewRoom = false;
                updateNewRoomVisibility();
                cancelReloadTimer();
                setItems(new ArrayList<StrangerMusicRoom>());
                updateTabs();
                hideLoadMore();
                refreshRooms();
            }
        } else {
            LocationHelper.getInstance(app).showPlayServicesDialog(activity, this);
        }
    }

    /**
     * Rebuilds both tab bars from the manager: the first two tabs take their titles and selection
     * from its labels, and the last "around" tab is selected exactly when isPendingRoomUpdate() is
     * true. Without an active room the header bar is hidden; the sticky bar is only revealed by
     * scrolling when roomActive holds.
     */
    private void updateTabs() {
        roomActive = strangerBusiness.hasActiveRoom();
        if (roomActive) {
            tabLayout.setVisibility(View.VISIBLE);
            firstTab = strangerBusiness.getFirstTab();
            secondTab = strangerBusiness.getSecondTab();
            tabFirstText.setText(firstTab.getTitle());
            stickyTabFirstText.setText(firstTab.getTitle());

            tabFirstText.setSelected(firstTab.isSelected());
            stickyTabFirstText.setSelected(firstTab.isSelected());


            tabSecondText.setText(secondTab.getTitle());
            stickyTabSecondText.setText(secondTab.getTitle());

            tabSecondText.setSelected(secondTab.isSelected());
            stickyTabSecondText.setSelected(secondTab.isSelected());


            tabLastText.setText(resources.getString(R.string.location_music_tab_around));
            stickyTabLastText.setText(resources.getString(R.string.location_music_tab_around));

            tabLastText.setSelected(strangerBusiness.isPendingRoomUpdate());
            stickyTabLastText.setSelected(strangerBusiness.isPendingRoomUpdate());

            AppLogger.warn(TAG, "mTvwTabSecond.isSelected: " + tabSecondText.isSelected() + " , mTvwStickyTabSecond.isSelected() : " + stickyTabSecondText.isSelected());
            AppLogger.warn(TAG, "mTvwTabLast.isSelected: " + tabLastText.isSelected() + " , mTvwStickyTabLast.isSelected() : " + stickyTabLastText.isSelected());
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Anchors the location popup just below the tapped view by adding the action bar height to its
     * on-screen y position; in landscape it passes app.getHeightPixels() as the width instead of
     * app.getWidthPixels().
     */
    private void showMenuPopup(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int yOffset = location[1] + resources.getDimensionPixelOffset(R.dimen.abs__action_bar_default_height);
        int width = app.getWidthPixels();
        int orientation = app.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = app.getHeightPixels();
        }
        DialogHelper.getInstance(activity).showPopupMenu(rootView, menuListener, screenSettings.getUserLocations(), yOffset, width);
    }

    /**
     * Inflates the scrolling header and the load-more footer separately and attaches them to the
     * grid, so the banner and the header tab bar scroll with the rooms. Both tab bars are looked
     * up with the same child ids. calculateBannerSize must run last, because it reads the pager
     * and spinner params found here.
     */
    private void initViews(View v, LayoutInflater inflater) {
        dividerSize = resources.getDimensionPixelOffset(R.dimen.divider_grid_stranger_size);

        headerView = inflater.inflate(R.layout.header_stranger_music_room_scrollable, null, true);

        bannerPager = (ReengViewPager) headerView.findViewById(R.id.view_pager);
        arrowLeft = (ImageView) headerView.findViewById(R.id.ic_arrow_left);
        arrowRight = (ImageView) headerView.findViewById(R.id.ic_arrow_right);

        tabLayout = headerView.findViewById(R.id.header_stranger_music_tab);
        headerMenuButton = (ImageView) tabLayout.findViewById(R.id.sticky_stranger_menu);
        tabFirstText = (TextView) tabLayout.findViewById(R.id.sticky_stranger_tab_first);
        tabSecondText = (TextView) tabLayout.findViewById(R.id.sticky_stranger_tab_second);
        tabLastText = (TextView) tabLayout.findViewById(R.id.sticky_stranger_tab_last);

        stickyTabLayout = v.findViewById(R.id.stranger_music_sticky_tab);
        stickyMenuButton = (ImageView) stickyTabLayout.findViewById(R.id.sticky_stranger_menu);
        stickyTabFirstText = (TextView) stickyTabLayout.findViewById(R.id.sticky_stranger_tab_first);
        stickyTabSecondText = (TextView) stickyTabLayout.findViewById(R.id.sticky_stranger_tab_second);
        stickyTabLastText = (TextView) stickyTabLayout.findViewById(R.id.sticky_stranger_tab_last);

        swipyRefresh = (SwipyRefreshLayout) v.findViewById(R.id.stranger_music_swipy_layout);
        roomGrid = (GridViewHeaderAndFooter) v.findViewById(R.id.stranger_music_grid_layout);
        loadingProgress = (ProgressBar) v.findViewById(R.id.stranger_music_loading_progressbar);
        emptyText = (TextView) v.findViewById(R.id.stranger_music_note_text);
        newRoomLayout = (LinearLayout) v.findViewById(R.id.stranger_music_new_room_layout);

        // The footer stays attached for the whole life of the view; load-more only toggles the
        // visibility of its inner layout.
        loadMoreFooter = inflater.inflate(R.layout.item_onmedia_loading_footer, null, true);
        loadMoreLayout = (LinearLayout) loadMoreFooter.findViewById(R.id.layout_loadmore);
        loadMoreLayout.setVisibility(View.GONE);
        roomGrid.addFooterView(loadMoreFooter);
        roomGrid.addHeaderView(headerView);
        loadingProgress.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);

        calculateBannerSize();
    }

    /**
     * Sends a report through ServiceReporter with the tag "stranger_sticky" for the given number,
     * under a blocking progress dialog that either callback closes before showing success or the
     * error text.
     */
    private void sendFriendRequest(String msisdn) {
        activity.showProgressDialog(null, resources.getString(R.string.waiting));
        ServiceReporter.sendFakeMo(app, msisdn, "stranger_sticky", new ServiceReporter.MoCallback() {
            @Override
            public void onSuccess() {
                activity.dismissProgressDialog();
                activity.showToast(R.string.request_success);
            }

            @Override
            public void onError(String msg) {
                activity.dismissProgressDialog();
                activity.showToastWithDuration(msg, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Routes a tap on a room member: an empty id shows the generic error, the user's own id opens
     * their own room through the host, and any other id asks the host to send an invite with the
     * given profile fields.
     */
    private void openInviteRoom(String jid, String subject, String lastAvatar, String age, String gender, int itemType) {
        String myJid = app.getAccountManager().getJidNumber();
        if (TextUtils.isEmpty(jid)) {
            activity.showToast(R.string.e601_error_but_undefined);
        } else if (myJid.equals(jid)) {
            listener.onOwnRoomSelected();
        } else {
            listener.onInviteRequest(jid, subject, lastAvatar, age, gender, itemType);
        }
    }

    /**
     * Shows only the arrows that lead somewhere. For example, with 3 banners: page 0 hides left
     * and shows right, page 1 shows both, and page 2 shows left and hides right. With a single
     * banner, both end up hidden, because that branch falls through to the final line that hides
     * the right arrow.
     */
    private void updateArrows(int position) {
        AppLogger.warn(TAG, "showArrows" + position);
        if (banners.size() == 1) {
            AppLogger.warn(TAG, "showArrows f1");
            arrowLeft.setVisibility(View.GONE);
        } else if (position == 0) {
            AppLogger.warn(TAG, "showArrows f2");
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.VISIBLE);
            return;
        } else if (position != banners.size() - 1) {
            AppLogger.warn(TAG, "showArrows f4");
            arrowLeft.setVisibility(View.VISIBLE);
            arrowRight.setVisibility(View.VISIBLE);
            return;
        } else {
            AppLogger.warn(TAG, "showArrows f3");
            arrowLeft.setVisibility(View.VISIBLE);
        }
        arrowRight.setVisibility(View.GONE);
    }

    /**
     * Hiding the banner also hides both arrows, and both branches resync the header tab bar with
     * roomActive, since that bar lives in the same header.
     */
    private void setBannerVisible(boolean visible) {
        if (visible) {
            bannerPager.setVisibility(View.VISIBLE);
        } else {
            bannerPager.setVisibility(View.GONE);
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
        }
        if (roomActive) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Menu titles for filter ids: 178, 179 and 181 get their own strings, and any other id, 180
     * included, falls back to the contact tab title.
     */
    private String getTabTitle(int type) {
        switch (type) {
            case 178:
                return resources.getString(R.string.menu_man_wait);
            case 179:
                return resources.getString(R.string.menu_woman_wait);
            case 181:
                return resources.getString(R.string.menu_filter_star);
        }
        return resources.getString(R.string.tab_contact);
    }

    /**
     * Around mode uses one column with no spacing, and the other mode uses two columns spaced by
     * dividerSize. Passing create forces a new adapter and skips the empty-view update. Otherwise
     * the existing adapter gets the new list and is notified, and the empty view is re-evaluated.
     */
    private void updateRoomGrid(boolean create) {
        if (rooms == null) {
            rooms = new ArrayList<>();
        }

        if (strangerBusiness.isPendingRoomUpdate()) {
            roomGrid.setNumColumns(1);
            roomGrid.setVerticalSpacing(0);
        } else {
            roomGrid.setNumColumns(2);
            roomGrid.setVerticalSpacing(dividerSize);
        }

        if (create) {
            roomAdapter = new MixedItemAdapter(activity, rooms, this);
            roomGrid.setAdapter(roomAdapter);
        } else {
            if (roomAdapter == null) {
                roomAdapter = new MixedItemAdapter(activity, rooms, this);
                roomGrid.setAdapter(roomAdapter);
            } else {
                roomAdapter.setItems(rooms);
                roomAdapter.notifyDataSetChanged();
            }
            updateEmptyView();
        }
    }

    /**
     * Opens a joined room's chat through the host using the owner's id, name and avatar; an empty
     * owner id shows the generic error instead.
     */
    private void openRoomChat(StrangerMusicRoom room) {
        String roomId = room.getOwnerId();
        if (TextUtils.isEmpty(roomId)) {
            activity.showToast(R.string.e601_error_but_undefined);
        } else {
            String name = room.getOwnerName();
            String avatar = room.getOwnerAvatar();
            listener.onOpenRoom(roomId, name, avatar);
        }
    }

    public static StrangerMusicFragment newInstance() {
        StrangerMusicFragment fragment = new StrangerMusicFragment();
        return fragment;
    }

    /**
     * Asks for confirmation before cancelling the user's own room session. The confirm dialog
     * reports menu id 177, the only id the callback acts on. On success the manager's waiting
     * state is reset and the grid is redrawn; on failure the manager's error text is shown.
     */
    private void confirmRemoveRoom(final StrangerMusicRoom room) {
        ClickHandler.ClickCallback action = new ClickHandler.ClickCallback() {
            @Override
            public void onItemClick2(View view, Object entry, int menuId) {
                switch (menuId) {
                    case 177:
                        AppLogger.warn(TAG, "onIconClickListener: ");
                        activity.showProgressDialog(null, resources.getString(R.string.waiting));
                        strangerBusiness.cancelStrangerMusic(room.getSessionId(), new StrangerMusicManager.CancelCallback() {
                            @Override
                            public void onSuccess() {
                                activity.dismissProgressDialog();
                                strangerBusiness.resetWaiting();
                                if (roomAdapter != null) {
                                    roomAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onError(int responseCode) {
                                activity.dismissProgressDialog();
                                activity.showToastWithDuration(strangerBusiness.getErrorMessage(responseCode, null), Toast.LENGTH_LONG);
                            }
                        });
                        break;
                }
            }
        };
        DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), "",
                resources.getString(R.string.msg_suggest_remove_stranger_room),
                resources.getString(R.string.ok),
                resources.getString(R.string.cancel), action, null, 177);
    }

    /**
     * Sizes the banner from a third of the screen width plus half of an eighth of that third. For
     * example, a width of 1080 gives av 360 and hGap 45, so bannerHeight is 360 + 22 = 382, and
     * the pager height is that plus 45dp for the space below. onConfigurationChanged runs it again
     * because the width changes with rotation.
     */
    private void calculateBannerSize() {
        int av = resources.getDisplayMetrics().widthPixels / 3;
        int hGap = av / 8;
        ViewGroup.LayoutParams layoutParams2 = bannerPager.getLayoutParams();
        loadingLayoutParams = loadingProgress.getLayoutParams();
        bannerHeight = av + (hGap / 2);
        layoutParams2.height = bannerHeight + TextFormatUtils.dpToPx(45, activity.getResources());
        progressSize = resources.getDimensionPixelOffset(R.dimen.progress_size);
    }

    /**
     * Redraws the banner only when banners exist, so a configuration change never hides an empty
     * banner area that is already hidden.
     */
    private void refreshBanner() {
        if (banners != null && !banners.isEmpty()) {
            showBanners();
        }
    }

    /**
     * Auto paging is stopped before the adapter changes and restarted afterwards, so only one
     * timer runs. The first call creates the adapter at page 0; later calls swap the list and keep
     * the current page for the arrows. With no banners the pager and arrows are hidden.
     */
    private void showBanners() {
        if (banners != null && !banners.isEmpty()) {
            stopAutoChangeBanner();
            if (bannerAdapter == null) {
                AppLogger.warn(TAG, "drawHeaderViewDetail");
                bannerAdapter = new ItemPagerAdapter(activity.getApplicationContext(), banners, this);
                bannerPager.setAdapter(bannerAdapter);
                updateArrows(0);
                bannerPosition = 0;
            } else {
                AppLogger.warn(TAG, "notify data change");
                bannerAdapter.setItems(banners);
                bannerAdapter.notifyDataSetChanged();
                updateArrows(bannerPager.getCurrentItem());
            }
            bannerCount = banners.size();
            setBannerVisible(true);
            startAutoChangeBanner();
        } else {
            setBannerVisible(false);
        }
    }

    /**
     * Auto paging runs only with at least two banners and while the host's current tab is 1. Each
     * start creates a new Timer that fires every 3 seconds after a 3-second delay, resuming from
     * the page currently shown.
     */
    private void startAutoChangeBanner() {
        AppLogger.warn(TAG, "startAutoChanggeBanner: " + bannerCount + ", " + isPageVisible + "," + activity.getCurrentTab());
        if (bannerCount < 2 || activity.getCurrentTab() != 1) {
            return;
        }
        if (bannerTimerTask == null) {
            bannerTimerTask = new BannerTimerTask();
        }
        bannerTimer = new Timer();
        bannerPosition = bannerPager.getCurrentItem();
        bannerTimer.schedule(bannerTimerTask, 3000L, 3000L);
    }


    /**
     * Advances the banner one page per tick and wraps to the first page. For example, with
     * bannerCount 3, position 2 becomes 3 and is reset to 0. Timer runs the task on its own
     * thread, so the page change is handed to the UI thread.
     */
    private class BannerTimerTask extends TimerTask {

        @Override
        public void run() {
            AppLogger.warn(TAG, "ChangeBannerTimerTask");
            if (bannerPosition < bannerCount) {
                bannerPosition++;
            }
            if (bannerPosition == bannerCount) {
                bannerPosition = 0;
            }
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                bannerPager.setCurrentItem(bannerPosition, true);
            } else {
                AppLogger.info(TAG, "not on UI thread");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bannerPager.setCurrentItem(bannerPosition, true);
                    }
                });
            }
        }
    }

    /**
     * Cancels both the task and the Timer and nulls them; the null task is required because
     * TimerTask cannot be scheduled again once cancelled, so startAutoChangeBanner must build a
     * new one.
     */
    private void stopAutoChangeBanner() {
        AppLogger.warn(TAG, "pre stopAutoChangeBanner");
        if (bannerTimerTask != null) {
            AppLogger.warn(TAG, "stopAutoChangeBanner");
            bannerTimerTask.cancel();
            bannerTimerTask = null;
        }
        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }
    }

    /**
     * Wires the pager and the grid scrolling, then routes the new-room bar, both menu buttons, all
     * six tab views and both arrows to onClick, which tells them apart by view id.
     */
    private void bindClickListeners() {
        setupBannerPager();
        setupRoomGridScroll();
        newRoomLayout.setOnClickListener(this);
        headerMenuButton.setOnClickListener(this);
        stickyMenuButton.setOnClickListener(this);
        tabFirstText.setOnClickListener(this);
        tabSecondText.setOnClickListener(this);
        tabLastText.setOnClickListener(this);
        stickyTabFirstText.setOnClickListener(this);
        stickyTabSecondText.setOnClickListener(this);
        stickyTabLastText.setOnClickListener(this);
        arrowLeft.setOnClickListener(this);
        arrowRight.setOnClickListener(this);
    }

    /**
     * Silent reload of the first page used by menu actions; it does nothing while a refresh is
     * already showing, or before the views and manager exist.
     */
    private void reloadRooms() {
        if (strangerBusiness != null && swipyRefresh != null && !swipyRefresh.isRefreshing()) {
            swipyRefresh.setRefreshing(true);
            if (strangerBusiness.isPendingRoomUpdate()) {
                strangerBusiness.loadStrangerList("-1", false, false, false);
            } else {
                strangerBusiness.loadStrangerAroundList(false, true, false);
            }
        }
    }

    /**
     * Keeps pull-to-refresh from stealing horizontal banner drags: refresh touch is blocked while
     * the pager moves and allowed again when it settles or the finger lifts. The touch listener
     * returns false, so the pager still receives every event.
     */
    private void setupBannerPager() {
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateArrows(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                swipyRefresh.setCanTouch(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });

        bannerPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        swipyRefresh.setCanTouch(false);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        swipyRefresh.setCanTouch(true);
                        break;
                }
                return false;
            }
        });
        bannerPager.setSwipe(false);
    }

    /**
     * Sets up top pull-to-refresh and the grid's scroll handling. The scroll listener is wrapped
     * by the application's pause-on-scroll helper before being installed.
     */
    private void setupRoomGridScroll() {
        swipyRefresh.setDirection(SwipyDirection.TOP);
        swipyRefresh.setOnRefreshListener(this);
        AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView paramAbsListView, int scrollState) {
                // Load-more fires when scrolling stops with the last visible row within 10 items
                // of the end, and not when everything fits on screen. For example, first 20,
                // visible 8 and total 35 give 28 >= 25, so the footer shows and the next page is
                // requested once.
                if (hasLoadedRooms) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 10 && visibleItemCount != totalItemCount;
                        if (!isLoadingMore && loadMore) {
                            loadMoreLayout.setVisibility(View.VISIBLE);
                            isLoadingMore = true;
                            loadMoreRooms();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                StrangerMusicFragment.this.firstVisibleItem = firstVisibleItem;
                StrangerMusicFragment.this.visibleItemCount = visibleItemCount;
                StrangerMusicFragment.this.totalItemCount = totalItemCount;
                // The header view is item 0, so a first visible item above 0 means the header tab
                // bar has scrolled off and the sticky copy should slide in; it only applies while
                // a room is active.
                if (roomActive && firstVisibleItem > 0) {
                    if (!stickyTabVisible) {
                        // Slide down sticky tab
                        Animation stickyStringUpAnim = AnimationUtils.loadAnimation(app, R.anim.slide_down);
                        stickyTabLayout.startAnimation(stickyStringUpAnim);
                        stickyTabLayout.setVisibility(View.VISIBLE);
                        stickyTabVisible = true;
                    }
                } else if (stickyTabVisible) {
                    // Hide sticky tab
                    stickyTabLayout.setVisibility(View.GONE);
                    stickyTabVisible = false;
                }
            }
        };

        roomGrid.setOnScrollListener(app.newPauseOnScrollListener(onScrollListener));
    }

    /**
     * Requests the page after the last loaded room: around mode passes that room's page key, and
     * the other mode passes its id. With no rooms there is nothing to continue from, so the footer
     * is simply closed.
     */
    private void loadMoreRooms() {
        AppLogger.warn(TAG, "onLoadMore");
        if (rooms == null || rooms.isEmpty()) {
            hideLoadMore();
        } else {
            if (strangerBusiness.isPendingRoomUpdate()) {
                StrangerMusicRoom lastRoom = rooms.get(rooms.size() - 1);
                strangerBusiness.loadStrangerList(lastRoom.getPageKey(), false, false, true);
            } else {
                long roomId = rooms.get(rooms.size() - 1).getId();
                strangerBusiness.loadStrangerAroundRooms(roomId);
            }
        }
    }


    /**
     * Response code -2 shows the disconnected message and any other code the generic error; the
     * page is then reset through onRefreshDataResponse with empty lists, which also stops the
     * refresh indicator.
     */
    @Override
    public void onError(int responseCode) {
        activity.showToast(responseCode == -2 ? R.string.error_internet_disconnect : R.string.e601_error_but_undefined);
        onRefreshDataResponse(new ArrayList<StrangerMusicRoom>(), new ArrayList<StrangerStickyTitle>());
    }

    /**
     * Ignored while paused (handler null); request code 1 is the one used by the around tab in
     * onClick, and a grant continues into the mode switch.
     */
    @Override
    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.warn(TAG, "onPermissionsResult: " + requestCode);
        if (handler == null)
            return;

        switch (requestCode) {
            case 1:
                if (PermissionHelper.isGranted(grantResults)) {
                    resetAndReload();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches popup and dialog menu ids. 142 opens the store page for the play services package
     * through the market scheme and falls back to the web store page when no app handles it. 1019
     * opens the system location settings. 178 to 181 store a filter option and refresh. 188
     * reloads. 189 deletes history, then reloads on success. Any other id does nothing.
     */
    @Override
    public void onItemClick2(View view, Object item, int pos) {
        if (pos != 142) {
            if (pos != 1019) {
                switch (pos) {
                    case 178:
                        strangerBusiness.setFilterOption(178);
                        refreshRooms();
                        break;
                    case 179:
                        strangerBusiness.setFilterOption(179);
                        refreshRooms();
                        break;
                    case 180:
                        strangerBusiness.setFilterOption(180);
                        refreshRooms();
                        break;
                    case 181:
                        strangerBusiness.setFilterOption(181);
                        refreshRooms();
                        break;
                    case 188:
                        reloadRooms();
                        break;
                    case 189:
                        activity.showProgressDialogByRes(null, R.string.waiting);
                        strangerBusiness.deleteStrangerHistory(new StrangerMusicManager.CancelCallback() {
                            @Override
                            public void onSuccess() {
                                activity.dismissProgressDialog();
                                activity.showToast(R.string.delete_stranger_success);
                                reloadRooms();
                            }

                            @Override
                            public void onError(int code) {
                                activity.dismissProgressDialog();
                                activity.showToast(R.string.e601_error_but_undefined);
                            }
                        });
                        break;
                }
            } else if (activity != null) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.google.android.gms")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
            }
        }
    }

    /**
     * A tap on a room poster opens the chat if the user has joined that room; otherwise it offers
     * an invite to the owner, passing the owner's state as the item type.
     */
    @Override
    public void onPosterClick(StrangerMusicRoom room) {
        activity.trackEventByIds(R.string.ga_category_stranger_music, R.string.ga_action_interaction, R.string.ga_label_stranger_music_click_avatar);
        if (room.isJoined()) {
            openRoomChat(room);
        } else {
            openInviteRoom(room.getOwnerId(), room.getOwnerName(), room.getOwnerAvatar(), room.getOwnerAge(), room.getOwnerGender(), room.getOwnerState());
        }

    }

    /**
     * Banner link types: 1 opens the link inside the app, 2 sends a report through
     * sendFriendRequest with the link as the number (after a confirm dialog when the banner
     * carries a confirm message), and 3 opens the link in a web view. Each type is tracked with
     * its link. An empty link or any other type shows the not-supported toast.
     */
    @Override
    public void onBannerClick(final StrangerStickyTitle title) {
        final String url = title.getLink();
        if (!TextUtils.isEmpty(url)) {
            if (title.getType() == 1) {
                DomainManager.getInstance(app).openLinkInApp(activity, url);
                activity.trackEventByIdAndLabel(R.string.ga_category_stranger_music, R.string.ga_action_click_banner, "TYPE_DEEP_LINK: " + url);
                return;
            } else if (title.getType() == 2) {
                String message = title.getConfirmMessage();
                if (!TextUtils.isEmpty(message)) {
                    DialogHelper.getInstance(activity).showConfirmDialog(getFragmentManager(), null, message,
                            resources.getString(R.string.ok), resources.getString(R.string.cancel), new ClickHandler.ClickCallback() {
                                @Override
                                public void onItemClick2(View view, Object item, int pos) {
                                    sendFriendRequest(url);
                                }
                            }, url, 218);
                } else {
                    sendFriendRequest(url);
                }
                activity.trackEventByIdAndLabel(R.string.ga_category_stranger_music, R.string.ga_action_click_banner, "TYPE_FAKE_MO: " + url);
                return;
            } else if (title.getType() == 3) {
                DomainManager.getInstance(app).openLink(activity, url);
                activity.trackEventByIdAndLabel(R.string.ga_category_stranger_music, R.string.ga_action_click_banner, "TYPE_WEB_VIEW: " + url);
                return;
            }
        }
        activity.showToast(R.string.e666_not_support_function);
    }

    /**
     * A pull from the top cancels the pending auto reload, because the response schedules a new
     * one, and then reloads the first page; any other direction continues paging.
     */
    @Override
    public void onRefresh(SwipyDirection direction) {
        AppLogger.warn(TAG, "onRefresh: direction--> " + direction.toString());
        if (direction == SwipyDirection.TOP) {
            cancelReloadTimer();
            if (strangerBusiness.isPendingRoomUpdate()) {
                strangerBusiness.loadStrangerList("-1", false, false, false);
            } else {
                strangerBusiness.loadStrangerAroundList(false, true, false);
            }
        } else {
            loadMoreRooms();
        }
    }

    /**
     * Replaces the list. When it is empty, the spinner is placed so it shows below the banner if
     * the banner is visible: its top padding becomes bannerHeight and its height bannerHeight plus
     * progressSize. The grid and banners are then redrawn.
     */
    @Override
    public void setItems(ArrayList<StrangerMusicRoom> items) {
        rooms = items;
        if (rooms == null || rooms.isEmpty()) {
            loadingProgress.setVisibility(View.VISIBLE);
            if (bannerPager.getVisibility() == View.VISIBLE) {
                loadingProgress.setPadding(0, bannerHeight, 0, 0);
                loadingLayoutParams.height = bannerHeight + progressSize;
            } else {
                loadingProgress.setPadding(0, 0, 0, 0);
                loadingLayoutParams.height = progressSize;
            }
        }
        updateRoomGrid(false);
        showBanners();
    }

    /**
     * Main answer to a first-page load: it takes both lists, redraws, stops the refresh indicator,
     * enables load-more by setting hasLoadedRooms, clears the new-room bar, and schedules the next
     * auto reload while the page is visible.
     */
    @Override
    public void onRefreshDataResponse(ArrayList<StrangerMusicRoom> items, ArrayList<StrangerStickyTitle> banners) {
        AppLogger.warn(TAG, "onRefreshDataResponse");
        rooms = items;
        this.banners = banners;
        loadingProgress.setVisibility(View.GONE);
        showBanners();
        updateRoomGrid(false);
        swipyRefresh.setRefreshing(false);
        if (!hasLoadedRooms) {
            hasLoadedRooms = true;
        }
        showNewRoom = false;
        updateNewRoomVisibility();

        // schedule the periodic reload while the page is visible
        if (isPageVisible && hasLoadedRooms) {
            startReloadTimer();

        }
    }

    @Override
    public void onNewRoomResponse(boolean isNewRoom) {
        AppLogger.warn(TAG, "onNotifyNewRoomResponse");
        showNewRoom = !strangerBusiness.isPendingRoomUpdate() && (isNewRoom || showNewRoom);
        updateNewRoomVisibility();
        if (isPageVisible && hasLoadedRooms) {
            startReloadTimer();

        }
    }

    /**
     * Cleans up after a failed load so no spinner, refresh indicator, progress dialog or load-more
     * footer stays on screen, then recomputes the empty text.
     */
    @Override
    public void onResponseError(int errorCode) {
        AppLogger.warn(TAG, "onResponseError");
        activity.dismissProgressDialog();
        loadingProgress.setVisibility(View.GONE);
        swipyRefresh.setRefreshing(false);
        updateEmptyView();
        hideLoadMore();
    }

    /**
     * For a room the user has accepted, the chat opens only when the room is joined and its state
     * equals 20; otherwise an invite to the guest is offered using the guest's fields.
     */
    @Override
    public void onAcceptedRoomClick(StrangerMusicRoom room) {
        activity.trackEventByIds(R.string.ga_category_stranger_music, R.string.ga_action_interaction, R.string.ga_label_stranger_music_click_avatar);
        if (room.isJoined() && room.getRoomState() == 20) {
            openRoomChat(room);
        } else {
            openInviteRoom(room.getGuestId(), room.getGuestName(), room.getGuestAvatar(), room.getGuestAge(), room.getGuestGender(), room.getGuestState());
        }
    }

    /**
     * Manager pushed a changed list; it is redrawn in place without touching banners or the
     * spinner.
     */
    @Override
    public void onRoomsUpdated(ArrayList<StrangerMusicRoom> items) {
        rooms = items;
        updateRoomGrid(false);
    }

    /**
     * Only the full list (items) is used; loadMoreItems is ignored because the adapter redraws the
     * whole list, after which the footer is closed so paging can continue.
     */
    @Override
    public void onLoadMoreDataResponse(ArrayList<StrangerMusicRoom> items, ArrayList<StrangerMusicRoom> loadMoreItems) {
        AppLogger.warn(TAG, "onLoadMoreDataResponse");
        rooms = items;
        loadingProgress.setVisibility(View.GONE);
        updateRoomGrid(false);
        hideLoadMore();
    }

    /**
     * On show, the banner timer is stopped and restarted at the end, so a repeated show never
     * stacks timers. Outside around mode, the auto reload is rescheduled if a first page exists, a
     * fresh around list is requested unless presence is already subscribing, and a tab view is
     * tracked. On hide, the reload, presence and banner timers all stop.
     */
    @Override
    public void onPageStateVisible(boolean visible) {
        AppLogger.warn(TAG, "onPageStateVisible: " + visible);
        isPageVisible = visible;
        if (visible) {
            stopAutoChangeBanner();
            if (!strangerBusiness.isPendingRoomUpdate()) {
                if (hasLoadedRooms) {
                    startReloadTimer();
                }
                if (!PresenceSubscriptionManager.getInstance(app).isSubscribing()) {
                    strangerBusiness.loadStrangerAroundList(false, true, false);
                }
                PresenceSubscriptionManager.getInstance(app).startSubscription();
                activity.trackEventByIds(R.string.ga_category_stranger_music, R.string.ga_action_interaction, R.string.ga_label_stranger_tab_view);
            } else {
                PresenceSubscriptionManager.getInstance(app).startSubscription();
            }
            startAutoChangeBanner();
        } else {
            cancelReloadTimer();
            PresenceSubscriptionManager.getInstance(app).stopSubscription();
            stopAutoChangeBanner();
        }
    }

    @Override
    public void onXmppConnecting() {
    }

    /**
     * Accepting a room needs both network and an authenticated XMPP session, and each missing one
     * has its own toast. The user's own room leads to the remove confirmation instead. Either
     * answer of the manager's prompt accepts the room under a progress dialog, with joinListener
     * handling the result.
     */
    @Override
    public void onAcceptorClick(final StrangerMusicRoom room) {
        AppLogger.warn(TAG, "onClickAccepted");
        if (NetworkHelper.isConnected(activity)) {
            if (app.getXmppManager().isAuthenticated2()) {
                activity.trackEventByIds(R.string.ga_category_stranger_music, R.string.ga_action_interaction, R.string.ga_label_stranger_music_accept);
                String myJid = app.getAccountManager().getJidNumber();
                if (myJid != null && myJid.equals(room.getOwnerId())) {
                    confirmRemoveRoom(room);
                    return;
                }
                strangerBusiness.onStrangerRoomClick(activity, 0, room.getOwnerId(), room.getOwnerName(), new StrangerMusicManager.InviteCallback() {
                    @Override
                    public void onPositive() {
                        activity.showProgressDialog(null, resources.getString(R.string.waiting));
                        strangerBusiness.acceptRoom(room, joinListener);
                    }

                    @Override
                    public void onNegative() {
                        activity.showProgressDialog(null, resources.getString(R.string.waiting));
                        strangerBusiness.acceptRoom(room, joinListener);
                    }
                });
                return;
            }
            activity.showToastWithDuration(resources.getString(R.string.e604_error_connect_server), Toast.LENGTH_LONG);
        } else {
            activity.showToastWithDuration(resources.getString(R.string.error_internet_disconnect), Toast.LENGTH_LONG);
        }
    }

    /**
     * Refreshes the around list after a reconnection, outside around mode only.
     */
    public void onReconnected() {
        if (!strangerBusiness.isPendingRoomUpdate()) {
            strangerBusiness.loadStrangerAroundList(false, true, false);
        }
    }

    /**
     * Same checks as onAcceptorClick, but either prompt answer reinvites the room with
     * reinviteListener and shows no progress dialog first.
     */
    @Override
    public void onPendingRoomClick(final StrangerMusicRoom room) {
        AppLogger.warn(TAG, "onClickReinvite");
        if (NetworkHelper.isConnected(activity)) {
            if (app.getXmppManager().isAuthenticated2()) {
                activity.trackEventByIds(R.string.ga_category_stranger_music, R.string.ga_action_interaction, R.string.ga_label_stranger_music_reinvite);
                String myJid = app.getAccountManager().getJidNumber();
                if (myJid != null && myJid.equals(room.getOwnerId())) {
                    confirmRemoveRoom(room);
                    return;
                }
                strangerBusiness.onStrangerRoomClick(activity, 0, room.getOwnerId(), room.getOwnerName(), new StrangerMusicManager.InviteCallback() {
                    @Override
                    public void onPositive() {
                        strangerBusiness.reinviteRoom(room, reinviteListener);
                    }

                    @Override
                    public void onNegative() {
                        strangerBusiness.reinviteRoom(room, reinviteListener);
                    }
                });
                return;
            }
            activity.showToastWithDuration(resources.getString(R.string.e604_error_connect_server), Toast.LENGTH_LONG);
        } else {
            activity.showToastWithDuration(resources.getString(R.string.error_internet_disconnect), Toast.LENGTH_LONG);
        }
    }

    /**
     * Resolves the host and managers before anything else, because buildMenuItems reads the
     * manager's filter option and the resources. A host that does not implement
     * StrangerMusicListener fails at once with ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        this.activity = (HomeActivity) activity;
        app = (ApplicationController) this.activity.getApplicationContext();
        strangerBusiness = app.getCallManager();
        userBusiness = app.getMessageManager();
        screenSettings = app.getBannerManager();
        resources = this.activity.getResources();
        try {
            listener = (StrangerMusicListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        buildMenuItems();
        super.onAttach(activity);
    }

    /**
     * Tab and menu taps arrive from both the header and sticky copies, which share ids. Tapping an
     * already selected first or second tab does nothing. The around tab switches modes only when
     * not already in around mode, and asks for coarse location first when neither location
     * permission is held.
     */
    @Override
    public void onClick(View v) {
        AppLogger.warn(TAG, "onClick: " + v.getId());
        switch (v.getId()) {
            case R.id.stranger_music_new_room_layout:
                // The new-room bar swaps in the list held in the manager's load-more buffers,
                // makes it the manager's current list, and rebuilds the adapter from scratch.
                rooms = strangerBusiness.getLoadMoreRooms();
                banners = strangerBusiness.getLoadMoreBanners();
                strangerBusiness.setStrangerRooms(rooms);
                strangerBusiness.setLoadMoreBanners(banners);
                updateRoomGrid(true);
                showBanners();
                showNewRoom = false;
                updateNewRoomVisibility();
                break;
            case R.id.ic_arrow_left:
                currentBannerPage = bannerPager.getCurrentItem();
                // No range check here: ViewPager clamps the index, and updateArrows already hides
                // an arrow at either end.
                bannerPager.setCurrentItem(currentBannerPage - 1, true);
                break;
            case R.id.ic_arrow_right:
                currentBannerPage = bannerPager.getCurrentItem();
                bannerPager.setCurrentItem(currentBannerPage + 1, true);
                break;
            case R.id.sticky_stranger_menu:
                showMenuPopup(v);
                break;
            case R.id.sticky_stranger_tab_first:
                if (strangerBusiness.getSelectedRoomId() != firstTab.getId()) {
                    strangerBusiness.selectGroupLabel(firstTab);
                    updateTabs();
                    hideLoadMore();
                    refreshRooms();
                }
                break;
            case R.id.sticky_stranger_tab_second:
                if (strangerBusiness.getSelectedRoomId() != secondTab.getId()) {
                    strangerBusiness.selectGroupLabel(secondTab);
                    updateTabs();
                    hideLoadMore();
                    refreshRooms();
                }
                break;
            case R.id.sticky_stranger_tab_last:
                if (!strangerBusiness.isPendingRoomUpdate()) {
                    if (PermissionHelper.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) || PermissionHelper.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        resetAndReload();
                    } else {
                        PermissionHelper.setPermissionCallback(this);
                        PermissionHelper.requestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, 1);
                    }
                }
                break;
        }
    }

    /**
     * Open popups are closed because their placement depended on the old orientation; the banner
     * is then resized for the new width and the grid redrawn.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLogger.warn(TAG, "onConfigurationChanged");
        DialogHelper.getInstance(activity).dismissPopupMenu();
        DialogHelper.getInstance(activity).dismissConfirmDialog();
        calculateBannerSize();
        refreshBanner();
        if (roomAdapter != null) {
            roomAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.warn(TAG, "onCreate");
    }

    /**
     * Loading and listener registration happen here only when the app's data is ready; otherwise
     * addNewContact does the same three steps later. The data-load listener is registered in both
     * cases, so that later call can arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_stranger_music, container, false);
        initViews(rootView, inflater);
        bindClickListeners();
        if (app.isDataReady()) {
            strangerBusiness.addSessionListener(this);
            loadRooms();
            XmppConnectionManager.addListener(this);
        }
        ListenerManager.getInstance().addDataLoadListener(this);
        AppLogger.info(TAG, "onCreateView");
        return rootView;
    }

    /**
     * Unregisters from the listeners added in onCreateView and addNewContact, so no callbacks
     * reach views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        AppLogger.warn(TAG, "onDestroyView");
        ListenerManager.getInstance().removeDataLoadListener(this);
        strangerBusiness.removeSessionListener(this);
        XmppConnectionManager.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        AppLogger.warn(TAG, "onDetach");
        listener = null;
        super.onDetach();
    }

    /**
     * Clearing the handler marks the fragment as paused for the callbacks that check it; the
     * reload timer and presence subscription stop, and the fragment detaches itself as the
     * manager's room listener until onResume.
     */
    @Override
    public void onPause() {
        activity.setEmptyStateListener(null);
        handler = null;
        isPageVisible = false;
        cancelReloadTimer();
        PresenceSubscriptionManager.getInstance(app).stopSubscription();
        app.getCallManager().setRoomListener(null);
        super.onPause();
    }

    /**
     * Creates the handler before re-registering, so callbacks that arrive right after registration
     * find it non-null.
     */
    @Override
    public void onResume() {
        AppLogger.info(TAG, "onResume");
        handler = new Handler();
        updateNewRoomVisibility();
        activity.setEmptyStateListener(this);
        app.getCallManager().setRoomListener(this);
        super.onResume();
    }

    /**
     * Builds the filter popup entries from the shared code list, marking the currently selected
     * filter with a dot. A delete-history entry with id 189 is appended, which onItemClick2
     * handles.
     */
    public void buildMenuItems() {
        items = new ArrayList<>();
        int selectId = strangerBusiness.getStrangerFilterOption();
        for (int id : MiscConstants.ImageCodes.codes) {
            int icon = -1;
            if (id == selectId) {
                icon = R.drawable.white_dot;
            }
            MenuItem menu = new MenuItem(activity, getTabTitle(id), icon, null, id);
            items.add(menu);
        }
        MenuItem deleteMenu = new MenuItem(activity, resources.getString(R.string.delete_stranger), -1, null, 189);
        items.add(deleteMenu);
    }

    /**
     * Closes any open popup or dialog, stops location updates and the banner timer, and marks the
     * page hidden so no reload is scheduled while stopped.
     */
    @Override
    public void onStop() {
        DialogHelper.getInstance(activity).dismissPopupMenu();
        DialogHelper.getInstance(activity).dismissConfirmDialog();
        isPageVisible = false;
        LocationHelper.getInstance(app).stopLocationUpdates();
        stopAutoChangeBanner();
        super.onStop();
    }

    /**
     * Deferred first load for when data was not ready at onCreateView; it is posted to the main
     * thread and skipped entirely while paused.
     */
    @Override
    public void addNewContact() {
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                strangerBusiness.addSessionListener(StrangerMusicFragment.this);
                loadRooms();
                XmppConnectionManager.addListener(StrangerMusicFragment.this);
            }
        });
    }

    /**
     * Opens the manager's invite prompt with type 5 and no target id; only the positive answer
     * redraws the grid and passes action 1035 to the host.
     */
    public void showInviteDialog() {
        strangerBusiness.onStrangerRoomClick(activity, 5, null, resources.getString(R.string.stranger), new StrangerMusicManager.InviteCallback() {
            @Override
            public void onPositive() {
                updateRoomGrid(false);
                listener.onRoomMenuAction(1035, null);
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Scrolls the grid back to the first item.
     */
    @Override
    public void onShowEmpty() {
        if (roomGrid != null)
            roomGrid.setSelection(0);
    }

    /**
     * The invite prompt is not offered in around mode, which shows a not-supported toast instead.
     */
    @Override
    public void onHideEmpty() {
        if (strangerBusiness.isPendingRoomUpdate()) {
            activity.showToast(R.string.msg_notsupport_feature);
            return;
        }
        showInviteDialog();
    }

    /**
     * Shows the filter popup built by buildMenuItems, with this fragment's onItemClick2 handling
     * the chosen id.
     */
    @Override
    public void onRefresh() {
        DialogHelper.getInstance(activity).showPopupMenu(rootView, this, items);
    }

    public void cancelReloadTimer() {
        if (loadMoreTimer != null) {
            loadMoreTimer.cancel();
            loadMoreTimer = null;
        }
    }

    /**
     * Schedules one reload 40 seconds from now, replacing any pending one; the interval equals the
     * duration, so onTick has no work and only onFinish matters. Around mode never schedules one.
     */
    public void startReloadTimer() {
        cancelReloadTimer();
        if (strangerBusiness.isPendingRoomUpdate()) return;
        loadMoreTimer = new CountDownTimer(40000L, 40000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                //do nothing
            }

            @Override
            public void onFinish() {
                try {
                    loadMoreTimer = null;
                    if (!strangerBusiness.isPendingRoomUpdate()) {
                        strangerBusiness.loadStrangerAroundList(true, true, false);
                    }
                } catch (Exception ex) {
                    AppLogger.error(TAG, "Exception: ", ex);
                }
            }

        }.start();
    }

    /**
     * Redraws the grid on the handler's thread, and only while resumed.
     */
    @Override
    public void onDataChanged() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (roomAdapter != null) {
                        roomAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Both prompt answers go to the host with the room: the positive answer as action 1036 and the
     * negative as 1037; the listen event is tracked either way.
     */
    @Override
    public void onListenClick(final StrangerMusicRoom room) {
        strangerBusiness.onStrangerRoomClick(activity, 0, room.getOwnerId(), room.getOwnerName(), new StrangerMusicManager.InviteCallback() {
            @Override
            public void onPositive() {
                listener.onRoomMenuAction(1036, room);
            }

            @Override
            public void onNegative() {
                listener.onRoomMenuAction(1037, room);
            }
        });
        app.sendEventByResIds(R.string.ga_category_stranger_music, R.string.ga_action_interaction, R.string.ga_label_around_click_listen);
    }

    /**
     * The manager may call this off the main thread, so tab redraw and refresh are moved to the UI
     * thread in that order.
     */
    @Override
    public void onRoomsRefreshed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTabs();
                refreshRooms();
            }
        });
    }

    /**
     * After reconnection, presence is subscribed for the manager's cached rooms only when the page
     * is visible, not already subscribing and not in around mode.
     */
    @Override
    public void onXmppConnected() {
        if (isPageVisible && !PresenceSubscriptionManager.getInstance(app).isSubscribing() && !strangerBusiness.isPendingRoomUpdate()) {
            PresenceSubscriptionManager.getInstance(app).subscribeNewStrangers(strangerBusiness.getStrangerRooms());
        }
    }

    /**
     * Presence subscriptions are dropped when the connection goes down.
     */
    @Override
    public void onXmppDisconnected() {
        if (PresenceSubscriptionManager.getInstance(app).isSubscribing()) {
            PresenceSubscriptionManager.getInstance(app).unsubscribeStrangers();
        }
    }

    /**
     * Host activity contract checked in onAttach: the fragment forwards room opening, invites,
     * menu actions and updated chat threads to it instead of navigating itself.
     */
    public interface StrangerMusicListener {
        void onOpenRoom(String roomId, String roomName, String roomAvatar);

        void onOwnRoomSelected();

        void onInviteRequest(String userId, String userName, String userAvatar, String age, String gender, int onlineState);

        void onRoomMenuAction(int type, StrangerMusicRoom room);

        void onNotificationUpdated(ChatThread room);
    }
}
