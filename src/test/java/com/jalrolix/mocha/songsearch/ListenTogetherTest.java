package com.jalrolix.mocha.songsearch;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.SearchSongActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.onmedia.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8: a song found and picked from a chat's song search goes to the friend as a listen-together invite. */
@RunWith(RobolectricTestRunner.class)
public class ListenTogetherTest {
    private static final String ME = "67077130041";
    private static final String FRIEND = "67077130042";

    @Test
    public void aPickedSongReachesTheFriendAsAnInvite() {
        ApplicationController app = SignedInUser.signIn(ME);
        SignedInUser.token(FRIEND);
        HostApplication.servers.api.addSong("Hamutuk 130041", "Grupu Rai", new byte[]{7, 8, 9});
        ChatThread thread = app.getMessageManager().getOrCreateThreadByNumber(FRIEND);
        Intent intent = new Intent(app, SearchSongActivity.class).putExtra("actionCode", 1033).putExtra("threadId", thread.getId());
        SearchSongActivity screen = Robolectric.buildActivity(SearchSongActivity.class, intent).setup().get();

        ListView list = (ListView) screen.findViewById(R.id.search_song_listview);
        ((EditText) screen.findViewById(R.id.ab_search_view)).setText("hamutuk 130041");
        SignedInUser.await("the song is found", () -> position(list) >= 0);
        int at = position(list);
        list.performItemClick(list.getChildAt(at - list.getFirstVisiblePosition()), at, list.getItemIdAtPosition(at));
        SignedInUser.await("the invite reached the friend", () -> HostApplication.servers.chat.stanzasFor(FRIEND).toString()
                .contains("Hamutuk 130041"));
    }

    private static int position(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), "Hamutuk 130041")) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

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
