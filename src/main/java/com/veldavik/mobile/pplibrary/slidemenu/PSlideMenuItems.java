/*
 * Builds the side menu's entries in display order each time MenuHelper refreshes. Conditions and
 * labels are read at build time, while each entry's Runnable does its work only when the entry is
 * chosen. Signed-in users get session, flow and history entries and an account section. Citation
 * payment (when enabled), the information section, extra links and the log-in or log-out entry
 * follow for everyone. Header rows carry a null action, which MenuHelper's click handler skips,
 * and most entries go through open(), which starts the screen from the root with fromSideMenu set.
 */
package com.veldavik.mobile.pplibrary.slidemenu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.CardPreviewActivity;
import com.veldavik.mobile.pplibrary.activity.FAQActivity;
import com.veldavik.mobile.pplibrary.activity.FamilyAccountSelectActivity;
import com.veldavik.mobile.pplibrary.activity.FastPassActivity;
import com.veldavik.mobile.pplibrary.activity.HelpActivity;
import com.veldavik.mobile.pplibrary.activity.HotspotFeedbackActivity;
import com.veldavik.mobile.pplibrary.activity.LoginActivity;
import com.veldavik.mobile.pplibrary.activity.OptionsActivity;
import com.veldavik.mobile.pplibrary.activity.ParkerHistoryActivity;
import com.veldavik.mobile.pplibrary.activity.PayCitationActivity;
import com.veldavik.mobile.pplibrary.activity.PermitActivity;
import com.veldavik.mobile.pplibrary.activity.PrivacyActivity;
import com.veldavik.mobile.pplibrary.activity.ProfilePreviewActivity;
import com.veldavik.mobile.pplibrary.activity.SecurityActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.TermsActivity;
import com.veldavik.mobile.pplibrary.activity.VehicleListActivity;
import com.veldavik.mobile.pplibrary.activity.WelcomeActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.pplibrary.slidemenu.MenuHelper.SlideMenuItem;
import com.veldavik.mobile.pplibrary.transit.TransitSessionActivity;
import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.LoginUtils;
import com.veldavik.mobile.pplibrary.utils.POperatorSettings;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.Router;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;
import com.veldavik.mobile.pplibrary.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The side menu's entries, built from the login state, the operator settings, the whitelabel app
 * settings (AppData PERMITS_*, SIDEMENU_LINKS: [{"label": ..., "url": ...}]) and the active
 * sessions. Screens are opened from the root with fromSideMenu=true.
 */
public final class PSlideMenuItems {

    /**
     * Which kind of history a history entry shows.
     */
    public enum ClickType {
        PARKING,
        TRANSIT
    }

