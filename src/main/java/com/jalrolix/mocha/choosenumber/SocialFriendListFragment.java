/*
 * Shows a paged list of social friends of one social type inside a ContactListActivity, and
 * filters it from the toolbar search box. On view creation it shows whatever list the voice
 * manager already holds, then asks the voice manager to load it again with this fragment as the
 * callback; onSuccess and onListLoaded replace the friends field and push it into the
 * ThreadAdapter through showFriends. Scrolling near the end calls loadMore, which the loading and
 * noMore flags guard. Typing in the search box runs a SearchFriendsTask that filters the current
 * list off the main thread and shows the result without replacing friends. Item clicks and adapter
 * actions go to the host's InteractionListener, to friend requests and cancellation, or to the
 * call manager.
 */
package com.jalrolix.mocha.choosenumber;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalrolix.mocha.adapter.ThreadAdapter;
import com.jalrolix.mocha.activity.ContactListActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.database.model.friend.SocialFriendInfo;
import com.jalrolix.mocha.gallery.EmptyStateFragment;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.listener.ContactListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.StrangerManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.ui.ReengSearchView;

import java.util.ArrayList;

public class SocialFriendListFragment extends EmptyStateFragment implements ThreadAdapter.ThreadActionListener,
    StrangerManager.FriendListCallback, EmptyStateFragment.OnRetryListener,
    ContactListener {
    /**
     * Used as the tag for the log calls in loadMore and searchFriends.
     */
    private final String logTag = SocialFriendListFragment.class.getSimpleName();

    private ContactListActivity activity;
    private InteractionListener listener2;
    private ApplicationController app;
    private Handler handler;
    private Resources resources;

    private ThreadAdapter adapter;

    private ListView listView;
    private View searchLayout;
    private ReengSearchView searchView;
    private SearchFriendsTask searchTask;
    private String emptyText;

    private View rootView;
    private View footerView;
    private LinearLayout loadMoreLayout;

    /**
     * Social type this list shows; 1 until onCreate reads it from saved state or arguments. The
     * load and cancel callbacks ignore results tagged with any other type.
     */
    private int socialType = 1;
    /**
     * Latest list from the voice manager. Search results are shown without touching it, and an
     * empty search keyword filters back to this same list.
     */
    private ArrayList<SocialFriendInfo> friends;

    /**
     * loading stays true while a page request is in flight, noMore is set from onListLoaded, and
     * loaded turns true on the first onSuccess and gates scroll-triggered paging.
     */
    private boolean loading = false;
    private boolean noMore = false;
    private boolean loaded = false;
    /**
     * These three counts are copied in onScroll because onScrollStateChanged does not receive them
     * but needs them to decide on paging.
     */
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (!loaded) {
                return;
            }
            if (scrollState == SCROLL_STATE_IDLE) {
                // Example: with totalItemCount 20, firstVisibleItem 10 and 8 rows visible, 18 >=
                // 18 so the next page loads. When every row fits on screen (visible equals total),
                // it never pages.
                boolean loadmore = firstVisibleItem + visibleItemCount >= totalItemCount - 2 && visibleItemCount != totalItemCount;
                if (!loading && loadmore) {
                    loadMore();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            SocialFriendListFragment.this.firstVisibleItem = firstVisibleItem;
            SocialFriendListFragment.this.visibleItemCount = visibleItemCount;
            SocialFriendListFragment.this.totalItemCount = totalItemCount;
        }
    };

    public SocialFriendListFragment() {
    }

    /**
     * The type is stored under "SOCIAL_TYPE", the same key onCreate and onSaveInstanceState use.
     */
    public static SocialFriendListFragment newInstance(int socialType) {
        SocialFriendListFragment fragment = new SocialFriendListFragment();
        Bundle args = new Bundle();
        args.putInt("SOCIAL_TYPE", socialType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key, so after the fragment is recreated onCreate reads this value
        // instead of the arguments.
        outState.putInt("SOCIAL_TYPE", socialType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a ContactListActivity throws ClassCastException here, before the
        // InteractionListener check below.
        this.activity = (ContactListActivity) activity;
        app = (ApplicationController) activity.getApplication();
        resources = app.getResources();
        // The host must also implement InteractionListener; otherwise the cast failure is rethrown
        // with a message.
        try {
            listener2 = (InteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle;
        // Saved state wins over the arguments. With neither present, socialType keeps its default
        // of 1.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            if (getArguments() == null) {
                return;
            }
            bundle = getArguments();
        }
        socialType = bundle.getInt("SOCIAL_TYPE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_listview, container, false);
        initViews(inflater);
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        loadFriends();
        showFriends(friends);
        initListeners();
        return rootView;
    }

    @Override
    public void onPause() {
        // The contact listener and any running search are dropped while paused. handler is nulled,
        // so onReady's post relies on the listener being registered only between onResume and
        // onPause.
        ListenerManager.getInstance().removeContactListener(this);
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        handler = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        handler = new Handler();
        // Registers only once app data is ready; otherwise onReady is not received until a later
        // resume finds the data ready.
        if (app.isDataReady()) {
            ListenerManager.getInstance().addContactListener(this);
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initViews(LayoutInflater inflater) {
        // The search views live in the activity's toolbar, not in this fragment's layout.
        // showSearchResults checks searchLayout's visibility to choose the empty text.
        searchLayout = activity.getToolbar().findViewById(R.id.ab_search_ll);
        searchView = (ReengSearchView) activity.getToolbar().findViewById(R.id.ab_search_view);
        listView = (ListView) rootView.findViewById(R.id.list_view);

        attachEmptyView(inflater, listView, this);

        // The footer is added as not selectable, and its load-more row stays hidden until loadMore
        // shows it.
        footerView = inflater.inflate(R.layout.item_onmedia_loading_footer, null, true);
        loadMoreLayout = (LinearLayout) footerView.findViewById(R.id.layout_loadmore);
        loadMoreLayout.setVisibility(View.GONE);
        listView.addFooterView(footerView, null, false);
        emptyText = resources.getString(R.string.list_empty);
    }

    /**
     * Shows a progress dialog and sends a request for the friend's msisdn and name. On success it
     * removes the entry from the voice manager's cached list for this type, then redraws friends
     * and shows the empty message if nothing is left.
     */
    private void sendFriendRequest(final SocialFriendInfo info, final int type) {
        activity.showProgressDialogByRes(null, R.string.waiting);
        ContactRequestHelper.getInstance(app).sendRequest(info.getMsisdn(), info.getName(), 0, type, new ContactRequestHelper.FollowCallback() {
            @Override
            public void onSuccess(int nf) {
                activity.dismissProgressDialog();
                activity.showToast(R.string.request_success);
                ArrayList<SocialFriendInfo> socialFriends = app.getVoiceManager().getSocialFriends(socialType);
                if (socialFriends != null) {
                    socialFriends.remove(info);
                    showFriends(friends);
                    if (friends == null || friends.isEmpty()) {
                        showMessage(emptyText);
                    }
                }
            }

            @Override
            public void onFailure(int nf) {
                activity.dismissProgressDialog();
                activity.showToast(R.string.e601_error_but_undefined);
            }
        });
    }

    /**
     * A null list becomes an empty one. The first call creates the adapter and binds it to the
     * list; later calls swap the data and notify.
     */
    private void showFriends(ArrayList<SocialFriendInfo> items) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (adapter == null) {
            adapter = new ThreadAdapter(app, items, this);
            listView.setAdapter(adapter);
        } else {
            adapter.setThreads(items);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A known contact opens its profile. Otherwise user type 0 opens stranger detail, with the
     * StrangerInfo looked up by msisdn and mode -1, and any other type opens an official account.
     * It does nothing when no listener is set.
     */
    private void openFriendDetail(SocialFriendInfo info, ContactModel i) {
        if (listener2 == null) return;
        if (i != null) {
            listener2.onProfileSelected(i);
        } else {
            if (info.getUserType() == 0) {
                String msisdn = info.getMsisdn();
                StrangerInfo strangerInfo = app.getVoiceManager().getStranger(msisdn);
                listener2.openStrangerDetail(strangerInfo, msisdn,
                    info.getName(), info.getAvatar(), info.getStatus(), -1);
            } else {
                listener2.openOfficialAccount(info.getMsisdn(), info.getName(), info.getAvatar());
            }
        }
    }

    /**
     * Trims and normalizes the keyword, splits it on whitespace and applies each word in turn, so
     * a friend must match every word. Example: "an 09" keeps the friends containing "an", then
     * those among them containing "09". An empty keyword returns the input list itself; otherwise
     * a copy is narrowed.
     */
    private ArrayList<SocialFriendInfo> filterFriends(String keyword, ArrayList<SocialFriendInfo> arrayList) {
        keyword = keyword.trim();
        keyword = ClipboardHelper.getInstance().normalizeText(keyword);
        if (null != keyword && keyword.length() > 0) {
            String[] allPatterns = keyword.split("\\s+");
            ArrayList<SocialFriendInfo> temporaryList = new ArrayList<>(arrayList);
            for (String curPattern : allPatterns) {
                if (curPattern.trim().length() > 0) {
                    ArrayList<SocialFriendInfo> itemListInter = new ArrayList<>();
                    for (SocialFriendInfo info : temporaryList) {
                        // With user info, a friend matches on user name, raw number or an
                        // international form. A number starting with "0" has that 0 replaced by
                        // "+84", so "0912" becomes "+84912". Without user info, only the search
                        // name is checked.
                        if (info.getUserInfo() != null) {
                            String userName = info.getUserInfo().getUserName();
                            String number = info.getUserInfo().getPhoneNumber();
                            String numberTagMsisdn;
                            if (number.startsWith("0")) {
                                numberTagMsisdn = "+84" + number.substring(1, number.length());
                            } else {
                                numberTagMsisdn = info.getUserInfo().getInternationalNumber();
                            }
                            if ((userName != null && userName.contains(curPattern))
                                || number.contains(curPattern)
                                || (numberTagMsisdn != null && numberTagMsisdn.contains(
                                curPattern))) {
                                itemListInter.add(info);
                            }
                        } else {
                            String name = info.getSearchName();
                            if (name != null && name.contains(curPattern)) {
                                itemListInter.add(info);
                            }
                        }
                    }
                    // The friends that match this word become the input for the next word.
                    temporaryList = itemListInter;
                }
            }
            return temporaryList;
        } else {
            return arrayList;
        }
    }

    @Override
    public void onCount2(int errorCode) {

    }

    @Override
    public void onFailure(int type, int errorCode, boolean loadmore) {
        // Hides the footer spinner and the progress view, and shows the empty message only when
        // nothing is listed. A failed page load also clears loading so paging can retry; error
        // code -2 gives the disconnected toast.
        if (type != socialType) return;
        loadMoreLayout.setVisibility(View.GONE);
        hideEmptyView();
        if (friends == null || friends.isEmpty()) {
            showMessage(emptyText);
        }
        if (loadmore) {
            loading = false;
            activity.showToast(errorCode == -2
                ? R.string.error_internet_disconnect : R.string.e601_error_but_undefined);
        }
    }

    @Override
    public void onSuccess(int type2, ArrayList<SocialFriendInfo> items) {
        if (socialType != type2) {
            return;
        }
        // The first success enables scroll-triggered paging.
        if (!loaded) {
            loaded = true;
        }
        hideEmptyView();
        friends = items;
        showFriends(friends);
        if (friends == null || friends.isEmpty()) {
            showMessage(emptyText);
        }
    }

    @Override
    public void onListLoaded(int type2, ArrayList<SocialFriendInfo> items, boolean noMore) {
        if (socialType == type2) {
            this.noMore = noMore;
            loading = false;
            hideEmptyView();
            friends = items;
            showFriends(friends);
            loadMoreLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns early while a request is pending, when no more pages exist, or when nothing is
     * listed yet. Otherwise it marks loading, shows the footer spinner and asks for the next page
     * (second argument true); the answer comes back through this fragment's callbacks.
     */
    private void loadMore() {
        if (loading || noMore) {
            AppLogger.info(logTag, "load data onLoadMore noMore or loading");
            return;
        }
        if (friends == null || friends.isEmpty()) {
            return;
        }
        loading = true;
        loadMoreLayout.setVisibility(View.VISIBLE);
        SocialFriendInfo last = friends.get(friends.size() - 1);
        app.getVoiceManager().loadSocialFriends(socialType, true, this);
    }

    /**
     * Resets loaded so paging waits for a fresh onSuccess. The progress view appears only when the
     * cache is empty, and a first-page load (second argument false) is requested either way.
     */
    private void loadFriends() {
        loaded = false;
        friends = app.getVoiceManager().getSocialFriends(socialType);
        if (friends == null || friends.isEmpty()) {
            showProgress();
        } else {
            hideEmptyView();
        }
        app.getVoiceManager().loadSocialFriends(socialType, false, this);
    }

    @Override
    public void onPresenceChanged(ContactModel number) {

    }

    @Override
    public void onParticipantClick(SocialFriendInfo iInfo, ContactModel number) {
        openFriendDetail(iInfo, number);
    }

    @Override
    public void onThreadClick(final SocialFriendInfo info) {
        if (!NetworkHelper.isConnected(app)) {
            activity.showToast(R.string.error_internet_disconnect);
            return;
        }
        if (info.getRelation() != 2) {
            if (info.getRelation() == 1) {
                sendFriendRequest(info, 2);
            } else {
                app.getCallManager().onStrangerRoomClick(this.activity, 0, info.getMsisdn(),
                    info.getName(), new StrangerMusicManager.InviteCallback() {
                        @Override
                        public void onPositive() {
                            listener2.onFriendAction(1036, info);
                        }

                        @Override
                        public void onNegative() {
                            listener2.onFriendAction(1037, info);
                        }
                    });
            }
        }
    }

    @Override
    public void onThreadLongClick(final SocialFriendInfo info) {
        activity.showProgressDialogByRes(null, R.string.waiting);
        app.getVoiceManager().cancelFriend(info, socialType,
            new StrangerManager.CancelFriendCallback() {
                @Override
                public void onFailure(int type2, int code) {
                    activity.dismissProgressDialog();
                    if (socialType == type2) {
                        activity.showToast(
                            code == -2 ? R.string.error_internet_disconnect
                                : R.string.e601_error_but_undefined);
                    }
                }

                @Override
                public void onSuccess(int type2, ArrayList<SocialFriendInfo> items) {
                    activity.dismissProgressDialog();
                    if (socialType == type2) {
                        activity.showToast(R.string.request_success);
                        showFriends(friends);
                        if (friends == null || friends.isEmpty()) {
                            showMessage(emptyText);
                        }
                    }
                }
            });
    }

    @Override
    public void onReady() {
        if (friends == null || friends.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                app.getVoiceManager().refreshSocialFriends(friends);
            }
        });
    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onEmpty() {

    }

    public interface InteractionListener {
        void onProfileSelected(ContactModel contactModel);

        void onFriendAction(int action, SocialFriendInfo iInfo);

        void openStrangerDetail(StrangerInfo strangerInfo,
                                String number, String name, String avatar, String status, int mode);

        void openOfficialAccount(String number, String name, String avatar);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void searchFriends(String keyword) {
        AppLogger.warn(logTag, "searchSocialFriendsAsyncTask ");
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        if (friends == null) return;
        searchTask = new SearchFriendsTask();
        searchTask.setFriends(friends);
        if (DeviceUtils.hasHoneycomb()) {
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
        } else {
            searchTask.execute(keyword);
        }
    }

    private class SearchFriendsTask extends AsyncTask<String, Void, ArrayList<SocialFriendInfo>> {
        /**
         * The list reference taken when the search starts. filterFriends narrows copies of it
         * rather than changing it.
         */
        private ArrayList<SocialFriendInfo> friends;

        public void setFriends(ArrayList<SocialFriendInfo> friends) {
            this.friends = friends;
        }

        @Override
        protected ArrayList<SocialFriendInfo> doInBackground(String... arrayList) {
            // Only the first keyword passed to execute is used.
            String keyword = arrayList[0];
            return filterFriends(keyword, friends);
        }

        @Override
        protected void onPostExecute(ArrayList<SocialFriendInfo> result) {
            showSearchResults(result);
            super.onPostExecute(result);
        }
    }

    /**
     * While the toolbar search layout is visible, the empty text becomes the not-found string,
     * otherwise the list-empty string. It is kept in emptyText, so later empty messages reuse it.
     */
    private void showSearchResults(ArrayList<SocialFriendInfo> items) {
        emptyText = searchLayout != null && searchLayout.getVisibility() == View.VISIBLE
            ? resources.getString(R.string.not_find) : resources.getString(R.string.list_empty);
        if (items == null || items.isEmpty()) {
            items = new ArrayList<>();
            showMessage(emptyText);
        } else hideEmptyView();
        showFriends(items);
    }

    private void initListeners() {
        // Hides the keyboard on any touch. Returning false still lets the list scroll and take
        // clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ViewHelper.hideKeyboard(activity);
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int i, long l) {
                SocialFriendInfo iInfo = (SocialFriendInfo) adapter.getItemAtPosition(i);
                if (iInfo != null) {
                    // The contact lookup by msisdn may return null, and then openFriendDetail
                    // takes the stranger or official-account path.
                    ContactModel number = app.getContactManager().getPhoneNumberByKey(iInfo.getMsisdn());
                    openFriendDetail(iInfo, number);
                }
            }
        });
        // scrollListener is wrapped in the app's pause-on-scroll listener instead of being set
        // directly.
        listView.setOnScrollListener(app.newPauseOnScrollListener(scrollListener));
        setupSearch();
    }

    /**
     * search listener
     */
    private void setupSearch() {
        searchView.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // Filtering only runs while the activity is enabled, a flag the tab pager's
                // setSearchMode sets before it clears the search text.
                if (activity.isEnabled()) {
                    searchFriends(text);
                }
            }
        });
    }
}
