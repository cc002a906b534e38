/*
 * Feeds a ListView from a mixed list: ContactModel entries are drawn by ContactViewHolder and any
 * other object by OfficerViewHolder, and each holder is cached in its row view's tag and reused
 * when the view is recycled. It also acts as a SectionIndexer for fast scrolling. The caller
 * supplies SectionIndex entries with setSectionIndexes and may set a positionOffset, and the
 * section labels are rebuilt from those entries on every getSections call. None of the setters
 * call notifyDataSetChanged, so callers must trigger the refresh themselves.
 */
package com.jalrolix.mocha.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;
import com.jalrolix.mocha.database.model.SectionIndex;
import com.jalrolix.mocha.holder2.AbstractViewHolder;
import com.jalrolix.mocha.holder2.ContactViewHolder;
import com.jalrolix.mocha.holder2.OfficerViewHolder;
import com.jalrolix.mocha.listener.ClickHandler;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {
	private ArrayList<Object> items;
	private ApplicationController app;
	private LayoutInflater inflater;
	private int positionOffset = 0;
	private ArrayList<SectionIndex> sectionIndexes;
	private String[] sections;
	private int mode;
	private final String TAG = ContactsAdapter.class.getSimpleName();
	private ClickHandler.ClickCallback callback;

	public ContactsAdapter(ApplicationController app, ArrayList<ContactModel> list, 
			ClickHandler.ClickCallback callback, int mode){
		this.app = app;							
		// Copies the contacts into a new list owned by the adapter, so later changes to the
		// caller's list do not show up here.
		this.items = new ArrayList<Object>();
		items.addAll(list);
		this.callback = callback;
		this.mode = mode;
		this.inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Passed to each new ContactViewHolder; stays true when the first constructor is used.
	 */
	private boolean showStatus = true;

	public ContactsAdapter(ApplicationController app, ArrayList<Object> list,
			ClickHandler.ClickCallback callback, int mode,boolean showStatus){
		this.app = app;
		// Keeps the caller's list itself rather than a copy, so the caller and updateContacts work
		// on the same list.
		this.items = list;
		this.callback = callback;
		this.mode = mode;
		this.showStatus = showStatus;
		this.inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setPositionOffset(int positionOffset){
		this.positionOffset = positionOffset;
	}

	public void setItems(ArrayList<Object> list){
		this.items = list;
	}

	/**
	 * The mode code handed to holders made from now on (see ContactViewHolder).
	 */
	public void setMode(int mode){
		this.mode = mode;
	}

	public void setShowStatus(boolean showStatus){
		this.showStatus = showStatus;
	}

	public void updateContacts(ArrayList<ContactModel> list){
		// Clears and refills the current list in place; when that list came from the second
		// constructor or from setItems, the caller's list is emptied and refilled too.
		if(this.items == null){
			this.items = new ArrayList<Object>();
		}else{
			this.items.clear();
		}
		this.items.addAll(list);
	}

	public void setSectionIndexes(ArrayList<SectionIndex> sectionIndexes){
		this.sectionIndexes = sectionIndexes;
	}

	@Override
	public int getItemViewType(int position) {
		// Gives type 0 for a ContactModel and 1 for anything else; both values must stay below the
		// count of 2 returned by getViewTypeCount.
		Object object = getItem(position);
		if(object instanceof ContactModel)
			return 0;
		else
			return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		AbstractViewHolder holder;
		int viewType = getItemViewType(position);
		if(viewType == 0){
			// ListView only hands back a recycled view from a row of the same view type, which is
			// what lets the tag be cast to ContactViewHolder here.
			if(convertView != null ) {
				holder = (ContactViewHolder) convertView.getTag();
			} else {
				// The mode, showStatus and item count are applied only when a holder is built; a
				// recycled holder keeps the values it was created with, and only bind runs again
				// for each row.
				holder = new ContactViewHolder(app, callback, showStatus);
				holder.setPosition(mode);
				holder.setIndent(getCount());
				holder.createView(parent, convertView, position, inflater);
			}
		}else{
			if(convertView != null) {
				holder = (OfficerViewHolder) convertView.getTag();
			} else {
				holder = new OfficerViewHolder(app, callback);
				holder.setPosition(mode);
				holder.setIndent(getCount());
				holder.createView(parent, convertView, position, inflater);
			}
		}
		holder.bind(getItem(position));
		return holder.getView();
	}
	
	@Override
	public int getPositionForSection(int section) {
		// With no sections this answers 0 and ignores positionOffset. Otherwise the section's
		// start row is shifted by the offset, e.g. a section starting at 15 with an offset of 1
		// maps to row 16. A section index past the list size throws from ArrayList.get.
		if(sectionIndexes == null || sectionIndexes.isEmpty())
			return 0;
	    return sectionIndexes.get(section).getPosition() + positionOffset;
	}
	
	@Override
	public int getSectionForPosition(int position) {
	    // Every row reports section 0, whatever its position.
	    return 0;
	}
	
	private void buildSections(){
		if(sectionIndexes == null || sectionIndexes.isEmpty()){
			// Leaves an empty list and an empty array behind, so getSections never returns null.
			sectionIndexes = new ArrayList<SectionIndex>();
			sections = new String[0];
		}else {
			int count = sectionIndexes.size();
			sections = new String[count];
			for(int i=0; i< count; i++){
				// A label longer than one character in the first slot is shown as the char_mocha
				// string, and one in the last slot as the char_not_support string; one-character
				// labels pass through unchanged. Labels "AB", "C", "DE" become char_mocha, "C",
				// char_not_support, and a single long label takes the first-slot branch.
				if(i==0 && sectionIndexes.get(i).getLabel().length() > 1)
					sections[i] = app.getResources().getString(R.string.char_mocha);
				else if(i==count-1 && sectionIndexes.get(i).getLabel().length() > 1)
					sections[i] = app.getResources().getString(R.string.char_not_support);
				else
					sections[i] = sectionIndexes.get(i).getLabel();
			}
		}
	}
	
	@Override
	public Object[] getSections() {
		buildSections();
	    return sections;
	}
}
