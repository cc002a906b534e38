package com.jalrolix.mocha.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.jalrolix.mocha.ui.PopupButtonFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Sign-up by phone through the login screens, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void aTimorLesteNumberSignsUpWithTheSmsCodeAndReachesHome() throws Exception {
        String jid = "67077126401";
        LoginActivity login = enterNumber("7712 6401", jid);
        ApplicationController app = (ApplicationController) login.getApplication();
        // the note counts down to the resend: 60 s, a second later 59 s
        TextView note = login.findViewById(R.id.password_note_sms);
        assertTrue(note.getText().toString(), note.getText().toString().contains(" 60 s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(note.getText().toString(), note.getText().toString().contains(" 59 s"));
        // after the countdown the "request again" link asks for a new code
        String first = HostApplication.servers.lastCodeFor(jid);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        ((Spanned) note.getText()).getSpans(0, note.length(), ClickableSpan.class)[0].onClick(note);
        shadowOf(Looper.getMainLooper()).idle();
        dialog(login).getDialog().findViewById(R.id.popup_yes_btn).performClick();
        waitFor(() -> !first.equals(HostApplication.servers.lastCodeFor(jid)));
        String right = HostApplication.servers.lastCodeFor(jid);
        EditText code = login.findViewById(R.id.password);

        // a wrong code: the failure dialog, still on the code screen, no valid account
        code.setText(right.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> dialog(login) != null);
        String texts = AppLauncher.visibleTexts(dialog(login).getDialog().getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains(login.getString(R.string.error_unidentify)));
        assertTrue(shown(login) instanceof EnterCodeFragment);
        assertFalse(app.getAccountManager().isValidAccount());
        dialog(login).dismiss();

        code.setText(right);
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> shown(login) instanceof PersonalInfoFragment);
        assertTrue(app.getAccountManager().isValidAccount());

        ((EditText) login.findViewById(R.id.edit_name)).setText("Ana Maria");
        login.findViewById(R.id.edit_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.getAccountManager().isValidAccount());
        waitFor(() -> "Ana Maria".equals(HostApplication.servers.accounts.profileOf(jid).get("name")));
        assertEquals("01/01/1990", HostApplication.servers.accounts.profileOf(jid).get("birthdayStr"));
    }

    /** From the start to the code screen: the number typed, the terms agreed, the code requested. */
    private static LoginActivity enterNumber(String national, String jid) throws Exception {
        Activity top = AppLauncher.start();
        assertTrue(top.getClass().getName(), top instanceof LoginActivity);
        LoginActivity login = (LoginActivity) top;
        if (shown(login) instanceof IntroduceFragment) {
            login.findViewById(R.id.btn_register).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(shown(login)), shown(login) instanceof RegisterFragment);
        ApplicationController app = (ApplicationController) login.getApplication();
        ((Spinner) login.findViewById(R.id.country_code)).setSelection(app.getHistoryManager().getCountryIndex("TL"));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.edit_phone_number)).setText(national);
        ((CheckBox) login.findViewById(R.id.radio_agree)).setChecked(true);
        login.findViewById(R.id.btn_continue).performClick();
        waitFor(() -> shown(login) instanceof EnterCodeFragment
                && HostApplication.servers.lastCodeFor(jid) != null);
        assertNotNull(login.findViewById(R.id.password));
        return login;
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static PopupButtonFragment dialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PopupButtonFragment && ((PopupButtonFragment) f).getDialog() != null
                    && ((PopupButtonFragment) f).getDialog().isShowing()) {
                return (PopupButtonFragment) f;
            }
        }
        return null;
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
