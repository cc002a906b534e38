/*
 * Gives a GridView full-width header and footer rows by wrapping the caller's adapter in
 * WrapAdapter. Each header and footer takes a whole row of numColumns cells: its view goes in the
 * first cell and FillerView cells follow. The last row of data is padded with invisible cells.
 * Grid positions and caller positions differ by headerCells(), so click and selection calls shift
 * by that offset. numColumns is cached from setNumColumns, clamped to at least 1, because the cell
 * maths needs a fixed column count.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with header views above the items and footer views below them, each as wide as the
 * grid. Item click positions given to the listener are positions in the caller's adapter.
 */
public class GridViewHeaderAndFooter extends GridView {
    private final ArrayList<View> headers = new ArrayList<>();
    private final ArrayList<View> footers = new ArrayList<>();
    private int numColumns;
    private WrapAdapter wrapAdapter;

    public GridViewHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Once an adapter is set, adding a view makes the grid rebuild its cells so the new row
     * appears.
     */
    public void addHeaderView(View view) {
        headers.add(view);
        if (wrapAdapter != null) wrapAdapter.notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        footers.add(view);
        if (wrapAdapter != null) wrapAdapter.notifyDataSetChanged();
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // GridView accepts AUTO_FIT (-1) here; the cached count is clamped so the adapter's
        // division and modulo get a positive divisor.
        this.numColumns = Math.max(1, numColumns);
        if (wrapAdapter != null) wrapAdapter.notifyDataSetChanged();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old wrapper stops listening to its adapter first, so that adapter's changes no
        // longer reach this grid.
        if (wrapAdapter != null) wrapAdapter.release();
        wrapAdapter = adapter == null ? null : new WrapAdapter(adapter);
        super.setAdapter(wrapAdapter);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: two headers in 3 columns make 6 header cells, so grid position 7 is
                // caller position 1. Taps on header, footer or padding cells are dropped.
                int dataPosition = position - headerCells();
                if (wrapAdapter == null || dataPosition < 0 || dataPosition >= wrapAdapter.inner.getCount()) {
                    return;
                }
                listener.onItemClick(parent, view, dataPosition, id);
            }
        });
    }

    @Override
    public void setSelection(int position) {
        // Caller positions are shifted past the header rows: with 1 header and 4 columns, position
        // 0 becomes cell 4.
        super.setSelection(position + headerCells());
    }

    private int headerCells() {
        return headers.size() * numColumns;
    }

    /**
     * Frame that takes the grid's full width for a header or footer, though it sits in one cell.
     */
    private class FullWidthFrame extends FrameLayout {
        FullWidthFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is the grid's measured width inside its padding, forced EXACTLY, so the
            // view spans every column although the grid gives it one column's width.
            int width = GridViewHeaderAndFooter.this.getMeasuredWidth() - GridViewHeaderAndFooter.this.getPaddingLeft()
                    - GridViewHeaderAndFooter.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * Empty cell that fills the rest of a header's or footer's row, as high as that view.
     */
    private static class FillerView extends View {
        private View twin;

        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the measured height of the view in column 0, so the whole row stays as tall as
            // that view. Before twin is set, the filler is 0 high.
            int height = twin == null ? 0 : twin.getMeasuredHeight();
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    private class WrapAdapter extends BaseAdapter {
        final ListAdapter inner;
        /**
         * Forwards the caller's change and invalidate events as this wrapper's own, so the grid
         * rebuilds when the caller's data changes.
         */
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        WrapAdapter(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(observer);
        }

        void release() {
            inner.unregisterDataSetObserver(observer);
        }

        private int dataCellsPadded() {
            int count = inner.getCount();
            // Rounds the item count up to whole rows: 7 items in 3 columns give rest 1, so 7 + 3 -
            // 1 = 9 cells.
            int rest = count % numColumns;
            return rest == 0 ? count : count + numColumns - rest;
        }

        @Override
        public int getCount() {
            // Example: 1 header, 7 items, 2 footers and 3 columns give 3 + 9 + 6 = 18 cells.
            return headerCells() + dataCellsPadded() + footers.size() * numColumns;
        }

        @Override
        public Object getItem(int position) {
            int data = position - headerCells();
            return data >= 0 && data < inner.getCount() ? inner.getItem(data) : null;
        }

        @Override
        public long getItemId(int position) {
            int data = position - headerCells();
            return data >= 0 && data < inner.getCount() ? inner.getItemId(data) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int data = position - headerCells();
            if (data >= 0 && data < inner.getCount()) return inner.getItemViewType(data);
            // Header, footer and filler cells are never recycled.
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public boolean isEnabled(int position) {
            int data = position - headerCells();
            // Only real items can be clicked or selected; header, footer and padding cells are
            // disabled, which is why areAllItemsEnabled returns false.
            return data >= 0 && data < inner.getCount() && inner.isEnabled(data);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = headerCells();
            if (position < headerCells) {
                // The row (position / numColumns) picks the header, and the remainder picks its
                // column.
                return extraCell(headers.get(position / numColumns), position % numColumns);
            }
            int data = position - headerCells;
            if (data < inner.getCount()) {
                return inner.getView(data, convertView, parent);
            }
            int padded = dataCellsPadded();
            if (data < padded) {
                // Empty cells that end the last row of items.
                View filler = new View(getContext());
                filler.setVisibility(INVISIBLE);
                return filler;
            }
            // footerCell counts from the first cell after the padded data rows: with 3 columns,
            // footerCell 4 is column 1 of the second footer.
            int footerCell = data - padded;
            return extraCell(footers.get(footerCell / numColumns), footerCell % numColumns);
        }

        private View extraCell(View view, int column) {
            if (column == 0) {
                // A view can have only one parent. If it already sits in a FullWidthFrame, that
                // frame is reused; otherwise the view is detached and wrapped in a new frame.
                ViewGroup oldParent = (ViewGroup) view.getParent();
                if (oldParent instanceof FullWidthFrame) return oldParent;
                if (oldParent != null) oldParent.removeView(view);
                FullWidthFrame frame = new FullWidthFrame(getContext());
                frame.addView(view);
                return frame;
            }
            // Later columns get a fresh invisible FillerView tied to the row's view, to fill the
            // rest of the row.
            FillerView filler = new FillerView(getContext());
            filler.twin = view;
            filler.setVisibility(INVISIBLE);
            return filler;
        }
    }
}
