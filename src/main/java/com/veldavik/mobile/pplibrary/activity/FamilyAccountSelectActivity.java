/*
 * Shows the user's family accounts in four lists (families they own, families they were removed
 * from, deleted families, and active memberships) and sends a tap on each to the matching screen
 * or action. onCreate sets up the views, reads the paymentFlow extra and starts a background
 * fetch; parseParkerDataResponse then posts the JSON parsing and all list setup to the UI thread.
 * The lists share one cached row height, which is used to size each ListView to its full content.
 * Tapping a deleted or removed family stores its id in familyId; once the user confirms the alert,
 * setUserNotifiedAccountDeleted reports it to the server and fetches every list again. In payment
 * flow the create, join and owned-family views are hidden, and tapping an active membership
 * returns that family's wallet to the caller.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ParkerFamilyAccountListAdapter;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;
import com.veldavik.mobile.pplibrary.server.PResponse;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.PParkerFamilyAccount;
import com.veldavik.mobile.pplibrary.utils.SessionHelper;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountSelectActivity extends PActivity {

    /**
     * Lists active memberships; backed by parkerAccounts through familyAccountAdapter.
     */
    private ListView familyAccountList;
    private ParkerFamilyAccountListAdapter familyAccountAdapter;
    /**
     * Lists families the user owns; backed by parkerOwnedAccounts and hidden in payment flow.
     */
    private ListView familyAccountOwnedList;
    private ParkerFamilyAccountListAdapter familyAccountOwnedAdapter;
    /**
     * Lists deleted families; a tap asks the user to acknowledge the deletion.
     */
    private ListView familyAccountDeletedList;
    private ParkerFamilyAccountListAdapter familyAccountDeletedAdapter;
    /**
     * Lists families the user was removed from; a tap asks the user to acknowledge the removal.
     */
    private ListView familyAccountsRemovedList;
    private ParkerFamilyAccountListAdapter familyAccountRemovedAdapter;
    /**
     * Height in pixels given to every row when sizing any of the four lists; 0 means not yet
     * measured. Whichever list's callback runs first measures its first row, and every other list
     * reuses that value.
     */
    private int accountListItemHeight = 0;
    /**
     * The four lists below are cleared and refilled on every parse and stay the same objects, so
     * the adapters built over them see each refill.
     */
    private final ArrayList<PParkerFamilyAccount> parkerAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerOwnedAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerDeletedAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerRemovedAccounts = new ArrayList<>();
    private ProgressDialog processDialog;
    /**
     * Id of the deleted or removed family the user last tapped; set by the click listener before
     * the alert opens and read by setUserNotifiedAccountDeleted once the user confirms.
     */
    private String familyId;

    /**
     * True when this screen was opened to pick a family for a payment; taken from the
     * "paymentFlow" intent extra and false when that extra is absent.
     */
    private boolean paymentFlow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_select);
        // setupUI receives the root view, so the layout must be set first or findViewById would
        // return null.
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        // The dialog stays up until the first response is parsed; parseParkerDataResponse
        // dismisses it on the UI thread.
        processDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.fa_loading_message));
        processDialog.show();

        familyAccountList = (ListView) findViewById(R.id.parker_family_account_list);
        familyAccountOwnedList = (ListView) findViewById(R.id.parker_family_account_owned_list);
        familyAccountDeletedList = (ListView) findViewById(R.id.deleted_family_account_list);

        Button createFamilyBtn = (Button) findViewById(R.id.createFamilyBtn);
        PPTextView familysYouManageLabel = (PPTextView) findViewById(R.id.familysYouManageLabel);
        PPTextView familiesYouBelongToLabel = (PPTextView) findViewById(R.id.familiesYouBelongToLabel);
        familyAccountsRemovedList=(ListView) findViewById(R.id.removed_family_account_list);
        Button joinFamilyBtn = (Button) findViewById(R.id.joinFamilyBtn);

        Bundle bundle = this.getIntent().getExtras();
        // Checking containsKey keeps the default false when the extra is missing.
        if (bundle != null && bundle.containsKey("paymentFlow")) {
            paymentFlow = bundle.getBoolean("paymentFlow");
        }

        // Payment flow only picks an existing membership, so the create, join and owned-family
        // views are hidden and a back button replaces the menu.
        if (paymentFlow){
            createFamilyBtn.setVisibility(View.GONE);
            familysYouManageLabel.setVisibility(View.GONE);
            joinFamilyBtn.setVisibility(View.GONE);
            familyAccountOwnedList.setVisibility(View.GONE);
            familiesYouBelongToLabel.setVisibility(View.GONE);

            ImageView menuBtn = (ImageView) findViewById(R.id.menuImageView);
            ImageView backButton = (ImageView) findViewById(R.id.backButton);
            backButton.setVisibility(View.VISIBLE);
            menuBtn.setVisibility(View.GONE);
        }
        setMenuEnabled(!paymentFlow);

        // Called last, after every ListView field is assigned, because the parse posted by this
        // fetch dereferences those fields.
        getFamilyAccountsData();
    }

    /**
     * Runs the blocking REST call off the UI thread; parseParkerDataResponse then moves back to
     * the UI thread to touch views.
     */
    private void getFamilyAccountsData() {
        new Thread(() -> parseParkerDataResponse(PRestService.getFamilyAccounts())).start();
    }

    /**
     * Reports the acknowledged familyId to the server and then reloads, so the acknowledged
     * family's new state shows in the lists. The reload is started only after
     * setUserNotifiedFamily returns, because both run in order on the same background thread.
     */
    final void setUserNotifiedAccountDeleted() {
        new Thread(() -> {
            PRestService.setUserNotifiedFamily(this.familyId);
            getFamilyAccountsData();
        }).start();
    }

    /**
     * On a null response it shows a generic API error. Only status 200 or 302 fills the lists; any
     * other status leaves them as they were. Any missing key throws JSONException, which is
     * printed and stops the rest of the parse, so sections after the failing one keep their old
     * content.
     */
    private void parseParkerDataResponse(PResponse response) {
        runOnUiThread(() -> {
            try {
                // Only the first load finds the dialog showing; on a reload after an
                // acknowledgement it is already dismissed, so this step is skipped.
                if (processDialog != null && processDialog.isShowing()) {
                    processDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            JSONObject apiResponse = response.response;
            if (apiResponse == null) {
                ViewUtils.showApiErrorMessage();
            } else {
                try {
                    int statusCode = apiResponse.getInt("status");
                    if (statusCode == 200 || statusCode == 302) {
                        // All six arrays are read before anything is cleared, so a response
                        // missing one of them throws before the current lists are emptied.
                        JSONObject data = apiResponse.getJSONObject("data");
                        JSONObject members = data.getJSONObject("member");
                        JSONArray activeMemberships = members.getJSONArray("active");
                        JSONArray deletedMemberships = members.getJSONArray("deleted");
                        JSONArray organizerMemberships = data.getJSONArray("owned");
                        JSONArray removedArray =members.getJSONArray("removed");

                        this.parkerOwnedAccounts.clear();
                        this.parkerAccounts.clear();
                        this.parkerDeletedAccounts.clear();
                        this.parkerRemovedAccounts.clear();
                        // These two adapters were built over the lists just cleared, so they are
                        // told to redraw now, in case the sections below do not replace them.
                        if (this.familyAccountOwnedAdapter != null) this.familyAccountOwnedAdapter.notifyDataSetChanged();
                        if (this.familyAccountAdapter != null) this.familyAccountAdapter.notifyDataSetChanged();


                        // When there are no owned families this section is skipped, so the owned
                        // list keeps any adapter from an earlier load.
                        if (organizerMemberships.length() > 0) {
                            for (int i = 0; i < organizerMemberships.length(); i++) {
                                JSONObject ownedAccountObj = organizerMemberships.getJSONObject(i);
                                PParkerFamilyAccount tmpAccount = new PParkerFamilyAccount(ownedAccountObj);
                                this.parkerOwnedAccounts.add(tmpAccount);
                            }

                            // Each parse builds a new adapter over the same refilled list,
                            // replacing the previous one on the ListView.
                            this.familyAccountOwnedAdapter = new ParkerFamilyAccountListAdapter(this,
                                    this.parkerOwnedAccounts, false,false);

                            // Sizes the ListView to show every row without its own scrolling: row
                            // count times the shared row height. For example, a first row that
                            // measures 120 gives 120 + 30 = 150, and three owned families give a
                            // list height of 450. An empty list keeps its current height.
                            this.familyAccountOwnedAdapter.setNotifyDataSetChangedCallback(list -> {

                                if (list.size() > 0) {
                                    ViewGroup.LayoutParams lp = familyAccountOwnedList.getLayoutParams();

                                    if (accountListItemHeight == 0) {
                                        View firstItem = familyAccountOwnedAdapter.getView(0, null, familyAccountOwnedList);
                                        // measure(0, 0) passes UNSPECIFIED for width and height,
                                        // so the row reports its natural size even though it is
                                        // not attached yet.
                                        firstItem.measure(0, 0);
                                        accountListItemHeight = firstItem.getMeasuredHeight();
                                        accountListItemHeight += 30;
                                    }

                                    lp.height = familyAccountOwnedAdapter.getCount() * accountListItemHeight;
                                    familyAccountOwnedList.setLayoutParams(lp);
                                }
                            });
                            this.familyAccountOwnedAdapter.notifyDataSetChanged();
                            this.familyAccountOwnedList.setAdapter(this.familyAccountOwnedAdapter);
                            // Opens the management screen for the tapped owned family and closes
                            // this one, passing the active members and pending invites as JSON
                            // strings.
                            this.familyAccountOwnedList.setOnItemClickListener((parent, view, position, id) -> {


                                PParkerFamilyAccount tmpAccount = FamilyAccountSelectActivity.this.parkerOwnedAccounts.get(position);

                                Intent intent = new Intent(FamilyAccountSelectActivity.this, FamilyAccountManageActivity.class);

                                intent.putExtra("familyId", tmpAccount.getId());
                                // Each JSON lookup has its own try, so a missing "members" block
                                // still lets the wallet id and invites be added.
                                try {
                                    intent.putExtra("members", tmpAccount.getAccountDetails().getJSONObject("members").getJSONArray("active").toString());
                                } catch (JSONException ignored) {
                                    ignored.printStackTrace();
                                }
                                intent.putExtra("walletId", tmpAccount.getWalletId());

                                try {
                                    PLog.i(tmpAccount.getAccountDetails().toString());
                                    intent.putExtra("invites", tmpAccount.getAccountDetails().getJSONObject("invites").getJSONArray("pending").toString());
                                } catch (JSONException ignored) {
                                    ignored.printStackTrace();
                                }
                                startActivity(intent);
                                finish();
                            });

                        }
                        // Unlike the owned and active lists, the removed and deleted lists are
                        // hidden when their array is empty.
                        if (removedArray.length() > 0) {
                            for (int i = 0; i < removedArray.length(); i++) {
                                JSONObject removedAccountObj = removedArray.getJSONObject(i);
                                PParkerFamilyAccount tmpAccount = new PParkerFamilyAccount(removedAccountObj);
                                this.parkerRemovedAccounts.add(tmpAccount);
                            }

                            // The last constructor flag is true only for the removed list and the
                            // one before it only for the deleted list; these flags are the only
                            // difference between the four adapters.
                            this.familyAccountRemovedAdapter = new ParkerFamilyAccountListAdapter(this, this.parkerRemovedAccounts, false,true);

                            this.familyAccountRemovedAdapter.setNotifyDataSetChangedCallback(list -> {

                                if (list.size() > 0) {
                                    ViewGroup.LayoutParams lp = familyAccountsRemovedList.getLayoutParams();

                                    if (accountListItemHeight == 0) {
                                        View firstItem = familyAccountRemovedAdapter.getView(0, null, familyAccountsRemovedList);
                                        firstItem.measure(0, 0);
                                        accountListItemHeight = firstItem.getMeasuredHeight();
                                        accountListItemHeight += 30;
                                    }

                                    lp.height = familyAccountRemovedAdapter.getCount() * accountListItemHeight;
                                    familyAccountsRemovedList.setLayoutParams(lp);
                                }
                            });
                            this.familyAccountRemovedAdapter.notifyDataSetChanged();
                            this.familyAccountsRemovedList.setAdapter(this.familyAccountRemovedAdapter);
                            // familyId is stored before the alert opens, because the confirm
                            // callback reads the field rather than the tapped item.
                            this.familyAccountsRemovedList.setOnItemClickListener((parent, view, position, id) -> {
                                PParkerFamilyAccount tmpAccount = FamilyAccountSelectActivity.this.parkerRemovedAccounts.get(position);
                                familyId = tmpAccount.getId();

                                // prompt user, pick action
                                ViewUtils.alert(this, Strings.get(R.string.fas_family_removed_dialog_title), Strings.get(R.string.fas_family_removed_dialog_message), () -> {
                                    setUserNotifiedAccountDeleted();
                                });

                            });
                        }
                        else{
                            // Once hidden, this list is not made visible again in this method,
                            // even if a later reload returns removed families.
                            familyAccountsRemovedList.setVisibility(View.GONE);
                        }

                        // Handled like the removed list, with the deleted-family dialog texts.
                        if (deletedMemberships.length() > 0) {
                            for (int i = 0; i < deletedMemberships.length(); i++) {
                                JSONObject deletedAccountObj = deletedMemberships.getJSONObject(i);
                                PParkerFamilyAccount tmpAccount = new PParkerFamilyAccount(deletedAccountObj);
                                this.parkerDeletedAccounts.add(tmpAccount);
                            }

                            this.familyAccountDeletedAdapter = new ParkerFamilyAccountListAdapter(this, this.parkerDeletedAccounts, true,false);

                            this.familyAccountDeletedAdapter.setNotifyDataSetChangedCallback(list -> {

                                if (list.size() > 0) {
                                    ViewGroup.LayoutParams lp = familyAccountDeletedList.getLayoutParams();

                                    if (accountListItemHeight == 0) {
                                        View firstItem = familyAccountDeletedAdapter.getView(0, null, familyAccountDeletedList);
                                        firstItem.measure(0, 0);
                                        accountListItemHeight = firstItem.getMeasuredHeight();
                                        accountListItemHeight += 30;
                                    }

                                    lp.height = familyAccountDeletedAdapter.getCount() * accountListItemHeight;
                                    familyAccountDeletedList.setLayoutParams(lp);
                                }
                            });
                            this.familyAccountDeletedAdapter.notifyDataSetChanged();
                            this.familyAccountDeletedList.setAdapter(this.familyAccountDeletedAdapter);
                            this.familyAccountDeletedList.setOnItemClickListener((parent, view, position, id) -> {
                                PParkerFamilyAccount tmpAccount = FamilyAccountSelectActivity.this.parkerDeletedAccounts.get(position);
                                familyId = tmpAccount.getId();

                                // prompt user, pick action
                                ViewUtils.alert(this, Strings.get(R.string.fas_family_deleted_dialog_title), Strings.get(R.string.fas_family_deleted_dialog_message), () -> {
                                    setUserNotifiedAccountDeleted();
                                });

                            });
                        }
                        else{
                            familyAccountDeletedList.setVisibility(View.GONE);
                        }


                        // Active memberships are built last; no else branch, so an empty array
                        // leaves the list visible with whatever adapter it already had.
                        if (activeMemberships.length() > 0) {
                            for (int i = 0; i < activeMemberships.length(); i++) {
                                JSONObject familyAccountObj = activeMemberships.getJSONObject(i);
                                PParkerFamilyAccount tmpAccount = new PParkerFamilyAccount(familyAccountObj);
                                this.parkerAccounts.add(tmpAccount);
                            }

                            this.familyAccountAdapter = new ParkerFamilyAccountListAdapter(this,
                                    this.parkerAccounts, false,false);

                            this.familyAccountAdapter.setNotifyDataSetChangedCallback(list -> {

                                if (list.size() > 0) {
                                    ViewGroup.LayoutParams lp = familyAccountList.getLayoutParams();

                                    if (accountListItemHeight == 0) {
                                        View firstItem = familyAccountAdapter.getView(0, null, familyAccountList);
                                        firstItem.measure(0, 0);
                                        accountListItemHeight = firstItem.getMeasuredHeight();
                                        accountListItemHeight += 30;
                                    }

                                    lp.height = familyAccountAdapter.getCount() * accountListItemHeight;
                                    familyAccountList.setLayoutParams(lp);
                                }
                            });
                            this.familyAccountAdapter.notifyDataSetChanged();
                            this.familyAccountList.setAdapter(this.familyAccountAdapter);
                            // In payment flow a tap returns the family's wallet id as "zoneCashId"
                            // and its id as "currentFamilyId" under result code
                            // SessionHelper.PICK_FAMILY, then closes this screen. Otherwise it
                            // opens the family details screen and keeps this one in the back
                            // stack.
                            this.familyAccountList.setOnItemClickListener((parent, view, position, id) -> {
                                if (paymentFlow) {
                                    PParkerFamilyAccount tmpAccount = FamilyAccountSelectActivity.this.parkerAccounts.get(position);
                                    Intent intent = new Intent();
                                    intent.putExtra("zoneCashId", tmpAccount.getWalletId());
                                    intent.putExtra("currentFamilyId", tmpAccount.getId());
                                    setResult(SessionHelper.PICK_FAMILY, intent);
                                    finish();
                                } else {
                                    PParkerFamilyAccount tmpAccount = FamilyAccountSelectActivity.this.parkerAccounts.get(position);

                                    Intent intent = new Intent(FamilyAccountSelectActivity.this, FamilyAccountDetailsActivity.class);

                                    intent.putExtra("familyId", tmpAccount.getId());
                                    intent.putExtra("familyName", tmpAccount.getName());
                                    intent.putExtra("ownerId", tmpAccount.getOwnerId());
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // These calls are posted to the UI thread after the runnable above, so they run once that
        // runnable has filled the lists.
        runOnUiThread(() -> {
            // Turns off scroll-container behaviour on three of the lists, so they keep the full
            // heights set by the sizing callbacks.
            familyAccountList.setScrollContainer(false);
            familyAccountOwnedList.setScrollContainer(false);
            familyAccountDeletedList.setScrollContainer(false);
        });
    }

    /**
     * Opens the join screen and finishes this one, so Back from there does not return to this
     * list.
     */
    public void onJoinFamily(View v) {
        Intent intent = new Intent(this, JoinFamilyAccountActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the create screen and finishes this one, the same way as onJoinFamily.
     */
    public void onCreateFamily(View v) {
        Intent intent = new Intent(this, FamilyAccountCreateActivity.class);
        startActivity(intent);
        finish();
    }

}
