/*
 * Stand-in for the push receiver of Google Play services (com.google.android.gms.gcm.GcmReceiver),
 * which is not served here. Declared in the manifest for com.google.android.c2dm.intent.RECEIVE,
 * it hands each push to the app's service that takes that action (the app's GcmListenerService),
 * as the real receiver does.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent.getAction());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        service.setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(service, 0);
        if (found == null || found.isEmpty()) {
            return;
        }
        service.setComponent(new ComponentName(context.getPackageName(), found.get(0).serviceInfo.name));
        // This is a plain startService with no wake lock, unlike the library's receiver, which is
        // wakeful and holds a wake lock while the service works.
        context.startService(service);
    }
}
