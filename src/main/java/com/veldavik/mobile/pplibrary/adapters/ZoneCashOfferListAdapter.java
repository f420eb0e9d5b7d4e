/*
 * Lists zone cash offers in the zone_cash_offer layout, showing each offer's name, optional
 * description and a price line, with a buy button per row. All buy buttons share the listener
 * given to the constructor and carry their row position in the tag, so the listener can tell which
 * offer was chosen.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PZoneCashOffer;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class ZoneCashOfferListAdapter extends AutoSizeListAdapter<PZoneCashOffer> {

    private final View.OnClickListener buyButtonClickListener;

    public ZoneCashOfferListAdapter(Context context, View.OnClickListener onClickListener) {
        super(context, R.layout.zone_cash_offer);
        this.buyButtonClickListener = onClickListener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            rowView = inflater.inflate(R.layout.zone_cash_offer, parent, false);
        }

        setupViews(position, rowView);

        return rowView;
    }

    private void setupViews(int position, View view) {
        setViewText(position, view);
        setupBuyOfferButton(position, view);
    }

    private void setViewText(int position, View view) {
        PZoneCashOffer pZoneCashOffer = getItem(position);
        String offerDesc = pZoneCashOffer.getName();
        String offerDescDetail = pZoneCashOffer.getDescription();

        ((TextView) view.findViewById(R.id.newOfferDesc)).setText(offerDesc);
        ((TextView) view.findViewById(R.id.newOfferDescDetail)).setText(offerDescDetail);

        // A null description hides the detail line; its text is set first either way.
        view.findViewById(R.id.newOfferDescDetail).setVisibility(offerDescDetail != null ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.newOfferlogicdescription)).setText(getOfferDescription(pZoneCashOffer));
    }

    private void setupBuyOfferButton(int position, View view) {
        Button buyButton = view.findViewById(R.id.offerBuy);
        // Set on every bind, so a recycled button carries its current position, boxed as an
        // Integer.
        buyButton.setTag(position);
        buyButton.setOnClickListener(buyButtonClickListener);
    }

    private String getOfferDescription(PZoneCashOffer pZoneCashOffer) {
        // Amounts come as strings and are parsed as int cents; a non-numeric string throws
        // NumberFormatException here, while the row is being drawn.
        String offerOnly = ViewUtils.getDollarsFromCents(Integer.parseInt(pZoneCashOffer.getBuyAmountInCents()));
        String payWithOffer =  ViewUtils.getDollarsFromCents(Integer.parseInt(pZoneCashOffer.getValueIncents()));
        // By default only the buy amount is shown, via zcp_simple_buy_detail; offer type 2
        // switches to zcp_buy_detail with the buy amount and the value amount.
        String offerDetailsDesc = Strings.get(R.string.zcp_simple_buy_detail, offerOnly);

        // Offer type 2 pays more than the buy amount
        if(pZoneCashOffer.getOfferTypeId()== 2) {
            offerDetailsDesc = Strings.get( R.string.zcp_buy_detail, offerOnly, payWithOffer);
        }
        return  offerDetailsDesc;
    }
}
