/*
 * Binds place autocomplete results to list rows, showing each result's description in the
 * result_item text view of the row layout passed to the constructor. Rows are recycled through a
 * ViewHolder stored in the view tag, so the text view is looked up only when a row is first
 * inflated.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.GooglePlaceAutocompleteResult;

public class PlacesAutoCompleteAdapter extends AutoSizeListAdapter<GooglePlaceAutocompleteResult> {

    private final int resourceId;
    private final LayoutInflater inflater;

    public PlacesAutoCompleteAdapter(final Context context, final int resourceId) {
        super(context, resourceId);

        this.resourceId = resourceId;

        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
        // A fresh holder is built on every call; on a recycled row it only borrows the text view
        // from the holder already in the tag.
        final ViewHolder viewHolder = new ViewHolder();
        View rowView = convertView;

        if (rowView == null) {
            rowView = inflater.inflate(resourceId, parent, false);
            viewHolder.textView = rowView.findViewById(R.id.result_item);

            rowView.setTag(viewHolder);
        } else {
            viewHolder.textView = ((ViewHolder) rowView.getTag()).textView;
        }

        GooglePlaceAutocompleteResult column = getItem(position);
        // When the item is null the text view is left as it was set before.
        if (column != null) {
            viewHolder.textView.setText(column.getDescription());
        }

        return rowView;
    }

    private static class ViewHolder {
        public TextView textView;
    }
}
