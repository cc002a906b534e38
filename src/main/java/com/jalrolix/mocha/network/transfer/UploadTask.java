/*
 * Sends one file and its form params as a multipart/form-data POST over HttpURLConnection and
 * reports the outcome through UploadQueue.MainThreadDispatcher. upload resolves the file,
 * prepareUpload builds the boundary and precomputes the exact body length, and performUpload
 * writes the params, the file part and the closing boundary, then reads the response. Exceptions
 * while sending go to retryOnTimeout, which waits and calls performUpload again until the
 * request's RetryPolicy runs out. Per-upload values such as boundary, bytesSent and the streams
 * live in fields, so one task runs one upload at a time.
 */
package com.jalrolix.mocha.network.transfer;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.database.enums.MessageQueries;
import com.jalrolix.mocha.database.model.ChatMessage;
import com.jalrolix.mocha.helper.MessageHelper;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

public class UploadTask {
    private static final String LOG_TAG = "j";
    /**
     * Chunk size for each read from the file and each write to the connection.
     */
    private final int bufferSize = 4096;
    /**
     * Selects the charset for part headers and field values; boundaries use
     * UploadCharsets.DEFAULT.
     */
    private boolean useUtf8 = true;
    private byte[] endBoundaryBytes;
    private byte[] boundaryBytes;
    /**
     * Exact body byte count from computeContentLength. A value of 0 turns off fixed-length
     * streaming and progress reports.
     */
    private long totalLength;
    private String boundary;
    private File file;
    private String contentType;
    private String fileName;
    private String fieldName;
    /**
     * The last percent passed to the dispatcher, used to drop repeats.
     */
    private int lastProgress;
    /**
     * Bytes written so far in the current attempt, including boundaries and part headers.
     */
    private long bytesSent;
    private HttpURLConnection connection = null;
    private OutputStream outputStream = null;
    private FileInputStream inputStream = null;
    private ApplicationController appController;
    private UploadQueue.MainThreadDispatcher listener;

    public UploadTask(ApplicationController application, UploadQueue.MainThreadDispatcher listener) {
        this.appController = application;
        this.listener = listener;
    }

