/*
 * Lets the rider choose how many of each ticket type of the Session fare to buy, with one
 * TicketItem counter per type. It then stores the selection and a delay flag in Session and opens
 * TransitPaymentMethodActivity. Each counter is wrapped in a TicketRow collected by TicketsBundle,
 * whose toString builds the JSON fragment saved as the fares. Counters for multi-ticket fares step
 * by the fare's number. With no fare in Session, or on Back, the screen returns to
 * SelectFareActivity and closes.
 */
package com.veldavik.mobile.pplibrary.transit;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.i18n.ToggleSetting;
import com.veldavik.mobile.pplibrary.i18n.ToggleSwitch;
import com.veldavik.mobile.pplibrary.transit.utils.PTFare;
import com.veldavik.mobile.pplibrary.transit.utils.PTTicket;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectTicketActivity extends PActivity
{

    private PTFare fare;
    private List<PTTicket> ticketTypes = new ArrayList<>();
    /**
     * This is the increment for every counter: 1 by default, or the fare's number for a
     * multi-ticket fare whose number is positive.
     */
    private int ticketStep = 1;
    private LinearLayout layoutToAddTicketTypes;
    /**
     * Created in the constructor, before onCreate runs; buildTicketItem appends one row per ticket
     * type.
     */
    private final TicketsBundle ticketsBundle;
    private ToggleSwitch useTicketsNowToggleSwitch;

    public SelectTicketActivity() {
        ticketsBundle = new TicketsBundle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_ticket);
        setupUI(findViewById(R.id.parent));


        // SelectFareActivity and ScanActivity hand the fare over through Session; without it no
        // counters can be built.
        fare = Session.getFare();
        if(fare == null) {
            PLog.i("Fare is null, so going back");
            navigateBack();
            return;
        }

        ticketTypes = fare.getTickets();
        // Example: a multi-ticket fare with number 3 gives a step of 3, so counters move 0, 3, 6
        // and so on up to 30, and the first row starts at 3.
        if(fare.isMultiTicket() && fare.getNumber() > 0) {
            ticketStep = fare.getNumber();
        }

        initComponents();
    }

    private void initComponents()
    {
        layoutToAddTicketTypes = findViewById(R.id.ticketsView);

        buildTicketItem();
        checkShowRemoveTicket();

        ToggleSetting useTicketsNowToggleSetting = findViewById(R.id.useTicketsNowToggleSetting);
        // The switch is shown when the operator enables delayed sessions or the fare is
        // multi-ticket. It starts on only if the operator's default is on and the fare is not
        // multi-ticket, so multi-ticket fares start with it off.
        setViewVisibility(useTicketsNowToggleSetting, MobileApp.getOperatorSettings().isTransitDelayedSessionEnabled() || fare.isMultiTicket());
        useTicketsNowToggleSwitch = useTicketsNowToggleSetting.getToggleSwitch();
        useTicketsNowToggleSwitch.toggle(MobileApp.getOperatorSettings().isTransitDelayedSessionDefaultValue() && !fare.isMultiTicket(), true);
    }

    private void buildTicketItem() {
        for (int i = 0; i < ticketTypes.size(); i++) {
            TicketItem ticketItem;
            ticketItem = new TicketItem(this);

            ticketItem.setTicket(ticketTypes.get(i));
            ticketItem.setMinValue(0);
            ticketItem.setMaxValue(ticketStep * 10);
            // Only the first ticket type is preset to one step; the other types keep the counter's
            // own starting value.
            if(i == 0) {
                ticketItem.setDefaultValue(ticketStep);
            }
            ticketItem.setStep(ticketStep);

            layoutToAddTicketTypes.addView(ticketItem);
            TicketRow row = new TicketRow(ticketItem);
            ticketsBundle.add(row);
        }

    }

    private void checkShowRemoveTicket() {
        // In the first row, image buttons are hidden when it is the only row and shown when there
        // are more. INVISIBLE keeps their space in the layout, and the other rows are left
        // unchanged.
        if (layoutToAddTicketTypes.getChildCount() == 1) {
            ViewGroup childCount = (ViewGroup) layoutToAddTicketTypes.getChildAt(0);
            for (int i = 0; i < childCount.getChildCount(); i++) {
                if (childCount.getChildAt(i) instanceof ImageButton) {
                    childCount.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }
        } else if (layoutToAddTicketTypes.getChildCount() > 1) {
            ViewGroup childCount = (ViewGroup) layoutToAddTicketTypes.getChildAt(0);
            for (int i = 0; i < childCount.getChildCount(); i++) {
                if (childCount.getChildAt(i) instanceof ImageButton) {
                    childCount.getChildAt(i).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onBuyButtonClick(View v)
    {
        PLog.i("Tickets bundle:" +ticketsBundle.toString());
        navigateForward();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void navigateBack()
    {
        startActivity(new Intent(SelectTicketActivity.this, SelectFareActivity.class));
        finish();
    }

    @Override
    public void navigateForward()
    {
        // validateForm returns true when no row has a positive count; in that case an alert is
        // shown and the rider stays here.
        if(validateForm()) {
            ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.transit_select_ticket_error));
        } else {
            // The stored string is the TicketsBundle fragment, for example "tickets" : [{"id" :
            // "7","number" : "2"}].
            Session.setJsonFares(ticketsBundle.toString());
            // The delay flag is the negation of the switch's isEnabled().
            Session.setDelaySession(!useTicketsNowToggleSwitch.isEnabled());
            startActivity(new Intent(SelectTicketActivity.this, TransitPaymentMethodActivity.class));
            finish();
        }
    }

    private boolean validateForm() {
        // Starts as an error and clears at the first TicketItem with a value above 0, which ends
        // the loop early. Children that are not TicketItems are skipped.
        boolean error = true;
        for (int i = 0; i < layoutToAddTicketTypes.getChildCount(); i++) {
            ViewGroup group = (ViewGroup) layoutToAddTicketTypes.getChildAt(i);
            if(group instanceof TicketItem) {
                TicketItem item = ((TicketItem)group);
                if(item.getValue() > 0) {
                    error = false;
                }
            }
            if(!error) {
                break;
            }
        }
        return error;
    }

    //
    // Organize multiple ticket/amount set
    //
    private class TicketsBundle {

        final ArrayList<TicketRow> ticketRows;

        TicketsBundle() {
            ticketRows = new ArrayList<>();
        }

        public void add(TicketRow row) {
            ticketRows.add(row);
        }

        @Override
        public String toString() {

            String tickets = "\"tickets\" : [";

            for (TicketRow row: ticketRows) {
                String currentTicketRow = row.toString();
                // Rows with a count of 0 render as an empty string and are skipped, so only the
                // chosen types appear.
                if(!currentTicketRow.equals("")) {

                    tickets += currentTicketRow;
                    tickets += ",";
                }
            }

            // Drops the comma appended after the last non-empty row.
            tickets = tickets.substring(0, tickets.length()-1);

            tickets += "]";

            return tickets;
        }

    }

    private class TicketRow {
        private final TicketItem ticketItem;
        TicketRow(TicketItem ticketItem) {
            this.ticketItem = ticketItem;
        }
        String getTicketTypeId() {
            // Concatenating with "" turns the value into text; a count of 0 becomes "0", which
            // toString checks for.
            return ""+ticketItem.getTicketId();
        }

        String getTicketTypeAmount() {
            return ""+ticketItem.getValue();
        }

        @Override
        public String toString() {
            if(getTicketTypeAmount().equals("0")) {
                return "";
            } else {
                // Both id and number are written as JSON strings, for example {"id" : "7","number"
                // : "2"}.
                return "{" + "\"id\" : \"" + getTicketTypeId() + "\"," + "\"number\" : \"" + getTicketTypeAmount() + "\"}";
            }
        }
    }
}
