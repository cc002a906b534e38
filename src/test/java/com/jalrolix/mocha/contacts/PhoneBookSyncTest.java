/*
 * Checks the contact sync end to end. Two phone book entries, only one of them a registered user,
 * are read at sign-in and again from the settings' sync row. The server's stored address book for
 * the account and the user flag on each synced contact are then compared. Next the contact list is
 * opened, the registered contact's avatar is tapped, and the detail activity is built from the
 * started intent and must show the name. The helpers find a list row by contact name and read the
 * last toast's text.
 */
package com.jalrolix.mocha.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ContactDetailActivity;
import com.jalrolix.mocha.activity.ContactListActivity;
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

/** J1: the phone book is read, sent to the server, its app users come back marked, and a synced contact opens its detail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class PhoneBookSyncTest {
    /**
     * The SignedIn Application for this test; each test gets a new one.
     */
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void thePhoneBookReachesTheServerAndItsUsersAreMarked() {
        // Granted before sign-in, so that the sync it starts may query the provider.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneBook phoneBook = PhoneBook.install();
        phoneBook.add("Ana", "+670 7733 0102");
        phoneBook.add("Bento", "7733 0103"); // local form, the account's region (TL) applies
        // Only the first entry is a user on the server, so only it should come back marked.
        SignedIn.otherUser("67077330102");

        SignedIn.as(app, "67077330101");
        // Settings > sync contacts, the user's own resync (the login has started one already)
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The success toast is the sign that this resync has finished; await polls for it while
        // the main looper runs.
        settings.findViewById(R.id.setting_sync_contact_view).performClick();
        assertTrue(SignedIn.await(() -> app.getString(R.string.msg_sync_contact_success).equals(toastText())));

        ContactManager contacts = app.getContactManager();
        // Read without waiting, so the marking must already be stored by the time the toast shows.
        assertTrue(contacts.findPhoneNumberByNumber("67077330102").isMocha());
        // Both entries reach the server as digits only, with the 670 prefix, including the one
        // entered in local form.
        assertEquals(new HashSet<>(Arrays.asList("67077330102", "67077330103")),
                HostApplication.servers.accounts.addressBook("67077330101"));
        assertFalse(contacts.findPhoneNumberByNumber("67077330103").isMocha());

        // the contact list: a tap on Ana's avatar opens her detail screen
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().visible().get();
        ListView rows = list.findViewById(R.id.fragment_contact_listview);
        // The list fills after the activity starts, so the row is awaited.
        assertTrue(SignedIn.await(() -> rowOf(rows, "Ana") != null));
        // The click goes to the avatar frame of a row view built by the adapter; the started
        // intent is then taken from the list activity's shadow.
        rowOf(rows, "Ana").findViewById(R.id.item_contact_view_avatar_frame).performClick();
        Intent detail = Shadows.shadowOf(list).getNextStartedActivity();
        ContactDetailActivity screen = Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().visible().get();
        // A detail screen that is not finishing shows that it accepted the intent.
        assertFalse(screen.isFinishing());
        assertEquals("Ana", ((TextView) screen.findViewById(R.id.profile_name)).getText().toString());
    }

    /** The row of the list that shows this contact. */
    private static View rowOf(ListView rows, String name) {
        // Builds a new view through the adapter rather than using the one on screen, and gives
        // null until the adapter holds the contact.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            Object item = rows.getAdapter().getItem(i);
            if (item instanceof ContactModel && name.equals(((ContactModel) item).getName())) {
                return rows.getAdapter().getView(i, null, rows);
            }
        }
        return null;
    }

    /** The text of the app's last toast (its own layout, R.layout.custom_toast). */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown yet, so await keeps polling instead of failing.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }
}
