/*
 * Stand-in for the crash-reporting SDK's core kit, under the scrambled name the app uses
 * (com.a.a.c.i, built by i.a_2); the SDK is not served here. It only carries whether crash
 * reporting is turned off; b.a.a.a.c_2 does the reporting.
 */
package com.a.a.c;

public class i {

    private final boolean disabled;

    private i(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Builder: a(boolean) turns crash reporting off when true; a() builds.
     */
    public static class a_2 {
        private boolean disabled;

        public a_2 a(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public i a() {
            return new i(disabled);
        }
    }
}
