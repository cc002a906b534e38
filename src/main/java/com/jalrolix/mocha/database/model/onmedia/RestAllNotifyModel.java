/*
 * Gson-mapped result of a notification list request: server time, the notifications under the
 * "notifies" key and their total count. setData lets callers replace the parsed list.
 */
package com.jalrolix.mocha.database.model.onmedia;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.restful.AbsResultData;

import java.io.Serializable;
import java.util.ArrayList;

public class RestAllNotifyModel extends AbsResultData implements Serializable {
    private static final long serialVersionUID = 1L;
    @SerializedName("timeserver")
    private long currentTimeServer;
    @SerializedName("notifies")
    private ArrayList<NotificationModel> data;
    @SerializedName("total")
    private int totalNotify;

    public long getCurrentTimeServer() {
        return currentTimeServer;
    }

    public ArrayList<NotificationModel> getData() {
        return data;
    }

    public int getTotalNotify() {
        return totalNotify;
    }

    public void setData(ArrayList<NotificationModel> data) {
        this.data = data;
    }

    /**
     * Prints only the list and the error from AbsResultData, not the server time or the total.
     */
    @Override
    public String toString() {
        return "RestAllFeedsModel [data=" + data + "] error " + getError();
    }
}
