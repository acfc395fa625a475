package com.renmetor.android.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;

import com.renmetor.android.player.RenmetorAndroidPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelperServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences state = app.getSharedPreferences("renmetor_state", 0);
    private final ServiceController<HelperService> service = Robolectric.buildService(HelperService.class).create();

    private void send(String message, boolean intentional) {
        Intent intent = new Intent(app, HelperService.class);
        intent.putExtra("message", message);
        if (intentional) {
            intent.putExtra("exitIsIntentional", "true");
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    /** Destroying the service ends its coordinator thread. */
    @After
    public void stopCoordinator() {
        service.destroy();
    }

    @Test
    public void runsInForegroundAndRelaunchesThePlayerWithoutHeartbeats() throws InterruptedException {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Renmetor Player running", notification.extras.getString(Notification.EXTRA_TEXT));

        send("heartbeat", false);
        send("unknown", false);
        service.withIntent(new Intent(app, HelperService.class)).startCommand(0, 2);
        Thread.sleep(8000);
        assertNull(shadowOf(app).getNextStartedActivity());
        for (int i = 0; i < 60 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
        }
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(RenmetorAndroidPlayerActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    @Test
    public void onlyIntentionalPauseOrStopTakesEffectAndStartClearsStop() {
        send("pause", false);
        send("stop", false);
        assertFalse(logged("ServiceCoordinator", "Heartbeat check paused"));
        assertFalse(state.getBoolean("stopped", false));

        send("pause", true);
        assertTrue(logged("ServiceCoordinator", "Heartbeat check paused"));
        send("stop", true);
        assertTrue(state.getBoolean("stopped", false));
        send("start", false);
        assertFalse(state.getBoolean("stopped", true));
    }

    @Test
    public void stoppedSurvivesARestart() throws InterruptedException {
        state.edit().putBoolean("stopped", true).commit();
        service.startCommand(0, 1);
        for (int i = 0; i < 50 && !logged("ServiceCoordinator", "Starting guardian service thread (stopped=true)"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged("ServiceCoordinator", "Starting guardian service thread (stopped=true)"));
    }
}
