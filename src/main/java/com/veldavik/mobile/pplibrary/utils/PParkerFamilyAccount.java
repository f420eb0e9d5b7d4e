/*
 * Wraps a family account JSON object, copying id, name, owner_id and wallet_id into fields at
 * construction while keeping the object itself for getAccountDetails.
 */
package com.veldavik.mobile.pplibrary.utils;

import org.json.JSONObject;

public class PParkerFamilyAccount {

    private final JSONObject familyAccountData;
    private final String id;
    private final String name;
    private final String ownerId;
    private final String walletId;

    public PParkerFamilyAccount(final JSONObject familyAccountData) {
        this.familyAccountData = familyAccountData;
        id = this.familyAccountData.optString("id");
        name = this.familyAccountData.optString("name");
        ownerId = this.familyAccountData.optString("owner_id");
        walletId = this.familyAccountData.optString("wallet_id");
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getWalletId() {
        return walletId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public JSONObject getAccountDetails() {
        // Returns the stored JSONObject itself; changes made through it do not update the fields
        // already read at construction.
        return familyAccountData;
    }

}
