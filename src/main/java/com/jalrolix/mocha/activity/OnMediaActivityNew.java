/*
 * Routes an OnMedia screen from the integer "type_fragment" extra. Types 2 and 11 forward to
 * OnMediaListLikeShareActivity and keep this activity open, while the other known types replace
 * the content of R.id.fragment_container with a fragment. The hosted fragments call back through
 * FeedActionListener and FeedCommentListener to open links, play media, open like or share lists,
 * or report a posted or edited feed. A reported feed is stored on feedManager and returned as this
 * activity's result before it finishes. onCreate must read the extras, inflate the layout and set
 * up the toolbar before showFragmentForType runs, because the fragments need the container.
 */
package com.jalrolix.mocha.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.onmedia.OnMediaCommentFragment;
import com.jalrolix.mocha.onmedia.OnMediaPlayerFragment;
import com.jalrolix.mocha.onmedia.OnMediaPostFragment;
import com.jalrolix.mocha.onmedia.OnMediaSettingFragment;
import com.jalrolix.mocha.onmedia.OnMediaWebFragment;
import com.jalrolix.mocha.onmedia.settings.PrivacySettingFragment;
import com.jalrolix.mocha.onmedia.settings.SettingContentFragment;
import com.jalrolix.mocha.onmedia.settings.SuggestFollowFragment;
import com.jalrolix.mocha.helper.ActivityStackChecker;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.FeedManager;

