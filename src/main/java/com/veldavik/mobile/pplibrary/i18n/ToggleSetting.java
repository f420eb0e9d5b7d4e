package com.veldavik.mobile.pplibrary.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.annimon.stream.Optional;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.Strings;

/**
 * Toggle setting that displays a text and a toggle switch.
 */
public class ToggleSetting extends RelativeLayout {

    // Views
    private LinearLayout containerView;
    private PPTextView labelView;
    private ToggleSwitch toggleSwitch;

    public ToggleSetting(final Context context) {
        super(context);
        // This is the only constructor without an AttributeSet argument.
        build(Optional.<AttributeSet>empty());
    }

    public ToggleSetting(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        build(Optional.ofNullable(attrs));
    }

    public ToggleSetting(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        build(Optional.ofNullable(attrs));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ToggleSetting(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        build(Optional.ofNullable(attrs));
    }

    private void build(final Optional<AttributeSet> attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.toggle_setting, this);

        // The layout must provide these ids with these exact types, or the casts throw.
        containerView = (LinearLayout) findViewById(R.id.settingContainer);
        labelView = (PPTextView) findViewById(R.id.label);

        // Skipped in editor previews. A missing or literal text attribute yields 0, which is
        // passed to Strings.get as is.
        if (!isInEditMode() && attrs.isPresent()) {
            labelView.setText(Strings.get(attrs.get().getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0)));
        }

        toggleSwitch = (ToggleSwitch) findViewById(R.id.toggleSwitch);
    }

    /**
     * Get the container view.
     *
     * @return the container view
     */
    public LinearLayout getContainerView() {
        return containerView;
    }

    /**
     * Get the label view.
     *
     * @return the label view
     */
    public PPTextView getLabelView() {
        return labelView;
    }


    /**
     * Get the toggle switch.
     *
     * @return the toggle switch
     */
    public ToggleSwitch getToggleSwitch() {
        return toggleSwitch;
    }

    /**
     * Enable or disable this component to receive gestures and user input.
     *
     * @param enabled true to enable the component, false to disable it
     */
    public void setInputEnabled(final boolean enabled) {
        // Dims only the label here. The switch dims itself, and neither change touches
        // View.setEnabled.
        labelView.setAlpha(enabled ? 1.f : 0.5f);
        toggleSwitch.setInputEnabled(enabled);
    }
}
