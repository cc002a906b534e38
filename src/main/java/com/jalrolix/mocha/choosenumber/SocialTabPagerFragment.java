/*
 * Hosts the social friends screen: it installs a custom toolbar in ContactListActivity, builds a
 * two-tab ViewPager with a tab strip, and switches the toolbar between a title mode and a search
 * mode. The starting tab comes from the arguments or saved state under "tab_position". Its own
 * search wiring only handles the clear icon and the keyboard; the list pages read the same toolbar
 * search view. While resumed it is registered as a FollowListener and redraws the tab strip on
 * onFollow. Selecting the second tab while the banner manager reports an active room leaves that
 * room and refreshes the tabs.
 */
package com.jalrolix.mocha.choosenumber;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrolix.mocha.adapter.HomeTabPagerAdapter;
import com.jalrolix.mocha.activity.ContactListActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.listener.FollowListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.PagerSlidingTabStrip;
import com.jalrolix.mocha.ui.ReengSearchView;
import com.jalrolix.mocha.ui.ReengViewPager;

import java.util.ArrayList;

public class SocialTabPagerFragment extends Fragment implements View.OnClickListener,FollowListener {
    /**
     * Tag for the log call in onResume.
     */
    private static final String TAG = "j";
    private ApplicationController app;
    private ContactListActivity activity;
    private Resources resources;

    private Toolbar toolbar;
    private ImageView backButton;
    private ImageView moreButton;
    private ImageView searchButton;
    private EllipsisTextView titleView;

    private View detailLayout;
    private View searchLayout;
    private ImageView searchBackButton;

    private ReengSearchView searchView;
    private ReengViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private HomeTabPagerAdapter pagerAdapter;

    /**
     * Index of the tab to open. onCreateView reads it and setupTabs resets it to 0 when it is out
     * of range.
     */
    private int tabPosition = 0;

    public static SocialTabPagerFragment newInstance(int tabPosition) {
        SocialTabPagerFragment f = new SocialTabPagerFragment();
        Bundle args = new Bundle();
        args.putInt("tab_position", tabPosition);
        f.setArguments(args);
        return f;
    }

