package com.veldavik.mobile.pplibrary.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

/**
 * TextView that can be translated.
 */
public class PPTextView extends TextView {

    /**
     * Null unless the textViewType attribute was present at inflation.
     */
    private String fontType;

    /**
     * This constructor has no attributes, so build is skipped entirely.
     */
    public PPTextView(final Context context) {
        super(context);
    }

    public PPTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        build(context, attrs);
    }

    public PPTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        build(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PPTextView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build(context, attrs);
    }

    /**
     * Build the view.
     *
     * @param context the view context
     * @param attrs   the view attributes
     */
    private void build(final Context context, final AttributeSet attrs) {
        // Ignore when enabling editor previews
        if (!isInEditMode()) {
            // In editor previews neither step runs, so the preview shows the resource text and the
            // default typeface, and fontType stays null.
            printAttributeValues(attrs);
            setStyle(context, attrs);
        }
    }

    /**
     * Lookup the translated string and set as the text view's text.
     *
     * @param attrs the XML attributes to lookup strings
     */
    private void printAttributeValues(final AttributeSet attrs) {
        final String namespace = "http://schemas.android.com/apk/res/android";
        // -1 marks a missing or literal text attribute, which leaves the text from the super
        // constructor in place.
        final int resId = attrs.getAttributeResourceValue(namespace, "text", -1);
        if (resId != -1) {
            setText(Strings.get(resId));
        }
    }

    /**
     * Set custom styles to the text view.
     *
     * @param context the view context
     * @param attrs   the view attributes
     */
    private void setStyle(final Context context, final AttributeSet attrs) {
        // The value is read before recycle, because the TypedArray must not be used after it is
        // recycled.
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PPTextView);
        final String fontType = typedArray.getString(R.styleable.PPTextView_textViewType);
        typedArray.recycle();

        // A missing attribute leaves both the typeface and fontType untouched.
        if (fontType != null) {
            this.fontType = fontType;
            applyFont(context, this.fontType);
        }
    }

    /**
     * Apply the named font to the text view.
     *
     * @param context a context
     * @param type    font name to apply
     */
    private void applyFont(final Context context, final String type) {
        // Only "bold" and "light_condensed" are recognised, case-sensitively. Any other value is
        // still stored in fontType but does not change the typeface.
        if (type.equals("bold")) {
            setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        } else if (type.equals("light_condensed")) {
            setTypeface(ViewUtils.getDefaultLightCondensedTypeFace(context));
        }
    }

    /**
     * Get the font type of the text view.
     *
     * @return font type
     */
    public String getFontType() {
        return fontType;
    }
}
