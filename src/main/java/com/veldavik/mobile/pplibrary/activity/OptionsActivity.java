/*
 * Runs the options screen: local reminder switches kept only in AppData, three account switches
 * (SMS reminders, SMS offers, email receipts) saved to the server, and a language picker. onCreate
 * wires every view and callback in initComponents, and then each onResume calls loadData, which
 * refreshes parker status and sets the three account switches from AppData. Turning an account
 * switch on goes through a confirmation, terms or email check before saveData, which copies all
 * three switch states into AppData and posts them as "1"/"0" flags. Choosing another language
 * stores it, fetches strings and reopens this screen from the root.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.CustomArrayAdapter;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.ReminderUtils;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LocaleUtils;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.widget.TextFieldDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class OptionsActivity extends PActivity {
	/**
	 * Raw locale codes, index-aligned with the display strings given to the spinner, so spinner
	 * position i maps to locales.get(i).
	 */
	private final ArrayList<String> locales = new ArrayList<>();
	private ToggleSwitch smsRemindersToggleSwitch;
	private ToggleSwitch smsOffersToggleSwitch;
	private ToggleSwitch emailReceiptToggleSwitch;
	/**
	 * Kept as a field because the application reminders callback enables or disables it; it is
	 * assigned after that callback is registered but before the first toggle at the initial-state
	 * lines.
	 */
	private ToggleSetting reminderSoundToggleSetting;


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_options);
		setupUI(findViewById(R.id.parent));
		initComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	@SuppressWarnings("Guava")
	private void initComponents() {
		setMenuEnabled(true);

		final ToggleSetting applicationRemindersToggleSetting = (ToggleSetting)findViewById(R.id.applicationRemindersToggleSetting);
		setViewVisibility(applicationRemindersToggleSetting, MobileApp.getOperatorSettings().isParkingEnabled());
		final ToggleSwitch applicationRemindersToggleSwitch = applicationRemindersToggleSetting.getToggleSwitch();
		applicationRemindersToggleSwitch.setOnToggleCallback(on -> {
			AppData.setBoolean("APPLICATION_REMINDERS_ENABLED", on);
			reminderSoundToggleSetting.setInputEnabled(on);
			resetReminders();
		});
		reminderSoundToggleSetting = (ToggleSetting)findViewById(R.id.reminderSoundToggleSetting);
		// The sound choice is hidden when the operator always plays the reminder sound, since the
		// switch would have no effect.
		setViewVisibility(reminderSoundToggleSetting, MobileApp.getOperatorSettings().isParkingEnabled() && !MobileApp.getOperatorSettings().getAlwaysPlayReminderSound());
		final ToggleSwitch reminderSoundToggleSwitch = reminderSoundToggleSetting.getToggleSwitch();
		reminderSoundToggleSwitch.setOnToggleCallback(on -> {
			AppData.setBoolean("REMINDER_SOUND", on);
			resetReminders();
		});

		applicationRemindersToggleSwitch.toggle(AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"), true);
		// Mirrors the callback: the sound switch only accepts input while application reminders
		// are on.
		reminderSoundToggleSetting.setInputEnabled(AppData.getBoolean("APPLICATION_REMINDERS_ENABLED"));
		reminderSoundToggleSwitch.toggle(AppData.getBoolean("REMINDER_SOUND"), true);

		final ToggleSetting smsRemindersToggleSetting = (ToggleSetting)findViewById(R.id.smsRemindersToggleSetting);
		setViewVisibility(smsRemindersToggleSetting, MobileApp.getOperatorSettings().isParkingEnabled() && Whitelabel.getOperatorSettings().isEnabled("enable_sms_reminder_setting"));
		smsRemindersToggleSwitch = smsRemindersToggleSetting.getToggleSwitch();
		smsRemindersToggleSwitch.setOnToggleCallback(on -> {
			if (on) {
				// confirm before enabling
				final TextFieldDialog confirmDialog = new TextFieldDialog(Strings.get(R.string.sms_reminders_enable_dialog_title), Strings.get(R.string.sms_reminders_enable_dialog_message, Strings.get(R.string.sms_reminders_enable_dialog_confirmation_string), Strings.get(R.string.sms_reminders_enable_dialog_button_confirm)), text -> {
					// The typed text must equal the confirmation string exactly (case-sensitive
					// equals); anything else shows a failure alert and turns the switch back off
					// when it closes.
					if (text.equals(Strings.get(R.string.sms_reminders_enable_dialog_confirmation_string))) {
						//save settings to account
						saveData();
					}
					else {
						ViewUtils.alert(this, null, Strings.get(R.string.sms_reminders_enable_dialog_failure_message), () -> smsRemindersToggleSwitch.toggle(false, true));
					}
				}, () -> smsRemindersToggleSwitch.toggle(false, true));
				confirmDialog.setPositiveButtonText(Strings.get(R.string.sms_reminders_enable_dialog_button_confirm));
				confirmDialog.setNegativeButtonText(Strings.get(R.string.sms_reminders_enable_dialog_button_cancel));
				confirmDialog.show();
			}
			else {
				//saves settings to account
				saveData();
			}
		});

		final ToggleSetting smsOffersToggleSetting = (ToggleSetting)findViewById(R.id.smsOffersToggleSetting);
		setViewVisibility(smsOffersToggleSetting, MobileApp.getOperatorSettings().isSMSOffersEnabled());
		smsOffersToggleSwitch = smsOffersToggleSetting.getToggleSwitch();
		smsOffersToggleSwitch.setOnToggleCallback(on -> {
			if (on)
				showSMSOffersTerms();
			else
				saveData();
		});

		final ToggleSetting emailReceiptToggleSetting = (ToggleSetting)findViewById(R.id.emailReceiptToggleSetting);
		emailReceiptToggleSwitch = emailReceiptToggleSetting.getToggleSwitch();
		emailReceiptToggleSwitch.setOnToggleCallback(on -> {
			if (on)
				checkEmail();
			else
				saveData();
		});

		final ArrayList<String> localeStrings = new ArrayList<>();
		// Languages come as a comma-separated list; entries whose formatted name is empty are
		// dropped, and locales and localeStrings are filled together so they stay aligned.
		if (MobileApp.getOperatorSettings().getLanguagesEnabled() != null && !"".equals(MobileApp.getOperatorSettings().getLanguagesEnabled()))
			Stream.of(Arrays.asList(MobileApp.getOperatorSettings().getLanguagesEnabled().split(","))).filter(x -> !"".equals(LocaleUtils.formatLocale(x))).forEach(x -> {
				locales.add(x);
				localeStrings.add(LocaleUtils.formatLocale(x));
			});

		final Spinner languageSpinner = (Spinner)findViewById(R.id.languageSpinner);
		// The picker is shown only for two or more languages, e.g. "en,fr" shows it while "en"
		// alone hides it.
		setViewVisibility(languageSpinner, localeStrings.size() > 1);
		setViewVisibility(findViewById(R.id.languageSelectContainer), localeStrings.size() > 1);
		final CustomArrayAdapter<String> dataAdapter = new CustomArrayAdapter<>(this,
				R.layout.spinner_drop_down_row,  //dropdown row
				R.layout.spinner_row, //selected row
				R.id.spinnerRow,
				localeStrings);
		languageSpinner.setAdapter(dataAdapter);
		// Selection is matched by display string, so the current locale is formatted the same way
		// as the list entries.
		languageSpinner.setSelection(dataAdapter.getPosition(LocaleUtils.formatLocale(LocaleUtils.getLocale().toString())));
		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
				// Android reports the initial selection through this listener too; comparing with
				// the current locale keeps that from triggering a reload.
				if (!locales.get(i).equals(LocaleUtils.getLocale().toString())) {
					AppData.setString("IN_APP_LANGUAGE_SETTING", locales.get(i));
					getServerStrings();
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapterView) {

			}
		});
	}

	/**
	 * All reminders are cancelled and rebuilt so a changed sound setting takes effect; when
	 * reminders are off, nothing is recreated.
	 */
	private void resetReminders() {
		ReminderUtils.cancelAllReminder(this);
		if (AppData.getBoolean("APPLICATION_REMINDERS_ENABLED")) {
			ReminderUtils.createReminder(this);
		}
	}

	private void loadData() {
		showSpinner(Strings.get(R.string.ow_fetching));
		// The switches are set only after the status call returns, using values that call leaves
		// in AppData.
		PRestService.getParkerStatus(() -> {
			hideSpinner();
			runOnUiThread(() -> {
				smsRemindersToggleSwitch.toggle(AppData.getBoolean("SMS_REMINDERS_ENABLED"), true);
				smsOffersToggleSwitch.toggle(AppData.getBoolean("SMS_OFFERS_ENABLED"), true);
				emailReceiptToggleSwitch.toggle(AppData.getBoolean("EMAIL_RECEIPT"), true);
			});
		});
	}

	/**
	 * Every save sends all three flags, not just the changed one: enabling email receipts while
	 * SMS reminders are on and offers off sends sendReminder=1, setSMSOffers=0, emailReceipts=1.
	 */
	final void saveData() {
		showSpinner(Strings.get(R.string.ow_saving));

		AppData.setBoolean("SMS_REMINDERS_ENABLED", smsRemindersToggleSwitch.isEnabled());
		AppData.setBoolean("SMS_OFFERS_ENABLED", smsOffersToggleSwitch.isEnabled());
		AppData.setBoolean("EMAIL_RECEIPT", emailReceiptToggleSwitch.isEnabled());

		final HashMap<String, String> args = new HashMap<String, String>() {{
			put("sendReminder", AppData.getBoolean("SMS_REMINDERS_ENABLED") ? "1" : "0");
			put("setSMSOffers", AppData.getBoolean("SMS_OFFERS_ENABLED") ? "1" : "0");
			put("emailReceipts", AppData.getBoolean("EMAIL_RECEIPT") ? "1" : "0");
		}};
		// On error the local AppData values and switch states are left as already set; only the
		// API error message is shown.
		PRestService.updateAccountInfo(args, (JSONObject data) -> hideSpinner(), (JSONObject error) -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(error);
		});
	}

	/**
	 * Email receipts need a stored email address; without one the dialog can route to
	 * ProfileActivity with the enablingEmailReceipts flag, and dismissing it turns the switch back
	 * off.
	 */
	private void checkEmail() {
		if (AppData.has("EMAIL_ADDRESS")) {
			saveData();
		}
		else {
			final PDialog dialog = new PDialog(this, Strings.get(R.string.ow_no_email_title), Strings.get(R.string.ow_no_email_message), () -> Router.go(ProfileActivity.class, new HashMap<String, Object>() {{
				put("enablingEmailReceipts", true);
			}}));
			dialog.setDismissListener(() -> emailReceiptToggleSwitch.toggle(false, true));
			dialog.show();
		}
	}

	private void showSMSOffersTerms() {
		// Accepting the terms saves; the cancel action and dismissal both turn the offers switch
		// back off.
		final PDialog dialog = new PDialog(this, Strings.get(R.string.ow_sms_offers_terms_title), Strings.get(R.string.ow_sms_offers_terms_message), this::saveData, () -> smsOffersToggleSwitch.toggle(false, true));
		dialog.setDismissListener(() -> smsOffersToggleSwitch.toggle(false, true));
		dialog.setPositiveButtonText(Strings.get(R.string.continueword));
		dialog.setNegativeButtonText(Strings.get(R.string.cancel));
		dialog.show();
	}

	/**
	 * The first two callbacks behave the same: each hides the spinner and reopens OptionsActivity
	 * from the root so the new language's strings are shown; the third reports the API error.
	 */
	private void getServerStrings() {
		showSpinner(Strings.get(R.string.ow_fetching));
		PRestService.getStrings(new HashMap<String, String>() {{
			put("version", "0.0");
		}}, (JSONObject object) -> {
			hideSpinner();
			Router.goFromRoot(OptionsActivity.class);
		}, (JSONObject object) -> {
			hideSpinner();
			Router.goFromRoot(OptionsActivity.class);
		}, (JSONObject error) -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(error);
		});
	}

}