    private String guessMimeType(File file) {
        String temp = file.getAbsolutePath();
        // For "/x/photo.JPG" the extension is "JPG", looked up as "jpg". With no dot the index
        // becomes 0, and the whole path is tried as the extension.
        int index = temp.lastIndexOf(".") + 1;
        String extension = null;
        if (index >= 0 && index <= temp.length()) {
            extension = temp.substring(index);
        }
        if (extension != null && !extension.isEmpty()) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            // Unknown extensions fall back to application/octet-stream.
            return type == null ? "application/octet-stream" : type;
        } else {
            return "application/octet-stream";
        }
    }

    private void prepareUpload(UploadRequest request, File file) {
        // The millisecond timestamp gives each upload a different boundary.
        boundary = "UploadFile " + System.currentTimeMillis();
        // The leading CRLF closes the previous part, so part bodies need no trailing line break.
        boundaryBytes = ("\r\n" + "--" + boundary + "\r\n").getBytes(UploadCharsets.DEFAULT);
        endBoundaryBytes = ("\r\n" + "--" + boundary + "--" + "\r\n").getBytes(UploadCharsets.DEFAULT);
        // The part's Content-Type comes from getChecksum, or else from the file extension.
        this.contentType = request.getChecksum();
        if (TextUtils.isEmpty(contentType)) {
            contentType = guessMimeType(file);
        }

        this.fileName = request.getFileName();
        if (TextUtils.isEmpty(fileName)) {
            fileName = file.getName();
        }

        // The form field name comes from getFilePath and defaults to "data".
        this.fieldName = request.getFilePath();
        if (TextUtils.isEmpty(fieldName)) {
            fieldName = "data";
        }

        // This must run after boundary, contentType, fileName and fieldName are set, because the
        // length is measured from those bytes.
        try {
            this.totalLength = computeContentLength(request, file);
        } catch (Exception e) {
            e.printStackTrace();
            // A length of 0 makes performUpload skip fixed-length mode.
            this.totalLength = 0;
        }
    }

    /**
     * Writes one part per param, first the boundary and then the header and value. The byte counts
     * must equal formFieldsLength's, or the declared length no longer matches the body.
     */
    private void writeFormFields(UploadRequest request, OutputStream dataOutputStream) throws IOException {
        if (!request.getParams().isEmpty()) {
            for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                dataOutputStream.write(boundaryBytes, 0, boundaryBytes.length);

                byte[] formFieldBytes = fieldHeader(entry.getKey(), entry.getValue());
                dataOutputStream.write(formFieldBytes, 0, formFieldBytes.length);

                // Counted into bytesSent so progress percentages include the form fields.
                bytesSent += (boundaryBytes.length + formFieldBytes.length);
            }
        }
    }

    /**
     * Writes the file part header, streams the file in bufferSize chunks, then writes the closing
     * boundary.
     */
    private void writeFileData(UploadRequest request, OutputStream dataOutputStream, FileInputStream fileInputStream) throws IOException {
        dataOutputStream.write(boundaryBytes, 0, boundaryBytes.length);
        byte[] fileHeaderBytes = fileHeader();
        dataOutputStream.write(fileHeaderBytes, 0, fileHeaderBytes.length);
        bytesSent += (boundaryBytes.length + fileHeaderBytes.length);

        int bytesRead;

        // create a buffer of maximum size
        byte[] buffer = new byte[bufferSize];

        // read file and write it into form...
        bytesRead = fileInputStream.read(buffer, 0, buffer.length);

        while (bytesRead > 0) {
            // Cancelling stops the rest of the file from being sent. The closing boundary is still
            // written, and handleResponse then reports 1008.
            if (request.isCancelled()) {
                break;
            }
            // write output
            dataOutputStream.write(buffer, 0, bytesRead);
            bytesSent += bytesRead;

            if (totalLength > 0) {
                // Percent of the whole body: 2500 of 10000 bytes gives 25. This is skipped when
                // totalLength is 0, which avoids dividing by zero.
                int progress = (int) (bytesSent * 100 / totalLength);
                onProgress(request, progress, bytesSent);
            }
            bytesRead = fileInputStream.read(buffer, 0, buffer.length);
        }
        dataOutputStream.write(endBoundaryBytes, 0, endBoundaryBytes.length);
    }

    private void handleResponse(UploadRequest request, HttpURLConnection connection) throws IOException {
        if (isCancelled(request)) {
            return;
        }

        // getResponseCode waits for the server's reply after the body has been sent.
        int code = connection.getResponseCode();
        switch (code) {
            case 200:
            case 206:
                BufferedReader br = null;
                StringBuilder builder = new StringBuilder();
                try {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line = "";
                    // Lines are joined without separators, so line breaks in the body are lost.
                    while ((line = br.readLine()) != null) {
                        builder.append(line);
                    }

                    // An empty 200/206 body is reported as error 500.
                    if (TextUtils.isEmpty(builder)) {
                        onError(request, 500, "response empty");
                        return;
                    }
                    onSuccess(request, builder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(request, 500, "get inputStream error");
                } finally {
                    if (br != null) {
                        br.close();
                    }
                }

                break;
            // 416, 500 and 503 pass the HTTP code and server message through; any other code
            // becomes 1002.
            case 416:
                onError(request, 416, connection.getResponseMessage());
                break;
            case 500:
                onError(request, 500, connection.getResponseMessage());
                break;
            case 503:
                onError(request, 503, connection.getResponseMessage());
                break;
            default:
                onError(request, 1002,
                        "Unhandled HTTP response:" + code + " message:" + connection.getResponseMessage());
                break;
        }
    }

    private byte[] fileHeader() {
        // Field name, filename and content type, ended by a blank line before the file bytes.
        String header = "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: "
                + contentType
                + "\r\n\r\n";

        return header.getBytes(useUtf8 ? UploadCharsets.UTF8 : UploadCharsets.DEFAULT);
    }

    private byte[] fieldHeader(String fieldName, String value) {
        // The value follows the blank line with no CRLF, because the next boundary starts with
        // one.
        String header = "Content-Disposition: form-data; name=\"" + fieldName + "\"\r\n\r\n"
                + value;

        return header.getBytes(useUtf8 ? UploadCharsets.UTF8 : UploadCharsets.DEFAULT);
    }

    private long computeContentLength(UploadRequest request, File file) {

        final long formFieldsLength = formFieldsLength(request);
        final long fileLength = fileContentLength(file);

        // With no params, the total is boundary + file header + file length + closing boundary.
        return formFieldsLength + fileLength + endBoundaryBytes.length;
    }

    private long fileContentLength(File file) {

        long mContentLength = 0;

        mContentLength += boundaryBytes.length;
        // fileHeader must give the same bytes here as when it is written, so fieldName, fileName
        // and contentType must not change in between.
        mContentLength += fileHeader().length;
        mContentLength += file.length();

        return mContentLength;
    }

    private void performUpload(UploadRequest request) {
        if (isCancelled(request)) {
            return;
        }

        // Reset on every attempt, because a retry rewrites the whole body from the start.
        bytesSent = 0;
        URL connectURL = null;
        try {
            connectURL = new URL(request.getUrl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed URL fails at once with 1007 and is not retried.
            onError(request, 1007, "MalformedURLException: URI passed is malformed.");
            return;
        }

        try {
            connection = (HttpURLConnection) connectURL.openConnection();
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "close");
            // The boundary named here must match the one written between parts.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("User-Agent", "Android client Agent");
            // The connect timeout is a fixed 7 s for each attempt.
            connection.setConnectTimeout(7000);

            AppLogger.warn(LOG_TAG, "mContentLength: " + totalLength);
            if (totalLength > 0) {
                // The long overload needs API 19; older versions take an int cast from
                // totalLength.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    connection.setFixedLengthStreamingMode(totalLength);
                } else {
                    connection.setFixedLengthStreamingMode((int) totalLength);
                }
            }
            // Applied after the defaults, so a request header with the same name replaces the
            // default.
            applyHeaders(request, connection);
            connection.connect();
            outputStream = connection.getOutputStream();

            writeFormFields(request, outputStream);

            // upload set file before prepareUpload ran.
            inputStream = new FileInputStream(file);


            writeFileData(request, outputStream, inputStream);

            handleResponse(request, connection);

        } catch (SocketTimeoutException e) {
            AppLogger.verbose(LOG_TAG, "SocketTimeoutException", e);
            // Timeouts, other I/O failures and any other exception all go to retryOnTimeout.
            retryOnTimeout(request);
        } catch (IOException e) {
            AppLogger.verbose(LOG_TAG, "IOException", e);
            retryOnTimeout(request);
        } catch (Exception e) {
            AppLogger.verbose(LOG_TAG, "Exception", e);
            retryOnTimeout(request);
        } finally {
            // Each close runs in its own try, so one failure does not skip the others.
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (outputStream != null) {
                    outputStream.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (connection != null)
                    connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void applyHeaders(UploadRequest request, HttpURLConnection connection) {
        if (!request.getHeaders().isEmpty()) {
            for (Map.Entry entry : request.getHeaders().entrySet()) {
                connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }


    /**
     * The path comes from getContentType. ChatMessage images over 200 × 1024 = 204800 bytes are
     * re-saved through MessageHelper, and that copy is uploaded instead.
     */
    private File resolveFile(UploadRequest request) {
        // No path means no file, and upload then reports 1001.
        if (TextUtils.isEmpty(request.getContentType())) {
            return null;
        }
        File f = new File(request.getContentType());
        if (f.exists()) {
            if (request.getTarget() != null
                    && request.getTarget() instanceof ChatMessage
                    && ((ChatMessage) request.getTarget()).getMessageType() == MessageQueries.MessageType.image
                    && f.length() > 200 * 1024) {
                // The image-optimization preference is passed to saveProfileImage, and its
                // returned path becomes the file to upload.
                boolean isImageOptimized = PreferenceManager.getInstance(appController).isImageOptimized();
                String s = MessageHelper.saveProfileImage(request.getContentType(), "/.cpthumbs", isImageOptimized);
                f = new File(s);
            }
            return f;
        } else {
            return null;
        }
    }

    private boolean isCancelled(UploadRequest request) {
        if (request.isCancelled()) {
            // Reports 1008 so the listener learns of the cancel; callers then just return.
            onError(request, 1008, "UploadManager cancelled");
            return true;
        }
        return false;
    }

    private void retryOnTimeout(final UploadRequest request) {

        AppLogger.warn(LOG_TAG, "attemptRetryOnTimeOutException: " + request.getContentType());

        // State 128 marks the request as retrying.
        setState(request, 128);
        RetryPolicy retryPolicy = request.getRetryPolicy();

        try {
            // retry counts the attempt and throws once the count exceeds maxRetries. With
            // RetryPolicy's default of 2, the first two retries run and the third throws, so there
            // are at most three attempts.
            retryPolicy.retry();
            synchronized (this) {
                // Waits 5 s on this task's monitor, then re-sends. performUpload runs inside this
                // call, so retries nest on the stack.
                wait(5000);
                performUpload(request);
            }
            // Returning here keeps a retry's own outcome from being followed by error 1009.
            return;
        } catch (MaxRetryException e) {
            // Running out of retries and an interrupted wait both fall through to error 1009.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Handle maximum retry exception
        onError(request, 1009, "Connection time out after maximum retires attempted");
    }

    /**
     * Must match writeFormFields byte for byte.
     */
    private long formFieldsLength(UploadRequest request) {
        long length = 0L;

        if (!request.getParams().isEmpty()) {
            for (Map.Entry<String, String> entry : request.getParams().entrySet()) {
                length += (boundaryBytes.length + fieldHeader(entry.getKey(), entry.getValue()).length);
            }
        }
        return length;
    }


    public void upload(UploadRequest request) {
        // State 2 is set and notifyFinished is called before the file is resolved.
        setState(request, 2);
        listener.notifyFinished(request);

        // Kept in a field for performUpload and its retries.
        file = resolveFile(request);
        if (file != null && file.exists()) {
            prepareUpload(request, file);
            performUpload(request);
        } else {
            onError(request, 1001, "Could not find file at path: " + request.getContentType());
        }
        AppLogger.warn(LOG_TAG, "end upload");
    }

    public void setState(UploadRequest request, int state) {
        // State codes are stored through setRetryCount: 2 started, 128 retrying, 32 failed, 16
        // succeeded.
        request.setRetryCount(state);
    }

    public void onProgress(UploadRequest request, int progress, long uploadedBytes) {
        // Only changed percentages are sent, so chunks that leave the percent the same post
        // nothing.
        if (progress != lastProgress) {
            lastProgress = progress;
            listener.notifyProgress(request, totalLength, uploadedBytes, progress);
        }
    }

    public void onError(UploadRequest request, int errorCode, String errorMessage) {
        AppLogger.debug(LOG_TAG, "Upload File Error: " + errorMessage);
        // Failure state 32 is stored before the listener hears of the error.
        request.setRetryCount(32);
        listener.notifyError(request, errorCode, errorMessage);
    }

    public void onSuccess(UploadRequest request, String response) {
        listener.notifyResponse(request, response);
        // Success state 16 is stored after the listener has been notified.
        request.setRetryCount(16);
    }


}
