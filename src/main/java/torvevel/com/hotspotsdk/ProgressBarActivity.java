/*
 * A screen shown while a beacon tap is validated and closed by a broadcast. It registers
 * finishReceiver for its FINISH action in onStart and unregisters it in onDestroy.
 * HotspotBeaconService sends that action after a validation attempt, after every qualifying tap
 * reading, and when the tap check fails.
 */
package torvevel.com.hotspotsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

public class ProgressBarActivity extends Activity
{
    /**
     * Must match the action string HotspotBeaconService broadcasts, or the screen is never closed
     * by it.
     */
    public final String finishAction = "torvevel.com.hotspotsdk.intent.ProgressBarActivity.FINISH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_progress_bar);
    }

    @Override()
    protected void onStart()
    {
        super.onStart();
        IntentFilter finishFilter = new IntentFilter(this.finishAction);
        registerReceiver(finishReceiver, finishFilter);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(finishReceiver);
    }


    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // On a matching action the content label is set to DONE and the activity finishes in
            // the same step.
            if (intent.getAction().equals(finishAction)) {
                TextView textViewContent = (TextView) findViewById(R.id.textViewContent);
                textViewContent.setText("DONE");
                finish(); // If action matches finishAction we close current activity: ProgressBarActivity
            }

        }
    };
}
