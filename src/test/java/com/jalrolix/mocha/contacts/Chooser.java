/*
 * Runs ChooseContactActivity from the intent the app started, taps the rows of the given numbers
 * and presses done, then returns the result intent the activity set. rowOf finds a row by the
 * ContactModel number the adapter holds, and choose waits for each row with SignedIn.await because
 * the list may not be filled yet.
 */
package com.jalrolix.mocha.contacts;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.jalrolix.mocha.activity.ChooseContactActivity;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.ContactModel;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The contact chooser as a person uses it: opened by the app's intent, rows tapped, then done. */
public final class Chooser {
    private Chooser() {
    }

    /** Taps the rows of the numbers (each tap toggles the row), then done; returns the chooser's result. */
    public static Intent choose(Intent intent, String... numbers) {
        // setup() takes the activity through create, start and resume; visible() attaches its
        // views so that clicks reach them.
        ActivityController<ChooseContactActivity> chooser = Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().visible();
        ListView list = chooser.get().findViewById(R.id.fragment_choose_number_listview);
        for (String number : numbers) {
            assertTrue("no row for " + number, SignedIn.await(() -> rowOf(list, number) >= 0));
            // Looked up again, since await only reported that the row exists.
            int row = rowOf(list, number);
            // Clicks with a row view from the adapter, passing the row index as both position and
            // id.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        // The action bar button acts as done; the activity must then finish before its result
        // intent is read.
        chooser.get().findViewById(R.id.ab_more_btn).performClick();
        assertTrue(SignedIn.await(() -> chooser.get().isFinishing()));
        return Shadows.shadowOf(chooser.get()).getResultIntent();
    }

    /** The position of the number's row in a list of contacts, or -1. */
    public static int rowOf(ListView list, String number) {
        // A null adapter, or one without the number, gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ContactModel && number.equals(((ContactModel) item).getNumber())) {
                return i;
            }
        }
        return -1;
    }
}
