package com.jalrolix.mocha.settings;

import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.contacts.SignedIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Settings > chat settings: a privacy change the server refuses after the screen was turned is undone without a crash. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class ChatSettingsRefusedTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void aChangeToTheListeningLogRefusedAfterTheScreenTurnedIsUndone() {
        SignedIn.as(app, "67077215571");
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup().visible();
        SettingActivity settings = screen.get();
        settings.findViewById(R.id.setting_chat_setting_view).performClick();
        assertTrue(SignedIn.await(() -> settings.findViewById(R.id.btn_enable_log_listen) != null));
        CheckBox logListen = settings.findViewById(R.id.cb_enable_log_listen);
        boolean before = logListen.isChecked();
        HostApplication.servers.accounts.forgetToken("67077215571"); // signed out on the server: it refuses
        settings.findViewById(R.id.btn_enable_log_listen).performClick();
        screen.recreate(); // the phone is turned while the change is on its way
        assertTrue(SignedIn.await(() -> logListen.isChecked() == before));
    }
}
