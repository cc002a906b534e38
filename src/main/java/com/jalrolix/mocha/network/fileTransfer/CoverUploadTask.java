/*
 * Uploads a local image as the user's cover through a multipart POST, then records the outcome in
 * the stored image profile. The background step, uploadCover, returns an ImageProfile only when
 * the server's JSON reply has errorCode 200; every other outcome returns null. On the UI thread,
 * saveResult receives that value, notifies cover listeners and saves either the new profile or a
 * not-uploaded marker. filePath is shared between the two steps: uploadCover may point it at a
 * reduced copy, so the notification, the saved profile and the multipart part all use that copy's
 * path.
 */
package com.jalrolix.mocha.network.fileTransfer;

import android.os.AsyncTask;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.ListenerManager;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CoverUploadTask extends AsyncTask<Void, Void, ImageProfile> {
    private String filePath;
    private ApplicationController applicationController;
    private AccountManager accountManager;
    private final static String TAG = "c";

    public CoverUploadTask(ApplicationController applicationController, String filePath) {
        this.applicationController = applicationController;
        this.accountManager = applicationController.getAccountManager();
        this.filePath = filePath;
    }

    /**
     * Returns null without any network call when the path is empty, no user is logged in or the
     * file is missing. It also returns null on any caught exception or on a reply that is not
     * errorCode 200.
     */
    protected ImageProfile uploadCover(Void... params) {
        if (filePath == null || filePath.length() <= 0) {
            return null;
        }
        ReengAccount account = accountManager.getCurrentUser();
        if (account == null) {
            return null;
        }
        ImageProfile coverImage = null;
        HttpURLConnection httpConn = null;
        OutputStream oStream = null;
        InputStream oResponseStream = null;
        try {
            File uploadFile1 = new File(filePath);
            if (!uploadFile1.exists()) {
                return null;
            } else {
                File fileUpload = new File(filePath);
                FileInputStream fileInputStream = new FileInputStream(fileUpload);
                BufferedInputStream bufferInputStream;
                int fileLeng = (int) fileUpload.length();
                // An empty file throws an IOException, which the catch below logs, so the method
                // returns null.
                if (fileLeng <= 0) {
                    fileInputStream.close();
                    throw new IOException();
                } else if (fileLeng > 204800) {
                    // large images are replaced by a reduced copy in the thumbnail folder
                    boolean isDownload = PreferenceManager.getInstance(applicationController.getApplicationContext()).isUseExternalStorage();
                    // Only files over 204800 bytes take this branch. The path of the reduced copy
                    // replaces filePath, and fileLeng is re-read from that copy so the copy buffer
                    // below is sized from the bytes actually sent.
                    String path = MessageHelper.saveProfileImage(filePath, "/.cpthumbs", isDownload);
                    fileInputStream.close();
                    bufferInputStream = new BufferedInputStream(new FileInputStream(path));
                    fileLeng = (int) new File(path).length();
                    filePath = path;
                } else {
                    bufferInputStream = new BufferedInputStream(fileInputStream);
                    fileLeng = (int) fileUpload.length();
                }
                URL url = new URL(DomainManager.getInstance(applicationController).
                        getFileApiUrl(AppConstants.ServiceCommand.IMAGE_COVER_UPLOAD_URL));
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setUseCaches(false); // Don't use a cached Copy
                httpConn.setConnectTimeout(30000); // thoi gian cho ket noi
                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);

                httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=reeng");
                httpConn.connect();
                // Thread.interrupted() also clears the flag. AsyncTask.cancel(true) interrupts the
                // worker thread, and the resulting InterruptedException falls into the generic
                // catch, giving a null result.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                // Open output stream.
                oStream = new BufferedOutputStream(httpConn.getOutputStream());
                // The three text fields are written first, then the header of the file part. Its
                // bytes are streamed from bufferInputStream below, and writeMultipartEnd closes
                // the body.
                ServiceUrls.writeFormField(oStream, "msisdn", account.getPhoneNumber());
                ServiceUrls.writeFormField(oStream, "token", account.getToken());
                ServiceUrls.writeFormField(oStream, "type", "image");
                ServiceUrls.writeFileFormPart(oStream, "uploadfile", filePath);
                InputStream inputStream2 = bufferInputStream;

                int dataByteNumber;
                AppLogger.warn(TAG, "uploadFile leng : " + uploadFile1.length());
                // The buffer holds min(fileLeng, 8192) bytes. For example, a 5000-byte file gets a
                // 5000-byte buffer and goes in one read, while a 150000-byte file is sent in
                // 8192-byte chunks, flushed one by one.
                byte[] byteArray = new byte[Math.min(fileLeng, 8192)];
                while ((dataByteNumber = inputStream2.read(byteArray)) != -1) {
                    oStream.write(byteArray, 0, dataByteNumber);
                    oStream.flush();
                }
                ServiceUrls.writeMultipartEnd(oStream);
                inputStream2.close();
                oStream.flush();

                // Get response
                oResponseStream = new BufferedInputStream(httpConn.getInputStream());
                StringBuilder responseBuilder = new StringBuilder();
                // Each response byte becomes one char in the builder.
                while ((dataByteNumber = oResponseStream.read()) != -1) {
                    responseBuilder = responseBuilder.append((char) dataByteNumber);
                }
                String result = responseBuilder.toString();
                AppLogger.info(TAG, "upload cover result=" + result);
                oResponseStream.close();
                oStream.close();
                try {
                    JSONObject jobj = new JSONObject(result);
                    // A reply without errorCode counts as -1, so coverImage stays null. A reply
                    // such as {"errorCode":200,"link":"L","desc":"D"} gives a profile with image
                    // URL L, server id D, type 1, uploaded flag, the local path and the current
                    // time.
                    int errorCode = jobj.has("errorCode") ? jobj.getInt("errorCode") : -1;
                    if (errorCode == 200) {
                        coverImage = new ImageProfile();
                        if (jobj.has("link")) {
                            String mUrl = jobj.getString("link");
                            coverImage.setImageUrl(mUrl);
                        }
                        if (jobj.has("desc")) {
                            String desc = jobj.getString("desc");
                            coverImage.setIdServerString(desc);
                        }
                        coverImage.setUploaded(true);
                        coverImage.setTypeImage(1);
                        coverImage.setImagePathLocal(filePath);
                        coverImage.setTime(new Date().getTime());
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON also gives null.
                    AppLogger.error(TAG, "JSONException", e);
                    coverImage = null;
                }
            }
        } catch (MalformedURLException ex) {
            // These catches only log. No code after coverImage is assigned can throw, so any
            // caught failure returns null.
            AppLogger.error(TAG, "MalformedURLException", ex);
        } catch (IOException ioe) {
            AppLogger.error(TAG, "IOException", ioe);
        } catch (NullPointerException e) {
            AppLogger.error(TAG, "NullPointerException", e);
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        } finally {
            // The connection is disconnected on every path once it has been opened, including
            // after exceptions.
            if (httpConn != null) {
                AppLogger.info(TAG, " httpConn disconnected");
                httpConn.disconnect();
            }
        }
        return coverImage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Runs from onPostExecute on the UI thread. Listeners are notified with filePath whether or
     * not the upload worked. When there is no current profile, a new one of type 1 is created, so
     * both branches have a record to save. On success, the server profile takes the current
     * profile's id before it is saved. On failure, the current profile is saved with uploaded set
     * to false and the local path, so the image is still kept on the device.
     */
    protected void saveResult(ImageProfile coverImage) {
        ListenerManager.getInstance().notifyCoverChanged(filePath);
        //handle profile in db
        ImageProfile currentImage = applicationController.getStatisticsManager().getCurrentImageProfile();
        if (currentImage == null) {
            currentImage = new ImageProfile();
            currentImage.setTypeImage(1);
        }
        if (coverImage != null) {
            coverImage.setId(currentImage.getId());
            applicationController.getStatisticsManager().saveOrUpdateImageProfile(coverImage);
        } else {
            currentImage.setUploaded(false);
            currentImage.setImagePathLocal(filePath);
            applicationController.getStatisticsManager().saveOrUpdateImageProfile(currentImage);
        }
        super.onPostExecute(coverImage);
    }

    @Override
    protected ImageProfile doInBackground(Void... voids) {
        return uploadCover(voids);
    }

    @Override
    protected void onPostExecute(ImageProfile coverImage) {
        saveResult(coverImage);
    }
}
