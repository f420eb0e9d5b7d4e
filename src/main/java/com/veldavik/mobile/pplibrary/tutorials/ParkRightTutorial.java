package com.veldavik.mobile.pplibrary.tutorials;

import android.app.Activity;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.MapFiltersActivity;
import com.veldavik.mobile.pplibrary.activity.NearbyZoneListActivity;
import com.veldavik.mobile.pplibrary.activity.ParkingMapActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneInfoActivity;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

/**
 * Extends tutorial manager to implement the ParkRight tutorial.
 */
public class ParkRightTutorial extends TutorialManager {
    //====================================================================================================================================================================================================
    // Initialization
    //====================================================================================================================================================================================================
    protected ParkRightTutorial() {
        // Steps run in the order they are added below.
        createSteps();
    }

    /**
     * Creates the tutorial steps.
     */
    private void createSteps() {
        // Step 1 - Intro
        TutorialStep step = new TutorialStep(ParkingMapActivity.class) {
            @Override
            public void onRender(Activity activity, ActivityTutorialView view) {
                // Create intro layout and add it to view.
                RelativeLayout layout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                layout.setLayoutParams(lp);

                // Add swipe graphic.
                ImageView swipeImage = new ImageView(activity);
                swipeImage.setId(R.id.parkRightTutorialSwipeInstructionImage);
                swipeImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                swipeImage.setImageResource(R.drawable.tutorial_hand_swipe);
                layout.addView(swipeImage);

                // Add swipe text.
                TextView swipeText = createTextView(activity, Strings.get(R.string.tutorial_intro_handswipe));
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) swipeText.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, swipeImage.getId());
                params.topMargin = activity.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
                swipeText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                layout.addView(swipeText);

                // Set layout width.
                swipeImage.measure(0, 0);
                // lp was already attached to the layout and is changed in place. The text below
                // the image then wraps to the swipe image's natural width, measured unconstrained
                // by measure(0, 0).
                lp.width = swipeImage.getMeasuredWidthAndState();

                // Add layout to view.
                view.addView(layout);

                // Create close layout and add it to view.
                RelativeLayout closeLayout = new RelativeLayout(activity);
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                // Get view for the close button to calculate x,y offset.
                TextView closeButton = (TextView) view.findViewById(R.id.tutorialCloseButton);
                // The close button must already be a child of the tutorial view before onRender
                // runs. Measuring it first makes its height readable.
                closeButton.measure(0, 0);

                // Set bounds to position it to the left of the close button and above.
                lp2.addRule(RelativeLayout.LEFT_OF, closeButton.getId());
                int parentPadding = activity.getResources().getDimensionPixelSize(R.dimen.form_padding);
                // Lifts the hint above the close button. For example, a 48px button with 16px
                // padding gives a margin of 24 + 16 = 40.
                lp2.bottomMargin = closeButton.getMeasuredHeightAndState() / 2 + parentPadding;
                closeLayout.setLayoutParams(lp2);

                // Add close text.
                TextView closeText = createTextView(activity, Strings.get(R.string.tutorial_intro_close));
                closeText.setId(R.id.parkRightTutorialCloseInstructionText);
                closeText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                closeLayout.addView(closeText);

                // Add arrow.
                ImageView arrowImage = new ImageView(activity);
                RelativeLayout.LayoutParams arrowLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                arrowLp.addRule(RelativeLayout.BELOW, closeText.getId());
                arrowLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                arrowLp.topMargin = activity.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
                arrowImage.setLayoutParams(arrowLp);
                arrowImage.setImageResource(R.drawable.tutorial_arrow);
                closeLayout.addView(arrowImage);

                // Set layout width.
                lp2.width = swipeImage.getMeasuredWidthAndState();

                // Add layout to view.
                view.addView(closeLayout);
            }
        };
        // The intro is left out of the step counter.
        step.setStepCounterEnabled(false);
        tutorialSteps.add(step);

        // Step 2 - MapSearchBar
        tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {
            @Override
            public void onRender(Activity activity, ActivityTutorialView view) {
                // Set window type to circle and set focus bounds.
                view.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
                // The circle's diameter comes only from the rectangle's width, bar.width/2 +
                // bar.height. Its centre is vertically level with the bar. Take a 600x60 bar at
                // (20,100): the rect is (-40,-170,320,430), giving centre (140,130) and radius
                // 180.
                RectF bounds = ViewUtils.getViewFrame(activity, activity.findViewById(R.id.mapSearchBar), 0);
                float left = bounds.left - bounds.height();
                float top = bounds.top + bounds.height() / 2f - bounds.width() / 2f;
                float right = bounds.left + bounds.width() / 2f;
                float bottom = bounds.top + bounds.height() / 2f + bounds.width() / 2f;
                view.setWindowBounds(new RectF(left, top, right, bottom));

                // Create intro layout and add it to view.
                RelativeLayout layout = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_1_title), Strings.get(R.string.tutorial_screen_1_text));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                view.addView(layout);
            }
        });

        // Step 3 - Filter button
        tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {
            @Override
            public void onRender(Activity activity, ActivityTutorialView view) {
                // Set window type to circle and set focus bounds.
                view.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
                View button = activity.findViewById(R.id.filterButton);
                // Measured with unspecified specs so the measured width can be passed to
                // getViewFrame.
                button.measure(0, 0);
                RectF bounds = ViewUtils.getViewFrame(activity, button, button.getMeasuredWidthAndState());
                view.setWindowBounds(bounds);

                // Create intro layout and add it to view.
                RelativeLayout layout = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_2_title), Strings.get(R.string.tutorial_screen_2_text));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                view.addView(layout);
            }
        });

        // Step 4 - Availability label
        tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {
            @Override
            public void onRender(Activity activity, ActivityTutorialView view) {
                // Set window type to circle and set focus bounds.
                // The bounds width is based on the view's measured height.
                view.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
                View label = activity.findViewById(R.id.availabilityLabel);
                // Uses twice the label's measured height instead of its width.
                label.measure(0, 0);
                RectF bounds = ViewUtils.getViewFrame(activity, label, label.getMeasuredHeightAndState() * 2);
                view.setWindowBounds(bounds);

                // Create intro layout and add it to view.
                RelativeLayout layout = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_3_title), Strings.get(R.string.tutorial_screen_3_text));

                // Add availability image.
                ImageView handImage = new ImageView(activity);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                View messageText = layout.findViewById(R.id.tutorialStepMessage);
                lp.addRule(RelativeLayout.BELOW, messageText.getId());
                lp.topMargin = activity.getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
                handImage.setLayoutParams(lp);
                handImage.setImageResource(R.drawable.tutorial_availability);
                layout.addView(handImage);

                // Center layout vertically.
                lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_VERTICAL);

                view.addView(layout);
            }
        });

        // Step 5 - List mode icons
        tutorialSteps.add(new TutorialStep(ParkingMapActivity.class) {
            @Override
            public void onRender(Activity activity, ActivityTutorialView view) {
                // Set window type to circle and set focus bounds.
                view.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
                View modeIcon = activity.findViewById(R.id.locationListModeIcon);
                modeIcon.measure(0, 0);
                // Uses three times the icon's measured width, unlike the other steps.
                RectF bounds = ViewUtils.getViewFrame(activity, modeIcon, modeIcon.getMeasuredWidthAndState() * 3);
                view.setWindowBounds(bounds);

                // Create intro layout and add it to view.
                RelativeLayout layout = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_4_title), Strings.get(R.string.tutorial_screen_4_text));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                view.addView(layout);
            }
        });

        // Step 6 - Map zone
        step = new TutorialStep(ParkingMapActivity.class, new HashMap<String, Object>() {{put("tutorialFocusOnZone", true);}}) {
            @Override
            public void onRender(Activity activity, ActivityTutorialView view) {
                // Set window type to circle and set focus bounds.
                view.setWindowType(ActivityTutorialView.WindowType.CIRCLE);

                // Bounds cover the screen width and the upper part of the screen.
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // Circle windows use only the width. On a 1080x1920 screen the bounds are
                // (0,0,1080,1280), giving radius 540 centred at (540,640).
                RectF bounds = new RectF(0, 0, dm.widthPixels, dm.heightPixels / 1.5f);
                view.setWindowBounds(bounds);

                // Create intro layout and add it to view.
                RelativeLayout layout = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_5_title), Strings.get(R.string.tutorial_screen_5_text));

                // Align the view above the close button.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                // The layout is positioned relative to the close button's id, so that button must
                // exist in the tutorial view.
                lp.addRule(RelativeLayout.ABOVE, view.findViewById(R.id.tutorialCloseButton).getId());
                view.addView(layout);
            }
        };
        tutorialSteps.add(step);

        // Step 7 - Filters activity
        tutorialSteps.add(new TutorialStep(MapFiltersActivity.class) {
            @Override
            public void onRender(Activity activity, ActivityTutorialView view) {
                // Set window type to circle and set focus bounds.
                view.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // Same full-width window as the map zone step. The circle covers the screen width
                // and is centred on the upper third.
                RectF bounds = new RectF(0, 0, dm.widthPixels, dm.heightPixels / 1.5f);
                view.setWindowBounds(bounds);

                // Create intro layout and add it to view.
                RelativeLayout layout = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_6_title), Strings.get(R.string.tutorial_screen_6_text));

                // Align the view above the close button.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                lp.addRule(RelativeLayout.ABOVE, view.findViewById(R.id.tutorialCloseButton).getId());
                view.addView(layout);
            }
        });

        // Step 8 - Nearby zones list
        tutorialSteps.add(new TutorialStep(NearbyZoneListActivity.class) {
            @Override
            public void onRender(Activity activity, ActivityTutorialView view) {
                // Set window type to circle and set focus bounds.
                view.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                // Same full-width window as the map zone step.
                RectF bounds = new RectF(0, 0, dm.widthPixels, dm.heightPixels / 1.5f);
                view.setWindowBounds(bounds);

                // Create intro layout and add it to view.
                RelativeLayout layout = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_7_title), Strings.get(R.string.tutorial_screen_7_text));

                // Align the view above the close button.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                lp.addRule(RelativeLayout.ABOVE, view.findViewById(R.id.tutorialCloseButton).getId());
                view.addView(layout);
            }
        });

        // Step 9 - Availability icon
        tutorialSteps.add(new TutorialStep(NearbyZoneListActivity.class) {
            @Override
            public void onRender(Activity activity, ActivityTutorialView view) {
                // Set window type to circle and set focus bounds.
                view.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
                ListView zonesList = (ListView) activity.findViewById(R.id.nearbyZonesList);
                // getChildAt counts only rows currently laid out. Index 1 is the second visible
                // row, not adapter position 1, and the list must already show at least two rows.
                View modeIcon = zonesList.getChildAt(1).findViewById(R.id.availabilityIcon);
                modeIcon.measure(0, 0);
                // Uses twice the icon's measured width.
                RectF bounds = ViewUtils.getViewFrame(activity, modeIcon, modeIcon.getMeasuredWidthAndState() * 2);
                view.setWindowBounds(bounds);

                // Create intro layout and add it to view.
                RelativeLayout layout = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_8_title), Strings.get(R.string.tutorial_screen_8_text));
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                // Places the text just below the bounds plus the border. For example, a bottom of
                // 400 and a border of 38 give a top margin of 438.
                lp.topMargin = (int) (bounds.bottom + view.getWindowBorderWidth());
                view.addView(layout);
            }
        });

        // Step 10 - Zone info
        tutorialSteps.add(new TutorialStep(ZoneInfoActivity.class) {
            @Override
            public void onRender(Activity activity, ActivityTutorialView view) {
                // Set window type to circle and set focus bounds.
                view.setWindowType(ActivityTutorialView.WindowType.CIRCLE);
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();

                // Draw a window inset by the horizontal text margin at the top of the screen.
                int hMargin = activity.getResources().getDimensionPixelSize(R.dimen.tutorial_step_text_margin_left_right);
                // The bottom uses integer division. For width 1080 and margin 48 the bounds are
                // (48,48,1032,516), and the circle is radius 492 centred at (540,282).
                RectF bounds = new RectF(hMargin, hMargin, dm.widthPixels - hMargin, (dm.widthPixels - hMargin)/2);
                view.setWindowBounds(bounds);

                // Create intro layout and add it to view.
                RelativeLayout layout = createTutorialStepText(activity, Strings.get(R.string.tutorial_screen_9_title), Strings.get(R.string.tutorial_screen_9_text));

                // Align the view above the close button.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                lp.addRule(RelativeLayout.ABOVE, view.findViewById(R.id.tutorialCloseButton).getId());
                view.addView(layout);
            }
        });
    }
}
