package com.veldavik.mobile.pplibrary.tutorials;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * View superclass for tutorials that focus on an activity layout.
 * Supports a window which allows a portion of the activity's layout to be seen at full alpha.
 */
public class ActivityTutorialView extends TutorialOverlayView {
    //====================================================================================================================================================================================================
    // Constants
    //====================================================================================================================================================================================================
    /**
     * Window types.
     */
    public enum WindowType {
        CIRCLE,
        NONE,
        OVAL,
        RECTANGLE
    }


    //====================================================================================================================================================================================================
    // Member variables
    //====================================================================================================================================================================================================
    private WindowType windowType = WindowType.NONE;
    /**
     * While this is null, no window is drawn even if a type is set.
     */
    private RectF windowBounds;
    /**
     * Ring thickness in canvas pixels, added outside windowBounds.
     */
    private float windowBorderWidth = 38f;


    //====================================================================================================================================================================================================
    // Initialization
    //====================================================================================================================================================================================================
    public ActivityTutorialView(Context context) {
        super(context);
    }

    public ActivityTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityTutorialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public ActivityTutorialView(Context context, AttributeSet attrs, int defStyleAttrs, int defStyleRes) {
        super(context, attrs, defStyleAttrs, defStyleRes);
    }


    //====================================================================================================================================================================================================
    // Rendering
    //====================================================================================================================================================================================================
    /**
     * Override to render a window on top of the background.
     * @param canvas Canvas.
     */
    @Override
    protected void render(Canvas canvas) {
        super.render(canvas);

        // Both a shape and bounds are required; otherwise only the background is drawn.
        if((windowType != WindowType.NONE) && (windowBounds != null)) {
            renderWindow(canvas);
        }
    }

    /**
     * Renders the tutorial's window.
     * @param canvas Canvas.
     */
    private void renderWindow(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The paint's alpha scales with the overlay. For example, an overlayAlpha of 1 gives
        // Math.round(1 * 0.8 * 255) = 204.
        paint.setAlpha(Math.round(overlayAlpha * 0.8f * 255));
        // With SRC_OUT, each drawn pixel replaces what super.render left there, scaled by one
        // minus the existing alpha. The window therefore cuts into the background instead of
        // blending over it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

        // NONE has no case because render only calls this when the type is not NONE and the bounds
        // are set.
        switch(windowType) {
            case CIRCLE: {
                drawCircularWindow(canvas, paint);
                break;
            }

            case RECTANGLE: {
                drawRectangularWindow(canvas, paint);
                break;
            }

            case OVAL: {
                drawEllipticalWindow(canvas, paint);
                break;
            }
        }
    }

    /**
     * Renders a window with a circular shape on top of a background.
     * @param canvas Canvas.
     * @param paint Used to draw the window.
     */
    private void drawCircularWindow(Canvas canvas, Paint paint) {
        // Only the bounds' width sets the circle's size; the height only moves the centre. A
        // 100-wide bound with a 38 border gives an inner radius of 50 and an outer radius of 88.
        float innerWidth = windowBounds.width();
        float innerRadius = innerWidth / 2f;
        float outerRadius = innerRadius + windowBorderWidth;

        canvas.drawCircle(windowBounds.centerX(), windowBounds.centerY(), outerRadius, paint);

        // Colour 0 is fully transparent and also replaces the alpha set earlier. The inner shape
        // must be drawn after the outer one, or the outer draw would cover the hole.
        paint.setColor(0);
        canvas.drawCircle(windowBounds.centerX(), windowBounds.centerY(), innerRadius, paint);
    }

    /**
     * Renders a window with an elliptical shape on top of a background.
     * @param canvas Canvas.
     * @param paint Used to draw the window.
     */
    private void drawEllipticalWindow(Canvas canvas, Paint paint) {
        // Draw background with ellipse.
        canvas.drawOval(getOuterWindowBounds(), paint);

        // Draw inner ellipse.
        paint.setColor(0);
        // Must follow the outer oval, which was drawn first with the partial alpha.
        canvas.drawOval(windowBounds, paint);
    }

    /**
     * Renders a window with a rectangular shape on top of a background.
     * @param canvas Canvas.
     * @param paint Used to draw the window.
     */
    private void drawRectangularWindow(Canvas canvas, Paint paint) {
        // Draw background with rectangle.
        canvas.drawRect(getOuterWindowBounds(), paint);

        // Draw inner rectangle.
        paint.setColor(0);
        // Must follow the outer rectangle, which was drawn first with the partial alpha.
        canvas.drawRect(windowBounds, paint);
    }

    /**
     * Gets the outer bounds
     * @return Rect containing the window outer bounds.
     */
    private RectF getOuterWindowBounds() {
        // The border is added on all four sides, so the outer bounds grow by twice the border. A
        // 100x60 window with a 38 border becomes 176x136.
        float left = windowBounds.left - windowBorderWidth;
        float top = windowBounds.top - windowBorderWidth;
        float right = windowBounds.right + windowBorderWidth;
        float bottom = windowBounds.bottom + windowBorderWidth;
        return new RectF(left, top, right, bottom);
    }


    //====================================================================================================================================================================================================
    // Getters & setters
    //====================================================================================================================================================================================================
    public void setWindowType(WindowType windowType) {
        this.windowType = windowType;
    }

    public WindowType getWindowType() {
        return windowType;
    }

    /**
     * Keeps the caller's RectF itself, so changing that object later changes the window. Nothing
     * here triggers a redraw.
     */
    public void setWindowBounds(RectF windowBounds) {
        this.windowBounds = windowBounds;
    }

    public RectF getWindowBounds() {
        return windowBounds;
    }

    public void setWindowBorderWidth(float windowBorderWidth) {
        this.windowBorderWidth = windowBorderWidth;
    }

    public float getWindowBorderWidth() {
        return windowBorderWidth;
    }
}
