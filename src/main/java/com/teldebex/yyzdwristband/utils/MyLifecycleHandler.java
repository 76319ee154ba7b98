package com.teldebex.yyzdwristband.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered by MyApplocation: keeps the open activities and how many are started, so the app
 * knows whether it is in the foreground and can close every screen on exit.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final List<Activity> activities = new ArrayList<>();
    /**
     * Raised on every start and lowered on every stop, so it counts the started activities not yet
     * stopped. 0 means the app is in the background.
     */
    private static int started = 0;

    public static boolean isApplicationInForeground() {
        return started > 0;
    }

    /** Finishes every open activity and ends the process. */
    public static void appExit() {
        // The loop iterates a copy so removals by onActivityDestroyed cannot disturb it.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
        // The process ends at once, so finished activities may never reach onDestroy.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
