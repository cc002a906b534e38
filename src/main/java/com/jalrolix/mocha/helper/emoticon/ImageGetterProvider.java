package com.jalrolix.mocha.helper.emoticon;

import android.content.Context;

public class ImageGetterProvider {
	public static ImageGetterProvider getInstance(Context context) { return new ImageGetterProvider(); }
}
