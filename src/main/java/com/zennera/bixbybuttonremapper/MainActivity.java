/*
 * Builds the settings screen from two parts: a PreferenceFragment inflated from the preferences
 * resource, and a RecyclerView that lists every installed app with a launch intent. The framework
 * writes the fragment's values to the default shared preferences. A tap on a list row writes that
 * app's package under openAppPackage. Switching appEnabled on sets the static
 * serviceEnableRequested flag first, then opens the system accessibility settings.
 */
package com.zennera.bixbybuttonremapper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen. The button action, media action, Do Not Disturb kind and appEnabled are
 * preferences from res/xml/preferences.xml, saved in the default shared preferences that the
 * services read. Below them, the apps that can be launched: a tap on one saves it as openAppPackage.
 */
public class MainActivity extends Activity {

    /**
     * Set when the user turns the remapper on; a service that connects afterwards records
     * appEnabled as true.
     */
    public static boolean serviceEnableRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a recreation the fragment manager has already restored the SettingsFragment from
        // the saved state, so a new one is made only on a first start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        }

        PackageManager packageManager = getPackageManager();
        // Final so the click listener below can read it; the adapter gets this same list, so a
        // row's position indexes it here too.
        final List<ApplicationInfo> apps = new ArrayList<>();
        for (ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            if (packageManager.getLaunchIntentForPackage(app.packageName) != null) {
                apps.add(app);
            }
        }
        RecyclerView appList = (RecyclerView) findViewById(R.id.appList);
        appList.setLayoutManager(new LinearLayoutManager(this));
        // The cache holds at most 50 drawables, each entry counting as one.
        appList.setAdapter(new AppListAdapter(this, new LruCache<String, Drawable>(50), packageManager, apps));
        // RecyclerView has no item click callback of its own, so ItemClickSupport supplies one
        // that reports the row's position.
        ItemClickSupport.attach(appList).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                // apply() updates the in-memory value at once and writes to disk later, so later
                // reads in this process see the new package straight away.
                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putString("openAppPackage", apps.get(position).packageName).apply();
            }
        });
    }

    /**
     * Static so the fragment manager can recreate it after a configuration change without an
     * enclosing activity instance.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // Only the user can turn an accessibility service on, so turning the remapper on
            // opens the accessibility settings.
            findPreference("appEnabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Switching off does nothing here beyond saving false.
                    if ((Boolean) newValue) {
                        serviceEnableRequested = true;
                        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    }
                    // Returning true accepts the change, so the switch's new value is saved either
                    // way.
                    return true;
                }
            });
        }
    }
}
