/*
 * Lists nearby merchants for a zone and hotspot operator, and meanwhile turns Bluetooth on so that
 * a parked session can be registered with a hotspot partner. onCreate reads the extras.
 * initComponents shows a progress dialog, registers a Bluetooth state receiver and fetches
 * merchants on a background thread; the parsed result fills the adapter on the UI thread.
 * onPostResume waits one second and then calls enableBluetooth, which either registers at once or
 * switches the adapter on and lets the receiver register on STATE_ON. Tapping a merchant checks
 * its website with a HEAD request before opening it.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.github.underscore.U;
import com.google.android.gms.analytics.HitBuilders;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.PMerchantListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.services.GPSService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PMerchant;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.hotspot.HotSpot;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAllBusinessActivity extends PActivity {

    /**
     * The adapter is written from the merchant-fetch thread (image loads) and from posted
     * UI-thread updates.
     */
    private PMerchantListAdapter merchantListAdapterBleEnabled;
    /**
     * Shown as soon as the screen opens. It is closed when merchant parsing finishes or fails.
     */
    private ProgressDialog loadProgressDialog;
    /**
     * Created up front but shown only by UrlValidCheck while a merchant URL is being checked.
     */
    private ProgressDialog progressDialog;
    /**
     * Both extras stay null when absent and are passed as-is to getNearbyMerchants.
     */
    private String hotspotOperatorKey;
    private String zoneid;
    private PSession selectedParkerSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_all_business);
        setupUI(findViewById(R.id.parent));

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("hotspotoperatorkey")){
                hotspotOperatorKey = extras.getString("hotspotoperatorkey");
            }
            if(extras.containsKey("zoneid")){
                zoneid = extras.getString("zoneid");
            }
        }

        initComponents();
        // Any caller that started this screen for a result receives RESULT_CANCELED, because the
        // code here sets no other result.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The work runs on a plain thread after a one-second pause, so enableBluetooth runs off
        // the UI thread and repeats on every resume. If the sleep is interrupted, Bluetooth
        // handling is skipped for that resume.
        new Thread(() -> {
            try {
                Thread.sleep(1000L);
                enableBluetooth();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, SessionActivity.class);
        startActivity(intent);
    }

    @Override
    public void setDialogsToNull() {
        loadProgressDialog = null;
        progressDialog = null;
    }

    /**
     * This is reached from the merchant-fetch thread and from UrlValidCheck.onPostExecute. It
     * closes whichever dialogs are showing, and it ignores any exception from dismiss.
     */
    private void dismissDialog(){
        try {
            if(loadProgressDialog != null && loadProgressDialog.isShowing())
                loadProgressDialog.dismiss();
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch (Exception e){
        }
    }

    private void initComponents() {
        try {
            ListView merchantListBleEnabled = (ListView) findViewById(R.id.bleEnabledList);
            ArrayList<PMerchant> merchantListBleEnabledValues = new ArrayList<>();

            loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.sw_enabling_bluetooth));
            loadProgressDialog.show();

            // The dialog is only created here; UrlValidCheck shows it.
            progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.loading));

            merchantListAdapterBleEnabled = new PMerchantListAdapter(getApplicationContext(), merchantListBleEnabledValues);
            merchantListBleEnabled.setAdapter(merchantListAdapterBleEnabled);

            // The row's PMerchant is read from the clicked view's tag, so the adapter must tag
            // each row. A null URL shows a toast straight away. Any other URL opens in a browser
            // only when UrlValidCheck reports status 200.
            merchantListBleEnabled.setOnItemClickListener((parent, v, position, id) -> {
                String merchantName = ((PMerchant) v.getTag()).getMerchantName();
                String merchantWebsiteURL = ((PMerchant) v.getTag()).getMerchantWebsiteURL();
                // The analytics value is the clicked view's id, not the list position.
                sendAnalyticsEvent(new HitBuilders.EventBuilder().setCategory("list_merchant_screen").setAction("merchant_clicked").setLabel(merchantName).setValue(v.getId()).build());
                if(merchantWebsiteURL != null){
                    new UrlValidCheck(isValid -> {
                        if(isValid) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(merchantWebsiteURL));
                            startActivity(i);
                        }
                        else
                            ViewUtils.toast(this, Strings.get(R.string.sw_empty_merchant_url_message), Toast.LENGTH_SHORT);
                    }).execute(merchantWebsiteURL);
                }
                else
                    ViewUtils.toast(this, Strings.get(R.string.sw_empty_merchant_url_message), Toast.LENGTH_SHORT);
            });

            // The receiver is registered here and unregistered in onDestroy. It lets callHotSpot
            // run once an enable request completes.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            this.registerReceiver(mReceiver, filter);

            // The coordinates are read once, at fetch time, and the network call and parsing both
            // stay on this thread.
            new Thread(()->{
                String userLatitude = GPSService.getUserLatitude();
                String userLongitude = GPSService.getUserLongitude();

                PLog.i("---** userLat: "+userLatitude+" userLng: "+userLongitude);
                parseMerchantResponse(PRestService.getNearbyMerchants(zoneid, hotspotOperatorKey, userLatitude, userLongitude));
            }).start();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds one PMerchant for each array element and starts its image load against the adapter.
     * It then replaces the adapter contents in a single posted UI-thread step. dismissDialog runs
     * right after posting, without waiting for that step.
     */
    private void updateUIwithMerchantDetailsEnabled(JSONArray jsonArray) throws JSONException {
        final ArrayList<PMerchant> merchantListEnabled = new ArrayList();
        merchantListEnabled.clear();
        for(int i = 0 ; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            PMerchant pMerchant = new PMerchant(object);
            merchantListEnabled.add(pMerchant);

            pMerchant.loadImage(merchantListAdapterBleEnabled);

        }
        // The adapter changes are posted because this method runs on the fetch thread.
        runOnUiThread(() -> {
            merchantListAdapterBleEnabled.clear();
            for(PMerchant merchant : merchantListEnabled) {
                merchantListAdapterBleEnabled.add(merchant);
            }
            merchantListAdapterBleEnabled.notifyDataSetChanged();
        });
        dismissDialog();
    }

    /**
     * optString turns both a numeric 200 and the string "200" into "200", so either form counts as
     * success. A missing status gives an empty string and takes the error path.
     */
    private void parseMerchantResponse(PResponse responseJsonObject) {
        PLog.i("-------Parse Merchant Response----------");
        try {
            JSONObject response = responseJsonObject.response;
            String statusCode = response.optString("status");
            if(statusCode.equals(Integer.toString(200))) {
                JSONArray merchantsJArray = response.getJSONArray("data");
                updateUIwithMerchantDetailsEnabled(merchantsJArray);
            } else {
                dismissDialog();
                // This error dialog's callback sends the user to SessionActivity.
                ViewUtils.showApiErrorMessage(response, Strings.get(R.string.merchant_retrieval_error_title),
                        Strings.get(R.string.merchant_retrieval_error), () -> {
                            Intent intent = new Intent(ListAllBusinessActivity.this, SessionActivity.class);
                            startActivity(intent);
                        });
            }
        }
        catch(Exception e) {
            dismissDialog();
            ViewUtils.showApiErrorMessage(null, () -> {
                Intent intent = new Intent(ListAllBusinessActivity.this, SessionActivity.class);
                startActivity(intent);
            });
        }
    }

    public void onCloseClicked(View view) {
        Intent intent = new Intent(ListAllBusinessActivity.this, SessionActivity.class);
        startActivity(intent);
    }

    /**
     * The adapter state is read before the session is refreshed, so the branch at the end uses the
     * state from when this call began.
     */
    private void enableBluetooth() {

        boolean isBluetoothEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        // On the first call, a parked session is chosen with U.last and its entry id is stored on
        // the intent. Later calls reload it by id and keep the old object if the lookup returns
        // null.
        if(selectedParkerSession == null) {
            selectedParkerSession = U.last(Session.getParkedSessions());
            getIntent().putExtra("parkerentryid", selectedParkerSession.getEntryId());
        }
        else {
            //Update the selected session here so that we have the latest
            PSession session = ParkingSessionUtils.getSessionById(selectedParkerSession.getEntryId());
            if(session != null) {
                selectedParkerSession = session; //Update selected session to the latest session details
            }
        }
        // If Bluetooth is already on, registration happens at once. Otherwise an enable request is
        // made and the receiver calls callHotSpot when STATE_ON arrives.
        if (isBluetoothEnabled) {
            callHotSpot();
        } else {
            setBluetooth(true);
        }
    }

    /**
     * The adapter is changed only when the requested state differs from the current one. enable()
     * returns before the change completes, and the outcome arrives as ACTION_STATE_CHANGED.
     */
    private void setBluetooth(boolean enable) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();

        if (enable && !isEnabled) {
            bluetoothAdapter.enable();
        } else if(!enable && isEnabled) {
            bluetoothAdapter.disable();
        }
    }

    /**
     * Only STATE_ON triggers work; the other states, and the ERROR default for a missing extra,
     * are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (selectedParkerSession != null) {
                            callHotSpot();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };


    /**
     * This needs selectedParkerSession; the Bluetooth receiver calls it only once enableBluetooth
     * has set it.
     */
    private void callHotSpot() {


        // Logs the session's log-off duration, then registers its entry id with the partner
        // through the HotSpot singleton.
        PLog.i("Validation Service", "Duration in secs: "+selectedParkerSession.getTimeToLogOffInSeconds());
        HotSpot.getInstance().registerSessionWithPartner(selectedParkerSession.getEntryId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This matches the registerReceiver call in initComponents.
        unregisterReceiver(mReceiver);
    }

    /**
     * A URL counts as valid only when a HEAD request returns exactly 200. A malformed URL, a
     * network error or any other status gives false.
     */
    private class UrlValidCheck extends AsyncTask<String, Void, Boolean> {

        private UrlListener listener = null;
        UrlValidCheck(UrlListener listener){
            this.listener = listener;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This shows the shared loading dialog. onPostExecute closes it through dismissDialog.
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Boolean status = false;
            HttpURLConnection connection = null;
            try{
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                int urlStatus = connection.getResponseCode();
                if(urlStatus == 200) {
                    status = true;
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                if (connection != null) {
                    // The connection is released whether the request succeeded or threw.
                    connection.disconnect();
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            dismissDialog();
            // Runs on the UI thread, so the listener can start activities or show toasts directly.
            if(listener != null)
                listener.gotResponse(status);
        }
    }

    /**
     * The callback gets true only when the HEAD check returned 200.
     */
    public interface UrlListener{
        void gotResponse(boolean status);
    }
}
