/*
 * Central place for showing and dismissing the app's dialogs and popups through one shared
 * instance. getInstance records the latest context, and also the activity when that context is a
 * BaseSlidingFragmentActivity. text() reads button labels from that context and showPendingDialog
 * shows on that activity, so call getInstance from the current screen before showing. Every show
 * path first closes what it replaces: fragment and window dialogs share one slot through
 * dismissDialog, and popups share another through dismissPopupMenu, so at most one of each is
 * tracked. The many alias methods funnel into showConfirmDialog, showTextInputDialog,
 * showContextMenu, showPopupMenu and showShareDialog.
 */
package com.jalrolix.mocha.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.PopupWindow;

import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.LanguageItem;
import com.jalrolix.mocha.database.model.MenuItem;
import com.jalrolix.mocha.database.model.ServiceLabel;
import com.jalrolix.mocha.database.model.onmedia.FeedContent;
import com.jalrolix.mocha.listener.ClickHandler.ClickCallback;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.ui.ContextMenuDialog;
import com.jalrolix.mocha.ui.ContextMenuDialogFragment;
import com.jalrolix.mocha.ui.FilterMenuPopup;
import com.jalrolix.mocha.ui.OnMediaShareDialog;
import com.jalrolix.mocha.ui.OverflowMenuPopup;
import com.jalrolix.mocha.ui.PopupButtonFragment;
import com.jalrolix.mocha.ui.PopupEdittextFragment;
import com.jalrolix.mocha.ui.TwoButtonDialog;

import java.util.ArrayList;

/**
 * Shows the app's dialogs (ui/PopupButtonFragment, PopupEdittextFragment, ContextMenuDialogFragment,
 * the overflow popups, TwoButtonDialog, OnMediaShareDialog) and keeps the one dialog and the one
 * popup on screen, so any screen can dismiss them. A button click reaches the ClickCallback as
 * onItemClick2(view, data, code) with the code the caller gave.
 */
public class DialogHelper {
	/**
	 * Both constants hold the same text: TAG labels log lines, and DIALOG_TAG is the fragment tag
	 * every dialog is shown under.
	 */
	private static final String TAG = "DialogHelper";
	private static final String DIALOG_TAG = "DialogHelper";
	private static DialogHelper instance;
	/**
	 * The last non-null context given to getInstance or setActivity. Strings and context menus are
	 * built from it, and it is null until the first such call.
	 */
	private Context context;
	/**
	 * Changed only by an activity context or by setActivity, so a later non-activity context
	 * leaves the previous activity in place.
	 */
	private BaseSlidingFragmentActivity activity;
	/**
	 * The fragment dialog last shown successfully through showFragment; dismissDialog clears it.
	 */
	private DialogFragment currentDialog;
	/**
	 * The plain Dialog from showPendingDialog or the share dialogs. It shares the one-dialog slot
	 * with currentDialog, since every show path clears both.
	 */
	private Dialog currentWindowDialog;
	/**
	 * The overflow or filter popup last shown.
	 */
	private PopupWindow currentPopup;

	/** What a two-button dialog reports: yes is onSuccess, no is onFailure, each with the dialog's data. */
	public interface ItemActionCallback {
		void onSuccess(Object data);

		void onFailure(Object data);

		/**
		 * The three defaults route to onSuccess or onFailure, so an implementer that overrides
		 * only the two abstract methods handles all five calls.
		 */
		default void onPositiveClick(Object data) {
			onSuccess(data);
		}

		default void onNegativeClick(Object data) {
			onFailure(data);
		}

		default void onItemAction(Object data) {
			onSuccess(data);
		}
	}

	private DialogHelper() {
	}

