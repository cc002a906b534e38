/*
 * Downloads one chat message's attachment over HTTP into a subtype-specific folder under the
 * external storage directory, and reports the outcome through a DownloadCallback. run reads the
 * message from the callback, derives the target path and registers the current thread with the
 * callback. It then connects and copies the response body in 32 KiB chunks, and for file and
 * shareVideo messages it reports progress through the ProgressCallback in 20 percent steps. The
 * interrupt flag is checked between stages and on every chunk, so interrupting the registered
 * thread stops the copy. On success the message gets the saved path and onDownloadComplete is
 * called; on failure only a state code is set and the error is logged.
 */
package com.jalrolix.mocha.network.fileTransfer;

import android.os.Process;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.AppConstants;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.log.AppLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jivesoftware.smack.c.ChatMessagePacket;

class FileDownloadRunnable implements Runnable {
    private static final String FILE_DOWNLOAD_RUNNABLE = "FileDownloadRunnable";
    ReengAccount account;
    private ApplicationController applicationController;
    /**
     * Reset to zero at the start of each run.
     */
    private int attempts;
    /**
     * Full destination path, built at the start of run; on success it is stored in the message and
     * passed to onDownloadComplete.
     */
    private String filePath;
    final DownloadCallback listener;
    ChatMessage message;
    final ProgressCallback progressListener;

    /**
     * The caller that owns the download: it supplies the message, account and URL, and it receives
     * the running thread, the state codes 100 and 101, and the completion code 102 together with
     * the saved path.
     */
    interface DownloadCallback {
        ReengAccount getAccount();

        ChatMessage getMessage();

        URL getUrl();

        void onDownloadComplete(int i, String str);

        void setDownloadThread(Thread thread);

        void setState(int i);
    }

    FileDownloadRunnable(DownloadCallback callback, ProgressCallback callback2, ApplicationController applicationController2) {
        this.listener = callback;
        this.progressListener = callback2;
        this.applicationController = applicationController2;
    }

