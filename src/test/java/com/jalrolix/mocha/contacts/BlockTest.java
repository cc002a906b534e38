package com.jalrolix.mocha.contacts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.manager.BlockChecker;
import com.jalrolix.mocha.manager.MessageManager;

import org.jivesoftware.smack.c.t;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;

/** J7: the chat's block switch tells the server, drops the number's messages, and undoes both. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class BlockTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void aBlockedNumberIsOnTheServerAndItsMessagesAreDroppedUntilUnblocked() {
        SignedIn.as(app, "67077330201");
        Set<String> serverBlocks = HostApplication.servers.accounts.blockSet("67077330201");
        BlockChecker blockChecker = app.getPreferenceManager(); // what ThreadSettingFragment.setBlockState calls
        MessageManager messages = app.getMessageManager();

        blockChecker.setBlocked("67077330202", true);
        assertTrue(SignedIn.await(() -> serverBlocks.contains("67077330202")));
        messages.processIncomingMessage(app, text("67077330202", "blk-1"));
        assertNull(messages.findExistingSoloThread("67077330202"));

        blockChecker.setBlocked("67077330202", false);
        assertTrue(SignedIn.await(() -> !serverBlocks.contains("67077330202")));
        messages.processIncomingMessage(app, text("67077330202", "blk-2"));
        assertNotNull(messages.findExistingSoloThread("67077330202"));
    }

    private static t text(String from, String id) {
        t packet = new t();
        packet.setFrom(from + "@reeng/reeng");
        packet.setPacketID(id);
        packet.a(t.c_2.chat);
        packet.a(t.b_2.text);
        packet.setBody("hello");
        return packet;
    }
}
