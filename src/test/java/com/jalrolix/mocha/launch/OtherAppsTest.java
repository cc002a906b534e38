package com.jalrolix.mocha.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.jalrolix.mocha.activity.ChooseContactActivity;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.SettingActivity;
import com.jalrolix.mocha.activity.ShareAccountInfoActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.contacts.SignedIn;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.MessageArray;
import com.jalrolix.mocha.database.model.ReengAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** What another app reaches through the manifest: the account share request, mochatimor:// links and shared images. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedIn.class)
public class OtherAppsTest {
    private final ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();

    @Test
    public void anotherAppsShareAccountRequestIsAnsweredWithTheAccountOnceAccepted() {
        SignedIn.as(app, "67077215521");
        Intent ask = new Intent("com.jalrolix.mocha.SHARE_ACCOUNT").setType("text/plain")
                .putExtra("app_id", "other.app").putExtra("app_name", "Other app");
        // resolveActivity returns null when no filter matches, and the assertion then fails on the
        // null.
        ResolveInfo target = app.getPackageManager().resolveActivity(ask, 0);
        assertEquals(ShareAccountInfoActivity.class.getName(), target.activityInfo.name);

        // The resolved component is set on the same intent, so the activity receives the request's
        // extras unchanged.
        ask.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        ShareAccountInfoActivity screen = Robolectric.buildActivity(ShareAccountInfoActivity.class, ask).setup().visible().get();
        screen.findViewById(R.id.btn_accept).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        // The account travels back as a string extra, and the check looks for the signed-in number
        // inside its JSON.
        String account = Shadows.shadowOf(screen).getResultIntent().getStringExtra("reeng_account");
        assertTrue(account, account.contains("\"msisdn\":\"67077215521\""));
    }

    @Test
    public void aMochatimorSettingLinkOpensHomeAndThenSettings() {
        ReengAccount me = SignedIn.as(app, "67077215541");
        me.setName("Ana");
        app.getAccountManager().saveUser(me);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mochatimor://setting"));
        ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(HomeActivity.class.getName(), target.activityInfo.name);

        link.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        // Each call pops one intent from the shadow's queue, so the loop below walks forward until
        // it finds one aimed at a component.
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        while (next != null && next.getComponent() == null) { // the contacts permission request comes first
            next = Shadows.shadowOf(home).getNextStartedActivity();
        }
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sharedImagesGoToTheContactChooserButNotAFileOfTheAppsOwnFolder() {
        ReengAccount me = SignedIn.as(app, "67077215561");
        me.setName("Ana");
        app.getAccountManager().saveUser(me);
        File photo = new File(Environment.getExternalStorageDirectory(), "beach.jpg");
        // The database file lies in the app's private data folder, unlike the photo in external
        // storage.
        File own = app.getDatabasePath("mocha.db");
        // Two file URIs are shared, but only one message is expected, so the app's own file must
        // be left out.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(photo), Uri.fromFile(own))))
                .setClassName(app, HomeActivity.class.getName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, share).setup().get();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        while (next != null && next.getComponent() == null) { // the contacts permission request comes first
            next = Shadows.shadowOf(home).getNextStartedActivity();
        }
        assertEquals(ChooseContactActivity.class.getName(), next.getComponent().getClassName());
        // The chooser receives the shared images as a serialized MessageArray under array_message.
        ArrayList<ChatMessage> images = ((MessageArray) next.getSerializableExtra("array_message")).getMessages();
        assertEquals(1, images.size());
        assertEquals(photo.getPath(), images.get(0).getFilePath());
    }

    @Test
    public void aPlainTextViewWithoutItsTextLeavesHomeOpen() {
        ReengAccount me = SignedIn.as(app, "67077215581");
        me.setName("Ana");
        app.getAccountManager().saveUser(me);
        // The view has a text type but no text extra.
        Intent view = new Intent(Intent.ACTION_VIEW).setType("text/plain").setClassName(app, HomeActivity.class.getName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, view).setup().visible().get();
        // The pager still showing means home neither finished nor moved on for the empty view.
        assertTrue(home.findViewById(R.id.home_pager).isShown());
    }
}
