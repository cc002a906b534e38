/*
 * Downloads one sticker collection as a zip file and unpacks it into the collection's folder. It
 * then records the result in the collection and the data manager. onPreExecute tells the listener
 * the download has started. doInBackground streams the file and publishes percentages, which reach
 * the listener through onDownloadProgress. onPostExecute hands over to onDownloadFinished, which
 * updates the collection and notifies the listener. The collection's downloading flag is raised in
 * the background step and cleared only after the listener has been told of completion.
 */
package com.jalrolix.mocha.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.model.StickerCollection;
import com.jalrolix.mocha.helper.TimeHelper;
import com.jalrolix.mocha.helper.sticker.StickerFiles;
import com.jalrolix.mocha.log.AppLogger;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StickerDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = StickerDownloadTask.class.getSimpleName();
    private ApplicationController app;
    private StickerCollection collection;
    /**
     * Separates a re-download of an installed collection from a first download, which changes the
     * pinning in onDownloadFinished.
     */
    private boolean isUpdate = false;
    private boolean cancelled = false;
    private StickerDownloadListener listener;

    public StickerDownloadTask(final ApplicationController app, StickerCollection
            collection, boolean isUpdate, StickerDownloadListener downloadListener) {
        this.listener = downloadListener;
        this.app = app;
        this.collection = collection;
        this.isUpdate = isUpdate;
    }

    /**
     * Runs on the main thread for each publishProgress. progress[0] is -1 when the size is
     * unknown, otherwise 0 to 100.
     */
    protected void onDownloadProgress(Integer... progress) {
        int currentProgess = progress[0];
        AppLogger.warn(TAG, "onProgressUpdate: " + currentProgess);
        listener.onProgress(currentProgess);
        super.onProgressUpdate(currentProgess);
    }

    protected void onDownloadFinished(Boolean success) {
        if (success) {
            collection.setDownloaded(true);
            // A first download of a collection that is not already sticky is pinned with the
            // current time. Updates keep their existing pin state.
            if (!isUpdate && collection.isSticky() != 1) {
                //sticker moi download -> duoc cam ghim
                collection.setLastSticky(TimeHelper.getCurrentTime());
                if (collection.isDefault() != 1) {//khong phai lai sticker cu
                    app.getDataManager().markNotSticky(collection.getServerId());//-> cac sticker
                    // cû se ko cam ghim
                }
            }
            collection.setCollectionState(0);
            // The local update stamp is set one past the server's, along with state 0 and isNew
            // false, before the collection is saved through the data manager.
            collection.setLastLocalUpdate(collection.getLastServerUpdate()+1);
            collection.setIsNew(false);
            app.getDataManager().updateCollection(collection);
        } else {
            collection.setDownloaded(false);
            collection.setIsNew(true);
        }
        // The listener runs while the collection still reports downloading; the flag is cleared
        // after it returns.
        listener.onDownloadComplete(success, collection);
        collection.setIsDownloading(false);
        super.onPostExecute(success);
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean downloadSuccess = false;
        if(collection == null){
            return downloadSuccess;
        }
        collection.setIsDownloading(true);//tranh truong hop download 1 lan
        // 2 lan sau khi downlaod xong
        String urlStr = StickerFiles.buildDownloadUrl(collection, app);
        String filePathString = StickerFiles.getCollectionZipPath(collection);
        // Without a URL or a target path, the task fails before any network access.
        if (TextUtils.isEmpty(urlStr) || TextUtils.isEmpty(filePathString)) {
            return downloadSuccess;
        }
        AppLogger.warn(TAG, "url: " + urlStr + " filePath: " + filePathString);
        InputStream is = null;
        HttpURLConnection httpConn = null;
        try {
            URL url = new URL(urlStr);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(30000);
            httpConn.connect();
            int sizeOfFile = httpConn.getContentLength();

            is = httpConn.getInputStream();
            BufferedInputStream input = new BufferedInputStream(is, 1024 * 32);
            OutputStream output = new FileOutputStream(filePathString);

            byte data[] = new byte[1024 * 32];
            int sizeDownloaded = 0;
            int count;
            int percent;
            // A missing or zero content length is reported as -1 instead of a percentage.
            if (sizeOfFile <= 0) {
                //neu khong co thong tin ve dung luong
                percent = -1;
                publishProgress(percent);
            } else {
                //neu co co thong tin ve dung luong -> update
                percent = 0;
                publishProgress(percent);
            }
            int lastestPercent = percent;
            while ((count = input.read(data)) != -1) {
                if (cancelled) {
                    break;
                }
                sizeDownloaded += count;
                output.write(data, 0, count);
                percent = sizeDownloaded * 100 / sizeOfFile;
                // Progress is published only after a rise of at least 3 points, to limit
                // main-thread updates. For a 1,000,000-byte file, 40,000 bytes gives 4%, which is
                // published, and the next update waits until 7%.
                if (percent >= 3 + lastestPercent) {
                    publishProgress(percent);
                    lastestPercent = percent;
                }

            }
            //neu co co thong tin ve dung luong -> update 100%
            if (sizeOfFile > 0) {
                publishProgress(100);
            }
            output.flush();
            output.close();
            input.close();

            //end. check lai dung luong
            if (sizeDownloaded > 0) {
                AppLogger.info(TAG, "sizeOfFile: " + sizeOfFile + " sizeDownloaded: " + sizeDownloaded);
                StickerFiles.unzipCollection(app, collection.getServerId(), filePathString, StickerFiles
                        .getCollectionDir(collection).getPath());
                downloadSuccess = true;
            }

        } catch (MalformedURLException ex) {
            AppLogger.error(TAG, "MalformedURLException", ex);
        } catch (IOException ex) {
            AppLogger.error(TAG, "IOException", ex);
        } catch (Exception e) {
            AppLogger.error(TAG, "Exception", e);
        }finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    AppLogger.error(TAG, "Exception", e);
                }
            }
            if (httpConn != null) {
                AppLogger.info(TAG, " httpConn disconnected");
                httpConn.disconnect();
            }
        }
        return downloadSuccess;
    }

    @Override
    protected void onPreExecute() {
        listener.onDownloadStart(collection);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        onDownloadFinished(success);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        onDownloadProgress(progress);
    }

    /**
     * All three callbacks are called on the main thread: start before the download, progress for
     * each published percentage, and completion with the outcome and the updated collection.
     */
    public interface StickerDownloadListener {

        void onProgress(int progressPercent);

        void onDownloadStart(StickerCollection collection);

        void onDownloadComplete(Boolean success, StickerCollection collection);
    }
}
