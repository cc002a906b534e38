/*
 * Answers questions about the foreground task by asking ActivityManager for up to 10 running tasks
 * and inspecting only the first, the most recent. Each check compares activityName with a fully
 * qualified class name taken from that task, so callers must pass the full name. Each check
 * returns false when it fails or when any exception is thrown, such as an empty task list or a
 * SecurityException.
 */
package com.jalrolix.mocha.helper;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import com.jalrolix.mocha.log.AppLogger;

public class ActivityStackChecker {
    private static final String logTag = "a";
    private static ActivityStackChecker instance;

    /**
     * Lazily creates the shared instance on first call. The checker holds no state, so every call
     * behaves the same.
     */
    public static ActivityStackChecker getInstance() {
        if (instance == null) {
            instance = new ActivityStackChecker();
        }
        return instance;
    }

    public boolean isLastActivityInStack(Context context, String activityName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);

            AppLogger.info(logTag, "last activity in stack = " + taskInfo.get(0).topActivity.getClassName());

            // True only when the top task holds exactly one activity and that activity is
            // activityName; a task with numActivities 2 returns false even if the top matches.
            if (taskInfo.get(0).numActivities == 1 && taskInfo.get(0).topActivity.getClassName().equals(activityName)) {
                AppLogger.info(logTag, "this is last activity in the stack");
                return true;
            } else {
                AppLogger.info(logTag, "this is not last activity in the stack");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isActivityOnTop(Context context, String activityName) {
        try {
            AppLogger.info(logTag,"activityName: "+activityName);
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);

            if (taskInfo.get(0).topActivity.getClassName().equals(activityName)) {
                // A matching top activity counts only if the task reports at most two running
                // activities; with three it returns false.
                if (taskInfo.get(0).numRunning <= 2) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isBaseActivity(Context context, String activityName) {
        try {
            AppLogger.info(logTag,"activityName: "+activityName);
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);

            // Compares the root activity of the top task, not the visible one.
            if (taskInfo.get(0).baseActivity.getClassName().equals(activityName)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
