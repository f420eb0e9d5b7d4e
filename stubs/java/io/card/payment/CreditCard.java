// Stand-in for card.io's CreditCard: the card a scan returns (number, expiry, cvv, postal code), parcelable as the real one.
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CreditCard implements Parcelable {
    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;
    public String cvv;
    public String postalCode;
    public String cardholderName;

    public CreditCard() {
    }

    public CreditCard(String number, int month, int year, String code, String postalCode, String cardholderName) {
        this.cardNumber = number;
        this.expiryMonth = month;
        this.expiryYear = year;
        this.cvv = code;
        this.postalCode = postalCode;
        this.cardholderName = cardholderName;
    }

    public CardType getCardType() {
        return CardType.fromCardNumber(cardNumber);
    }

    public String getLastFourDigitsOfCardNumber() {
        return cardNumber != null && cardNumber.length() >= 4 ? cardNumber.substring(cardNumber.length() - 4) : "";
    }

    public String getRedactedCardNumber() {
        if (cardNumber == null)
            return "";
        StringBuilder redacted = new StringBuilder();
        for (int i = 0; i < cardNumber.length() - 4; i++)
            redacted.append('\u2022');
        return group(redacted + getLastFourDigitsOfCardNumber());
    }

    public String getFormattedCardNumber() {
        return cardNumber != null ? group(cardNumber) : "";
    }

    /** AmEx numbers are grouped 4-6-5, other 16-digit numbers 4-4-4-4; other lengths stay as they are. */
    private String group(String digits) {
        int[] groups = digits.length() == 15 && getCardType() == CardType.AMEX ? new int[]{4, 6, 5}
                : digits.length() == 16 ? new int[]{4, 4, 4, 4} : new int[]{digits.length()};
        StringBuilder grouped = new StringBuilder();
        int start = 0;
        for (int size : groups) {
            if (start > 0)
                grouped.append(' ');
            grouped.append(digits, start, start + size);
            start += size;
        }
        return grouped.toString();
    }

    /** A month 1-12 of this year or a later one, up to 15 years ahead. */
    public boolean isExpiryValid() {
        if (expiryMonth < 1 || expiryMonth > 12)
            return false;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR), thisMonth = now.get(Calendar.MONTH) + 1;
        return (expiryYear > thisYear || (expiryYear == thisYear && expiryMonth >= thisMonth)) && expiryYear <= thisYear + 15;
    }

    @Override
    public String toString() {
        return "{" + getCardType() + ": " + getRedactedCardNumber() + "  expiry:" + expiryMonth + "/" + expiryYear + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(cardNumber);
        out.writeInt(expiryMonth);
        out.writeInt(expiryYear);
        out.writeString(cvv);
        out.writeString(postalCode);
        out.writeString(cardholderName);
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in.readString(), in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
