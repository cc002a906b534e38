/*
 * Parses, validates and formats phone numbers with libphonenumber through one shared instance,
 * converting between the stored digits-only form and dialable or displayed text. Text without '+'
 * is tried first as stored digits with a '+' put in front, then against defaultRegion, which
 * saveRegion sets. parseStored and toDialable carry that rule into checking, formatting and the
 * contacts lookup. Contact names come from the phone's contacts through PhoneLookup and fall back
 * to the displayed number. The SIM and network methods supply a region code or the SIM's own line
 * number.
 */
package com.jalrolix.mocha.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.log.AppLogger;

import java.util.Locale;

/**
 * Phone numbers, through libphonenumber. The app keeps a number as its E.164 digits without the
 * leading '+' (for example "+670 7712 3456" is kept as "67077123456"); that form is also the
 * local part of the user's JID. Numbers without '+' are read against the saved region.
 */
public class PhoneNumberHelper {
	private static final String TAG = "PhoneNumberHelper";
	/**
	 * Created lazily under the class lock by getInstance; getInstant returns the same object.
	 */
	private static PhoneNumberHelper instance;
	private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	/**
	 * The region for text without a country code. It stays "VN" until saveRegion is given a
	 * non-empty code, and is always kept upper case.
	 */
	private String defaultRegion = "VN";

	public static synchronized PhoneNumberHelper getInstance() {
		if (instance == null) {
			instance = new PhoneNumberHelper();
		}
		return instance;
	}

	public static PhoneNumberHelper getInstant() {
		return getInstance();
	}

	/** The region (ISO 3166 code) used for numbers written without a country code. */
	public void saveRegion(String region) {
		if (!TextUtils.isEmpty(region)) {
			// Upper-cased with Locale.US so the code reads the same whatever the device language
			// is. Null or empty input leaves the current region unchanged.
			defaultRegion = region.toUpperCase(Locale.US);
		}
	}

	// ---- normalising ----

