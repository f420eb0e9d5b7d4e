/*
 * Startup screen that runs a chain of asynchronous steps and then routes the user to the first
 * screen. onCreate resets per-run AppData and checks the network, then passes checkPermissions as
 * the callback of the security-provider update. Once permissions are granted, server strings are
 * fetched, then whitelabel app settings, then operator settings, and then checkGPS, which ends in
 * navigateForward. Each step starts from the previous step's callback, so the order is fixed by
 * the callbacks rather than by onCreate. navigateForward sends the user to the first destination
 * whose condition holds.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;

import com.facebook.FacebookSdk;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.GPSService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.CardType;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Permissions;
import com.veldavik.mobile.pplibrary.utils.PermitOptions;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.ServiceUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends PActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only continue when this activity is the root of its task
		if (!isTaskRoot()) {
			// A second launch that lands on an existing task finishes here, so the startup chain
			// does not run again on top of activities already open.
			finish();
			return;
		}

		// Initialized before any later step can reach the Facebook login branch in
		// navigateForward.
		FacebookSdk.sdkInitialize(getApplicationContext());

		setContentView(R.layout.activity_splash);

		// Set the server mode
		PRestService.setServerMode();

		// The whitelabel hook runs before setAppData and before any server call.
		this.initWhitelabel();
		this.setAppData();
		this.logDisplayDensity();

		if (!MobileApp.isConnectedToNetwork()) {
			Router.goFromRoot(NoConnectionActivity.class);
		} else {
			ServiceUtils.updateSecurityProviderIfNeeded(this::checkPermissions);
		}
	}

	/**
	 * Empty by default; subclasses override it to add their own whitelabel setup.
	 */
	protected void initWhitelabel() {}

	@Override
	public void navigateForward() {
		// Stores an intent that opens SessionActivity with the launch's parkerentryid after login,
		// so a login started below can resume that entry.
		if (activityParams.containsKey("parkerentryid")) {
			Session.setAfterLoginIntent(
				Router.newIntent(SessionActivity.class, new HashMap<String, Object>() {{
					put("parkerentryid", activityParams.getInt("parkerentryid"));
				}})
			);
		}

		// The first true branch wins. The version check comes first, so an outdated app never logs
		// in. A valid non-Facebook account logs in automatically only with LOGIN_AUTOMATICALLY
		// set; without it, the login screen is shown only when the whitelabel has no home
		// activity.
		if (!ViewUtils.passedMinVersionCheck(Utils.getAppVersion(), MobileApp.getOperatorSettings().getMinimumVersion())) {
			notifyUserToUpdateApp();
		} else if (LoginUtils.isNonFacebookAccountValid() && AppData.getBoolean("LOGIN_AUTOMATICALLY")) {
			logInWithPin(AppData.getString("PIN"));
		} else if (LoginUtils.isFacebookAccountValid()) {
			LoginUtils.logInWithFacebook();
		} else if (Whitelabel.hasHomeActivity()) {
			Router.goFromRoot(Whitelabel.getHomeActivityClass());
		} else if (LoginUtils.isNonFacebookAccountValid()) {
			Router.goFromRoot(LoginActivity.class);
		} else if (this.shouldGoToCountrySelection()) {
			Router.goFromRoot(CountrySelectionActivity.class);
		} else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
			Router.goFromRoot(ParkingMapActivity.class);
		} else {
			Router.goFromRoot(WelcomeActivity.class);
		}
	}

	private boolean shouldGoToCountrySelection()
	{
		// Country selection is shown unless the manifest meta-data flag is true; missing meta-data
		// counts as false.
		return !Utils.getMetaDataBoolean("com.passport.skip_country_selection", false);
	}

	private void logDisplayDensity() {
		// Used only for logging. Densities with no named constant here, such as 420, get their own
		// cases, and any other value is logged as its raw number.
		int density = getResources().getDisplayMetrics().densityDpi;
		switch (density) {
			case DisplayMetrics.DENSITY_LOW:
				PLog.i("Display Density", "LDPI");
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				PLog.i("Display Density", "MDPI/Default");
				break;
			case DisplayMetrics.DENSITY_HIGH:
				PLog.i("Display Density", "HDPI");
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				PLog.i("Display Density", "XHDPI");
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				PLog.i("Display Density", "XXHDPI");
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				PLog.i("Display Density", "XXXHDPI");
				break;
			case 280:
				PLog.i("Intermediate Display Density", "280 between HIGH and XHIGH");
				break;
			case 360:
				PLog.i("Intermediate Display Density", "360 between XHIGH and XXHIGH");
				break;
			case 400:
				PLog.i("Intermediate Display Density", "400 between XHIGH and XXHIGH");
				break;
			case 420:
				PLog.i("Intermediate Display Density", "420 between XHIGH and XXHIGH");
				break;
			case 560:
				PLog.i("Intermediate Display Density", "560 between XXHIGH and XXXHIGH");
				break;
			default:
				PLog.i("Unknown Display Density", Integer.toString(density));
		}
	}

	private void setAppData() {
		// Clears values kept from an earlier run. The PERMITS keys are set again later only when
		// the whitelabel settings include permitOptions.
		AppData.remove(
			"SESSION_KEY",
			"PERMITS_ENABLED",
			"PERMITS_SUBDOMAIN",
			"USER_IS_LOGGED_IN"
		);

		// A new random id is stored on each pass through onCreate.
		AppData.setString("SESSION_ID", UUID.randomUUID().toString());

		// these default values only get set here if no value is stored yet
		if (!AppData.has("APPLICATION_REMINDERS_ENABLED"))
			AppData.setBoolean("APPLICATION_REMINDERS_ENABLED", true);
		if (!AppData.has("REMINDER_SOUND"))
			AppData.setBoolean("REMINDER_SOUND", true);
	}

	final void checkPermissions() {
		// If any install permission is missing, all of them are requested, and the flow continues
		// in onRequestPermissionsResult.
		if (!Permissions.isGranted(Permissions.INSTALL_PERMISSIONS)) {
			ActivityCompat.requestPermissions(
					this,
					Permissions.INSTALL_PERMISSIONS,
					Permissions.PERMISSION_ALL
			);
		} else {
			getServerStrings();
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults
	) {
		// Ignores requestCode and grantResults and checks the current grant state instead. If any
		// permission is still denied, an alert is shown and closing it finishes the activity.
		if (Permissions.isGranted(Permissions.INSTALL_PERMISSIONS)) {
			this.getServerStrings();
		} else {
			ViewUtils.alert(
				this,
				"Permissions Required",
				"To use this application you must allow all permissions.",
				this::finish
			);
		}
	}

	private void getServerStrings() {
		PRestService.getStrings(new HashMap<String, String>() {{
				// Sends the version of the stored strings, or "0.0" when none is stored. The first
				// two callbacks both go on to the whitelabel settings; only the third stops at
				// NoConnectionActivity.
				put("version", Strings.isPresent("0_version") ? Strings.get("0_version") : "0.0");
			}},
			$ -> this.getWhitelabelAppSettings(),
			$ -> this.getWhitelabelAppSettings(),
			$ -> Router.goFromRoot(NoConnectionActivity.class)
		);
	}

	private void notifyUserToUpdateApp() {
		ViewUtils.alert(
			this,
			Strings.get(R.string.splash_minimum_version_fail_header),
			Strings.get(R.string.splash_minimum_version_fail_message, Strings.get(R.string.app_name)),
			() -> {
				// Opens the store link and finishes, so the user cannot go on with the old
				// version.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(MobileApp.getOperatorSettings().getAndroidAppStoreURL()));
				startActivity(intent);
				finish();
			}
		);
	}

	private void getWhitelabelAppSettings() {
		// The failure callback only shows an error, and the startup chain stops there.
		PRestService.getWhitelabelAppSettings(
			$ -> {
				try {
					JSONObject data = $.getJSONObject("data");
					// With no data object the chain stops here, and operator settings are never
					// loaded.
					if (data == null) {
						ViewUtils.showApiErrorMessage();
						return;
					}
					// Each block is applied only when its key is present and not JSON null; absent
					// keys leave the stored values unchanged.
					if (data.has("cardTypes") && !data.isNull("cardTypes"))
						CardType.setDefinedCardTypes(data.getJSONArray("cardTypes"));
					if (data.has("sideMenuLinks") && !data.isNull("sideMenuLinks"))
						AppData.setString("SIDEMENU_LINKS", data.getJSONArray("sideMenuLinks").toString());
					if (data.has("permitOptions") && !data.isNull("permitOptions")) {
						PermitOptions permitOptions = new PermitOptions(data.getJSONObject("permitOptions"));
						AppData.setBoolean("PERMITS_ENABLED", permitOptions.isEnabledInApp());
						AppData.setString("PERMITS_SUBDOMAIN", permitOptions.getSubdomain());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ViewUtils.showApiErrorMessage();
				}
				// Placed after the try/catch, so a JSON parse error still shows its message and
				// then continues to operator settings and checkGPS.
				Whitelabel.loadOperatorSettings(() -> checkGPS());
			},
			$ -> ViewUtils.showApiErrorMessage($)
		);
	}

	final void checkGPS() {
		// When the operator turns GPS off, no location checks are made at all.
		if (!Whitelabel.getOperatorSettings().isEnabled("mobilegpsenabled")) {
			navigateForward();
		} else {
			//check to see if user has GPS enabled - if yes, great - if no, prompt to enable
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// A missing location manager is handled the same way as both providers being off.
			if (lm != null) {
				if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
						&& !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) // neither gps nor network is active
				{
					// SHOW_GPS_ENABLE_DIALOG is set when the dialog is first shown, so the prompt
					// appears once and later launches skip straight ahead.
					if (!AppData.getBoolean("SHOW_GPS_ENABLE_DIALOG"))
						showGPSDialog();
					else
						navigateForward();
				} else {
					// At least one provider is on, so the GPS service starts before moving on.
					ServiceUtils.startGPSService(GPSService.class, this, this, false);
					this.navigateForward();
				}
			} else {
				// no location manager available; handle it like disabled providers
				if (!AppData.getBoolean("SHOW_GPS_ENABLE_DIALOG"))
					showGPSDialog();
				else
					navigateForward();
			}
		}
	}

	private void showGPSDialog() {
		// Set before the dialog appears, so choosing cancel also counts as having seen it.
		AppData.setBoolean("SHOW_GPS_ENABLE_DIALOG", true);
		ViewUtils.alertOkCancel(
			this,
			Strings.get(R.string.gps_required_title),
			Strings.get(R.string.gps_required_message),
			() -> {
				// Confirming starts the service, moves on to the next screen, and then opens the
				// location settings on top of it; cancelling only moves on.
				ServiceUtils.startGPSService(GPSService.class, this, this, false);
				this.navigateForward();
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			},
			this::navigateForward
		);
	}

	private void logInWithPin(String pin) {
		// Every callback hides the spinner. Both failure paths remove the stored PIN and the
		// auto-login flag, so the next launch will not retry, and then show the login screen.
		showSpinner(Strings.get(R.string.lw_progress_message));
		LoginUtils.logInWithPin(
			pin,
			() -> {
				hideSpinner();
				LoginUtils.loginComplete();
			},
			() -> {
				hideSpinner();
				AppData.remove("PIN", "LOGIN_AUTOMATICALLY");
				Router.goFromRoot(LoginActivity.class);
			},
			() -> {
				hideSpinner();
				AppData.remove("PIN", "LOGIN_AUTOMATICALLY");
				Router.goFromRoot(LoginActivity.class);
			}
		);
	}
}
