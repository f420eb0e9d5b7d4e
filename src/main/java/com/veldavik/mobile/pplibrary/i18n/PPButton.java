/*
 * A Button whose XML text, when it is given as a string resource, is replaced by the string
 * Strings.get returns for that resource id. Every constructor that receives attributes runs the
 * lookup after super has applied them. The context-only constructor has no attributes, so it does
 * no lookup.
 */
package com.veldavik.mobile.pplibrary.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import com.veldavik.mobile.pplibrary.utils.Strings;

/**
 * Button that can be translated.
 */
public class PPButton extends Button {

    public PPButton(final Context context) {
        super(context);
    }

    public PPButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        printAttributeValues(attrs);
    }

    public PPButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        printAttributeValues(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PPButton(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        printAttributeValues(attrs);
    }

    /**
     * Lookup the translated string and set as the button's text.
     *
     * @param attrs the XML attributes to lookup the string
     */
    private void printAttributeValues(final AttributeSet attrs) {
        final String namespace = "http://schemas.android.com/apk/res/android";
        // This returns -1 when android:text is missing or is a literal rather than a resource
        // reference; the text set by super then stays unchanged.
        final int resId = attrs.getAttributeResourceValue(namespace, "text", -1);
        if (resId != -1) {
            setText(Strings.get(resId));
        }
    }
}