    /**
     * Leaves the name unchanged when MessageHelper.isImageFile accepts it; otherwise it appends
     * .jpg, so "photo" becomes "photo.jpg".
     */
    private String addJpgExtension(String name) {
        return MessageHelper.isImageFile(name) ? name : name + ".jpg";
    }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed before the
     * comparison; getCanonicalPath can throw IOException, which run treats as a failed download.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator prevents a sibling with a shared prefix from passing: for base
        // "/x/Documents", the path "/x/DocumentsOld/a" does not start with "/x/Documents/".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    @Override
    public void run() {
        String file_type;
        this.attempts = 0;
        this.message = this.listener.getMessage();
        String subType = this.message.getSubType();
        // Subtypes other than image, voicemail, file and sharevideo keep the bare external
        // directory as the target folder.
        String pathForSaveImage = AppConstants.StoragePaths.externalDir;
        if (subType.equals(ChatMessagePacket.MediaType.image.toString())) {
            pathForSaveImage = pathForSaveImage + "/Mocha Images";
        } else if (subType.equals(ChatMessagePacket.MediaType.voicemail.toString())) {
            pathForSaveImage = pathForSaveImage + "/.Voicemails";
        } else if (subType.equals(ChatMessagePacket.MediaType.file.toString())) {
            pathForSaveImage = pathForSaveImage + "/Documents";
        } else if (subType.equals(ChatMessagePacket.MediaType.sharevideo.toString())) {
            pathForSaveImage = pathForSaveImage + "/Mocha Videos";
        }
        // Only image-type messages get the .jpg fallback; every other type uses the file name
        // exactly as the message gives it.
        if (this.message.getMessageType() == MessageQueries.MessageType.image) {
            file_type = pathForSaveImage + "/" + addJpgExtension(this.message.getFileName());
        } else {
            file_type = pathForSaveImage + "/" + this.message.getFileName();
        }
        this.filePath = file_type;
        // Registering the thread here, before any network work, lets the callback interrupt it;
        // the inner finally block clears the registration again.
        this.listener.setDownloadThread(Thread.currentThread());
        // 10 equals Process.THREAD_PRIORITY_BACKGROUND, so this download thread runs at background
        // priority.
        Process.setThreadPriority(10);
        try {
            // Thread.interrupted clears the flag as it reads it; an interrupt at this point skips
            // the whole network block.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            this.listener.setState(101);
            this.account = this.listener.getAccount();
            AppLogger.warn(FILE_DOWNLOAD_RUNNABLE, "reengAccount = " + this.account);
            InputStream istream = null;
            HttpURLConnection httpConn = null;
            FileOutputStream fileOutput = null;
            try {
                // A 1 percent report is sent before connecting, so the caller sees activity before
                // the first progress step.
                this.progressListener.onProgress(1, this.message.getId());
                URL url = this.listener.getUrl();
                AppLogger.warn(FILE_DOWNLOAD_RUNNABLE, "url: " + url);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setConnectTimeout(30000);
                httpConn.connect();
                // The size comes from the message, not from the HTTP response, and it is the
                // divisor for every progress percentage below.
                int totalSize = this.message.getSize();
                // An InterruptedException thrown inside this inner try is caught by the generic
                // Exception handler below, which sets the same state 100 as the outer handler.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                istream = httpConn.getInputStream();
                StringBuilder sb3 = new StringBuilder();
                sb3.append(" messageHolder.getSize() = ");
                sb3.append(totalSize);
                AppLogger.info(FILE_DOWNLOAD_RUNNABLE, sb3.toString());
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                // The containment check runs before FileOutputStream is created, so a file name
                // that escapes the folder never creates or overwrites a file.
                if (!isInsideFolder(pathForSaveImage, this.filePath)) {
                    throw new IOException("Invalid file name: " + this.message.getFileName());
                }
                BufferedInputStream bistream = new BufferedInputStream(istream, 32768);
                fileOutput = new FileOutputStream(this.filePath);
                byte[] bytes = new byte[32768];
                // Image and voicemail messages are copied without progress reports; file and
                // shareVideo messages take the reporting branch.
                if (this.message.getMessageType() != MessageQueries.MessageType.file
                        && this.message.getMessageType() != MessageQueries.MessageType.shareVideo) {
                    while (true) {
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        int numRead = bistream.read(bytes);
                        if (numRead == -1) {
                            break;
                        }
                        fileOutput.write(bytes, 0, numRead);
                    }
                } else {
                    int progressTmp = 0;
                    int total = 0;
                    while (true) {
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                        int numRead2 = bistream.read(bytes);
                        if (numRead2 == -1) {
                            break;
                        }
                        total += numRead2;
                        fileOutput.write(bytes, 0, numRead2);
                        // Example: with totalSize 1000 and total 450, progress is 45.0,
                        // progressInt is 45 and percent is 40. If 20 was the last report, then 40
                        // >= 40, so 40 is reported; a jump straight from 0 to 45 reports 40 once
                        // and skips 20.
                        float progress = ((float) total) / totalSize * 100.0f;
                        int progressInt = (int) progress;
                        // progress is reported in steps of 20 percent
                        int percent = progressInt - progressInt % 20;
                        if (percent >= 20 + progressTmp) {
                            StringBuilder sb4 = new StringBuilder();
                            sb4.append("---------------------PERCENT:  ");
                            sb4.append(percent);
                            AppLogger.info(FILE_DOWNLOAD_RUNNABLE, sb4.toString());
                            this.progressListener.onProgress(percent, this.message.getId());
                            progressTmp = percent;
                        }
                    }
                }
                // The success path is reached only after read returns -1; the message is updated
                // and the completion callback fires only after the output has been flushed and
                // closed.
                fileOutput.flush();
                fileOutput.close();
                bistream.close();
                StringBuilder sb5 = new StringBuilder();
                sb5.append("total == lengthOfFile && lengthOfFile > 0 filedownloaded: ");
                sb5.append(this.filePath);
                AppLogger.info(FILE_DOWNLOAD_RUNNABLE, sb5.toString());
                this.message.setFilePath(this.filePath);
                this.message.setStatus(4);
                this.listener.onDownloadComplete(102, this.filePath);
            } catch (MalformedURLException e3) {
                this.listener.setState(100);
                AppLogger.verbose(FILE_DOWNLOAD_RUNNABLE, "MalformedURLException: ", e3);
            } catch (IOException e7) {
                this.listener.setState(100);
                AppLogger.verbose(FILE_DOWNLOAD_RUNNABLE, "IOException", e7);
            } catch (Exception e10) {
                this.listener.setState(100);
                AppLogger.verbose(FILE_DOWNLOAD_RUNNABLE, "Exception", e10);
            } finally {
                if (istream != null) {
                    try {
                        istream.close();
                    } catch (Exception e) {
                        AppLogger.error(FILE_DOWNLOAD_RUNNABLE, "" + e.toString());
                    }
                }
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (Exception e) {
                        AppLogger.error(FILE_DOWNLOAD_RUNNABLE, "" + e.toString());
                    }
                }
                if (httpConn != null) {
                    AppLogger.info(FILE_DOWNLOAD_RUNNABLE, " httpConn disconnected");
                    httpConn.disconnect();
                }
                // Clears the thread registered at the start, so later cancellations no longer
                // point at this pool thread.
                this.listener.setDownloadThread(null);
            }
        } catch (InterruptedException e19) {
            this.listener.setState(100);
            AppLogger.verbose(FILE_DOWNLOAD_RUNNABLE, "InterruptedException", e19);
        }
    }
}
