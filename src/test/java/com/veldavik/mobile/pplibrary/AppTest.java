package com.veldavik.mobile.pplibrary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.standin.host.AppHost;
import com.veldavik.standin.server.BackendServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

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
