/*
 * Shows a welcome screen whose text blocks appear only when their strings are present, and sends
 * sign-up through a one-time terms dialog whose acceptance is kept in AppData. Two long presses on
 * the screen reveal a hidden server-mode spinner. Picking production switches at once unless it is
 * already current; staging or virtual box first asks for a version or URL in a text dialog.
 * Confirming clears the login, session and all stored data, saves the new mode and restarts the
 * app. Cancelling reselects the stored mode while blockServerModeChange makes the listener ignore
 * that one programmatic selection.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.login.LoginManager;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.classes.CustomSpinnerItem;
import com.veldavik.mobile.pplibrary.i18n.NoDefaultSpinner;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.widget.TextFieldDialog;

import java.util.ArrayList;

/**
 * Welcome activity
 */
public class WelcomeActivity extends PActivity {

    /**
     * List index equals spinner position; values 1, 2 and 3 are the codes stored as "SERVER_MODE".
     */
    private final ArrayList<CustomSpinnerItem<String, Integer>> serverModes = new ArrayList<>();
    private NoDefaultSpinner serverModeSpinner;
    /**
     * One-shot flag: set just before a programmatic setSelection so the next onItemSelected call
     * is swallowed and clears it.
     */
    private boolean blockServerModeChange;
    /**
     * Counts long presses toward revealing the server spinner; reset in onResume and after each
     * reveal.
     */
    private int activityLongClicks = 0;

    /**
     * Create
     *
     * @param savedInstanceState instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset
        setViewVisibility(serverModeSpinner, false);
        // Returning to the screen hides the spinner again, so it takes two fresh long presses to
        // show it.
        activityLongClicks = 0;
    }

    /**
     * Initialize components
     */
    private void initComponents() {
        // Have menu
        setMenuEnabled(Whitelabel.isWelcomeActivityMenuEnabled());
        if (menuEnabled) {
            ImageView menuButton = findViewById(R.id.menuButton);
            // Measuring with zero specs (unspecified) gives the button's natural height before
            // layout; the container's top padding is that height plus form_padding, e.g. 48 + 16 =
            // 64 px, so content starts below the button.
            menuButton.measure(0, 0);
            int padding = getResources().getDimensionPixelSize(R.dimen.form_padding);
            findViewById(R.id.mainContainer).setPadding(padding, menuButton.getMeasuredHeightAndState() + padding, padding, padding);
            menuButton.setVisibility(View.VISIBLE);
        }

        setViewVisibility(findViewById(R.id.welcomeTitle), Strings.isPresent(R.string.ws_welcome_title));
        setViewVisibility(findViewById(R.id.welcomeMessage2), Strings.isPresent(R.string.ws_welcome_message2));
        setViewVisibility(findViewById(R.id.welcomeMessage), Strings.isPresent(R.string.ws_welcome_message));
        setViewVisibility(findViewById(R.id.point1), Strings.isPresent(R.string.ws_point1));
        setViewVisibility(findViewById(R.id.point2), Strings.isPresent(R.string.ws_point2));
        setViewVisibility(findViewById(R.id.point3), Strings.isPresent(R.string.ws_point3));
        setViewVisibility(findViewById(R.id.point4), Strings.isPresent(R.string.ws_point4));
        setViewVisibility(findViewById(R.id.legalMessage), Strings.isPresent(R.string.ws_legal_message));
        // The powered-by logo needs both a nonzero whitelabel id and the operator setting.
        setViewVisibility(findViewById(R.id.poweredByLogo), Whitelabel.getId() != 0 && MobileApp.getOperatorSettings().showPoweredByPassportLogo());

        buildServerModeSpinner();
    }

    /**
     * On sign up sign in click
     *
     * @param view button's view
     */
    public void onSignUpLogInClick(View view) {
        // If terms and conditions are accepted open login method page
        if (AppData.getBoolean("TERMS_ACCEPTED")) {
            // Once "TERMS_ACCEPTED" is stored, later taps skip the dialog.
            goToLoginMethod();
        }
        // Else reveal the terms and conditions
        else {
            openTCDialog();
        }
    }

