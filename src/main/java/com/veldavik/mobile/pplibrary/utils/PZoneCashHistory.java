/*
 * Holds one zone-cash transaction read with getString/getInt, so every listed key must be present
 * or the constructor throws JSONException. The transaction date is stored as received. The two
 * date getters turn it into display text through ViewUtils on each call.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class PZoneCashHistory {

	private String lpn;
	private String type;
	private int chargeAmtInCents;
	private int creditAmtInCents;
	private int newBalanceAmtInCents;
	private String transactionDate;
	private String tail;
	private String cardType;
    private String usedBy;
	/**
	 * Public and writable from outside, and not read from JSON; it starts false for every item.
	 */
	public boolean isExpanded = false;

	public PZoneCashHistory(JSONObject historyItem) throws JSONException {

		this.lpn = historyItem.getString("lpn");
		this.type = historyItem.getString("type");
		this.chargeAmtInCents = historyItem.getInt("chargeamountincents");
		this.creditAmtInCents = historyItem.getInt("creditamountincents");
		this.newBalanceAmtInCents = historyItem.getInt("newbalance");
		this.transactionDate = historyItem.getString("transactiondate");
		this.tail = historyItem.getString("tail");
		this.cardType = historyItem.getString("cardtype");
        this.usedBy =  historyItem.getString("used_by");
	}
    public String getUsedBy() {
        return this.usedBy;
    }
	public String getLPN() {
		return lpn;
	}

	public String getType() {
		return type;
	}

	public int getChargeAmtInCents() {
		return chargeAmtInCents;
	}

	public int getCreditAmtInCents() {
		return creditAmtInCents;
	}

	public int getNewBalanceAmtInCents() {
		return newBalanceAmtInCents;
	}

	/**
	 * Converts on each call: ViewUtils.getLocalDateFromMysqlDateTime parses the stored text, and
	 * getFriendlyTime formats the result.
	 */
	public String getTransactionDate() {
        return ViewUtils.getFriendlyTime(ViewUtils.getLocalDateFromMysqlDateTime(transactionDate));
	}

    /**
     * Uses a single ViewUtils call instead of the two-step conversion in getTransactionDate.
     */
    public String getTransactionDateFriendly() {
        return ViewUtils.getFriendlyTimeFromMysqlDateTime(transactionDate);
    }

	public String getTail() {
		return tail;
	}

	public String getCardType() {
		return cardType;
	}

}
