package com.veldavik.mobile.pplibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.veldavik.mobile.pplibrary.adapters.PEligibilityListAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An eligibility deal (getallavailabledeals / getidentifiers data[] item), or a header row of the
 * deal list. The verification type logo is downloaded later on demand, as PMerchant does.
 */
public class PEligibility {

    private final boolean header;
    private final String headerName;

    private String defaultValue;
    private String identifier;
    private String signupInstruction;
    private String verificationId;
    private String verificationDescription;
    private String verificationTypeLogoUrl;
    private String partnerName;
    private String validFrom;
    private String validTo;
    private JSONObject discountDetails;
    private String typeName;
    private String rate;

    private Bitmap verificationTypeLogo;
    private PEligibilityListAdapter adapter;

    /**
     * A header row that shows only the given text.
     */
    public PEligibility(String headerName) {
        this.header = true;
        this.headerName = headerName;
    }

    /**
     * Missing or JSON null fields stay null; "default" is null for a deal the parker is not
     * enrolled in, "0" for an enrolled deal and "1" for the active one. discount_details may come
     * as an object or as JSON text (unreadable text counts as none); its type_name and rate
     * describe the discount.
     */
    public PEligibility(JSONObject deal) {
        this.header = false;
        this.headerName = null;
        defaultValue = optText(deal, "default");
        identifier = optText(deal, "identifier");
        signupInstruction = optText(deal, "signup_instruction");
        verificationId = optText(deal, "verification_id");
        verificationDescription = optText(deal, "verification_description");
        verificationTypeLogoUrl = optText(deal, "vt_logo");
        partnerName = optText(deal, "partner_name");
        validFrom = optText(deal, "valid_from");
        validTo = optText(deal, "valid_to");

        Object details = deal.opt("discount_details");
        if (details instanceof JSONObject) {
            discountDetails = (JSONObject) details;
        } else if (details instanceof String) {
            try {
                discountDetails = new JSONObject((String) details);
            } catch (JSONException e) {
                PLog.e("unreadable discount_details: " + details);
            }
        }
        if (discountDetails != null) {
            typeName = optText(discountDetails, "type_name");
            rate = optText(discountDetails, "rate");
        }
    }

    private static String optText(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public boolean isHeader() {
        return header;
    }

    public String getHeaderName() {
        return headerName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getSignup_instruction() {
        return signupInstruction;
    }

    public String getVerification_id() {
        return verificationId;
    }

    public String getVerificationDescription() {
        return verificationDescription;
    }

    public String getVerificationType_logo_url() {
        return verificationTypeLogoUrl;
    }

    public Bitmap getVerificationType_logo() {
        return verificationTypeLogo;
    }

    public String getPartner_name() {
        return partnerName;
    }

    public String getValid_from() {
        return validFrom;
    }

    public String getValid_to() {
        return validTo;
    }

    public JSONObject getDiscount_details_JSON() {
        return discountDetails;
    }

    /**
     * "percentage", "flat" (rate in cents), "newticket" or "directticket".
     */
    public String getType_name() {
        return typeName;
    }

    public String getRate() {
        return rate;
    }

    /**
     * The adapter is kept so a finished download can refresh the list. A null or empty URL starts
     * no download, and the logo stays null.
     */
    public void loadImage(PEligibilityListAdapter adapter) {
        this.adapter = adapter;

        if (verificationTypeLogoUrl != null && !verificationTypeLogoUrl.equals("")) {
            new ImageLoadTask().execute(verificationTypeLogoUrl);
        }
    }

    /**
     * doInBackground runs off the main thread; onPostExecute runs on the UI thread, so the logo is
     * assigned and the adapter notified there.
     */
    private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                conn.setDoInput(true);
                conn.connect();
                try (InputStream is = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(is);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                PLog.i("ImageLoadTask", "Successfully loaded image");
                verificationTypeLogo = bitmap;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                PLog.i("ImageLoadTask", "Failed to load image");
            }
        }
    }
}
