/*
 * Detects a card's brand from its leading digits against a shared, replaceable table of
 * definitions, then checks and groups the typed number. fromBin and fromNumber both strip
 * non-digits with deformat, take the first definition whose bin pattern matches, and keep the
 * digits with a validity flag. The instance getters read from that definition, or give defaults
 * when no brand matched. The table is static, so setDefinedCardTypes changes every later lookup.
 * Because the first match in list order wins, the order of the table matters when patterns
 * overlap.
 */
package com.veldavik.mobile.pplibrary.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card brand detection and formatting of a typed card number. The brand table has built-in
 * entries for the four accepted brands and can be replaced by the whitelabel app settings
 * (data.cardTypes), each item shaped as {"type": "American Express", "operator_setting":
 * "americanexpress", "bin_regex": "^3[47]", "lengths": [15], "groups": [4, 6, 5], "cvv_regex":
 * "^[0-9]{4}$"}.
 */
public class CardType {

    /**
     * The CVV pattern (three or four digits) for an unknown brand and for a loaded item that has
     * no cvv_regex.
     */
    private static final String ANY_CVV = "^[0-9]{3,4}$";

    /**
     * Starts as the four built-in brands and is only ever swapped whole, never edited in place.
     */
    private static List<Definition> definitions = defaultDefinitions();

    /**
     * Null when no brand matched, and the getters then fall back to "" or ANY_CVV.
     */
    private final Definition definition;
    private final String cardNumber;
    /**
     * Means a brand match for fromBin, and a full check for fromNumber.
     */
    private final boolean valid;

    private CardType(Definition definition, String cardNumber, boolean valid) {
        this.definition = definition;
        this.cardNumber = cardNumber;
        this.valid = valid;
    }

    /**
     * Valid as soon as the leading digits identify a brand.
     */
    public static CardType fromBin(String partialNumber) {
        String digits = deformat(partialNumber);
        // Null for an empty input or for digits that no pattern matches.
        Definition definition = find(digits);
        return new CardType(definition, digits, definition != null);
    }

    /**
     * Valid for a complete number: known brand, allowed length and a correct Luhn check digit.
     */
    public static CardType fromNumber(String number) {
        String digits = deformat(number);
        Definition definition = find(digits);
        boolean valid = false;
        if (definition != null) {
            // True if any allowed length fits. For example, Visa allows 13, 16 or 19 digits, so a
            // 16-digit number passes.
            for (int length : definition.lengths) {
                valid |= length == digits.length();
            }
        }
        // The && short-circuits, so the Luhn check runs only once brand and length have passed.
        return new CardType(definition, digits, valid && passesLuhn(digits));
    }

    /**
     * Digits only, e.g. "4111 1111-1111" gives "411111111111".
     */
    public static String deformat(String number) {
        // A null input gives "", which find turns into no brand.
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    /**
     * Replaces the brand table; an item that cannot be read leaves the table as it was.
     */
    public static void setDefinedCardTypes(JSONArray cardTypes) {
        try {
            // The items are built in a separate list and assigned only after all of them are read,
            // so a failure part way keeps the old table whole.
            List<Definition> loaded = new ArrayList<>();
            for (int i = 0; i < cardTypes.length(); i++) {
                JSONObject item = cardTypes.getJSONObject(i);
                // type, operator_setting, bin_regex, lengths and groups are required, and
                // getString or getJSONArray throw when one is missing. A bad bin_regex throws
                // PatternSyntaxException, which is an IllegalArgumentException, from
                // Pattern.compile.
                loaded.add(new Definition(item.getString("type"), item.getString("operator_setting"),
                        item.getString("bin_regex"), toInts(item.getJSONArray("lengths")),
                        toInts(item.getJSONArray("groups")), item.optString("cvv_regex", ANY_CVV)));
            }
            definitions = loaded;
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * The digits grouped the brand's way ("4111 1111 1111 1111"), cut to its longest length.
     */
    public String format() {
        if (definition == null) {
            return cardNumber;
        }
        int maxLength = 0;
        for (int length : definition.lengths) {
            maxLength = Math.max(maxLength, length);
        }
        // Extra digits are dropped only from the display; cardNumber keeps them.
        String digits = cardNumber.length() > maxLength ? cardNumber.substring(0, maxLength) : cardNumber;
        StringBuilder formatted = new StringBuilder();
        int start = 0;
        // Groups past the table are 4 long. For example, Amex "378282246310005" with groups 4,6,5
        // gives "3782 822463 10005", and the partial "37828" gives "3782 8".
        for (int i = 0; start < digits.length(); i++) {
            int size = i < definition.groups.length ? definition.groups[i] : 4;
            if (formatted.length() > 0) {
                formatted.append(' ');
            }
            // Math.min lets the last group be short for a partial number.
            formatted.append(digits, start, Math.min(digits.length(), start + size));
            start += size;
        }
        return formatted.toString();
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * The brand's display name, "" when unknown.
     */
    public String getType() {
        return definition != null ? definition.type : "";
    }

    /**
     * The brand as named in the operator's accepted card types (lower case), "" when unknown.
     */
    public String getOperatorSetting() {
        return definition != null ? definition.operatorSetting : "";
    }

    public String getCvvRegex() {
        return definition != null ? definition.cvvRegex : ANY_CVV;
    }

    private static Definition find(String digits) {
        // Empty digits return before any matching, so fromBin("") is never valid.
        if (digits.isEmpty()) {
            return null;
        }
        for (Definition definition : definitions) {
            // find() searches the whole string, so the prefix test depends on each pattern's ^
            // anchor.
            if (definition.bin.matcher(digits).find()) {
                return definition;
            }
        }
        return null;
    }

    /**
     * From the rightmost digit, every second digit is doubled, less 9 when above 9. For example,
     * "79927398713" sums to 70, so it passes.
     */
    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        // An empty string sums to 0, so the length test is what rejects it.
        return digits.length() > 0 && sum % 10 == 0;
    }

    /**
     * getInt throws JSONException for an element that is not a number.
     */
    private static int[] toInts(JSONArray array) throws JSONException {
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getInt(i);
        }
        return values;
    }

    private static List<Definition> defaultDefinitions() {
        List<Definition> list = new ArrayList<>();
        list.add(new Definition("Visa", "visa", "^4", new int[]{13, 16, 19}, new int[]{4, 4, 4, 4, 3}, "^[0-9]{3}$"));
        list.add(new Definition("Mastercard", "mastercard", "^(5[1-5]|2[2-7])", new int[]{16}, new int[]{4, 4, 4, 4}, "^[0-9]{3}$"));
        list.add(new Definition("American Express", "americanexpress", "^3[47]", new int[]{15}, new int[]{4, 6, 5}, "^[0-9]{4}$"));
        list.add(new Definition("Discover", "discover", "^(6011|65|64[4-9]|622)", new int[]{16, 19}, new int[]{4, 4, 4, 4, 3}, "^[0-9]{3}$"));
        return list;
    }

    private static class Definition {
        final String type;
        final String operatorSetting;
        final Pattern bin;
        final int[] lengths;
        final int[] groups;
        final String cvvRegex;

        Definition(String type, String operatorSetting, String binRegex, int[] lengths, int[] groups, String cvvRegex) {
            this.type = type;
            this.operatorSetting = operatorSetting;
            // Compiled once here so each lookup reuses the pattern. An invalid regex fails at
            // construction.
            this.bin = Pattern.compile(binRegex);
            this.lengths = lengths;
            this.groups = groups;
            this.cvvRegex = cvvRegex;
        }
    }
}
