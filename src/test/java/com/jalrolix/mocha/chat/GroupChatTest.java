package com.jalrolix.mocha.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.message.TextMessage;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.network.connection.RequestInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** J4: a group created as ChooseNumberFragment's CreateGroupTask does exists on the server, is a type-1 thread, and carries messages to its members. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private static final String ME = "67077118811";
    private static final String A = "67077118812";
    private static final String B = "67077118813";

    @Test
    public void aCreatedGroupHasItsMembersAndAMessageReachesThem() throws Exception {
        final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        ChatSignIn.signIn(app, ME);
        final MessageManager messages = app.getMessageManager();

        // CreateGroupTask.doInBackground: the default name, the own number dropped, then privacy
        final ArrayList<String> members = new ArrayList<String>(Arrays.asList(A, B, ME));
        members.remove(ME);
        RequestInfo created = messages.sendCreateGroupRequest(app.getString(R.string.group_name_default), members);
        assertEquals(200, created.getErrorCode());
        final ChatThread group = (ChatThread) created.getData();
        assertNotNull(group);
        assertEquals(200, messages.sendGroupPrivacy(group, true).getErrorCode());

        assertEquals(1, group.getThreadType());
        assertTrue(HostApplication.servers.chat.groupMembers(group.getServerId()).containsAll(Arrays.asList(ME, A, B)));
        assertTrue(messages.getThreads().contains(group));

        TextMessage text = new TextMessage(group, ME, group.getServerId(), "hello group");
        assertTrue(messages.insertNewMessage(group, 1, text));
        messages.sendXmppMessage(text, group);
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HostApplication.servers.chat.stanzasFor(A).toString().contains("hello group")
                        && HostApplication.servers.chat.stanzasFor(B).toString().contains("hello group");
            }
        });

        // and a member's text comes back into the same thread, under that member's number
        final int before = group.getMessages().size();
        HostApplication.servers.chat.sendAs(A, "<message id=\"ga1\" to=\"" + group.getServerId() + "@muc.reeng\" type=\"groupchat\">"
                + "<body>hi all</body><data xmlns=\"urn:app:packet\" kind=\"message\" type=\"groupchat\" subtype=\"text\"/></message>");
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return group.getMessages().size() > before;
            }
        });
        assertEquals("hi all", group.getMessages().get(before).getContent());
        assertEquals(A, group.getMessages().get(before).getSender());
    }
}
