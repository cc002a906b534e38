/*
 * Hosts the game list screen: it inflates the shared detail layout, sets up the toolbar and places
 * a new GameListFragment in the fragment container during creation.
 */
package com.jalrolix.mocha.activity;

import android.os.Bundle;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.gamelist.GameListFragment;

public class ListGamesActivity extends BaseSlidingFragmentActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        initToolbar();
        showGameList();
    }

    private void showGameList() {
        GameListFragment fragment = GameListFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, false, false);
    }

    private void initToolbar() {
        setToolBar(findViewById(R.id.tool_bar));
    }

}
