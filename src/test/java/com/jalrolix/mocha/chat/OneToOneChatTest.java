package com.jalrolix.mocha.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.manager.MessageManager;

import org.jivesoftware.smack.c.t;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** J2: a text typed in the chat screen reaches the peer, is acked and delivered; the peer's reply is stored unread. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {
    private static final String ME = "67077118801";
    private static final String PEER = "67077118802";

    @Test
    public void aTypedTextIsSentDeliveredAndTheReplyCountsUnread() throws Exception {
        final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        ChatSignIn.signIn(app, ME);
        final MessageManager messages = app.getMessageManager();
        final ChatThread thread = messages.getOrCreateThreadByNumber(PEER);

        Intent open = new Intent(app, ChatActivity.class).putExtra("id", thread.getId()).putExtra("THREAD_IS_GROUP", 0);
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ChatActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.person_chat_detail_input_text)).setText("hello peer");
        activity.findViewById(R.id.person_chat_detail_send_reeng_text).performClick();

        final ChatMessage sent = thread.getMessages().get(thread.getMessages().size() - 1);
        assertEquals("hello peer", sent.getContent());
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HostApplication.servers.chat.stanzasFor(PEER).toString().contains("hello peer") && sent.getStatus() == 1;
            }
        });

        HostApplication.servers.chat.sendAs(PEER, "<message id=\"r1\" to=\"" + ME + "@reeng/reeng\" type=\"chat\">"
                + "<data xmlns=\"urn:app:packet\" kind=\"receipt\" type=\"chat\" subtype=\"event\"><id>" + sent.getPacketId()
                + "</id><state>delivered</state><seen>-1</seen></data></message>");
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sent.getStatus() == 3;
            }
        });

        screen.pause().stop().destroy();
        final int before = thread.getMessages().size();
        HostApplication.servers.chat.sendText(PEER, ME, "hello back");
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return thread.getMessages().size() > before;
            }
        });
        assertEquals("hello back", thread.getMessages().get(before).getContent());
        assertEquals(1, thread.getNumOfUnreadMessage());
    }

    /** The server resends a packet it has no receipt for: the second copy is neither stored nor counted. */
    @Test
    public void aResentPacketIsStoredOnce() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getMessageManager().isMessageLoaded();
            }
        });
        for (int i = 0; i < 2; i++) {
            t packet = new t();
            packet.setFrom("67077118803@reeng/reeng");
            packet.setPacketID("resent-1");
            packet.a(t.c_2.chat);
            packet.a(t.b_2.text);
            packet.setBody("once");
            app.getMessageManager().processIncomingMessage(app, packet);
        }
        ChatThread thread = app.getMessageManager().findExistingSoloThread("67077118803");
        assertEquals(1, thread.getMessages().size());
        assertEquals(1, thread.getNumOfUnreadMessage());
    }
}
