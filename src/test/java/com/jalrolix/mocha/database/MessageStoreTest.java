/*
 * Checks that the app's DAOs store and reload chat data. A thread is inserted with a given unread
 * count and a text message is inserted in it. Reads by packet id, by thread, and after a
 * read-state update across the thread must return what was written. storedThread is the setup both
 * tests share. The tests rely on insertThread giving the thread the id that the messages and
 * lookups then use.
 */
package com.jalrolix.mocha.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.dao.MessageDao;
import com.jalrolix.mocha.database.dao.ThreadDao;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.message.TextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Messages and threads kept in the app's own schema (MochaDatabaseHelper) through its DAOs. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    private ChatThread storedThread(int unread) {
        ChatThread thread = new ChatThread();
        thread.setThreadType(0);
        thread.addMember("67077000002");
        thread.setNumOfUnreadMessage(unread);
        // After the insert, getId() yields the id that later serves as the message's thread id.
        ThreadDao.getInstance(app).insertThread(thread);
        return thread;
    }

    @Test
    public void aSentTextIsStoredAndReadBackByItsPacketIdAndInItsThread() {
        ChatThread thread = storedThread(0);
        // Built from the thread; the checks below expect it to come back as sent, with its
        // receiver and thread id kept.
        TextMessage sent = new TextMessage(thread, "67077000001", "67077000002", "hello");
        MessageDao.getInstance(app).insertMessage(sent);

        ChatMessage read = MessageDao.getInstance(app).findMessageByPacketId(sent.getPacketId());
        assertNotNull(read);
        assertEquals("hello", read.getContent());
        assertEquals("67077000002", read.getReceiver());
        assertEquals(thread.getId(), read.getThreadId());
        assertEquals(MessageQueries.MessageDirection.send, read.getDirection());
        // A limit of 20 is well above the one message inserted, so the count shows everything the
        // thread holds.
        List<ChatMessage> ofThread = MessageDao.getInstance(app).loadMessages(thread.getId(), 20, app.getMessageManager(), -1);
        assertEquals(1, ofThread.size());
    }

    @Test
    public void aThreadKeepsItsUnreadCountAndItsMessagesTheirReadState() {
        ChatThread thread = storedThread(3);
        // Read back from the database rather than from the object in hand, so the 3 checked is the
        // stored count.
        assertEquals(3, ThreadDao.getInstance(app).getThreadById(thread.getId()).getNumOfUnreadMessage());

        TextMessage message = new TextMessage(thread, "67077000001", "67077000002", "seen?");
        MessageDao.getInstance(app).insertMessage(message);
        // Sets read state 1 for the thread's messages, then fetches the message again to see the
        // stored state.
        MessageDao.getInstance(app).updateReadStateOfThread(thread.getId(), 1);
        assertEquals(1, MessageDao.getInstance(app).findMessageByPacketId(message.getPacketId()).getReadState());
    }
}
