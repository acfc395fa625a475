/*
 * Restarts the player activity once a day on selected weekdays. Schedule reads the
 * ScheduledRebootTime preference, cancels the previous alarm and sets a daily wakeup alarm that
 * fires this broadcast. When the alarm fires, onReceive checks the ScheduledRebootDays preference
 * and calls Reboot. Reboot is static, so it can also be called without a receiver instance. The
 * alarm time changes only when Schedule runs again.
 */
package com.renmetor.android.player.reboot;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renmetor.android.player.RenmetorAndroidPlayerActivity;

import java.util.Calendar;

/**
 * Receives the scheduled-reboot broadcast, works out today's lower-case day name and restarts the
 * player when ScheduledRebootDays lists it.
 */
public class ScheduledReboot extends BroadcastReceiver {

    int INTENT_ID = 1;
    /**
     * Holds the PendingIntent last built by Schedule; it is rebuilt on every call.
     */
    PendingIntent currentAlarm = null;

    /**
     * Cancels any existing scheduled reboot alarm, then, when ScheduledRebootTime ("HH:mm") is set,
     * sets a daily alarm from its next occurrence on.
     */

    @SuppressLint("ScheduleExactAlarm")
    public void Schedule(Context playerActivity) {

        AlarmManager alarmMgr = (AlarmManager) playerActivity.getSystemService(Context.ALARM_SERVICE);
        // Built with the same request code and action each time, so it matches the alarm set
        // earlier and the cancel on the next line removes it.
        currentAlarm = PendingIntent.getBroadcast(playerActivity,
                0,
                new Intent("com.renmetor.android.reboot.SCHEDULED_REBOOT"),
                PendingIntent.FLAG_IMMUTABLE);
        alarmMgr.cancel(currentAlarm);
        // An unset or blank preference leaves no alarm at all, because the cancel has already run.
        String rebootTime = PreferenceManager.getDefaultSharedPreferences(playerActivity).getString("ScheduledRebootTime", "").trim();
        if (rebootTime.isEmpty()) {
            return;
        }
        try {
            // For example "07:30" splits into hour 7 and minute 30. Input with no colon or a
            // non-number throws, and the catch below logs it and sets no alarm.
            String[] hourAndMinute = rebootTime.split(":");
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourAndMinute[0]));
            next.set(Calendar.MINUTE, Integer.parseInt(hourAndMinute[1]));
            next.set(Calendar.SECOND, 0);
            next.set(Calendar.MILLISECOND, 0);
            // A time that is now or already past today moves to tomorrow: at 08:00, "07:30" gives
            // tomorrow 07:30.
            if (!next.after(Calendar.getInstance())) {
                next.add(Calendar.DAY_OF_MONTH, 1);
            }
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, currentAlarm);
        } catch (RuntimeException e) {
            Log.v("ScheduledReboot", "No reboot scheduled for ScheduledRebootTime " + rebootTime);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String todaysDayName = "";
            Calendar calendar = Calendar.getInstance();
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            switch (dayOfWeek) {
                case Calendar.SATURDAY:
                    todaysDayName = "saturday";
                    break;
                case Calendar.SUNDAY:
                    todaysDayName = "sunday";
                    break;
                case Calendar.MONDAY:
                    todaysDayName = "monday";
                    break;
                case Calendar.TUESDAY:
                    todaysDayName = "tuesday";
                    break;
                case Calendar.WEDNESDAY:
                    todaysDayName = "wednesday";
                    break;
                case Calendar.THURSDAY:
                    todaysDayName = "thursday";
                    break;
                case Calendar.FRIDAY:
                    todaysDayName = "friday";
                    break;
                default:
                    todaysDayName = "monday";
            }

            // If the preference is missing, the default lists all seven days, so the reboot
            // happens every day.
            String rebootDays = PreferenceManager.getDefaultSharedPreferences(context).getString("ScheduledRebootDays",
                    "Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday");
            // A case-insensitive substring test: "Monday, Friday" contains "friday", so the
            // separators and the order of days do not matter.
            if (rebootDays.toLowerCase().contains(todaysDayName)) {
                Reboot(context);
            }

        } catch (Exception e) {
        }
    }

    public static void Reboot(Context context) {

        Intent rebootIntent = new Intent(context, RenmetorAndroidPlayerActivity.class);
        // setFlags replaces all flags and addFlags adds to them. Swapping these two calls would
        // drop CLEAR_TOP.
        rebootIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required when starting an activity from a non-activity context such as a
        // receiver.
        rebootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(rebootIntent);
    }
}
