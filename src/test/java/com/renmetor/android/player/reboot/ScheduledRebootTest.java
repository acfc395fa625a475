package com.renmetor.android.player.reboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renmetor.android.player.BuildConfig;
import com.renmetor.android.player.RenmetorAndroidPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduledRebootTest {

    private static final String[] WEEK = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private void startPlayer() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.getSharedPreferences("MYPREF", 0).edit().putString("version", BuildConfig.VERSION_NAME).commit();
        Robolectric.buildActivity(RenmetorAndroidPlayerActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playerStartSetsADailyAlarmThatRestartsThePlayer() {
        settings.edit().putString("ScheduledRebootTime", "03:30").commit();
        startPlayer();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);

        fire(alarm);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(RenmetorAndroidPlayerActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void aDayNotListedGivesNoRestart() {
        List<String> otherDays = new ArrayList<>(List.of(WEEK));
        otherDays.remove(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        settings.edit().putString("ScheduledRebootTime", "03:30")
                .putString("ScheduledRebootDays", String.join(", ", otherDays)).commit();
        startPlayer();

        fire(alarms.peekNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anEmptyOrUnreadableTimeOnlyCancels() {
        settings.edit().putString("ScheduledRebootTime", "22:15").commit();
        new ScheduledReboot().Schedule(app);
        assertEquals(1, alarms.getScheduledAlarms().size());

        settings.edit().putString("ScheduledRebootTime", "").commit();
        new ScheduledReboot().Schedule(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        settings.edit().putString("ScheduledRebootTime", "22.15").commit();
        new ScheduledReboot().Schedule(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
