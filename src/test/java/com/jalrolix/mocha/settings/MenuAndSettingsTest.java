/*
 * One long Robolectric test signs in, names the user and checks Home's top bar, tab strip and
 * sliding side menu by their layout. Shown buttons must not overlap, the tabs must be tall enough,
 * and the friends title must differ in colour from the strip. It then taps each menu row and each
 * settings row through open, which checks that the row is shown, at least 40 dp high and labelled
 * before clicking, and returns the intent the click started. Rows that show a dialog or fragment
 * instead are checked through shown or the fragment container, and x positions come from screenX.
 */
package com.jalrolix.mocha.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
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
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.fragment.AboutFragment;
import com.jalrolix.mocha.ui.ContextMenuDialog;
import com.jalrolix.mocha.ui.MySlidingLayout;
import com.jalrolix.mocha.ui.PagerSlidingTabStrip;
import com.jalrolix.mocha.ui.PopupButtonFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Home's side menu and the settings screen show their rows, each labelled, and each opens what its code opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class MenuAndSettingsTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void theHomeMenuAndTheSettingsRowsAreLabelledAndOpenTheirScreens() {
        ReengAccount me = SignedIn.as(app, "67077215010");
        me.setName("Ana"); // the personal-info step: Home sends a user with no name back to sign-up
        app.getAccountManager().saveUser(me);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        // Checked first, because a Home that sends the user back is already finishing.
        assertFalse(home.isFinishing());
        View menuButton = home.findViewById(R.id.ab_home_icon);
        assertTrue(menuButton.isShown() && menuButton.getBackground() != null && menuButton.getWidth() > 0);
        int end = 0; // the top bar's shown buttons lie side by side, none over another
        for (int id : new int[]{R.id.ab_create_solo_btn, R.id.ab_listen_btn, R.id.ab_bell_btn, R.id.ab_play_list, R.id.ab_more_btn, R.id.ab_home_icon}) {
            View button = home.findViewById(id);
            if (button.isShown()) {
                // Shown buttons must run left to right in list order. A button at x 300 with width
                // 48 sets end to 348, so the next shown one must start at 348 or later. Hidden
                // buttons are skipped and leave end as it was.
                assertTrue(home.getResources().getResourceEntryName(id), screenX(button) >= end);
                end = screenX(button) + button.getWidth();
            }
        }
        // the tabs: tall enough to tap, each title in a colour its strip does not have
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) home.findViewById(R.id.home_tabs);
        // The title sits three levels down: the strip's first child, that child's first child, and
        // its first child. A different tab layout breaks this chain of casts.
        TextView friends = (TextView) ((ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // The tab shows its string in upper case, compared here using the default locale's
        // upper-casing.
        assertEquals(home.getString(R.string.tab_friend).toUpperCase(), friends.getText().toString());
        // 40 dp in pixels, for example 80 px at density 2. The colour comparison needs the strip's
        // background to be a plain ColorDrawable.
        assertTrue(tabs.getHeight() >= 40 * home.getResources().getDisplayMetrics().density && tabs.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) tabs.getBackground()).getColor() != friends.getCurrentTextColor());
        menuButton.performClick();
        // the pane slides on the frames a phone draws: here the test draws them, the clock moving on
        MySlidingLayout sliding = (MySlidingLayout) home.findViewById(R.id.sliding_layout);
        // Each call of the lambda is one frame. The condition is rechecked after the draw, so the
        // loop ends on the first frame where the pane reports open.
        assertTrue(SignedIn.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            home.getWindow().getDecorView().draw(new Canvas());
            return sliding.isOpen();
        }));
        // a person sees the menu's rows: the content pane has moved off them
        View settingRow = home.findViewById(R.id.menu_setting_item);
        // The setting row's right edge must not pass the left edge of the sliding layout's second
        // child, the pane checked here as the content.
        assertTrue(screenX(settingRow) + settingRow.getWidth() <= screenX(sliding.getChildAt(1)));

        assertEquals(ContactListActivity.class.getName(), open(home, R.id.menu_contact_item, R.string.contact).getComponent().getClassName());
        Intent invite = open(home, R.id.menu_invite_friend_item, R.string.title_invite_friend);
        assertEquals(ChooseContactActivity.class.getName(), invite.getComponent().getClassName());
        // Defaults to 0 when the extra is missing, so an intent without action_type fails against
        // 25.
        assertEquals(25, invite.getIntExtra("action_type", 0));
        // Feedback starts a chooser, so only its action is checked, not a component.
        assertEquals(Intent.ACTION_CHOOSER, open(home, R.id.menu_feedback_item, R.string.feedback).getAction());
        Intent setting = open(home, R.id.menu_setting_item, R.string.setting);
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());

        // Built from the intent the menu row started, so it carries whatever extras Home put in.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, setting).setup().visible().get();
        // contacts may be written: "Add a friend" opens the phone's new-contact screen
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        Intent insert = open(settings, R.id.setting_add_friend_view, R.string.setting_add_friend);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
        assertEquals(ChooseContactActivity.class.getName(),
                open(settings, R.id.setting_invite_friend_view, R.string.title_invite_friend).getComponent().getClassName());
        assertEquals(Intent.ACTION_CHOOSER, open(settings, R.id.setting_email_view, R.string.setting_email).getAction());
        // The language and deactivate rows start no activity, so open returns null for them, and
        // the fragments they show are looked up instead.
        open(settings, R.id.setting_language_view, R.string.setting_language);
        assertNotNull(shown(settings, ContextMenuDialog.class));
        open(settings, R.id.setting_deactive_account_view, R.string.setting_deactive_account);
        assertNotNull(shown(settings, PopupButtonFragment.class));
        open(settings, R.id.setting_about_view, R.string.setting_about);
        // About replaces the screen's fragment container instead of starting an activity.
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AboutFragment);
    }

    /** Taps the row as a person would: it must be on screen, tall enough to tap and show its label. */
    private static Intent open(Activity activity, int row, int label) {
        View view = activity.findViewById(row);
        float density = activity.getResources().getDisplayMetrics().density;
        // The row's resource name is the failure message. At density 1.5 the row must be at least
        // 60 px high.
        assertTrue(activity.getResources().getResourceEntryName(row), view.isShown() && view.getHeight() >= 40 * density);
        // The label is read from child 0, so every row passed here must be a ViewGroup whose first
        // child is a TextView.
        assertEquals(activity.getString(label), ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString());
        view.performClick();
        // Idling lets anything the click posted run before the recorded start is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Removes and returns the next recorded start, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static int screenX(View view) {
        int[] at = new int[2];
        // Screen coordinates, so views in different parents, such as the menu row and the content
        // pane, compare directly.
        view.getLocationOnScreen(at);
        return at[0];
    }

    private static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        // Returns the first attached support fragment of the given type, or null when there is
        // none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
