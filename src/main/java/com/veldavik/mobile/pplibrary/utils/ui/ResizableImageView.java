/*
 * ImageView that, once a bitmap is given through setImageBitmap, sizes itself to the offered width
 * and a height that keeps that bitmap's aspect ratio. Without a bitmap it measures as a plain
 * ImageView.
 */
package com.veldavik.mobile.pplibrary.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

    private Bitmap mBitmap;

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (mBitmap != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Multiplies before dividing, to keep integer precision. A 1080 px width with an
            // 800×600 bitmap gives 1080 × 600 / 800 = 810.
            setMeasuredDimension(width, width * mBitmap.getHeight() / mBitmap.getWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Remembers the bitmap for onMeasure. Images set through other ImageView setters leave
        // mBitmap unchanged.
        super.setImageBitmap(mBitmap = bm);
    }
}
