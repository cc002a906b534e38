package com.jalrolix.mocha;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.standin.AdvertisingIdService;
import com.jalrolix.standin.StandIns;

import org.robolectric.Shadows;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The host's part of a start under Robolectric, done before the app's own onCreate as a phone
 * would have it: the sticky battery broadcast that a phone always holds, the phone's IMEI, Google
 * Play services (with its advertising id service) and the Play Store installed, the stand-in chat
 * and HTTP servers up on this machine's loopback, and the app's server settings pointed at them.
 */
public class HostApplication extends ApplicationController {
    /** One pair of servers for the whole run: the app's statics (DomainManager...) outlive a test. */
    public static StandIns servers;

    @Override
    public void onCreate() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 285);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        sendStickyBroadcast(battery);
        Shadows.shadowOf(getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        installPlayServices();
        SharedPreferences prefs = getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
        startServers().writeTo(prefs);
        // the addresses that the code fixes, each behind a setting of its own
        String api = "http://" + servers.domains().get("pref_domain_file");
        prefs.edit().putString("pref_domain_device_info", api)
                .putString("pref_url_apps_list", api + "/WSRestful/ws/common/getAppInfo")
                .putString("pref_url_web_home", api + "/")
                .putString("pref_url_web_view_home", api + "/")
                .putString("pref_url_music_web", api + "/")
                .commit();
        super.onCreate();
    }

    /**
     * Play services and the Play Store as a phone has them: installed, enabled, of the version the
     * app is built against, and signed with the first certificate the served library accepts
     * (the list play-services-basement 17.0.0 keeps in zzh.zzx); a bind of its advertising id
     * service reaches the stand-in AdvertisingIdService.
     */
    private void installPlayServices() {
        Signature google;
        try {
            Field certificates = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
            certificates.setAccessible(true);
            Object first = Array.get(certificates.get(null), 0);
            Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
            bytes.setAccessible(true);
            google = new Signature((byte[]) bytes.invoke(first));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the Play services certificates were not found", e);
        }
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = name;
            p.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            p.signatures = new Signature[]{google};
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = name;
            p.applicationInfo.enabled = true;
            Shadows.shadowOf(getPackageManager()).installPackage(p);
        }
        // the advertising id service, which the ads-identifier library binds in the Play services package
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AdvertisingIdService.ACTION).setPackage(AdvertisingIdService.PACKAGE),
                new ComponentName(AdvertisingIdService.PACKAGE, AdvertisingIdService.class.getName()), new AdvertisingIdService());
    }

    private static synchronized StandIns startServers() {
        if (servers == null) {
            try {
                servers = new StandIns().start();
            } catch (IOException e) {
                throw new IllegalStateException("the stand-in servers did not start", e);
            }
        }
        return servers;
    }
}
