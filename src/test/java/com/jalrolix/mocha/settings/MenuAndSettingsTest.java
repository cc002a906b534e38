package com.jalrolix.mocha.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrolix.mocha.activity.ChooseContactActivity;
import com.jalrolix.mocha.activity.ContactListActivity;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.contacts.SignedIn;
import com.jalrolix.mocha.fragment.AboutFragment;
import com.jalrolix.mocha.ui.ContextMenuDialog;
import com.jalrolix.mocha.ui.MySlidingLayout;
import com.jalrolix.mocha.ui.PopupButtonFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Home's side menu and the settings screen show their rows, each labelled, and each opens what its code opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class MenuAndSettingsTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void theHomeMenuAndTheSettingsRowsAreLabelledAndOpenTheirScreens() {
        SignedIn.as(app, "67077215010");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        View menuButton = home.findViewById(R.id.ab_home_icon);
        assertTrue(menuButton.isShown() && menuButton.getBackground() != null && menuButton.getWidth() > 0);
        menuButton.performClick();
        SignedIn.await(() -> ((MySlidingLayout) home.findViewById(R.id.sliding_layout)).isOpen());

        assertEquals(ContactListActivity.class.getName(), open(home, R.id.menu_contact_item, R.string.contact).getComponent().getClassName());
        Intent invite = open(home, R.id.menu_invite_friend_item, R.string.title_invite_friend);
        assertEquals(ChooseContactActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals(25, invite.getIntExtra("action_type", 0));
        assertEquals(Intent.ACTION_CHOOSER, open(home, R.id.menu_feedback_item, R.string.feedback).getAction());
        Intent setting = open(home, R.id.menu_setting_item, R.string.setting);
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, setting).setup().visible().get();
        assertEquals(ChooseContactActivity.class.getName(),
                open(settings, R.id.setting_invite_friend_view, R.string.title_invite_friend).getComponent().getClassName());
        assertEquals(Intent.ACTION_CHOOSER, open(settings, R.id.setting_email_view, R.string.setting_email).getAction());
        open(settings, R.id.setting_language_view, R.string.setting_language);
        assertNotNull(shown(settings, ContextMenuDialog.class));
        open(settings, R.id.setting_deactive_account_view, R.string.setting_deactive_account);
        assertNotNull(shown(settings, PopupButtonFragment.class));
        open(settings, R.id.setting_about_view, R.string.setting_about);
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutFragment);
    }

    /** Taps the row as a person would: it must be on screen, tall enough to tap and show its label. */
    private static Intent open(Activity activity, int row, int label) {
        View view = activity.findViewById(row);
        float density = activity.getResources().getDisplayMetrics().density;
        assertTrue(activity.getResources().getResourceEntryName(row), view.isShown() && view.getHeight() >= 40 * density);
        assertEquals(activity.getString(label), ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
