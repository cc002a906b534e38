package com.jalrolix.mocha.songsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.launch.AppLauncher;
import com.jalrolix.mocha.onmedia.SignedInUser;
import com.jalrolix.mocha.ui.ContextMenuDialogFragment;
import com.jalrolix.mocha.ui.PopupButtonFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** Job 10: the star room list opens from the menu, a tap joins a room, a post there is acked and reaches another member, leaving ends the membership. */
@RunWith(RobolectricTestRunner.class)
public class StarRoomTest {
    private static final String ME = "67077214001";
    private static final String MEMBER = "67077214002";

    @Test
    public void aStarRoomIsJoinedPostedToAndLeft() throws Exception {
        ApplicationController app = SignedInUser.signIn(ME);
        SignedInUser.await("signed in to chat", () -> HostApplication.servers.chat.isOnline(ME) && app.isDataReady());
        SignedInUser.token(MEMBER);
        long song = HostApplication.servers.api.addSong("Kanta 214001", "Star", new byte[]{1, 2, 3});
        String room = HostApplication.servers.api.addStarRoom("Hits", "Star room 214001", "Songs of a star", Collections.singletonList(song));
        // The other member follows before the user joins, so that member is already there to
        // receive the post.
        follow(MEMBER, room);

        // the side menu's utilities item opens the room list (music rooms are on for the account)
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        home.findViewById(R.id.menu_list_utilities_item).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        SettingActivity rooms = Robolectric.buildActivity(SettingActivity.class, next).setup().visible().get();
        // The list is looked up again on every poll; row returns -1 for a missing list, so polling
        // can start before the list exists.
        SignedInUser.await("the room is listed", () -> row(rooms.findViewById(R.id.list), "Star room 214001") >= 0);
        ListView list = rooms.findViewById(R.id.list);
        int shown = row(list, "Star room 214001");
        list.performItemClick(list.getChildAt(shown), shown, 0);
        AtomicReference<Intent> opened = new AtomicReference<>();
        SignedInUser.await("the room's chat opens", () -> {
            // Started intents are taken off the queue one by one until a ChatActivity intent turns
            // up. Any other intents started by the tap are dropped.
            for (Intent i = shadowOf(rooms).getNextStartedActivity(); i != null && opened.get() == null; i = shadowOf(rooms).getNextStartedActivity()) {
                opened.set(i.getComponent() != null && i.getComponent().getClassName().equals(ChatActivity.class.getName()) ? i : null);
            }
            return opened.get() != null;
        });
        // Membership is checked as soon as the chat intent exists, before the chat screen is
        // built.
        assertTrue(HostApplication.servers.accounts.roomMembersOf(room).contains(ME));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened.get()).setup().get();
        ((EditText) chat.findViewById(R.id.person_chat_detail_input_text)).setText("hello star room");
        chat.findViewById(R.id.person_chat_detail_send_reeng_text).performClick();
        ChatThread thread = app.getMessageManager().findRoomThreadByNumber(room);
        // The last message of the room's thread is taken to be the post just sent.
        ChatMessage sent = thread.getMessages().get(thread.getMessages().size() - 1);
        assertEquals("hello star room", sent.getContent());
        SignedInUser.await("the post is acked and reaches the other member", () -> sent.getStatus() == 1
                && HostApplication.servers.chat.stanzasFor(MEMBER).toString().contains("hello star room"));

        // leaving: a long press on the room in the home thread list, delete, OK
        ListView threads = home.findViewById(R.id.message_list_list_view);
        SignedInUser.await("the room is in the thread list", () -> row(threads, "Star room 214001") >= 0);
        // the first row lies right under the (hidden) chat-with-number header; the no-message note is not drawn
        assertEquals(0, threads.getFirstVisiblePosition());
        // Child 0 is the header. The first room row must start no more than one divider below the
        // list's top. For example, with the list at 200 and a divider of 1, a row at 201 passes.
        assertTrue(top(threads.getChildAt(1)) - top(threads) <= threads.getDividerHeight());
        // Each note's resource name is the assertion message, so a failure names the note that
        // showed.
        for (int note : new int[]{R.id.number_contact, R.id.note_there_are, R.id.note_contacts, R.id.message_list_guide_ic}) {
            assertFalse(home.getResources().getResourceEntryName(note), home.findViewById(note).isShown());
        }
        int at = row(threads, "Star room 214001");
        // The long-click listener is called directly with the adapter position, which is the first
        // visible position plus the child index.
        threads.getOnItemLongClickListener().onItemLongClick(threads, threads.getChildAt(at), threads.getFirstVisiblePosition() + at, 0);
        // Idling the main looper lets the dialog fragment's show be committed, so dialogOf can
        // find it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = dialogOf(home, ContextMenuDialogFragment.class).getDialog().findViewById(R.id.context_menu_listview);
        int delete = row(menu, home.getString(R.string.delete));
        menu.performItemClick(menu.getChildAt(delete), delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        dialogOf(home, PopupButtonFragment.class).getDialog().findViewById(R.id.popup_yes_btn).performClick();
        SignedInUser.await("the server no longer counts the user in the room",
                () -> !HostApplication.servers.accounts.roomMembersOf(room).contains(ME));
        // Leaving removes only the user; the other member stays in the room.
        assertTrue(HostApplication.servers.accounts.roomMembersOf(room).contains(MEMBER));
    }

    /**
     * Returns the first fragment of the type whose dialog is currently showing. If none is
     * showing, it throws an AssertionError that names the type.
     */
    private static <T extends DialogFragment> T dialogOf(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The shown row of the list whose texts hold the text, or -1. */
    private static int row(ListView list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (AppLauncher.visibleTexts(list.getChildAt(i)).toString().contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the view's y position on screen, so rows and the list can be compared in the same
     * coordinates.
     */
    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1];
    }

    private static void follow(String number, String room) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HostApplication.servers.api.hostAndPort()
                + "/ReengBackendBiz/star/follow/v1").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("msisdn=" + number + "&roomId=" + room + "&joinState=0").getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }
}
