/*
 * Lists the users who shared a feed, page by page, through OnMediaApi.getLikeOrShare with the flag
 * set to false. It uses the same layout as the likes list, and its results are read through
 * getUserLikes. newInstance puts the feed string under "data"; onCreateView restores it, requests
 * page 1 and then attaches the load-more listener. showResults uses the page number to replace the
 * list or append to it, and records page and noMoreData, which control whether load-more asks for
 * the next page or hides the footer.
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

public class UserSharesFragment extends Fragment {

    public String TAG = UserSharesFragment.class.getSimpleName();

    /**
     * The last page applied to the list; it is 0 until a response arrives.
     */
    private int page = 0;
    /**
     * Becomes true when a non-null result is applied and false when the request fails.
     */
    private boolean loaded = false;
    /**
     * Starts as true, so load-more does nothing but hide the footer until a non-empty page has
     * arrived.
     */
    private boolean noMoreData = true;
    /**
     * The feed string from the arguments, sent as-is to the API and written to saved state.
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
     * The host activity seen as a UserActionListener, given to the adapter when it is created.
     */
    private UserInfoAdapter.UserActionListener listener;

    public static UserSharesFragment newInstance(String data) {
        UserSharesFragment fragment = new UserSharesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setUp() {
        setListeners();
    }

    /**
     * The page is final so each callback applies its result to the page it requested, not to the
     * current field. When offline, a toast appears, the spinner and footer show the failed state,
     * and the page counter stays unchanged.
     */
    private void requestUserShares(final int page) {
        if (!NetworkHelper.isConnectInternet(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            progressBar.setVisibility(View.GONE);
            listView.showLoadFailed();
            return;
        }
        OnMediaApi apiService = new OnMediaApi(app);
        // Passing false is the only thing that sets this request apart from UserLikesFragment's.
        apiService.getLikeOrShare(feedData,
                page,
                new Response.Listener<RestAllFeedAction>() {
                    @Override
                    public void onResponse(RestAllFeedAction response) {
                        progressBar.setVisibility(View.GONE);
                        // Any response hides the spinner; only a 200 response reaches showResults.
                        if (response.getCode() == 200) {
                            showResults(response.getUserLikes(),page);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failure leaves page alone, so a later load-more retries page + 1 of
                        // the last applied page.
                        loaded = false;
                        progressBar.setVisibility(View.GONE);
                        listView.showLoadFailed();
                        AppLogger.error(TAG, "requestAndDrawDetail", volleyError);
                    }
                }, false);
    }


    /**
     * Saved state is read only when there are no arguments. When feedData is null or empty, no
     * request is made and the spinner remains visible.
     */
    private void readArguments(Bundle savedInstanceState) {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            feedData = bundle.getString("data");
        } else if (savedInstanceState != null) {
            feedData = savedInstanceState.getString("data");
        }

        if (!TextUtils.isEmpty(feedData)) {
            requestUserShares(1);
        }
    }

    private void bindViews(View root) {
        listView = (ListViewLoadMore) root.findViewById(R.id.list_view);
        noteView = (TextView) root.findViewById(R.id.text_note_empty);
        progressBar = (ProgressBar) root.findViewById(R.id.progress);
        // Visible from the start and hidden by the first response, error or offline check.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Example: a null result for page 2 sets page to 1 and stops paging. Users for page 2 set page
     * to 2 and are appended. A non-null empty list sets page only.
     */
    private void showResults(ArrayList<UserInfo> result, int page) {
        listView.hideFooter();
        if (result == null) {
            // A null result moves page back one, so a null first page leaves it at 0.
            this.page = page - 1;
            this.noMoreData = true;
            if (users != null && !users.isEmpty()) {
                noteView.setVisibility(View.GONE);
            } else {
                // The note appears only if no users are already shown.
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
                    // The first page becomes the users list itself, and later pages are added to
                    // that same object.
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
                if (noMoreData) {
                    listView.hideFooter();
                } else {
                    // Requests the page after the last one applied; once noMoreData is set, the
                    // footer is hidden instead.
                    requestUserShares(page + 1);
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            }
        });
        // Events from the app's pause-on-scroll wrapper are passed on to listView's own scroll
        // handlers, so its load-more detection still runs.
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
     * The activity toolbar is hidden in favour of the layout's own close button and title, which
     * use resources from onAttach.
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
        titleView.setText(resources.getString(R.string.onmedia_title_user_share));
        closeButton.setColorFilter(resources.getColor(R.color.black));
    }

    /**
     * Builds the adapter on the first call and afterwards re-sets the list and notifies it.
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
        // The host must be an OnMediaListLikeShareActivity and a UserActionListener; otherwise a
        // ClassCastException is thrown, the second one naming the host.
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
        // The order matters: views are bound before readArguments may start a request that touches
        // them, and listeners are attached last.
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
        // Stores feedData for readArguments' saved-state fallback.
        outState.putString("data", feedData);
        super.onSaveInstanceState(outState);
    }
}
