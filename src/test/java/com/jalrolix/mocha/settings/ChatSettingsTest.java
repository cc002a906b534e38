/*
 * Grants contact permissions, puts one phone-book entry in place, signs in, waits until the
 * contact manager knows that number, and marks it blocked. It then taps through chat settings, the
 * block list and the block button. It builds ChooseContactActivity from the intent the settings
 * screen started and checks that the chooser's horizontal list already holds just that contact.
 * Every step that waits for views to appear uses SignedIn.await.
 */
package com.jalrolix.mocha.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.jalrolix.mocha.activity.ChooseContactActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.contacts.PhoneBook;
import com.jalrolix.mocha.contacts.SignedIn;
import com.jalrolix.mocha.ui.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** Settings > chat settings opens; its blocked numbers go to the contact chooser preselected, to unblock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class ChatSettingsTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void chatSettingsOpenAndABlockedContactComesPreselectedToTheChooser() {
        // Granted before the phone book and the sign-in, so the contact manager can read the entry
        // once signed in.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneBook.install().add("Bento", "+670 7721 5512");
        SignedIn.as(app, "67077215511");
        // The entry is stored with a plus and spaces but looked up by bare digits. The lookup
        // succeeds only after the contact manager has loaded and matched the entry.
        assertTrue(SignedIn.await(() -> app.getContactManager().findPhoneNumberByNumber("67077215512") != null));
        app.getBlockChecker().setBlocked("67077215512", true);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        settings.findViewById(R.id.setting_chat_setting_view).performClick();
        assertTrue(SignedIn.await(() -> settings.findViewById(R.id.btn_on_block_list) != null));
        settings.findViewById(R.id.btn_on_block_list).performClick();
        assertTrue(SignedIn.await(() -> settings.findViewById(R.id.block_button) != null));
        settings.findViewById(R.id.block_button).performClick();
        // Robolectric records the start without launching anything, so the chooser is built by
        // hand from this intent, extras included.
        Intent toChooser = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(ChooseContactActivity.class.getName(), toChooser.getComponent().getClassName());

        ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class, toChooser).setup().visible().get();
        HorizontalListView chosen = chooser.findViewById(R.id.listview_horizon_choose_number);
        // Exactly one child: only the blocked number is preselected.
        assertTrue(SignedIn.await(() -> chosen.getChildCount() == 1));
        // The chip's text is the name saved in the phone book, not the number.
        assertEquals("Bento", ((TextView) chosen.getChildAt(0).findViewById(R.id.contact_avatar_text)).getText().toString());
    }
}
