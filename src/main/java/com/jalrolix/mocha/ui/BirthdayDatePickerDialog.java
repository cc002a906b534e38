/*
 * Intercepts each date change in the picker and compares it with the two optional bounds. It then
 * either moves the picker back to the bound that was crossed, or passes the change on to
 * DatePickerDialog's own handling.
 */
package com.jalrolix.mocha.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker for a birthday that keeps the chosen date between minDate and maxDate, also on
 * platforms whose DatePicker has no limits: a date set outside is moved back to the nearest limit.
 */
public class BirthdayDatePickerDialog extends DatePickerDialog {
    private final Calendar minDate;
    private final Calendar maxDate;

    public BirthdayDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear,
                                    int dayOfMonth, Calendar minDate, Calendar maxDate) {
        super(context, listener, year, monthOfYear, dayOfMonth);
        this.minDate = minDate;
        this.maxDate = maxDate;
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        // chosen starts as the current moment with only year, month and day replaced; the month is
        // zero-based, as Calendar expects.
        Calendar chosen = Calendar.getInstance();
        chosen.set(year, month, dayOfMonth);
        Calendar limit = null;
        // A null bound means no limit on that side; the min check runs first, so only one bound is
        // applied per change.
        if (minDate != null && chosen.before(minDate)) {
            limit = minDate;
        } else if (maxDate != null && chosen.after(maxDate)) {
            limit = maxDate;
        }
        if (limit != null) {
            // The picker is moved to the bound and the dialog's own handling is skipped for the
            // out-of-range date; a year chosen below minDate's year jumps back to minDate's day.
            view.updateDate(limit.get(Calendar.YEAR), limit.get(Calendar.MONTH), limit.get(Calendar.DAY_OF_MONTH));
            return;
        }
        super.onDateChanged(view, year, month, dayOfMonth);
    }
}
