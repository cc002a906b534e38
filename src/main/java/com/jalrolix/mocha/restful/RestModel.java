/*
 * Gson binds the "data" key to one MediaModel, while the error part comes from AbsResultData
 * through getError, which toString prints next to the data. The setter lets callers replace or
 * clear the value after parsing.
 */
package com.jalrolix.mocha.restful;

import com.google.gson.annotations.SerializedName;
import com.jalrolix.mocha.database.model.MediaModel;

import java.io.Serializable;

/**
 * Reply of the song and album lookups: "data" is one song, or an album whose songs are in its
 * song_list. data is null when the reply has none.
 */
public class RestModel extends AbsResultData implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("data")
	private MediaModel data;

	public MediaModel getData() {
		return data;
	}

	public void setData(MediaModel data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "RestModel [data=" + data + "] error " + getError();
	}
}
