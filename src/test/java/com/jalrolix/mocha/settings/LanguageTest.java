/*
 * These Robolectric tests drive the Settings screens as a signed-in user would. Each test signs in
 * its own number through SignedIn, then builds activities with Robolectric and clicks their views.
 * Work that finishes later is polled with SignedIn.await. The language picker is found through the
 * dialog helper, which looks through the activity's fragments. The JVM default locale is captured
 * per test and put back afterwards, so a locale set during one test does not carry into the next.
 */
package com.jalrolix.mocha.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.contacts.SignedIn;
import com.jalrolix.mocha.database.model.LanguageItem;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.launch.AppLauncher;
import com.jalrolix.mocha.ui.ContextMenuDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * J15: a language picked in Settings becomes the app's locale, is saved, reaches the chat server, and the
 * settings and home screens speak it; the translate list lists its languages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class LanguageTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a fresh instance for each test method, so this holds the default locale as each
     * test starts.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreTheJvmLocale() {
        // This runs after every test, passed or failed.
        Locale.setDefault(before);
    }

    @Test
    public void portuguesePickedInSettingsIsTheLocaleThePreferenceAndWhatTheServerIsTold() {
        ReengAccount me = SignedIn.as(app, "67077330401");
        me.setName("Ana");
        app.getAccountManager().saveUser(me);
        // home's side menu > Settings
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup().visible();
        home.get().findViewById(R.id.menu_setting_item).performClick();
        // Robolectric records the started intent but does not launch it, so the settings screen
        // below is built by hand from this intent.
        Intent toSettings = Shadows.shadowOf(home.get()).getNextStartedActivity();
        home.pause(); // behind the settings: paused, not always stopped (beside them on a split screen)
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        settings.findViewById(R.id.setting_language_view).performClick();
        SignedIn.await(() -> dialog(settings) != null && dialog(settings).getView() != null);
        ListView languages = dialog(settings).getView().findViewById(R.id.context_menu_listview);
        // Position 1 with id 1 selects the list's second row.
        languages.performItemClick(null, 1, 1); // "pt|Português"

        // The choice must reach four places: the resources' configuration, the account manager,
        // the shared preference key and the server's device info.
        assertEquals("pt", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals("pt", app.getAccountManager().getLanguageCode());
        assertEquals("pt", app.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE)
                .getString("PREF_SETTING_LANGUAGE_MOCHA", null));
        // The server learns the language later than the local changes, so this check polls instead
        // of reading once.
        assertTrue(SignedIn.await(() -> "pt".equals(HostApplication.servers.accounts.deviceInfoOf("67077330401").get("client_info.language"))));
        assertTrue(settings.isFinishing()); // restarted under the new language
        // The restart intent is the next activity the finishing settings screen started, and it
        // must target SettingActivity again.
        Intent restart = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), restart.getComponent().getClassName());
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, restart).setup().visible().get();
        // visibleTexts yields entries shaped "ViewClass: text", so a match needs both the view
        // class and the translated title.
        assertTrue(AppLauncher.visibleTexts(again.getWindow().getDecorView()).contains("EllipsisTextView: Definições"));
        // back home: built again in Portuguese
        home.resume();
        // The result is ignored here; the next line asserts the same condition and fails if the
        // home screen was never rebuilt in Portuguese.
        SignedIn.await(() -> AppLauncher.visibleTexts(home.get().getWindow().getDecorView()).contains("TextView: AMIGOS"));
        assertTrue(AppLauncher.visibleTexts(home.get().getWindow().getDecorView()).contains("TextView: AMIGOS"));
        // its side menu too
        int[] rows = {R.id.menu_contact_item, R.id.menu_invite_friend_item, R.id.menu_setting_item, R.id.menu_feedback_item};
        String[] words = {"Contacto", "Convidar amigos", "Definições", "Comentários"};
        for (int i = 0; i < rows.length; i++) {
            String shown = AppLauncher.visibleTexts(home.get().findViewById(rows[i])).toString();
            // The row's shown texts serve as the failure message.
            assertTrue(shown, shown.contains(words[i]));
        }

        // each other language the list offers has its own strings in the folder its locale matches
        for (String entry : app.getResources().getStringArray(R.array.setting_language)) {
            // The language code is the part LanguageItem takes from each entry, for example "pt"
            // from "pt|Português".
            String code = new LanguageItem(entry).getCode();
            Configuration config = new Configuration(app.getResources().getConfiguration());
            config.setLocale(new Locale(code));
            // Only English may resolve the setting title to "Settings". For "pt" the expected
            // value is false, and "Definições" differs from "Settings", so it passes. The code is
            // the failure message.
            assertEquals(code, "en".equals(code), "Settings".equals(app.createConfigurationContext(config).getString(R.string.setting)));
        }
    }

    @Test
    public void theLanguageListOpenWhenTheScreenIsRebuiltLeavesNoEmptyDialogAndOpensAgain() {
        SignedIn.as(app, "67077330402");
        ActivityController<SettingActivity> screen = Robolectric.buildActivity(SettingActivity.class).setup().visible();
        screen.get().findViewById(R.id.setting_language_view).performClick();
        SignedIn.await(() -> dialog(screen.get()) != null && dialog(screen.get()).getView() != null);
        SettingActivity rebuilt = screen.recreate().get(); // turned on its side: the system builds the screen again
        // The rebuilt activity's fragment manager must hold no ContextMenuDialog, meaning no empty
        // dialog came back.
        assertEquals(null, dialog(rebuilt));
        rebuilt.findViewById(R.id.setting_language_view).performClick();
        SignedIn.await(() -> dialog(rebuilt) != null && dialog(rebuilt).getView() != null);
        // The reopened picker must list four rows.
        assertEquals(4, ((ListView) dialog(rebuilt).getView().findViewById(R.id.context_menu_listview)).getAdapter().getCount());
    }

    @Test
    public void theTranslateListListsTheLanguages() {
        SignedIn.as(app, "67077215531");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_translate_view).performClick();
        SignedIn.await(() -> settings.findViewById(R.id.list_language) != null);
        ListView list = settings.findViewById(R.id.list_language);
        List<String> names = new ArrayList<>();
        // The adapter is checked on every pass, so a missing adapter yields an empty list and the
        // equality below fails.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((LanguageItem) list.getAdapter().getItem(i)).getName());
        }
        // Order counts: the names must appear in exactly this sequence.
        assertEquals(Arrays.asList("English", "Português", "Tetun", "Tiếng Việt"), names);
    }

    /**
     * Returns the first ContextMenuDialog among the activity's support fragments, or null when
     * none is attached.
     */
    private static ContextMenuDialog dialog(SettingActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContextMenuDialog) {
                return (ContextMenuDialog) f;
            }
        }
        return null;
    }
}
