/*
 * Wraps a REST response whose "data" array Gson reads into FeedsModel entries, with error fields
 * inherited from AbsResultData. getFeedsToAllMode flattens those entries into MediaModel objects
 * through convertFeedModelToMediaModel. That method copies the media fields through FeedsModel's
 * null-safe getters.
 */
package com.jalrolix.mocha.database.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.restful.AbsResultData;

import java.io.Serializable;
import java.util.ArrayList;

public class RestAllFeedsModel extends AbsResultData implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("data")
    private ArrayList<FeedsModel> data;

    public RestAllFeedsModel() {
    }

    /**
     * Since the FeedsModel getters fall back when there is no media, such an entry becomes id 0,
     * type TYPE_HISTORY (9), listened 1 and empty text. A null item gives null. The song list is
     * always a new empty list.
     */
    public MediaModel convertFeedModelToMediaModel(FeedsModel item) {
        if (item == null) {
            return null;
        }
        MediaModel mediaItem = new MediaModel();
        mediaItem.setId(item.getIdMediaModel());
        mediaItem.setType(item.getItemType());
        mediaItem.setName(item.getNameItem());
        mediaItem.setSinger(item.getSinger());
        mediaItem.setImage(item.getImage());
        mediaItem.setImage310(item.getImage310());
        mediaItem.setUrl(item.getUrl());
        mediaItem.setListened(item.getListen());
        mediaItem.setMedia_url(item.getMediaUrl());
        mediaItem.setSong_list(new ArrayList<MediaModel>());
        return mediaItem;
    }

    public ArrayList<FeedsModel> getData() {
        return data;
    }

    /**
     * Calls the inherited isWrongToken first, then returns the same list as getData(). The context
     * and the call's result are not used.
     */
    public ArrayList<FeedsModel> getData(Context context) {
        isWrongToken();
        return data;
    }

    /**
     * Never returns null, and gives an empty list when data is null. Each entry is logged by index
     * and converted in order, so null entries come back as null elements.
     */
    public ArrayList<MediaModel> getFeedsToAllMode() {
        ArrayList<MediaModel> lstAllModel = new ArrayList<MediaModel>();
        if (data == null) {
            return lstAllModel;
        }
        for (int i = 0; i < data.size(); i++) {
            AppLogger.info("RestAllFeedsModel","conver FEEDS "+i);
            lstAllModel.add(convertFeedModelToMediaModel(data.get(i)));
        }
        return lstAllModel;
    }

    public void setData(ArrayList<FeedsModel> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "RestAllFeedsModel [data=" + data + "] error " + this.getError();
    }

}
