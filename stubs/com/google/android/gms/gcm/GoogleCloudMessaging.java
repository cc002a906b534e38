/*
 * Stand-in for the push messaging entry point of Google Play services
 * (com.google.android.gms.gcm.GoogleCloudMessaging), which is not served here. The app only takes
 * the instance; tokens come from InstanceID and messages arrive at GcmListenerService.
 */
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }
}
