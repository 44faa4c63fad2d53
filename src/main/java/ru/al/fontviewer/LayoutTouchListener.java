/*
 * The position of the down event is kept in two fields. On the up event, the distance from that
 * position decides whether the gesture was a swipe and which way, and then nextFile or prevFile is
 * called on the activity.
 */
package ru.al.fontviewer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A horizontal swipe on the layout pages through the fonts of a folder: to the left opens the
 * next file, to the right the previous one.
 */
public class LayoutTouchListener implements View.OnTouchListener
{
    private final MainActivity activity;
    private final int touchSlop;
    private float downX;
    private float downY;

    public LayoutTouchListener(Context context, MainActivity activity)
    {
        this.activity = activity;
        // The scaled touch slop is the platform's minimum movement for a drag, so a tap or a small
        // jitter is not taken as a swipe.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            downX = event.getX();
            downY = event.getY();
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {
            float dx = event.getX() - downX;
            // The move must be longer than the slop and wider than it is tall. For example, x 250
            // to 50 at the same height gives dx -200, a swipe to the left.
            if(Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY))
            {
                if(dx < 0)
                {
                    activity.nextFile();
                }
                else
                {
                    activity.prevFile();
                }
            }
        }
        // Returning true claims the down event too. Without that, the up event would not reach
        // this listener.
        return true;
    }
}
