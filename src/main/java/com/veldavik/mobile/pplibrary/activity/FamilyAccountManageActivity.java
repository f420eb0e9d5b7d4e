/*
 * Shows a family account's members and the payment source of its wallet, using family, member and
 * invite JSON strings taken from the launching intent. onCreate shows a spinner and calls
 * getFamilyDetails, which parses those strings, fills the list through displayMembers, starts the
 * asynchronous parker status request through setWalletDetails, then writes the member and
 * pending-invite counts. The raw JSON strings, familyId and walletId are kept in fields and
 * forwarded as extras to each screen opened from here. zoneCashAccount is set only when the status
 * response holds a zonecash entry whose id equals the wallet id, and the wallet details button
 * waits on it.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.FamilyAccountMemberListAdapter;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PFamilyAccountMember;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountManageActivity extends PActivity {
    // List of members belonging to the family account
    private final ArrayList<PFamilyAccountMember> memberList = new ArrayList<>();

    /**
     * Parsed form of membersStr, set in getFamilyDetails just before displayMembers and
     * setMemberCounts read it.
     */
    private JSONArray members;

    private ListView familyAccountMemberList;
    private FamilyAccountMemberListAdapter familyAccountMemberAdapter;
    /**
     * Kept as the raw JSON text from the intent so it can be forwarded unchanged as an extra.
     */
    private String membersStr;
    private String invitesStr;

    private String walletId, familyId;

    /**
     * Height in pixels of one list row plus a 30 pixel margin; 0 means no row has been measured
     * yet.
     */
    private int accountListItemHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_manage);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        // The spinner stays up until the parker status request in getParkerData answers or fails.
        showSpinner(Strings.get(R.string.fa_loading_message));

        familyAccountMemberList = (ListView) findViewById(R.id.manageFamilyMemberList);

        getFamilyDetails();
    }

    private void displayMembers() {
        TextView noFamilyMembersText = (TextView) findViewById(R.id.manageFamilyNoMembersLabel);
        TextView noFamilyMembersHelpText = (TextView) findViewById(R.id.manageFamilyNoMembersHelpLabel);

        // An empty members array shows the two no-members labels instead of filling the list.
        if (members.length() > 0) {
            noFamilyMembersText.setVisibility(View.GONE);
            noFamilyMembersHelpText.setVisibility(View.GONE);

            for (int i = 0; i < members.length(); i++) {
                try {
                    // Each element is rebuilt from its string form before it becomes a member; an
                    // element that fails to parse is logged and skipped, so memberList can be
                    // shorter than members.
                    JSONObject jsonObject = new JSONObject(members.getJSONObject(i).toString());

                    PFamilyAccountMember member = new PFamilyAccountMember(jsonObject);
                    memberList.add(member);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            familyAccountMemberAdapter = new FamilyAccountMemberListAdapter(this, R.layout.family_account_member, memberList);
            // measure(0, 0) passes unspecified measure specs, so the first row reports its natural
            // height, and that one value is reused for every later call.
            familyAccountMemberAdapter.setNotifyDataSetChangedCallback(aVoid -> {
                // Size the list so that every item is shown at full height, measuring the first item once.
                if (accountListItemHeight == 0) {
                    View list_item = familyAccountMemberAdapter.getView(0, null, familyAccountMemberList);
                    list_item.measure(0, 0);
                    accountListItemHeight = list_item.getMeasuredHeight() + 30;
                }

                ViewGroup.LayoutParams params = familyAccountMemberList.getLayoutParams();
                // For example, a first row measuring 120 pixels gives 150, so four members set the
                // list height to 600.
                params.height = accountListItemHeight * familyAccountMemberAdapter.getCount();
            });
            // Notifies only after the callback is registered, so the sizing code above can run for
            // the initial data.
            familyAccountMemberAdapter.notifyDataSetChanged();
            familyAccountMemberList.setAdapter(familyAccountMemberAdapter);
            // position indexes memberList, the same list the adapter was built from.
            familyAccountMemberList.setOnItemClickListener((parent, view, position, id) -> {
                // Navigate to the appropriate manage family member page
                goToManageActivity(memberList.get(position));
            });
        } else {
            noFamilyMembersText.setVisibility(View.VISIBLE);
            noFamilyMembersHelpText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Navigates to the manage screen for the chosen family member, passing down the member's
     * details along with the family, invites, members and wallet data.
     *
     * @param account the family member that was chosen
     */
    private void goToManageActivity(PFamilyAccountMember account) {
        // Member fields go as separate extras while the family data goes as raw JSON strings, so
        // the member screen can pass them back when it relaunches this one.
        Intent intent = new Intent(FamilyAccountManageActivity.this, FamilyAccountManageMemberActivity.class);
        intent.putExtra("familyId", familyId);
        intent.putExtra("invites", invitesStr);
        intent.putExtra("memberEmail", account.getEmailAddress());
        intent.putExtra("memberId", account.getId());
        intent.putExtra("memberName", account.getName());
        intent.putExtra("memberPhone", account.getPhoneNumber());
        intent.putExtra("members", membersStr);
        intent.putExtra("walletId", walletId);
        startActivity(intent);
    }

    private void getFamilyDetails() {
        Bundle extras = getIntent().getExtras();

        // Without a walletId extra nothing is loaded and the spinner is never hidden.
        if (extras != null && extras.containsKey("walletId")) {
            familyId = extras.getString("familyId");
            invitesStr = extras.getString("invites");
            membersStr = extras.getString("members");
            walletId = extras.getString("walletId");

            // Stays 0 if the invites string fails to parse; in that case members is not parsed and
            // displayMembers is skipped as well.
            int pendingInvites = 0;
            try {
                pendingInvites = new JSONArray(invitesStr).length();
                members = new JSONArray(membersStr);

                displayMembers();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs even when parsing above failed, so the wallet details still load.
            setWalletDetails(walletId);

            setMemberCounts(pendingInvites);
        }
    }

    /**
     * Displays the number of family members and the number of pending invites.
     */
    private void setMemberCounts(int pendingMembers) {
        View currentCountView = findViewById(R.id.manageFamilyMemberCount);
        // The label is followed by a space and the count, for example the label then " 3" for
        // three members.
        String currentMemberCount = Strings.get(R.string.famg_count_plural_label) + " " + members.length();
        setViewText(currentCountView, currentMemberCount);

        View pendingCountView = findViewById(R.id.manageFamilyMemberPendingCount);
        String pendingMemberCount = Strings.get(R.string.famg_pending_invites) + " " + pendingMembers;
        setViewText(pendingCountView, pendingMemberCount);
    }

    /**
     * Null until getParkerData finds the zonecash entry matching the wallet id.
     */
    private PParkerZoneCash zoneCashAccount;

    private void getParkerData(String parkerOfferId) {
        PRestService.getParkerStatus(response -> {
            // The spinner is hidden first in both the success and error callbacks.
            hideSpinner();

            try {
                JSONObject data = response.getJSONObject("data");
                JSONObject paymentmethods = data.getJSONObject("paymentmethods");
                JSONArray zonecash = paymentmethods.getJSONArray("zonecash");

                for(int i = 0; i < zonecash.length(); i++) {
                    JSONObject accountObject = zonecash.getJSONObject(i);

                    // parkerOfferId is the wallet id; only the first entry with an equal id is
                    // used, since the loop breaks after it.
                    if (accountObject.getString("id").equals(parkerOfferId)) {
                        zoneCashAccount = new PParkerZoneCash(accountObject);

                        final ImageView cardTypeImage = (ImageView) findViewById(R.id.cardTypeImage);
                        // The card image is shown only when the offer has a card.
                        setViewVisibility(cardTypeImage, (zoneCashAccount.getOfferCard() != null));
                        if (zoneCashAccount.getOfferCard() != null) {
                            // Only setImageResource is wrapped in runOnUiThread here.
                            runOnUiThread(() -> cardTypeImage.setImageResource(PCard.getResourceForCardType(zoneCashAccount.getOfferCard())));
                            setViewText(findViewById(R.id.walletText), Strings.getCardFriendlyName(zoneCashAccount.getOfferCard().getCardType(), zoneCashAccount.getOfferCard().getCardTail()));
                        } else {
                            // Without a card, a PayPal id selects the PayPal label, otherwise a
                            // fixed text is shown.
                            if (zoneCashAccount.getPaypalId() != null)
                                setViewText(findViewById(R.id.walletText), Strings.get(R.string.payment_method_paypal));
                            else
                                setViewText(findViewById(R.id.walletText), "No Payment Method");
                        }

                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed response shows a generic API error; the spinner was already hidden.
                ViewUtils.showApiErrorMessage();
            }
        }, (e -> {
            hideSpinner();
            // A failed request shows the error carried by the request.
            ViewUtils.showApiErrorMessage(e);
        }));
    }

    /**
     * Loads the details for the given wallet.
     *
     * @param walletId - the ID of the wallet to set the card types and name for
     */
    private void setWalletDetails(String walletId) {
        getParkerData(walletId);
    }

    /**
     * Does nothing until getParkerData has set zoneCashAccount. The balance is passed in cents.
     */
    public void onWalletDetailsBtnClick(View button) {
        // A tap before the status response arrives, or when no entry matched, does nothing.
        if (zoneCashAccount == null) {
            return;
        }
        Intent historyIntent = new Intent(this, ZoneCashHistoryActivity.class);
        historyIntent.putExtra("invites", invitesStr);
        historyIntent.putExtra("members", membersStr);
        // The balance is sent as the offer's balance in cents.
        historyIntent.putExtra("offerCurrentBalance", zoneCashAccount.getBalanceInCents());
        historyIntent.putExtra("offerName", zoneCashAccount.getName());
        historyIntent.putExtra("walletId", walletId);
        historyIntent.putExtra("zoneCashId", zoneCashAccount.getId());
        startActivity(historyIntent);

        // This screen is finished once the history screen starts, with invites, members and
        // walletId forwarded alongside the offer data.
        finish();
    }

    public void onAddMemberBtnClick(View button) {
        Intent inviteActivity = new Intent(this, FamilyAccountInviteActivity.class);
        // Only familyId is forwarded to the invite screen.
        inviteActivity.putExtra("familyId", familyId);

        startActivity(inviteActivity);

        finish();
    }

    /**
     * Heads to the edit family account screen, passing the family, invites, members and wallet data.
     */
    public void onEditFamilyClick(View button) {
        Intent editFamilyIntent = new Intent(this, FamilyAccountEditActivity.class);
        editFamilyIntent.putExtra("familyId", familyId);
        editFamilyIntent.putExtra("invites", invitesStr);
        editFamilyIntent.putExtra("members", membersStr);
        editFamilyIntent.putExtra("walletId", walletId);

        startActivity(editFamilyIntent);

        finish();
    }

    @Override
    public void navigateBack() {
        // Back always opens the select screen and finishes this one rather than returning to the
        // previous screen.
        startActivity(new Intent(FamilyAccountManageActivity.this, FamilyAccountSelectActivity.class));
        finish();
    }
}
