/*
 * A ListView that keeps a footer row and asks an OnLoadMoreListener for more data when scrolling
 * stops with the last row in view. onScroll stores the latest positions, and onScrollStateChanged
 * checks them once the list goes idle and calls loadMore. loadMore sets loading and calls
 * onLoadMore. The caller must then call hideFooter or showLoadFailed to clear loading, or no later
 * load will start. The footer shows a loading text, an end-of-list text, or a failure text that
 * can be tapped through failClickListener.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.log.AppLogger;

public class ListViewLoadMore extends ListView implements AbsListView.OnScrollListener {
	private static final String TAG = "ListViewLoadMore";
	private int firstVisibleItem;
	private int visibleItemCount;
	private int totalItemCount;
	private OnLoadMoreListener loadMoreListener;
	private LinearLayout footer;
	private TextView footerText;
	private OnClickListener failClickListener;
	private OnClickListener loginClickListener;
	private RelativeLayout loadMoreLayout;
	private ProgressBar footerProgress;

	/**
	 * Zero means no cap was set; loadMore replaces it with 1000 on first use.
	 */
	int maxItemToLoad = 0;
	/**
	 * Set by loadMore and cleared only by hideFooter and showLoadFailed; while true, no new
	 * onLoadMore call is made.
	 */
	boolean loading = false;

	private ListAdapter adapter;

	public ListViewLoadMore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ListViewLoadMore(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ListViewLoadMore(Context context) {
		super(context);
		initView(context);
	}

	public void showLoadingFooter() {
		footer.setOnClickListener(null);
		footerText.setText(R.string.pull_to_load_more_loadmoring);
		footer.setVisibility(View.VISIBLE);
		loadMoreLayout.setVisibility(View.VISIBLE);
		footerProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs from every constructor. The footer is inflated with attachToRoot false because
	 * addFooterView attaches it, then hidden until a load starts. The list registers itself as its
	 * own scroll listener, so a listener set from outside would replace this one.
	 */
	public void initView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footer = (LinearLayout) inflater.inflate(
				R.layout.item_onmedia_loading_footer, this, false);
		footerProgress = (ProgressBar) footer
				.findViewById(R.id.load_more_progres);
		footerText = (TextView) footer.findViewById(R.id.load_more_text);
		loadMoreLayout = (RelativeLayout) footer.findViewById(R.id.load_more_layout);
		addFooterView(footer);
		footer.setOnClickListener(null);
		footer.setVisibility(View.GONE);
		loadMoreLayout.setVisibility(View.GONE);
		super.setOnScrollListener(this);
	}

	public void loadMore() {
		if (maxItemToLoad == 0)
			maxItemToLoad = 1000;
		// With the default cap, a totalItemCount of 1001 from the last onScroll shows the end text
		// and returns without calling the listener.
		if ((maxItemToLoad > 0) && (totalItemCount > maxItemToLoad)) {
			footerText.setText(R.string.pull_to_load_more_end);
			footerProgress.setVisibility(View.VISIBLE);
			footer.setVisibility(View.VISIBLE);
			loadMoreLayout.setVisibility(View.VISIBLE);
			return;
		}
		// With no listener nothing happens. While a load is running, further idle events do not
		// start a second one.
		if ((loadMoreListener != null) && (!loading)) {

			footerProgress.setVisibility(View.VISIBLE);
			footer.setVisibility(View.VISIBLE);
			loadMoreLayout.setVisibility(View.VISIBLE);
			this.showLoadingFooter();
			loading = true;
			AppLogger.info("ListViewLoadmore.onLoadMore()", "load more ");
			loadMoreListener.onLoadMore();
		}
	}

	/**
	 * Clears loading so a later scroll can retry, and makes the whole footer a tap target for
	 * failClickListener.
	 */
	public void showLoadFailed() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
		footerText.setText(R.string.pull_to_load_more_fail);
		footer.setVisibility(View.VISIBLE);
		loadMoreLayout.setVisibility(View.GONE);
		footer.setOnClickListener(failClickListener);
		invalidateViews();
	}

	/**
	 * Call when a load finishes; the next idle scroll at the end starts the next load.
	 */
	public void hideFooter() {
		loading = false;
		footer.setVisibility(View.GONE);
		loadMoreLayout.setVisibility(View.GONE);
		footer.setOnClickListener(null);
		invalidateViews();
	}

	@Override
	public void onScroll(AbsListView parent, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		this.totalItemCount = totalItemCount;
	}

	public interface OnLoadMoreListener {
		public abstract void onLoadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView parent, int scrollState) {
		boolean needToLoad = true;
		// Only the idle state is checked, so a load starts once, when the scroll settles.
		if (scrollState != SCROLL_STATE_IDLE) {
			AppLogger.info(TAG, "onScrollStateChanged scrollState = " +
					scrollState);
			return;
		}
		AppLogger.info(TAG, "currentFirstVisibleItem: " + firstVisibleItem
				+ " currentVisibleItemCount: " + visibleItemCount
				+ " currentTotalItemCount: " + totalItemCount);
		// Example: first 10, visible 5, total 15 gives 15, not below 15, so it loads. A total
		// under 2 never loads.
		if ((firstVisibleItem + visibleItemCount < totalItemCount)
				|| totalItemCount < 2)
			needToLoad = false;
		if (needToLoad) {
			AppLogger.info(TAG, "needToLoad");
			loadMore();
		} else {
			AppLogger.info(TAG, "not needtoLoad");
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		AppLogger.info(TAG, "set adapter ");
		// Returns early when an adapter with the same hashCode is set again, so super.setAdapter
		// is skipped. A null on either side always passes through.
		if((this.adapter != null) && (adapter != null) && (this.adapter.hashCode() == adapter.hashCode()))
			return;
		this.adapter = adapter;
		super.setAdapter(adapter);
	}

	public void setMaxItemToLoad(int maxItem) {
		maxItemToLoad = maxItem;
	}

	public void setOnClickFooterLogin(OnClickListener onClickLogin) {
		loginClickListener = onClickLogin;
	}

	public void setOnClickFooterOnLoadFail(OnClickListener loadFailListener) {
		failClickListener = loadFailListener;
	}

	public void setOnClickFooterOnLoadNoResult(
			OnClickListener loadNoResultListener) {
		failClickListener = loadNoResultListener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		loadMoreListener = onLoadMoreListener;
	}
}
