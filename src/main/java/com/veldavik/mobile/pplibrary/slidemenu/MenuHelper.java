package com.veldavik.mobile.pplibrary.slidemenu;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.veldavik.mobile.pplibrary.adapters.SlideMenuAdapter;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;

/**
 * The side menu of a screen: a panel along the left edge listing PSlideMenuItems. Choosing an
 * entry closes the panel and hands the entry's navigation to the screen, which may hold it back.
 */
public class MenuHelper {

    /**
     * A menu row, or a section header when the label starts with "SECTION-".
     */
    public static class SlideMenuItem {
        public final String label;
        public final Drawable icon;
        final Runnable action;

        SlideMenuItem(String label, Drawable icon, Runnable action) {
            this.label = label;
            this.icon = icon;
            this.action = action;
        }
    }

    /**
     * Receives the navigation of the chosen entry.
     */
    public interface Navigator {
        void navigate(Runnable navigation);
    }

    private final Activity activity;
    private final Navigator navigator;
    private final ArrayList<SlideMenuItem> items = new ArrayList<>();
    private Dialog panel;
    private SlideMenuAdapter adapter;

    public MenuHelper(Activity activity, Navigator navigator) {
        this.activity = activity;
        this.navigator = navigator;
    }

    /**
     * Rebuilds the entries, e.g. after a login or a change of the active sessions.
     */
    public void refresh() {
        items.clear();
        items.addAll(PSlideMenuItems.build(activity));
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean isOpen() {
        return panel != null && panel.isShowing();
    }

    public void open() {
        if (activity.isFinishing() || isOpen()) {
            return;
        }
        refresh();
        if (panel == null) {
            ListView list = new ListView(activity);
            adapter = new SlideMenuAdapter(activity, items, ViewUtils.getDefaultTypeFace(activity));
            list.setAdapter(adapter);
            list.setOnItemClickListener((parent, view, position, id) -> {
                Runnable action = items.get(position).action;
                if (action != null) {
                    close();
                    navigator.navigate(action);
                }
            });
            panel = new Dialog(activity);
            panel.requestWindowFeature(Window.FEATURE_NO_TITLE);
            panel.setContentView(list);
            Window window = panel.getWindow();
            window.setGravity(Gravity.START | Gravity.FILL_VERTICAL);
            window.setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8f), ViewGroup.LayoutParams.MATCH_PARENT);
        }
        panel.show();
    }

    public void close() {
        if (isOpen()) {
            panel.dismiss();
        }
    }
}
