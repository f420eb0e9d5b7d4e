/*
 * Splash entry activity that supplies whitelabel id 210 through `SplashActivity`'s
 * `initWhitelabel` hook.
 */
package com.veldavik.mobile.pplibrary.transit;

import com.veldavik.mobile.pplibrary.activity.SplashActivity;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

public class TransitApp extends SplashActivity {

    @Override
    protected void initWhitelabel() {
        Whitelabel.setId(210);
    }
}
