package com.renmetor.android.player.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.renmetor.android.player.RenmetorAndroidPlayerActivity;

/**
 * Backup Coordinator wakes up player if it is closed somehow.
 */
public class ServiceCoordinator implements Runnable {

    private static final String TAG = "ServiceCoordinator";
    private Thread thread = null;
    volatile boolean running = true;
    private SharedPreferences statePrefs = null;
    private Context context;
    boolean test = false;
    /**
     * Set at construction, so the first relaunch can come no sooner than 10 s after creation.
     */
    private volatile long lastHeartBeat = System.currentTimeMillis();
    private volatile boolean paused = false;
    private volatile boolean stopped = false;

    public ServiceCoordinator(Context context) {
        this.context = context;
    }

    public void Start() {

        statePrefs = context.getSharedPreferences("renmetor_state", Context.MODE_PRIVATE);
        running = true;
        // Restores stopped so an intentional stop survives process death; paused is not persisted
        // and starts false.
        stopped = statePrefs.getBoolean("stopped", false);
        thread = new Thread(this);
        thread.setName("Service-Coordinator-Thread");
        thread.start();
    }

    public void Stop() {
        // The thread is not interrupted, so the loop ends only after the current sleep finishes.
        running = false;
    }

    @Override
    public void run() {

        Log.v(TAG, "Starting guardian service thread (stopped=" + stopped + ")");

        while (running) {

            try {

                // Don't check for heartbeat while paused or stopped.
                // Checking resumes as soon as stopped flag is set to false again.

                if (!paused && !stopped) {
                    if (System.currentTimeMillis() - lastHeartBeat > 10000) {
                        // we equate no heartbeats in past 10seconds means app has closed somehow

                        Log.v(TAG, "PlayerActivity re-started (no heartbeat)");
                        Intent intent = new Intent(context, RenmetorAndroidPlayerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // Limits relaunches to one per 10 s while heartbeats stay missing.
                        // Example: heartbeat at 0 s gives a relaunch near 11 s, then near 22 s.
                        lastHeartBeat = System.currentTimeMillis();
                    }
                }
                Thread.sleep(1000);
            } catch (Exception err) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException x) {
                }
            }
        }
    }

    /**
     * Clears pause but not stop; a stopped coordinator stays stopped until start() is called.
     */
    public void heartBeat() {
        // When heartbeat is received, reset "paused" because app may have been paused and is now resumed
        // but not (yet) stopped
        paused = false;
        Log.v(TAG, "Heartbeat received");
        lastHeartBeat = System.currentTimeMillis();

    }

    public void pause() {
        Log.v(TAG, "Heartbeat check paused");
        paused = true;
    }


    public void stop() {
        Log.v(TAG, "Heartbeat check stopped");
        stopped = true;
        // store "stopped" to shared preferences in case app is killed and relaunched
        SharedPreferences.Editor editor = statePrefs.edit();
        editor.putBoolean("stopped", stopped);
        // commit writes synchronously, so the flag is on disk before this returns.
        editor.commit();
    }

    public void start() {
        stopped = false;
        // store "stopped" to shared preferences in case app is killed and relaunched
        SharedPreferences.Editor editor = statePrefs.edit();
        editor.putBoolean("stopped", stopped);
        editor.commit();
    }

}
