package com.veldavik.mobile.pplibrary.utils;

import com.veldavik.mobile.pplibrary.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One label/value line of a server confirmation (confirmationitems, historydetailitems, sub-item
 * items). Missing or JSON null parts become "".
 */
public class PConfirmationItem {

    private final String label;
    private final String value;

    public PConfirmationItem(JSONObject item) {
        label = item.isNull("namelabel") ? "" : item.optString("namelabel");
        value = item.isNull("namevalue") ? "" : item.optString("namevalue");
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    /**
     * Joins the items as "label: value" lines for a dialog message. A null or empty array, or one
     * without object entries, gives "".
     */
    public static String messageBuilder(JSONArray items) {
        StringBuilder message = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.optJSONObject(i);
                if (json != null) {
                    PConfirmationItem item = new PConfirmationItem(json);
                    if (message.length() > 0) {
                        message.append("\n");
                    }
                    // An image value (the PayPal logo) is named instead, as the session screen does.
                    String value = item.getValue().startsWith("<img src=") ? Strings.get(R.string.payment_method_paypal) : item.getValue();
                    message.append(item.getLabel()).append(": ").append(value);
                }
            }
        }
        return message.toString();
    }
}
