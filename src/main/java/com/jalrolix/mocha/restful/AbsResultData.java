/*
 * Gson-mapped base for API results, holding a numeric code and an optional error. isWrongToken is
 * false when no error is present and otherwise takes the error's flag; GsonRequest uses it to turn
 * such replies into auth failures.
 */
package com.jalrolix.mocha.restful;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AbsResultData implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("code")
	private int code;

	@SerializedName("error")
	private ErrorMessage error;

	public int getCode() {
		return code;
	}

	public ErrorMessage getError() {
		return error;
	}
	
	public boolean isWrongToken() {
		boolean wrongToken = false;
		if (error != null) {
			wrongToken = error.isWrongtoken();
		}
		return wrongToken;
	}

	public void setError(ErrorMessage error) {
		this.error = error;
	}

}
