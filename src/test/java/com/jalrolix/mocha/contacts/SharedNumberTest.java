/*
 * Checks that a number saved in two phone-book contacts keeps two phone-number entries under one
 * key, each with its own contact id. It also checks that a presence packet from that number
 * updates the entries without merging them. The steps run in order: permission, phone book, the
 * other user, sign-in, wait for the sync, then the presence.
 */
package com.jalrolix.mocha.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.manager.ContactManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

/** J1: a number saved in two contacts of the phone book stays in both when its owner's presence comes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class SharedNumberTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void aPresenceLeavesEachContactItsOwnNumber() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhoneBook phoneBook = PhoneBook.install();
        phoneBook.add("Ana", "+670 7733 9202");
        // This copy has no country prefix, yet both copies are expected under the same key.
        phoneBook.add("Ana work", "7733 9202"); // the same number saved in a second contact
        SignedIn.otherUser("67077339202");
        SignedIn.as(app, "67077339201");
        ContactManager contacts = app.getContactManager();
        // Two entries prove the duplicate was kept, and isMocha on the second shows the sync reply
        // has been applied.
        assertTrue(SignedIn.await(() -> contacts.getPhoneNumbersForKey("67077339202") != null
                && contacts.getPhoneNumbersForKey("67077339202").size() == 2
                && contacts.getPhoneNumbersForKey("67077339202").get(1).isMocha())); // the server's answer to the sync is in

        // A background-subtype presence is sent from the other user's account over the chat
        // server.
        HostApplication.servers.chat.sendAs("67077339202",
                "<presence><data xmlns=\"urn:app:packet\" kind=\"presence\" subtype=\"background\"/></presence>");
        // A positive last-active time shows the presence has reached the entries.
        assertTrue(SignedIn.await(() -> contacts.getPhoneNumbersForKey("67077339202").get(1).getLastActive() > 0));
        // The ids are compared as sets, so the entries may come back in either order, but both ids
        // must still be there.
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), new HashSet<>(Arrays.asList(
                contacts.getPhoneNumbersForKey("67077339202").get(0).getContactId(),
                contacts.getPhoneNumbersForKey("67077339202").get(1).getContactId())));
    }
}
