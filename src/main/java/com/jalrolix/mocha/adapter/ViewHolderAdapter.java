/*
 * Base for list adapters that split row handling into two abstract steps. createView builds a row
 * only when the list has none to recycle. Every row, new or reused, is then passed with its
 * position to viewRecycler and afterwards to bindView. The constructor derives the inflater,
 * resources and ApplicationController from the given context, whose application object must be an
 * ApplicationController or the cast throws.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.listener.SwipeAdapter;
import com.jalrolix.mocha.listener.ViewTypeProvider;

public abstract class ViewHolderAdapter extends BaseAdapter implements ViewTypeProvider{
	protected SwipeAdapter viewRecycler = new SwipeAdapter(this);
	protected LayoutInflater inflater;
	protected Context context;
	protected Resources resources;
	protected ApplicationController app;
	
	public ViewHolderAdapter(Context c){
		context = c;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resources = context.getResources();
		app = (ApplicationController) context.getApplicationContext();
	}
	public abstract View createView(int position, ViewGroup parent);
	public abstract void bindView(int position, View convertView);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = createView(position, parent);
		}
		viewRecycler.bindSwipe(convertView, position);
		bindView(position, convertView);
		return convertView;
	}
}
