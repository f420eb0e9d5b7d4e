/*
 * Immutable record of a family account member built from JSON, whose getContactInfo prefers the
 * email address and falls back to the phone number when the email is blank.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

public class PFamilyAccountMember {

    private final String id;
    private final String name;
    private final String emailAddress;
    private final String phoneNumber;

    public PFamilyAccountMember(final JSONObject object) {
        id = object.optString("id");
        name = object.optString("name");
        emailAddress = object.optString("emailaddress");
        phoneNumber = object.optString("phonenumber");
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getContactInfo() {
        // A missing key is stored as "" and a JSON null can come back from optString as the text
        // "null", so both count as no email; e.g. emailaddress "null" with phonenumber "12345"
        // returns "12345".
        if (emailAddress == null ||
                emailAddress.trim().equals("") ||
                emailAddress.trim().equals("null")) {
            return phoneNumber;
        }
        return emailAddress;
    }
}
