/*
 * Immutable name and value pair used for upload headers and form fields. It can be passed between
 * Android components as a Parcelable and rendered as one multipart form-data part.
 */
package com.jalrolix.mocha.network.uploader;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

/**
 * A header or a form field of an upload: a name and its value.
 */
public final class NameValue implements Parcelable {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Rebuilds a pair with the private Parcel constructor.
     */
    public static final Creator<NameValue> CREATOR = new Creator<NameValue>() {
        @Override
        public NameValue createFromParcel(Parcel in) {
            return new NameValue(in);
        }

        @Override
        public NameValue[] newArray(int size) {
            return new NameValue[size];
        }
    };

    private final String name;
    private final String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * The strings are read in the same order writeToParcel writes them, name first. Changing one
     * order without the other swaps the fields.
     */
    private NameValue(Parcel in) {
        this.name = in.readString();
        this.value = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The field as one multipart part after its delimiter: the Content-Disposition line, with
     * includeHeaders also its Content-Type, a blank line and the value. The same bytes on every
     * call, since the upload length is computed from them.
     */
    public byte[] getMultipartBytes(boolean includeHeaders) {
        StringBuilder builder = new StringBuilder();
        // For example, name "id", value "7" and includeHeaders false give the bytes of:
        // Content-Disposition: form-data; name="id", CRLF, CRLF, then 7.
        builder.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n");
        if (includeHeaders) {
            builder.append("Content-Type: text/plain; charset=UTF-8\r\n");
        }
        builder.append("\r\n");
        // A null value becomes an empty body, so the part is still sent and its length is stable.
        builder.append(value == null ? "" : value);
        return builder.toString().getBytes(UTF8);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }
}
