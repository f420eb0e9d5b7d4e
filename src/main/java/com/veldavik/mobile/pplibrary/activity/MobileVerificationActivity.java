package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.FormattedPhoneNumberTextWatcher;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PCountry;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PhoneNumberUtils;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verification activity used for requesting a verification code.
 */
public class MobileVerificationActivity extends PActivity {

	/** The countries. */
	private final ArrayList<PCountry> countries = new ArrayList<>();

	/** The custom ArrayAdapter for the country spinner. */
	private CustomArrayAdapter<PCountry> countryAdapter;

	/** The spinner used for displaying the country call codes. */
	private Spinner countrySpinner;

	/** The edit text for phone number input. */
	private EditText phoneTextBox;

	/** The selected prefix. */
	private String selectedPrefix = "";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_verification);
		setupUI(findViewById(R.id.parent));
		initComponents();
	}

	/**
	 * Called when the 'Text Me' button for verification is clicked.
	 *
	 * @param v the button
	 */
	public void onTextMeButtonClick(final View v) {
		// The "SMS" and "VOICE" strings are sent to the API as "type".
		verifyInput("SMS");
	}

	/**
	 * Called when the 'Call Me' button for verification is clicked.
	 *
	 * @param v the button
	 */
	public void onCallMeButtonClick(final View v) {
		verifyInput("VOICE");
	}

	/**
	 * Verify the user's phone number input. If valid, prompt them to confirm it. If invalid, display an alert.
	 *
	 * @param verificationMethod the requested verification method .
	 */
	private void verifyInput(final String verificationMethod) {
		// selectedPrefix starts empty. It is set from the locale match when the list is populated,
		// or from a spinner selection.
		if (PhoneNumberUtils.parsePhoneNumber(getPhoneNumberInput(), selectedPrefix)) {
			confirmPhoneNumber(verificationMethod);
		} else {
			ViewUtils.alert(this, Strings.get(R.string.mvw_phonenumber_error_title), Strings.get(R.string.mvw_invalid_format), new Runnable() {

				@Override
				public void run() {
					setFocusShowKeyboard(phoneTextBox);
				}
			});
		}
	}

	/**
	 * Set up the UI elements for onCreate.
	 */
	private void initComponents() {
		// This clears any stored ISO code, so only a country picked on this screen is saved;
		// onItemSelected writes it back.
		AppData.remove("PHONE_COUNTRY_ISO_CODE");
		phoneTextBox = (EditText) findViewById(R.id.phoneTextBox);
		phoneTextBox.addTextChangedListener(new FormattedPhoneNumberTextWatcher());
		countryAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, countries, new CustomArrayAdapter.GetValueCallback() {

			@Override
			public String getValue(Object object) {
				final PCountry country = (PCountry) object;
				return country.getPhonePrefix() + " - " + country.getName();
			}
		}, new CustomArrayAdapter.GetValueCallback() {

			@Override
			public String getValue(Object object) {
				return ((PCountry) object).getPhonePrefix();
			}
		});
		countrySpinner = (Spinner) findViewById(R.id.prefixSpinner);
		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {
				// countries is the adapter's backing list, so a spinner position indexes it
				// directly.
				final PCountry selectedCountry = countries.get(position);
				selectedPrefix = countries.get(position).getPhonePrefix();
				AppData.setString("PHONE_COUNTRY_ISO_CODE", selectedCountry.getIsoCode());
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
		// This runs after the adapter and listener are attached, because it calls setSelection and
		// notifies the adapter.
		populatePrefixSpinner();
	}

	/**
	 * Display a Dialog asking the user to confirm their phone number.
	 *
	 * @param verificationMethod the requested verification method.
	 */
	private void confirmPhoneNumber(final String verificationMethod) {
		final String message;
		// Any method other than "SMS" gets the call confirmation text.
		boolean sendSMSVerification = "SMS".equals(verificationMethod);
		if (sendSMSVerification) {
			message = Strings.get(R.string.mvw_text_confirm, PhoneNumberUtils.formatPhoneNumber(getPhoneNumberInput()));
		} else {
			message = Strings.get(R.string.mvw_call_confirm, PhoneNumberUtils.formatPhoneNumber(getPhoneNumberInput()));
		}
		// The prefix and number are read again when the user confirms, not when the button is
		// pressed.
		final PDialog dialog = new PDialog(this, Strings.get(R.string.mvw_please_confirm), message, new Runnable() {
			@Override
			public void run() {
				// Make the web service call to send a verification code.
				requestVerificationCode(verificationMethod, selectedPrefix, getPhoneNumberInput());
			}
		}, new Runnable() {

			@Override
			public void run() {
				setFocusShowKeyboard(phoneTextBox);
			}
		});
		dialog.setPositiveButtonText(Strings.get(R.string.yes));
		dialog.setNegativeButtonText(Strings.get(R.string.no));
		dialog.show();
	}

	/**
	 * Get the input from the phone number input box.
	 *
	 * @return the phone number input value without formatting.
	 */
	private String getPhoneNumberInput() {
		// All non-digits are stripped, so the text watcher's formatting never reaches validation
		// or the API. For example, "(555) 123-4567" becomes "5551234567".
		return phoneTextBox.getText().toString().replaceAll("[^0-9]", "");
	}

	/**
	 * Call the web service to send a verification code to the users input.
	 *
	 * @param verificationMethod the selected verification method.
	 * @param phonePrefix        the selected country.
	 * @param phoneNumber        the selected phone number.
	 */
	private void requestVerificationCode(final String verificationMethod, final String phonePrefix, final String phoneNumber) {
		showSpinner(Strings.get(R.string.mvw_progress_message, Strings.get(R.string.company_name)));
		// The keys are the request parameter names. The method is sent as "type".
		PRestService.requestVerificationCode(new HashMap<String, String>() {{
			put("phoneNumber", phoneNumber);
			put("phonePrefix", phonePrefix);
			put("type", verificationMethod);
		}}, new JSONCallback() {
			@Override
			public void call(JSONObject response) {
				hideSpinner();
				// The same values go to CodeVerificationActivity. The method key here is
				// "verificationMethod", not "type".
				final HashMap<String, Object> bundle = new HashMap<>();
				bundle.put("phoneNumber", phoneNumber);
				bundle.put("phonePrefix", phonePrefix);
				bundle.put("verificationMethod", verificationMethod);
				Router.go(CodeVerificationActivity.class, bundle);
			}
		}, new JSONCallback() {
			@Override
			public void call(JSONObject response) {
				hideSpinner();
				ViewUtils.showApiErrorMessage(response, new Runnable() {
					@Override
					public void run() {
						setFocusShowKeyboard(phoneTextBox);
					}
				});
			}
		});
	}

	/**
	 * Populate the country prefix spinner.
	 */
	private void populatePrefixSpinner() {
		try {
			final JSONArray prefixes = new JSONArray(Utils.loadRawString(R.raw.country_prefixes));
			// JSON index i equals the adapter position, because every entry is appended in order.
			// If several entries match the locale, the last one wins.
			for (int i = 0; i < prefixes.length(); i++) {
				final PCountry country = new PCountry(prefixes.getJSONObject(i));
				countries.add(country);
				if (country.getIsoCode().equalsIgnoreCase(LocaleUtils.getCountryCode())) {
					countrySpinner.setSelection(i);
					selectedPrefix = country.getPhonePrefix();
				}
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					countryAdapter.notifyDataSetChanged();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
