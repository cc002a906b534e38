/*
 * Runs the app's long-lived background service. It keeps a static handle to the running instance,
 * starts the XMPP connection by token once application data is loaded, and posts status-bar
 * notifications for chats. Static start() either asks the system to create the service and polls
 * with InitWaitThread until onCreate has stored the instance, or connects at once. connectByToken
 * waits for data through LoadDataWaitThread, then connectWhenDataLoaded runs the connect on a
 * background thread, and reconnectCountDown retries a bounded number of times. Notification paths
 * pick a large icon, may load a remote avatar and repost, and end in buildAndShowNotification and
 * notifySafely.
 */
package com.jalrolix.mocha.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.broadcast.HeadsetPlugReceiver;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.Room;
import com.jalrolix.mocha.database.model.StrangerInfo;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.image.BitmapCache;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.AppStateManager;
import com.jalrolix.mocha.manager.AvatarLoader;
import com.jalrolix.mocha.manager.PreferenceManager;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

/**
 * onCreate stores this object in the static instance and onDestroy clears it, so getInstance works
 * only between those two callbacks.
 */
public class IMService extends Service {

    private static final String tag = "IMService";
    /**
     * Read by isReady from other threads, including InitWaitThread's polling loop, so a non-null
     * value means onCreate has at least reached the point of assigning it.
     */
    private static IMService instance;
    /**
     * Non-null only while an InitWaitThread is polling; the thread resets it when done, so a later
     * start() can spawn a new waiter.
     */
    private static InitWaitThread initThread;
    /**
     * Parameter lists used in onCreate for the reflective lookups: setForeground(boolean),
     * startForeground(int, Notification) and stopForeground(boolean).
     */
    private static final Class<?>[] setForegroundParamTypes = {boolean.class};
    private static final Class<?>[] startForegroundParamTypes = {int.class,
            Notification.class};
    private static final Class<?>[] stopForegroundParamTypes = {boolean.class};
    /**
     * Uses Notification vibrate semantics, alternating off and on durations in milliseconds: wait
     * 300, vibrate 200, wait 100, vibrate 10.
     */
    long[] vibratePattern = {300, 200, 100, 10};
    /**
     * All durations are zero, so choosing this pattern when vibration is disabled produces no
     * vibration.
     */
    long[] silentVibratePattern = {0, 0, 0, 0};
    /* check for older apis */
    private Method setForegroundMethod;
    private Method startForegroundMethod;
    private Method stopForegroundMethod;
    /**
     * Argument arrays are reused on every reflective call and are filled just before each
     * invokeMethod.
     */
    private Object[] setForegroundArgs = new Object[1];
    private Object[] startForegroundArgs = new Object[2];
    private Object[] stopForegroundArgs = new Object[1];
    private NotificationManager notificationManager;
    /**
     * Holds the last notification built by buildAndShowNotification. onCreate passes it to
     * notifyForeground.
     */
    private Notification notification;
    private Uri notificationSoundUri;
    private XmppConnectionManager xmppManager;
    private AccountManager accountInfo;
    /**
     * Set to true just before the connect thread starts and back to false when that thread
     * finishes. It keeps connectWhenDataLoaded from starting a second connect in parallel.
     */
    private boolean isReconnectThreadRunning = false;
    /**
     * Holds the pending LoadDataWaitThread, so repeated connectByToken calls while data is loading
     * start only one waiter.
     */
    private Thread reconnectThread;
    private LocalBinder binder = new LocalBinder();
    private AppStateManager sessionManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationCompat.Builder secondaryNotificationBuilder;
    private NotificationCompat.Builder tertiaryNotificationBuilder;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Counts consecutive connect attempts that ended unauthenticated. It is reset to 0 once
     * authenticated, and retries stop when it reaches 6.
     */
    private int reconnectCount = 0;
    /**
     * Records the "id" extra of the intent from the most recent public showNotification call.
     * Avatar-load callbacks compare against it, so only the newest notification is repainted.
     */
    private int notificationId = -1;
    private Bitmap defaultAvatar;
    private int smallIconRes;
    private HeadsetPlugReceiver headsetReceiver;
    private ApplicationController app;
    /**
     * Pixel size read from a dimension resource in onCreate and passed to both avatar URL building
     * and bitmap loading.
     */
    private int avatarSize;
    /**
     * Used only to log how long onCreate took.
     */
    private long startTime;

