/*
 * Schedules, receives and cancels repeating wake-up alarms. schedule builds a PendingIntent that
 * uses the alarm id as its request code and hands it to AlarmManager. When an alarm fires,
 * onReceive reads the extras back and routes the tick, checking the chat ping flag first and then
 * the id. Routing needs ApplicationController's instance; without it the tick is dropped, and the
 * next one comes a full interval later.
 */
package com.jalrolix.mocha.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;

/**
 * Repeating alarms that broadcast to this receiver, one per request code:
 * 11112 the music-room ping, 11113 the music-room pong check (both StrangerMusicManager),
 * and, through setPingAlarm (13579), the chat connection's keep-alive ping
 * (XmppConnectionManager.sendPing).
 * An alarm set again under the same code replaces the earlier one.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";
    public static final String EXTRA_ALARM_ID = "alarm_id";
    // set by setPingAlarm: the alarm pings the chat connection
    public static final String EXTRA_XMPP_PING = "xmpp_ping";
    public static final int ALARM_MUSIC_PING = 11112;
    public static final int ALARM_MUSIC_PONG = 11113;
    // the music-room ping and pong run every 30 s
    private static final long MUSIC_INTERVAL = 30 * 1000L;
    // the keep-alive alarm runs every 60 s; sendPing itself skips while packets arrive
    private static final long PING_INTERVAL = 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Gives -1 when the extra is missing, which matches no case below and is ignored.
        int alarmId = intent.getIntExtra(EXTRA_ALARM_ID, -1);
        AppLogger.info(TAG, "onReceive alarm " + alarmId);
        ApplicationController app = ApplicationController.getInstance();
        if (app == null) {
            return;
        }
        // The ping flag is checked before the id, so a ping alarm goes to sendPing whatever code
        // it was set under.
        if (intent.getBooleanExtra(EXTRA_XMPP_PING, false)) {
            if (app.getNetworkManager() != null)
                app.getNetworkManager().sendPing();
            return;
        }
        switch (alarmId) {
            case ALARM_MUSIC_PING:
                if (app.getCallManager() != null)
                    app.getCallManager().onReceivePingAlarm();
                break;
            case ALARM_MUSIC_PONG:
                if (app.getCallManager() != null)
                    app.getCallManager().onReceivePongAlarm();
                break;
            default:
                break;
        }
    }

    public void setAlarm(Context context, int alarmId) {
        schedule(context, alarmId, MUSIC_INTERVAL, false);
    }

    public void setPingAlarm(Context context, int alarmId) {
        schedule(context, alarmId, PING_INTERVAL, true);
    }

    public void cancelAlarm(Context context, int alarmId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Built with the ping flag off; since extras are not compared, this still finds a ping
        // alarm, and FLAG_UPDATE_CURRENT only rewrites its extras before both the alarm and the
        // PendingIntent itself are cancelled.
        PendingIntent pendingIntent = buildIntent(context, alarmId, false);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
    }

    private void schedule(Context context, int alarmId, long interval, boolean xmppPing) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        AppLogger.info(TAG, "set alarm " + alarmId + " every " + interval + " ms");
        // The first tick comes one interval after now on the elapsed-time clock, which keeps
        // counting in deep sleep and wakes the device. For example, 60000 ms set at elapsed 5000
        // first fires around 65000.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, buildIntent(context, alarmId, xmppPing));
    }

    // extras do not take part in matching, so cancelAlarm finds the alarm by its code alone
    private PendingIntent buildIntent(Context context, int alarmId, boolean xmppPing) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(EXTRA_ALARM_ID, alarmId);
        intent.putExtra(EXTRA_XMPP_PING, xmppPing);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, so older systems get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, alarmId, intent, flags);
    }
}
