/*
 * Shows one emoticon bitmap per grid cell and passes taps to a listener. It relies on the parent
 * adapter's inflateItem plus inherited fields (imageView, itemLayout, emoticons, context,
 * listener), with the emoticon name table from HtmlEmoticonParser as its data.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalrolix.mocha.helper.emoticon.HtmlEmoticonParser;
import com.jalrolix.mocha.helper.emoticon.ImageGetterProvider;

public class EmoticonGridAdapter extends EmoticonAdapter {
	public EmoticonGridAdapter(Context context, EmoticonListener listener) {
		super(HtmlEmoticonParser.emoticonNames);
        this.context = context;
		this.listener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        View retval = inflateItem(position, convertView, parent);
        // The bitmap key is the emoticon name with ".png" appended, so a name N is looked up as
        // "N.png".
        imageView.setImageBitmap(ImageGetterProvider.getInstance(context).getBitmap(emoticons[position] + ".png"));
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path comes from a second array read at the same index, so emoticonPaths must
                // stay in step with emoticonNames.
                String path = HtmlEmoticonParser.emoticonPaths[position];
                listener.onEmoticonSelected(emoticons[position], path, position);
            }
        });
        return retval;
	}
}
