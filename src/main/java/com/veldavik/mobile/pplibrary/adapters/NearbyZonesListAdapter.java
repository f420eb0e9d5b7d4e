/*
 * Nearby-zone list adapter with two row styles, chosen once at construction. The default style
 * shows distance in km, zone name and rate. The availability style shows a favorite icon, name,
 * rate, marker icon, details and pay buttons, and a separator. getView builds the matching
 * ViewHolder when it inflates a row and fills it on each bind. Resizing on data changes comes from
 * AutoSizeListAdapter.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.ZoneItem;

import java.text.DecimalFormat;

public class NearbyZonesListAdapter extends AutoSizeListAdapter<ZoneItem> {
    private final int resourceId;
    private final LayoutInflater inflater;
    /**
     * The flag is fixed, so every recycled row holds the same holder type and the casts in getView
     * stay valid.
     */
    private final boolean availabilityEnabled;
    private static final double FEET_IN_MILES = 5280;
    /**
     * Converts the feet from ZoneItem into kilometres for the distance label.
     */
    private static final double FEET_IN_KILOMETER = 3280.84;

    public NearbyZonesListAdapter(Context context, int resource, boolean availabilityEnabled) {
        super(context, resource);
        this.resourceId = resource;
        this.availabilityEnabled = availabilityEnabled;
        // The context must be an Activity, or this cast throws.
        this.inflater = ((Activity)context).getLayoutInflater();
    }

    @Override @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View holder = convertView;
        if(holder == null){
            holder = inflater.inflate(resourceId, parent, false);
            // The holder type matches the flag, and getView later casts the tag back to that type.
            if(availabilityEnabled)
                holder.setTag(createAvailabilityViewHolder(holder));
            else
                holder.setTag(createDefaultViewHolder(holder));
        }
        // setup view's content.
        if(availabilityEnabled)
            buildAvailabilityView((AvailabilityViewHolder) holder.getTag(), this.getItem(position), position);
        else
            buildDefaultView((DefaultViewHolder) holder.getTag(), this.getItem(position));
        return holder;
    }

    private DefaultViewHolder createDefaultViewHolder(View source){
        DefaultViewHolder holder = new DefaultViewHolder();
        holder.distance = (TextView) source.findViewById(R.id.distance);
        holder.zoneName = (TextView) source.findViewById(R.id.zoneName);
        holder.zoneInfo = (TextView) source.findViewById(R.id.zoneInfo);
        return holder;
    }

    private AvailabilityViewHolder createAvailabilityViewHolder(View source){
        AvailabilityViewHolder holder = new AvailabilityViewHolder();
        holder.favoriteToggle = (ImageView) source.findViewById(R.id.favoriteToggle);
        holder.zoneName = (TextView) source.findViewById(R.id.zoneName);
        holder.zoneInfo = (TextView) source.findViewById(R.id.zoneInfo);
        holder.availabilityIcon = (ImageView) source.findViewById(R.id.availabilityIcon);
        holder.moreDetailsButton = (Button) source.findViewById(R.id.moreDetailsButton);
        holder.payButton = (Button) source.findViewById(R.id.payButton);
        holder.separator = source.findViewById(R.id.separator);
        return holder;
    }

    private void buildDefaultView(DefaultViewHolder holder, ZoneItem item){
        holder.distance.setText(getDistanceString(item));
        holder.zoneName.setText(item.getZoneName());
        holder.zoneInfo.setText(item.getRateDescription());
    }

    private void buildAvailabilityView(AvailabilityViewHolder holder, ZoneItem item, int position){

        holder.favoriteToggle.setImageResource(item.isFavorited() ? R.drawable.favorite_icon_enabled : R.drawable.favorite_icon_disabled);
        // Several views carry the row position in their tag, so anything that reads the tag can
        // find the item.
        holder.favoriteToggle.setTag(position);

        holder.zoneName.setText(item.getZoneName());
        // The bold typeface is set on every bind, not only when the row is created.
        holder.zoneName.setTypeface(ViewUtils.getDefaultBoldTypeFace(getContext()));
        holder.zoneName.setTag(position);
        holder.zoneInfo.setText(item.getRateDescription());

        holder.availabilityIcon.setImageResource(item.getMarkerResource());
        holder.moreDetailsButton.setTag(position);
        // The pay button shows only for paid zones. A recycled row gets GONE set explicitly, so a
        // button from an earlier paid row does not linger.
        if(item.isPaid()) {
            holder.payButton.setVisibility(View.VISIBLE);
            holder.payButton.setTag(position);
        } else
            holder.payButton.setVisibility(View.GONE);
        // Hides the separator on the last row only. With 5 items, positions 0–3 show it and
        // position 4 does not.
        holder.separator.setVisibility(position < this.getCount() - 1 ? View.VISIBLE : View.GONE);
    }

    private String getDistanceString(ZoneItem item){
        // Always one decimal, with grouping, using the default locale's symbols.
        DecimalFormat df = new DecimalFormat("#,##0.0");

        // For example, 16,404.2 ft / 3,280.84 gives "5.0 km", and 3,280,840 ft gives "1,000.0 km".
        return df.format(item.getDistanceInFeet() / FEET_IN_KILOMETER) + " km";
    }

    /**
     * View lookups for a default-style row.
     */
    private static class DefaultViewHolder{
        public TextView distance;
        public TextView zoneName;
        public TextView zoneInfo;
    }

    /**
     * Inherits distance, which the availability path never sets or reads.
     */
    private static class AvailabilityViewHolder extends DefaultViewHolder{
        public ImageView favoriteToggle;
        public ImageView availabilityIcon;
        public Button moreDetailsButton;
        public Button payButton;
        public View separator;
    }
}
