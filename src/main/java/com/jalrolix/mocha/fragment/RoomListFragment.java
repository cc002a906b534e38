/*
 * Shows music rooms in a tabbed pager on a SettingActivity screen. onCreateView installs the
 * toolbar, then loadRooms either uses the rooms cached by MediaManager or, when that list is
 * empty, asks StarRoomHelper for them while a progress bar shows. Once rooms are available,
 * setupTabs builds the HomeFragment pager adapter from MediaManager's tab names and the room list,
 * and links the tab strip to the pager. The search button calls the OnRoomListListener that
 * onAttach takes from the host activity.
 */
package com.jalrolix.mocha.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.HomeFragment;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.helper.api.StarRoomHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MediaManager;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.PagerSlidingTabStrip;
import com.jalrolix.mocha.ui.ReengViewPager;

import java.util.ArrayList;

public class RoomListFragment extends Fragment {

    private static final String TAG = RoomListFragment.class.getSimpleName();
    private ApplicationController application;

    private ImageView backButton, moreButton;
    private EllipsisTextView titleView;
    private View actionBarView;
    private TextView noteText;
    private ProgressBar progressBar;
    private ReengViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private HomeFragment pagerAdapter;
    private Resources resources;
    private SettingActivity activity;
    private MediaManager roomManager;
    private OnRoomListListener listener;
    /**
     * Package-private lists handed to the pager adapter. Both are replaced by reference, tabTitles
     * in setupTabs and rooms in loadRooms, and are never filled in place here.
     */
    ArrayList<String> tabTitles = new ArrayList<>();
    ArrayList<OfficialAccount> rooms = new ArrayList<>();

    /**
     * Implemented by the host activity; onAttach rejects a host without it.
     */
    public interface OnRoomListListener{
        public void openSearchSetting();
    }

    public static RoomListFragment newInstance() {
        RoomListFragment fragment = new RoomListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private void initViews(View v, LayoutInflater inflater){
        // The custom toolbar view is installed before setupToolbar looks up its buttons. The tab
        // strip stays invisible but keeps its space until setupTabs has rooms to show.
        View customToolBar = inflater.inflate(R.layout.ab_detail, null);
        activity.setCustomViewToolBar(customToolBar);
        actionBarView = activity.getToolbar();
        actionBarView.setVisibility(View.VISIBLE);
        viewPager = (ReengViewPager) v.findViewById(R.id.fragment_pager);
        tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
        progressBar = (ProgressBar)v.findViewById(R.id.fragment_group_loading_progressbar);
        noteText = (TextView)v.findViewById(R.id.fragment_group_note_text);
        noteText.setVisibility(View.GONE);
        tabStrip.setVisibility(View.INVISIBLE);
    }

    private void setupToolbar(){
        backButton = (ImageView) actionBarView.findViewById(R.id.ab_back_btn);
        moreButton = (ImageView) actionBarView.findViewById(R.id.ab_more_btn);
        titleView = (EllipsisTextView) actionBarView.findViewById(R.id.ab_title);
        titleView.setText(resources.getString(R.string.music_room));
        moreButton.setImageResource(R.drawable.ic_action_search);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.openSearchSetting();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * The adapter is built once per pager view. Later calls reassign tabTitles and show the strip, but an
     * existing adapter keeps the lists it was given.
     */
    private void setupTabs(){
        tabTitles = application.getMediaManager().getNames();
        tabStrip.setVisibility(View.VISIBLE);
        tabStrip.setUnderlineColorResource(R.color.white);
        if (pagerAdapter == null || viewPager.getAdapter() != pagerAdapter) {
            pagerAdapter = new HomeFragment(activity.getSupportFragmentManager(), activity, tabTitles, rooms);
            viewPager.setAdapter(pagerAdapter);
            // The page listener keeps the strip's selected tab in step with swipes and is added
            // only when a new adapter is set. The offscreen limit keeps three pages on each side
            // of the current one alive.
            viewPager.addOnPageChangeListener(pageChangeListener);
            viewPager.setOffscreenPageLimit(3);
            viewPager.setCurrentItem(0, true);
            tabStrip.setViewPager(viewPager);
            tabStrip.setTextSize(resources.getDimensionPixelSize(R.dimen.mocha_text_size_level_3));
            tabStrip.setTextColorOfTab();
            tabStrip.setCurrentPosition(0, null);
        }
    }
    /**
     * A non-empty cache is used at once, with no network request. Otherwise the request runs with
     * the progress bar shown. Success stores the returned list and builds the tabs; failure shows
     * a no-connectivity note and leaves the tabs hidden.
     */
    private void loadRooms(){
        if (roomManager.getSearchResults().size() > 0){
            rooms = roomManager.getSearchResults();
            progressBar.setVisibility(View.GONE);
            noteText.setVisibility(View.GONE);
            setupTabs();
        } else {
            MediaManager.ItemLoadCallback callback = new MediaManager.ItemLoadCallback() {
                @Override
                public void onSuccess(ArrayList<OfficialAccount> musicRooms) {
                    rooms = musicRooms;
                    progressBar.setVisibility(View.GONE);
                    noteText.setVisibility(View.GONE);
                    setupTabs();
                }
                @Override
                public void onError(int responseCode, String msg) {
                    progressBar.setVisibility(View.GONE);
                    noteText.setVisibility(View.VISIBLE);
                    noteText.setText(resources.getString(R.string.no_connectivity_not_feature));
                }
            };
            progressBar.setVisibility(View.VISIBLE);
            StarRoomHelper.getInstance(application).loadRoomTabs(callback);
        }
    }
    @Override
    public void onAttach(Activity activity) {
        // The host must be a SettingActivity and must implement OnRoomListListener. A failed
        // listener cast is rethrown as ClassCastException with a message naming the host.
        super.onAttach(activity);
        this.activity = (SettingActivity) activity;
        this.application = (ApplicationController) this.activity.getApplication();
        resources = this.activity.getResources();
        roomManager = application.getMediaManager();

        try {
            listener = (OnRoomListListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentListRoomListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_list_room, container, false);
        initViews(rootView, inflater);
        setupToolbar();
        loadRooms();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.warn(TAG,"On Resume");
    }

    /**
     * Tracks page changes only to move the tab strip's selection; scroll events are ignored.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPix) {
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.setCurrentPosition(position, null);
        }
    };

}
