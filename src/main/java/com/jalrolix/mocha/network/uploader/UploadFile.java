/*
 * Describes one file of a multipart upload and turns it into the bytes a request body needs. The
 * constructor checks that the file exists and fills in a default name and content type.
 * getMultipartHeader builds the part's header, and getTotalMultipartBytes adds that header to the
 * delimiter and file lengths, so the body size is known before anything is written. getStream
 * opens the content that is copied after the header. The four values travel through a Parcel in a
 * fixed order, which writeToParcel and the private constructor must both keep.
 */
package com.jalrolix.mocha.network.uploader;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;

/**
 * A file of an upload: its path, the form field it is sent under, the file name given to the
 * server (the file's own name when null) and its content type (guessed from the extension when
 * null).
 */
public final class UploadFile implements Parcelable {

    /**
     * Header text is encoded with this, so a non-ASCII field or file name counts at its UTF-8 byte
     * length in the size sum.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static final Creator<UploadFile> CREATOR = new Creator<UploadFile>() {
        @Override
        public UploadFile createFromParcel(Parcel in) {
            return new UploadFile(in);
        }

        @Override
        public UploadFile[] newArray(int size) {
            return new UploadFile[size];
        }
    };

    private final File file;
    private final String paramName;
    private final String fileName;
    private final String contentType;

    public UploadFile(String path, String paramName, String fileName, String contentType)
            throws FileNotFoundException {
        this.file = new File(path);
        // Existence is checked only here; if the file is deleted later, getStream throws and
        // file.length() reports 0.
        if (!file.exists()) {
            throw new FileNotFoundException("Could not find file at path: " + path);
        }
        this.paramName = paramName;
        // A null or empty name falls back to the file's own name, e.g. /sdcard/a/photo.JPG gives
        // photo.JPG.
        this.fileName = TextUtils.isEmpty(fileName) ? file.getName() : fileName;
        this.contentType = TextUtils.isEmpty(contentType) ? guessContentType(file) : contentType;
    }

    private UploadFile(Parcel in) {
        // Reads in the order writeToParcel writes: path, field, name, type. The path is the
        // absolute one, and no existence check runs here.
        this.file = new File(in.readString());
        this.paramName = in.readString();
        this.fileName = in.readString();
        this.contentType = in.readString();
    }

    private static String guessContentType(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // The extension needs a dot that is not the last character: "a.png" gives "png", while
        // "a." or "README" skip the lookup and get the octet-stream fallback.
        if (index >= 0 && index < name.length() - 1) {
            // The extension is lower-cased before the lookup, so "PHOTO.JPG" finds the same type
            // as "photo.jpg"; an unknown extension also ends in the fallback.
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(index + 1).toLowerCase());
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }

    /**
     * The part header written after the delimiter, up to the blank line before the file bytes;
     * includeHeaders adds the Content-Type line.
     */
    public byte[] getMultipartHeader(boolean includeHeaders) {
        StringBuilder builder = new StringBuilder();
        builder.append("Content-Disposition: form-data; name=\"").append(paramName)
                .append("\"; filename=\"").append(fileName).append("\"\r\n");
        if (includeHeaders) {
            builder.append("Content-Type: ").append(contentType).append("\r\n");
        }
        builder.append("\r\n");
        // Every header line ends in CRLF, and this extra CRLF makes the blank line after which the
        // file bytes start.
        return builder.toString().getBytes(UTF8);
    }

    /**
     * Bytes the file takes in the body: its delimiter, its header and its content.
     */
    public long getTotalMultipartBytes(long delimiterLength, boolean includeHeaders) {
        // Example: a 40-byte delimiter, a 90-byte header and a 1000-byte file give 1130. The
        // header is rebuilt on each call, and includeHeaders must match the value used when the
        // body is written, or the count is off by the Content-Type line.
        return delimiterLength + getMultipartHeader(includeHeaders).length + file.length();
    }

    public FileInputStream getStream() throws FileNotFoundException {
        // Each call opens a new stream, which the caller must close.
        return new FileInputStream(file);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file.getAbsolutePath());
        dest.writeString(paramName);
        dest.writeString(fileName);
        dest.writeString(contentType);
    }
}
