/*
 * lock and unlock each just set the requested orientation and keep no count, so one unlock ends
 * any number of locks.
 */
package ru.al.fontviewer;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Keeps the screen orientation while a load runs, so the activity is not recreated under its
 * task.
 */
public class UiLock
{
    private final Activity activity;

    public UiLock(Activity activity)
    {
        this.activity = activity;
    }

    public void lock()
    {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public void unlock()
    {
        // UNSPECIFIED hands the choice back to the system, not to the orientation held before
        // lock.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
