// Stand-in for card.io's CardIOActivity (camera card scanner): returns at once with the card a test or try has set,
// with the CVV and postal code only when the caller asked for them (as the real scanner, which prompts for them only then), or RESULT_CANCELED when none is set.
// Test hook: CardIOActivity.setScanResult(new CreditCard(number, month, year, cvv, zip, null)); null cancels.
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CardIOActivity extends Activity {
    public static final String EXTRA_REQUIRE_EXPIRY = "io.card.payment.requireExpiry";
    public static final String EXTRA_REQUIRE_CVV = "io.card.payment.requireCVV";
    public static final String EXTRA_REQUIRE_POSTAL_CODE = "io.card.payment.requirePostalCode";
    public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";
    public static final int RESULT_CARD_INFO = 0xca8d10;

    private static volatile CreditCard scanResult;

    /** Test hook: the card the next scans return (null: the user cancels). */
    public static void setScanResult(CreditCard card) {
        scanResult = card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CreditCard card = scanResult;
        if (card == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent intent = getIntent();
            CreditCard result = new CreditCard(card.cardNumber, card.expiryMonth, card.expiryYear,
                    intent.getBooleanExtra(EXTRA_REQUIRE_CVV, false) ? card.cvv : null,
                    intent.getBooleanExtra(EXTRA_REQUIRE_POSTAL_CODE, false) ? card.postalCode : null, null);
            setResult(RESULT_CARD_INFO, new Intent().putExtra(EXTRA_SCAN_RESULT, result));
        }
        finish();
    }
}
