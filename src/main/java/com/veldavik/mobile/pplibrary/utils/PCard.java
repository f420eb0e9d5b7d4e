/*
 * Holds a saved card read from the server JSON and passed between screens as a Parcelable. The
 * JSON constructor turns each missing or JSON-null field into "" (the name into null). The Parcel
 * constructor reads the same seven strings in the exact order writeToParcel writes them, so
 * changing one order without the other shifts every field. getResourceForCardType maps the stored
 * type to a brand icon.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldavik.mobile.pplibrary.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved payment card parsed from a paymentmethods.cards[] item. Text fields are never null
 * except the friendly name, which stays null when the server sends none. Parcelable so it can
 * travel as the "card" extra.
 */
public class PCard implements Parcelable {

    private final String id;
    private final String cardType;
    private final String cardTail;
    private final String cardName;
    private final String expMonth;
    private final String expYear;
    private final String cardRank;

    public PCard(JSONObject cardJson) throws JSONException {
        // isNull is true for a missing key as well as for JSON null, so getString runs only when a
        // value is present.
        id = cardJson.isNull("cardid") ? "" : cardJson.getString("cardid");
        cardType = cardJson.isNull("cardtype") ? "" : cardJson.getString("cardtype");
        cardTail = cardJson.isNull("tail") ? "" : cardJson.getString("tail");
        cardName = cardJson.isNull("name") ? null : cardJson.getString("name");
        expMonth = cardJson.isNull("expmonth") ? "" : cardJson.getString("expmonth");
        expYear = cardJson.isNull("expyear") ? "" : cardJson.getString("expyear");
        cardRank = cardJson.isNull("rank") ? "" : cardJson.getString("rank");
    }

    /**
     * The read order must mirror writeToParcel field for field. Strings carry no labels in a
     * Parcel.
     */
    private PCard(Parcel in) {
        id = in.readString();
        cardType = in.readString();
        cardTail = in.readString();
        // writeString accepts null and readString gives it back, so a card without a name keeps a
        // null name after parceling.
        cardName = in.readString();
        expMonth = in.readString();
        expYear = in.readString();
        cardRank = in.readString();
    }

    public static final Creator<PCard> CREATOR = new Creator<PCard>() {
        @Override
        public PCard createFromParcel(Parcel in) {
            return new PCard(in);
        }

        @Override
        public PCard[] newArray(int size) {
            return new PCard[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors or other special objects are in the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(cardType);
        dest.writeString(cardTail);
        dest.writeString(cardName);
        dest.writeString(expMonth);
        dest.writeString(expYear);
        dest.writeString(cardRank);
    }

    public String getId() {
        return id;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardTail() {
        return cardTail;
    }

    public String getCardName() {
        return cardName;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    /**
     * "1" marks the parker's default card.
     */
    public String getCardRank() {
        return cardRank;
    }

    /**
     * Only the exact string "1" counts; "" or any other rank is not the default.
     */
    public boolean isDefault() {
        return "1".equals(cardRank);
    }

    /**
     * The brand icon for the card's type, matched without case. A null card or an unknown type
     * gives 0, which clears an ImageView.
     */
    public static int getResourceForCardType(PCard card) {
        if (card == null) {
            return 0;
        }
        switch (card.getCardType().toLowerCase()) {
            case "visa":
                return R.drawable.card_visa;
            case "mastercard":
                return R.drawable.card_mastercard;
            case "americanexpress":
            // Both the "americanexpress" operator setting used by CardType and the short "amex"
            // get the same icon.
            case "amex":
                return R.drawable.card_amex;
            case "discover":
                return R.drawable.card_discover;
            default:
                return 0;
        }
    }
}
