/*
 * Shows a title-less, cancelable dialog that lists LanguageItem rows and reports the tapped row to
 * a caller-supplied listener before closing. Build it with newInstance, because the context,
 * adapter, title and listener live only in fields that method sets, not in fragment arguments.
 * onCreate applies the no-title style, and onCreateView inflates the layout through
 * createContentView, which binds the title and wires up the list. A tap calls the listener, if
 * there is one, and then dismisses the dialog.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrolix.mocha.adapter.LanguageAdapter;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.LanguageItem;

import java.util.ArrayList;

public class ContextMenuDialog extends DialogFragment {
	/**
	 * Shown as the dialog heading; newInstance overwrites it, and passing a null title there hides
	 * the title view.
	 */
	private String title = "test";
	private Context context;
	private LanguageAdapter adapter = null;
	private ItemSelectListener listener = null;

	public static ContextMenuDialog newInstance(Context context, String title,
	                                            ArrayList<LanguageItem> items, ItemSelectListener listener) {
		ContextMenuDialog fragment = new ContextMenuDialog();
		fragment.context = context;
		// The third constructor argument stays null here; the adapter gets the listener later, in
		// createContentView, through setListener.
		fragment.adapter = new LanguageAdapter(context, items, null);
		fragment.title = title;
		fragment.listener = listener;
		fragment.setCancelable(true);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.DialogFullscreen);
		// Rebuilt by the system (rotation, process restore): the fields newInstance filled are gone,
		// so the empty dialog closes; the screen opens a new one when the user asks again.
		if (savedInstanceState != null) {
			dismissAllowingStateLoss();
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = createContentView(inflater, container);
		// This lets a tap outside the content close the dialog, on top of setCancelable(true) from
		// newInstance, which allows cancelling by the back key.
		if(getDialog() != null) {
			getDialog().setCanceledOnTouchOutside(true);
		}
		return view;
	}

	private View createContentView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.popup_context_menu, null);
		EllipsisTextView titleTextView = (EllipsisTextView) view.findViewById(R.id.context_menu_title);
		if (title != null) {
			titleTextView.setVisibility(View.VISIBLE);
			// The title string is passed twice, and its hashCode is the only derived value, so
			// equal titles hand EllipsisTextView the same number.
			titleTextView.setEmoticon(context, title, title.hashCode(), title);
		} else {
			titleTextView.setVisibility(View.GONE);
		}
		ListView listView = (ListView) view.findViewById(R.id.context_menu_listview);
		adapter.setListener(listener);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// getItemAtPosition reads from the adapter, so the cast relies on LanguageAdapter
				// returning LanguageItem objects.
				LanguageItem item = (LanguageItem) adapterView.getItemAtPosition(position);
				if (listener != null) {
					listener.onItemSelected(item);
				}
				// This runs even without a listener, so any tap closes the menu.
				ContextMenuDialog.this.dismiss();
			}
		});
		return view;
	}

	/**
	 * Receives the LanguageItem of the tapped row, once per tap, just before the dialog closes.
	 */
	public interface ItemSelectListener {
		void onItemSelected(LanguageItem item);
	}
}
