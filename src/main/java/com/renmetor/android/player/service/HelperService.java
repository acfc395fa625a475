/*
 * Runs a sticky service that owns one ServiceCoordinator and passes commands to it. Each command
 * comes from the "message" extra of a start intent: "heartbeat", "pause", "start" or "stop",
 * compared without regard to case. On Android 8.0 and later it creates a notification channel and
 * enters the foreground with an ongoing notification. The first onStartCommand creates and starts
 * the coordinator, and onDestroy stops it.
 */
package com.renmetor.android.player.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.renmetor.android.player.R;

/**
 * Helper service which monitors for active player activity using heartbeats and will restart player whenever needed.
 */

public class HelperService extends Service {

    private static final int ID_SERVICE = 101;
    /**
     * The channel is created and the notification is built with this same id; if they differ, the
     * notification has no valid channel.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "renmetor_config";
    private static final String TAG = "Service";
    private ServiceCoordinator coordinator = null;


    @Override
    public void onCreate() {

        super.onCreate();
        // NotificationChannel exists only from API 26, so on older versions the service does not
        // enter the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.v(TAG, "HelperService: Creating notification Service");

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Renmetor Notification", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

            // Post notification
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText("Renmetor Player running")
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // Notification ID cannot be 0.
            Log.v(TAG, "HelperService: Starting foreground service");
            startForeground(ID_SERVICE, notification);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; callers talk to the service only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Ends the coordinator thread, so a recreated service does not run a second one.
        if (coordinator != null) {
            coordinator.Stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Start the heartbeat coordinator on first call
        if (coordinator == null) {
            // The application context is used because the coordinator keeps it and starts the
            // player activity from its own thread.
            coordinator = new ServiceCoordinator(getApplicationContext());
            coordinator.Start();
        }

        // After a restart caused by START_STICKY the intent can be null; that call only recreates
        // the coordinator.
        if (intent != null && intent.getStringExtra("message") != null) {
            if (intent.getStringExtra("message").equalsIgnoreCase("heartbeat")) {

                Log.v(TAG, "Message heartbeat received");
                coordinator.heartBeat();
            }

            else if (intent.getStringExtra("message").equalsIgnoreCase("pause")) {
                Log.v(TAG, "Message pause received");
                // Pause and stop act only when an exitIsIntentional extra is present. Its value is
                // never checked.
                if (intent.getStringExtra("exitIsIntentional") != null) {
                    coordinator.pause();
                }
                else {
                    Log.v(TAG, "Unintentional pause, ignoring");
                }
            }

            else if (intent.getStringExtra("message").equalsIgnoreCase("start")) {
                Log.v(TAG, "Message start received");
                // Clears the stopped state saved by "stop", so heartbeat checking resumes.
                coordinator.start();
            }

            else if (intent.getStringExtra("message").equalsIgnoreCase("stop")) {
                Log.v(TAG, "Message stop received");
                        if (intent.getStringExtra("exitIsIntentional") != null) {
                            coordinator.stop();
                        }
                        else {
                            Log.v(TAG, "Unintentional stop, ignoring");
                        }
            }
        }
        // Asks the system to recreate the service after its process is killed, which brings back a
        // running coordinator.
        return START_STICKY;
    }
}
