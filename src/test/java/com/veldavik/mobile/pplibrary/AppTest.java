package com.veldavik.mobile.pplibrary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.activity.CountrySelectionActivity;
import com.veldavik.mobile.pplibrary.activity.LoginMethodActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;

import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.standin.host.AppHost;
import com.veldavik.standin.server.BackendServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in on a free loopback port and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final long WAIT = 15000;

    protected BackendServer server;
    protected AppHost host;

    @Before
    public void startBackend() throws Exception {
        freshProcess();
        server = BackendServer.start(0);
        AppData.setString("VIRTUAL_BOX_URL", "127.0.0.1:" + server.port());
        host = new AppHost();
    }

    /** Robolectric keeps static fields from test to test; a device starts each launch in a new process. */
    private static void freshProcess() throws Exception {
        Field toastShown = ViewUtils.class.getDeclaredField("toastIsBeingShown");
        toastShown.setAccessible(true);
        toastShown.set(null, false);
        Field strings = Strings.class.getDeclaredField("strings");
        strings.setAccessible(true);
        ((Map<?, ?>) strings.get(null)).clear();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    protected <T extends Activity> T screen(Class<T> type) {
        T screen = host.waitForActivity(type, WAIT);
        assertNotNull(host.describe(), screen);
        return screen;
    }

    /** The country screen's spinner, once the served countries are in it. */
    protected Spinner loadedCountries() {
        Spinner spinner = screen(CountrySelectionActivity.class).findViewById(R.id.countrySpinner);
        assertTrue(host.waitFor(() -> spinner.getAdapter() != null, WAIT));
        return spinner;
    }

    /** From the launcher past the served countries and Welcome's Sign Up / Log In and terms: the login method screen. */
    protected void toLoginMethods(Class<? extends Activity> launcher) {
        host.launch(launcher);
        loadedCountries();
        tap(Strings.get(R.string.continueword));
        screen(WelcomeActivity.class);
        tap(Strings.get(R.string.lbl_sign_up_log_in));
        tap(Strings.get(R.string.tw_accept_title));
        screen(LoginMethodActivity.class);
    }

    protected void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected void type(int id, String text) {
        ((EditText) host.current().findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    /** Waits until the screen (or a dialog over it) shows the text. */
    protected void shows(String text) {
        assertTrue(host.describe(), host.waitFor(() -> host.describe().contains(text), WAIT));
    }

    /** Opens the side menu of the screen on top and chooses the entry with this label. */
    protected void menu(String label) {
        host.current().findViewById(R.id.menuImageView).performClick();
        host.settle();
        assertNotNull(host.describe(), AppHost.showingDialog());
        tapRow(find(AppHost.showingDialog().getWindow().getDecorView(), ListView.class), label);
    }

    /** Taps the row of the list that shows this text. */
    protected void tapRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppHost.visibleTexts(row).contains(text)) {
                list.performItemClick(row, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("No row shows \"" + text + "\":\n" + host.describe());
    }

    /** The web view loaded a stand-in page that shows this title. */
    protected void assertPage(View webView, String title) throws Exception {
        String url = shadowOf((android.webkit.WebView) webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains(title));
        }
    }

    /** The first view of this type in the tree under view. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the visible view showing this text on the screen on top (or the dialog over it). */
    protected void tap(String text) {
        View view = AppHost.showingDialog() != null
                ? find(AppHost.showingDialog().getWindow().getDecorView(), text) : null;
        if (view == null) {
            view = find(host.current().getWindow().getDecorView(), text);
        }
        assertNotNull("No view shows \"" + text + "\":\n" + host.describe(), view);
        view.performClick();
        host.settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
