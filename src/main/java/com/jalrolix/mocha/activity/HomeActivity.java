/*
 * Runs the home screen: a pager of two or three pages with a tab strip, a sliding side pane
 * holding the profile header and menu items, and an END-side drawer holding a notification list.
 * On start it checks the account, then handles the launch intent, either at once or, when app data
 * is not ready yet, later in addNewContact. The intent may share text, images or a vCard, carry a
 * deep link of the app's own scheme, or ask for a chat or music action from another app. Page
 * changes go through pageChangeListener into onTabSelected, which sets fragment visibility, drawer
 * lock and the saved last tab, and then into updateTabUi, which sets action bar buttons, badges
 * and guides. The page fragments are reached through listeners handed in by the set*Listener
 * methods, and each call into them checks for null. Registrations with ListenerManager, the
 * account manager and MusicPlayer are paired with removals in onPause, onStop and onDestroy.
 */
package com.jalrolix.mocha.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.model.MessageArray;
import com.jalrolix.mocha.database.model.OfficialAccount;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.database.model.StrangerMusicRoom;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.choosenumber.ChooseThreadFragment;
import com.jalrolix.mocha.fragment.choose.ThreadSelectFragment;
import com.jalrolix.mocha.onmedia.NotificationFragment;
import com.jalrolix.mocha.onmedia.OnMediaFeedsFragment;
import com.jalrolix.mocha.songsearch.StrangerMusicFragment;
import com.jalrolix.mocha.threaddetail.ThreadListFragment;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.MiscConstants;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.MediaFileUtils;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.helper.PhoneNumberHelper;
import com.jalrolix.mocha.helper.SearchHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.api.InviteHelper;
import com.jalrolix.mocha.helper.api.ServiceReporter;
import com.jalrolix.mocha.helper.api.StarRoomHelper;
import com.jalrolix.mocha.helper.facebook.FacebookShareHelper;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.EmptyStateListener;
import com.jalrolix.mocha.listener.FeedCommentListener;
import com.jalrolix.mocha.listener.FollowListener;
import com.jalrolix.mocha.listener.IndexListener;
import com.jalrolix.mocha.listener.PauseListener;
import com.jalrolix.mocha.listener.PlaybackListener;
import com.jalrolix.mocha.listener.RefreshListener;
import com.jalrolix.mocha.listener.VisibilityListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.ConfigManager;
import com.jalrolix.mocha.manager.ContactManager2;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.MediaManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.music.MusicPlayer;
import com.jalrolix.mocha.ui.BadgeView;
import com.jalrolix.mocha.ui.CircleImageView;
import com.jalrolix.mocha.ui.EllipsisTextView;
import com.jalrolix.mocha.ui.MySlidingLayout;
import com.jalrolix.mocha.ui.PagerSlidingTabStrip;
import com.jalrolix.mocha.ui.ReengSearchView;
import com.jalrolix.mocha.ui.ReengViewPager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Implements many callback interfaces so that page fragments, managers, dialogs and the music
 * player call back into this one activity; a number of these callbacks are empty and only satisfy
 * their interfaces.
 */
