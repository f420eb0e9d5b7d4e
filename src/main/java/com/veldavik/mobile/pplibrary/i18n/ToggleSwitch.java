package com.veldavik.mobile.pplibrary.i18n;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.veldavik.mobile.pplibrary.R;

/**
 * Toggle switch that can be toggled on/off.
 */
public class ToggleSwitch extends RelativeLayout implements View.OnClickListener {

    private OnToggleCallback onToggleCallback;

    // State
    private boolean enabled;
    /**
     * Input starts enabled. The enabled field holds the on/off state, not the View enabled flag.
     */
    private boolean inputEnabled = true;

    // Views
    private View slider;
    private View containerOn;
    private View containerOff;

    // Toggle positioning
    private float slideDistance;

    // Toggle animation
    private ObjectAnimator toggleOn;
    private ObjectAnimator toggleOff;

    // Crossfading the containers
    private boolean crossfading;

    public ToggleSwitch(final Context context) {
        super(context);
        build();
    }

    public ToggleSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public ToggleSwitch(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ToggleSwitch(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build();
    }

    private void build() {
        LayoutInflater.from(getContext()).inflate(R.layout.toggle_switch, this);

        // The click listener sits on the inner container, not on this view.
        findViewById(R.id.switchContainer).setOnClickListener(this);

        containerOn = findViewById(R.id.containerOn);
        containerOff = findViewById(R.id.containerOff);
        slider = findViewById(R.id.slider);
        // Travel is width minus height. For example, 50dp wide and 30dp tall give 20dp. x=0 is the
        // off position and x=slideDistance is the on position.
        slideDistance = (getResources().getDimension(R.dimen.toggle_switch_width) - getResources().getDimension(R.dimen.toggle_switch_height));

        // toggleOn animates to x=0, the position setEnabled(false) uses. toggle(true) therefore
        // runs toggleOff, and toggle(false) runs toggleOn.
        toggleOn = ObjectAnimator.ofFloat(slider, "x", slideDistance, 0.0f).setDuration(150);
        toggleOff = ObjectAnimator.ofFloat(slider, "x", 0.0f, slideDistance).setDuration(150);
    }

    /**
     * Toggle to state and inform if the state is changed.
     *
     * @param on true to toggle on, false to toggle off
     */
    public void toggle(final boolean on) {
        toggle(on, false);
    }

    /**
     * Toggle on/off state and inform if the state is changed.
     *
     * @param on     true to toggle on, false to toggle off
     * @param silent true to disable callback
     */
    public void toggle(final boolean on, final boolean silent) {
        // Dropped, not queued, while any slide or crossfade runs or when the state already
        // matches. No callback fires in those cases.
        if (enabled != on && !toggleOn.isRunning() && !toggleOff.isRunning() && !crossfading) {
            enabled = on;

            if (enabled) {
                toggleOff.start();
                // The crossfade runs 80ms toward on and 255ms toward off, while the slide takes
                // 150ms either way.
                crossfade(containerOn, containerOff, 80);
            } else {
                toggleOn.start();
                crossfade(containerOff, containerOn, 255);
            }

            // Fires after the state is set and the animations have started, so the callback sees
            // the new isEnabled value.
            if (!silent && onToggleCallback != null) {
                onToggleCallback.onToggle(enabled);
            }
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Jumps without the slide animation and never fires the callback. super.setEnabled is not
        // called, so clicks are still handled.
        this.enabled = enabled;

        if (this.enabled) {
            slider.setX(slideDistance);
            // A 1ms crossfade still sets crossfading, so a toggle call in that window is dropped.
            crossfade(containerOn, containerOff, 1);
        } else {
            slider.setX(0.0f);
            crossfade(containerOff, containerOn, 1);
        }
    }

    /**
     * Crossfade start view to end view.
     *
     * @param start view that is hidden
     * @param end   view that is shown
     */
    private void crossfade(final View start, final View end, final int duration) {
        // Cleared only by the start view's end listener.
        crossfading = true;

        end.setAlpha(0.0f);
        end.setVisibility(View.VISIBLE);
        // The null listener discards any listener left on this view from an earlier crossfade, so
        // it cannot hide the view being shown.
        end.animate().alpha(1.0f).setDuration(duration).setListener(null);

        start.animate().alpha(0.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                start.setVisibility(View.GONE);
                crossfading = false;
            }
        });
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set the on toggle callback.
     *
     * @param onToggleCallback the on toggle callback
     */
    public void setOnToggleCallback(final OnToggleCallback onToggleCallback) {
        this.onToggleCallback = onToggleCallback;
    }

    /**
     * Enable or disable this component to receive gestures and user input.
     *
     * @param enabled true to enable the component, false to disable it
     */
    public void setInputEnabled(final boolean enabled) {
        inputEnabled = enabled;
        // Half opacity applies to the whole switch.
        setAlpha(inputEnabled ? 1.0f : 0.5f);
    }

    @Override
    public void onClick(final View v) {
        // Only user clicks are blocked. toggle and setEnabled still work while input is disabled.
        if (inputEnabled) {
            toggle(!enabled);
        }
    }

    /**
     * Callback to inform when the toggle state is changed.
     */
    public interface OnToggleCallback {
        /**
         * The toggle has changed to a new state.
         *
         * @param state the new toggle state
         */
        void onToggle(final boolean state);
    }
}
