/*
 * Opens other apps and media links from an activity, falling back step by step when the first
 * choice fails. launchOrInstallApp tries the installed app's launcher intent, then a market: link,
 * then the https store page. openMediaUrl records the media on the player manager and hands its
 * URL to any viewer, falling back to DomainManager.openLink. isPackageInstalled answers by
 * querying package info.
 */
package com.jalrolix.mocha.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.jalrolix.mocha.activity.BaseSlidingFragmentActivity;
import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.app.timorleste.R;
import com.jalrolix.mocha.database.model.MediaModel;
import com.jalrolix.mocha.log.AppLogger;

public class AppLauncherHelper {
    private static final String TAG = "r";

    /**
     * Returns whatever the config manager holds under this fixed key; no default is applied here.
     */
    public static String getKeengPackageName(ApplicationController application) {
        return application.getConfigManager().getConfig("android.keeng.package.name");
    }

    public static void launchPackage(BaseSlidingFragmentActivity activity, ApplicationController application, String packageName) {
        launchOrInstallApp(activity, packageName);
    }

    public static void openMediaUrl(BaseSlidingFragmentActivity activity, MediaModel media, ApplicationController application) {
        String url = media.getUrl();
        // A null or empty URL only shows the undefined-error toast, so no player state or tracking
        // event is touched.
        if (TextUtils.isEmpty(url)) {
            activity.showToast(activity.getResources().getString(R.string.e601_error_but_undefined), 1);
        } else {
            // The model is made current before the launch attempt, so it stays recorded even when
            // the fallback path runs.
            application.getPlayerManager().setCurrentModel(media);
            activity.trackingEvent(
                    R.string.ga_category_keeng,
                    R.string.ga_action_interaction,
                    R.string.ga_label_listen_song);
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(url));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(browserIntent);
            } catch (Exception e) {
                // Any failure to start the viewer, not only a missing handler, sends the URL to
                // DomainManager instead.
                AppLogger.error(TAG, "PackageManager.NameNotFoundException", e);
                // open web with out keeng app
                DomainManager.getInstance(activity).openLink(
                        activity, url);
            }
        }
    }

    public static void launchOrInstallApp(BaseSlidingFragmentActivity activity, String packageName) {
        PackageManager packageManager = activity.getPackageManager();
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage yields null when the package is absent or has no launcher
            // entry; throwing here routes that case into the same store fallback as any other
            // launch failure.
            if (intent == null) {
                throw new PackageManager.NameNotFoundException();
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            activity.startActivity(intent);
        } catch (Exception e) {
            AppLogger.error(TAG, "NameNotFoundException", e);
            try {
                // The market: scheme is tried first; if no installed activity handles it, the
                // https store page is opened instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException e1) {
                AppLogger.error(TAG, "ActivityNotFoundException", e1);
                activity.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + packageName)
                        )
                );
            }
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            // Installed means getPackageInfo returned without throwing NameNotFoundException;
            // other exceptions reach the caller.
            context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return installed;
    }
}