    /**
     * When no instance exists yet, it asks the system to start the service and starts a waiter
     * thread that calls connectByToken once onCreate has run. Otherwise it connects at once on the
     * calling thread.
     */
    public static void start(Context context) {
        if (!isReady()) {
            AppLogger.warn(tag, "IMService not ready -> start service");
            Intent intent = new Intent(context, IMService.class);
            context.startService(intent);
            startInitWaitThread();
        } else {
            AppLogger.warn(tag, "call connectByToken");
            getInstance().connectByToken();
        }
    }

    /**
     * Starts a waiter only when none is pending, so several start() calls before onCreate share
     * one InitWaitThread.
     */
    public static void startInitWaitThread() {
        if (initThread == null) {
            initThread = new InitWaitThread();
            initThread.start();
        }
    }

    public static boolean isReady() {
        return (instance != null);
    }

    /**
     * Throws before onCreate and after onDestroy. Callers such as start() check isReady first.
     */
    public static IMService getInstance() {
        if (!isReady()) {
            throw new RuntimeException("IMService not instantiated yet");
        }
        return instance;
    }

    /**
     * Called on the InitWaitThread, not the main thread, once the instance has appeared.
     */
    private static void onServiceReady() {
        AppLogger.info(tag, "reconnect onServiceReady");
        getInstance().connectByToken();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stops early when an account manager exists but reports no country code. When
     * getAccountManager returns null, this check lets the call through.
     */
    public void connectByToken() {
        if (app.getAccountManager() != null && !app.getAccountManager().hasCountryCode()) {
            {
                AppLogger.warn(tag, "connectByToken  !isValidAccount");
                return;
            }
        }

        // While application data is not ready, a single LoadDataWaitThread is started, and it
        // later calls connectWhenDataLoaded itself. Once data is ready, the method connects
        // directly.
        if (!app.isDataReady()) {
            if (reconnectThread == null) {
                reconnectThread = new LoadDataWaitThread();
                reconnectThread.start();
            }
        } else {
            AppLogger.warn(tag, "connectByToken  connectByTokenWhenDataLoaded");
            connectWhenDataLoaded();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();
        app = (ApplicationController) getApplication();
        instance = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification posted under id 7472. onDestroy clears the same id.
        notificationManager.cancel(7472);
        /*
         * This is a hack to allow us to call API 5 functions
         */
        if (DeviceUtils.isApiBelow(5)) {
            try {
                setForegroundMethod = getClass().getMethod(
                        "setForeground", setForegroundParamTypes);
            } catch (NoSuchMethodException e) {
                AppLogger.error(tag, "Couldn't find foreground method", e);
            }
        } else {
            try {
                startForegroundMethod = getClass().getMethod(
                        "startForeground", startForegroundParamTypes);
                stopForegroundMethod = getClass().getMethod(
                        "stopForeground", stopForegroundParamTypes);
            } catch (NoSuchMethodException e) {
                AppLogger.error(tag, "Couldn't find startForeground or stopForeground", e);
            }
        }
        // Id 1 is the same id that onDestroy passes to cancelNotification.
        notifyForeground(1, notification);
        //reconnect khi start service
        reconnectIfForeground();
        // Builds an android.resource URI from the package name and the raw resource id, so the
        // notification sound plays from the app's own resources.
        notificationSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.office_jingle);
        defaultAvatar = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_avatar_default);
        // DeviceUtils decides between a flat message icon and the regular app icon. The choice
        // applies to every notification built by buildAndShowNotification.
        smallIconRes = DeviceUtils.useFlatNotifyIcon() ? R.drawable.ic_message_notify : R.drawable.ic_use_mocha;
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        secondaryNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        tertiaryNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        // set kich thước avatar nho
        avatarSize = (int) app.getResources().getDimension(R.dimen.avatar_small_size);

        // The receiver registered here is unregistered in onDestroy.
        registerHeadsetReceiver();
        long deltaTime = System.currentTimeMillis() - startTime;
        AppLogger.info(tag, "[] create service take " + deltaTime + " ms");
    }

