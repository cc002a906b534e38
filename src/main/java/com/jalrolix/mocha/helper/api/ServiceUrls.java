/*
 * Builds the requests and reads the replies for a backend HTTP API. A constant table maps endpoint
 * keys to path templates. Multipart form-data bodies are written by hand to a caller's
 * OutputStream: field parts and file-part headers first, then writeMultipartEnd last. A signed
 * "security" value is made by MD5-hashing request data, alone or joined with token, extra data and
 * timestamp, putting token and hash in a JSON object and RSA-encrypting its text. Replies are read
 * by checking for code 200 and XXTEA-decrypting the base64 "data" field with the token as key. All
 * members are static and no mutable state is shared, so calls from any thread don't interact here.
 */
package com.jalrolix.mocha.helper.api;

import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.helper.crypto.RsaEncryptor;
import com.jalrolix.mocha.helper.crypto.XxteaCipher;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.log.TextFormatUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless static helpers; the only fields are the constants below, so the class is never
 * instantiated for use.
 */
public class ServiceUrls {
    /**
     * Used only as the tag for the errors logged by encodeUrl and decodeUrl.
     */
    private static final String logTag = ServiceUrls.class.getSimpleName();
    /**
     * Each element is the text of a one-entry JSON object that maps a key to a path. Paths start
     * with "/" and carry no host; one entry is a full https URL. Most templates use positional
     * placeholders, so String.format arguments must follow the numbers, for example
     * FILE_DOWNLOAD_URL with ("a","b","c") gives "/api/media/download?msisdn=a&token=b&msgid=c".
     * The avatar templates use plain %d and %s, filled strictly in order: width, height, then the
     * strings. Values are inserted verbatim, so query values need encodeUrl first.
     */
    public static final String[] endpoints = {
            "{\"LIXI_GENOTP\":\"/ReengBackendBiz/bankplus/genotp/v2\"}",
            "{\"LIXI_TRANSFER_MONEY\":\"/ReengBackendBiz/bankplus/payment/v2\"}",
            "{\"LIXI_CLICK\":\"/ReengBackendBiz/bankplusads/click\"}",
            "{\"AVATAR_DOWNLOAD_URL\":\"/api/thumbnail/download?crop=top&w=%d&h=%d&v=%s&q=70&resize=true&ac=%s&t=%s\"}", //w/h v q
            "{\"FILE_DOWNLOAD_URL\":\"/api/media/download?msisdn=%1$s&token=%2$s&msgid=%3$s\"}",
            "{\"FILE_UPLOAD_URL\":\"/api/media/upload\"}",
            "{\"SET_DEVICE_ID\":\"/ReengBackendBiz/user/setDeviceInfo\"}",
            "{\"REPORT_ERROR\":\"/ReengBackendBiz/sendlog\"}",
            "{\"GET_CONTACT\":\"/ReengBackendBiz/contact/getContact/v3?msisdn=%1$s&contacts=%2$s&timestamp=%3$s&security=%4$s\"}",
            "{\"SET_CONTACT\":\"/ReengBackendBiz/contact/setContact/v3\"}",
            "{\"ADD_CONTACT\":\"/ReengBackendBiz/contact/addContact/v3\"}",
            "{\"REMOVE_CONTACT\":\"/ReengBackendBiz/contact/removeContact/v3\"}",
            "{\"INVITE_FRIENDS\":\"/ReengBackendBiz/v2/sms/sendInviteSms/v1\"}",
            //config
            "{\"GET_CONTENT_CONFIG\":\"/ReengBackendBiz/config/getConfig/v2.2?msisdn=%1$s&clientType=%2$d&language=%3$s&country=%4$s&timestamp=%5$s&security=%6$s\"}",
            "{\"SET_ANSWER_FUN_QUIZ\":\"/ReengBackendBiz/v2/funquiz/answer\"}",
            //sticker
            "{\"GET_ALL_STICKER\":\"/ReengBackendBiz/sticker/getAllCollection/v2.2?msisdn=%1$s&reqTime=%2$s&dataEncrypt=%3$s&countryCode=%4$s\"}",
            "{\"DOWNLOAD_STICKER_COLLECTION\":\"/ReengBackendBiz/downloadSticker/v21?msisdn=%1$s&stickerid=%2$s&timestamp=%3$s&security=%4$s\"}",
            "{\"RESTORE_MESSAGE\":\"/ReengBackendBiz/restore/message/v1\"}",
            //group chat, star chat
            "{\"GET_STRANGER_MUSIC\":\"/ReengBackendBiz/musicRoom/getList/v3?msisdn=%1$s&countryCode=%2$s&groupId=%3$s&filterGender=%4$s&state=%5$s&lastRoomId=%6$s&timestamp=%7$s&security=%8$s\"}",
            "{\"POST_STRANGER_MUSIC\":\"/ReengBackendBiz/musicRoom/post/v2\"}",
            "{\"CANCEL_STRANGER_MUSIC\":\"/ReengBackendBiz/musicRoom/cancel/v2\"}",
            "{\"ACCEPT_STRANGER_MUSIC\":\"/ReengBackendBiz/musicRoom/accept/v2\"}",
            "{\"GET_OFFICER_LIST\":\"/ReengBackendBiz/v2/config/getOfficalAcount?msisdn=%1$s&token=%2$s\"}",
            //danh ba bai hat
            "{\"ACCEPT_STRANGER_KEENG\":\"/ReengBackendBiz/keeng/v1/accept\"}",
            //media
            "{\"SERVICE_GET_SONG\":\"/KeengWSRestfulVTG/ws/common/getSong\"}",
            "{\"SERVICE_GET_TOP_SONG\":\"/KeengWSRestfulVTG/ws/internal/mocha/getSongMocha\"}",
            "{\"SERVICE_GET_KEENG_FEEDS\":\"/KeengWSRestfulVTG/ws/social/user/getActionHistory?user_id=%1$s&page=%2$s&num=%3$s\"}",
            "{\"GET_MY_KEENG_PROFILE\":\"/ReengBackendBiz/keeng/v1/getProfile?msisdn=%1$s&token=%2$s\"}",
            "{\"GET_FRIEND_KEENG_PROFILE\":\"/ReengBackendBiz/keeng/v1/getFriendProfile?msisdn=%1$s&token=%2$s&friend=%3$s\"}",
            "{\"MEDIA2_SEARCH_SUGGESTION\":\"/solr/mbartists/select/\"}",
            "{\"SERVICE_SEARCH_SONG\":\"/KeengWSRestfulVTG/ws/common/search\"}",
            "{\"SERVICE_GET_ALBUM\":\"/KeengWSRestfulVTG/ws/common/getAlbum\"}",
            //login
            "{\"MOCHA_2_SMS\":\"/ReengBackendBiz/sms/v3/send\"}",
            "{\"AUTO_DETECT_URL_V22\":\"/ReengBackendBiz/msisdn/v22\"}",
            "{\"GEN_PASSWORD_INTERNATIONAL_URL_V22\":\"/ReengBackendBiz/genotp/v22\"}",
            "{\"GET_USER_INFO\":\"/ReengBackendBiz/user/getUserInfo/v3?msisdn=%1$s&timestamp=%2$s&security=%3$s\"}",
            "{\"SET_USER_INFO\":\"/ReengBackendBiz/user/setUserInfo/v3\"}",
            "{\"AUTO_DETECT_FREE_URL_V22\":\"/ReengBackendBiz/msisdn/free/v22\"}",
            "{\"GEN_PASSWORD_FREE_URL_V22\":\"/ReengBackendBiz/genotp/free/v22\"}",
            "{\"AVATAR_UPLOAD\":\"/ReengBackendBiz/upload/avatar/v3\"}",
            "{\"INVITE_NOP_HOSO\":\"/ReengBackendBiz/invite/sms/diemthi\"}",
            "{\"CHANGE_STATUS\":\"/ReengBackendBiz/user/setState/v1\"}",
            "{\"ROOM_CHAT_FOLLOW\":\"/ReengBackendBiz/star/follow/v1\"}",
            "{\"TRANSLATE_GOOGLE\":\"https://www.googleapis.com/language/translate/v2?key=%1$s&target=%2$s&q=%3$s\"}",
            "{\"ANONYMOUS_DETAIL\":\"/ReengBackendBiz/anonymous/getInfo/v2?msisdn=%1$s&anonymous_msisdn=%2$s&app_id=%3$s&timestamp=%4$s&security=%5$s\"}",
            //danh sach chan
            "{\"SET_BLOCK_CONTACTS\":\"/ReengBackendBiz/block/setBlockList/v3\"}",
            "{\"GET_BLOCK_CONTACTS\":\"/ReengBackendBiz/block/getBlockList/v3\"}",
            "{\"ADD_BLOCK_CONTACTS\":\"/ReengBackendBiz/block/addBlockList/v3\"}",
            "{\"REMOVE_BLOCK_CONTACTS\":\"/ReengBackendBiz/block/removeBlockList/v3\"}",
            //hien thi them la nguoi la
            "{\"ADD_STRANGER\":\"/ReengBackendBiz/history/add/v1\"}",
            "{\"DELETE_STRANGER\":\"/ReengBackendBiz/history/del/v1\"}",
            "{\"GET_STRANGER_LIST\":\"/ReengBackendBiz/history/list/v2?msisdn=%1$s&timestamp=%2$s&security=%3$s\"}",
            "{\"GET_CONFIG_BANNER\":\"/ReengBackendBiz/config/getBanner?msisdn=%1$s&reqTime=%2$s&dataEncrypt=%3$s\"}",
            "{\"GET_PROFILE_URL\":\"/ReengBackendBiz/user/getProfile?msisdn=%1$s&dataEncrypt=%2$s&reqTime=%3$s&contact=%4$s\"}",
            "{\"IMAGE_PROFILE_UPLOAD_URL\":\"/api/profile/upload\"}",
            "{\"IMAGE_COVER_UPLOAD_URL\":\"/api/cover/upload\"}",
            "{\"REMOVE_IMAGE_PROFILE\":\"/ReengBackendBiz/user/removeImage?msisdn=%1$s&dataEncrypt=%2$s&reqTime=%3$s&imageId=%4$s\"}",
            "{\"SET_PERMISSION\":\"/ReengBackendBiz/user/setPermission?msisdn=%1$s&dataEncrypt=%2$s&reqTime=%3$s&permission=%4$s\"}",
            //cogaplay
            "{\"COGAGAME_GET_LIST\":\"/ReengBackendBiz/game/fw/getListGame?msisdn=%1$s&pageSize=%2$s&pageNum=%3$s&imei=%4$s&timestamp=%5$s&security=%6$s\"}",
            "{\"COGAGAME_LOG\":\"/ReengBackendBiz/game/fw/log\"}",
            //onmedia
            "{\"ONMEDIA_GET_HOME_TIMELINE\":\"/onMediaBackendBiz/onmedia/getHomeTimelinePaging\"}",
            "{\"ONMEDIA_ACTION_APP\":\"/onMediaBackendBiz/onmedia/actionApp\"}",
            "{\"ONMEDIA_GET_COMMENT\":\"/onMediaBackendBiz/onmedia/getComments\"}",
            "{\"ONMEDIA_GET_LIKE\":\"/onMediaBackendBiz/onmedia/getLikes\"}",
            "{\"ONMEDIA_GET_SHARE\":\"/onMediaBackendBiz/onmedia/getShares\"}",
            "{\"ONMEDIA_GET_METADATA\":\"/onMediaBackendBiz/onmedia/getMetadata\"}",
            "{\"ONMEDIA_GET_ENABLE_TYPE\":\"/onMediaBackendBiz/onmedia/getEnableType\"}",
            "{\"ONMEDIA_GET_ENABLE_SITE\":\"/onMediaBackendBiz/onmedia/getEnableSite\"}",
            "{\"ONMEDIA_SET_ENABLE_TYPE\":\"/onMediaBackendBiz/onmedia/setEnableType\"}",
            "{\"ONMEDIA_SET_ENABLE_SITE\":\"/onMediaBackendBiz/onmedia/setEnableSite\"}",
            "{\"ONMEDIA_REPORT_VIOLATION\":\"/onMediaBackendBiz/onmedia/reportViolations\"}",
            "{\"ONMEDIA_UNFOLLOW\":\"/onMediaBackendBiz/onmedia/unfollow\"}",
            "{\"ONMEDIA_GET_NOTIFY\":\"/onMediaBackendBiz/onmedia/getNotifies\"}",
            "{\"ONMEDIA_RESET_NOTIFY\":\"/onMediaBackendBiz/onmedia/resetNotify\"}",
            "{\"ONMEDIA_GET_NUMBER_NOTIFY\":\"/onMediaBackendBiz/onmedia/getNumberNotifies\"}",
            "{\"ONMEDIA_GET_USER_TIMELINE\":\"/onMediaBackendBiz/onmedia/getUserTimeline\"}",
            "{\"ONMEDIA_LOG_CLICK_LINK\":\"/onMediaBackendBiz/onmedia/clickLink\"}",
            "{\"REPORT_ROOM\":\"/ReengBackendBiz/report/spam/star/v2\"}",
            "{\"LOG_LISTEN_TOGETHER\":\"/ReengBackendBiz/keeng/getLogTogether\"}",
            "{\"GET_PROFILE_V2\":\"/ReengBackendBiz/keeng/getProfile/v2?msisdn=%1$s&timestamp=%2$s&security=%3$s\"}",
            "{\"GET_FRIEND_PROFILE_V2\":\"/ReengBackendBiz/keeng/getFriendProfile/v2?msisdn=%1$s&friend=%2$s&timestamp=%3$s&security=%4$s\"}",
            "{\"GET_STRANGER_STAR_MUSIC\":\"/ReengBackendBiz/musicRoom/getListStarV2/v2?msisdn=%1$s&countryCode=%2$s&groupId=%3$s&lastRoomId=%4$s&timestamp=%5$s&security=%6$s\"}",

            "{\"SERVICE_GET_FEEDS_KEENG\":\"/KeengWSRestful/ws/social/user/feed\"}",
            "{\"GET_FRIEND_KEENG_PROFILE\":\"/ReengBackendBiz/keeng/v1/getFriendProfile?msisdn=%1$s&token=%2$s&friend=%3$s\"}",

            //crbt
            "{\"CRBT_GIFT\":\"/ReengBackendBiz/crbt/dedicate/v1\"}",
            "{\"CRBT_ACCEPT\":\"/ReengBackendBiz/crbt/accept/v1\"}",

            //thong bao onmedia
            "{\"ONMEDIA_GET_FEED_NOTIFY\":\"/onMediaBackendBiz/onmedia/getFeedNotify\"}",
            //lay vi tri bai hat
            "{\"GET_LOCATION_MUSIC\":\"/ReengBackendBiz/star/locationStar?msisdn=%1$s&countryCode=%2$s&languageCode=%3$s&timestamp=%4$s&security=%5$s\"}",

            //danh sach nhom
            "{\"GET_STAR_ROOM_TAB\":\"/ReengBackendBiz/star/starRoomTab?msisdn=%1$s&countryCode=%2$s&languageCode=%3$s&timestamp=%4$s&security=%5$s\"}",

            "{\"LOG_SHARE_FB\":\"/ReengBackendBiz/v1/sharefblog/savelog\"}",
            //quan cao nhu mocha
            "{\"GET_APP_LIST\":\"/ReengBackendBiz/mobileapps/get/v1?msisdn=%1$s&os=%2$s&timestamp=%3$s&security=%4$s\"}",
            "{\"SEND_LOG_APP\":\"/ReengBackendBiz/mobileapps/log/v1\"}",
            //song onmedia
            "{\"GET_METADATA_WITH_ACTION\":\"/onMediaBackendBiz/onmedia/getMetadata/t2\"}",
            "{\"GET_LIKE_TITLE\":\"/onMediaBackendBiz/onmedia/getLikes/statistic\"}",
            "{\"GET_PACK_DATA_INFO\":\"/ReengBackendBiz/subpackage/getPackageInfo/v2?timestamp=%1$s&security=%2$s&msisdn=%3$s\"}",
            "{\"FAKE_MO\":\"/ReengBackendBiz/fakemo/send/v2\"}",
            "{\"GET_APP_DRIVER\":\"/ReengBackendBiz/v1/appdriver/getListApp?msisdn=%1$s&source=%2$s&timestamp=%3$s&security=%4$s\"}",
            "{\"REDUCE_TOTAL_NOTIFY\":\"/onMediaBackendBiz/onmedia/reduceTotalNotify\"}",
            //nhom chat
            "{\"AVATAR_GROUP_UPLOAD\":\"/api/group/upload\"}",
            "{\"AVATAR_GROUP_DOWNLOAD\":\"/api/group/download??crop=center&w=%d&h=%d&v=%s&q=70&ac=%s&lavatar=%s&groupid=%s\"}",

            "{\"SET_HIDE_STRANGER_HISTORY\":\"/ReengBackendBiz/user/setting/hideStrangleHistory?msisdn=%1$s&hide=%2$s&timestamp=%3$s&security=%4$s\"}",
            //danh sach nguoi la quanh day
            "{\"STRANGER_AROUND\":\"/ReengBackendBiz/musicRoom/getLisStrangerAround/v2\"}",
            "{\"DELETE_STRANGER_HISTORY\":\"/ReengBackendBiz/musicRoom/delete\"}",
            "{\"ONMEDIA_ACTION_APP_V2\":\"/onMediaBackendBiz/onmedia/actionApp/v2\"}",
            "{\"GET_STATE_FOLLOW\":\"/onMediaBackendBiz/onmedia/checkFollow?msisdn=%1$s&friend=%2$s&timestamp=%3$s&security=%4$s\"}",
            "{\"SET_FOLLOW\":\"/onMediaBackendBiz/onmedia/follow\"}",
            "{\"ONMEDIA_GET_DETAIL_NOTIFY\":\"/onMediaBackendBiz/onmedia/getDetailNotify\"}",
            "{\"ONMEDIA_FOLLOW_OFFICIAL\":\"/onMediaBackendBiz/offical/follow\"}",
            "{\"ONMEDIA_GET_PROFILE_OFFICIAL\":\"/onMediaBackendBiz/offical/getProfile\"}",
            "{\"ONMEDIA_GET_ACTIVITIES_OFFICIAL\":\"/onMediaBackendBiz/offical/getActivities\"}",

            "{\"SOCIAL_SEND_REQUEST\":\"/onMediaBackendBiz/onmedia/relationship/sender/requestFriend\"}",
            "{\"SOCIAL_ACCEPT_REQUEST\":\"/onMediaBackendBiz/onmedia/relationship/receiver/acceptRequest\"}",
            "{\"SOCIAL_CANCEL_MY_REQUEST\":\"/onMediaBackendBiz/onmedia/relationship/sender/cancelRequest\"}",
            "{\"SOCIAL_CANCEL_FRIEND_REQUEST\":\"/onMediaBackendBiz/onmedia/relationship/receiver/cancelRequest\"}",
            "{\"SOCIAL_CANCEL_FRIEND\":\"/onMediaBackendBiz/onmedia/relationship/cancelFriend\"}",
            "{\"SOCIAL_GET_DETAIL\":\"/onMediaBackendBiz/onmedia/relationship/status?msisdn=%1$s&otherMsisdn=%2$s&timestamp=%3$s&security=%4$s\"}",
            //social get request den minh
            "{\"SOCIAL_GET_FRIEND_REQUESTS\":\"/onMediaBackendBiz/onmedia/relationship/receiver/pendingRequests?msisdn=%1$s&limit=%2$s&page=%3$s&timestamp=%4$s&security=%5$s\"}",
            "{\"SOCIAL_GET_FRIENDS\":\"/onMediaBackendBiz/onmedia/relationship/list/friends?msisdn=%1$s&limit=%2$s&page=%3$s&timestamp=%4$s&security=%5$s\"}",

            "{\"APP_INFORMATION\":\"/ReengBackendBiz/about/infor/v2?msisdn=%1$s&version=%2$s&clienttype=%3$s&timestamp=%4$s&security=%5$s&languageCode=%6$s\"}",
            "{\"UPLOAD_LOG\":\"/api/log/upload\"}",
    };


