/*
 * Stand-in for the social network SDK's activity-result router (com.facebook.CallbackManager),
 * which is not served here. The sign-in and share stand-ins answer their callbacks at once, so
 * there is never a pending result for an activity to hand back.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false, while the real manager hands results to registered callbacks.
                    return false;
                }
            };
        }
    }
}
