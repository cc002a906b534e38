/*
 * Drives the app from its launch screen through sign-up by phone: a Timor-Leste number is typed on
 * the register screen, the code screen's resend countdown is checked, a wrong code and then the
 * right one are entered, and the personal info form is filled in before Home opens. Each test
 * starts through AppLauncher.start(). Small helpers read the fragment in R.id.fragment_container,
 * the showing popup or the context menu, and waitFor polls the main looper until replies from the
 * servers have been handled. Server state (issued codes, device info, avatar, profile) is read
 * from HostApplication.servers, keyed by the full number: "7712 6401" becomes 67077126401, the
 * country prefix and then the digits without the space.
 */
package com.jalrolix.mocha.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.activation.ui.EnterCodeFragment;
import com.jalrolix.mocha.activation.ui.IntroduceFragment;
import com.jalrolix.mocha.activation.ui.PersonalInfoFragment;
import com.jalrolix.mocha.activation.ui.RegisterFragment;
import com.jalrolix.mocha.activity.HomeActivity;
import com.jalrolix.mocha.activity.LoginActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.launch.AppLauncher;
import com.jalrolix.mocha.ui.ContextMenuDialogFragment;
import com.jalrolix.mocha.ui.PopupButtonFragment;
import com.jalrolix.mocha.ui.cropimage.CropImage;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** Sign-up by phone through the login screens, against the stand-in servers, with the start's graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {

    @Test
    public void aTimorLesteNumberSignsUpWithTheSmsCodeAndReachesHome() throws Exception {
        // The server keys everything on this full number, and enterNumber waits until a code
        // exists for exactly this key.
        String jid = "67077126401";
        LoginActivity login = enterNumber("7712 6401", jid);
        ApplicationController app = (ApplicationController) login.getApplication();
        // the note counts down to the resend: 60 s, a second later 59 s
        TextView note = login.findViewById(R.id.password_note_sms);
        // idleFor moves the main looper's clock by simulated time, so the note reads 60 s before
        // any time passes and 59 s after exactly one second.
        assertTrue(note.getText().toString(), note.getText().toString().contains(" 60 s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(note.getText().toString(), note.getText().toString().contains(" 59 s"));
        // after the countdown the "request again" link asks for a new code
        String first = HostApplication.servers.lastCodeFor(jid);
        // After 1 + 60 simulated seconds the count is over and the note carries a ClickableSpan;
        // its onClick is called directly to tap the link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        ((Spanned) note.getText()).getSpans(0, note.length(), ClickableSpan.class)[0].onClick(note);
        shadowOf(Looper.getMainLooper()).idle();
        // The resend first asks for confirmation in a PopupButtonFragment, and only its yes button
        // sends the new request.
        dialog(login).getDialog().findViewById(R.id.popup_yes_btn).performClick();
        // Polls until the server's last code for this number differs from the first one.
        waitFor(() -> !first.equals(HostApplication.servers.lastCodeFor(jid)));
        String right = HostApplication.servers.lastCodeFor(jid);
        EditText code = login.findViewById(R.id.password);

        // a wrong code: the failure dialog, still on the code screen, no valid account
        code.setText(right.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> dialog(login) != null);
        // visibleTexts gathers the texts of the dialog window's views, and the unidentified-code
        // error must be among them.
        String texts = AppLauncher.visibleTexts(dialog(login).getDialog().getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains(login.getString(R.string.error_unidentify)));
        // A wrong code leaves the code screen in place and the account manager still reports no
        // valid account.
        assertTrue(shown(login) instanceof EnterCodeFragment);
        assertFalse(app.getAccountManager().isValidAccount());
        // The failure dialog is dismissed so dialog(login) cannot find it again during the next
        // waits.
        dialog(login).dismiss();

        code.setText(right);
        login.findViewById(R.id.login_button).performClick();
        try {
            // On timeout the catch rebuilds the message from the screen's state, so a stale code
            // can be told apart from a screen that never moved.
            waitFor(() -> shown(login) instanceof PersonalInfoFragment);
        } catch (AssertionError e) { // what a person would see, and the code the server waits for
            throw new AssertionError("no personal info: " + shown(login) + ", dialog " + (dialog(login) == null ? null
                    : AppLauncher.visibleTexts(dialog(login).getDialog().getWindow().getDecorView())) + ", typed " + right
                    + ", server's code " + HostApplication.servers.lastCodeFor(jid));
        }
        assertTrue(app.getAccountManager().isValidAccount());
        // the phone's part: its IMEI reaches the HTTP server and its push token the chat server
        String imei = app.getSystemService(TelephonyManager.class).getDeviceId();
        // The IMEI comes from the TelephonyManager service; a null here would make the server-side
        // comparison meaningless.
        assertNotNull("the phone has no IMEI", imei);
        // Both device entries arrive asynchronously, so the wait needs the server's IMEI to equal
        // the phone's and a push registration id to be present.
        waitFor(() -> imei.equals(HostApplication.servers.accounts.deviceInfoOf(jid).get("imei"))
                && HostApplication.servers.accounts.deviceInfoOf(jid).get("reeng:iq:gcm.regId") != null);

        // an avatar picked from the gallery, cropped, is uploaded
        File picture = new File(login.getCacheDir(), "beach.png");
        // A real 300x200 RGB PNG is written to the cache directory, so the path handed back by the
        // gallery points at a readable file.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);
        login.findViewById(R.id.profile_avatar_circle).performClick();
        // The context menu's view is null until the dialog fragment has created it, so both must
        // hold before its list is used.
        waitFor(() -> menu(login) != null && menu(login).getView() != null);
        ((ListView) menu(login).getView().findViewById(R.id.context_menu_listview)).performItemClick(null, 1, 1); // gallery
        // The gallery is never started; the test takes the intent meant to start it and answers
        // with a "data" list that holds the PNG's path.
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("data", new ArrayList<>(List.of(picture.getPath()))));
        // The picked picture leads to a second intent for a result, the crop screen, which is
        // built here as a real CropImage activity.
        ShadowActivity.IntentForResult crop = shadowOf(login).getNextStartedActivityForResult();
        CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        // The OK button is reached by position: content's first child, then its second child, then
        // that one's second child; a change to that layout breaks this path.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) buttons.getChildAt(1)).getChildAt(1).performClick(); // OK
        // The crop screen's own result code and intent are handed back to the login screen, as the
        // system would do.
        shadowOf(login).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        // avatar(jid, null) turns non-null once the cropped picture has been uploaded to the
        // server.
        waitFor(() -> HostApplication.servers.accounts.avatar(jid, null) != null);
        // the form says what each field is
        String form = AppLauncher.visibleTexts(login.findViewById(R.id.fragment_container)).toString();
        // The name and birthday hints and both sex labels must each appear among the form's
        // visible texts.
        for (int field : new int[]{R.string.hint_name, R.string.hint_birthday, R.string.sex_male, R.string.sex_female}) {
            assertTrue(form, form.contains(login.getString(field)));
        }

        ((EditText) login.findViewById(R.id.edit_name)).setText("Ana Maria");
        // Tapping the date field opens a DatePickerDialog once the looper idles; its positive
        // button accepts the preset date, which the server is later checked to store as
        // 01/01/1990.
        login.findViewById(R.id.edit_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Continue starts HomeActivity; getNextStartedActivity returns that intent without running
        // it.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.getAccountManager().isValidAccount());
        // The profile is saved asynchronously, so the name is waited for before the birthday is
        // compared.
        waitFor(() -> "Ana Maria".equals(HostApplication.servers.accounts.profileOf(jid).get("name")));
        assertEquals("01/01/1990", HostApplication.servers.accounts.profileOf(jid).get("birthdayStr"));

        // Home: the server's settings switch on the feed tab and the menu's campaigns and more apps
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().visible().get();
        // The feed tab's label is shown in upper case, and it appears only after the server's
        // settings have arrived.
        waitFor(() -> AppLauncher.visibleTexts(home.findViewById(R.id.home_tabs)).toString()
                .contains(home.getString(R.string.tab_onmedia).toUpperCase()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_campaign_app).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.menu_moreapps_item).getVisibility());
    }

    /** Leaving the app mid-countdown (the state saved after the stop) and coming back: the count goes on to the link. */
    @Test
    public void theCountdownGoesOnAfterTheUserLeavesAndComesBack() throws Exception {
        // numberAgreedTo fills the screen without the on-screen checks of enterNumber; only the
        // countdown is of interest here.
        LoginActivity login = numberAgreedTo("7712 6402");
        login.findViewById(R.id.btn_continue).performClick();
        waitFor(() -> shown(login) instanceof EnterCodeFragment);
        TextView note = login.findViewById(R.id.password_note_sms);
        // The lifecycle calls follow the order the system uses when the user leaves and returns:
        // pause, stop, save state, restart, start, resume.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(login);
        host.callActivityOnStop(login);
        host.callActivityOnSaveInstanceState(login, new Bundle());
        host.callActivityOnRestart(login);
        host.callActivityOnStart(login);
        host.callActivityOnResume(login);
        // 61 s is one more than the 60 s count, so a countdown that went on across the lifecycle
        // must have reached its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // the count has reached 0 and the "request again" link is there
        assertTrue(note.getText().toString(), note.getText().toString().contains(" 0 s") && note.getText() instanceof Spanned);
    }

    /** Offline, Continue on a valid number says so and can be tapped again. */
    @Test
    public void offlineTheContinueButtonCanBeTappedAgain() throws Exception {
        LoginActivity login = numberAgreedTo("7712 6403");
        // With no active network info the app sees no connection when Continue is tapped.
        shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        login.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button must still be enabled after the offline attempt, so the user can try again.
        assertTrue(login.findViewById(R.id.btn_continue).isEnabled());
    }

    /** From the start to a Timor-Leste number put in and the terms agreed. */
    private static LoginActivity numberAgreedTo(String national) throws Exception {
        // The cast assumes the launched activity is the login screen; unlike enterNumber, nothing
        // checks this first.
        LoginActivity login = (LoginActivity) AppLauncher.start();
        // A first launch may show the intro screen; its register button leads on to the register
        // screen.
        if (shown(login) instanceof IntroduceFragment) {
            login.findViewById(R.id.btn_register).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ApplicationController app = (ApplicationController) login.getApplication();
        ((Spinner) login.findViewById(R.id.country_code)).setSelection(app.getHistoryManager().getCountryIndex("TL"));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText(national);
        login.findViewById(R.id.radio_agree).performClick();
        return login;
    }

    /** From the start to the code screen: the number typed, the terms agreed, the code requested. */
    private static LoginActivity enterNumber(String national, String jid) throws Exception {
        // Unlike numberAgreedTo, each step here checks the launched activity, the shown fragment
        // and that every view touched is fully on screen.
        Activity top = AppLauncher.start();
        assertTrue(top.getClass().getName(), top instanceof LoginActivity);
        LoginActivity login = (LoginActivity) top;
        if (shown(login) instanceof IntroduceFragment) {
            login.findViewById(R.id.btn_register).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(shown(login)), shown(login) instanceof RegisterFragment);
        ApplicationController app = (ApplicationController) login.getApplication();
        ((Spinner) onScreen(login, R.id.country_code)).setSelection(app.getHistoryManager().getCountryIndex("TL"));
        shadowOf(Looper.getMainLooper()).idle();
        // typed key by key into the field on the screen; the box ticked by a tap
        EditText number = onScreen(login, R.id.edit_phone_number);
        number.requestFocus();
        // Key events come from the virtual keyboard's character map, so the field receives what a
        // keyboard would send, space included; the assert below fails if the field reformats the
        // text in any way.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(national.toCharArray())) {
            number.dispatchKeyEvent(key);
        }
        assertEquals(national, number.getText().toString());
        // The terms text only has to be fully visible; onScreen's assertion is the whole check.
        onScreen(login, R.id.tvw_agree_term);
        onScreen(login, R.id.radio_agree).performClick();
        assertTrue(((CheckBox) login.findViewById(R.id.radio_agree)).isChecked());
        onScreen(login, R.id.btn_continue).performClick();
        // Both conditions must hold, so every later read of lastCodeFor for this jid finds a code
        // rather than null.
        waitFor(() -> shown(login) instanceof EnterCodeFragment
                && HostApplication.servers.lastCodeFor(jid) != null);
        assertNotNull(login.findViewById(R.id.password));
        return login;
    }

    /** The view of the id, whole on the drawn screen: a person can see and tap it. */
    private static <T extends View> T onScreen(Activity activity, int id) {
        T view = activity.findViewById(id);
        Rect seen = new Rect();
        // A view counts as on screen when it is shown, has height, and its global visible rect has
        // its full width and height; a view clipped by a scroll container or the window fails,
        // with its resource entry name as the message.
        assertTrue(activity.getResources().getResourceEntryName(id), view.isShown() && view.getHeight() > 0
                && view.getGlobalVisibleRect(seen) && seen.width() == view.getWidth() && seen.height() == view.getHeight());
        return view;
    }

    private static Fragment shown(FragmentActivity activity) {
        // The fragment currently in R.id.fragment_container, or null if there is none.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static ContextMenuDialogFragment menu(FragmentActivity activity) {
        // Returns the first ContextMenuDialogFragment in the manager, shown or not, and null when
        // there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContextMenuDialogFragment) {
                return (ContextMenuDialogFragment) f;
            }
        }
        return null;
    }

    private static PopupButtonFragment dialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a PopupButtonFragment whose dialog exists and is showing counts, so a dismissed
            // one still held by the manager is skipped.
            if (f instanceof PopupButtonFragment && ((PopupButtonFragment) f).getDialog() != null
                    && ((PopupButtonFragment) f).getDialog().isShowing()) {
                return (PopupButtonFragment) f;
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 20 s of wall-clock time; looper time is advanced only by idle, not by this
        // loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Work posted to the main thread runs before every check, so a condition that already
            // holds returns after a single idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Once the wall clock passes the limit this assertion throws "timed out"; the 20 ms
            // sleep gives background threads time to post their replies.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
