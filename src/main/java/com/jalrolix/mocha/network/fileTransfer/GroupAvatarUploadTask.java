/*
 * Uploads a new avatar for a group chat thread as a multipart POST, showing a progress dialog
 * while it runs, and on success refreshes the group's avatar image and posts a local notification
 * message. uploadAvatar runs on the background thread and leaves the server's "code" in the
 * responseCode field, which handleResult reads on the UI thread to pick the failure toast. On code
 * 200 the value under "avatar_date" is stored on the thread, saved asynchronously and returned.
 * handleResult gives it to the avatar manager, whose image-loading callbacks lead to
 * updateGroupAvatar, which dismisses the dialog and writes the notification.
 */
package com.jalrolix.mocha.network.fileTransfer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ChatThread;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

public class GroupAvatarUploadTask extends AsyncTask<Void, Integer, String> {
    private final static String TAG = "a";
    private AccountManager userInfo;
    private ChatThread group;
    private String filePath;
    /**
     * Written by uploadAvatar off the UI thread and read by handleResult afterwards; it stays -1
     * when no response or no "code" arrived, which yields the generic failure toast.
     */
    private int responseCode = -1;
    /**
     * Set in handleResult and read by the listener callbacks; the local of the same name in
     * uploadAvatar shadows it, so the background method never writes this field.
     */
    private String avatarUrl;
    private boolean avatarNotified = false;
    private BaseSlidingFragmentActivity activity;
    private ApplicationController app;

    public GroupAvatarUploadTask(BaseSlidingFragmentActivity activity, ChatThread group,
                                 String filePath) {
        this.activity = activity;
        app = (ApplicationController) activity.getApplicationContext();
        userInfo = app.getAccountManager();
        this.group = group;
        this.filePath = filePath;
    }

    @Override
    protected void onPreExecute() {
        // On failure handleResult dismisses this dialog; on success it stays up until an
        // image-loading callback reaches updateGroupAvatar.
        activity.showProgressDialogByRes("", R.string.waiting);

        super.onPreExecute();
    }

    /**
     * Posts a local notification message with the current user as the actor, then calls
     * notifyThreadDeleted for the group. Every image-loading callback in handleResult calls this,
     * but only the first call for one upload takes effect.
     */
    private void updateGroupAvatar(String urlAva) {
        if (avatarNotified) {
            return;
        }
        avatarNotified = true;
        activity.dismissProgressDialog();
        String myNumber = app.getAccountManager().getUserNumber();
        // Fills the localized change-avatar template with the localized word for "you" as the
        // actor.
        String strChange = String.format(
                app.getResources().getString(
                        R.string.msg_noti_change_avatar_group),
                app.getResources().getString(R.string.you));
        Date now = new Date();
        // The message uses a fixed packet id, the thread icon value (the same one sent as groupid
        // in the upload), the current time and the new avatar value.
        app.getMessageManager().processNotificationMessage(
                app,
                group,
                "packetId-leave-111",
                group.getThreadIcon(),
                myNumber, strChange,
                org.jivesoftware.smack.c.ChatMessagePacket.SubType.groupAvatar,
                now.getTime(),
                urlAva);
        app.getMessageManager().notifyThreadDeleted(group);
    }