    /**
     * Writes only the header of a file part and leaves the body open. The caller must write the
     * raw file bytes right after it. writeMultipartEnd's leading CRLF then separates those bytes
     * from the closing boundary.
     */
    public static void writeFileFormPart(OutputStream requestStream,
                                         String name, String fileName) throws IOException {
        // The boundary text must match the boundary declared in the request's Content-Type header,
        // or the server can't split the parts.
        requestStream.write(("--reeng\r\n").getBytes());
        // name and fileName are inserted as-is, so they must not contain double quotes or CR/LF.
        // getBytes() here uses the platform default charset.
        requestStream.write(String.format(
                "Content-Disposition: form-data; name=\"%1$s\";filename=\"%2$s\"\r\n",
                name, fileName).getBytes());
        // This blank line ends the part headers. No Content-Type header is written, so the body
        // that follows starts immediately.
        requestStream.write("\r\n".getBytes());
    }

    /**
     * Writes one complete text part: boundary line, disposition header, blank line, value, CRLF.
     * For example, name "msisdn" and value "abc" produce the boundary line, then
     * Content-Disposition: form-data; name="msisdn", an empty line, "abc" and a CRLF. Parts can be
     * written in any order, as long as writeMultipartEnd comes last.
     */
    public static void writeFormField(OutputStream requestStream, String name,
                                      String value) throws IOException {
        requestStream.write(("--reeng\r\n").getBytes());
        requestStream.write(String.format(
                "Content-Disposition: form-data; name=\"%s\"\r\n", name)
                .getBytes());
        requestStream.write(("\r\n").getBytes());
        // A null value throws NullPointerException here. The value is encoded with the default
        // charset and not escaped, so it is sent raw inside the part.
        requestStream.write((value).getBytes());
        // This CRLF ends the value, so the next part's boundary starts on its own line.
        requestStream.write(("\r\n").getBytes());
    }

