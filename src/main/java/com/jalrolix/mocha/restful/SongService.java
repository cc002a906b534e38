/*
 * Builds GET requests for top songs, one song or one album. Each URL is built with UrlBuilder from
 * a DomainManager base address, parsed through GsonRequest into RestTopModel or RestModel, marked
 * cacheable, and queued under a per-endpoint tag. The request is returned so the caller can keep
 * or cancel it.
 */
package com.jalrolix.mocha.restful;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.log.AppLogger;

public class SongService {

	public static final String SONG_TAG = AppConstants.ServiceCommand.SERVICE_GET_SONG
			+ "TAG_SONG";
	/**
	 * Holds the same value as SONG_TAG.
	 */
	public static final String TAG_GET_SONG = SONG_TAG;
	public static final String TOP_SONG_TAG = AppConstants.ServiceCommand.SERVICE_GET_TOP_SONG
			+ "TAG_TOP_SONG";
	public static final String ALBUM_TAG = AppConstants.ServiceCommand.SERVICE_GET_ALBUM
			+ "TAG_Album";
	protected Context context;

	public SongService(Context context) {
		this.context = context;
	}

	/**
	 * With a base URL not ending in '?', num 10 and page 1 produce base?num=10&page=1, because
	 * UrlBuilder drops the trailing '&'.
	 */
	public GsonRequest getTopSongs(int num, int page,
			Response.Listener<RestTopModel> listener,
			Response.ErrorListener errorListener) {
        UrlBuilder urlBuilder = new UrlBuilder(
                DomainManager.getInstance(context).getKeengServiceApiUrl(AppConstants.ServiceCommand.SERVICE_GET_TOP_SONG));
        urlBuilder.appendParam("num", num);
        urlBuilder.appendParam("page", page);

        AppLogger.warn(TOP_SONG_TAG, "params: " + urlBuilder);
		GsonRequest gsonObjRequest = new GsonRequest(Request.Method.GET,
                urlBuilder.toString(), RestTopModel.class, null, listener,
				errorListener);
		gsonObjRequest.setShouldCache(true);
		VolleyRequestManager.getInstance(context).addToRequestQueue(
				gsonObjRequest, TOP_SONG_TAG, true);

		return gsonObjRequest;
	}

	public GsonRequest getSong(long id, Response.Listener<RestModel> listener,
                            Response.ErrorListener errorListener) {
        UrlBuilder urlBuilder = new UrlBuilder(
                DomainManager.getInstance(context).getKeengServiceApiUrl(AppConstants.ServiceCommand.SERVICE_GET_SONG));
        urlBuilder.appendParam("id", id);
		GsonRequest gsonObjRequest = new GsonRequest(Request.Method.GET,
                urlBuilder.toString(), RestModel.class, null, listener,
				errorListener);
		gsonObjRequest.setShouldCache(true);
		VolleyRequestManager.getInstance(context).addToRequestQueue(
				gsonObjRequest, SONG_TAG, true);
		return gsonObjRequest;

	}

	/**
	 * Albums are parsed into RestModel, the same class getSong uses.
	 */
	public GsonRequest getAlbum(long id, Response.Listener<RestModel> listener,
                             Response.ErrorListener errorListener) {
        UrlBuilder urlBuilder = new UrlBuilder(
                DomainManager.getInstance(context).getKeengServiceApiUrl(AppConstants.ServiceCommand.SERVICE_GET_ALBUM));
        urlBuilder.appendParam("id", id);
		GsonRequest gsonObjRequest = new GsonRequest(Request.Method.GET,
                urlBuilder.toString(), RestModel.class, null, listener,
				errorListener);
		gsonObjRequest.setShouldCache(true);
		VolleyRequestManager.getInstance(context).addToRequestQueue(
				gsonObjRequest, ALBUM_TAG, true);

		return gsonObjRequest;
	}
}
