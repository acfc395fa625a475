package com.renmetor.android.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.renmetor.android.player.reboot.ScheduledReboot;

import java.io.File;

/**
 * The player that RenmetorAndroidPlayerActivity loads by name and calls by reflection. It shows the
 * start page in a WebView, hands keys and user interaction to the page's JavaScript and, while the
 * guardian is on, sends HelperService heartbeats so that its coordinator does not relaunch the
 * player.
 */
public class Player {

    /** Well inside the 10 s after which the coordinator relaunches the player. */
    private static final long HEARTBEAT_INTERVAL_MS = 3000;

    private Context context;
    private Class serviceClass;
    private WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            sendMessage("heartbeat", false);
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    public void init(Activity activity, Context context, Class serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        File page = new File(Environment.getExternalStorageDirectory(), "renmetor/init.html");
        webView.loadUrl(Uri.fromFile(page).toString());
        activity.setContentView(webView);
        // Each start, a scheduled reboot's too, sets the alarm afresh.
        new ScheduledReboot().Schedule(activity);
    }

    public void setupGuardian() {
        if (isGuardianOn()) {
            // "start" clears the stopped flag that the settings entry and back leave behind.
            sendMessage("start", false);
            startHeartbeats();
        } else {
            sendMessage("stop", true);
        }
    }

    public void pause() {
        handler.removeCallbacks(heartbeat);
        webView.onPause();
    }

    public void resume() {
        webView.onResume();
        if (isGuardianOn()) {
            startHeartbeats();
        }
    }

    public void destroy() {
        handler.removeCallbacks(heartbeat);
        webView.destroy();
    }

    public void onKeyPressed(KeyEvent event) {
        webView.evaluateJavascript("onKeyPressed(" + event.getKeyCode() + ")", null);
    }

    public void onUserInteraction() {
        webView.evaluateJavascript("onUserInteraction()", null);
    }

    private boolean isGuardianOn() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(RenmetorAndroidSettings.PrefsFragment.GUARDIAN, true);
    }

    private void startHeartbeats() {
        handler.removeCallbacks(heartbeat);
        handler.post(heartbeat);
    }

    /** Sends a message the way the activity sends its own. */
    private void sendMessage(String message, boolean exitIsIntentional) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("message", message);
        if (exitIsIntentional) {
            intent.putExtra("exitIsIntentional", "true");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
