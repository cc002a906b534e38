/*
 * Stand-in for listviewanimations 3.1.0's package-private
 * itemmanipulation.swipedismiss.undo.Util (processDeletions), which the project's swipe-undo
 * listener in this package calls but cannot reach from here.
 */
package com.nhaarman.listviewanimations.itemmanipulation.c.a;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class UndoUtil {

    private UndoUtil() {
    }

    /**
     * Shifts each held position down by the number of dismissed positions below it, as the rows
     * above it have left the list.
     */
    static Collection<Integer> processDeletions(final Collection<Integer> positions, final List<Integer> dismissedPositions) {
        Collections.sort(dismissedPositions, Collections.reverseOrder());
        Collection<Integer> result = new ArrayList<Integer>();
        for (int position : positions) {
            int newPosition = position;
            for (int dismissedPosition : dismissedPositions) {
                if (dismissedPosition < position) {
                    newPosition--;
                }
            }
            result.add(newPosition);
        }
        return result;
    }
}
