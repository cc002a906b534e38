/*
 * Exercises the app's own MessageManager on chat threads. One test finds or creates a solo thread
 * by number, one stores an incoming text packet, and one applies a delivery receipt to a sent
 * message. Before each test, the test waits for the threads the app loads at start, and each test
 * uses its own number so the threads already in that list do not mix with it.
 */
package com.jalrolix.mocha.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.message.TextMessage;

import org.jivesoftware.smack.c.ReceiptPacket;
import org.jivesoftware.smack.c.ChatMessagePacket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat rules the managers keep: one thread a number, unread counting, receipts. */
@RunWith(RobolectricTestRunner.class)
public class MessageManagerTest {
    /**
     * Robolectric builds a fresh Application for each test, and JUnit a fresh instance of this
     * class, so both fields belong to one test.
     */
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
    private final MessageManager messages = app.getMessageManager();

    /** The threads are loaded from the database by the start's own thread. */
    @Before
    public void waitForTheThreads() throws InterruptedException {
        // Polls at most 200 times, 25 ms apart, about 5 s in all; if loading never finishes, the
        // test goes on anyway instead of failing here.
        for (int i = 0; i < 200 && !messages.isMessageLoaded(); i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void aNumberHasOneThreadFoundAgainOnTheNextCall() {
        ChatThread first = messages.getOrCreateThreadByNumber("67077000011");
        // assertSame checks identity: the second call must return the very object created by the
        // first, not an equal copy.
        assertSame(first, messages.getOrCreateThreadByNumber("67077000011"));
        int ofNumber = 0;
        // Counting across all threads also catches a duplicate added beside the one that is
        // returned.
        for (ChatThread thread : messages.getThreads()) {
            if ("67077000011".equals(thread.getSoloNumber())) {
                ofNumber++;
            }
        }
        assertEquals(1, ofNumber);
    }

    @Test
    public void anIncomingTextIsStoredInItsThreadAndCountedUnread() {
        ChatMessagePacket packet = new ChatMessagePacket();
        // The sender is a full JID with domain and resource, while the thread is looked up by the
        // bare number, so the manager must strip both parts.
        packet.setFrom("67077000012@reeng/reeng");
        packet.setPacketID("in-1");
        packet.setChatType(ChatMessagePacket.ChatType.chat);
        packet.setSubType(ChatMessagePacket.SubType.text);
        packet.setBody("hi there");
        messages.processIncomingMessage(app, packet);

        ChatThread thread = messages.findExistingSoloThread("67077000012");
        // An unread count of exactly 1 shows the thread was new and the text was counted once; the
        // stored message is taken from the end of the thread's list.
        assertEquals(1, thread.getNumOfUnreadMessage());
        ChatMessage stored = thread.getMessages().get(thread.getMessages().size() - 1);
        assertEquals("hi there", stored.getContent());
        assertEquals(MessageQueries.MessageDirection.received, stored.getDirection());
    }

    @Test
    public void aDeliveryReceiptMovesTheSentMessageToDelivered() {
        ChatThread thread = messages.getOrCreateThreadByNumber("67077000013");
        TextMessage sent = new TextMessage(thread, "67077000001", "67077000013", "are you there");
        messages.insertNewMessage(thread, 0, sent);

        ReceiptPacket receipt = new ReceiptPacket();
        receipt.setFrom("67077000013@reeng/reeng");
        receipt.setChatType(ChatMessagePacket.ChatType.chat);
        // The receipt names the message only by its packet id, which ties it to the message
        // inserted above.
        receipt.addPacketId(sent.getPacketId());
        receipt.setState(ReceiptPacket.State.delivered);
        receipt.setSeenState(-1);
        messages.processDeliverPacket(app, receipt);
        // The receipt must update the same object the test holds, so the status is read from sent
        // itself.
        assertEquals(3, sent.getStatus());
    }
}
