/*
 * Holds the task itself and reaches the activity through the task's activity field in order to
 * unlock.
 */
package ru.al.fontviewer;

import android.content.DialogInterface;

/**
 * The progress dialog's cancel button: stops the text file load and frees the UI, as
 * onPostExecute does not run for a cancelled task.
 */
public class LoadCancelListener implements DialogInterface.OnClickListener
{
    private final MainActivity.AsyncTaskTextFileLoad task;

    public LoadCancelListener(MainActivity.AsyncTaskTextFileLoad task)
    {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // cancel(true) also interrupts the background thread, so a read that is waiting stops too.
        task.cancel(true);
        new UiLock(task.activity).unlock();
    }
}
