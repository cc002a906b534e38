/*
 * Robolectric tests under the SignedIn application. Each signs in its own number, drives a profile
 * or settings screen, and checks the result in HostApplication.servers.accounts, in the account
 * manager or in the app's last toast. Name and birthday are typed into the views that appear after
 * ProfileActivity's more-action button is tapped. The status is typed into the SettingActivity
 * screen chosen by the fragment extra. One test takes that screen through a background round trip
 * before editing, and one checks that blank fields only bring validation toasts.
 */
package com.jalrolix.mocha.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ProfileActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.contacts.SignedIn;
import com.jalrolix.mocha.database.model.ReengAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J10 and J11: my name and status edited on their screens reach the server and stay on the account. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class ProfileEditTest {
    /**
     * Read when the test instance is built, which Robolectric does per test after creating the
     * SignedIn application.
     */
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void theNameTypedInPersonalInfoIsSavedOnTheServerAndTheAccount() {
        ReengAccount me = SignedIn.as(app, "67077330301");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.ab_more_action_btn).performClick();
        // The name field exists only once the views opened by the tapped button are attached,
        // hence the poll.
        SignedIn.await(() -> profile.findViewById(R.id.edit_name) != null);
        ((EditText) profile.findViewById(R.id.edit_name)).setText("Maria Soares");
        ((TextView) profile.findViewById(R.id.edit_date)).setText("15/08/1990");
        profile.findViewById(R.id.btn_continue).performClick();

        // The map is fetched once and the poll rereads this same map, so the check sees the new
        // name only if the server updates this map object.
        Map<String, Object> stored = HostApplication.servers.accounts.profile("67077330301");
        assertTrue(SignedIn.await(() -> "Maria Soares".equals(stored.get("name"))));
        // Both the account returned at sign-in and the account manager's current user must carry
        // the new name.
        assertEquals("Maria Soares", me.getName());
        assertEquals("Maria Soares", app.getAccountManager().getCurrentUser().getName());
    }

    @Test
    public void theStatusTypedInEditStatusIsSavedOnTheServerAndTheAccount() {
        SignedIn.as(app, "67077330302");
        Intent intent = new Intent(app, SettingActivity.class).putExtra("fragment", 6); // ProfileActivity.addNewContact
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.edit_status_content)).setText("at the beach");
        screen.findViewById(R.id.edit_status_update).performClick();

        Map<String, Object> stored = HostApplication.servers.accounts.profile("67077330302");
        assertTrue(SignedIn.await(() -> "at the beach".equals(stored.get("status"))));
        // The local status is polled on its own, so the test does not assume it is set when the
        // server already has the value.
        assertTrue(SignedIn.await(() -> "at the beach".equals(app.getAccountManager().getCurrentUser().getStatus())));
    }

    @Test
    public void aStatusUpdatedAfterTheAppCameBackIsConfirmedOnTheScreen() {
        SignedIn.as(app, "67077330304");
        Intent intent = new Intent(app, SettingActivity.class).putExtra("fragment", 6);
        // setup() creates, starts and resumes the screen. The chain below then takes it through a
        // full pause-to-resume cycle before the status is typed.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        controller.pause().stop().saveInstanceState(new Bundle()).restart().resume(); // the app went to the background and came back
        SettingActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.edit_status_content)).setText("back home");
        screen.findViewById(R.id.edit_status_update).performClick();

        // Success here is judged only by the toast text equalling update_info_ok.
        assertTrue(SignedIn.await(() -> app.getString(R.string.update_info_ok).equals(toastText())));
    }

    @Test
    public void aMissingNameOrBirthdayIsRefusedOnTheScreenAndNothingIsSent() {
        SignedIn.as(app, "67077330303");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.ab_more_action_btn).performClick();
        SignedIn.await(() -> profile.findViewById(R.id.edit_name) != null);
        EditText name = profile.findViewById(R.id.edit_name);
        TextView birthday = profile.findViewById(R.id.edit_date);

        // Two spaces must count as a missing name. The birthday is valid, so only the name message
        // can appear.
        name.setText("  ");
        birthday.setText("15/08/1990");
        profile.findViewById(R.id.btn_continue).performClick();
        // Waits for any toast and then asserts its text, so a wrong first toast fails with both
        // texts in the message.
        SignedIn.await(() -> toastText() != null);
        assertEquals(app.getString(R.string.msg_validate_name), toastText());

        name.setText("Maria");
        birthday.setText("");
        profile.findViewById(R.id.btn_continue).performClick();
        // The name toast stays the latest until another is shown, so this wait looks for the
        // birthday text itself rather than any toast.
        SignedIn.await(() -> app.getString(R.string.msg_validate_birthday).equals(toastText()));
        assertEquals(app.getString(R.string.msg_validate_birthday), toastText());
        // A null name on the server shows that neither refused tap sent the fields.
        assertNull(HostApplication.servers.accounts.profileOf("67077330303").get("name"));
    }

    /** The text of the app's last toast (its own layout, R.layout.custom_toast). */
    private static String toastText() {
        // Null when no toast has been shown yet. Otherwise the text is read from the view with id
        // text inside the toast's own view.
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }
}
