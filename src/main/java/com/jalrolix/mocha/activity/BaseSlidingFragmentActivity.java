/*
 * Base activity that other screens extend, bundling fragment transactions, one reusable custom
 * toast, a progress dialog, analytics events, Facebook share results and foreground/background
 * tracking through the app's state manager. onCreate pulls shared helpers from the
 * ApplicationController and prepares the toast, so subclasses must call super.onCreate before
 * using them. onResume creates the UI handler and dialog callback and checks the chat connection;
 * onPause clears both. onStart and onStop register and unregister a screen on/off receiver with
 * this activity as its listener. onScrollTop and onScrollBottom log screen on and off and report
 * foreground or background.
 */
package com.jalrolix.mocha.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.IMService;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.broadcast.ScreenStateReceiver;
import com.jalrolix.mocha.helper.DialogHelper;
import com.jalrolix.mocha.helper.DomainManager;
import com.jalrolix.mocha.helper.NetworkHelper;
import com.jalrolix.mocha.helper.ViewHelper;
import com.jalrolix.mocha.helper.facebook.FacebookShareHelper;
import com.jalrolix.mocha.helper.image.ImageDisplayManager;
import com.jalrolix.mocha.listener.ClickHandler;
import com.jalrolix.mocha.listener.ProfileListener;
import com.jalrolix.mocha.listener.ScrollListener;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.manager.AccountManager;
import com.jalrolix.mocha.manager.AppStateManager;
import com.jalrolix.mocha.manager.MessageManager;

