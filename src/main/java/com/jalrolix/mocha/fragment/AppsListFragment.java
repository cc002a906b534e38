/*
 * Shows a list of other apps fetched from a JSON service, and launches or installs the one the
 * user taps. When the view is built, loadCachedApps shows the last saved response at once and
 * queues a request that only refreshes that cache. With no cache, it queues a request whose
 * response fills the list, and shows a spinner until then. parseAppList turns the data array into
 * ItemInfo rows in appList, and showAppList binds that same list to a new adapter, so tap
 * positions index appList directly. onAttach must run first, since it supplies the activity,
 * application, preferences and resources the rest use.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.adapter.AppListAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.AppLauncherHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.holder.ItemInfo;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.EllipsisTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsListFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "j";

	/**
	 * Set in onAttach; the cast throws ClassCastException if the host is not a SettingActivity.
	 */
	private SettingActivity activity;
	private ApplicationController app;
	private Resources resources;
	/**
	 * Private preference file: requestAppInfo stores each raw response string here under
	 * PREF_RESPONSE_MOREAPPS, and loadCachedApps reads it back.
	 */
	private SharedPreferences prefs;

	/**
	 * Rebuilt on every parse and handed to the adapter, so its indexes match list positions in
	 * onItemClick.
	 */
	private ArrayList<ItemInfo> appList;
	private AppListAdapter adapter;
	private ListView listView;
	private TextView emptyText;
	private ProgressBar progressBar;

	public AppsListFragment() {
	}

	public static AppsListFragment newInstance() {
		AppsListFragment fragment = new AppsListFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Puts ab_detail into the activity's toolbar, then looks up the title, back and more views in
	 * that toolbar rather than in the fragment layout, because that is where the inflated view now
	 * lives.
	 */
	private void setupToolbar(LayoutInflater inflater) {
		View viewActionBar = inflater.inflate(R.layout.ab_detail, null);
		activity.setCustomViewToolBar(viewActionBar);
		View abToolbar = activity.getToolbar();
		TextView titleText = (EllipsisTextView) abToolbar.findViewById(R.id.ab_title);
		ImageView backButton = (ImageView) abToolbar.findViewById(R.id.ab_back_btn);
		ImageView menuMore = (ImageView) abToolbar.findViewById(R.id.ab_more_btn);

		titleText.setText(resources.getString(R.string.title_more_apps));
		menuMore.setVisibility(View.GONE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}

	/**
	 * Both indicators start hidden; loadCachedApps and the request callbacks decide which one to
	 * show.
	 */
	private void initViews(View rootView) {
		listView = (ListView) rootView.findViewById(R.id.listview_apps);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar_loading);
		emptyText = (TextView) rootView.findViewById(R.id.tv_emptylist);
		listView.setOnItemClickListener(this);
		emptyText.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Activity activity) {
		this.activity = (SettingActivity) activity;
		this.app = (ApplicationController) this.activity.getApplicationContext();
		this.prefs = this.activity.getSharedPreferences("com.jalrolix.reeng.app", 0);
		this.resources = this.activity.getResources();
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_apps_list, container, false);
		setupToolbar(inflater);
		initViews(rootView);
		loadCachedApps();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void openApp(ItemInfo item) {
		String packageName = item.getDetail();
		AppLauncherHelper.launchOrInstallApp(activity, packageName);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Works only after showAppList has bound appList. The detail field carries the value
		// parsed from the package key, which is what launchOrInstallApp receives.
		ItemInfo item = appList.get(position);
		openApp(item);
	}

	private void parseAppList(JSONObject response) {
		appList = new ArrayList<>();
		// Used to drop the running app from the list.
		String currentAppPackage = app.getPackageName();
		AppLogger.warn(TAG, "sSdasd" + currentAppPackage);
		JSONArray data = response.optJSONArray("data");
		// A missing or empty data array shows the empty message and never calls showAppList, so
		// the list gets no adapter.
		if (data == null || data.length() < 1)
			emptyText.setVisibility(View.VISIBLE);
		else {
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.optJSONObject(i);
				ItemInfo item = new ItemInfo();
				item.setTitle(obj.optString("name"));
				item.setSubtitle(obj.optString("sapo"));
				item.setUrl(obj.optString("icon"));
				item.setIconUrl(obj.optString("link"));
				item.setDetail(obj.optString("package"));
				item.setTag(obj.optString("bundle_id"));
				//ignore current app
				if (!item.getDetail().equals(currentAppPackage)) {
					appList.add(item);
				}
			}
			showAppList();
		}
	}

	private void requestAppInfo(final boolean forceUpdate) {
		// The endpoint can be overridden through pref_url_apps_list in the same preference file;
		// otherwise the built-in address is used.
		String url = app.getSharedPreferences("com.jalrolix.reeng.app", 0).getString("pref_url_apps_list", "http://apps.service.example:8080/WSRestful/ws/common/getAppInfo");
		// method 0 is GET
		JsonObjectRequest request = new JsonObjectRequest(0, url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						AppLogger.warn(TAG, "onResponse: " + response.toString());
						// With forceUpdate false the list already shows cached data, so the fresh
						// response is only saved, and it appears the next time the view is built.
						if (forceUpdate) {
							parseAppList(response);
						}
						progressBar.setVisibility(View.GONE);
						// Runs whether or not the response was parsed, so every successful
						// response replaces the cache.
						prefs.edit().putString("PREF_RESPONSE_MOREAPPS", response.toString()).apply();
					}

				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// errors only matter when nothing is shown yet
				if (forceUpdate) {
					progressBar.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
				}
			}
		});
		VolleyRequestManager.getInstance(app).addToRequestQueue(request, TAG, true);
	}

	private void loadCachedApps() {
		// An empty string means no cache.
		String cache = prefs.getString("PREF_RESPONSE_MOREAPPS", "");
		if (TextUtils.isEmpty(cache)) {
			// First visit: the request's own response fills the list, and the spinner stays
			// visible until either callback hides it.
			requestAppInfo(true);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			try {
				// The silent refresh is queued before the cache is parsed. If the cached text is
				// not valid JSON, the exception is only printed, while the queued request still
				// replaces the cache for next time.
				requestAppInfo(false);
				JSONObject response = new JSONObject(cache);
				parseAppList(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	private void showAppList() {
		// A new adapter on every parse, given the application context and an inflater built from
		// it.
		adapter = new AppListAdapter(appList, app, LayoutInflater.from(app));
		listView.setAdapter(adapter);
	}

}
