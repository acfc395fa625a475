/*
 * Settings screen that forces a fixed display density, hosts the preference fragment, and then
 * walks through the special-permission pages. Density is 240 dpi, or 320 when the screen's longest
 * side is at least 3000 pixels. It goes into the base context and is reapplied to the activity's
 * Resources on create, resume and configuration change. All-files access is requested first on
 * Android 11+, and the overlay request is chained from onActivityResult so the two settings pages
 * open one after another. The nested fragment keeps the guardian and server-address summaries in
 * sync with SharedPreferences, and leaving the screen relaunches the player after a delay.
 */
package com.renmetor.android.player;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.Locale;

public class RenmetorAndroidSettings extends PreferenceActivity {

    private static final String TAG = "Settings";
    private static final int REQUEST_OVERLAY_PERMISSION = 2;
    private static final int REQUEST_ALL_FILES_ACCESS = 3;
    /**
     * Base density in dpi; with DENSITY_DEFAULT of 160 it gives a scale factor of 1.5.
     */
    private static final int CONFIG_DENSITY_DPI = 240;
    /**
     * Longest real side in pixels at which the larger density is used, e.g. 3840x2160 qualifies
     * but 1920x1080 does not.
     */
    private static final int UHD_MIN_PIXEL_SIZE = 3000;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context means resources inflated from the very start already see the
        // overridden densityDpi.
        super.attachBaseContext(createConfigContext(newBase));
    }

    private static Context createConfigContext(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.densityDpi = getConfigDensityDpi(context);
        return context.createConfigurationContext(configuration);
    }

    private static int getConfigDensityDpi(Context context) {
        // Integer arithmetic gives 240 * 4 / 3 = 320 dpi for screens at or above the threshold.
        return getLargestRealPixelSize(context) >= UHD_MIN_PIXEL_SIZE
            ? CONFIG_DENSITY_DPI * 4 / 3
            : CONFIG_DENSITY_DPI;
    }

    private static int getLargestRealPixelSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                Point point = new Point();
                // getRealSize includes areas taken by system bars, so the threshold is tested
                // against the physical panel size.
                display.getRealSize(point);
                return Math.max(point.x, point.y);
            }
        }

        // Fallback when no window manager or display is available; these metrics can exclude
        // system decoration, so the value may be smaller.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    private void applyConfigDensity() {
        applyConfigDensity(getResources(), getConfigDensityDpi(this));
    }

    private static void applyConfigDensity(Resources resources, int densityDpi) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For 240 dpi this is 240 / 160 = 1.5; for 320 dpi it is 2.0.
        float density = (float) densityDpi / DisplayMetrics.DENSITY_DEFAULT;

        configuration.densityDpi = densityDpi;
        metrics.densityDpi = densityDpi;
        metrics.density = density;
        // Font scaling is kept on top of the forced density, e.g. fontScale 1.15 at 1.5 gives
        // scaledDensity 1.725.
        metrics.scaledDensity = density * configuration.fontScale;

        resources.updateConfiguration(configuration, metrics);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the fragment inflates its views so they are laid out at the forced
        // density.
        applyConfigDensity();
        FragmentTransaction transaction =  getFragmentManager().beginTransaction();
        PreferenceFragment fragment = new PrefsFragment();
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();
        requestRequiredSpecialPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyConfigDensity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplied so the fixed density stays in effect after the system delivers a new
        // configuration.
        applyConfigDensity();
    }

    private void requestRequiredSpecialPermissions() {
        // On Android 11+ without all-files access, the overlay request is deferred until the
        // all-files page returns, so the two settings pages are not launched at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            requestAllFilesAccess();
        } else {
            requestManageOverlayPermission();
        }
    }

    private void requestAllFilesAccess() {
        Log.v(TAG, "Requesting All files access from attended settings");
        try {
            // The package: URI opens this app's own entry on the all-files access page.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_ALL_FILES_ACCESS);
        } catch (ActivityNotFoundException ignore) {
            // No direct link to this app; open the general settings page instead.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST_ALL_FILES_ACCESS);
        }
    }

    public void requestManageOverlayPermission() {
        // Only asked for on Android 10 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; the permission state is queried again because the grant happens
        // on a system settings page.
        if (requestCode == REQUEST_ALL_FILES_ACCESS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                Log.v(TAG, "All files access Granted!");
            } else {
                Log.v(TAG, "All files access Denied!");
            }
            // The overlay step follows whether all-files access was granted or denied.
            requestManageOverlayPermission();
        } else if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            // Settings.canDrawOverlays exists only from Android 6.0, so the check is guarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // You don't have permission
                    Log.v(TAG, "Overlays permission Denied!");
                } else {
                    Log.v(TAG, "Overlays permission Granted!");
                    finishActivity(REQUEST_OVERLAY_PERMISSION);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "OnDestroyed executed");
        // Restart the player shortly after leaving the settings screen.
        new Thread(() -> {
            try {
                Intent player = new Intent(RenmetorAndroidSettings.this, RenmetorAndroidPlayerActivity.class);
                // CLEAR_TOP brings an existing player instance forward and drops activities above
                // it in the task instead of stacking a new copy.
                player.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // The 2000 ms wait runs on a background thread so onDestroy returns immediately;
                // an interrupt skips the relaunch.
                Thread.sleep(2000);
                RenmetorAndroidSettings.this.startActivity(player);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Preference UI for the settings activity; it listens for preference changes only between
     * onResume and onPause.
     */
    public static class PrefsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        public static final String GUARDIAN = "guardian";
        private static final String SERVER_URL = "server_url";
        private static final String USE_HTTPS = "UseHttps";
        private static final String SERVER_URL_EU = "eu.signage-cloud.example";
        private static final String SERVER_URL_AU = "au.signage-cloud.example";
        private Preference serverUrlPreference;
        private CheckBoxPreference useHttpsCheck;
        /**
         * Limits the automatic prompt for an empty server address to once per fragment instance,
         * so returning from a dialog does not reopen it.
         */
        private boolean serverPresetDialogShown;


        private CheckBoxPreference guardianCheck;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            // findPreference returns null when settings.xml lacks the key; only the server-address
            // preference is null-checked here.
            guardianCheck = (CheckBoxPreference) findPreference(GUARDIAN);
            useHttpsCheck = (CheckBoxPreference) findPreference(USE_HTTPS);
            serverUrlPreference = findPreference(SERVER_URL);
            tintEditTextPreference("playername");
            tintEditTextPreference("log_level");
            tintEditTextPreference("ScheduledRebootDays");
            tintEditTextPreference("ScheduledRebootTime");
            if (serverUrlPreference != null) {
                // The click opens the preset chooser instead of the preference's default
                // behaviour; returning true marks the click handled.
                serverUrlPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showServerAddressDialog();
                        return true;
                    }
                });
                updateServerUrlSummary(getPreferenceManager().getSharedPreferences());
            }
        }

        private void tintEditTextPreference(String key) {
            Preference preference = findPreference(key);
            // Missing keys and preferences of other types are skipped silently.
            if (!(preference instanceof EditTextPreference)) {
                return;
            }

            EditText editText = ((EditTextPreference) preference).getEditText();
            int accentColor = getResources().getColor(R.color.settings_dialog_accent);
            editText.setTextColor(getResources().getColor(R.color.settings_dialog_text));
            editText.setHintTextColor(getResources().getColor(R.color.settings_dialog_text_secondary));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                editText.setBackgroundTintList(ColorStateList.valueOf(accentColor));
            } else if (editText.getBackground() != null) {
                // mutate() gives this view its own drawable state, so the colour filter does not
                // spread to other views sharing the same background.
                editText.getBackground().mutate().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d("onSharedPrefChanged", key);
            if (GUARDIAN.equals(key)) {
                boolean currentValue = sharedPreferences.getBoolean(key, false);
                guardianCheck.setSummary(currentValue ? "Enabled" : "Disabled");
                // The current value also becomes the check box's default value.
                guardianCheck.setDefaultValue(currentValue);
                Log.d("onSharedPrefChanged to", String.valueOf(currentValue));
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(GUARDIAN, currentValue);
                editor.commit();
            }
            if (SERVER_URL.equals(key)) {
                updateServerUrlSummary(sharedPreferences);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences shared = getPreferenceManager().getSharedPreferences();
            // The guardian summary and the server summary are refreshed by hand before
            // registering, since the listener only reports later changes.
            onSharedPreferenceChanged(shared, GUARDIAN);
            updateServerUrlSummary(shared);
            shared.registerOnSharedPreferenceChangeListener(this);
            // Prompts once for a server when none is stored, e.g. on first launch.
            if (!serverPresetDialogShown && TextUtils.isEmpty(shared.getString(SERVER_URL, ""))) {
                serverPresetDialogShown = true;
                showServerAddressDialog();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            SharedPreferences shared = getPreferenceManager().getSharedPreferences();
            shared.unregisterOnSharedPreferenceChangeListener(this);
        }

        private void showServerAddressDialog() {
            // getActivity() is null when the fragment is detached, in which case no dialog can be
            // built.
            if (getActivity() == null) {
                return;
            }

            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            String currentServerUrl = sharedPreferences.getString(SERVER_URL, "");
            String[] items = new String[]{
                SERVER_URL_EU,
                SERVER_URL_AU,
                getString(R.string.manual_input)
            };
            // Indices 0, 1 and 2 match the order of items; -1 leaves no entry selected when no
            // address is stored.
            int checkedItem = getCheckedServerChoice(currentServerUrl);

            new AlertDialog.Builder(getActivity(), R.style.SettingsDialogTheme)
                    .setTitle(R.string.title_server_url)
                    .setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
                        dialog.dismiss();
                        if (which == 0) {
                            // Choosing a preset also switches HTTPS on; the manual path leaves the
                            // HTTPS setting unchanged.
                            setServerUrl(sharedPreferences, SERVER_URL_EU, true);
                        } else if (which == 1) {
                            setServerUrl(sharedPreferences, SERVER_URL_AU, true);
                        } else {
                            // Passes the stored address so the manual dialog starts with it
                            // pre-filled.
                            showManualServerAddressDialog(currentServerUrl);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        private void showManualServerAddressDialog(String currentServerUrl) {
            if (getActivity() == null) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.SettingsDialogTheme);
            EditText inputView = new EditText(builder.getContext());
            inputView.setSingleLine(true);
            inputView.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
            inputView.setText(currentServerUrl);
            inputView.setSelectAllOnFocus(true);
            inputView.setTextColor(getResources().getColor(R.color.settings_dialog_text));
            inputView.setHintTextColor(getResources().getColor(R.color.settings_dialog_text_secondary));
            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

            builder.setTitle(R.string.dialog_title_server_url)
                    .setView(inputView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        setServerUrl(sharedPreferences, inputView.getText().toString().trim(), false))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }

        private void setServerUrl(SharedPreferences sharedPreferences, String serverUrl, boolean useHttps) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(SERVER_URL, serverUrl);
            // UseHttps is only ever set to true here, never cleared.
            if (useHttps) {
                editor.putBoolean(USE_HTTPS, true);
            }
            // commit() writes synchronously, so the summary update below reads the new value.
            editor.commit();
            if (useHttps && useHttpsCheck != null) {
                // The stored value was written behind the check box's back, so its on-screen state
                // is updated to match.
                useHttpsCheck.setChecked(true);
            }
            // Updated directly as well, because the change listener is registered only while the
            // fragment is resumed.
            updateServerUrlSummary(sharedPreferences);
        }

        private static int getCheckedServerChoice(String url) {
            if (TextUtils.isEmpty(url)) {
                return -1;
            }

            String normalizedUrl = url.trim().toLowerCase(Locale.US);
            if (isExactPresetAddress(normalizedUrl, SERVER_URL_EU)) {
                return 0;
            }
            if (isExactPresetAddress(normalizedUrl, SERVER_URL_AU)) {
                return 1;
            }
            // Any other non-empty address, including a preset host with a path, selects the
            // manual-input entry.
            return 2;
        }

        private static boolean isExactPresetAddress(String url, String expectedHost) {
            // A bare host such as the first preset matches directly without parsing.
            if (expectedHost.equals(url)) {
                return true;
            }

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return false;
            }

            String path = uri.getPath();
            return expectedHost.equals(uri.getHost())
                    && TextUtils.isEmpty(path)
                    && TextUtils.isEmpty(uri.getQuery())
                    && TextUtils.isEmpty(uri.getFragment());
        }

        private void updateServerUrlSummary(SharedPreferences sharedPreferences) {
            if (serverUrlPreference == null) {
                return;
            }
            String serverUrl = sharedPreferences.getString(SERVER_URL, "");
            if (TextUtils.isEmpty(serverUrl)) {
                // An empty stored address shows the placeholder text from resources instead of a
                // blank summary.
                serverUrlPreference.setSummary(R.string.summary_server_url);
            } else {
                serverUrlPreference.setSummary(serverUrl);
            }
        }
    }
}
