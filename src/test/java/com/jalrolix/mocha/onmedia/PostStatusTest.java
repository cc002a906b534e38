/*
 * Signs a number in, opens the media screen with the type_fragment extra, pastes a link, waits for
 * its preview, writes a status and taps send. It then polls the server's feed rows for that number
 * until one holds the link and the status. Every wait goes through SignedInUser.await, which
 * advances the main looper, so the preview and the upload both have to finish within its 10 s
 * bound.
 */
package com.jalrolix.mocha.onmedia;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: a link and a status written on the post screen become a row of the user's feed on the server. */
@RunWith(RobolectricTestRunner.class)
public class PostStatusTest {
    private static final String ME = "67077130011";
    private static final String LINK = "http://127.0.0.1/post-status-130011";

    @Test
    public void aPostedStatusIsStoredInTheServersFeed() {
        ApplicationController app = SignedInUser.signIn(ME);
        Intent intent = new Intent(app, OnMediaActivityNew.class).putExtra("type_fragment", 10);
        OnMediaActivityNew screen = Robolectric.buildActivity(OnMediaActivityNew.class, intent).setup().get();

        ((EditText) screen.findViewById(R.id.edt_paste_link)).setText(LINK);
        // The status is typed only after the preview layout turns visible, so the post is sent
        // once the pasted link has been handled. The check is polled because the preview appears
        // only after main-looper work has run.
        SignedInUser.await("the link's preview is shown",
                () -> screen.findViewById(R.id.layout_preview_feed).getVisibility() == View.VISIBLE);
        ((EditText) screen.findViewById(R.id.edt_write_status)).setText("my first status");
        screen.findViewById(R.id.img_onmedia_send).performClick();
        // The row must be the word POST, the link and the status joined by single spaces. Any
        // other order or spacing never matches, and the wait fails after 10 s.
        SignedInUser.await("the post reached the server", () -> HostApplication.servers.api.feedRowsOf(ME)
                .contains("POST " + LINK + " my first status"));
    }
}
