package com.jalrolix.mocha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.jalrolix.mocha.app.timorleste.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSignUpLayoutHoldsTheViewsItsFragmentBinds() {
        context.setTheme(R.style.AppTheme);
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_register, new FrameLayout(context), false);
        assertTrue(root.findViewById(R.id.edit_phone_number) instanceof EditText);
        assertTrue(root.findViewById(R.id.country_code) instanceof Spinner);
        assertTrue(root.findViewById(R.id.radio_agree) instanceof CheckBox);
        assertTrue(root.findViewById(R.id.tvw_agree_term) instanceof TextView);
        assertTrue(root.findViewById(R.id.btn_continue) instanceof Button);
        assertTrue(root.findViewById(R.id.register_scroll_view) instanceof ScrollView);
    }

    @Test
    public void eachCountryOfTheSignUpListHasItsRealCallingCode() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String entry : context.getResources().getStringArray(R.array.country_codes)) {
            String[] parts = entry.split("\\|");
            assertEquals(entry, "+" + util.getCountryCodeForRegion(parts[0]), parts[1]);
        }
    }
}
