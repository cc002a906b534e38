/*
 * Shows a grid of sources that have a URL and lets the user flip each one's follow status. The
 * screen has two modes, fixed at creation by the isFollow argument. The mode picks the toolbar
 * title, the intro text and image, and which status the grid lists: status 0 in follow mode and
 * status 1 in the other mode. loadSources fetches the list when online, showSourceList filters a
 * reply with code 200, and each click changes the item locally, then sends it. changeStatus is
 * called again to undo the change when the reply is not code 200 or the request fails.
 */
package com.jalrolix.mocha.onmedia.settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrolix.mocha.adapter.SourceTypeAdapter;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.onmedia.Setting;
import com.jalrolix.mocha.database.model.onmedia.SourceType;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.restful.OnMediaApi;
import com.jalrolix.mocha.ui.GridViewHeaderAndFooter;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestFollowFragment extends Fragment {
    /**
     * Log tag used for the success message after an update.
     */
    private static final String TAG = "b";
    /**
     * Bundle key under which newInstance stores the mode flag.
     */
    private static final String ARG_ACTION = "action";
    private OnMediaActivityNew activity;
    private ApplicationController application;
    private Resources resources;
    private View rootView;
    private GridViewHeaderAndFooter gridView;
    private SourceTypeAdapter adapter;
    private OnMediaApi restClient;
    /**
     * Read from the arguments in onCreate, which runs before onCreateView, so initToolbar,
     * initViews and the list filter all see it. Without arguments it stays false, which selects
     * the unfollow mode.
     */
    private boolean isFollow;
    private ArrayList<SourceType> sourceList;
    private SourceType selectedSource;

    public SuggestFollowFragment() {

    }

    /**
     * Storing the flag in the arguments rather than a field lets it survive the fragment being
     * recreated by the system.
     */
    public static SuggestFollowFragment newInstance(boolean isFollow) {
        SuggestFollowFragment fragment = new SuggestFollowFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ACTION, isFollow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        activity = (OnMediaActivityNew) context;
        application = (ApplicationController) context.getApplicationContext();
        resources = application.getResources();
        restClient = new OnMediaApi(application);
        sourceList = new ArrayList<>();
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
            isFollow = getArguments().getBoolean(ARG_ACTION);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_onmedia_suggest_follow, null);
        initToolbar(inflater);
        initViews(inflater);
        // Loads on every view creation, after the intro views exist, so the grid can be filled
        // when the reply arrives.
        loadSources();
        return rootView;
    }

    private void initViews(final LayoutInflater inflater) {
        gridView = (GridViewHeaderAndFooter) rootView.findViewById(R.id.grid_item);
        TextView tvIntro = (TextView) rootView.findViewById(R.id.tv_intro);
        ImageView imgView = (ImageView) rootView.findViewById(R.id.img_intro);
        // The follow mode and the other mode differ only in the text, image and background color
        // resources chosen here.
        if(isFollow){
            tvIntro.setText(application.getResources().getString(R.string.onmedia_setting_follow_text));
            imgView.setImageDrawable(application.getResources().getDrawable(R.drawable.awesomizer_illustration_landing));
            imgView.setBackgroundColor(application.getResources().getColor(R.color.ava_color_4));
        }else {
            tvIntro.setText(application.getResources().getString(R.string.onmedia_setting_unfollow_text));
            imgView.setImageDrawable(application.getResources().getDrawable(R.drawable.awesomizer_illustration_unfollow));
            imgView.setBackgroundColor(application.getResources().getColor(R.color.ava_color_5));
        }
    }

    private void showSourceList(ArrayList<SourceType> listSources) {
        // A null or empty list returns before any adapter or listener is set, leaving the grid
        // blank.
        if(listSources == null || listSources.isEmpty())
            return;

        sourceList.clear();
        for (SourceType source: listSources) {
            // Sources without a URL get type 0 but are never added, so they do not appear in this
            // grid.
            if (TextUtils.isEmpty(source.getUrl())) {
                source.setType(0);
            } else if(isFollow) {// tab follow --> chi hien thi cac nguon status = 0
                if(source.getStatus() == 0) {
                    source.setType(1);
                    sourceList.add(source);
                }
            } else {// tab not follow --> chi hien thi cac nguon status = 1
                if(source.getStatus() == 1) {
                    source.setType(1);
                    sourceList.add(source);
                }
            }
        }
        adapter = new SourceTypeAdapter(application, sourceList);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checked before any local change, so an offline click does not flip the item.
                if (!NetworkHelper.isNetworkAvailable(activity)) {
                    activity.showToast(R.string.no_connectivity_check_again);
                    return;
                }
                selectedSource = adapter.getSourceType(position);
                // The final copy is what the callbacks undo; selectedSource itself may be
                // reassigned by a later click before the reply arrives.
                final SourceType clickedSource = selectedSource;
                // Optimistic update: the grid reflects the change before the server confirms it.
                selectedSource.changeStatus();// set status type and site
                adapter.notifyDataSetChanged();// update UI
                // send request to update server
                restClient.setStatusTypeAndSite(selectedSource, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject resObj = new JSONObject(response);
                            // optInt yields 0 for a missing or non-numeric "code", which takes the
                            // undo branch.
                            int code = resObj.optInt("code");
                            if (code == 200) {
                                AppLogger.warn(TAG, "Success");
                            } else {
                                // khong thanh cong -> chuyen nguoc lai trang thai
                                clickedSource.changeStatus();
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // A reply that cannot be parsed as JSON is undone the same way as a
                            // non-200 code.
                            clickedSource.changeStatus();
                            // khong thanh cong -> chuyen nguoc lai trang thai
                            adapter.notifyDataSetChanged();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // khong thanh cong -> chuyen nguoc lai trang thai
                        clickedSource.changeStatus();
                        adapter.notifyDataSetChanged();
                    }
                }, false);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initToolbar(LayoutInflater inflater) {
        View viewToolBar = inflater.inflate(R.layout.ab_title_gray, null);
        activity.setCustomViewToolBar(viewToolBar);
        View rootView = activity.getToolbar();

        ImageView btnBack = (ImageView) rootView.findViewById(R.id.ab_back_btn);
        TextView tvTitle = (TextView) rootView.findViewById(R.id.ab_title);
        // isFollow is already set here because onCreate runs before onCreateView.
        tvTitle.setText(isFollow? resources.getString(R.string.onmedia_setting_follow): resources.getString(R.string.onmedia_setting_hide));
        btnBack.setColorFilter(resources.getColor(R.color.black));
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    // load source first on go to this screen
    public void loadSources() {
        // Offline: only a toast is shown, with no dialog and no retry, so the grid stays empty.
        if (!NetworkHelper.isNetworkAvailable(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }
        activity.showProgressDialog(null, resources.getString(R.string.loading));
        restClient.getStatusTypeAndSite(new Response.Listener<Setting>() {
            @Override
            public void onResponse(Setting setting) {
                activity.dismissProgressDialog();
                // Only code 200 fills the grid; any other code just closes the dialog and leaves
                // the grid empty.
                if (setting.getCode() == 200) {
                    showSourceList(setting.getData());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.dismissProgressDialog();
            }
        }, false);
    }


}
