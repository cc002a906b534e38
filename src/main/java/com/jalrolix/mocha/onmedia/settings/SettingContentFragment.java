/*
 * Lists content sources fetched from the server and lets the user toggle each one, sending every
 * change back to the server. onAttach creates the API client and an empty source list.
 * onCreateView builds the toolbar and intro views, then calls loadSettings; when the device is
 * online, that shows a progress dialog and requests the current status. A reply with code 200 is
 * passed to showSourceList, which keeps only sources without a URL and installs the adapter and
 * click handler. A click changes the item locally first and calls changeStatus again to undo it
 * when the server reply is not code 200 or the request fails.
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrolix.mocha.adapter.SourceTypeAdapter;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.manager.PreferenceManager;
import com.jalrolix.mocha.database.model.onmedia.Setting;
import com.jalrolix.mocha.database.model.onmedia.SourceType;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.restful.OnMediaApi;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment cho màn SETTING SOURCE
 */
public class SettingContentFragment extends Fragment {

    /**
     * Set by a cast in onAttach; the host must be an OnMediaActivityNew.
     */
    private OnMediaActivityNew activity;
    private ApplicationController application;
    private Resources resources;
    private View rootView;
    private ListView listView;
    private SourceTypeAdapter adapter;
    private OnMediaApi restClient;
    /**
     * Created once per attach and refilled in place by showSourceList, so the adapter built there
     * reads this same list instance.
     */
    private ArrayList<SourceType> sourceList;
    private PreferenceManager settingManager;
    /**
     * Holds the most recently clicked source; the callbacks use their own captured copy instead.
     */
    private SourceType selectedSource;


    public SettingContentFragment() {

    }

    public static SettingContentFragment newInstance() {
        SettingContentFragment fragment = new SettingContentFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        activity = (OnMediaActivityNew) context;
        application = (ApplicationController) context.getApplicationContext();
        resources = application.getResources();
        // A new API client is made on each attach and used for both the load and the updates.
        restClient = new OnMediaApi(application);
        sourceList = new ArrayList<>();
        settingManager = PreferenceManager.getInstance(application);
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root; the fragment manager attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_onmedia_setting_content, null);
        initToolbar(inflater);
        initViews(inflater);
        // Called from onCreateView, so every view recreation fetches the list again.
        loadSettings();
        return rootView;
    }

    private void initViews(final LayoutInflater inflater) {
        listView = (ListView) rootView.findViewById(R.id.list_item_1);
        TextView tvIntro = (TextView) rootView.findViewById(R.id.tv_intro);
        ImageView imgView = (ImageView) rootView.findViewById(R.id.img_intro);
        tvIntro.setText(application.getResources().getString(R.string.onmedia_setting_content_text));
        imgView.setImageDrawable(application.getResources().getDrawable(R.drawable.awesomizer_illustration_seefirst));
        imgView.setBackgroundColor(application.getResources().getColor(R.color.ava_color_3));
    }

    /**
     * listSources must not be null. An empty list returns before any adapter or click listener is
     * set, which leaves the list blank. Only sources with an empty URL are kept, with their type
     * forced to 0, and they replace the contents of sourceList.
     */
    private void showSourceList(ArrayList<SourceType> listSources) {
        if(listSources.isEmpty())
            return;
        sourceList.clear();
        for (SourceType source: listSources) {
            if (TextUtils.isEmpty(source.getUrl())) {
                source.setType(0);
                sourceList.add(source);
            }
        }
        // A new adapter is built on each call over the shared sourceList, replacing any earlier
        // one.
        adapter = new SourceTypeAdapter(application, sourceList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The network check comes before any local change, so an offline click leaves the
                // item untouched and only shows a toast.
                if (!NetworkHelper.isNetworkAvailable(activity)) {
                    activity.showToast(R.string.no_connectivity_check_again);
                    return;
                }
                // Captured as a final local so the callbacks undo this exact item, even if
                // selectedSource moves on after another click.
                final SourceType clickedSource = adapter.getSourceType(position);
                selectedSource = clickedSource;
                // Optimistic update: the change shows at once and is undone only when the server
                // refuses it or the call fails.
                clickedSource.changeStatus();// set status type and site
                adapter.notifyDataSetChanged();// update UI
                // send request to update server
                restClient.setStatusTypeAndSite(clickedSource, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject resObj = new JSONObject(response);
                            // optInt returns 0 when "code" is missing or not numeric, so such a
                            // reply counts as a failure and is undone.
                            int code = resObj.optInt("code");
                            if (code != 200) {
                                // khong thanh cong -> chuyen nguoc lai trang thai
                                clickedSource.changeStatus();
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            clickedSource.changeStatus();
                            // khong thanh cong -> chuyen nguoc lai trang thai
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // khong thanh cong -> chuyen nguoc lai trang thai
                        clickedSource.changeStatus();
                        adapter.notifyDataSetChanged();
                    }
                }, true);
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

    /**
     * Custom toolbar
     */
    private void initToolbar(LayoutInflater inflater) {
        View viewToolBar = inflater.inflate(R.layout.ab_title_gray, null);
        activity.setCustomViewToolBar(viewToolBar);
        View rootView = activity.getToolbar();

        ImageView btnBack = (ImageView) rootView.findViewById(R.id.ab_back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        TextView tvTitle = (TextView) rootView.findViewById(R.id.ab_title);
        tvTitle.setText(resources.getString(R.string.onmedia_setting_content));
        btnBack.setColorFilter(resources.getColor(R.color.black));
    }

    // load source first on go to this screen
    public void loadSettings() {
        // Offline: only a toast is shown, with no dialog and no retry, and the list stays empty
        // until the view is created again.
        if (!NetworkHelper.isNetworkAvailable(activity)) {
            activity.showToast(R.string.no_connectivity_check_again);
            return;
        }
        activity.showProgressDialog(null, resources.getString(R.string.processing));
        restClient.getStatusTypeAndSite(new Response.Listener<Setting>() {
            @Override
            public void onResponse(Setting setting) {
                // The dialog is dismissed on both the success and error paths, whatever code the
                // reply holds.
                activity.dismissProgressDialog();
                // Any code other than 200 leaves the list empty without telling the user.
                if (setting.getCode() == 200) {
                    showSourceList(setting.getData());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.dismissProgressDialog();
            }
        }, true);
    }
}
