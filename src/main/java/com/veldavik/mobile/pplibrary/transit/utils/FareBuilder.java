/*
 * Fills a LinearLayout in the given activity with one inflated item per PTFare. Each item has a
 * button showing the fare name and a label that is shown only for fares whose label is non-empty.
 * A click is passed back to the caller through FareButtonAction, together with the fare that
 * button was built for. The layout is cleared on each call, so a new call replaces the earlier
 * buttons.
 */
package com.veldavik.mobile.pplibrary.transit.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.i18n.PPTextView;

import java.util.ArrayList;

public class FareBuilder {

    private final PActivity pactivity;

    public FareBuilder(PActivity pactivity) {
        this.pactivity = pactivity;
    }

    public void buildFareButtons(ArrayList<PTFare> fares, int viewId, FareButtonAction fareButtonAction) {

        // The id is looked up in the activity's current content; if nothing matches, the method
        // does nothing.
        final LinearLayout mainLayout = (LinearLayout) pactivity.findViewById(viewId);

        if (mainLayout != null) {

            mainLayout.removeAllViews();

            // A null or empty list leaves the layout empty after it is cleared.
            if (fares != null && fares.size() > 0) {

                for (PTFare ptFare : fares) {
                    final View buttonView = buildFareItem(ptFare, fareButtonAction);
                    mainLayout.addView(buttonView);
                }
            }
        }
    }

    private View buildFareItem(final PTFare ptFare, final FareButtonAction fareButtonAction) {

        final LayoutInflater inflater = (LayoutInflater) pactivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the item is attached only when buildFareButtons adds it to
        // the layout.
        final View fareItemView = inflater.inflate(R.layout.transit_fare_item, null);

        final Button fareButton = (Button) fareItemView.findViewById(R.id.fareButton);
        final PPTextView fareLabel = (PPTextView) fareItemView.findViewById(R.id.farelabel);

        if (!"".equals(ptFare.getLabel())) {
            fareLabel.setText(ptFare.getLabel());
            fareLabel.setVisibility(View.VISIBLE);
        }

        // The lambda captures this ptFare, so each button reports its own fare.
        fareButton.setOnClickListener(v -> fareButtonAction.onFareButtonClick(v, ptFare));

        fareButton.setText(ptFare.getName());

        return fareItemView;

    }

    @FunctionalInterface
    public interface FareButtonAction {

        void onFareButtonClick(View v, PTFare ptFare);
    }
}
