/*
 * Looks up the input method service through the activity on every focus change, then asks it to
 * show the keyboard for the view or to hide it from the view's window.
 */
package ru.al.fontviewer;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the soft keyboard while the text box has the focus and hides it when the focus goes.
 */
public class EditTextFocusListener implements View.OnFocusChangeListener
{
    private final MainActivity activity;

    public EditTextFocusListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus)
    {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(hasFocus)
        {
            keyboard.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            // Hiding goes by the window token, not the view, because the view has just lost the
            // focus that the keyboard was shown for.
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
