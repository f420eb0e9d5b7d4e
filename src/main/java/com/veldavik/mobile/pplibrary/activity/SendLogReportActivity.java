/*
 * Collects a free-text description, device details and a capped dump of Logcat, and posts them to
 * the log endpoint. onSendLogClick runs the whole request, readLog included, on a worker thread.
 * It hands the parsed reply, or null on any failure, to parseSendResponse, which shows an error or
 * a confirmation.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.server.PRestService;
import com.veldavik.mobile.pplibrary.server.utils.RestService;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONObject;

/**
 * Sends a problem report to the log endpoint: the parker's description, the phone details and the
 * app's log, which PLog writes to Logcat.
 */
public class SendLogReportActivity extends PActivity {

    private static final String TAG = "SendLogReportActivity";

    /**
     * Only the newest part of a long log is sent.
     */
    private static final int MAX_LOG_CHARS = 200000;

    /**
     * Free-text description; it is trimmed but may be empty, since nothing checks it before
     * sending.
     */
    private EditText descriptionTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_log_report);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        // Opened from help or home, the screen shows a back button. Otherwise it shows the side
        // menu.
        setMenuEnabled(!activityParams.getBoolean("fromHelpActivity", false) && !activityParams.getBoolean("fromHomeActivity", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);
        descriptionTextBox = findViewById(R.id.logDescriptionTextBox);
    }

    /**
     * The request, including reading Logcat, runs on a new thread. Any exception while building,
     * sending or parsing leaves response null, which parseSendResponse treats as a failure.
     */
    public void onSendLogClick(View view) {
        final String description = descriptionTextBox.getText().toString().trim();
        showSpinner(Strings.get(R.string.slr_sending));
        new Thread(() -> {
            JSONObject response = null;
            try {
                RestService service = new RestService(PRestService.getPlogbackUrl());
                service.addParam("description", description);
                service.addParam("phonedetailjson", ViewUtils.getPhoneDetails());
                service.addParam("log", readLog());
                service.execute();
                response = new JSONObject(service.getResponse());
            } catch (Exception e) {
                e.printStackTrace();
            }
            parseSendResponse(response);
        }).start();
    }

    private void parseSendResponse(final JSONObject response) {
        hideSpinner();
        // optInt gives 0 for a missing status, so a reply without one takes the error path, just
        // like a null reply.
        if (response == null || response.optInt("status") != 200) {
            ViewUtils.showApiErrorMessage(response);
            return;
        }
        // With the side menu the screen stays open for another report and only the text is
        // cleared; otherwise the alert's callback leaves the screen.
        ViewUtils.alert(this, Strings.get(R.string.slr_sent_title), Strings.get(R.string.slr_sent_message), () -> {
            if (menuEnabled) {
                descriptionTextBox.setText("");
            } else {
                navigateBack();
            }
        });
    }

    /**
     * This process's Logcat entries, oldest first. Empty when Logcat cannot be read.
     */
    private String readLog() {
        StringBuilder log = new StringBuilder();
        try {
            // -d dumps the current buffer and exits, so the read loop ends; -v time puts a
            // timestamp on each line.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            // On a read error the lines read so far are still returned, capped like a full log.
            PLog.e(TAG, "Could not read the log: " + e.getMessage());
        }
        // Keeps the tail. For a 250000-char log the substring starts at index 50000, so the last
        // 200000 chars are sent; the cut can fall inside a line.
        return log.length() > MAX_LOG_CHARS ? log.substring(log.length() - MAX_LOG_CHARS) : log.toString();
    }
}
