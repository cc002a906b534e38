package com.nhaarman.listviewanimations.itemmanipulation.c.a;

import android.view.View;
import android.view.ViewGroup;

import com.b.a.j;
import com.nhaarman.listviewanimations.b.e;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class b_2 extends com.nhaarman.listviewanimations.itemmanipulation.c.c_2 {

    private final c_2 a;

    private final Collection<Integer> b;
    private final Map<Integer, View> c;
    private final List<Integer> d_5;
    private final Collection<View> e;

    public b_2(final e adapter, final c_2 callback) {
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
        a.a(view).setVisibility(View.GONE);
        View shownView = a.b(view);
        shownView.setVisibility(View.VISIBLE);

        j
                .a(shownView, "alpha", new float[]{0f, 1f})
                .a();
    }

    private void d(final View view) {
        a.a(view).setVisibility(View.VISIBLE);
        a.b(view).setVisibility(View.GONE);
    }

    @Override
    protected void a() {
        // Only acts once both b() and e() return 0; otherwise the pending views and positions stay
        // queued for a later call.
        if (b() == 0 && e() == 0) {

            // Pending views and positions are handed on before the held set is rebuilt and before
            // the queues are cleared, since both steps read them.
            a(e);
            a(d_5);

            /*
             * Recompute the held positions with the pending positions taken into account.
             */
            Collection<Integer> newPositions = d.a(b, d_5);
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
    protected void a(final View view) {
        super.a(view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // After the base handling the row is collapsed to zero height, keeping its width.
        layoutParams.height = 0;
        view.setLayoutParams(layoutParams);
    }

    @Override
    protected void a(final View view, final int position) {
        a();
    }

    @Override
    protected void b(final int position) {
        d_5.add(position);
        a();
    }

    @Override
    protected boolean b(final View view, final int position) {
        // Only the held set is checked; positions still queued in d_5 do not count.
        return b.contains(position);
    }

    @Override
    protected void c(final View view, final int position) {
        if (b.contains(position)) {
            /*
             * Position is already held: release it and add the view to the pending actions.
             */
            b.remove(position);
            // b is typed as a Collection, so remove(position) boxes the int and removes that
            // value, not the element at that index.
            c.remove(position);
            d(view, position);
            d(view);
        } else {
            /*
             * Position is not held yet: hold it and show the secondary view.
             */
            b.add(position);
            // The view is stored so g() can queue it later by position.
            c.put(position, view);
            a.a(view, position);
            c(view);
            a(view);
        }
    }

    @Override
    protected void d(final View view, final int position) {
        super.d(view, position);
        e.add(view);
        d_5.add(position);
        a.b(view, position);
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
            d(c.get(position), position);
        }
    }

}