    @Override
    public void onDestroy() {
        AppLogger.info(tag, "onDestroy");
        super.onDestroy();
        instance = null;
        // cancel all status bar notify
        cancelNotification(1);
        // With stopForeground available, both cancelNotification calls call stopForeground(true)
        // and ignore the id, so the second call repeats the first.
        cancelNotification(2000);

        notificationManager.cancel(7472);

        // The null check covers a destroy that happens without registerHeadsetReceiver having run.
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
    }

    @Override
    public void onLowMemory() {
        AppLogger.info(tag, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.warn(tag, "onStartCommand()");
        app.getConnectionManager().handleIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One IntentFilter collects every action listed in HeadsetPlugReceiver.ACTIONS, so a single
     * receiver handles all of them.
     */
    private void registerHeadsetReceiver() {
        headsetReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();

        for (String param : HeadsetPlugReceiver.ACTIONS) {
            filter.addAction(param);
        }
        registerReceiver(headsetReceiver, filter);
    }

    /**
     * When stopForeground was found, it is called with true, which drops foreground state and
     * removes that notification; the id argument is not used. Otherwise the id is cancelled
     * directly and setForeground(false) is called if that method exists.
     */
    public void cancelNotification(int notificationId) {
        if (stopForegroundMethod != null) {
            stopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(stopForegroundMethod, stopForegroundArgs);
        } else {
            notificationManager.cancel(notificationId);
            if (setForegroundMethod != null) {
                setForegroundArgs[0] = Boolean.FALSE;
                invokeMethod(setForegroundMethod, setForegroundArgs);
            }
        }
    }

    /**
     * With startForeground available, the notification is posted through it under the given id. On
     * the older path, setForeground(true) only marks the service, so the notification is posted
     * separately through notifySafely.
     */
    void notifyForeground(int id, Notification notification) {
        if (startForegroundMethod != null) {
            startForegroundArgs[0] = Integer.valueOf(id);
            startForegroundArgs[1] = notification;
            invokeMethod(startForegroundMethod, startForegroundArgs);
        } else {
            // Fall back on the old API.
            if (setForegroundMethod != null) {
                setForegroundArgs[0] = Boolean.TRUE;
                invokeMethod(setForegroundMethod, setForegroundArgs);
            }
            notifySafely(id, notification);
        }
    }

    /**
     * Fixed settings: badge -1, which buildAndShowNotification skips; no sound and no vibration;
     * the app's thread icon as large image; the current time; a ticker; and a random
     * pending-intent request code.
     */
    public void showSendErrorNotification(int notificationId, Intent intent, String chatterName, String message) {
        int badgeCount = -1;
        boolean forceShowNotification = false;
        boolean enableVibration = false;
        Bitmap largeBMP = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_thread_mocha);
        long pushTime = System.currentTimeMillis();
        boolean uniqueRequest = true;
        showNotification(notificationId, intent, chatterName, message, badgeCount, forceShowNotification,
                enableVibration, largeBMP, pushTime, true, uniqueRequest);
    }

    /**
     * Argument roles are shifted: avatar becomes the content title, title the collapsed text and
     * content the expanded title. Every preview is posted under id 6000, so each one replaces the
     * previous.
     */
    @TargetApi(16)
    public void showPreviewNotification(Intent intent, Bitmap bitmap, String avatar,
                                           String title, String content, String summary) {
        Bitmap largeBMP =
                BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_thread_mocha);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentTitle(avatar)
                .setSmallIcon(R.drawable.ic_message_notify)
                .setLargeIcon(largeBMP)
                .setContentText(title);
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.bigPicture(bitmap);
        style.setBigContentTitle(content);
        style.setSummaryText(summary);
        builder.setStyle(style);
        // The stack puts HomeActivity's parent chain below the target, so Back from the opened
        // screen leads there. Request code 0 with FLAG_UPDATE_CURRENT makes each preview update
        // the extras of one shared PendingIntent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification preViewNotify = builder.build();

        // Sound and vibration follow the user preferences here, not caller flags as in
        // buildAndShowNotification.
        boolean enableSound = PreferenceManager.getInstance(app).isSoundEnabled();
        boolean enableVibrate = PreferenceManager.getInstance(app).isVibrateEnabled();

        AppLogger.warn(tag, "displayNotifyPreviewImage - enableSound: " + enableSound + " enableVibrate: " + enableVibrate);
        preViewNotify.sound = enableSound ? notificationSoundUri : null;
        preViewNotify.vibrate = enableVibrate ? vibratePattern : silentVibratePattern;
        // Assigning flags replaces whatever build() set, so FLAG_AUTO_CANCEL from setAutoCancel
        // has to be included again.
        preViewNotify.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        // Green LED, on for 300 ms and off for 1000 ms.
        preViewNotify.ledARGB = 0xff00ff00;
        preViewNotify.ledOnMS = 300;
        preViewNotify.ledOffMS = 1000;

        manager.notify(6000, preViewNotify);

    }

