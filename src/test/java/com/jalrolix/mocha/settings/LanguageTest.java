package com.jalrolix.mocha.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.contacts.SignedIn;
import com.jalrolix.mocha.ui.ContextMenuDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import java.util.Locale;

/** J15: a language picked in Settings becomes the app's locale, is saved, and reaches the chat server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class LanguageTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
    private final Locale before = Locale.getDefault();

    @After
    public void restoreTheJvmLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void portuguesePickedInSettingsIsTheLocaleThePreferenceAndWhatTheServerIsTold() {
        SignedIn.as(app, "67077330401");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_language_view).performClick();
        SignedIn.await(() -> dialog(settings) != null && dialog(settings).getView() != null);
        ListView languages = dialog(settings).getView().findViewById(R.id.context_menu_listview);
        languages.performItemClick(null, 1, 1); // "pt|Português"

        assertEquals("pt", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals("pt", app.getAccountManager().getLanguageCode());
        assertEquals("pt", app.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE)
                .getString("PREF_SETTING_LANGUAGE_MOCHA", null));
        assertTrue(SignedIn.await(() -> "pt".equals(HostApplication.servers.accounts.deviceInfoOf("67077330401").get("client_info.language"))));
        assertTrue(settings.isFinishing()); // restarted under the new language
        assertEquals(SettingActivity.class.getName(), Shadows.shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    private static ContextMenuDialog dialog(SettingActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContextMenuDialog) {
                return (ContextMenuDialog) f;
            }
        }
        return null;
    }
}
