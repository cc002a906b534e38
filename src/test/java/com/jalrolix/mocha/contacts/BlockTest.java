/*
 * Checks under Robolectric that blocking a number adds it to the account's block set on the server
 * and stops its incoming messages from opening a thread, and that unblocking undoes both. Two
 * blocking paths are checked: the BlockChecker switch and the settings screen's block-list
 * chooser. The test runs as one ordered sequence: grant contacts permission, fill the phone book,
 * sign in and wait for the sync, then block, send a message, unblock and send again on each path.
 * Two helpers feed the chooser's result back to the settings screen and build the incoming chat
 * packet.
 */
package com.jalrolix.mocha.contacts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.manager.BlockChecker;
import com.jalrolix.mocha.manager.MessageManager;

import org.jivesoftware.smack.c.ChatMessagePacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;

/** J7: the chat's block switch and the block list tell the server, drop the number's messages, and undo both. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class BlockTest {
    /**
     * The cast only works because the application configured for this class is an
     * ApplicationController.
     */
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void aBlockedNumberIsOnTheServerAndItsMessagesAreDroppedUntilUnblocked() {
        // Permission is granted before the phone book is filled and before sign-in, so the contact
        // sync can read the contacts.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // The number is saved with a plus sign and spaces, while the lookups below use the bare
        // digits, so the test expects the app to match both forms.
        PhoneBook.install().add("Dino", "+670 7721 8012");
        SignedIn.otherUser("67077218012");
        SignedIn.as(app, "67077330201");
        // The awaits below poll this same Set object, so they only pass if it reflects blocks made
        // after this call.
        Set<String> serverBlocks = HostApplication.servers.accounts.blockSet("67077330201");
        BlockChecker blockChecker = app.getPreferenceManager(); // what ThreadSettingFragment.setBlockState calls
        MessageManager messages = app.getMessageManager();
        // the contacts synced: the list shows Dino as a user
        assertTrue(SignedIn.await(() -> app.getContactManager().findPhoneNumberByNumber("67077218012") != null
                && app.getContactManager().findPhoneNumberByNumber("67077218012").isMocha()));

        // This number is not in the phone book, so the switch path is checked for a number outside
        // the contacts.
        blockChecker.setBlocked("67077330202", true);
        assertTrue(SignedIn.await(() -> serverBlocks.contains("67077330202")));
        messages.processIncomingMessage(app, text("67077330202", "blk-1"));
        // A null thread right after processing means the message was dropped, not only hidden.
        assertNull(messages.findExistingSoloThread("67077330202"));

        blockChecker.setBlocked("67077330202", false);
        assertTrue(SignedIn.await(() -> !serverBlocks.contains("67077330202")));
        messages.processIncomingMessage(app, text("67077330202", "blk-2"));
        assertNotNull(messages.findExistingSoloThread("67077330202"));

        // the block list (chat settings' row, SettingMessageFragment): its block button's chooser,
        // Dino's row ticked, done; then the same chooser with Dino unticked
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        settings.openBlockList();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.block_button).performClick();
        blockListChooser(settings, "67077218012");
        assertTrue(SignedIn.await(() -> serverBlocks.contains("67077218012")));
        messages.processIncomingMessage(app, text("67077218012", "blk-3"));
        assertNull(messages.findExistingSoloThread("67077218012"));

        settings.findViewById(R.id.block_button).performClick();
        blockListChooser(settings, "67077218012");
        // An empty set, rather than a missing entry, also proves the earlier unblock left nothing
        // behind on the server.
        assertTrue(SignedIn.await(() -> serverBlocks.isEmpty()));
        messages.processIncomingMessage(app, text("67077218012", "blk-4"));
        assertNotNull(messages.findExistingSoloThread("67077218012"));
    }

    /** The chooser the block button opened: the number's row tapped, done, its result back to the settings screen. */
    private static void blockListChooser(SettingActivity settings, String number) {
        // Takes the next start-for-result queued by the click; if the click started nothing, this
        // is null and the next line fails the test.
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        // The result intent built by Chooser.choose is delivered back to the settings screen as an
        // OK result for the recorded request.
        Shadows.shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, Chooser.choose(chooser.intent, number));
    }

    private static ChatMessagePacket text(String from, String id) {
        ChatMessagePacket packet = new ChatMessagePacket();
        // The sender is given in user@domain/resource form, with the bare number as the user part
        // that the thread lookups use.
        packet.setFrom(from + "@reeng/reeng");
        packet.setPacketID(id);
        // The chat type and text subtype make the packet a one-to-one text message, the kind that
        // opens a solo thread.
        packet.setChatType(ChatMessagePacket.ChatType.chat);
        packet.setSubType(ChatMessagePacket.SubType.text);
        packet.setBody("hello");
        return packet;
    }
}
