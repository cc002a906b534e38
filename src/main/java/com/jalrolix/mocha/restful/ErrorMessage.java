/*
 * Gson fills the two fields from the "message" and "wrongtoken" keys; a missing key leaves message
 * null and wrongtoken false. There are no setters, so the values come only from deserialization.
 */
package com.jalrolix.mocha.restful;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "error" object of a media API reply: a text to show and whether the token sent was refused.
 */
public class ErrorMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("message")
	private String message;

	@SerializedName("wrongtoken")
	private boolean wrongtoken;

	public String getMessage() {
		return message;
	}

	public boolean isWrongtoken() {
		return wrongtoken;
	}

	@Override
	public String toString() {
		return "ErrorMessage [message=" + message + ", wrongtoken=" + wrongtoken + "]";
	}
}
