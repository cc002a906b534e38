package com.jalrolix.mocha;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalrolix.mocha.activation.ui.IntroduceFragment;
import com.jalrolix.mocha.activation.ui.RegisterFragment;
import com.jalrolix.mocha.activity.LoginActivity;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.launch.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutAnAccountTheStartEndsOnTheSignUpScreen() throws Exception {
        Activity top = AppLauncher.start();
        assertTrue(top.getClass().getName(), top instanceof LoginActivity);
        Fragment shown = ((FragmentActivity) top).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof RegisterFragment || shown instanceof IntroduceFragment);
        assertTrue(shown.getView().isShown());
    }
}
