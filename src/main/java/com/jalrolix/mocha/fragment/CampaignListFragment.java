/*
 * Shows the list of campaign apps in the settings screen and opens the one tapped. onCreateView
 * first shows the list GameListManager already holds, then asks it to load again with this
 * fragment as GameListListener. onSuccess replaces the list and redraws it, onError shows a retry
 * message only when nothing is on screen, and onRetry repeats the load. A tap launches an
 * installed app, or opens the game's detail page otherwise. The empty and retry views come from
 * EmptyStateFragment and are attached over the list view.
 */
package com.jalrolix.mocha.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.adapter.GameAdapter;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.CampaignApp;
import com.jalrolix.mocha.gallery.EmptyStateFragment;
import com.jalrolix.mocha.helper.AppLauncherHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.api.GameListManager;
import com.jalrolix.mocha.holder.GameBannerHolder;
import com.jalrolix.mocha.manager.AppStatusManager;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class CampaignListFragment extends EmptyStateFragment
        implements GameAdapter.OnGameClickListener, EmptyStateFragment.OnRetryListener,
        GameBannerHolder.OnBannerClickListener, GameListManager.GameListListener {
    private static final String TAG = CampaignListFragment.class.getSimpleName();
    private Handler handler;

    // UI elements
    private ListView appListView;
    private GameAdapter campaignAdapter;

    private SettingActivity activity;
    private Resources resources;
    private ApplicationController application;
    private ArrayList<CampaignApp> campaigns;
    private int selectedIndex = -1;
    private int previousIndex = -1;

    private boolean bannerShown = false;

    // Banner View
    private ViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;
    private View bannerLayout;

    /**
     * Set in onPause, so only a resume that follows a pause redraws the list, not the first one.
     */
    private boolean paused = false;
    private AppStatusManager resourceManager;

    public CampaignListFragment() {
    }

    /**
     * Sets the toolbar title, hides the more button and makes the back button act as the
     * activity's back press.
     */
    private void initToolbar(LayoutInflater inflater) {
        View toolbarView = activity.getToolbar();
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_detail, null));
        TextView titleText = (EllipsisTextView) toolbarView.findViewById(R.id.ab_title);
        ImageView backBtn = toolbarView.findViewById(R.id.ab_back_btn);
        ImageView moreBtn = toolbarView.findViewById(R.id.ab_more_btn);
        titleText.setText(activity.getResources().getString(R.string.title_campaign_apps));
        moreBtn.setVisibility(View.GONE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    private void initViews(View rootView) {
        appListView = (ListView) rootView.findViewById(R.id.listview_apps);
        bannerPager = (ViewPager) rootView.findViewById(R.id.view_banner);
        bannerLayout = rootView.findViewById(R.id.banner_layout);
        bannerIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        // The banner area starts hidden.
        bannerLayout.setVisibility(View.GONE);

    }

    public static CampaignListFragment newInstance() {
        return new CampaignListFragment();
    }

    /**
     * A null list becomes an empty one, so the adapter never gets null. The adapter is created on
     * the first call only; later calls swap its items and notify, so the ListView keeps one
     * adapter.
     */
    private void refreshCampaigns() {
        if (campaigns == null) {
            campaigns = new ArrayList<>();
        }
        if (campaignAdapter == null) {
            campaignAdapter = new GameAdapter(application, this, campaigns,
                    R.layout.card_game_item_expandable,
                    R.id.expandablelistitem_card_title,
                    R.id.expandablelistitem_card_content);
            com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter animAdapter =
                    new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(campaignAdapter);
            animAdapter.setAbsListView(appListView);
            assert animAdapter.getViewAnimator() != null;
            animAdapter.getViewAnimator().setInitialDelayMillis(100);
            appListView.setAdapter(campaignAdapter);
        } else {
            campaignAdapter.setItems(campaigns);
            campaignAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (campaigns == null || campaigns.isEmpty()) {
            showMessageWithRetry(resources.getString(R.string.e601_error_but_undefined));
        } else {
            hideEmptyView();
        }
    }

    @Override
    public void onGameClick(CampaignApp game) {
        //Nếu sản phẩm đã cài đặt -> tự động tìm kiếm để mở.
        //Nếu sản phẩm chưa cài đặt -> tự động mở showDetail(sản phẩm đó).
        if (game.isInstalled()) {
            AppLauncherHelper.launchOrInstallApp(activity, game.getPackageId());
        } else {
            GameListManager.getInstance(application).openGameDetail(activity, game);
        }
    }

    @Override
    public void onLinkClick(String link) {
        // Links from list items are opened through DomainManager, with the host as context.
        DomainManager.getInstance(activity).openLink(activity, link);
    }

    @Override
    public void onSuccess(ArrayList<CampaignApp> gameList) {
        hideEmptyView();
        this.campaigns = gameList;
        refreshCampaigns();
        if (campaigns.isEmpty()) {
            showMessage(resources.getString(R.string.list_empty));
        } else {
            hideEmptyView();
        }
    }

    @Override
    public void onRetry() {
        // Reloads with this fragment as listener, so the result lands in onSuccess or onError
        // again.
        GameListManager.getInstance(application).loadGames(CampaignListFragment.this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SettingActivity; the cast throws otherwise.
        this.activity = (SettingActivity) context;
        this.application = (ApplicationController) activity.getApplicationContext();
        resourceManager = application.getResourceManager();
        resources = activity.getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_campaign_list, container, false);
        initToolbar(inflater);
        initViews(rootView);
        // Needs appListView, so it runs after initViews.
        attachEmptyView(inflater, appListView, this);
        // The cached list is shown at once, then a fresh load is requested, whose result arrives
        // through onSuccess or onError.
        campaigns = GameListManager.getInstance(application).getGameList();
        refreshCampaigns();
        GameListManager.getInstance(application).loadGames(CampaignListFragment.this);
        return rootView;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (paused) {
            paused = false;
            refreshCampaigns();
        }
        // The handler exists only from resume until stop.
        handler = new Handler();
        super.onResume();
    }

    @Override
    public void onStop() {
        handler = null;
        super.onStop();
    }

}