    /**
     * Returns a new list, which MenuHelper copies into its own. The login flag is read once, so
     * the check at the top and the choice of the last entry always agree.
     */
    static ArrayList<SlideMenuItem> build(Activity activity) {
        ArrayList<SlideMenuItem> items = new ArrayList<>();
        POperatorSettings settings = MobileApp.getOperatorSettings();
        boolean loggedIn = AppData.getBoolean("USER_IS_LOGGED_IN");

        if (loggedIn) {
            // One entry per parked session. The first is labelled plainly and later ones get their
            // 1-based position, so three sessions give the label, then label 2, then label 3. The
            // entry id is copied into a local before the lambda, so each entry opens its own
            // session.
            ArrayList<PSession> sessions = Session.getParkedSessions();
            for (int i = 0; i < sessions.size(); i++) {
                int entryId = sessions.get(i).getEntryId();
                add(items, Strings.get(R.string.sm_active_session) + (i > 0 ? " " + (i + 1) : ""), () -> open(SessionActivity.class, "parkerentryid", entryId));
            }
            // The rider's tickets, numbered as TransitSessionActivity titles them.
            int active = 0, inactive = 0;
            for (PTransitSession ride : Session.getTransitSessions()) {
                // A ticket without a start time counts as inactive. Active and inactive tickets
                // are counted separately with pre-increment, so tickets that are active, inactive,
                // active get labels ending in 1, 1 and 2.
                String label = ride.getStartTimeInUTC() == null || ride.getStartTimeInUTC().isEmpty()
                        ? Strings.get(R.string.transit_sm_inactive_session) + " " + ++inactive
                        : Strings.get(R.string.transit_sm_active_session) + " " + ++active;
                // A fresh map per ticket, because each lambda keeps its own. These entries go
                // straight to Router rather than through open(), so forceNavigation is set and
                // fromSideMenu is not.
                HashMap<String, Object> params = new HashMap<>();
                params.put("ticketspurchase_id", ride.getTicketsPurchaseId());
                params.put("forceNavigation", true);
                add(items, label, () -> Router.goFromRoot(TransitSessionActivity.class, params));
            }
            // ViewUtils works out the flow screen only when the entry is chosen, not at build
            // time.
            if (settings.isParkingEnabled())
                add(items, Strings.get(R.string.menu_park), () -> Router.goFromRoot(ViewUtils.proceedToParkingFlow(activity)));
            if (settings.isTransitEnabled())
                add(items, Strings.get(R.string.menu_ride), () -> Router.goFromRoot(ViewUtils.proceedToTransitFlow(activity)));
            if (settings.isParkingEnabled())
                add(items, Strings.get(R.string.ph_window_title), () -> open(ParkerHistoryActivity.class, "clicktype", ClickType.PARKING));
            if (settings.isTransitEnabled())
                add(items, Strings.get(R.string.transit_rider_history), () -> open(ParkerHistoryActivity.class, "clicktype", ClickType.TRANSIT));

            // Header row: the SECTION- prefix marks it, and its null action makes clicks on it do
            // nothing.
            items.add(new SlideMenuItem("SECTION-" + Strings.get(R.string.menu_section_account), null, null));
            add(items, Strings.get(R.string.menu_payment_methods), () -> open(CardPreviewActivity.class, null, null));
            // Wallets, and family accounts below, need the setting to be exactly 1.
            if (settings.getZonecashEnabled() == 1)
                add(items, Strings.get(R.string.menu_wallets), () -> open(ZoneCashAccountListActivity.class, null, null));
            add(items, Strings.get(R.string.menu_vehicles), () -> open(VehicleListActivity.class, null, null));
            if (settings.isFastPassEnabled())
                add(items, Strings.get(R.string.lbl_fastpass), () -> open(FastPassActivity.class, null, null));
            if (settings.getFamilyAccountEnabled() == 1)
                add(items, Strings.get(R.string.menu_family_accounts), () -> open(FamilyAccountSelectActivity.class, null, null));
            // The permit subdomain is read from AppData when the entry is chosen; PermitActivity
            // falls back to the same key when the extra is missing.
            if (AppData.getBoolean("PERMITS_ENABLED"))
                add(items, Strings.get(R.string.menu_permits), () -> open(PermitActivity.class, "subdomain", AppData.getString("PERMITS_SUBDOMAIN")));
            if (settings.isHotspotFeedbackEnabled())
                add(items, Strings.get(R.string.menu_feedback), () -> open(HotspotFeedbackActivity.class, null, null));
            add(items, Strings.get(R.string.menu_profile), () -> open(ProfilePreviewActivity.class, null, null));
            add(items, Strings.get(R.string.menu_settings), () -> open(OptionsActivity.class, null, null));
        }
        // This check sits outside the login block, so citation payment shows for signed-out users
        // too.
        if (Whitelabel.getOperatorSettings().isEnabled("parking_app_citation_payments_enabled"))
            add(items, Strings.get(R.string.menu_pay_citation), () -> open(PayCitationActivity.class, null, null));

        items.add(new SlideMenuItem("SECTION-" + Strings.get(R.string.menu_section_information), null, null));
        if (Whitelabel.getOperatorSettings().isEnabled("side_menu_item_help_enabled"))
            add(items, Strings.get(R.string.menu_help), () -> open(HelpActivity.class, null, null));
        add(items, Strings.get(R.string.menu_faq), () -> open(FAQActivity.class, null, null));
        add(items, Strings.get(R.string.menu_terms), () -> open(TermsActivity.class, null, null));
        add(items, Strings.get(R.string.menu_privacy), () -> open(PrivacyActivity.class, null, null));
        add(items, Strings.get(R.string.menu_security), () -> open(SecurityActivity.class, null, null));
        try {
            // A missing setting defaults to an empty array and gives no links. A value that is not
            // a JSON array is dropped whole by the outer catch.
            JSONArray links = new JSONArray(AppData.getString("SIDEMENU_LINKS", "[]"));
            for (int i = 0; i < links.length(); i++) {
                try {
                    // An entry lacking url or label throws before add, so only that entry is
                    // skipped. Links open through an ACTION_VIEW intent rather than the Router.
                    JSONObject link = links.getJSONObject(i);
                    String url = link.getString("url");
                    add(items, link.getString("label"), () -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
                } catch (Exception e) {
                    // A link that cannot be read is left out.
                }
            }
        } catch (Exception e) {
            // Links that cannot be read are left out.
        }

        if (loggedIn) {
            add(items, Strings.get(R.string.menu_log_out), LoginUtils::logout);
        } else {
            // Log in goes to LoginActivity when LoginUtils reports a valid non-Facebook account,
            // otherwise to WelcomeActivity. The choice is made when the entry is chosen.
            add(items, Strings.get(R.string.menu_log_in), () -> open(LoginUtils.isNonFacebookAccountValid() ? LoginActivity.class : WelcomeActivity.class, null, null));
        }
        return items;
    }

    /**
     * Every entry added here has no icon; header rows are the only items added directly.
     */
    private static void add(ArrayList<SlideMenuItem> items, String label, Runnable action) {
        items.add(new SlideMenuItem(label, null, action));
    }

    /**
     * Every screen opened this way gets fromSideMenu=true, which PrivacyActivity, for example,
     * uses to show its menu button. A null key adds nothing more.
     */
    private static void open(Class<?> target, String key, Object value) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("fromSideMenu", true);
        if (key != null) {
            params.put(key, value);
        }
        Router.goFromRoot(target, params);
    }
}
