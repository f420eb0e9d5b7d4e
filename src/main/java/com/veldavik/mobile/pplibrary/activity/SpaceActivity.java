/*
 * Collects a parking space number for the zone held in Session, then either checks the space
 * directly or, for a zone with children, asks the server which child zone holds that space. When
 * the operator settings give a nonzero single zone number, onCreate first verifies that zone with
 * the server and selects it, and the form is filled in afterwards. Otherwise the form is filled in
 * at once from the session zone. onNextButtonClick depends on initComponents having run and does
 * nothing until it has.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PZone;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.Utils;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SpaceActivity extends PActivity
{
    private EditText spaceTextBox;
    private PZone currentlySelectedZone;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_space);
        setupUI(findViewById(R.id.parent));

        // A nonzero single zone number turns the menu on, and the two lines below then show the
        // menu icon or the back arrow, never both.
        setMenuEnabled(MobileApp.getOperatorSettings().getSingleZoneNumber() != 0);

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        if (MobileApp.getOperatorSettings().getSingleZoneNumber() != 0)
        {
            // The form stays empty until the zone check succeeds; initComponents is called later
            // from the selection callback.
            loadSingleZone();
        }
        else
        {
            initComponents();
        }
    }

    final void initComponents(){
        currentlySelectedZone = Session.getZone();
        // The prompt defaults to number plus name, so zone 12 named Harbor gives "12 (Harbor)". A
        // zone display field of "name" shows only "Harbor".
        String zoneNumStr = currentlySelectedZone.getZoneNumber() + " (" + currentlySelectedZone.getName() + ")";
        if (currentlySelectedZone.getOperatorSettings().getZoneDisplayField().equals("name"))
        {
            zoneNumStr = currentlySelectedZone.getName();
        }

        setViewText(findViewById(R.id.spacePromptLabel), Strings.get(R.string.spw_space_label_2, zoneNumStr));
        spaceTextBox = (EditText) findViewById(R.id.spaceTextBox);
        spaceTextBox.requestFocus();
        // The phone keypad suits numeric spaces; zones with alphanumeric spaces switch to the full
        // text keyboard.
        spaceTextBox.setInputType(InputType.TYPE_CLASS_PHONE);
        if (currentlySelectedZone.getAlphanumericSpaces())
        {
            spaceTextBox.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        TextView zoneInfoTextView = (TextView) findViewById(R.id.zoneInfoDescription);
        ViewUtils.setTextWithMarkdownLinks(zoneInfoTextView, currentlySelectedZone.getInfo());
    }

    private void loadSingleZone()
    {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(new HashMap<String, String>()
        {{
            put("zoneNumber", String.valueOf(MobileApp.getOperatorSettings().getSingleZoneNumber()));
        }}, response -> {
            hideSpinner();
            try
            {
                ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("data")), () -> {
                    // initComponents touches views, so it is posted to the UI thread rather than
                    // run directly inside the selection callback.
                    runOnUiThread(() -> {
                        initComponents();
                    });
                });
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    public void onNextButtonClick(View v)
    {
        // Validate space number
        if (spaceTextBox == null || currentlySelectedZone == null)
        {
            return;
        }
        // Leading zeros are stripped, so "007" becomes "7" and "000" becomes "", which the next
        // check rejects.
        String spaceNumber = spaceTextBox.getText().toString().replaceAll("^[0]+", "");

        // Numeric zones also reject any input that Utils.stringToInt turns into 0.
        if (spaceNumber.length() == 0 || (!currentlySelectedZone.getAlphanumericSpaces() && Utils.stringToInt(spaceNumber) == 0))
        {
            ViewUtils.alert(this, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_input_error_message));
        }
        else
        {
            // This reads the zone from Session, not currentlySelectedZone. A flag of 1 means the
            // space decides which child zone is used.
            if (Session.getZone().getHasChildren() == 1){

                getZoneFromParentAndSpace(spaceNumber);

            }else{
                ParkingSessionUtils.checkSpace(spaceNumber);
            }
        }
    }

    private void getZoneFromParentAndSpace(String spaceNumber){
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.getZoneFromParentAndSpace(new HashMap<String, String>()
        {{
            put("parentId", currentlySelectedZone.getZoneId());
            put("spaceNumber", spaceNumber);
        }}, response -> {
            hideSpinner();
            try
            {
                JSONObject data = response.getJSONObject("data");
                // Only the string "1" counts as a duplicate session. It is read here so the
                // confirmation step can receive it.
                boolean isDuplicateSession = "1".equals(data.getString("duplicatesession"));

                // The space is confirmed only after the child zone has been selected, inside the
                // selection callback.
                ParkingSessionUtils.selectZoneFromParent(currentlySelectedZone, new PZone(data), () -> {
                    ParkingSessionUtils.confirmSelectSpace(spaceNumber, isDuplicateSession);
                });
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            // A failed lookup shows the space error title and message instead of the generic API
            // error.
            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_error_message));
        });
    }
}
