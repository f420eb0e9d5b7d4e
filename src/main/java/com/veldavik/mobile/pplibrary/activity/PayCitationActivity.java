/*
 * Shows a citation search form and then displays the results in an embedded web view pointed at
 * the operator's payment site. The operator's comma-separated query-field setting decides which
 * search panels (ticket number with optional scan, plate with state, VIN) appear. initComponents
 * builds the base URL, sets session cookies and preloads that page, then fetches the label strings
 * and, when plate search is on, the state list, with a loading spinner shown during these
 * requests. searchPressed checks the inputs and searchForViolations queries the REST service; on
 * success it loads a results URL into the web view and swaps the form for the web view. Scanner
 * and file-picker results return through onActivityResult, picked files reach the page script as
 * base64, and back navigation walks the web history until it returns to the form.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PState;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.WebAppInterface;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;
import com.veldavik.mobile.pplibrary.widget.PayCitationWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayCitationActivity extends PActivity implements PayCitationWebView.Listener {
    /**
     * Empty until initComponents assigns it. Because it is static, each new instance overwrites
     * it. Search result URLs and the history reset in onBackPressed are built on it.
     */
    private static String BASE_URL = "";

    private static final String TAG = "PayCitationActivity";
    public static final String CITATION_LOOKUP_ACTION = "com.veldavik.mobile.citation_lookup";
    private static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Request code for the chooser launched by showDocumentPickerDialog. onActivityResult sends
     * results with this code to parseDocumentUpload, and passes other non-scan codes on to the web
     * view.
     */
    private static final int EXTERNAL_INPUT_FILE_REQUEST_CODE = 2;

    /**
     * The keys down to CITPAY_INVALID_FORM_MESSAGE are looked up through Strings.get.
     * NOVIOLOATION_ERRORMSG goes through Strings.getRmcPayString, and the SEARCH keys are read
     * from the stored RMC_PAY_STRINGS JSON in initLabels.
     */
    private static final String SCB_HELP_LABEL = "scb_help_label";
    private static final String CITPAY_INVALID_FORM_TITLE = "citpay_invalid_form_title";
    private static final String CITPAY_INVALID_FORM_MESSAGE = "citpay_invalid_form_message";
    private static final String NOVIOLOATION_ERRORMSG = "novioloation_errormsg";
    private static final String SEARCH = "search";
    private static final String SEARCH_BY_TICKET_PANEL_HEADER = "search_by_ticket_panel_header";
    private static final String SEARCH_BY_TICKET_PANEL_LABEL = "search_by_ticket_panel_label";
    private static final String SEARCH_BY_LPN_PANEL_HEADER = "search_by_lpn_panel_header";
    private static final String SEARCH_BY_LPN_PANEL_LABEL = "search_by_lpn_panel_label";
    private static final String SEARCH_BY_VIN_PANEL_HEADER = "search_by_vin_panel_header";
    private static final String SEARCH_BY_VIN_PANEL_LABEL = "search_by_vin_panel_label";


    /**
     * Starts empty and is filled by loadRmcPayStates. It stays empty when plate search is disabled
     * or the states request fails.
     */
    private ArrayAdapter<PState> adapter;
    private Spinner stateSpinner;
    private EditText citationNumberText;
    private EditText lpnText;
    private EditText vinText;
    private PayCitationWebView webview;
    private String url;
    /**
     * Set by showDocumentPickerDialog before the chooser opens, and read back when a camera
     * capture returns. parseDocumentUpload uses it instead of the returned URI.
     */
    private String mCameraPhotoPath;
    private ScrollView scrollView;
    /**
     * Tokens from the operator setting, split on commas and compared by exact string equality
     * against "number", "scan", "lpn" and "vin". The form, the request parameters and the results
     * URL are all gated on this list.
     */
    private List<String> enabledFields;
    private PPTextView viewHeader;
    /**
     * Stamped in onPageStarted and subtracted in onPageFinished to log load time.
     */
    private long pageLoadTime = 0;

    /**
     * backButton is shown together with the web view and menuButton together with the form. The
     * two are always toggled as a pair.
     */
    private View backButton;
    private View menuButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_citation);
        setupUI(findViewById(R.id.parent));
        // Must follow setContentView, because every findViewById inside initComponents needs the
        // inflated layout.
        initComponents();
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        // Forwarding lifecycle calls lets the web view pause and resume its own work along with
        // the activity.
        webview.onResume();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        webview.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        webview.onDestroy();
        super.onDestroy();
    }

    @SuppressLint("AddJavascriptInterface")
    private void initComponents() {
        // A setting such as "number,scan,vin" enables the ticket panel with its scan button and
        // the VIN panel, and hides the plate panel.
        enabledFields = Arrays.asList(Whitelabel.getOperatorSettings().getString("rmc_citation_app_query_fields").split(","));

        // The ticket panel is only ever made visible here, never hidden, so without "number" it
        // keeps its layout default. The scan button is set only when the panel is shown.
        if(enabledFields.contains("number")){
            findViewById(R.id.searchByTicketPanel).setVisibility(View.VISIBLE);
            findViewById(R.id.scanButtonLayout).setVisibility(enabledFields.contains("scan") ? View.VISIBLE : View.GONE);
        }
        findViewById(R.id.searchByLpnPanel).setVisibility(enabledFields.contains("lpn") ? View.VISIBLE : View.GONE);
        findViewById(R.id.searchByVinPanel).setVisibility(enabledFields.contains("vin") ? View.VISIBLE : View.GONE);

        webview = (PayCitationWebView)findViewById(R.id.pay_citation_webview);
        webview.setListener(this, this);
        WebAppInterface wai = new WebAppInterface(this);
        // Exposes the WebAppInterface object to page scripts under the name "PPInApp".
        webview.addJavascriptInterface(wai, "PPInApp");
        webview.clearCache(true);
        if (!"".equals(Whitelabel.getRmcSubDomain())) {
           BASE_URL = "https://"+ Whitelabel.getRmcSubDomain() + "." + getString(R.string.prod_rmc_domain) + "/";
        } else {
            BASE_URL = "https://"+ getString(R.string.prod_rmc_domain) + "/";
        }
        webview.setCookiesEnabled(true);
        webview.setThirdPartyCookiesEnabled(true);
        // Cookies are set before the first loadUrl so that the initial request already carries the
        // stored session and verification keys.
        webview.setCookies(BASE_URL, new HashMap<String, String>() {
            {
                put("ppsessiondata", AppData.getString("SESSION_KEY"));
                put("ppverifiedparker", AppData.getString("VERIFICATION_KEY"));
            }
        });

        // Preloads the base page while the form is visible. onBackPressed later treats this page
        // as the first history entry.
        webview.loadUrl(BASE_URL);
        scrollView = (ScrollView)findViewById(R.id.search_citation_scrollview);
        backButton = findViewById(R.id.backButton);
        menuButton = findViewById(R.id.menuImageView);
        stateSpinner = (Spinner)findViewById(R.id.state_spinner);
        adapter= new ArrayAdapter<PState>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(adapter);
        citationNumberText = (EditText)findViewById(R.id.citation_number);
        lpnText = (EditText)findViewById(R.id.lpn_text);
        vinText = (EditText)findViewById(R.id.vin_text);
        viewHeader = (PPTextView)findViewById(R.id.viewHeader);
        // The spinner stays up until the callbacks in loadRmcPayStrings or loadRmcPayStates hide
        // it.
        showSpinner(Strings.get(R.string.loading));
        loadRmcPayStrings();
    }

    private void loadRmcPayStrings(){
        // States are fetched only after the strings request finishes. As a result, one spinner
        // covers both requests in sequence.
        PRestService.getRmcPayStrings(jso -> {
            runOnUiThread(() -> initLabels());
            if(enabledFields.contains("lpn")) {
                loadRmcPayStates();
            }
            else{
                hideSpinner();
            }
        }, jse -> {
            // On failure, labels previously stored under RMC_PAY_STRINGS still allow the form to
            // proceed. Without them the activity leaves through navigateBack.
            if(AppData.has("RMC_PAY_STRINGS")){
                runOnUiThread(() -> initLabels());
                if(enabledFields.contains("lpn")) {
                    loadRmcPayStates();
                }
                else{
                    hideSpinner();
                }
            }
            else {
                hideSpinner();
                navigateBack();
            }
        });
    }

    private void loadRmcPayStates(){
        // The spinner is hidden as soon as any response arrives, before parsing begins.
        PRestService.getRmcPayStates(jso -> {
            hideSpinner();
            try {
                JSONArray statesJsonArray = jso.getJSONArray("data");
                for (int i = 0; i < statesJsonArray.length(); i++) {
                    JSONObject iJso = statesJsonArray.getJSONObject(i);
                    // The id arrives as a JSON string and is parsed to int. searchPressed later
                    // sends it back as the stateId.
                    int id = Integer.parseInt(iJso.getString("id"));
                    String name = iJso.getString("name");
                    String abbr = iJso.getString("abbr");
                    final PState state = new PState(id, name, abbr);

                    // Each add is queued to the UI thread through runOnUiThread, which keeps calls
                    // in order. The later notify and default-selection block therefore runs after
                    // every state has been added.
                    runOnUiThread(() -> adapter.add(state));
                }
                runOnUiThread(() -> {
                    adapter.notifyDataSetChanged();
                    setDefaultState();
                });
            } catch (JSONException e) {
                // If parsing fails partway, states added before the failure stay in the list, but
                // setDefaultState is not run.
                PLog.e(TAG, e.getMessage());
            }
        }, jse -> {
            hideSpinner();
            navigateBack();
        });
    }

    /**
     * Each key is optional, and a missing key leaves the layout's own text or hint. If the stored
     * JSON cannot be parsed, every label keeps its default.
     */
    final void initLabels(){
        PPTextView searchByLpnPanelHeader = (PPTextView)findViewById(R.id.searchByLpnPanelHeader);
        PPTextView searchByTicketPanelHeader = (PPTextView)findViewById(R.id.searchByTicketPanelHeader);
        PPTextView searchByVinPanelHeader = (PPTextView)findViewById(R.id.searchByVinPanelHeader);
        Button searchButton = (Button)findViewById(R.id.searchButton);
        try {
            JSONObject jso = new JSONObject(AppData.getString("RMC_PAY_STRINGS"));
            if(jso.has(SEARCH_BY_TICKET_PANEL_HEADER)) {
                searchByTicketPanelHeader.setText(jso.getString(SEARCH_BY_TICKET_PANEL_HEADER));
            }
            if(jso.has(SEARCH_BY_TICKET_PANEL_LABEL)) {
                citationNumberText.setHint(jso.getString(SEARCH_BY_TICKET_PANEL_LABEL));
            }
            if(jso.has(SEARCH_BY_LPN_PANEL_HEADER)) {
                searchByLpnPanelHeader.setText(jso.getString(SEARCH_BY_LPN_PANEL_HEADER));
            }
            if(jso.has(SEARCH_BY_LPN_PANEL_LABEL)) {
                lpnText.setHint(jso.getString(SEARCH_BY_LPN_PANEL_LABEL));
            }
            if(jso.has(SEARCH_BY_VIN_PANEL_HEADER)) {
                searchByVinPanelHeader.setText(jso.getString(SEARCH_BY_VIN_PANEL_HEADER));
            }
            if(jso.has(SEARCH_BY_VIN_PANEL_LABEL)) {
                vinText.setHint(jso.getString(SEARCH_BY_VIN_PANEL_LABEL));
            }
            if(jso.has(SEARCH)) {
                searchButton.setText(jso.getString(SEARCH));
            }
        } catch (JSONException e) {
            PLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Reverses the swap made after a successful search: the form comes back, the web view is
     * hidden but keeps its layout space, and the menu button replaces the back button.
     */
    private void hideWebView(){
        scrollView.setVisibility(View.VISIBLE);
        this.webview.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.GONE);
        menuButton.setVisibility(View.VISIBLE);
    }

    /**
     * The loop does not stop at a match, so the last state whose abbreviation equals the operator
     * default is selected. With no match, the spinner keeps its current selection.
     */
    private void setDefaultState(){
        String defaultState = MobileApp.getOperatorSettings().getDefaultState();

        for(int i=0; i<adapter.getCount(); i++){
            PState pState = adapter.getItem(i);
            if((pState!=null) && pState.getAbbr().equals(defaultState)){
                this.stateSpinner.setSelection(i);
            }
        }
    }

    public void onScanTicketClick(View view) {
        openCameraActivity();
    }

    /**
     * Launches the ZXing scanner with the SCB_HELP_LABEL prompt and orientation unlocked. The scan
     * result returns to onActivityResult under IntentIntegrator.REQUEST_CODE.
     */
    private void openCameraActivity(){
        IntentIntegrator integrator = new IntentIntegrator(this);
        String label = Strings.get(SCB_HELP_LABEL);
        integrator.setPrompt(label);
        integrator.setCaptureActivity(CaptureActivity.class);
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    /**
     * Reads only the enabled fields, each trimmed, so input in a hidden panel is ignored. If all
     * three values end up empty, an alert is shown instead of running a search.
     */
    public void searchPressed(View view){
        String number = "";
        if(enabledFields.contains("number")){
            number = citationNumberText.getText().toString().trim();
        }

        String lpn = "";
        String lpnState = "";
        if(enabledFields.contains("lpn")) {
            lpn = lpnText.getText().toString().trim();
            PState pState = (PState)this.stateSpinner.getItemAtPosition(this.stateSpinner.getSelectedItemPosition());
            // With no state listed nothing is selected: the state id stays empty, and the search
            // leaves the plate out.
            lpnState = pState == null ? "" : String.valueOf(pState.getId());
        }

        String vin = "";
        if(enabledFields.contains("vin")){
            vin = vinText.getText().toString().trim();
        }

        if ("".equals(number) && "".equals(lpn) && "".equals(vin)) {
            ViewUtils.alert(this,
                    Strings.get(CITPAY_INVALID_FORM_TITLE),
                    Strings.get(CITPAY_INVALID_FORM_MESSAGE));

        } else {
            searchForViolations(number, lpn, lpnState, vin);
        }
    }

    /**
     * Also called from the scan path with null plate, state and VIN values. The null checks below
     * let those values be skipped.
     */
    public void searchForViolations(String number, String lpn, String lpnState, String vin) {
        showSpinner(Strings.get(R.string.loading));
        PRestService.searchForViolations(new HashMap<String, String>() {
            {
                if(enabledFields.contains("number")) {
                    if (number != null && !"".equals(number)) {
                        put("violationNumber", number);
                    }
                }
                if(enabledFields.contains("lpn")) {
                    // Plate and state are sent only as a pair. A plate entered without a state
                    // adds neither parameter.
                    if (lpn != null && !"".equals(lpn)
                            && lpnState != null && !"".equals(lpnState)) {
                        put("lpn", lpn);
                        put("stateId", lpnState);
                    }
                }
                if(enabledFields.contains("vin")) {
                    if (vin != null && !"".equals(vin)) {
                        put("vin", vin);
                    }
                }
            }
        }, jso -> {
            hideSpinner();
            runOnUiThread(() -> {
                // With number "A12" and nothing else, the URL becomes BASE_URL +
                // "#results?parkingapprequest=1&ticketnumber=A12&violationid=A12&violationnumber=A12&operatorid=<id>&parkerid=<parker>".
                // The parameters sit in the fragment, so the page's script reads them rather than
                // the server.
                url = BASE_URL+"#results?parkingapprequest=1&";
                if(enabledFields.contains("number")) {
                    if (number != null && !"".equals(number)) {
                        url += "ticketnumber=" + number + "&";
                        url += "violationid=" + number + "&";
                        url += "violationnumber=" + number + "&";
                    }
                }
                if(enabledFields.contains("lpn")) {
                    if (lpn != null && !"".equals(lpn)
                            && lpnState != null && !"".equals(lpnState)) {
                        url += "lpn=" + lpn + "&";
                        url += "stateid=" + lpnState + "&";
                    }
                }
                if(enabledFields.contains("vin")) {
                    if (vin != null && !"".equals(vin)) {
                        url += "vin=" + vin + "&";
                    }
                }
                url += "operatorid=" + Whitelabel.getId() + "&";
                url += "parkerid=" + AppData.getString("PARKER_ID");
                webview.loadUrl(url, true);
                PLog.i("Loading rmc view: " + url);
                // The form is swapped for the web view 800 ms after the load starts. The spinner
                // is hidden again at that point.
                new Handler().postDelayed(() -> {
                    scrollView.setVisibility(View.GONE);
                    webview.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    menuButton.setVisibility(View.GONE);
                    hideSpinner();
                }, 800);
            });
        }, jse -> {
            hideSpinner();
            // The last argument supplies the message text, taken from the payment strings under
            // NOVIOLOATION_ERRORMSG.
            ViewUtils.showApiErrorMessage(jse,
                    Strings.get(CITPAY_INVALID_FORM_TITLE),
                    Strings.getRmcPayString(NOVIOLOATION_ERRORMSG));
        });

    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        // A scan result fills the ticket field even when its contents are null. A search runs only
        // for non-empty contents, and only by ticket number.
        if(requestCode == IntentIntegrator.REQUEST_CODE && scanResult != null) {
            String value = scanResult.getContents();
            citationNumberText.setText(value);
            if(value != null && !value.isEmpty()){
                String number = citationNumberText.getText().toString().trim();
                searchForViolations(number, null, null, null);
            }
        }
        else{
            if(resultCode == 49374 && scanResult==null){
                Toast.makeText(getApplicationContext(), "Unable to scan ticket", Toast.LENGTH_SHORT).show();
            }

            if (requestCode == EXTERNAL_INPUT_FILE_REQUEST_CODE) {
                try {
                    boolean isCapture = false;
                    Uri[] results = null;
                    // RESULT_OK with no data, or with data that holds neither a URI nor clip data
                    // (as a camera writing to EXTRA_OUTPUT returns it), is a camera capture. The
                    // photo is read from mCameraPhotoPath, which showDocumentPickerDialog set
                    // before launching.
                    if((data == null || data.getData() == null && data.getClipData() == null) && resultCode == RESULT_OK){
                        results = new Uri[] {Uri.fromFile(new File(this.mCameraPhotoPath))};
                        isCapture = true;
                    }
                    else {
                        // For picker results, the single URI from getData is used when the result
                        // is OK. Clip data then replaces it with every selected item, which covers
                        // multi-select on API 16 and above.
                        if (resultCode == RESULT_OK) {
                            results = new Uri[]{data.getData()};
                        }

                        if (data != null && data.getClipData() != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                ClipData clipData = data.getClipData();
                                results = new Uri[clipData.getItemCount()];
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    results[i] = clipData.getItemAt(i).getUri();
                                }
                            }
                        }
                    }

                    // A cancelled pick with no clip data leaves results null, so nothing is
                    // uploaded. Any exception during handling is logged and swallowed.
                    if(results!=null){
                        parseDocumentUpload(results, isCapture);
                    }
                } catch (Exception ex) {
                    PLog.e(TAG, ex.getMessage());
                }
            } else {
                // Any other request code is forwarded to the web view's own result handler.
                webview.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the back key goes through onBackPressed and returns true, which consumes the
        // event.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
        }else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    public void setHeading(String text){
        viewHeader.setText(text);
    }
    private File createImageFile() throws IOException {
        // Produces names like "IMG_" + a 14-digit timestamp + "_". createTempFile then appends
        // generated digits and ".jpg", so two captures within the same second still get distinct
        // files.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        return imageFile;
    }

    /**
     * The camera is offered as an extra chooser entry only when a camera app resolves and the
     * target file could be created. Otherwise only the any-type ACTION_GET_CONTENT picker is
     * offered, with multi-select on API 18 and above.
     */
    @SuppressLint("InlinedApi")
    public void showDocumentPickerDialog() {
        // Camera.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                PLog.e(TAG, "Unable to create Image File " + ex.getMessage());
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                mCameraPhotoPath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                // The camera writes the photo to this file. Its path was saved in mCameraPhotoPath
                // just above, because the capture result does not return a URI.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            } else {
                takePictureIntent = null;
            }
        }

        Intent getPictures = new Intent(Intent.ACTION_GET_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getPictures.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        getPictures.addCategory(Intent.CATEGORY_OPENABLE);
        getPictures.setType("*/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, getPictures);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Document Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, EXTERNAL_INPUT_FILE_REQUEST_CODE);
    }

    /**
     * Returns the DATA column of the first row. A provider that gives no file path (such as a
     * document provider) has its content copied to a file in the cache, whose path is returned.
     * The cursor is closed even when a lookup throws.
     */
    private String getRealPathFromURI(Uri contentUri) throws IOException {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            // The checks run in order: a valid column index, then a first row, then a non-null
            // value in that row. moveToFirst also positions the cursor that the final return reads
            // from.
            if (column_index < 0 || !cursor.moveToFirst() || cursor.getString(column_index) == null) {
                File copy = File.createTempFile("upload", null, getCacheDir());
                try (InputStream in = getContentResolver().openInputStream(contentUri);
                     FileOutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of stream, so the loop copies in 8192-byte chunks
                    // until no bytes remain.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                return copy.getAbsolutePath();
            }
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * For content URIs, the provider's DISPLAY_NAME column is used. For other schemes, or when no
     * name comes back, the last segment of the URI path is used, so "/a/b/doc.pdf" gives
     * "doc.pdf".
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if(cursor!=null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Each URI is handled on its own, and a failure is logged without stopping the loop. For
     * camera captures the file at mCameraPhotoPath is read whatever the URI says.
     */
    private void parseDocumentUpload(Uri[] result, boolean isCamera) {
        if (result != null) {
            for (Uri uri : result) {
                try {
                    File file;
                    if (!isCamera) {
                        file = new File(getRealPathFromURI(uri));
                    } else {
                        file = new File(mCameraPhotoPath);
                    }

                    if (file.exists()) {
                        int processFile = 1;
                        double bytes = file.length();
                        double kilobytes = (bytes / 1024);
                        double megabytes = (kilobytes / 1024);
                        // The limit is 3 × 1024 × 1024 = 3,145,728 bytes. A file of exactly that
                        // size passes, while 3,200,000 bytes works out to about 3.05 MB and is
                        // rejected with an alert.
                        if (megabytes > 3.0) {
                            processFile = 0;
                            ViewUtils.alert(this, Strings.get(R.string.error), getString(R.string.file_size_exceeded));
                        }

                        if (processFile == 1) {
                            byte[] bytesArray = new byte[(int) file.length()];
                            JSONArray filesArray = new JSONArray();

                            FileInputStream fis = new FileInputStream(file);
                            fis.read(bytesArray); //read file into bytes[]
                            fis.close();

                            // Base64.DEFAULT inserts line breaks, and JSONArray.toString escapes
                            // them. The array can therefore be placed directly into the script
                            // call as a literal.
                            String base64 = Base64.encodeToString(bytesArray, Base64.DEFAULT);
                            String fileName = getFileName(uri);
                            JSONObject jo = new JSONObject();
                            jo.put("file", base64);
                            // Concatenating with "" turns a null file name into the text "null".
                            jo.put("fileName", "" + fileName);
                            filesArray.put(jo);
                            String fileData = filesArray.toString();
                            // Each file is sent in its own call, as a one-element array of the
                            // form [{"file": ..., "fileName": ...}].
                            webview.loadUrl("javascript:setImageFile(" + fileData + ")");
                        }
                    } else {
                        ViewUtils.alert(this, Strings.get(R.string.error), getString(R.string.file_does_not_exist));
                    }
                } catch (Exception ex) {
                    PLog.e(TAG, ex.getMessage());
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The history is copied before goBack so that the current index still reflects the
        // position before stepping back.
        WebBackForwardList mWebBackForwardList = webview.copyBackForwardList();
        if (webview.canGoBack()) {
            webview.goBack();
            // With history [base, results] at index 1, stepping back would land on the preloaded
            // base page. The web view is therefore reset to a freshly loaded base page with no
            // history, and the form is shown again. Deeper positions just step back.
            if (mWebBackForwardList.getSize() >= 2 && mWebBackForwardList.getCurrentIndex() == 1) {
                webview.clearCache(true);
                webview.clearHistory();
                webview.loadUrl(BASE_URL);
                hideWebView();
            }
        } else {
            // With no web history left, the activity's own back handling runs.
            navigateBack();
        }
    }

    @Override
    public void onBackButtonClick(View view) {
        // The on-screen back button behaves exactly like the system back key.
        onBackPressed();
    }

    @Override
    public void onExternalPageRequest(String url) {

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        pageLoadTime = System.currentTimeMillis();
    }

    @Override
    public void onPageFinished(String url) {
        // A page that starts at time t and finishes at t + 1500 ms logs 1.5 seconds.
        double elapsedTimeSec = (System.currentTimeMillis() - pageLoadTime) / 1000.0;
        PLog.i(TAG, "finished loading page in " + elapsedTimeSec + " seconds");
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

    }
}
