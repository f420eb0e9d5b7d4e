/*
 * EditText that shows a clear icon at its right end while it holds text and keeps an optional
 * drawable at its left end. The touch, text and focus listeners set in build() share the compound
 * drawables. Touch picks an action from where an ACTION_UP lands, text changes show or hide the
 * clear icon, and losing focus hides both the icon and the soft keyboard. Callers can attach
 * Callables for taps on the left drawable and for other taps.
 */
package com.veldavik.mobile.pplibrary.utils.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.concurrent.Callable;

public class ClearableEditText extends EditText {

    private Drawable imgClearButton;

    /**
     * Runs on any ACTION_UP that lands on neither the left drawable nor the clear icon.
     */
    private Callable<Void> focusTouchAction = null;

    private Drawable leftDrawable = null;

    private Callable<Void> leftTouchAction = null;

    public ClearableEditText(Context context) {
        super(context);
        build();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build();
    }

    private void build() {
        // In the layout editor preview no listeners or clear icon are set up, and imgClearButton
        // stays null.
        if (isInEditMode()) return;

        imgClearButton = ViewUtils.getDrawable(getContext(), R.drawable.clear_input_icon);
        hideClearButton();

        setOnTouchListener((view, event) -> {
            // Hit-tests the left edge. With a 48 px drawable and 16 px right padding, an up event
            // at x below 64 triggers leftTouchAction.
            if (leftTouchAction != null && leftDrawable != null && event.getAction() == MotionEvent.ACTION_UP && event.getX() < leftDrawable.getIntrinsicWidth() + getPaddingRight()) {
                try {
                    leftTouchAction.call();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } else if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP && event.getX() > getWidth() - getPaddingRight() - imgClearButton.getIntrinsicWidth()) {
                // Reached on an ACTION_UP over the clear icon when a right drawable is shown. For
                // a 500 px view with 16 px padding and a 40 px icon, this means x > 444.
                setText("");
                hideClearButton();
            } else {
                if (focusTouchAction != null && event.getAction() == MotionEvent.ACTION_UP) {
                    try {
                        focusTouchAction.call();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                // Returning false leaves the touch to EditText, so cursor placement and focus
                // still work. DOWN and MOVE events always end up here.
                return false;
            }
            // Only the ACTION_UP on either drawable is consumed.
            return true;
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Icon visibility follows text length alone, so setText with text shows the icon
                // even without focus.
                if (s.length() > 0) {
                    showClearButton();
                } else {
                    hideClearButton();
                }
            }
        });

        setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (getText().length() > 0) {
                    showClearButton();
                } else {
                    hideClearButton();
                }
            } else {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the soft keyboard when the field loses focus, together with hiding the
                // icon.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                hideClearButton();
            }
        });
    }

    public void setLeftDrawable(Drawable d) {
        leftDrawable = d;
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        // Keeps the clear icon only when there is text, matching what the text watcher would show.
        if (getText().length() > 0) {
            setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, imgClearButton, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        }
    }

    public void setFocusTouchAction(Callable<Void> c) {
        focusTouchAction = c;
    }

    public void setLeftTouchAction(Callable<Void> c) {
        leftTouchAction = c;
    }

    public void callLeftTouchAction() {
        try {
            // A null leftTouchAction throws NullPointerException, which is caught and printed like
            // any other failure of the Callable.
            leftTouchAction.call();
        } catch (Exception e1) {
            e1.printStackTrace();

        }
    }

    public void hideClearButton() {
        // Uses setCompoundDrawables, so leftDrawable is drawn with the bounds it already has.
        // showClearButton assigns intrinsic bounds instead.
        setCompoundDrawables(leftDrawable, null, null, null);
    }

    private void showClearButton() {
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, imgClearButton, null);
    }
}
