/*
 * Holds the activity only to build a UiLock for it on the click. No text is read, so the text box
 * keeps its content.
 */
package ru.al.fontviewer;

import android.content.DialogInterface;

/**
 * The large file dialog's cancel button: frees the UI that loadTextFile locked.
 */
public class LargeFileCancelListener implements DialogInterface.OnClickListener
{
    private final MainActivity activity;

    public LargeFileCancelListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        new UiLock(activity).unlock();
    }
}
