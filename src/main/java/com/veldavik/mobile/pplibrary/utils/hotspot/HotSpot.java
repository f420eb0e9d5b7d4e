/*
 * Links the app's parked sessions to an external validation service through ApiJson and
 * HotSpotSDK, using one shared instance. registerSessionWithPartner runs on a worker thread. It
 * finds or creates a validation user id, works out the session's duration and calls park, which
 * resets validation state and starts beacon monitoring. Beacon ticks come in through
 * BeaconTickHandler to beaconTickResult, which creates or updates MerchantValidation entries keyed
 * by business id. refreshValidations, isValidating, waitingCompletion and completionTimedout read
 * that map, while completedValidation is set from outside and announced with a local broadcast.
 */
package com.veldavik.mobile.pplibrary.utils.hotspot;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import torvevel.com.hotspotsdk.HotSpotException;
import torvevel.com.hotspotsdk.HotSpotSDK;
import torvevel.com.hotspotsdk.ApiJson;
import torvevel.com.hotspotsdk.ListenerFactory;
import torvevel.com.hotspotsdk.TickListener;
import torvevel.com.hotspotsdk.model.BeaconResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through getInstance, because the constructor is private.
 */
public class HotSpot {
    private final static String TAG = HotSpot.class.getName();

    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static HotSpot mInstance = null;
    /**
     * Bound to the main looper so that results from worker threads are delivered on the UI thread.
     */
    private final Handler mainHandler = new Handler(MobileApp.getCustomAppContext().getMainLooper());
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, MerchantValidation> ongoingValidations = new HashMap<>();
    /**
     * Null means no completion has arrived yet; waitingCompletion and completionTimedout can only
     * return true while it is null.
     */
    private HotSpotValidationPushNotification completedValidation;
    /**
     * Set by login, by getUserToken when the account has a non-empty id, or by registration;
     * startBeaconMonitoring does nothing while it is null.
     */
    private String userToken;
    /**
     * Entry ids already sent to park; refreshActiveSessions drops any that are no longer parked.
     */
    private ArrayList<Integer> sessions = new ArrayList<>();
    /**
     * Entry ids whose registration thread is still running, so a second call for the same id does
     * not start a duplicate thread.
     */
    private final Set<Integer> pendingSessions = new HashSet<>();
    /**
     * Entry id, as a string, of the latest parked session for which the Bluetooth alert was last
     * shown.
     */
    private String lastSession;

    // API key for the HotSpot service
    private final static String apiToken = "YOUR_HOTSPOT_API_KEY";

    /**
     * Passes each SDK tick to the singleton, reordering the tuple: third is the percentage, second
     * the time to event in seconds, first the business id and fourth the business name.
     */
    public static class BeaconTickHandler implements TickListener {

        private BeaconTickHandler() {}

        @Override
        public void didReturnFromBeaconTick(BeaconResult<Integer, Integer, Integer, String> beaconResult) {
            HotSpot.getInstance().beaconTickResult(beaconResult.getThird(), beaconResult.getSecond(), beaconResult.getFirst(), beaconResult.getFourth());
            return;
        }


        /**
         * Handed to startMonitoring so the SDK can build its own listeners; the handler's private
         * constructor leaves this factory as the only way to create one.
         */
        public static class Factory implements ListenerFactory<TickListener> {
            @Override
            public BeaconTickHandler create() {
                return new BeaconTickHandler();
            }
        }
    }

    // Milliseconds that must have passed since a validation's start date before its beacon ticks are tracked
    private final static long beaconThreshold = 15000;

    public static HotSpot getInstance() {
        if (mInstance == null) {
            mInstance = new HotSpot();
        }

        return mInstance;
    }


    private Context getApplicationContext() {

        return MobileApp.getCustomAppContext();
    }

    /**
     * Gives ApiJson the application context and key before any other call; login repeats the same
     * setup.
     */
    private HotSpot() {
        ApiJson.setContext(getApplicationContext());
        ApiJson.setApiKey(apiToken);
    }

