/*
 * List adapter for family-account members. Each row shows an optional name and a contact line,
 * inflated from the family_account_member layout. The rows and the change callback both read a
 * copy of the members taken at construction. A callback can be registered to receive that copy
 * whenever notifyDataSetChanged is called.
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
import com.veldavik.mobile.pplibrary.utils.PFamilyAccountMember;

import java.util.ArrayList;
import java.util.List;

public class FamilyAccountMemberListAdapter extends ArrayAdapter<PFamilyAccountMember> {
	/**
	 * This is filled once in the constructor. Adapter add or remove calls change only super's
	 * list, never this copy.
	 */
	private final List<PFamilyAccountMember> familyMembers = new ArrayList<>();
	private LayoutInflater inflater = null;
	private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;
	
	public FamilyAccountMemberListAdapter(Context context, int textViewResourceId, ArrayList<PFamilyAccountMember> objects) {
		super(context, textViewResourceId, objects);
		familyMembers.addAll(objects);
		// Each adapter keeps its own inflater from the context it was given.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override @NonNull
	public View getView(int position, View view, @NonNull ViewGroup parent) {
		if(view == null)
			view = inflater.inflate(com.veldavik.mobile.pplibrary.R.layout.family_account_member, parent, false);
        // Both new and recycled rows are rebound, since no holder is cached.
        setupViews(position, view);
        return view;
	}

    private void setupViews(int position, View parent){
        // Reads the copy, not getItem. Positions come from super's getCount, so they must stay
        // below this copy's size.
        PFamilyAccountMember member = familyMembers.get(position);
        TextView memberName = (TextView) parent.findViewById(R.id.memberName);
        TextView memberContact = (TextView) parent.findViewById(R.id.memberContact);
        String name = member.getName();
        // A null or blank name, such as "  ", hides the name line. VISIBLE is set again on the
        // other branch, because a recycled row may have been hidden.
        if(name != null && !name.trim().equals("")) {
            memberName.setText(name);
            memberName.setVisibility(View.VISIBLE);
        } else
            memberName.setVisibility(View.GONE);
        memberContact.setText(member.getContactInfo());
    }
    
    /**
     * When change occurs on the dataset associated to the adapter, pass the full 
     * family member list to the callback and call on super's version of notifyDataSetChanged().
     */
    @Override
 	public void notifyDataSetChanged() {
 		if(notifyDataSetChangedCallback != null && familyMembers != null)
            notifyDataSetChangedCallback.onNotifyDataSetChanged(familyMembers);
		super.notifyDataSetChanged();
    }

    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback){
    	this.notifyDataSetChangedCallback = notifyDataSetChangedCallback;
    }
    
    public interface FamilyAccountNotifyDataSetChangedCallback{
    	void onNotifyDataSetChanged(List<PFamilyAccountMember> familyMembers);
    }
}
