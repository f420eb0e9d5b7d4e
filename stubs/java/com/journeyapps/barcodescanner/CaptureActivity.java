// Stand-in for zxing-android-embedded's CaptureActivity (camera barcode scanner): returns at once with the code a test
// or try has set (RESULT_OK with SCAN_RESULT), or RESULT_CANCELED when none is set.
// Test hook: CaptureActivity.setScanResult("1234567"); null cancels.
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
    private static volatile String scanResult;

    /** Test hook: the contents the next scans return (null: the user cancels). */
    public static void setScanResult(String contents) {
        scanResult = contents;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String contents = scanResult;
        if (contents == null)
            setResult(RESULT_CANCELED);
        else
            setResult(RESULT_OK, new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", contents));
        finish();
    }
}
