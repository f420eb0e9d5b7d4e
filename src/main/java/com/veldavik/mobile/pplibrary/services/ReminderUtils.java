/*
 * Schedules and cancels exact wake-up alarms that fire ReminderReceiver shortly before each parked
 * session's exit time. All three methods read the same parked-session list and a global reminders
 * setting. They build the broadcast the same way, keyed by entry id as both the extra and the
 * PendingIntent request code, so a cancel matches the alarm a create set. createReminder acts only
 * when the setting is on, and cancelReminder likewise for one entry, while cancelAllReminder acts
 * only when it is off.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.annimon.stream.Stream;
import com.veldavik.mobile.pplibrary.utils.AppData;
import com.veldavik.mobile.pplibrary.utils.PLog;
import com.veldavik.mobile.pplibrary.utils.POperatorSettings;
import com.veldavik.mobile.pplibrary.utils.PSession;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;

public final class ReminderUtils {

    private static final String TAG = "Reminder Service";

    public static void createReminder(Activity pContext) {
        PLog.i(TAG, "in reminder service");

        // When the global flag is off nothing is scheduled, and sessions whose own reminders are
        // off are skipped below.
        if (AppData.getBoolean("APPLICATION_REMINDERS_ENABLED")) {
            PLog.i(TAG, "parker has enabled reminder service");
            ArrayList<PSession> sessions = Session.getParkedSessions();
            if (sessions != null && sessions.size() > 0) {
                PLog.i(TAG, "parker has sessions");
                for (PSession session : sessions) {
                    // Only sessions whose reminder flag is the string "1" and whose entry/exit
                    // type is not fastpass get an alarm; getEnableReminders() must be non-null
                    // here or equals throws.
                    if (session.getEnableReminders().equals("1") && !session.getEntryExitType().equals("fastpass")) {
                        PLog.i(TAG, "enabling reminder for entry id = " + session.getEntryId());
                        Intent intent = new Intent(pContext, ReminderReceiver.class);
                        intent.putExtra("entryid", session.getEntryId());

                        AlarmManager am = (AlarmManager) pContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                        // The entry id as request code gives each session its own PendingIntent;
                        // FLAG_UPDATE_CURRENT reuses an existing one for the same entry and
                        // refreshes its extras, so calling createReminder again replaces that
                        // entry's alarm instead of adding a second.
                        PendingIntent pi = PendingIntent.getBroadcast(pContext, session.getEntryId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        try {
                            // The exit time is stored in UTC and converted to a local Calendar; a
                            // parse failure falls to the outer catch, so that session gets no
                            // alarm while the loop goes on to the next.
                            Calendar cal = ViewUtils.getLocalCalendarFromMysqlDateTime(session.getExittimeInUTC());
                            Calendar now = Calendar.getInstance();
                            PLog.i(TAG, "current time = " + now.getTime());
                            PLog.i(TAG, "exittime = " + cal.getTime());

                            // defaults to five minutes before exit time
                            int operatorReminderTime = 300000;
                            try {
                                POperatorSettings operatorSettings = session.getOperatorSettings();
                                if (operatorSettings != null) {
                                    // Minutes are turned into milliseconds, so a setting of 10
                                    // gives 10 * 60 * 1000 = 600000; if reading the settings
                                    // throws, the five-minute default stays.
                                    operatorReminderTime = operatorSettings.getReminderTimeInMinutes() * 60 * 1000;
                                }
                            }catch (Exception ex) {
                                PLog.i(TAG, ex.getMessage());
                            }
                            // This is an absolute epoch time, not a duration: an exit at 18:00
                            // with the 300000 ms default gives 17:55.
                            long diff = cal.getTimeInMillis() - operatorReminderTime;
                            PLog.i(TAG, "diff = " + diff);
                            // A reminder time already past, such as now being 17:58 for that 18:00
                            // exit, is skipped instead of firing at once.
                            if (diff > now.getTimeInMillis()) {
                                PLog.i(TAG, "creating an alarm for " + diff + " ms");
                                am.set(AlarmManager.RTC_WAKEUP, diff, pi);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public static void cancelAllReminder(Activity pContext) {
        PLog.i(TAG, "in cancelall reminder service");

        // Runs only when the global reminders setting is off, cancelling the alarm of every
        // session whose own reminder flag is "1", whatever its entry/exit type.
        if (!AppData.getBoolean("APPLICATION_REMINDERS_ENABLED")) {
            PLog.i(TAG, "parker has disabled reminder service");
            ArrayList<PSession> sessions = Session.getParkedSessions();
            if (sessions != null && sessions.size() > 0) {
                PLog.i(TAG, "parker has sessions");
                Stream.of(sessions)
                        .filter(session -> session.getEnableReminders().equals("1"))
                        .forEach(session -> {
                            PLog.i(TAG, "canceling reminder for entry id = " + session.getEntryId());
                            Intent intent = new Intent(pContext, ReminderReceiver.class);
                            intent.putExtra("entryid", session.getEntryId());

                            AlarmManager am = (AlarmManager) pContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            // Same component and request code as in createReminder, so am.cancel
                            // finds that entry's pending alarm; extras play no part in that match.
                            PendingIntent pi = PendingIntent.getBroadcast(pContext, session.getEntryId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            am.cancel(pi);
                            PLog.i(TAG, "reminder cancelled for entry id = " + session.getEntryId());
                        });
            }
        }
    }

    public static void cancelReminder(Activity pContext, int pEntryId) {
        PLog.i(TAG, "in reminder service");

        if (AppData.getBoolean("APPLICATION_REMINDERS_ENABLED")) {
            PLog.i(TAG, "parker has enabled reminder service");
            ArrayList<PSession> sessions = Session.getParkedSessions();
            if (sessions != null && sessions.size() > 0) {
                PLog.i(TAG, "parker has sessions");
                Stream.of(sessions)
                        .filter(session -> session.getEnableReminders().equals("1") && session.getEntryId() == pEntryId)
                        .forEach(session -> {
                            PLog.i(TAG, "canceling reminder for entry id = " + session.getEntryId());
                            Intent intent = new Intent(pContext, ReminderReceiver.class);
                            intent.putExtra("entryid", session.getEntryId());

                            AlarmManager am = (AlarmManager) pContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            PendingIntent pi = PendingIntent.getBroadcast(pContext, session.getEntryId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            am.cancel(pi);
                            PLog.i(TAG, "reminder cancelled for entry id = " + session.getEntryId());
                        });
            }
        }
    }
}