    /**
     * Keeps only ids that are in sessions and also still parked, in parked-session order. For
     * example, sessions [5, 7] with parked entries [7, 9] become [7]. A null parked list leaves
     * sessions unchanged.
     */
    private void refreshActiveSessions() {
        ArrayList<PSession> parkedSessions = Session.getParkedSessions();

        if (parkedSessions != null) {
            sessions = Stream.of(parkedSessions)
                    .filter(s -> sessions.contains(s.getEntryId()))
                    .collect(() -> new ArrayList<>(), (l, s) -> {
                        l.add(s.getEntryId());
                    });
        }
    }

    /**
     * Stores the token locally and saves it as the ApiJson user id; a HotSpotException from
     * saveUserId reaches the caller.
     */
    public void login(String userToken) throws HotSpotException {
        this.userToken = userToken;

        ApiJson.setContext(getApplicationContext());
        ApiJson.setApiKey(apiToken);
        ApiJson.saveUserId(this.userToken);
    }

    public interface GotUserTokenCallback {
        void gotUserToken(String userToken);
    }

    /**
     * A stored VALIDATION_USER_ID is passed to the callback at once on the caller's thread.
     * Otherwise the id is fetched on a new thread and the callback runs on the main thread,
     * possibly with "" when the account has none.
     */
    public void getUserToken(GotUserTokenCallback callback) {
        String validationUserId = com.veldavik.mobile.pplibrary.utils.AppData.getString("VALIDATION_USER_ID");

        if (validationUserId == null) {
            new Thread(() -> {
                Looper.prepare();

                final String userToken = getUserToken();

                mainHandler.post(() -> {
                    callback.gotUserToken(userToken);
                });

                // The quit message is queued before loop() starts, so loop() handles it straight
                // away and the thread ends.
                new Handler(Looper.myLooper()).post(() -> Looper.myLooper().quit());
                Looper.loop();
            }).start();
        } else {
            callback.gotUserToken(validationUserId);
        }
    }

    /**
     * The guard throws on the main thread, so callers must reach this method from worker threads.
     * A non-empty id is cached in userToken and AppData, and "" means the account has no partner
     * id.
     */
    private String getUserToken() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            throw new IllegalStateException("HotSpot::getUserToken must not be invoked from the main thread!");

        String userID = parseLoadResponse(PRestService.getAccountInfo());
        if (!userID.equals("")) {
            userToken = userID;

            AppData.setString("VALIDATION_USER_ID", userToken);
        }

