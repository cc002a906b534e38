/*
 * Shows the OnMedia feed settings screen: a custom toolbar and four rows, each of which forwards
 * its click to the host OnMediaActivityNew. onAttach caches the activity and its Resources.
 * onCreateView then inflates rootView, installs the toolbar, binds the rows and attaches the
 * listeners. This order is required: bindViews reads rootView, and setListeners needs the bound
 * rows.
 */
package com.jalrolix.mocha.onmedia;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.app.timorleste.R;

public class OnMediaSettingFragment extends Fragment {

    private static final String TAG = "g";

    /**
     * Set in onAttach; a host that is not an OnMediaActivityNew makes that cast throw
     * ClassCastException.
     */
    private OnMediaActivityNew activity;
    private Resources mResources;

    private View rootView;
    private RelativeLayout contentRow;
    private RelativeLayout followRow;
    private RelativeLayout hideRow;
    private RelativeLayout privateRow;

    public static OnMediaSettingFragment newInstance() {
        return new OnMediaSettingFragment();
    }

    private void initExtras() {
    }

    /**
     * All four rows are looked up in rootView, so onCreateView must inflate it first.
     */
    private void bindViews(LayoutInflater inflater) {
        contentRow = (RelativeLayout) rootView.findViewById(R.id.layout_setting_content);
        followRow = (RelativeLayout) rootView.findViewById(R.id.layout_setting_follow);
        hideRow = (RelativeLayout) rootView.findViewById(R.id.layout_setting_hide);
        privateRow = (RelativeLayout) rootView.findViewById(R.id.layout_setting_private);
    }

    /**
     * Each row delegates directly to the host activity, and the fragment keeps no settings state
     * of its own.
     */
    private void setListeners() {
        contentRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showContentFragment();
            }
        });
        followRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showVideoFragmentByMode();
            }
        });
        hideRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openRegisterVip();
            }
        });
        privateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openInviteFriend();
            }
        });
    }

    /**
     * The gray title bar is installed as the toolbar's custom view, and the back button and title
     * are then read back from getToolbar(). This relies on setCustomViewToolBar having placed that
     * layout inside the toolbar.
     */
    private void setupToolbar(LayoutInflater inflater) {
        activity.setCustomViewToolBar(inflater.inflate(R.layout.ab_title_gray, null));
        View v = activity.getToolbar();
        ImageView ivBack = (ImageView) v.findViewById(R.id.ab_back_btn);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
        TextView title = (TextView) v.findViewById(R.id.ab_title);
        title.setText(mResources.getString(R.string.onmedia_setting_feed));
        // The back arrow is tinted black, presumably to contrast with the gray bar.
        ivBack.setColorFilter(mResources.getColor(R.color.black));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * mResources must be set here, because setupToolbar reads it during onCreateView.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (OnMediaActivityNew) activity;
        mResources = this.activity.getResources();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_onmedia_setting, container, false);
        setupToolbar(inflater);
        bindViews(inflater);
        setListeners();
        initExtras();
        return rootView;
    }
}
