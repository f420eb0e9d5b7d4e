/*
 * Fills a zone cash history row for each entry: dates, new balance, the event kind with its credit
 * or debit amounts, optional used-by and LPN fields, and an expandable detail area. getView
 * inflates the detail layout only when no row is recycled, then runs setupViews. The helpers in
 * setupViews each rewrite their part of the row from the entry at that position. Most helpers set
 * both texts and visibilities in each branch, since a reused row still carries what it showed for
 * an earlier entry.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.animations.PListExpandAnimation;
import com.veldavik.mobile.pplibrary.utils.PZoneCashHistory;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ZoneCashHistoryListAdapter extends ArrayAdapter<PZoneCashHistory> {

    /**
     * Holds the same list passed to the superclass; setupViews reads entries from it by position
     * rather than through getItem.
     */
    private List<PZoneCashHistory> zoneCashHistoryList = new ArrayList<>();

    public ZoneCashHistoryListAdapter(Context context, int resource, List<PZoneCashHistory> zoneCashHistoryList) {
        super(context, resource, zoneCashHistoryList);
        this.zoneCashHistoryList = zoneCashHistoryList;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.zone_cash_history_detail, parent, false);
        }

        // Runs on new and recycled rows alike, since a recycled row still holds the previous
        // entry's texts and visibilities.
        setupViews(position, rowView);

        return rowView;
    }

    private void setupViews(int position, View view) {
        PZoneCashHistory pZoneCashHistory = zoneCashHistoryList.get(position);

        setupBasicViews(view, pZoneCashHistory);
        setupHistoryTypeViews(view, pZoneCashHistory);
        setupUsedByView(view, pZoneCashHistory);
        setupLpnView(view, pZoneCashHistory);
        setupDetailView(view, pZoneCashHistory);
    }

    /**
     * Shows the raw and friendly transaction dates and the new balance, converted from cents by
     * ViewUtils.
     */
    private void setupBasicViews(View view, PZoneCashHistory pZoneCashHistory) {
        ((TextView) view.findViewById(R.id.zone_cash_history_row_date)).setText(pZoneCashHistory.getTransactionDate());
        ((TextView) view.findViewById(R.id.eventDatetext)).setText(pZoneCashHistory.getTransactionDateFriendly());
        ((TextView) view.findViewById(R.id.zone_cash_history_row_balance)).setText(ViewUtils.getDollarsFromCents(pZoneCashHistory.getNewBalanceAmtInCents()));
    }

    private void setupHistoryTypeViews(View view, PZoneCashHistory pZoneCashHistory) {
        // Only the type strings purchase and usage are handled; any other type leaves these views
        // as they were last set.
        if (pZoneCashHistory.getType().equals("purchase")) {
            // Card info is shown only when both card type and tail are neither null nor the
            // literal text null; it formats the charge amount, card type and tail into
            // zch_card_info.
            if (pZoneCashHistory.getCardType() != null && !"null".equals(pZoneCashHistory.getCardType()) && pZoneCashHistory.getTail() != null && !"null".equals(pZoneCashHistory.getTail())) {
                ((TextView) view.findViewById(R.id.cardInfoText))
                        .setText(Strings.get(R.string.zch_card_info,
                                ViewUtils.getDollarsFromCents(pZoneCashHistory.getChargeAmtInCents()),
                                pZoneCashHistory.getCardType(), pZoneCashHistory.getTail()));
                view.findViewById(R.id.cardInfoText).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.cardInfoText).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.creditAmountText)).setText(ViewUtils.getDollarsFromCents(pZoneCashHistory.getCreditAmtInCents()));
            ((TextView) view.findViewById(R.id.debitAmountText)).setText(Strings.get(R.string.na));
            ((TextView) view.findViewById(R.id.zone_cash_history_row_event)).setText(Strings.get(R.string.zch_funded));
            ((TextView) view.findViewById(R.id.eventText)).setText(Strings.get(R.string.zch_funded));
            ((TextView) view.findViewById(R.id.zone_cash_history_row_charge)).setText(ViewUtils.getDollarsFromCents(pZoneCashHistory.getChargeAmtInCents()));

            // A purchase shows the credit area and hides the debit area, whose text was set to the
            // n/a string.
            view.findViewById(R.id.creditlayoutarea).setVisibility(View.VISIBLE);
            view.findViewById(R.id.debitlayoutarea).setVisibility(View.GONE);
        } else if (pZoneCashHistory.getType().equals("usage")) {
            ((TextView) view.findViewById(R.id.creditAmountText)).setText(Strings.get(R.string.na));
            ((TextView) view.findViewById(R.id.debitAmountText)).setText(ViewUtils.getDollarsFromCents(pZoneCashHistory.getChargeAmtInCents()));
            ((TextView) view.findViewById(R.id.zone_cash_history_row_event)).setText(Strings.get(R.string.zch_parked));
            ((TextView) view.findViewById(R.id.eventText)).setText(Strings.get(R.string.zch_parked));
            ((TextView) view.findViewById(R.id.zone_cash_history_row_charge)).setText("(".concat(ViewUtils.getDollarsFromCents(pZoneCashHistory.getChargeAmtInCents())).concat(")"));
            // For usage the charge was written wrapped in parentheses; the credit area and card
            // info are hidden, as card info is filled only for purchases.
            view.findViewById(R.id.creditlayoutarea).setVisibility(View.GONE);
            view.findViewById(R.id.debitlayoutarea).setVisibility(View.VISIBLE);
            view.findViewById(R.id.cardInfoText).setVisibility(View.GONE);
        }
    }

    private void setupUsedByView(View view, PZoneCashHistory pZoneCashHistory) {
        // The literal text null hides both the label and the value; any other text is shown.
        if (pZoneCashHistory.getUsedBy().equals("null")) {
            view.findViewById(R.id.usedByLabel).setVisibility(View.GONE);
            view.findViewById(R.id.usedByText).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.usedByText)).setText(pZoneCashHistory.getUsedBy());
            view.findViewById(R.id.usedByLabel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.usedByText).setVisibility(View.VISIBLE);
        }
    }

    private void setupLpnView(View view, PZoneCashHistory pZoneCashHistory) {
        // Same rule as used-by: the text null hides the LPN label and its value.
        if (pZoneCashHistory.getLPN().equals("null")) {
            view.findViewById(R.id.zcHistoryLpnLabel).setVisibility(View.GONE);
            view.findViewById(R.id.lpnText).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.lpnText)).setText(pZoneCashHistory.getLPN());
            view.findViewById(R.id.zcHistoryLpnLabel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lpnText).setVisibility(View.VISIBLE);
        }
    }

    private void setupDetailView(View view, PZoneCashHistory pZoneCashHistory) {
        final View zcHistoryDView = view.findViewById(R.id.zone_cash_history_detail_view);

        // Expanded entries get the expanded bottom margin and start the expand animation on the
        // detail view; this branch does not set visibility itself.
        if (pZoneCashHistory.isExpanded) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) zcHistoryDView.getLayoutParams();
            // getDimension returns pixels as a float, so the cast drops any fraction, for example
            // 12.75 becomes 12. The params object is changed in place.
            layoutParams.bottomMargin = (int) getContext().getResources().getDimension(R.dimen.history_item_expanded_bottom_margin);

            zcHistoryDView.startAnimation(new PListExpandAnimation(zcHistoryDView, 0));
        } else {
            // Collapsed entries hide the detail area outright.
            zcHistoryDView.setVisibility(View.GONE);
        }
    }
}
