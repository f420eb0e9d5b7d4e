/*
 * A compound view that shows a ticket's name and a whole-number count, with increment and
 * decrement buttons that move the count by `step`, clamped between `minValue` and `maxValue`. A
 * tap changes the count once through `onClick`. A long press posts a single reusable Runnable that
 * changes the count and reposts itself every 300 ms. The buttons' touch listener removes that
 * Runnable on release or cancel. Callers read the result through `getValue` and `getTicketId`
 * after configuring the view with `setTicket`, `setStep`, `setMinValue`, `setMaxValue` and
 * `setDefaultValue`.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.transit.utils.PTTicket;
import com.veldavik.mobile.pplibrary.utils.PLog;

import java.util.Locale;

public class TicketItem extends LinearLayout implements View.OnClickListener, View.OnLongClickListener{
    private final Context context;
    private TextView inputText;
    private TextView ticketType;
    /**
     * Upper bound for the clamp in `setValueInternal`, 10 until `setMaxValue` runs. `minValue` and
     * `step` start at 0, so the buttons change nothing until `setStep` gives a non-zero step.
     */
    private int maxValue = 10;
    private int minValue;
    private int step;
    /**
     * When set, holds one label per value from `minValue` upward, indexed by `mValue - minValue`
     * in `updateInputTextView`. When it is null, the number itself is shown.
     */
    private String[] mDisplayedValues;
    /**
     * Current count returned by `getValue`. Only `setDefaultValue` and `setValueInternal` write
     * it.
     */
    private int mValue;
    private PressedStateHelper mPressedStateHelper;
    private PTTicket ticket;
    /**
     * Pressed flags for the two buttons. `PressedStateHelper` writes them and its `cancel` clears
     * them.
     */
    private boolean mIncrementVirtualButtonPressed;
    private boolean mDecrementVirtualButtonPressed;
    /**
     * Milliseconds between repeated steps while a button is held after a long press.
     */
    private static final long DEFAULT_LONG_PRESS_UPDATE_INTERVAL = 300;
    private ChangeCurrentByOneFromLongPressCommand mChangeCurrentByOneFromLongPressCommand;

    public TicketItem(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public TicketItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        init();
    }

    private void init(){
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(layoutParams);

        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's children are added to this view, so the
        // `findViewById` calls below find the buttons and text views.
        layoutInflater.inflate(R.layout.transit_ticket_item, this, true);
        mPressedStateHelper = new PressedStateHelper();

        Button incrementButton = (Button)this.findViewById(R.id.incrementButton);
        Button decrementButton = (Button)this.findViewById(R.id.decrementButton);

        incrementButton.setOnClickListener(this);
        decrementButton.setOnClickListener(this);

        incrementButton.setOnLongClickListener(this);
        decrementButton.setOnLongClickListener(this);

        // Each button has click, long-click and touch listeners. The touch listener returns false,
        // so the other two still fire.
        incrementButton.setOnTouchListener(buttonOnTouchListener);
        decrementButton.setOnTouchListener(buttonOnTouchListener);

        inputText = (TextView)this.findViewById(R.id.ticket);
        ticketType = (TextView)this.findViewById(R.id.ticketType);
        // `minValue` is still 0 here, because `setMinValue` can only be called after construction.
        inputText.setText(minValue + "");
    }

    public void setTicket(PTTicket ticket){
        this.ticket = ticket;
        setTicketType();
    }

    public void setMaxValue(int max){
        this.maxValue = max;
    }

    public void setMinValue(int min){
        this.minValue = min;
        // Only the lower bound and the shown text change. `mValue` keeps its old value, and the
        // new bound is applied at the next button press.
        inputText.setText(minValue+"");
    }

    /**
     * Sets the count directly, with no clamp to `minValue` or `maxValue`.
     */
    public void setDefaultValue(int defaultVal){
        inputText.setText(defaultVal+"");
        this.mValue = defaultVal;
    }

    public int getValue(){
        return mValue;
    }

    private void setTicketType(){
        if(ticket != null){
            ticketType.setText(ticket.getName());
        }
    }

    public String getTicketId(){
        if(ticket != null){
            return ticket.getId();
        }
        // Fallback id returned when no ticket has been given through `setTicket`.
        return "0";
    }

    public void setStep(int incremenValue){
        this.step = incremenValue;
    }

    private void changeValueByOne(boolean increment) {
        if(increment){
            setValueInternal(mValue + step);
        } else{
            setValueInternal(mValue - step);
        }
    }

    private void setValueInternal(int current) {
        // The equality test runs before the clamp, so a request already at the bound still reaches
        // the clamp and `updateInputTextView`.
        if (mValue == current) {
            return;
        }
        // Example: min 0, max 10, step 3, value 9. An increment asks for 12, which is clamped to
        // 10. A second increment asks for 13, passes the check above and is clamped to 10 again.
        // `updateInputTextView` then skips `setText` because the text already reads 10.
        current = Math.min(Math.max(current, minValue), maxValue);
        mValue = current;
        updateInputTextView();
        invalidate();
    }

    private void updateInputTextView() {
        /*
         * If we don't have displayed values then use the current number else
         * find the correct value in the displayed values for the current
         * number.
         */
        String text = (mDisplayedValues == null) ? formatNumber(mValue) : mDisplayedValues[mValue
                - minValue];
        // Empty text is never written. Text equal to what is already shown is not written again.
        if (!TextUtils.isEmpty(text) && !text.equals(inputText.getText().toString())) {
            inputText.setText(text);
        }
    }

    private String formatNumber(int value) {
        return formatNumberWithLocale(value);
    }

    private static String formatNumberWithLocale(int value) {
        // Uses the default locale, so the digits follow the device's number formatting.
        return String.format(Locale.getDefault(), "%d", value);
    }

    @Override
    public void onClick(View v) {
        inputText.clearFocus();
        if (v.getId() == R.id.incrementButton) {
            changeValueByOne(true);
        } else if (v.getId() == R.id.decrementButton) {
            changeValueByOne(false);
        }
    }

    @Override
    public boolean onLongClick(View v) {

        inputText.clearFocus();
        if (v.getId() == R.id.incrementButton) {
            postChangeCurrentByOneFromLongPress(true, 0);
        } else {
            postChangeCurrentByOneFromLongPress(false, 0);
        }
        // Returning true consumes the long press, so Android does not also deliver a click when
        // the finger lifts.
        return true;
    }

    /**
     * Only one command instance ever exists. Any pending run is removed before reposting, so a new
     * long press restarts the repeat chain instead of adding a second one. With a delay of 0, the
     * first step runs on the next pass of the UI thread's queue.
     */
    private void postChangeCurrentByOneFromLongPress(boolean increment, long delayMillis) {
        if (mChangeCurrentByOneFromLongPressCommand == null) {
            mChangeCurrentByOneFromLongPressCommand = new ChangeCurrentByOneFromLongPressCommand();
        } else {
            removeCallbacks(mChangeCurrentByOneFromLongPressCommand);
        }
        mChangeCurrentByOneFromLongPressCommand.setStep(increment);
        postDelayed(mChangeCurrentByOneFromLongPressCommand, delayMillis);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        PLog.i("Inside touchevent()");

        // A disabled item returns false, so the touch is passed back up to its parent.
        if (!isEnabled()) {
            PLog.i("not enabled");
            return false;
        }
        // Masking removes the pointer-index bits from the action code before it is compared.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                PLog.i("Action up");
                removeChangeCurrentByOneFromLongPress();
                mPressedStateHelper.cancel();
                break;
        }
        return true;
    }

    private void removeChangeCurrentByOneFromLongPress() {
        if (mChangeCurrentByOneFromLongPressCommand != null) {
            this.removeCallbacks(mChangeCurrentByOneFromLongPressCommand);
        }
    }

    /**
     * Stops the long-press repeat and resets `PressedStateHelper`'s mode, button and flags.
     */
    private void removeAllCallbacks() {
        if (mChangeCurrentByOneFromLongPressCommand != null) {
            removeCallbacks(mChangeCurrentByOneFromLongPressCommand);
        }
        mPressedStateHelper.cancel();
    }

    private final OnTouchListener buttonOnTouchListener = (v, event) -> {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (v.getId() == R.id.incrementButton) {
                    removeAllCallbacks();
                } else {
                    removeAllCallbacks();
                }
                break;

            default:
                break;
        }
        // Returns false so the buttons still run their own click and long-click handling. Only
        // ACTION_UP and ACTION_CANCEL, on either button, are acted on here to stop the repeat and
        // clear the pressed flags.
        return false;
    };


    /**
     * Each run changes the count by one step and reposts itself after 300 ms, so the count keeps
     * moving until `removeCallbacks` takes it off the queue. A hold lasting one second past the
     * long-press trigger runs it at 0, 300, 600 and 900 ms, which is four steps.
     */
    class ChangeCurrentByOneFromLongPressCommand implements Runnable {
        private boolean mIncrement;

        /**
         * Stores only the direction. The amount comes from the outer `step` field.
         */
        private void setStep(boolean increment) {
            mIncrement = increment;
        }

        @Override
        public void run() {
            changeValueByOne(mIncrement);
            postDelayed(this, DEFAULT_LONG_PRESS_UPDATE_INTERVAL);
        }
    }

    /**
     * Sets and toggles the outer pressed flags according to `mMode` and `mManagedButton`. `cancel`
     * resets both fields to 0.
     */
    class PressedStateHelper implements Runnable {
        public static final int BUTTON_INCREMENT = 1;
        public static final int BUTTON_DECREMENT = 2;

        private final int MODE_PRESS = 1;
        private final int MODE_TAPPED = 2;

        private int mManagedButton;
        private int mMode;

        public void cancel() {
            mMode = 0;
            mManagedButton = 0;
            // Drops any delayed run of this helper that is still queued, so a tap cycle cannot
            // flip a flag after `cancel`.
            removeCallbacks(this);
            if (mIncrementVirtualButtonPressed) {
                mIncrementVirtualButtonPressed = false;
            }
            mDecrementVirtualButtonPressed = false;
        }

        @Override
        public void run() {
            // A mode of 0, as left by `cancel`, matches neither case, so `run` then does nothing.
            switch (mMode) {
                case MODE_PRESS: {
                    switch (mManagedButton) {
                        case BUTTON_INCREMENT: {
                            mIncrementVirtualButtonPressed = true;
                        }
                        break;
                        case BUTTON_DECREMENT: {
                            mDecrementVirtualButtonPressed = true;
                        }
                        break;
                    }
                }
                break;
                case MODE_TAPPED: {
                    switch (mManagedButton) {
                        case BUTTON_INCREMENT: {
                            if (!mIncrementVirtualButtonPressed) {
                                // Turning the flag on also schedules another run after the system
                                // pressed-state duration. That run flips the flag back off, so a
                                // tap shows as pressed only briefly.
                                postDelayed(this, ViewConfiguration.getPressedStateDuration());
                            }
                            mIncrementVirtualButtonPressed = !mIncrementVirtualButtonPressed;
                        }
                        break;
                        case BUTTON_DECREMENT: {
                            if (!mDecrementVirtualButtonPressed) {
                                postDelayed(this, ViewConfiguration.getPressedStateDuration());
                            }
                            mDecrementVirtualButtonPressed = !mDecrementVirtualButtonPressed;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
}