public class BaseSlidingFragmentActivity extends AppCompatActivity
		implements ClickHandler.ClickCallback, ProfileListener, ScrollListener {

	/**
	 * Created lazily by showProgressDialog and set back to null by dismissProgressDialog; while
	 * non-null it is reused as is, ignoring any new title or message.
	 */
	protected ProgressDialog progressDialog;
	private ScreenStateReceiver screenStateReceiver;
	/**
	 * Overwritten by every fragment helper; each transaction is begun and committed within a
	 * single call.
	 */
	private FragmentTransaction fragmentTransaction;
	private FragmentManager fragmentManager;
	private CallbackManager callbackManager;
	private ApplicationController appController;
	private MessageManager connectionHelper;
	private AppStateManager screenStateHelper;
	private Handler uiHandler;
	/**
	 * Set to this in onResume and to null in onPause; passed to confirm dialogs as their click
	 * callback.
	 */
	private ClickHandler.ClickCallback dialogCallback;
	private Toolbar toolbar;

	// toast
	private View customToastView;
	private TextView toastTextView;
	/**
	 * Single toast shared by every message, so a new message replaces the text of the previous
	 * one.
	 */
	private Toast toast;

	/**
	 * Uses the runtime class, so each subclass logs under its own name.
	 */
	private final String logTag = this.getClass().getSimpleName();

	/**
	 * Builds the toast once, anchored at the bottom 200 pixels up around the view inflated in
	 * onCreate; later calls do nothing.
	 */
	private void onInviteClicked2() {
		if (toast == null) {
			toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.BOTTOM, 0, 200);
			toast.setView(customToastView);
		}
	}

	// restarts the app from its launcher activity
	private void addNewContact() {
		// MainActivity and LoginActivity are skipped; for any other screen the launch intent is
		// started and then the current process is killed, so nothing after this runs.
		if (!(this instanceof MainActivity) && !(this instanceof LoginActivity)) {
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityAnimated(i, false);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private void openInviteFriend() {
		// Called by checkConnection when IMService is not ready.
		getApplicationContext().startService(new Intent(getApplicationContext(), IMService.class));
	}

	private void openRegisterVip() {
		AppLogger.info(logTag, " ---> initScreenStateReceiver");
		// Built once per registration cycle: unregisterScreenReceiver nulls it, so the next
		// onStart creates a fresh receiver with this activity as listener.
		if (screenStateReceiver == null) {
			screenStateReceiver = new ScreenStateReceiver();
			screenStateReceiver.setListener(this);
		}
	}

	public void showToast(final int messageID) {
		// Posted to the UI thread so callers on any thread can use it; the toast is ensured first,
		// then text and a long duration are set.
		runOnUiThread(new Runnable() {
			public void run() {
				onInviteClicked2();
				toastTextView.setText(messageID);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	public void trackEventByIds(int resCategoryID, int resActionID, int resLabelID) {
		// All three arguments are resource ids, resolved by the application controller.
		appController.sendEventByResIds(resCategoryID, resActionID, resLabelID);
	}


	public void trackEventByIdAndLabel(int resCategoryID, int resActionID, String label) {
		appController.sendEvent(getResources().getString(resCategoryID), getResources().getString(resActionID), label);
	}

	public void showInfoDialogByRes(int titleId, String content) {
		DialogHelper.getInstance(this).showAlertDialog(getSupportFragmentManager(), getString(titleId), content);
	}

	public void trackEventWithLabel(int categoryId, String action, String label) {
		AppLogger.info(logTag, " ---> trackingEvent: " + getString(categoryId) + " action: " + action + " label: " + label);
		appController.sendEvent(getResources().getString(categoryId), action, label);
	}

	/**
	 * overridePendingTransition must follow the start call to apply to it; the slide from the
	 * right runs only when isAnimated is true.
	 */
	public void startActivityForResultAnimated(Intent intent, int requestCode, boolean isAnimated) {
		startActivityForResult(intent, requestCode);
		if (isAnimated) {
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		}
	}

	public void startActivityAnimated(Intent intent, boolean isAnimated) {
		startActivity(intent);
		if (isAnimated) {
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		}
	}

	public void shareBitmapToFacebook(Bitmap bmpMedia) {
		new FacebookShareHelper(this).sharePhotoToFacebook(bmpMedia, callbackManager, this);
	}

	/**
	 * Null fragments are ignored; detach keeps the fragment in the manager but removes its view.
	 */
	protected void detachFragment(Fragment f) {
		if (f == null) {
			return;
		}
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.detach(f);
		fragmentTransaction.commit();
	}

	/**
	 * The four animations cover enter and exit going forward and the reverse pair when the entry
	 * is popped, so going back mirrors the slide; back-stack entries carry a null name.
	 */
	protected void replaceFragment(Fragment f, int container, boolean addToBackStack, boolean animate) {
		fragmentTransaction = fragmentManager.beginTransaction();
		if (animate) {
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
					R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
		fragmentTransaction.replace(container, f);
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		}

		fragmentTransaction.commit();
	}

	/**
	 * Same as replaceFragment, but tags the fragment so it can be found later with
	 * findFragmentByTag.
	 */
	protected void replaceFragmentWithTag(Fragment f, int container, boolean addToBackStack, boolean animate, String tag) {
		fragmentTransaction = fragmentManager.beginTransaction();
		if (animate) {
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
					R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
		fragmentTransaction.replace(container, f, tag);
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		}

		fragmentTransaction.commit();
	}

	@Override
	public void onItemClick2(View view, Object obj, int position) {
		// 133 is the request code that onProfile and checkConnection pass to showConfirmDialog
		// with this activity as callback; for that code obj is cast to a String URL and opened,
		// and every other position is ignored.
		if (position == 133) {
			String url = (String) obj;
			DomainManager.getInstance(this).openUrl(this, url);
		}
	}

	public void trackScreenName(String screenName) {
		// Sends one screen-view hit on the app tracker; AlbumViewActivity calls this from onCreate
		// with its class name.
		Tracker tracker = appController.getTracker(ApplicationController.TrackerType.APP_TRACKER);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public void showProgressDialogByRes(String title, int messageRes) {
		showProgressDialog(title, getString(messageRes));
	}

	public void showInfoDialog(String title, String content) {
		DialogHelper.getInstance(this).showAlertDialog(getSupportFragmentManager(), title, content);
	}

	public void trackEventWithCategory(String category, String action, String label) {
		appController.sendEvent(category, action, label);
	}

	@Override
	public void onProfile(final String title, final String content, boolean isCheckUpdate) {
		// Only update checks lead to a dialog; it is marked as shown before display, so
		// checkConnection will not raise it again.
		if (!isCheckUpdate)
			return;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				appController.getAccountManager().setUpdateDialogShown(true);
				DialogHelper.getInstance(BaseSlidingFragmentActivity.this)
						.showConfirmDialog(getSupportFragmentManager(), title, content, dialogCallback, 133);
			}
		});
	}

	public void setStatusBarColor(boolean b) {
		// From API 19 the translucent status flag is cleared; only from API 21 is the bar painted,
		// with the status_bar color when b is true and 0, fully transparent, otherwise.
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (Build.VERSION.SDK_INT >= 21) {
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(b ? ContextCompat.getColor(getApplicationContext(), R.color.status_bar) : 0);
			}
		}
	}

	/**
	 * Unlike replaceFragment, adds on top of fragments already in the container; the animations
	 * are the same.
	 */
	protected void addFragment(Fragment f, int container, boolean addToBackStack, boolean animate) {
		fragmentTransaction = fragmentManager.beginTransaction();
		if (animate) {
			fragmentTransaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left,
					R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
		fragmentTransaction.add(container, f);
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commit();
	}

	/**
	 * duration goes straight to Toast.setDuration, e.g. Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
	 */
	public void showToastWithDuration(final String message, final int duration) {
		runOnUiThread(new Runnable() {
			public void run() {
				onInviteClicked2();
				toastTextView.setText(message);
				toast.setDuration(duration);
				toast.show();
			}
		});
	}

	public void showProgressDialog(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Title handling happens only at creation: an empty title requests no title bar,
				// which must be done before the first show; setCancelable(false) leaves
				// dismissProgressDialog as the way to close it.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(BaseSlidingFragmentActivity.this);
					progressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(BaseSlidingFragmentActivity.this,
							R.drawable.loading_xx));
					progressDialog.setCancelable(false);
					if (TextUtils.isEmpty(title)) {
						progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					} else {
						progressDialog.setTitle(title);
					}
					progressDialog.setMessage(message);
				}
				progressDialog.show();
			}
		});
	}

	public void updateScreenState(boolean value) {
		screenStateHelper.setScreenStateFlag(value);
	}

	public void startActivityFromLeft(Intent intent) {
		startActivity(intent);
		// Reverse slide, entering from the left, as used by goToHome.
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	public void updateAppState(boolean value) {
		screenStateHelper.setAppStateFlag(value);
	}

	public Toolbar getToolbar() {
		return this.toolbar;
	}

	// Names the other screens and helpers call for the methods above and below.
	public void showToast(String message, int duration) {
		showToastWithDuration(message, duration);
	}

	public void showToastById(int messageID) {
		showToast(messageID);
	}

	public void showLoadingDialog(String title, String message) {
		showProgressDialog(title, message);
	}

	public void hideLoadingDialog() {
		dismissProgressDialog();
	}

	public void trackingEvent(int resCategoryID, int resActionID, int resLabelID) {
		trackEventByIds(resCategoryID, resActionID, resLabelID);
	}

	public void dismissProgressDialog() {
		// Only a showing dialog is dismissed and released; a hidden one stays referenced and will
		// be shown again by showProgressDialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	protected void clearBackStack() {
		try {
			// popBackStack is asynchronous, so the count does not drop during the loop and one pop
			// is queued per entry present at the start; any exception is logged rather than
			// thrown.
			for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
				fragmentManager.popBackStack();
			}
		} catch (Exception e) {
			AppLogger.error(logTag, " ---> clearBackStack", e);
		}
	}

	public void checkConnection() {
		AppLogger.info(logTag, " --->  checkConnection ...");
		// MainActivity and LoginActivity skip the check entirely.
		if (this instanceof MainActivity || this instanceof LoginActivity) {
			return;
		}
		AccountManager accountManager = appController.getAccountManager();
		// With a valid revision it reconnects only when the account is valid, the network is up
		// and not already connected, reusing a ready IMService or starting it; otherwise it shows
		// the update confirm dialog at most once, recorded in AccountManager.
		if (accountManager.isValidRevision()) {
			if (accountManager.isValidAccount()
					&& NetworkHelper.isNetworkAvailable(getApplicationContext())
					&& !appController.getConnectionManager().isConnected()) {
				if (IMService.isReady()) {
					AppLogger.info(logTag, " ---> connectByToken when network is available");
					IMService.getInstance().connectByToken();
				} else {
					// service stop: bat service va connect.
					openInviteFriend();
				}
			}
		} else {
			AppLogger.info(logTag, "not valid revision");
			if (!appController.getAccountManager().isUpdateDialogShown()) {
				appController.getAccountManager().setUpdateDialogShown(true);
				DialogHelper.getInstance(BaseSlidingFragmentActivity.this)
						.showConfirmDialog(getSupportFragmentManager(), accountManager.getUpdateTitle(),
								accountManager.getUpdateMessage(),
								dialogCallback, 133);
			}
		}
	}

	@Override
	public void onLoaded() {
		// uiHandler is null between onPause and onResume, so a paused activity ignores this;
		// otherwise the app restart in addNewContact is posted to the UI thread.
		if (uiHandler == null) {
			return;
		}
		AppLogger.warn(logTag, " ---> notifyAuthenConflict");
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				addNewContact();
			}
		});
	}

	@Override
	public void onScrollTop() {
		AppLogger.info(logTag, " ---> Screen went ON");
		// QuickReplyActivity does not report foreground when the screen turns on.
		if (this instanceof QuickReplyActivity) {
			return;
		}
		screenStateHelper.notifyForeground(this, false);
	}

	@Override
	public void onScrollBottom() {
		// Background is reported unless the screen-state flag is set; QuickReplyActivity also
		// finishes.
		if (screenStateHelper.isScreenStateFlag() == false) {
			screenStateHelper.notifyBackground(this, false);
		}
		if (this instanceof QuickReplyActivity)
			finish();
		AppLogger.info(logTag, " ---> Screen went OFF");
	}

	protected void registerScreenReceiver() {
		AppLogger.info(logTag, " ---> registerScreenReceiver");
		// Registered on every onStart and unregistered in both onStop and onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenStateReceiver, filter);
	}

	protected void unregisterScreenReceiver() {
		AppLogger.info(logTag, " ---> unRegisterScreenReceiver");
		// The null check covers onDestroy following an onStop that already unregistered; the catch
		// absorbs the exception Android throws for a receiver that is not registered.
		try {
			if (screenStateReceiver != null) {
				this.unregisterReceiver(screenStateReceiver);
				screenStateReceiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void goToHome() {
		// NEW_TASK with CLEAR_TASK makes HomeActivity the only activity in a new task; this
		// activity's fragment back stack is then cleared and it finishes.
		Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivityFromLeft(intent);
		clearBackStack();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Forwards results to the Facebook callback manager so shares started by
		// shareBitmapToFacebook receive their outcome.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onBackPressed() {
		AppLogger.warn(logTag, " ---> onBackPressed: ");
		ViewHelper.hideKeyboard(this);
		// The back-press flag is set except on HomeActivity and QuickReplyActivity;
		// onWindowFocusChanged consumes it so the focus loss that follows is treated as still
		// focused.
		boolean isFinishing = this instanceof HomeActivity == false &&
				this instanceof QuickReplyActivity == false;
		screenStateHelper.setBackPressed(isFinishing);
		super.onBackPressed();
		// HomeActivity, QuickReplyActivity and PreviewImageActivity keep the default transition;
		// an OnMediaActivityNew reporting fragment type 9 slides vertically and returns early,
		// every other screen slides back to the right.
		if (!(this instanceof QuickReplyActivity)
				&& !(this instanceof HomeActivity)
				&& !(this instanceof PreviewImageActivity)) {
			//anh cmt
			if (this instanceof OnMediaActivityNew) {
				int fragmentType = ((OnMediaActivityNew) this).getFragmentType();
				if (fragmentType == 9) {
					AppLogger.info(logTag, "-------------overridePendingTransition cmt");
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
					return;
				} else {
					AppLogger.info(logTag, "-------------overridePendingTransition normal");
				}
			}
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Shared helpers are taken before super.onCreate, so they are already set for any code
		// that runs during it.
		appController = (ApplicationController) getApplication();
		connectionHelper = appController.getMessageManager();
		screenStateHelper = appController.getCacheManager();
		fragmentManager = getSupportFragmentManager();
		super.onCreate(savedInstanceState);
		LayoutInflater li = getLayoutInflater();
		// The toast view and its text field are prepared here so showToast works any time after
		// onCreate.
		customToastView = li.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		toastTextView = (TextView) customToastView.findViewById(R.id.text);
		onInviteClicked2();
		ImageDisplayManager.getInstance(this).updateStatusBarHeight(getResources());
		// Consulted by onActivityResult for Facebook results.
		callbackManager = CallbackManager.Factory.create();
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onDestroy() {
		// Clears both state flags if set; the progress dialog and screen receiver are released
		// after super.onDestroy.
		if (screenStateHelper.isScreenStateFlag())
			updateScreenState(false);
		if (screenStateHelper.isAppStateFlag())
			updateAppState(false);
		AppLogger.warn(logTag, " ---> onDestroy");
		super.onDestroy();
		dismissProgressDialog();
		unregisterScreenReceiver();
	}

	@Override
	protected void onPause() {
		// Nulling uiHandler makes onLoaded return early while paused; the message manager also
		// drops its reference to this activity.
		dialogCallback = null;
		uiHandler = null;
		AppLogger.warn(logTag, " ---> onPause: ");
		connectionHelper.clearActivity();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recreated after onPause cleared it.
		if (uiHandler == null)
			uiHandler = new Handler();
		// add color status bar
		setStatusBarColor(true);
		dialogCallback = this;
		DialogHelper.getInstance(this).setActivity(this);
		// dialogCallback is already set here, so an update dialog raised by checkConnection can
		// call back; the message manager receives this activity afterwards.
		checkConnection();
		connectionHelper.setActivity(this);
	}

	@Override
	public void onStart() {
		AppLogger.warn(logTag, " ---> onStart");
		// Foreground is reported before super.onStart; the receiver is then recreated if needed
		// and registered.
		screenStateHelper.notifyForeground(this, false);
		super.onStart();
		openRegisterVip();
		registerScreenReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppLogger.warn(logTag, " ---> onStop: " +
				"isScreenOn--> " + screenStateHelper.isScreenOn() +
				" windownfocus: " + screenStateHelper.hasWindowFocus());
		// Background is reported if the screen is off, or if the window has no focus and the
		// screen-state flag is unset; e.g. isScreenOn true, hasWindowFocus false, flag false
		// notifies background.
		if (!screenStateHelper.isScreenOn()
				|| (!screenStateHelper.hasWindowFocus() && !screenStateHelper.isScreenStateFlag()))
			screenStateHelper.notifyBackground(this, false);
		unregisterScreenReceiver();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A focus loss right after back is recorded as focused and clears the back flag, so one
		// back press affects one focus change.
		if (screenStateHelper.isBackPressed() && !hasFocus) {
			screenStateHelper.setBackPressed(false);
			screenStateHelper.setWindowFocus(true);
		} else
			screenStateHelper.setWindowFocus(hasFocus);

		// On regaining focus, the screen-state flag is cleared when the app-state flag is unset,
		// and an app marked as in background is reported as foreground.
		if (!screenStateHelper.isAppStateFlag() && screenStateHelper.isScreenStateFlag() && hasFocus)
			updateScreenState(false);
		if (hasFocus && screenStateHelper.isInBackground())
			screenStateHelper.notifyForeground(this, false);

		super.onWindowFocusChanged(hasFocus);
	}

	public void setCustomViewToolBar(View customView) {
		// Requires setToolBar first; any earlier content is removed, and customView fills the
		// whole toolbar.
		toolbar.removeAllViews();
		// add your customView
		toolbar.addView(customView, new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT));
		toolbar.setVisibility(View.VISIBLE);
	}

	public void setToolBar(View view) {
		// The cast throws ClassCastException if view is not a Toolbar.
		toolbar = (Toolbar) view;
	}
}
