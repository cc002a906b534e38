/*
 * Performs one multipart HTTP POST upload on the calling thread: either a chat message's attached
 * file or a profile image, picked in run by the listener's upload type. The UploadListener
 * supplies everything the upload needs, namely the account, the message or image profile and the
 * target URL, and it receives the start, progress and final results. Both upload paths do the same
 * steps in order. They open the local file, re-encode images over 204800 bytes into a copy, write
 * the form fields and then the file bytes in chunks of up to 8 KB, read the whole reply as text,
 * and in a finally block parse the JSON and report a status. Interrupt checks at several points
 * stop the transfer, and a final report is still sent.
 */
package com.jalrolix.mocha.network.fileTransfer;

import android.content.Context;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.database.model.ImageProfile;
import com.jalrolix.mocha.database.model.ReengAccount;
import com.jalrolix.mocha.helper.api.ServiceUrls;
import com.jalrolix.mocha.helper.model.TrackInfo;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.manager.PreferenceManager;
import com.jalrolix.mocha.log.AppLogger;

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

import org.json.JSONException;
import org.json.JSONObject;

class FileUploadRunnable implements Runnable {
    /**
     * Provides every input and receives every result; it is used from run through both upload
     * paths to the final report.
     */
    final UploadListener listener;
    final ProgressCallback dataHolder;
    final Context context;
    /**
     * Path of the bytes actually sent. It starts as the source path and is replaced by the
     * compressed copy's path when an image is re-encoded.
     */
    String filePath;
    /**
     * Reported status: -1 for failure, 1 for success and 2 for a profile reply with error code
     * 402. It starts at -1, so failure is the default.
     */
    private int uploadStatus = -1;
    private boolean uploadDone = false;
    private boolean uploading = false;
    /**
     * Stays null until run fetches it from the listener; both upload methods read the phone number
     * and token from it, so they depend on run having set it first.
     */
    private ReengAccount account;
    /**
     * Optional track data. For shareVideo messages its URL is passed on as the share link in the
     * final message report.
     */
    TrackInfo extraInfo = null;
    private ApplicationController appController;

    /**
     * The account is not resolved here but in run, so a listener may supply it lazily.
     */
    FileUploadRunnable(UploadListener listener, ProgressCallback dataHolder, Context context, TrackInfo extraInfo) {
        this.listener = listener;
        this.dataHolder = dataHolder;
        this.context = context;
        this.extraInfo = extraInfo;
        appController = ApplicationController.getInstance();
    }

