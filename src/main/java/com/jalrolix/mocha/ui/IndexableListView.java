/*
 * Draws a column of section labels over the list's right edge and turns touches in that column
 * into jumps. updateIndexer looks through a HeaderViewListAdapter to the caller's adapter and
 * caches its SectionIndexer and sections. dispatchDraw spreads the labels evenly over the padded
 * height, and the touch methods claim touches in the bar so the list does not scroll. The bar
 * shows only when there are sections and no search entry.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * ListView with an index bar of section letters along its right edge: touching a letter jumps to
 * the first row of that section. The sections come from the adapter when it is a SectionIndexer.
 * The bar is hidden while a search is entered.
 */
public class IndexableListView extends ListView {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SectionIndexer indexer;
    private Object[] sections;
    private boolean searchEntry = false;
    private float barWidth;

    public IndexableListView(Context context) {
        super(context);
        init();
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        barWidth = 20 * density;
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The caller's own adapter is passed here; a caller passing getAdapter() may hand a
        // HeaderViewListAdapter, which updateIndexer unwraps.
        super.setAdapter(adapter);
        updateIndexer(adapter);
    }

    /**
     * Reads the sections again from adapter (after its data changed).
     */
    public void updateIndexer(Adapter adapter) {
        Adapter source = adapter;
        if (source instanceof HeaderViewListAdapter) {
            source = ((HeaderViewListAdapter) source).getWrappedAdapter();
        }
        if (source instanceof SectionIndexer) {
            indexer = (SectionIndexer) source;
            // Sections are read once here; later data changes show only after updateIndexer is
            // called again.
            sections = indexer.getSections();
        } else {
            indexer = null;
            sections = null;
        }
        invalidate();
    }

    public void updateSections(Adapter adapter) {
        updateIndexer(adapter);
    }

    public void updateAdapter(Adapter adapter) {
        updateIndexer(adapter);
    }

    /**
     * true while a search text is entered: the index bar is hidden then.
     */
    public void setSearchEntry(boolean searchEntry) {
        this.searchEntry = searchEntry;
        invalidate();
    }

    /**
     * Drops the adapter's indexer, so the list no longer holds it.
     */
    public void release() {
        indexer = null;
        sections = null;
    }

    private boolean barShown() {
        return !searchEntry && sections != null && sections.length > 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!barShown()) return;
        float top = getPaddingTop();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Each label gets an equal slot: 26 sections over 520px give 20px slots.
        float step = height / sections.length;
        float x = getWidth() - getPaddingRight() - barWidth / 2f;
        for (int i = 0; i < sections.length; i++) {
            // Ascent is negative, so adding half the slot and subtracting the mean of descent and
            // ascent centres the text vertically in its slot.
            float y = top + step * i + step / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(String.valueOf(sections[i]), x, y, textPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting on ACTION_DOWN sends the rest of the gesture to onTouchEvent here instead
        // of to the rows.
        if (barShown() && ev.getAction() == MotionEvent.ACTION_DOWN && inBar(ev.getX())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (barShown() && inBar(ev.getX())) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                jumpTo(ev.getY());
            }
            // Touches in the bar are consumed, UP included, so the list does not scroll or click
            // from them.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean inBar(float x) {
        // The bar is barWidth wide, measured in from the right padding.
        return x >= getWidth() - getPaddingRight() - barWidth;
    }

    private void jumpTo(float y) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height <= 0 || indexer == null) return;
        // Maps y to a section by its share of the height: with 26 sections over 520px, y 110 past
        // the top gives 110 * 26 / 520 = 5. The clamp keeps a drag above or below the bar on the
        // first or last section.
        int section = (int) ((y - getPaddingTop()) * sections.length / height);
        section = Math.max(0, Math.min(sections.length - 1, section));
        int position = indexer.getPositionForSection(section);
        if (position >= 0) {
            // Section positions count from the adapter's first item, so the header rows are added
            // to reach it.
            setSelection(position + getHeaderViewsCount());
        }
    }
}
