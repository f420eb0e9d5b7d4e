/*
 * Lets the user pick a parking duration, either for a new session or to extend an existing one,
 * and then starts parking or moves on to payment. initComponents loads the session, limits and
 * default from activityParams and sets up the DurationPicker. Each picker change calls
 * durationChanged, which updates logOffSeconds and shows a toast when the value reaches a limit.
 * onNextButtonClick checks logOffSeconds against the limits, stores it in Session, and then quotes
 * an extension, starts parking with the whitelabel zone cash account or the default card, or opens
 * the payment method screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.RateShortcutUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.widget.DurationPicker;

public class DurationActivity extends PActivity {
    private SessionHelper sessionHelper;
    private PSession currentSession;
    private DurationPicker durationPicker;
    private TextView durationText;

    /**
     * Limits in seconds, read from activityParams; a maxTime of 0 means no upper limit is
     * enforced.
     */
    private int minTime;
    private int maxTime;
    /**
     * Selected duration in seconds, shared between durationChanged and onNextButtonClick.
     */
    private int logOffSeconds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duration);
        setupUI(findViewById(R.id.parent));
        initComponents();
        ViewUtils.launchQuestionnaireFlowIfNecessary(currentSession);
    }

    private void initComponents() {
        // A null session selects the new-parking texts below, and a non-null one selects the
        // extension texts and button label.
        int parkerEntryId = activityParams.getInt("parkerentryid", 0);
        currentSession = ParkingSessionUtils.getSessionById(parkerEntryId);
        sessionHelper = new SessionHelper(this, this);
        TextView viewHeader = (TextView) findViewById(R.id.viewHeader);
        TextView durationHeader = (TextView) findViewById(R.id.durationDescriptionTextView);
        if (currentSession != null) {
            viewHeader.setText(Strings.get(R.string.dpa_extend_title));
            durationHeader.setText(Strings.get(R.string.dpa_extend_info));
            ((Button) findViewById(R.id.duration_next_btn)).setText(Strings.get(R.string.dpa_extend_button));

        } else {
            viewHeader.setText(Strings.get(R.string.dpa_duration_title));
            durationHeader.setText(Strings.get(R.string.dpa_duration_info));
        }
        durationText = (TextView) findViewById(R.id.durationText);
        TextView convenienceText = (TextView) findViewById(R.id.convFeeWaiverText);
        durationPicker = (DurationPicker) findViewById(R.id.duration_picker);
        maxTime = activityParams.getInt("maximumSeconds", 0);
        minTime = activityParams.getInt("minimumSeconds", 0);
        int defaultMins = (activityParams.getInt("defaultTimeInMinutes", 0));
        // Seeds logOffSeconds with the default, so Next works even if the picker is never touched;
        // for example, 30 default minutes gives 1800 seconds.
        logOffSeconds = defaultMins * 60;
        durationPicker.setDurationDefaults(minTime, maxTime, activityParams.getInt(
                "incrementalMinutes", 0), defaultMins);
        durationPicker.addDurationChangeListener(this::durationChanged);
        String text = ViewUtils.toWords(logOffSeconds / 60);
        durationText.setText(text);
        // With no zone, the convenience fee text keeps its layout visibility.
        if (Session.getZone() != null) {
            PZone zone = Session.getZone();
            if (zone.getConvinenceFeeThresholdMinutes() > 0) {

                convenienceText.setText(Strings.get(R.string.dpa_conv_fee_waive, ViewUtils.toWords(zone.getConvinenceFeeThresholdMinutes())));
                convenienceText.setVisibility(View.VISIBLE);
            } else {
                convenienceText.setVisibility(View.GONE);
            }
        }
    }

    public void onNextButtonClick(View view) {
        PCard card = Utils.getDefaultCard();
        // With no default card the id is empty, which rules out the default-card branch below.
        String cardId=card!=null?card.getId():"";
        // Because && binds tighter than ||, the last clause rejects a value only when maxTime is
        // set and the value exceeds maxTime, plus an extra 60 seconds when maxTime is not a whole
        // number of minutes. For example, with maxTime 5430, 5460 passes and is then clamped to
        // 5430, while 5520 is rejected.
        if (logOffSeconds <= 0 || logOffSeconds < minTime ||
                (logOffSeconds > maxTime && maxTime != 0) && logOffSeconds > maxTime + (maxTime % 60 != 0 ? 60 : 0)) {
            // Zero gets its own message; negative or out-of-range values get the generic error.
            if (logOffSeconds == 0) {
                ViewUtils.toast(this, Strings.get(R.string.dpa_no_duration_set), Toast.LENGTH_SHORT);
            } else {
                ViewUtils.toast(this, Strings.get(R.string.dpa_duration_error), Toast.LENGTH_SHORT);
            }
        } else {
            // Make sure the selected duration does not exceed the max
            if (logOffSeconds >= maxTime && maxTime != 0) {
                // Only values between maxTime and the 60-second allowance reach this point, and
                // they are cut back to the exact limit.
                logOffSeconds = maxTime;
            }
            Session.setLogOffTimeInSeconds(logOffSeconds);
            // Clears any earlier exit time so the duration in seconds is what the session uses.
            Session.setExitTime(null);
            if (currentSession != null) {
                sessionHelper.calculateExtensionRate(logOffSeconds, currentSession);
            } else if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                Session.setBillingTypeId("2");
                Session.setValidationCode(null);
                if (Session.getWhitelabelZoneCashAccount().getOfferCard() != null) {
                    Session.setZCBillingType("1");
                } else if (Session.getWhitelabelZoneCashAccount().getPaypalId() != null) {
                    Session.setZCBillingType("5");
                }
                SessionHelper.setPickedOffer(Session.getWhitelabelZoneCashAccount());
                sessionHelper.setZoneCashId(Session.getWhitelabelZoneCashAccount().getId());
                sessionHelper.setOfferId(Session.getWhitelabelZoneCashAccount().getOfferId());
                sessionHelper.startParking();
            }
            else if(!cardId.isEmpty() && Whitelabel.getOperatorSettings().isEnabled("use_default_card")){
                Session.setBillingTypeId("1");
                sessionHelper.setCardId(cardId);
                sessionHelper.setUsingDefaultCard(true);
                sessionHelper.startParking();

            }

            else {
                openPaymentMethodActivity();
            }
        }
    }

    private void openPaymentMethodActivity() {
        startActivity(new Intent(this, PaymentMethodActivity.class));
    }

    private int getDuration() {
        return durationPicker.getValue();
    }

    /**
     * Picker values are in minutes, which is why they are compared with minTime / 60 and maxTime /
     * 60. The min branch shows the minimum rounded up to whole minutes; for example, minTime 90
     * gives 90 / 60.0 = 1.5, shown as 2.
     */
    final void durationChanged(int newDuration) {
        PLog.i("durationchanged: " + newDuration);
        String zoneNumber;
        // The zone number in the toasts comes from the session being extended first, then the
        // parent zone, then the zone.
        if (currentSession != null) {
            zoneNumber = currentSession.getZoneNumber();
        } else if (Session.getParentZone() != null) {
            zoneNumber = Session.getParentZone().getZoneNumber();
        } else {
            zoneNumber = Session.getZone().getZoneNumber();
        }
        int currentDuration = getDuration();
        if (currentDuration <= minTime / 60) {
            PLog.i("currentDuration <= minTime / 60 : " + currentDuration);
            logOffSeconds = minTime;
            if (minTime != 0) {
                showDurationToast(Strings.get(R.string.dpa_min_time_error, zoneNumber, ViewUtils.toWords((int) Math.ceil(minTime / 60.0))));
            } else {
                // A zero minimum cannot be put in words as a duration, so the unit is chosen from
                // the picker instead.
                showZeroMinDuration(zoneNumber);
            }
        } else if (currentDuration >= maxTime / 60 && (maxTime != 0)) {
            PLog.i("currentDuration >= maxTime / 60 && maxTime != 0 : " + currentDuration);
            // With a maxTime that is not whole minutes, the toast shows one minute more than the
            // integer quotient; for example, 5430 / 60 is 90, so 91 is shown.
            if (maxTime % 60 != 0 && (currentDuration <= (maxTime / 60) + 1)) {
                PLog.i("maxTime % 60 != 0 && currentDuration <= maxTime / 60 + 1 : " + currentDuration + " Maxtime" + maxTime);
                logOffSeconds = maxTime;
                showDurationToast(Strings.get(R.string.dpa_max_time_error, zoneNumber, ViewUtils.toWords((int) Math.ceil(maxTime / 60) + 1)));
            } else {
                PLog.i("else : " + currentDuration);
                logOffSeconds = maxTime;
                showDurationToast(Strings.get(R.string.dpa_max_time_error, zoneNumber, ViewUtils.toWords((int) Math.ceil(maxTime / 60))));
            }

        } else {
            logOffSeconds = (currentDuration * 60);
        }
        // logOffSeconds ends as the picker minutes times 60, so onNextButtonClick applies the
        // limits to that value.
        logOffSeconds = (currentDuration * 60);

        String text = ViewUtils.toWords(newDuration);
        durationText.setText(text);
    }

    private void showZeroMinDuration(String zoneNumber) {
        String minutesText = "0 ";
        // The first enabled unit wins in the order minutes, hours, days; if none is enabled, only
        // "0 " is shown.
        if (durationPicker.minutesEnabled()) {
            minutesText = "0 " + Strings.get(R.string.duration_minutes);
        } else if (durationPicker.hoursEnabled()) {
            minutesText = "0 " + Strings.get(R.string.duration_hours);
        } else if (durationPicker.daysEnabled()) {
            minutesText = "0 " + Strings.get(R.string.days);
        }
        showDurationToast(Strings.get(R.string.dpa_min_time_error, zoneNumber, minutesText));
    }

    private void showDurationToast(CharSequence message) {
        ViewUtils.toast(this, message.toString(), Toast.LENGTH_LONG);

    }

    @Override
    public void navigateBack() {
        // When shortcuts are skipped the quote is cancelled; otherwise the rate shortcuts are
        // fetched again for the same session.
        if(RateShortcutUtils.shouldSkipShortcuts(currentSession!=null)){
            ParkingSessionUtils.cancelQuote(currentSession);
        }else{
            RateShortcutUtils.getRateShortcuts(currentSession);
        }
    }
}
