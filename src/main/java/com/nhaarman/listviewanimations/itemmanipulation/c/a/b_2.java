package com.nhaarman.listviewanimations.itemmanipulation.c.a;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoCallback;
import com.nhaarman.listviewanimations.util.ListViewWrapper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class b_2 extends com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissTouchListener {

    private final UndoCallback callback;

    private final Collection<Integer> undoPositions;
    private final Map<Integer, View> undoViews;
    private final List<Integer> dismissedPositions;
    private final Collection<View> dismissedViews;

    public b_2(final ListViewWrapper listViewWrapper, final UndoCallback callback) {
        super(listViewWrapper, callback);

        undoPositions = new LinkedList<Integer>();
        undoViews = new HashMap<Integer, View>();
        dismissedPositions = new LinkedList<Integer>();
        dismissedViews = new LinkedList<View>();

        this.callback = callback;
    }

    /**
     * Hides the view returned by callback.getPrimaryView and shows the one returned by callback.getUndoView; hideUndoView(View) below reverses
     * both visibilities.
     */
    private void showUndoView(final View view) {
        callback.getPrimaryView(view).setVisibility(View.GONE);
        View shownView = callback.getUndoView(view);
        shownView.setVisibility(View.VISIBLE);

        ObjectAnimator
                .ofFloat(shownView, "alpha", new float[]{0f, 1f})
                .start();
    }

    private void hideUndoView(final View view) {
        callback.getPrimaryView(view).setVisibility(View.VISIBLE);
        callback.getUndoView(view).setVisibility(View.GONE);
    }

    @Override
    protected void finalizeDismiss() {
        // Only acts once both getActiveDismissCount() and getActiveSwipeCount() return 0; otherwise the pending views and positions stay
        // queued for a later call.
        if (getActiveDismissCount() == 0 && getActiveSwipeCount() == 0) {

            // Pending views and positions are handed on before the held set is rebuilt and before
            // the queues are cleared, since both steps read them.
            restoreViewPresentations(dismissedViews);
            notifyCallback(dismissedPositions);

            /*
             * Recompute the held positions with the pending positions taken into account.
             */
            Collection<Integer> newPositions = UndoUtil.processDeletions(undoPositions, dismissedPositions);
            // The held set is replaced, not merged, with the recomputed positions.
            undoPositions.clear();
            undoPositions.addAll(newPositions);

            /*
             * Clear the collections
             */
            dismissedViews.clear();
            dismissedPositions.clear();
        }
    }

    @Override
    protected void restoreViewPresentation(final View view) {
        super.restoreViewPresentation(view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // After the base handling the row is collapsed to zero height, keeping its width.
        layoutParams.height = 0;
        view.setLayoutParams(layoutParams);
    }

    @Override
    protected void afterCancelSwipe(final View view, final int position) {
        finalizeDismiss();
    }

    @Override
    protected void directDismiss(final int position) {
        dismissedPositions.add(position);
        finalizeDismiss();
    }

    @Override
    protected boolean willLeaveDataSetOnFling(final View view, final int position) {
        // Only the held set is checked; positions still queued in dismissedPositions do not count.
        return undoPositions.contains(position);
    }

    @Override
    protected void afterViewFling(final View view, final int position) {
        if (undoPositions.contains(position)) {
            /*
             * Position is already held: release it and add the view to the pending actions.
             */
            undoPositions.remove(position);
            // undoPositions is typed as a Collection, so remove(position) boxes the int and removes that
            // value, not the element at that index.
            undoViews.remove(position);
            performDismiss(view, position);
            hideUndoView(view);
        } else {
            /*
             * Position is not held yet: hold it and show the secondary view.
             */
            undoPositions.add(position);
            // The view is stored so g() can queue it later by position.
            undoViews.put(position, view);
            callback.onUndoShown(view, position);
            showUndoView(view);
            restoreViewPresentation(view);
        }
    }

    @Override
    protected void performDismiss(final View view, final int position) {
        super.performDismiss(view, position);
        dismissedViews.add(view);
        dismissedPositions.add(position);
        callback.onDismiss(view, position);
    }

    /**
     * Checks whether any position is currently held. Note that this ignores the pending states.
     *
     * @return true if any position is held, false otherwise.
     */
    public boolean f() {
        return !undoPositions.isEmpty();
    }

    /**
     * Adds the views of all held positions to the pending actions.
     */
    public void g() {
        // Each held position is queued with the view stored when it was held.
        for (int position : undoPositions) {
            performDismiss(undoViews.get(position), position);
        }
    }

}
