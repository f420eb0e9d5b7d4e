/*
 * Shows the transaction history of one zone cash offer, with the offer name and current balance
 * taken from the launching intent. onCreate reads the extras, and initComponents fills the header
 * and column labels, binds the adapter to zoneCashHistoryList and then calls loadZoneCashHistory,
 * which appends server entries to that same list. Tapping a row toggles its isExpanded flag and
 * collapses the row expanded before it, so at most one row is expanded. Back navigation either
 * reopens FamilyAccountManageActivity with the wallet extras or finishes.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ZoneCashHistoryListAdapter;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PZoneCashHistory;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashHistoryActivity extends PActivity
{
    private final ArrayList<PZoneCashHistory> zoneCashHistoryList = new ArrayList<>();
    private PZoneCashHistory currentExpandedObject;
    private ArrayAdapter<PZoneCashHistory> listAdapter;
    private String walletId;
    private String invites;
    private String members;
    /**
     * Set only when the extras contain a walletId, and read by navigateBack to pick the back
     * target.
     */
    private boolean navigateToFamilyDetails = false;
    private String offerName;
    private String offerCurrentBalance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zone_cash_history);

        /* Extract PZoneCash related to this activity */
        Intent callingIntent = getIntent();
        if (callingIntent.getExtras() != null) {
            offerName = callingIntent.getExtras().getString("offerName");
            offerCurrentBalance = callingIntent.getExtras().getString("offerCurrentBalance");

            // The walletId key alone switches back navigation. invites and members are kept only
            // to be handed back to the family account screen.
            if(callingIntent.getExtras().containsKey("walletId")) {
                walletId = callingIntent.getExtras().getString("walletId");
                invites = callingIntent.getExtras().getString("invites");
                members = callingIntent.getExtras().getString("members");
                navigateToFamilyDetails = true;
            }
        }
        initComponents();
    }

    @Override
    public void navigateBack() {
        if (navigateToFamilyDetails) {
            openFamilyAccountManageActivity();
        }
        else {
            finish();
        }
    }

    /**
     * This activity is not finished here, so it stays on the back stack under the screen it
     * starts.
     */
    private void openFamilyAccountManageActivity() {
        Intent intent = new Intent(this, FamilyAccountManageActivity.class);
        intent.putExtra("walletId", walletId);
        intent.putExtra("invites", invites);
        intent.putExtra("members", members);
        startActivity(intent);
    }

    /**
     * Sets up the associated UI components with the current object
     */
    private void initComponents() {
        // offerName may be null if the extra was absent. Below, offerCurrentBalance must be a
        // whole number of cents as text, so "1250" is passed to getDollarsFromCents as 1250. A
        // null or non-numeric extra makes parseInt throw during onCreate.
        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.zch_window_title, offerName));

        /* Display Zone Cash Current Balance Information */
        setViewText(findViewById(R.id.currentBalText),
                Strings.get(R.string.zch_current_balance_label, ViewUtils.getDollarsFromCents(Integer.parseInt(offerCurrentBalance))));

        //Field Names
        setViewText(findViewById(R.id.dateColumnLabel), Strings.get(R.string.zch_date_label));
        setViewText(findViewById(R.id.eventColumnLabel), Strings.get(R.string.zch_column_event));
        setViewText(findViewById(R.id.amountColumnLabel), Strings.get(R.string.zch_transaction_amount_label));
        setViewText(findViewById(R.id.balanceColumnLabel), Strings.get(R.string.zch_post_balance_line_item));

        ((ListView)findViewById(R.id.zone_cash_history_list)).setOnItemClickListener((parent, view, position, id) ->
        {
            // position indexes zoneCashHistoryList directly, which matches the rows because the
            // adapter is built over this same list.
            PZoneCashHistory listObject = zoneCashHistoryList.get(position);

            /* If we have an existing expanded object, collapse it and expand the openly clicked object */
            if(currentExpandedObject != null && currentExpandedObject != listObject) {
                currentExpandedObject.isExpanded = false;
            }
            // A second tap on the same row toggles it closed. currentExpandedObject still points
            // at it, so a later tap on another row sets it to false again, which has no effect.
            listObject.isExpanded = !listObject.isExpanded;
            currentExpandedObject = listObject;

            // Forces the rows to redraw, so the adapter can render the new isExpanded values.
            listAdapter.notifyDataSetChanged();
        });

        // The adapter shares zoneCashHistoryList rather than a copy, so entries added after a
        // response show once it is notified.
        listAdapter = new ZoneCashHistoryListAdapter(this, R.layout.zone_cash_history_detail, zoneCashHistoryList);
        ((ListView)findViewById(R.id.zone_cash_history_list)).setAdapter(listAdapter);

        loadZoneCashHistory();
    }

    /**
     * Loads the list of zone cash history
     */
    private void loadZoneCashHistory() {

        // The spinner stays up until either the success or the error callback hides it.
        showSpinner(Strings.get(R.string.zch_loading));

        PRestService.getZoneCashHistory(new HashMap<String, String>() {{
            // The id comes from activityParams, not from the intent extras read in onCreate.
            put("zoneCashId", activityParams.getString("zoneCashId"));
        }}, response -> {

                        hideSpinner();

                        try {
                            //Show the history list and hide the empty view
                            setViewVisibility(findViewById(R.id.no_history), false);
                            setViewVisibility(findViewById(R.id.zone_cash_history_list), true);

                            // The response must hold a "data" array of objects. A missing key or a
                            // non-object element throws JSONException and switches to the empty
                            // view. Entries added before the failing element stay in the list.
                            final JSONArray historyList = response.getJSONArray("data");

                            // Entries are appended in server order without clearing the list
                            // first.
                            for (int c = 0; c < historyList.length(); c++) {

                                final JSONObject listItem = historyList.getJSONObject(c);

                                PZoneCashHistory p = new PZoneCashHistory(listItem);
                                zoneCashHistoryList.add(p);
                            }

                            // Posted to the UI thread so the ListView is only touched there.
                            runOnUiThread(() -> listAdapter.notifyDataSetChanged());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            setViewVisibility(findViewById(R.id.no_history), true);
                            setViewVisibility(findViewById(R.id.zone_cash_history_list), false);
                            ViewUtils.showApiErrorMessage();
                        }
                },
                error -> {
                        hideSpinner();
                        setViewVisibility(findViewById(R.id.no_history), true);
                        setViewVisibility(findViewById(R.id.zone_cash_history_list), false);
                        ViewUtils.showApiErrorMessage(error);
                });
    }
}
