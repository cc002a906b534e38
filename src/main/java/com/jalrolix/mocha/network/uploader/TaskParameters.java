/*
 * Holds one multipart request description: URL, method (POST unless read from a parcel), headers,
 * text parameters and files. It implements Parcelable, so it can travel in a Parcel; writeToParcel
 * and the private Parcel constructor must write and read the fields in the same order. Getters
 * return the live lists rather than copies made here.
 */
package com.jalrolix.mocha.network.uploader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class TaskParameters implements Parcelable {

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<TaskParameters> CREATOR = new Creator<TaskParameters>() {
        @Override
        public TaskParameters createFromParcel(Parcel in) {
            return new TaskParameters(in);
        }

        @Override
        public TaskParameters[] newArray(int size) {
            return new TaskParameters[size];
        }
    };

    private String url;
    private String method = "POST";
    private ArrayList<NameValue> headers;
    private ArrayList<NameValue> params;
    private ArrayList<UploadFile> files;

    /**
     * Reads in exactly the order writeToParcel writes: url, method, headers, params, files. The
     * lists are created first because readList appends into an existing list.
     */
    private TaskParameters(Parcel in) {
        this.headers = new ArrayList();
        this.params = new ArrayList();
        this.files = new ArrayList();
        this.url = in.readString();
        this.method = in.readString();
        in.readList(this.headers, NameValue.class.getClassLoader());
        in.readList(this.params, NameValue.class.getClassLoader());
        in.readList(this.files, UploadFile.class.getClassLoader());
    }

    public TaskParameters() {
        this.headers = new ArrayList();
        this.params = new ArrayList();
        this.files = new ArrayList();
    }

    /**
     * Returns this so calls can be chained.
     */
    public TaskParameters setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The live list is returned, so changes by the caller alter this object.
     */
    public List<UploadFile> getFiles() {
        return this.files;
    }

    public void addFile(UploadFile file) {
        this.files.add(file);
    }

    public void addParam(String name, String value) {
        this.params.add(new NameValue(name, value));
    }

    public List<NameValue> getHeaders() {
        return this.headers;
    }

    public List<NameValue> getParams() {
        return this.params;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.method);
        // writeList writes each element through Parcel.writeValue, so every element must be a type
        // Parcel can write.
        dest.writeList(this.headers);
        dest.writeList(this.params);
        dest.writeList(this.files);
    }
}