public class OnMediaActivityNew extends BaseSlidingFragmentActivity
        implements OnMediaPostFragment.FeedActionListener,
        FeedCommentListener {

    private static final String TAG = OnMediaActivityNew.class.getSimpleName();

    private String userMsisdn;
    private ApplicationController app;
    /**
     * Stays -1 when the intent has no extras. Bundle.getInt returns 0 when the key is missing.
     * Both values fall through to the logging-only branch of showFragmentForType.
     */
    private int fragmentType = -1;
    /**
     * Null when the intent carries no extras. Only the type 10 branch reads it, and that branch is
     * reached only after extras was non-null and supplied the type.
     */
    private Bundle extras;
    private FeedManager feedManager;
    private Fragment currentFragment;
    private Resources resources;

    /**
     * Shows the comment fragment for a feed URL. openComment calls this, so opening comments swaps
     * the current fragment in place instead of starting an activity.
     */
    private void openUrlFragment(String url) {
        OnMediaCommentFragment fragment = OnMediaCommentFragment.newInstance(url);
        replaceFragment(fragment, R.id.fragment_container, false, false);

    }

    // Picks the screen to show from the "type_fragment" extra
    private void showFragmentForType() {


        // Types 1, 8, 9 and 10 read the "data" extra as the feed URL. Types 2 and 11 start another
        // activity. Types 3 to 7 show settings or follow fragments that take no URL.
        if (fragmentType == 1) {
            String url = getIntent().getStringExtra("data");
            showFeedListFragment(url);

        } else if (fragmentType == 2) {
            showLikeList();

        } else if (fragmentType == 3) {
            showDefaultFragment();

        } else if (fragmentType == 4) {
            showContentFragment();

        } else if (fragmentType == 5) {
            showVideoFragmentByMode();

        } else if (fragmentType == 6) {
            openRegisterVip();

        } else if (fragmentType == 7) {
            openInviteFriend();

        } else if (fragmentType == 8) {
            String url = getIntent().getStringExtra("data");
            showFeedFragment(url, null, false, false);

        } else if (fragmentType == 9) {
            showPreviewFragment();

        } else if (fragmentType == 10) {

            // The "edit_feed" flag is passed on as isShowComment and defaults to false. For
            // example, edit_feed=true with row_id "r1" opens the post fragment with comments shown
            // for that row.
            boolean isShowComment = extras.getBoolean("edit_feed", false);
            String rowId = extras.getString("row_id");

            String url = getIntent().getStringExtra("data");
            showFeedDetailFragment(url, isShowComment, rowId);
        } else if (fragmentType == 11) {
            showShareList();
        } else {
            // Reached for -1, 0 and any value above 11. No fragment is added, so the container
            // stays empty.
            AppLogger.info(TAG, "what the f*ck");
        }
    }

    private void showPreviewFragment() {
        String url = getIntent().getStringExtra("data");

         // Passes on show_preview (default false), row_id, feed_type (default 0) and action_type
         // unchanged from the launching intent.
         replaceFragment(OnMediaCommentFragment.newInstanceWithPreview(url, getIntent().getBooleanExtra("show_preview", false)
                ,getIntent().getStringExtra("row_id"),getIntent().getIntExtra("feed_type",0)
                ,getIntent().getStringExtra("action_type")), R.id.fragment_container,
                false, false);
    }

    private void showDefaultFragment() {
        replaceFragment(OnMediaSettingFragment.newInstance(), R.id.fragment_container, false, false);

    }

    private void showLikeList() {
        String url = getIntent().getStringExtra("data");

        // The forwarded type 2 is the value that OnMediaListLikeShareActivity maps to its likes
        // fragment. The URL travels as "data".
        Intent intent = new Intent(OnMediaActivityNew.this, OnMediaListLikeShareActivity.class);
        intent.putExtra("data", url);
        intent.putExtra("type_fragment", 2);
        startActivityAnimated(intent, true);

    }
    private void showShareList() {
        String url = getIntent().getStringExtra("data");

        // Type 11 is the value that OnMediaListLikeShareActivity maps to its shares fragment.
        Intent intent = new Intent(OnMediaActivityNew.this, OnMediaListLikeShareActivity.class);
        intent.putExtra("data", url);
        intent.putExtra("type_fragment", 11);
        startActivityAnimated(intent, true);

    }


    @Override
    public void onOpenFeedLink(FeedModelOnMedia mFeed) {

        // Opens the feed's URL in WebViewActivity with type_fragment 1, started from the
        // application context.
        Intent intent = new Intent(app, WebViewActivity.class);
        intent.putExtra("data", mFeed.getFeedContent().getUrl());
        intent.putExtra("type_fragment", 1);
        startActivityAnimated(intent, true);
    }

    // The comment screen's news link opens the same web view.
    public void openWebFeed(FeedModelOnMedia mFeed) {
        onOpenFeedLink(mFeed);
    }

    @Override
    public void onFeedAdded(FeedModelOnMedia mFeed, boolean isPostNow) {
        // Stores the feed as the manager's last feed, then returns POST_SUCCESS and the feed to
        // the caller. A caller using request code 1027 reads these extras in an onActivityResult
        // like the one below.
        feedManager.setLastFeed(mFeed);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("POST_SUCCESS", isPostNow);
        returnIntent.putExtra("FEED_PROCESS", mFeed);
        setResult(RESULT_OK, returnIntent);
        finish();
    }


    /**
     * This is the one place currentFragment is assigned. The player fragment also receives the
     * feed_type extra, defaulting to 0.
     */
    public void showFeedFragment(String fileNameContent, FeedModelOnMedia mFeed, boolean firstCreate, boolean editVideoAds) {
        currentFragment = OnMediaPlayerFragment.newInstance(fileNameContent, mFeed, getIntent().getIntExtra("feed_type",0));
        replaceFragment(currentFragment, R.id.fragment_container, firstCreate, editVideoAds);
    }

    public void showFeedDetailFragment(String fileNameContent, boolean isShowComment, String rowId) {
        // Unlike the other fragment screens, this one is replaced with false, true.
        OnMediaPostFragment mFragment = OnMediaPostFragment.newInstance(fileNameContent, isShowComment, rowId, getIntent().getIntExtra("feed_type",0));
        replaceFragment(mFragment, R.id.fragment_container, false, true);
    }

    @Override
    public void playVideo(FeedModelOnMedia mFeed) {

        // Uses plain startActivity, so no animation is applied. The feed is passed both as its URL
        // and as the whole object under "feeds_data".
        Intent intent = new Intent(OnMediaActivityNew.this, VideoPlayerActivity.class);
        intent.putExtra("data", mFeed.getFeedContent().getUrl());
        intent.putExtra("feeds_data", mFeed);
        startActivity(intent);
    }




    @Override
    public void onFeedUpdated(FeedModelOnMedia mFeed, boolean isEditNow) {
        // Mirrors onFeedAdded, but sets EDIT_SUCCESS instead of POST_SUCCESS.
        feedManager.setLastFeed(mFeed);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("EDIT_SUCCESS", isEditNow);
        returnIntent.putExtra("FEED_PROCESS", mFeed);
        setResult(RESULT_OK, returnIntent);
        finish();
    }





    /**
     * The row id goes into "data". The list activity hands that extra straight to its fragment,
     * whether it holds a row id or a URL.
     */
    public void openLikeList(String rowId) {

        Intent intent = new Intent(OnMediaActivityNew.this, OnMediaListLikeShareActivity.class);
        intent.putExtra("data", rowId);
        intent.putExtra("type_fragment", 2);
        startActivityAnimated(intent, true);
    }

    @Override
    public void showMusicPlayer(FeedModelOnMedia mFeed) {

        // Starts a new instance of this same activity with type 8 and FLAG_ACTIVITY_MULTIPLE_TASK.
        // Only the URL goes into the intent. The full feed object is set on feedManager as the
        // current feed before the start.
        Intent intent = new Intent(app, OnMediaActivityNew.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("type_fragment", 8);
        intent.putExtra("data", mFeed.getFeedContent().getUrl());
        feedManager.setCurrentFeed(mFeed);
        startActivityAnimated(intent, true);
    }

    public void openShareList(String rowId) {

        Intent intent = new Intent(OnMediaActivityNew.this, OnMediaListLikeShareActivity.class);
        intent.putExtra("data", rowId);
        intent.putExtra("type_fragment", 11);
        startActivityAnimated(intent, true);
    }

    @Override
    public void openComment(FeedModelOnMedia mFeed) {
        openUrlFragment(mFeed.getFeedContent().getUrl());
    }

    @Override
    public void openListShare(String rowId) {
        openShareList(rowId);
    }


    /**
     * Registered under OnMediaWebFragment.TAG, unlike the other fragments, which are replaced
     * without a tag.
     */
    public void showFeedListFragment(String fileNameContent) {
        OnMediaWebFragment fragment = OnMediaWebFragment.newInstance(fileNameContent, getIntent().getIntExtra("feed_type",0));
        replaceFragmentWithTag(fragment, R.id.fragment_container, false, false, OnMediaWebFragment.TAG);
    }


    @Override
    public void onDone() {
        // Called by a hosted fragment when it finishes; returns the container to the OnMedia
        // settings fragment.
        showDefaultFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        AppLogger.warn(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);
        // Calls updateScreenState(false) before the base class sees the result.
        updateScreenState(false);
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (resultCode == RESULT_OK && returnedIntent != null) {
            boolean isEditNow = false, isPostNow = false;
            // Only request code 1027 with RESULT_OK and non-null data triggers a notification. An
            // edit calls showNotify(true, false). Any other outcome, including neither flag being
            // set, calls showNotify(true, true).
            if (requestCode == 1027) {
                isEditNow = returnedIntent.getBooleanExtra("EDIT_SUCCESS", false);
                isPostNow = returnedIntent.getBooleanExtra("POST_SUCCESS", false);
                if (isEditNow) {
                    feedManager.showNotify(true, false);
                } else {
                    feedManager.showNotify(true, true);
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        // When this is the last activity in the stack, back calls goToHome instead of the
        // default back handling.
        if (ActivityStackChecker.getInstance().isLastActivityInStack(
                getApplication(), OnMediaActivityNew.class
                        .getName())) {
            goToHome();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        extras = getIntent().getExtras();
        if (extras != null) {

            fragmentType = extras.getInt("type_fragment");
        }
        // Type 9 slides in from the top. This runs right after super.onCreate, before any content
        // is set.
        if (fragmentType == 9) {
            AppLogger.info(TAG, "----------- overridePendingTransition cmt");
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }
        app = (ApplicationController) getApplicationContext();
        userMsisdn = app.getAccountManager().getUserMsisdn();
        // The FeedManager instance comes from getLocationManager.
        feedManager = app.getLocationManager();
        resources = getResources();
        setContentView(R.layout.activity_detail);

        // Sets up the toolbar, which relies on findViewById, so it has to run after
        // setContentView.
        addNewContact();

        showFragmentForType();
        trackScreenName(TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the type under "fragment". onCreate reads the type from the intent extras, not
        // from this bundle.
        outState.putInt("fragment", fragmentType);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }




    /**
     * Binds R.id.tool_bar as the toolbar and inflates R.layout.ab_detail as its custom view.
     */
    public void addNewContact() {
        setToolBar(findViewById(R.id.tool_bar));
        setCustomViewToolBar(getLayoutInflater().inflate(R.layout.ab_detail, null));

    }

    /**
     * Type 7 shows PrivacySettingFragment. Types 4 to 7 all replace with true, true.
     */
    public void openInviteFriend() {
        PrivacySettingFragment fragment = PrivacySettingFragment.newInstance();
        replaceFragment(fragment, R.id.fragment_container, true, true);
    }

    /**
     * Type 6 shows SuggestFollowFragment with false. Type 5 below uses the same fragment with
     * true.
     */
    public void openRegisterVip() {
        SuggestFollowFragment suggestFollowFragment;
        suggestFollowFragment = SuggestFollowFragment.newInstance(false);
        replaceFragment(suggestFollowFragment, R.id.fragment_container, true, true);
    }

    public void showVideoFragmentByMode() {
        SuggestFollowFragment suggestFollowFragment = SuggestFollowFragment.newInstance(true);
        replaceFragment(suggestFollowFragment, R.id.fragment_container, true, true);
    }

    public void showContentFragment() {
        SettingContentFragment settingContentFragment = SettingContentFragment.newInstance();
        replaceFragment(settingContentFragment, R.id.fragment_container, true, true);

    }

    /**
     * Returns the type read in onCreate: -1 with no extras, 0 when extras lack the key.
     */
    public int getFragmentType() {
        return fragmentType;
    }

}
