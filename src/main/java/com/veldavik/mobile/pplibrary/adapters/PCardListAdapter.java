/*
 * Binds saved payment cards to card_list_item rows, reusing a recycled row when one is passed in.
 * getView tags the row with the card id and then sets three things in turn: the type icon with
 * dimming for cards whose type is not accepted, the description text, and the in-use label.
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
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.Arrays;
import java.util.List;

public class PCardListAdapter extends AutoSizeListAdapter<PCard> {

    private final List<String> acceptedCardTypes;
    private final boolean allowAllCards;

    public PCardListAdapter(final Context context,final String[] acceptedCardTypes, final boolean allowAllCards){
        super(context, R.layout.card_list_item);
        // Wraps the caller's array. setCardType lowercases only the card's type before looking it
        // up, so entries here match only if they are already lowercase.
        this.acceptedCardTypes = Arrays.asList(acceptedCardTypes);
        this.allowAllCards = allowAllCards;
    }

    @NonNull
    @Override
    public View getView(final int position, View view,@NonNull final ViewGroup parent){
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.card_list_item,parent,false);
        }
        final PCard card = getItem(position);
        view.setTag(card.getId());

        view = setCardType(view,card);
        setCardDescriptionText(view,card);
        setDefaultCardInUseText(view,card);
        return view;
    }

    private View setCardType(final View view, final PCard card){
        ((ImageView)view.findViewById(R.id.cardTypeImage)).setImageResource(PCard.getResourceForCardType(card));
        // A "Visa" card is looked up as "visa". If it is absent and allowAllCards is false, the
        // row is drawn at 30% opacity. The else branch resets the opacity because a recycled row
        // may still carry the dimmed value from an earlier card.
        if (!acceptedCardTypes.contains(card.getCardType().toLowerCase()) && !allowAllCards){
            view.setAlpha(.3f);
        }else{
            view.setAlpha(1f);
        }
        return view;
    }

    private void setCardDescriptionText(final View view, final PCard card){
        final TextView cardDescription = ((TextView) view.findViewById(R.id.cardDescriptionText));
        // A null, empty or whitespace-only name falls back to the formatted text built from the
        // card type and last digits.
        if (card.getCardName() != null && !card.getCardName().trim().equals("")){
            cardDescription.setText(card.getCardName());
        }else{
            cardDescription.setText(Strings.get(R.string.ph_card_info,card.getCardType(),card.getCardTail()));
        }
        cardDescription.setTypeface(ViewUtils.getDefaultHeavyTypeFace(getContext()));
    }
    
    private void setDefaultCardInUseText(final View view, final PCard card){
        // The label is visible only for the default card while the operator setting
        // "use_default_card" is on. Otherwise it is GONE, which also hides it on a recycled row.
        if (card.isDefault() && Whitelabel.getOperatorSettings().isEnabled("use_default_card")){
            ((TextView)view.findViewById(R.id.cardInUseText)).setVisibility(View.VISIBLE);
        }else{
            ((TextView)view.findViewById(R.id.cardInUseText)).setVisibility(View.GONE);
        }
    }
}
