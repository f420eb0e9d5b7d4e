/*
 * A ListView that can size its own height to fit every row, so it can sit inside another scrolling
 * layout without scrolling itself. setAdapter gives adapters of type AutoSizeListAdapter a
 * reference back to this view. resize then builds and measures each row and writes the total into
 * the layout params.
 */
package com.veldavik.mobile.pplibrary.i18n;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veldavik.mobile.pplibrary.adapters.AutoSizeListAdapter;

/**
 * Auto-resizing ListView.
 */
public class AutoSizeListView extends ListView {
    
    public AutoSizeListView(final Context context) {
        super(context);
    }

    public AutoSizeListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoSizeListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoSizeListView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }


    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter);

        // Only this adapter type gets the back-reference; any other adapter is set as usual.
        if (adapter instanceof AutoSizeListAdapter) {
            ((AutoSizeListAdapter) adapter).setListView(this);
        }
    }

    /**
     * Resize list view height.
     */
    public void resize() {
        if (getAdapter() != null) {
            int totalHeight = 0;
            for (int i = 0; i < getAdapter().getCount(); i++) {
                final View listItem = getAdapter().getView(i, null, this);
                listItem.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                // When there is more than one row, a divider height is added for every row, the
                // last included; for example three 40 px rows with a 2 px divider give 3 × (40 +
                // 2) = 126.
                totalHeight += listItem.getMeasuredHeightAndState() + (getAdapter().getCount() > 1 ? getDividerHeight() : 0);
            }
            // Only the existing layout params are changed, so the view must already have them
            // before resize runs.
            getLayoutParams().height = totalHeight;
        }
    }
}
