package com.jalrolix.mocha.manager;

import com.jalrolix.mocha.app.timorleste.R;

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
}
