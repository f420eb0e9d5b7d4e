/*
 * Holds per-screen state for a host Activity and does the work that the host's wrapper methods
 * forward to it. That work covers view changes posted through runOnUiThread, one reused progress
 * dialog, a side menu created on first use, a help overlay remembered per screen class, and the
 * back key. The host must forward its lifecycle: setActive on resume and pause, dispatchTouchEvent
 * for every touch, onBackPressed for the back key, and destroy on destroy so the spinner and menu
 * close. Side-menu navigations pass through the NavigationGate, and the latest refused one is kept
 * until forceAttemptedNavigationWithSideMenu runs it.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.slidemenu.MenuHelper;
import com.veldavik.mobile.pplibrary.utils.PPProgressDialog;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.Map;

/**
 * The behaviour PActivity and PFragmentActivity share: view helpers that are safe from any
 * thread, the progress spinner, the side menu, the help overlay and the back key.
 */
final class PActivityHelper {
    /** Side menu touch modes: swipe from the left edge, swipe anywhere, button only. */
    static final int TOUCHMODE_MARGIN = 0;
    static final int TOUCHMODE_FULLSCREEN = 1;
    static final int TOUCHMODE_NONE = 2;

    /**
     * Supplied by the host; says whether a side-menu entry may navigate right now.
     */
    interface NavigationGate {
        boolean isNavigateWithSideMenuAllowed();
    }

    private final Activity activity;
    private final NavigationGate gate;
    /**
     * Written by the host's onResume and onPause, and read through isActive.
     */
    private boolean active = false;
    /**
     * Created on the first showSpinner and reused for the screen's lifetime.
     */
    private PPProgressDialog spinner;
    private MenuHelper menuHelper;
    private boolean menuEnabled = false;
    /**
     * Read by dispatchTouchEvent, and only while menuEnabled is true.
     */
    private int touchMode = TOUCHMODE_MARGIN;
    private Runnable onBackPressedOverride;
    /**
     * The latest side-menu navigation not yet run; a new one replaces it.
     */
    private Runnable heldNavigation;
    /**
     * -1 means the current gesture did not start in the swipe zone, so no move can open the menu.
     */
    private float swipeStartX = -1;
    private float swipeStartY;

    PActivityHelper(Activity activity, NavigationGate gate) {
        this.activity = activity;
        this.gate = gate;
    }

    /**
     * The launch extras, or an empty bundle.
     */
    static Bundle getParams(Activity activity) {
        // getIntent may be null, and getExtras is null for an intent without extras; both cases
        // give an empty bundle.
        Bundle extras = activity.getIntent() != null ? activity.getIntent().getExtras() : null;
        return extras != null ? extras : new Bundle();
    }

