/*
 * Looks up the scroll view through the task's activity on each run, so it acts on whatever
 * activity the task holds at that moment.
 */
package ru.al.fontviewer;

import android.view.View;
import android.widget.ScrollView;

/**
 * Scrolls the text box to its end, so the newest loaded line shows.
 */
public class ScrollRunnable implements Runnable
{
    private final MainActivity.AsyncTaskTextFileLoad task;

    public ScrollRunnable(MainActivity.AsyncTaskTextFileLoad task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        ScrollView scrollView = (ScrollView) task.activity.findViewById(R.id.scrollView);
        // FOCUS_DOWN jumps to the very end rather than by one page.
        scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
