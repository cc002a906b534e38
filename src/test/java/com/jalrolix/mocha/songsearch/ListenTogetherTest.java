package com.jalrolix.mocha.songsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.SearchSongActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.onmedia.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 8: a song found and picked from a chat's song search goes to the friend as a listen-together
 * invite; the friend's own invites are accepted or declined from their rows in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenTogetherTest {
    private static final String ME = "67077130041";
    private static final String FRIEND = "67077130042";

    @Test
    public void aPickedSongReachesTheFriendAsAnInvite() {
        ApplicationController app = SignedInUser.signIn(ME);
        // The friend needs an account token so the chat server can address stanzas to it.
        SignedInUser.token(FRIEND);
        HostApplication.servers.api.addSong("Hamutuk 130041", "Grupu Rai", new byte[]{7, 8, 9});
        ChatThread thread = app.getMessageManager().getOrCreateThreadByNumber(FRIEND);
        Intent intent = new Intent(app, SearchSongActivity.class).putExtra("actionCode", 1033).putExtra("threadId", thread.getId());
        SearchSongActivity screen = Robolectric.buildActivity(SearchSongActivity.class, intent).setup().get();

        ListView list = (ListView) screen.findViewById(R.id.search_song_listview);
        ((EditText) screen.findViewById(R.id.ab_search_view)).setText("hamutuk 130041");
        // Polls until the search has drawn the song's row; position returns -1 until then.
        SignedInUser.await("the song is found", () -> position(list) >= 0);
        int at = position(list);
        // performItemClick needs the drawn child for an adapter position. With the song at
        // position 5 and the first visible row at 3, the child used is index 2.
        list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, list.getItemIdAtPosition(at));
        SignedInUser.await("the invite reached the friend", () -> HostApplication.servers.chat.stanzasFor(FRIEND).toString()
                .contains("Hamutuk 130041"));

        // Back in the chat, the invite is a row that reads: whom it invites and the song.
        Intent open = new Intent(app, ChatActivity.class).putExtra("id", thread.getId()).putExtra("THREAD_IS_GROUP", 0);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().visible().get();
        ListView rows = (ListView) chat.findViewById(R.id.thread_detail_list_view);
        SignedInUser.await("the invite row names the song", () -> has(rows, "Hamutuk 130041"));
        // The newest message is taken to be the bottom drawn row, so its title must equal the
        // content of the thread's last message.
        TextView title = (TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.message_share_share_music_send_title);
        assertEquals(thread.getMessages().get(thread.getMessages().size() - 1).getContent(), title.getText().toString());
        assertTrue(title.isShown() && title.getText().length() > 0);

        // The friend shares a song back: Accept on its row plays the song here, and the friend's
        // app is told (a music action "invite" of its session, what its processMusicAction takes).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        long song = HostApplication.servers.api.addSong("Laran 130041", "Grupu Tasi", new byte[]{4, 5, 6});
        invite("room41a", song);
        SignedInUser.await("the friend's invite shows", () -> has(rows, "Laran 130041"));
        tapInLastRow(rows, R.id.btn_accept_music);
        SignedInUser.await("the song plays here and the friend hears of the accept", () -> {
            MediaModel playing = app.getConnectionManager().getCurrentMedia();
            // Both conditions must hold together: the playing media's id matches the added song,
            // and a music_action packet for that room reached the friend.
            return playing != null && playing.getId() == song && toFriend("music_action", "room41a", "<action>invite</action>");
        });
        SignedInUser.await("the row says that I accepted", () -> has(rows, "You accepted"));

        // Another invite of the friend's is declined from its row: the friend is told its session is left.
        invite("room41b", song);
        // Three rows are expected: the invite sent earlier and the friend's two invites. The count
        // tells when the second invite has arrived before its row is tapped.
        SignedInUser.await("the second invite shows", () -> rows.getAdapter().getCount() == 3);
        tapInLastRow(rows, R.id.btn_decline_music);
        SignedInUser.await("the friend hears of the decline", () -> toFriend("music_leave", "room41b", ""));
    }

    /** A listen-together invite from the friend's app (as its sendMusicMessage puts it on the wire). */
    private static void invite(String room, long song) {
        // The room name serves as both the message id and the room_id, so toFriend can match the
        // app's replies by room.
        HostApplication.servers.chat.sendAs(FRIEND, "<message id=\"" + room + "\" to=\"" + ME + "@reeng/reeng\" type=\"chat\">"
                + "<data xmlns=\"urn:app:packet\" kind=\"music\" type=\"chat\" subtype=\"music_invite\"><room_id>" + room
                + "</room_id><media_id>" + song + "</media_id></data></message>");
    }

    /** The button of the last row, drawn as a person sees it, tapped. */
    private static void tapInLastRow(ListView rows, int button) {
        // Selecting the last position and laying the list out again brings the newest row into the
        // drawn children. The wait below confirms that it is the bottom child before its button is
        // used.
        rows.setSelection(rows.getAdapter().getCount() - 1);
        rows.layout(0, 0, rows.getWidth(), rows.getHeight());
        SignedInUser.await("the row is drawn", () -> rows.getLastVisiblePosition() == rows.getAdapter().getCount() - 1);
        View view = rows.getChildAt(rows.getChildCount() - 1).findViewById(button);
        // Shown with a height above zero means the button is actually drawn, not just present in
        // the layout.
        assertTrue(view.isShown() && view.getHeight() > 0);
        // performClick returns true only when a click listener handled the tap.
        assertTrue(view.performClick());
    }

    /** Whether a packet of the sub type for the room, holding the text, reached the friend. */
    private static boolean toFriend(String subType, String room, String text) {
        // All three pieces must be in the same stanza. An empty text matches any stanza, so the
        // decline check rests on the sub type and the room alone.
        for (String stanza : HostApplication.servers.chat.stanzasFor(FRIEND)) {
            if (stanza.contains("subtype=\"" + subType + "\"") && stanza.contains("<room_id>" + room + "</room_id>") && stanza.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the adapter position of the first drawn row showing the song, found by adding the
     * child index to the first visible position. Returns -1 when no drawn row shows it.
     */
    private static int position(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), "Hamutuk 130041")) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /**
     * A TextView answers from its own text and is not searched further. Groups are searched
     * depth-first. Visibility is not considered here.
     */
    private static boolean has(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (has(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
