package com.renmetor.android.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * Starts the player under Robolectric as Android would, from the launcher intent, with the user
 * granting storage and overlay: mvn -q test -Dtest=StartPlayer
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        RenmetorAndroidPlayerActivity activity = Robolectric.buildActivity(RenmetorAndroidPlayerActivity.class, launcher).setup().get();
        ShadowActivity screen = shadowOf(activity);

        ShadowActivity.PermissionsRequest storage = screen.getLastRequestedPermission();
        shadowOf(app).grantPermissions(storage.requestedPermissions);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowSettings.setCanDrawOverlays(true);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));

        System.out.println("Page shown: " + shadowOf((WebView) screen.getContentView()).getLastLoadedUrl());
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            System.out.println("Started " + service.getComponent().getShortClassName()
                    + ", message: " + service.getStringExtra("message"));
        }
    }
}