    /**
     * Go to login method activity
     */
    private void goToLoginMethod() {
        // If only one valid login method and the login method is mobile
        // Then go directly to mobile verification page (don't go to login method first)
        if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod() && MobileApp.getOperatorSettings().isPhoneLoginEnabled()) {
            // The phone check comes before the email check, so phone wins if both report enabled
            // alongside the single-method flag.
            Router.go(MobileVerificationActivity.class);
        }
        // Else If only one valid login method and the login method is email
        // Then go directly to email verification page (don't go to login method first)
        else if (MobileApp.getOperatorSettings().isOnlyOneValidLoginMethod() && MobileApp.getOperatorSettings().isEmailLoginEnabled()) {
            Router.go(EmailVerificationActivity.class);
        }
        // otherwise go to log in method page like normal
        else {
            Router.go(LoginMethodActivity.class);
        }
    }

    /**
     * Open terms and conditions dialog
     */
    private void openTCDialog() {
        // The message is the decline alert formatted with the company name; accepting stores the
        // flag before navigating, and no action is passed for decline.
        PDialog pDialog = new PDialog(this, Strings.get(R.string.ws_terms), Strings.get(R.string.ta_decline_alert, Strings.get(R.string.company_name)),
                () -> {
                    AppData.setBoolean("TERMS_ACCEPTED", true);
                    goToLoginMethod();
                }, null);

        // Set dialog button text
        pDialog.setPositiveButtonText(Strings.get(R.string.tw_accept_title));
        pDialog.setNegativeButtonText(Strings.get(R.string.tw_decline_title));

        pDialog.show();
    }

    /**
     * Terms
     *
     * @param view view
     */
    public void onTermsButtonClick(View view) {
        Router.go(TermsActivity.class);
    }

    /**
     * Privacy
     *
     * @param view view
     */
    public void onPrivacyButtonClick(View view) {
        Router.go(PrivacyActivity.class);
    }

    /**
     * Build server mode spinner
     */
    private void buildServerModeSpinner() {
        serverModes.add(new CustomSpinnerItem<>(getString(R.string.production), 1));
        serverModes.add(new CustomSpinnerItem<>(getString(R.string.staging), 2));
        serverModes.add(new CustomSpinnerItem<>(getString(R.string.virtual_box), 3));

        serverModeSpinner = findViewById(R.id.serverModeSpinner);
        serverModeSpinner.setAdapter(new CustomArrayAdapter(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, serverModes, item -> ((CustomSpinnerItem<String, Integer>) item).getName(), item -> ((CustomSpinnerItem<String, Integer>) item).getName()));
        // Selects the stored mode without the flag, before the listener is attached.
        resetServerModeSpinner(false);
        serverModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (blockServerModeChange) {
                    blockServerModeChange = false;
                } else {
                    // Maps the chosen position to a mode: 2 and 3 open a text dialog, and any
                    // other value is treated as production.
                    int mode = serverModes.get(position).getValue();
                    switch (mode) {
                        case 2:
                            showStagingBuildDialog();
                            break;
                        case 3:
                            showVirtualBoxDialog();
                            break;
                        default:
                            // If server wasn't already production, change to production
                            if (AppData.getInt("SERVER_MODE", PRestService.getServerMode()) != 1) {
                                changeServerMode(1, null, null);
                            }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Second long click shows server mode picker
        findViewById(R.id.parent).setOnLongClickListener(view -> {
            // Returning false leaves the long press unconsumed. First press makes the count 1; the
            // second makes 2, which is over 1, shows the spinner and resets to 0.
            activityLongClicks++;
            if (activityLongClicks > 1) {
                setViewVisibility(serverModeSpinner, true);
                activityLongClicks = 0;
            }
            return false;
        });
    }

    private void resetServerModeSpinner(boolean warnFromChange) {
        for (int i = 0; i < serverModes.size(); i++) {
            // When an item's value equals the stored mode, the flag is set to warnFromChange and
            // that item is selected without animation; if no item matches, neither the flag nor
            // the selection changes.
            if (serverModes.get(i).getValue() == AppData.getInt("SERVER_MODE", PRestService.getServerMode())) {
                blockServerModeChange = warnFromChange;
                serverModeSpinner.setSelection(i, false);
            }
        }
    }

    /**
     * Clearing happens before the new values are written, since AppData.clear would otherwise
     * erase them; it also removes "TERMS_ACCEPTED". For production, both the build number and the
     * URL are saved as null.
     */
    private void changeServerMode(int mode, String stagingVersion, String virtualBoxUrl) {
        LoginManager.getInstance().logOut();
        Session.clear();
        AppData.clear();
        AppData.setInt("SERVER_MODE", mode);
        AppData.setString("STAGING_BUILD_NUMBER", stagingVersion);
        AppData.setString("VIRTUAL_BOX_URL", virtualBoxUrl);
        MobileApp.restart();
    }

    private void showStagingBuildDialog() {
        // The typed text becomes the staging build number; cancelling restores the stored
        // selection with the flag set, so the dialog does not reopen.
        new TextFieldDialog(getString(R.string.staging_dialog_title),
                getString(R.string.staging_dialog_message),
                version -> changeServerMode(2, version, null),
                () -> resetServerModeSpinner(true)).show();
    }

    private void showVirtualBoxDialog() {
        // Same flow as the staging dialog, but the typed text is saved as the virtual box URL with
        // mode 3.
        new TextFieldDialog(getString(R.string.virtual_box_dialog_title),
                getString(R.string.virtual_box_dialog_message),
                url -> changeServerMode(3, null, url),
                () -> resetServerModeSpinner(true)).show();
    }

}
