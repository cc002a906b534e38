package com.jalrolix.mocha.onmedia;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Jobs 1 and 2: a friend's post shows on the feed tab; a tap on its like (and a second tap) reaches the server;
 * a tap on its link opens the page.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseFeedTest {
    private static final String ME = "67077130001";
    private static final String FRIEND = "67077130002";
    private static final String LINK = "http://127.0.0.1/feed-browse-130002";

    @Test
    public void aFriendsPostIsShownAndItsLikeReachesTheServer() throws Exception {
        ApplicationController app = SignedInUser.signIn(ME);
        SignedInUser.token(FRIEND);
        HostApplication.servers.accounts.addressBook(ME).add(FRIEND);
        call("actionApp/v2", "msisdn=" + FRIEND + "&action_type=POST&status=hello+from+a+friend&url=" + URLEncoder.encode(LINK, "UTF-8"));
        // the feed tab's switch as ConfigManager stores it from the config reply (no config in the stand-in)
        app.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE).edit().putString("onmedia.enable", "1").commit();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.home_pager)).setCurrentItem(2);
        SignedInUser.await("the friend's post is listed", () -> row(home) != null);
        row(home).findViewById(R.id.img_like_feed).performClick();
        SignedInUser.await("the row shows one like", () -> row(home) != null && "1".equals(
                ((TextView) row(home).findViewById(R.id.tvw_number_like)).getText().toString()));
        SignedInUser.await("the like reached the server", () -> likesOnServer().contains("\"total\":1"));
        // a second tap takes the like back, on the row and on the server
        row(home).findViewById(R.id.img_like_feed).performClick();
        SignedInUser.await("the row shows no like", () -> row(home) != null && "0".equals(
                ((TextView) row(home).findViewById(R.id.tvw_number_like)).getText().toString()));
        SignedInUser.await("the unlike reached the server", () -> likesOnServer().contains("\"total\":0"));

        row(home).findViewById(R.id.tvw_media_item_title).performClick();
        android.content.Intent page = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        org.junit.Assert.assertEquals(com.jalrolix.mocha.activity.WebViewActivity.class.getName(), page.getComponent().getClassName());
        android.app.Activity web = Robolectric.buildActivity(com.jalrolix.mocha.activity.WebViewActivity.class, page).setup().get();
        org.junit.Assert.assertEquals(LINK, org.robolectric.Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** The feed row showing the friend's status, or null. */
    private static View row(HomeActivity home) {
        ListView list = (ListView) home.findViewById(R.id.list_feed_onmedia);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView status = (TextView) list.getChildAt(i).findViewById(R.id.tvw_status);
            if (status != null && status.getText().toString().contains("hello from a friend")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String likesOnServer() throws Exception {
        return call("getLikes/statistic", "msisdn=" + ME + "&url=" + URLEncoder.encode(LINK, "UTF-8"));
    }

    private static String call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + HostApplication.servers.api.hostAndPort()
                + "/onMediaBackendBiz/onmedia/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }
}
