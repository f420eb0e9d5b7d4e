package com.veldavik.mobile.pplibrary.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a collapsed list detail view: the view becomes visible at the start height and grows to
 * the height its content measures, then goes back to wrap_content. The content is measured when
 * the animation first runs, so children added after construction count.
 */
public class PListExpandAnimation extends Animation {

    private static final long DURATION_MS = 250;

    private final View target;
    private final int startHeight;
    private int endHeight = -1;

    public PListExpandAnimation(View target, int startHeight) {
        this.target = target;
        this.startHeight = startHeight;
        setDuration(DURATION_MS);
        target.getLayoutParams().height = startHeight;
        target.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (endHeight < 0) {
            endHeight = measureContentHeight();
        }
        if (interpolatedTime >= 1f) {
            target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            target.getLayoutParams().height = startHeight + (int) ((endHeight - startHeight) * interpolatedTime);
        }
        target.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    /**
     * Measures against the parent's inner width less the target's margins; a match_parent target
     * takes that width exactly. Before the parent is laid out the width is left open.
     */
    private int measureContentHeight() {
        int width = 0;
        if (target.getParent() instanceof View) {
            View parent = (View) target.getParent();
            width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            if (target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
                width -= margins.leftMargin + margins.rightMargin;
            }
        }
        int widthMode = target.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT
                ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, widthMode)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        target.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return target.getMeasuredHeight();
    }
}
