package com.veldavik.mobile.pplibrary.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.utils.Strings;

/**
 * EditText that can be translated.
 */
public class PPEditText extends EditText {

    /**
     * There are no attributes here, so the hint is not looked up.
     */
    public PPEditText(final Context context) {
        super(context);
    }

    public PPEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        printAttributeValues(attrs);
    }

    public PPEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        printAttributeValues(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PPEditText(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        printAttributeValues(attrs);
    }

    /**
     * Skip a disabled or hidden next focus by searching once more from it.
     */
    @Override
    public View focusSearch(int direction) {
        // Searches only once more. If the second result is also disabled or hidden, it is returned
        // anyway, and it may be null.
        View nextFocus = super.focusSearch(direction);
        if (nextFocus != null) {
            if (!nextFocus.isEnabled() || !nextFocus.isShown()) {
                nextFocus = nextFocus.focusSearch(direction);
            }
        }
        return nextFocus;
    }

    /**
     * Lookup translated strings and set them to the edit text.
     *
     * @param attrs the XML attributes to lookup the strings
     */
    private void printAttributeValues(final AttributeSet attrs) {
        final String namespace = "http://schemas.android.com/apk/res/android";
        // Only the hint is looked up. The text attribute keeps whatever the super constructor set.
        final int hintResId = attrs.getAttributeResourceValue(namespace, "hint", -1);
        if (hintResId != -1) {
            setHint(Strings.get(hintResId));
        }
    }
}
