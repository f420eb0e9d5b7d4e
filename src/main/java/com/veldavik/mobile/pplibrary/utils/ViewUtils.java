package com.veldavik.mobile.pplibrary.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.annimon.stream.Optional;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.activity.CardUpdateActivity;
import com.veldavik.mobile.pplibrary.activity.FlowSelectionActivity;
import com.veldavik.mobile.pplibrary.activity.PActivity;
import com.veldavik.mobile.pplibrary.activity.PFragmentActivity;
import com.veldavik.mobile.pplibrary.activity.ParkingMapActivity;
import com.veldavik.mobile.pplibrary.activity.ProfileActivity;
import com.veldavik.mobile.pplibrary.activity.SessionActivity;
import com.veldavik.mobile.pplibrary.activity.SessionFlowQuestionsActivity;
import com.veldavik.mobile.pplibrary.activity.ZoneActivity;
import com.veldavik.mobile.pplibrary.transit.MethodActivity;
import com.veldavik.mobile.pplibrary.transit.TransitSessionActivity;
import com.veldavik.mobile.pplibrary.transit.utils.PTransitSession;
import com.veldavik.mobile.pplibrary.transit.utils.TransitUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ViewUtils {
    private final static String TAG = "ViewUtils";
    /**
     * These match the platform's short and long toast durations, so the flag clears about when the
     * toast disappears.
     */
    private final static int SHORT_DELAY = 2000; // 2 seconds
    private final static int LONG_DELAY = 3500; // 3.5 seconds
    /**
     * Built when the class loads, so MobileApp's custom app context must already be set before any
     * ViewUtils member is first used.
     */
    private static final Handler uiThreadHandler = new Handler(MobileApp.getCustomAppContext().getMainLooper());
    private static Toast currentToast;
    private static boolean toastIsBeingShown = false;

    /**
     * Gets the default font face for the app.
     *
     * @param context activity context
     * @return return normal Typeface instance
     */
    public static Typeface getDefaultTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFont());
    }

    /**
     * Gets the default font bold face for the app.
     *
     * @param context activity context
     * @return return the bold Typeface instance
     */
    public static Typeface getDefaultBoldTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontBold());
    }

    /**
     * Gets the default font heavy face for the app.
     *
     * @param context activity context
     * @return return the heavy Typeface instance
     */
    public static Typeface getDefaultHeavyTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontHeavy());
    }

    /**
     * Gets the default font light face for the app.
     *
     * @param context activity context
     * @return return the light Typeface instance
     */
    public static Typeface getDefaultLightTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontLight());
    }

    /**
     * Gets the default font light condensed face for the app.
     *
     * @param context activity context
     * @return return the light condensed Typeface instance
     */
    public static Typeface getDefaultLightCondensedTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getDefaultFontLightCondensed());
    }

    /**
     * Gets the help font face for the app.
     *
     * @param context activity context
     * @return return the help Typeface instance.
     */
    public static Typeface getHelpTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getHelpFont());
    }

    /**
     * Gets the title font face for the app.
     *
     * @param context activity context
     * @return return the title Typeface instance
     */
    public static Typeface getTitleTypeFace(Context context) {
        return Typeface.createFromAsset(context.getAssets(), Whitelabel.getTitleFont());
    }

    /**
     * Standard API error dialog message (assumes current activity in MobileApp context and generic message)
     */
    public static void showApiErrorMessage() {
        showApiErrorMessage(null);
    }

    /**
     * Standard API error dialog message (assumes current activity in MobileApp context and possibly a localized error)
     *
     * @param response JSONObject response possibly containing a localized error message
     */
    public static void showApiErrorMessage(JSONObject response) {
        showApiErrorMessage(response, null, null);
    }

    /**
     * Standard API error dialog message (assumes current activity in MobileApp context and possibly a localized error), with runnable action on dismiss
     *
     * @param response JSONObject response possibly containing a localized error message
     * @param action the runnable to be executed when the dialog is dismissed
     */
    public static void showApiErrorMessage(JSONObject response, Runnable action) {
        showApiErrorMessage(response, null, null, action);
    }

    /**
     * Standard API error message (assumes current activity in MobileApp context - possibly a specific
     * error message provided)
     *
     * @param response JSONObject response possibly containing a localized error message
     * @param errorTitle The error title
     * @param errorMsg The error message
     */
    public static void showApiErrorMessage(JSONObject response, String errorTitle, String errorMsg) {
        showApiErrorMessage(response, errorTitle, errorMsg, null);
    }

    /**
     * Standard API error message (assumes current activity in MobileApp context - possibly a specific
     * error message provided)
     *
     * @param response JSONObject response possibly containing a localized error message
     * @param errorTitle The error title
     * @param errorMsg The error message
     * @param action the runnable to be executed when the dialog is dismissed
     */
    public static void showApiErrorMessage(JSONObject response, String errorTitle, String errorMsg, Runnable action) {
        // Title precedence is: "reasonclienttitle" from the response, then a non-blank errorTitle,
        // then the default. A blank server title falls back to errorTitle when one was given,
        // because the default is overwritten first.
        String defaultErrorTitle = Strings.get(R.string.error);
        String defaultErrorMsg = Strings.get(R.string.api_error, Strings.get(R.string.app_name));
        // Without "SERVER_STRINGS", the defaults are read from the current activity's resources
        // instead of Strings. With no activity, the Strings values are kept.
        if (!AppData.has("SERVER_STRINGS") && MobileApp.getActivityContext() != null) {
            defaultErrorTitle = MobileApp.getActivityContext().getString(R.string.error);
            defaultErrorMsg = MobileApp.getActivityContext().getString(R.string.api_error,
                    MobileApp.getActivityContext().getString(R.string.app_name));
        }

        if (errorTitle != null && errorTitle.trim().length() > 0) {
            defaultErrorTitle = errorTitle;
        }

        String errorTxt = defaultErrorTitle;
        // localized message from json response ("reasonclienttitle")
        if (response != null && !response.isNull("reasonclienttitle")) {
            try {
                String tmp = response.getString("reasonclienttitle");
                if (tmp == null || tmp.trim().length() <= 0) {
                    tmp = defaultErrorTitle;
                }

                errorTxt = tmp;
            } catch (JSONException e) {
                errorTxt = defaultErrorTitle;
            }
        }

        String msgTxt = defaultErrorMsg;
        if (errorMsg != null && errorMsg.trim().length() > 0) {
            msgTxt = errorMsg;
        }

        // Message precedence is: "reasonclientmsg", then "reasonclient", then a non-blank
        // errorMsg, then the default. Both keys are read, so the later one wins when both are
        // present. isNull is true for a missing key as well as for JSON null.
        if (response != null && !response.isNull("reasonclient")) {
            try {
                String tmp = response.getString("reasonclient");
                if (tmp == null || tmp.trim().length() <= 0) {
                    tmp = msgTxt;
                }
                msgTxt = tmp;
            } catch (JSONException e) {
                // Do nothing
            }
        }
        if (response != null && !response.isNull("reasonclientmsg")) {
            try {
                String tmp = response.getString("reasonclientmsg");
                if (tmp == null || tmp.trim().length() <= 0) {
                    tmp = msgTxt;
                }
                msgTxt = tmp;
            } catch (JSONException e) {
                // Do nothing
            }
        }
        // The texts are built first, but nothing is shown unless the current activity exists and
        // reports itself active. The call then returns silently, and the dismiss action never
        // runs.
        if (MobileApp.getActivityContext() == null || !ViewUtils.isActivityRunning(MobileApp.getActivityContext())) {
            return;
        }

        final String finalTitle = errorTxt;
        final String finalErrorMsg = msgTxt;
        final Runnable finalAction = action;
        // Posting to the main looper lets this be called from any thread. The activity is read
        // again when the runnable runs, so the dialog goes over whichever activity is current at
        // that moment.
        uiThreadHandler.post(() -> new PDialog(MobileApp.getActivityContext(), finalTitle, finalErrorMsg, finalAction).show());
    }

    /**
     * Simple alert that just displays an OK button (with optional runnable on dialog dismissal)
     * @param context activity/context to show the dialog over
     * @param title Title of the dialog
     * @param msg Text displayed under the Title
     */
    public static void alert(Context context, String title, String msg) {
        alert(context, title, msg, null);
    }

    /**
     * Simple alert that just displays an OK button (with optional runnable on dialog dismissal)
     * @param context activity/context to show the dialog over
     * @param title Title of the dialog
     * @param msg Text displayed under the Title
     * @param action Runnable to be run when dismissed
     */
    public static void alert(Context context, String title, String msg, Runnable action) {
        uiThreadHandler.post(() -> {
            PDialog alert = new PDialog(context, title, msg, action);
            // The running check happens inside the posted runnable. It reflects the activity's
            // state when the dialog is about to show, not when alert was called.
            if (context instanceof Activity) {
                if (isActivityRunning((Activity) context)) {
                    alert.show();
                }
            } else {
                alert.show();
            }
        });
    }

    /**
     * Show an OK/Cancel alert dialog with designated runnable actions for OK and Cancel
     * @param context activity/context to show the dialog over
     * @param title Title of the dialog
     * @param msg Text displayed under the Title
     * @param okAction Runnable to be run when the OK action is selected
     * @param cancelAction Runnable to be run when Cancel is selected
     */
    public static void alertOkCancel(Context context, String title, String msg, Runnable okAction, Runnable cancelAction) {
        uiThreadHandler.post(() -> {
            PDialog alert = new PDialog(context, title, msg, okAction, cancelAction);
            if (context instanceof Activity) {
                if (isActivityRunning((Activity) context)) {
                    alert.show();
                }
            } else {
                alert.show();
            }
        });
    }

    /**
     * Show an special alert dialog for rating the app
     * @param context activity/context to show the dialog over
     * @param title Title of the dialog
     * @param msg Text displayed under the Title
     * @param rateAction Runnable to be run when the "RATE ACTION" is selected
     * @param laterAction Runnable to be run when "LATER ACTION" is selected
     */
    public static void rateTheAppDialog(Context context, String title, String msg, Runnable rateAction, Runnable laterAction, Runnable dismissAction) {
        uiThreadHandler.post(() -> {
            PDialog dialog = new PDialog(context, title, msg, rateAction, laterAction, dismissAction);
            if (context instanceof Activity) {
                if (isActivityRunning((Activity) context)) {
                    dialog.show();
                }
            } else {
                dialog.show();
            }
        });
    }

    public static void toast(Activity activity, int resTextId, int duration) {
        activity.runOnUiThread(() -> {
            // Only one toast at a time. A request made while toastIsBeingShown is dropped, not
            // queued, until the timer clears the flag after 2 s (short) or 3.5 s (long).
            if (!toastIsBeingShown) {

                currentToast = Toast.makeText(activity, resTextId, duration);
                currentToast.show();
                toastIsBeingShown = true;
                int delay = (duration == Toast.LENGTH_LONG) ? LONG_DELAY : SHORT_DELAY;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        destroyCurrentToast();
                    }
                }, delay);
            }
        });
    }

    public static void toast(Activity activity, String text, int duration) {
        activity.runOnUiThread(() -> {
            if (!toastIsBeingShown) {
                currentToast = Toast.makeText(activity, text, duration);
                currentToast.show();
                toastIsBeingShown = true;
                int delay = (duration == Toast.LENGTH_LONG) ? LONG_DELAY : SHORT_DELAY;

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        destroyCurrentToast();
                    }
                }, delay);
            }
        });
    }

    private static void destroyCurrentToast() {
        currentToast.cancel();
        toastIsBeingShown = false;
    }

    /**
     * Creates a new non-cancelable progress dialog.
     *
     * @param context Activity context
     * @param message progress dialog message
     * @return the non-cancelable progress dialog
     */
    @Deprecated
    public static ProgressDialog createProgressDialog(Context context, String message) {
        // The dialog cannot be cancelled by back or an outside touch, so the caller must dismiss
        // it.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);

        return dialog;
    }

    public static PPProgressDialog createPPProgressDialog(Context context, String message) {
        // Same settings as createProgressDialog, but built on PPProgressDialog. The caller must
        // dismiss it, because it cannot be cancelled.
        PPProgressDialog dialog = new PPProgressDialog(context);
        dialog.setMessage(message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Converts a mysql date time string into a 'friendly time' string
     *
     * @param mysqlDateTime date to be translated, must be: (yyyy-MM-dd HH:mm:ss) format
     * @return the friendly time string, or the input if it could not be parsed
     */
    @SuppressLint("SimpleDateFormat")
    static String getFriendlyTimeFromMysqlDateTime(String mysqlDateTime) {
        // The input is parsed in the device's default time zone, unlike the GMT parsers below.
        // Unparseable input is returned unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2 = new SimpleDateFormat(Strings.get(R.string.dateformat));
        try {
            mysqlDateTime = sdf2.format(sdf.parse(mysqlDateTime)) + "";
        } catch (ParseException e) {
            // do nothing
        }

        return mysqlDateTime;
    }

    /**
     * Creates a 'friendly time' string representation of a java data type date
     *
     * @param d date to be translated
     * @return the date formatted as MM/dd/yyyy
     */
    @SuppressLint("SimpleDateFormat")
    static String getFriendlyTime(Date d) {
        // The pattern is fixed and does not use the localized date format of
        // getFriendlyTimeFromMysqlDateTime.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");

        return sdf.format(d);
    }

    /**
     * Converts mysql dateTime format to standard java date in GMT
     *
     * @param mysqlDateTime date to be translated, must be: (yyyy-MM-dd
     *                      HH:mm:ss) format
     * @return standard date format
     */
    @SuppressLint("SimpleDateFormat")
    public static Date getDateFromMysqlDateTime(String mysqlDateTime) {

        // The string is read as GMT. On a parse failure, the current time is returned rather than
        // null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = new Date(); // GMT
        try {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            d = sdf.parse(mysqlDateTime);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d;
    }

    /**
     * Converts mysql dateTime format to standard java date in local timezone
     *
     * @param mysqlDateTime date to be translated, must be: (yyyy-MM-dd
     *                      HH:mm:ss) format
     * @return standard date format
     */
    @SuppressLint("SimpleDateFormat")
    static Date getLocalDateFromMysqlDateTime(String mysqlDateTime) {

        // Unlike the other parsers, this returns null when parsing fails.
        Calendar cal = Calendar.getInstance();
        Date d = null;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.setTime(sdf.parse(mysqlDateTime));
            d = cal.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return d;
    }

    /**
     * Converts mysql dateTime format to standard java calendar entity in local timezone
     *
     * @param mysqlDateTime date to be translated, must be: (yyyy-MM-dd HH:mm:ss) format
     * @return calendar instance
     */
    @SuppressLint("SimpleDateFormat")
    public static Calendar getLocalCalendarFromMysqlDateTime(String mysqlDateTime) {
        // On a parse failure, this returns a calendar holding the current time.
        Calendar cal = Calendar.getInstance();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.setTime(sdf.parse(mysqlDateTime));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cal;
    }

    /**
     * Converts difference in seconds between two dates to a nicely formatted duration string
     *
     * @param seconds duration
     * @return formatted string
     */
    public static String getFormattedElapsedTime(long seconds) {
        Locale locale = LocaleUtils.getLocale();
        long hours = TimeUnit.SECONDS.toHours(seconds);
        // Example: 3725 s gives 1 h, 2 min, 5 s, formatted "1:02:05". 125 s has no hours and gives
        // "2:05". Minutes are not capped, so hours appear only when at least one full hour has
        // passed.
        long minutes = TimeUnit.SECONDS.toMinutes(seconds - TimeUnit.HOURS.toSeconds(hours));
        seconds = seconds - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
        if (hours > 0) {
            return String.format(locale, "%1$d:%2$02d:%3$02d", hours, minutes, seconds);
        } else {
            return String.format(locale, "%1$d:%2$02d", minutes, seconds);
        }
    }

    /**
     * Converts markdown links to html anchor tags
     *
     * @param markdown string
     * @return html, or the unchanged input if no link was found
     */
    private static String convertMarkdownLinksToAnchorTags(String markdown) {
        Pattern pattern = Pattern.compile("\\[([^\\]]+)\\]\\(([^\\)\\\"\\s]+)\\)");
        Matcher matcher = pattern.matcher(markdown);
        StringBuffer buffer = new StringBuffer();
        boolean foundMatch = false;
        while (matcher.find()) {
            if (matcher.groupCount() == 2) {
                String linkText = matcher.group(1);
                String url = matcher.group(2);
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    url = "http://" + url;
                }
                matcher.appendReplacement(buffer, Matcher.quoteReplacement("<a href=\"" + url + "\">" + linkText + "</a>"));
                foundMatch = true;
            }
        }

        // appendTail is needed only after at least one replacement. With no match, the input
        // itself is returned, and callers rely on that identity to detect "no links".
        if (foundMatch) {
            matcher.appendTail(buffer);
            return buffer.toString();
        } else {
            return markdown;
        }
    }

    /**
     * Text view with with conversion of markdown hrefs to html
     *
     * @param view text view to show text in
     * @param text the text, possibly containing markdown links
     */
    public static void setTextWithMarkdownLinks(TextView view, String text) {
        // markdown link support...
        // check if resulting string needed to be modified at all
        // if so, then set the correct properties and use html
        String htmlText = ViewUtils.convertMarkdownLinksToAnchorTags(text);
        // HTML mode and LinkMovementMethod are used only when a link was converted. Without the
        // movement method, the anchors would render but not respond to taps.
        if (!htmlText.equals(text)) {
            view.setText(Html.fromHtml(htmlText));
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setLinksClickable(true);
        } else {
            view.setText(text);
        }
    }

    /**
     * Given an amount in cents return a String in the operator's currency format. 100 = 1.00.
     *
     * @param cents cents
     * @return formatted string
     */
    public static String getDollarsFromCents(String cents) {
        return getDollarsFromCents(Utils.stringToInt(cents));
    }

    /**
     * Example: 1234 cents becomes 12.34 and is formatted with the locale's separators. The
     * currency's own symbol is then replaced by the operator's configured symbol.
     */
    public static String getDollarsFromCents(int cents) {
        Locale locale = LocaleUtils.getLocale();
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);
        numberFormat.setCurrency(Currency.getInstance(MobileApp.getOperatorSettings().getCurrencyCode()));
        String currSym = numberFormat.getCurrency().getSymbol();
        PLog.i("Currency symbol: " + currSym);

        // The division is done in float, so very large amounts can lose cents in the formatted
        // result.
        return numberFormat.format((float) cents / 100).replace(currSym,
                MobileApp.getOperatorSettings().getCurrencySymbol());
    }

    /**
     * Converts time from minutes to a "words" string presentation
     * @param minutes number of minutes
     * @return converted number of minutes (e.g. 122 => 2 hours, 2 minutes)
     */
    public static String toWords(int minutes) {
        // 1440 is minutes per day. Example: 1500 gives 1 day, 1 hour, 0 minutes, so the minutes
        // part is left out. 0 minutes gives an empty string.
        int days = minutes / 1440;
        int remaining = minutes % 1440;
        int hours = remaining / 60;
        remaining = remaining % 60;
        return toWords(days, hours, remaining);
    }

    /**
     * Checks to see if the version passed into the function is higher than
     * the minVersion passed into the function.
     *
     * @param version    the version of a component
     * @param minVersion the minimum required version
     * @return true if version is greater-than or equal minVersion
     */
    public static boolean passedMinVersionCheck(String version, String minVersion) {
        try {
            int[] versions = new int[3];
            int[] minVersions = new int[3];

            String[] tmp = version.split("\\.");
            for (int i = 0; i < tmp.length; i++) {
                versions[i] = Integer.parseInt(tmp[i]);
            }
            tmp = minVersion.split("\\.");
            for (int i = 0; i < tmp.length; i++) {
                minVersions[i] = Integer.parseInt(tmp[i]);
            }

            // Components are compared major, then minor, then third. An exactly equal version
            // passes.
            if (versions[0] > minVersions[0]) {
                return true;
            } else if (versions[0] == minVersions[0]) {

                //Major number is equal, restart the check for minor values

                if (versions[1] > minVersions[1]) {
                    return true;
                } else if (versions[1] == minVersions[1]) {

                    //minor/micro version equal, restart the check with the third

                    return versions[2] >= minVersions[2];
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Plurals are formed by appending "s" to the localized unit whenever the count is above 1.
     * Zero-valued parts are skipped, and a single space separates the parts that remain.
     */
    private static String toWords(int days, int hours, int minutes) {
        String ret = "";

        if (days > 0) {
            ret = days + " " + Strings.get(R.string.day);
            if (days > 1) {
                ret += "s";
            }
        }

        if (hours > 0) {
            if (ret.length() > 0) {
                ret += " ";
            }

            ret += hours + " " + Strings.get(R.string.duration_hour);
            if (hours > 1) {
                ret += "s";
            }
        }

        if (minutes > 0) {
            if (ret.length() > 0) {
                ret += " ";
            }

            ret += minutes + " " + Strings.get(R.string.duration_minute);
            if (minutes > 1) {
                ret += "s";
            }
        }

        return ret;
    }

    /**
     * Get a JSON encoded string of phone details
     *
     * @return a JSON encoded string of phone details
     */
    public static String getPhoneDetails() {
        String ret = "";
        String tmp;

        ret = "{\n";

        tmp = System.getProperty("os.arch");
        ret += "\"architecture\" : \"" + tmp + "\",\n";

        // The battery level is written as a quoted string, not as a JSON number.
        ret += "\"batteryLevel\" : \"" + ViewUtils.getBatteryLevel(MobileApp.getCustomAppContext()) + "\",\n";

        tmp = LocaleUtils.getLocale().toString();
        ret += "\"locale\" : \"" + tmp + "\",\n";

        tmp = Build.MANUFACTURER;
        ret += "\"manufacturer\" : \"" + tmp + "\",\n";

        tmp = Build.MODEL;
        ret += "\"model\" : \"" + tmp + "\",\n";

        tmp = System.getProperty("os.name");
        ret += "\"kernel\" : \"" + tmp + "\",\n";

        tmp = System.getProperty("os.version");
        ret += "\"kernelversion\" : \"" + tmp + "\",\n";

        tmp = "android";
        ret += "\"osname\" : \"" + tmp + "\",\n";

        tmp = Build.VERSION.RELEASE;
        ret += "\"version\" : \"" + tmp + "\",\n";

        tmp = Utils.getAppVersion();
        ret += "\"appversion\" : \"" + tmp + "\",\n";

        tmp = Utils.getInstallationId();
        ret += "\"app_uuid\" : \"" + tmp + "\"\n";

        ret += "}";

        return (ret);
    }

    private static float getBatteryLevel(Context ctx) {

        int level = -1;
        int scale = -1;

        // A null receiver only reads the sticky battery intent, so nothing stays registered.
        Intent batteryStatus = ctx.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        if (batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, level);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, scale);
        }

        float batteryLevel;
        // Example: level 45 with scale 100 gives 45.0. If either extra is missing, 50.0 is
        // reported instead.
        if ((level != -1) && (scale != -1)) {
            batteryLevel = ((float) level / (float) scale) * 100;
        } else {
            // return a default value
            batteryLevel = 50.0f;
        }

        return batteryLevel;
    }

    /**
     * This determine if the activity state is running.
     *
     * @param activity The activity context
     * @return TRUE if the activity state is running
     */
    private static boolean isActivityRunning(Activity activity) {
        // Activities that are neither PActivity nor PFragmentActivity count as not running. An
        // alert given such an activity is never shown, while a non-Activity context is always
        // shown.
        if (activity instanceof PActivity) {
            return ((PActivity) activity).getActivityIsActive();
        } else if (activity instanceof PFragmentActivity) {
            return ((PFragmentActivity) activity).getActivityIsActive();
        }

        return false;
    }

    /**
     * Navigates the user to the correct flow based on whether or not the
     * parker has an active entry in progress.
     *
     * @return The intent that is used to navigate to the flow.
     */
    public static Intent proceedToParkingFlow(Context context) {
        Intent i;
        ArrayList<PSession> alSessions = Session.getParkedSessions();

        // The order matters. In ZoneCash-only signup, a missing ZoneCash account is handled before
        // a missing card. Active parking sessions are considered only after both of those checks
        // pass.
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlySignup() == 1 && Session.getWhitelabelZoneCashAccount() == null) {

            // Must be a ZoneCash Parker and we don't have a cached ZoneCash Account
            i = new Intent(context, ProfileActivity.class);
            i.putExtra("whitelabelsignupzonecash", true);
        } else if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlySignup() == 1 && !Session.parkerHasSetCard()) {

            // Must be a ZoneCash Parker and they don't have a card on file
            i = new Intent(context, CardUpdateActivity.class);
            i.putExtra("newOfferCardFlow", true);
            i.putExtra("zcFundingSourceFlow", true);
            i.putExtra("fromZoneCashDetailActivity", true);

            // We already have a zonecash id so we can just off that for metadata to begin that flow
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                // The account is non-null here, because the first branch already caught a missing
                // account.
                i.putExtra("zoneCashData", Session.getWhitelabelZoneCashAccount().toString());
            }
        } else if (alSessions != null && alSessions.size() > 0) {

            // set selected index
            i = new Intent(context, SessionActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The last parked session in the list is the one opened. CLEAR_TOP reuses an existing
            // SessionActivity on the back stack.
            int selectedIndex = alSessions.get(alSessions.size() - 1).getEntryId();
            Bundle b = new Bundle();
            b.putInt("parkerentryid", selectedIndex);
            i.putExtras(b);
        } else {
            i = getZoneEntryIntent();
        }

        return i;
    }

    /**
     * Navigates the user to the correct flow based on whether or not the
     * parker has an active transit ticket purchase.
     *
     * @return The intent that is used to navigate to the flow.
     */
    public static Intent proceedToTransitFlow(Context context) {
        Intent i = new Intent(context, MethodActivity.class);

        ArrayList<PTransitSession> alSessions = Session.getTransitSessions();

        // With any transit session present, the target becomes TransitSessionActivity. This holds
        // even if no ticket passes the security check; in that case "ticketspurchase_id" is simply
        // not added.
        if (alSessions != null && alSessions.size() > 0) {
            i = new Intent(context, TransitSessionActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String ticketsPurchaseId = "";

            // do loop in reverse order to get the most recent ticket
            for (int ix = alSessions.size() - 1; ix >= 0; ix--) {

                // if the security flag is on and the appuuids are not equal, dont show this ticket
                if (MobileApp.getOperatorSettings().isTransitSecurityAppUuidEnabled()) {
                    if (TransitUtils.checkSessionSecurity(alSessions.get(ix))) {
                        ticketsPurchaseId = alSessions.get(ix).getTicketsPurchaseId();
                        break;
                    } else {
                        // don't break here, keep going to the next element
                    }
                } else {
                    ticketsPurchaseId = alSessions.get(ix).getTicketsPurchaseId();
                    break;
                }
            }

            if (!"".equals(ticketsPurchaseId)) {
                Bundle d = new Bundle();
                d.putString("ticketspurchase_id", ticketsPurchaseId);
                i.putExtras(d);
            }
        }

        return i;
    }

    /**
     * Launches a new activity to show the questionnaire for the current zone.
     *
     * @param session the session for which to launch questionnaire flow
     */
    public static void launchQuestionnaireFlowIfNecessary(PSession session) {

        // whether or not this function is called with a null entry is relevant
        boolean hasEntry = session != null;
        // The questionnaire launches only when the zone has flow questions and no session is
        // passed. As a result, "parkerentryid" is 0 whenever it launches.
        if (Session.getZone().hasSessionFlowQuestions() && !hasEntry) {
            Intent i = Router.newIntent(SessionFlowQuestionsActivity.class);

            Bundle b = new Bundle();
            b.putInt("parkerentryid", session != null ? session.getEntryId() : 0);
            i.putExtras(b);

            Router.goForResult(i, SessionHelper.SESSION_FLOW_QUESTIONS);
        }
    }

    /**
     * Gets the zone entry intent based on operator settings.
     *
     * @return An intent for the zone entry class
     */
    public static Intent getZoneEntryIntent() {
        return Router.newIntent(getZoneEntryClass());
    }

    public static Class<?> getZoneEntryClass() {
        // A whitelabel home activity takes priority over the informational map flow. Every other
        // case lands on ZoneActivity.
        if (Whitelabel.hasHomeActivity()) {
            return Whitelabel.getHomeActivityClass();
        } else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            return ParkingMapActivity.class;
        } else if (MobileApp.getOperatorSettings().getSingleZoneNumber() != 0) {
            return ZoneActivity.class;
        } else {
            return ZoneActivity.class;
        }
    }

    /**
     * Does a simple regular expression email validation
     *
     * @param email string to be validated
     */
    public static boolean validateEmail(String email) {
        String expression = ".+@.+\\..+";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(email);
        return matcher.find();
    }

    /**
     * Picks which activity should be shown when it is time to launch the app.
     *
     * @param context activity context
     * @return The intent to launch the appropriate activity.
     */
    public static Intent getLandingScreenIntent(Context context) {
        // The alternate landing intent is cleared before it is returned, so it applies to one
        // launch only. The next launch goes through the operator-settings branches.
        Optional<Intent> alternateLanding = Utils.getAlternateLandingActivityIntent();

        if (alternateLanding.isPresent()) {
            Utils.setAlternateLandingActivityWithParams(null, null);
            return alternateLanding.get();
        } else {
            Intent i;

            // When both parking and transit are enabled, the user picks a flow. When neither is
            // enabled, the error is logged and zone entry is used.
            if (MobileApp.getOperatorSettings().isParkingEnabled() && MobileApp.getOperatorSettings().isTransitEnabled()) {
                i = new Intent(context, FlowSelectionActivity.class);
            } else if (MobileApp.getOperatorSettings().isParkingEnabled()) {
                i = ViewUtils.proceedToParkingFlow(context);
            } else if (MobileApp.getOperatorSettings().isTransitEnabled()) {
                i = ViewUtils.proceedToTransitFlow(context);
            } else {
                PLog.e(TAG, "Not Parking nor Transit enabled!!!");
                i = ViewUtils.getZoneEntryIntent();
            }

            return i;
        }
    }

    /**
     * Displays the spinner view of the current activity.
     *
     * @param text The status message to use for the spinner text
     */
    static void showCurrentActivitySpinner(String text) {
        if (MobileApp.getActivityContext() instanceof PActivity) {
            ((PActivity) MobileApp.getActivityContext()).showSpinner(text);
        } else if (MobileApp.getActivityContext() instanceof PFragmentActivity) {
            ((PFragmentActivity) MobileApp.getActivityContext()).showSpinner(text);
        }
    }

    /**
     * Hides the spinner view of the current activity.
     */
    public static void hideCurrentActivitySpinner() {
        if (MobileApp.getActivityContext() instanceof PActivity) {
            ((PActivity) MobileApp.getActivityContext()).hideSpinner();
        } else if (MobileApp.getActivityContext() instanceof PFragmentActivity) {
            ((PFragmentActivity) MobileApp.getActivityContext()).hideSpinner();
        }
    }

    public static Drawable getDrawable(Context context, int drawableResId) {
        return getDrawable(context, drawableResId, null);
    }

    public static Drawable getDrawable(Context context, int drawableResId, Resources.Theme theme) {
        // The theme is used only on API 21 and above. Older devices ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(drawableResId, theme);
        } else {
            return context.getResources().getDrawable(drawableResId);
        }
    }

    public static int getColor(Context context, int colorResId) {
        return getColor(context, colorResId, null);
    }

    @SuppressWarnings("ResourceType")
    public static int getColor(Context context, int colorResId, Resources.Theme theme) {
        // The theme is used only on API 23 and above. Older devices ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getResources().getColor(colorResId, theme);
        } else {
            return context.getResources().getColor(colorResId);
        }
    }

    /**
     * Parses a color string. Returns 0 if the string could not be parsed.
     *
     * @param color The string to parse to an int.
     * @return The parsed color as an int.
     */
    static int parseColor(String color) {
        // 0 is also the value of fully transparent black, so a failed parse cannot be told apart
        // from "#00000000".
        int parsedColor = 0;
        try {
            parsedColor = Color.parseColor(color);
        } catch (Exception e) {
            // don't worry about bad colors...
        }
        return parsedColor;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource is absent, and the height is then reported as
        // 0.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Gets the location and size information about a view.
     */
    public static RectF getViewFrame(Context context, View view, int pad) {
        // The view is measured with no constraints before its size is read. The reported size can
        // therefore differ from its laid-out size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x1 = location[0] - pad;
        // The y values are shifted up by the status bar height, and every edge is pushed out by
        // pad. Example: a view at (10, 100) sized 50x20, with pad 4 and a 24 px status bar, gives
        // (6, 72, 64, 100).
        int y1 = location[1] - getStatusBarHeight(context) - pad;
        int x2 = location[0] + view.getMeasuredWidthAndState() + pad;
        int y2 = location[1] + view.getMeasuredHeightAndState() - getStatusBarHeight(context) + pad;

        return new RectF(x1, y1, x2, y2);
    }

}
