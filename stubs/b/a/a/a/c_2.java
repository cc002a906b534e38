/*
 * Stand-in for the crash-reporting SDK's starter, under the scrambled name the app uses
 * (b.a.a.a.c_2.a(context, kits)); the SDK is not served here and there is no report server to
 * upload to. For each kit whose core is not turned off, an uncaught exception is written to the
 * log with its stack trace and then passed on to the handler that was there before.
 */
package b.a.a.a;

import android.content.Context;
import android.util.Log;

import com.a.a.a_2;

public class c_2 {

    private static final String TAG = "CrashReport";

    private static c_2 singleton;

    private final Context context;

    private c_2(Context context) {
        this.context = context;
    }

    public static synchronized c_2 a(Context context, a_2... kits) {
        if (singleton != null) {
            return singleton;
        }
        singleton = new c_2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        boolean enabled = false;
        if (kits != null) {
            for (a_2 kit : kits) {
                if (kit != null && !kit.getCore().isDisabled()) {
                    enabled = true;
                }
            }
        }
        if (enabled) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(TAG, "Uncaught exception in thread " + thread.getName(), ex);
                    if (previous != null) {
                        previous.uncaughtException(thread, ex);
                    }
                }
            });
        }
        return singleton;
    }
}
