/*
 * Tests one-to-one chat through the real chat screen and the message manager, with a chat server
 * playing the peer's side. Each test signs in its own number, opens ChatActivity on a thread, and
 * waits with ChatSignIn.waitFor for stanzas, message status or the list's contents. The helper
 * receive builds incoming packets on the wire, and store inserts message kinds that no packet
 * carries. Both share the static counter sent for unique packet ids. The helpers shown and row
 * fetch a message's view: shown builds a detached view, while row scrolls the list so it can
 * return the laid-out child.
 */
package com.jalrolix.mocha.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.WebViewActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageDirection;
import com.jalrolix.mocha.database.enums.MessageQueries.MessageType;
import com.jalrolix.mocha.manager.MessageManager;
import com.jalrolix.mocha.ui.ContextMenuDialogFragment;

import org.jivesoftware.smack.c.ChatMessagePacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** J2: a text typed in the chat screen reaches the peer, is acked and delivered; the peer's reply is stored unread. */
@RunWith(RobolectricTestRunner.class)
public class OneToOneChatTest {
    /**
     * Each test signs in a number of its own, so one test's threads and unread counts do not add
     * to another's.
     */
    private static final String ME = "67077118801";
    private static final String PEER = "67077118802";
    private static final String FRIEND_ME = "67077217001";
    private static final String FRIEND = "67077217002";
    private static final String MUSIC_ME = "67077217003";

