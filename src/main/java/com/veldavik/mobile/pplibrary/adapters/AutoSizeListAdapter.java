/*
 * ArrayAdapter that starts from its own empty list and, after each change or invalidation notice,
 * asks an attached AutoSizeListView to resize. getObjects returns the current items in adapter
 * order.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.veldavik.mobile.pplibrary.i18n.AutoSizeListView;

import java.util.ArrayList;

public class AutoSizeListAdapter<T>  extends ArrayAdapter<T> {
	private AutoSizeListView autoSizeListView;

	AutoSizeListAdapter(Context context, int resource){
		super(context, resource, new ArrayList<T>());
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// The resize runs after super has told observers. It is skipped until setListView supplies
		// a view.
		if(autoSizeListView != null) autoSizeListView.resize(); 
	}

	@Override
	public void notifyDataSetInvalidated() {
		super.notifyDataSetInvalidated();
		if(autoSizeListView != null) autoSizeListView.resize();
	}
	
	public void setListView(AutoSizeListView listView){
		autoSizeListView = listView;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<T> getObjects(){
		// A fresh list is built on each call, so editing the result leaves the adapter's items
		// untouched.
		ArrayList<T> objects = new ArrayList<>();
		for(int i=0; i < this.getCount(); i++)
			objects.add(this.getItem(i));
		return objects;
	}
}
