package com.veldavik.mobile.pplibrary.activity;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.underscore.U;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.JSONCallback;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.JSONUtils;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for displaying map filters.
 */
public class MapFiltersActivity extends PActivity {

	/** The map filter sections. */
	private final ArrayList<MapFilterSection> mapFilterSections = new ArrayList<>();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_filters);
		setupUI(findViewById(R.id.parent));
		// The filters load asynchronously, so the container stays empty until the request
		// succeeds.
		getMapFilters();
	}

	/**
	 * Call into the API to get the map filter settings.
	 */
	private void getMapFilters() {
		this.showSpinner(Strings.get(R.string.loading));
		PRestService.getMapFilters(new JSONCallback() {

			@Override
			public void call(JSONObject response) {
				hideSpinner();
				try {
					// Each entry of "data" becomes one section, in response order. A missing field
					// throws part way through, which shows the API error and builds no views, even
					// for sections already added.
					for (final JSONObject filterObject : JSONUtils.jsonArrayToList(response.getJSONArray("data"))) {
						mapFilterSections.add(new MapFilterSection(filterObject));
					}
					// Views are built through runOnUiThread so the layout is only touched on the
					// UI thread, whichever thread delivers the response.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							buildMapFilterSections();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					ViewUtils.showApiErrorMessage();
				}
			}
		}, new JSONCallback() {

			@Override
			public void call(JSONObject response) {
				hideSpinner();
				// On failure only the no-filters label is shown, and no toggles are built.
				setViewVisibility(findViewById(R.id.noFiltersLabel), true);
			}
		});
	}

	/**
	 * Loop through the map filter sections that were fetched and build the filter toggles.
	 */
	final void buildMapFilterSections() {
		final LinearLayout filterSectionsContainer = (LinearLayout) findViewById(R.id.filterSectionsContainer);
		final int spacePixels = getResources().getDimensionPixelOffset(R.dimen.form_padding);
		final int verticalSpacePixels = getResources().getDimensionPixelOffset(R.dimen.form_vertical_spacing);
		for (final MapFilterSection filterSection : mapFilterSections) {
			final PPTextView filterSectionLabelView = new PPTextView(this);
			// setTextAppearance(int) exists only from API 23; older versions need the Context
			// overload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				filterSectionLabelView.setTextAppearance(R.style.label_style);
			} else {
				filterSectionLabelView.setTextAppearance(this, R.style.label_style);
			}
			final Typeface boldTypeFace = ViewUtils.getDefaultBoldTypeFace(this);
			filterSectionLabelView.setTypeface(boldTypeFace);
			filterSectionLabelView.setText(filterSection.getLabel().toUpperCase());
			filterSectionsContainer.addView(filterSectionLabelView);
			for (final MapFilterOption filterOption : filterSection.getFilterOptions()) {
				final ToggleSetting filterSetting = new ToggleSetting(this);
				int filterBottomSpace = 0;
				// The extra bottom margin applies only when there is more than one section, and
				// only to the option equal to U.last of this section's options. MapFilterOption
				// does not override equals, so this compares object identity.
				if (mapFilterSections.size() > 1 && filterOption.equals(U.last(filterSection.getFilterOptions()))) {
					filterBottomSpace = spacePixels;
				}
				// The cast assumes the container uses RelativeLayout params. They are changed in
				// place before the view is added, so the new margins take effect.
				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) filterSetting.getContainerView().getLayoutParams();
				params.setMargins(spacePixels, verticalSpacePixels, 0, filterBottomSpace);

				final Typeface typeface = ViewUtils.getDefaultTypeFace(this);
				filterSetting.getLabelView().setTypeface(typeface);
				filterSetting.getLabelView().setText(filterOption.getLabel());
				filterSetting.getToggleSwitch().setEnabled(filterOption.isEnabled());
				filterSetting.getToggleSwitch().setOnToggleCallback(new ToggleSwitch.OnToggleCallback() {

					@Override
					public void onToggle(boolean enabled) {
						// The model is updated before saving, so the saved JSON holds the new
						// state. Every toggle rewrites the settings of all sections, not just this
						// one.
						filterOption.setEnabled(enabled);
						try {
							// A serialization failure throws before AppData is written, so the
							// previously stored settings stay as they were.
							saveFilterSettings();
						} catch (JSONException e) {

						}
					}
				});
				filterSectionsContainer.addView(filterSetting);
			}
		}
	}

	/**
	 * Save the filter settings.
	 *
	 * @throws JSONException
	 */
	private void saveFilterSettings() throws JSONException {
		// Stored shape, for example: [{"name":"s1","options":[{"name":"o1","enabled":false}]}].
		// Sections and options are matched by name, never by label.
		JSONArray filterSections = new JSONArray();
		for (final MapFilterSection filterSection : mapFilterSections) {
			final JSONObject filterSectionObject = new JSONObject();
			filterSectionObject.put("name", filterSection.getName());
			final JSONArray filterOptions = new JSONArray();
			for (final MapFilterOption filterOption : filterSection.getFilterOptions()) {
				final JSONObject filterOptionObject = new JSONObject();
				filterOptionObject.put("name", filterOption.getName());
				filterOptionObject.put("enabled", filterOption.isEnabled());
				filterOptions.put(filterOptionObject);
			}
			filterSectionObject.put("options", filterOptions);
			filterSections.put(filterSectionObject);
		}
		AppData.setString("MAP_FILTER_OPTIONS", filterSections.toString());
	}

	/**
	 * Used to contain the filter section data.
	 */
	private class MapFilterSection {

		/** The label for this filter section. */
		private String label;

		/** The name for this filter section. */
		private String name;

		/** A list of filter options for this section. */
		private final ArrayList<MapFilterOption> filterOptions = new ArrayList<>();

		/**
		 * Constructor
		 *
		 * @param mapFilterJSONObject the data object that has information for this filter section.
		 * @throws JSONException
		 */
		MapFilterSection(final JSONObject mapFilterJSONObject) throws JSONException {
			label = mapFilterJSONObject.getString("label");
			name = mapFilterJSONObject.getString("name");
			// The saved settings are loaded once per section. They are looked up by section name,
			// then by option name.
			final HashMap<String, HashMap<String, Boolean>> savedFilterSettings = Utils.loadMapFilterSettings();
			for (final JSONObject filterOptionObject : JSONUtils.jsonArrayToList(mapFilterJSONObject.getJSONArray("options"))) {
				final String name = filterOptionObject.getString("name");
				// An option is on unless a saved value says otherwise.
				boolean enabled = true;
				// In the tutorial flow, saved settings are ignored and every option starts
				// enabled. The field is read through MapFilterSection.this because the local name
				// shadows it.
				if (!activityParams.getBoolean("tutorialFlow", false) && savedFilterSettings.containsKey(MapFilterSection.this.name)) {
					if (savedFilterSettings.get(MapFilterSection.this.name).containsKey(name)) {
						enabled = savedFilterSettings.get(MapFilterSection.this.name).get(name);
					}
				}
				filterOptions.add(new MapFilterOption(filterOptionObject.getString("label"), name, enabled));
			}
		}

		/**
		 * @return the filter options.
		 */
		ArrayList<MapFilterOption> getFilterOptions() {
			return filterOptions;
		}

		/**
		 * @return the label.
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * @return the name.
		 */
		public String getName() {
			return name;
		}

	}

	/**
	 * Inner class to store map filter data.
	 */
	class MapFilterOption {

		/** The display label. */
		private final String label;

		/** The internal name. */
		private final String name;

		/** Whether the option is enabled or not. */
		private boolean enabled;

		/**
		 * Constructor
		 *
		 * @param label   the label
		 * @param name    the name
		 * @param enabled whether the option is enabled.
		 */
		MapFilterOption(final String label, final String name, final boolean enabled) {
			this.label = label;
			this.name = name;
			this.enabled = enabled;
		}

		/**
		 * @return the label.
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * @return the internal name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return true or false depending on if the option is enabled or not.
		 */
		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * Set whether the option is enabled or not.
		 *
		 * @param enabled
		 */
		public void setEnabled(final boolean enabled) {
			this.enabled = enabled;
		}
	}
}
