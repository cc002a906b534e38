/*
 * Shares one Volley RequestQueue across the app and applies a common retry policy, cache flag and
 * tag to each request before queuing it. Callers get the manager through getInstance, which builds
 * it and its queue on first use. They then add requests and can later cancel them by the same tag.
 */
package com.jalrolix.mocha.helper;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

import com.jalrolix.mocha.log.AppLogger;

public class VolleyRequestManager {

    private static final String logTag = "ab";
    /**
     * Static and reassigned by the constructor, so the most recently constructed instance sets the
     * queue that every instance uses.
     */
    private static RequestQueue requestQueue;
    private static VolleyRequestManager instance;
    private RetryPolicy retryPolicy;
    private Context context;

    public static VolleyRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRequestManager(context);
            VolleyLog.DEBUG = false;
        }
        return instance;
    }

    public VolleyRequestManager(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(this.context);
        // Uses a 60 s initial timeout, 2 retries and a backoff multiplier of 3. Volley adds
        // timeout times multiplier after each failure, so the attempts wait 60, 240 and 960
        // seconds.
        retryPolicy = new DefaultRetryPolicy(60 * 1000, 2, 3.0f);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag, boolean shouldCache) {
        // set the default tag if tag is empty
        request.setTag((TextUtils.isEmpty(tag) ? logTag : tag));
        request.setRetryPolicy(retryPolicy);
        request.setShouldCache(shouldCache);
        getRequestQueue().add(request);
    }

    /**
     * Does nothing before a queue exists; otherwise cancels every request whose tag equals tag. A
     * null tag throws at the log call.
     */
    public void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            AppLogger.info(logTag, "cancelPendingRequests: "+tag.toString());
            requestQueue.cancelAll(tag);
        }
    }

    public <T> void addRequestToQueue(Request<T> request, String tag, boolean shouldCache) {
        addToRequestQueue(request, tag, shouldCache);
    }
}