    @Test
    public void aTypedTextIsSentDeliveredAndTheReplyCountsUnread() throws Exception {
        final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        ChatSignIn.signIn(app, ME);
        final MessageManager messages = app.getMessageManager();
        final ChatThread thread = messages.getOrCreateThreadByNumber(PEER);

        Intent open = new Intent(app, ChatActivity.class).putExtra("id", thread.getId()).putExtra("THREAD_IS_GROUP", 0);
        // The screen is set up but not made visible; the send button is clicked anyway.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ChatActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.person_chat_detail_input_text)).setText("hello peer");
        activity.findViewById(R.id.person_chat_detail_send_reeng_text).performClick();

        // The newest message is read straight after the click with no wait, so the send must add
        // it to the thread during the click.
        final ChatMessage sent = thread.getMessages().get(thread.getMessages().size() - 1);
        assertEquals("hello peer", sent.getContent());
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits both for the server to pass the text to the peer and for the local message
                // to reach status 1.
                return HostApplication.servers.chat.stanzasFor(PEER).toString().contains("hello peer") && sent.getStatus() == 1;
            }
        });

        // The peer's receipt names the sent message by its packet id with state delivered; the
        // wait below expects status 3 after it.
        HostApplication.servers.chat.sendAs(PEER, "<message id=\"r1\" to=\"" + ME + "@reeng/reeng\" type=\"chat\">"
                + "<data xmlns=\"urn:app:packet\" kind=\"receipt\" type=\"chat\" subtype=\"event\"><id>" + sent.getPacketId()
                + "</id><state>delivered</state><seen>-1</seen></data></message>");
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sent.getStatus() == 3;
            }
        });

        // The chat screen is destroyed before the peer replies, so the reply is not read on
        // arrival and counts as unread.
        screen.pause().stop().destroy();
        final int before = thread.getMessages().size();
        HostApplication.servers.chat.sendText(PEER, ME, "hello back");
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return thread.getMessages().size() > before;
            }
        });
        // The reply is the first message added after the size recorded before sending, so it sits
        // at index before.
        final ChatMessage reply = thread.getMessages().get(before);
        assertEquals("hello back", reply.getContent());
        assertEquals(1, thread.getNumOfUnreadMessage());

        // Opening the chat again reads it: the count goes to zero and the peer is told it was seen.
        screen = Robolectric.buildActivity(ChatActivity.class, open).setup();
        // Reopening the chat must zero the unread count and send the peer a receipt that names the
        // reply's packet id with seen 1.
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String toPeer = HostApplication.servers.chat.stanzasFor(PEER).toString();
                return thread.getNumOfUnreadMessage() == 0 && toPeer.contains("<id>" + reply.getPacketId() + "</id>")
                        && toPeer.contains("<seen>1</seen>");
            }
        });
        screen.pause().stop().destroy();
    }

    /**
     * With the chat open, what the friend sends (image, sticker, voice, contact, location, a link,
     * a video, a listen-together invite) and the stored kinds no packet carries (a greeting
     * sticker, a search rank) show as rows; a link opens in the app's web view, and a deleted row
     * leaves the screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen: a listen-together invite with its song is taller than the default small one's list
    public void everyKindOfReceivedMessageShowsAndALinkOpensInTheApp() throws Exception {
        final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        ChatSignIn.signIn(app, FRIEND_ME);
        final ChatThread thread = app.getMessageManager().getOrCreateThreadByNumber(FRIEND);
        Intent open = new Intent(app, ChatActivity.class).putExtra("id", thread.getId()).putExtra("THREAD_IS_GROUP", 0);
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, open).setup().visible();
        ChatActivity activity = screen.get();

        // Seven messages come through receive in a fixed order; each list index later checked is
        // that message's arrival position.
        receive("image", null, "<file_name>beach.jpg</file_name><file_id>f1</file_id><size>3</size><ratio>1.5</ratio>");
        receive("voicesticker", null, "<collection_id>-1</collection_id><sticker_id>2</sticker_id>");
        receive("voicemail", null, "<file_name>v.aac</file_name><file_id>f2</file_id><size>3</size><duration>4</duration>");
        receive("contact", null, "<file_id>Maria Soares</file_id><contact>67077217099</contact>");
        receive("location", "Rua de Dili", "<sub_info>-8.55</sub_info><extra_info>125.57</extra_info>");
        receive("text", "news at https://example.org/news today", "");
        receive("sharevideov2", null, "<file_name>clip.mp4</file_name><file_id>f3</file_id><size>3</size><duration>7</duration>");
        final long song = HostApplication.servers.api.addSong("Hamutuk 217001", "Grupu Rai", new byte[]{1, 2, 3});
        // The listen-together invite is built by hand because its kind is music, whereas receive
        // always writes kind message.
        HostApplication.servers.chat.sendAs(FRIEND, "<message id=\"k" + (++sent) + "\" to=\"" + FRIEND_ME + "@reeng/reeng\" type=\"chat\">"
                + "<data xmlns=\"urn:app:packet\" kind=\"music\" type=\"chat\" subtype=\"music_invite\">"
                + "<room_id>m1</room_id><media_id>" + song + "</media_id></data></message>");
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for all eight received messages, counting on this newly signed-in number's
                // thread starting empty.
                return thread.getMessages().size() == 8;
            }
        });
        // Two kinds no packet carries are stored directly, bringing the count to ten.
        store(app, thread, MessageType.greeting_voicesticker, "Happy new year");
        store(app, thread, MessageType.diemthi_chiase, "Ana ranks 3rd");
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return thread.getMessages().size() == 10;
            }
        });
        final ListView list = (ListView) activity.findViewById(R.id.thread_detail_list_view);
        // The expected kinds follow arrival order, from image through the invite, then the two
        // stored rows.
        MessageType[] kinds = {MessageType.image, MessageType.voiceSticker, MessageType.voicemail, MessageType.shareContact,
                MessageType.shareLocation, MessageType.text, MessageType.shareVideo, MessageType.inviteShareMusic,
                MessageType.greeting_voicesticker, MessageType.diemthi_chiase};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], thread.getMessages().get(i).getMessageType());
            // Each row draws and fits on the screen: a person reads a message without scrolling through it.
            assertTrue(kinds[i] + " " + row(list, i).getHeight() + " of " + list.getHeight(), row(list, i).getHeight() < list.getHeight());
        }
        // shown builds a detached view, which is enough for visibility and text but has no height,
        // so height checks use row.
        assertEquals(View.VISIBLE, shown(list, 0, R.id.message_detail_file_item_content).getVisibility());
        assertEquals(View.VISIBLE, shown(list, 1, R.id.message_detail_file_item_content).getVisibility());
        // The voicemail's duration field of 4 shows as "00:04"; the video's 7 below shows as
        // "00:07".
        assertEquals("00:04", ((TextView) shown(list, 2, R.id.voicemail_detail_length)).getText().toString());
        assertEquals("Maria Soares", ((TextView) shown(list, 3, R.id.message_text_content)).getText().toString());
        assertEquals("Rua de Dili", ((TextView) shown(list, 4, R.id.message_text_content)).getText().toString());
        assertEquals("00:07", ((TextView) row(list, 6).findViewById(R.id.txt_media_duration)).getText().toString());
        // the invite's accept button, the rank's share button: on the row, tall enough to tap
        assertTrue(row(list, 7).findViewById(R.id.btn_accept_music).isShown() && row(list, 7).findViewById(R.id.btn_accept_music).getHeight() > 0);
        assertEquals("Happy new year", ((TextView) row(list, 8).findViewById(R.id.message_text_content)).getText().toString());
        assertTrue(row(list, 9).findViewById(R.id.btn_share_fb).isShown() && row(list, 9).findViewById(R.id.btn_share_fb).getHeight() > 0);

        // The link in the last text is tapped: the app's web view opens it.
        final TextView text = (TextView) row(list, 5).findViewById(R.id.message_text_content);
        // Link spans are counted on each pass, because they may be added to the text after it
        // first shows.
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return links(text).length == 1;
            }
        });
        links(text)[0].onClick(text);
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        // The intent is resolved through the package manager, so the check holds whichever way the
        // intent names its target.
        assertEquals(WebViewActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, view).setup().get();
        // The web view loads only the URL, without the words around it in the message.
        assertEquals("https://example.org/news", Shadows.shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // A long press on the contact row, then Delete: the row leaves the screen.
        final ChatMessage sticker = thread.getMessages().get(1);
        final ChatMessage contact = thread.getMessages().get(3);
        row(list, 3).findViewById(R.id.message_received_border_bgr).performLongClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ContextMenuDialogFragment menu = (ContextMenuDialogFragment) activity.getSupportFragmentManager().getFragments()
                .get(activity.getSupportFragmentManager().getFragments().size() - 1);
        ListView items = (ListView) menu.getDialog().findViewById(R.id.context_menu_listview);
        // The loop does not stop at a match, so every entry whose title equals the Delete string
        // is clicked.
        for (int i = 0; i < items.getCount(); i++) {
            if (app.getString(R.string.delete).equals(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()))) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Ten rows minus the deleted contact leaves nine.
                return list.getAdapter().getCount() == 9 && list.getAdapter().getItem(1) == sticker && list.getAdapter().getItem(3) != contact;
            }
        });
        screen.pause().stop().destroy();
    }

    /** The friend accepts listening together: the shared song starts here and the friend is answered. */
    @Test
    public void aListenTogetherAcceptFromTheFriendStartsTheSong() throws Exception {
        final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        ChatSignIn.signIn(app, MUSIC_ME);
        // The phone plays whatever it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final long song = HostApplication.servers.api.addSong("Hamutuk 217003", "Grupu Rai", new byte[]{1, 2, 3});
        // The friend's invite comes as a music_action; no chat screen is opened in this test.
        HostApplication.servers.chat.sendAs(FRIEND, "<message id=\"m1\" to=\"" + MUSIC_ME + "@reeng/reeng\" type=\"chat\">"
                + "<data xmlns=\"urn:app:packet\" kind=\"music\" type=\"chat\" subtype=\"music_action\"><action>invite</action>"
                + "<room_id>m0</room_id><media_id>" + song + "</media_id></data></message>");
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                MediaModel playing = app.getConnectionManager().getCurrentMedia();
                // Passes only when the current media is the added song and the friend has received
                // a music_action_response.
                return playing != null && playing.getId() == song
                        && HostApplication.servers.chat.stanzasFor(FRIEND).toString().contains("music_action_response");
            }
        });
    }

    /**
     * The packet-id counter is shared by receive, store and the inline invite; it is static and
     * never reset, so ids only need to differ from one another.
     */
    private static int sent;

    /** A message of the given sub type from the friend, as its app puts it on the wire. */
    private static void receive(String subType, String body, String fields) {
        // A null body leaves out the body element, so only the data fields carry the message.
        HostApplication.servers.chat.sendAs(FRIEND, "<message id=\"k" + (++sent) + "\" to=\"" + FRIEND_ME + "@reeng/reeng\" type=\"chat\">"
                + (body == null ? "" : "<body>" + body + "</body>") + "<data xmlns=\"urn:app:packet\" kind=\"message\" type=\"chat\" subtype=\""
                + subType + "\">" + fields + "</data></message>");
    }

    /** A received message of a kind that no packet carries, as the message store holds it. */
    private static void store(ApplicationController app, ChatThread thread, MessageType kind, String content) {
        ChatMessage message = new ChatMessage();
        message.setPacketId("k" + (++sent));
        message.setThreadId(thread.getId());
        message.setSender(FRIEND);
        message.setReceiver(FRIEND_ME);
        message.setDirection(MessageDirection.received);
        message.setMessageType(kind);
        message.setContent(content);
        message.setTime(System.currentTimeMillis());
        // Status 4 is written as is; nothing in this class reads it.
        message.setStatus(4);
        // The message is first written to the database, then added to the thread with a notify so
        // the open chat shows it.
        app.getMessageManager().insertMessageToDb(thread, message);
        app.getMessageManager().addMessageAndNotify(message, thread);
    }

    /** A view of the row that the chat list draws for a position. */
    private static View shown(ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /** The row of the list at a position, scrolled into view and laid out. */
    private static View row(ListView list, int position) {
        // Selecting the position and forcing a layout makes the list create that row as a child;
        // the idle lets posted layout work finish.
        list.setSelection(position);
        list.layout(0, 0, list.getWidth(), list.getHeight());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible position, so the position is shifted by it.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static ClickableSpan[] links(TextView text) {
        CharSequence shown = text.getText();
        // Text that is not Spanned has no links and gives an empty array.
        return shown instanceof Spanned ? ((Spanned) shown).getSpans(0, shown.length(), ClickableSpan.class) : new ClickableSpan[0];
    }

    /** The server resends a packet it has no receipt for: the second copy is neither stored nor counted. */
    @Test
    public void aResentPacketIsStoredOnce() throws Exception {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        // No sign-in is done in this test; it waits only until the message manager has loaded its
        // messages.
        ChatSignIn.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getMessageManager().isMessageLoaded();
            }
        });
        // The same packet, with the same packet id, is processed twice directly, as if the server
        // had resent it.
        for (int i = 0; i < 2; i++) {
            ChatMessagePacket packet = new ChatMessagePacket();
            packet.setFrom("67077118803@reeng/reeng");
            packet.setPacketID("resent-1");
            packet.setChatType(ChatMessagePacket.ChatType.chat);
            packet.setSubType(ChatMessagePacket.SubType.text);
            packet.setBody("once");
            app.getMessageManager().processIncomingMessage(app, packet);
        }
        // The thread is looked up by the sender's number without its server suffix.
        ChatThread thread = app.getMessageManager().findExistingSoloThread("67077118803");
        assertEquals(1, thread.getMessages().size());
        // The second copy must add neither a message nor an unread count.
        assertEquals(1, thread.getNumOfUnreadMessage());
    }
}
