/*
 * Builds one equal-width tab per page of a ViewPager inside a scrolling horizontal LinearLayout,
 * and paints an underline and a moving indicator in onDraw. setViewPager must come after the pager
 * has an adapter. It installs PageListener, which tracks currentPosition and currentOffset as
 * pages scroll and forwards every event to the listener set by setOnPageChangeListener. Taps go
 * through onTabTapped, which reports a click or double click to the action listener and then
 * either switches page or reports a reselect. updateTabStyles finds each tab's title as its first
 * child to set its size and colour.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs, one per page of a ViewPager, with a bar under the tab of the current page. A tap on
 * a tab shows its page; a tap on the tab already shown is reported as a reselect. An adapter that
 * is a TabViewProvider adds its own view (a badge) beside each tab's title.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface TabViewProvider {
        View getTabView(ViewGroup container, int position);
    }

    public interface OnTabSelectedListener {
        void onTabReselected(int position);
    }

    public interface OnTabActionListener {
        void onTabClick(int position);

        void onTabDoubleClick(int position);
    }

    /**
     * Two taps on the same tab less than this many milliseconds apart count as a double click.
     */
    private static final long DOUBLE_TAP_TIME = 300;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint underlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private OnTabSelectedListener tabSelectedListener;
    private OnTabActionListener tabActionListener;
    private int currentPosition = 0;
    private float currentOffset = 0f;
    private int indicatorHeight;
    private int underlineHeight;
    private int textSize;
    private int textColor = Color.WHITE;
    private int selectedTextColor = Color.WHITE;
    /**
     * Colour for titles other than the current tab, used only when colorByState is on.
     */
    private int unselectedTextColor = 0xB3FFFFFF;
    private boolean colorByState = false;
    /**
     * lastTapTime and lastTapPosition remember the previous tap so onTabTapped can spot a double
     * click.
     */
    private long lastTapTime = 0;
    private int lastTapPosition = -1;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Filling the viewport lets the weighted tabs stretch across the whole width when they
        // fit.
        setFillViewport(true);
        // A ViewGroup skips onDraw unless this is cleared, and onDraw paints the indicator.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabsContainer);
        float density = getResources().getDisplayMetrics().density;
        // 3dp and 1dp are converted to pixels and truncated: at density 2.5 they are 7px and 2px.
        indicatorHeight = (int) (3 * density);
        underlineHeight = (int) (1 * density);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        indicatorPaint.setColor(Color.WHITE);
        underlinePaint.setColor(0x1A000000);
    }

    public void setViewPager(ViewPager pager) {
        setViewPager(pager, null);
    }

    public void setViewPager(ViewPager pager, OnTabActionListener actionListener) {
        this.pager = pager;
        this.tabActionListener = actionListener;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // This replaces any listener already on the pager; other code that wants page events must
        // use setOnPageChangeListener here.
        pager.setOnPageChangeListener(new PageListener());
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /**
     * Builds the tabs again from the pager's adapter (titles and provider views).
     */
    public void notifyDataSetChanged() {
        if (pager == null) return;
        // Old tabs are removed first, so calling this again leaves exactly one tab per page.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(i, adapter);
        }
        updateTabStyles();
        invalidate();
    }

    private void addTab(final int position, PagerAdapter adapter) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(LinearLayout.HORIZONTAL);
        tab.setGravity(Gravity.CENTER);
        TextView title = new TextView(getContext());
        CharSequence text = adapter.getPageTitle(position);
        // A null title gives an empty tab rather than no tab, so the tab index always equals the
        // page index.
        title.setText(text == null ? "" : text);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine();
        tab.addView(title);
        if (adapter instanceof TabViewProvider) {
            View extra = ((TabViewProvider) adapter).getTabView(tab, position);
            // The provider's view goes after the title, keeping the title at child 0 for
            // getTabTitle.
            if (extra != null) tab.addView(extra);
        }
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabTapped(position);
            }
        });
        // Width 0 with weight 1 gives every tab an equal share of the row.
        tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void onTabTapped(int position) {
        long now = System.currentTimeMillis();
        if (tabActionListener != null) {
            // Example: taps on tab 2 at 1000 ms and 1200 ms are 200 ms apart, under 300, so the
            // second reports a double click. A tap on tab 1 in between would reset
            // lastTapPosition.
            if (position == lastTapPosition && now - lastTapTime < DOUBLE_TAP_TIME) {
                tabActionListener.onTabDoubleClick(position);
            } else {
                tabActionListener.onTabClick(position);
            }
        }
        lastTapPosition = position;
        lastTapTime = now;
        // The pager's current item decides between reselect and page change, whatever the action
        // listener was told; a double click on the current tab also reports a reselect.
        if (pager != null && pager.getCurrentItem() == position) {
            if (tabSelectedListener != null) tabSelectedListener.onTabReselected(position);
        } else if (pager != null) {
            pager.setCurrentItem(position);
        }
    }

    private TextView getTabTitle(int position) {
        View tab = tabsContainer.getChildAt(position);
        if (tab instanceof ViewGroup && ((ViewGroup) tab).getChildCount() > 0
                && ((ViewGroup) tab).getChildAt(0) instanceof TextView) {
            return (TextView) ((ViewGroup) tab).getChildAt(0);
        }
        return null;
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView title = getTabTitle(i);
            if (title == null) continue;
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if (colorByState) {
                // Without setTextColorOfTab every title uses textColor; with it, the current tab
                // and the rest get separate colours.
                title.setTextColor(i == currentPosition ? selectedTextColor : unselectedTextColor);
            } else {
                title.setTextColor(textColor);
            }
        }
    }

    /**
     * Marks position as the current tab; listener hears later taps on the current tab.
     */
    public void setCurrentPosition(int position, OnTabSelectedListener listener) {
        this.currentPosition = position;
        this.currentOffset = 0f;
        // A null listener keeps the one already set rather than clearing it.
        if (listener != null) this.tabSelectedListener = listener;
        updateTabStyles();
        scrollToTab(position);
        invalidate();
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Text size in pixels.
     */
    public void setTextSize(int textSizePx) {
        this.textSize = textSizePx;
        updateTabStyles();
    }

    /**
     * The current tab's title is shown in full colour, the others dimmed.
     */
    public void setTextColorOfTab() {
        colorByState = true;
        updateTabStyles();
    }

    public void setUnderlineColorResource(int resId) {
        int color = ContextCompat.getColor(getContext(), resId);
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorHeight(int heightPx) {
        this.indicatorHeight = heightPx;
        invalidate();
    }

    /**
     * Called once the adapter holds the OnMedia tab: builds the tabs again so it shows.
     */
    public void setEnableOnMedia() {
        notifyDataSetChanged();
    }

    private void scrollToTab(int position) {
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Centres the tab by subtracting half the space left around it. Example: with view 400
            // and a 100-wide tab at left 500, it scrolls to 500 - 150 = 350.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        if (count == 0 || isInEditMode()) return;
        int height = getHeight();
        if (underlineHeight > 0) {
            canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, underlinePaint);
        }
        if (indicatorHeight <= 0) return;
        // currentPosition is clamped to the last tab in case it points past the tabs after a
        // rebuild.
        View current = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
        float left = current.getLeft();
        float right = current.getRight();
        if (currentOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            // Between pages the indicator blends from the current tab to the next. Example: offset
            // 0.25, with 100-wide tabs at left 0 and 100, gives left 25 and right 125.
            left = currentOffset * next.getLeft() + (1f - currentOffset) * left;
            right = currentOffset * next.getRight() + (1f - currentOffset) * right;
        }
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions past the built tabs are not tracked for the indicator but are still
            // forwarded.
            if (position < tabsContainer.getChildCount()) {
                currentPosition = position;
                currentOffset = positionOffset;
                invalidate();
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            currentOffset = 0f;
            // Unlike scrolling, a settled page also restyles the titles and scrolls the strip to
            // its tab.
            updateTabStyles();
            scrollToTab(position);
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
