package com.renmetor.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RenmetorAndroidSettingsTest {

    private static final String EU = "eu.signage-cloud.example";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void giveUserAnExternalDirWithoutFilesAccess() {
        ShadowEnvironment.addExternalDir("external");
        setFilesAccess(AppOpsManager.MODE_DEFAULT);
    }

    private void setFilesAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), mode);
    }

    private static PreferenceFragment fragment(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the preference as its list row would be clicked. */
    private static void click(Activity settings, String key) {
        PreferenceScreen screen = fragment(settings).getPreferenceScreen();
        Preference preference = screen.findPreference(key);
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == preference) {
                screen.onItemClick(null, null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static int checkedChoice() {
        return ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition();
    }

    @Test
    public void showsThePreferencesAfterAskingForFilesAccessThenOverlay() {
        RenmetorAndroidSettings settings = Robolectric.buildActivity(RenmetorAndroidSettings.class).setup().get();
        ShadowActivity shadow = shadowOf(settings);

        ShadowActivity.IntentForResult filesAccess = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, filesAccess.intent.getAction());
        setFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(filesAccess.intent, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.getNextStartedActivityForResult().intent.getAction());

        assertEquals(240, settings.getResources().getDisplayMetrics().densityDpi);
        PreferenceFragment fragment = fragment(settings);
        for (String key : new String[]{"guardian", "server_url", "UseHttps", "playername", "log_level",
                "ScheduledRebootDays", "ScheduledRebootTime"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        CheckBoxPreference guardian = (CheckBoxPreference) fragment.findPreference("guardian");
        assertEquals("Enabled", guardian.getSummary());
        click(settings, "guardian");
        assertFalse(prefs.getBoolean("guardian", true));
        assertEquals("Disabled", guardian.getSummary());
    }

    @Test
    public void screensOf3000PixelsOrMoreGet320Dpi() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRealWidth(1080);
        display.setRealHeight(3000);
        RenmetorAndroidSettings settings = Robolectric.buildActivity(RenmetorAndroidSettings.class).setup().get();
        assertEquals(320, settings.getResources().getDisplayMetrics().densityDpi);
    }

    @Test
    public void pickerStoresPresetOrManualAddress() {
        RenmetorAndroidSettings settings = Robolectric.buildActivity(RenmetorAndroidSettings.class).setup().get();
        Preference serverUrl = fragment(settings).findPreference("server_url");
        assertEquals(settings.getString(R.string.summary_server_url), serverUrl.getSummary());

        // Opened by itself, as no address is stored.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(-1, checkedChoice());
        shadowOf(picker).clickOnItem(0);
        assertEquals(EU, prefs.getString("server_url", null));
        assertTrue(prefs.getBoolean("UseHttps", false));
        assertTrue(((CheckBoxPreference) fragment(settings).findPreference("UseHttps")).isChecked());
        assertEquals(EU, serverUrl.getSummary());

        click(settings, "server_url");
        assertEquals(0, checkedChoice());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(manual).getView();
        assertEquals(EU, input.getText().toString());
        input.setText("  http://signage.example.org:8080  ");
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("http://signage.example.org:8080", prefs.getString("server_url", null));
        assertEquals("http://signage.example.org:8080", serverUrl.getSummary());
    }

    @Test
    public void checkedChoiceFollowsTheStoredAddress() {
        String[] stored = {"https://AU.signage-cloud.example", "http://eu.signage-cloud.example/player",
                "ftp://eu.signage-cloud.example", "eu.signage-cloud.example.other"};
        int[] expected = {1, 2, 2, 2};
        for (int i = 0; i < stored.length; i++) {
            prefs.edit().putString("server_url", stored[i]).commit();
            RenmetorAndroidSettings settings = Robolectric.buildActivity(RenmetorAndroidSettings.class).setup().get();
            click(settings, "server_url");
            assertEquals(stored[i], expected[i], checkedChoice());
        }
    }

    @Test
    public void leavingStartsThePlayerAboutTwoSecondsLater() throws InterruptedException {
        prefs.edit().putString("server_url", EU).commit();
        ActivityController<RenmetorAndroidSettings> controller = Robolectric.buildActivity(RenmetorAndroidSettings.class).setup();
        shadowOf(app).clearNextStartedActivities();

        controller.pause().stop().destroy();
        Thread.sleep(1500);
        assertNull(shadowOf(app).getNextStartedActivity());
        Thread.sleep(1500);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(RenmetorAndroidPlayerActivity.class.getName(), player.getComponent().getClassName());
    }
}
