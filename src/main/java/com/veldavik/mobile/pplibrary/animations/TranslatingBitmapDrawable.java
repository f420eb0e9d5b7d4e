/*
 * Positions a bitmap drawable by moving its bounds rectangle. The setters move one axis to a new
 * origin and keep the current width or height, and the getters read the top-left corner of the
 * bounds.
 */
package com.veldavik.mobile.pplibrary.animations;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

/**
 * Override a BitmapDrawable so that its x,y position on a canvas can be easily set.
 */
class TranslatingBitmapDrawable extends BitmapDrawable {

    public TranslatingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public TranslatingBitmapDrawable(Resources res, String filepath) {
        super(res, filepath);
    }

    public TranslatingBitmapDrawable(Resources res, InputStream is) {
        super(res, is);
    }

    /**
     * Works on a copy of the bounds so the change goes through setBounds. For example, bounds from
     * 10 to 60 (width 50) with x = 100 become 100 to 150. Setting the y position does the same
     * with top and height.
     */
    public void setXPosition(int x) {
        Rect tmp = new Rect(getBounds());
        int w = tmp.width();
        tmp.left = x;
        tmp.right = x + w;
        setBounds(tmp);
    }

    public int getXPosition() {
        return getBounds().left;
    }

    public void setYPosition(int y) {
        Rect tmp = new Rect(getBounds());
        int h = tmp.height();
        tmp.top = y;
        tmp.bottom = y + h;
        setBounds(tmp);
    }

    public int getYPosition() {
        return getBounds().top;
    }
}
