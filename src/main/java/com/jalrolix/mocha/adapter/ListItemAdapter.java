/*
 * Shows menu items as context-menu rows through ContextMenuHolder, reusing the holder stored as
 * the row's tag when a view is recycled.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.holder.ContextMenuHolder;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter
{
	private Context context;
	
	private LayoutInflater inflater;

    private ArrayList<MenuItem> items = new ArrayList<MenuItem>();
    
    /**
     * Swaps the list reference without notifying; call notifyDataSetChanged afterwards.
     */
    public void setItems(ArrayList<MenuItem> items) {
		this.items = items;
	}
	
	// Initializer
    public ListItemAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    // Implements methods of getting items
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
    	// The id is the menu item's order value, not its position, so two items with the same
    	// order share an id.
    	return ((MenuItem) getItem(position)).getOrder();
    }
    
    // Create view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MenuItem menuItem = (MenuItem) getItem(position);

        ContextMenuHolder holder = null;
		if(convertView == null) {
			holder = new ContextMenuHolder(context);
			holder.createView(parent,convertView,position, inflater);
		} else {
			holder = (ContextMenuHolder) convertView.getTag();
		}
		// Binding runs on every call, so a reused row always shows the item now at this position.
		holder.bindMenuItem(menuItem);
		return  holder.getView();
    }
}
