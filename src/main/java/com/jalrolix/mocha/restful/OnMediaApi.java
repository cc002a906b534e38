/*
 * Wraps the OnMedia feed endpoints (timelines, notifications, likes, shares, comments, link
 * metadata, official accounts, follow state and action logging) as Volley requests that return at
 * once and report only through listeners. Each request-building method follows one path: it reads
 * the current ReengAccount and returns silently, calling no listener, when the account manager
 * reports it invalid or it is null. It then resolves the endpoint with
 * DomainManager.getMediaApiUrl and reads System.currentTimeMillis once. It joins the msisdn, the
 * call's own arguments, the token and that timestamp into one string, which
 * ServiceUrls.sendTokenAndMd5 turns into the "security" value. Lookups go out as GET with query
 * parameters built by UrlBuilder, changes as POST form fields from a getParams override, and every
 * request is queued on the shared VolleyRequestManager under a tag that later calls can cancel.
 */
package com.jalrolix.mocha.restful;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.database.model.onmedia.FeedModelOnMedia;
import com.jalrolix.mocha.database.model.onmedia.OfficalAccountOnMedia;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedAction;
import com.jalrolix.mocha.database.model.onmedia.RestAllFeedsModel;
import com.jalrolix.mocha.database.model.onmedia.RestAllNotifyModel;
import com.jalrolix.mocha.database.model.onmedia.Setting;
import com.jalrolix.mocha.database.model.onmedia.SourceType;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.AppConstants.ServiceCommand;
import com.jalrolix.mocha.helper.ClipboardHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.VolleyRequestManager;
import com.jalrolix.mocha.helper.api.ContactRequestHelper;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnMediaApi {
    /**
     * Serves as the log tag and also as the queue tag for getNumberNotify, getDetailNotify,
     * reportViolation, unFollowFriend and resetNotify, so cancelling pending requests with this
     * value would drop pending requests from all five methods at once.
     */
    private static final String TAG = "e";
    /**
     * Supplies the account manager and is the handle passed to DomainManager, VolleyRequestManager
     * and ServiceUrls; it is set in the constructor and not reassigned anywhere in this class.
     */
    private ApplicationController appController;

    public OnMediaApi(ApplicationController app) {
        this.appController = app;
    }


    /**
     * Asks for the notification count and hands the raw response string to listener without
     * parsing it. The request has no arguments of its own, so the hashed string holds only msisdn,
     * token and timestamp.
     */
    public void getNumberNotify(Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) {
            return;
        }
        String url = DomainManager.getInstance(appController).getMediaApiUrl(AppConstants.ServiceCommand.ONMEDIA_GET_NUMBER_NOTIFY);
        // One timestamp read feeds both the hashed string and the "timestamp" parameter; reading
        // the clock twice could make the two values differ by a millisecond and break the match
        // between them.
        long timestamp = System.currentTimeMillis();
        String timestampStr = String.valueOf(timestamp);
        String msgSecure = reengAccount.getMsisdn() + reengAccount.getToken() + timestamp;
        String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(url);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("timestamp", timestampStr);
        unencodedBuilder.appendParam("security", security);
        StringRequest request = new StringRequest(Request.Method.GET, unencodedBuilder.toString(), listener, errorListener);
        AppLogger.info(TAG, "getNumberNotify: " + unencodedBuilder.toString());
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, TAG, false);
    }

    /**
     * Fetches the feed behind one notification, chosen by rowId, and GsonRequest parses it into
     * RestAllFeedsModel. rowId sits between msisdn and token in the hashed string; a null rowId
     * becomes the text "null" there through Java string concatenation.
     */
    public void getDetailNotify(Response.Listener<RestAllFeedsModel> listener,
                                Response.ErrorListener errorListener, String rowId) {
        ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) {
            return;
        }
        String url = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_DETAIL_NOTIFY);
        long timestamp = System.currentTimeMillis();
        String timestampStr = String.valueOf(timestamp);
        String msgSecure = reengAccount.getMsisdn() + rowId + reengAccount.getToken() + timestamp;
        String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(url);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("timestamp", timestampStr);
        unencodedBuilder.appendParam("row_id", rowId);
        unencodedBuilder.appendParam("security", security);
        GsonRequest<RestAllFeedsModel> request = new GsonRequest<>(Request.Method.GET, unencodedBuilder.toString(),
                RestAllFeedsModel.class, null, listener, errorListener);
        AppLogger.info(TAG, "getFeedNotify: " + unencodedBuilder.toString());
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, TAG, false);
    }

    /**
     * Reads the enabled content types when isGetType is true, or the enabled sites when false,
     * into a Setting. The account test is written as a positive if, with the same effect as the
     * early returns elsewhere: when the account is invalid nothing is sent and no listener runs.
     */
    public void getStatusTypeAndSite(Response.Listener<Setting> listener, Response.ErrorListener errorListener,
                                     boolean isGetType) {
        ReengAccount account = appController.getAccountManager().getCurrentAccount();
        if (appController.getAccountManager().isValidAccount() && account != null) {
            String url = isGetType ? DomainManager.getInstance(appController).getMediaApiUrl(AppConstants.ServiceCommand.ONMEDIA_GET_ENABLE_TYPE)
                    : DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_ENABLE_SITE);
            long timestamp = System.currentTimeMillis();
            String timestampStr = String.valueOf(timestamp);
            String msgSecure = account.getMsisdn() + account.getToken() + timestamp;
            String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, account.getToken());
            UrlBuilder unencodedBuilder = new UrlBuilder(url);
            unencodedBuilder.appendParam("msisdn", account.getMsisdn());
            unencodedBuilder.appendParam("timestamp", timestampStr);
            unencodedBuilder.appendParam("security", security);
            GsonRequest<Setting> request = new GsonRequest<>(Request.Method.GET, unencodedBuilder.toString(),
                    Setting.class, null, listener, errorListener);
            AppLogger.info(TAG, "getStatusTypeAndSite: " + unencodedBuilder.toString());
            // The queue tag follows the same flag as the endpoint, so type and site reads carry
            // different tags; this method does not cancel earlier requests under either tag.
            String tagResquest = isGetType ? "TAG_GET_TYPE" : "TAG_GET_SITE";
            VolleyRequestManager.getInstance(appController).addToRequestQueue(request, tagResquest, false);
        }
    }

    /**
     * Reports a feed item by sending the whole FeedModelOnMedia, serialized with Gson, as the
     * "feed" form field. A null feed returns before the account is even read.
     */
    public void reportViolation(FeedModelOnMedia feed,
                                final Response.Listener<String> listener,
                                final Response.ErrorListener errorListener) {
        if (feed == null) return;
        final ReengAccount account = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || account == null) {
            return;
        }
        String url = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_REPORT_VIOLATION);
        AppLogger.info(TAG, "reportViolation: " + url);
        long timestamp = System.currentTimeMillis();
        Gson gson = new Gson();
        final String timestampStr = String.valueOf(timestamp);
        // This one JSON string goes into both the hashed text and the "feed" field, so the body
        // and the security value come from identical text.
        final String feedStr = gson.toJson(feed);
        String msgSecure = account.getMsisdn() + feedStr + account.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, account.getToken());
        // Volley calls this getParams override when it builds the POST body. All values were
        // captured as final locals before queuing, so the body carries exactly the timestamp and
        // security computed above.
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", account.getMsisdn());
                params.put("feed", feedStr);
                params.put("timestamp", timestampStr);
                params.put("security", security);
                AppLogger.info(TAG, "params: " + params.toString());
                return params;
            }
        };
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, TAG, false);
    }

    /**
     * Writes the enabled status of one content type (isGetType true, SET type endpoint, tag
     * "TAG_SET_TYPE") or one site (false, SET site endpoint, tag "TAG_SET_SITE") taken from
     * sourceType. sourceType must be non-null because it is dereferenced while building the hashed
     * string.
     */
    public void setStatusTypeAndSite(SourceType sourceType,
                                     Response.Listener<String> listener,
                                     Response.ErrorListener errorListener,
                                     boolean isGetType) {
        ReengAccount account = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || account == null) {
            return;
        }
        final String tagResquest = isGetType ? "TAG_SET_TYPE" : "TAG_SET_SITE";
        String url = isGetType ? DomainManager.getInstance(appController).getMediaApiUrl(AppConstants.ServiceCommand.ONMEDIA_SET_ENABLE_TYPE)
                : DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_SET_ENABLE_SITE);
        AppLogger.info(TAG, "setStatusTypeAndSite: " + url);
        // Cancelling the pending request under the same tag before queuing this one means that,
        // when the status is toggled quickly, only the newest write of that kind stays pending and
        // gets its listener called.
        VolleyRequestManager.getInstance(appController).cancelPendingRequests(tagResquest);
        long timestamp = System.currentTimeMillis();
        final String timestampStr = String.valueOf(timestamp);
        // Whatever getStatus returns is appended as text here and sent through String.valueOf in
        // the body, and both give the same text. For example, name "news" with status 1 hashes
        // msisdn + "news" + "1" + token + timestamp.
        String msgSecure = account.getMsisdn() + sourceType.getName() + sourceType.getStatus() + account.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, account.getToken());
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", account.getMsisdn());
                // sourceType is read again here, when Volley builds the body, so its name and
                // status should stay unchanged after this call or the posted values would no
                // longer match the hashed ones.
                params.put("name", sourceType.getName());
                params.put("status", String.valueOf(sourceType.getStatus()));
                params.put("timestamp", timestampStr);
                params.put("security", security);
                AppLogger.info(TAG, "params: " + params.toString());
                return params;
            }
        };
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, tagResquest, false);
    }

    /**
     * Changes the follow state of an official account. status is passed through unchanged and sent
     * as decimal text. For example, offid "abc" with status 1 hashes msisdn + "abc" + "1" + token
     * + timestamp.
     */
    public void followOfficial(final String offid,
                               final int status,
                               Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        final ReengAccount account = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || account == null) {
            return;
        }
        String url = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_FOLLOW_OFFICIAL);
        AppLogger.info(TAG, "followOfficial: " + url);
        long timestamp = System.currentTimeMillis();
        final String timestampStr = String.valueOf(timestamp);
        String msgSecure = account.getMsisdn() + offid + status + account.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, account.getToken());
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", account.getMsisdn());
                params.put("officalid", offid);
                params.put("status", String.valueOf(status));
                params.put("timestamp", timestampStr);
                params.put("security", security);
                AppLogger.info(TAG, "params: " + params.toString());
                return params;
            }
        };
        // Uses the fixed tag "TAG_FOLLOW_OFFICIAL"; nothing here cancels earlier follow requests,
        // so several can be pending together.
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_FOLLOW_OFFICIAL", false);
    }

    /**
     * Pages through the likes (isLike true) or shares (false) of a link, ten at a time starting at
     * offset. An empty or null url returns first. The url is then run through
     * ClipboardHelper.normalizeUrl, and the normalized form is the one both hashed and sent.
     */
    public void getLikeOrShare(final String url,
                               final int offset,
                               Response.Listener<RestAllFeedAction> listener,
                               Response.ErrorListener errorListener,
                               boolean isLike) {
        if (TextUtils.isEmpty(url)) return;
        final String normalizeUrl = ClipboardHelper.normalizeUrl(url);
        ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) return;
        String add = isLike ? DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_LIKE) : DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_SHARE);
        long timestamp = System.currentTimeMillis();
        String timestampStr = String.valueOf(timestamp);
        // Left-to-right string concatenation appends 10 and offset as text rather than adding
        // them: offset 20 contributes "1020". The literal 10 must stay equal to the "limit"
        // parameter below, or the hashed text and the query would disagree.
        String msgSecure = reengAccount.getMsisdn() + normalizeUrl + 10 + offset + reengAccount.getToken() + timestamp;
        String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(add);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("url", normalizeUrl);
        unencodedBuilder.appendParam("limit", 10);
        unencodedBuilder.appendParam("offset", offset);
        unencodedBuilder.appendParam("timestamp", timestampStr);
        unencodedBuilder.appendParam("security", security);
        GsonRequest<RestAllFeedAction> request = new GsonRequest<>(Request.Method.GET, unencodedBuilder.toString(),
                RestAllFeedAction.class, null, listener, errorListener);
        AppLogger.info(TAG, "getLikeOrShare: " + unencodedBuilder.toString());
        // Shares the "TAG_COMMENT" tag with getListComment, so cancelling one tag affects pending
        // like/share pages and comment pages together.
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_COMMENT", false);
    }

    /**
     * Loads the home timeline ten items per page, with lastId sent as "row_start". In the hashed
     * text lastId comes before the page size 10, unlike the parameter order below; order matters
     * only for the hash, not for the query string.
     */
    public void getFeedOnMedia(String lastId,
                               Response.Listener<RestAllFeedsModel> listener,
                               Response.ErrorListener errorListener) {
        ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) return;
        String add = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_HOME_TIMELINE);
        long timestamp = System.currentTimeMillis();
        String timestampStr = String.valueOf(timestamp);
        String msgSecure = reengAccount.getMsisdn() + lastId + 10 + reengAccount.getToken() + timestamp;
        String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(add);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("num", 10);
        unencodedBuilder.appendParam("timestamp", timestampStr);
        unencodedBuilder.appendParam("security", security);
        unencodedBuilder.appendParam("row_start", lastId);
        GsonRequest<RestAllFeedsModel> request = new GsonRequest<>(Request.Method.GET, unencodedBuilder.toString(),
                RestAllFeedsModel.class, null, listener, errorListener);
        AppLogger.info(TAG, "getFeedOnMedia: " + unencodedBuilder.toString());
        request.setTokenRequired(true);
        // "TAG_FEED_ONMEDIA" is also used by getUserTimeLine, getActivitiesOfficial and logApp
        // (and so shareLink), so a cancel on it reaches all of them.
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_FEED_ONMEDIA", false);
    }

    /**
     * Fetches metadata for a normalized link together with an action type and passes the raw
     * response string to listener. An empty url returns before the account check.
     */
    public void getMetaDataWithAction(String url, FeedModelOnMedia.ActionLogApp actionName,
                                      Response.Listener<String> listener,
                                      Response.ErrorListener errorListener) {
        if (TextUtils.isEmpty(url)) return;
        final String normalizeUrl = ClipboardHelper.normalizeUrl(url);
        final ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) {
            return;
        }

        // check TAG for cancel request
        VolleyRequestManager.getInstance(appController).cancelPendingRequests("TAG_GET_METADATA_WITH_ACTION");
        // The cancel just above, on "TAG_GET_METADATA_WITH_ACTION", means only the most recent
        // lookup of this kind stays pending and reaches its listener.
        String utlGetMetaData = DomainManager.getInstance(appController).getMediaApiUrl(AppConstants.ServiceCommand.GET_METADATA_WITH_ACTION);
        final String timestamp = String.valueOf(System.currentTimeMillis());
        // actionName is dereferenced here through toString, so it must be non-null; the enum value
        // itself is what goes into the "action_type" parameter below.
        String msgSecure = reengAccount.getMsisdn() + normalizeUrl + actionName.toString() + reengAccount.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(utlGetMetaData);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("url", normalizeUrl);
        unencodedBuilder.appendParam("timestamp", timestamp);
        unencodedBuilder.appendParam("action_type", actionName);
        unencodedBuilder.appendParam("security", security);
        StringRequest request = new StringRequest(Request.Method.GET, unencodedBuilder.toString(), listener, errorListener);
        AppLogger.info(TAG, "getMetaDataWithAction: " + unencodedBuilder.toString());
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_GET_METADATA_WITH_ACTION", false);
    }

    /**
     * Loads another user's timeline, with userId sent as "friend", lastId as "row_start" and ten
     * items per page. For example, userId "u1" and lastId "99" hash msisdn + "u1" + "99" + "10" +
     * token + timestamp.
     */
    public void getUserTimeLine(String userId,
                                String lastId,
                                Response.Listener<RestAllFeedsModel> listener,
                                Response.ErrorListener errorListener) {
        ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) return;
        String url = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_USER_TIMELINE);
        long timestamp = System.currentTimeMillis();
        String timestampStr = String.valueOf(timestamp);
        String msgSecure = reengAccount.getMsisdn() + userId + lastId + 10 + reengAccount.getToken() + timestamp;
        String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(url);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("friend", userId);
        unencodedBuilder.appendParam("num", 10);
        unencodedBuilder.appendParam("timestamp", timestampStr);
        unencodedBuilder.appendParam("security", security);
        unencodedBuilder.appendParam("row_start", lastId);
        GsonRequest<RestAllFeedsModel> request = new GsonRequest<>(Request.Method.GET, unencodedBuilder.toString(),
                RestAllFeedsModel.class, null, listener, errorListener);
        AppLogger.info(TAG, "getUserTimeLine: " + unencodedBuilder.toString());
        request.setTokenRequired(true);
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_FEED_ONMEDIA", false);
    }

    /**
     * Posts an action on a link, with action_type taken from actionName.name(), along with
     * content, status, row id and tags. An empty url returns first, and the normalized url is the
     * one both hashed and posted.
     */
    public void logApp(String url,
                       final String content,
                       final FeedModelOnMedia.ActionLogApp actionName,
                       final String status,
                       final String rowIdOnMedia,
                       final String tags,
                       Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        if (TextUtils.isEmpty(url)) return;
        final String normalizeUrl = ClipboardHelper.normalizeUrl(url);
        final ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) {
            return;
        }
        String logApp = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_ACTION_APP_V2);
        AppLogger.info(TAG, "logapp: " + logApp);
        final String timestamp = String.valueOf(System.currentTimeMillis());
        // The hashed text keeps the fixed order msisdn, content, url, action name, status, row id,
        // tags, token, timestamp, while the form map below has no order; only this concatenation
        // depends on the sequence.
        String msgSecure = reengAccount.getMsisdn() + content + normalizeUrl + actionName.name() + status + rowIdOnMedia + tags + reengAccount.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        StringRequest request = new StringRequest(Request.Method.POST, logApp, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", reengAccount.getMsisdn());
                params.put("content", content);
                params.put("url", normalizeUrl);
                params.put("action_type", actionName.name());
                params.put("status", status);
                params.put("row_id", rowIdOnMedia);
                params.put("tags", tags);
                params.put("security", security);
                params.put("timestamp", timestamp);
                AppLogger.info(TAG, "params: " + params.toString());
                return params;
            }
        };
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_FEED_ONMEDIA", false);
    }

    /**
     * Posts a link (POST, or EDIT of an own feed) with its status and tags: the same action post
     * as logApp.
     */
    public void shareLink(String url,
                          final String content,
                          final FeedModelOnMedia.ActionLogApp actionName,
                          final String status,
                          final String rowIdOnMedia,
                          final String tags,
                          Response.Listener<String> listener,
                          Response.ErrorListener errorListener) {
        logApp(url, content, actionName, status, rowIdOnMedia, tags, listener, errorListener);
    }

    /**
     * Loads an official account profile and hands the result to callback as OfficalAccountOnMedia,
     * using its own Volley listeners rather than ones from the caller. It returns without any
     * callback when offid is empty, callback is null or the account is invalid.
     */
    public void getProfileOfficial(final String offid, final String album, final String avatarUrl, final ContactRequestHelper.OfficialAccountListener callback) {
        if (TextUtils.isEmpty(offid) || callback == null) {
            return;
        }
        final ReengAccount account = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || account == null) {
            return;
        }

        // Cancels any pending profile lookup first, so with quick repeated calls only the newest
        // one reaches callback.
        VolleyRequestManager.getInstance(appController).cancelPendingRequests("TAG_GET_PROFILE_OFFICIAL");
        String url = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_PROFILE_OFFICIAL);
        final String timestamp = String.valueOf(System.currentTimeMillis());
        String dataEncrypt = account.getMsisdn() + offid + account.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, dataEncrypt, account.getToken());

        UrlBuilder unencodedBuilder = new UrlBuilder(url);
        unencodedBuilder.appendParam("msisdn", account.getMsisdn());
        unencodedBuilder.appendParam("officalid", offid);
        unencodedBuilder.appendParam("timestamp", timestamp);
        unencodedBuilder.appendParam("security", security);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppLogger.info(TAG, "onResponse: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // code stays -1 when the reply has no "code" key, so such a reply ends in
                    // onError(-1).
                    int code = -1;
                    if (jsonObject.has("code")) {
                        code = jsonObject.getInt("code");
                    }
                    // Only exactly 200 counts as success; any other value, for example 404, is
                    // passed to onError unchanged.
                    if (code == 200) {
                        // album and avatarUrl come from the caller, not from the reply; album is
                        // passed to the constructor together with offid.
                        OfficalAccountOnMedia infoOA = new OfficalAccountOnMedia(album, offid);
                        infoOA.setUrlAvatar(avatarUrl);
                        // Each optional field is set only when its key is present, so a missing
                        // key leaves whatever OfficalAccountOnMedia holds by default.
                        if (jsonObject.has("albums")) {
                            infoOA.setAlbumString(jsonObject.getString("albums"));
                        }
                        if (jsonObject.has("cover")) {
                            infoOA.setUrlCover(jsonObject.getString("cover"));
                        }
                        if (jsonObject.has("follower")) {
                            infoOA.setFollower(jsonObject.getLong("follower"));
                        }
                        if (jsonObject.has("status")) {
                            infoOA.setStatus(jsonObject.getString("status"));
                        }

                        if (jsonObject.has("sFollow")) {
                            // Any sFollow value other than 1, such as 0 or 2, sets not-following;
                            // when the key is absent the follow state is left untouched.
                            if (jsonObject.getInt("sFollow") == 1)
                                infoOA.setUserStateFollow(true);
                            else infoOA.setUserStateFollow(false);
                        }
                        if (jsonObject.has("chatdetail")) {
                            // getJSONObject throws JSONException when "chatdetail" is not an
                            // object, which sends the whole reply to the catch below and to
                            // onError(-1) even when code was 200.
                            JSONObject chatDetail = jsonObject.getJSONObject("chatdetail");
                            // truong hop khong co name, id, avatar thi coi nhu khong co chatdetail
                            if (chatDetail.has("id") && chatDetail.has("name")
                                    && chatDetail.has("avatar")) {
                                infoOA.setOfChatInfo(chatDetail.getString("id"), chatDetail.getString("name")
                                        , chatDetail.getString("avatar"));
                            }
                        }
                        callback.onSuccess(infoOA);
                    } else {
                        callback.onError(code);
                    }
                } catch (JSONException e) {
                    // A malformed body, or a key of the wrong type such as a non-numeric
                    // "follower", ends here with -1, so -1 covers both parse failures and a
                    // missing code.
                    AppLogger.info(TAG, "JSONException:", e);
                    callback.onError(-1);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport failures also report -1, so callback cannot tell a network error from
                // a bad or code-less reply by the code alone.
                AppLogger.info(TAG, "Error:", error);
                callback.onError(-1);
            }
        };
        com.android.volley.toolbox.StringRequest request = new StringRequest(Request.Method.GET, unencodedBuilder.toString(), responseListener, errorListener);
        AppLogger.info(TAG, "getProfileOfficial: " + unencodedBuilder.toString());
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_GET_PROFILE_OFFICIAL", false);

    }

    /**
     * Loads an official account's activities by page number instead of a row start, and sends no
     * page size. pageNumber is appended as text: offId "abc" with page 2 hashes msisdn + "abc" +
     * "2" + token + timestamp.
     */
    public void getActivitiesOfficial(String offId,
                                      int pageNumber,
                                      Response.Listener<RestAllFeedsModel> listener,
                                      Response.ErrorListener errorListener) {
        ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) return;
        String add = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_ACTIVITIES_OFFICIAL);
        long timestamp = System.currentTimeMillis();
        String timestampStr = String.valueOf(timestamp);
        String msgSecure = reengAccount.getMsisdn() + offId + pageNumber + reengAccount.getToken() + timestamp;
        String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(add);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("officalid", offId);
        unencodedBuilder.appendParam("page", pageNumber);
        unencodedBuilder.appendParam("timestamp", timestampStr);
        unencodedBuilder.appendParam("security", security);
        GsonRequest<RestAllFeedsModel> request = new GsonRequest<>(Request.Method.GET, unencodedBuilder.toString(),
                RestAllFeedsModel.class, null, listener, errorListener);
        AppLogger.info(TAG, "getActivitiesOfficial: " + unencodedBuilder.toString());
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_FEED_ONMEDIA", false);
    }

    /**
     * Fetches metadata for a normalized link. Any pending "TAG_GET_METADATA" request is cancelled
     * first, so only the newest lookup reaches its listener. The response string is passed through
     * unparsed.
     */
    public void getMetaData(String url,
                            Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        if (TextUtils.isEmpty(url)) return;
        final String normalizeUrl = ClipboardHelper.normalizeUrl(url);
        final ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) {
            return;
        }

        // check TAG for cancel request
        VolleyRequestManager.getInstance(appController).cancelPendingRequests("TAG_GET_METADATA");
        String utlGetMetaData = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_METADATA);
        final String timestamp = String.valueOf(System.currentTimeMillis());
        String msgSecure = reengAccount.getMsisdn() + normalizeUrl + reengAccount.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(utlGetMetaData);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("url", normalizeUrl);
        unencodedBuilder.appendParam("timestamp", timestamp);
        unencodedBuilder.appendParam("security", security);
        StringRequest request = new StringRequest(Request.Method.GET, unencodedBuilder.toString(), listener, errorListener);
        AppLogger.info(TAG, "getMetaData: " + unencodedBuilder.toString());
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_GET_METADATA", false);
    }

    /**
     * Pages comments on a link ten at a time, with offset, a String here, sent as "row_start". For
     * example, offset "30" hashes msisdn + url + "30" + "10" + token + timestamp.
     */
    public void getListComment(String url,
                               String offset,
                               Response.Listener<RestAllFeedAction> listener,
                               Response.ErrorListener errorListener) {
        if (TextUtils.isEmpty(url)) return;
        final String normalizeUrl = ClipboardHelper.normalizeUrl(url);
        final ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) {
            return;
        }
        String utlGetMetaData = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_COMMENT);
        final String timestamp = String.valueOf(System.currentTimeMillis());
        String msgSecure = reengAccount.getMsisdn() + normalizeUrl + offset + 10 + reengAccount.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(utlGetMetaData);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("url", normalizeUrl);
        unencodedBuilder.appendParam("num", 10);
        unencodedBuilder.appendParam("timestamp", timestamp);
        unencodedBuilder.appendParam("security", security);
        unencodedBuilder.appendParam("row_start", offset);
        GsonRequest<RestAllFeedAction> request = new GsonRequest<>(Request.Method.GET, unencodedBuilder.toString(),
                RestAllFeedAction.class, null, listener, errorListener);
        AppLogger.info(TAG, "getListComment: " + unencodedBuilder.toString());
        // Shares "TAG_COMMENT" with getLikeOrShare.
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_COMMENT", false);
    }

    /**
     * Unfollows a friend, whose id is posted as "unfollower" and hashed between msisdn and token.
     */
    public void unFollowFriend(final String friendId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        final ReengAccount account = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || account == null) {
            return;
        }
        String url = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_UNFOLLOW);
        AppLogger.info(TAG, "unFollowFriend: " + url);
        final String timestamp = String.valueOf(System.currentTimeMillis());
        String msgSecure = account.getMsisdn() + friendId + account.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, account.getToken());
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", account.getMsisdn());
                params.put("unfollower", friendId);
                params.put("timestamp", timestamp);
                params.put("security", security);
                AppLogger.info(TAG, "params: " + params.toString());
                return params;
            }
        };
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, TAG, false);
    }

    /**
     * Lists notifications ten per page starting at rowStart, parsed into RestAllNotifyModel. The
     * query puts security before timestamp, while the hash order is msisdn, rowStart, "10", token,
     * timestamp.
     */
    public void getListNotify(String rowStart,
                              Response.Listener<RestAllNotifyModel> listener,
                              Response.ErrorListener errorListener) {
        ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) {
            return;
        }
        String url = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_GET_NOTIFY);
        long timestamp = System.currentTimeMillis();
        String timestampStr = String.valueOf(timestamp);
        String msgSecure = reengAccount.getMsisdn() + rowStart + 10 + reengAccount.getToken() + timestamp;
        String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(url);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("num", 10);
        unencodedBuilder.appendParam("security", security);
        unencodedBuilder.appendParam("timestamp", timestampStr);
        unencodedBuilder.appendParam("row_start", rowStart);
        GsonRequest<RestAllNotifyModel> request = new GsonRequest<>(Request.Method.GET, unencodedBuilder.toString(),
                RestAllNotifyModel.class, null, listener, errorListener);
        AppLogger.info(TAG, "getListNotify: " + unencodedBuilder.toString());
        request.setTokenRequired(true);
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_GET_LIST_NOTIFY", false);
    }

    /**
     * Resets notifications up to or at rowId by POST; the hash holds msisdn + rowId + token +
     * timestamp, and a null rowId becomes "null" in it.
     */
    public void resetNotify(final String rowId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        final ReengAccount account = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || account == null) {
            return;
        }
        String url = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_RESET_NOTIFY);
        AppLogger.info(TAG, "resetNotify: " + url);
        final String timestamp = String.valueOf(System.currentTimeMillis());
        String msgSecure = account.getMsisdn() + rowId + account.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, account.getToken());
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", account.getMsisdn());
                params.put("row_id", rowId);
                params.put("timestamp", timestamp);
                params.put("security", security);
                AppLogger.info(TAG, "params: " + params.toString());
                return params;
            }
        };
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, TAG, false);
    }

    /**
     * Records a click on a link by POST. An empty url returns first, and the normalized url is
     * both hashed and posted.
     */
    public void logClickLink(String url,
                             Response.Listener<String> listener,
                             Response.ErrorListener errorListener) {
        if (TextUtils.isEmpty(url)) return;
        final String normalizeUrl = ClipboardHelper.normalizeUrl(url);
        final ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) {
            return;
        }
        String logApp = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.ONMEDIA_LOG_CLICK_LINK);
        AppLogger.info(TAG, "resetNotify: " + logApp);
        final String timestamp = String.valueOf(System.currentTimeMillis());
        String msgSecure = reengAccount.getMsisdn() + normalizeUrl + reengAccount.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        StringRequest request = new StringRequest(Request.Method.POST, logApp, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("msisdn", reengAccount.getMsisdn());
                params.put("url", normalizeUrl);
                params.put("timestamp", timestamp);
                params.put("security", security);
                AppLogger.info(TAG, "params: " + params.toString());
                return params;
            }
        };
        // Uses its own tag "TAG_LOG_CLICK_LINK" and cancels nothing, so every click produces its
        // own request.
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_LOG_CLICK_LINK", false);
    }

    /**
     * Looks up like data for a link's title and parses the reply into RestAllFeedAction. Unlike
     * the other url-taking methods, the url is not normalized: the raw string is both hashed and
     * sent as "url".
     */
    public void getLikeTitle(String url,
                             Response.Listener<RestAllFeedAction> listener,
                             Response.ErrorListener errorListener) {
        if (TextUtils.isEmpty(url)) return;
        final ReengAccount reengAccount = appController.getAccountManager().getCurrentAccount();
        if (!appController.getAccountManager().isValidAccount() || reengAccount == null) {
            return;
        }

        // check TAG for cancel request
        VolleyRequestManager.getInstance(appController).cancelPendingRequests("TAG_GET_LIKE_TITLE");
        // The cancel on "TAG_GET_LIKE_TITLE" just above leaves only this newest title lookup
        // pending, so an earlier caller's listener is not called once a newer lookup starts.
        String urlGetLikeTitle = DomainManager.getInstance(appController).getMediaApiUrl(ServiceCommand.GET_LIKE_TITLE);
        final String timestamp = String.valueOf(System.currentTimeMillis());
        String msgSecure = reengAccount.getMsisdn() + url + reengAccount.getToken() + timestamp;
        final String security = ServiceUrls.sendTokenAndMd5(appController, msgSecure, reengAccount.getToken());
        UrlBuilder unencodedBuilder = new UrlBuilder(urlGetLikeTitle);
        unencodedBuilder.appendParam("msisdn", reengAccount.getMsisdn());
        unencodedBuilder.appendParam("url", url);
        unencodedBuilder.appendParam("timestamp", timestamp);
        unencodedBuilder.appendParam("security", security);
        GsonRequest<RestAllFeedAction> request = new GsonRequest<>(Request.Method.GET, unencodedBuilder.toString(),
                RestAllFeedAction.class, null, listener, errorListener);
        AppLogger.info(TAG, "getLikeTitle: " + unencodedBuilder.toString());
        VolleyRequestManager.getInstance(appController).addToRequestQueue(request, "TAG_GET_LIKE_TITLE", false);
    }
}
