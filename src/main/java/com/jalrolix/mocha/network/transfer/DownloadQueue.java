/*
 * Runs downloads one at a time on a background daemon thread. add stamps each request with a
 * rising sequence number, records it in pendingRequests and puts it on a bounded queue; the thread
 * takes requests and hands each to DownloadDispatcher. The dispatcher reports back through
 * ResponseDelivery, which posts every callback to the main looper, so listeners run on the main
 * thread. pendingRequests is shared between add and those callbacks and is locked on every access.
 */
package com.jalrolix.mocha.network.transfer;

import android.os.Handler;
import android.os.Looper;

import com.jalrolix.util.FileLog;
import com.jalrolix.mocha.app.ApplicationController;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadQueue {
    private static final String LOG_TAG = "e";
    private final BlockingQueue<DownloadRequest> queue;
    private Thread downloadThread;
    private DownloadDispatcher dispatcher;
    private boolean stopped;
    private ApplicationController applicationController;
    private AtomicInteger sequenceCounter;
    private Set<DownloadRequest> pendingRequests;
    private ResponseDelivery delivery;

    public DownloadQueue(ApplicationController context) {
        this.pendingRequests = new HashSet<>();
        this.sequenceCounter = new AtomicInteger();
        this.applicationController = context;
        // Fair queue with room for 1000 requests; once it is full, put in add blocks until the
        // thread drains space.
        this.queue = new ArrayBlockingQueue<>(1000, true);
        // init starts the thread, so requests can be added as soon as construction returns.
        init();
    }

    private void processQueue(final Thread threadKey) {
        try {
            // The loop ends when stopped is set or when downloadThread refers to another thread,
            // so an older thread exits on its next pass.
            while (!stopped && downloadThread != null && downloadThread == threadKey) {
                final DownloadRequest request = takeRequest();
                if (request != null)
                    synchronized (dispatcher) {
                        try {
                            dispatcher.dispatch(request);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
            }
            FileLog.log(LOG_TAG, "download thread is died");
            // Requests still queued when the loop exits are dropped.
            queue.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Interrupts are ignored and the loop polls again, so this returns null only once stopped is
     * set.
     */
    private DownloadRequest takeRequest() {
        DownloadRequest request = null;
        while (!stopped) {
            request = queue.poll();
            if (request != null) break;
            try {
                synchronized (queue) {
                    // add notifies under this same lock. Rechecking isEmpty here keeps a put that
                    // lands between poll and wait from being missed.
                    if (queue.isEmpty())
                        queue.wait();
                }
            } catch (InterruptedException e) {
                // xu ly khong can lam gi khi bi ngat
            }
        }

        return request;
    }

    private int nextSequence() {
        // The first sequence is 1 because the counter starts at 0.
        return sequenceCounter.incrementAndGet();
    }

    protected void init() {
        stopped = false;
        // A Handler on the main looper makes every delivered callback run on the main thread.
        delivery = new ResponseDelivery(new Handler(Looper.getMainLooper()));
        dispatcher = new DownloadDispatcher(applicationController, delivery);
        downloadThread = new Thread() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                processQueue(this);
            }
        };
        downloadThread.setName("Download queue");
        // Daemon, so this thread does not keep the VM alive.
        downloadThread.setDaemon(true);
        startThread();
    }

    public void add(DownloadRequest request) {
        if (request == null) {
            return;
        }
        // Requests added while stopped are silently ignored.
        if (!stopped) {
            try {
                request.setSequence(nextSequence());
                // The request is registered as pending before it is queued, so a later success or
                // error callback finds it to remove.
                synchronized (pendingRequests) {
                    pendingRequests.add(request);
                }
                synchronized (queue) {
                    queue.put(request);
                    queue.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startThread() {
        // An alive thread is left running rather than started twice.
        if (downloadThread != null && downloadThread.isAlive()) {
            FileLog.log(LOG_TAG, "Return by writeThread existed");
            return;
        }
        downloadThread.start();
    }

    class ResponseDelivery {

        private final Executor executor;

        public ResponseDelivery(final Handler handler) {
            executor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    // Each command is posted to the handler's looper instead of running on the
                    // caller's thread.
                    handler.post(command);
                }
            };

        }

        public void postSuccess(final DownloadRequest request) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Success and error clear the pending entry before the listener runs;
                    // postProgress leaves the request pending.
                    synchronized (pendingRequests) {
                        pendingRequests.remove(request);
                    }
                    if (request.getListener() != null) {
                        request.getListener().onDownloadComplete(request);
                    }
                }
            });
        }

        public void postError(final DownloadRequest request, final int errorCode, final String message) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (pendingRequests) {
                        pendingRequests.remove(request);
                    }
                    if (request.getListener() != null) {
                        request.getListener().onDownloadFailed(request, errorCode, message);
                    }
                }
            });
        }

        public void postProgress(final DownloadRequest request, final long bytesSent, final long totalBytes, final int progress) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (request.getListener() != null) {
                        request.getListener().onProgress(request, bytesSent, totalBytes, progress);
                    }
                }
            });
        }

    }


}
