/*
 * Shows a sectioned list of eligibility deals: the user's active deals, their enrolled deals, then
 * available deals they do not yet have. onCreate builds the list and calls loadMyDeals, which
 * fetches the user's identifiers on a worker thread. That response fills the first two sections
 * and then chains into loadAvailableDeals, whose response appends the third section. Tapping a row
 * either confirms and calls setActiveDeal, which reloads everything on success, or opens
 * EligibilityAvailableDealActivity. Network calls run on plain threads, and list changes are
 * posted back with runOnUiThread.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PEligibilityListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PEligibility;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity class to handle the Eligibility System implementation
 */
public class EligibilitySystemActivity extends PActivity{

    /**
     * Shown before each background request, and dismissed through dismissDialog in every branch of
     * the three parse methods.
     */
    private ProgressDialog loadProgressDialog;
    private PEligibilityListAdapter eligibilityListAdapter;
    private ArrayList<PEligibility> eligibilityListData;
    /**
     * Verification ids of the user's own deals, rebuilt by updateUIwithUserDeals and read by
     * updateUIwithAvailableDeals to leave those deals out. The user-deals response therefore has
     * to be parsed before the available-deals one, which the loadAvailableDeals chain at the end
     * of updateUIwithUserDeals ensures.
     */
    private ArrayList<String> verificationIdArray;
    /**
     * Tag of the last tapped row, read later by setActiveDeal once the user confirms the dialog.
     */
    private String identifierActiveDeal;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility_system);
        setupUI(findViewById(R.id.parent));
        initComponents();
        // Needs initComponents first, because it shows loadProgressDialog and the parsers use the
        // adapter and verificationIdArray.
        loadMyDeals();
        setResult(RESULT_CANCELED);
    }


    /**
     * Checks isShowing so that any response branch can call it even if the dialog is already gone;
     * any exception from dismiss is ignored.
     */
    private void dismissDialog(){
        try {
            if(loadProgressDialog!=null && loadProgressDialog.isShowing()){
                loadProgressDialog.dismiss();
            }
        }catch (Exception ignored){

        }
    }

    private void setupListView(){
        View.OnClickListener listener = view -> {
            // The tag format picks the action. A tag without '<' is an identifier sent to
            // setDefaultDeal. A tag with '<' is split into fields, so "A<B<C<D" gives partner A,
            // id B, logo C and instructions D.
            identifierActiveDeal=view.getTag().toString();

            if(identifierActiveDeal.indexOf('<')==-1){
                // setActiveDeal runs only on OK; the cancel action is null.
                ViewUtils.alertOkCancel(
                        this,
                        Strings.get(R.string.eligibility_activate_program_title),
                        Strings.get(R.string.eligibility_activate_program_message),
                        this::setActiveDeal, null);
            }else{
                // The tag must yield at least four fields or the indexing below throws.
                // A negative split limit keeps trailing empty strings, so an empty last field
                // still counts.
                String[] nameVerificationidArray = identifierActiveDeal.split("<", -1);
                String partnerName = nameVerificationidArray[0];
                String verificationId = nameVerificationidArray[1];
                String verificationTypeLogoUrl = nameVerificationidArray[2];
                String verificationSignupInstructions = nameVerificationidArray[3];

                PLog.i("--------------"+ partnerName+verificationId+verificationTypeLogoUrl);
                Intent intent = new Intent(this,EligibilityAvailableDealActivity.class);
                intent.putExtra("PARTNER_NAME",partnerName);
                intent.putExtra("VERIFICATION_ID",verificationId);
                intent.putExtra("VERIFICATION_TYPE_LOGO_URL",verificationTypeLogoUrl);
                intent.putExtra("VERIFICATION_SIGNUP_INSTRUCTIONS",verificationSignupInstructions);
                startActivity(intent);
            }
        };
        // Created here, before any request starts, so the parsers can clear and read it.
        verificationIdArray= new ArrayList<>();
        // Rows are added and cleared only through this adapter, which is built over
        // eligibilityListData.
        eligibilityListAdapter = new PEligibilityListAdapter(getApplicationContext(), eligibilityListData,listener);
        ListView eligibilityDealsListView = (ListView) findViewById(R.id.eligibilityDealsList);
        eligibilityDealsListView.setAdapter(eligibilityListAdapter);

    }

    final void setActiveDeal(){
        PLog.i("-------------------------"+identifierActiveDeal);
        loadProgressDialog.show();
        // The response is parsed on this worker thread, not the UI thread.
        new Thread(()-> parseSetActiveDealResponse(PRestService.setDefaultDeal(identifierActiveDeal))).start();
    }

    private void parseSetActiveDealResponse(PResponse res){
        JSONObject response = res.response;
        if (response != null) {
            try {
                int status = response.getInt("status");
                // On success, shows the server message and then reloads the whole list.
                // loadMyDeals is posted to the UI thread because it shows the progress dialog.
                if (status == 200) {
                    dismissDialog();
                    PLog.i("" + response.getString("message"));
                    String message = response.getString("message");

                    ViewUtils.showApiErrorMessage(
                            response,
                            Strings.get(R.string.eligibility_enroll_success_message),
                            message);
                    runOnUiThread(this::loadMyDeals);

                } else if (status == 404) {
                    dismissDialog();

                } else {
                    ViewUtils.showApiErrorMessage(response);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();
                ViewUtils.showApiErrorMessage(response);
            }
        }else {
            dismissDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void initComponents() {
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));
        eligibilityListData = new ArrayList<>();
        setupListView();
    }

    final void loadMyDeals(){
        loadProgressDialog.show();
        new Thread(() -> parseEligibilityGetIdentifiersResponse(PRestService.getIdentifiers())).start();
    }

    private void loadAvailableDeals(){
        // Dismisses the dialog before the request, so the available-deals fetch runs without the
        // loading dialog while the user's sections are already shown.
        dismissDialog();
        new Thread(() -> parseEligibilityAvailableDealsResponse(PRestService.getAllAvailableDeals())).start();
    }

    private void parseEligibilityAvailableDealsResponse(PResponse res){
        JSONObject response = res.response;

        if (response != null) {
            try {
                int status = response.getInt("status");
                if (status == 200) {
                    JSONArray data = response.getJSONArray("data");
                    dismissDialog();
                    PLog.i("Get all available deals response", data.toString());
                    // A JSONException thrown while building rows is caught below, like a parse
                    // error.
                    updateUIwithAvailableDeals(data);
                } else if (status == 404) {
                    dismissDialog();
                } else {
                    ViewUtils.showApiErrorMessage(response);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();
                ViewUtils.showApiErrorMessage(response);
            }
        }else {
            dismissDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void parseEligibilityGetIdentifiersResponse(PResponse res){
        JSONObject response = res.response;
        if (response != null) {
            try {
                int status = response.getInt("status");
                if (status == 200) {
                    JSONArray data = response.getJSONArray("data");
                    dismissDialog();
                    PLog.i("Get user specific deals response", data.toString());
                    updateUIwithUserDeals(data);

                } else if (response.getInt("status") == 404) {
                    dismissDialog();
                    updateUIwithUserDeals(new JSONArray());
                }
                else {
                    ViewUtils.showApiErrorMessage(response);
                    dismissDialog();
                }
            } catch (JSONException e) {
                dismissDialog();
                ViewUtils.showApiErrorMessage(response);
            }
        }else {
            dismissDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    /**
     * Appends to the adapter and never clears it, so it depends on updateUIwithUserDeals having
     * cleared the rows just before. It adds a header, then the deals or a placeholder row.
     */
    private void updateUIwithAvailableDeals(JSONArray data) throws JSONException{
        PEligibility eligibilityData;
        final ArrayList<PEligibility> availableDealsList = new ArrayList<>();
        availableDealsList.clear();
        for (int i = 0; i < data.length(); i++) {

            JSONObject jsonObject= data.getJSONObject(i);
            eligibilityData = new PEligibility(jsonObject);
            // Skips deals the user already has. If the user's deals recorded "7", an available
            // deal with id "7" is left out and one with "9" is added.
            if(!verificationIdArray.contains(eligibilityData.getVerification_id())) {
                PLog.i("Verification ID = " + eligibilityData.getVerification_id());
                availableDealsList.add(eligibilityData);
                eligibilityData.loadImage(eligibilityListAdapter);
            }
        }

        // The filtered list is built on the worker thread, and only the adapter changes happen on
        // the UI thread.
        runOnUiThread(() -> {
            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_available_deals)));

            if (availableDealsList.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_available_deals)));
            } else {
                for (PEligibility eligibilityDeals : availableDealsList) {
                    eligibilityListAdapter.add(eligibilityDeals);
                }
            }
            eligibilityListAdapter.notifyDataSetChanged();
        });
    }

    private void updateUIwithUserDeals(JSONArray data) throws JSONException{
        final ArrayList<PEligibility> activeDealsList = new ArrayList<>();
        final ArrayList<PEligibility> enrolledDealsList = new ArrayList<>();
        enrolledDealsList.clear();
        activeDealsList.clear();
        // Cleared before refilling, so a reload after setActiveDeal leaves no stale ids behind for
        // the available-deals filter.
        verificationIdArray.clear();
        for (int i = 0; i < data.length(); i++) {
            final PEligibility eligibilityData;
            JSONObject jsonObject= data.getJSONObject(i);
            eligibilityData = new PEligibility(jsonObject);
            verificationIdArray.add(eligibilityData.getVerification_id());
            // A default value of exactly "0" puts the deal in the enrolled section; any other
            // value puts it in the active section.
            if(eligibilityData.getDefaultValue().equals("0")) {
                enrolledDealsList.add(eligibilityData);
                eligibilityData.loadImage(eligibilityListAdapter);
            }
            else {
                PLog.i("adding active deals....");
                activeDealsList.add(eligibilityData);
                eligibilityData.loadImage(eligibilityListAdapter);
            }
        }

        runOnUiThread(() -> {
            // Clearing here also removes the available section from a previous load, which the
            // chained request then appends again.
            eligibilityListAdapter.clear();
            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_active_deals)));

            if (activeDealsList.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_active_deals)));
            } else {
                for (PEligibility activeDeal : activeDealsList) {
                    eligibilityListAdapter.add(activeDeal);
                }
            }

            eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_enrolled_deals)));

            if (enrolledDealsList.isEmpty()) {
                eligibilityListAdapter.add(new PEligibility(Strings.get(R.string.eligibility_no_enrolled_deals)));
            } else {
                for (PEligibility enrolledDeal : enrolledDealsList) {
                    eligibilityListAdapter.add(enrolledDeal);
                }
            }
            eligibilityListAdapter.notifyDataSetChanged();
        });
        // Runs on the worker thread right after posting the rows above. The available-deals rows
        // are posted later, after their own network call, so they are queued behind this update.
        loadAvailableDeals();
    }
}