    /**
     * Uploads the current message's file, reporting status 0 before the bytes are sent and one
     * final status in the outer finally, whatever the outcome.
     */
    void uploadMessageFile() {
        String response = null;
        HttpURLConnection httpConn = null;
        OutputStream os = null;
        int size = 0;
        ChatMessage messageHolder = null;
        try {
            // An interrupt here skips the whole upload. The outer finally then reports -1 with
            // size 0, and no share link because messageHolder is still null.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            try {
                String phoneNumber = account.getPhoneNumber();
                messageHolder = listener.getMessage();
                /**
                 * save upload file path
                 */
                filePath = messageHolder.getFilePath();
                File file = new File(filePath);
                AppLogger.warn("FileUploadRunnable", "start upload filePath: " + filePath);
                FileInputStream fileInputStream = new FileInputStream(file);
                size = (int) file.length();
                BufferedInputStream bufInput;
                AppLogger.warn("FileUploadRunnable", "messageHolder getFileType" + messageHolder.getMessageType());
                // An empty file throws IOException, which the inner catch logs, so -1 is reported.
                // A missing file fails one step earlier, when FileInputStream throws
                // FileNotFoundException.
                if (size > 0) {
                    // Example: a 300000-byte image exceeds 204800, so it is re-encoded into a copy
                    // under "/.cpthumbs" with the user's optimize setting. The copy's length, say
                    // 90000, becomes size and is what gets sent and reported. A 150000-byte image,
                    // or a large file of any other type, is sent unchanged.
                    if (size > 204800 && messageHolder.getMessageType() == MessageQueries.MessageType.image) {
                        boolean optimizeFile = PreferenceManager.getInstance(context).isOptimizeImage();
                        AppLogger.warn("FileUploadRunnable", "filePath: " + filePath);
                        String compressedFilePath = MessageHelper.saveProfileImage(filePath, "/.cpthumbs", optimizeFile);
                        // The original stream is closed because the compressed copy is read
                        // instead.
                        fileInputStream.close();
                        bufInput = new BufferedInputStream(new FileInputStream(compressedFilePath));
                        File compressedFile = new File(compressedFilePath);
                        size = (int) compressedFile.length();
                        filePath = compressedFilePath;
                        AppLogger.warn("FileUploadRunnable", "compressedFilePath: " + filePath);
                    }
                    else if (messageHolder.getMessageType() == MessageQueries.MessageType.shareVideo) {
                        bufInput = new BufferedInputStream(fileInputStream);
                    }
                    else {
                        bufInput = new BufferedInputStream(fileInputStream);
                    }
                }
                else {
                    fileInputStream.close();
                    throw new IOException();
                }

                // Stores the size actually sent, after any compression, on the message.
                messageHolder.setSize(size);

                 /*
                 * upload file
                 */
                {
                    uploadDone = false;
                    uploading = true;
                    AppLogger.info("FileUploadRunnable", "uploading file " + filePath + " size = " + size);
                    String lastRsp = null;

                    URL url = listener.getUploadUrl();
                    AppLogger.warn("FileUploadRunnable", "url = " + url.toString());

                    httpConn = (HttpURLConnection) url.openConnection();
                    // Connect timeout is 15 s for share videos and 30 s otherwise; no read timeout
                    // is set here.
                    if (messageHolder.getMessageType() == MessageQueries.MessageType.shareVideo) {
                        httpConn.setConnectTimeout(15 * 1000);
                    }
                    else {
                        httpConn.setConnectTimeout(30 * 1000);
                    }
                    httpConn.setRequestMethod("POST");
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    httpConn.setUseCaches(false);
                    httpConn.setRequestProperty("Connection", "close");
                    // The parts written below and the closing delimiter must use this same "reeng"
                    // boundary, or the server cannot split the form.
                    httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=reeng");
                    httpConn.connect();
                    // check interrupt thread
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    // Parts go out in this order: msisdn, message type, token, then the file part
                    // header carrying the message's file name, after which the raw bytes follow.
                    os = new BufferedOutputStream(httpConn.getOutputStream());
                    //written msisdn
                    ServiceUrls.writeFormField(os, "msisdn", phoneNumber);
                    // written type message
                    ServiceUrls.writeFormField(os, "type", messageHolder.getMessageType().toString());
                    //written token
                    ServiceUrls.writeFormField(os, "token", account.getToken());
                    // written file
                    ServiceUrls.writeFileFormPart(os, "uploadfile", messageHolder.getFileName());

                    // The buffer is min(size, 8192). Example: for 20000 bytes the reads return
                    // 8192, 8192 and 3616, then -1 ends the loop. For a 3000-byte file the buffer
                    // is only 3000.
                    int maxBufferSize = 8 * 1024;
                    int bufferSize = Math.min(size, maxBufferSize);
                    byte[] buffers = new byte[bufferSize];
                    int result = bufInput.read(buffers, 0, bufferSize);
                    // Status 0 tells the listener the transfer is starting, before any file bytes
                    // are written.
                    listener.updateUploadState(0, null, 0, "", "", null);
                    AppLogger.warn("FileUploadRunnable", "fileSize: " + size);
                    long nUpBegin = System.currentTimeMillis();
                    // Each chunk is written and flushed, and then the interrupt flag is checked,
                    // so a cancel takes effect within one chunk.
                    while (result > 0) {
                        os.write(buffers, 0, result);
                        bufferSize = Math.min(size, maxBufferSize);
                        result = bufInput.read(buffers, 0, bufferSize);
                        os.flush();
                        // check interrupt thread
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                    }
                    // The closing boundary must follow the last chunk. The flush pushes it out
                    // before getInputStream sends the request body and waits for the reply.
                    ServiceUrls.writeMultipartEnd(os);
                    bufInput.close();
                    os.flush();
                    AppLogger.warn("FileUploadRunnable", "end upload : filePath" + filePath + " take: " + (System.currentTimeMillis() - nUpBegin));
                    InputStream responseStream = new BufferedInputStream(
                            httpConn.getInputStream());
                    StringBuilder responseStrBuilder = new StringBuilder();
                    int inStr;

                    // The reply is read to end of stream, one byte at a time, and each byte
                    // becomes one char.
                    while ((inStr = responseStream.read()) != -1) {
                        responseStrBuilder.append((char) inStr);
                    }
                    lastRsp = responseStrBuilder.toString();
                    os.close();
                    response = lastRsp;
                }


            } catch (MalformedURLException e) {
                AppLogger.verbose("FileUploadRunnable", "URL error: ", e);
            } catch (IOException e) {
                AppLogger.verbose("FileUploadRunnable", "IO error: ", e);
            } catch (NullPointerException e) {
                AppLogger.verbose("FileUploadRunnable", "NullPointerException: ", e);
            } catch (Exception e) {
                AppLogger.verbose("FileUploadRunnable", "Exception: ", e);
            } finally {
                // Runs on success and failure alike, so an opened connection is always released.
                if (httpConn != null) {
                    AppLogger.info("FileUploadRunnable", " httpConn disconnected");
                    httpConn.disconnect();
                }
            }
        } catch (InterruptedException e) {
            // cancelled before the upload started; the result is still reported below
        } finally {
            // Runs after success, failure or an early interrupt, and turns the reply text into the
            // status sent to the listener.
            String description = null;
            String url = null;
            if (response == null) {
                uploadStatus = -1;
            } else if (response != null) {
                AppLogger.warn("FileUploadRunnable", " respone = " + response);
                JSONObject jsonOder;
                int errorcode = -1;
                try {
                    jsonOder = new JSONObject(response);
                    if (jsonOder.has("errorCode")) {
                        errorcode = jsonOder.getInt("errorCode");
                    }
                    // Only errorCode 0 counts as success. In that case "desc" becomes the
                    // description and "thumb" the URL. A missing errorCode leaves -1, which
                    // reports failure. If the reply is not valid JSON, the JSONException is
                    // printed and uploadStatus keeps its current value, which is -1 on a fresh
                    // instance.
                    if (errorcode == 0) {
                        if (jsonOder.has("desc")) {
                            description = jsonOder.getString("desc");
                        }
                        if (jsonOder.has("thumb")) {
                            url = jsonOder.getString("thumb");
                        }
                        uploadStatus = 1;
                    } else {
                        uploadStatus = -1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            AppLogger.warn("FileUploadRunnable", "handle upload state size = " + size + "status :" + uploadStatus);
            String shareVideoUrl = null;
            // The share link is attached only for shareVideo messages when extraInfo was supplied.
            if (extraInfo != null && messageHolder != null
                    && messageHolder.getMessageType() == MessageQueries.MessageType.shareVideo) {
                shareVideoUrl = extraInfo.getUrl();
            }
            // Size here is what was sent, or 0 if the failure came before the file length was
            // read.
            listener.updateUploadState(uploadStatus, description, size, url, null, shareVideoUrl);
            // Clears the thread registration so later interrupts are not aimed at this thread. The
            // following Thread.interrupted() then clears any interrupt flag still pending.
            listener.setCurrentThread(null);
            Thread.interrupted();
        }
    }

    /**
     * Replaces the track data used for the share link. It takes effect only if called before the
     * message upload's final report.
     */
    public void setExtraInfo(TrackInfo extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Follows the same flow as uploadMessageFile, with four differences. It always sends type
     * "image", adds language and country codes, treats reply code 200 as success, and reports code
     * 402 as status 2.
     */
    void uploadProfileImage() {
        String response = null;
        HttpURLConnection httpConn = null;
        OutputStream os = null;
        int size = 0;
        ImageProfile imageProfile = null;
        try {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            try {
                String phoneNumber = account.getPhoneNumber();
                imageProfile = listener.getImageProfile();
                filePath = imageProfile.getImagePathLocal();
                // The profile is marked not uploaded before anything is sent; only a 200 reply
                // sets it back to true.
                imageProfile.setUploaded(false);
                File file = new File(filePath);
                FileInputStream fileInputStream = new FileInputStream(file);
                size = (int) file.length();

                BufferedInputStream bufInput;
                if (size > 0) {
                    // Any profile file over 204800 bytes is re-encoded, whatever its type. Size
                    // and filePath then switch to the copy.
                    if (size > 204800) {
                        boolean optimizeFile = PreferenceManager.getInstance(context).isOptimizeImage();
                        String compressedFilePath = MessageHelper.saveProfileImage(filePath, "/.cpthumbs", optimizeFile);
                        fileInputStream.close();
                        bufInput = new BufferedInputStream(new FileInputStream(compressedFilePath));
                        File compressedFile = new File(compressedFilePath);
                        size = (int) compressedFile.length();
                        filePath = compressedFilePath;
                    } else {
                        bufInput = new BufferedInputStream(fileInputStream);
                        size = (int) file.length();
                    }
                }
                else {
                    fileInputStream.close();
                    throw new IOException();
                }

                AppLogger.info("FileUploadRunnable", "uploading file " + filePath + " size = " + size);
                String lastRsp = null;

                URL url = listener.getUploadUrl();
                AppLogger.info("FileUploadRunnable", "url = " + url.toString());

                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setConnectTimeout(30 * 1000);
                httpConn.setRequestMethod("POST");
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);
                httpConn.setUseCaches(false);
                httpConn.setRequestProperty("Connection", "close");
                httpConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=reeng");
                httpConn.connect();
                // check interrupt thread
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                os = new BufferedOutputStream(httpConn.getOutputStream());
                //written msisdn
                ServiceUrls.writeFormField(os, "msisdn", phoneNumber);
                // written type message
                ServiceUrls.writeFormField(os, "type", "image");
                //written token
                ServiceUrls.writeFormField(os, "token", account.getToken());
                //language code
                ServiceUrls.writeFormField(os, "languageCode", appController.getAccountManager().getLanguageCode());
                //country code
                ServiceUrls.writeFormField(os, "countryCode", account.getRegion());
                // written file
                ServiceUrls.writeFileFormPart(os, "uploadfile", imageProfile.getImagePathLocal());

                int maxBufferSize = 8 * 1024;
                int bufferSize = Math.min(size, maxBufferSize);
                byte[] buffers = new byte[bufferSize];
                int result = bufInput.read(buffers, 0, bufferSize);
                // Status 0 signals the start of the transfer, before any image bytes are written.
                listener.updateProfileUploadState(0, null, "", imageProfile);
                AppLogger.info("FileUploadRunnable", "fileSize: " + size);
                long nUpBegin = System.currentTimeMillis();
                // Each chunk of up to 8 KB is written, flushed and followed by an interrupt check.
                // An interrupt here falls to the inner catch (Exception), leaving the response
                // null.
                while (result > 0) {
                    os.write(buffers, 0, result);
                    bufferSize = Math.min(size, maxBufferSize);
                    result = bufInput.read(buffers, 0, bufferSize);
                    os.flush();
                    // check interrupt thread
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                }
                ServiceUrls.writeMultipartEnd(os);
                bufInput.close();
                os.flush();
                AppLogger.info("FileUploadRunnable", "end upload : " + (System.currentTimeMillis() - nUpBegin));
                InputStream responseStream = new BufferedInputStream(
                        httpConn.getInputStream());
                StringBuilder responseStrBuilder = new StringBuilder();
                int inStr;

                while ((inStr = responseStream.read()) != -1) {
                    responseStrBuilder.append((char) inStr);
                }
                lastRsp = responseStrBuilder.toString();
                os.close();
                response = lastRsp;


            } catch (MalformedURLException e) {
                AppLogger.error("FileUploadRunnable", "URL error: ", e);
            } catch (IOException e) {
                AppLogger.error("FileUploadRunnable", "IO error: ", e);
            } catch (NullPointerException e) {
                AppLogger.error("FileUploadRunnable", "NullPointerException: ", e);
            } catch (Exception e) {
                AppLogger.error("FileUploadRunnable", "Exception: ", e);
            } finally {
                if (httpConn != null) {
                    AppLogger.info("FileUploadRunnable", " httpConn disconnected");
                    httpConn.disconnect();
                }
            }
        } catch (InterruptedException e) {
            // cancelled before the upload started; the result is still reported below
        } finally {
            AppLogger.info("FileUploadRunnable", "handleUploadImageProfile respone= " + response);
            String description = null;
            String url = null;
            // A null response leaves imageProfile untouched; it may still be null if reading it
            // failed.
            if (response == null) {
                uploadStatus = -1;
            } else if (response != null) {
                JSONObject jsonOder;
                int errorcode = -1;
                try {
                    // Resets the status and clears the server id before parsing. A non-200 code or
                    // bad JSON therefore leaves the profile with status -1 or 2 and no server id.
                    uploadStatus = -1;
                    imageProfile.setIdServerString(null);
                    jsonOder = new JSONObject(response);
                    if (jsonOder.has("errorCode"))
                        errorcode = jsonOder.getInt("errorCode");
                    // Example: a reply with errorCode 200 gives status 1, "link" becomes the image
                    // URL and "desc" becomes the server id. A reply with 402 gives status 2, and
                    // any other code gives -1.
                    if (errorcode == 200) {
                        uploadStatus = 1;
                        if (jsonOder.has("desc"))
                            description = jsonOder.getString("desc");
                        if (jsonOder.has("link"))
                            url = jsonOder.getString("link");
                        imageProfile.setImageUrl(url);
                        imageProfile.setUploaded(true);
                        imageProfile.setIdServerString(description);
                    } else if (errorcode == 402) {
                        uploadStatus = 2;
                    }
                } catch (JSONException e) {
                    AppLogger.verbose("FileUploadRunnable", "JSONException", e);
                }
            }
            // The description is passed both as the description and as the error label.
            listener.updateProfileUploadState(uploadStatus, description, description, imageProfile);
            listener.setCurrentThread(null);
            Thread.interrupted();
        }
    }

    /**
     * Registers the thread, lowers its priority, loads the account, then dispatches. Type 0
     * uploads a message file and type 1 a profile image. For any other type neither runs, so no
     * report is sent and the thread registration is not cleared.
     */
    @Override
    public void run() {
		/*
		 * Stores the current Thread in the the result Task object,
		 * so that other threads can interrupt it.
		 */
        listener.setCurrentThread(Thread.currentThread());
		/*
		 * Sets the Thread priority to the background. This minimizes
		 * contention for UI/currentTask resources.
		 */
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        account = listener.getAccount();
        AppLogger.warn("FileUploadRunnable", "reengAccount = " + account);
        if (listener.getUploadType() == 0) {
            uploadMessageFile();// upload message file
        } else if (listener.getUploadType() == 1) {
            uploadProfileImage(); // upload profile image
        }

    }

    /**
     * Contract between this task and its owner. The owner supplies the inputs, receives status
     * reports and keeps the worker thread so it can interrupt it.
     */
    interface UploadListener {

		/**
		 * Source of the file path, type and file name for message uploads; its size is updated
		 * with the bytes actually sent.
		 */
		ChatMessage getMessage();

        /**
         * Gets 0 at start, then 1 or -1. The url is the "thumb" value on success, and desUrl is
         * always null from this class.
         */
        void updateUploadState(int status, String description, int size, String url, String desUrl, String shareVideoLinkUrl);

        /**
         * Gets 0 at start, then 1, 2 or -1, together with the image profile that was updated from
         * the reply.
         */
        void updateProfileUploadState(int status, String description, String errorLabel, ImageProfile imageProfile);
        /**
         * Read once in run, before either upload starts.
         */
        ReengAccount getAccount();

        /**
         * Gets the worker thread when run starts and null when an upload finishes.
         */
        void setCurrentThread(Thread currentThread);

        /**
         * Target of the POST. Its toString is logged before the connection opens.
         */
        URL getUploadUrl();

        /**
         * Selects the path in run: 0 for a message file, 1 for a profile image.
         */
        int getUploadType();

        /**
         * Source of the local image path; its uploaded flag, URL and server id are updated by the
         * profile upload.
         */
        ImageProfile getImageProfile();
    }

}
