/*
 * A Gson target whose only own field is the source-type list. data is null when the reply has no
 * "data" key, so callers check it before use.
 */
package com.jalrolix.mocha.database.model.onmedia;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.restful.AbsResultData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson-mapped reply of the feed settings call: the source types the user can follow or hide
 * ("data").
 */
public class Setting extends AbsResultData implements Serializable {
    private static final long serialVersionUID = 1L;
    @SerializedName("data")
    private ArrayList<SourceType> data;

    public ArrayList<SourceType> getData() {
        return data;
    }
}
