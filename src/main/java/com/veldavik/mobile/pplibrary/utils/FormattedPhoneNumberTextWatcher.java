package com.veldavik.mobile.pplibrary.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

/**
 * Reformats a phone field as the user types, through PhoneNumberUtils.formatPhoneNumber (the
 * libphonenumber as-you-type formatter for the chosen country). The cursor stays after the same
 * number of digits. Deleting a formatting character alone also deletes the digit before it, so
 * the user can always erase.
 */
public class FormattedPhoneNumberTextWatcher implements TextWatcher {

    private boolean selfChange = false;
    private boolean deletedSeparator = false;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!selfChange) {
            deletedSeparator = count == 1 && after == 0 && !Character.isDigit(s.charAt(start));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (selfChange) {
            return;
        }
        int cursor = Selection.getSelectionEnd(s);
        if (cursor < 0 || cursor > s.length()) {
            cursor = s.length();
        }
        String beforeCursor = s.subSequence(0, cursor).toString();
        String digitsBeforeCursor = PhoneNumberUtils.deformatPhoneNumber(beforeCursor);
        String digitsAfterCursor = PhoneNumberUtils.deformatPhoneNumber(s.subSequence(cursor, s.length()).toString());
        if (deletedSeparator && digitsBeforeCursor.length() > 0) {
            digitsBeforeCursor = digitsBeforeCursor.substring(0, digitsBeforeCursor.length() - 1);
        }
        deletedSeparator = false;

        String formatted = PhoneNumberUtils.formatPhoneNumber(digitsBeforeCursor + digitsAfterCursor);

        // The new cursor goes right after the same count of digits as before.
        int newCursor = formatted.length();
        int digitsSeen = 0;
        if (digitsBeforeCursor.length() == 0) {
            newCursor = 0;
        } else {
            for (int i = 0; i < formatted.length(); i++) {
                if (Character.isDigit(formatted.charAt(i)) && ++digitsSeen == digitsBeforeCursor.length()) {
                    newCursor = i + 1;
                    break;
                }
            }
        }

        selfChange = true;
        if (!formatted.equals(s.toString())) {
            s.replace(0, s.length(), formatted, 0, formatted.length());
        }
        Selection.setSelection(s, Math.min(newCursor, s.length()));
        selfChange = false;
    }
}
