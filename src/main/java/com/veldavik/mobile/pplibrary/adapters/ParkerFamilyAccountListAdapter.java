/*
 * Shows family-account names. When a flag was set at construction, every row gets a deactivated or
 * removed label; the flags apply to the whole list, not to single accounts. notifyDataSetChanged
 * first hands the copied accounts to an optional callback registered through the setter, then
 * refreshes the list.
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
import com.veldavik.mobile.pplibrary.utils.PParkerFamilyAccount;

import java.util.ArrayList;
import java.util.List;

public class ParkerFamilyAccountListAdapter extends ArrayAdapter<PParkerFamilyAccount> {
    public interface FamilyAccountNotifyDataSetChangedCallback {
        void onNotifyDataSetChanged(List<PParkerFamilyAccount> data);
    }

    /**
     * Null until setNotifyDataSetChangedCallback is called; while it is null, notifyDataSetChanged
     * only refreshes.
     */
    private FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback = null;
    private final List<PParkerFamilyAccount> familyAccounts = new ArrayList<>();
    private final boolean deletedAccount;
    private final boolean removedAccount;

    public ParkerFamilyAccountListAdapter(final Context context, final List<PParkerFamilyAccount> familyAccounts,
                                          final boolean isDeletedAccount,
                                          final boolean isRemovedAccount) {
        // The adapter base holds the caller's list, which rows and the row count are read from.
        super(context, R.layout.parker_family_account, familyAccounts);
        // The copy is what the data-set-changed callback gets; later changes to the caller's list
        // are not seen in it.
        this.familyAccounts.addAll(familyAccounts);
        this.deletedAccount = isDeletedAccount;
        this.removedAccount = isRemovedAccount;
    }

    @NonNull
    @Override
    public View getView(final int position, View view, @NonNull final ViewGroup parent) {
        // Inflates only when no recycled row is given. setupFamilyName rewrites the text on every
        // call, so a reused row never keeps an old name.
        view = (view == null)? LayoutInflater.from(getContext()).inflate(R.layout.parker_family_account, parent, false) : view;
                setupFamilyName(view, position);
        return view;
    }

    private void setupFamilyName(final View view, final int position) {
        final PParkerFamilyAccount parker = getItem(position);
        final TextView familyName = ((TextView) view.findViewById(R.id.familyName));

        // deletedAccount is checked first, so with both flags set a row for name N reads "Family
        // Deactivated (N)".
        if (deletedAccount) {
            familyName.setText("Family Deactivated (".concat(parker.getName()).concat(")"));
        } else if (removedAccount) {
            familyName.setText("User Removed (".concat(parker.getName()).concat(")"));
        } else {
            familyName.setText(parker.getName());
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The callback runs before the base refresh. It gets the copy made in the constructor, not
        // the list the rows are read from.
        if (notifyDataSetChangedCallback != null && familyAccounts != null)
            notifyDataSetChangedCallback.onNotifyDataSetChanged(familyAccounts);
        super.notifyDataSetChanged();
    }

    /**
     * Passing null removes a registered callback.
     */
    public void setNotifyDataSetChangedCallback(FamilyAccountNotifyDataSetChangedCallback notifyDataSetChangedCallback) {
        this.notifyDataSetChangedCallback = notifyDataSetChangedCallback;
    }
}
