/*
 * Lists LanguageItem entries, each row showing the language name and a radio button that is
 * checked when the item is marked selected. A tap on the button reports the position to the
 * OnPositionClickListener and then the item to the ItemSelectListener, in that order. The adapter
 * changes no item's selection itself, so the checked state only follows isSelected when the rows
 * are bound again.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.LanguageItem;
import com.jalrolix.mocha.ui.ContextMenuDialog;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<LanguageItem> items;
	private Context context;
	private ContextMenuDialog.ItemSelectListener listener;
	private OnPositionClickListener positionListener;

	public LanguageAdapter(Context context, ArrayList<LanguageItem> items,
                           OnPositionClickListener listener) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.positionListener = listener;
	}

	public void setListener(ContextMenuDialog.ItemSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LanguageItem item = items.get(position);
		if (convertView == null) {
			// The row is inflated against the parent without attaching, so the parent's layout
			// params apply while the list still adds the view itself.
			convertView = inflater.inflate(R.layout.holder_language, parent,
					false);
		}
		// No holder is cached, so the child views are looked up on every bind.
		RelativeLayout layout = (RelativeLayout) convertView
				.findViewById(R.id.layout_language);
		TextView txt_language = (TextView) convertView
				.findViewById(R.id.txt_language);
		txt_language.setText(item.getName());
		
		RadioButton button = (RadioButton) convertView.findViewById(R.id.cb_language);
		// A new listener is set on each bind, so a recycled row's button reports this position
		// rather than its old one.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both callbacks are optional, and either may be null.
				if (positionListener != null) {
					positionListener.onPositionClick(position);
				}
				if (listener != null) {
					listener.onItemSelected(items.get(position));
				}
			}
		});
		// Both branches set the state so a recycled row does not keep the previous item's check.
		if (item.isSelected()) {
			button.setChecked(true);
		} else {
			button.setChecked(false);
		}
		return convertView;
	}

	public interface OnPositionClickListener {
		void onPositionClick(int position);
	}
}
