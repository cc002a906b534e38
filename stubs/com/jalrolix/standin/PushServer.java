/*
 * Stand-in for Google's push service (the push servers and Play services' delivery on the phone),
 * which can't be had here. The instance id stand-in (com.google.android.gms.iid.InstanceID) asks
 * it for a token for the app's install and sender id; a server that holds the token (the chat
 * stand-in) sends data to it, and it is broadcast to the app's package as a
 * com.google.android.c2dm.intent.RECEIVE intent on the main thread, as Play services does.
 */
package com.jalrolix.standin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class PushServer {
    private static final Map<String, Context> apps = new HashMap<String, Context>();
    private static final Map<String, String> senders = new HashMap<String, String>();

    private PushServer() {
    }

    /** The token of the app's install (its instance id) for the sender; a push to it reaches the app. */
    public static synchronized String register(Context app, String instanceId, String sender) {
        String token = tokenOf(app, instanceId, sender);
        apps.put(token, app);
        senders.put(token, sender);
        return token;
    }

    /** The install's token for the sender no longer takes pushes. */
    public static synchronized void unregister(Context app, String instanceId, String sender) {
        String token = tokenOf(app, instanceId, sender);
        apps.remove(token);
        senders.remove(token);
    }

    /**
     * The token is built from the instance id, the package name and the sender, so the same
     * install and sender always get the same token and unregister can rebuild it without storing
     * it; Google's service issues tokens from its servers, which the app can't derive.
     */
    private static String tokenOf(Context app, String instanceId, String sender) {
        return instanceId + ":" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString((app.getPackageName() + "/" + sender).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the data to the token's app; false when no app holds the token. */
    public static boolean send(String token, Map<String, String> data) {
        final Context app;
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        synchronized (PushServer.class) {
            app = token == null ? null : apps.get(token);
            if (app == null) {
                return false;
            }
            push.putExtra("from", senders.get(token));
        }
        push.setPackage(app.getPackageName());
        push.addCategory(app.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) {
            push.putExtra(e.getKey(), e.getValue());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                app.sendBroadcast(push);
            }
        });
        return true;
    }
}
