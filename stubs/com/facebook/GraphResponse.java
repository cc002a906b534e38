/*
 * Stand-in for the social network SDK's graph response (com.facebook.GraphResponse), which is not
 * served here. See GraphRequest.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final GraphRequest request;
    private final String rawResponse;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, String rawResponse, JSONObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.rawResponse = rawResponse;
        this.graphObject = graphObject;
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final JSONObject getJSONObject() {
        return graphObject;
    }

    public final String getRawResponse() {
        return rawResponse;
    }

    public final GraphRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        // The code is fixed at 200 without an error and 400 with one, while the real response
        // reports the HTTP status.
        return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + graphObject
                + ", error: " + error + "}";
    }
}
