/*
 * A screen that shows the result of a validated beacon tap. launch() puts the BeaconResult into
 * the intent; onCreate hides the action bar, reads that extra, then binds the views, splitting the
 * fourth value into business name and content. It closes on its close button or when its FINISH
 * action is broadcast, which HotspotBeaconService sends before each tick it records.
 */
package torvevel.com.hotspotsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import torvevel.com.hotspotsdk.model.BeaconResult;

public class ValidatedParkingActivity extends android.support.v7.app.AppCompatActivity
{
    public final String finishAction = "torvevel.com.hotspotsdk.intent.ValidatedParkingActivity.FINISH";

    private TextView contentView;
    private TextView businessNameView;

    private BeaconResult<Integer, Integer, Integer, String> tickData;
    private Button closeButton;

    private static final String EXTRA_TICK_PARAM = "torvevel.com.hotspotsdk.ValidatedParkingActivity.PARAM";

    public static void launch(Context context, BeaconResult<Integer, Integer, Integer, String> tickData)
    {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
        // the application context.
        Intent launchIntent = new Intent(context, ValidatedParkingActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_TICK_PARAM, tickData);
        context.startActivity(launchIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_validated_parking);
        ActionBar actionBar = super.getSupportActionBar();
        if(actionBar != null){
            actionBar.hide();}
            // readIntentExtras must run before bindViews, which reads tickData; started without
            // the extra, tickData stays null.
            readIntentExtras();
            this.bindViews();
    }

    private void bindViews() {
        this.contentView = (TextView) findViewById(R.id.textViewContent);
        this.businessNameView = (TextView) findViewById(R.id.textViewBussinessName);

        this.closeButton = (Button) findViewById(R.id.btnClose);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The fourth value must contain an '@': the part before it is the business name and the
        // part after it, up to any second '@', is the content. Example: 'Cafe@Parking validated'
        // shows 'Cafe' and 'Parking validated'.
        String[] contentParts = this.tickData.getFourth().split("@");
        this.contentView.setText(contentParts[1]);
        this.businessNameView.setText(contentParts[0]);
    }

    private void readIntentExtras()
    {
        Intent launchIntent = super.getIntent();
        if(launchIntent != null && launchIntent.hasExtra(EXTRA_TICK_PARAM)) {
            this.tickData = (BeaconResult<Integer, Integer, Integer, String>) launchIntent.getSerializableExtra(EXTRA_TICK_PARAM);
        }
    }

    @Override()
    protected void onStart()
    {
        super.onStart();
        IntentFilter finishFilter = new IntentFilter(this.finishAction);
        // The receiver lets the service close this screen before it records a new tick.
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

            if (intent.getAction().equals(finishAction)) {

                finish(); // If action matches finishAction we close current activity: ValidatedParkingActivity
            }

        }
    };
}