        return userID;
    }


    /**
     * This lock and the synchronized blocks below guard sessions and pendingSessions. An id that
     * is already registered, or whose registration is already running, starts no thread.
     */
    public synchronized void registerSessionWithPartner(Integer entryId) {

        refreshActiveSessions();

        if (!sessions.contains(entryId) && pendingSessions.add(entryId)) {
            new Thread(() -> {
                Looper.prepare();

                String userID = getUserToken();
                // No partner id exists yet, so one is registered. A stored Facebook id blanks both
                // the phone and the email; otherwise a non-empty phone wins and the email is
                // blanked; otherwise a non-empty email blanks the phone. If none of these holds,
                // both keep the values read from AppData.
                if (userID.equals("")) {
                    try {

                        String phoneNumber = com.veldavik.mobile.pplibrary.utils.AppData.getString("PHONE_NUMBER");
                        String emailAddress = com.veldavik.mobile.pplibrary.utils.AppData.getString("EMAIL_ADDRESS");
                        String name = null;

                        if (com.veldavik.mobile.pplibrary.utils.AppData.has("FACEBOOK_ID")) {
                            phoneNumber = "";
                            emailAddress = "";
                        } else if (phoneNumber != null && phoneNumber.length() > 0) {
                            emailAddress = "";
                        } else if (emailAddress != null && emailAddress.length() > 0){
                            phoneNumber = "";
                        }

                        // Build the display name from the first and last name
                        String firstName = com.veldavik.mobile.pplibrary.utils.AppData.getString("USER_FIRST_NAME");
                        boolean hasFirstName = firstName != null && firstName.length() > 0;
                        String lastName = com.veldavik.mobile.pplibrary.utils.AppData.getString("USER_LAST_NAME");
                        boolean hasLastName = lastName != null && lastName.length() > 0;

                        // For example, "Ann" and "Lee" give "Ann Lee", only "Lee" gives "Lee", and
                        // neither gives "".
                        if (hasFirstName && hasLastName) {
                            name = firstName + " " + lastName;
                        } else if (hasFirstName) {
                            name = firstName;
                        } else if (hasLastName) {
                            name = lastName;
                        } else {
                            name = "";
                        }

                        // The new id is stored in ApiJson and AppData and also sent to the
                        // account, so that later getAccountInfo calls return it.
                        userToken = ApiJson.registerWithFacebookId(name, phoneNumber, emailAddress,  com.veldavik.mobile.pplibrary.utils.AppData.getString("FACEBOOK_ID"));

                        PLog.i("Validation UserID: " + userToken);
                        ApiJson.saveUserId(userToken);

                        com.veldavik.mobile.pplibrary.utils.AppData.setString("VALIDATION_USER_ID", userToken);

                        HashMap<String, String> param = new HashMap<>();

                        param.put("sessionKey", com.veldavik.mobile.pplibrary.utils.AppData.getString("SESSION_KEY"));
                        param.put("ppverifiedparker", com.veldavik.mobile.pplibrary.utils.AppData.getString("VERIFICATION_KEY"));
                        param.put("partnervalidationuserid", userToken);

                        PRestService.updateAccountInfo(param);
                    } catch (HotSpotException exception) {
                        PLog.i(TAG, "Hotspot Exception: " + exception.getMessage());
                    }
                }

                /* find the parked session with the given entry id. */
                ArrayList<PSession> parkedSessions = Session.getParkedSessions();
                PSession session = null;

                if (parkedSessions != null) {
                    // If several parked entries share the id, the last one found wins; session
                    // stays null when none match.
                    for (int i = 0; i < parkedSessions.size(); i++) {
                        session = parkedSessions.get(i).getEntryId().equals(entryId) ? parkedSessions.get(i) : session;
                    }
                }

                if (session != null) {
                    // An ended session uses exit minus entry time in UTC, so 09:00 to 11:30 gives
                    // 9,000,000 / 3,600,000 = 2.5 hours. An open session uses the log-off seconds,
                    // so 5400 gives 1.5 hours. Otherwise the duration stays 0.
                    double durationInHours = 0.0;

                    if (session.getExitTime() != null && session.getExitTime().length() > 0) {
                        java.util.Date date = ViewUtils.getDateFromMysqlDateTime(session.getEntrytimeInUTC());
                        java.util.Date exittimedate = ViewUtils.getDateFromMysqlDateTime(session.getExittimeInUTC());
                        long _start_time = date.getTime();
                        long _end_time = exittimedate.getTime();

                        durationInHours = ((double) (_end_time - _start_time)) / (1000 * 60 * 60);
                    } else if (session.getTimeToLogOffInSeconds() != 0) {
                        durationInHours = ((double) session.getTimeToLogOffInSeconds()) / 3600.0;
                    }

                    registerParkingSessionwithValidationPartner(session.getEntryId(),
                            durationInHours, session.getOperatorSettings().getHotSpotOperatorKey(), Integer.parseInt(session.getCurrentFeeInCents()));
                }

                // Taking the same lock as the check above lets a later call for this id start a
                // new registration if this one did not record it in sessions.
                synchronized (this) {
                    pendingSessions.remove(entryId);
                }

                Looper.loop();
            }).start();
        }
    }

    /**
     * An operator key of 0 means the operator has no key configured; the method logs this and
     * returns without changing any state. If park throws, monitoring is not started and the entry
     * id is not recorded.
     */
    private void registerParkingSessionwithValidationPartner(int entryId, double duration, int operatorKey, int cpFee) {
        try {
            PLog.i(TAG, "Hotspot Register Park");
            PLog.i(TAG, "User: " + com.veldavik.mobile.pplibrary.utils.AppData.getString("VALIDATION_USER_ID"));
            PLog.i(TAG, "ParkerEntry: " + entryId);
            PLog.i(TAG, "Duration: " + duration);
            PLog.i(TAG, "operatorkey: " + operatorKey);
            PLog.i(TAG, "cpfee: " + cpFee);

            if (operatorKey == 0) {
                PLog.e(TAG, "Error: Hotspot operator key is not set! Check the operator settings for the operator corresponding to this parker entry id: " + entryId);

                return;
            }

            // Reset before the new park so that completions and ticks from an earlier park do not
            // carry over.
            completedValidation = null;
            ongoingValidations.clear();
            // The entry id is passed both as the parker entry and as the fifth argument.
            ApiJson.park(com.veldavik.mobile.pplibrary.utils.AppData.getString("VALIDATION_USER_ID"),
                    String.valueOf(entryId), duration,
                    String.valueOf(operatorKey), String.valueOf(entryId), cpFee);

            startBeaconMonitoring();

            // Runs on the worker thread while registerSessionWithPartner reads sessions under the
            // same lock.
            synchronized (this) {
                sessions.add(entryId);
            }
        } catch (HotSpotException he) {
            PLog.i(TAG, "Hotspot Exception: " + he.getMessage());
        }
    }

    /**
     * Returns partnervalidationuserid only when status is 200 and the field is not JSON null. A
     * null response, any other status, a null field or a parse error gives "", which callers treat
     * as having no id.
     */
    private String parseLoadResponse(PResponse pResponse) {
        JSONObject response = pResponse.response;

        if ((response != null)) {
            try {
                if (response.getInt("status") == 200) {
                    JSONObject data = response.getJSONObject("data");

                    return data.isNull("partnervalidationuserid") ? "" : data.getString("partnervalidationuserid");
                }
            } catch (JSONException excp) {
                PLog.e("JSON Exception in HotSpot parseLoadResponse");
            }
        }

        return "";
    }

    /**
     * timeToEvent arrives in seconds and is turned into milliseconds for MerchantValidation. Ticks
     * with business id 0 are ignored, as are ticks where 15000 ms or less have passed since the
     * derived start date: 20000 ms is tracked, 10000 ms is not.
     */
    private void beaconTickResult(int percentage, int timeToEvent, int businessId, String businessName) {
        long currentTime = System.currentTimeMillis();
        long startTime = MerchantValidation.startDate(percentage, timeToEvent * 1000).getTime();

        PLog.i(TAG, "Business id: " + businessId + ", Time To Event: " + timeToEvent + ", Percentage: " + percentage + ", Business Name: " + businessName);

        // Only track ticks whose start date lies further back than the beacon threshold
        if (businessId != 0 && currentTime - startTime > beaconThreshold) {
            // A first tick creates the validation. Later ticks update its percentage and tick time
            // unless it is pending completion, which freezes both.
            if (!ongoingValidations.containsKey(businessId)) {
                MerchantValidation validation = new MerchantValidation(businessId, businessName, percentage, (double) timeToEvent * 1000.0);

                ongoingValidations.put(businessId, validation);
            } else {
                MerchantValidation validation = ongoingValidations.get(businessId);

                if (validation.isPendingCompletion()) {
                    PLog.i(TAG, "validation with business id " + businessId + " is pending completion");
                } else {
                    validation.setCurrentPercent(percentage);
                    validation.setLastBeaconTick(new Date());
             }
            }
        }
    }

    private void clearValidation(MerchantValidation validation) {
        ongoingValidations.remove(validation.getBusinessId());
    }

    /**
     * Builds a new map that keeps only entries that are ongoing or pending completion.
     */
    private void pareDeadValidations() {
        ongoingValidations = Stream.of(ongoingValidations)
                                            .filter(v -> v.getValue().isOngoing() || v.getValue().isPendingCompletion())
                                            .collect(() -> new HashMap<Integer, MerchantValidation>(),
                                                    (l, v) -> {
                                                        l.put(v.getKey(), v.getValue());
                                                    });
    }

    /**
     * Returns the highest-percentage validation that is pending completion, has never ticked, or
     * ticked within the last 20000 ms; it is empty when none qualify.
     */
    public Optional<MerchantValidation> refreshValidations() {
        // pare off dead validation
        pareDeadValidations();

        long currentTime = System.currentTimeMillis();

        return Stream.of(ongoingValidations.values())
                .sorted((l, r) -> {
                    // Sorts in descending order. The difference of the tenfold values is truncated
                    // to int, so percentages less than 0.1 apart count as equal: for 45.3 and
                    // 45.25, 453 - 452.5 = 0.5, which becomes 0.
                    return (int) ((r.getCurrentPercent() * 10.0) - (l.getCurrentPercent() * 10.0));
                })
                .filter(v -> {

                    long lastVisit = v.getLastBeaconTick() == null ? 0 : v.getLastBeaconTick().getTime();

                    return (v.isPendingCompletion()) || lastVisit == 0 || (currentTime - lastVisit) < 20000;
                })
                .findFirst();
    }

    private void clearValidations() {
        ongoingValidations.clear();
    }

    public boolean isValidating() {
        return Stream.of(ongoingValidations).anyMatch(e -> e.getValue().isOngoing());
    }

    public boolean waitingCompletion() {
        return completedValidation == null &&
                Stream.of(ongoingValidations).anyMatch(e -> e.getValue().isPendingCompletion());
    }

    /**
     * Same condition as waitingCompletion, plus a pending entry whose end date is more than 30000
     * ms in the past.
     */
    public boolean completionTimedout() {
        return completedValidation == null &&
                Stream.of(ongoingValidations).anyMatch(e -> e.getValue().isPendingCompletion() &&
                        ((System.currentTimeMillis() - e.getValue().getEndDate().getTime()) > 30000));
    }

    /**
     * Monitoring uses the current userToken. The registration path sets it through getUserToken or
     * registerWithFacebookId before park runs.
     */
    private void startBeaconMonitoring() {

        if (userToken != null) {
            PLog.i(TAG, "beginning beacon monitoring");

            HotSpotSDK.getInstance(getApplicationContext()).startMonitoring(apiToken,
                    userToken, new BeaconTickHandler.Factory());
        }
    }

    /**
     * Alerts at most once per latest parked entry id. For example, with entry 42 and Bluetooth off
     * the alert shows and lastSession becomes "42"; later calls with 42 stay silent until a new
     * entry such as 43 appears. A device without an adapter never alerts.
     */
    public void checkAndShowBluetoothEnableAlert(final Context context) {
        ArrayList<PSession> parkedSessions = Session.getParkedSessions();
        PSession lastSessionObj = parkedSessions == null || parkedSessions.isEmpty() ? null : parkedSessions.get(parkedSessions.size() - 1);
        boolean sessionValid = true;

        // Once an alert has been recorded for one entry id, the same latest entry id suppresses
        // the alert. A different id, or no record yet, allows it.
        if (lastSession != null && lastSessionObj != null && lastSession.equals(Integer.toString(lastSessionObj.getEntryId()))) {
            sessionValid = false;
        }

        BluetoothAdapter mBluetoothAdapter = null;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && sessionValid) {
            // Bluetooth is not enabled

            lastSession = lastSessionObj != null ? Integer.toString(lastSessionObj.getEntryId()) : null;

            ViewUtils.alert(context, Strings.get("sw_ble_off_alert_title_ios"), Strings.get("sw_ble_off_alert_body_ios"));
        }
    }

    /**
     * Local validation state is cleared only when the service call succeeds; on failure it is kept
     * and the error is logged.
     */
    public void cancelPark() {
        try {
            ApiJson.cancelPark(userToken);

            clearValidations();
            completedValidation = null;
        } catch (HotSpotException ex) {
            PLog.i(TAG,"HOTSPOT - cancelPark failed -- " + ex);
        }
    }

    /**
     * Runs only with a user token and with operator feedback enabled; the request runs off the
     * main thread and failures are logged.
     */
    public void updateSurveyBadges() {
        if (userToken != null && MobileApp.getOperatorSettings().isHotspotFeedbackEnabled()) {
            new Thread(() -> {
                try {
                    ApiJson.getReviewsToComplete(userToken);

                    mainHandler.post(() -> {
                    });
                } catch (HotSpotException ex) {
                    PLog.i(TAG, "HOTSPOT - failed to get number of reviews to complete");
                }
            }).start();
        }
    }

    public HotSpotValidationPushNotification getCompletedValidation() {
        return completedValidation;
    }

    /**
     * A non-null value sends the "hotspot_validation_completed" broadcast to in-process receivers.
     * Passing null clears it silently, which lets waitingCompletion report pending entries again.
     */
    public void setCompletedValidation(HotSpotValidationPushNotification completedValidation) {
        this.completedValidation = completedValidation;

        if (this.completedValidation != null) {
            Intent intent = new Intent("hotspot_validation_completed");

            LocalBroadcastManager.getInstance(MobileApp.getCustomAppContext()).sendBroadcast(intent);
        }
    }
}