public class HomeActivity extends BaseSlidingFragmentActivity implements ConfigManager.AppInfoListener,
        ConfigManager.ConfigOnMediaListener, FeedManager.CountListener, MusicPlayer.PlayerListener,
        ThreadSelectFragment.ThreadSelectListener, ThreadListFragment.ThreadListListener,
        StrangerMusicFragment.StrangerMusicListener, IndexListener, RefreshListener,
        ClickHandler.ClickCallback, FollowListener, PauseListener, FeedCommentListener,
        PagerSlidingTabStrip.OnTabSelectedListener, PagerSlidingTabStrip.OnTabActionListener {


    /**
     * Index of the selected home page: 0 for the chat list, 1 for the stranger page and 2 for the
     * feed page, matching the order in which HomePagerAdapter adds its tab titles. It is set from
     * launch extras or deep links in handleLaunchIntent, otherwise from the saved last tab in
     * onResume, and kept current by onPageSelected.
     */
    private int currentTab;
    /**
     * Number of unread threads, read again from the message manager on resume and on the data
     * callbacks; getTabView shows it as the badge of tab 0 when it is above zero.
     */
    private int unreadMessageCount;
    private ApplicationController appController;
    private AccountManager accountManager;
    private FeedManager feedManager;
    /**
     * Message manager used for unread thread counts and for finding or creating chat threads.
     */
    private MessageManager threadManager;
    private ReengViewPager homePager;
    private PagerSlidingTabStrip tabStrip;
    private HomePagerAdapter pagerAdapter;
    /**
     * Side pane holding the profile and menu items; page changes turn its sliding on for page 0
     * and off for the other pages unless the pane is already open, and panelListener ties pager
     * swiping to its state.
     */
    private MySlidingLayout slidingLayout;
    /**
     * Drawer whose END side holds the notification fragment; onTabSelected unlocks it on the feed
     * page and locks it closed on the other pages.
     */
    private DrawerLayout drawerLayout;


    private RelativeLayout                      mainLayout, searchLayout;

    private ReengSearchView                     searchView;
    private ImageView                           searchBackButton;

    private View                                createSoloButton;
    private View                                moreButton;
    private View                                homeIconView;
    private View                                newUpdateLayout;

    private View                                musicGuideView, strangerGuideView;
    private ImageButton                         listenButton;
    private ImageButton                         bellButton;
    private ImageButton                         playListButton;
    private View                                profileLayout;
    private CircleImageView                     profileAvatar;
    private EllipsisTextView                    profileName;
    private EllipsisTextView                    profileStatus;
    private TextView                            birthdayText, vipText;
    private ImageView                           sexImage, closeGuideButton;
    private TextView                            contactAvatarText;
    private TextView                            defaultAvatarText;
    /**
     * Count badge attached to the bell button; it shows the feed manager's notification total on
     * the feed page when that total is non-zero.
     */
    private BadgeView                           badgeView;
    /**
     * Callback manager for the Facebook share flow; created in onCreate, or on demand by the share
     * deep link, and given results from onActivityResult on its RESULT_OK path.
     */
    private CallbackManager                     callbackManager;


    private LinearLayout                        contactItem;
    private LinearLayout                        campaignItem;
    private LinearLayout                        utilitiesItem;
    private LinearLayout                        inviteFriendItem;
    private LinearLayout                        settingItem;
    private LinearLayout                        feedbackItem;
    private LinearLayout                        moreAppsItem;
    private LinearLayout                        gamesItem;
    private LinearLayout                        registerVipItem;


    private View                                newUpdateItem;
    private View                                newSocialsItem;

    /**
     * Created in onResume, or in addNewContact if still null; onRefresh and addNewContact post
     * their UI work through it.
     */
    private Handler handler;

    /**
     * The app's private shared preferences, holding the guide flags, the last home page, the
     * hot-tab alert state and the stored app version code.
     */
    private SharedPreferences preferences;

    private final int maxItems = 10;


    private final String tag = HomeActivity.class.getSimpleName();

    /**
     * Callbacks into the page fragments, set through setPlaybackListener, setVisibilityListener
     * and setEmptyStateListener; each may be null until its fragment registers, so every use
     * checks it first.
     */
    private PlaybackListener contactTabFragment;
    private VisibilityListener onMediaFragment;
    private EmptyStateListener musicFragment;

    private Resources resources;
    /**
     * Notification list placed in the END drawer in onCreate; onDrawerOpenedAction asks it to load
     * or flags it to reload later.
     */
    private NotificationFragment menuFragment;
    /**
     * Saved under the key SEARCH in onSaveInstanceState and restored in onCreate; written by
     * setShowSearch and read by isSearchShown.
     */
    private boolean searchShown = false;
    /**
     * True when checkDataAndDisplayWhenStart could not handle the launch intent because app data
     * was not ready; addNewContact then handles it and clears the flag so the intent runs once.
     */
    private boolean pendingIntentHandling = false;
    /**
     * True while search mode holds the pager on the chat page: pager swiping and pane sliding are
     * off, back goes to the search back action, and setupPagerAndAdapter applies this state again
     * on each resume.
     */
    private boolean swipeLocked = false;

    private int dpMargin;
    /**
     * Last computed age shown on the profile; it persists between drawProfile calls, so an account
     * without birthday data shows the earlier value, starting from 0.
     */
    private int birthdayValue = 0;

    /**
     * True from onSaveInstanceState until the next onResume; while set, setPopupContent shows no
     * dialog and onStop keeps the feed config listener.
     */
    private boolean inSaveState = false;
    /**
     * Set when the launch intent picked a page, through the HOME_TAB extra or a home deep link, so
     * that onResume does not replace currentTab with the saved last page.
     */
    private boolean openedWithTabExtra = false;
    /**
     * One-shot request to open the notification drawer after the pager is built; set when the
     * HOME_TAB extra asks for page 2 and cleared in setupPager once used.
     */
    private boolean openDrawerOnStart = false;
    /**
     * Result of the last needShowAlertTabHot check made while building the tab view for page 2;
     * onPageSelected uses it to mark the alert as seen when the user reaches that page.
     */
    private boolean needShowHotAlert = false;

    /**
     * Keeps pager swiping off while the side pane is open or moving, so horizontal drags move the
     * pane instead of switching pages.
     */
    SlidingPaneLayout.PanelSlideListener panelListener = new SlidingPaneLayout.PanelSlideListener() {
        @Override
        public void onPanelOpened(View paramView) {

            setSlideOffset(1.0f);
            homePager.setSwipe(false);
        }

        @Override
        public void onPanelSlide(View paramView, float paramFloat) {
            homePager.setSwipe(false);
            setSlideOffset(paramFloat);

        }

        @Override
        public void onPanelClosed(View paramView) {
            setSlideOffset(0.0f);
            homePager.setSwipe(true);
            // Once the pane is closed, swiping comes back and pane sliding is allowed only on the
            // chat page, the same rule onTabSelected applies.
            if (homePager.getCurrentItem() != 0) {
                slidingLayout.setSlidingEnabled(false);
            } else {
                slidingLayout.setSlidingEnabled(true);
            }

        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        // Runs on each page change in this order: record the page, move the strip indicator, apply
        // fragment visibility, drawer lock and saved last page through onTabSelected, then set
        // buttons and badges through updateTabUi.
        @Override
        public void onPageSelected(int position) {
            AppLogger.info(tag, "onPageSelected: " + position);
            currentTab = position;
            tabStrip.setCurrentPosition(position, HomeActivity.this);
            onTabSelected(position);
            updateTabUi(position);
            // Reaching the feed page while its alert is shown records the alert as seen today and
            // clears the notify flag; refreshTabs then rebuilds the tab views, and because
            // currentTab is already 2, needShowAlertTabHot returns false and the badge goes away.
            if (position == 2 && needShowHotAlert) {
                AppLogger.info(tag, "save time: " + System.currentTimeMillis());
                preferences.edit().putLong("PREF_LAST_SHOW_ALERT_TAB_HOT", System.currentTimeMillis()).commit();
                preferences.edit().putBoolean("PREF_HAD_SHOW_ALERT_TAB_HOT_TODAY", true).commit();
                preferences.edit().putBoolean("PREF_HAD_NOTIFY_TAB_HOT", false).commit();
                refreshTabs();
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Must run before findViews, which reads the resources, appController and accountManager set
     * here; dpMargin holds 10 dp converted to pixels.
     */
    private void initServices() {
        resources = getResources();
        dpMargin = TextFormatUtils.dpToPx(10, getResources());
        preferences = getSharedPreferences("com.jalrolix.reeng.app", MODE_PRIVATE);
        appController = (ApplicationController) getApplicationContext();
        threadManager = appController.getMessageManager();
        accountManager = appController.getAccountManager();
        feedManager = appController.getFeedManager();
    }

    /**
     * The register-VIP menu item appears only for an account that is not VIP, has music rooms
     * enabled and is in network; any other combination hides it. The VIP label uses INVISIBLE
     * rather than GONE, so it keeps its space in the profile layout either way.
     */
    private void updateVipState() {
        if (!accountManager.isVip() && accountManager.isEnableMusicRoom() && accountManager.getCurrentAccount().isInNetwork()) {
            registerVipItem.setVisibility(View.VISIBLE);
        } else {
            registerVipItem.setVisibility(View.GONE);
        }
        vipText.setVisibility(accountManager.isVip() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Looks up the action bar, pager, panes and guides, then sets up the profile and menu views
     * and the button handlers; both guides start hidden and updateTabUi later decides which one to
     * show.
     */
    private void findViews() {
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.home_tabs);
        tabStrip.setUnderlineColorResource(R.color.bg_mocha);
        homePager = (ReengViewPager) findViewById(R.id.home_pager);
        createSoloButton = findViewById(R.id.ab_create_solo_btn);
        listenButton = (ImageButton) findViewById(R.id.ab_listen_btn);
        bellButton = (ImageButton) findViewById(R.id.ab_bell_btn);
        playListButton = (ImageButton) findViewById(R.id.ab_play_list);
        moreButton = findViewById(R.id.ab_more_btn);
        homeIconView = findViewById(R.id.ab_home_icon);
        newUpdateLayout = findViewById(R.id.layout_ab_new_update);

        slidingLayout = (MySlidingLayout) findViewById(R.id.sliding_layout);
        slidingLayout.setPanelSlideListener(panelListener);

        mainLayout = (RelativeLayout) findViewById(R.id.ab_main_layout);
        searchLayout = (RelativeLayout) findViewById(R.id.ab_search_ll);
        searchBackButton = (ImageView) findViewById(R.id.ab_search_back);
        searchView = (ReengSearchView) findViewById(R.id.ab_search_view);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        strangerGuideView = findViewById(R.id.layout_tab_stranger_guide);
        musicGuideView = findViewById(R.id.layout_music_guide);
        closeGuideButton = (ImageView) findViewById(R.id.btn_close_guide);
        strangerGuideView.setVisibility(View.GONE);
        musicGuideView.setVisibility(View.GONE);

        setSlideOffset(0.0f);
        initProfileViews();
        setupListenClick();
        // The badge is anchored on the bell button at position 4 with a vertical margin from
        // resources; updateTabUi and onCountChanged set its text and visibility.
        badgeView = new BadgeView(this, bellButton);
        badgeView.setBadgePosition(4);
        int margin = resources.getDimensionPixelOffset(R.dimen.margin_more_content_10);
        badgeView.setBadgeMargin(0, margin);
        setupBellClick();
        setupPlayListClick();
        playListButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);

        // With music rooms enabled, the settings entry is relabelled with the music room string.
        if(accountManager.isEnableMusicRoom()){
            ((TextView) findViewById(R.id.setting_mocha_app_content)).setText(resources.getString(R.string.music_room));
        }

        // The new-update marker in the action bar appears when either the update flag or the
        // socials flag of the config is set; onConfigNotifyUpdateSuccess evaluates this again when
        // the config changes.
        if (appController.getConfigManager().isShowNewUpdate() || appController.getConfigManager().isShowNewSocials()) {
            newUpdateLayout.setVisibility(View.VISIBLE);
        } else {
            newUpdateLayout.setVisibility(View.GONE);
        }
    }

    private void setupPlayListClick() {
        playListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the player for the feed the feed manager holds as current; showMusicPlayer
                // stores the same feed back as current.
                HomeActivity.this.showMusicPlayer(feedManager.getCurrentFeed());
            }
        });
    }

    private void setupBellClick() {
        bellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the END drawer with the notifications; opening it runs
                // onDrawerOpenedAction through the drawer listener set in setupListeners.
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        });
    }

    /**
     * Finds the profile header and menu item views, sets the starting visibility of the games item
     * and of the update and socials markers, then wires the click handlers.
     */
    private void initProfileViews() {
        profileLayout = findViewById(R.id.profile_number_layout);
        profileAvatar = (CircleImageView) profileLayout.findViewById(R.id.profile_avatar_image);
        profileName = (EllipsisTextView) profileLayout.findViewById(R.id.profile_name);
        profileStatus = (EllipsisTextView) profileLayout.findViewById(R.id.profile_status);
        birthdayText = (TextView) profileLayout.findViewById(R.id.tvw_birthday);
        vipText = (TextView) profileLayout.findViewById(R.id.text_vip);
        sexImage = (ImageView) profileLayout.findViewById(R.id.img_sex);
        contactAvatarText = (TextView) profileLayout.findViewById(R.id.contact_avatar_text);
        defaultAvatarText = (TextView) profileLayout.findViewById(R.id.text_avatar_default);

        contactItem = (LinearLayout) findViewById(R.id.menu_contact_item);
        utilitiesItem = (LinearLayout) findViewById(R.id.menu_list_utilities_item);
        inviteFriendItem = (LinearLayout) findViewById(R.id.menu_invite_friend_item);
        settingItem = (LinearLayout) findViewById(R.id.menu_setting_item);
        feedbackItem = (LinearLayout) findViewById(R.id.menu_feedback_item);
        moreAppsItem = (LinearLayout) findViewById(R.id.menu_moreapps_item);
        gamesItem = (LinearLayout) findViewById(R.id.menu_games_item);
        campaignItem = (LinearLayout) findViewById(R.id.menu_campaign_app);
        registerVipItem = (LinearLayout) findViewById(R.id.menu_register_vip);

        gamesItem.setVisibility(View.GONE);
        newUpdateItem = findViewById(R.id.layout_new_update);
        newSocialsItem = findViewById(R.id.layout_new_socials);

        if (appController.getConfigManager().isShowNewSocials()) {
            newSocialsItem.setVisibility(View.VISIBLE);
        } else newSocialsItem.setVisibility(View.GONE);

        if (appController.getConfigManager().isShowNewUpdate()) {
            newUpdateItem.setVisibility(View.VISIBLE);
        } else newUpdateItem.setVisibility(View.GONE);
        // The setup methods below attach listeners to the views just found, so they must run after
        // these lookups or they would dereference null views.
        setupMenuClicks();
        setupCreateSoloClick();
        setupSearchBackClick();
    }

    /**
     * Fills the side pane's profile header from the current account and logs how long it took. It
     * returns at once until app data is ready; addNewContact and onResume call it again later.
     */
    private void drawProfile() {
        if (!appController.isDataReady())
            return;
        long l1 = System.currentTimeMillis();
        ReengAccount reengAccount = accountManager.getCurrentAccount();
        if (reengAccount != null) {
            String status = reengAccount.getStatus();
            String name = reengAccount.getName();

            // A non-empty status is drawn with its emoticon; an empty one hides the view but keeps
            // its space.
            if (!TextUtils.isEmpty(status)) {
                profileStatus.setVisibility(View.VISIBLE);
                profileStatus.setEmoticon(this, status, reengAccount.getStatusId(), reengAccount);
            } else {
                profileStatus.setVisibility(View.INVISIBLE);
                profileStatus.setText("");
            }

            if (name != null && name.length() > 0) {
                profileName.setText(name);
            } else {
                profileName.setText("");
            }

            // The avatar is loaded only when the account records a last avatar change; otherwise
            // the view keeps what it already shows.
            if (!TextUtils.isEmpty(reengAccount.getLastChangeAvatar())) {
                appController.getAvatarManager().displayAvatar(profileAvatar, contactAvatarText, defaultAvatarText, reengAccount, null);
            }
            // Gender 0 selects the female icon and any other value the male one.
            if (reengAccount.getGender() == 0) {
                sexImage.setImageResource(R.drawable.ic_sex_female);
            } else {
                sexImage.setImageResource(R.drawable.ic_sex_male);
            }
            // The age comes from the birthday string when it is present, otherwise from the stored
            // birthday time; a failure on that path is printed and leaves birthdayValue at its
            // previous value.
            if (!TextUtils.isEmpty(reengAccount.getBirthdayString())) {
                birthdayValue = TimeHelper.getAge(TimeHelper.parseBirthday(reengAccount.getBirthdayString()));
            } else if (reengAccount.getBirthday() != null) {
                try {
                    birthdayValue = TimeHelper.getAge(reengAccount.getBirthdayTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            birthdayText.setText(String.valueOf(birthdayValue));
            // The more-apps item follows the music room switch and is hidden when rooms are
            // disabled.
            if (!accountManager.isEnableMusicRoom()) {
                moreAppsItem.setVisibility(View.GONE);
            } else {
                moreAppsItem.setVisibility(View.VISIBLE);
            }
        }

        // Campaign visibility depends only on config, so it is applied even when no account is
        // loaded.
        if (appController.getConfigManager().isShowCampaign()) {
            campaignItem.setVisibility(View.VISIBLE);
        } else {
            campaignItem.setVisibility(View.GONE);
        }
        long l2 = System.currentTimeMillis();
        AppLogger.info(tag, "drawProfile take " + (l2 - l1));
    }

    private void setupMenuClicks() {
        setupContactClick();
        setupUtilitiesClick();
        setupInviteClick();
        setupCampaignClick();
        setupSettingClick();
        setupRegisterVipClick();
        setupFeedbackClick();
        setupGamesClick();
        setupMoreAppsClick();
        setupProfileClicks();
    }

    /**
     * Tapping listen clears the music guide preference, so the guide does not come back, and asks
     * the music fragment to hide its empty state.
     */
    private void setupListenClick() {
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preferences != null) {
                    preferences.edit().putBoolean("PREF_SHOW_MUSIC_GUIDE", false).apply();
                }
                showMusicGuide(false);
                if (musicFragment != null) {
                    musicFragment.onHideEmpty();
                }
            }
        });
    }

    /**
     * Create-solo is forwarded to the chat list fragment when it has registered.
     */
    private void setupCreateSoloClick() {
        createSoloButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactTabFragment != null) {
                    contactTabFragment.onCreateSoloClick();
                }
            }
        });
    }

    /**
     * Search back is forwarded to the chat list fragment, which handles leaving search mode.
     */
    private void setupSearchBackClick() {
        searchBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contactTabFragment != null) {
                    contactTabFragment.onSearchBackClick();
                }
            }
        });
    }

    /**
     * Status, avatar and the whole header each open the own profile and then close the pane;
     * openMyProfile checks that the pane is open, so it runs before closeMenu closes it.
     */
    private void setupProfileClicks() {
        profileStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyProfile();
                closeMenu();
            }
        });

        profileAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyProfile();
                closeMenu();
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyProfile();
                closeMenu();
            }
        });
    }

    private void setupContactClick() {

        contactItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToContactList();
                closeMenu();
            }
        });
    }

    /**
     * The utilities item runs openContacts, which goes to a settings page when music rooms are
     * enabled and to the contact list otherwise.
     */
    private void setupUtilitiesClick() {
        utilitiesItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContacts();
                closeMenu();
            }
        });
    }

    /**
     * Keeps only the digits 0-9, plus '+' when plusSign is set, deleting any other character. It
     * walks from the end so a deletion never shifts the indexes still to visit. Example with
     * plusSign true: "+84 (12) 345-67" becomes "+841234567"; with plusSign false the same input
     * becomes "841234567".
     */
    private String extractDigits(String in, boolean plusSign) {
        StringBuilder sb = new StringBuilder(in);
        String numbers = "0123456789";
        if (plusSign)
            numbers += "+";
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (!numbers.contains(sb.substring(i, i + 1))) {
                sb.deleteCharAt(i);
            }
        }
        return sb.toString();
    }

    /**
     * Handles the star deep link from the query parameters name, avatar and user plus ref. With
     * all four set, user must equal the own account number, or an invalid-user toast ends it. If
     * ref, name or avatar is missing, the contacts page opens instead. Otherwise, including all
     * three set with no user, the room chat opens through openStrangerChat.
     */
    private void handleStarDeeplink(Uri uri, String ref) {
        String starName = uri.getQueryParameter("name");

        String starAvatar = uri.getQueryParameter("avatar");

        String user = uri.getQueryParameter("user");

        AppLogger.warn(tag, "ref: " + ref + "starName: " + starName + " starAvatar: " + starAvatar + " user: " + user);
        if (!TextUtils.isEmpty(ref) && !TextUtils.isEmpty(starName) && !TextUtils.isEmpty(starAvatar) && !TextUtils.isEmpty(user)) {
            AppLogger.warn(tag, "getJidNumber :" + appController.getAccountManager().getJidNumber());
            if (!user.equals(appController.getAccountManager().getJidNumber())) {
                String message = getResources().getString(R.string.e405_user_invalid);
                showToast(message, 1);
                return;
            }
        } else if (TextUtils.isEmpty(ref) || TextUtils.isEmpty(starName) || TextUtils.isEmpty(starAvatar)) {
            openContacts();
            return;
        }
        openStrangerChat(ref, starName, starAvatar);
    }

    /**
     * Hands the messages to ChooseContactActivity as a MessageArray with action type 29 and thread
     * type 0, with isSharedLink as the data_show_share_onmedia extra. The chooser starts in a
     * fresh task and this activity finishes, so the home screen is not left under it.
     */
    private void openShareContacts(ArrayList<ChatMessage> listMsg, boolean isSharedLink) {
        Intent forwardIntent = new Intent(getApplicationContext(), ChooseContactActivity.class);
        forwardIntent.putExtra("action_type", 29);
        forwardIntent.putExtra("thread_type", 0);
        forwardIntent.putExtra("array_message", new MessageArray(listMsg));
        forwardIntent.putExtra("data_show_share_onmedia", isSharedLink);
        forwardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityAnimated(forwardIntent, false);
        finish();
    }

    /**
     * Decodes quoted-printable bytes: '=' followed by two hex digits becomes one byte, and any
     * other byte is copied. Example: "=41=42" gives (4 << 4) + 1 = 65 and 66, that is "AB". A '='
     * too near the end reads past the array; the exception is caught and null is returned, as it
     * is for a null input.
     */
    private byte[] decodeQuotedPrintable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            if (b == '=') {
                try {
                    int u = Character.digit((char) bytes[++i], 16);
                    int l = Character.digit((char) bytes[++i], 16);
                    buffer.write((char) ((u << 4) + l));
                } catch (Exception e) {
                    return null;
                }
            } else {
                buffer.write(b);
            }
        }
        return buffer.toByteArray();
    }

    private void setupCampaignClick() {

        campaignItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingFragment(10);
                closeMenu();
            }
        });
    }

    private void setupInviteClick() {

        inviteFriendItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToInviteFriend(null);
                closeMenu();
            }
        });
    }

    private void setupSettingClick() {

        settingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingFragment(-1);
                closeMenu();
            }
        });
    }

    private void setupFeedbackClick() {
        feedbackItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu closes before the mail chooser starts.
                closeMenu();
                sendFeedbackEmail();
            }
        });
    }

    private void setupGamesClick() {

        gamesItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGames();
                closeMenu();
            }
        });
    }

    private void setupMoreAppsClick() {
        moreAppsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettingFragment(7);
                closeMenu();
            }
        });
    }

    /**
     * The VIP item only opens a confirmation dialog; the registration request goes out when the
     * dialog calls back.
     */
    private void setupRegisterVipClick() {
        registerVipItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegisterVipDialog();
            }
        });
    }

    private void showRegisterVipDialog() {
        String textPositive = resources.getString(R.string.register);
        String textNegative = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.register_vip);
        String content = resources.getString(R.string.text_confirm_register_vip);
        // Passes this activity as the dialog's click callback with menu id 219; onItemClick2
        // matches that id and sends the home menu request.
        DialogHelper.getInstance(this).showConfirmDialog(getSupportFragmentManager(), title, content, textPositive, textNegative, this, null, 219);
    }

    /**
     * Wires the action bar, drawer and guide listeners; onCreate calls it after findViews, which
     * sets the views used here.
     */
    private void setupListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more button acts per page: the chat fragment's more menu on page 0 and a
                // refresh of the music page on page 1; on page 2 updateTabUi hides the button.
                if (tabStrip.getCurrentPosition() == 0) {
                    if (contactTabFragment != null) {
                        contactTabFragment.onMoreClick();
                    }
                } else if (tabStrip.getCurrentPosition() == 1) {
                    if (musicFragment != null) {
                        musicFragment.onRefresh();
                    }
                }
            }
        });
        homeIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sliding is enabled first because page changes turn it off on pages 1 and 2;
                // without this the home icon could not open the pane there.
                slidingLayout.setSlidingEnabled(true);
                if (slidingLayout.isOpen()) {
                    slidingLayout.closePane();
                } else {
                    slidingLayout.openPane();
                }
            }
        });

        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                AppLogger.info(tag, "onDrawerOpened ");
                onDrawerOpenedAction();
            }
        });
        // Closing the stranger guide, by its button or by tapping the guide itself, stores that it
        // was seen and moves on to the music guide, which appears only if its own preference is
        // still set.
        closeGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preferences != null) {
                    preferences.edit().putBoolean("PREF_SHOW_TAB_STRANGER_GUIDE", false).apply();
                }
                showStrangerGuide(false);
                showMusicGuide(true);
            }
        });

        strangerGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (preferences != null) {
                    preferences.edit().putBoolean("PREF_SHOW_TAB_STRANGER_GUIDE", false).apply();
                }
                showStrangerGuide(false);
                showMusicGuide(true);
            }
        });
    }

    /**
     * Reloads the notification list unless nothing is new, meaning a zero total, a non-empty
     * cached list and no reload request. When app data is not ready the fragment is only flagged
     * to reload. Opening the drawer also resets the action count and last notify id whenever the
     * total is non-zero, then sends a tracking event.
     */
    private void onDrawerOpenedAction() {
        if (menuFragment != null) {
            if (feedManager.getTotalNotify() == 0 && !feedManager.getNotifications().isEmpty() && !feedManager.isNeedReloadNotify()) {

            } else {
                feedManager.setHasUpdate(false);
                if (appController.isDataReady()) {
                    menuFragment.loadNotifications("");
                } else {
                    menuFragment.setNeedsReload(true);
                }
            }
        }

        if (feedManager.getTotalNotify() != 0) {
            feedManager.setActionCount(0);
            feedManager.setLastNotifyId("");
        }
        trackingEvent(R.string.ga_category_onmedia, R.string.ga_onmedia_action_notify, R.string.ga_onmedia_label_open_notify);
    }

    /**
     * Enables sliding and closes the pane if it is open; onPanelClosed then sets the sliding state
     * that fits the current page.
     */
    private void closeMenu() {
        slidingLayout.setSlidingEnabled(true);
        if (slidingLayout.isOpen()) {
            slidingLayout.closePane();
        }
    }

    /**
     * Called from onCreate. An invalid account, or one without a name, goes to login. Otherwise
     * the launch intent is handled now when app data is ready, or deferred to addNewContact
     * through pendingIntentHandling. Declined contact-write and storage permissions are requested
     * with codes 9 and 8, which onRequestPermissionsResult turns into a contact reload and folder
     * creation.
     */
    private void checkDataAndDisplayWhenStart() {
        ReengAccount mAccount = accountManager.getCurrentAccount();
        if (!accountManager.isValidAccount()) {
            AppLogger.info(tag, " not valid acc --> gotoLogin");
            goToLoginActivity();
        } else if (TextUtils.isEmpty(mAccount.getName())) {
            AppLogger.info(tag, " not valid name --> gotoLogin");
            goToLoginActivity();
        } else {
            AppLogger.info(tag, " valid getDataFromIntent");
            if (getIntent() == null || !appController.isDataReady()) {
                pendingIntentHandling = true;
            } else {
                pendingIntentHandling = false;
                handleLaunchIntent(getIntent());
            }
            if (PermissionHelper.declinedPermission(this, Manifest.permission.WRITE_CONTACTS))
                PermissionHelper.requestPermission(this, Manifest.permission.WRITE_CONTACTS, 9);
            if (PermissionHelper.declinedPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 8);
        }
    }

    /**
     * Called on each resume: repeats the account checks, builds the pager on the first call
     * (setupPager(false) does nothing once an adapter exists), then applies the search lock again
     * or unlocks the pager.
     */
    private void setupPagerAndAdapter() {
        if (!accountManager.isValidAccount()) {
            AppLogger.info(tag, " not valid acc --> gotoLogin");
            goToLoginActivity();
        } else if (TextUtils.isEmpty(accountManager.getCurrentAccount().getName())) {
            AppLogger.info(tag, " not valid name --> gotoLogin");
            goToLoginActivity();
        } else {
            AppLogger.info(tag, " valid setPagerAndAdapter");
            setupPager(false);
            trackScreenName(tag);
            if (swipeLocked) {
                showSearchMode();
            } else {
                unlockHomePager();
            }
        }
    }

    /**
     * With music rooms enabled this opens SettingActivity at fragment 9, otherwise the contact
     * list with data_frag 1; both paths send the same contact tracking event.
     */
    private void openContacts() {
        Intent intent;
        if (accountManager.isEnableMusicRoom()) {
            intent = new Intent(getApplicationContext(), SettingActivity.class);
            intent.putExtra("fragment", 9);
        } else {
            intent = new Intent(getApplicationContext(), ContactListActivity.class);
            intent.putExtra("data_frag", 1);
        }
        startActivityAnimated(intent, true);
        trackingEvent(R.string.ga_category_home, R.string.ga_action_click_contact, R.string.ga_action_click_contact);
    }

    /**
     * Builds a support mail whose body formats msg_content_email with the own number (empty when
     * unknown), the OS release, the version string, the revision resource and a
     * MANUFACTURER-BRAND-MODEL device string. updateScreenState(true) runs before leaving, and
     * onActivityResult calls updateScreenState(false) on return.
     */
    private void sendFeedbackEmail() {
        String phoneNumberPrefix = accountManager.getJidNumber();
        if (TextUtils.isEmpty(phoneNumberPrefix)) {
            phoneNumberPrefix = "";
        }
        String device = Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.MODEL;
        String messageBody = String.format(getResources().getString(R.string.msg_content_email),
                phoneNumberPrefix, android.os.Build.VERSION.RELEASE, "2.7.2", getResources().getString(R.string.revision), device);
        Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{getString(R.string.add_email_support)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.msg_title_email));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
        updateScreenState(true);
        startActivityForResult(Intent.createChooser(emailIntent, messageBody), 1009);
    }

    private void openGames() {
        Intent intent = new Intent(getApplicationContext(), ListGamesActivity.class);
        startActivityAnimated(intent, true);
    }

    private enum PendingShareType {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    private PendingShareType pendingShareType = PendingShareType.NONE;




    private void updateDensity() {
        if (getResources().getDisplayMetrics().density > 0) {
            int blue = MiscConstants.RgbColor.blue;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
    }

    /**
     * Locks only the END drawer holding the notifications; onTabSelected unlocks it on the feed
     * page alone.
     */
    private void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
    }

    private void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
    }

    /**
     * Acts only on page 2: the playlist button shows when the connection manager exists, is ready
     * and is playing, and hides otherwise. Player callbacks, updateTabUi and onResume call it.
     */
    private void updateMusicButton() {
        if (homePager.getCurrentItem() != 2)
            return;

        boolean playing;
        if (appController.getConnectionManager() != null && appController.getConnectionManager().isReady()
                && appController.getConnectionManager().isPlaying()) {
            AppLogger.info(tag, "mMediaService.isPlaying");
            playing = true;
        } else {
            AppLogger.info(tag, "mMediaService not playing");
            playing = false;
        }
        updatePlayListButton(playing);
    }

    /**
     * Applies currentTab on the UI thread after a home deep link changed it; the pager moves only
     * when it and its adapter exist, while the action bar is updated either way.
     */
    private void scrollToPendingTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pagerAdapter != null && homePager != null) {
                    homePager.setCurrentItem(currentTab);
                }
                updateTabUi(currentTab);
            }
        });

    }

    /**
     * Decides whether the feed tab shows its "N" alert. On the feed page itself it records the
     * alert as seen now and returns false. Elsewhere it returns true when the last showing was not
     * today, when no showing is recorded for today, or when a new notify is flagged; last shown
     * yesterday gives true, shown today with no notify gives false.
     */
    private boolean needShowAlertTabHot() {
        if (currentTab == 2) {
            preferences.edit().putLong("PREF_LAST_SHOW_ALERT_TAB_HOT", System.currentTimeMillis()).commit();
            preferences.edit().putBoolean("PREF_HAD_SHOW_ALERT_TAB_HOT_TODAY", true).commit();
            preferences.edit().putBoolean("PREF_HAD_NOTIFY_TAB_HOT", false).commit();
            return false;
        }
        long lastShowAlertTabHot = preferences.getLong("PREF_LAST_SHOW_ALERT_TAB_HOT", 0);
        boolean hadShowAlertTabHotToday = preferences.getBoolean("PREF_HAD_SHOW_ALERT_TAB_HOT_TODAY", false);
        boolean hadNotifyTabHot = preferences.getBoolean("PREF_HAD_NOTIFY_TAB_HOT", false);
        AppLogger.info(tag, "needShowAlertTabHot lastTime:  " + lastShowAlertTabHot + " hadShowToday: " + hadShowAlertTabHotToday + " hadNotify: " + hadNotifyTabHot);
        if (!TimeHelper.isToday(lastShowAlertTabHot) || !hadShowAlertTabHotToday || hadNotifyTabHot) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refreshes the adapter and the tab strip on the UI thread, the step taken after each change
     * to unread counts or the hot alert so that the tab views from getTabView reflect it; does
     * nothing before the adapter exists.
     */
    private void refreshTabs() {
        if (pagerAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pagerAdapter.notifyDataSetChanged();
                    tabStrip.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Supplies the home pages and their tab views. The tab list is fixed when the adapter is
     * built: chats and stranger always, the feed tab only when config enables it, which is why
     * onConfigOnMediaChanged rebuilds the adapter.
     */
    private class HomePagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.TabViewProvider {
        private ArrayList<Integer> tabTitles;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
            tabTitles = new ArrayList<>();
            tabTitles.add(R.string.tab_friend);
            tabTitles.add(R.string.tab_stranger);
            if (appController.getConfigManager().isEnableOnMedia()) {
                tabTitles.add(R.string.tab_onmedia);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the string resource for the position, upper-cased.
            return getString(tabTitles.get(position)).toUpperCase();
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        /**
         * Positions 0 and 1 give the chat list and stranger music fragments and any other position
         * the feed fragment; FragmentStatePagerAdapter calls this only when it holds no live
         * fragment for the position.
         */
        @Override
        public Fragment getItem(int position) {
            AppLogger.warn(tag, "getItem: " + position);
            switch (position) {
                case 0: return ThreadListFragment.newInstance();
                case 1: return StrangerMusicFragment.newInstance();
                default: return OnMediaFeedsFragment.newInstance();
            }
        }

        /**
         * Inflates a tab view with an alert bubble. Page 1 never shows it. Page 2 shows "N" when
         * needShowAlertTabHot says so, keeping that answer in needShowHotAlert. Page 0 shows the
         * unread thread count formatted by ClipboardHelper.formatCount when above zero. Every
         * remaining case hides the bubble.
         */
        @Override
        public View getTabView(ViewGroup parentView, int position) {
            View convertView = LayoutInflater.from(appController).inflate(R.layout.item_home_pager,
                    parentView, false);
            View alert_hot = convertView.findViewById(R.id.layout_notify_hot);
            if (position == 1) {
                    alert_hot.setVisibility(View.GONE);
                    return convertView;
            } else {
                TextView alert_hot_text = (TextView) convertView.findViewById(R.id.text_number_hot);
                if (position == 2) {
                    needShowHotAlert = needShowAlertTabHot();
                    String count = "N";
                    if (needShowHotAlert) {
                        alert_hot.setVisibility(View.VISIBLE);
                        alert_hot_text.setText(count);
                        return convertView;
                    }

                } else if (position == 0) {
                    if (unreadMessageCount > 0) {
                        alert_hot.setVisibility(View.VISIBLE);
                        String count = ClipboardHelper.formatCount(unreadMessageCount);
                        alert_hot_text.setText(count);
                        return convertView;
                    }
                }
                alert_hot.setVisibility(View.GONE);
                return convertView;
            }
        }
    }

    /**
     * Opens ChatActivity for a thread id and a type passed as THREAD_IS_GROUP; onActivityResult
     * uses type 1 for new groups and 4 for broadcasts.
     */
    private void openChat(int threadId, int threadType) {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", threadId);
        bundle.putInt("THREAD_IS_GROUP", threadType);
        intent.putExtras(bundle);
        startActivityAnimated(intent, true);
    }

    /**
     * Needs ref, name and avatar; with any of them missing an error toast is shown, otherwise the
     * official thread is found or created and opened.
     */
    private void openOfficialChat(Uri uri, String ref) {
        String roomName = uri.getQueryParameter("name");
        String roomAvatar = uri.getQueryParameter("avatar");
        if (TextUtils.isEmpty(ref) || TextUtils.isEmpty(roomName) || TextUtils.isEmpty(roomAvatar)) {
            showToastById(R.string.e601_error_but_undefined);
        } else {
            onOpenThread(threadManager.findOrCreateOfficialThread(ref, roomName, roomAvatar));
        }
    }

    /**
     * Opens a chat requested by another app. Both numbers are parsed with the account's region
     * code and normalised from their E.164 form. A parse failure, an empty friend number, a sender
     * other than the own number, or a friend equal to the own number ends in a toast. The appId
     * argument is only logged.
     */
    private void checkAndGotoChatFromOtherApp(String appId, String senderJid, String receiverJid) {
        AppLogger.warn(tag, "checkAndGotoChatFromOtherApp - senderJid: " + senderJid + " friendJid: " + receiverJid + " appId: " + appId);
        ReengAccount mAccount = appController.getAccountManager().getCurrentAccount();
        if (mAccount == null || !accountManager.isValidAccount()) {
            goToLoginActivity();
            return;
        }
        Resources res = getResources();
        Phonenumber.PhoneNumber friend = PhoneNumberHelper.getInstance().parsePhoneNumber(appController.getCloudMessaging(),
                receiverJid, mAccount.getRegionCode());
        Phonenumber.PhoneNumber sender = PhoneNumberHelper.getInstance().parsePhoneNumber(appController.getCloudMessaging(),
                senderJid, mAccount.getRegionCode());
        boolean isNumberValid = true;
        String message;
        if (friend == null || sender == null) {
            isNumberValid = false;
            message = res.getString(R.string.e405_user_invalid);
        } else {
            String myNumber = mAccount.getJidNumber();
            String friendNumber = PhoneNumberHelper.getInstance().normalizeNumber(appController.getCloudMessaging().format(friend, PhoneNumberUtil.PhoneNumberFormat.E164));
            String senderNumber = PhoneNumberHelper.getInstance().normalizeNumber(appController.getCloudMessaging().format(sender, PhoneNumberUtil.PhoneNumberFormat.E164));
            if (TextUtils.isEmpty(friendNumber)) {
                isNumberValid = false;
                message = res.getString(R.string.e405_user_invalid);
            } else if (!myNumber.equals(senderNumber)) {
                isNumberValid = false;
                message = res.getString(R.string.e405_user_invalid);
            } else {
                if (myNumber.equals(friendNumber)) {
                    message = resources.getString(R.string.msg_not_send_me);
                    isNumberValid = false;
                } else {
                    MessageManager threadMessageManager = appController.getMessageManager();
                    ChatThread model = threadMessageManager.findExistingSoloThread(friendNumber);
                    ContactModel contactModel = appController.getContactManager().findPhoneNumberByNumber(friendNumber);
                    // With no existing solo thread, one is created for a known stranger (other-app
                    // or regular type), for a contact whose isReeng is true, or for an in-network
                    // contact when the own account is in network; other cases leave model null.
                    if (model == null) {
                        if (contactModel == null) {
                            StrangerInfo phoneNumber = appController.getStrangerManager().getStranger(friendNumber);
                            if (phoneNumber != null) {
                                if (phoneNumber.getStrangerType() == StrangerInfo.StrangerType.other_app_stranger)
                                    model = threadMessageManager.createOtherAppStrangerThread(friendNumber, phoneNumber);
                                else model = threadMessageManager.createStrangerThread(friendNumber, phoneNumber);
                            }
                        } else {
                            if (contactModel != null && contactModel.isReeng()) {
                                model = threadMessageManager.createSoloThread(friendNumber);
                            } else if (mAccount.isInNetwork()) {
                                if (contactModel.isInNetwork()) {
                                    model = threadMessageManager.createSoloThread(friendNumber);
                                }
                            }
                        }
                    }
                    // Without a thread, a known contact gets an invite recommendation and an
                    // unknown number an invalid-user toast.
                    if (model != null) {
                        openChat(model.getId(), model.getThreadType());
                        return;
                    } else {
                        if (contactModel != null) {
                            InviteHelper.getInstance().recommendFriend(appController, this, getSupportFragmentManager(),
                                    contactModel.getName(), contactModel.getJidNumber(), false);
                            return;
                        }
                        isNumberValid = false;
                        message = getResources().getString(R.string.e405_user_invalid);
                    }
                }
            }
        }

        // Each failing branch above leaves isNumberValid false with its message set; the paths
        // that succeed have already returned.
        if (!isNumberValid) {
            showToast(message, 1);
        }
    }

    /**
     * Dispatches the external OPEN_CHAT intent on its action extra, chat or together_music; any
     * other action is ignored.
     */
    private void handleExternalAction(Intent intent) {
        String senderJid = intent.getStringExtra("sender_number");
        String receiverJid = intent.getStringExtra("friend_number");
        String appId = intent.getStringExtra("app_id");
        String action = intent.getStringExtra("action");
        String songModelString = intent.getStringExtra("song_model");

        if ("chat".equals(action)) {
            checkAndGotoChatFromOtherApp(appId, senderJid, receiverJid);
        } else if ("together_music".equals(action)) {
            handleTogetherMusic(appId, senderJid, songModelString);
        }
    }


    private void openContactDetail(ContactModel contact) {
        Intent intent = new Intent(getApplicationContext(), ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("CONTACT_DETAIL_TYPE", 1);
        bundle.putString("number_id", contact.getId());
        intent.putExtras(bundle);
        startActivityAnimated(intent, true);
    }

    /**
     * Accepts a together-music request only from the own number, compared in normalised E.164 form
     * after parsing with the account's region. The song_model extra is parsed with Gson into a
     * MediaModel: a null or invalid model shows a note toast, a parse exception shows a fixed
     * message, and a valid model opens ChooseContactActivity with action type 28 carrying the
     * song.
     */
    private void handleTogetherMusic(String appId, String senderJid, String songModelString) {
        ReengAccount mAccount = appController.getAccountManager().getCurrentAccount();
        if (mAccount == null || !accountManager.isValidAccount()) {
            goToLoginActivity();
            return;
        }
        Resources res = getResources();
        Phonenumber.PhoneNumber senderNumberJid = PhoneNumberHelper.getInstance().parsePhoneNumber(appController.getCloudMessaging(),
                senderJid, mAccount.getRegionCode());
        boolean isNumberValid = true;
        String message;
        if (senderNumberJid == null) {
            isNumberValid = false;
            message = res.getString(R.string.e405_user_invalid);
        } else {
            String myNumber = mAccount.getJidNumber();
            String senderNumber = PhoneNumberHelper.getInstance().normalizeNumber(appController.getCloudMessaging().format(senderNumberJid, PhoneNumberUtil.PhoneNumberFormat.E164));

            if (!myNumber.equals(senderNumber)) {
                isNumberValid = false;
                message = getResources().getString(R.string.e405_user_invalid);
            } else {
                MediaModel songModel = null;
                Gson gson = new Gson();
                Exception exception;
                try {
                    songModel = gson.fromJson(songModelString, MediaModel.class);

                    if (songModel == null || !songModel.isValid()) {
                        isNumberValid = false;
                        message = getResources().getString(R.string.msg_note_keeng_together_music);
                    } else {
                        AppLogger.warn(tag, "songModel: " + songModel.toString());
                        Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
                        intent.putExtra("action_type", 28);
                        intent.putExtra("data_together_music", songModel);
                        startActivityAnimated(intent, false);
                        return;
                    }
                } catch (Exception e) {
                    isNumberValid = false;
                    exception = e;
                    AppLogger.error(tag, "Exception", exception);
                    message = "Exception gson.fromJson";
                }
            }
        }

        if (!isNumberValid) {
            showToast(message, 1);
        }
    }

    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText == null && intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null) {
            sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        }
        AppLogger.warn(tag, sharedText);
        String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (!TextUtils.isEmpty(sharedText)) {
            ArrayList<ChatMessage> listMessage = new ArrayList<>();
            ChatMessage chatMessage = new ChatMessage();
            boolean isSharedLink = false;
            if ((sharedText.startsWith("http://") || sharedText.startsWith("https://"))
                    && sharedSubject != null && sharedSubject.length() != 0) {
                chatMessage.setFilePath(sharedText);
                isSharedLink = true;
                sharedText = sharedSubject + "\n" + sharedText;
            }
            chatMessage.setMessageType(MessageQueries.MessageType.text);
            chatMessage.setContent(sharedText);
            listMessage.add(chatMessage);
            AppLogger.info(tag, " share text: " + sharedText);
            openShareContacts(listMessage, isSharedLink);
        }
    }

    /**
     * Opens a room thread by id: a joined room opens at once. Otherwise a loading dialog is shown
     * and the room is followed through StarRoomHelper with the official account's thread type, 0
     * when unknown. Success creates the room thread from the same three arguments and opens it; an
     * error shows a toast. Both paths hide the dialog.
     */
    private void openStrangerChat(final String appId, final String senderJid, final String roomName) {
        ChatThread model = appController.getMessageManager().findRoomThreadByNumber(appId);

        if (model != null && model.isJoined()) {
            onOpenThread(model);
        } else {
            MediaManager.MediaLoadCallback callback = new MediaManager.MediaLoadCallback() {
                @Override
                public void onError(int errorCode, String message) {
                    hideLoadingDialog();
                    showToastById(R.string.e601_error_but_undefined);
                }

                @Override
                public void onSuccess(ArrayList<MediaModel> list, int numofrows, String cat_name) {
                    hideLoadingDialog();
                    ChatThread chatThread = appController.getMessageManager().createRoomThread(appId, senderJid, roomName, 0, 0);
                    onOpenThread(chatThread);
                }
            };
            showProgressDialogByRes("", R.string.loading);
            OfficialAccount officialAccount = appController.getMediaManager().getItem(appId);
            int threadType = 0;
            if (officialAccount != null)
                threadType = officialAccount.getThreadType();
            StarRoomHelper.getInstance(appController).followRoom(appId, threadType, callback);
        }
    }

    /**
     * Paths collected by the share handlers for sendSharedImages; replaced by a new list on each
     * share.
     */
    private ArrayList<String> sharedFilePaths;

    /**
     * Single shared image: a file URI gives its path directly, other URIs are resolved to a path
     * through MediaFileUtils. A path that cannot be resolved or lies in the app data folder is
     * dropped, and sendSharedImages then does nothing if the list is empty.
     */
    private void handleSendImage(Intent intent) {
        Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            sharedFilePaths = new ArrayList<>();
            if (imageUri.getScheme().equals("file")) {
                if (!isInAppDataFolder(imageUri.getPath())) {
                    sharedFilePaths.add(imageUri.getPath());
                }
            } else {
                String filePath = MediaFileUtils.getDataPathFromUri(this, imageUri);
                if (filePath != null && !isInAppDataFolder(filePath)) {
                    sharedFilePaths.add(filePath);
                    AppLogger.warn(tag, " Image share: " + filePath);
                }
            }
            sendSharedImages();
        }
    }

    /**
     * Applies the same filtering as handleSendImage to each URI of a multiple share; the remaining
     * paths go out together as one share.
     */
    private void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            sharedFilePaths = new ArrayList<>();
            for (Uri imageUri : imageUris) {
                if (imageUri.getScheme().equals("file")) {
                    if (!isInAppDataFolder(imageUri.getPath())) {
                        sharedFilePaths.add(imageUri.getPath());
                    }
                } else {
                    String filePath = MediaFileUtils.getDataPathFromUri(this, imageUri);
                    if (filePath != null && !isInAppDataFolder(filePath)) {
                        sharedFilePaths.add(filePath);
                        AppLogger.warn(tag, " List image: " + filePath);
                    }
                }
            }
            sendSharedImages();
        }
    }

    /** A shared path that resolves into this app's own data folder is not sent: only files outside it are. */
    private boolean isInAppDataFolder(String path) {
        // Both paths are made canonical so '..' segments and symbolic links cannot hide where a
        // file is. The separator is appended so a sibling folder sharing the prefix is not
        // counted: with data folder /data/x, /data/x/f is inside but /data/xy/f is not. An
        // IOException counts as inside, so that file is dropped.
        try {
            String dataFolder = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return new File(path).getCanonicalPath().startsWith(dataFolder + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Turns each collected path into an image message and opens the contact chooser; with no paths
     * nothing happens and the activity stays.
     */
    private void sendSharedImages() {
        ArrayList<ChatMessage> listMessages = new ArrayList<>();
        if (sharedFilePaths != null && sharedFilePaths.size() > 0) {
            for (String path : sharedFilePaths) {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setFilePath(path);
                chatMessage.setMessageType(MessageQueries.MessageType.image);
                listMessages.add(chatMessage);
            }
            openShareContacts(listMessages, false);
        }
    }

    /**
     * Builds the adapter on the first call, or again when isInit is true after a feed config
     * change. The adapter is set on the pager before the strip is attached, then the page, strip
     * position and action bar are aligned with currentTab. isInit also calls setEnableOnMedia on
     * the strip and refreshes the tabs. A pending openDrawerOnStart opens the notification drawer
     * once and is cleared.
     */
    private void setupPager(boolean isInit) {
        if (pagerAdapter == null || isInit) {
            pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
            homePager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(homePager, this);
            homePager.setOffscreenPageLimit(1);
            tabStrip.setIndicatorHeight(0);
            tabStrip.setTextSize(getResources().getDimensionPixelSize(R.dimen.mocha_text_size_level_3));
            tabStrip.setTextColorOfTab();
            tabStrip.setOnPageChangeListener(pageChangeListener);
            AppLogger.info(tag, "current possition: " + currentTab);
            homePager.setCurrentItem(currentTab);
            slidingLayout.setSlidingEnabled(true);
            tabStrip.setCurrentPosition(currentTab, this);
            updateTabUi(currentTab);
            if (isInit) {
                tabStrip.setEnableOnMedia();
                refreshTabs();
            }
            if (openDrawerOnStart) {
                openDrawerOnStart = false;
                AppLogger.info(tag,"open drawer");
                if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        }
    }

    /**
     * Applies the per-page state: tells each registered fragment whether its page is visible,
     * unlocks the END drawer on page 2 and locks it elsewhere, enables pane sliding on page 0 and
     * disables it on pages 1 and 2, and saves the page as PREF_HOME_LAST_TAB for onResume. Page 1
     * also sends a tracking event. onPostResume calls it again for the current page.
     */
    private void onTabSelected(int tabPosition) {
        switch (tabPosition) {
            case 2:
                if (musicFragment != null) {
                    musicFragment.onPageStateVisible(false);
                }
                if (onMediaFragment != null) {
                    onMediaFragment.onTabVisible(true);
                }
                if (contactTabFragment != null) {
                    contactTabFragment.onTabVisible(false);
                }
                unlockDrawer();
                slidingLayout.setSlidingEnabled(false);
                preferences.edit().putInt("PREF_HOME_LAST_TAB", 2).apply();
                break;

            case 1:
                if (musicFragment != null) {
                    musicFragment.onPageStateVisible(true);
                }
                if (onMediaFragment != null) {
                    onMediaFragment.onTabVisible(false);
                }
                if (contactTabFragment != null) {
                    contactTabFragment.onTabVisible(false);
                }
                lockDrawer();
                slidingLayout.setSlidingEnabled(false);
                trackingEvent(R.string.ga_category_onmedia, R.string.ga_onmedia_action_tab_hot, R.string.ga_onmedia_label_tab_hot);
                preferences.edit().putInt("PREF_HOME_LAST_TAB", 1).apply();
                break;

            default:
                if (musicFragment != null) {
                    musicFragment.onPageStateVisible(false);
                }
                if (onMediaFragment != null) {
                    onMediaFragment.onTabVisible(false);
                }
                if (contactTabFragment != null) {
                    contactTabFragment.onTabVisible(true);
                }
                lockDrawer();
                slidingLayout.setSlidingEnabled(true);
                preferences.edit().putInt("PREF_HOME_LAST_TAB", 0).apply();
                break;
        }
    }

    /**
     * The music guide shows only when asked and when its preference, default true, has not been
     * cleared by the listen button.
     */
    private void showMusicGuide(boolean isShow) {
        boolean needShowMusicGuide = false;
        if (preferences != null) {
            needShowMusicGuide = preferences.getBoolean("PREF_SHOW_MUSIC_GUIDE", true);
        }
        if (!isShow || !needShowMusicGuide) {
            musicGuideView.setVisibility(View.GONE);
        } else {
            musicGuideView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the action bar for the page. Page 0 shows the create and more buttons and sets the
     * drawer edge to half the screen width, 540 px on a 1080 px screen. Page 1 shows listen, more
     * and the stranger guide. Page 2 shows the bell with the notification badge and updates the
     * playlist button. On pages 1 and 2 sliding stays on only if the pane is open, so it can still
     * close.
     */
    private void updateTabUi(int tabPosition) {
        if (tabPosition == 0) {
            slidingLayout.setSlidingEnabled(true);
            listenButton.setVisibility(View.GONE);
            bellButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.VISIBLE);
            playListButton.setVisibility(View.GONE);
            createSoloButton.setVisibility(View.VISIBLE);
            badgeView.hide();
            setDrawerEdgeSize(appController.getWidthPixels() / 2);
            showStrangerGuide(false);
        } else if (tabPosition == 1) {
            if (!slidingLayout.isOpen()) {
                slidingLayout.setSlidingEnabled(false);
            } else {
                slidingLayout.setSlidingEnabled(true);
            }
            listenButton.setVisibility(View.VISIBLE);
            bellButton.setVisibility(View.GONE);
            moreButton.setVisibility(View.VISIBLE);
            playListButton.setVisibility(View.GONE);
            badgeView.hide();
            createSoloButton.setVisibility(View.GONE);
            showStrangerGuide(true);
            setDrawerEdgeSize(0);
        } else {
            if (!slidingLayout.isOpen()) {
                slidingLayout.setSlidingEnabled(false);
            } else {
                slidingLayout.setSlidingEnabled(true);
            }
            listenButton.setVisibility(View.GONE);
            createSoloButton.setVisibility(View.GONE);
            bellButton.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.GONE);
            showStrangerGuide(false);
            if (feedManager.getTotalNotify() != 0) {
                badgeView.setText(String.valueOf(feedManager.getTotalNotify()));
                badgeView.show();
                AppLogger.info(tag, "badgeView.show");
            } else {
                badgeView.hide();
                AppLogger.info(tag, "badgeView.hide");
            }
            setDrawerEdgeSize(0);
            updateMusicButton();
        }
    }

    /**
     * Reads a shared vCard line by line. FN lines give the display name, with CHARSET and ENCODING
     * taken from their parameters; TEL lines give numbers with everything but digits and '+'
     * removed. Each number becomes one share-contact message whose content is the name, or the
     * number when no name was found. Any exception is logged and nothing is shared.
     */
    private void handleVcard(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            Uri uri = (Uri) bundle.get(Intent.EXTRA_STREAM);
            if (uri != null) {
                InputStream iStream = getContentResolver().openInputStream(uri);
                String displayName = null;
                String encoding = null;
                String charset = null;
                ArrayList<String> numbers = new ArrayList<String>();

                String line;
                BufferedReader reader = new BufferedReader(new InputStreamReader(iStream, "UTF-8" ));

                while ((line = reader.readLine()) != null) {
                    String[] contents = line.split(":");
                    // A value that itself contains ':' splits into more than two parts, so its
                    // line is skipped.
                    if (contents.length != 2) {
                        continue;
                    }

                    // Example: "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=41=42" sets the
                    // charset and encoding and decodes the name to "AB". charset and encoding are
                    // declared outside the loop, so a later FN line without parameters keeps the
                    // earlier values.
                    if (contents[0].startsWith("FN")) {
                        String[] leftSide = contents[0].split(";");
                        for (String s : leftSide) {
                            String[] sparts = s.split("=");
                            if (sparts.length != 2) {
                                continue;
                            }
                            if (sparts[0].equals("CHARSET")) {
                                charset = sparts[1];
                            } else if (sparts[0].equals("ENCODING")) {
                                encoding = sparts[1];
                            }
                        }

                        displayName = contents[1];
                        if (encoding != null && encoding.equalsIgnoreCase("QUOTED-PRINTABLE")) {
                            // soft line breaks: a trailing '=' continues the value on the next line
                            while (displayName.endsWith("=") && encoding != null) {
                                displayName = displayName.substring(0, displayName.length() - 1);
                                String nextLine = reader.readLine();
                                // End of input stops the joining and keeps the value gathered so
                                // far.
                                if (nextLine == null) {
                                    break;
                                }
                                displayName += nextLine;
                            }
                            // The joined value is decoded and read in the declared charset; if
                            // decoding fails or yields nothing, the raw value stays as the name.
                            byte[] decodedValue = decodeQuotedPrintable(displayName.getBytes());
                            if (decodedValue != null && decodedValue.length != 0) {
                                displayName = new String(decodedValue, charset);
                            }
                        }
                    } else if (contents[0].startsWith("TEL")) {
                        String phone = extractDigits(contents[1], true);
                        if (phone.length() > 0) {
                            numbers.add(phone);
                        }
                    }
                }

                // When several FN lines appear, the last one names every number.
                if (!numbers.isEmpty()) {
                    ArrayList<ChatMessage> listMessage = new ArrayList<>();
                    for (String number : numbers) {
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setMessageType(MessageQueries.MessageType.shareContact);
                        chatMessage.setFileName(number);
                        if (displayName != null) {
                            chatMessage.setContent(displayName);
                        } else {
                            chatMessage.setContent(number);
                        }
                        listMessage.add(chatMessage);
                    }
                    openShareContacts(listMessage, false);
                }
            }
        } catch (Exception e) {
            AppLogger.error(tag, "Exception", e);
        }
    }

    /**
     * Sends the request text with source home_menu behind a progress dialog; both callbacks hide
     * the dialog, success with a success toast and error with the returned message. An empty
     * request does nothing.
     */
    private void sendHomeMenuRequest(String menuRequest) {
        if (!TextUtils.isEmpty(menuRequest)) {
            showProgressDialog(null, resources.getString(R.string.waiting));

            ServiceReporter.sendFakeMo(appController, menuRequest, "home_menu", new ServiceReporter.MoCallback() {
                @Override
                public void onSuccess() {
                    hideLoadingDialog();
                    showToastById(R.string.request_success);
                }

                @Override
                public void onError(String errorMessage) {
                    hideLoadingDialog();
                    showToast(errorMessage, 1);
                }
            });

        }
    }

    /**
     * Hiding the stranger guide also hides the music guide. When asked to show it after it was
     * dismissed, the music guide is offered instead.
     */
    private void showStrangerGuide(boolean isShow) {
        if (!isShow) {
            strangerGuideView.setVisibility(View.GONE);
        } else {
            boolean needShowStrangerGuide = false;
            if (preferences != null) {
                needShowStrangerGuide = preferences.getBoolean("PREF_SHOW_TAB_STRANGER_GUIDE", true);
            }
            if (!needShowStrangerGuide) {
                strangerGuideView.setVisibility(View.GONE);
                showMusicGuide(true);
                return;
            } else {
                strangerGuideView.setVisibility(View.VISIBLE);
            }
        }
        musicGuideView.setVisibility(View.GONE);
    }

    /**
     * Opens SettingActivity on a fragment code; this activity uses -1 for settings, 6 for setting
     * detail, 7 for more apps, 9 for the contacts page with music rooms and 10 for the campaign.
     */
    private void openSettingFragment(int menuCode) {
        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        intent.putExtra("fragment", menuCode);
        startActivityAnimated(intent, true);
    }

    /**
     * Reads the target page from the HOME_TAB extra, where -2 means absent and falls back to 0,
     * and page 2 also queues the notification drawer. Then it dispatches on action and MIME type:
     * external chat actions, shares of text, images or vCards, multiple images, and VIEW of plain
     * text or of the app's own deep-link scheme.
     */
    private void handleLaunchIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        Uri data = intent.getData();
        int menuCode = -1;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currentTab = bundle.getInt("HOME_TAB", -2);
            if (currentTab != -2) {
                openedWithTabExtra = true;
                if (currentTab == 2) {
                    openDrawerOnStart = true;
                }
            } else {
                currentTab = 0;
            }
        } else {
            currentTab = 0;
        }

        if ("com.jalrolix.mocha.OPEN_CHAT".equals(action) && "text/plain".equals(type)) {
            handleExternalAction(intent);
        } else if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            } else if (type.startsWith("image/")) {
                handleSendImage(intent);
            } else if (type.equals("text/x-vcard")) {
                handleVcard(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent);
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            if ("text/plain".equals(type)) {
                handleSendText(intent);
            } else {
                // For deep links the host picks the action, the path a sub-target, and the ref
                // query parameter carries the argument. Host and path are joined into the tracking
                // label, so host home with path /stranger gives "home/stranger", selects page 1
                // and scrolls there. Unknown hosts show a not-supported toast.
                if (data != null && "mochatimor".equals(data.getScheme())) {
                    String webPath = data.getPath();
                    String webAction = data.getHost();
                    String ref = data.getQueryParameter("ref");
                    String gaLabel = "" + webAction;
                    if (!TextUtils.isEmpty(webPath)) {
                        gaLabel += webPath;
                    }
                    appController.sendEvent(getString(R.string.ga_category_deeplink), getString(R.string.ga_action_interaction), gaLabel);
                    if ("home".equals(webAction)) {
                        // A home link with an unknown path keeps the page chosen from the extras.
                        openedWithTabExtra = true;
                        if ("/message".equals(webPath)) {
                            currentTab = 0;
                        } else if ("/stranger".equals(webPath)) {
                            currentTab = 1;
                        } else if ("/onmedia".equals(webPath)) {
                            currentTab = 2;
                        }
                        AppLogger.warn(tag, webAction + ", " + webPath + ", pos:" + currentTab);
                        scrollToPendingTab();
                    } else if ("contact".equals(webAction)) {
                        navigateToContactList();
                    } else if ("setting".equals(webAction)) {
                        menuCode = -1;
                        if ("/moreapp".equals(webPath)) {
                            menuCode = 7;
                        }
                        openSettingFragment(menuCode);
                    } else if ("fb".equals(webAction)) {
                        // The share result returns through onActivityResult, which forwards it to
                        // the callback manager created here if needed.
                        if (callbackManager == null) {
                            callbackManager = CallbackManager.Factory.create();
                        }
                        FacebookShareHelper shareFacebook = new FacebookShareHelper(this);
                        shareFacebook.shareContentToFacebook(this, callbackManager, ref, null, null, null);
                    } else if ("link".equals(webAction)) {
                        DomainManager.getInstance(this).openLinkInApp(this, ref);
                    } else if ("sticker".equals(webAction)) {
                        openSticker(data.getQueryParameter("id"));
                    } else if ("star".equals(webAction)) {
                        handleStarDeeplink(data, ref);
                    } else if ("share".equals(webAction)) {
                        shareText(ref);
                    } else if ("profile".equals(webAction)) {
                        openProfileByJid(ref);
                    } else if ("invite".equals(webAction)) {
                        if (TextUtils.isEmpty(ref)) {
                            navigateToInviteFriend(null);
                        } else {
                            ArrayList<String> members = new ArrayList<>();
                            members.add(ref);
                            InviteHelper.getInstance().inviteFriends(appController, this, members, true);
                        }
                    } else if ("update".equals(webAction)
                            || "rate".equals(webAction)) {
                        try {

                            // Opens the store details page for this package; when nothing on the
                            // device handles that URI the start throws and a not-supported toast
                            // is shown.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (Exception e) {
                            showToastById(R.string.e666_not_support_function);
                        }
                    } else if ("openofficial".equals(webAction)) {
                        openOfficialChat(data, ref);
                    } else {
                        showToastById(R.string.e666_not_support_function);
                    }
                }
            }
        }
    }

    /**
     * Shares ref as one text message through the same contact chooser flow as handleSendText.
     */
    private void shareText(String shareContent) {
        ArrayList<ChatMessage> listMessage = new ArrayList<>();
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setMessageType(MessageQueries.MessageType.text);
        chatMessage.setContent(shareContent);
        listMessage.add(chatMessage);
        openShareContacts(listMessage, false);
    }

    private void setDrawerEdgeSize(int size) {
        try {
            // widen the drawer's swipe edge by writing the private field of its drag helper
            DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            Field mLeftDraggerField = mDrawerLayout.getClass().getDeclaredField("mLeftDragger");
            mLeftDraggerField.setAccessible(true);
            ViewDragHelper draggerLeft = (ViewDragHelper) mLeftDraggerField.get(mDrawerLayout);

            // Any failure in these reflective lookups is swallowed and the edge keeps its size;
            // updateTabUi passes half the screen width on page 0 and 0 on the other pages.
            Field mEdgeSizeField = draggerLeft.getClass().getDeclaredField("mEdgeSize");
            mEdgeSizeField.setAccessible(true);
            mEdgeSizeField.setInt(draggerLeft, size);

        } catch (Exception e) {

        }
    }

    /**
     * The id is parsed with 0 as fallback; an unknown collection opens the sticker screen with id
     * 0 and no update.
     */
    private void openSticker(String stickerCode) {
        Intent intent = new Intent(getApplicationContext(), StickerActivity.class);
        StickerCollection collection = appController.getDataManager().getStickerCollectionById(ClipboardHelper.parseLong(stickerCode, 0L));
        if (collection != null) {
            intent.putExtra("sticker_collection_id", collection.getServerId());
            intent.putExtra("update_sticker", collection.isUpdateCollection());
        } else {
            intent.putExtra("sticker_collection_id", 0);
            intent.putExtra("update_sticker", false);
        }
        startActivity(intent);
    }

    /**
     * On a reselected tab, page 1 shows the music empty state, page 2 lets the feed react, and any
     * other page goes to the chat list fragment.
     */
    private void handleTabAction(int tabPosition) {
        switch (tabPosition) {
            case 1:
                if (musicFragment != null) {
                    musicFragment.onShowEmpty();
                }
                break;

            case 2:
                if (onMediaFragment != null) {
                    onMediaFragment.onTabReselected();
                }
                break;

            default:
                if (contactTabFragment != null) {
                    contactTabFragment.onTabReselected();
                }
                break;
        }
    }

    /**
     * An empty jid opens the own profile; otherwise a saved contact wins over a known stranger,
     * and an unknown jid gives an invalid-user toast.
     */
    private void openProfileByJid(String jid) {
        if (TextUtils.isEmpty(jid)) {
            navigateToProfile();
        } else {
            ContactModel contact = appController.getContactManager().findPhoneNumberByNumber(jid);
            StrangerInfo strangerPhone = appController.getStrangerManager().getStranger(jid);
            if (contact != null) {
                openContactDetail(contact);
            } else if (strangerPhone != null) {
                openStrangerDetail(strangerPhone, jid, strangerPhone.getFriendName(), strangerPhone.getFriendAvatarUrl(), null, -1);
            } else {
                showToastById(R.string.e405_user_invalid);
            }
        }
    }

    /**
     * Starts the profile only while the side pane is open, since its callers are views in that
     * pane; their click handlers close the pane right after.
     */
    public void openMyProfile() {
        if (slidingLayout.isOpen()) {
            Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onConfigChanged() {
    }

    @Override
    public void onConfigLoadFailed() {

    }

    @Override
    public void onPlayStopped() {
        updateMusicButton();
    }

    @Override
    public void onConfigOnMediaChanged() {
        // The feed tab exists only when config enables it, so a change rebuilds the adapter on the
        // UI thread.
        AppLogger.info(tag,"reinit tab onmedia");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupPager(true);
            }
        });
    }

    @Override
    public void onConfigNotifyUpdateSuccess() {
        AppLogger.info(tag, "onConfigNotifyUpdateSuccess");
        // Evaluates the update and socials markers again on the UI thread once the views exist.
        // When an update is flagged, the stored version code is checked: a missing value reads as
        // "0" and becomes 0, an unparsable one becomes -1.
        if (newUpdateLayout != null && newSocialsItem != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (appController.getConfigManager().isShowNewSocials()) {
                        newSocialsItem.setVisibility(View.VISIBLE);
                    } else newSocialsItem.setVisibility(View.GONE);

                    if (appController.getConfigManager().isShowNewUpdate()) {
                        newUpdateItem.setVisibility(View.VISIBLE);
                    } else newUpdateItem.setVisibility(View.GONE);
                    if (appController.getConfigManager().isShowNewSocials() || appController.getConfigManager().isShowNewUpdate()) {
                        newUpdateLayout.setVisibility(View.VISIBLE);
                    } else {
                        newUpdateLayout.setVisibility(View.GONE);
                    }
                    if (appController.getConfigManager().isShowNewUpdate()) {
                        int versionCode = ClipboardHelper.parseInt(preferences.getString("version.code.app", "0"), -1);
                        appController.getConfigManager().checkNewVersion(versionCode, HomeActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Enters search mode: jumps to page 0 if needed, then turns off pager swiping and pane sliding
     * until unlockHomePager; swipeLocked lets setupPagerAndAdapter restore this on resume.
     */
    public void showSearchMode() {
        swipeLocked = true;
        if (homePager.getCurrentItem() != 0) {
            tabStrip.setCurrentPosition(0, HomeActivity.this);
            homePager.setCurrentItem(0);
        }
        homePager.setSwipe(false);
        slidingLayout.setSlidingEnabled(false);
    }

    /**
     * Leaves search mode; sliding comes back only when page 0 is showing, since the other pages
     * keep it off.
     */
    public void unlockHomePager() {
        swipeLocked = false;
        if (homePager.getCurrentItem() == 0) {
            slidingLayout.setSlidingEnabled(true);
        }
        homePager.setSwipe(true);
    }

    public ReengSearchView getSearchView() {
        return searchView;
    }

    public RelativeLayout getMainLayout() {
        return mainLayout;
    }

    public RelativeLayout getSearchLayout() {
        return searchLayout;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setSlideOffset(float f) {

    }

    @Override
    public void onStateChanged(int first, int second) {
    }

    /**
     * Opens song search with the request code also passed as actionCode; a result with code 1035
     * posts the picked song and gives the returned rooms to the music page.
     */
    @Override
    public void onRoomMenuAction(int requestCode, StrangerMusicRoom roomStranger) {
        Intent intent = new Intent(getApplicationContext(), SearchSongActivity.class);
        intent.putExtra("actionCode", requestCode);
        if (roomStranger != null) {
            intent.putExtra("strangerObj", roomStranger);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Matches menu id 219 from the VIP confirmation dialog; other ids are ignored.
     */
    @Override
    public void onItemClick2(View view, Object entry, int menuId) {
        if (menuId == 219) {
            sendHomeMenuRequest("APPMC");
        }
    }

    @Override
    public void onClickMedia(MediaModel item) {

    }

    @Override
    public void onContactLongClick(ContactModel mItem) {

    }

    @Override
    public void onOpenFeedLink(FeedModelOnMedia mItem) {
        // Opens the feed item's URL in WebViewActivity with fragment type 1.
        Intent intent = new Intent(appController, WebViewActivity.class);
        intent.putExtra("data", mItem.getFeedContent().getUrl());
        intent.putExtra("type_fragment", 1);
        startActivityAnimated(intent, true);
    }

    public void openFeedDetail(FeedModelOnMedia mItem, String rowId) {
        Intent intent = new Intent(appController, OnMediaActivityNew.class);
        intent.putExtra("type_fragment", 9);
        intent.putExtra("data", mItem.getFeedContent().getUrl());
        intent.putExtra("show_preview", true);
        intent.putExtra("row_id", rowId);
        startActivityAnimated(intent, true);
    }

    /**
     * With a known stranger its own name, number and avatar are sent under detail type 3; without
     * one the passed values plus status and gender are sent under type 4.
     */
    public void openStrangerDetail(StrangerInfo strangerPhone, String userName, String name, String lc_avatar, String status, int genderType) {
        Intent intent = new Intent(getApplicationContext(), ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        if (strangerPhone != null) {
            bundle.putInt("CONTACT_DETAIL_TYPE", 3);
            bundle.putString("name", strangerPhone.getFriendName());
            bundle.putString("STRANGER_PHONE_NUMBER", strangerPhone.getPhoneNumber());
            bundle.putString("lc_avatar", strangerPhone.getFriendAvatarUrl());
        } else {
            bundle.putInt("CONTACT_DETAIL_TYPE", 4);
            bundle.putString("name", name);
            bundle.putString("STRANGER_PHONE_NUMBER", userName);
            bundle.putString("lc_avatar", lc_avatar);
            bundle.putString("status", status);
            bundle.putInt("gender", genderType);
        }
        intent.putExtras(bundle);
        startActivityAnimated(intent, true);
    }

    @Override
    public void onThreadClick(ChatThread thread) {
        openChat(thread.getId(), thread.getThreadType());
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    public void setEmptyStateListener(EmptyStateListener musicFragment) {
        this.musicFragment = musicFragment;
    }

    public void setPlaybackListener(PlaybackListener contactTabFragment) {
        this.contactTabFragment = contactTabFragment;
    }

    public void setVisibilityListener(VisibilityListener onMediaFragment) {
        this.onMediaFragment = onMediaFragment;
    }

    @Override
    public void onAvatarClick(String number, String name, String lc_avatar, String status, String lastAvatar, int gender) {
        // A saved contact with an id opens the contact detail; otherwise the stranger, which may
        // be null, picks the branch in openStrangerDetail.
        ContactModel contact = appController.getContactManager().findPhoneNumberByNumber(number);
        if (contact != null && contact.getId() != null) {
            openContactDetail(contact);
        } else {
            StrangerInfo stranger = appController.getStrangerManager().getStranger(number);
            openStrangerDetail(stranger, number, name, lc_avatar, status, gender);
        }
    }

    @Override
    public void onTabClick(int position) {

    }

    @Override
    public void onTabDoubleClick(int position) {

    }

    @Override
    public void onMediaStarted(MediaModel item) {
        updateMusicButton();
    }

    @Override
    public void onContactCallClick(ContactModel mItem) {

    }

    @Override
    public void playVideo(FeedModelOnMedia mItem) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("data", mItem.getFeedContent().getUrl());
        startActivity(intent);
    }

    @Override
    public void onOpenThread(ChatThread thread) {
        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", thread.getId());
        bundle.putInt("THREAD_IS_GROUP", thread.getThreadType());
        intent.putExtras(bundle);
        startActivityAnimated(intent, true);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    /**
     * Delivers the picked number through the result path directly: setResult plus a direct
     * onActivityResult call with request code 20, where the thread for the number is found or
     * created and opened.
     */
    @Override
    public void onContactSelected(String number) {
        Intent intent = new Intent();
        intent.putExtra("contact_number", number);
        setResult(RESULT_OK, intent);
        onActivityResult(20, RESULT_OK, intent);
    }

    @Override
    public void onOpenOfficialAccount(String roomId, String roomName, String roomAvatar) {
        openStrangerChat(roomId, roomName, roomAvatar);
    }

    @Override
    public void onCountChanged(int total) {
        // Sets the bell badge text on the UI thread; the badge is shown only while the strip is on
        // page 2 with a non-zero total, hidden at zero, and left as it is on other pages with a
        // non-zero total.
        AppLogger.info(tag, "total: " + feedManager.getTotalNotify());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                badgeView.setText(String.valueOf(feedManager.getTotalNotify()));
                AppLogger.info(tag, "curretn tab: " + tabStrip.getCurrentPosition());
                if (tabStrip.getCurrentPosition() == 2 && feedManager.getTotalNotify() != 0) {
                    badgeView.show();
                    AppLogger.info(tag, "onUpdateNotifyFeed badgeView.show();");
                } else if (feedManager.getTotalNotify() == 0) {
                    badgeView.hide();
                }
            }
        });
    }

    @Override
    public void onClickMediaMore(MediaModel item) {

    }

    @Override
    public void onViewContact(ContactModel mItem) {
        Intent intent = new Intent(getApplicationContext(), ContactDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("number_id", mItem.getId());
        bundle.putInt("CONTACT_DETAIL_TYPE", 1);
        intent.putExtras(bundle);
        startActivityAnimated(intent, true);
        trackingEvent(R.string.ga_category_home, R.string.view_contact_detail, R.string.view_contact_detail);
    }

    @Override
    public void showMusicPlayer(FeedModelOnMedia mItem) {
        // Stores the feed as current before opening the player with fragment type 8, so the
        // playlist button can open the same feed again.
        Intent intent = new Intent(appController, OnMediaActivityNew.class);
        intent.putExtra("type_fragment", 8);
        intent.putExtra("data", mItem.getFeedContent().getUrl());
        feedManager.setCurrentFeed(mItem);
        startActivityAnimated(intent, true);
    }

    @Override
    public void onOfficialClick(String companyCode) {
    }

    @Override
    public void onAddContact(final String number, final String text) {
        // Without contact-write permission this only requests it, with code 6. Otherwise it opens
        // the system insert-contact screen with the name and the number formatted for the
        // account's region, sets action 1002 on ContactManager2 and starts for result 1002;
        // onActivityResult resets the action to -1 for that code whatever the result.
        if (PermissionHelper.declinedPermission(this, Manifest.permission.WRITE_CONTACTS)) {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_CONTACTS, 6);
        } else {
            String numberNew = PhoneNumberHelper.getInstance().formatNumber(appController.getCloudMessaging(),
                    number, appController.getAccountManager().getRegionCode());
            ContactManager2.getInstance(this).setAction(1002);
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            if (!TextUtils.isEmpty(text)) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, text);
            }
            if (!TextUtils.isEmpty(numberNew)) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, numberNew);
            }
            if (DeviceUtils.shouldFinishOnSave()) {
                intent.putExtra("finishActivityOnSaveCompleted", true);
            }
            updateScreenState(true);
            startActivityForResult(intent, 1002);
        }
    }

    @Override
    public void openComment(FeedModelOnMedia mItem) {
        Intent intent = new Intent(appController, OnMediaActivityNew.class);
        intent.putExtra("type_fragment", 9);
        intent.putExtra("data", mItem.getFeedContent().getUrl());
        startActivityAnimated(intent, true);
    }

    @Override
    public void openListShare(String url) {
        Intent intent = new Intent(this, OnMediaListLikeShareActivity.class);
        intent.putExtra("data", url);
        intent.putExtra("type_fragment", 11);
        startActivityAnimated(intent, true);
    }

    /**
     * Runs on the UI thread and checks there again that page 2 is showing, so a late player
     * callback cannot show the button on another page.
     */
    public void updatePlayListButton(final boolean isShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (homePager.getCurrentItem() == 2) {
                    if (isShow) {
                        playListButton.setVisibility(View.VISIBLE);
                    } else {
                        playListButton.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void navigateToSearch() {
        SearchHelper.openSearch(this);
    }

    @Override
    public void onTabReselected(int position) {
        handleTabAction(position);
    }

    @Override
    public void setPopupContent(final String content) {
        // Skipped between onSaveInstanceState and the next onResume, the window in which the
        // support FragmentManager rejects state-changing commits.
        if (!inSaveState) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    appController.getConfigManager().showAppInfoDialog(HomeActivity.this, getSupportFragmentManager(), content);
                }
            });
        }
    }

    public void setShowSearch(boolean isSearchShown) {
        this.searchShown = isSearchShown;
    }

    public void setSearchEnabled(boolean isSearchShown) {
        setShowSearch(isSearchShown);
    }

    public void lockHomePager() {
        showSearchMode();
    }

    public void showErrorToast(int messageID) {
        showToast(messageID);
    }

    /**
     * The feed's menu "Feed settings" (OnMediaFeedsFragment, 121): its settings, as OnMediaActivityNew's onDone.
     */
    @Override
    public void onDone() {
        navigateToOnMedia();
    }

    @Override
    public void navigateToOnMedia() {
        Intent intent = new Intent(appController, OnMediaActivityNew.class);
        intent.putExtra("type_fragment", 3);
        startActivityAnimated(intent, true);
    }

    @Override
    public void onUnreadMessageChanged(int unreadCount) {
        AppLogger.info(tag, "onchangeunreadmesg");
        // Stores the count and refreshes the tabs so the badge of tab 0 shows it.
        this.unreadMessageCount = unreadCount;
        refreshTabs();
    }

    @Override
    public void navigateToInviteFriend(String number) {
        // Opens the contact chooser for invites with action type 25, pre-filled with the number
        // when one is given.
        ArrayList<String> members = new ArrayList<>();
        if (number != null) {
            members.add(number);
        }
        Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("list_member", members);
        bundle.putInt("action_type", 25);
        intent.putExtras(bundle);
        startActivityForResultAnimated(intent, 25, true);
    }

    @Override
    public void onRequestResult(String content) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each return first resets the screen state set before startActivityForResult. Results
        // without RESULT_OK or without data are ignored, except that code 1002 clears the
        // contact-manager action regardless. Codes handled: 1035 posts a song and refreshes rooms,
        // 21 and 31 open the new group (type 1) or broadcast (type 4), 20 opens the chat for a
        // number, 1027 shows a feed notice chosen by EDIT_SUCCESS.
        AppLogger.warn(tag, "requestCode: " + requestCode + " resultCode: " + resultCode);
        updateScreenState(false);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1002) {
            ContactManager2.getInstance(this).setAction(-1);
        }
        if (resultCode != RESULT_OK || data == null) {
        } else {
            switch (requestCode) {
                case 1035: {
                    MediaModel songObject = (MediaModel) data.getSerializableExtra("song_object");
                    showProgressDialog(null, getString(R.string.waiting));

                    StrangerMusicManager.RoomLoadCallback callback = new StrangerMusicManager.RoomLoadCallback() {

                        @Override
                        public void onError(int code) {
                            hideLoadingDialog();
                            String message = appController.getCallManager().getErrorMessage(code, null);
                            showToast(message, 1);
                        }

                        @Override
                        public void onSuccess(ArrayList<StrangerMusicRoom> listResult) {
                            hideLoadingDialog();
                            if (musicFragment != null) {
                                musicFragment.setItems(listResult);
                            }
                        }
                    };
                    appController.getCallManager().postStrangerMusic(songObject, callback);
                    break;
                }

                case 21: {
                    int threadId = data.getIntExtra("thread_id", -1);
                    openChat(threadId, 1);
                    break;
                }

                case 31: {
                    int threadId = data.getIntExtra("thread_id", -1);
                    openChat(threadId, 4);
                    break;
                }
                case 20: {
                    String contactNumber = data.getStringExtra("contact_number");
                    ChatThread threadChatModel = threadManager.getOrCreateThreadByNumber(contactNumber);
                    openChat(threadChatModel.getId(), threadChatModel.getThreadType());
                    break;
                }

                case 1027:
                    boolean editSuccess = data.getBooleanExtra("EDIT_SUCCESS", false);
                    data.getBooleanExtra("POST_SUCCESS", false);
                    if (editSuccess) {
                        feedManager.showNotify(true, false);
                    } else {
                        feedManager.showNotify(true, true);
                    }
                    break;

                default:
                    break;
            }

            // Share results reach the callback manager only on this RESULT_OK path with data.
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes the pane, then leaves search mode through the chat fragment, then lets
        // a ThreadListFragment in the detail frame consume it; the activity finishes only if none
        // of these applies or consumes it, and at once when that frame holds a
        // ChooseThreadFragment.
        if (slidingLayout.isOpen()) {
            slidingLayout.closePane();
        } else if (swipeLocked) {
            if (contactTabFragment != null) {
                contactTabFragment.onSearchBackClick();
            }
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.ab_detail_ll) instanceof ChooseThreadFragment)) {
            ThreadListFragment threadDetailFragment = (ThreadListFragment) getSupportFragmentManager().findFragmentById(R.id.ab_detail_ll);
            if (!(threadDetailFragment != null ? threadDetailFragment.handleBackPressed() : false)) {
                AppLogger.info(tag, "onBackPressed");
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDensity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.info(tag, " onCreate ... ");
        long lTime = System.currentTimeMillis();

        // A launcher relaunch while this is not the task root finishes instead of stacking a
        // second home screen. Services are set up before the layout, the notification fragment
        // goes into the right frame, config is requested, and then the account, launch intent and
        // listeners are handled; the profile is drawn here only if data is already ready.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            searchShown = savedInstanceState.getBoolean("SEARCH");
            AppLogger.info(tag, "onCreate isShowSearch: " + searchShown);
        }
        if (!isTaskRoot()) {
            AppLogger.info(tag, " onCreate isTaskRoot: false");
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                AppLogger.verbose(tag, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        } else {
            AppLogger.info(tag, " onCreate isTaskRoot: true");
        }
        initServices();
        setContentView(R.layout.home_detail);
        findViews();
        menuFragment = NotificationFragment.newInstance();
        addFragment(menuFragment, R.id.activity_slide_menu_right_frame, false, false);
        appController.getConfigManager().requestConfig();
        try {
            setDrawerEdgeSize(appController.getWidthPixels() / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        long lTime1 = System.currentTimeMillis();
        AppLogger.warn(tag, "onCreate take: " + (lTime1 - lTime));
        lTime1 = System.currentTimeMillis();
        checkDataAndDisplayWhenStart();
        long lTime2 = System.currentTimeMillis();
        AppLogger.warn(tag, "checkDataAndDisplayFragmentWhenStart take: " + (lTime2 - lTime1));
        setupListeners();
        feedManager.setCountListener(this);
        appController.getConfigManager().setConfigOnMediaListener(this);
        callbackManager = CallbackManager.Factory.create();
        if (appController.isDataReady()) {
            drawProfile();
            updateVipState();
        }
        ListenerManager.getInstance().addListDataListener((FollowListener) this);

    }

    @Override
    protected void onDestroy() {
        // Removes the list listener added in onCreate.
        ListenerManager.getInstance().removeListDataListener((FollowListener) this);
        super.onDestroy();
        AppLogger.warn(tag, " onDestroy: ");
    }

    @Override
    protected void onPause() {
        // Undoes the registrations made in onResume.
        super.onPause();
        ListenerManager.getInstance().removeDataLoadListener(this);
        accountManager.removeListener((RefreshListener) this);
        appController.setIndexListener(null);
    }

    @Override
    protected void onPostResume() {
        // Checks the account again and reruns onTabSelected for the current page, so fragments
        // that registered since then get their visibility call and the drawer and sliding state
        // match the page.
        super.onPostResume();
        AppLogger.info(tag, "onPostResume");
        if (!accountManager.isValidAccount()) {
            AppLogger.info(tag, "not valid acc --> gotoLogin");
            goToLoginActivity();
        }

        if (homePager != null) {
            onTabSelected(homePager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 8, storage, creates the app folders and code 9, contacts, reloads contacts, each
        // only when the permission was granted.
        boolean isGranted = PermissionHelper.isGranted(grantResults);
        if (isGranted) {
            if (requestCode == 8) {
                appController.createFolders();
            } else if (requestCode == 9) {
                appController.reloadContacts();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (appController.isLanguageChanged()) {
            // back from the settings with another language, restarted or only paused: the screen
            // is built again in it (the side menu was inflated in the old one)
            appController.setLanguageChanged(false);
            recreate();
            return;
        }
        // Order on resume: handler and listeners first, then the page (the saved last page,
        // default 1, unless the launch picked one), pager, profile, VIP and music states, unread
        // count and tabs, then the index listener and a version check when an update is flagged.
        AppLogger.info(tag, " onResume ... ");
        handler = new Handler();
        ListenerManager.getInstance().addDataLoadListener(this);
        accountManager.addListener((RefreshListener) this);
        if (!openedWithTabExtra) {
            currentTab = preferences.getInt("PREF_HOME_LAST_TAB", 1);
        }
        setupPagerAndAdapter();
        drawProfile();
        updateVipState();
        updateMusicButton();
        inSaveState = false;
        unreadMessageCount = threadManager.getUnreadThreadCount();
        refreshTabs();
        appController.setIndexListener(this);
        if (appController.getConfigManager().isShowNewUpdate()) {
            int versionCode = ClipboardHelper.parseInt(preferences.getString("version.code.app", "0"), -1);
            appController.getConfigManager().checkNewVersion(versionCode, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here inSaveState keeps setPopupContent from showing dialogs until the next
        // onResume.
        outState.putBoolean("SEARCH", searchShown);
        AppLogger.info(tag, "onSaveInstanceState - isShowSearch: " + searchShown);
        inSaveState = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Added here and removed in onStop, so player callbacks arrive only while the activity is
        // started.
        MusicPlayer.addListener(this);
    }

    @Override
    protected void onStop() {
        AppLogger.warn(tag, "onStop: ");
        super.onStop();
        MusicPlayer.removeListener(this);

        // The feed config listener set in onCreate is cleared on stop unless state was saved
        // first.
        if (!inSaveState) {
            AppLogger.info(tag, "remove listener getconfig");
            appController.getConfigManager().setConfigOnMediaListener(null);
        }
    }



    @Override
    public void addNewContact() {
        AppLogger.info(tag, "onDataReady");
        // Runs the launch intent deferred by checkDataAndDisplayWhenStart, once, then redraws the
        // profile through the handler and refreshes the unread count and tabs.
        if (pendingIntentHandling) {
            pendingIntentHandling = false;
            if (getIntent() != null) {
                handleLaunchIntent(getIntent());
            }
        }
        if (handler == null) {
            handler = new Handler();
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                drawProfile();
            }
        });
        unreadMessageCount = threadManager.getUnreadThreadCount();
        refreshTabs();
    }

    @Override
    public void onRefresh() {
        // Posts the VIP state refresh through the handler created in onResume.
        handler.post(new Runnable() {

            @Override
            public void run() {
                updateVipState();
            }
        });
    }



    /** The lists' data finished loading (ListenerManager.notifyListDataLoadComplete). */
    @Override
    public void onFollow() {
        unreadMessageCount = threadManager.getUnreadThreadCount();
        refreshTabs();
    }

    public void goToLoginActivity() {
        AppLogger.info(tag, "goToLoginActivity start activity");
        Intent i = new Intent(this, LoginActivity.class);
        // Clears the task and finishes, so back does not return to a home screen without an
        // account.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityAnimated(i, false);
        finish();
    }

    @Override
    public void onCreateGroup() {
        // Opens the chooser for a new group with action type and request code 21; the result opens
        // the group chat as thread type 1.
        Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("action_type", 21);
        bundle.putStringArrayList("list_member", new ArrayList<String>());
        intent.putExtras(bundle);
        startActivityForResultAnimated(intent, 21, true);
        trackingEvent(R.string.ga_category_home, R.string.ga_action_click_new_group, R.string.ga_action_click_new_group);
    }

    @Override
    public void navigateToContactList() {
        Intent intent = new Intent(getApplicationContext(), ContactListActivity.class);
        startActivityAnimated(intent, true);
        trackingEvent(R.string.ga_category_home, R.string.ga_action_click_contact, R.string.ga_action_click_contact);
    }

    @Override
    public void navigateToSettingDetail() {
        openSettingFragment(6);
    }

    @Override
    public void navigateToProfile() {
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        startActivity(intent);
    }

    @Override
    public void navigateToSetting() {
        openSettingFragment(-1);
    }

    @Override
    public void onCreateBroadcast() {
        // Opens the chooser for a broadcast with action type and request code 31; the result opens
        // it as thread type 4.
        Intent intent = new Intent(getApplicationContext(), ChooseContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("action_type", 31);
        bundle.putStringArrayList("list_member", new ArrayList<String>());
        intent.putExtras(bundle);
        startActivityForResultAnimated(intent, 31, true);
    }

    public boolean isSearchShown() {
        return searchShown;
    }

    @Override
    public void onViewMyProfile() {
        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        startActivity(intent);
    }

    // ThreadListListener: menu items of the chat tab.
    @Override
    public void onNewBroadcast() {
        onCreateBroadcast();
    }

    @Override
    public void onOpenUserSticker() {
        Intent intent = new Intent(getApplicationContext(), StickerActivity.class);
        intent.putExtra("sticker_collection_id", 0);
        intent.putExtra("update_sticker", false);
        startActivityAnimated(intent, true);
    }

    @Override
    public void onShowAll() {
        navigateToContactList();
    }

    @Override
    public void onCallNumber(String msisdn) {
        // Opens the dialer with the number filled in; an empty number does nothing.
        if (TextUtils.isEmpty(msisdn)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msisdn));
        startActivity(intent);
    }

    // StrangerMusicListener: the music tab.
    @Override
    public void onOpenRoom(String roomId, String roomName, String roomAvatar) {
        // Finds or creates a music-stranger thread for the room; a null result shows an error
        // toast.
        ChatThread thread = appController.getStrangerManager().getOrCreateThreadBySource(roomId, roomName,
                StrangerInfo.StrangerType.music_stranger.toString());
        if (thread != null) {
            onOpenThread(thread);
        } else {
            showToastById(R.string.e601_error_but_undefined);
        }
    }

    // Picking one's own room starts choosing a new song for it, as the post menu does.
    @Override
    public void onOwnRoomSelected() {
        onRoomMenuAction(1035, null);
    }

    @Override
    public void onInviteRequest(String userId, String userName, String userAvatar, String age, String gender, int onlineState) {
        StrangerInfo stranger = appController.getStrangerManager().getStranger(userId);
        // Gender arrives as text and parses to -1 when it is not a number.
        openStrangerDetail(stranger, userId, userName, userAvatar, null, ClipboardHelper.parseInt(gender, -1));
    }

    @Override
    public void onNotificationUpdated(ChatThread room) {
        // A null room is ignored.
        if (room != null) {
            onOpenThread(room);
        }
    }

    // PlayerListener: the play list button follows the player state.
    @Override
    public void onPlayPaused() {
        updateMusicButton();
    }

    @Override
    public void onClosed() {
        updateMusicButton();
    }

    @Override
    public void onProgress(int progress, int currentPos) {
    }

    @Override
    public void onRepeatChanged(int mode) {
    }

    @Override
    public void onMediaUpdated(MediaModel media) {
        updateMusicButton();
    }

    @Override
    public void onMediaLoaded(MediaModel media) {
        updateMusicButton();
    }

    @Override
    public void onPlayError(String message) {
        updateMusicButton();
    }


    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result sharer) {
            AppLogger.warn(tag, "shareCallback Success!");
            if (sharer.getPostId() != null) {
                sharer.getPostId();
            }
        }

        @Override
        public void onCancel() {
            AppLogger.warn(tag, "shareCallback Canceled");
        }

        @Override
        public void onError(FacebookException error) {
            String newError = String.format(" shareCallback Error: %s", error.toString());
            AppLogger.warn(tag, newError);
        }
    };

}
