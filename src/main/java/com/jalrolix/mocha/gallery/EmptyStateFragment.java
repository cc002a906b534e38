/*
 * Manages a placeholder that a subclass shows in place of a list while it loads or when it has
 * nothing to show. attachEmptyView inflates the placeholder, adds it next to the list and starts
 * it in the progress state. The show methods then switch it between progress, message-only and
 * message-with-retry by changing which child views are visible. The other methods read the views
 * that attachEmptyView stores, so attachEmptyView must run first.
 */
package com.jalrolix.mocha.gallery;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrolix.mocha.app.timorleste.R;

public class EmptyStateFragment extends Fragment {
	/**
	 * Called when the retry button is pressed, after the placeholder has already switched back to
	 * the progress state.
	 */
	public interface OnRetryListener {
		void onRetry();
	}

	private View emptyView;
	private TextView messageView;
	private Button retryButton;
	private OnRetryListener listener;
	protected ProgressBar progressBar;

	protected void hideEmptyView() {
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * Attaches default empty view to given list view
	 * & sets current state to progress.
	 */
	protected void attachEmptyView(LayoutInflater inflater, ListView listView, OnRetryListener retryListener) {
		listener = retryListener;
		emptyView = inflater.inflate(R.layout.view_empty, null);
		progressBar = (ProgressBar) emptyView.findViewById(R.id.empty_progress);
		messageView = (TextView) emptyView.findViewById(R.id.empty_text);
		retryButton = (Button) emptyView.findViewById(R.id.empty_button);

		// The placeholder becomes a sibling of the list in the list's parent and fills that
		// parent, so the parent must be a ViewGroup.
		ViewGroup parent = (ViewGroup) (listView.getParent());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		parent.addView(emptyView, params);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the button does nothing, not even the switch to progress.
				if (listener != null) {
					showProgress();
					listener.onRetry();
				}
			}
		});
		showProgress();
	}

	/**
	 * Shows given message in empty view
	 * without retry button.
	 */
	protected void showMessage(String message) {
		emptyView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
		messageView.setText(message);
	}

	/**
	 * Shows given message in empty view
	 * with retry button.
	 */
	protected void showMessageWithRetry(String message) {
		emptyView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.VISIBLE);
		messageView.setText(message);
	}

	/**
	 * Shows empty view in progress state
	 */
	protected void showProgress() {
		emptyView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);
	}
}