    void setActive(boolean active) {
        this.active = active;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Touching anything but a text field hides the soft keyboard.
     */
    void setupUI(View view) {
        // Walks the whole tree below the given view, so it must run after the layout is set.
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideKeyboard();
                // Returning false leaves the touch to the view's normal handling; the listener
                // only hides the keyboard.
                return false;
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUI(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    void hideKeyboard() {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Falls back to the decor view's token, so a window token is found even when nothing
            // has focus.
            imm.hideSoftInputFromWindow((focus != null ? focus : activity.getWindow().getDecorView()).getWindowToken(), 0);
        }
    }

    void setFocusShowKeyboard(EditText editText) {
        activity.runOnUiThread(() -> {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    void setViewVisibility(View view, boolean visible) {
        activity.runOnUiThread(() -> {
            // Null views are ignored; GONE also frees the view's space in the layout.
            if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
        });
    }

    void setViewText(View view, String text) {
        activity.runOnUiThread(() -> {
            // The view must be a TextView, or the cast fails on the UI thread.
            if (view != null) ((TextView) view).setText(text);
        });
    }

    void setViewEnabled(View view, boolean enabled) {
        activity.runOnUiThread(() -> {
            if (view != null) view.setEnabled(enabled);
        });
    }

    /**
     * Hides or shows the screen's content while a request runs.
     */
    void setComponentsVisible(boolean visible) {
        activity.runOnUiThread(() -> {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            for (int i = 0; content != null && i < content.getChildCount(); i++) {
                // INVISIBLE keeps the layout in place, so content does not shift when it is shown
                // again.
                content.getChildAt(i).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    /**
     * One modal spinner per screen; a second call only changes its text.
     */
    void showSpinner(String message) {
        activity.runOnUiThread(() -> {
            // A dialog cannot be shown for a finishing activity, so the call is dropped.
            if (activity.isFinishing()) {
                return;
            }
            if (spinner == null) {
                spinner = ViewUtils.createPPProgressDialog(activity, message);
            } else {
                spinner.setMessage(message);
            }
            if (!spinner.isShowing()) {
                spinner.show();
            }
        });
    }

    void hideSpinner() {
        activity.runOnUiThread(() -> {
            if (spinner != null && spinner.isShowing()) {
                spinner.dismiss();
            }
        });
    }

    /**
     * Shows the screen's help overlay (R.id.help_overlay) the first time the screen asks, or
     * whenever forced. Returns whether it was shown.
     */
    boolean showHelpOverlay(boolean force) {
        View overlay = activity.findViewById(R.id.help_overlay);
        // The key is the screen's class name plus a semicolon, so all instances of one screen
        // class share one shown flag.
        String overlayName = activity.getClass().getName() + ";";
        // Without the overlay view nothing is shown or recorded; without force, a class that was
        // already recorded is skipped.
        if (overlay == null || (!force && Utils.wasHelpOverlayShown(overlayName))) {
            return false;
        }
        // Recorded before showing, so the next unforced call for this class returns false.
        Utils.setHelpOverlayShown(overlayName);
        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();
        return true;
    }

    void hideHelpOverlay() {
        View overlay = activity.findViewById(R.id.help_overlay);
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }

    void setMenuEnabled(boolean enabled, int touchMode) {
        this.menuEnabled = enabled;
        this.touchMode = touchMode;
        if (enabled) {
            // Enabling builds the menu at once; disabling only closes an existing menu and keeps
            // the object for later.
            initMenuHelper();
        } else if (menuHelper != null) {
            menuHelper.close();
        }
    }

    /**
     * Creates the menu on first use and rebuilds its entries; nothing while the menu is off.
     */
    void initMenuHelper() {
        if (!menuEnabled) {
            return;
        }
        if (menuHelper == null) {
            menuHelper = new MenuHelper(activity, this::navigateWithSideMenu);
        }
        menuHelper.refresh();
    }

    void toggleMenu() {
        if (!menuEnabled) {
            return;
        }
        if (menuHelper == null) {
            initMenuHelper();
        }
        if (menuHelper.isOpen()) {
            menuHelper.close();
        } else {
            menuHelper.open();
        }
    }

    /**
     * The screen may hold a side-menu navigation back (e.g. to confirm leaving a chat) and run it
     * later through forceAttemptedNavigationWithSideMenu.
     */
    private void navigateWithSideMenu(Runnable navigation) {
        // Stored before asking the gate, so a refused navigation is still there for the force
        // call.
        heldNavigation = navigation;
        if (gate.isNavigateWithSideMenuAllowed()) {
            forceAttemptedNavigationWithSideMenu();
        }
    }

    void forceAttemptedNavigationWithSideMenu() {
        Runnable navigation = heldNavigation;
        // Cleared before running, so each held navigation runs at most once.
        heldNavigation = null;
        if (navigation != null) {
            activity.runOnUiThread(navigation);
        }
    }

    /**
     * A swipe to the right from the left edge (or anywhere, in full screen mode) opens the menu.
     * Returns true when the event was used for that.
     */
    boolean dispatchTouchEvent(MotionEvent event) {
        if (!menuEnabled || touchMode == TOUCHMODE_NONE) {
            return false;
        }
        // The edge is 24 dp in pixels. At density 2 it is 48 px, so a swipe must start left of 48
        // px, move right more than 144 px and stay within 48 px vertically.
        float edge = 24 * activity.getResources().getDisplayMetrics().density;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // In full-screen mode every touch-down starts a possible swipe.
            swipeStartX = (touchMode == TOUCHMODE_FULLSCREEN || event.getX() < edge) ? event.getX() : -1;
            swipeStartY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && swipeStartX >= 0
                && event.getX() - swipeStartX > 3 * edge && Math.abs(event.getY() - swipeStartY) < edge) {
            // Reset so that one gesture toggles the menu at most once.
            swipeStartX = -1;
            toggleMenu();
            // Returning true makes the host skip its own dispatch, so the views never see this
            // move.
            return true;
        }
        return false;
    }

    void setOnBackPressedOverride(Runnable onBackPressedOverride) {
        this.onBackPressedOverride = onBackPressedOverride;
    }

    void onBackPressed(Runnable navigateBack) {
        // An override replaces the default back step entirely; navigateBack is then not run.
        if (onBackPressedOverride != null) {
            onBackPressedOverride.run();
        } else {
            navigateBack.run();
        }
    }

    void sendAnalyticsEvent(Map<String, String> event) {
        // Sent only when the application is a MobileApp and its tracker is present.
        if (activity.getApplication() instanceof MobileApp) {
            ((MobileApp) activity.getApplication()).getDefaultTracker().ifPresent(tracker -> tracker.send(event));
        }
    }

    void destroy() {
        // The dialog is dismissed here so it does not outlive its activity.
        if (spinner != null && spinner.isShowing()) {
            spinner.dismiss();
        }
        if (menuHelper != null) {
            menuHelper.close();
        }
    }
}
