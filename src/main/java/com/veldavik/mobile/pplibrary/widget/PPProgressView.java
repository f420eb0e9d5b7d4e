/*
 * A ProgressBar that reads two drawables from the PPProgressView styleable attributes when it is
 * constructed. Each call to setStalled stores the flag, installs either the stalled drawable or
 * the progress drawable, and calls the matching stop or start animation hook. The stalled flag
 * starts false, but neither drawable is applied until setStalled is first called.
 */
package com.veldavik.mobile.pplibrary.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.veldavik.mobile.pplibrary.R;

/**
 * Progress bar that switches between an animated progress drawable
 *   and a stalled progress drawable.
 */
public class PPProgressView extends ProgressBar {

    public PPProgressView(Context context) {
        this(context, null);
    }

    public PPProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PPProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every public constructor ends here. The superclass always gets 0 as its style attribute,
     * while defStyleAttr and defStyleRes are used only to resolve the two drawables; a drawable
     * whose attribute is unset comes back null.
     */
    private PPProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, 0);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.PPProgressView, defStyleAttr, defStyleRes);

        progressStalledDrawable = typedArray.getDrawable(R.styleable.PPProgressView_progressStalledDrawable);
        animateDrawable = typedArray.getDrawable(R.styleable.PPProgressView_progressDrawable);

        // Recycling returns the TypedArray to the framework once both drawables are read, so it
        // must not be used after this line.
        typedArray.recycle();
    }

    // Drawables

    private final Drawable progressStalledDrawable;
    private final Drawable animateDrawable;

    // Public Methods

    public boolean isStalled() {
        return stalled;
    }

    /**
     * Each call replaces the progress drawable and calls an animation hook, even when the state
     * has not changed.
     */
    public void setStalled(boolean stalled) {
        this.stalled = stalled;

        if(this.stalled) {
            setProgressDrawable(progressStalledDrawable);
            stopProgressAnimation();
        } else {
            setProgressDrawable(animateDrawable);
            startProgressAnimation();
        }
    }

    // Private Methods

    private void startProgressAnimation() {
        // TODO start animation
    }

    private void stopProgressAnimation() {
        // TODO stop animation
    }

    // Private variables

    private boolean stalled;
}
