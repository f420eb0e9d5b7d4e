/*
 * Parses one fare JSON object into its id, name, label, number and multi-ticket flag, plus the
 * PTTicket and PZoneCashOffer lists nested under "tickets" and "zonecashoffers". The raw JSON text
 * is kept and returned by toString. Fields are set once in the constructor through private
 * setters. The list getters return the lists the object holds, not copies.
 */
package com.veldavik.mobile.pplibrary.transit.utils;

import com.veldavik.mobile.pplibrary.utils.PZoneCashOffer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTFare {

    private String id;
    private String name;
    private String label;
    private int number;
    private boolean multiTicket;

    private final List<PTTicket> tickets;
    private final List<PZoneCashOffer> zonecashoffers;

    private final String fareData;

    public PTFare(JSONObject faredata) throws JSONException {

        tickets = new ArrayList<>();
        zonecashoffers = new ArrayList<>();

        fareData = faredata.toString();

        // Absent keys fall back: id to null, and name and label to the empty string, which
        // FareBuilder treats as "no label".
        this.setId(faredata.has("id") ? faredata.getString("id") : null);
        this.setName(faredata.has("name") ? faredata.getString("name") : "");
        this.setLabel(faredata.has("label") ? faredata.getString("label") : "");
        // "multiticket" is read as an int and becomes true for any non-zero value, so 2 gives true
        // and a missing key gives false.
        this.setMultiTicket(faredata.optInt("multiticket", 0));
        this.setNumber(faredata.optInt("number", 0));

        final JSONArray ticketsarray = faredata.optJSONArray("tickets");

        if (ticketsarray != null && ticketsarray.length() > 0) {

            for (int i = 0; i < ticketsarray.length(); i++) {

                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                final JSONObject jsonObject = ticketsarray.optJSONObject(i);
                if (jsonObject != null) {
                    tickets.add(new PTTicket(jsonObject));
                }
            }
        }

        final JSONArray zonecashofferarray = faredata.optJSONArray("zonecashoffers");

        if (zonecashofferarray != null && zonecashofferarray.length() > 0) {

            for (int i = 0; i < zonecashofferarray.length(); i++) {

                final JSONObject jsonObject = zonecashofferarray.optJSONObject(i);
                zonecashoffers.add(new PZoneCashOffer(jsonObject));
            }
        }
    }

    @Override
    public String toString() {
        return this.fareData;
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public List<PTTicket> getTickets() {
        return tickets;
    }

    public List<PZoneCashOffer> getZoneCashOffers() {
        return zonecashoffers;
    }

    public String getLabel() {
        return label;
    }

    private void setLabel(String label) {
        this.label = label;
    }

    public boolean isMultiTicket() {
        return multiTicket;
    }

    private void setMultiTicket(int multiTicket) {
        this.multiTicket = multiTicket != 0;
    }

    public int getNumber() {
        return number;
    }

    private void setNumber(int number) {
        this.number = number;
    }
}
