/*
 * Robolectric UI tests that run the app against the local backend server set up by AppTest and
 * drive it as a user would, by tapping, typing, searching and going back. Each test first seeds
 * the server's state (operator settings, an account, recent zones), because the app's flow after
 * launch depends on it. It then checks map markers, list rows, dialogs and the zone and space kept
 * in Session. The map field is filled asynchronously by openMap, and the marker helpers read it,
 * so they work only after openMap has run. Session is cleared after every test.
 */
package com.veldavik.mobile.pplibrary;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.veldavik.mobile.pplibrary.activity.CodeVerificationActivity;
import com.veldavik.mobile.pplibrary.activity.DurationShortcutActivity;
import com.veldavik.mobile.pplibrary.activity.EmailVerificationActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.MapFiltersActivity;
import com.veldavik.mobile.pplibrary.activity.NearbyZoneListActivity;
import com.veldavik.mobile.pplibrary.activity.ParkingMapActivity;
import com.veldavik.mobile.pplibrary.activity.SpaceActivity;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleListActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.activity.home.ParkRightHomeActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneInfoActivity;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.utils.ZoneItem;
import com.veldavik.standin.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FindZoneTest extends AppTest {
    /**
     * The account made by account() and the login typed by logIn share these values, so the typed
     * PIN matches the stored one.
     */
    private static final String EMAIL = "parker@example.com", PIN = "1234";

    /**
     * Stays null until the map fragment's callback runs; zoneMarkers and markerAt read it without
     * a null check.
     */
    private GoogleMap map;

    @After
    public void clearSession() {
        // Session is static state, and several tests assert the zone it holds, so a zone left over
        // from one test would leak into the next.
        Session.clear();
    }

    /** The launcher, then the country screen's Continue (the device granted the location permission before). */
    private void launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch(SplashActivity.class);
        loadedCountries();
        tap(Strings.get(R.string.continueword));
    }

    /** Logged out, the operator's informational flow opens the map; returns it once zones are on it. */
    private ParkingMapActivity openMap() {
        // Stored in the server's state before launch, because the flow that brings up the map
        // follows from this setting.
        server.state().setOperatorSetting("informational_flow_enabled", "1");
        launch();
        ParkingMapActivity screen = screen(ParkingMapActivity.class);
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(m -> map = m);
        // The wait ends only when the map holds more than one marker, so a lone marker does not
        // end it; getMarkers also counts the user's position marker.
        assertTrue(host.describe(), host.waitFor(() -> map != null && map.getMarkers().size() > 1, WAIT));
        return screen;
    }

    /** Set-up: the account logs in through the app's e-mail login, landing on zone entry. */
    private ZoneActivity logIn(String parkerId) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        toLoginMethods(SplashActivity.class);
        tap(Strings.get(R.string.lbl_use_email));
        type(screen(EmailVerificationActivity.class), R.id.emailTextBox, EMAIL);
        tap(Strings.get(R.string.lbl_send_code));
        tap(Strings.get(R.string.yes));
        CodeVerificationActivity code = screen(CodeVerificationActivity.class);
        // The server creates and records the code itself, so the test waits until one exists
        // rather than reading null before the send request arrives.
        assertTrue(host.waitFor(() -> server.state().lastVerificationCode(EMAIL) != null, WAIT));
        type(code, R.id.codeTextBox, server.state().lastVerificationCode(EMAIL));
        tap(Strings.get(R.string.lbl_verify));
        shows(Strings.get(R.string.cvw_verify_success_title));
        tap(Strings.get(R.string.ok));
        LoginActivity login = screen(LoginActivity.class);
        type(login, R.id.pinTextBox, PIN);
        // Calls the activity's sign-in handler directly, passing null for the clicked view,
        // instead of tapping a button.
        login.onSignInButtonClick(null);
        return screen(ZoneActivity.class);
    }

    private String account() {
        // Returns what createAccount gives back, which a test passes on to addRecentZone as the
        // owner of its recent zones.
        return server.state().createAccount(null, null, EMAIL, PIN);
    }

    @Override
    protected void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
        // Unlike AppTest's version, it settles after setText, so anything reacting to the new text
        // has run before the test goes on.
        host.settle();
    }

    /** Types into the map's search bar as a user does: a tap opens the search, then the typing pause runs the search. */
    private void search(ParkingMapActivity screen, String text) {
        View bar = screen.findViewById(R.id.mapSearchBarInput);
        long now = SystemClock.uptimeMillis();
        // A down and an up event with the same time make an instant tap at the bar's horizontal
        // middle, as the method comment says a tap, not typing alone, opens the search.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        type(screen, R.id.mapSearchBarInput, text);
        // Moves the main looper's clock on by 500 ms, so work posted with a delay after the typing
        // becomes due; settle then lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        host.settle();
    }

    /** Taps the list row that shows the text, once it is there. */
    private void tapRow(int listId, String text) {
        AdapterView<?> list = host.current().findViewById(listId);
        // A one-element array because the lambda can capture only effectively final locals; -1
        // means no row matched yet.
        int[] position = {-1};
        assertTrue(host.describe(), host.waitFor(() -> {
            // Every poll scans all rows and keeps the last match, so when two rows show the text
            // the lower one is tapped.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (AppHost.visibleTexts(list.getAdapter().getView(i, null, list)).contains(text)) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        }, WAIT));
        // The click uses a row view fetched again from the adapter and passes the adapter's item
        // id, where AppTest's tapRow passes the position as the id.
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], list.getItemIdAtPosition(position[0]));
        host.settle();
    }

    /** The view of the list row that shows the text. */
    private View row(int listId, String text) {
        AdapterView<?> list = host.current().findViewById(listId);
        View[] row = {null};
        assertTrue(host.describe(), host.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The row is fetched from the adapter with no view to reuse; the returned view is
                // the one the favourite test clicks on directly.
                View view = list.getAdapter().getView(i, null, list);
                if (AppHost.visibleTexts(view).contains(text)) {
                    row[0] = view;
                }
            }
            return row[0] != null;
        }, WAIT));
        return row[0];
    }

    /** Taps the clickable view that holds the text (a row of a plain layout). */
    private void tapHolder(String text) {
        View view = findText(host.current().getWindow().getDecorView(), text);
        assertNotNull(host.describe(), view);
        // Climbs from the text view to its nearest clickable ancestor, because in a plain layout
        // the row holding the text takes the click, not the text itself.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        host.settle();
    }

    private static View findText(View view, String text) {
        // An exact, case-sensitive match on the whole text with no visibility check, unlike
        // AppTest's find, which trims, ignores case and skips hidden views. The search is
        // depth-first, so the first match in child order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The zone markers (the user's position marker stands above them). */
    private List<Marker> zoneMarkers() {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Zone markers are the ones with a z-index of exactly 0; any marker drawn above them
            // is left out.
            if (marker.getZIndex() == 0) {
                markers.add(marker);
            }
        }
        return markers;
    }

    private Marker markerAt(double latitude, double longitude) {
        for (Marker marker : zoneMarkers()) {
            // Compares the doubles exactly, so the caller must pass the server's coordinates as
            // served, as with 35.2252 and -80.8393 for the garage.
            if (marker.getPosition().latitude == latitude && marker.getPosition().longitude == longitude) {
                return marker;
            }
        }
        throw new AssertionError("No marker at " + latitude + "," + longitude);
    }

    private void assertDialog(String title, String message) {
        assertTrue(host.describe(), host.waitFor(() -> AppHost.showingDialog() != null
                && AppHost.visibleTexts(AppHost.showingDialog().getWindow().getDecorView()).contains(title), WAIT));
        List<String> texts = AppHost.visibleTexts(AppHost.showingDialog().getWindow().getDecorView());
        // An empty message skips the message check, for dialogs where only the title matters, such
        // as the no-favourites dialog.
        assertTrue(host.describe(), message.isEmpty() || texts.contains(message));
        // Dismisses the dialog so the next step acts on the screen beneath it.
        tap(Strings.get(R.string.ok));
    }

    @Test
    public void mapShowsZonesAroundTheLocationAndTheirInfo() {
        openMap();
        // The seven zones of the stand-in within a mile of the default location; children of a parent zone stay off.
        assertEquals(7, zoneMarkers().size());

        // A zone load still on its way redraws the markers and closes the window: the user taps again then.
        long[] nextTap = {0};
        // Looks the marker up again on every poll, since a redraw replaces the Marker objects. It
        // clicks again at most once per 2 seconds of wall time until the info window is shown.
        assertTrue(host.describe(), host.waitFor(() -> {
            Marker shown = zoneMarkers().stream().filter(marker -> marker.getPosition().latitude == 35.2252).findFirst().orElse(null);
            if (shown == null || shown.isInfoWindowShown()) {
                return shown != null;
            }
            if (System.currentTimeMillis() > nextTap[0]) {
                map.clickMarker(shown);
                nextTap[0] = System.currentTimeMillis() + 2000;
            }
            return false;
        }, WAIT));
        Marker garage = markerAt(35.2252, -80.8393);
        // The name and the occupancy line sit in a single text view, so the window shows exactly
        // one text.
        assertEquals(Arrays.asList("Arena Garage " + Strings.get(R.string.fp_occupancy, "40%")),
                AppHost.visibleTexts(map.getInfoWindowView()));

        // Tapping the info window opens zone info for that marker, here zone 103.
        map.clickInfoWindow(garage);
        screen(ZoneInfoActivity.class);
        shows(Strings.get(R.string.zi_zone_number_label, "103"));
    }

    @Test
    public void searchAPlaceMovesTheMapAndKeepsIt() {
        ParkingMapActivity screen = openMap();
        search(screen, "Tryon");
        shows("Main Library, North Tryon Street, Charlotte, NC");
        assertTrue(host.describe(), host.describe().contains("Mint Museum Uptown, South Tryon Street, Charlotte, NC"));

        search(screen, "airport");
        tapRow(R.id.mapSearchList, "Charlotte Douglas International Airport, Charlotte, NC");
        // The camera has to move to exactly the chosen place's latitude, not merely near it.
        assertTrue(host.waitFor(() -> map.getCameraPosition().target.latitude == 35.2144, WAIT));
        // Once the zones reload for the new camera target, none are near the airport, so the map
        // ends up with no zone markers.
        assertTrue(host.describe(), host.waitFor(() -> zoneMarkers().isEmpty(), WAIT));

        search(screen, "Char");
        // After the airport row was tapped, typing "Char" shows exactly one recent search.
        assertTrue(host.describe(), host.waitFor(() -> ((AdapterView<?>) screen.findViewById(R.id.mapSearchHistoryList)).getCount() == 1, WAIT));
        shows(Strings.get(R.string.lbl_recent_searches));
    }

    @Test
    public void zoneNumberOnTheMapSearchContinuesToParking() {
        ParkingMapActivity screen = openMap();
        search(screen, "102");
        shows(Strings.get(R.string.fp_matching_zone));
        // The label joins the parking-zone text and the zone number with a space; tapHolder climbs
        // to the row that takes the click.
        tapHolder(Strings.get(R.string.fp_parking_zone) + " 102");
        // Logged out, parking continues with login.
        screen(WelcomeActivity.class);
        // The chosen zone stays in Session across the detour to login.
        assertEquals("102", Session.getZone().getZoneNumber());
    }

    @Test
    public void zoneEntryContinuesByZoneTypeAndListsRecentZones() {
        String parker = account();
        server.state().addRecentZone(parker, "102", "Tryon Street");
        server.state().addRecentZone(parker, "101", "Main Street");
        ZoneActivity zone = logIn(parker);
        List<String> texts = AppHost.visibleTexts(zone.findViewById(R.id.recentZonesContainer));
        // Only the zone numbers are visible texts in the container, and 101 is listed first
        // although 102 was added first.
        assertEquals(Arrays.asList("101", "102"), texts);

        // Each zone goes on to a different screen: 102 asks for a space, 101 for a vehicle and 601
        // for a duration.
        tapHolder("102");
        screen(SpaceActivity.class);
        host.back();
        // Waits for zone entry to be back on top before typing into it.
        type(screen(ZoneActivity.class), R.id.zoneTextBox, "101");
        tap(Strings.get(R.string.lbl_next));
        screen(VehicleListActivity.class);
        host.back();
        type(screen(ZoneActivity.class), R.id.zoneTextBox, "601");
        tap(Strings.get(R.string.lbl_next));
        screen(DurationShortcutActivity.class);
        shows("601, Courthouse Space 601");
    }

    @Test
    public void zoneInfoShowsDetailsAndPageThenSelects() {
        type(logIn(account()), R.id.zoneTextBox, "102");
        tap(Strings.get(R.string.lbl_zone_info));
        ZoneInfoActivity info = screen(ZoneInfoActivity.class);
        // Each text is awaited in turn with shows, so the details may appear in any order within
        // the wait.
        for (String text : new String[]{"Tryon Street", Strings.get(R.string.zi_operator_label, "City Parking"),
                Strings.get(R.string.zi_address_label, "Charlotte", "NC"), Strings.get(R.string.fp_occupancy, "40%"),
                Strings.get(R.string.zi_available_spaces, 30)}) {
            shows(text);
        }
        WebView page = info.findViewById(R.id.zoneInfoWebView);
        // The page is handed to the WebView as data with a base URL, so the check reads that HTML
        // instead of a loaded URL.
        assertTrue(host.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, WAIT));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("30 of 50 spaces free"));

        tap(Strings.get(R.string.lbl_park_here));
        screen(SpaceActivity.class);
    }

    @Test
    public void nearbyListNearestFirstContinuesToParking() {
        server.state().setOperatorSetting("location_list_mode_enabled", "1");
        openMap().findViewById(R.id.locationListModeIcon).performClick();
        host.settle();
        AdapterView<?> list = screen(NearbyZoneListActivity.class).findViewById(R.id.nearbyZonesList);
        // The same seven zones the map shows, asserted below in the order nearest the default
        // location first.
        assertTrue(host.waitFor(() -> list.getCount() == 7, WAIT));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((ZoneItem) list.getItemAtPosition(i)).getZoneName());
        }
        assertEquals(Arrays.asList("Main Street", "Courthouse Space 601", "Tryon Street", "Uptown Meters", "Library Lot",
                "College Street", "Arena Garage"), names);

        tapRow(R.id.nearbyZonesList, "Main Street");
        screen(WelcomeActivity.class);
        // Logged out, choosing a zone from the list leads to Welcome with zone 101 already in
        // Session.
        assertEquals("101", Session.getZone().getZoneNumber());
    }

    @Test
    public void favouriteSpacesListApartAndContinueToParking() {
        // Whitelabel holds these values in static state, so the finally block resets both, or
        // later tests would launch into the home screen.
        Whitelabel.setHasHomeActivity(true);
        Whitelabel.setHasHomeActivityClass(ParkRightHomeActivity.class);
        try {
            server.state().setOperatorSetting("map_availability_enabled", "1");
            server.state().setOperatorSetting("location_list_mode_enabled", "1");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            host.launch(SplashActivity.class);
            screen(ParkRightHomeActivity.class);
            tap(Strings.get(R.string.nzl_favorites_title));
            // With no favourites yet, tapping Favorites shows only a dialog, and OK returns to the
            // home screen.
            assertDialog(Strings.get(R.string.nzl_no_favorite_zones), "");
            screen(ParkRightHomeActivity.class);

            tap(Strings.get(R.string.lbl_find_parking));
            screen(ParkingMapActivity.class).findViewById(R.id.locationListModeIcon).performClick();
            host.settle();
            screen(NearbyZoneListActivity.class);
            // Marks "Main Street 2" as a favourite from the nearby list; two backs return to the
            // home screen, whose favourites list then holds just that zone.
            row(R.id.nearbyZonesList, "Main Street 2").findViewById(R.id.favoriteToggle).performClick();
            host.back();
            host.back();
            tap(Strings.get(R.string.nzl_favorites_title));
            AdapterView<?> list = screen(NearbyZoneListActivity.class).findViewById(R.id.nearbyZonesList);
            assertTrue(host.waitFor(() -> list.getCount() == 1, WAIT));
            assertEquals("Main Street 2", ((ZoneItem) list.getItemAtPosition(0)).getZoneName());

            // Pay on the favourite row continues to parking, which, logged out, starts at Welcome.
            row(R.id.nearbyZonesList, "Main Street 2").findViewById(R.id.payButton).performClick();
            host.settle();
            screen(WelcomeActivity.class);
        } finally {
            Whitelabel.setHasHomeActivity(false);
            Whitelabel.setHasHomeActivityClass(null);
        }
    }

    @Test
    public void mapFilterTogglesAreSavedAndSentWithTheNextZoneRequest() {
        server.state().setOperatorSetting("map_availability_enabled", "1");
        openMap().findViewById(R.id.filterButton).performClick();
        host.settle();
        // With availability on, the map shows the spaces of zone 101: one with EV charging, one without.
        assertEquals(2, zoneMarkers().size());
        MapFiltersActivity filters = screen(MapFiltersActivity.class);
        shows("EV charging");

        View label = findText(filters.getWindow().getDecorView(), "EV charging");
        // Climbs from the label to the enclosing ToggleSetting, whose switch container takes the
        // click.
        while (!(label instanceof ToggleSetting)) {
            label = (View) label.getParent();
        }
        label.findViewById(R.id.switchContainer).performClick();
        host.settle();
        // The toggle is saved at once as JSON under MAP_FILTER_OPTIONS, with ev disabled, before
        // the filter screen closes.
        assertTrue(AppData.getString("MAP_FILTER_OPTIONS").contains("{\"name\":\"ev\",\"enabled\":false}"));

        host.back();
        screen(ParkingMapActivity.class);
        // Back on the map, the next zone request carries the saved filter, so only the space at
        // latitude 35.2270 is left.
        assertTrue(host.describe(), host.waitFor(() -> zoneMarkers().size() == 1, WAIT));
        assertEquals(35.2270, zoneMarkers().get(0).getPosition().latitude, 0);
    }

    @Test
    public void validSpaceContinuesToTheDuration() {
        type(logIn(account()), R.id.zoneTextBox, "102");
        tap(Strings.get(R.string.lbl_next));
        // The space screen names the zone as its number followed by its name in brackets.
        shows(Strings.get(R.string.spw_space_label_2, "102 (Tryon Street)"));
        type(screen(SpaceActivity.class), R.id.spaceTextBox, "7");
        tap(Strings.get(R.string.lbl_next));
        screen(DurationShortcutActivity.class);
        // The typed space number is kept in Session as the string "7".
        assertEquals("7", Session.getSpaceNumber());
    }

    @Test
    public void emptyOrUnknownZoneAndSpaceGiveTheirMessages() {
        ZoneActivity zone = logIn(account());
        // Next with an empty zone box gives the empty-zone dialog; an unknown zone such as 999
        // gives the error dialog, and the app stays on zone entry.
        tap(Strings.get(R.string.lbl_next));
        assertDialog(Strings.get(R.string.zw_empty_title), Strings.get(R.string.zw_empty_message));
        type(zone, R.id.zoneTextBox, "999");
        tap(Strings.get(R.string.lbl_next));
        assertDialog(Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        assertTrue(host.current() instanceof ZoneActivity);

        type(zone, R.id.zoneTextBox, "102");
        tap(Strings.get(R.string.lbl_next));
        SpaceActivity space = screen(SpaceActivity.class);
        tap(Strings.get(R.string.lbl_next));
        // The space screen has two messages: one when nothing is typed and one for a space the
        // zone rejects, 77 here, while 7 passes in validSpaceContinuesToTheDuration.
        assertDialog(Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_input_error_message));
        type(space, R.id.spaceTextBox, "77");
        tap(Strings.get(R.string.lbl_next));
        assertDialog(Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_error_message));
        // Checks only that the duration screen did not open after the rejected space.
        assertFalse(host.current() instanceof DurationShortcutActivity);
    }
}
