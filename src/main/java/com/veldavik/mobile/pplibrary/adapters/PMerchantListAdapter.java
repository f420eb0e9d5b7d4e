/*
 * Fills merchant_list_item rows with a merchant's name, distance, address, business types, deal
 * text and image, reusing the recycled row when given. updateRow reads the merchant by position
 * from the list shared with the base adapter. It stores the merchant object as the row's tag, so
 * code holding the row can read it back with getTag.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PMerchant;
import com.veldavik.mobile.pplibrary.utils.ui.ResizableImageView;

import java.util.ArrayList;

public class PMerchantListAdapter extends ArrayAdapter<PMerchant>
{

  private final LayoutInflater inflater;
  private final ArrayList<PMerchant> data;

  public PMerchantListAdapter(final Context context, final ArrayList<PMerchant> data)
  {
    super(context, R.layout.merchant_list_item, data);
    this.data = data;
    this.inflater = LayoutInflater.from(context);
  }

  @NonNull
  @Override
  public View getView(final int position, final View view, @NonNull final ViewGroup parent)
  {
    return updateRow(position, (view == null) ? inflater.inflate(R.layout.merchant_list_item, parent, false) : view);
  }

  private View updateRow(final int position, final View view)
  {
    final PMerchant merchant = data.get(position);
    final TextView partnerName = (TextView) view.findViewById(R.id.merchantPartnerName);
    final TextView distance = (TextView) view.findViewById(R.id.merchantDistance);
    final TextView merchant_address = (TextView) view.findViewById(R.id.merchantAddress);
    final TextView merchant_type = (TextView) view.findViewById(R.id.merchantBusinessTypes);
    final TextView discount = (TextView) view.findViewById(R.id.merchantDeal);
    final ResizableImageView icon = (ResizableImageView) view.findViewById(R.id.merchantIcon);

    discount.setText(merchant.getParkingDeal());
    partnerName.setText(merchant.getMerchantName());
    // Distance is shown as the raw float text, so 1.5f appears as "1.5" with no unit or rounding.
    distance.setText(Float.toString(merchant.getDistance()));
    merchant_address.setText(merchant.getMerchantAddress());
    merchant_type.setText(merchant.getVariety());

    if (merchant.getMerchantImage() != null){
      icon.setImageBitmap(merchant.getMerchantImage());
    } else {
      // Setting the placeholder when there is no bitmap keeps a recycled row from showing the
      // previous merchant's image.
      icon.setImageResource(R.drawable.merchant_placeholder);
    }

      view.setTag(merchant);
    return view;
  }

}
