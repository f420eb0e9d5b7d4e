/*
 * Drives a multi-screen tutorial: a subclass fills tutorialSteps, begin() routes to the first
 * step's activity, and each step is drawn over whichever activity the router opens. moveForward
 * registers two MobileApp callbacks before calling Router.go, so a plain overlay covers the new
 * activity as it starts and the full step view replaces it once layout completes.
 * currentStepNumber is one-based and is shared by navigation, back-button handling and the step
 * counter; after any move, currentStep is tutorialSteps.get(currentStepNumber - 1). Closing,
 * through the close button or back on step one, goes to onFinish.
 */
package com.veldavik.mobile.pplibrary.tutorials;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.activity.PFragmentActivity;
import com.veldavik.mobile.pplibrary.utils.OnSwipeTouchListener;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

abstract class TutorialManager {

    /**
     * Filled by subclasses before begin(); list order is display order, and a step's index plus
     * one is its step number.
     */
    final ArrayList<TutorialStep> tutorialSteps = new ArrayList<>();
    /**
     * Zero until begin(), then kept between 1 and tutorialSteps.size() by the bounds checks in
     * moveForward and moveBack.
     */
    private int currentStepNumber = 0;
    private TutorialStep currentStep;

    /**
     * Starts the tutorial by moving forward to the first step.
     */
    public void begin() {
        // With currentStepNumber still zero this opens step 1; with an empty step list nothing
        // happens.
        moveForward();
    }

    /**
     * Moves back one step in the tutorial.
     * If there is no previous step, no-op.
     */
    final void moveBack() {
        // Step 1 is the floor, so going back from it does nothing here; overrideBackButtonPress
        // sends a back press on step 1 to onFinish instead.
        if (currentStepNumber > 1) {
            currentStepNumber--;
            currentStep = tutorialSteps.get(currentStepNumber - 1);
            // Unlike moveForward, no render callbacks are registered before leaving.
            Router.back();
        }
    }

    /**
     * Moves forward one step in the tutorial.
     * If there is no next step, no-op.
     */
    private void moveForward() {
        // On the last step a forward move is ignored, so the tutorial ends only through onFinish.
        if (currentStepNumber < tutorialSteps.size()) {
            currentStepNumber++;
            currentStep = tutorialSteps.get(currentStepNumber - 1);
            // Both callbacks are registered before Router.go so they are in place when the new
            // activity starts: the overlay goes on at start and is swapped for the step view after
            // layout.
            MobileApp.notifyNewActivityStarted(activity -> renderTemporaryOverlay(activity));
            MobileApp.notifyActivityLayoutComplete(activity -> renderTutorialStep(activity));
            // The step's own map is changed in place, so the two tutorial flags stay in it on
            // later visits.
            HashMap<String, Object> activityParams = currentStep.getActivityParams();
            activityParams.put("disableSpinner", true);
            activityParams.put("tutorialFlow", true);
            Router.go(currentStep.getActivityClass(), activityParams);
        }
    }

    /**
     * Renders a temporary overlay to cover up the new activity while it is loading.
     * The overlay is removed once the tutorial step itself is rendered.
     *
     * @param activity The current visible activity
     */
    final void renderTemporaryOverlay(final Activity activity) {
        // Kept on the step so renderTutorialStep can remove this exact view later.
        final TutorialOverlayView temporaryOverlayView = new TutorialOverlayView(activity);
        currentStep.setTemporaryOverlayView(temporaryOverlayView);
        ((ViewGroup) activity.findViewById(R.id.parent)).addView(temporaryOverlayView);
    }

    /**
     * Renders the current tutorial step and removes the temporary overlay.
     *
     * @param activity The current visible activity
     */
    final void renderTutorialStep(final Activity activity) {
        final ActivityTutorialView activityTutorialView = new ActivityTutorialView(activity);

        // Set on every render because the back action depends on the current step number: step 1
        // finishes, and later steps move back.
        overrideBackButtonPress(activity);
        setLeftRightSwipeListener(activity, activityTutorialView);

        if (currentStep.isStepCounterEnabled()) {
            activityTutorialView.addView(buildStepCounter(activity));
        }
        activityTutorialView.addView(buildCloseButton(activity));

        // The activity's layout must contain a ViewGroup with id parent; the temporary overlay was
        // added to the same view.
        final ViewGroup parentView = (ViewGroup) activity.findViewById(R.id.parent);
        // Swaps the overlay for the step view, and clearing the reference drops the finished
        // overlay from the step.
        parentView.removeView(currentStep.getTemporaryOverlayView());
        currentStep.setTemporaryOverlayView(null);
        parentView.addView(activityTutorialView);
        // Keeps the step view above any content already in the parent.
        activityTutorialView.bringToFront();
        currentStep.onRender(activity, activityTutorialView);
    }

