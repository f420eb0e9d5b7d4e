/*
 * Parses one ticket JSON object into display data: id, ticket count, name, a short abbreviation,
 * background and text colours, and a total fee kept as a string. A missing or empty letter or
 * colour value is replaced by the class default, so those three values are never empty. The colour
 * getters add a leading "#" when the stored value lacks one, so the JSON may supply colours with
 * or without it.
 */
package com.veldavik.mobile.pplibrary.transit.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PTTicket {

    private static final String DEFAULT_BACKGROUND_HEX_COLOR = "#00FF00";
    private static final String DEFAULT_LETTER = "T";
    private static final String DEFAULT_TEXT_HEX_COLOR = "#FFFFFF";

    private String id;
    private int numberOfTickets;
    private String name;
    private String abbreviation;
    private String backgroundHexColor;
    private String textHexColor;
    private String totalFeeInCents;

    public PTTicket(JSONObject ticketData) throws JSONException {

        this.setId(ticketData.has("id") ? ticketData.getString("id") : null);
        // getInt throws JSONException when a present value cannot be read as a number, which
        // aborts this constructor and any fare or session parse that called it.
        this.setNumberOfTickets(ticketData.has("numberoftickets") ? ticketData.getInt("numberoftickets") : 0);
        this.setName(ticketData.has("name") ? ticketData.getString("name") : "");
        // The key must be present and non-empty to be used; both an absent key and "" give the
        // default letter.
        this.setAbbreviation(ticketData.has("letter") ? (!"".equals(ticketData.getString("letter")) ? ticketData.getString("letter") : DEFAULT_LETTER) : DEFAULT_LETTER);
        this.setBackgroundHexColor(ticketData.has("backgroundcolor") ? (!"".equals(ticketData.getString("backgroundcolor")) ? ticketData.getString("backgroundcolor") : DEFAULT_BACKGROUND_HEX_COLOR) : DEFAULT_BACKGROUND_HEX_COLOR);
        this.setTextHexColor(ticketData.has("textcolor") ? (!"".equals(ticketData.getString("textcolor")) ? ticketData.getString("textcolor") : DEFAULT_TEXT_HEX_COLOR) : DEFAULT_TEXT_HEX_COLOR);
        // The fee is kept as text, is empty when absent, and is not parsed here.
        this.setTotalFeeInCents(ticketData.has("totaltransitfeeincents") ? ticketData.getString("totaltransitfeeincents") : "");
    }

    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public int getNumberOfTickets() {
        return numberOfTickets;
    }

    private void setNumberOfTickets(int numberOfTickets) {
        this.numberOfTickets = numberOfTickets;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    private void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getBackgroundHexColor() {
        // For example, a stored "FF0000" is returned as "#FF0000", while "#FF0000" is returned
        // unchanged.
        return this.backgroundHexColor.startsWith("#") ? this.backgroundHexColor : "#" + this.backgroundHexColor;

    }

    private void setBackgroundHexColor(String backgroundHexColor) {
        this.backgroundHexColor = backgroundHexColor;
    }

    public String getTextHexColor() {
        return this.textHexColor.startsWith("#") ? this.textHexColor : "#" + this.textHexColor;
    }

    private void setTextHexColor(String textHexColor) {
        this.textHexColor = textHexColor;
    }

    public String getTotalFeeInCents() {
        return totalFeeInCents;
    }

    private void setTotalFeeInCents(String totalFeeInCents) {
        this.totalFeeInCents = totalFeeInCents;
    }
}
