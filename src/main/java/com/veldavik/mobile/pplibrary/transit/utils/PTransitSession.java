/*
 * Parses a transit session JSON object into fare id and name, a purchase id, start and end times
 * under both the plain and "_utc" keys, confirmation items and PTTicket entries. The raw JSON is
 * kept for toString. The encrypted session, unencrypted session and "mac" values are private and
 * are read only by getSessionStringToSend, which builds the string handed back to the caller. All
 * values are fixed in the constructor. Absent keys become empty strings, because every scalar is
 * read with optString.
 */
package com.veldavik.mobile.pplibrary.transit.utils;

import com.veldavik.mobile.pplibrary.utils.PConfirmationItem;
import com.veldavik.mobile.pplibrary.utils.PLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTransitSession {

    private final String sessionData;
    private final List<PConfirmationItem> confirmationItems;
    private final List<PTTicket> tickets;

    private final String fareId;
    private final String fareName;
    private final String ticketsPurchaseId;
    private final String startTime;
    private final String endTime;
    private final String startTimeUTC;
    private final String endTimeUTC;
    private String encryptedSession;
    private String unEncryptedSession;
    private String authentication;
    private String appUuid;

    public PTransitSession(JSONObject jsonObject) throws JSONException {

        confirmationItems = new ArrayList<>();
        tickets = new ArrayList<>();

        sessionData = jsonObject.toString();

        // Times are stored as the raw strings from the JSON; no parsing or time-zone conversion is
        // done here.
        fareId = jsonObject.optString("fare_id");
        fareName = jsonObject.optString("farename");
        ticketsPurchaseId = jsonObject.optString("ticketspurchase_id");
        startTime = jsonObject.optString("starttime");
        endTime = jsonObject.optString("endtime");
        startTimeUTC = jsonObject.optString("starttime_utc");
        endTimeUTC = jsonObject.optString("endtime_utc");

        // An absent payload key leaves an empty string, which getSessionStringToSend treats the
        // same as a missing value.
        this.setEncryptedSession(jsonObject.optString("encryptedsession"));
        this.setUnEncryptedSession(jsonObject.optString("unencryptedsession"));
        this.setAuthentication(jsonObject.optString("mac"));
        this.setAppUuid(jsonObject.optString("app_uuid"));

        final JSONArray confirmationitemsjson = jsonObject.optJSONArray("confirmationitems");

        if (confirmationitemsjson != null && confirmationitemsjson.length() > 0) {

            for (int i = 0; i < confirmationitemsjson.length(); i++) {

                // Entries that are not JSON objects are skipped, both in this loop and in the
                // tickets loop below.
                final JSONObject jsonitem = confirmationitemsjson.optJSONObject(i);
                if (jsonitem != null) {
                    confirmationItems.add(new PConfirmationItem(jsonitem));
                }
            }
        }

        final JSONArray ticketsarray = jsonObject.optJSONArray("tickets");

        if (ticketsarray != null && ticketsarray.length() > 0) {

            for (int i = 0; i < ticketsarray.length(); i++) {

                final JSONObject ticketjson = ticketsarray.optJSONObject(i);
                if (ticketjson != null) {
                    tickets.add(new PTTicket(ticketjson));
                }
            }
        }
    }

    @Override
    public String toString() {
        return this.sessionData;
    }

    public String getFareId() {
        return fareId;
    }

    public String getFareName() {
        return fareName;
    }

    public String getTicketsPurchaseId() {
        // Logs the id on every call, so each read shows up in the log.
        PLog.i("entry id => " + ticketsPurchaseId);
        return ticketsPurchaseId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTimeInUTC() {
        return startTimeUTC;
    }

    public String getEndTimeInUTC() {
        return endTimeUTC;
    }

    private String getEncryptedSession() {
        return encryptedSession;
    }

    private void setEncryptedSession(String encryptedSession) {
        this.encryptedSession = encryptedSession;
    }

    private String getUnEncryptedSession() {
        return unEncryptedSession;
    }

    private void setUnEncryptedSession(String unEncryptedSession) {
        this.unEncryptedSession = unEncryptedSession;
    }

    private String getAuthentication() {
        return authentication;
    }

    private void setAuthentication(String authentication) {
        this.authentication = authentication;
    }

    public List<PConfirmationItem> getConfirmationItems() {
        return confirmationItems;
    }

    public List<PTTicket> getTickets() {
        return tickets;
    }

    public String getAppUuid() {
        return appUuid;
    }

    private void setAppUuid(String appUuid) {
        this.appUuid = appUuid;
    }

    /**
     * Returns the session payload wrapped between two copies of the separator.
     */
    public String getSessionStringToSend(String asSeperator, boolean appendMAC) {
        final StringBuilder builder = new StringBuilder();

        String encryptSession = "";

        // The encrypted session is used when it is non-empty. Otherwise the unencrypted one is
        // used even if it is also empty, and the result is then just the two separators.
        if (getEncryptedSession() != null && !"".equals(getEncryptedSession())) {
            encryptSession += getEncryptedSession();
        } else {
            encryptSession += getUnEncryptedSession();
        }

        // The MAC is prefixed with an underscore only when it is requested and non-empty. For
        // example, separator "|", MAC "m1" and encrypted "abc" give "|m1_abc|", or "|abc|" when
        // appendMAC is false.
        if (appendMAC && getAuthentication() != null && !"".equals(getAuthentication())) {
            encryptSession = getAuthentication() + "_" + encryptSession;
        }

        return builder.append(asSeperator).append(encryptSession).append(asSeperator).toString();
    }
}
