/*
 * Gives the fallback display name for a contact without one, built from the number.
 */
package com.jalrolix.mocha.log;

/**
 * The name shown for someone who has not given one.
 */
public class DisplayNameUtils {

	/** The number with its last digits hidden, as TextFormatUtils.maskString writes it. */
	public static String getDefaultName(String number) {
		return TextFormatUtils.maskString(number);
	}
}
