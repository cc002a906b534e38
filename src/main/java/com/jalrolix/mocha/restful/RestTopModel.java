/*
 * Gson binds the "data" array to a list of MediaModel; an absent key leaves it null, not empty, so
 * callers check for null before iterating. The error part is inherited and printed by toString.
 */
package com.jalrolix.mocha.restful;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.database.model.MediaModel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reply of the top-songs list: "data" is one page of songs, null when the reply has none.
 */
public class RestTopModel extends AbsResultData implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("data")
	private ArrayList<MediaModel> data;

	public ArrayList<MediaModel> getData() {
		return data;
	}

	public void setData(ArrayList<MediaModel> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "RestTopModel [data=" + data + "] error " + getError();
	}
}
