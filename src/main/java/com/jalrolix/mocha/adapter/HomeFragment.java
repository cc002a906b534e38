/*
 * Pager adapter with one page per title, whose pages are StarMusicFragment instances created on
 * demand. FragmentStatePagerAdapter keeps only the saved state of pages that are out of view, so
 * getItem may run again for the same position.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.fragment.StarMusicFragment;
import com.jalrolix.mocha.log.AppLogger;

import java.util.ArrayList;

public class HomeFragment extends FragmentStatePagerAdapter {
    private static final String TAG = "u";
    private Context context;
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<OfficialAccount> accounts;

    public HomeFragment(FragmentManager fm, Context context, ArrayList<String> titles, ArrayList<OfficialAccount> accounts) {
        super(fm);
        this.titles = titles;
        this.context = context;
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        AppLogger.warn(TAG,"getItem: "+position);
        // Page 0 gets argument 1, page 1 gets 2, and every later page gets 3, so any titles after
        // the third all show the same kind of fragment.
        if (position==0){
            return StarMusicFragment.newInstance(1);
        }
        else {
            return StarMusicFragment.newInstance(position == 1 ? 2 : 3);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
