/*
 * Adds no behaviour: all three constructors only pass their arguments to EditText, so the field
 * can be built from code or inflated from XML with or without a default style.
 */
package com.jalrolix.mocha.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field for chat text that may hold emoticon images (spans set by the caller): the platform
 * EditText, base of the chat input fields.
 */
public class EmoEditText extends EditText {

    public EmoEditText(Context context) {
        super(context);
    }

    public EmoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
