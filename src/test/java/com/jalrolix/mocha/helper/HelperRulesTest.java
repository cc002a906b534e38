/*
 * Checks the rules sign-up leans on, each test on its own. One parses a national number for region
 * TL with libphonenumber, validates it and turns its E.164 form into a number JID. One reads and
 * writes a birthday, one builds the code-request URL from the file domain setting, and one checks
 * the location permission before and after it is granted.
 */
package com.jalrolix.mocha.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrolix.mocha.HostApplication;
import com.jalrolix.mocha.app.ApplicationController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that sign-up rests on: the number typed, the birthday, the address the code request goes to. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void aNationalNumberBecomesTheNumberJidOnlyWhenValidForItsRegion() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        PhoneNumberHelper helper = PhoneNumberHelper.getInstance();
        // With region TL, "77 123 456" parses to country code 670 and national number 77123456, so
        // E164 gives +67077123456, and the test expects toNumberJid to leave 67077123456, the
        // digits without the plus.
        Phonenumber.PhoneNumber number = helper.parsePhoneNumber(util, "77 123 456", "TL");
        assertTrue(helper.isValidPhoneNumber(util, number));
        assertEquals("67077123456", helper.toNumberJid(util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)));
        // Three digits still parse to a number that fails validation, while text with no digits
        // must make parsePhoneNumber return null instead of throwing.
        assertFalse(helper.isValidPhoneNumber(util, helper.parsePhoneNumber(util, "123", "TL")));
        assertNull(helper.parsePhoneNumber(util, "not a number", "TL"));
    }

    @Test
    public void aBirthdayIsReadAndWrittenAsDayMonthYear() {
        long time = TimeHelper.parseBirthday("5/3/2000");
        assertEquals("05/03/2000", TimeHelper.formatBirthday(time));
        // Single-digit day and month are accepted and written back padded, as 05/03/2000; a day
        // that does not exist, 31 February, must give -1, not a rolled-over date.
        assertEquals(-1, TimeHelper.parseBirthday("31/02/2000"));
    }

    @Test
    public void theCodeRequestGoesToTheFileDomainSetting() {
        String url = DomainManager.getInstance(RuntimeEnvironment.getApplication())
                .getFileApiUrl(AppConstants.ServiceCommand.GEN_PASSWORD_INTERNATIONAL_URL_V22);
        // The expected URL is built from the same domain map the app reads, so it follows any
        // change to pref_domain_file; the command maps to the path genotp/v22 under it.
        assertEquals("http://" + HostApplication.servers.domains().get("pref_domain_file") + "/ReengBackendBiz/genotp/v22", url);
    }

    @Test
    public void locationCountsAsAllowedOnceItsPermissionIsGranted() {
        ApplicationController app = (ApplicationController) RuntimeEnvironment.getApplication();
        // Robolectric grants no runtime permission by default; granting ACCESS_FINE_LOCATION
        // through the application's shadow must turn the answer to true.
        assertFalse(LocationHelper.getInstance(app).hasLocationPermission());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(LocationHelper.getInstance(app).hasLocationPermission());
    }
}
