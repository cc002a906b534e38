package com.jalrolix.mocha.restful;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalrolix.mocha.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley request that decodes the whole response body as UTF-8 and binds it to clazz with Gson.
 */
public class GsonRequest<T> extends Request<T> {
    private Gson gson = new Gson();
    private Class<T> clazz;
    private Map<String, String> headers = new HashMap<String, String>();
    private Map<String, String> params = new HashMap<String, String>();
    private final Response.Listener<T> listener;
    private final String body;
    // a reply whose error says the token was refused is delivered as an AuthFailureError
    private boolean tokenRequired = false;

    /**
     * Make a request and return a parsed object from JSON.
     *
     * @param method        HTTP method of the request
     * @param url           URL of the request to make
     * @param clazz         Relevant class object, for Gson's reflection
     * @param body          Request body, or null to use the default body
     * @param listener      Listener
     * @param errorListener Error listener
     */
    public GsonRequest(int method, String url, Class<T> clazz,
                       final String body, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.clazz = clazz;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, Charset.forName("UTF-8"));
            // The cache entry comes from the response headers. Only JSON syntax errors become a
            // ParseError.
            T result = gson.fromJson(json, clazz);
            if (tokenRequired && result instanceof AbsResultData && ((AbsResultData) result).isWrongToken()) {
                return Response.error(new AuthFailureError("wrong token"));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    public void setTokenRequired(boolean tokenRequired) {
        this.tokenRequired = tokenRequired;
    }

    @Override
    protected void deliverResponse(T response) {
        // With no listener the parsed result is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Both maps start empty and nothing in this class fills them.
     */
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public byte[] getBody() {
        try {
            // An explicit body is encoded with the params encoding. Without one, Volley builds the
            // body from getParams, which is empty here, so no body is produced.
            return body == null ? super.getBody() : body.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException uee) {
            AppLogger.error("GsonRequest", "UnsupportedEncodingException", uee);
            return null;
        } catch (AuthFailureError e) {
            e.printStackTrace();
            return null;
        }
    }
}
