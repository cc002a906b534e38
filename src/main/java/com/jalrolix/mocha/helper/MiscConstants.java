package com.jalrolix.mocha.helper;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MiscConstants {
	/**
	 * These are not final, so any caller can change the shared values. As given, each lies within
	 * 0 to 255.
	 */
	public static final class RgbColor{
		public static int red = 233;
		public static int green = 44;
		public static int blue = 66;
	}
	
	public static final class ImageConfig{
		/**
		 * RGB_565 stores 2 bytes per pixel and has no alpha channel.
		 */
		public static final Bitmap.Config pixelFormat = Bitmap.Config.RGB_565;
	}
	
	public static final class Locales{
		/**
		 * Vietnamese; SortComparators builds its Collator from it.
		 */
		public static final Locale locale = new Locale("vi");
	}

	public static final class PhoneNumbers {
		public static final String[] phoneNumbers = {"01600000001","0900000002","0900000003"
				,"01600000004","01600000005", "0900000006"};
		/**
		 * This is a fixed-size view over phoneNumbers: add or remove throws, and writes to the
		 * array show through.
		 */
		public static final List<String> phoneNumberList = Arrays.asList(phoneNumbers);
	}

	/**
	 * Chat keyboard sizes in dp, scaled by the screen density in CusKeyboardController2: H is the
	 * height kept for the soft keyboard, W the height of each bar above it.
	 */
	public static final class DDef {
		public static final int H = 260;
		public static final int W = 48;
	}

	public static final class ImageCodes {
		public static final int[] codes = new int[]{180, 178, 179};
	}
}
