/*
 * Loads the merchants near the given zone on a worker thread and fills a list with them. Tapping a
 * merchant opens its website, or shows a toast when it has none. The request carries the zone, the
 * operator key and the user's position from GPSService. The enable-Bluetooth button asks the
 * system to turn Bluetooth on; only an accepted request passes both extras on to
 * ListAllBusinessActivity and closes this screen.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PMerchantListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.GPSService;
import com.veldavik.mobile.pplibrary.utils.PMerchant;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The validating merchants near the parked zone, for a phone whose Bluetooth is off: the list
 * can be browsed, and turning Bluetooth on moves to ListAllBusinessActivity, which validates.
 * Extras: "hotspotoperatorkey" and "zoneid" (Strings).
 */
public class NearbyBusinessActivity extends PActivity {

    /**
     * Request code that links the enable dialog's answer to onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;

    private PMerchantListAdapter merchantListAdapter;
    private String hotspotOperatorKey;
    private String zoneId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_business);
        setupUI(findViewById(R.id.parent));
        hotspotOperatorKey = activityParams.getString("hotspotoperatorkey");
        zoneId = activityParams.getString("zoneid");
        initComponents();
        loadMerchants();
    }

    private void initComponents() {
        ListView merchantList = findViewById(R.id.nearbyBusinessList);
        // Starts empty; the list is filled once the server answers.
        merchantListAdapter = new PMerchantListAdapter(getApplicationContext(), new ArrayList<>());
        merchantList.setAdapter(merchantListAdapter);
        merchantList.setOnItemClickListener((parent, v, position, id) -> {
            String merchantWebsiteURL = merchantListAdapter.getItem(position).getMerchantWebsiteURL();
            // Null and empty URLs both get the toast instead of an ACTION_VIEW intent.
            if (merchantWebsiteURL != null && !merchantWebsiteURL.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(merchantWebsiteURL)));
            } else {
                ViewUtils.toast(this, Strings.get(R.string.sw_empty_merchant_url_message), Toast.LENGTH_SHORT);
            }
        });
        // A phone without Bluetooth has nothing to turn on.
        setViewVisibility(findViewById(R.id.enableBluetoothButton), BluetoothAdapter.getDefaultAdapter() != null);
    }

    private void loadMerchants() {
        showSpinner(Strings.get(R.string.loading));
        // The network call runs off the main thread, so parseMerchantResponse runs on that worker
        // thread.
        new Thread(() -> parseMerchantResponse(PRestService.getNearbyMerchants(zoneId, hotspotOperatorKey,
                GPSService.getUserLatitude(), GPSService.getUserLongitude()))).start();
    }

    private void parseMerchantResponse(PResponse merchantResponse) {
        // The spinner is removed before either outcome is shown.
        hideSpinner();
        JSONObject response = merchantResponse.response;
        try {
            // Success needs a status field equal to the string "200". Anything else, including no
            // response at all, shows the API error with navigateBack as its action.
            if (response == null || !"200".equals(response.optString("status"))) {
                ViewUtils.showApiErrorMessage(response, Strings.get(R.string.merchant_retrieval_error_title),
                        Strings.get(R.string.merchant_retrieval_error), this::navigateBack);
                return;
            }
            JSONArray merchantsArray = response.getJSONArray("data");
            // Collected in a local list, so the adapter is changed only on the UI thread and in
            // one step.
            final ArrayList<PMerchant> merchants = new ArrayList<>();
            for (int i = 0; i < merchantsArray.length(); i++) {
                PMerchant merchant = new PMerchant(merchantsArray.getJSONObject(i));
                merchants.add(merchant);
                merchant.loadImage(merchantListAdapter);
            }
            // Clearing before adding replaces any earlier contents instead of appending to them.
            runOnUiThread(() -> {
                merchantListAdapter.clear();
                merchantListAdapter.addAll(merchants);
                merchantListAdapter.notifyDataSetChanged();
            });
            // The no-businesses label shows only for an empty data array.
            setViewVisibility(findViewById(R.id.noNearbyBusinessLabel), merchants.isEmpty());
        } catch (JSONException e) {
            // A missing data array or a malformed entry ends up here; the list stays unchanged
            // because the adapter update comes after the loop.
            e.printStackTrace();
            ViewUtils.showApiErrorMessage(null, this::navigateBack);
        }
    }

    public void onEnableBluetoothClick(View view) {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With Bluetooth on, the list that also validates takes over.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == RESULT_OK) {
            // A declined request leaves this screen as it is; an accepted one passes on the same
            // two extras this screen was started with.
            Intent intent = new Intent(this, ListAllBusinessActivity.class);
            intent.putExtra("hotspotoperatorkey", hotspotOperatorKey);
            intent.putExtra("zoneid", zoneId);
            startActivity(intent);
            // Finishing removes this screen, so going back from the new list does not return here.
            finish();
        }
    }

    public void onCloseClicked(View view) {
        navigateBack();
    }
}
