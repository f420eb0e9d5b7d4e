/*
 * A Spinner that calls its item-selected listener even when the same position is selected again.
 * The stock Spinner stays silent in that case, so a repeated choice would otherwise go unseen.
 */
package com.veldavik.mobile.pplibrary.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class NoDefaultSpinner extends Spinner {
    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        // The comparison must come before the super call, because afterwards the current position
        // always equals the requested one.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Same rule as the one-argument overload, with the animate flag passed through.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
