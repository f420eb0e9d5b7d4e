package com.veldavik.standin.host;

import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.standin.server.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's host: starts the backend stand-in on loopback, launches the app's launcher
 * activity under Robolectric (standing in for an Android device) and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(HostRunner.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(8790);
        try {
            AppHost host = new AppHost();
            host.launch(SplashActivity.class);
            host.waitFor(() -> !(host.current() instanceof SplashActivity), 20000);
            host.waitFor(() -> false, 1000);
            System.out.println("Screen reached:");
            System.out.print(host.describe());
        } finally {
            server.stop();
        }
    }
}
