/*
 * Flattens sections into one list in which every section takes one position for its header plus
 * one per row, even when it has no rows. locate maps a flat position back to {section, row} by
 * walking the sections from the start on each call. getCount, getItem, getItemViewType, isEnabled,
 * getView and onItemClick all go through that walk, so the subclass's counts must stay the same
 * between notifyDataSetChanged calls.
 */
package com.jalrolix.mocha.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * A list adapter made of sections: each section is a header row followed by its rows, laid out
 * one after the other in a plain ListView. Subclasses give the sections, headers and rows;
 * header view types come first, then the row view types. A tap on a row reaches onRowItemClick
 * with its section and its position inside the section.
 */
public abstract class BaseSectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public abstract int getSectionCount();

    public abstract int getCountInSection(int section);

    public abstract Object getRowItem(int section, int position);

    public abstract int getRowViewTypeCount();

    public abstract int getRowViewType(int section, int position);

    public abstract View getRowView(int section, int position, View convertView, ViewGroup parent);

    /**
     * Whether the rows of this section are drawn apart from each other (a divider between rows).
     */
    public abstract boolean isRowSeparated(int section);

    public abstract int getHeaderViewTypeCount();

    public abstract int getSectionHeaderViewType(int section);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /**
     * A row was tapped. position is the row's index inside its section.
     */
    public void onRowItemClick(AdapterView<?> parent, View view, int section, int position, long id) {
    }

    /**
     * Returns {section, row} for a list position; row is -1 for the section's header.
     */
    private int[] locate(int position) {
        // Example with sections of 2 and 3 rows: positions 0 and 3 are headers, and 1-2 are rows
        // 0-1 of section 0. Position 4 gives {1, 0}, and a position of 7 or more gives {-1, -1}.
        int start = 0;
        int sections = getSectionCount();
        for (int section = 0; section < sections; section++) {
            int size = 1 + getCountInSection(section);
            if (position < start + size) {
                return new int[]{section, position - start - 1};
            }
            start += size;
        }
        return new int[]{-1, -1};
    }

    @Override
    public int getCount() {
        int count = 0;
        int sections = getSectionCount();
        for (int section = 0; section < sections; section++) {
            count += 1 + getCountInSection(section);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] place = locate(position);
        if (place[0] < 0 || place[1] < 0) {
            return null;
        }
        return getRowItem(place[0], place[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Headers use view types 0 up to getHeaderViewTypeCount() - 1, and row types are shifted
        // above them, so with one header type a row of type 0 is reported as 1;
        // getSectionHeaderViewType and getRowViewType must each stay inside their own count.
        return getHeaderViewTypeCount() + getRowViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        int[] place = locate(position);
        if (place[1] < 0) {
            return getSectionHeaderViewType(place[0]);
        }
        return getHeaderViewTypeCount() + getRowViewType(place[0], place[1]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled per position, which keeps headers from
        // being tapped or selected.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] >= 0;
    }

    /**
     * Installs the adapter as the list's click listener only when the list has none, so a listener
     * set elsewhere takes every tap and onRowItemClick is then not called from the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list this adapter is shown in reports its row taps here.
        if (parent instanceof AdapterView && ((AdapterView<?>) parent).getOnItemClickListener() == null) {
            ((AdapterView<?>) parent).setOnItemClickListener(this);
        }
        int[] place = locate(position);
        if (place[1] < 0) {
            return getSectionHeaderView(place[0], convertView, parent);
        }
        return getRowView(place[0], place[1], convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] place = locate(position);
        if (place[0] >= 0 && place[1] >= 0) {
            onRowItemClick(parent, view, place[0], place[1], id);
        }
    }
}
