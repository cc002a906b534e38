/*
 * Stand-in for the instance id / push token source of Google Play services
 * (com.google.android.gms.iid.InstanceID), which is not served here. The install gets an id of its
 * own, kept in its preferences; a token for a sender comes from the push service stand-in
 * (com.jalrolix.standin.PushServer), made from that id, the app and the sender.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalrolix.standin.PushServer;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    /** The instance of the context's application (a test's app replaces an earlier one). */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    private synchronized String id() {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // Scope and extras are ignored here, so a sender gets one token whatever the scope; the
        // library keys tokens by sender and scope.
        return PushServer.register(context, id(), authorizedEntity);
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        PushServer.unregister(context, id(), authorizedEntity);
    }
}
