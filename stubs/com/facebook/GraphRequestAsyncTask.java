/*
 * Stand-in for the social network SDK's request task (com.facebook.GraphRequestAsyncTask), which
 * is not served here: runs its requests off the main thread and hands each response to that
 * request's callback on the main thread.
 */
package com.facebook;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class GraphRequestAsyncTask extends AsyncTask<Void, Void, List<GraphResponse>> {

    private final GraphRequest[] requests;

    public GraphRequestAsyncTask(GraphRequest... requests) {
        this.requests = requests;
    }

    @Override
    protected List<GraphResponse> doInBackground(Void... params) {
        List<GraphResponse> responses = new ArrayList<GraphResponse>();
        for (GraphRequest request : requests) {
            // Runs each request on its own, while the real task sends them together as one batch.
            responses.add(request.executeAndWait());
        }
        return responses;
    }

    @Override
    protected void onPostExecute(List<GraphResponse> responses) {
        for (GraphResponse response : responses) {
            GraphRequest.Callback callback = response.getRequest().getCallback();
            if (callback != null) {
                callback.onCompleted(response);
            }
        }
    }
}
