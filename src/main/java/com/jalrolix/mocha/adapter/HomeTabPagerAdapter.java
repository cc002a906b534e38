/*
 * Builds the home screen's view pager: the page count comes from the titles list, each page is a
 * SocialFriendListFragment picked by position, and each tab gets a custom view. The tab views come
 * from the PagerSlidingTabStrip.TabViewProvider contract. The second tab also reads the banner
 * manager to decide whether to show a badge. The titles list is held by reference, so it must not
 * shrink below the pager's current page count.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.choosenumber.SocialFriendListFragment;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.PagerSlidingTabStrip;

import java.util.ArrayList;

public class HomeTabPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.TabViewProvider {
    private static final String TAG = HomeFragment.class.getSimpleName();
    private ArrayList<String> titles = new ArrayList<>();
    private Context context;
    private ApplicationController application;

    public HomeTabPagerAdapter(FragmentManager fm, Context context, ArrayList<String> titles) {
        super(fm);
        this.titles = titles;
        this.context = context;
        // The application context must be an ApplicationController or this cast throws
        // ClassCastException; getTabView later depends on it for the banner manager.
        application = (ApplicationController) this.context.getApplicationContext();
    }

    @Override
    public View getTabView(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_home_pager, container, false);
        View layoutNotifyHot = itemView.findViewById(R.id.layout_notify_hot);
        // Only the tab at index 1 can carry the badge, and only while the banner manager reports
        // new items. Every other tab has the badge set to GONE, so a reused layout never keeps a
        // stale badge.
        if (position == 1 && application.getBannerManager().hasNewItems()) {
            TextView textNotifyHot = itemView.findViewById(R.id.text_number_hot);
            layoutNotifyHot.setVisibility(View.VISIBLE);
            textNotifyHot.setText("N");
        } else {
            layoutNotifyHot.setVisibility(View.GONE);
        }

        return itemView;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        AppLogger.warn(TAG, "getItem: " + position);
        // Positions 0 and 1 get fragments with the matching index, and any other position gets
        // index 2. With five titles, for example, pages 2, 3 and 4 all show the index-2 fragment.
        if (position == 0) {
            return SocialFriendListFragment.newInstance(0);
        } else if (position == 1) {
            return SocialFriendListFragment.newInstance(1);
        } else {
            return SocialFriendListFragment.newInstance(2);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
