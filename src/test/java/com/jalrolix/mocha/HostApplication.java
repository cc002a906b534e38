package com.jalrolix.mocha;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.standin.StandIns;

import java.io.IOException;

/**
 * The host's part of a start under Robolectric, done before the app's own onCreate as a phone
 * would have it: the sticky battery broadcast that a phone always holds, the stand-in chat and
 * HTTP servers up on this machine's loopback, and the app's server settings pointed at them.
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
