// Stand-in for zxing-android-embedded's IntentIntegrator: starts the capture activity for result and reads its answer.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

import com.journeyapps.barcodescanner.CaptureActivity;

public class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;

    private final Activity activity;
    private final Intent extras = new Intent();
    private Class<?> captureActivity = CaptureActivity.class;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public IntentIntegrator setPrompt(String prompt) {
        if (prompt != null)
            extras.putExtra("PROMPT_MESSAGE", prompt);
        return this;
    }

    public IntentIntegrator setCaptureActivity(Class<?> captureActivity) {
        this.captureActivity = captureActivity;
        return this;
    }

    public IntentIntegrator setOrientationLocked(boolean locked) {
        extras.putExtra("SCAN_ORIENTATION_LOCKED", locked);
        return this;
    }

    public final void initiateScan() {
        // The real integrator also adds the clear-top and clear-when-task-reset flags to this
        // intent; no flags are set here.
        Intent intent = new Intent(activity, captureActivity).setAction("com.google.zxing.client.android.SCAN");
        intent.putExtras(extras);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE)
            return null;
        if (resultCode == Activity.RESULT_OK && intent != null)
            return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
        return new IntentResult(null);
    }
}
