package com.veldavik.mobile.pplibrary.tutorials;

import android.app.Activity;

import java.util.HashMap;

/**
 * One tutorial screen: the activity to open, the parameters to pass it, and whether it counts in
 * the step counter.
 */
class TutorialStep {
    private final Class<?> activityClass;
    /**
     * TutorialManager adds keys to this map before opening the activity.
     */
    private HashMap<String, Object> activityParams = new HashMap<>();
    /**
     * Steps count toward the counter unless this is turned off.
     */
    private boolean stepCounterEnabled = true;
    /**
     * Non-null only between the new activity starting and the step rendering.
     */
    private TutorialOverlayView temporaryOverlayView;


    TutorialStep(Class<?> activityClass) {
        this.activityClass = activityClass;
    }

    TutorialStep(Class<?> activityClass, HashMap<String, Object> activityParams) {
        this.activityClass = activityClass;
        // Stores the caller's map itself, so the manager's added keys appear in it. A null map
        // makes moveForward throw.
        this.activityParams = activityParams;
    }

    Class<?> getActivityClass() {
        return activityClass;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, Object> getActivityParams() {
        return activityParams;
    }

    boolean isStepCounterEnabled() {
        return stepCounterEnabled;
    }

    void setStepCounterEnabled(boolean stepCounterEnabled) {
        this.stepCounterEnabled = stepCounterEnabled;
    }

    TutorialOverlayView getTemporaryOverlayView() {
        return temporaryOverlayView;
    }

    void setTemporaryOverlayView(TutorialOverlayView temporaryOverlayView) {
        this.temporaryOverlayView = temporaryOverlayView;
    }

    /**
     * Optional override, called after the step's tutorial view has been added to the activity.
     *
     * @param activity The current visible activity.
     * @param activityTutorialView The tutorial view rendered for this step.
     */
    public void onRender(Activity activity, ActivityTutorialView activityTutorialView) {

    }
}
