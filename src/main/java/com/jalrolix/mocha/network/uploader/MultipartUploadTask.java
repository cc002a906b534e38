/*
 * Runs a multipart/form-data HTTP upload on an AsyncTask background thread, with uploadData
 * driving every step in a fixed order. It builds the boundary, then runs the subclass hook. Next
 * it sums the exact body size from the same pieces the writers later send, and opens a
 * fixed-length streaming connection. Then it writes the form parameters, the files and the closing
 * delimiter, and keeps a 2xx reply body in response. The running flag is shared with stopUpload,
 * and writers check it between files and between 4096-byte chunks. bytesWritten grows as data goes
 * out, and progress is published after each file chunk.
 */
package com.jalrolix.mocha.network.uploader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.jalrolix.mocha.helper.TimeHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

public abstract class MultipartUploadTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "b";
    /**
     * Boundary delimiters are encoded as US-ASCII, so each character becomes exactly one byte and
     * the lengths used in calculateLength are plain string lengths.
     */
    private final Charset asciiCharset = Charset.forName("US-ASCII");
    /**
     * Set by calculateLength before the connection opens, and used as the fixed streaming length,
     * so the body written must be exactly this many bytes.
     */
    protected long contentLength;
    protected HttpURLConnection connection = null;
    protected OutputStream outputStream = null;
    protected InputStream inputStream = null;
    protected TaskParameters params = null;
    /**
     * Counts delimiter, part-header and file bytes as they are written; the closing delimiter
     * written by writeBody is not added here.
     */
    protected long bytesWritten;
    protected Context context;
    protected String requestUrl;
    private String boundary;
    private byte[] delimiterBytes;
    private byte[] closingDelimiterBytes;
    /**
     * Passed unchanged to both the length calculation and the writers, so both see the same
     * headers; it stays true in the code shown.
     */
    private boolean includeHeaders = true;
    /**
     * Cleared by stopUpload; writeFiles checks it before each file and writeStream before each
     * further chunk.
     */
    protected boolean running = true;
    protected String method = "POST";
    /**
     * Reset to null once a status code arrives, and filled only for a 2xx reply.
     */
    protected String response = "";

    public MultipartUploadTask(Context mContext) {
        super();
        this.context = mContext;
    }

    /**
     * Writes each form parameter as a delimiter followed by its part bytes, byte for byte the same
     * pieces that paramsLength counts.
     */
    private void writeParams() throws IOException {
        if (!params.getParams().isEmpty()) {
            for (NameValue param : params.getParams()) {
                outputStream.write(delimiterBytes, 0, delimiterBytes.length);
                byte[] headerBytes = param.getMultipartBytes(includeHeaders);
                outputStream.write(headerBytes, 0, headerBytes.length);
                bytesWritten += delimiterBytes.length + headerBytes.length;
            }
        }
    }

    /**
     * Stops before starting the next file once running is false; otherwise writes the delimiter,
     * the part header, then the file content through writeStream.
     */
    private void writeFiles() throws IOException {
        for (UploadFile file : params.getFiles()) {
            if (!running) {
                break;
            }
            outputStream.write(delimiterBytes, 0, delimiterBytes.length);
            byte[] headerBytes = file.getMultipartHeader(includeHeaders);
            outputStream.write(headerBytes, 0, headerBytes.length);
            bytesWritten += delimiterBytes.length + headerBytes.length;
            InputStream stream = file.getStream();
            writeStream(stream);
        }
    }

    /**
     * Must count exactly what writeParams sends, because the total becomes the fixed
     * Content-Length. With a 13-digit timestamp the boundary is 23 characters and each delimiter
     * is 2+2+23+2 = 29 bytes, so one parameter whose part is 50 bytes adds 79.
     */
    private long paramsLength() {
        long ret = 0;
        if (!params.getParams().isEmpty()) {
            for (NameValue param : params.getParams()) {
                ret += (delimiterBytes.length + param.getMultipartBytes(includeHeaders).length);
            }
        }
        return ret;
    }

    /**
     * Sums what each file reports for its whole part, given the delimiter length and header flag,
     * so it has to agree with what writeFiles sends for that file.
     */
    private long filesLength() {
        long ret = 0;
        for (UploadFile file : params.getFiles()) {
            ret += file.getTotalMultipartBytes(delimiterBytes.length, includeHeaders);
        }
        return ret;
    }

    @Override
    protected Void doInBackground(Void... params) {
        uploadData();
        return null;
    }

    /**
     * The order matters. The boundary must exist before lengths are summed, onPrepare runs before
     * the length is taken, and the length must be known before openConnection2 sets fixed-length
     * mode. Request headers are added before the output stream is opened. Only IOException is
     * caught; the IllegalArgumentException from validateParams and the RuntimeException from
     * openConnection2 propagate, after the finally block closes the streams.
     */
    protected void uploadData() {
        try {
            createBoundary();
            onPrepare();
            this.contentLength = calculateLength();
            connection = openConnection2();
            connection.connect();
            validateParams();
            addHeaders();
            outputStream = connection.getOutputStream();
            long start = TimeHelper.getCurrentTime();
            writeBody();
            Log.d("time upload:", ": " + (TimeHelper.getCurrentTime() - start));
            int statusCode = connection.getResponseCode();
            Log.d("UPLOAD_TASK", "Respone message " + connection.getResponseMessage());
            // Integer division gives the status class, for example 201 / 100 = 2 and 404 / 100 =
            // 4.
            int statusType = statusCode / 100;
            response = null;
            if (statusType == 2) {
                inputStream = connection.getInputStream();
                StringBuilder sb = new StringBuilder();
                int ch;
                // Reads one byte at a time and casts each byte to a char.
                while ((ch = inputStream.read()) != -1) {
                    sb.append((char) ch);
                }
                // Removes the three characters that a UTF-8 byte order mark (EF BB BF) becomes
                // when each byte is cast to a char.
                response = sb.toString().replace(
                        "\u00ef\u00bb\u00bf", "");
                Log.d(TAG, "Respone : " + sb.toString());
            } else {
                inputStream = connection.getErrorStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStreams();
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1 or 0 or running is cleared,
     * publishing progress after every chunk; the stream passed in is not closed here.
     */
    protected final void writeStream(final InputStream inputStream) throws IOException {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer, 0, buffer.length)) > 0 && running) {
            outputStream.write(buffer, 0, count);
            bytesWritten += count;
            Log.d(TAG, bytesWritten + "," + running);
            publishProgress();
        }
    }

    /**
     * Called before the request length is calculated and the connection is opened.
     */
    protected abstract void onPrepare();

    /**
     * Only sets the flag; the upload stops at the next chunk boundary or before the next file, not
     * immediately.
     */
    public void stopUpload() {
        running = false;
    }

    protected void validateParams() throws MalformedURLException {
        if (params.getUrl() == null || "".equals(params.getUrl())) {
            throw new IllegalArgumentException(
                    "Request URL cannot be null or empty");
        } else if (!(params.getUrl().startsWith("http://") || params.getUrl().startsWith("https://"))) {
            throw new IllegalArgumentException(
                    "Specify either http:// or https:// as protocol");
        }
        // throws MalformedURLException if the URL is not valid
        new URL(params.getUrl());
        if (params.getFiles().isEmpty()) {
            throw new IllegalArgumentException(
                    "You have to add at least one file to upload");
        }
    }

    /**
     * Each call makes a new boundary from the current time in milliseconds, so it must run before
     * any length is computed.
     */
    protected void createBoundary() {
        boundary = "UploadFile" + System.currentTimeMillis();
        delimiterBytes = ("\r\n" + "--" + boundary + "\r\n").getBytes(asciiCharset);
        closingDelimiterBytes = ("\r\n--" + boundary + "--\r\n").getBytes(asciiCharset);
    }

    /**
     * Each close has its own try block, so a failure in one does not stop the others from closing.
     */
    protected void closeStreams() {
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parameters first, then files, then the closing delimiter, which is the same set of pieces
     * that calculateLength adds up.
     */
    protected void writeBody() throws IOException {
        writeParams();
        writeFiles();
        outputStream.write(closingDelimiterBytes, 0, closingDelimiterBytes.length);
    }

    protected void addHeaders() {
        if (!params.getHeaders().isEmpty()) {
            for (NameValue header : params.getHeaders()) {
                connection.setRequestProperty(header.getName(),
                        header.getValue());
            }
        }
    }

    /**
     * From API 19 the fixed-length mode takes a long; earlier versions take only an int, so a body
     * above Integer.MAX_VALUE bytes throws there.
     */
    protected final HttpURLConnection openConnection2() throws IOException {
        URL url = new URL(params.getUrl());
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setConnectTimeout(10000); // 10 seconds
        conn.setRequestMethod(method);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            conn.setFixedLengthStreamingMode(contentLength);
        } else if (contentLength <= Integer.MAX_VALUE) {
            conn.setFixedLengthStreamingMode((int) contentLength);
        } else {
            throw new RuntimeException(
                    "You need Android API version 19 or newer to upload more than 2GB in a single request using fixed size content length. Try switching to chunked mode instead, but make sure your server side supports it!");
        }

        // Asks for a kept-alive connection only when more than one file is queued.
        conn.setRequestProperty("Connection",
                params.getFiles().size() > 1 ? "Keep-Alive" : "close");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                + boundary);

        return conn;
    }

    /**
     * For example, one 79-byte parameter entry plus a file part of 1000 bytes plus the 2+2+23+2+2
     * = 31-byte closing delimiter gives 1110.
     */
    protected long calculateLength() {
        return paramsLength() + filesLength() + closingDelimiterBytes.length;
    }
}
