/*
 * Stand-in for the push message receiver service of Google Play services
 * (com.google.android.gms.gcm.GcmListenerService), which is not served here. A push arrives as an
 * intent started on the service (action com.google.android.c2dm.intent.RECEIVE, the sender in the
 * "from" extra and the message fields as the other extras); it is handed to onMessageReceived on
 * a worker thread, as the real service does.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                String from = data.getString("from");
                data.remove("from");
                try {
                    // Every message reaches onMessageReceived here, whatever its message_type; the
                    // library sends deleted_messages, send_event and send_error to their own
                    // callbacks instead.
                    onMessageReceived(from, data);
                } finally {
                    stopSelf(startId);
                }
            }
        }).start();
        return START_NOT_STICKY;
    }
}
