/*
 * Signs a user in, waits until the server's settings switch the campaign item on, then opens the
 * side menu's more-apps and campaigns items on the home screen. Each click's started intent
 * becomes a visible SettingActivity through open, and texts reads that screen's list. On the
 * campaigns list, both campaign cards must sit wholly inside the list. Tapping one card's download
 * word must start a view intent that resolves to WebViewActivity. Its loaded URL carries the
 * campaign id and the signed-in number, and the page fetched from the local server must hold the
 * campaign's words.
 */
package com.jalrolix.mocha.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.activity.WebViewActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.launch.AppLauncher;
import com.jalrolix.mocha.onmedia.SignedInUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.Scanner;

/**
 * Jobs 17 and 18: the side menu's more apps and campaigns items open lists of the server's apps and campaigns; a
 * campaign's download area opens its page, for the number and the phone's advertising id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone's screen: on the default small one a single campaign card fills the list
public class MoreAppsAndCampaignsTest {

    @Test
    public void theMenusMoreAppsAndCampaignsListTheServersItems() throws Exception {
        ApplicationController app = SignedInUser.signIn("67077214007");
        // The home screen is built only after this wait, so it starts with the server's settings
        // already held by the config manager.
        SignedInUser.await("the server's settings arrived", () -> app.getConfigManager().isShowCampaign());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        SignedInUser.await("the menu shows both items", () -> home.findViewById(R.id.menu_moreapps_item).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.menu_campaign_app).getVisibility() == View.VISIBLE);

        SettingActivity apps = open(home, R.id.menu_moreapps_item);
        SignedInUser.await("the other apps are listed", () -> texts(apps).contains("Radio Hamutuk") && texts(apps).contains("Liafuan"));
        SettingActivity campaigns = open(home, R.id.menu_campaign_app);
        SignedInUser.await("the campaigns are listed", () -> texts(campaigns).contains("Top up and win") && texts(campaigns).contains("Lia Musika"));

        // both campaigns show whole; a tap on a campaign's Download word asks Play services for the advertising id, then
        // opens the campaign's page
        ListView list = campaigns.findViewById(R.id.listview_apps);
        View card = null;
        // Counts the campaign rows that lie wholly inside the list. For example, in a list 700
        // high, a row spanning 0 to 320 counts, while a row spanning 380 to 900 does not. Both
        // campaigns must count.
        int whole = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String words = AppLauncher.visibleTexts(row).toString();
            whole += (words.contains("Top up and win") || words.contains("Lia Musika")) && row.getTop() >= 0 && row.getBottom() <= list.getHeight() ? 1 : 0;
            // Keeps the last drawn row that shows Lia Musika. If no such row is drawn, card stays
            // null and the lookup below fails the test.
            card = words.contains("Lia Musika") ? row : card;
        }
        assertEquals(2, whole);
        TextView download = card.findViewById(R.id.text_downnplay);
        assertEquals(campaigns.getString(R.string.text_download), download.getText().toString());
        SignedInUser.tap(campaigns, download);
        // A one-element array lets the lambda store the intent it found, because a captured local
        // variable must be effectively final.
        Intent[] page = new Intent[1];
        // Each poll takes the next started intent off the queue, so intents that are not views are
        // dropped until the view intent appears.
        SignedInUser.await("the campaign's page is opened", () -> (page[0] = shadowOf(campaigns).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(page[0].getAction())); // the contacts permission request may come first
        // Resolving through the package manager checks that the intent's action and data lead to
        // WebViewActivity. Matching a class name alone would not check this.
        assertEquals(WebViewActivity.class.getName(), app.getPackageManager().resolveActivity(page[0], 0).activityInfo.name);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page[0]).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // The port may be any number, and _user may be any non-empty value that holds no
        // ampersand. The number must be exactly the signed-in one.
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/campaign\\?id=2&msisdn=67077214007&_user=[^&]+"));
        // With the delimiter set to the start of input, the first token is the whole response
        // body.
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            String html = in.next();
            assertTrue(html, html.contains("Lia Musika") && html.contains("Songs of the month"));
        }
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so the second call sees only the
     * intent its own click started.
     */
    private static SettingActivity open(HomeActivity home, int item) {
        home.findViewById(item).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, next).setup().visible().get();
    }

    /**
     * Fails at once if the screen has no app list, instead of polling on a null view.
     */
    private static String texts(SettingActivity screen) {
        View list = screen.findViewById(R.id.listview_apps);
        assertTrue(list != null);
        return AppLauncher.visibleTexts(list).toString();
    }
}
