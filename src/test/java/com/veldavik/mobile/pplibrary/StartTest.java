/*
 * Drives the app start from the splash screen along four paths: choosing a served country before
 * the welcome screen, recovering from no network with the try-again button, being held on the
 * splash screen when the operator's minimum version is too high, and ending the start when install
 * permissions are refused. Each test launches SplashActivity through the shared host and checks
 * screens and visible text with helpers it inherits from AppTest.
 */
package com.veldavik.mobile.pplibrary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;

import com.veldavik.mobile.pplibrary.activity.NoConnectionActivity;
import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PCountry;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.standin.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void firstLaunchShowsServedCountriesThenWelcome() {
        host.launch(SplashActivity.class);
        Spinner countries = loadedCountries();
        assertTrue(countries.getAdapter().getCount() > 1);
        // The assertion above guarantees at least two countries, so the last index is never the
        // default first entry; its ISO code is recorded to compare with what the app stores.
        int last = countries.getAdapter().getCount() - 1;
        countries.setSelection(last);
        String chosen = ((PCountry) countries.getAdapter().getItem(last)).getIsoCode();

        tap(Strings.get(R.string.continueword));

        screen(WelcomeActivity.class);
        // Tapping continue must persist the chosen entry under COUNTRY_ISO_CODE; reaching the
        // welcome screen alone would not prove which country was saved.
        assertEquals(chosen, AppData.getString("COUNTRY_ISO_CODE"));
    }

    @Test
    public void launchWithoutNetworkShowsNoConnectionUntilTryAgain() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadowed ConnectivityManager report no connection before
        // launch, so the splash goes to the no-connection screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.launch(SplashActivity.class);
        screen(NoConnectionActivity.class);
        shows(RuntimeEnvironment.getApplication().getString(R.string.lbl_no_connection_title));

        // A connected Wi-Fi network is restored before tapping try again, so the retry gets as far
        // as the country list that the final loadedCountries() call checks.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tap(RuntimeEnvironment.getApplication().getString(R.string.lbl_try_again));

        loadedCountries();
    }

    @Test
    public void operatorMinimumVersionAboveTheAppsAsksForAnUpdate() {
        // With an operator minimum of 1.0.1 the splash must show the minimum-version header and
        // stay the current activity instead of moving on.
        server.state().setOperatorSetting("android_minversion", "1.0.1");
        host.launch(SplashActivity.class);
        assertTrue(host.describe(), host.waitFor(() -> host.describe().contains(
                Strings.get(R.string.splash_minimum_version_fail_header)), WAIT));
        assertTrue(host.current() instanceof SplashActivity);
    }

    @Test
    public void refusedInstallPermissionsEndTheStart() {
        // The permission check is a static whitelabel switch, so the finally block turns it off
        // again even when an assertion fails, keeping it out of later tests.
        Whitelabel.setShouldCheckPermissions(true);
        host.setGrantPermissions(false);
        try {
            host.launch(SplashActivity.class);
            assertTrue(host.describe(), host.waitFor(() -> host.describe().contains("Permissions Required"), WAIT));
            tap(Strings.get(R.string.ok));
        } finally {
            Whitelabel.setShouldCheckPermissions(false);
        }

        // After OK on the refusal dialog the start is over: either no activity remains or the
        // current one is finishing, and no dialog is left showing.
        assertTrue(host.current() == null || host.current().isFinishing());
        assertEquals(null, AppHost.showingDialog());
    }
}
