/*
 * AppCompatSpinner whose setSelection(int) leaves the selection unchanged and only calls the
 * item-selected listener with the given position, so choosing the current position again still
 * notifies.
 */
package dev.brasano.videouploader.tags;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class CustomSpinner extends AppCompatSpinner {

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, int mode) {
        super(context, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        if (getOnItemSelectedListener() != null) {
            // The position is also passed as the id; getSelectedView() is the view of the current
            // selection, not necessarily that of position. With no listener set, the call does
            // nothing.
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, position);
        }
    }
}