    /**
     * Must be the last write of the body. Anything written after the closing delimiter lies
     * outside the multipart content. The stream is neither flushed nor closed here, so the caller
     * still owns it.
     */
    public static void writeMultipartEnd(OutputStream requestStream)
            throws IOException {
        // Terminates the file bytes that follow writeFileFormPart, which writes no trailing CRLF
        // of its own.
        requestStream.write(("\r\n").getBytes());
        requestStream.write(("--reeng--\r\n").getBytes());
    }

    /**
     * Produces the value returned by encrypt(). Only dataRequest is hashed, and the token rides
     * beside the hash in the JSON before the whole text is RSA-encrypted by the RsaEncryptor
     * instance for this application. Returns null if building the JSON fails. Otherwise it returns
     * whatever RsaEncryptor.encrypt returns.
     */
    public static String sendTokenAndMd5(ApplicationController application, String dataRequest, String token) {
        // The hash covers the data alone, so the same dataRequest always yields the same md5,
        // whatever the token or time.
        String md5 = TextFormatUtils.md5(dataRequest);
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", token);
            // The key is "md5" here. The timestamped variants below use "md5Str".
            obj.put("md5", md5);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return RsaEncryptor.getInstance(application).encrypt(application, obj.toString());
    }

    public static String sendTokenAndTimestampMd5(ApplicationController application, String dataRequest, String token, long timestamp) {
        // The pieces are joined as plain text, with the long timestamp written in decimal. For
        // example, data "x", token "t" and timestamp 1000 hash the string "xt1000". A null token
        // or data becomes the text "null" in this concatenation rather than failing.
        String md5 = TextFormatUtils.md5(dataRequest + token + timestamp);
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", token);
            // Same JSON shape as sendTokenAndMd5 except for this key name.
            obj.put("md5Str", md5);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return RsaEncryptor.getInstance(application).encrypt(application, obj.toString());
    }

