package com.veldavik.mobile.pplibrary.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

/**
 * Base of the app's screens. activityParams holds the launch extras (never null). The view
 * helpers, the spinner and the help overlay may be used from any thread. A screen with the menu
 * enabled opens its side menu from the menu button (onMenuButtonClick) or a swipe from the left
 * edge. Back runs the back override when one is set, otherwise navigateBack().
 */
public class PActivity extends Activity {

    protected Bundle activityParams = new Bundle();
    protected boolean menuEnabled = false;
    protected boolean helpOverlayShowing = false;

    private final PActivityHelper helper = new PActivityHelper(this, this::isNavigateWithSideMenuAllowed);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParams = PActivityHelper.getParams(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.setActive(true);
    }

    @Override
    protected void onPause() {
        helper.setActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        helper.destroy();
        setDialogsToNull();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        helper.onBackPressed(this::navigateBack);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return helper.dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    /**
     * True between onResume and onPause; dialogs are shown only then.
     */
    public boolean getActivityIsActive() {
        return helper.isActive();
    }

    public String getTag() {
        return getClass().getSimpleName();
    }

    /**
     * Leaves the help overlay if it is showing, otherwise the screen.
     */
    public void navigateBack() {
        if (helpOverlayShowing) {
            onHelpOverlayClicked(null);
        } else {
            finish();
        }
    }

    /**
     * The screen's forward step; none by default.
     */
    public void navigateForward() {
    }

    public void onBackButtonClick(View view) {
        navigateBack();
    }

    public void onMenuButtonClick(View view) {
        helper.toggleMenu();
    }

    public void setOnBackPressedOverride(Runnable onBackPressedOverride) {
        helper.setOnBackPressedOverride(onBackPressedOverride);
    }

    /**
     * Called on destroy so screens drop their dialog references.
     */
    public void setDialogsToNull() {
    }

    protected void setupUI(View view) {
        helper.setupUI(view);
    }

    protected void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
        helper.setMenuEnabled(enabled, PActivityHelper.TOUCHMODE_MARGIN);
    }

    protected void initMenuHelper() {
        helper.initMenuHelper();
    }

    public void refreshSideMenu() {
        runOnUiThread(this::initMenuHelper);
    }

    /**
     * Asked before a side-menu entry navigates; a screen that says no runs the held navigation
     * later with forceAttemptedNavigationWithSideMenu().
     */
    public boolean isNavigateWithSideMenuAllowed() {
        return true;
    }

    protected void forceAttemptedNavigationWithSideMenu() {
        helper.forceAttemptedNavigationWithSideMenu();
    }

    public void showSpinner(String message) {
        helper.showSpinner(message);
    }

    public void hideSpinner() {
        helper.hideSpinner();
    }

    protected void hideComponents() {
        helper.setComponentsVisible(false);
    }

    protected void showComponents() {
        helper.setComponentsVisible(true);
    }

    protected void setViewVisibility(View view, boolean visible) {
        helper.setViewVisibility(view, visible);
    }

    protected void setViewText(View view, String text) {
        helper.setViewText(view, text);
    }

    protected void setViewEnabled(View view, boolean enabled) {
        helper.setViewEnabled(view, enabled);
    }

    protected void setFocusShowKeyboard(EditText editText) {
        helper.setFocusShowKeyboard(editText);
    }

    protected void hideKeyboard() {
        helper.hideKeyboard();
    }

    /**
     * Shows the screen's help overlay the first time the screen asks for it.
     */
    protected void showHelpOverlay() {
        runOnUiThread(() -> helpOverlayShowing |= helper.showHelpOverlay(false));
    }

    public void onHelpOverlayClicked(View view) {
        helper.hideHelpOverlay();
        helpOverlayShowing = false;
    }

    protected void sendAnalyticsEvent(Map<String, String> event) {
        helper.sendAnalyticsEvent(event);
    }
}
