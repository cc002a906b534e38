/*
 * Uploads a batch of local image files as profile images, one multipart request per image. The
 * constructor creates and inserts one not-yet-uploaded ImageProfile of type 2 for each path before
 * any network work. uploadData then saves a thumbnail copy of each image, builds the request
 * parameters, sends the body and passes any 2xx response to handleResponse, which stores the
 * returned link and server id. A refused 2xx response stops the batch early. finishUpload reduces
 * the outcome to one callback: the 402 limit, partial success with a count, or -1.
 */
package com.jalrolix.mocha.network.uploader;

import android.content.Context;
import android.util.Log;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.manager.ImageProfileBusiness;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader extends MultipartUploadTask {
    private static final String TAG = "a";
    /**
     * Raised only by handleResponse on code 200 and passed to every finish callback.
     */
    private int successCount = 0;

    private ApplicationController app;
    private ArrayList<ImageProfile> photoHolders;
    private ArrayList<String> filePaths;
    private boolean limitExceeded = false;
    private String limitMessage = null;
    private ImageProfileBusiness photoBusiness;
    private ReengAccount account;
    private UploadCallback callback;

    public interface UploadCallback {
        void onUploadFinished(int state, String msg, int successCount);
        void onUploadStart();
        void onPartialSuccess(int successCount);
    }

    /**
     * The context is cast to ApplicationController, so it must be the application object or the
     * cast throws; profiles are inserted into the database right here.
     */
    public ImageUploader(Context context, UploadCallback callback, ArrayList<String> filePaths) {
        super(context);
        app = (ApplicationController) context;
        account = app.getAccountManager().getCurrentAccount();
        photoBusiness = app.getStatisticsManager();
        this.callback = callback;
        this.filePaths = filePaths;
        this.photoHolders = new ArrayList<>();
        writeParams();
    }


    /**
     * Parses the inherited response field. Code 200 stores link, uploaded flag and server id and
     * counts a success; 402 records the limit and its desc; any other code returns false. Text
     * that is not JSON returns true, so the loop moves on with nothing stored or counted.
     */
    private boolean handleResponse(ImageProfile photoObject) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            int code = jsonResponse.optInt("errorCode");
            if (code == 200) {
                String desc = jsonResponse.optString("desc");
                String link = jsonResponse.optString("link");
                photoObject.setImageUrl(link);
                photoObject.setUploaded(true);
                photoObject.setIdServerString(desc);
                photoBusiness.updateImageProfile(photoObject);
                successCount++;
                return true;
            } else if (code == 402) {
                limitExceeded = true;
                limitMessage = jsonResponse.optString("desc");
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    protected void onPrepare() {
    }

    /**
     * A null or empty path list creates no profiles, so uploadData sends nothing and finishUpload
     * reports -1.
     */
    private void writeParams() {
        if (filePaths != null && !filePaths.isEmpty()) {
            for (int i = 0; i < filePaths.size(); i++) {
                ImageProfile photoObject = new ImageProfile();
                photoObject.setTypeImage(2);
                photoObject.setUploaded(false);
                photoObject.setImagePathLocal(filePaths.get(i));
                photoHolders.add(photoObject);
                photoBusiness.insertImageProfile(photoObject);
            }
        }
    }

    @Override
    protected void uploadData() {
        callback.onUploadStart();
        createBoundary();
        for (int i = 0; i < photoHolders.size(); i++) {
            Log.d(TAG, "Image : " + i);
            ImageProfile photoObject = photoHolders.get(i);
            // The request carries the saved thumbnail copy under "/.cpthumbs", not the original
            // file path.
            String fileThumbDef = MessageHelper.saveProfileImage(photoObject.getImagePathLocal(), "/.cpthumbs", false);
            prepareUpload(fileThumbDef);
            // params is null when prepareUpload failed; that image is skipped without being
            // counted.
            if (params == null) {
                continue;
            }
            try {
                inputStream = null;
                contentLength = calculateLength();
                connection = openConnection2();
                connection.connect();
                validateParams();
                addHeaders();
                outputStream = connection.getOutputStream();
                long now = TimeHelper.now();
                writeBody();
                Log.d("time upload:", ": " + (TimeHelper.now() - now));
                final int responseCode = connection.getResponseCode();
                Log.d("UPLOAD_TASK", "Respone message " + connection.getResponseMessage());
                // Cleared per image so a non-2xx reply leaves no earlier image's body behind.
                response = null;
                String newStr;
                // Integer division keeps any 2xx code, e.g. 201 / 100 == 2. Other codes only take
                // the error stream and the loop continues with the next image.
                if (responseCode / 100 == 2) {
                    inputStream = connection.getInputStream();
                    ByteArrayOutputStream sb = new ByteArrayOutputStream();
                    int ch;
                    // Bytes are collected first and decoded as UTF-8 at the end, so multibyte
                    // characters are never split.
                    while ((ch = inputStream.read()) != -1) {
                        sb.write(ch);
                    }
                    // strip a UTF-8 byte order mark
                    newStr = sb.toString("UTF-8").replace("\uFEFF", "");
                    response = newStr;
                    Log.d(TAG, "Respone : " + newStr);
                    // A false result, for example a 402 limit, ends the whole batch; later images
                    // are not sent.
                    if (!handleResponse(photoObject)) {
                        closeStreams();
                        return;
                    }
                } else {
                    inputStream = connection.getErrorStream();
                }
            } catch (IOException e) {
                // A network error on one image is only printed; the loop continues with the next
                // one.
                e.printStackTrace();
            }
        }

        closeStreams();
    }

    @Override
    protected void onPostExecute(final Void result) {
        finishUpload(result);
    }

    /**
     * Limit wins even after successes: two successes then a 402 give onUploadFinished(402, desc,
     * 2). Any success without the limit goes to onPartialSuccess, even when every image succeeded.
     */
    protected void finishUpload(Void result) {
        super.onPostExecute(result);
        if (limitExceeded) {
            callback.onUploadFinished(402, limitMessage, successCount);
        } else if (successCount != 0) {
            callback.onPartialSuccess(successCount);
        } else {
            callback.onUploadFinished(-1, null, successCount);
        }
    }

    /**
     * Stops the upload in progress and cancels the task, so it reports nothing more.
     */
    public void cancelTask() {
        stopUpload();
        cancel(true);
    }

    protected void prepareUpload(String path) {
        // Always uses the profile upload URL. Any exception is printed and the params are
        // cleared, so the image is skipped.
        try {
            requestUrl = DomainManager.getInstance(context).getFileApiUrl(AppConstants.ServiceCommand.IMAGE_PROFILE_UPLOAD_URL);
            Log.d(TAG, requestUrl);
            this.params = new TaskParameters();
            this.params.setUrl(requestUrl);
            // The image goes in form field "uploadfile"; the other fields are text parameters
            // taken from the current account.
            this.params.addFile(new UploadFile(path, "uploadfile", null, null));
            this.params.addParam("msisdn", account.getPhoneNumber());
            this.params.addParam("type", "image");
            this.params.addParam("token", account.getToken());
            this.params.addParam("languageCode", app.getAccountManager().getLanguageCode());
            this.params.addParam("countryCode", account.getRegion());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.params = null;
        } catch (Exception e) {
            e.printStackTrace();
            this.params = null;
        }
    }
}