    /**
     * Activities that are neither PActivity nor PFragmentActivity keep their normal back
     * behaviour.
     */
    private void overrideBackButtonPress(Activity activity) {
        if (activity instanceof PActivity) {
            ((PActivity) activity).setOnBackPressedOverride(currentStepNumber == 1 ?
                () -> onFinish() : () -> moveBack());
        }
        else if (activity instanceof PFragmentActivity) {
            ((PFragmentActivity) activity).setOnBackPressedOverride(currentStepNumber == 1 ?
                () -> onFinish() : () -> moveBack());
        }
    }

    private void setLeftRightSwipeListener(Activity activity, ActivityTutorialView activityTutorialView) {
        // A left swipe advances and a right swipe goes back, and both are subject to the same
        // bounds checks as the buttons.
        activityTutorialView.setOnTouchListener(new OnSwipeTouchListener(activity) {
            @Override
            public void onSwipeLeft() {
                moveForward();
            }

            @Override
            public void onSwipeRight() {
                moveBack();
            }
        });
    }

    private TextView buildStepCounter(Context activity) {
        // Only counter-enabled steps count: the numerator is enabled steps with an index below
        // currentStepNumber, so up to and including the current one, and the denominator is all
        // enabled steps. For example, with five steps and step 2 disabled, on step 3 this shows
        // 2/4.
        final TextView stepCounter = createTextView(activity,
            Stream.of(tutorialSteps).filter((TutorialStep tutorialStep) ->
                tutorialStep.isStepCounterEnabled() && tutorialSteps.indexOf(tutorialStep) < currentStepNumber
            ).count() + "/" +
            Stream.of(tutorialSteps).filter(TutorialStep::isStepCounterEnabled).count());
        stepCounter.setId(R.id.tutorialStepCounter);
        stepCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            activity.getResources().getDimension(R.dimen.form_font_size_extra_small));

        // The cast holds because createTextView always sets RelativeLayout.LayoutParams.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stepCounter.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.form_padding);

        return stepCounter;
    }

    private TextView buildCloseButton(Context activity) {
        final TextView closeButton = createTextView(activity, Strings.get(R.string.tutorial_close_button));
        closeButton.setId(R.id.tutorialCloseButton);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.form_padding);
        layoutParams.setMargins(padding, padding, padding, padding);

        closeButton.setBackground(ViewUtils.getDrawable(activity, R.drawable.tutorial_close_button));
        // This click handler is the only click path to onFinish.
        closeButton.setOnClickListener(v -> onFinish());

        return closeButton;
    }

    /**
     * Called when the tutorial is closed, either by the close button or by pressing back on the first step.
     * Subclasses override to do whatever work is necessary.
     */
    public void onFinish() {

    }

    /**
     * Shared styling for the counter, the close button and step text; it sets RelativeLayout
     * params, which callers cast and adjust.
     */
    TextView createTextView(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView.setTextColor(ViewUtils.getColor(context, R.color.tutorial_overlay_text_color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_font_size));
        textView.setTypeface(ViewUtils.getDefaultBoldTypeFace(context));
        textView.setText(text);
        return textView;
    }

    /**
     * Builds a title-and-message block for subclasses to place, with the message laid out beneath
     * the title.
     */
    RelativeLayout createTutorialStepText(Context context, String titleText, String messageText) {
        final RelativeLayout tutorialTextView = new RelativeLayout(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.tutorial_step_text_margin_left_right);
        tutorialTextView.setLayoutParams(lp);

        final TextView titleTextView = createTextView(context, titleText);
        titleTextView.setId(R.id.tutorialStepTitle);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.form_font_size_large));

        tutorialTextView.addView(titleTextView);

        final TextView messageTextView = createTextView(context, messageText);
        messageTextView.setId(R.id.tutorialStepMessage);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageTextView.getLayoutParams();
        // Relies on the id set on the title above; without it, the BELOW rule would point at no
        // view.
        layoutParams.addRule(RelativeLayout.BELOW, titleTextView.getId());
        layoutParams.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);

        tutorialTextView.addView(messageTextView);
        return tutorialTextView;
    }
}
