/*
 * Feeds a slide menu list from a list of menu items and draws two kinds of rows: plain rows with a
 * label and an icon, and section headers whose label starts with the SECTION prefix.
 * getItemViewType and getViewTypeCount tell the list which kind each position is. A recycled view
 * passed back to getView was therefore inflated for that same kind, and the holder in its tag
 * matches it.
 */
package com.veldavik.mobile.pplibrary.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.slidemenu.MenuHelper.SlideMenuItem;

import java.util.ArrayList;

public class SlideMenuAdapter extends BaseAdapter {
    private static final String SECTION = "SECTION";
    private static final int TYPE_ROW = 0;
    private static final int TYPE_SECTION = 1;
    private static final int VIEWS_COUNT = 2;

    private final Typeface itemFont;

    private final ArrayList<SlideMenuItem> items;
    private final Activity act;

    public SlideMenuAdapter(final Activity act, final ArrayList<SlideMenuItem> items, final Typeface itemFont) {
        super();

        this.act = act;
        this.items = items;
        this.itemFont = itemFont;
    }

    @Override
    public int getItemViewType(final int position) {
        return items.get(position).label.startsWith(SECTION) ? TYPE_SECTION : TYPE_ROW;
    }

    @Override
    public int getViewTypeCount() {
        return VIEWS_COUNT;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int location) {
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        MenuItemHolder holder;
        final LayoutInflater layoutInflater = act.getLayoutInflater();
        final SlideMenuItem item = items.get(position);

        final int type = getItemViewType(position);
        String label = item.label;

        if(label.startsWith(SECTION)) {
            // Shows the piece between the first and second dash, so SECTION-Account shows Account
            // and SECTION-A-B shows A.
            label = label.split("-")[1];
        }

        if (convertView == null) {
            holder = new MenuItemHolder();

            switch (type) {
                case TYPE_ROW:
                    // Inflated without a parent, which the lint suppression above allows; the row
                    // is not attached here.
                    convertView = layoutInflater.inflate(R.layout.menu_list_item, null);

                    holder.label = convertView.findViewById(R.id.menu_label);
                    holder.icon = convertView.findViewById(R.id.menu_icon);

                    break;

                case TYPE_SECTION:
                    convertView = layoutInflater.inflate(R.layout.menu_section_item, null);

                    // The section layout's root view is itself the TextView, so it serves as the
                    // label and no icon is kept.
                    holder.label = (TextView)convertView;

                    break;
            }

            // The font is set only when a view is created; recycled views keep it.
            if (itemFont != null) {
                holder.label.setTypeface(itemFont);
            }

            if (convertView != null) {
                convertView.setTag(holder);
            }
        } else {
            holder = (MenuItemHolder)convertView.getTag();
        }

        holder.label.setText(label);
        // Only plain rows have an icon; a section holder's icon stays null.
        if (type == TYPE_ROW) {
            holder.icon.setImageDrawable(item.icon);
        }

        return convertView;
    }

    class MenuItemHolder {
        public TextView label;
        public ImageView icon;
    }
}
