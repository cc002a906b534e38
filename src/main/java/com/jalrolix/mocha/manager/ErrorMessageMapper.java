package com.jalrolix.mocha.manager;

import android.content.Context;

import com.jalrolix.mocha.app.timorleste.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mapping error code đến resource string tương ứng
 */
public class ErrorMessageMapper {
    /**
     * 501 and -2 share the internal-server-error text. 500 itself and any unlisted code get the
     * unidentified-error text.
     */
    public static int getErrorMessageRes(int errorCode) {
        switch (errorCode) {
            case 200:
                return R.string.e200_ok;
            case 405:
                return R.string.e405_user_invalid;
            case 501:
                return R.string.e500_internal_server_error;
            case 550:
                return R.string.e550_password_over_limit;
            case -2:
                return R.string.e500_internal_server_error;
            default:
                return R.string.error_unidentify;
        }
    }

    /**
     * An exception message without an XMPP error: the first number in it is read as the error
     * code, e.g. "SASL authentication failed: 405" gives the 405 text; no number gives the
     * unidentified-error text.
     */
    public static String getErrorMessage(Context context, String message) {
        int code = -1;
        if (message != null) {
            Matcher matcher = Pattern.compile("-?\\d+").matcher(message);
            if (matcher.find()) {
                try {
                    code = Integer.parseInt(matcher.group());
                } catch (NumberFormatException e) {
                    code = -1;
                }
            }
        }
        return context.getString(getErrorMessageRes(code));
    }
}