	/** An E.164 (or any dialable) text to the stored form: the digits only, no '+'. */
	public String normalizeNumber(String number) {
		if (number == null) {
			return null;
		}
		StringBuilder digits = new StringBuilder();
		// Every non-digit character is dropped, so "+670 7712-3456" gives "67077123456". Text with
		// no digits gives an empty string, not null.
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
			}
		}
		return digits.toString();
	}

	public String normalizePhoneNumber(String number) {
		return normalizeNumber(number);
	}

	public String convertE164ToNumber(String e164) {
		return normalizeNumber(e164);
	}

	public String toNumberJid(String e164) {
		return normalizeNumber(e164);
	}

	// ---- parsing and checking ----

	/** null when the text is not a number for that region. */
	public Phonenumber.PhoneNumber parsePhoneNumber(PhoneNumberUtil util, String number, String region) {
		if (util == null || TextUtils.isEmpty(number)) {
			return null;
		}
		try {
			// An empty region falls back to defaultRegion. A number written with '+' is read by
			// its own country code whatever region is passed.
			return util.parse(number, TextUtils.isEmpty(region) ? defaultRegion : region.toUpperCase(Locale.US));
		} catch (NumberParseException e) {
			// A parse failure is logged and swallowed, so callers only ever see null.
			AppLogger.info(TAG, "parse " + number + ": " + e.getMessage());
			return null;
		}
	}

	public Phonenumber.PhoneNumber parseNumber(PhoneNumberUtil util, String number, String region) {
		return parsePhoneNumber(util, number, region);
	}

	public boolean isValidPhoneNumber(PhoneNumberUtil util, Phonenumber.PhoneNumber number) {
		return util != null && number != null && util.isValidNumber(number);
	}

	public boolean isValidPhoneNumber(String number) {
		return isValidNumber(number);
	}

	public boolean isValidNumber(PhoneNumberUtil util, Phonenumber.PhoneNumber number) {
		return isValidPhoneNumber(util, number);
	}

	/** A stored number (digits of E.164), a '+' number, or a number of the saved region. */
	public boolean isValidNumber(String number) {
		// Null or empty text parses to null and so is never valid.
		return isValidPhoneNumber(phoneUtil, parseStored(number));
	}

	/** A number of the home network: a valid number whose country code is 670. */
	public boolean isInNetworkNumber(String number) {
		Phonenumber.PhoneNumber parsed = parseStored(number);
		// The country code is tested before isValidNumber, so numbers of other countries skip the
		// validity check.
		return parsed != null && parsed.getCountryCode() == 670 && phoneUtil.isValidNumber(parsed);
	}

	private Phonenumber.PhoneNumber parseStored(String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}
		String text = number.trim();
		Phonenumber.PhoneNumber parsed = null;
		// Text starting with neither '+' nor '0' is first read as stored E.164 digits, so
		// "67077123456" is tried as "+67077123456". That reading is returned here only when it is
		// valid; otherwise the text is read as a national number of defaultRegion.
		if (!text.startsWith("+") && !text.startsWith("0")) {
			parsed = parsePhoneNumber(phoneUtil, "+" + text, defaultRegion);
			if (parsed != null && phoneUtil.isValidNumber(parsed)) {
				return parsed;
			}
		}
		Phonenumber.PhoneNumber local = parsePhoneNumber(phoneUtil, text, defaultRegion);
		// The national reading wins whenever it parses, even if it is invalid. The '+' reading is
		// only a last resort, so a caller may still get an invalid number and must validate it.
		return local != null ? local : parsed;
	}

	/** Text that is only a phone number: an optional '+', then 6 to 15 digits (spaces, dots, dashes allowed). */
	public boolean isPhoneNumberText(String text) {
		if (TextUtils.isEmpty(text)) {
			return false;
		}
		// Spaces, dots, dashes and parentheses are removed before the length test, so "(0)
		// 7712-3456" becomes "077123456" and passes with nine digits.
		String compact = text.trim().replaceAll("[\\s.\\-()]", "");
		return compact.matches("\\+?\\d{6,15}");
	}

	public boolean isPhoneNumber(String text) {
		// The shape is checked first, then the text must parse; the parsed number need not be
		// valid.
		return isPhoneNumberText(text) && parseStored(text) != null;
	}

	/** A number a chat can be opened with: a valid phone number. */
	public boolean isSupportedNumber(String number) {
		return isValidNumber(number);
	}

	public boolean isAllowedNumber(String number) {
		return isValidNumber(number);
	}

	/** An account that is verified and holds its token. */
	public boolean isAccountValid(ReengAccount account) {
		// A null account, an unverified one or one with an empty token is not valid.
		return account != null && account.isVerified() && !TextUtils.isEmpty(account.getToken());
	}

	public boolean isAccountReady(ReengAccount account) {
		return isAccountValid(account);
	}

	public boolean isAccountAllowed(ReengAccount account) {
		return isAccountValid(account);
	}

	// ---- formatting ----

	/** National significant number of phone read in region; phone itself when unreadable. */
	public String getNationalNumber(PhoneNumberUtil util, String phone, String region) {
		Phonenumber.PhoneNumber number = parsePhoneNumber(util, phone, region);
		if (number == null) {
			// Unparseable text comes back unchanged, so callers always have something to show.
			return phone;
		}
		return util.getNationalSignificantNumber(number);
	}

	/** National format inside countryIso, international format elsewhere. */
	public String formatNumber(PhoneNumberUtil util, Phonenumber.PhoneNumber number, String countryIso) {
		if (util == null || number == null) {
			return null;
		}
		String region = util.getRegionCodeForNumber(number);
		// A number of the same region as countryIso (case ignored) gets the national form. A null
		// region for the number, or a null countryIso, falls through to the international form.
		if (region != null && countryIso != null && region.equalsIgnoreCase(countryIso)) {
			return util.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
		}
		return util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	}

	public String formatNumber(PhoneNumberUtil util, String number, String region) {
		// Stored digits are first made dialable with a leading '+', so a digits-only number is not
		// misread as a national number of region.
		Phonenumber.PhoneNumber parsed = parsePhoneNumber(util, toDialable(number), region);
		if (parsed == null) {
			return number;
		}
		return formatNumber(util, parsed, region);
	}

	/** The international form written into the phone's contacts. */
	public String formatForContacts(PhoneNumberUtil util, String number, String region) {
		Phonenumber.PhoneNumber parsed = parsePhoneNumber(util, toDialable(number), region);
		if (parsed == null) {
			return number;
		}
		return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	}

	/** A stored number (digits without '+') made dialable again. */
	private String toDialable(String number) {
		if (number == null) {
			return null;
		}
		String text = number.trim();
		// Only 8 to 15 digits with no leading '+' or '0' are candidates, and the '+' is added only
		// when that reading is a valid number. Anything else, such as a national number starting
		// with '0', is returned trimmed as it came.
		if (!text.startsWith("+") && !text.startsWith("0") && text.matches("\\d{8,15}")) {
			Phonenumber.PhoneNumber parsed = parsePhoneNumber(phoneUtil, "+" + text, defaultRegion);
			if (parsed != null && phoneUtil.isValidNumber(parsed)) {
				return "+" + text;
			}
		}
		return text;
	}

	/** A stored number shown in international format; the number itself when unreadable. */
	public String getDisplayNumber(ApplicationController app, String number) {
		// Uses the same two-step reading as isValidNumber; app is not used here.
		Phonenumber.PhoneNumber parsed = parseStored(number);
		if (parsed == null) {
			return number;
		}
		return phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
	}

	/** The name the phone's address book gives the number, or null. */
	public String getLocalName(Context context, String number) {
		if (context == null || TextUtils.isEmpty(number)) {
			return null;
		}
		Cursor cursor = null;
		try {
			// The dialable form is sent so PhoneLookup can match it against the numbers in
			// contacts; the display name of the first matching row is returned.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(toDialable(number)));
			cursor = context.getContentResolver().query(uri,
					new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// no contacts permission or provider: no name
			AppLogger.info(TAG, "getLocalName: " + e.getMessage());
		} finally {
			// Closed on every path, including the early return inside the try.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/** The address-book name, else the number as displayed. */
	public String getContactName(ApplicationController app, String number) {
		String name = getLocalName(app, number);
		// An empty name counts as none, so the displayed number is shown instead.
		return TextUtils.isEmpty(name) ? getDisplayNumber(app, number) : name;
	}

	public String getDisplayName(ApplicationController app, String number) {
		return getContactName(app, number);
	}

	/** The text on an avatar without a picture: the number's last two digits. */
	public String getAvatarText(String number) {
		if (TextUtils.isEmpty(number)) {
			return "";
		}
		String digits = normalizeNumber(number);
		// Only digits count, so "+670 7712 3456" gives "56". Text with no digits at all shows its
		// first character, upper-cased.
		if (digits.isEmpty()) {
			return number.substring(0, 1).toUpperCase(Locale.getDefault());
		}
		return digits.length() <= 2 ? digits : digits.substring(digits.length() - 2);
	}

	/** Where the avatar picture of a room (by its JID) is kept. */
	public String getAvatarPath(String roomJid) {
		if (TextUtils.isEmpty(roomJid)) {
			return null;
		}
		return AppConstants.StoragePaths.externalDir + "/.avatar/" + roomJid.replace('/', '_') + ".jpg";
	}

	/** The digits of a typed amount ("5000", "5.000" give "5000"), or null when it has none. */
	public String getString(String text) {
		if (text == null) {
			return null;
		}
		// Every non-digit is dropped, including a decimal separator, so "5,5" gives "55".
		String digits = text.replaceAll("[^0-9]", "");
		return digits.isEmpty() ? null : digits;
	}

	// ---- the SIM and the network ----

	/** The SIM's own line number, read with the SIM's country; null when the SIM does not tell. */
	public Phonenumber.PhoneNumber getPhoneNumberFromSim(ApplicationController app) {
		try {
			// Reading the line number can throw SecurityException without the phone-state
			// permission; that case returns null below.
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return null;
			}
			String line = tm.getLine1Number();
			if (TextUtils.isEmpty(line)) {
				return null;
			}
			String region = tm.getSimCountryIso();
			// The number is read in the SIM's country when the SIM reports one, otherwise in
			// defaultRegion, and only a valid result is returned.
			Phonenumber.PhoneNumber number = parsePhoneNumber(phoneUtil, line,
					TextUtils.isEmpty(region) ? defaultRegion : region);
			return isValidPhoneNumber(phoneUtil, number) ? number : null;
		} catch (SecurityException e) {
			return null;
		}
	}

	public Phonenumber.PhoneNumber detectPhoneNumber(ApplicationController app) {
		return getPhoneNumberFromSim(app);
	}

	/** The SIM's country as an upper-case region code, or null. */
	public String detectCountryCode(ApplicationController app) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || TextUtils.isEmpty(tm.getSimCountryIso())) {
			// With no SIM country, the country of the registered network is used instead, which
			// may also be null.
			return getRegionCodeFromNetworkCode(app);
		}
		return tm.getSimCountryIso().toUpperCase(Locale.US);
	}

	/** The country of the mobile network (from its MCC) as an upper-case region code, or null. */
	public String getRegionCodeFromNetworkCode(ApplicationController app) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null || TextUtils.isEmpty(tm.getNetworkCountryIso())) {
			return null;
		}
		return tm.getNetworkCountryIso().toUpperCase(Locale.US);
	}
}
