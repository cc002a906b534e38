/*
 * Checks and requests Android runtime permissions and passes a request's results to one registered
 * listener. A screen calls setCallback or setPermissionCallback before requestPermission. The
 * activity's result method then calls onRequestPermissionsResult here, which clears the listener
 * before calling it, so each registration receives at most one result. verifyPermissions and its
 * aliases judge the grant array that comes back.
 */
package com.jalrolix.mocha.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions through the support library. A screen that wants the result of a request
 * it made through an activity registers itself with setCallback; the activity hands the result
 * on with onRequestPermissionsResult.
 */
public class PermissionHelper {
	/**
	 * The single pending listener, shared by every caller. Registering again replaces an earlier
	 * listener that has not been called yet.
	 */
	private static PermissionCallback callback;

	public interface PermissionCallback {
		void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	public static boolean hasPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean declinedPermission(Context context, String permission) {
		return !hasPermission(context, permission);
	}

	public static boolean isPermissionDenied(Context context, String permission) {
		return !hasPermission(context, permission);
	}

	public static boolean needsPermission(Context context, String permission) {
		return !hasPermission(context, permission);
	}

	public static void requestPermission(Activity activity, String permission, int requestCode) {
		// Asks for one permission per request. The answer comes back through the activity's result
		// method with the same requestCode.
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
	}

	/** true when there is at least one result and every one is granted. */
	public static boolean verifyPermissions(int[] grantResults) {
		// A null or empty array counts as not granted, so a cancelled request never reads as
		// success.
		if (grantResults == null || grantResults.length < 1) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static boolean isGranted(int[] grantResults) {
		return verifyPermissions(grantResults);
	}

	public static boolean isAllGranted(int[] grantResults) {
		return verifyPermissions(grantResults);
	}

	public static void setCallback(PermissionCallback permissionCallback) {
		callback = permissionCallback;
	}

	public static void setPermissionCallback(PermissionCallback permissionCallback) {
		callback = permissionCallback;
	}

	/** Hands a result to the registered screen, once. */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The listener is cleared before it is called, so a listener that registers again inside
		// its own call is kept for the next result. With nothing registered, the result is
		// dropped.
		PermissionCallback target = callback;
		callback = null;
		if (target != null) {
			target.onPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
