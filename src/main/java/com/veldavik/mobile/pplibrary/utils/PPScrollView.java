/*
 * A ScrollView whose measured height is capped at 200 dp, converted to pixels for the screen
 * density; the width spec is passed through unchanged.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ScrollView;

public class PPScrollView extends ScrollView {

    private static final int maxHeight = 200;

	public PPScrollView(Context context) {
        super(context);
    }

    public PPScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Limit the height to at most maxHeight dp.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(dpToPx(getResources(), maxHeight), View.MeasureSpec.AT_MOST);
        // The parent's height spec is replaced; AT_MOST lets shorter content keep its height, e.g.
        // at density 2.0 the cap is 400 px, so a 250 px child measures 250 and a 900 px child
        // measures 400 and scrolls.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
    
    /**
     * applyDimension multiplies by the display density and the cast truncates, e.g. 200 dp at
     * density 1.5 gives 300 px.
     */
    private int dpToPx(Resources resources, int dp) {
    	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}
}
