/*
 * Builds expandable parking-history rows. getView stores the row, its details container and the
 * entry in fields, and every helper reads those fields, so the helpers are only meaningful inside
 * that call. On every call the details container is emptied and the header filled. When the
 * entry's isExpanded flag is set, the detail section is animated open and filled with confirmation
 * items, a divider, sub-item groups and the action buttons; otherwise it is hidden.
 * getPositionByEntryId maps an entry id back to a list position.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.animations.PListExpandAnimation;
import com.veldavik.mobile.pplibrary.utils.PConfirmationItem;
import com.veldavik.mobile.pplibrary.utils.PParkerHistory;
import com.veldavik.mobile.pplibrary.utils.PSubItem;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ParkerHistoryListAdapter extends ArrayAdapter<PParkerHistory> {

    /**
     * This is the same list given to the base adapter; getView and getPositionByEntryId index into
     * it.
     */
    private List<PParkerHistory> parkerHistoryList = new ArrayList<>();
    /**
     * Row-scoped state written by getView and read by the setup helpers. It describes only the row
     * most recently bound.
     */
    private ViewGroup parkerHistoryItemDetailsView;
    private PParkerHistory parkerHistoryObject;
    private View parkerHistoryView;
    private final LayoutInflater inflater;

    public ParkerHistoryListAdapter(final Context context, int layoutResourceId, final List<PParkerHistory> parkerHistoryList) {
        super(context, layoutResourceId, parkerHistoryList);
        this.parkerHistoryList = parkerHistoryList;
        inflater = LayoutInflater.from(getContext());
    }

    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull final ViewGroup parent) {
        this.parkerHistoryView = (view == null) ? inflater.inflate(R.layout.parker_history_detail, parent, false) : view;
        this.parkerHistoryItemDetailsView = (ViewGroup) parkerHistoryView.findViewById(R.id.parker_history_item_details);
        this.parkerHistoryObject = this.parkerHistoryList.get(position);
        return setupParkerHistoryView();
    }

    private View setupParkerHistoryView() {
        // Emptied first because a recycled row still holds the detail views added for its previous
        // entry; without this, items from earlier entries would pile up.
        parkerHistoryItemDetailsView.removeAllViews();
        setupHeader();
        final View parkerHistoryDetailsView = parkerHistoryView.findViewById(R.id.parker_history_detail_view);
        // Expanded rows get the expanded bottom margin and start PListExpandAnimation on the
        // detail view before its content is added. The children below are built in display order,
        // so reordering these calls reorders what the user sees.
        if (parkerHistoryObject.isExpanded) {
            ((LinearLayout.LayoutParams) parkerHistoryDetailsView.getLayoutParams()).bottomMargin = (int) getContext().getResources().getDimension(R.dimen.history_item_expanded_bottom_margin);
            parkerHistoryDetailsView.startAnimation(new PListExpandAnimation(parkerHistoryDetailsView, 0));
            createConfirmationItems();
            createLineDivider();
            createSubItemsView();
            setupButtons();
        } else {
            parkerHistoryDetailsView.setVisibility(View.GONE);
        }
        return parkerHistoryView;
    }


    private void setupHeader() {

        final TextView fee = (TextView) parkerHistoryView.findViewById(R.id.parker_history_row_fee);
        final TextView date = (TextView) parkerHistoryView.findViewById(R.id.parker_history_row_date);


        final TextView zoneNumber = ((TextView) parkerHistoryView.findViewById(R.id.parker_history_row_zone_number));

        date.setText(this.parkerHistoryObject.getFormattedEntryTime());
        date.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));

        fee.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));
        fee.setText(this.parkerHistoryObject.getFormattedTotalFeeInCents());

        ((TextView) parkerHistoryView.findViewById(R.id.parker_history_row_zone_name)).setText(this.parkerHistoryObject.getZoneName());

        // The zone number follows the localized label and a space.
        zoneNumber.setText(Strings.get(R.string.ph_header_zonenumber).concat(" ").concat(this.parkerHistoryObject.getZoneNumber()));

        // The zone number shows only when the operator's single zone number is 0 and the entry is
        // not transit. Any non-zero single zone number hides it.
        zoneNumber.setVisibility(this.parkerHistoryObject.getOperatorSettings().getSingleZoneNumber() == 0 ? !this.parkerHistoryObject.isTransit() ? View.VISIBLE : View.GONE : View.GONE);

        // Exactly one of the active and inactive markers is visible, depending on the entry's
        // active flag.
        parkerHistoryView.findViewById(R.id.activeSession).setVisibility(this.parkerHistoryObject.getIsActive() ? View.VISIBLE : View.GONE);
        parkerHistoryView.findViewById(R.id.inActiveSession).setVisibility(!this.parkerHistoryObject.getIsActive() ? View.VISIBLE : View.GONE);
    }

    private void createConfirmationItems() {

        for (PConfirmationItem item : this.parkerHistoryObject.getConfirmationItems()) {
            // Each item is inflated without a parent and then added to the details container.
            View confirmationItemView = inflater.inflate(R.layout.history_detail_conf_item, null);
            final TextView label = (TextView) confirmationItemView.findViewById(R.id.label);
            label.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));
            label.setText(item.getLabel());

            TextView value = (TextView) confirmationItemView.findViewById(R.id.value);
            value.setTypeface(ViewUtils.getDefaultTypeFace(getContext()));
            // Values longer than 25 characters are cut to 25 and end in "...", so a 30-character
            // value shows as 28 characters.
            value.setText(item.getValue().length() > 25 ? item.getValue().substring(0, 25).concat("...") : item.getValue());
            this.parkerHistoryItemDetailsView.addView(confirmationItemView);
        }

    }

    private void createLineDivider() {
        // The divider is added only when there is at least one sub-item, separating the sub-items
        // from the confirmation items above.
        if (this.parkerHistoryObject.getSubItems().size() > 0) {
            inflater.inflate(R.layout.line_divider, this.parkerHistoryItemDetailsView);
        }
    }

    private void createSubItemsView() {
        // Sub-item groups are appended in list order after the divider.
        Stream.of(parkerHistoryObject.getSubItems()).forEach(new Consumer<PSubItem>(){
            @Override
            public void accept(final PSubItem item){
                createSubItems(item);
            }
        });
    }

    /**
     * Adds a bold title for the sub-item, followed by one label/value row per item. Unlike the
     * top-level confirmation items, these values are shown in full, with no 25-character cut.
     */
    final void createSubItems(final PSubItem subItem) {

        View titleView = inflater.inflate(R.layout.history_subitem_title, null);
        final TextView title = (TextView) titleView.findViewById(R.id.title);
        title.setText(subItem.getName());
        title.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));
        this.parkerHistoryItemDetailsView.addView(titleView);


        for (PConfirmationItem confirmationItem : subItem.getItems()) {
            View itemView = inflater.inflate(R.layout.history_detail_conf_item, null);
            TextView label = (TextView) itemView.findViewById(R.id.label);
            label.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));
            label.setText(confirmationItem.getLabel());


            TextView value = (TextView) itemView.findViewById(R.id.value);
            value.setTypeface(ViewUtils.getDefaultTypeFace(getContext()));
            value.setText(confirmationItem.getValue());
            this.parkerHistoryItemDetailsView.addView(itemView);
        }


    }

    private void setupButtons() {
        Button emailReceiptCompact = (Button) this.parkerHistoryView.findViewById(R.id.email_receipt_compact);
        Button disputeTicketCompact = (Button) this.parkerHistoryView.findViewById(R.id.dispute_ticket_compact);
        Button payTicketCompact = (Button) this.parkerHistoryView.findViewById(R.id.pay_ticket_compact);

        Button emailReceipt = (Button) this.parkerHistoryView.findViewById(R.id.email_receipt);
        Button disputeTicket = (Button) this.parkerHistoryView.findViewById(R.id.dispute_ticket);
        Button payTicket = (Button) this.parkerHistoryView.findViewById(R.id.pay_ticket);

        // Email counts only for inactive entries, while dispute and pay each count when the
        // operator enables them, so the total runs from 0 to 3.
        int enabledButtons = 0;
        enabledButtons += (this.parkerHistoryObject.getIsActive()) ? 0 : 1;
        enabledButtons += (this.parkerHistoryObject.getOperatorSettings().isDisputeTicketEnabled()) ? 1 : 0;
        enabledButtons += (this.parkerHistoryObject.getOperatorSettings().isPayTicketEnabled()) ? 1 : 0;

        // With one action the full-width buttons are used; with two, the compact ones. An inactive
        // entry with dispute enabled and pay disabled counts 2, giving compact email and dispute.
        // A count of 0 shows no button.
        emailReceiptCompact.setVisibility(View.GONE);
        disputeTicketCompact.setVisibility(View.GONE);
        payTicketCompact.setVisibility(View.GONE);
        emailReceipt.setVisibility(View.GONE);
        disputeTicket.setVisibility(View.GONE);
        payTicket.setVisibility(View.GONE);
        if (enabledButtons == 1) {
            // With a count of 1, the single counted action decides which full-width button becomes
            // visible.
            emailReceipt.setVisibility(this.parkerHistoryObject.getIsActive() ? View.GONE : View.VISIBLE);
            disputeTicket.setVisibility(this.parkerHistoryObject.getOperatorSettings().isDisputeTicketEnabled() ? View.VISIBLE : View.GONE);
            payTicket.setVisibility(this.parkerHistoryObject.getOperatorSettings().isPayTicketEnabled() ? View.VISIBLE : View.GONE);
        } else if (enabledButtons == 2) {
            emailReceiptCompact.setVisibility(this.parkerHistoryObject.getIsActive() ? View.GONE : View.VISIBLE);
            disputeTicketCompact.setVisibility(this.parkerHistoryObject.getOperatorSettings().isDisputeTicketEnabled() ? View.VISIBLE : View.GONE);
            payTicketCompact.setVisibility(this.parkerHistoryObject.getOperatorSettings().isPayTicketEnabled() ? View.VISIBLE : View.GONE);
        } else if (enabledButtons == 3) {
            emailReceiptCompact.setVisibility(View.VISIBLE);
            disputeTicketCompact.setVisibility(View.VISIBLE);
            payTicketCompact.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Linear search by id, which requires each entry's id to be non-null. It returns 0 both when
     * the first entry matches and when no entry matches, so callers cannot tell the two apart.
     */
    public int getPositionByEntryId(final String entryId) {
        for (int idx = 0; idx < this.parkerHistoryList.size(); idx++)
            if (this.parkerHistoryList.get(idx).getId().equals(entryId))
                return idx;
        return 0;
    }
}
