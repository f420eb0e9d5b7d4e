/*
 * ArrayAdapter for a Spinner that uses one layout for the closed view and another for drop-down
 * rows. The closed view writes into a TextView found by id. A drop-down row's root view must
 * itself be a TextView. Each text comes from an optional GetValueCallback, or from the item's
 * toString when no callback is set. The short constructor leaves both callbacks null.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomArrayAdapter<T> extends ArrayAdapter<T>{
    private final int drownDownResourceId;
    private final int spinnerResourceId;
    private final int spinnerTextViewResourceId;
    private GetValueCallback<T> getDropDownValueCallback;
    private GetValueCallback<T> getSpinnerValueCallback;

    public CustomArrayAdapter(Context context, int dropDownResourceId, int spinnerResourceId, int spinnerTextViewResourceId, List<T> objects) {
        // super gets the spinner layout and text id, so ArrayAdapter's own defaults match the
        // closed view.
        super(context, spinnerResourceId, spinnerTextViewResourceId, objects);
        this.drownDownResourceId = dropDownResourceId;
        this.spinnerResourceId = spinnerResourceId;
        this.spinnerTextViewResourceId = spinnerTextViewResourceId;
    }

    public CustomArrayAdapter(Context context, int dropDownResourceId, int spinnerResourceId, int spinnerTextViewResourceId, List<T> objects, GetValueCallback<T> getDropDownValueCallback, GetValueCallback<T> getSpinnerValueCallback){
        this(context, dropDownResourceId, spinnerResourceId, spinnerTextViewResourceId, objects);
        this.getDropDownValueCallback = getDropDownValueCallback;
        this.getSpinnerValueCallback = getSpinnerValueCallback;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        // The whole inflated drop-down layout, or the recycled view, is cast to TextView. A layout
        // whose root is not a TextView fails here.
        TextView holder = (TextView)(convertView != null ? convertView : LayoutInflater.from(this.getContext()).inflate(drownDownResourceId, parent, false));
        if(getDropDownValueCallback != null)
            holder.setText(getDropDownValueCallback.getValue(this.getItem(position)));
        else
            holder.setText(this.getItem(position).toString());
        return holder;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View holder = convertView;
        // A new closed view is inflated only when none is passed in to reuse.
        if(holder == null)
            holder = LayoutInflater.from(this.getContext()).inflate(spinnerResourceId, parent, false);
        // The lookup runs on every bind, because no holder is cached for the closed view.
        TextView textView = (TextView) holder.findViewById(spinnerTextViewResourceId);
        if(getSpinnerValueCallback != null)
            textView.setText(getSpinnerValueCallback.getValue(this.getItem(position)));
        else
            textView.setText(this.getItem(position).toString());

        return holder;
    }

    /**
     * Maps an item to the text shown for it; one instance is used for the drop-down and one for
     * the closed view.
     */
    public interface GetValueCallback<T>{
        String getValue(T object);
    }
}
