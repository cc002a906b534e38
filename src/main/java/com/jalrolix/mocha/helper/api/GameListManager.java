/*
 * Keeps one shared, lazily created holder that fetches a list of game campaign apps with a signed
 * request, marks which ones are installed, and caches the result. loadGames builds the URL from
 * the encoded user number, a fixed client type, a timestamp and a token-plus-MD5 signature, queues
 * a Volley GET and reports to a GameListListener; the cache is replaced only when the response
 * code is 200. openGameDetail builds a detail link from the game's location, the user number and
 * an id from DeviceUtils.getAdvertisingId, fetching that id on a background task only while it is
 * still empty. resolveGameUrls refreshes the install flags on the cached list.
 */
package com.jalrolix.mocha.helper.api;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.CampaignApp;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DeviceUtils;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;

import java.util.ArrayList;

public class GameListManager {

    private static final String TAG = "a";
    private static GameListManager instance;
    private ApplicationController application;
    private AccountManager config;
    /**
     * Stays null until the first load with code 200, so getGameList returns null before that.
     */
    private ArrayList<CampaignApp> gameList;
    /**
     * Filled by OpenGameDetailTask and reused by every later openGameDetail call; null or empty
     * means it has not been fetched yet.
     */
    private String userId;

    private GameListManager(ApplicationController applicationController) {
        this.application = applicationController;
        this.config = application.getAccountManager();
    }

    /**
     * Only the first call's controller is kept; later arguments are ignored once the instance
     * exists.
     */
    public static GameListManager getInstance(ApplicationController applicationController) {
        if (instance == null) {
            instance = new GameListManager(applicationController);
        }
        return instance;
    }

    /**
     * Returns an empty list when "lstGame" is absent or empty; otherwise each element is mapped by
     * Gson and its install flag is set from its package id.
     */
    private ArrayList<CampaignApp> parseGameList(JsonObject responseObject) {
        ArrayList<CampaignApp> gameApps = new ArrayList<>();
        if (responseObject.has("lstGame")) {
            JsonArray appData = responseObject.getAsJsonArray("lstGame");
            if (appData != null && appData.size() > 0) {
                int size = appData.size();
                Gson gson = new Gson();
                for (int i = 0; i < size; i++) {
                    CampaignApp app = gson.fromJson(appData.get(i), CampaignApp.class);
                    app.setInstalled(application.getResourceManager().isPackageInstalled(app.getPackageId()));
                    gameApps.add(app);
                }
            }
        }
        return gameApps;
    }

    public interface GameListListener {
        void onSuccess(ArrayList<CampaignApp> items);

        void onError(int errorCode, String message);
    }

    public ArrayList<CampaignApp> getGameList() {
        return gameList;
    }

    public void openGameDetail(final BaseSlidingFragmentActivity activity, final CampaignApp game) {
        // The id lookup runs off the main thread, and the link is opened in onPostExecute once it
        // returns.
        if (TextUtils.isEmpty(userId)) {
            OpenGameDetailTask openGameDetailTask = new OpenGameDetailTask(activity, game);
            if (DeviceUtils.canUseThreadPoolExecutor()) {
                openGameDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                openGameDetailTask.execute();
            }
        } else {
            // The user number is appended to the location with no separator, followed by "&_user="
            // and the id.
            String urlDetail = game.getLocation() + config.getUserNumber() + "&_user=" + userId;
            AppLogger.info(TAG, "urlDetail: " + urlDetail);
            DomainManager.getInstance(application).openLink(activity, urlDetail);
        }
    }

    public void loadGames(final GameListListener listener) {
        if (!NetworkHelper.isConnectivityAvailable(application)) {
            // Code -2 marks missing connectivity, reported before any request is built.
            listener.onError(-2, "");
            return;
        }
        String encryptNumber = ServiceUrls.encodeUrl(config.getUserNumber());
        long time = TimeHelper.getCurrentTime();
        // Signature over number, client type, region and timestamp
        String md5WithToken = ServiceUrls.sendTokenAndMd5(application,
                config.getUserNumber() + "mocha" + config.getRegion() + time, config.getRegion());
        String md5Encrypt = ServiceUrls.encodeUrl(md5WithToken);
        // The placeholders take the encoded number, "mocha", the time and the encoded signature in
        // that order; the same time value also goes into the signature.
        String urlGetApp = String.format(DomainManager.getInstance(application).getFileApiUrl(AppConstants.ServiceCommand.GET_APP_DRIVER),
                encryptNumber, "mocha", String.valueOf(time), md5Encrypt);
        // Method 0 is Volley's GET.
        StringRequest request = new StringRequest(0, urlGetApp, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.debug(TAG, "onResponse" + response);
                // If the response has no "code" field, code stays -1 and the listener gets
                // onError(-1, desc).
                int code = -1;
                String desc = "";
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject responseObject = parser.parse(response).getAsJsonObject();
                    if (responseObject.has("code")) {
                        code = responseObject.get("code").getAsInt();
                    }
                    if (responseObject.has("desc")) {
                        desc = responseObject.get("desc").getAsString();
                    }
                    if (code == 200) {
                        gameList = parseGameList(responseObject);
                        listener.onSuccess(gameList);
                    } else {
                        listener.onError(code, desc);
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, "Exception:", e);
                    listener.onError(-1, desc);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLogger.error(TAG, "onErrorResponse" + error.toString());
                // Network and HTTP failures also report -1, with an empty message.
                listener.onError(-1, "");
            }
        });
        // The request is queued under TAG.
        VolleyRequestManager.getInstance(application).addToRequestQueue(request, TAG, false);
    }

    /**
     * Only install flags change; does nothing before the first successful load.
     */
    public void resolveGameUrls() {
        if (gameList != null) {
            for (CampaignApp gameApp : gameList) {
                gameApp.setInstalled(application.getResourceManager().isPackageInstalled(gameApp.getPackageId()));
            }
        }
    }

    private class OpenGameDetailTask extends AsyncTask<Void, Void, Void> {
        private CampaignApp game;
        private BaseSlidingFragmentActivity activity;

        public OpenGameDetailTask(BaseSlidingFragmentActivity activity, CampaignApp game) {
            this.game = game;
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // This writes the shared userId field, so later openGameDetail calls take the direct
            // branch.
            userId = DeviceUtils.getAdvertisingId(application);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // An empty id shows an error toast and leaves userId empty, so the next openGameDetail
            // call starts the task again.
            if (TextUtils.isEmpty(userId)) {
                activity.showToast(R.string.e601_error_but_undefined);
            } else {
                String urlDetail = game.getLocation() + config.getUserNumber() + "&_user=" + userId;
                AppLogger.info(TAG, "urlDetail: " + urlDetail);
                DomainManager.getInstance(application).openLink(activity, urlDetail);
            }
            super.onPostExecute(aVoid);
        }
    }
}
