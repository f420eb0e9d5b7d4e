/*
 * Shows the pending invites of one family account, lets the user delete one after confirming, and
 * sends new invites by email or phone number. The family id comes from the launching intent and is
 * matched against the owned family accounts in the server's status response, whose pending invites
 * fill inviteList, the list behind the adapter. Deleting and sending each run a blocking REST call
 * on a new thread and then handle the response. A removal redraws the list from the owned accounts
 * in its reply, while a successful send clears the inputs and reloads the status once its alert
 * closes.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.FamilyAccountInviteListAdapter;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.PFamilyAccountInvite;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountInviteActivity extends PActivity {
    private String familyId;
    /**
     * Cached row height in pixels: the first row's measured height plus 30, measured once and
     * reused for later redraws; 0 means not yet measured.
     */
    private int accountListItemHeight = 0;
    private FamilyAccountInviteListAdapter familyAccountInviteListAdapter;
    private ListView familyAccountInviteList;
    private EditText memberNameBox, emailInput;
    /**
     * "+1" for phone input and empty for email; written on the UI thread in onSendInviteBtnClick
     * and read later by the sending thread.
     */
    private String selectedPrefix = "";

    /**
     * Cleared and refilled on every draw; click positions index straight into it, so it must match
     * the adapter's rows.
     */
    private final ArrayList<PFamilyAccountInvite> inviteList=new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_invite);
        setupUI(findViewById(R.id.parent));

        init();
    }

    /**
     * familyId is read before the status request starts so the response handler has an id to match
     * against.
     */
    private void init() {
        showSpinner(Strings.get(R.string.fa_loading_message));
        getAccountData();
        getParkerData();
        familyAccountInviteList = (ListView) findViewById(R.id.pendingFamilyInviteList);
        memberNameBox = (EditText) findViewById(R.id.inviteMemberNameBox);
        emailInput = (EditText) findViewById(R.id.emailBox);
    }

    /**
     * Without the extra, familyId stays null, no owned account id equals it, and no list is drawn.
     */
    private void getAccountData(){
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("familyId")) {
            this.familyId = bundle.getString("familyId");
        }
    }

    /**
     * Walks data.familyaccounts.owned and draws the first account whose id matches familyId; if
     * none match, the spinner is hidden and the list is left as it was. A missing key anywhere on
     * that path shows the generic API error.
     */
    final void getParkerData(){
        PRestService.getParkerStatus(response -> {
            hideSpinner();
            try {
                JSONObject data = response.getJSONObject("data");
                JSONObject familyAccountsJsonObject = data.getJSONObject("familyaccounts");
                JSONArray familyAccountsArray = familyAccountsJsonObject.getJSONArray("owned");
                for (int x = 0; x < familyAccountsArray.length(); x++) {
                    JSONObject obj = familyAccountsArray.getJSONObject(x);
                    if (obj.getString("id").equals(familyId)) {
                        JSONArray invitesArray = obj.getJSONObject("invites").getJSONArray("pending");
                        drawPendingInvites(invitesArray);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Called on the worker thread, so all parsing and drawing is posted to the UI thread. This
     * reply has the owned array directly under data, unlike the status reply, which nests it under
     * familyaccounts. A null body or non-200 status shows an error built from the body.
     */
    private void parseRemovePendingFamilyAccountInviteResponse(PResponse response) {
       runOnUiThread(() -> {
           hideSpinner();
           JSONObject responseBody = response.response;
           try {
               if (responseBody != null && responseBody.getInt("status") == 200) {
                   JSONObject data = responseBody.getJSONObject("data");
                   JSONArray familyAccountsArray = data.getJSONArray("owned");
                   for (int x = 0; x < familyAccountsArray.length(); x++) {
                       JSONObject obj = familyAccountsArray.getJSONObject(x);
                       if (obj.getString("id").equals(familyId)) {
                           JSONArray invitesArray = obj.getJSONObject("invites").getJSONArray("pending");
                           drawPendingInvites(invitesArray);
                           return;
                       }
                   }
               } else {
                   ViewUtils.showApiErrorMessage(responseBody);
               }
           } catch (JSONException e) {
               e.printStackTrace();
               ViewUtils.showApiErrorMessage();
           }
       });
    }

    /**
     * Each invite is copied through its string form into a new JSONObject; an entry that fails to
     * parse is logged and skipped so the rest still show. A new adapter is built on every draw.
     */
    private void drawPendingInvites(JSONArray invitesArray) {
        inviteList.clear();
        for (int x = 0; x < invitesArray.length(); x++) {
            try {
                JSONObject inviteObj = new JSONObject(invitesArray.getJSONObject(x).toString());
                PFamilyAccountInvite fi = new PFamilyAccountInvite(inviteObj);
                inviteList.add(fi);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        familyAccountInviteListAdapter = new FamilyAccountInviteListAdapter(this, R.layout.family_account_invite, inviteList);
        // Sizes the ListView to hold every row at once: height = row count × cached row height.
        // Example: a first row measuring 90 gives 120, and three invites give a height of 360.
        familyAccountInviteListAdapter.setNotifyDataSetChangedCallback(PFamilyAccountInvites -> {
            if(PFamilyAccountInvites.size() > 0) {
                ViewGroup.LayoutParams params = familyAccountInviteList.getLayoutParams();

                if(accountListItemHeight == 0) {
                    View cv = familyAccountInviteListAdapter.getView(0, null, familyAccountInviteList);
                    // 0 is MeasureSpec.UNSPECIFIED for both axes, so the row reports its natural
                    // height.
                    cv.measure(0, 0);
                    accountListItemHeight = cv.getMeasuredHeight();
                    accountListItemHeight += 30;
                }
                params.height = familyAccountInviteListAdapter.getCount() * accountListItemHeight;

                familyAccountInviteList.setLayoutParams(params);
            }
        });

        familyAccountInviteListAdapter.notifyDataSetChanged();
        familyAccountInviteList.setAdapter(familyAccountInviteListAdapter);
        // Safe to index inviteList by position because the adapter was built over that same list.
        familyAccountInviteList.setOnItemClickListener((parent, v, position, id) -> {
            String inviteId =inviteList.get(position).getId();
            confirmDeleteInviteClick(inviteId);
        });
    }

    private void confirmDeleteInviteClick(String inviteId) {
        // Only the positive button triggers removal; the negative button is given no action.
        PDialog dlg = new PDialog(this, Strings.get(R.string.fai_delete_invite_confirm_title), Strings.get(R.string.fai_delete_invite_confirm_message), () -> removePendingInvite(inviteId), null);
        dlg.setPositiveButtonText(Strings.get(R.string.yes));
        dlg.setNegativeButtonText(Strings.get(R.string.no));
        dlg.show();
    }

    private void removePendingInvite(String inviteId) {
        // The REST call blocks, so it runs off the UI thread; the parser posts its UI work back.
        Thread thread = new Thread(() -> {
            PResponse response = PRestService.removePendingFamilyAccountInvite(inviteId);
            parseRemovePendingFamilyAccountInviteResponse(response);
        });
        thread.start();
    }

    /**
     * Input without "@" is a phone number and is valid at exactly 10 characters. Other input goes
     * to email validation. An empty string is 0 characters long, so as a phone number it fails.
     */
    private boolean isInputValid(String value, boolean isPhoneNumber){
        return isPhoneNumber ? value.length() == 10 : ViewUtils.validateEmail(value);

    }

    /**
     * Maps the server's errorcode to a message; any code other than 858–861 gets the generic
     * create-failed text.
     */
    private String getErrorMessage(int errorCode) {
        String message = "";
        switch (errorCode) {
            case 858:
                message = Strings.get(R.string.fai_error_member_already_exists);
                break;
            case 859:
                message = Strings.get(R.string.fai_error_invite_already_exists);
                break;
            case 860:
                message = Strings.get(R.string.fai_error_invalid_contact_info);
                break;
            case 861:
                message = Strings.get(R.string.fai_error_group_owner_invite_message);
                break;
            default:
                message = Strings.get(R.string.fai_error_create_invite_failed);
                break;
        }

        return message;
    }

    /**
     * The name is read through a fresh lookup of the same view id the memberNameBox field holds.
     */
    public void onSendInviteBtnClick(View view) {
        EditText memberNameBox = (EditText) findViewById(R.id.inviteMemberNameBox);
        String memberName = memberNameBox.getText().toString();
        String input = emailInput.getText().toString();
        boolean isPhoneNumber = false;
        if (!input.contains("@")){
            isPhoneNumber = true;
            selectedPrefix = "+1";
        }else {
            selectedPrefix = "";
        }
        if(isInputValid(input, isPhoneNumber)){
            sendInviteCode(input, memberName);
        }else {
            ViewUtils.alert(this, Strings.get(R.string.fai_contact_info_invalid_title), Strings.get(R.string.fai_contact_info_invalid_message));
        }
    }

//send invite code
    private void sendInviteCode(String input, String memberName) {
        Thread thread = new Thread(() -> {
            // selectedPrefix is read here on the worker thread, when the request is made.
            PResponse response = PRestService.sendFamilyAccountInvite(input, familyId, memberName, selectedPrefix);
            parseResponse(response);
        });
        thread.start();
    }

    /**
     * Runs on the worker thread that sent the invite. Any exception, including a missing status or
     * errorcode, is logged, a generic error is shown and the pending list is reloaded.
     */
    private void parseResponse(PResponse response) {
        JSONObject responseBody = response.response;
        try {
            if (responseBody.getInt("status") == 200) {
                // Clearing the text fields touches views, so it is posted to the UI thread.
                runOnUiThread(() -> {
                    memberNameBox.setText("");
                    emailInput.setText("");
                });

                // The list is reloaded only when the success alert's action runs, so the new
                // invite appears after the user closes it.
                ViewUtils.alert(this, Strings.get(R.string.fai_invite_sent_success_title), Strings.get(R.string.fai_invite_sent_success_message), () -> getParkerData());
            } else {
                int errorCode = responseBody.getInt("errorcode");
                ViewUtils.showApiErrorMessage(responseBody, Strings.get(R.string.fai_contact_info_invalid_title), getErrorMessage(errorCode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                ViewUtils.showApiErrorMessage();
                // Reloading after a failure shows whatever invites the server now holds, in case
                // the invite was created anyway.
                getParkerData();
            });
        }
    }

    @Override
    public void navigateBack() {
        // Goes explicitly to the family account selection screen and finishes this one so it
        // leaves the back stack.
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }

}