    /**
     * typeAvatar selects the fallback large icon and, for types 0, 1 and 2, may derive an avatar
     * URL. A cached bitmap for that URL is shown at once. Otherwise the fallback is posted
     * immediately, and the avatar is loaded in the background and reposted under the same id.
     */
    public void showNotification(final Intent intent, final String title, final String content,
                                final int badgeCount, final boolean forceShowNotification, final boolean enableVibration, String avatar,
                                int typeAvatar, final long pushTime, final boolean sendToWear, String mediaKey, final boolean uniqueRequest, ChatThread currentThread
            , final int notificationId) {
        AppLogger.info(tag, "showNotification: " + title + "--------" + content + "-------" + badgeCount);
        // Recording the id before any asynchronous load starts lets earlier load callbacks detect
        // that a newer call has happened since.
        this.notificationId = intent.getIntExtra("id", -1);
        final AvatarLoader avatarManager = app.getAvatarManager();
        Bitmap largeBMP;
        String avatarNotify = null;
        // The intent is launched from a service context with no task of its own, so NEW_TASK is
        // required. CLEAR_TOP reuses an existing instance of the target activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        switch (typeAvatar) {
            case 4:
                largeBMP = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_thread_mocha);
                break;
            case 3:
                largeBMP = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_group_default);
                break;
            case 2:
                // With no thread, the group icon is used. A thread with an owner jid gets a URL
                // built from that jid. Otherwise the group avatar saved on disk under the thread
                // id is decoded, if the file exists.
                if (currentThread == null) {
                    largeBMP = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_group_default);
                } else if (!TextUtils.isEmpty(currentThread.getOwnerJid())) {
                    largeBMP = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_group_default);
                    avatarNotify = avatarManager.buildThreadAvatarUrl(currentThread, currentThread.getOwnerJid());
                } else {
                    largeBMP = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_group_default);
                    String filepath = BitmapCache.getAvatarPath(currentThread.getId());
                    if (new File(filepath).exists()) {
                        AppLogger.info(tag, "filepath: " + filepath);
                        try {
                            largeBMP = BitmapFactory.decodeFile(filepath);
                        } catch (Exception e) {
                            // dont care Exception loading avatar
                        }
                    }
                }

                break;
            case 1:
                largeBMP = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_thread_mocha);
                // The media manager maps mediaKey to the avatar URL; the app's thread icon is
                // shown until that image is available.
                avatarNotify = app.getMediaManager().getValueByKey(mediaKey);
                break;
            case 0:
                largeBMP = defaultAvatar;
                // Here avatar is a contact lookup key. A saved contact with a jid gets a URL from
                // its last avatar change value. Otherwise a room of type 1 or a known stranger
                // provides the URL.
                if (!TextUtils.isEmpty(avatar)) {
                    ContactModel contact = app.getContactManager().getPhoneNumberByKey(avatar);
                    if (contact != null && contact.getJid() != null) {
                        avatarNotify = contact.getLastChangeAvatar();
                        avatarNotify = avatarManager.buildAvatarUrl(avatarNotify, avatar, avatarSize);
                    } else {
                        // check stranger
                        StrangerInfo strangerInfo = app.getVoiceManager().getStranger(avatar);
                        Room room = app.getContactManager().findContactInfo(avatar);
                        if (room != null && room.getType() == 1) {
                            avatarNotify = avatarManager.buildAvatarUrl(room.getTitle(), avatar, avatarSize);
                        } else if (strangerInfo != null) {
                            // For strangers of type other_app_stranger, the acceptor number is
                            // used directly as the image URL. For other strangers it is passed to
                            // buildAvatarUrl.
                            if (strangerInfo.getStrangerType() == StrangerInfo.StrangerType.other_app_stranger) {
                                avatarNotify = strangerInfo.getAcceptorNumber();
                            } else {
                                avatarNotify
                                        = avatarManager.buildAvatarUrl(strangerInfo.getAcceptorNumber(), avatar, avatarSize);
                            }
                        } else if (intent.getIntExtra("type_fragment", 0) == 9) {
                            //contact trong danh ba k co trong stranger
                            largeBMP = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_thread_mocha);
                        }
                    }
                } else {
                    largeBMP = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_thread_mocha);
                }
                break;
            default:
                largeBMP = defaultAvatar;
                break;
        }
        Bitmap notifyBMP = null;
        // A cache hit makes the later asynchronous load unnecessary.
        if (!TextUtils.isEmpty(avatarNotify)) {
            notifyBMP = avatarManager.getCachedBitmap(avatarNotify);
        }
        String avatarNotifyFinal = avatarNotify;

        // bitmap null -> load ảnh và hiển thị (xử lý ở onloadingcomplete,
        // onloadingfailed, onloadingcancelled)
        if (notifyBMP == null) {
            if (!TextUtils.isEmpty(avatarNotify)) {
                // On success, the callback reposts with sound and vibration off, but only if the
                // field still holds this intent's id. For example, call A with id 5 starts a load,
                // then call B sets the field to 7; A's callback reads 5, sees it differs from 7
                // and skips. Failure or cancellation triggers one more attempt.
                SimpleImageLoadingListener avatarListener = new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        AppLogger.warn(tag, "draw notification load image ---> onLoadingComplete");
                        if (loadedImage != null) {
                            int newId = intent.getIntExtra("id", -1);
                            if (IMService.this.notificationId == newId) {
                                showNotification(notificationId, intent, title, content, badgeCount, false,
                                        false, loadedImage, pushTime,
                                        sendToWear, uniqueRequest);
                            }
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                        AppLogger.warn(tag, "draw notification load image ---> onLoadingFailed");
                        super.onLoadingFailed(imageUri, view, failReason);
                        // Hands over to loadAvatarAndNotify for a second load of the same URI.
                        loadAvatarAndNotify(imageUri, intent, title, content, badgeCount, pushTime,
                                sendToWear, uniqueRequest, notificationId
                        );
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        AppLogger.warn(tag, "draw notification load image ---> onLoadingCancelled");
                        super.onLoadingCancelled(imageUri, view);
                        loadAvatarAndNotify(imageUri, intent, title, content, badgeCount, pushTime,
                                sendToWear, uniqueRequest, notificationId);
                    }
                };
                AppLogger.warn(tag, "draw notification load image ---> loadAvatar: " + avatarNotify);
                avatarManager.loadBitmap(avatarNotifyFinal, avatarListener, avatarSize);
            }
            // The fallback icon is shown now, and a successful load replaces it later under the
            // same notification id.
            notifyBMP = largeBMP;
        }

        // The first post uses the caller's sound and vibration flags. Any later avatar repost
        // passes false for both, so the update is silent.
        showNotification(notificationId, intent, title, content, badgeCount, forceShowNotification,
                enableVibration, notifyBMP, pushTime, sendToWear, uniqueRequest);
    }

    /**
     * This second load attempt skips the notificationId check and has no failure handler, so a
     * failure here ends the retries.
     */
    private void loadAvatarAndNotify(final String imageUri, final Intent intent, final String title, final String content,
                                     final int badgeCount, final long pushTime, final boolean sendToWear,
                                     final boolean uniqueRequest, final int notificationId) {
        AvatarLoader avatarManager = app.getAvatarManager();
        SimpleImageLoadingListener avatarListener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri,
                                          View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                AppLogger.warn(tag, "draw notification load image ---> onLoadingComplete");
                if (loadedImage != null) {
                    showNotification(notificationId, intent, title, content, badgeCount, false,
                            false, loadedImage, pushTime,
                            sendToWear, uniqueRequest);
                }
            }
        };
        AppLogger.warn(tag, "draw notification load image ---> loadAvatar: " + imageUri);
        avatarManager.loadBitmap(imageUri, avatarListener, avatarSize);
    }

    /**
     * Forwards unchanged, so every notification path meets in buildAndShowNotification.
     */
    private void showNotification(int notificationId, Intent intent, String title, String content,
                                  int badgeCount, boolean forceShowNotification, boolean enableVibration,
                                  Bitmap largeBMP, long pushTime, boolean sendToWear, boolean uniqueRequest) {
        buildAndShowNotification(notificationId, intent, title, content, badgeCount,
                forceShowNotification,
                enableVibration, largeBMP, pushTime, sendToWear, uniqueRequest);
    }

    /**
     * Reflection failures are logged at verbose level and not rethrown, so callers keep running
     * when a foreground call fails.
     */
    void invokeMethod(Method method, Object[] args) {
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            AppLogger.verbose(tag, "Unable to invoke method");
        } catch (IllegalAccessException e) {
            AppLogger.verbose(tag, "Unable to invoke method");
        }
    }

    /**
     * Synchronized on the service, so posts from avatar-load callbacks and other threads reach the
     * manager one at a time. Posts after onDestroy are discarded, and exceptions from notify are
     * logged and swallowed.
     */
    public synchronized void notifySafely(int notifyId, Notification notification) {
        try {
            if (instance != null) {
                notificationManager.notify(notifyId, notification);
            } else {
                AppLogger.info(tag, "Service not ready, discarding notification");
            }
        } catch (Exception e) {
            AppLogger.error(tag, "notifyWrapper", e);
        }
    }

    /**
     * With uniqueRequest, the request code is random in the range 1000 to 1099 with
     * FLAG_UPDATE_CURRENT, so different notifications usually keep separate pending intents.
     * Without it, code 1000 with FLAG_CANCEL_CURRENT cancels the previous pending intent for that
     * code and creates a new one.
     */
    private void buildAndShowNotification(int notificationId, Intent notifyIntent, String title,
                                          String text, int badgeCount, boolean forceShowNotification, boolean enableVibration,
                                          Bitmap largeBMP, long pushTime, boolean sendToWear, boolean uniqueRequest) {

        PendingIntent appIntent = uniqueRequest ?
                PendingIntent.getActivity(this,
                                new Random().nextInt(100) + 1000,
                        notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getActivity(this, 1000,
                notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // A pushTime of -1 means "now".
        if (pushTime == -1) {
            pushTime = Calendar.getInstance().getTimeInMillis();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(smallIconRes)
                .setAutoCancel(true).setWhen(pushTime).setLargeIcon(largeBMP)
                .setContentIntent(appIntent).setContentTitle(title).setContentText(text);
        // A badgeCount of -1 means no number is shown.
        if (badgeCount != -1) {
            builder.setNumber(badgeCount);
        }

        // sendToWear controls only the ticker text, which combines title and text as "title:
        // text".
        if (sendToWear) {
            builder.setTicker(title + ": " + text);
        }

        // Sound plays only when forceShowNotification is set. Vibration depends only on
        // enableVibration.
        builder.setSound(forceShowNotification ? notificationSoundUri : null);
        builder.setVibrate(enableVibration ? vibratePattern : silentVibratePattern);
        // White LED, on for 300 ms and off for 1000 ms, which matches the FLAG_SHOW_LIGHTS set
        // below.
        builder.setLights(0xFFFFFFFF, 300, 1000);

        // The result is kept in the field that onCreate passes to notifyForeground.
        notification = builder.build();
        // This assignment overwrites the flags set by build(), so auto-cancel is set again here.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        notifySafely(notificationId, notification);
    }

    /**
     * Polls every 50 ms until onCreate has set the instance. An interrupt is printed and polling
     * goes on. It then connects through onServiceReady and frees initThread for later start()
     * calls.
     */
    private static class InitWaitThread extends Thread {
        @Override
        public void run() {
            AppLogger.warn(tag, "waiting for initing");
            while (!isReady()) {
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            onServiceReady();
            initThread = null;
        }
    }

    /**
     * Connects only when the app is in the foreground and its data is ready. Otherwise it leaves
     * connecting to later start() calls.
     */
    private void reconnectIfForeground() {
        sessionManager = app.getCacheManager();
        if (sessionManager.isAppInBackground() || !app.isDataReady()) {
            AppLogger.info(tag, "app is background --> not reconnect ");
        } else {
            AppLogger.info(tag, "app is foreground --> call reconnect ");
            connectByToken();
        }
    }

    /**
     * Synchronized so that the check of isReconnectThreadRunning and its set to true happen under
     * one lock. A connect starts only with network available, sync enabled, a connection manager
     * present, a country code present, no running connect and no authenticated session.
     */
    private synchronized void connectWhenDataLoaded() {
        xmppManager = app.getNetworkManager();
        accountInfo = app.getAccountManager();
        boolean revisionValid = NetworkHelper.isNetworkAvailable(app) && accountInfo.isSyncEnabled()
                && xmppManager != null;
        if (!revisionValid) {
            AppLogger.warn(tag, "revision not valid --> not reconnect");
        } else if (!accountInfo.hasCountryCode()) {
            AppLogger.warn(tag, "account not valid --> not reconnect");
        } else if (!isReconnectThreadRunning && !xmppManager.isAuthenticated2()) {
            Thread reconnectThread = new Thread(new Runnable() {
                public void run() {
                    // The connect thread runs at background priority and as a daemon, so it does
                    // not compete with the UI thread or keep the process alive.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    long t1 = System.currentTimeMillis();
                    AppLogger.info(tag, "[] Start A thread call connectByToken ");
                    // Connecting state is announced before the blocking connectByToken call.
                    XmppConnectionManager.notifyConnecting();

                    String userNumber = accountInfo.getUserNumber();
                    xmppManager.connectByToken(app,
                            userNumber, accountInfo.getRegion());

                    long t2 = System.currentTimeMillis();
                    long deltaTime = t2 - t1;
                    AppLogger.info(tag, "[] End the thread call connectByToken take " + deltaTime + " ms");
                    // The flag is cleared before reconnectCountDown, so a retry through
                    // connectByToken can start a fresh connect thread.
                    isReconnectThreadRunning = false;

                    reconnectCountDown();
                }
            });
            reconnectThread.setDaemon(true);
            isReconnectThreadRunning = true;
            reconnectThread.start();
        } else {
            AppLogger.info(tag,
                    "not connectByTokenWhenDataLoaded because "
                            + "isReconnectThreadRunning = "
                            + isReconnectThreadRunning
                            + " mXmppManager.isAuthenticated() = "
                            + xmppManager.isAuthenticated2());
        }
    }

    /**
     * Runs on the connect thread after each attempt. Success resets the count. A failure adds one
     * and retries while the count is below 6: the first failure gives 1 and a retry, and the sixth
     * failure gives 6 and stops. That allows six attempts in a row, and the count stays at 6 until
     * an authentication succeeds.
     */
    private void reconnectCountDown() {
        if (app == null) {
            return;
        }

        xmppManager = app.getNetworkManager();
        accountInfo = app.getAccountManager();
        if (xmppManager != null && xmppManager.isAuthenticated2()) {
            reconnectCount = 0;
            return;
        } else {
            reconnectCount = reconnectCount + 1;
        }
        boolean revisionValid = NetworkHelper.isNetworkAvailable(app) && accountInfo.isSyncEnabled() && reconnectCount < 6;

        if (!revisionValid) {
            return;
        } else if (app == null) {
            return;
        } else {
            if (xmppManager != null && !xmppManager.isAuthenticated2()) {
                AppLogger.info(tag, "reconnectCountDown reconnect");
                // The retry goes back through connectByToken, so the country code and data
                // readiness are checked again.
                connectByToken();
            }
        }
    }

    /**
     * Polls every 150 ms until data is ready. It clears reconnectThread before connecting, so a
     * later connectByToken can start a new waiter.
     */
    private class LoadDataWaitThread extends Thread {
        public void run() {
            AppLogger.warn(tag, "[] waiting for LoadData");
            while (!app.isDataReady()) {
                try {
                    sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            reconnectThread = null;
            connectWhenDataLoaded();
        }
    }

    /**
     * An empty Binder subclass returned by onBind.
     */
    public class LocalBinder extends Binder {
    }
}
