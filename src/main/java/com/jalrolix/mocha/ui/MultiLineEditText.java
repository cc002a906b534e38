package com.jalrolix.mocha.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class MultiLineEditText extends EmoEditText {
	private static final String TAG = "MultiLineEditText";
	private boolean editorActionEnabled = false;
	private int imeAction;

	public MultiLineEditText(Context context) {
		super(context);
	}

	public MultiLineEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiLineEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * When enabled, the Enter key's action is swapped for imeAction, and Enter shows that action
	 * even on a multi-line field.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (editorActionEnabled) {
			int imeActions = outAttrs.imeOptions & 0x000000ff; // read the
																// first byte
																// only
			if (imeActions != imeAction) {
				// clear the action,
				outAttrs.imeOptions = outAttrs.imeOptions ^ imeActions;
				// The XOR above clears exactly the set action bits, so this OR leaves only
				// imeAction in that byte.
				outAttrs.imeOptions |= imeAction;
			}
			// Multi-line text views set this flag. Clearing it makes Enter send the editor action
			// instead of a new line.
			if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
				outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
			}
		}
		return connection;
	}

	/**
	 * use setEditerAction(true, EditorInfo.IME_ACTION_GO) to modify the action
	 * of the ENTER to "GO" and allow to use the listener
	 * setOnEditorActionListener(OnEditorActionListener l);
	 *
	 * @param enable
	 *            if true enables keypad ENTER as a KEY_DONE to be consumed by a
	 *            listener
	 * @param action
	 *            EditorInfo action
	 */
	public void setEditerAction(boolean enable, int action) {
		editorActionEnabled = enable;
		imeAction = action;
	}
}
