/*
 * Tests the app's use of a hotspot validation SDK against a local HTTPS server that also answers
 * as the partner API. The areas covered are merchant lists, registering the session with the
 * partner, beacon-driven validation, validation pushes and feedback. startPartnerApi clears the
 * SDK's and the app's static singletons, starts HTTPS on a free port and points the SDK's manifest
 * base URL at it; resetSdk runs again after each test. Most tests start a parking session through
 * plain HTTP calls, as from another phone, then launch the app logged in automatically. Beacon
 * sightings are fed to BeaconManager on worker threads, and some steps hold the server state's
 * lock so the app can be caught on an in-between screen.
 */
package com.veldavik.mobile.pplibrary;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.google.android.gms.gcm.GcmListenerService;
import com.veldavik.mobile.pplibrary.activity.HotspotFeedbackActivity;
import com.veldavik.mobile.pplibrary.activity.ListAllBusinessActivity;
import com.veldavik.mobile.pplibrary.activity.NearbyBusinessActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.standin.host.AppHost;
import com.veldavik.standin.server.BackendServer;

import torvevel.com.hotspotsdk.HotspotBeaconService;
import torvevel.com.hotspotsdk.ProgressBarActivity;
import torvevel.com.hotspotsdk.ValidatedParkingActivity;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Conscrypt is off for the whole class, so every test uses the JDK's TLS provider for its HTTPS
 * calls to the local server.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HotspotTest extends AppTest {

    /**
     * The account id of the parker, set by parkedInHotspotZone and used for later API calls and
     * server queries.
     */
    private String parker;
    /**
     * The entry id of the first parking started through the API in parkedInHotspotZone.
     */
    private int entryId;

    @Before
    public void startPartnerApi() throws Exception {
        // resetSdk runs here too, clearing statics that an earlier test may have left in the same
        // sandbox.
        resetSdk();
        BackendServer.trustStandIn();
        // Port 0 lets the server pick a free port, which startHttps returns and the SDK's base URL
        // then uses.
        int port = server.startHttps(0);
        // The SDK's API base (manifest meta-data) follows the stand-in to its free port.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData
                .putString("torvevel.com.hotspotsdk.API_BASE_URL", "https://127.0.0.1:" + port);
        // The SDK binds its beacon service: the host creates the real service (it is in the manifest).
        System.setProperty("robolectric.bindRealServices", "true");
    }

    /** The app's hotspot singletons and the SDK's statics outlive a test in the same sandbox (and its late threads). */
    @After
    public void resetSdk() throws Exception {
        // Each pair names a class and one of its static fields: the app's hotspot singleton, the
        // SDK instance, the last tap time and the feedback data. set(null, null) clears a static
        // field, and it would throw for an instance field.
        for (String[] field : new String[][]{{"com.veldavik.mobile.pplibrary.utils.hotspot.HotSpot", "mInstance"},
                {"torvevel.com.hotspotsdk.HotSpotSDK", "instance"}, {"torvevel.com.hotspotsdk.HotspotBeaconService", "lastTapTime"},
                {"torvevel.com.hotspotsdk.ui.feedback.FeedbackManager", "feedbackData"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Clearing the property keeps whatever test runs next in the same JVM from binding real
        // services.
        System.clearProperty("robolectric.bindRealServices");
    }

    /** A plain (unencrypted) call of the backend, as another phone of the parker would make it. */
    private JSONObject post(String path, String... form) throws Exception {
        // form holds names and values in turn and must have an even length. For example,
        // ("a","1","b","x y") gives "a=1&b=x+y", since URLEncoder turns a space into "+".
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        // Uses plain HTTP on server.port(); setDoOutput makes HttpURLConnection send the body as a
        // POST.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // The "\A" delimiter makes next() return the whole body, which is parsed as one JSON
            // object.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Bluetooth LE present, its adapter on or off. */
    private void bluetooth(boolean on) {
        // The LE feature is always declared; only the adapter's enabled state differs between
        // calls.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private String sessionKey() throws Exception {
        // verifypin with the account's verification key and PIN 2468 returns the session data that
        // the other API calls need.
        return post("api/verifypin", "ppverifiedparker", server.state().verificationKey(parker), "pincode", "2468")
                .getJSONObject("data").getString("ppsessiondata");
    }

    private int startParking() throws Exception {
        // Gets a fresh session key, then starts a session in zone 103 with plate HS100, state NC
        // and a log-off time of 7200, and returns the entry id from the response's data.
        return post("api/startparking3", "ppsessiondata", sessionKey(), "zoneid", "103", "logofftimeinseconds", "7200",
                "licenseplatenumber", "HS100", "stateabbreviation", "NC").getJSONObject("data").getInt("entryid");
    }

    /** A parker parked in the arena garage (hotspot validation, operator key 77) from another phone, logged in here. */
    private SessionActivity parkedInHotspotZone(boolean bluetoothOn) throws Exception {
        bluetooth(bluetoothOn);
        // The account has no email and PIN 2468, which matches sessionKey and the PIN stored
        // below.
        parker = server.state().createAccount("+1", "7045550166", null, "2468");
        server.state().addCard(parker, "4111111111111111", "12", "2034");
        // The parking starts before the app is launched, so the app finds an existing session.
        entryId = startParking();
        AppData.setString("COUNTRY_ISO_CODE", "US");
        AppData.setString("PARKER_ID", parker);
        AppData.setString("VERIFICATION_KEY", server.state().verificationKey(parker));
        AppData.setString("PHONE_NUMBER", "7045550166");
        AppData.setString("PIN", "2468");
        // With the PIN stored and LOGIN_AUTOMATICALLY set, the splash is expected to lead straight
        // to SessionActivity.
        AppData.setBoolean("LOGIN_AUTOMATICALLY", true);
        host.launch(SplashActivity.class);
        return screen(SessionActivity.class);
    }

    /** The partner's user token once the parker's session is parked with the partner. */
    private String parkedWithPartner(int entry) {
        // Passes only once the partner has exactly one user and that user's parked spot equals the
        // entry id as a string. The returned token is that user's key.
        assertTrue(host.describe(), host.waitFor(() -> server.hotspot().users().size() == 1
                && String.valueOf(entry).equals(server.hotspot().parkedSpot(server.hotspot().users().keySet().iterator().next())), WAIT));
        return server.hotspot().users().keySet().iterator().next();
    }

    /** Parked with the partner, the SDK's beacon service bound and ranging. */
    private void monitoringBeacons() throws Exception {
        parkedInHotspotZone(true);
        parkedWithPartner(entryId);
        // Waits until the application's BeaconManager reports at least one ranged region.
        assertTrue(host.waitFor(() -> !BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangedRegions().isEmpty(), WAIT));
    }

    private static Beacon partnerBeacon(String major, String minor, int rssi) {
        // id1 is the SDK's beacon UUID and id2 and id3 are the major and minor, with the transmit
        // power fixed at -59. A higher rssi is a stronger signal, so -40 reads as nearer than -90.
        return new Beacon.Builder().setId1(HotspotBeaconService.BEACON_UUID).setId2(major).setId3(minor).setRssi(rssi).setTxPower(-59).build();
    }

    /** Starts one scan cycle of the phone's Bluetooth (on its own thread) that sees these beacons of the partner. */
    private Thread scan(Beacon... beacons) {
        // The beacons go to BeaconManager.feedBeacons on a new, already started thread; the caller
        // gets the thread back so it can wait for it to end.
        Thread scan = new Thread(() -> BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).feedBeacons(
                Arrays.asList(beacons)));
        scan.start();
        return scan;
    }

    private void beacon(String major, String minor, int rssi) {
        Thread scan = scan(partnerBeacon(major, minor, rssi));
        // Returns only after the scan thread has ended.
        assertTrue(host.waitFor(() -> !scan.isAlive(), WAIT));
    }

    /** The phone held at a counter beacon (minor ending in 333), after walking in too far from it to count as a tap. */
    private void holdAtCounter(String minor) {
        // The weak -90 sighting must leave the session screen in place; the -40 sighting of the
        // same beacon then runs as a tap.
        beacon("100", minor, -90);
        assertTrue(host.current() instanceof SessionActivity);
        tapWith(partnerBeacon("100", minor, -40));
    }

    /** One scan that counts as a tap: waits until its progress screen has come and gone. */
    private void tapWith(Beacon... beacons) {
        Thread scan;
        // The server state's lock is held while the scan starts and is released only after
        // screen(ProgressBarActivity) has returned.
        synchronized (server.state()) {
            // The partner answers once the progress screen is up, as a network round trip would let it.
            scan = scan(beacons);
            screen(ProgressBarActivity.class);
        }
        // The tap is done when the scan thread has ended and the progress screen has gone.
        assertTrue(host.describe(), host.waitFor(() -> !scan.isAlive() && !(host.current() instanceof ProgressBarActivity), WAIT));
    }

    /** The push the app gets when a business has validated the parking. */
    private void deliverValidationPush() {
        // The bundle carries the title, the text, the validation flag and the deal text; later
        // assertions look for the deal text.
        Bundle push = new Bundle();
        push.putString("ppnotification_title", "Parking validated");
        push.putString("ppnotification", "Corner Cafe validated your parking.");
        push.putString("is_validation", "true");
        push.putString("deal_details", "$2.00 off parking with any purchase");
        // Delivered through the application's GCM listener service as coming from sender
        // "hotspot".
        GcmListenerService.deliverMessage(RuntimeEnvironment.getApplication(), "hotspot", push);
    }

    /** Feedback turned on, a business validated at its counter, and the feedback screen open with its pending review. */
    private void feedbackScreen() throws Exception {
        // Feedback is enabled on the server before monitoringBeacons launches the app.
        server.state().setOperatorSetting("hotspot_feedback_enabled", "1");
        monitoringBeacons();
        // A validation at counter beacon 2333 creates the pending review. The tutorial on the
        // validated screen is closed before the menu is used.
        holdAtCounter("2333");
        tap(Strings.get(R.string.tutorial_close_button));
        menu(Strings.get(R.string.menu_feedback));
        screen(HotspotFeedbackActivity.class);
        // The wait covers the loaded screen in order: the header labels, the pending-feedback
        // label with the merchant, then the visits label with a count of 1.
        assertTrue(host.describe(), host.waitFor(() -> showsInOrder("New", "1/2", "Reg", Strings.get(R.string.lbl_pending_feedback), "Arena Books",
                Strings.get(R.string.lbl_visits), "Arena Books", "1"), WAIT));
    }

    /** Opens the pending review and rates it. */
    private Dialog rateThePendingReview() {
        // The fragment's first child is taken to be the RecyclerView, and its first item is the
        // pending review.
        ViewGroup pending = host.current().findViewById(R.id.feedbackListFragment);
        ((RecyclerView) pending.getChildAt(0)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        // The review dialog must ask about the visit, quoted in host.describe(), before the rating
        // is set to 4.
        Dialog review = AppHost.showingDialog();
        assertTrue(host.describe(), host.describe().contains("\"How was your visit to Arena Books?\""));
        ((RatingBar) review.findViewById(R.id.ratingBar)).setRating(4);
        return review;
    }

    /** Taps the merchant row showing this name; returns the page the app opened outside, or null. */
    private String tapMerchant(ListView list, String name) {
        // The counts taken before the tap let the method tell a new intent or toast from old ones;
        // the toast is compared by identity.
        int before = host.outsideIntents().size();
        Object toastBefore = ShadowToast.getLatestToast();
        tapRow(list, name);
        // If neither arrives within WAIT, the method still returns, giving null.
        host.waitFor(() -> host.outsideIntents().size() > before || ShadowToast.getLatestToast() != toastBefore, WAIT);
        // The data string of the first new outside intent is the merchant's page; null means no
        // intent came.
        return host.outsideIntents().size() > before ? host.outsideIntents().get(before).getDataString() : null;
    }

    private ListView merchants(int listId) {
        ListView list = host.current().findViewById(listId);
        // Waits until the adapter holds both merchants.
        assertTrue(host.describe(), host.waitFor(() -> list.getAdapter().getCount() == 2, WAIT));
        return list;
    }

    private void openNearbyDeals(SessionActivity session) {
        View widget = session.findViewById(R.id.nearbyBusinessWidget);
        // The widget is clicked only once it is visible, and the host is settled after the click.
        assertTrue(host.describe(), host.waitFor(() -> widget.getVisibility() == View.VISIBLE, WAIT));
        widget.performClick();
        host.settle();
    }

    /** The screen shows these texts one after the other (after half a second, for the session's validation poll). */
    private boolean showsInOrder(String... texts) {
        // Idling the main looper for 500 ms lets posted work run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The texts must appear as consecutive lines of host.describe(), joined by a newline and
        // two spaces. For example, ("A","B") looks for "A\n  B".
        return host.describe().contains(String.join("\n  ", texts));
    }

    @Test
    public void nearbyMerchants() throws Exception {
        // With Bluetooth off, the nearby-deals widget opens NearbyBusinessActivity. One merchant
        // has a page, opened outside the app; the other has none and raises the empty-URL toast.
        openNearbyDeals(parkedInHotspotZone(false));
        screen(NearbyBusinessActivity.class);
        ListView nearby = merchants(R.id.nearbyBusinessList);
        assertEquals("http://127.0.0.1:" + server.port() + "/web/merchant?id=1", tapMerchant(nearby, "Corner Cafe"));
        assertEquals(null, tapMerchant(nearby, "Arena Books"));
        assertEquals(Strings.get(R.string.sw_empty_merchant_url_message), ShadowToast.getTextOfLatestToast());

        tap(Strings.get(R.string.nba_close));
        // With Bluetooth on, the same widget opens ListAllBusinessActivity, and the session is
        // then registered with the partner.
        bluetooth(true);
        openNearbyDeals(host.waitForActivity(SessionActivity.class, WAIT));
        screen(ListAllBusinessActivity.class);
        ListView all = merchants(R.id.bleEnabledList);
        assertEquals("http://127.0.0.1:" + server.port() + "/web/merchant?id=1", tapMerchant(all, "Corner Cafe"));
        parkedWithPartner(entryId);
    }

    @Test
    public void aValidationAfterTheBusinessListStillShows() throws Exception {
        openNearbyDeals(parkedInHotspotZone(false));
        screen(NearbyBusinessActivity.class);
        merchants(R.id.nearbyBusinessList);
        tap(Strings.get(R.string.nba_close));
        host.waitForActivity(SessionActivity.class, WAIT);
        // The push arrives after the business list was opened and closed, and its deal text must
        // still show on the session screen.
        deliverValidationPush();
        assertTrue(host.describe(), host.waitFor(() -> showsInOrder("$2.00 off parking with any purchase"), WAIT));
    }

    @Test
    public void registeringTheSessionWithThePartner() throws Exception {
        parkedInHotspotZone(true);
        String token = parkedWithPartner(entryId);
        // The partner's token is the one the backend keeps on the account as
        // partnervalidationuserid, and the partner holds the parker's phone number.
        assertEquals(token, post("api/getaccountinfo", "ppsessiondata", sessionKey()).getJSONObject("data")
                .getString("partnervalidationuserid"));
        assertEquals("7045550166", server.hotspot().users().get(token).get("phone"));

        // A second parking from the other phone, then a fresh launch: the same token is parked
        // again, now with the new entry.
        int second = startParking();
        host.launch(SplashActivity.class);
        assertEquals(token, parkedWithPartner(second));
    }

    @Test
    public void beaconTicksShowProgressAndTheCompletionPushShowsTheDeal() throws Exception {
        monitoringBeacons();
        // Two sightings of beacon 100/1 at -75 lead to the progress text, with the merchant name
        // put in place of %1$s. Between them the server clock moves by 240 and there is a real
        // 10-second pause.
        beacon("100", "1", -75);
        server.state().advanceClock(240);
        Thread.sleep(10000);
        beacon("100", "1", -75);
        String progress = Strings.get("sa_hotspot_progress_text").replace("%1$s", "Corner Cafe");
        assertTrue(host.describe(), host.waitFor(() -> showsInOrder(progress), WAIT));

        // The completion push then shows the deal text.
        deliverValidationPush();
        assertTrue(host.describe(), host.waitFor(() -> showsInOrder("$2.00 off parking with any purchase"), WAIT));
    }

    @Test
    public void tapValidation() throws Exception {
        monitoringBeacons();
        holdAtCounter("2333");
        // The validated screen shows the merchant and then its message.
        assertTrue(host.describe(), host.current() instanceof ValidatedParkingActivity
                && showsInOrder("Arena Books", "Happy reading! Your parking is validated."));
        // A later tap there validates nothing new: the partner answers no data and no screen opens.
        tap(Strings.get(R.string.tutorial_close_button));
        // lastTapTime is set 20 seconds back before the second hold at the same counter.
        Field lastTap = HotspotBeaconService.class.getDeclaredField("lastTapTime");
        lastTap.setAccessible(true);
        lastTap.set(null, new Date(System.currentTimeMillis() - 20000));
        holdAtCounter("2333");
        // The session screen stays, and the server still shows 300 cents validated, from the first
        // tap alone.
        assertTrue(host.describe(), host.current() instanceof SessionActivity);
        assertEquals("300", ((Map<?, ?>) server.parking().sessions(parker).get(0).get("validation")).get("validatedamountincents"));
    }

    @Test
    public void feedback() throws Exception {
        feedbackScreen();
        Dialog review = rateThePendingReview();
        ((EditText) review.findViewById(R.id.etComment)).setText("Friendly staff");
        tap(Strings.get(R.string.lbl_submit));
        assertTrue(host.describe(), host.waitFor(() -> AppHost.showingDialog() == null
                && showsInOrder(Strings.get(R.string.lbl_pending_feedback), Strings.get(R.string.lbl_nothing_here)), WAIT));

        host.current().findViewById(R.id.tvHistoryButton).performClick();
        // The history shows the merchant, the quoted comment and that it was not anonymous, and
        // the rating of 4 is kept.
        assertTrue(host.describe(), host.waitFor(() -> showsInOrder("Arena Books", "\"Friendly staff\"", "Anonymous: NO"), WAIT));
        assertEquals(4f, ((RatingBar) host.current().findViewById(R.id.rbHistory)).getRating(), 0f);
        // From the history back to the feedback, then Back leaves the feedback screen.
        host.current().findViewById(R.id.tvFeedbackButton).performClick();
        host.settle();
        host.back();
        assertTrue(host.describe(), !(host.current() instanceof HotspotFeedbackActivity));

        // With the partner down the load fails: the screen stays without its fragment.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment
                .getApplication().getPackageName()).applicationInfo.metaData.putString("torvevel.com.hotspotsdk.API_BASE_URL", "https://127.0.0.1:1");
        host.launch(SplashActivity.class);
        screen(SessionActivity.class);
        menu(Strings.get(R.string.menu_feedback));
        HotspotFeedbackActivity down = screen(HotspotFeedbackActivity.class);
        // The SDK logs under this tag when the load fails. A further 500 ms wait, whose result is
        // ignored, lets late work run before the fragment is checked to be absent.
        assertTrue(host.waitFor(() -> !ShadowLog.getLogsForTag("com.example.venuesdk").isEmpty(), WAIT));
        host.waitFor(() -> false, 500);
        assertEquals(null, down.getSupportFragmentManager().findFragmentByTag("FEEDBACK_FRAGMENT"));
    }

    @Test
    public void cancellingAReviewWhileItIsSentKeepsTheFeedbackScreen() throws Exception {
        feedbackScreen();
        rateThePendingReview();
        // Submit and cancel are both tapped while the server state is locked. 1500 ms later the
        // feedback screen must remain with no dialog showing.
        synchronized (server.state()) {
            tap(Strings.get(R.string.lbl_submit));
            tap(Strings.get(R.string.cancel));
        }
        host.waitFor(() -> false, 1500);
        assertTrue(host.describe(), host.current() instanceof HotspotFeedbackActivity && AppHost.showingDialog() == null);
    }

    @Test
    public void theNearerOfTwoBeaconsIsTheOneTapped() throws Exception {
        monitoringBeacons();
        // Beacon 2333 is first seen weakly. The tap then sees it at -40 next to beacon 1 at -90,
        // and the validation is for the 2333 counter.
        beacon("100", "2333", -90);
        tapWith(partnerBeacon("100", "1", -90), partnerBeacon("100", "2333", -40));
        assertTrue(host.describe(), host.current() instanceof ValidatedParkingActivity
                && showsInOrder("Arena Books", "Happy reading! Your parking is validated."));
    }

    @Test
    public void partnerErrorsAreReportedAndLeaveTheSession() throws Exception {
        monitoringBeacons();
        // Counter 9333 gets a partner error: the app stays on the session screen, the partner's
        // exception list gets a report of the validateParkingOnTap request with code 404, and no
        // amount is validated.
        holdAtCounter("9333");
        assertTrue(host.describe(), host.current() instanceof SessionActivity);
        Map<String, String> report = server.hotspot().exceptions().get(0);
        assertEquals("validateParkingOnTap", report.get("request"));
        assertEquals("404", report.get("code"));
        assertEquals("0", ((Map<?, ?>) server.parking().sessions(parker).get(0).get("validation")).get("validatedamountincents"));
    }
}
