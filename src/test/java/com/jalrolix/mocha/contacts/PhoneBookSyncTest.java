package com.jalrolix.mocha.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.manager.ContactManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** J1: the phone book is read, sent to the server, and its app users come back marked. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class PhoneBookSyncTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void thePhoneBookReachesTheServerAndItsUsersAreMarked() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneBook phoneBook = PhoneBook.install();
        phoneBook.add("Ana", "+670 7733 0102");
        phoneBook.add("Bento", "7733 0103"); // local form, the account's region (TL) applies
        SignedIn.otherUser("67077330102");

        SignedIn.as(app, "67077330101");
        // Settings > sync contacts, the user's own resync (the login has started one already)
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_sync_contact_view).performClick();
        assertTrue(SignedIn.await(() -> app.getString(R.string.msg_sync_contact_success).equals(toastText())));

        ContactManager contacts = app.getContactManager();
        assertTrue(contacts.findPhoneNumberByNumber("67077330102").isMocha());
        assertEquals(new HashSet<>(Arrays.asList("67077330102", "67077330103")),
                HostApplication.servers.accounts.addressBook("67077330101"));
        assertFalse(contacts.findPhoneNumberByNumber("67077330103").isMocha());
    }

    /** The text of the app's last toast (its own layout, R.layout.custom_toast). */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }
}
