/*
 * Shows the number of each recent zone in the result_item text view of the row layout given to the
 * constructor, reusing rows handed back by the list.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PRecentZone;

public class RecentZonesListAdapter extends AutoSizeListAdapter<PRecentZone> {

    private final int resource;

    public RecentZonesListAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        // No holder is kept, so the text view is found again on every call, for new and recycled
        // rows alike.
        TextView text = rowView.findViewById(R.id.result_item);

        text.setText(getItem(position).getNumber());

        return rowView;
    }
}
