/*
 * Normalises an EditText to a plain whole number after each edit: afterTextChanged strips every
 * non-digit and the leading zeros, writes the result back only when it differs, and moves the
 * cursor to the end.
 */
package com.jalrolix.mocha.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps an amount of money well formed while it is typed: digits only, no leading zeros (007
 * becomes 7), the cursor kept at the end, so the text always reads as a whole number.
 */
public class MoneyTextWatcher implements TextWatcher {
    private final EditText editText;
    private boolean formatting = false;

    public MoneyTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) return;
        String digits = s.toString().replaceAll("[^0-9]", "");
        int first = 0;
        while (first < digits.length() - 1 && digits.charAt(first) == '0') first++;
        digits = digits.substring(first);
        String formatted = digits;
        if (formatted.equals(s.toString())) return;
        // setText fires afterTextChanged again; this flag makes that nested call return at once.
        formatting = true;
        editText.setText(formatted);
        editText.setSelection(formatted.length());
        formatting = false;
    }
}
