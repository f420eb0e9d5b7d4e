/*
 * List adapter for family-account invites. Each row shows the invite's name and contact info,
 * inflated from the family_account_invite layout. A callback can be registered to hear about data
 * changes, and it runs before the list redraws.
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
import com.veldavik.mobile.pplibrary.utils.PFamilyAccountInvite;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows render from the list given to super, as getCount does. The invites copy made here is what
 * the data-set-changed callback gets.
 */
public class FamilyAccountInviteListAdapter extends ArrayAdapter<PFamilyAccountInvite> {

	private final List<PFamilyAccountInvite> invites = new ArrayList<>();
	/**
	 * This is static, so every instance shares it, and each constructor replaces it with an
	 * inflater from its own context.
	 */
	private static LayoutInflater inflater = null;
	private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;
	
	public FamilyAccountInviteListAdapter(Context context, int textViewResourceId, ArrayList<PFamilyAccountInvite> objects) {
		super(context, textViewResourceId, objects);
		// The copy is taken once. Later add or remove calls on the adapter change super's list,
		// not this one.
		invites.addAll(objects);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override @NonNull
	public View getView(int position, View view, @NonNull ViewGroup parent) {
		if(view == null)
			view = inflater.inflate(R.layout.family_account_invite, parent, false);
        setupViews(position, view);
        return view;
	}

    private void setupViews(int position, View parent){
        // getItem reads super's list, so rows follow adapter edits even though the callback's list
        // does not.
        PFamilyAccountInvite invite = getItem(position);
        TextView contactInfo = (TextView) parent.findViewById(R.id.contactInfo);
        contactInfo.setText(invite.getName());
        TextView contactAddress = (TextView) parent.findViewById(R.id.contactAddress);
        contactAddress.setText(invite.getContactInfo());
    }

    @Override
 	public void notifyDataSetChanged() {
 		// The callback runs before super tells observers, so the listener sees the list before any
 		// redraw.
 		if(notifyDataSetChangedCallback != null && invites != null)
			notifyDataSetChangedCallback.onNotifyDataSetChanged(invites);
		super.notifyDataSetChanged();
    }

    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback){
    	this.notifyDataSetChangedCallback = notifyDataSetChangedCallback;
    }
    
    public interface FamilyAccountNotifyDataSetChangedCallback{
    	void onNotifyDataSetChanged(List<PFamilyAccountInvite> invites);
    }
}
