/*
 * Fetches the game list and banner carousel from the server, shows a cached copy first when one
 * exists, and lets the user launch or install games. onResume drives loading: loadGames shows the
 * cached JSON at once and also calls requestGames, and both paths end in handleGamesResponse,
 * which fills the list and the banner pager and saves the raw response. Installed state is checked
 * against the device packages when the list is built and again on every resume. A Timer moves the
 * banner pager every 8 seconds; it is started when banners exist and stopped in onPause.
 */
package com.jalrolix.mocha.gamelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrolix.mocha.adapter.GameListAdapter;
import com.jalrolix.mocha.adapter.ItemPagerAdapter2;
import com.jalrolix.mocha.activity.ListGamesActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.callback.BannerCallbacks;
import com.jalrolix.mocha.database.model.MediaTrack;
import com.jalrolix.mocha.database.model.TextPair;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.restful.GameLogSender;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListFragment extends Fragment implements GameListAdapter.GameSelectionListener,
		BannerCallbacks.OnBannerClickListener{
	private static final String TAG = GameListFragment.class.getSimpleName();

	private ListGamesActivity activity;
	private ApplicationController app;
	private ListView gameListView;
	private ProgressBar progressBar;
	private TextView emptyView;

	private ArrayList<MediaTrack> games;
	private ArrayList<TextPair> banners;

	private ViewPager bannerPager;
	private CirclePageIndicator bannerIndicator;
	private View bannerLayout;

	/**
	 * Set from the raw banner array length in showBanners; stays -1 until at least two banners
	 * have been received.
	 */
	private int bannerCount = -1;
	private int currentBanner = -1;// vi tri hien tai cua viewpager

	private GameListAdapter gameAdapter;
	private ItemPagerAdapter2 bannerAdapter;
	private GameLogSender restClient;
	private Timer bannerTimer;
	private BannerTimerTask bannerTimerTask;
	private SharedPreferences preferences;

	/**
	 * True once any response, cached or from the network, has been handled; a network error resets
	 * it so the next onResume retries loadGames.
	 */
	private boolean responseLoaded = false;
	private Resources resources;

	public static GameListFragment newInstance() {
		GameListFragment fragment = new GameListFragment();
		return fragment;
	}

	/**
	 * Inflates ab_detail and installs it as the activity's custom toolbar view, then looks up the
	 * title and buttons through activity.getToolbar(), so the custom view must be set before the
	 * lookups.
	 */
	private void setupToolbar(LayoutInflater inflater) {
		View view = activity.getToolbar();
		LayoutInflater mInflater = inflater;
		View detailbar = mInflater.inflate(R.layout.ab_detail, null);
		activity.setCustomViewToolBar(detailbar);
		TextView title;
		ImageView back, more;

		title = (EllipsisTextView) view.findViewById(R.id.ab_title);
		back = (ImageView) view.findViewById(R.id.ab_back_btn);
		more = (ImageView) view.findViewById(R.id.ab_more_btn);
		title.setText(activity.getResources().getString(R.string.menu_title_game));
		more.setVisibility(View.GONE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}

	private void findViews(View view) {
		gameListView = (ListView) view.findViewById(R.id.listview_apps);
		progressBar = (ProgressBar) view.findViewById(R.id.progressbar_loading);
		emptyView = (TextView) view.findViewById(R.id.tv_emptylist);
		bannerPager = (ViewPager) view.findViewById(R.id.view_banner);
		bannerLayout = view.findViewById(R.id.banner_layout);
		bannerIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		emptyView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * An empty array only shows the empty view. If games already holds items the method returns
	 * early, so when a cached list is shown first, the later network response leaves the existing
	 * list untouched.
	 */
	private void showGames(JSONArray gameArr) {
		AppLogger.warn(TAG,gameArr.length()+"");
		MediaTrack g;
		if(gameArr.length() < 1){
			emptyView.setVisibility(View.VISIBLE);
			return;
		}else if(games != null && games.size() > 0){
			//roi khoi phai tinh toans lai
			return;
		}
		games = new ArrayList<>();
		for(int i = 0;i<gameArr.length();i++){
			JSONObject gameJson = gameArr.optJSONObject(i);
			g = new MediaTrack();
			g.setGameId(gameJson.optInt("GameId"));
			g.setGameName(gameJson.optString("GameName"));
			g.setThumbImage(gameJson.optString("ThumbImage"));
			g.setImage(gameJson.optString("Image"));
			g.setAndroidLink(gameJson.optString("AndroidLink"));
			// The JSON key is spelled "AdroidPacket"; it is read exactly as it stands.
			g.setPackageName(gameJson.optString("AdroidPacket"));
			g.setIsGiftCode(gameJson.optInt("Isgiftcode"));
			//check xem ung dung da ton tai tren may chua
			boolean isInstalled = app.getResourceManager().isPackageInstalled(g.getPackageName());
			int isInstall = gameJson.optInt("IsInstall");
			g.setIsInstall(isInstall);
			g.setInstalled(isInstalled);
			g.setDescription(gameJson.optString("Description"));
			games.add(g);
			AppLogger.warn(TAG, "App Package" + g.getPackageName()
					+ "install" + isInstalled);
			// neu chua co thi gui log
			if (isInstall == 0 && isInstalled) {
				restClient.sendGameLog(g, new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						AppLogger.warn(TAG,s);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
					}
				}, 3);
			}
		}
		setupGameList();
	}

	/**
	 * Shared by the cached and the network path. Invalid JSON shows the empty view and hides the
	 * banners; a missing listGame or listBanner key just skips that part.
	 */
	private void handleGamesResponse(String response) {
		try {
			JSONObject resObj = new JSONObject(response);
			JSONArray gameArr = resObj.optJSONArray("listGame");
			JSONArray bannerArr = resObj.optJSONArray("listBanner");
			if(gameArr != null ){
				showGames(gameArr);
			}
			if(bannerArr != null){
				showBanners(bannerArr);
			}
			//luu lai gia tri
			String prefResponse = preferences.getString("PREF_LISTGAME_RESPONSE","");
			AppLogger.warn(TAG,"serverResponse" + response);
			AppLogger.warn(TAG,"prefResponse" + prefResponse);

			//co the truong hop response load lan dau tien.
			responseLoaded = true;
			// Writes only when the text differs, so repeating the same response causes no
			// preference write.
			if(!response.equals(prefResponse)){
				preferences.edit().putString("PREF_LISTGAME_RESPONSE",response).apply();
			}

		} catch (JSONException e) {
			emptyView.setVisibility(View.VISIBLE);
			bannerLayout.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}
	private void showBanners(JSONArray bannerArr){
		// Only arrays with two or more entries are parsed; with a single entry, banners keeps its
		// earlier value, which is null on first load, so the banner layout is hidden.
		if(bannerArr.length() > 1){
			banners = new ArrayList<>();
			for(int i = 0;i < bannerArr.length();i++){
				JSONObject bannerJson = bannerArr.optJSONObject(i);
				// A missing ID defaults to -1, and entries with ID 0 or below are skipped.
				int bannerId = bannerJson.optInt("ID",-1);
				String bannerImage = bannerJson.optString("IMAGE");
				String bannerUrl = bannerJson.optString("URL");
				if(bannerId >0 ){
					banners.add(new TextPair(bannerId,bannerUrl,bannerImage));
				}
			}

			// Uses the raw array length, not banners.size(). For example, 3 entries with one bad
			// ID gives bannerCount 3 but only 2 pages.
			this.bannerCount = bannerArr.length();
			this.currentBanner = 0;
			bannerAdapter = new ItemPagerAdapter2(app,banners,this);
			bannerPager.setAdapter(bannerAdapter);
			bannerIndicator.setViewPager(bannerPager);
		}
		// Also runs after a one-entry array, so an earlier banner list stays visible and its timer
		// keeps going.
		if(banners == null || banners.size() < 1){
			bannerLayout.setVisibility(View.GONE);
		}else{
			bannerLayout.setVisibility(View.VISIBLE);
			startBannerTimer();
		}

	}

	private void addBannerPageListener(){
		bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				AppLogger.warn(TAG, "onPageSelected" + position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				AppLogger.warn(TAG,"onPageScrolled");
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				AppLogger.warn(TAG, "onPageScrollStateChanged" + state);
			}
		});
	}

	/**
	 * With no cached response the progress bar is shown while waiting. With a cache, the request
	 * is sent first and the cached JSON is shown right away; the reply arrives later on its
	 * callback.
	 */
	private void loadGames() {
		String response = preferences.getString("PREF_LISTGAME_RESPONSE","");
		if(TextUtils.isEmpty(response)){
			progressBar.setVisibility(View.VISIBLE);
			requestGames();
		} else {
			requestGames();//request sau khi da show response
			handleGamesResponse(response);
		}
	}

	/**
	 * request game list
	 */
	private void requestGames() {

		restClient.getGameList(new GameLogSender.GameListListener() {
			@Override
			public void onError(VolleyError volleyError) {

				AppLogger.error(TAG, volleyError.toString());
				responseLoaded = false;
				progressBar.setVisibility(View.GONE);
				// Existing games or banners, for example from the cache, stay on screen after a
				// failed request.
				if (games == null || games.isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
				}
				if(banners == null || banners.isEmpty()){
					bannerLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onResponse(String response) {
				handleGamesResponse(response);
				emptyView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			}
		}, 1);

	}

	/**
	 * Needs games to be non-null; it is only called from showGames after the list is filled.
	 */
	private void setupGameList() {
		gameAdapter = new GameListAdapter(app,this,games,R.layout.card_game_item_expandable,R.id.expandablelistitem_card_title,R.id.expandablelistitem_card_content);
		com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(gameAdapter);
		animationAdapter.setAbsListView(this.gameListView);
		assert animationAdapter.getViewAnimator() != null;
		animationAdapter.getViewAnimator().setInitialDelayMillis(100);
		gameListView.setAdapter(gameAdapter);
	}

	/**
	 * The null check on bannerTimerTask keeps showBanners and onResume from starting a second
	 * timer. The first move comes 8000 ms after scheduling, then one every 8000 ms.
	 */
	private void startBannerTimer() {
		if (bannerTimerTask == null) {
			AppLogger.warn(TAG, "startAutoChanggeBanner");
			bannerTimerTask = new BannerTimerTask();
			bannerTimer = new Timer();
			currentBanner = bannerPager.getCurrentItem();
			bannerTimer.schedule(bannerTimerTask, 8000L, 8000L);
		}
	}
	/**
	 * Both fields are nulled because a cancelled TimerTask or Timer cannot be scheduled again;
	 * startBannerTimer then builds new ones.
	 */
	private void stopBannerTimer(){
		AppLogger.warn(TAG,"pre stopAutoChangeBanner");
		if(bannerTimerTask != null ){
			AppLogger.warn(TAG,"stopAutoChangeBanner");
			bannerTimerTask.cancel();
			bannerTimerTask = null;
		}
		if(bannerTimer != null){
			bannerTimer.cancel();
			bannerTimer = null;
		}
	}
	private void initExtras(){
	}
	@Override
	public void onItemSelected(MediaTrack game) {
		openGame(game);
	}

	@Override
	public void onLinkClick(String url) {
		DomainManager.getInstance(activity).openLink(activity, url);
	}

	/**
	 * Needs games and gameAdapter to be non-null; onResume checks both before calling it.
	 */
	public void refreshGameStates(){
		boolean isInstalled;
		for(MediaTrack game: games){
			isInstalled = app.getResourceManager().isPackageInstalled(game.getPackageName());
			game.setInstalled(isInstalled);
		}
		gameAdapter.notifyDataSetChanged();
	}
	// launch the game if installed, else open its store link
	public void openGame(MediaTrack game){

		PackageManager packageManager = activity.getPackageManager();
		Intent intent;
		try{
			intent = packageManager.getLaunchIntentForPackage(game.getPackageName());
			// A package with no launch intent is turned into an exception so it takes the same
			// store-link path as an uninstalled game.
			if(intent == null ){
				throw new PackageManager.NameNotFoundException();
			}
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			activity.startActivity(intent);
			restClient.sendGameLog(game, new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					AppLogger.warn(TAG,s);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
				}
			}, 2);
		}catch (Exception e){
			// With no store link nothing is opened and no log is sent.
			if(TextUtils.isEmpty(game.getAndroidLink())){
				AppLogger.warn(TAG, "no store link for " + game.getPackageName());
				return;
			}
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(game.getAndroidLink()));
			activity.startActivity(intent);
			restClient.sendGameLog(game, new Response.Listener<String>() {
				@Override
				public void onResponse(String s) {
					AppLogger.warn(TAG,s);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
				}
			}, 1);
		}


	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (ListGamesActivity) activity;
		this.app = (ApplicationController)this.activity.getApplicationContext();
		this.resources = this.activity.getResources();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLogger.warn(TAG,"onCreateView");
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_list_game, container, false);
		// The preferences and restClient set up here must exist before onResume calls loadGames,
		// which reads the cached response and sends the request.
		preferences = activity.getSharedPreferences("com.jalrolix.reeng.app",Context.MODE_PRIVATE);
		setupToolbar(inflater);
		findViews(view);
		restClient = new GameLogSender(app);
		initExtras();
		addBannerPageListener();

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops banner paging while the fragment is not visible; onResume restarts it if banners
		// are loaded.
		stopBannerTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.warn(TAG,"onResume");
		// Runs on the first resume and again after any failed request, but not after a response
		// has been handled.
		if(!responseLoaded){
			//neu luc dau request ma sau do can check lai
			loadGames();
		}
		// Packages may have been installed or removed while the user was away, for example through
		// the store link opened by openGame.
		if(games != null && !games.isEmpty() && gameAdapter != null){
			refreshGameStates();
		}
		if(banners != null && !banners.isEmpty() && bannerAdapter != null){
			startBannerTimer();
		}
	}

	/**
	 * Runs on the Timer's background thread every 8 seconds.
	 */
	private class BannerTimerTask  extends TimerTask {
		@Override
		public void run() {
			AppLogger.warn(TAG,"ChangeBannerTimerTask");
			// Steps through 0 to bannerCount - 1 and wraps around. With bannerCount 3 it goes 0,
			// 1, 2, then 3 is reset to 0.
			if(currentBanner < bannerCount )
				currentBanner++;
			if(currentBanner == bannerCount )
				currentBanner = 0;

			// the pager must be changed on the main thread
			if(Looper.getMainLooper().getThread() == Thread.currentThread()){
				bannerPager.setCurrentItem(currentBanner);
			}else{
				AppLogger.info(TAG, "not on UI thread");
				// The Runnable reads currentBanner when it runs on the UI thread, not when it is
				// posted.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						bannerPager.setCurrentItem(currentBanner);
					}
				});

			}

		}
	}

}
