/*
 * Provides a full-screen clickable layer that tints whatever lies beneath it with the tutorial
 * overlay colour at overlayAlpha, then draws its own children on top. Each draw paints into an
 * offscreen bitmap through render(), copies it to the canvas, and then lets the children draw.
 * render is package-private and not final, so it can be overridden in this package to add to the
 * offscreen picture.
 */
package com.veldavik.mobile.pplibrary.tutorials;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class TutorialOverlayView extends RelativeLayout {

    public TutorialOverlayView(Context context) {
        super(context);
        build();
    }

    public TutorialOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public TutorialOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    TutorialOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build();
    }

    private void build() {
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Clickable, so touches stop at this layer instead of reaching the activity below.
        setClickable(true);
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A view-sized ARGB_8888 bitmap is allocated and recycled on every draw; createBitmap
        // throws if the width or height is zero, so this needs a laid-out view.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        render(new Canvas(bitmap));
        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
        // Children are drawn after the bitmap, so they appear above the tint.
        super.dispatchDraw(canvas);
    }

    void render(Canvas canvas) {
        renderOverlay(canvas);
    }

    /**
     * The default of 0.7 becomes Math.round(0.7 * 255) = 179 out of 255.
     */
    float overlayAlpha = 0.7f;
    private void renderOverlay(Canvas canvas) {
        Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(ViewUtils.getColor(getContext(), R.color.tutorial_overlay_color));
        // This replaces any alpha carried by the colour resource.
        overlayPaint.setAlpha(Math.round(overlayAlpha * 255f));
        canvas.drawRect(new RectF(0, 0, getWidth(), getHeight()), overlayPaint);
    }

    public void setOverlayAlpha(float overlayAlpha) {
        this.overlayAlpha = overlayAlpha;
    }


}
