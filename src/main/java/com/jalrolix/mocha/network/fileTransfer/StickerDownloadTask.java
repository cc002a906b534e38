/*
 * Downloads one sticker's image and then its thumbnail into a folder for its collection, recording
 * each local path and downloaded flag on the StickerItem. doInBackground calls downloadSticker,
 * which builds the folder and file paths in the instance fields and calls downloadFile once per
 * file. The item is returned only when both downloads succeed, and null otherwise. The result goes
 * to AsyncTask's onPostExecute, which this class does not override.
 */
package com.jalrolix.mocha.network.fileTransfer;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.MediaFileUtils;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.StickerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StickerDownloadTask extends AsyncTask<Void, Void, StickerItem> {

    private static final String TAG = "e";
    private ApplicationController applicationController;
    private StickerManager storageManager;
    private StickerItem sticker;
    /**
     * These three paths are set during downloadSticker and are not read anywhere else in this
     * class.
     */
    private String stickerDir;
    private String imagePath;
    private String thumbPath;

    public StickerDownloadTask(ApplicationController applicationController, StickerItem item) {
        this.applicationController = applicationController;
        this.storageManager = applicationController.getDataManager();
        sticker = item;
    }

    /**
     * Streams the response straight into pathFile using a 32 KiB buffer. Returns true only after
     * the whole body is written, and false when any exception is caught. The input stream and the
     * connection are released in finally.
     */
    private boolean downloadFile(String urlString, String pathFile) {
        AppLogger.info(TAG, "urlString: " + urlString + " pathFile: " + pathFile);
        boolean result;
        URL url;
        HttpURLConnection http = null;
        InputStream input = null;
        try {
            url = new URL(urlString);
            http = (HttpURLConnection) url.openConnection();
            http.setConnectTimeout(30000);
            http.connect();
            input = http.getInputStream();
            input = new BufferedInputStream(input, 32 * 1024);
            OutputStream output = new FileOutputStream(pathFile);
            byte[] data = new byte[32 * 1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);

            }
            output.flush();
            output.close();
            input.close();
            AppLogger.info(TAG, "Download complete: " + pathFile);
            result = true;
        } catch (MalformedURLException e) {
            AppLogger.error(TAG, "MalformedURLException: " + e);
            result = false;
        } catch (IOException e) {
            AppLogger.error(TAG, "IOException: " + e);
            result = false;
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
            result = false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex) {
                    AppLogger.error(TAG, "Exception", ex);
                }
            }
            if (http != null) {
                AppLogger.info(TAG, " httpConn disconnected");
                http.disconnect();
            }
        }
        return result;
    }

    protected StickerItem downloadSticker(Void... params) {

        // The folder is externalDir/.Sticker/<collectionId>, and it is created, along with any
        // missing parents, when it does not exist.
        stickerDir = AppConstants.StoragePaths.externalDir + "/.Sticker/" + sticker.getCollectionId();
        File dirCollection = new File(stickerDir);
        if (!dirCollection.exists()) {
            dirCollection.mkdirs();
        }

        // Both the image and the thumbnail names are required. If either is empty, nothing is
        // downloaded and the result is null.
        if (!TextUtils.isEmpty(sticker.getImageName())
                && !TextUtils.isEmpty(sticker.getThumbName())) {
            StickerItem result = null;
            // Local file names come from getFileName on each name. The remote URL is the file
            // domain followed by the raw name, so the names are used as paths under that domain.
            imagePath = stickerDir + "/" + MediaFileUtils.getFileName(sticker.getImageName());
            thumbPath = stickerDir + "/" + MediaFileUtils.getFileName(sticker.getThumbName());
            boolean success = downloadFile(DomainManager.getInstance(applicationController).getFileDomain() + sticker.getImageName(), imagePath);
            // The thumbnail is attempted only after the image succeeds. If the thumbnail then
            // fails, the item keeps its image path and flag, but the method returns null.
            if (success) {
                sticker.setImagePath(imagePath);
                sticker.setImageDownloaded(true);

                boolean success2 = downloadFile(DomainManager.getInstance(applicationController).getFileDomain() + sticker.getThumbName(), thumbPath);
                if (success2) {
                    sticker.setThumbPath(thumbPath);
                    sticker.setThumbDownloaded(true);
                    result = sticker;
                }
            }
            return result;
        }
        return null;
    }

    @Override
    protected StickerItem doInBackground(Void... params) {
        return downloadSticker(params);
    }
}
