/*
 * Shows a security page bundled with the app in a transparent WebView, on a screen that keeps the
 * side menu.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.veldavik.mobile.pplibrary.R;

public class SecurityActivity extends PActivity {

    /**
     * Points into the app's assets folder, so no network access is needed to load it.
     */
    private final static String FILE_PATH = "file:///android_asset/securityguarantee.html";

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_security);
		setupUI(findViewById(R.id.parent));
		initComponent();
	}

	@SuppressLint("NewApi")
	private void initComponent() {
        // Opened only from the side menu, from the root, so the screen keeps the menu.
        setMenuEnabled(true);
        WebView securityweb = (WebView) findViewById(R.id.securityWebView);
        securityweb.loadUrl(FILE_PATH);
        securityweb.setBackgroundColor(Color.TRANSPARENT);
    	// setLayerType exists only from API 11, so this check keeps older devices from calling it;
    	// the call makes this view draw in software.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		securityweb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
    }
}
