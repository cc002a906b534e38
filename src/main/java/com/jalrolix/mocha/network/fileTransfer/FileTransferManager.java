/*
 * Keeps one process-wide manager that queues chat messages and profile images for upload, runs
 * them as pooled FileTransferTask objects on a thread pool, and retries them on a timer. Pending
 * items live in a static map keyed by packet id or by image id; addToUploadList inserts into it,
 * and removeFromUploadMap deletes from it and stops the timer once it is empty. Video uploads run
 * one at a time by pairing the heads of pendingMessageList and pendingItems under the uploading
 * flag, and files run one at a time under fileBusy. RetryUploadTimerTask fails items older than
 * ten minutes and restarts those at least two seconds old while XMPP is authenticated, and a
 * main-looper Handler returns finished tasks to the pool.
 */
package com.jalrolix.mocha.network.fileTransfer;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.dao.ThreadDao;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.MediaFileUtils;
import com.jalrolix.mocha.helper.model.TrackInfo;
import com.jalrolix.mocha.listener.LoadStateListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.network.connection.XmppConnectionManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileTransferManager implements LoadStateListener {
    public static int uploadFlag = 1;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    /**
     * Static map of items awaiting upload: a ChatMessage is keyed by its packet id and an
     * ImageProfile by its id as a string; a second insert under the same key replaces the first.
     */
    private static ConcurrentHashMap<String, Object> pendingMessages;
    private static String tag = "FileTransferManager";
    protected boolean uploading = false;
    FileTransferTask.StateListener listener;
    private final BlockingQueue<Runnable> downloadQueue;
    private final LruCache<URL, byte[]> urlCache;
    private ApplicationController applicationController;
    private XmppConnectionManager xmppManager;
    private Handler handler;
    protected boolean fileBusy = false;
    private Timer retryTimer;
    private RetryUploadTimerTask retryTask;
    /**
     * Parallel to pendingMessageList by index: checkVideoUpload removes the head of both lists
     * together, so they must only grow together.
     */
    protected ArrayList<TrackInfo> pendingItems;
    protected ArrayList<ChatMessage> pendingMessageList;
    protected ArrayList<ImageProfile> pendingFiles;
    protected ArrayList<ImageProfile> pendingImages;
    protected ArrayList<ImageProfile> pendingAttachments;
    private FileTransferTask currentTask;
    private MediaFileUtils appHelper;
    private MessageManager messageBusiness;
    private SharedPreferences preferences;
    private final BlockingQueue<ChatMessage> uploadMessageQueue;
    private final BlockingQueue<Runnable> uploadQueue;
    private final ThreadPoolExecutor uploadExecutor;
    private final ThreadPoolExecutor downloadExecutor;
    /**
     * Reset FileTransferTask instances waiting to be reused by startTask.
     */
    private final Queue<FileTransferTask> taskPool;
    private static FileTransferManager instance = null;
    private static int cpuCount = Runtime.getRuntime().availableProcessors();

    private FileTransferManager(ApplicationController app, MessageManager messageBusiness, FileTransferTask.StateListener listener) {
        this.applicationController = app;
        this.messageBusiness = messageBusiness;
        this.preferences = applicationController.getSharedPreferences("com.jalrolix.reeng.app", 0);
        this.appHelper = new MediaFileUtils();
        this.listener = listener;
        XmppConnectionManager.addListener(this);
        this.uploadMessageQueue = new LinkedBlockingQueue<>();
        this.uploadQueue = new LinkedBlockingQueue<>();
        this.downloadQueue = new LinkedBlockingQueue<>();

        this.taskPool = new LinkedBlockingQueue<>();

        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core
        // size only when an offer fails, so at most four tasks run at once and the rest wait in
        // the queue.
        this.uploadExecutor = new ThreadPoolExecutor(4, 8, 1,
                keepAliveUnit, this.uploadQueue);
        this.downloadExecutor = new ThreadPoolExecutor(4, 8, 1,
                keepAliveUnit, this.downloadQueue);

        // sizeOf counts array lengths, so the cache limit is 4194304 bytes, which is 4 MiB of
        // downloaded data.
        int cacheSize = 4194304;
        AppLogger.warn(tag, "cacheSize: " + cacheSize);
        this.urlCache = new LruCache<URL, byte[]>(cacheSize) {
            @Override
            protected int sizeOf(URL url, byte[] downloadedBytes) {
                return downloadedBytes.length;
            }
        };

        pendingMessages = new ConcurrentHashMap<>();

        // Runs on the main thread and casts message.obj to FileTransferTask for every message, so
        // senders must put a task there; codes 1 to 3 are ignored, and -1 and 4 reset the task and
        // return it to the pool.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                FileTransferTask fileTask = (FileTransferTask) message.obj;
                switch (message.what) {
                    case 1:
                    case 2:
                    case 3:
                        break;
                    case -1:
                    case 4:
                        removeTask(fileTask);
                        break;
                    default:
                        super.handleMessage(message);
                }
            }
        };

        pendingItems = new ArrayList<>();
        pendingMessageList = new ArrayList<>();
        pendingFiles = new ArrayList<>();
        pendingImages = new ArrayList<>();
        pendingAttachments = new ArrayList<>();
    }

    /**
     * The first call fixes the ApplicationController and MessageManager; later calls return the
     * same instance and ignore their arguments.
     */
    public static FileTransferManager getInstance(ApplicationController app,
                                                  MessageManager messageBusiness) {
        if (instance == null) {
            instance = new FileTransferManager(app, messageBusiness, null);
        }

        return instance;
    }

    /**
     * Reuses a pooled task when there is one and creates a new one otherwise, binds it to the item
     * with setTask, and submits its upload runnable to downloadExecutor; trackInfo is non-null
     * only for video uploads.
     */
    private FileTransferTask startTask(Object object, TrackInfo trackInfo) {
        FileTransferTask fileTask = instance.taskPool.poll();
        if (fileTask == null) {
            fileTask = new FileTransferTask(this, applicationController, messageBusiness, trackInfo);
            AppLogger.info(tag, "create new FileTransferTask:" + fileTask.hashCode());
        } else {
            AppLogger.info(tag, "use old FileTransferTask:" + fileTask.hashCode());
        }
        fileTask.setTask(instance, object);
        if (trackInfo != null) {
            fileTask.getUploadTask().setExtraInfo(trackInfo);
        }
        instance.downloadExecutor.execute(fileTask.getUploadTask());
        return fileTask;
    }

    /**
     * Acts only when the task's URL matches; it interrupts the task's thread under the manager's
     * lock and removes the completion runnable from uploadExecutor's queue, which has an effect
     * only if that runnable has not started.
     */
    public static void cancelTask(FileTransferTask fileTask, URL url) {
        if (fileTask != null && fileTask.getUrl().equals(url)) {
            synchronized (instance) {
                Thread thread = fileTask.getThread();
                if (thread != null) thread.interrupt();
            }
            instance.uploadExecutor.remove(fileTask.getCompletionTask());
        }
    }

    /**
     * Linear scan by message id; it returns false and adds nothing when the id is already in the
     * list, and addToUploadList relies on that to keep pendingItems aligned.
     */
    private boolean addMessageIfNew(ChatMessage message) {
        for (int i = 0; i < pendingMessageList.size(); i++) {
            if (pendingMessageList.get(i).getId() == message.getId()) {
                return false;
            }
        }
        pendingMessageList.add(message);
        return true;
    }

    /**
     * ConcurrentHashMap.contains tests values, not keys, so the method returns true only when this
     * exact item is already pending. It returns false after inserting a ChatMessage or
     * ImageProfile, and also for any other type, which is not inserted.
     */
    private boolean insertToUploadQueue(Object object) {
        if (pendingMessages.contains(object)) {
            AppLogger.info(tag, "insertToUploadQueue but already exist");
            return true;
        }
        if (object instanceof ChatMessage) {
            ChatMessage message = (ChatMessage) object;
            AppLogger.info(tag, "insertToUploadQueue message");
            pendingMessages.put(message.getPacketId(),
                    message);
        } else if (object instanceof ImageProfile) {
            ImageProfile item = (ImageProfile) object;
            AppLogger.info(tag, "insertToUploadQueue image id=" + item.getId());
            pendingMessages.put(String.valueOf(item.getId()),
                    item);
        } else {
            return false;
        }
        return false;
    }


    /**
     * Cancels the retry task and its Timer only when nothing is pending, so startRetryTimer can
     * create a fresh pair later.
     */
    private void destroyUploadTimer() {
        if (pendingMessages.isEmpty()) {
            if (retryTask != null) {
                retryTask.cancel();
                AppLogger.warn(tag, "destroy Timer & RetryTimerTask");
                retryTask = null;
            }
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
        }
    }

    /**
     * remove item from upload queue
     */
    public Object removeFromUploadMap(String key) {
        // The conditional remove(key, value) removes the entry only if it still maps to the value
        // just read; for an absent key nothing is removed and null is returned.
        Object items = pendingMessages.get(key);
        boolean removed = pendingMessages.remove(key, items);
        AppLogger.warn(tag, "removed " + removed + " - " + key + "size = " + pendingMessages.size() + items);
        destroyUploadTimer();
        return items;
    }

    /**
     * Schedules only when no retry task exists: the first run comes after interval milliseconds
     * and later runs every 60 seconds, so a call made while a task exists is ignored.
     */
    public void startRetryTimer(int interval) {
        if (retryTask == null) {
            AppLogger.warn(tag, "start Timer & RetryTimerTask");
            retryTask = new RetryUploadTimerTask();
            retryTimer = new Timer();
            retryTimer.scheduleAtFixedRate(retryTask, interval, 60000L);
        }
    }

    public void removeFromUploadQueue(ChatMessage message) {
        if (uploadMessageQueue.contains(message)) {
            uploadMessageQueue.remove(message);
        }
    }

    /**
     * The timer is started before the duplicate check, so retries are armed even for an item that
     * is already pending. When XMPP is not authenticated, the message gets status 2 and leaves the
     * pending map, and the change is persisted and announced for its thread.
     */
    public void addToUploadList(ChatMessage message, TrackInfo trackInfo) {
        AppLogger.warn(tag, "addToUploadList1" + message.getMessageType());
        message.setTrackInfo(trackInfo);
        boolean isExisted = insertToUploadQueue(message);
        startRetryTimer(60000);

        if (isExisted) {
            AppLogger.info(tag, "already exist this message in queue");
            return;
        } else {
            AppLogger.info(tag, "inserted new message to queue --> start upload");
        }

        xmppManager = applicationController.getNetworkManager();
        if (xmppManager.isAuthenticated2()) {
            // The track info is added only when the message was newly appended, keeping both lists
            // the same length.
            if (addMessageIfNew(message)) {
                pendingItems.add(trackInfo);
            }
            AppLogger.warn(tag, "CONVERTING");
            checkVideoUpload();
        } else {
            AppLogger.error(tag, "SEND VIDEO FAIL -- XMPP NOT AUTHENTICATE");
            message.setStatus(2);
            removeUploadItem(message);
            messageBusiness.updateMessage(message);
            MessageManager.notifyMessagesChanged(message.getThreadId());
        }
    }

    /**
     * The task is reset before pooling so the next setTask starts from a clean state.
     */
    void removeTask(FileTransferTask fileTask) {
        fileTask.reset();
        taskPool.offer(fileTask);
    }

    /**
     * Builds the key exactly as insertToUploadQueue does, so the matching entry is removed; other
     * object types are ignored.
     */
    public void removeUploadItem(Object object) {
        String key;
        if (object instanceof ChatMessage) {
            key = ((ChatMessage) object).getPacketId();
        } else if (object instanceof ImageProfile) {
            key = String.valueOf(((ImageProfile) object).getId());
        } else {
            return;
        }
        removeFromUploadMap(key);
    }

    @Override
    public void onXmppConnecting() {
        AppLogger.info(tag, "onXMPPConnecting");
    }

    /**
     * Runs a retry pass synchronously on the calling thread instead of waiting for the next timer
     * tick. A task created here is not scheduled on any Timer.
     */
    @Override
    public void onXmppConnected() {
        if (!pendingMessages.isEmpty()) {
            AppLogger.info(tag, "onXMPPConnected retry send message");
            if (retryTask == null) {
                retryTask = new RetryUploadTimerTask();
            }
            retryTask.run();
        } else {
            AppLogger.info(tag, "onXMPPConnected don't need to retry send message");
        }
    }

    @Override
    public void onXmppDisconnected() {
    }

    /**
     * fileBusy stays true after the start, so at most one file is started until it is cleared;
     * files are taken in insertion order.
     */
    public void uploadNextFile() {
        if (pendingFiles.size() > 0 && !fileBusy) {
            fileBusy = true;
            startTask(pendingFiles.remove(0), null);
        }
    }

    /**
     * Starts the next video only when both lists have a head and no upload is running; the message
     * and its track info are removed as a pair.
     */
    public void checkVideoUpload() {
        AppLogger.warn(tag, "checkListVideoUpload" + uploading + pendingMessageList.size());
        if (pendingMessageList.size() > 0 && pendingItems.size() > 0 && !uploading) {
            this.uploading = true;
            currentTask = startTask(pendingMessageList.remove(0), pendingItems.remove(0));
        }

    }

    private class RetryUploadTimerTask extends TimerTask {
        @Override
        public void run() {
            AppLogger.info(tag, "RetryUploadTimerTask running");
            // Each item's age is measured from getTime. Example: an item 700000 ms old exceeds
            // 600000 ms (ten minutes) and is failed, one 1500 ms old is skipped this round, and
            // one 30000 ms old is retried.
            long currentTime = System.currentTimeMillis();

            if (pendingMessages.isEmpty()) {
                return;
            }
            CopyOnWriteArrayList<Object> pendingReTry = new CopyOnWriteArrayList<>();
            CopyOnWriteArrayList<Object> pendingRemove = new CopyOnWriteArrayList<>();
            Object item;
            // Candidates are collected first and acted on after the loop, because the actions
            // below remove entries from pendingMessages and add them again.
            for (Map.Entry<String, Object> entry : pendingMessages.entrySet()) {
                item = entry.getValue();
                if (item instanceof ChatMessage) {
                    ChatMessage message = (ChatMessage) item;
                    long timeDelta = currentTime - message.getTime();
                    if (timeDelta > 600000L) {
                        pendingRemove.add(message);
                        continue;
                    } else if (timeDelta < 2 * 1000) {
                        // not retry, not over limit
                        continue;
                    }
                } else if (item instanceof ImageProfile) {
                    ImageProfile image = (ImageProfile) item;
                    long timeDelta = currentTime - image.getTime();
                    if (timeDelta > 600000L) {
                        pendingRemove.add(image);
                        continue;
                    } else if (timeDelta < 2 * 1000) {
                        //dont retry, not over limit
                        continue;
                    }
                } else {
                    continue;
                }
                pendingReTry.add(item);
            }

            if (!pendingRemove.isEmpty()) {
                markExpiredAsFailed(pendingRemove);
            }

            if (pendingReTry.isEmpty()) {
                return;
            }
            // When XMPP is not authenticated, expired items have still been failed, but no retry
            // is started this round.
            xmppManager = applicationController.getNetworkManager();
            if (xmppManager.isAuthenticated2()) {
                ChatMessage message;
                ImageProfile image;
                for (Object item1 : pendingReTry) {
                    if (item1 instanceof ChatMessage) {
                        message = (ChatMessage) item1;
                        // Shared videos are rebuilt as a new upload: track info is filled from the
                        // message and its thread, and the map entry is removed first so that
                        // insertToUploadQueue treats the message as new and queues it again.
                        if (message.getMessageType() == MessageQueries.MessageType.shareVideo) {
                            TrackInfo info = new TrackInfo();
                            info.setUrl(String.valueOf(message.getThreadId()));
                            info.setProgress(ThreadDao.getInstance(applicationController).getThreadById(message.getThreadId()).getProgress());
                            info.setIndex((int) message.getId());
                            info.setDuration(message.getDuration());
                            info.setTitle(message.getTitle());
                            info.setSize(message.getSize());
                            try {
                                // Replaces the thread-id placeholder with a fresh temp file path;
                                // if creating that file fails, the placeholder stays as the URL.
                                info.setUrl(createTempVideoFile().getCanonicalPath());

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            pendingMessages.remove(message.getPacketId());
                            addToUploadList(message, info);
                        } else {
                            // Other messages and images are restarted directly and stay in the
                            // pending map until something removes them.
                            startTask(message, null);
                        }

                    } else if (item1 instanceof ImageProfile) {
                        image = (ImageProfile) item1;
                        startTask(image, null);
                    }
                }
            }

        }

        /**
         * File.createTempFile creates an empty file named "VID_" plus the current local time, a
         * generated part and ".mp4" in the external directory; the prefix is longer than the three
         * characters it requires.
         */
        public File createTempVideoFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String videoFileName = "VID_" + timeStamp + "_";

            File storageDir = new File(AppConstants.StoragePaths.externalDir);
            return File.createTempFile(videoFileName, ".mp4", storageDir);
        }

        /**
         * Expired messages are marked status 2, persisted and announced to their thread; expired
         * images are only dropped from the map. Each removal can cancel the timer once the map
         * empties.
         */
        private void markExpiredAsFailed(CopyOnWriteArrayList<Object> pendingRemove) {
            ChatMessage message;
            for (Object item : pendingRemove) {
                if (item instanceof ChatMessage) {
                    message = (ChatMessage) item;
                    removeFromUploadMap(message.getPacketId());
                    message.setStatus(2);
                    messageBusiness.updateMessage(message);
                    MessageManager.notifyMessagesChanged(message.getThreadId());
                } else if (item instanceof ImageProfile) {
                    ImageProfile image = (ImageProfile) item;
                    removeFromUploadMap(String.valueOf(image.getId()));
                }
            }
        }
    }
}
