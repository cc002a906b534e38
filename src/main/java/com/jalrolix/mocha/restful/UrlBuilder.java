/*
 * Builds a query URL by appending key=value& pairs to a base; toString drops the last character.
 */
package com.jalrolix.mocha.restful;

import android.net.Uri;

public class UrlBuilder {

	private StringBuilder builder;

	public UrlBuilder(String url) {
		builder = new StringBuilder(url);
		if (!url.endsWith("?")) {
			builder.append("?");
		}
	}

	/**
	 * When the flag is true a '?' is appended even if the URL already ends with one; when it is
	 * false nothing is added, so parameters are joined straight onto the URL.
	 */
	public UrlBuilder(String url, boolean isEndWithQuestion) {
		if (isEndWithQuestion) {
			builder = new StringBuilder(url);
			builder.append("?");
		} else {
			builder = new StringBuilder(url);
		}
	}

	public void appendParam(String key, Object value) {
		if (value == null) {
			value = "";
		}

		// Values are trimmed and URI-encoded, and null becomes an empty value, so appendParam("q",
		// null) adds "q=&".
		builder.append(key).append("=")
                .append(Uri.encode(value.toString().trim())).append("&");
	}

	public void addParam(String key, Object value) {
		appendParam(key, value);
	}

	// drops the last character: the trailing '&' or '?'
	@Override
	public String toString() {
		// For example, "a?" plus x=1 becomes "a?x=1&" and then "a?x=1", and a builder with no
		// parameters returns "a".
		return builder.toString().substring(0, builder.length() - 1);
	}
}