    protected String uploadAvatar(Void... arg0) {
        String avatarUrl = null;
        // Network availability is checked first; when offline handleResult later checks again and
        // shows the no-internet toast.
        if (!NetworkHelper.isNetworkAvailable(app)) {
            return null;
        }
        if (filePath == null || filePath.length() <= 0) {
            return null;
        }
        if (!userInfo.hasCountryCode()) {
            return null;
        }
        String uploadFileName = filePath;
        HttpURLConnection httpConn = null;
        DataOutputStream request = null;
        InputStream responseStream = null;
        InputStream is;
        String response;
        File uploadFile;
        URL url;
        String boundary = "reeng";
        try {
            uploadFile = new File(uploadFileName);
            if (uploadFile.exists() == false)
                return null;
            url = new URL(DomainManager.getInstance(app).getFileApiUrl(AppConstants.ServiceCommand.AVATAR_GROUP_UPLOAD));
            // create an HttpURLConnection and set parameters
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            httpConn.setConnectTimeout(30000);
            httpConn.setRequestMethod("POST");
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + boundary);
            httpConn.connect();
            // send parameter
            request = new DataOutputStream(httpConn.getOutputStream());
            long timestamp = TimeHelper.getCurrentTimeMillis();
            String threadId = group.getThreadIcon();
            String msisdn = userInfo.getUserNumber();
            String regionCode = userInfo.getRegion();
            // Concatenated in this order, e.g. msisdn "123", threadId "g1", region "VN" and
            // timestamp 1000 give "123g1VN1000"; the same threadId is sent as the groupid field.
            String input = msisdn + threadId  + regionCode + timestamp;
            String security = ServiceUrls.sendTokenAndMd5(app, input, userInfo.getRegion());
            ServiceUrls.writeFormField(request, "msisdn", userInfo.getUserNumber());
            ServiceUrls.writeFormField(request, "groupid", threadId);
            ServiceUrls.writeFormField(request, "timestamp", String.valueOf(timestamp));
            ServiceUrls.writeFormField(request, "security", security);

            ServiceUrls.writeFileFormPart(request, "uploadfile", uploadFile.getName());

            //BEGIN copy file
            is = new BufferedInputStream(new FileInputStream(uploadFile));
            AppLogger.warn(TAG, "uploadFile leng : " + uploadFile.length());
            byte[] buf = new byte[4096];
            int len;
            // Copies the file in 4096-byte chunks, flushing after each, then writes the closing
            // multipart boundary.
            while ((len = is.read(buf)) != -1) {
                request.write(buf, 0, len);
                request.flush();
            }
            ServiceUrls.writeMultipartEnd(request);
            //END copy file
            is.close();
            request.flush();
            // read json response
            responseStream = new BufferedInputStream(httpConn.getInputStream());
            StringBuilder sb = new StringBuilder();
            int ch;
            while ((ch = responseStream.read()) != -1) {
                sb.append((char) ch);
            }
            response = sb.toString();
            AppLogger.warn(TAG, response);
            // end read json response
            responseStream.close();
            request.close();
            // handler json
            try {
                JSONObject jobj = new JSONObject(response);
                if(jobj.has("code")){
                    responseCode = jobj.getInt("code") ;
                }

                // Success here is code 200, not 0 as for the personal avatar; a missing
                // "avatar_date" still returns "" and skips saving the thread.
                if (responseCode == 200) {
                    String ava = "";
                    if (jobj.has("avatar_date")) {

                        ava = jobj.getString("avatar_date");
                        // The server value is stored through setOwnerJid and saved before the
                        // result reaches the UI thread.
                        group.setOwnerJid(ava);
                        app.getMessageManager().saveThreadAsync(group);
                    }
                    avatarUrl = ava;
                }
            } catch (Exception e) {
                // Invalid JSON is only logged; the local avatarUrl stays null, so the task reports
                // failure.
                AppLogger.error(TAG, "JSONException", e);
            }
            // end handler json
        } catch (MalformedURLException e) {
            AppLogger.error(TAG, "MalformedURLException", e);
        } catch (IOException e) {
            AppLogger.error(TAG, "IOException", e);
        } catch (NullPointerException e) {
            AppLogger.error(TAG, "NullPointerException", e);
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        } finally {
            // Disconnects on every path once the connection exists.
            if (httpConn != null) {
                AppLogger.info(TAG, " httpConn disconnected");
                httpConn.disconnect();
            }
        }
        return avatarUrl;
    }

    /**
     * A null result dismisses the dialog and chooses a toast, with network state read again now:
     * offline gives update_fail_not_internet, online with code 403 gives e402_no_permission_admin,
     * and any other code gives update_infor_fail.
     */
    protected void handleResult(String s) {
        if(activity == null){
            return;
        }
        if (s == null) {
            activity.dismissProgressDialog();
            activity.showToast(NetworkHelper.isNetworkAvailable(app)
                    ? responseCode == 403?
                    R.string.e402_no_permission_admin :
                    R.string.update_infor_fail
                    : R.string.update_fail_not_internet);
        } else {
            // Kept in the field so the anonymous listener below can read it when its callbacks
            // fire.
            avatarUrl = s;
            // Each of the three callbacks calls updateGroupAvatar before its super call, so the
            // first one to fire, even a load failure, dismisses the dialog and posts the
            // notification.
            app.getAvatarManager().updateAvatar(group, s, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    updateGroupAvatar(avatarUrl);
                    super.onLoadingStarted(imageUri, view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    updateGroupAvatar(avatarUrl);
                    super.onLoadingFailed(imageUri, view, failReason);

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    updateGroupAvatar(avatarUrl);
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }
            });
        }
        super.onPostExecute(s);
    }

    @Override
    protected String doInBackground(Void... arg0) {
        return uploadAvatar(arg0);
    }

    @Override
    protected void onPostExecute(String s) {
        handleResult(s);
    }
}
