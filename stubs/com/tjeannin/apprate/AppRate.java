/*
 * Small working replacement for the AppRate rating-prompt library (not served by a registry). It
 * counts launches and notes the first launch's time in preferences, notes a crash of the app, and
 * shows the given dialog once, on the launch that meets both minimums.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class AppRate {
    private static final String PREFS = "apprate";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Activity activity;
    private AlertDialog.Builder dialog;
    private boolean showIfAppHasCrashed = true;
    private long minDays = 0;
    private long minLaunches = 0;

    public AppRate(Activity activity) {
        this.activity = activity;
    }

    public AppRate setShowIfAppHasCrashed(boolean show) {
        this.showIfAppHasCrashed = show;
        return this;
    }

    public AppRate setCustomDialog(AlertDialog.Builder dialog) {
        this.dialog = dialog;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long days) {
        this.minDays = days;
        return this;
    }

    public AppRate setMinLaunchesUntilPrompt(long launches) {
        this.minLaunches = launches;
        return this;
    }

    /**
     * Counts this launch and shows the dialog when it is due.
     */
    public void init() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long launches = prefs.getLong("launch_count", 0) + 1;
        long firstLaunch = prefs.getLong("first_launch", now);
        prefs.edit().putLong("launch_count", launches).putLong("first_launch", firstLaunch).apply();

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof CrashNoter) {
            previous = ((CrashNoter) previous).previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashNoter(prefs, previous));

        boolean due = launches >= minLaunches && now - firstLaunch >= minDays * DAY_MILLIS;
        boolean crashed = prefs.getBoolean("app_has_crashed", false);
        if (due && dialog != null && !prefs.getBoolean("prompted", false) && (showIfAppHasCrashed || !crashed)) {
            prefs.edit().putBoolean("prompted", true).apply();
            dialog.show();
        }
    }

    private static class CrashNoter implements Thread.UncaughtExceptionHandler {
        private final SharedPreferences prefs;
        private final Thread.UncaughtExceptionHandler previous;

        CrashNoter(SharedPreferences prefs, Thread.UncaughtExceptionHandler previous) {
            this.prefs = prefs;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            prefs.edit().putBoolean("app_has_crashed", true).commit();
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }
}