    /**
     * Like sendTokenAndTimestampMd5, but extraData is joined between token and timestamp. For
     * example, data "d", token "t", extraData "e" and timestamp 5 hash "dte5". Swapping any two
     * arguments changes the hash. A null extraData is joined as "null".
     */
    public static String sendSignedRequest(ApplicationController application, String data, String token,
                                           long timestamp, String extraData) {
        String md5 = TextFormatUtils.md5(data + token + extraData + timestamp);
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", token); //token
            obj.put("md5Str", md5); //md5 (data+token+extraData+timestamp)
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return RsaEncryptor.getInstance(application).encrypt(application, obj.toString());
    }


    /**
     * Its body matches sendSignedRequest line for line, so the same arguments give the same JSON
     * before encryption.
     */
    public static String sendSignedRequestV2(ApplicationController application, String data, String token,
                                           long timestamp, String extraData) {
        String md5 = TextFormatUtils.md5(data + token + extraData + timestamp);
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", token); //token
            obj.put("md5Str", md5); //md5 (data+token+extraData+timestamp)
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return RsaEncryptor.getInstance(application).encrypt(application, obj.toString());
    }

    /**
     * parse data khi server tra ve
     * data dc tra ve object json trong trường data
     * data dc giai ma bang xxtea roi moi parse tiep
     */
    public static String parseResponseData(String result, String token) {
        // Null or empty input returns null without attempting to parse.
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A missing or non-numeric "code" falls back to -1, so such a reply is treated as a
            // failure.
            int errorCode = jsonObject.optInt("code", -1);
            // Only code 200 is decrypted. Every other code falls through to null, the same result
            // as a parse or decrypt failure, so callers cannot tell these cases apart.
            if (errorCode == 200) {
                String data = jsonObject.optString("data");
                // The token is the XXTEA key for the base64 "data" text. A reply must therefore be
                // read with the same token that went into the request.
                return XxteaCipher.decryptFromBase64(data, token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every failure path ends here: empty input, a non-200 code, malformed JSON, or any
        // exception thrown while decrypting.
        return null;
    }

    /**
     * Applies form encoding as UTF-8, so spaces become "+" rather than "%20". For example, "a b&c"
     * becomes "a+b%26c". Unlike decodeUrl there is no empty check, and null input throws
     * NullPointerException from URLEncoder.
     */
    public static String encodeUrl(String input) {
        try {
            input = URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run. If it did, the input would be returned unencoded.
            AppLogger.error(logTag, "UnsupportedEncodingException", e);
        }
        return input;
    }


    /**
     * Null or empty input is returned unchanged. Otherwise "+" becomes a space and %XX escapes are
     * decoded, so "a+b%26c" becomes "a b&c".
     */
    public static String decodeUrl(String input) {
        if (TextUtils.isEmpty(input))
            return input;
        try {
            // A malformed escape such as a lone "%" throws IllegalArgumentException, which is not
            // caught here and reaches the caller.
            input = URLDecoder.decode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.error(logTag, "UnsupportedEncodingException", e);
        }
        return input;
    }

    /**
     * Same result as encodeUrl, including the NullPointerException on null input.
     */
    public static String encode(String input) {
        return encodeUrl(input);
    }

    /** The signed "security" value: sendTokenAndMd5 of data keyed by token. */
    public static String encrypt(ApplicationController application, String data, String token) {
        // The timestamp plays no part in this hash; encryptData is the variant that includes one.
        return sendTokenAndMd5(application, data, token);
    }

    public static String encryptData(ApplicationController application, String data, String token, long timestamp) {
        // The md5 covers data, token and timestamp joined in that order, so changing any one of
        // them, even by a single millisecond, changes the signed value.
        return sendTokenAndTimestampMd5(application, data, token, timestamp);
    }

    /** The "data" of a {"code":200} reply, XXTEA-decrypted with key (parseResponseData). */
    public static String decrypt(String result, String key) {
        // Returns null whenever parseResponseData does, including for replies whose code is not
        // 200.
        return parseResponseData(result, key);
    }
}
