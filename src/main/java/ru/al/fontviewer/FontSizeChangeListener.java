/*
 * Writes straight into the activity's text box and size label on every change, whether the user
 * moved the bar or code called setProgress. Touch start and stop do nothing.
 */
package ru.al.fontviewer;

import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * The font size seek bar's listener: the progress is the text size in pixels.
 */
public class FontSizeChangeListener implements SeekBar.OnSeekBarChangeListener
{
    private final MainActivity activity;

    public FontSizeChangeListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // COMPLEX_UNIT_PX takes the progress as raw pixels, so a progress of 40 gives a
        // getTextSize() of exactly 40.
        activity.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, progress);
        // The label is the font_size string, a space and the integer. For example, 40 gives that
        // string followed by " 40".
        activity.fontSizeLabel.setText(activity.getString(R.string.font_size) + " " + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }
}
