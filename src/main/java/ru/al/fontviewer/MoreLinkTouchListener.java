/*
 * Reads and flips the visibility of the activity's moreInfoView field directly.
 */
package ru.al.fontviewer;

import android.view.MotionEvent;
import android.view.View;

/**
 * Each tap on the "more" link shows the font details where they are hidden and hides them
 * where they show.
 */
public class MoreLinkTouchListener implements View.OnTouchListener
{
    private final MainActivity activity;

    public MoreLinkTouchListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Only the up event flips the visibility, so one tap toggles once. True is returned so
        // that the up event arrives after the down.
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
            // Any state but GONE, INVISIBLE included, counts as shown and turns to GONE.
            boolean hidden = activity.moreInfoView.getVisibility() == View.GONE;
            activity.moreInfoView.setVisibility(hidden ? View.VISIBLE : View.GONE);
        }
        return true;
    }
}
