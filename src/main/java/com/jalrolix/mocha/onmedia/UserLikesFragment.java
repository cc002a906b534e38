/*
 * Lists the users who liked a feed, fetched page by page through OnMediaApi.getLikeOrShare with
 * the flag set to true. newInstance stores the feed string under "data"; onCreateView reads it
 * back, or reads it from saved state, requests page 1 and then wires the load-more listener.
 * showResults replaces the list on page 1 and appends on later pages. It also updates page and
 * noMoreData, which decide whether the next load-more asks for page + 1 or just hides the footer.
 */
package com.jalrolix.mocha.onmedia;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrolix.mocha.activity.OnMediaListLikeShareActivity;
import com.jalrolix.mocha.adapter.UserInfoAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.UserInfo;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedAction;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.ListViewLoadMore;

import java.util.ArrayList;

public class UserLikesFragment extends Fragment {

    public String TAG = UserLikesFragment.class.getSimpleName();

    /**
     * The last page whose result was applied; it is 0 before any response.
     */
    private int page = 0;
    /**
     * Set to true when a non-null result arrives and to false on a network error.
     */
    private boolean loaded = false;
    /**
     * Starts as true, so a load-more before the first non-empty page only hides the footer.
     */
    private boolean noMoreData = true;
    /**
     * An opaque feed string passed unchanged to the API and kept across saved state.
     */
    private String feedData;

    private ImageView closeButton;
    private TextView titleView;
    private TextView noteView;
    private UserInfoAdapter adapter;
    private ArrayList<UserInfo> users;
    private ApplicationController app;
    private OnMediaListLikeShareActivity activity;
    private ListViewLoadMore listView;
    private ProgressBar progressBar;
    private Resources resources;
    /**
     * The host activity, cast in onAttach and passed to the adapter for user-row actions.
     */
    private UserInfoAdapter.UserActionListener listener;

    public static UserLikesFragment newInstance(String data) {
        UserLikesFragment fragment = new UserLikesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setUp() {
        setListeners();
    }

    /**
     * The page is final so each callback applies its result to the page it asked for, not to
     * whatever this.page holds by then. When offline, a toast is shown, the spinner and footer
     * show the failed state, and the page counter stays where it was.
     */
    private void requestUserLikes(final int page) {
        if (!NetworkHelper.isConnectInternet(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            progressBar.setVisibility(View.GONE);
            listView.showLoadFailed();
            return;
        }
        OnMediaApi apiService = new OnMediaApi(app);
        // The trailing true is the only argument that differs from UserSharesFragment's otherwise
        // identical request.
        apiService.getLikeOrShare(feedData,
                page,
                new Response.Listener<RestAllFeedAction>() {
                    @Override
                    public void onResponse(RestAllFeedAction response) {
                        progressBar.setVisibility(View.GONE);
                        // The spinner is hidden on any response, but a code other than 200 leaves
                        // the list, page and noMoreData untouched.
                        if (response.getCode() == 200) {
                            showResults(response.getUserLikes(),page);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On error the page counter is not advanced, so the next load-more asks
                        // for the same page again.
                        loaded = false;
                        progressBar.setVisibility(View.GONE);
                        listView.showLoadFailed();
                        AppLogger.error(TAG, "requestAndDrawDetail", volleyError);
                    }
                }, true);
    }


    /**
     * Arguments take priority, and saved state is read only when there are none. If feedData ends
     * up null or empty, no request is sent and the spinner stays visible.
     */
    private void readArguments(Bundle savedInstanceState) {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            feedData = bundle.getString("data");
        } else if (savedInstanceState != null) {
            feedData = savedInstanceState.getString("data");
        }

        if (!TextUtils.isEmpty(feedData)) {
            requestUserLikes(1);
        }
    }

    private void bindViews(View root) {
        listView = (ListViewLoadMore) root.findViewById(R.id.list_view);
        noteView = (TextView) root.findViewById(R.id.text_note_empty);
        progressBar = (ProgressBar) root.findViewById(R.id.progress);
        // The spinner stays up until the first response or failure hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Example: if page 3 returns null, page becomes 2 and paging stops. If page 3 returns users,
     * page becomes 3 and the users are appended. A non-null empty list sets page but leaves
     * noMoreData and the adapter as they were.
     */
    private void showResults(ArrayList<UserInfo> result, int page) {
        listView.hideFooter();
        if (result == null) {
            // Rolls back to the page before the one requested, so a null result for page 1 leaves
            // page at 0.
            this.page = page - 1;
            this.noMoreData = true;
            if (users != null && !users.isEmpty()) {
                noteView.setVisibility(View.GONE);
            } else {
                // The error note is shown only when there is nothing in the list to display.
                noteView.setText(resources.getString(R.string.e601_error_but_undefined));
                noteView.setVisibility(View.VISIBLE);
            }
        } else {
            noteView.setVisibility(View.GONE);
            loaded = true;
            this.page = page;
            if (result != null && !result.isEmpty()) {
                this.noMoreData = false;
                if (page == 1) {
                    // Page 1 adopts the response's list object itself, and later pages append into
                    // that same list.
                    users = result;
                } else {
                    users.addAll(result);
                }
                updateAdapter();
            }
        }
    }

    private void setListeners() {
        listView.setOnLoadMoreListener(new ListViewLoadMore.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Called by ListViewLoadMore near the end of the list. The request asks for page +
                // 1, where page is the last page applied.
                if (noMoreData) {
                    listView.hideFooter();
                } else {
                    requestUserLikes(page + 1);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            }
        });
        // The list's own onScroll and onScrollStateChanged receive every event through the wrapper
        // returned by app.newPauseOnScrollListener, which keeps the load-more trigger working.
        listView.setOnScrollListener(app.newPauseOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        listView.onScrollStateChanged(view, scrollState);
                    }
                }));
    }

    /**
     * The activity toolbar is hidden and the layout's own close button and title are used instead.
     * This needs resources, which onAttach sets.
     */
    private void setupToolbar(View root) {
        activity.getToolbar().setVisibility(View.GONE);
        closeButton = (ImageView) root.findViewById(R.id.ab_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        titleView = (TextView) root.findViewById(R.id.ab_title);
        titleView.setText(resources.getString(R.string.onmedia_title_user_likes));
        closeButton.setColorFilter(resources.getColor(R.color.black));
    }

    /**
     * The first call creates the adapter around users; later calls hand the list over again and
     * redraw.
     */
    private void updateAdapter() {

        if (users == null) {
            users = new ArrayList<>();
        }

        if (adapter == null) {
            adapter = new UserInfoAdapter(app, users, listener);
            listView.setAdapter(adapter);
        } else {
            adapter.setUsers(users);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be an OnMediaListLikeShareActivity that also implements
        // UserInfoAdapter.UserActionListener. A failure of the second cast is rethrown with the
        // host's name in the message.
        if (activity instanceof Activity) {
            this.activity = (OnMediaListLikeShareActivity) activity;
            app = (ApplicationController) activity.getApplicationContext();
            resources = app.getResources();
            try {
                listener = (UserInfoAdapter.UserActionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews runs before readArguments because the offline path in the request uses
        // progressBar and listView. setUp runs last, after page 1 has been requested.
        View root = inflater.inflate(R.layout.fragment_onmedia_list_like, container, false);
        setupToolbar(root);
        bindViews(root);
        readArguments(savedInstanceState);
        setUp();
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves feedData so readArguments can fall back to it when no arguments are present.
        outState.putString("data", feedData);
        super.onSaveInstanceState(outState);
    }
}
