/*
 * Draws a horizontal divider under each visible RecyclerView child, spanning the list's width
 * inside its left and right padding. The drawable comes from the theme's listDivider attribute or
 * from a given drawable resource, and its intrinsic height sets the divider's thickness.
 */
package torvevel.com.hotspotsdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] DIVIDER_ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;

    public DividerItemDecoration(Context context) {
        // Index 0 matches the single entry in DIVIDER_ATTRS; the drawable is read before recycle()
        // because the TypedArray must not be used after it is recycled.
        TypedArray a = context.obtainStyledAttributes(DIVIDER_ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
    }

    public DividerItemDecoration(Context context, int drawableId) {
        divider = ContextCompat.getDrawable(context, drawableId);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for(int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The band starts below the child's bottom margin; for example, bottom 200, bottom
            // margin 8 and intrinsic height 2 give a divider from 208 to 210.
            int topMargin = child.getBottom() + params.bottomMargin;
            int bottomMargin = topMargin + divider.getIntrinsicHeight();

            divider.setBounds(left, topMargin, right, bottomMargin);
            divider.draw(c);
        }
    }
}
