// Stand-in for card.io's CardType: the card brand worked out from the number's prefix.
package io.card.payment;

public enum CardType {
    AMEX("AmEx"),
    DINERSCLUB("DinersClub"),
    DISCOVER("Discover"),
    JCB("JCB"),
    MASTERCARD("MasterCard"),
    VISA("Visa"),
    MAESTRO("Maestro"),
    UNKNOWN("Unknown"),
    INSUFFICIENT_DIGITS("More digits required");

    public final String name;

    CardType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static CardType fromCardNumber(String number) {
        if (number == null || number.length() < 2)
            return INSUFFICIENT_DIGITS;
        int two = Integer.parseInt(number.substring(0, 2));
        int four = number.length() >= 4 ? Integer.parseInt(number.substring(0, 4)) : -1;
        if (two == 34 || two == 37)
            return AMEX;
        if (two == 36 || two == 38 || two == 39 || (four >= 3000 && four <= 3059) || four == 3095)
            return DINERSCLUB;
        if (four == 6011 || two == 65 || (four >= 6440 && four <= 6499))
            return DISCOVER;
        if (four >= 3528 && four <= 3589)
            return JCB;
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720))
            return MASTERCARD;
        if (number.startsWith("4"))
            return VISA;
        if (two == 50 || (two >= 56 && two <= 69))
            return MAESTRO;
        return four < 0 ? INSUFFICIENT_DIGITS : UNKNOWN;
    }
}
