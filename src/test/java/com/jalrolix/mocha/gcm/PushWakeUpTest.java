package com.jalrolix.mocha.gcm;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.onmedia.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Push wake-up: a "206" push for the signed-in user wakes the IM service and shows the home-tab notification. */
@RunWith(RobolectricTestRunner.class)
public class PushWakeUpTest {
    private static final String ME = "67077119231";

    @Test
    public void aHomeTabPushForTheUserIsNotified() {
        final ApplicationController app = SignedInUser.signIn(ME);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (IMService.isReady()) {
            Robolectric.buildService(IMService.class).create(); // an earlier test's service belongs to its own app
        }
        Bundle push = new Bundle();
        push.putString("content", "{\"code\":\"206\",\"receiver\":\"" + ME + "\",\"content\":\"New hot posts\"}");
        Robolectric.buildService(GcmMochaListenerService.class).create().get().onMessageReceived("sender", push);

        // the task starts the IM service; it is created here as Android would
        SignedInUser.await("the IM service is started", () -> {
            Intent started = Shadows.shadowOf(app).getNextStartedService();
            if (started != null && IMService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(IMService.class, started).create();
            }
            return IMService.isReady();
        });
        SignedInUser.await("the home-tab notification", () -> Shadows.shadowOf(notifications).getNotification(5000) != null);
        Notification shown = Shadows.shadowOf(notifications).getNotification(5000);
        assertEquals("New hot posts", Shadows.shadowOf(shown).getContentText().toString());
        Intent opens = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(2, opens.getIntExtra("HOME_TAB", -1));
    }
}
