/*
 * Stand-in for the app's servers, running on this machine's loopback (127.0.0.1): starts the chat
 * server and the HTTP API server with one account store between them, and gives the addresses
 * the app reads from its preferences ("com.jalrolix.reeng.app") so that a test or the launcher can
 * point the app at them before ApplicationController starts.
 */
package com.jalrolix.standin;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandIns {
    public final Accounts accounts = new Accounts();
    public final ChatServer chat = new ChatServer(accounts);
    public final ApiServer api = new ApiServer(chat);

    /** Starts both on free loopback ports. */
    public StandIns start() throws IOException {
        chat.setSuccessField("enable_call", "1"); // the account's music rooms and more apps (AccountManager.isEnableMusicRoom)
        chat.start(0);
        api.start(0);
        return this;
    }

    /** Stops both; no server thread is left. */
    public void stop() {
        api.stop();
        chat.stop();
    }

    /** Preference key to "127.0.0.1:port" for every server address the app reads. */
    public Map<String, String> domains() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        String http = "127.0.0.1:" + api.getPort();
        m.put("pref_domain_file", http);
        m.put("pref_domain_on_media", http);
        m.put("pref_domain_message", "127.0.0.1:" + chat.getPort());
        m.put("domain.service.keeng_v2", http);
        m.put("domain.media2.keeng_v2", http);
        m.put("domain.image.keeng_v2", http);
        return m;
    }

    /**
     * Writes the addresses into the app's preferences, and PREF_MOCHA_ENABLE_SSL = 1 (the chat
     * server takes the stream without TLS).
     */
    public void writeTo(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> e : domains().entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.putInt("PREF_MOCHA_ENABLE_SSL", 1);
        editor.commit();
    }

    /** The sign-up code last issued to the number (there is no SMS). */
    public String lastCodeFor(String number) {
        return accounts.lastCodeFor(number);
    }
}
