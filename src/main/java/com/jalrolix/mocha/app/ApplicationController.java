/*
 * Acts as the process-wide Application object and the shared home for the app's managers. onCreate
 * builds the managers, applies the saved language, reads screen metrics and prepares a screen wake
 * lock. It then starts an InitDataThread, which initializes the managers, loads the block list,
 * messages and contacts, configures the image loader, runs version upgrades, creates the storage
 * folders and starts IMService. Other code reaches the managers through the static getInstance and
 * many getters, several of which return the same field under different names. After login, logout
 * or a contacts permission change, startLoadDataThread, reloadManagers and
 * startReloadContactThread load or rebuild those same fields on fresh threads.
 */
package com.jalrolix.mocha.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.broadcast.AlarmReceiver;
import com.jalrolix.mocha.database.dao.MochaDatabaseHelper;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.AppLauncherHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.MediaFileUtils;
import com.jalrolix.mocha.helper.MiscConstants;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.PermissionHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.api.ServiceReporter;
import com.jalrolix.mocha.helper.emoticon.EmoticonDecoder;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.IndexListener;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.AppStateManager;
import com.jalrolix.mocha.manager.AppStatusManager;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.BlockChecker;
import com.jalrolix.mocha.manager.ConfigManager;
import com.jalrolix.mocha.manager.ContactManager;
import com.jalrolix.mocha.manager.ContactManager2;
import com.jalrolix.mocha.manager.FeedManager;
import com.jalrolix.mocha.manager.ImageProfileBusiness;
import com.jalrolix.mocha.manager.KeengProfileBusiness;
import com.jalrolix.mocha.manager.LoginBusiness;
import com.jalrolix.mocha.manager.MediaManager;
import com.jalrolix.mocha.manager.MessageFileManager;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.manager.PreferenceManager;
import com.jalrolix.mocha.manager.PresenceSubscriptionManager;
import com.jalrolix.mocha.manager.StickerManager;
import com.jalrolix.mocha.manager.StrangerManager;
import com.jalrolix.mocha.manager.StrangerMusicManager;
import com.jalrolix.mocha.music.MusicPlayer;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class ApplicationController extends Application {
    private static final String TAG = ApplicationController.class.getSimpleName();
    /**
     * Set at the start of onCreate, before super.onCreate, so getInstance returns this object to
     * anything created during startup; before onCreate it is null.
     */
    private static ApplicationController instance;
    private SharedPreferences preferences;
    private ImageLoader imageLoader;
    /**
     * Created fresh by isEmulatorBuild and sent with the account report in onCreate when the
     * device looks like an emulator; it stays null until isEmulator has run.
     */
    private StringBuffer deviceInfo;
    private AlarmReceiver alarmReceiver;
    private XmppConnectionManager networkManager;
    private com.google.i18n.phonenumbers.PhoneNumberUtil cloudMessaging;
    private AppStateManager cacheManager;
    private LoginBusiness historyManager;
    private MediaManager mediaManager;
    private StrangerMusicManager callManager;
    private ConfigManager bannerManager;
    private StickerManager dataManager;
    private StrangerManager voiceManager;
    private ImageProfileBusiness statisticsManager;
    private KeengProfileBusiness soundManager;
    private AppStatusManager resourceManager;
    private FeedManager locationManager;
    private MessageFileManager stickerManager;
    private MessageManager messageManager;
    private BlockChecker preferenceManager;
    private ContactManager contactManager;
    private MusicPlayer connectionManager;
    private AvatarLoader avatarManager;
    private AccountManager accountManager;
    private EmoticonDecoder imageHelper;
    private int screenWidth;
    private int screenHeight;
    private double density = 1.0;
    private MochaDatabaseHelper dbHelper;
    /**
     * Created in onCreate with reference counting off, so a single release ends the lock no matter
     * how many acquires came before it.
     */
    private PowerManager.WakeLock wakeLock = null;
    private boolean inForeground = false;
    /**
     * Each of these thread fields is set to null by its own thread when run finishes; dropping the
     * reference elsewhere does not stop a thread that is already running.
     */
    private InitDataThread initThread;
    private LoadDataAfterLoginThread loadDataThread;
    private ReloadContactThread reloadContactThread;
    private IndexListener notificationListener;
    /**
     * Both flags are only stored and returned here; other code sets and reads them.
     */
    private boolean languageChanged = false;
    private boolean settingChanged = false;
    /**
     * Caches one analytics Tracker per TrackerType, filled lazily by getTracker.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    /**
     * start IMService
     */
    private void startIMService() {
        // The service is started only from the end of the init thread, after data loading, the
        // version check and folder creation.
        Intent intent = new Intent(this, IMService.class);
        startService(intent);
    }

    /**
     * init business
     */
    private void initBusinessServices() {
        // Runs on InitDataThread, not the main thread, and needs every listed field to have been
        // built by initManagers or reloadManagers first; accountManager is already initialized in
        // initManagers, so it is not repeated here.
        preferenceManager.init();
        mediaManager.init();
        messageManager.init();
        contactManager.initManagers();
        avatarManager.init();
        callManager.initServices();
        dataManager.init();
        bannerManager.init();
        voiceManager.init();
        statisticsManager.init();
    }

    /**
     * start the init thread when data is not ready, else only check the version code
     */
    private void initData() {
        AppLogger.warn(TAG, "[] initData");
        // When contacts, messages and the block list all report loaded, the whole init thread is
        // skipped and only the version check runs, with isRegister false so no folder merge can
        // happen on this path.
        if (!isDataReady()) {
            if (initThread != null) {
                initThread = null;
            }
            // Each call starts a new thread; the thread runs alongside the rest of onCreate, so
            // the managers it uses must already exist.
            initThread = new InitDataThread();
            initThread.setPriority(Thread.MAX_PRIORITY);
            initThread.start();
        } else {
            checkVersionCode(false);
        }
    }

    /**
     * configure the image loader
     */
    private void initImageLoader() {
        com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(MiscConstants.ImageConfig.pixelFormat)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .build();
        // Despite its name, this value sets the disk cache size: 50 MB normally and 200 MB when
        // the screen size class is exactly LARGE; an XLARGE screen fails the equality test and
        // keeps 50 MB.
        int memClass = 50 * 1024 * 1024;
        if (getScreenLayout() == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            memClass = 200 * 1024 * 1024;
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .threadPriority(5)
                .threadPoolSize(5)
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .diskCacheSize(memClass)
                .diskCacheExtraOptions(720, 1280, null)
                .memoryCacheExtraOptions(720, 1280)
                .memoryCacheSizePercentage(40)
                .tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.FIFO)
                .build();
        // Called from the init thread, so until that thread reaches this line the shared
        // ImageLoader returned by getImageLoader has no configuration.
        imageLoader.init(config);
        com.nostra13.universalimageloader.utils.L.writeLogs(false);
    }

    private int getScreenLayout() {
        // Keeps only the size bits of screenLayout, so the result is one of the SCREENLAYOUT_SIZE
        // constants and other layout flags cannot affect the comparison.
        return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * tracker for google analytics
     */
    private void initTracker() {
        // sendEvent and sendException use this field without a null check, so this must run in
        // onCreate before any event is sent.
        tracker = getTracker(TrackerType.APP_TRACKER);
    }

    /**
     * cancel alarms when the app starts
     */
    private void cancelAlarms() {
        if (alarmReceiver != null) {
            // The two request codes must match the ones the alarms were scheduled with, or the
            // pending alarms are not found and stay set.
            alarmReceiver.cancelAlarm(this, 11112);
            alarmReceiver.cancelAlarm(this, 11113);
        }
    }

    private boolean isEmulator() {
        // The build check runs first because it also creates deviceInfo, which the temperature
        // branch below appends to.
        if (isEmulatorBuild()) {
            return true;
        }
        // A reading of exactly zero, which is also the fallback when the battery broadcast has no
        // temperature extra, is taken as a sign of an emulator.
        if (getBatteryTemperature(this) == 0f) {
            deviceInfo.append("; temperature = 0");
            return true;
        }
        return false;
    }

    private boolean isEmulatorBuild() {
        deviceInfo = new StringBuffer();
        deviceInfo.append("Build.MODEL = " + android.os.Build.MODEL +
                "; Build.MANUFACTURER = " + android.os.Build.MANUFACTURER +
                "; Build.BRAND = " + android.os.Build.BRAND +
                "; Build.DEVICE = " + android.os.Build.DEVICE +
                "; Build.PRODUCT = " + android.os.Build.PRODUCT);
        // The tests run from most to least common signature and return as soon as one matches, so
        // deviceInfo is always filled before any result is returned.
        boolean emu = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion");
        if (emu) {
            return true;
        }
        emu |= (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
        if (emu) {
            return true;
        }

        emu |= "google_sdk".equals(Build.PRODUCT);
        return emu;
    }

    private void mergeFolderAndData() {
        long t = System.currentTimeMillis();
        // Without the storage permission nothing is moved, and the method just logs the time
        // taken.
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File oldFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/Mocha");
            if (!oldFolder.exists()) return;
            File newFolder = new File(AppConstants.StoragePaths.externalDir);
            boolean isMerge;
            // When that package is installed the old folder is copied, leaving it in place;
            // otherwise it is renamed, moving it to the new path.
            if (AppLauncherHelper.isPackageInstalled(this, "com.jalrolix.mocha.app")) {
                if (!newFolder.exists()) {
                    newFolder.mkdirs();
                }
                isMerge = MediaFileUtils.copyFolder(oldFolder, newFolder);
            } else {
                isMerge = oldFolder.renameTo(newFolder);
            }
            // Stored sticker and media paths are rewritten only after a successful copy or rename,
            // so a failed merge leaves the database pointing at the old folder.
            if (!isMerge) return;
            dataManager.updateStickerPaths();
            messageManager.updateMediaPaths();
        }
        AppLogger.warn(TAG, "[] mergeFolderAndDataX take: " + (System.currentTimeMillis() - t));
    }

    /**
     * read screen size, the shorter side as width
     */
    private void readScreenSize(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Example: a landscape 1920 by 1080 display gives screenWidth 1080 and screenHeight 1920,
        // the same as in portrait, so layout code can rely on width being the short side.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            screenWidth = displayMetrics.heightPixels;
            screenHeight = displayMetrics.widthPixels;
        } else {
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }
    }

    private float getBatteryTemperature(Context context) {
        Intent intent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The battery reports tenths of a degree Celsius, so an extra of 312 becomes 31.2; a
        // missing extra becomes 0.
        float temp = (float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
        AppLogger.info(TAG, "getBatteryTemperature = " + temp);
        return temp;
    }

    /**
     * run upgrade steps when the stored app version differs from the current one
     *
     * @param isRegister : if true, also merge the old data folder
     */
    private void checkVersionCode(boolean isRegister) {
        // A missing key, -1, means a first install: the upgrade steps are skipped and the current
        // version is simply stored.
        int oldVersion = preferences.getInt("pref_app_version", -1);
        int newVersion = 161;
        AppLogger.info(TAG, "checkVersionCode oldVersion = " + oldVersion + " ; currentVersion = " + newVersion);
        if (oldVersion != -1) {
            // An unchanged version returns before the write below; any other stored version runs
            // the steps and then stores the current one. Example: stored 150 with isRegister true
            // runs only the folder merge, since 150 is not below 149 or 22.
            if (oldVersion != newVersion) {
                // Taken for any stored version below 22.
                if (oldVersion < 18 || oldVersion < 22) {
                    ImageDisplayManager.getInstance(getApplicationContext()).resetSetting(-1);
                }
                if (oldVersion < 19) {
                    ImageDisplayManager.getInstance(getApplicationContext()).resetAll();
                }
                if (oldVersion < 149){
                    // commit writes synchronously, so the flag is on disk before the init thread
                    // continues.
                    preferences.edit().putBoolean("PREF_FORCE_GET_CONFIG_NOT_DONE",true).commit();
                }
                // The merge runs only from the init thread, which passes true; the initData
                // shortcut passes false and skips it.
                if (oldVersion < 160 && isRegister) {
                    mergeFolderAndData();
                }

            } else {
                return;
            }
        }
        // Reached on a first install or after an upgrade, never when the versions already match.
        preferences.edit().putInt("pref_app_version", newVersion).commit();
    }

    public static synchronized ApplicationController getInstance() {
        return instance;
    }

    /**
     * init folder
     */
    public void createFolders() {
        // mkdirs creates any missing parent folders, and a failure, including one caused by a
        // missing storage permission, is caught and printed so startup carries on.
        try {
            File imageRecieved = new File(AppConstants.StoragePaths.externalDir);
            if (!imageRecieved.exists()) {
                imageRecieved.mkdirs();
            }

            File profileDir = new File(AppConstants.StoragePaths.externalDir + "/.Profile");
            if (!profileDir.exists()) {
                profileDir.mkdirs();
            }

            File avatarDir = new File(AppConstants.StoragePaths.externalDir + "/.Avatar/");
            if (!avatarDir.exists()) {
                avatarDir.mkdirs();
            }

            File talkImg = new File(AppConstants.StoragePaths.externalDir + "/Mocha Images");
            if (!talkImg.exists()) {
                talkImg.mkdirs();
            }

            File imageThumb = new File(AppConstants.StoragePaths.externalDir + "/.cpthumbs");
            if (!imageThumb.exists()) {
                imageThumb.mkdirs();
            }

            File talkVoice = new File(AppConstants.StoragePaths.externalDir + "/.Voicemails");
            if (!talkVoice.exists()) {
                talkVoice.mkdirs();
            }

            File talkFile = new File(AppConstants.StoragePaths.externalDir + "/Documents");
            if (!talkFile.exists()) {
                talkFile.mkdirs();
            }

            File stickerDir = new File(AppConstants.StoragePaths.externalDir + "/.Sticker/");
            if (!stickerDir.exists()) {
                stickerDir.mkdirs();
            }

            File talkVideo = new File(AppConstants.StoragePaths.externalDir + "/Mocha Videos");
            if (!talkVideo.exists()) {
                talkVideo.mkdirs();
            }

            File cacheDir = new File(AppConstants.StoragePaths.externalDir + "/.Cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // Hides or shows the media folders from the gallery to match the user's preference
            // each time the folders are checked.
            if (PreferenceManager.getInstance(getApplicationContext()).isMediaHidden()) {
                MediaFileUtils.hideMediaFolders(this);
            } else {
                MediaFileUtils.showMediaFolders(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Reads the platform's own status bar dimension by name; if the resource is missing, the
        // id is 0 and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public double getDensity() {
        return density;
    }

    public void updateNotificationIcon() {
        // The same unread count goes to the launcher badge and, if a listener is registered, to
        // that listener.
        int countNo = messageManager.getUnreadMessageCount();
        AppLogger.info(TAG, "updateCountNotificationIcon: "+countNo);
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(getApplicationContext(), countNo);
        if (notificationListener != null) {
            notificationListener.onUnreadMessageChanged(countNo);
        }
    }

    /**
     * clear the app badge count
     */
    public void clearNotificationIcon() {
        // Only the launcher badge is cleared; the registered listener is not told.
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(getApplicationContext(), 0);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * acquire wake lock
     */
    public void acquireWakeLock() {
        // The isHeld check keeps repeated calls from acquiring twice; with the flags set in
        // onCreate, acquiring also turns the screen on at full brightness.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
            AppLogger.info(TAG, "wakeLockAcquire");
        }
    }

    /**
     * release wake lock
     */
    public void releaseWakeLock() {
        // Does nothing when the lock was never created or is not held, so unbalanced calls are
        // harmless.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            AppLogger.info(TAG, "wakeLockRelease");
        }
    }

    public com.google.i18n.phonenumbers.PhoneNumberUtil getCloudMessaging() {
        // Built lazily in case this getter runs before initManagers.
        if (cloudMessaging == null) {
            cloudMessaging = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        }
        return cloudMessaging;
    }

    public MochaDatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public XmppConnectionManager getNetworkManager() {
        return networkManager;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public com.nostra13.universalimageloader.core.listener.PauseOnScrollListener newPauseOnScrollListener(AbsListView.OnScrollListener listener) {
        // Image loading keeps running during a normal scroll but pauses during a fling; the
        // caller's own listener still receives every scroll event.
        return new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, false, true, listener);
    }

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    // google analytics
    private Tracker tracker;

    /**
     * Synchronized so two threads asking for the same type cannot both create a tracker; after the
     * first request each type returns its cached instance.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerType.APP_TRACKER) {
                // The app tracker is built from a property ID string; the other two types read
                // their settings from XML resources.
                t = analytics.newTracker("UA-00000000-0");
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    /**
     * Each field is built only while null, so calling this again keeps existing managers. Only
     * accountManager is initialized here, because onCreate reads its language code right after;
     * the other managers are initialized later by initBusinessServices on the init thread.
     */
    protected void initManagers() {
        if (networkManager == null) {
            networkManager = new XmppConnectionManager(this);
        }
        if (cloudMessaging == null) {
            cloudMessaging = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        }
        if (cacheManager == null) {
            cacheManager = new AppStateManager(this);
        }
        if (accountManager == null) {
            accountManager = new AccountManager(this);
            accountManager.init();
        }
        if (connectionManager == null) {
            connectionManager = new MusicPlayer(this);
        }
        if (historyManager == null) {
            historyManager = new LoginBusiness(this);
        }
        if (preferenceManager == null) {
            preferenceManager = new BlockChecker(this);
        }
        if (bannerManager == null) {
            bannerManager = new ConfigManager(this);
        }
        if (mediaManager == null) {
            mediaManager = new MediaManager(this);
        }
        if (messageManager == null) {
            messageManager = new MessageManager(this);
        }
        if (dataManager == null) {
            dataManager = new StickerManager(this);
        }
        if (contactManager == null) {
            contactManager = new ContactManager(this);
        }

        if (avatarManager == null) {
            avatarManager = new AvatarLoader(this);
        }
        if (callManager == null) {
            callManager = new StrangerMusicManager(this);
        }
        if (voiceManager == null) {
            voiceManager = new StrangerManager(this);
        }
        if (resourceManager == null) {
            resourceManager = new AppStatusManager(this);
        }
        if (soundManager == null) {
            soundManager = new KeengProfileBusiness(this);
        }
        if (locationManager == null) {
            locationManager = new FeedManager(this);
        }
        if (statisticsManager == null) {
            statisticsManager = new ImageProfileBusiness(this);
        }
        if (stickerManager == null) {
            stickerManager = new MessageFileManager(this);
        }
    }

    /**
     * sendEventByResIds
     */
    public void sendEventByResIds(int category, int action, int label) {
        // Each id is resolved to its string in the current locale; an id that does not exist makes
        // getString throw Resources.NotFoundException.
        Resources r = getResources();
        sendEvent(r.getString(category),
                r.getString(action),
                r.getString(label));
    }

    /**
     * scan file
     */
    public void scanMediaFile(Uri contentUri) {
        // A null URI is ignored; otherwise the media scanner is asked, by broadcast, to index that
        // one file.
        if (contentUri == null) return;
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri fileUri = contentUri;
        mediaScanIntent.setData(fileUri);
        sendBroadcast(mediaScanIntent);
    }

    public void setIndexListener(IndexListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void scanFile(String path) {
        // A null path is ignored; other paths become file URIs before scanning.
        if (path == null) return;
        File file = new File(path);
        Uri contentUri = Uri.fromFile(file);
        scanMediaFile(contentUri);
    }

    public void sendEvent(String category, String action, String label) {
        // Uses the field set by initTracker in onCreate, so events sent before onCreate reaches
        // that point would fail.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public void sendException(String description, boolean fatal) {
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder()
                .setDescription(description)
                .setFatal(fatal)
                .build());
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    /**
     * recreate the managers and reload data
     */
    public void reloadManagers() {
        // Unlike initManagers, these fields are replaced even when present, dropping the old
        // state. networkManager, accountManager, historyManager, mediaManager and avatarManager
        // keep their instances, and stickerManager is built only if missing.
        cacheManager = null;
        cacheManager = new AppStateManager(this);

        preferenceManager = null;
        preferenceManager = new BlockChecker(this);

        messageManager = null;
        messageManager = new MessageManager(this);

        dataManager = null;
        dataManager = new StickerManager(this);

        contactManager = null;
        contactManager = new ContactManager(this);

        voiceManager = null;
        voiceManager = new StrangerManager(this);

        bannerManager = null;
        bannerManager = new ConfigManager(this);

        callManager = null;
        callManager = new StrangerMusicManager(this);

        soundManager = null;
        soundManager = new KeengProfileBusiness(this);

        locationManager = null;
        locationManager = new FeedManager(this);

        statisticsManager = null;
        statisticsManager = new ImageProfileBusiness(this);

        resourceManager = null;
        resourceManager = new AppStatusManager(this);

        connectionManager = null;
        connectionManager = new MusicPlayer(this);
        if (stickerManager == null) {
            stickerManager = new MessageFileManager(this);
        }
        // Presence subscriptions are reset and started again so they work against the new
        // managers.
        PresenceSubscriptionManager p = PresenceSubscriptionManager.getInstance(this);
        if (p != null) {
            p.reset();
            p.start();
        }
        // isDataReady is asked of the new instances, so this reruns the init thread or only the
        // version check.
        initData();
    }

    public void setLanguage(String language) {
        // The default locale and the resources of both the base and the application context are
        // updated, so strings resolved through either context use the new language.
        Locale myLocale = new Locale(language);
        Locale.setDefault(myLocale);
        Configuration config2 = new Configuration();
        config2.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config2,
                getBaseContext().getResources().getDisplayMetrics());
        getApplicationContext().getResources().updateConfiguration(config2,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public AppStatusManager getResourceManager() {
        return resourceManager;
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    public BlockChecker getPreferenceManager() {
        return preferenceManager;
    }

    public LoginBusiness getHistoryManager() {
        return historyManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public AvatarLoader getAvatarManager() {
        return avatarManager;
    }

    public AppStateManager getCacheManager() {
        return cacheManager;
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    public StrangerMusicManager getCallManager() {
        return callManager;
    }

    public ConfigManager getBannerManager() {
        return bannerManager;
    }

    public StickerManager getDataManager() {
        return dataManager;
    }

    public StrangerManager getVoiceManager() {
        return voiceManager;
    }

    /*
     * The managers under the names other screens use for them (the field names differ from the
     * types on purpose).
     */
    public AppStateManager getAppStateManager() {
        return cacheManager;
    }

    public BlockChecker getBlockChecker() {
        return preferenceManager;
    }

    public ConfigManager getConfigManager() {
        return bannerManager;
    }

    public StrangerManager getStrangerManager() {
        return voiceManager;
    }

    public FeedManager getFeedManager() {
        return locationManager;
    }

    public FeedManager getNoticeManager() {
        return locationManager;
    }

    public ImageProfileBusiness getImageProfileBusiness() {
        return statisticsManager;
    }

    public StickerManager getStickerBusiness() {
        return dataManager;
    }

    public MessageFileManager getTransferFileManager() {
        return stickerManager;
    }

    public XmppConnectionManager getXmppManager() {
        return networkManager;
    }

    public XmppConnectionManager getXmppBusiness() {
        return networkManager;
    }

    public AccountManager getReengAccountBusiness() {
        return accountManager;
    }

    public MessageManager getMessageBusiness() {
        return messageManager;
    }

    public StrangerManager getThreadManager() {
        return voiceManager;
    }

    public AvatarLoader getAvatarBusiness() {
        return avatarManager;
    }

    public StrangerMusicManager getMusicManager() {
        return callManager;
    }

    public MusicPlayer getMediaController() {
        return connectionManager;
    }

    public MusicPlayer getPlayerManager() {
        return connectionManager;
    }

    /**
     * Display names of official accounts and rooms (MediaManager.updateOrAddItem).
     */
    public MediaManager getThreadInfoCache() {
        return mediaManager;
    }

    public MediaManager getOfficialAccountManager() {
        return mediaManager;
    }

    public com.google.i18n.phonenumbers.PhoneNumberUtil getPhoneUtil() {
        return getCloudMessaging();
    }

    public int getWidthPixels() {
        return screenWidth;
    }

    public int getHeightPixels() {
        return screenHeight;
    }

    public com.nostra13.universalimageloader.core.listener.PauseOnScrollListener getPauseOnScrollListener(AbsListView.OnScrollListener listener) {
        return newPauseOnScrollListener(listener);
    }

    public com.nostra13.universalimageloader.core.listener.PauseOnScrollListener getScrollListener(AbsListView.OnScrollListener listener) {
        return newPauseOnScrollListener(listener);
    }

    /**
     * The badge count follows the unread messages.
     */
    public void updateNotificationBadge() {
        updateNotificationIcon();
    }

    /**
     * Turns the screen on for the quick reply; QuickReplyActivity releases the lock.
     */
    public void wakeUpScreen() {
        acquireWakeLock();
    }

    /**
     * The language chosen in the settings: saved and applied to the resources.
     */
    public void changeLanguage(String language) {
        // The code is stored through accountManager first, which onCreate and
        // onConfigurationChanged later read back.
        accountManager.setLanguageCode(language);
        setLanguage(language);
    }

    public void setLanguageChanged(boolean languageChanged) {
        this.languageChanged = languageChanged;
    }

    public boolean isLanguageChanged() {
        return languageChanged;
    }

    public boolean isSettingChanged() {
        return settingChanged;
    }

    public void setSettingChanged(boolean settingChanged) {
        this.settingChanged = settingChanged;
    }

    /**
     * Contacts are read again, e.g. once the contacts permission is granted.
     */
    public void reloadContacts() {
        startReloadContactThread();
    }

    /**
     * After log out: the account is left unverified and every manager is built again empty.
     */
    public void clearUserData() {
        // The user is reset before the managers are rebuilt, so the rebuilt managers and the rerun
        // init see the reset account.
        accountManager.resetUser(this);
        reloadManagers();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A system locale change would override the app's language, so the saved language is
        // applied again. Example: saved "pt" while the system switches to "en" restores "pt"; an
        // empty saved value lets the system language stand.
        String language = accountManager.loadSavedLanguage();
        String newLanguage = newConfig.locale.getLanguage();
        if (!TextUtils.isEmpty(language) && !language.equals(newLanguage)) {
            setLanguage(language);
        }
    }

    @Override
    public void onCreate() {
        AppLogger.setDebugEnabled(false);
        AppLogger.warn(TAG, "[] onCreate");
        instance = this;
        imageLoader = ImageLoader.getInstance();
        // The database helper is fetched before super.onCreate, so it exists before any manager is
        // built.
        dbHelper = MochaDatabaseHelper.getInstance(this);
        super.onCreate();

        /*
         *  get preference
		 */
        preferences = getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);

        /**
         *  init google analytics
         */
        initTracker();

        com.a.a.c.i core = new com.a.a.c.i.a_2()
                .a(false).a();
        b.a.a.a.c_2.a(this, new com.a.a.a_2.a_3().a(core).a());
        FacebookSdk.sdkInitialize(this);

        // The managers must exist before setLanguage reads accountManager and before initData
        // starts a thread that uses them.
        initManagers();
        setLanguage(accountManager.getLanguageCode());
        /**
         *  init domain manager
         *  */
        DomainManager.getInstance(this);

        /**
         * init data
         */
        initData();

        /**
         * alarm manager
         */
        alarmReceiver = new AlarmReceiver();
        // A new receiver is built on each start, and the alarms it handles are cancelled right
        // away.
        cancelAlarms();

        /**
         * get density & screen size
         */
        density = getResources().getDisplayMetrics().density;
        readScreenSize(this);

        /**
         * init wake lock
         */
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With reference counting off, acquire and release calls do not have to be paired.
        wakeLock = pm.newWakeLock
                (PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "screen");
        wakeLock.setReferenceCounted(false);

        // The observer registered here is removed in onTerminate.
        ContactManager2.getInstance(getApplicationContext()).registerObserver();
        if (isEmulator()) {
            // When the device looks like an emulator, the account number, region and collected
            // build details are reported.
            ServiceReporter.reportLockAccount(this, getAccountManager().getUserNumber(), getAccountManager().getRegion(), "deviceInfo " + deviceInfo.toString());
            String oldDomain = preferences.getString("pref_domain_file", "api.example:8080");
            // A stored domain containing "google" is replaced by the fixed API, XMPP and file
            // domains; other stored values are left alone.
            if (oldDomain.contains("google")) {
                DomainManager.getInstance(this).updateDomainMocha("api.example:8080"
                        , "xmpp.example:5228"
                        , "203.0.113.28:8080"
                        , "");
            }
        }
        // Logs are uploaded at most once per day, only for a registered account (one with a
        // country code) and only while online; the default timestamp 0 lets the first eligible
        // start upload.
        if (!TimeHelper.isToday(preferences.getLong("PREF_TIME_UPLOAD_FILE_LOG", 0))
                && getAccountManager().hasCountryCode() && NetworkHelper.isConnected(this)) {
            MediaFileUtils.getInstance().uploadLogs(this);
        }
        AppLogger.warn(TAG, "[] finish onCreate");
    }

    @Override
    public void onLowMemory() {
        AppLogger.warn(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        AppLogger.warn(TAG, "onTerminate");
        ContactManager2.getInstance(this).unregisterObserver();
        super.onTerminate();
    }

    public KeengProfileBusiness getSoundManager() {
        return soundManager;
    }

    public FeedManager getLocationManager() {
        return locationManager;
    }

    public ImageProfileBusiness getStatisticsManager() {
        return statisticsManager;
    }

    public MusicPlayer getConnectionManager() {
        return connectionManager;
    }

    public MessageFileManager getStickerManager() {
        return stickerManager;

    }

    public EmoticonDecoder getImageHelper() {
        // Built lazily here, but the init thread also replaces this field with a new decoder, so
        // callers may get different instances before and after it runs.
        if (imageHelper == null) {
            imageHelper = new EmoticonDecoder(this);
        }
        return imageHelper;
    }

    public AlarmReceiver getAlarmReceiver() {
        return alarmReceiver;
    }

    /**
     * true when contacts, messages and the block list are loaded
     */
    public boolean isDataReady() {
        // Checks contacts first and short-circuits, so a false contact check skips the other two
        // calls.
        return contactManager.isContactLoaded() && messageManager.isMessageLoaded() && preferenceManager.isBlockListLoaded();
    }

    public void startLoadDataThread() {
        // Setting the field to null does not stop a thread already running, so a second call while
        // one is active runs two loads at once.
        if (loadDataThread != null) {
            loadDataThread = null;
        }
        loadDataThread = new LoadDataAfterLoginThread();
        loadDataThread.setPriority(Thread.MAX_PRIORITY);
        loadDataThread.start();
    }

    private class LoadDataAfterLoginThread extends Thread {
        @Override
        public void run() {
            AppLogger.info(TAG, "[] start LoadDataAfterLoginThread");
            long time = System.currentTimeMillis();
            // Contacts are loaded, and post-login setup run, only if not already loaded, which
            // avoids repeating the init thread's work.
            if (!contactManager.isContactLoaded()) {
                contactManager.loadContacts();
                contactManager.initContactsAfterLogin();
            }
            AppLogger.info(TAG, "[] load contact take " + (System.currentTimeMillis() - time) + " ms");
            time = System.currentTimeMillis();
            if (!messageManager.isMessageLoaded()) {
                messageManager.loadMessages();
            }
            AppLogger.info(TAG, "[]load message take " + (System.currentTimeMillis() - time) + " ms");
            // Threads are rebuilt after both loads so they can use the contact data, then
            // listeners are told the data is complete.
            messageManager.updateThreads();
            ListenerManager.getInstance().notifyDataLoadComplete();
            callManager.refreshStatus();
            dataManager.requestStickerList(true);
            // Passes true here, while the startup init thread passes false.
            bannerManager.checkConfig(true);
            AppLogger.info(TAG, "[] stop LoadDataAfterLoginThread - ");
            loadDataThread = null;
        }
    }

    public void startReloadContactThread() {
        if (reloadContactThread != null) {
            reloadContactThread = null;
        }
        reloadContactThread = new ReloadContactThread();
        reloadContactThread.setPriority(Thread.MAX_PRIORITY);
        reloadContactThread.start();
    }

    private class ReloadContactThread extends Thread {
        @Override
        public void run() {
            AppLogger.info(TAG, "[] start ReLoadContactAfterPermissionsResult - ");
            // Polls every 200 ms until the init or login load finishes; an interrupt is only
            // printed and the loop keeps waiting.
            while (!isDataReady()) {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Contacts are loaded again only for a registered account, one with a country code.
            if (accountManager.hasCountryCode()) {
                contactManager.loadContacts();
                messageManager.updateThreads();
                ListenerManager.getInstance().notifyDataLoadComplete();
            }
            reloadContactThread = null;
        }
    }

    /**
     * loads application data at startup
     */
    private class InitDataThread extends Thread {

        @Override
        public void run() {
            long t1 = System.currentTimeMillis();
            long t = System.currentTimeMillis();
            // Managers are initialized before anything is loaded, since the loads below go through
            // them.
            initBusinessServices();
            AppLogger.info(TAG, "[] init business take " + (System.currentTimeMillis() - t) + " ms");
            t = System.currentTimeMillis();
            if (!preferenceManager.isBlockListLoaded()) {
                preferenceManager.loadBlockList();
            }
            // The image loader is configured only here, after the block list, so image requests
            // before this point find it unconfigured.
            initImageLoader();
            AppLogger.info(TAG, "[] init universal and block take " + (System.currentTimeMillis() - t) + " ms");
            t = System.currentTimeMillis();
            imageHelper = new EmoticonDecoder(instance);
            if (!messageManager.isMessageLoaded()) {
                messageManager.loadMessages();
            }
            AppLogger.info(TAG, "[]load message take " + (System.currentTimeMillis() - t) + " ms");
            boolean isReaded = false;
            // Only a registered account (one with a country code) loads contacts here; isReaded
            // records this for the sync step below.
            if (accountManager.hasCountryCode()) {
                isReaded = true;
                t = System.currentTimeMillis();
                if (!contactManager.isContactLoaded()) {
                    contactManager.loadContacts();
                }
                AppLogger.info(TAG, "[] load contact take " + (System.currentTimeMillis() - t) + " ms");
                messageManager.updateThreads();
                // Listeners learn that data is ready before the slower tail below runs, so screens
                // can show messages and contacts early.
                ListenerManager.getInstance().notifyDataLoadComplete();
                AppLogger.info(TAG, "load  data ready take: " + (System.currentTimeMillis() - t1));
            }

            AppLogger.info(TAG, "[] start xyzMethod");
            t = System.currentTimeMillis();
            {
                contactManager.startInfoThread();
                avatarManager.loadAvatars();
                callManager.refreshStatus();
                mediaManager.load();
                if (!callManager.isListLoaded()) {
                    callManager.loadList();
                }
                dataManager.reloadAll();
                // The version check runs here with isRegister true, so an upgrade from below 160
                // may merge the old folder before the folders are created.
                checkVersionCode(true);
                createFolders();
                startIMService();
                // The first sync of a registered account reads and updates contacts; if a sync has
                // happened before, the syncing flag is only cleared.
                if (isReaded && !contactManager.isSynced()) {
                    if (!contactManager.hasSyncedBefore()) {
                        contactManager.syncContacts();
                        contactManager.updateContactsAfterSync();
                    } else {
                        contactManager.setSyncing(false);
                    }
                    messageManager.updateThreads();
                    AppLogger.info(TAG, "[] ---------------- ++++++++++++");
                    ListenerManager.getInstance().notifyDataLoadComplete();
                }
                dataManager.requestStickerList(true);
                bannerManager.checkConfig(false);
                AppLogger.info(TAG, "[] stop xyzMethod - " + (System.currentTimeMillis() - t) + " ms");
            }
            // Cleared last, so a non-null initThread means the startup load is still running.
            initThread = null;
        }
    }
}
