/*
 * Shows each vehicle's full name in rows inflated from the layout id given at construction, which
 * must contain a vehicleName text view; recycled rows are reused.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PVehicle;

public class PVehicleListAdapter extends AutoSizeListAdapter<PVehicle> {
    /**
     * Kept so that getView inflates the same layout that was passed to the base adapter.
     */
    private final int itemResource;

    public PVehicleListAdapter(final Context context, final int row_item_layout){
        super(context,row_item_layout);
        this.itemResource = row_item_layout;
    }

    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull final ViewGroup parent){
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(itemResource,parent,false);

        ((TextView) view.findViewById(R.id.vehicleName)).setText(getItem(position).getFullName());
        return view;
    }
}
