/*
 * Makes sure a chat message's png and gif files exist on the device, downloading any that are
 * missing, then stores the paths and a status on the message. doInBackground calls downloadImages.
 * That method checks each file path from StickerManager, fetches what is missing through
 * getDownloadUrl and downloadFile, and saves the message through MessageManager. On the UI thread,
 * onDownloadFinished reads the status that downloadImages set and refreshes the message's thread
 * only for status 4.
 */
package com.jalrolix.mocha.network.fileTransfer;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.MessageManager;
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

/**
 * Fetches the png and gif files of a ChatMessage into local storage, then stores the resulting
 * paths and status on the message.
 */
public class ImageDownloadTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "d";
    private ApplicationController applicationController;
    private AccountManager accountManager;
    private StickerManager storageManager;
    private MessageManager mediaManager;
    private ChatMessage mediaItem;

    public ImageDownloadTask(ApplicationController applicationController, ChatMessage imageM) {
        this.applicationController = applicationController;
        this.accountManager = applicationController.getAccountManager();
        this.storageManager = applicationController.getDataManager();
        this.mediaManager = applicationController.getMessageManager();
        mediaItem = imageM;
    }

    /**
     * Fills the file-download URL template with the URL-encoded user number, the account region
     * and the resource id, in that order. The template's placeholders must accept these three
     * strings.
     */
    private String getDownloadUrl(String idRes) {
        String msisdn = ServiceUrls.encodeUrl(accountManager.getUserNumber());
        String token = accountManager.getRegion();
        String order = String.format(DomainManager.getInstance(applicationController).getFileApiUrl(AppConstants.ServiceCommand.FILE_DOWNLOAD_URL), msisdn, token, idRes);
        AppLogger.warn(TAG, "getUrlFileFromId" + order);
        return order;
    }

    /**
     * Writes the body to pathFile + ".tmp" and renames it to pathFile only after the full copy.
     * The final name therefore appears only for a finished download, and the fileExists check in
     * downloadImages sees only finished downloads. Returns the rename's result, or false if any
     * exception is caught.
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
            input = new BufferedInputStream(input, 4096);
            OutputStream output = new FileOutputStream(pathFile + ".tmp");
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            AppLogger.info(TAG, "Download complete: " + pathFile);
            result = new File(pathFile + ".tmp").renameTo(new File(pathFile));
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
            // Closing again here covers the exception paths. On success the stream was already
            // closed, and a second close is harmless.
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

    private boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * The png and the gif are handled separately, so a failed png download does not skip the gif.
     * Both local paths come from getGifPath, differing only in the extension passed.
     */
    protected Void downloadImages(Void... params) {
        boolean isDownloadFailed = false;
        try {
            String imageId = mediaItem.getImageId();
            String videoId = mediaItem.getGifId();
            String mediaImagePath = storageManager.getGifPath(imageId, "png");
            String mediaVideoPath = storageManager.getGifPath(videoId, "gif");
            if (fileExists(mediaImagePath)) {// file exist
                mediaItem.setImagePath(mediaImagePath);
            } else {
                String imageUrl = getDownloadUrl(imageId);
                boolean success = downloadFile(imageUrl, mediaImagePath);
                if (!success) {
                    mediaItem.setImagePath(null);
                    isDownloadFailed = true;
                } else {
                    mediaItem.setImagePath(mediaImagePath);
                }
            }
            if (fileExists(mediaVideoPath)) {// file exist
                mediaItem.setGifPath(mediaVideoPath);
            } else {
                String videoUrl = getDownloadUrl(videoId);
                boolean success = downloadFile(videoUrl, mediaVideoPath);
                if (!success) {
                    mediaItem.setGifPath(null);
                    isDownloadFailed = true;
                } else {
                    mediaItem.setGifPath(mediaVideoPath);
                }
            }

            // A failed download sets its path to null, so status 4 below cannot follow a failure.
            // A message where either file failed keeps status 5.
            if (isDownloadFailed) {
                mediaItem.setStatus(5);
            }
            if (!TextUtils.isEmpty(mediaItem.getImagePath()) &&
                    !TextUtils.isEmpty(mediaItem.getGifPath())) {
                mediaItem.setStatus(4);
            }
            // The message is saved in both the failed and the completed state. Any exception,
            // including one thrown by the save, is printed and swallowed, and the task still
            // returns null.
            mediaManager.updateMessage(mediaItem);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the UI thread. Only a message that reached status 4 refreshes its thread's
     * messages.
     */
    protected void onDownloadFinished(Void result) {
        // The status read here is the one downloadImages saved, so only a message with both files
        // present triggers the refresh.
        if (mediaItem != null) {
            int status = mediaItem.getStatus();
            if (status == 4) {
                MessageManager.notifyMessagesChanged(mediaItem.getThreadId());
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return downloadImages(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onDownloadFinished(result);
    }
}