    public SocialTabPagerFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context is cast to ApplicationController for the banner manager used on
        // page changes.
        app = (ApplicationController) activity.getApplicationContext();
        this.activity = (ContactListActivity) activity;
        resources = this.activity.getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_pager, container, false);

        // setupViews must run first, because setupTabs and initListeners use the pager, the tab
        // strip and the toolbar views it looks up. Saved state is preferred over the arguments.
        setupViews(rootView,inflater);
        if (savedInstanceState != null) {
            tabPosition = savedInstanceState.getInt("tab_position");
        } else if (getArguments() != null) {
            tabPosition = getArguments().getInt("tab_position");
        }
        setupTabs();
        initListeners();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("tab_position", tabPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * The adapter is built only once. When the view is recreated the existing adapter is kept and
     * bound to the new views.
     */
    private void setupTabs() {
        tabStrip.setVisibility(View.VISIBLE);
        tabStrip.setUnderlineColorResource(R.color.white);
        // The tab titles are rebuilt on every call, but a kept adapter keeps the titles it was
        // created with.
        ArrayList<String> tabItems = new ArrayList<>();
        tabItems.add(resources.getString(R.string.social_tab_friend));
        tabItems.add(resources.getString(R.string.social_tab_be_followed));

        if (pagerAdapter == null) {
            pagerAdapter = new HomeTabPagerAdapter(getFragmentManager(), activity, tabItems);
        }
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        tabStrip.setTextSize(resources.getDimensionPixelSize(R.dimen.mocha_text_size_level_3));
        tabStrip.setTextColorOfTab();
        // The strip is set to the first tab here; setCurrentItem below moves the pager, and
        // onPageSelected then updates the strip.
        tabStrip.setCurrentPosition(0, null);
        tabStrip.setOnPageChangeListener(pageListener);
        // A limit of 2 keeps both pages alive when switching tabs.
        viewPager.setOffscreenPageLimit(2);
        // Example: a saved position of 3 with 2 tabs falls back to 0.
        if (tabPosition >= tabItems.size()) {
            tabPosition = 0;
        }
        viewPager.setCurrentItem(tabPosition, false);
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            // Only page index 1 can leave the active room, with leaveRoom(false), followed by a
            // refresh of the tabs.
            tabStrip.setCurrentPosition(i, null);
            if (i == 1) {
                if (app.getBannerManager().isRoomActive()) {
                    app.getBannerManager().leaveRoom(false);
                    refreshTabs();
                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    private void setupViews(View rootView, LayoutInflater inflater) {
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_detail, null));

        viewPager = (ReengViewPager) rootView.findViewById(R.id.fragment_pager);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs_strip);
        // The toolbar views must be found before setSearchMode uses them, so the screen starts in
        // title mode with the activity enabled.
        setupToolbar(inflater);
        setSearchMode(false, true);
    }

    private void setupToolbar(LayoutInflater inflater) {
        View customActionBarView = inflater.inflate(R.layout.ab_contacts, null);
        activity.setCustomViewToolBar(customActionBarView);
        // The views are looked up only after the custom view has been placed in the toolbar, since
        // findViewById can only find views that are already inside it.
        toolbar = activity.getToolbar();
        backButton = (ImageView) toolbar.findViewById(R.id.ab_back_btn);
        moreButton = (ImageView) toolbar.findViewById(R.id.ab_more_btn);
        searchButton = (ImageView) toolbar.findViewById(R.id.ab_search_btn);
        titleView = (EllipsisTextView) toolbar.findViewById(R.id.ab_title);
        searchBackButton = (ImageView) toolbar.findViewById(R.id.ab_search_back);
        detailLayout = toolbar.findViewById(R.id.ab_detail_ll);
        searchLayout = toolbar.findViewById(R.id.ab_search_ll);
        searchView = (ReengSearchView) toolbar.findViewById(R.id.ab_search_view);
        titleView.setText(resources.getString(R.string.title_social_friends));
        searchButton.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.GONE);
    }

    /**
     * The enabled flag is set before the text is cleared, so the list pages' text watchers see it
     * and filter with an empty keyword, which brings back their full list. Search mode hides the
     * title bar and the tab strip; title mode does the reverse.
     */
    private void setSearchMode(boolean isSearchMode, boolean enable) {
        activity.setEnabled(enable);
        searchView.setText("");// set empty search text first
        if (isSearchMode) {
            searchLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
            tabStrip.setVisibility(View.GONE);
        } else {
            searchLayout.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
            tabStrip.setVisibility(View.VISIBLE);
        }
    }

    private void refreshTabs() {
        if (pagerAdapter != null) {
            // Runs through runOnUiThread so that it works from any thread, and notifies both the
            // pager adapter and the tab strip.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pagerAdapter.notifyDataSetChanged();
                    tabStrip.notifyDataSetChanged();
                }
            });
        }
    }

    private void initListeners() {
        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchBackButton.setOnClickListener(this);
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

            // The clear-icon helper gets true for empty text and false otherwise. The
            // right-drawable click below clears the text and passes true, just as the empty case
            // does.
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(s)) {
                    ViewHelper.setClearIconVisible(activity, searchView, true);
                } else {
                    ViewHelper.setClearIconVisible(activity, searchView, false);
                }
            }
        });
        searchView.setDrawableClickListener(new ReengSearchView.DrawableClickListener() {
            @Override
            public void onDrawableClick(int target) {

            }

            @Override
            public void onDrawableClick(DrawablePosition target) {
                // Only the right drawable reacts. The int overload above does nothing.
                switch (target) {
                    case RIGHT:
                        searchView.setText("");
                        ViewHelper.setClearIconVisible(activity, searchView, true);
                        break;
                    default:
                        break;
                }
            }
        });
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done hides the keyboard. Returning false keeps the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewHelper.hideSoftKeyboard2(searchView, activity);
                }
                return false;
            }
        });
        searchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the search box still handle the touch itself, for example
                // placing the cursor.
                ViewHelper.showKeyboard(activity, searchView);
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Back is handed to the activity. Search enters search mode, focuses the box, puts the
        // cursor at 0 and shows the keyboard. Search-back hides the keyboard and returns to title
        // mode.
        switch (v.getId()) {
            case R.id.ab_back_btn:
                activity.onBackPressed();
                break;
            case R.id.ab_search_btn:
                setSearchMode(true, true);
                searchView.requestFocus();
                searchView.setSelection(0);
                ViewHelper.showKeyboard(activity, searchView);
                break;
            case R.id.ab_search_back:
                ViewHelper.hideSoftKeyboard2(searchView, activity);
                setSearchMode(false, true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.warn(TAG, "On Resume");
        // Registered only between onResume and onPause, so onFollow is received only while the
        // screen is in front.
        ListenerManager.getInstance().addListDataListener(this);
    }

    @Override
    public void onPause() {
        ListenerManager.getInstance().removeListDataListener(this);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onFollow() {
        // Ignored before the views exist. Only the tab strip is redrawn, and on the UI thread.
        if (tabStrip != null && viewPager != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tabStrip.notifyDataSetChanged();
                }
            });
        }
    }
}
