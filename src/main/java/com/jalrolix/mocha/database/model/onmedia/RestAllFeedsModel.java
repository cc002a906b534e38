/*
 * A Gson target for one feed page. The error part comes from AbsResultData, whose getError also
 * feeds toString.
 */
package com.jalrolix.mocha.database.model.onmedia;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.restful.AbsResultData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson-mapped page of feed items from the feed server: "data" fills data (null when the key is
 * absent) and "timeserver" the server's time.
 */
public class RestAllFeedsModel extends AbsResultData implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Left at 0 when the reply has no "timeserver" key.
     */
    @SerializedName("timeserver")
    private long currentTimeServer;
    @SerializedName("data")
    private ArrayList<FeedModelOnMedia> data;

    public long getCurrentTimeServer() {
        return currentTimeServer;
    }

    public ArrayList<FeedModelOnMedia> getData() {
        return data;
    }

    @Override
    public String toString() {
        // Prints the whole list through each item's toString, so long pages give long output.
        return "RestAllFeedsModel [data=" + data + "] error " + getError();
    }
}