	/** The shared helper, working in this context from now on (an activity is also remembered). */
	public static synchronized DialogHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DialogHelper();
		}
		if (context != null) {
			instance.context = context;
			if (context instanceof BaseSlidingFragmentActivity) {
				instance.activity = (BaseSlidingFragmentActivity) context;
			}
		}
		return instance;
	}

	/**
	 * with and getDialogManager are plain aliases of getInstance.
	 */
	public static DialogHelper with(Context context) {
		return getInstance(context);
	}

	public static DialogHelper getDialogManager(Context context) {
		return getInstance(context);
	}

	/** The activity that window dialogs (showPendingDialog) are shown on. */
	public void setActivity(BaseSlidingFragmentActivity activity) {
		this.activity = activity;
		if (activity != null) {
			this.context = activity;
		}
	}

	private String text(int resId) {
		// Returns null before any context is known, so the labels passed on from here may be null.
		return context == null ? null : context.getString(resId);
	}

	/**
	 * When fm is null this returns false without touching the open dialog. Otherwise the open
	 * dialog is closed first, so it is gone even if the new show then fails.
	 */
	private boolean showFragment(FragmentManager fm, DialogFragment dialog) {
		if (fm == null) {
			return false;
		}
		dismissDialog();
		try {
			dialog.show(fm, DIALOG_TAG);
			// Recorded only after show succeeds, so a failed show leaves no stale reference.
			currentDialog = dialog;
			return true;
		} catch (IllegalStateException e) {
			// state already saved: the screen is going away
			AppLogger.error(TAG, "show dialog", e);
			return false;
		}
	}

	// ---- button dialogs ----

	/** Two buttons (or one when noText is null); yes reports code, no reports -1. */
	public void showConfirmDialog(FragmentManager fm, String title, String content, String yesText,
			String noText, ClickCallback listener, Object data, int code) {
		showFragment(fm, PopupButtonFragment.newInstance(title, content, yesText, noText, listener,
				data, code, true));
	}

	/** OK and Cancel. */
	public void showConfirmDialog(FragmentManager fm, String title, String content,
			ClickCallback listener, Object data, int code) {
		// The labels come from the stored context's resources, in that context's language.
		showConfirmDialog(fm, title, content, text(R.string.ok), text(R.string.cancel), listener, data, code);
	}

	public void showConfirmDialog(FragmentManager fm, String title, String content,
			ClickCallback listener, int code) {
		// Same as the OK and Cancel form, with null data.
		showConfirmDialog(fm, title, content, listener, null, code);
	}

	/**
	 * This method and the six below forward every argument unchanged to the eight-argument
	 * showConfirmDialog.
	 */
	public void confirm(FragmentManager fm, String title, String content, String yesText,
			String noText, ClickCallback listener, Object data, int code) {
		showConfirmDialog(fm, title, content, yesText, noText, listener, data, code);
	}

	public void show(FragmentManager fm, String title, String content, String yesText,
			String noText, ClickCallback listener, Object data, int code) {
		showConfirmDialog(fm, title, content, yesText, noText, listener, data, code);
	}

	public void showDialogConfirm(FragmentManager fm, String title, String content, String yesText,
			String noText, ClickCallback listener, Object data, int code) {
		showConfirmDialog(fm, title, content, yesText, noText, listener, data, code);
	}

	public void showMessageConfirm(FragmentManager fm, String title, String content, String yesText,
			String noText, ClickCallback listener, Object data, int code) {
		showConfirmDialog(fm, title, content, yesText, noText, listener, data, code);
	}

	public void showTwoButtonDialog(FragmentManager fm, String title, String content, String yesText,
			String noText, ClickCallback listener, Object data, int code) {
		showConfirmDialog(fm, title, content, yesText, noText, listener, data, code);
	}

	public void showNoteDialog(FragmentManager fm, String title, String content, String yesText,
			String noText, ClickCallback listener, Object data, int code) {
		showConfirmDialog(fm, title, content, yesText, noText, listener, data, code);
	}

	public void showMessageDialog(FragmentManager fm, String title, String content, String yesText,
			String noText, ClickCallback listener, Object data, int code) {
		showConfirmDialog(fm, title, content, yesText, noText, listener, data, code);
	}

	/** An invitation: Invite (OK) and Cancel. */
	public void showInviteDialog(FragmentManager fm, String title, String content,
			ClickCallback listener, Object data, int code) {
		// Uses the same ok and cancel labels as showConfirmDialog; nothing here changes the button
		// text.
		showConfirmDialog(fm, title, content, listener, data, code);
	}

	/** One OK button that reports code. */
	public void showMessageDialog(FragmentManager fm, String title, String content,
			ClickCallback listener, Object data, int code) {
		// A null noText selects the single-button form.
		showConfirmDialog(fm, title, content, text(R.string.ok), null, listener, data, code);
	}

	public void showAlertDialog(FragmentManager fm, String title, String content,
			ClickCallback listener, Object data, int code) {
		showMessageDialog(fm, title, content, listener, data, code);
	}

	/** One OK button, no callback. */
	public void showAlertDialog(FragmentManager fm, String title, String content) {
		// No listener, no data and code -1.
		showMessageDialog(fm, title, content, null, null, -1);
	}

	public void showMessageDialog(FragmentManager fm, String title, String content) {
		showAlertDialog(fm, title, content);
	}

	public void showInfoDialog(FragmentManager fm, String title, String content) {
		showAlertDialog(fm, title, content);
	}

	public void showErrorDialog(FragmentManager fm, String title, String content) {
		showAlertDialog(fm, title, content);
	}

	public void showTitledErrorDialog(FragmentManager fm, String title, String content) {
		// A null title becomes the error string; any other title, including an empty one, is kept.
		showAlertDialog(fm, title == null ? text(R.string.error) : title, content);
	}

	/** On an activity: an empty noText gives the single-button form. */
	public void showAlertDialog(BaseSlidingFragmentActivity host, String title, String content,
			String yesText, String noText, ClickCallback listener, Object data) {
		// A null host shows nothing and leaves any open dialog up.
		if (host == null) {
			return;
		}
		// The code is fixed at -1 here, and both a null and an empty noText are passed on as null.
		showConfirmDialog(host.getSupportFragmentManager(), title, content, yesText,
				android.text.TextUtils.isEmpty(noText) ? null : noText, listener, data, -1);
	}

	// ---- text input ----

	/**
	 * A text box holding defaultText (at most maxLength characters); OK reports the text to
	 * listener under item id 130, the group rename that ThreadSettingFragment opens it for.
	 */
	public void showInputDialog(FragmentManager fm, String defaultText, int maxLength, Activity host,
			ClickCallback listener) {
		// Title and hint are null, and the button labels come from the stored context.
		showTextInputDialog(fm, null, defaultText, null, text(R.string.ok), text(R.string.cancel),
				maxLength, host, 130, listener);
	}

	/**
	 * This alias and showStatusInputDialog open the same item-130 input dialog.
	 */
	public void showRequestDialog(FragmentManager fm, String defaultText, int maxLength, Activity host,
			ClickCallback listener) {
		showInputDialog(fm, defaultText, maxLength, host, listener);
	}

	public void showStatusInputDialog(FragmentManager fm, String defaultText, int maxLength, Activity host,
			ClickCallback listener) {
		showInputDialog(fm, defaultText, maxLength, host, listener);
	}

	public void showTextInputDialog(FragmentManager fm, String title, String defaultText, String hint,
			String yesText, String noText, int maxLength, Activity host, int itemId,
			ClickCallback listener) {
		// Goes through showFragment, so it replaces any dialog currently open.
		showFragment(fm, PopupEdittextFragment.newInstance(title, defaultText, yesText, noText,
				maxLength, host, itemId, listener, hint));
	}

	// ---- lists ----

	/** A list of items; a tap reports the item's data and order. */
	public void showContextMenu(FragmentManager fm, String title, ArrayList<MenuItem> items,
			ClickCallback listener) {
		// The list is built with the stored context, not the fragment manager's activity.
		showFragment(fm, ContextMenuDialogFragment.newInstance(context, title, items, listener));
	}

	public void showListDialog(FragmentManager fm, String title, ArrayList<MenuItem> items,
			ClickCallback listener) {
		showContextMenu(fm, title, items, listener);
	}

	public void showMenuDialog(FragmentManager fm, String title, ArrayList<MenuItem> items,
			ClickCallback listener) {
		showContextMenu(fm, title, items, listener);
	}

	public void showOptionsDialog(FragmentManager fm, String title, ArrayList<MenuItem> items,
			ClickCallback listener) {
		showContextMenu(fm, title, items, listener);
	}

	public void showLanguageDialog(FragmentManager fm, ArrayList<LanguageItem> items,
			ContextMenuDialog.ItemSelectListener listener) {
		// Shown with no title; a selection goes to the language listener rather than to a
		// ClickCallback.
		showFragment(fm, ContextMenuDialog.newInstance(context, null, items, listener));
	}

	// ---- popups ----

	/** The overflow menu under anchor. */
	public void showPopupMenu(View anchor, ClickCallback listener, ArrayList<MenuItem> items) {
		// A null anchor returns before dismissing, so any open popup stays up.
		if (anchor == null) {
			return;
		}
		dismissPopupMenu();
		// Built from the anchor's context, so the popup belongs to the anchor's window.
		OverflowMenuPopup popup = OverflowMenuPopup.newInstance(anchor.getContext(), anchor, listener, items);
		// Stored before show, so dismissPopupMenu can still reach the popup if show throws.
		currentPopup = popup;
		popup.show();
	}

	public void showMenu(View anchor, ClickCallback listener, ArrayList<MenuItem> items) {
		showPopupMenu(anchor, listener, items);
	}

	/** The filter list between the two screen positions. */
	public void showPopupMenu(View anchor, ClickCallback listener, ArrayList<ServiceLabel> items,
			int topLocation, int bottomLocation) {
		if (anchor == null) {
			return;
		}
		dismissPopupMenu();
		// Replaces an open overflow popup as well, since both kinds share currentPopup.
		FilterMenuPopup popup = FilterMenuPopup.newInstance(anchor.getContext(), anchor, listener, items);
		currentPopup = popup;
		popup.showPopup(topLocation, bottomLocation);
	}

	// ---- window dialogs ----

	/**
	 * Asks, on the remembered activity, whether to go on with data; false when no activity is
	 * showing, so the caller goes on at once.
	 */
	public boolean showPendingDialog(String title, String content, Object data, ItemActionCallback callback) {
		// Read once into a local, so the check and the show use the same activity.
		BaseSlidingFragmentActivity host = activity;
		// A finishing activity counts as none: nothing is shown and the caller proceeds.
		if (host == null || host.isFinishing()) {
			return false;
		}
		dismissDialog();
		// The labels are read from the host, not from the stored context.
		TwoButtonDialog dialog = new TwoButtonDialog(host, title, content, host.getString(R.string.ok),
				host.getString(R.string.cancel), callback, data);
		currentWindowDialog = dialog;
		dialog.show();
		return true;
	}

	/** The share box for a feed item, prefilled with text and link; editMode edits a post. */
	public void showShareDialog(BaseSlidingFragmentActivity host, FeedContent feedContent, String text,
			String link, boolean editMode, OnMediaShareDialog.OnMediaShareListener listener) {
		// A null host shows nothing and keeps any open dialog.
		if (host == null) {
			return;
		}
		dismissDialog();
		OnMediaShareDialog dialog = new OnMediaShareDialog(host, feedContent, text, link, editMode, listener);
		// Stored in the window-dialog slot, so the next dialog from this helper closes it.
		currentWindowDialog = dialog;
		dialog.show();
	}

	/**
	 * This method and the next two forward unchanged to showShareDialog.
	 */
	public void showWriteStatusDialog(BaseSlidingFragmentActivity host, FeedContent feedContent,
			String text, String link, boolean editMode, OnMediaShareDialog.OnMediaShareListener listener) {
		showShareDialog(host, feedContent, text, link, editMode, listener);
	}

	public void showDialogWriteStatus(BaseSlidingFragmentActivity host, FeedContent feedContent,
			String text, String link, boolean editMode, OnMediaShareDialog.OnMediaShareListener listener) {
		showShareDialog(host, feedContent, text, link, editMode, listener);
	}

	public void showShareStatusDialog(BaseSlidingFragmentActivity host, FeedContent feedContent,
			String text, String link, boolean editMode, OnMediaShareDialog.OnMediaShareListener listener) {
		showShareDialog(host, feedContent, text, link, editMode, listener);
	}

	public void showShareContentDialog(BaseSlidingFragmentActivity host, FeedContent feedContent,
			OnMediaShareDialog.OnMediaShareListener listener) {
		if (host == null) {
			return;
		}
		dismissDialog();
		// Takes only the feed item and the listener; text, link and edit mode are left to
		// OnMediaShareDialog.
		OnMediaShareDialog dialog = new OnMediaShareDialog(host, feedContent, listener);
		currentWindowDialog = dialog;
		dialog.show();
	}

	// ---- dismissing ----

	public void dismissPopupMenu() {
		if (currentPopup != null) {
			try {
				currentPopup.dismiss();
			} catch (Exception e) {
				AppLogger.error(TAG, "dismiss popup", e);
			}
			// Cleared even when dismiss throws, so the next call does not try to dismiss the same
			// popup again.
			currentPopup = null;
		}
	}

	/**
	 * dismissMenu and dismissPopup are aliases.
	 */
	public void dismissMenu() {
		dismissPopupMenu();
	}

	public void dismissPopup() {
		dismissPopupMenu();
	}

	/** Closes the dialog shown through this helper, if any. */
	public void dismissDialog() {
		if (currentDialog != null) {
			try {
				// dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss
				// throws after the activity has saved its state.
				currentDialog.dismissAllowingStateLoss();
			} catch (Exception e) {
				AppLogger.error(TAG, "dismiss dialog", e);
			}
			currentDialog = null;
		}
		// Checked separately from the fragment slot, so one call closes whichever kind is open.
		if (currentWindowDialog != null) {
			try {
				currentWindowDialog.dismiss();
			} catch (Exception e) {
				AppLogger.error(TAG, "dismiss dialog", e);
			}
			currentWindowDialog = null;
		}
	}

	/**
	 * Alias of dismissDialog.
	 */
	public void dismissConfirmDialog() {
		dismissDialog();
	}

	/** Closes the dialog and the popup. */
	public void dismissDialogs() {
		// The dialog is closed first, then the popup.
		dismissDialog();
		dismissPopupMenu();
	}

	/**
	 * dismissAll and dismiss both close the dialog and the popup.
	 */
	public void dismissAll() {
		dismissDialogs();
	}

	public void dismiss() {
		dismissDialogs();
	}
}
