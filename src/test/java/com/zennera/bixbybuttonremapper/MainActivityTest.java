/*
 * Drives MainActivity's real views under Robolectric as a user would: it taps preference rows,
 * picks dialog entries and clicks app rows, then checks the default shared preferences. setUp
 * installs a second launchable package, so the app list has exactly two rows: this app and NOTES.
 * The app list loads labels and icons on background threads, so the icon test waits in real time
 * and then runs the main looper. The last test covers ItemClickSupport's reuse and long-click
 * handling.
 */
package com.zennera.bixbybuttonremapper;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's pickers, switch and app list, and ItemClickSupport. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String NOTES = "com.example.notes";
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Static fields survive from test to test, so the request flag is cleared before each one.
        MainActivity.serviceEnableRequested = false;
        // A second app that can be launched, beside this one, for the app list.
        AccessibilityServiceJobs.install(NOTES, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
    }

    /** Runs the main looper until done, giving the app list's loading threads up to two seconds. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 20 ms, about two seconds: each sleep gives the loading threads
        // real time, and each idle runs what they posted.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition never held.
        assertTrue(done.getAsBoolean());
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs any work still queued on the main looper after setup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the preference's row in the settings list. */
    private static Preference tap(MainActivity activity, String key) {
        // MainActivity put the fragment in the R.id.settings container, so it is found by that id.
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings);
        Preference preference = settings.findPreference(key);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // Clicks through the ListView as a user would, matching the preference by identity; a key
        // that is not shown in the list gets no click, yet its preference is still returned.
        for (int position = 0; position < list.getCount(); position++) {
            if (list.getItemAtPosition(position) == preference) {
                list.performItemClick(null, position, position);
            }
        }
        return preference;
    }

    /** Taps the list preference, then the entry with this value in its dialog. */
    private static void pick(MainActivity activity, String key, String value) {
        ListPreference preference = (ListPreference) tap(activity, key);
        shadowOf(Looper.getMainLooper()).idle(); // shows the dialog
        // findIndexOfValue gives the entry's index, which is also its row in the dialog's list.
        shadowOf((AlertDialog) preference.getDialog()).clickOnItem(preference.findIndexOfValue(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView appList, String packageName) {
        AppListAdapter adapter = (AppListAdapter) appList.getAdapter();
        for (int i = 0; i < appList.getChildCount(); i++) {
            View row = appList.getChildAt(i);
            // Only rows that are laid out are children, so an app scrolled out of view counts as
            // not listed.
            if (adapter.apps.get(appList.getChildAdapterPosition(row)).packageName.equals(packageName)) {
                return row;
            }
        }
        throw new AssertionError(packageName + " is not listed");
    }

    @Test
    public void pickedButtonActionIsSaved() throws Exception {
        pick(launch(), "bixbyButtonAction", "toggleSplitScreen");
        assertEquals("toggleSplitScreen", prefs.getString("bixbyButtonAction", null));
    }

    @Test
    public void pickedMediaActionAndDoNotDisturbKindAreSaved() throws Exception {
        MainActivity activity = launch();
        pick(activity, "mediaAction", "4");
        pick(activity, "doNotDisturbType", "2");
        assertEquals("4", prefs.getString("mediaAction", null));
        assertEquals("2", prefs.getString("doNotDisturbType", null));
    }

    @Test
    public void tapOnAnAppSavesItsPackage() throws Exception {
        RecyclerView appList = (RecyclerView) launch().findViewById(R.id.appList);
        row(appList, NOTES).performClick();
        assertEquals(NOTES, prefs.getString("openAppPackage", null));
    }

    @Test
    public void turningTheRemapperOnOpensTheAccessibilitySettings() throws Exception {
        MainActivity activity = launch();
        // Tapping the switch row turns it on, which runs the change listener.
        tap(activity, "appEnabled");
        assertTrue(MainActivity.serviceEnableRequested);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void anIconComesFromTheCacheOnARebind() throws Exception {
        RecyclerView appList = (RecyclerView) launch().findViewById(R.id.appList);
        AppListAdapter adapter = (AppListAdapter) appList.getAdapter();
        // Waits until the first bind's load has filled the cache with the real icon, so the
        // replacement below is not overwritten by it.
        settle(() -> adapter.imageCache.get(NOTES) != null);
        Drawable cached = new ColorDrawable(0xff3366cc);
        adapter.imageCache.put(NOTES, cached);
        AppListAdapter.AppViewHolder holder = (AppListAdapter.AppViewHolder) appList.getChildViewHolder(row(appList, NOTES));
        int notes = holder.getAdapterPosition();
        // Called directly, so the holder keeps its position; the row must then show the very
        // object put in the cache, which proves the rebind read the cache.
        adapter.onBindViewHolder(holder, notes);
        settle(() -> holder.icon.getDrawable() == cached);

        // The row is reused for the other app before a load for this one is done: that load is dropped.
        holder.title.setText("");
        // This rebind starts another load; the empty title set above lets any late label write
        // from it show up.
        adapter.onBindViewHolder(holder, notes);
        // Loops while the queue is still empty, for about two seconds at most, until the load's
        // thread has posted its result.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        // bindViewHolder also records the new position in the holder; with two rows, 1 - notes is
        // the other app.
        adapter.bindViewHolder(holder, 1 - notes);
        // Runs only the posted notes result; the empty title surviving shows that result was
        // dropped.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("", holder.title.getText().toString());
    }

    @Test
    public void theDividerIsHiddenOnTheLastRowOnly() throws Exception {
        RecyclerView appList = (RecyclerView) launch().findViewById(R.id.appList);
        // Two rows: this app and NOTES from setUp.
        assertEquals(2, appList.getChildCount());
        assertEquals(View.VISIBLE, appList.getChildAt(0).findViewById(R.id.divider2).getVisibility());
        assertEquals(View.GONE, appList.getChildAt(1).findViewById(R.id.divider2).getVisibility());
    }

    @Test
    public void itemClickSupportIsAttachedOnceAndALongClickIsConsumedOnlyWithAListener() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        RecyclerView appList = (RecyclerView) controller.get().findViewById(R.id.appList);
        ItemClickSupport support = ItemClickSupport.attach(appList);
        // MainActivity's onCreate already attached ItemClickSupport, so attach must hand back that
        // same instance rather than a new one.
        assertSame(support, ItemClickSupport.attach(appList));
        final int[] longClicked = {-1};
        support.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(RecyclerView parent, int position, View v) {
                longClicked[0] = position;
                return true;
            }
        });
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        View row = appList.getChildAt(1);
        // performLongClick reports whether a handler consumed the long click: true while the
        // listener is set, false once it is removed.
        assertTrue(row.performLongClick());
        assertEquals(1, longClicked[0]);
        support.setOnItemLongClickListener(null);
        assertFalse(row.performLongClick());
    }
}
