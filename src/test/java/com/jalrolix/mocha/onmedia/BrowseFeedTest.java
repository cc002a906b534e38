/*
 * Runs end-to-end Robolectric checks of the media feed against the API and chat servers held in
 * HostApplication.servers. Each test seeds posts, comments, follows or official accounts by
 * posting forms to the API server through call. It then opens home on its feed tab with feedTab,
 * drives the UI, and polls with SignedInUser.await until the screen or the server shows the
 * expected state. row and notice pick out the list rows the tests read, and likesOnServer reads
 * the like total for the first test's link. One test switches the app's language, so the default
 * locale is saved for each test and restored after it.
 */
package com.jalrolix.mocha.onmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activity.ChatActivity;
import com.jalrolix.mocha.activity.ContactDetailActivity;
import com.jalrolix.mocha.activity.ContactListActivity;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.OnMediaListLikeShareActivity;
import com.jalrolix.mocha.activity.OnMediaActivityNew;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.launch.AppLauncher;
import com.jalrolix.mocha.ui.ContextMenuDialogFragment;
import com.jalrolix.standin.ChatServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Jobs 1 and 2: a friend's post shows on the feed tab; a tap on its like's word (and a second tap) reaches the server;
 * a tap on its content opens the page, one on its commenter's picture the commenter. Official accounts: reached from a
 * post and from the side menu, and written to.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseFeedTest {
    /**
     * ME, FRIEND and LINK belong to the first test; likesOnServer also uses ME and LINK.
     */
    private static final String ME = "67077130001";
    private static final String FRIEND = "67077130002";
    private static final String LINK = "http://127.0.0.1/feed-browse-130002";
    /**
     * JUnit builds a new instance for each test, so this holds the locale from before the current
     * test.
     */
    private final Locale before = Locale.getDefault();

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen: the row's like, at its foot under the post, is below the default small one's list
    public void aFriendsPostIsShownAndItsLikeReachesTheServer() throws Exception {
        ApplicationController app = SignedInUser.signIn(ME);
        SignedInUser.token(FRIEND);
        // Putting the friend in ME's address book on the account server is what the test expects
        // to bring the friend's post into ME's feed.
        HostApplication.servers.accounts.addressBook(ME).add(FRIEND);
        // The form is URL-encoded: the plus signs in the status decode to spaces, giving the
        // "hello from a friend" text that row searches for, and the link is encoded as the post's
        // url.
        call("actionApp/v2", "msisdn=" + FRIEND + "&action_type=POST&status=hello+from+a+friend&url=" + URLEncoder.encode(LINK, "UTF-8"));
        // The comment names the same url, which is how it attaches to the post.
        call("actionApp/v2", "msisdn=" + FRIEND + "&action_type=COMMENT&status=nice&url=" + URLEncoder.encode(LINK, "UTF-8"));

        HomeActivity home = feedTab(app);
        SignedInUser.await("the friend's post is listed", () -> row(home) != null);
        SignedInUser.tap(home, row(home).findViewById(R.id.img_like_feed));
        SignedInUser.await("the row shows one like", () -> row(home) != null && "1".equals(
                ((TextView) row(home).findViewById(R.id.tvw_number_like)).getText().toString()));
        // The server's statistics JSON is polled for a total of one, which shows the tap was sent
        // and not only drawn.
        SignedInUser.await("the like reached the server", () -> likesOnServer().contains("\"total\":1"));
        // a second tap takes the like back, on the row and on the server
        SignedInUser.tap(home, row(home).findViewById(R.id.img_like_feed));
        SignedInUser.await("the row shows no like", () -> row(home) != null && "0".equals(
                ((TextView) row(home).findViewById(R.id.tvw_number_like)).getText().toString()));
        SignedInUser.await("the unlike reached the server", () -> likesOnServer().contains("\"total\":0"));

        // a finger on the post's content, beside its title, opens the page
        View title = row(home).findViewById(R.id.tvw_media_item_title);
        SignedInUser.tap(home, title, row(home).getWidth() - 20);
        android.content.Intent page = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        // The tap's next started intent must target the web page screen.
        org.junit.Assert.assertEquals(com.jalrolix.mocha.activity.WebViewActivity.class.getName(), page.getComponent().getClassName());
        android.app.Activity web = Robolectric.buildActivity(com.jalrolix.mocha.activity.WebViewActivity.class, page).setup().get();
        // Building that screen from the intent and reading the WebView's last loaded URL shows the
        // page really loads the post's link.
        org.junit.Assert.assertEquals(LINK, org.robolectric.Shadows.shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        // the post's comments: a finger on the writer's picture opens the writer
        row(home).findViewById(R.id.img_comment_feed).performClick();
        // The comments screen is built from the intent the comment icon started, and made visible
        // so its rows are laid out.
        Activity comments = Robolectric.buildActivity(OnMediaActivityNew.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
        // The picture view appears only once the comment from the server has been listed.
        SignedInUser.await("the comment is listed", () -> comments.findViewById(R.id.img_comment_user) != null);
        SignedInUser.tap(comments, comments.findViewById(R.id.img_comment_user));
        Intent writer = shadowOf(comments).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), writer.getComponent().getClassName());
        // The commenter's number, the friend who commented in the setup, is passed as the extra
        // the detail screen reads.
        assertEquals(FRIEND, writer.getStringExtra("STRANGER_PHONE_NUMBER"));
    }

    /** A tap on a video post that has no media of its own, on the post's page reached from its notice, opens the video's page. */
    @Test
    public void aVideoPostWithoutMediaOpensItsPageFromItsNotice() throws Exception {
        String me = "67077214011";
        String link = "http://127.0.0.1/feed-video-214011";
        ApplicationController app = SignedInUser.signIn(me);
        SignedInUser.token("67077214012");
        // The content JSON marks the post as a video while it carries no media of its own.
        call("actionApp/v2", "msisdn=" + me + "&action_type=POST&status=my+video&url=" + URLEncoder.encode(link, "UTF-8")
                + "&content=" + URLEncoder.encode("{\"item_type\":\"video\"}", "UTF-8"));
        // A comment from another number on my post is what produces the notice opened below.
        call("actionApp/v2", "msisdn=67077214012&action_type=COMMENT&status=nice&url=" + URLEncoder.encode(link, "UTF-8"));
        HomeActivity home = feedTab(app);
        home.findViewById(R.id.ab_bell_btn).performClick();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END, false);
        SignedInUser.await("the notice is listed", () -> notice(home) != null);
        ListView notices = home.findViewById(R.id.listview);
        // The first notice row is clicked with position and id 0.
        notices.performItemClick(notices.getChildAt(0), 0, 0);
        Activity post = Robolectric.buildActivity(OnMediaActivityNew.class, shadowOf(home).getNextStartedActivity()).setup().visible().get();
        SignedInUser.await("the post shows", () -> post.findViewById(R.id.tvw_media_item_title) != null);
        post.findViewById(R.id.tvw_media_item_title).performClick();
        Intent page = shadowOf(post).getNextStartedActivity();
        assertEquals(com.jalrolix.mocha.activity.WebViewActivity.class.getName(), page.getComponent().getClassName());
        // Here only the started intent is checked: its data extra must carry the video post's
        // link.
        assertEquals(link, page.getStringExtra("data"));
    }

    /** A friend's comment on my post shows in the notice list as "<name> commented on ...", the name in bold. */
    @Test
    public void aCommentOnMyPostIsNoticedWithTheNameInBold() throws Exception {
        String me = "67077214003";
        String friend = "67077214004";
        String link = "http://127.0.0.1/feed-notice-214003";
        ApplicationController app = SignedInUser.signIn(me);
        SignedInUser.token(friend);
        call("actionApp/v2", "msisdn=" + me + "&action_type=POST&status=my+post&url=" + URLEncoder.encode(link, "UTF-8"));
        // The friend's comment on my own post is what puts a notice in my list.
        call("actionApp/v2", "msisdn=" + friend + "&action_type=COMMENT&status=nice&url=" + URLEncoder.encode(link, "UTF-8"));

        HomeActivity home = feedTab(app);
        home.findViewById(R.id.ab_bell_btn).performClick();
        // the bell slides the notice drawer open; Robolectric runs no slide, so it is set open at once
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END, false);
        SignedInUser.await("the notice is listed", () -> notice(home) != null);
        CharSequence text = notice(home).getText();
        // The notice must begin with the friend's number, a space and the comment-on phrase from
        // the app's own resources.
        assertTrue(text.toString(), text.toString().startsWith(friend + " " + home.getString(R.string.feed_comment_on)));
        // Only the span over the friend's number, its first 11 characters, is read, and exactly
        // one bold StyleSpan must cover it.
        StyleSpan[] bold = ((Spanned) text).getSpans(0, friend.length(), StyleSpan.class);
        assertTrue(bold.length == 1 && bold[0].getStyle() == Typeface.BOLD);
    }

    /** The feed's options menu opens the feed settings; hiding a kind of content there reaches the server. */
    @Test
    public void theFeedSettingsOpenFromTheFeedAndAChangeReachesTheServer() throws Exception {
        String me = "67077214005";
        ApplicationController app = SignedInUser.signIn(me);
        // The post is my own, but it reuses the status text row searches for, so row finds it
        // anyway.
        call("actionApp/v2", "msisdn=" + me + "&action_type=POST&status=hello+from+a+friend&url="
                + URLEncoder.encode("http://127.0.0.1/feed-settings-214005", "UTF-8"));
        HomeActivity home = feedTab(app);
        SignedInUser.await("the post is listed", () -> row(home) != null);
        row(home).findViewById(R.id.img_more_option).performClick();
        // Idling runs the pending fragment transaction, so the context-menu dialog exists before
        // the fragments are scanned.
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = null;
        // If no ContextMenuDialogFragment is found, menu stays null and the loop below fails the
        // test.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContextMenuDialogFragment) {
                menu = ((ContextMenuDialogFragment) f).getDialog().findViewById(R.id.context_menu_listview);
            }
        }
        int at = -1;
        for (int i = 0; i < menu.getChildCount(); i++) {
            // at keeps the last row whose visible texts hold the feed-settings label; if none
            // matches it stays -1.
            at = AppLauncher.visibleTexts(menu.getChildAt(i)).toString().contains(home.getString(R.string.onmedia_setting_feed)) ? i : at;
        }
        menu.performItemClick(menu.getChildAt(at), at, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OnMediaActivityNew.class.getName(), next.getComponent().getClassName());
        OnMediaActivityNew settings = Robolectric.buildActivity(OnMediaActivityNew.class, next).setup().visible().get();
        // This row shows the content-kinds fragment in fragment_container, and idling commits it
        // before its list is read.
        settings.findViewById(R.id.layout_setting_content).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView kinds = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.list_item_1);
        SignedInUser.await("the content kinds are listed", () -> kinds.getChildCount() > 0);
        kinds.performItemClick(kinds.getChildAt(0), 0, 0);
        // call is run inside the poll, so the server's enable-type answer is read again until its
        // status reads zero.
        SignedInUser.await("the server hides that kind", () -> call("getEnableType", "msisdn=" + me).contains("\"status\":0"));
    }

    /**
     * An official account's post carries its type: a tap on its avatar opens the official profile, whose chat button
     * opens its thread. In the language chosen (Tetum, as Settings sets it), the post's like, comment and share and the
     * profile's message button show their words.
     */
    @Test
    public void anOfficialAccountsPostLeadsToItsProfile() throws Exception {
        String me = "67077214006";
        ApplicationController app = SignedInUser.signIn(me);
        // The language is changed before any screen is built, so every screen below shows its text
        // in it.
        app.changeLanguage("tet");
        // The returned value is the official account's id, used for the follow, the post and the
        // final thread check.
        String official = HostApplication.servers.api.addOfficialAccount("Official 214006", "News of the official account");
        // A path that starts with a slash bypasses call's feed prefix, so the follow goes to the
        // official-account endpoint.
        call("/onMediaBackendBiz/offical/follow", "msisdn=" + me + "&officalid=" + official + "&status=1");
        call("actionApp/v2", "msisdn=" + official + "&action_type=POST&status=hello+from+a+friend&url="
                + URLEncoder.encode("http://127.0.0.1/feed-official-214006", "UTF-8"));
        HomeActivity home = feedTab(app);
        SignedInUser.await("the official post is listed", () -> row(home) != null);
        // visibleTexts returns entries of the form "ClassName: text", so the expected words carry
        // their view class.
        List<String> words = AppLauncher.visibleTexts(row(home));
        assertTrue(words.toString(), words.containsAll(Arrays.asList("TextView: Gosta", "TextView: Komenta", "TextView: Fahe")));
        row(home).findViewById(R.id.img_onmedia_avatar).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getExtras().getInt("CONTACT_DETAIL_TYPE"));
        ContactDetailActivity profile = Robolectric.buildActivity(ContactDetailActivity.class, next).setup().visible().get();
        SignedInUser.await("the official profile shows", () -> AppLauncher.visibleTexts(profile.getWindow().getDecorView()).toString()
                .contains("News of the official account"));
        assertTrue(AppLauncher.visibleTexts(profile.getWindow().getDecorView()).contains("AppCompatButton: Konversa"));
        assertTrue(((android.widget.ImageView) profile.findViewById(R.id.img_cover)).getDrawable() != null); // no cover: a placeholder
        // its chat button, labelled, opens the account's thread
        TextView chat = profile.findViewById(R.id.btn_header_message);
        // isShown and a non-zero height check that the button is really on screen, not merely
        // flagged visible.
        assertTrue(chat.isShown() && chat.getHeight() > 0);
        // The label is resolved through the profile, so it is compared in the language set above.
        assertEquals(profile.getString(R.string.chat), chat.getText().toString());
        chat.performClick();
        Intent thread = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), thread.getComponent().getClassName());
        // The thread id extra is looked up in MessageManager, and that thread's server id must be
        // the official account's id.
        assertEquals(official, app.getMessageManager().findThreadById(thread.getIntExtra("id", -1)).getServerId());
    }

    /**
     * With music rooms off, the side menu's Utilities lists the official accounts; a tap opens the account's thread,
     * where a text reaches the account's inbox on the chat server and the account's answer shows.
     */
    @Test
    public void theMenusUtilitiesLeadToAnOfficialAccountThatAnswers() throws Exception {
        String me = "67077214009";
        ChatServer server = HostApplication.servers.chat;
        // servers is a static field, so this setting outlives the test; the finally block sets it
        // back to one.
        server.setSuccessField("enable_call", "0"); // the account's music rooms off
        try {
            SignedInUser.signIn(me);
            String official = HostApplication.servers.api.addOfficialAccount("Official 214009", "Answers of the official account");
            // Home is kept as a controller so it can be paused and stopped once it has started the
            // next screen.
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup().visible();
            home.get().findViewById(R.id.menu_list_utilities_item).performClick();
            Intent next = shadowOf(home.get()).getNextStartedActivity();
            home.pause().stop(); // the next screen covers home
            assertEquals(ContactListActivity.class.getName(), next.getComponent().getClassName());
            ContactListActivity utilities = Robolectric.buildActivity(ContactListActivity.class, next).setup().visible().get();
            ListView list = utilities.findViewById(R.id.fragment_group_listview);
            SignedInUser.await("the official account is listed", () -> AppLauncher.visibleTexts(list).toString().contains("Official 214009"));
            int at = 0;
            // The scan only covers rows currently laid out; the await above guarantees one of them
            // holds the account's name.
            while (!AppLauncher.visibleTexts(list.getChildAt(at)).toString().contains("Official 214009")) {
                at++;
            }
            // at is passed as both the position and the id.
            list.performItemClick(list.getChildAt(at), at, at);
            ChatActivity thread = Robolectric.buildActivity(ChatActivity.class, shadowOf(utilities).getNextStartedActivity()).setup().visible().get();

            ((EditText) thread.findViewById(R.id.person_chat_detail_input_text)).setText("When is the next concert?");
            thread.findViewById(R.id.person_chat_detail_send_reeng_text).performClick();
            // The poll reads the chat server's inbox for the official account until the typed text
            // arrives.
            SignedInUser.await("the text is in the account's inbox", () -> server.officialInbox(official).toString().contains("When is the next concert?"));
            // The chat server then sends the reply from the official account to my number.
            server.sendOfficialText(official, me, "On Saturday in Dili");
            SignedInUser.await("the answer shows in the thread", () -> AppLauncher.visibleTexts(thread.getWindow().getDecorView()).toString()
                    .contains("On Saturday in Dili"));
            // Exactly one visible text may end with the answer, so a reply shown twice fails the
            // test.
            assertEquals(1, AppLauncher.visibleTexts(thread.getWindow().getDecorView()).stream().filter(t -> t.endsWith("On Saturday in Dili")).count());
        } finally {
            // Restores the setting changed above even when an assertion fails.
            server.setSuccessField("enable_call", "1");
        }
    }

    /** Opened with no connection, the list of a post's likes stops its spinner and shows the load as failed. */
    @Test
    public void theLikesListOpenedOfflineStopsItsSpinner() throws Exception {
        ApplicationController app = SignedInUser.signIn("67077214010");
        // With no active network info, the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // data carries the post's url for the likes list.
        Intent open = new Intent(app, OnMediaListLikeShareActivity.class)
                .putExtra("data", "http://127.0.0.1/feed-likes-214010").putExtra("type_fragment", 2);
        Activity likes = Robolectric.buildActivity(OnMediaListLikeShareActivity.class, open).setup().visible().get();
        // Idling runs the pending main-looper work, so the failed load has been handled before the
        // spinner is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, likes.findViewById(R.id.progress).getVisibility());
    }

    @After
    public void restoreTheJvmLocale() {
        Locale.setDefault(before);
    }

    /** Home on its feed tab, once the server's settings have switched the tab on. */
    private static HomeActivity feedTab(ApplicationController app) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        ViewPager pager = home.findViewById(R.id.home_pager);
        // The pager has its three pages only after the server's settings switch the feed tab on.
        SignedInUser.await("the feed tab is shown", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        // Page indexes start at zero, so index 2 is the third page, the feed tab.
        pager.setCurrentItem(2);
        return home;
    }

    /** The first row of the notice list, or null. */
    private static TextView notice(HomeActivity home) {
        ListView list = home.findViewById(R.id.listview);
        // Returns null when the list is missing or has no rows yet, so polling callers simply try
        // again.
        return list == null || list.getChildCount() == 0 ? null : (TextView) list.getChildAt(0).findViewById(R.id.tvw_notify_content);
    }

    /** The feed row showing the friend's status, or null. */
    private static View row(HomeActivity home) {
        ListView list = (ListView) home.findViewById(R.id.list_feed_onmedia);
        // Only rows currently laid out are searched, not the adapter's data, so a post scrolled
        // out of view reads as null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView status = (TextView) list.getChildAt(i).findViewById(R.id.tvw_status);
            // Posts are matched on their status text alone, whoever wrote them, so several tests
            // reuse this text.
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
                + (path.startsWith("/") ? path : "/onMediaBackendBiz/onmedia/" + path)).openConnection();
        // Turning output on makes HttpURLConnection send a POST carrying the form as its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // getInputStream throws on an error status, which fails the calling test; the \A delimiter
        // reads the whole body as one token.
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            // An empty body gives no token, so the empty string is returned.
            return in.hasNext() ? in.next() : "";
        }
    }
}
