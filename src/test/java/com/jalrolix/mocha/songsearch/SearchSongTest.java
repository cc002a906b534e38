package com.jalrolix.mocha.songsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.SearchSongActivity;
import com.jalrolix.mocha.activity.WebViewActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.onmedia.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Job 7: words typed in the song search list the song service's matching song, and only it; its
 * play icon opens the song's page.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSongTest {
    private static final String ME = "67077130021";

    @Test
    public void typingPartOfASongsNameListsThatSong() throws Exception {
        ApplicationController app = SignedInUser.signIn(ME);
        HostApplication.servers.api.addSong("Laran Moris 130021", "Grupu Tasi", new byte[]{1, 2, 3});
        HostApplication.servers.api.addSong("Tasi Mane 130021", "Grupu Foho", new byte[]{4, 5, 6});
        SearchSongActivity screen = Robolectric.buildActivity(SearchSongActivity.class).setup().get();

        View list = screen.findViewById(R.id.search_song_listview);
        // The other song serves as the marker that the top list has been drawn before any words
        // are typed.
        SignedInUser.await("the top songs are listed", () -> shows(list, "Tasi Mane 130021"));
        ((EditText) screen.findViewById(R.id.ab_search_view)).setText("moris 130021");
        // The typed words are lower case while the name is capitalized, so the wait also needs the
        // search to ignore case.
        SignedInUser.await("only the matching song is listed", () -> shows(list, "Laran Moris 130021")
                && !shows(list, "Tasi Mane 130021"));

        // Its play icon opens the song's page in the app's web view: a page the song service serves.
        for (int i = 0; i < ((ListView) list).getChildCount(); i++) {
            View row = ((ListView) list).getChildAt(i);
            if (shows(row, "Laran Moris 130021")) {
                assertTrue(row.findViewById(R.id.try_play_icon).isShown());
                row.findViewById(R.id.try_play_icon).performClick();
            }
        }
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        SignedInUser.await("the page is opened", () -> Shadows.shadowOf(screen).peekNextStartedActivity() != null);
        Intent view = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, view).setup().get();
        String url = Shadows.shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (Scanner body = new Scanner(page.getInputStream(), "UTF-8")) {
            assertTrue(body.useDelimiter("\\A").next().contains("Laran Moris 130021"));
        }
    }

    @Test
    public void leavingTheScreenBeforeTheStoredSongsLoadStillListsTheTopSongsOnReturn() throws Exception {
        SignedInUser.signIn(ME);
        HostApplication.servers.api.addSong("Dalan Foun 130022", "Grupu Rai", new byte[]{7, 8, 9});
        // the stored songs are still being read when the user switches away
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        ActivityController<SearchSongActivity> controller = Robolectric.buildActivity(SearchSongActivity.class).setup();
        controller.pause();
        // Null puts back the default executor, so tasks started on resume run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.resume();

        ListView list = (ListView) controller.get().findViewById(R.id.search_song_listview);
        // Checks the adapter's items rather than drawn views, so a song below the visible rows
        // still counts.
        SignedInUser.await("the top songs are listed after the return", () -> lists(list, "Dalan Foun 130022"));
    }

    /**
     * getCount covers every adapter item, drawn or not. Items that are not MediaModel are skipped,
     * and the name must match exactly.
     */
    private static boolean lists(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof MediaModel && name.equals(((MediaModel) list.getItemAtPosition(i)).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A matching TextView decides the result by whether it is shown. A hidden match returns false
     * without searching further, so a visible duplicate elsewhere is still found only through
     * another branch.
     */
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
