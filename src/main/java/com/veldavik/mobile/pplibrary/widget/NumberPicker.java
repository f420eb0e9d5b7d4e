/*
 * A vertical LinearLayout that inflates picker_layout into itself and shows an integer from 0 to
 * 10 in a TextView. The up and down buttons wired in initComponents step the value by one through
 * setValue, which stores the value, updates the label and wraps at either end. The label is
 * written only by setValue, so the starting value 0 is not put on it here.
 */
package com.veldavik.mobile.pplibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;

public class NumberPicker extends LinearLayout {
    private final int minValue = 0;
    private final int maxValue = 10;
    private TextView valueLabel;
    private int value = 0;
    private final int step = 1;

    public NumberPicker(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setOrientation(VERTICAL);
        // Inflating with this as the root attaches the layout's children directly to the picker,
        // so initComponents must run afterwards for findViewById to reach the buttons and the
        // label.
        layoutInflater.inflate(R.layout.picker_layout, this);
        initComponents();
    }

    /**
     * Above 10 wraps to 0. Below 0 wraps to 10.
     */
    private void setValue(int newValue) {
        // In-range values are stored and shown; an out-of-range value recurses once with a bound,
        // which is always in range. Example: value 10 plus step 1 gives 11, above maxValue, so
        // setValue(0) runs and the label shows 0.
        if (newValue >= minValue && newValue <= maxValue) {
            this.value = newValue;
            valueLabel.setText(newValue + "");
        } else if (newValue >= maxValue) {
            // wrap around to the minimum
            setValue(minValue);
        } else {
            // wrap around to the maximum
            setValue(maxValue);
        }
    }

    private void initComponents() {
        findViewById(R.id.spinner_up_button)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        increment();
                    }
                });
        findViewById(R.id.spinner_down_button)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        decrement();
                    }
                });
        // valueLabel is bound only here, and setValue writes to it, so this must run before any
        // button click reaches setValue.
        valueLabel= (TextView) findViewById(R.id.spinner_text);
    }

    private void increment() {
        setValue(value + step);
    }

    private void decrement() {
        setValue(value - step);
    }

}
