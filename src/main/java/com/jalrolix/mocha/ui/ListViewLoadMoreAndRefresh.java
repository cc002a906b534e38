/*
 * A RefreshableListView that adds a load-more footer. The view takes its own scroll-listener slot
 * and passes each scroll callback on to an optional listener given to setOnScroll. Every
 * scroll-state change, not just idle, checks whether the last rows are in view and may call
 * loadMore. loadMore sets loading and calls onLoadMore, and hideFooter must be called to clear it.
 * onTouchEvent also records whether the last drag moved downward.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;

public class ListViewLoadMoreAndRefresh extends RefreshableListView implements
        AbsListView.OnScrollListener
{
	private int firstVisibleItem;
	private int visibleItemCount;
	private int totalItemCount;
	private OnLoadMoreListener loadMoreListener;
	private LinearLayout footer;
	private TextView footerText;
	private OnClickListener failClickListener;
	private OnClickListener loginClickListener;

	private ProgressBar footerProgress;

	/**
	 * Zero or below means no cap; there is no default limit here.
	 */
	int maxItemToLoad = 0;
	boolean loading = false;
	private OnScrollListener onScrollListener;
	/**
	 * Previous MotionEvent action, used to spot the first MOVE of a drag.
	 */
	private int lastAction = 0;
	private float lastTouchY = 0;
	/**
	 * True when the last finished touch ended below where it started.
	 */
	private boolean pullingDown = true;

	public ListViewLoadMoreAndRefresh(Context context, AttributeSet attrs,
	        int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}

	public ListViewLoadMoreAndRefresh(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	public ListViewLoadMoreAndRefresh(Context context)
	{
		super(context);
		initView(context);
	}

	public void showLoadingFooter()
	{
		footer.setOnClickListener(null);
		footerText.setText(R.string.pull_to_load_more_loadmoring);
		footer.setVisibility(View.VISIBLE);
		footerProgress.setVisibility(View.VISIBLE);
	}

	public void initView(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footer = (LinearLayout) inflater.inflate(
		        R.layout.item_onmedia_loading_footer, this, false);
		footerProgress = (ProgressBar) footer
		        .findViewById(R.id.load_more_progres);
		footerText = (TextView) footer.findViewById(R.id.load_more_text);
		this.addFooterView(footer);
		footer.setOnClickListener(null);
		// Because this slot is taken, outside code passes its listener to setOnScroll instead.
		super.setOnScrollListener(this);
	}

	public void loadMore()
	{
		if ((loadMoreListener == null))
		{
			return;
		}
		// Example: cap 50 and a totalItemCount of 51 shows the end text with the progress hidden,
		// and no load starts.
		if ((maxItemToLoad > 0) && (totalItemCount > maxItemToLoad))
		{
			footerText.setText(R.string.pull_to_load_more_end);
			footerProgress.setVisibility(View.GONE);
			footer.setVisibility(View.VISIBLE);
			return;
		}
		// only start a new load when the previous one has finished
		if (!loading)
		{
			this.showLoadingFooter();
			loading = true;
			loadMoreListener.onLoadMore();
		}
	}

	/**
	 * Called when a load has finished: hides the loading footer and clears loading, so the next
	 * scroll to the end starts the next load.
	 */
	public void hideFooter()
	{
		loading = false;
		footer.setVisibility(View.GONE);
	}

	/**
	 * Returns the listener that scroll callbacks are passed to, or null if none was set.
	 */
	public AbsListView.OnScrollListener getOnScroll()
	{
		return onScrollListener;
	}

	public interface OnLoadMoreListener
	{
		public abstract void onLoadMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
	        int visibleItemCount, int totalItemCount)
	{
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
		if (onScrollListener != null)
		{
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
			        totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView parent, int scrollState)
	{
		// The outer listener runs first, before any loadMore call.
		if (onScrollListener != null)
		{
			onScrollListener.onScrollStateChanged(parent, scrollState);
		}
		// Example: first 10, visible 5, total 16 gives 15, not below 15, and 5 is not 16, so it
		// loads. When every row fits on screen it never loads.
		boolean needToLoad = true;
		// load only near the end of the list and when not everything fits on screen
		if ((firstVisibleItem + visibleItemCount < totalItemCount - 1)
		        || (visibleItemCount == totalItemCount))
			needToLoad = false;
		if (needToLoad)
		{
			loadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			lastTouchY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// A positive difference means the finger moved down from the start point.
			pullingDown = event.getY() - lastTouchY > 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// The first MOVE after any other action resets the start point, so later MOVE events
			// keep it.
			if (lastAction != action)
			{
				lastTouchY = event.getY();
			}
			break;
		}

		lastAction = action;
		// Every event still goes to the parent, so its own touch handling is unchanged.
		return super.onTouchEvent(event);
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
	}

	public void setMaxItemToLoad(int maxItem)
	{
		maxItemToLoad = maxItem;
	}

	public void setOnClickFooterLogin(OnClickListener onClickLogin)
	{
		loginClickListener = onClickLogin;
	}

	public void setOnClickFooterOnLoadFail(OnClickListener loadFailListener)
	{
		failClickListener = loadFailListener;
	}

	public void setOnClickFooterOnLoadNoResult(
	        OnClickListener loadNoResultListener)
	{
		failClickListener = loadNoResultListener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener)
	{
		loadMoreListener = onLoadMoreListener;
	}

	public void setOnScroll(OnScrollListener onScrollListener)
	{
		this.onScrollListener = onScrollListener;
	}
}
