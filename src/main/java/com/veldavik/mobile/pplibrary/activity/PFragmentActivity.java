package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base of the screens that host support fragments; the same base behaviour as PActivity (see
 * there), with the side menu's touch mode chosen by the screen and a help overlay shown on demand.
 */
public class PFragmentActivity extends FragmentActivity {

    protected Bundle activityParams = new Bundle();
    protected boolean menuEnabled = false;
    private boolean helpOverlayShowing = false;

    private final PActivityHelper helper = new PActivityHelper(this, () -> true);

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

    public boolean getActivityIsActive() {
        return helper.isActive();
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

    public void onBackButtonClick(View view) {
        navigateBack();
    }

    public void onMenuButtonClick(View view) {
        helper.toggleMenu();
    }

    public void setOnBackPressedOverride(Runnable onBackPressedOverride) {
        helper.setOnBackPressedOverride(onBackPressedOverride);
    }

    protected void setupUI(View view) {
        helper.setupUI(view);
    }

    /**
     * touchMode: 0 swipe from the left edge opens the menu, 1 swipe anywhere, 2 the menu button
     * only.
     */
    protected void setMenuEnabled(boolean enabled, int touchMode) {
        menuEnabled = enabled;
        helper.setMenuEnabled(enabled, touchMode);
    }

    public void refreshSideMenu() {
        runOnUiThread(helper::initMenuHelper);
    }

    public void showSpinner(String message) {
        helper.showSpinner(message);
    }

    public void hideSpinner() {
        helper.hideSpinner();
    }

    protected void setViewVisibility(View view, boolean visible) {
        helper.setViewVisibility(view, visible);
    }

    protected void setViewText(View view, String text) {
        helper.setViewText(view, text);
    }

    protected void hideKeyboard() {
        helper.hideKeyboard();
    }

    /**
     * Shows the screen's help overlay, also when it was shown before.
     */
    public void onHelpButtonClick(View view) {
        runOnUiThread(() -> helpOverlayShowing |= helper.showHelpOverlay(true));
    }

    public void onHelpOverlayClicked(View view) {
        helper.hideHelpOverlay();
        helpOverlayShowing = false;
    }
}
