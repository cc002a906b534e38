/*
 * Checks the notification path for incoming messages while the app has no chat screen open. The
 * first test signs in, creates IMService, and has a peer send a text. It waits for notification
 * 4000 to open that peer's thread in ChatActivity, then takes the QuickReplyActivity the app
 * started and sends an answer from it. The answer must reach the peer, the reply screen must
 * finish, and the notification must go. The second test builds a received fake_mo message by hand
 * and hands it straight to the quick reply screen to check for its Accept button.
 */
package com.jalrolix.mocha.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.QuickReplyActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/** J13: an incoming text while the app is hidden posts the chat notification and opens the quick reply, whose answer reaches the peer and clears the notification. */
@RunWith(RobolectricTestRunner.class)
public class IncomingNotificationTest {
    private static final String ME = "67077118821";
    private static final String PEER = "67077118822";

    @Test
    public void anIncomingTextIsNotifiedAndAnsweredFromTheQuickReply() throws Exception {
        final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        ChatSignIn.signIn(app, ME);
        // The IM service is only created, not started or bound; creating it is enough for the
        // incoming text to be handled here.
        Robolectric.buildService(IMService.class).create();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        for (ChatThread left : app.getMessageManager().getThreads()) {
            left.setNumOfUnreadMessage(0); // threads of earlier tests in this JVM share the static DAOs' database
        }
        // Unread counts were reset just above, so any notification that appears comes from this
        // text.
        HostApplication.servers.chat.sendText(PEER, ME, "are you there");
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ChatThread thread = app.getMessageManager().findExistingSoloThread(PEER);
                // Notification 4000 is read on each pass and counts only once its content intent
                // carries this peer's thread id, so a notification already posted for another
                // thread does not end the wait.
                Notification shown = Shadows.shadowOf(notifications).getNotification(4000);
                return thread != null && shown != null
                        && Shadows.shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("id", -1) == thread.getId();
            }
        });
        ChatThread thread = app.getMessageManager().findExistingSoloThread(PEER);
        Notification shown = Shadows.shadowOf(notifications).getNotification(4000);
        // The content intent stores the intent it will fire, so the screen it opens and its id
        // extra can be checked directly.
        Intent opens = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(thread.getId(), opens.getIntExtra("id", -1));

        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in the queue, so
                // getNextStartedActivity below can take that same intent.
                return Shadows.shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent quick = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(quick);
        assertEquals(QuickReplyActivity.class.getName(), quick.getComponent().getClassName());
        // The quick reply is built from the app's own intent, so it sees the extras the
        // incoming-message path put there.
        QuickReplyActivity reply = Robolectric.buildActivity(QuickReplyActivity.class, quick).setup().get();
        ((EditText) reply.findViewById(R.id.person_chat_detail_input_text)).setText("yes I am");
        reply.findViewById(R.id.person_chat_detail_send_reeng_text).performClick();
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HostApplication.servers.chat.stanzasFor(PEER).toString().contains("yes I am");
            }
        });
        // Checked after the peer has the text: sending from the quick reply also finishes the
        // screen.
        assertTrue(reply.isFinishing());
        // answered, the chat is read: its notification goes
        ChatSignIn.waitFor(() -> Shadows.shadowOf(notifications).getNotification(4000) == null);
    }

    /** An incoming invite to accept (a fake_mo message) shows in the quick reply with its Accept button. */
    @Test
    public void anInviteShowsInTheQuickReply() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        // Reuses ME from the first test; sign-in is repeated because each test runs against a new
        // application.
        ChatSignIn.signIn(app, ME);
        ChatThread thread = app.getMessageManager().getOrCreateThreadByNumber(PEER);
        // The message goes neither to the server nor into the thread; it exists only as the intent
        // extra passed below.
        ChatMessage invite = new ChatMessage(thread.getThreadType(), MessageQueries.MessageType.fake_mo);
        invite.setThreadId(thread.getId());
        invite.setSender(PEER);
        invite.setReceiver(ME);
        invite.setDirection(MessageQueries.MessageDirection.received);
        invite.setContent("join my room");
        invite.setTime(System.currentTimeMillis());
        Intent quick = new Intent(app, QuickReplyActivity.class).putExtra("reengMessage", invite);
        QuickReplyActivity reply = Robolectric.buildActivity(QuickReplyActivity.class, quick).setup().visible().get();
        ListView rows = reply.findViewById(R.id.list_message);
        // Rows appear after setup, so the wait ends when the list has drawn at least one child.
        ChatSignIn.waitFor(() -> rows.getChildCount() > 0);
        // The invite is taken to be the newest row, so the button is looked up in the last visible
        // child.
        Button accept = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.btn_invite_friend);
        assertEquals(app.getString(R.string.accept), accept.getText().toString());
    }
}
