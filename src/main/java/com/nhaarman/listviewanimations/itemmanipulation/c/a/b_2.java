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

    private final UndoCallback a;

    private final Collection<Integer> b;
    private final Map<Integer, View> c;
    private final List<Integer> d_5;
    private final Collection<View> e;

    public b_2(final ListViewWrapper adapter, final UndoCallback callback) {
        super(adapter, callback);

        b = new LinkedList<Integer>();
        c = new HashMap<Integer, View>();
        d_5 = new LinkedList<Integer>();
        e = new LinkedList<View>();

        this.a = callback;
    }

    /**
     * Hides the view returned by a.a and shows the one returned by a.b; d(View) below reverses
     * both visibilities.
     */
    private void c(final View view) {
        a.getPrimaryView(view).setVisibility(View.GONE);
        View shownView = a.getUndoView(view);
        shownView.setVisibility(View.VISIBLE);

        ObjectAnimator
                .ofFloat(shownView, "alpha", new float[]{0f, 1f})
                .start();
    }

    private void d(final View view) {
        a.getPrimaryView(view).setVisibility(View.VISIBLE);
        a.getUndoView(view).setVisibility(View.GONE);
    }

    @Override
    protected void finalizeDismiss() {
        // Only acts once both b() and e() return 0; otherwise the pending views and positions stay
        // queued for a later call.
        if (getActiveDismissCount() == 0 && getActiveSwipeCount() == 0) {

            // Pending views and positions are handed on before the held set is rebuilt and before
            // the queues are cleared, since both steps read them.
            restoreViewPresentations(e);
            notifyCallback(d_5);

            /*
             * Recompute the held positions with the pending positions taken into account.
             */
            Collection<Integer> newPositions = UndoUtil.processDeletions(b, d_5);
            // The held set is replaced, not merged, with the recomputed positions.
            b.clear();
            b.addAll(newPositions);

            /*
             * Clear the collections
             */
            e.clear();
            d_5.clear();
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
        d_5.add(position);
        finalizeDismiss();
    }

    @Override
    protected boolean willLeaveDataSetOnFling(final View view, final int position) {
        // Only the held set is checked; positions still queued in d_5 do not count.
        return b.contains(position);
    }

    @Override
    protected void afterViewFling(final View view, final int position) {
        if (b.contains(position)) {
            /*
             * Position is already held: release it and add the view to the pending actions.
             */
            b.remove(position);
            // b is typed as a Collection, so remove(position) boxes the int and removes that
            // value, not the element at that index.
            c.remove(position);
            performDismiss(view, position);
            d(view);
        } else {
            /*
             * Position is not held yet: hold it and show the secondary view.
             */
            b.add(position);
            // The view is stored so g() can queue it later by position.
            c.put(position, view);
            a.onUndoShown(view, position);
            c(view);
            restoreViewPresentation(view);
        }
    }

    @Override
    protected void performDismiss(final View view, final int position) {
        super.performDismiss(view, position);
        e.add(view);
        d_5.add(position);
        a.onDismiss(view, position);
    }

    /**
     * Checks whether any position is currently held. Note that this ignores the pending states.
     *
     * @return true if any position is held, false otherwise.
     */
    public boolean f() {
        return !b.isEmpty();
    }

    /**
     * Adds the views of all held positions to the pending actions.
     */
    public void g() {
        // Each held position is queued with the view stored when it was held.
        for (int position : b) {
            performDismiss(c.get(position), position);
        }
    }

}
