/*
 * Exposes methods that JavaScript in a WebView can call, forwarding them to the owning
 * citation-payment activity; such calls arrive off the main thread, so UI work is posted through
 * runOnUiThread.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.veldavik.mobile.pplibrary.activity.PayCitationActivity;
import com.veldavik.mobile.pplibrary.widget.PayCitationWebView;

public class WebAppInterface {
    private final PayCitationActivity parent;
    private final Handler handler = new Handler();

    public WebAppInterface(PayCitationActivity parent) {
        this.parent = parent;
    }

    @JavascriptInterface
    public void setHeading(String newTitle) {
        parent.runOnUiThread(() -> parent.setHeading(newTitle));
    }

    @JavascriptInterface
    public void attachFiles() {
        // The document picker opens only when the web view reports file upload as unavailable, and
        // then 500 ms later; otherwise the call does nothing.
        if (!PayCitationWebView.isFileUploadAvailable()) {
            handler.postDelayed(() -> parent.runOnUiThread(parent::showDocumentPickerDialog), 500);
        }
    }

    @JavascriptInterface
    public void doneWithTicketing() {
        parent.finish();
    }
}
