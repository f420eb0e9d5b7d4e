/*
 * Phone number helpers built on libphonenumber. They strip numbers down to digits, re-format them
 * as typed for a region, and check them by length and by the library's validator.
 */
package com.veldavik.mobile.pplibrary.utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public final class PhoneNumberUtils {
    private static final String US_CANADA_PREFIX = "+1";

    static String getPhoneCountryCode() {
        String countryCode = AppData.getString("PHONE_COUNTRY_ISO_CODE");
        if (!LocaleUtils.countryCodeIsValid(countryCode)) {
            countryCode = LocaleUtils.getCountryCode();
        }
        // Uppercasing with Locale.US keeps the ISO code stable under locales with unusual case
        // rules.
        return countryCode.toUpperCase(Locale.US);
    }

    public static String deformatPhoneNumber(String raw) {
        // Removes every non-digit, e.g. "+1 (555) 123-4567" becomes "15551234567".
        return raw.replaceAll("[^0-9]", "");
    }

    public static String formatPhoneNumber(String raw) {
        String countryCode = getPhoneCountryCode();
        return formatPhoneNumber(raw, countryCode);
    }

    public static String formatPhoneNumber(String raw, String countryCode) {
        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
        String enteredChars = PhoneNumberUtils.deformatPhoneNumber(raw);

        String formattedNumber = "";
        // A fresh formatter is fed one digit at a time, and only its output after the last digit
        // is kept; with no digits the result is "".
        for (char c : enteredChars.toCharArray()) {
            formattedNumber = formatter.inputDigit(c);
        }
        return formattedNumber;
    }

    public static boolean phoneNumberIsValid(String number) {
        return phoneNumberIsValid(number, "");
    }

    private static boolean phoneNumberIsValid(String number, String countryCode) {
        String cleanedNumber = PhoneNumberUtils.deformatPhoneNumber(number);
        // Here countryCode is a dialing prefix, not an ISO code: "+1" needs exactly 10 digits, and
        // anything else, including "", needs at least 5.
        switch (countryCode) {
            case US_CANADA_PREFIX:
                return cleanedNumber.length() == 10;
            default:
                return cleanedNumber.length() >= 5;
        }
    }

    public static boolean parsePhoneNumber(String number, String countryCode) {
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // The length check runs first and short-circuits. The parse gets no default region, so
            // countryCode + number must start with "+", otherwise it throws and false is returned.
            return phoneNumberIsValid(number, countryCode) && phoneUtil.isValidNumber(
                    phoneUtil.parse(countryCode + number, null));
        } catch (NumberParseException e) {
            PLog.e("NumberParseException", e.toString());
        }
        return false;
    }
}
