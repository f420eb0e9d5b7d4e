package com.veldavik.mobile.pplibrary.slidemenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Layout of two children: the main content (first child) and a panel (second child) that sits at
 * the bottom showing only its top panel height (the dragger part) and slides up over the content
 * when expanded, to at most the max content height ratio of this layout. expand and collapse
 * animate; when intercepting panel events, the dragger view can also be dragged, and a drag that
 * ends past half way expands.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    private static final long SLIDE_DURATION_MS = 300;

    private View draggerView;
    private int panelHeight;
    private float maxContentHeightRatio = 1f;
    private boolean interceptingPanelEvents;
    private boolean expanded;

    /** 0 collapsed, 1 fully expanded. */
    private float slideOffset;
    private ValueAnimator slideAnimator;

    private final int touchSlop;
    private boolean dragCandidate;
    private boolean dragging;
    private float downY;
    private float downSlideOffset;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The view that is dragged, and the height of the panel part left showing when collapsed.
     */
    public void setDraggerView(View draggerView, int panelHeightPx) {
        this.draggerView = draggerView;
        this.panelHeight = panelHeightPx;
        requestLayout();
    }

    public void setMaxContentHeightRatio(float ratio) {
        maxContentHeightRatio = ratio;
        requestLayout();
    }

    public void setInterceptingPanelEvents(boolean intercepting) {
        interceptingPanelEvents = intercepting;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        expanded = true;
        slideTo(1f);
    }

    public void collapse() {
        expanded = false;
        slideTo(0f);
    }

    private void slideTo(float target) {
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        slideAnimator = ValueAnimator.ofFloat(slideOffset, target);
        slideAnimator.setDuration(SLIDE_DURATION_MS);
        slideAnimator.addUpdateListener(animation -> setSlideOffset((Float) animation.getAnimatedValue()));
        slideAnimator.start();
    }

    private void setSlideOffset(float offset) {
        slideOffset = Math.max(0f, Math.min(1f, offset));
        requestLayout();
    }

    /**
     * A hidden dragger hides the collapsed panel too.
     */
    private int getCollapsedHeight() {
        return draggerView != null && draggerView.getVisibility() == GONE ? 0 : panelHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        int collapsedHeight = getCollapsedHeight();

        if (getChildCount() > 0) {
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight - collapsedHeight), MeasureSpec.EXACTLY));
        }
        if (getChildCount() > 1) {
            View panel = getChildAt(1);
            int maxPanelHeight = Math.max(collapsedHeight, (int) (innerHeight * maxContentHeightRatio));
            panel.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxPanelHeight, MeasureSpec.AT_MOST));
            if (panel.getMeasuredHeight() < collapsedHeight) {
                panel.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(collapsedHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = b - t - getPaddingBottom();
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            content.layout(left, top, left + content.getMeasuredWidth(), top + content.getMeasuredHeight());
        }
        if (getChildCount() > 1) {
            View panel = getChildAt(1);
            int collapsedHeight = getCollapsedHeight();
            int slideRange = panel.getMeasuredHeight() - collapsedHeight;
            int panelTop = bottom - collapsedHeight - Math.round(slideOffset * slideRange);
            panel.layout(left, panelTop, left + panel.getMeasuredWidth(), panelTop + panel.getMeasuredHeight());
        }
    }

    private boolean isInDraggerView(float x, float y) {
        if (draggerView == null || draggerView.getVisibility() != VISIBLE) {
            return false;
        }
        Rect bounds = new Rect(0, 0, draggerView.getWidth(), draggerView.getHeight());
        try {
            offsetDescendantRectToMyCoords(draggerView, bounds);
        } catch (IllegalArgumentException e) {
            // The dragger is not inside this layout.
            return false;
        }
        return bounds.contains((int) x, (int) y);
    }

    private int getSlideRange() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredHeight() - getCollapsedHeight() : 0;
    }

    /**
     * Taps reach the children; a vertical move of more than the touch slop that starts on the
     * dragger view is taken over as a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!interceptingPanelEvents || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                dragCandidate = isInDraggerView(ev.getX(), ev.getY());
                downY = ev.getY();
                downSlideOffset = slideOffset;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragCandidate && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag();
                }
                break;
            default:
                dragCandidate = false;
                break;
        }
        return dragging;
    }

    private void startDrag() {
        dragging = true;
        if (slideAnimator != null) {
            slideAnimator.cancel();
        }
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!interceptingPanelEvents || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragCandidate = isInDraggerView(ev.getX(), ev.getY());
                downY = ev.getY();
                downSlideOffset = slideOffset;
                return dragCandidate;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && dragCandidate && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag();
                }
                if (dragging && getSlideRange() > 0) {
                    setSlideOffset(downSlideOffset + (downY - ev.getY()) / getSlideRange());
                }
                return dragCandidate;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                dragging = false;
                dragCandidate = false;
                if (wasDragging) {
                    if (slideOffset > 0.5f) {
                        expand();
                    } else {
                        collapse();
                    }
                }
                return wasDragging;
            default:
                return dragging;
        }
    }
}
