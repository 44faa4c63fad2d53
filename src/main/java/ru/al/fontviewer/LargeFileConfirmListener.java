/*
 * Keeps the path given when the prompt was built and hands it to a new load task on the click.
 */
package ru.al.fontviewer;

import android.content.DialogInterface;

/**
 * The large file dialog's confirm button: loads the file.
 */
public class LargeFileConfirmListener implements DialogInterface.OnClickListener
{
    private final MainActivity activity;
    private final String filePath;

    public LargeFileConfirmListener(MainActivity activity, String filePath)
    {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The task is an inner class of MainActivity, so it is built through the activity
        // instance. Each click makes a fresh task, because an AsyncTask can execute only once.
        activity.new AsyncTaskTextFileLoad(activity, filePath).execute();
    }
}
