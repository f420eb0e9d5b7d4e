/*
 * Lists the zone cash offers held in Session that the caller has not marked unbuyable, and starts
 * a purchase for the one the user taps. The chosen offer's buy amount, value and id go to
 * PaymentMethodActivity under request code 114. Any result other than RESULT_CANCELED finishes
 * this screen, while back navigation reports RESULT_CANCELED to the caller. A help button shows a
 * swipe overlay that hides again when tapped.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.adapters.ZoneCashOfferListAdapter;
import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;
import com.veldavik.mobile.pplibrary.utils.PZoneCashOffer;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

public class ZoneCashOfferListActivity extends PActivity
{

    private ZoneCashOfferListAdapter offerListAdapter;
    private ArrayList<String> unbuyableOffers;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_offer_list);
        setupUI(findViewById(R.id.parent));
        initComponents();
        loadOperatorZoneCashOffers();

    }

    private void initComponents()
    {
        // getExtras() must be non-null here. When the key is absent, unbuyableOffers stays null
        // and the filter excludes nothing.
        Bundle extras = getIntent().getExtras();
        if(extras.containsKey("unbuyableOffers"))
            unbuyableOffers = extras.getStringArrayList("unbuyableOffers");

        // Each clickable row view must carry its Integer list position as its tag, which selects
        // the offer passed on.
        offerListAdapter = new ZoneCashOfferListAdapter(this, view -> chooseFundingSource(offerListAdapter.getItem((Integer) view.getTag())));

        ((AutoSizeListView) findViewById(R.id.offer_list)).setAdapter(offerListAdapter);

        Typeface font = ViewUtils.getHelpTypeFace(getApplicationContext());
        TextView overlay = findViewById(R.id.overlay_text);
        overlay.setTypeface(font);
    }

    private void loadOperatorZoneCashOffers()
    {
        // Both clear and addAll go through runOnUiThread. Called from onCreate on the main thread,
        // they run at once and in order.
        runOnUiThread(offerListAdapter::clear);
        // Offers with ids A, B and C plus unbuyableOffers [B] leave A and C.
        final ArrayList<PZoneCashOffer> updatedOffers = Stream.of(Session.getCurrentZoneCashOffers())
                .filter(co -> unbuyableOffers == null || !unbuyableOffers.contains(co.getId()))
                .collect(Collectors.toCollection(() -> new ArrayList<>()));
        runOnUiThread(() -> offerListAdapter.addAll(updatedOffers));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        //Indicates that we've finished purchasing a PZoneCash at some level
        if (resultCode != RESULT_CANCELED)
        {
            // requestCode is not checked, so a non-cancelled result from any started activity ends
            // this screen.
            finish();
        }
    }

    private void chooseFundingSource(final PZoneCashOffer zc)
    {
        Intent chooseFundingIntent = new Intent(this, PaymentMethodActivity.class);
        chooseFundingIntent.putExtra("zcPurchaseFlow", true);
        chooseFundingIntent.putExtra("offerBuyAmount", zc.getBuyAmountInCents());
        chooseFundingIntent.putExtra("offerValue", zc.getValueIncents());
        chooseFundingIntent.putExtra("offerId", zc.getId());
        startActivityForResult(chooseFundingIntent, 114);
    }

    @Override
    public void navigateBack() {
        Intent returnIntent = new Intent();
        // Lets the caller tell a back press apart from a finished purchase.
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    public void onHelpClick(View view)
    {
        setViewVisibility(findViewById(R.id.swipe_overlay), true);
        // bringToFront draws the overlay above the offer list.
        runOnUiThread(() -> findViewById(R.id.swipe_overlay).bringToFront());
    }

    public void onOverlayClicked(View view) {
        // The tapped view is the overlay itself, so it hides itself.
        setViewVisibility(view, false);
    }
}
