package com.jalrolix.mocha.songsearch;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.SearchSongActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.onmedia.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 7: words typed in the song search list the song service's matching song, and only it. */
@RunWith(RobolectricTestRunner.class)
public class SearchSongTest {
    private static final String ME = "67077130021";

    @Test
    public void typingPartOfASongsNameListsThatSong() {
        ApplicationController app = SignedInUser.signIn(ME);
        HostApplication.servers.api.addSong("Laran Moris 130021", "Grupu Tasi", new byte[]{1, 2, 3});
        HostApplication.servers.api.addSong("Tasi Mane 130021", "Grupu Foho", new byte[]{4, 5, 6});
        SearchSongActivity screen = Robolectric.buildActivity(SearchSongActivity.class).setup().get();

        View list = screen.findViewById(R.id.search_song_listview);
        SignedInUser.await("the top songs are listed", () -> shows(list, "Tasi Mane 130021"));
        ((EditText) screen.findViewById(R.id.ab_search_view)).setText("moris 130021");
        SignedInUser.await("only the matching song is listed", () -> shows(list, "Laran Moris 130021")
                && !shows(list, "Tasi Mane 130021"));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
