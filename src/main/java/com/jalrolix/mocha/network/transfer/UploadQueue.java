/*
 * Runs uploads one at a time on a single background daemon thread that is fed by a bounded FIFO
 * queue. add gives each request an increasing order number, records it in pendingRequests and
 * wakes the thread. The thread takes requests in arrival order and passes each to an UploadTask
 * while holding the task's lock. Results come back through MainThreadDispatcher, which posts
 * listener callbacks on the main looper and drops failed or answered requests from
 * pendingRequests. removeRequestsFor marks a pending request for a chat message as cancelled.
 */
package com.jalrolix.mocha.network.transfer;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ChatMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadQueue {

    private static final String TAG = "m";

    /**
     * Capacity is 1000 with fair ordering, so once 1000 requests are waiting, add blocks in put.
     */
    private final BlockingQueue<UploadRequest> queue;
    /**
     * Holds the requests that were added and not yet reported as failed or answered. It is guarded
     * by its own monitor because both the main thread and callers of add change it.
     */
    private Set<UploadRequest> pendingRequests = new HashSet<UploadRequest>();
    private AtomicInteger requestIdCounter = new AtomicInteger();
    /**
     * The loop in processQueue keeps running only while this field refers to the thread that runs
     * it.
     */
    private Thread uploadThread;
    private boolean stopped;
    private UploadTask uploader;
    private ApplicationController applicationController;
    private MainThreadDispatcher dispatcher;

    public UploadQueue(ApplicationController applicationController) {
        this.applicationController = applicationController;
        queue = new ArrayBlockingQueue<UploadRequest>(1000, true);
        init();
    }

    private void processQueue(Thread self) {
        try {
            while (!stopped) {
                // Ends the loop once uploadThread no longer refers to this thread, so clearing or
                // reassigning the field stops the old worker.
                if (uploadThread == null || (uploadThread != null && uploadThread != self))
                    break;
                UploadRequest request = takeNextRequest();
                if (request != null) {
                    // Locking the uploader serialises upload calls with any other code that
                    // synchronises on the same task. An exception from one upload is printed and
                    // the loop goes on to the next request.
                    synchronized (uploader) {
                        try {
                            uploader.upload(request);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            AppLogger.info(TAG, "upload thread is died");
            // Requests still queued when the loop ends are discarded without any listener
            // callback.
            queue.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private UploadRequest takeNextRequest() {
        UploadRequest request = null;

        while (!stopped) {
            // poll does not block; an empty queue leads to the wait below.
            request = queue.poll();
            if (request != null)
                break;
            // An interrupt only restarts the loop and does not end it.
            try {
                synchronized (queue) {
                    // Emptiness is checked again under the queue monitor. add puts and notifies
                    // under the same monitor, so a request that arrives between poll and wait is
                    // not missed.
                    if (queue.isEmpty())
                        queue.wait();
                }
            } catch (InterruptedException e) {
                // nothing
            }
        }

        // Null is returned only after stopped has been set.
        return request;
    }

    private int nextRequestId() {
        // Starts at 1 and grows by one per add, giving arrival order.
        return requestIdCounter.incrementAndGet();
    }

    protected void init() {
        stopped = false;
        // Callbacks are posted to the main looper whichever thread builds the queue.
        dispatcher = new MainThreadDispatcher(new Handler(Looper.getMainLooper()));
        uploader = new UploadTask(applicationController, dispatcher);
        uploadThread = new Thread() {

            @Override
            public void run() {
                // Background priority keeps uploads below the UI thread in scheduling.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                processQueue(this);
            }

        };
        uploadThread.setName("Upload queue");
        uploadThread.setDaemon(true);
        startThread();
    }

    public void startThread() {
        // Prevents a second start while the thread is alive. init calls this at once, so the
        // worker is already running when the constructor returns.
        if (uploadThread != null && uploadThread.isAlive()) {
            AppLogger.info(TAG, "Return by writeThread existed");
            return;
        }
        uploadThread.start();
    }

    /**
     * Cancels only the first pending request whose target is a ChatMessage with the same id. The
     * cancel is a flag on the request, and the request stays in the queue.
     */
    public void removeRequestsFor(ChatMessage message) {
        synchronized (pendingRequests) {
            for (UploadRequest it : pendingRequests) {
                if ((it.getTarget() instanceof ChatMessage)
                        && ((ChatMessage) it.getTarget()).getId() == message.getId()) {
                    it.cancel();
                    // The break right after the remove keeps the for-each iterator from advancing
                    // over the changed set.
                    pendingRequests.remove(it);
                    break;
                }
            }
        }

    }

    public void add(UploadRequest request) {
        if (request == null) return;
        // Requests added after stopped is set are ignored without a callback.
        if (!stopped) {
            try {
                // The order is set before the request becomes visible to the worker.
                request.setOrder(nextRequestId());
                synchronized (pendingRequests) {
                    pendingRequests.add(request);
                }
                // notifyAll must be called while holding the queue monitor, and it wakes the
                // worker waiting in takeNextRequest.
                synchronized (queue) {
                    queue.put(request);
                    queue.notifyAll();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns upload events into listener callbacks that run on the main thread through the wrapped
     * handler. Each callback skips a null listener.
     */
    class MainThreadDispatcher {
        private final Executor executor;

        public MainThreadDispatcher(final Handler handler) {
            executor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };
        }

        /**
         * Posts onStart to the listener and, unlike notifyError and notifyResponse, leaves the
         * request in pendingRequests.
         */
        public void notifyFinished(final UploadRequest request) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (request.getListener() != null) {
                        request.getListener().onStart(request);
                    }

                }
            });
        }

        /**
         * This and notifyResponse remove the request from pendingRequests on the main thread
         * before calling the listener, so a later removeRequestsFor no longer finds it.
         */
        public void notifyError(final UploadRequest request, final int errorCode, final String description) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (pendingRequests) {
                        pendingRequests.remove(request);
                    }
                    if (request.getListener() != null) {
                        request.getListener().onError(request, errorCode, description);
                    }
                }
            });
        }

        /**
         * The byte counts and progress are passed through unchanged.
         */
        public void notifyProgress(final UploadRequest request, final long totalBytesRetried, final long totalBytesRequested, final int progress) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (request.getListener() != null) {
                        request.getListener().onProgress(request, totalBytesRetried, totalBytesRequested, progress);
                    }
                }
            });
        }

        public void notifyResponse(final UploadRequest request, final String responseString) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (pendingRequests) {
                        pendingRequests.remove(request);
                    }

                    if (request.getListener() != null) {
                        request.getListener().onSuccess(request, responseString);
                    }

                }
            });
        }
    }
}
