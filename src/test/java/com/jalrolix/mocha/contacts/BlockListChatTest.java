/*
 * Checks that tapping a number in the block list opens a chat with it even when no thread exists
 * yet: the number is blocked and synced to the accounts server, the block list is opened from
 * settings, and the started intent must carry the id of the thread that now exists. The block is
 * lifted at the end because the preference store persists after the test.
 */
package com.jalrolix.mocha.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** J7: a tap on a number of the block list opens its chat (one app per JVM, as BlockTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class BlockListChatTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void aBlockedNumberWithNoChatOpensItsChatFromTheBlockList() {
        SignedIn.as(app, "67077330203");
        app.getPreferenceManager().setBlocked("67077330204", true);
        // The block must first reach the accounts server's block set for the account.
        assertTrue(SignedIn.await(() -> HostApplication.servers.accounts.blockSet("67077330203").contains("67077330204")));
        // No solo thread exists beforehand, so the tap must create one.
        assertNull(app.getMessageManager().findExistingSoloThread("67077330204"));

        // visible() attaches the window, so the list can lay out its rows.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().visible().get();
        settings.openBlockList();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView list = settings.findViewById(R.id.fragment_block_listview);
        // Clicks position 0 with no view, the only blocked number.
        list.performItemClick(null, 0, 0);
        Intent chat = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The thread found now must be the one whose id the intent carries under "id".
        assertEquals(app.getMessageManager().findExistingSoloThread("67077330204").getId(), chat.getIntExtra("id", -1));
        app.getPreferenceManager().setBlocked("67077330204", false); // the block list's store outlives the test
    }
}
