/*
 * Lists zone-cash wallets, showing a funding-source image, the wallet name, and a line with card
 * digits and the current balance. A wallet with a PayPal id gets the PayPal logo and no card
 * digits. Otherwise the image and digits come from the wallet's offer card, and "*???? " is used
 * when no card is attached.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PCard;
import com.veldavik.mobile.pplibrary.utils.PParkerZoneCash;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

public class ParkerZoneCashListAdapter extends AutoSizeListAdapter<PParkerZoneCash>{
    public ParkerZoneCashListAdapter(final Context context){
        super(context, R.layout.parker_zonecash_offer_row);
    }

    @NonNull
    @Override
    public View getView(final int position, View view,@NonNull final ViewGroup parent){
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.parker_zonecash_offer_row, parent, false);
        }
        setupViews(position,view);
        return view;
    }

    private void setupViews(final int position, final View view){
        final PParkerZoneCash walletElement = getItem(position);

        final ImageView fundingSourceImage = (ImageView) view.findViewById(R.id.fundingSourceImage);

        //If it has a paypal ID associated to it then its linked to paypal and we wont have an offercard. Use the paypal image
        //Otherwise use the appropriate card image
        if (walletElement.getPaypalId() != null){
            fundingSourceImage.setImageResource(R.drawable.paypal_logo_white);
        }else{
            fundingSourceImage.setImageResource(PCard.getResourceForCardType(walletElement.getOfferCard()));
        }

        ((TextView)view.findViewById(R.id.walletName)).setText(walletElement.getName());
        String walletInfo = "";
        // Without PayPal, a card ending 1234 adds the prefix "*1234 ", and a wallet with no offer
        // card adds "*???? ". PayPal wallets get no prefix.
        if (walletElement.getPaypalId() == null){
            if ( walletElement.getPaypalId() == null && walletElement.getOfferCard() != null){
                walletInfo += "*" + walletElement.getOfferCard().getCardTail() + " ";
            }else if ( walletElement.getPaypalId() == null ){
                walletInfo += "*???? ";
            }
        }
        // The balance string is parsed as integer cents before ViewUtils formats it, so a
        // non-numeric balance throws NumberFormatException. The balance label and a space come
        // before the amount.
        walletInfo += Strings.get(R.string.zcb_current_balance).concat(" ").concat(ViewUtils.getDollarsFromCents(Integer.parseInt(walletElement.getBalanceInCents())));
        ((TextView)view.findViewById(R.id.walletInfo)).setText(walletInfo);

    }
}
