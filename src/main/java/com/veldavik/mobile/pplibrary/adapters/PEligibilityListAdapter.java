/*
 * Builds rows for an eligibility list in which some entries are headers. getItemViewType reads
 * each entry's header flag, and getView then builds either a header row showing only the header
 * name or a full row. The full row shows partner, description, validity dates, discount text, icon
 * and an action button. Both kinds are inflated anew on every call, so the recycled view passed in
 * is not used. The action button reports to the listener given at construction, with the entry's
 * data carried in the button's tag.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.utils.PEligibility;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PEligibilityListAdapter extends ArrayAdapter<PEligibility>
{

  private static final int HEADER = 0;
  private static final int SECTION = 1;

  private final LayoutInflater inflater;
  /**
   * This is the same list handed to the base adapter; getItem and getItemViewType index into it
   * directly.
   */
  private final ArrayList<PEligibility> data;
  private final View.OnClickListener activateClickListener;

  public PEligibilityListAdapter(final Context context, final ArrayList<PEligibility> data, final View.OnClickListener activateClickListener)
  {
    super(context, R.layout.eligibility_list_item, data);
    this.activateClickListener = activateClickListener;
    this.data = data;
    this.inflater = LayoutInflater.from(context);
  }

  @NonNull
  @Override
  public View getView(final int position, View view, @NonNull final ViewGroup parent)
  {
    final PEligibility eligibility = getItem(position);

    return (getItemViewType(position) == HEADER) ? getHeaderView(eligibility, parent) : getItemView(eligibility, parent);
  }

  @Override
  public int getItemViewType (final int position)
  {
    // Returns the HEADER or SECTION value: 0 for header entries and 1 otherwise.
    return (data.get(position).isHeader()) ? 0 : 1;
  }

  @Override
  public PEligibility getItem(final int position)
  {
    return data.get(position);
  }

  private View getHeaderView(final PEligibility eligibility, final ViewGroup parent)
  {
    final View view = inflater.inflate(R.layout.eligibility_header, parent, false);
    ((TextView) view.findViewById(R.id.eligibilityHeaderName)).setText(eligibility.getHeaderName());

    return view;
  }

  private View getItemView(final PEligibility eligibility, final ViewGroup parent)
  {
    final View view = inflater.inflate(R.layout.eligibility_list_item,parent,false);
    final TextView partnerName = (TextView) view.findViewById(R.id.eligibilityPartnerName);
    final TextView description = (TextView) view.findViewById(R.id.eligibilityDescription);
    final TextView valid_from = (TextView) view.findViewById(R.id.valid_from_eligibility_data);
    final TextView valid_to = (TextView) view.findViewById(R.id.valid_to_eligibility_data);
    final TextView discount = (TextView) view.findViewById(R.id.eligibilityDiscount);
    final ImageView icon = (ImageView) view.findViewById(R.id.eligibilityIcon);
    final Button activate = (Button) view.findViewById(R.id.activateEligibility);

    partnerName.setText(eligibility.getPartner_name());
    description.setText(eligibility.getVerificationDescription());
    valid_from.setText(" " + eligibility.getValid_from() + " ");
    valid_to.setText(" " + eligibility.getValid_to());
    String formatted_discount = "";
    // Discount text is built only when discount details exist, and it depends on the type name. A
    // type name not listed here leaves the text empty.
    if (eligibility.getDiscount_details_JSON() != null) {
      switch (eligibility.getType_name()) {
        case "percentage":
          formatted_discount = "Discount: " + eligibility.getRate() + "%";
          break;
        case "flat":
          // The rate is read as an integer number of cents, so "250" gives 2.5, printed as
          // "Discount: $ 2.50". A rate that is not an integer string throws NumberFormatException.
          double value = Integer.parseInt(eligibility.getRate()) / (double) 100;
          DecimalFormat df = new DecimalFormat("0.00");
          formatted_discount = "Discount: $ " + df.format(value);
          break;
        case "newticket":
          formatted_discount = "Discount: New Ticket";
          break;
        case "directticket":
          formatted_discount = "Discount: Direct Ticket";
          break;
      }
    }
    discount.setText(formatted_discount);
    // The default value picks the button. Null shows ENROLL, "0" shows ACTIVATE tagged with the
    // identifier, and "1" hides the button. Any other value leaves the button as inflated, with no
    // listener.
    if (eligibility.getDefaultValue() == null){
      // Enrollment data is passed to the click listener as a "<"-separated tag
      activate.setTag(eligibility.getPartner_name()+"<"+eligibility.getVerification_id()+"<"+eligibility.getVerificationType_logo_url()+"<"+eligibility.getSignup_instruction());
      activate.setOnClickListener(activateClickListener);
      activate.setText("ENROLL");
    } else if((eligibility.getDefaultValue()).equals("0")) {
      activate.setTag(eligibility.getIdentifier());
      activate.setOnClickListener(activateClickListener);
      activate.setText("ACTIVATE");
    } else if((eligibility.getDefaultValue()).equals("1")) {
      activate.setVisibility(View.GONE);
    }
    // The transparent drawable leaves the icon blank when no logo bitmap is loaded.
    if (eligibility.getVerificationType_logo() != null){
      icon.setImageBitmap(eligibility.getVerificationType_logo());
    } else {
      icon.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    return view;

  }
}
