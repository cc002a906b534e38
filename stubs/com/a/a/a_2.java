/*
 * Stand-in for the crash-reporting SDK's main kit, under the scrambled name the app uses
 * (com.a.a.a_2, built by a_2.a_3 around a core kit com.a.a.c.i); the SDK is not served here.
 * b.a.a.a.c_2 starts it.
 */
package com.a.a;

import com.a.a.c.i;

public class a_2 {

    private final i core;

    private a_2(i core) {
        this.core = core;
    }

    public i getCore() {
        return core;
    }

    /**
     * Builder: a(core) sets the core kit; a() builds, with an enabled core when none was set.
     */
    public static class a_3 {
        private i core;

        public a_3 a(i core) {
            this.core = core;
            return this;
        }

        public a_2 a() {
            return new a_2(core != null ? core : new i.a_2().a());
        }
    }
}
