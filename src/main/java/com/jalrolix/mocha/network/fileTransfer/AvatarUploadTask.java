/*
 * Uploads the current user's avatar image to the file API as a multipart POST on a background
 * thread, then records the server's answer on the stored account on the UI thread. doInBackground
 * hands off to uploadAvatarFile, which returns a string only when the server replies with code 0,
 * and null for missing input, I/O errors, bad JSON or any other code. onPostExecute passes that
 * value to handleResult, which saves it on the account and notifies avatar listeners. The
 * AccountManager taken in the constructor is read on both threads.
 */
package com.jalrolix.mocha.network.fileTransfer;

import android.os.AsyncTask;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.ListenerManager;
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

import org.json.JSONObject;

public class AvatarUploadTask extends AsyncTask<Void, Integer, String> {
    private final static String TAG = "b";
    private AccountManager userInfo;
    private String filePath;
    private ApplicationController app;

    public AvatarUploadTask(ApplicationController app, String filePath) {
        this.app = app;
        userInfo = app.getAccountManager();
        this.filePath = filePath;

    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
    }

    protected String uploadAvatarFile(Void... arg0) {
        // A null or empty path, or an account without a country code, ends the task before any
        // network work, so handleResult sees null and changes nothing.
        if (filePath == null || filePath.length() <= 0)
            return null;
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
        // This boundary appears only in the Content-Type header, since the ServiceUrls part
        // writers below are not given it.
        String boundary = "reeng";
        try {
            uploadFile = new File(uploadFileName);
            // A missing file returns before a connection is opened, so the finally block finds
            // httpConn still null.
            if (uploadFile.exists() == false)
                return null;
            url = new URL(DomainManager.getInstance(this.app).getFileApiUrl(AppConstants.ServiceCommand.AVATAR_UPLOAD));
            // create an HttpURLConnection and set parameters
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setUseCaches(false);
            // Only a connect timeout is set; with HttpURLConnection's default read timeout of
            // zero, reading the response can block as long as the server keeps the connection
            // open.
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
            String msisdn = userInfo.getUserNumber();
            String regionCode = userInfo.getRegion();
            // The security input is a plain concatenation, e.g. msisdn "123", region "VN" and
            // timestamp 1000 give "123VN1000".
            String input = msisdn + regionCode + timestamp;
            String security = ServiceUrls.sendTokenAndMd5(app, input, userInfo.getRegion());
            // The timestamp sent as a field is the same value folded into the security input, so
            // both must come from the single call above.
            ServiceUrls.writeFormField(request, "msisdn", userInfo.getUserNumber());
            ServiceUrls.writeFormField(request, "timestamp", String.valueOf(timestamp));
            ServiceUrls.writeFormField(request, "security", security);

            ServiceUrls.writeFileFormPart(request, "uploadfile", uploadFile.getName());

            //BEGIN copy file
            is = new BufferedInputStream(new FileInputStream(uploadFile));
            AppLogger.warn(TAG, "uploadFile leng : " + uploadFile.length());
            byte[] buf = new byte[4096];
            int len;
            // Copies the file in 4096-byte chunks, flushing after each; the closing multipart
            // boundary is written only after the last chunk.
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
                // A reply without a "code" key keeps -1 and is treated as failure.
                int responseCode = -1;
                if(jobj.has("code")){
                    responseCode = jobj.getInt("code") ;
                }

                // Code 0 is success; if "lavatar" is missing the result is "" rather than null, so
                // handleResult still saves an empty avatar value on the account.
                if (responseCode == 0) {
                    String ava = "";
                    if (jobj.has("lavatar")) {
                        ava = jobj.getString("lavatar");
                    }
                    return ava;
                } else {
                    return null;
                }
            } catch (Exception e) {
                // A body that is not valid JSON is only logged here, and control falls through to
                // the final return null.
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
            // Runs on every path once the connection exists, including the returns inside the JSON
            // block.
            if (httpConn != null) {
                AppLogger.info(TAG, " httpConn disconnected");
                httpConn.disconnect();
            }
        }
        return null;
    }

    /**
     * A null result leaves the account untouched; otherwise the server value is saved as the last
     * avatar change, the need-update flag is cleared, and listeners receive the local file path
     * rather than the server value.
     */
    protected void handleResult(String s) {
        if (s != null) {
            ReengAccount mCurrentAccount = userInfo.getCurrentUser();
            mCurrentAccount.setLastChangeAvatar(s);
            mCurrentAccount.setNeedUpdate(false);
            userInfo.updateAccount(mCurrentAccount);
            ListenerManager.getInstance().notifyAvatarChanged(filePath);
        }
        super.onPostExecute(s);
    }

    @Override
    protected String doInBackground(Void... arg0) {
        return uploadAvatarFile(arg0);
    }

    @Override
    protected void onPostExecute(String s) {
        handleResult(s);
    }
}
