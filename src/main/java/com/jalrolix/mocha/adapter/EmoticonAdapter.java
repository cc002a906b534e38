/*
 * Base for emoticon grids backed by a string array, supplying lookup by index and a shared
 * inflate-or-reuse step for each cell. Subclasses supply getView and must assign context before
 * inflateItem runs.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.StickerItem;
import com.jalrolix.mocha.log.AppLogger;

public  abstract class EmoticonAdapter extends BaseAdapter {

	private static final String TAG = "b";
	
	Context context;
	EmoticonListener listener;
	ImageView imageView;
	View itemLayout;
	protected String[] emoticons;
	/**
	 * Row count reported to the list. It starts at the array length, but setCount can change it,
	 * and getItem indexes the array directly, so it must not exceed emoticons.length.
	 */
	int count;

	public interface EmoticonListener {
		void onEmoticonSelected(String path, String filePath, int index);
		void onEmoticonPreview(StickerItem item);
	}
	
	public EmoticonAdapter(){
		
	}
	
	public EmoticonAdapter(String[] emoticons) {
		this.emoticons = emoticons;
		this.count = emoticons.length;
	}
	
	protected View inflateItem(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.emoticons_item, null);
		}
		// These fields are overwritten on every call, so they point at the cell just inflated or
		// reused and must be read before the next call.
		imageView = (ImageView) convertView.findViewById(R.id.item);
		itemLayout = convertView.findViewById(R.id.layout_emo_item);
		return convertView;
	}
	
	public void setCount(int count){
		this.count = count;
	}
	
	@Override
	public int getCount() {
		AppLogger.info(TAG,"count = "+count);
		return count;
	}

	@Override
	public Object getItem(int position) {
		return emoticons[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
