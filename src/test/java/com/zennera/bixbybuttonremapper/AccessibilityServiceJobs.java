/*
 * Exercises an accessibility service under Robolectric by repeating the system's steps by hand.
 * connect writes bixbyButtonAction, builds the service and calls its protected onServiceConnected
 * by reflection. showPage sets the active window's root package through the
 * ShadowAccessibilityConnection shadow, and runLooper advances the main looper's clock so the
 * service's posted work runs. Results are read from the shadow's recorded global actions and from
 * sent(), which drains the application's started activities and broadcasts. The default shared
 * preferences and the static MainActivity.serviceEnableRequested flag are shared with the code
 * under test, and subclasses only choose which service is tested.
 */
package com.zennera.bixbybuttonremapper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.zennera.bixbybuttonremapper.stubs.ShadowAccessibilityConnection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.accessibilityservice.AccessibilityService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What one accessibility service does, driven as the system drives it: created, connected,
 * the button's page set as the active window, the main looper run. Each service's test runs these.
 */
public abstract class AccessibilityServiceJobs {
    /**
     * The package whose window the button brings up; the services are expected to listen for this
     * package only, and a root node with it is what they act on.
     */
    static final String PAGE = "com.samsung.android.app.spage";
    private final Class<? extends AccessibilityService> serviceClass;
    /**
     * The other of the two services, which the first test expects to be turned off once
     * serviceClass connects after it.
     */
    private final Class<? extends AccessibilityService> otherClass;
    private Application app;
    private SharedPreferences prefs;

    AccessibilityServiceJobs(Class<? extends AccessibilityService> serviceClass, Class<? extends AccessibilityService> otherClass) {
        this.serviceClass = serviceClass;
        this.otherClass = otherClass;
    }

    @Before
    public void setUp() {
        // Fetched in every test, since Robolectric builds a new application for each one; the
        // static flag below outlives tests, so it is set again here too.
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The user has turned the remapper on, so a service that connects records appEnabled.
        MainActivity.serviceEnableRequested = true;
    }

    /**
     * Robolectric's create() runs only onCreate and does not simulate binding by the accessibility
     * system, so onServiceConnected is called by hand once the action is saved.
     */
    private AccessibilityService connect(Class<? extends AccessibilityService> type, String action) throws Exception {
        prefs.edit().putString("bixbyButtonAction", action).commit();
        AccessibilityService service = Robolectric.buildService(type).create().get();
        // Looked up on AccessibilityService because it is protected there; invoke still dispatches
        // to the service's own override.
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        return service;
    }

    /**
     * Works only because ShadowAccessibilityConnection is the shadow registered for
     * AccessibilityService; with any other shadow the return would fail its cast.
     */
    private static ShadowAccessibilityConnection system(AccessibilityService service) {
        return Shadow.extract(service);
    }

    /**
     * The service reads the active window through the shadow, so this root's package decides
     * whether it sees the page; press passes null to leave it.
     */
    private static void showPage(AccessibilityService service, String packageName) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(packageName);
        system(service).setRootInActiveWindow(root);
    }

    /**
     * idleFor moves the main looper's fake clock on by millis and runs every task due by then, so
     * two calls of 500 ms reach a task posted one second ahead just as one call of 1000 ms does;
     * no real time passes.
     */
    private static void runLooper(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Broadcasts reach receivers through the main looper, so runLooper(0) delivers this one
     * without moving the clock.
     */
    private void screen(String action) {
        app.sendBroadcast(new Intent(action));
        runLooper(0);
    }

    /**
     * The started activities, then the broadcasts, since the last call, each by action, package or
     * key. A service starts each activity in a new task.
     */
    private String sent() {
        List<String> sent = new ArrayList<>();
        // getNextStartedActivity returns the most recent start first and consumes it, so inserting
        // at 0 restores start order and the next call sees only new starts.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // A service is not an activity context, so Android requires this flag for any activity
            // it starts.
            assertTrue(describe(intent), (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            sent.add(0, describe(intent));
        }
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent.add(describe(intent));
        }
        // Reading broadcasts does not consume them, so they are cleared to limit the next call to
        // what happens after this one.
        shadowOf(app).clearBroadcastIntents();
        return sent.toString();
    }

    /**
     * A key event's intent is named by its code and direction, an explicit intent by its target
     * package, and anything else by its action, such as android.intent.action.MAIN.
     */
    private static String describe(Intent intent) {
        KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (key != null) {
            return "key " + key.getKeyCode() + (key.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up");
        }
        return intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getAction();
    }

    /** Connects a new service, shows it the page once and runs what that press posts. */
    private AccessibilityService press(String action) throws Exception {
        AccessibilityService service = connect(serviceClass, action);
        showPage(service, PAGE);
        // A full second of looper time, so the service's poll notices the page even though no
        // window event is sent.
        runLooper(1000);
        // The service is never destroyed, so its poll keeps running; without leaving the page it
        // would act again during the next press, and its intents would mix into that press's
        // sent().
        showPage(service, null);
        return service;
    }

    /** Installs a package with one activity that takes this action in this category. */
    static void install(String packageName, String action, String category) {
        // Robolectric matches intents against these filters: a launcher pair lets
        // getLaunchIntentForPackage find the package, and an assist pair lets an ACTION_ASSIST
        // intent resolve to it.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void connectTurnsTheOtherOffAndListensForThePageOnly() throws Exception {
        // The other service connects while no request is pending; only the second connect runs
        // with the request set.
        MainActivity.serviceEnableRequested = false;
        AccessibilityService other = connect(otherClass, "showQuickSettingsPanel");
        MainActivity.serviceEnableRequested = true;
        AccessibilityService service = connect(serviceClass, "showQuickSettingsPanel");

        assertTrue(system(other).isDisabled());
        assertFalse(system(service).isDisabled());
        AccessibilityServiceInfo info = service.getServiceInfo();
        assertArrayEquals(new String[]{PAGE}, info.packageNames);
        assertEquals(AccessibilityEvent.TYPE_WINDOWS_CHANGED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
        assertTrue(prefs.getBoolean("appEnabled", false));
    }

    @Test
    public void pollNoticesThePageAndRunsTheActionOnceASecond() throws Exception {
        AccessibilityService service = connect(serviceClass, "showQuickSettingsPanel");
        // A window of another package brings no action.
        showPage(service, "com.example.other");
        runLooper(500);
        assertEquals(Collections.emptyList(), system(service).getGlobalActionsPerformed());

        // This phone has no camera, so the torch action fails.
        prefs.edit().putString("bixbyButtonAction", "toggleFlashlight").commit();
        showPage(service, PAGE);
        runLooper(500);
        prefs.edit().putString("bixbyButtonAction", "showQuickSettingsPanel").commit();
        runLooper(500);
        // Within that second neither the failed torch nor the changed action gave a global action,
        // not even BACK, even though the page stayed shown and 1000 ms of looper time passed; the
        // real sleep below is needed as well.
        assertEquals(Collections.emptyList(), system(service).getGlobalActionsPerformed());

        // A second later the poll, still running, notices the page once more.
        Thread.sleep(1100);
        runLooper(500);
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_QUICK_SETTINGS), system(service).getGlobalActionsPerformed());
    }

    @Test
    public void windowsChangedEventNoticesThePage() throws Exception {
        AccessibilityService service = connect(serviceClass, "showQuickSettingsPanel");
        // Turning the screen off first stops the poll, as the next test shows, so the actions here
        // can come only from the event.
        screen(Intent.ACTION_SCREEN_OFF);
        showPage(service, PAGE);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED));
        runLooper(500);
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_QUICK_SETTINGS), system(service).getGlobalActionsPerformed());
    }

    @Test
    public void pollStopsWhileTheScreenIsOff() throws Exception {
        AccessibilityService service = connect(serviceClass, "showQuickSettingsPanel");
        screen(Intent.ACTION_SCREEN_OFF);
        showPage(service, PAGE);
        runLooper(500);
        assertEquals(Collections.emptyList(), system(service).getGlobalActionsPerformed());

        // Screen on restarts the poll, which notices the page within 500 ms.
        screen(Intent.ACTION_SCREEN_ON);
        runLooper(500);
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_QUICK_SETTINGS), system(service).getGlobalActionsPerformed());
    }

    @Test
    public void changedPreferenceIsUsedOnTheNextPress() throws Exception {
        AccessibilityService service = connect(serviceClass, "showQuickSettingsPanel");
        // With appEnabled false the page brings no action, although the service stays connected.
        prefs.edit().putBoolean("appEnabled", false).commit();
        showPage(service, PAGE);
        runLooper(500);
        assertEquals(Collections.emptyList(), system(service).getGlobalActionsPerformed());

        // Both values change between notices and the very next one uses them, so the preferences
        // are read when the page is noticed, not kept from connect.
        prefs.edit().putString("bixbyButtonAction", "showNotificationShade").putBoolean("appEnabled", true).commit();
        runLooper(500);
        assertEquals(Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_NOTIFICATIONS), system(service).getGlobalActionsPerformed());
    }

    @Test
    public void everyActionGivesItsEffect() throws Exception {
        // Each launch-type action needs a launcher activity to start: the camera row expects this
        // package, and openApp expects the one saved below.
        install("com.sec.android.app.camera", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        install("com.example.notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // With these values triggerMediaAction sends the next-track key pair and
        // toggleDoNotDisturb moves to the alarms-only filter, as the rows and final checks expect.
        prefs.edit().putString("openAppPackage", "com.example.notes").putString("mediaAction", "4")
                .putString("doNotDisturbType", "1").commit();
        // Each toggle gets a known starting state: a camera present, normal ringer, auto-rotate
        // off, and all interruptions allowed with policy access. The final checks can then show
        // each one flipped exactly once.
        CameraManager camera = app.getSystemService(CameraManager.class);
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);

        Object[][] rows = {
                // action, global actions, then the started activities and broadcasts
                {"toggleFlashlight", Arrays.asList(GLOBAL_ACTION_BACK), "[]"},
                {"toggleVibrateMode", Arrays.asList(GLOBAL_ACTION_BACK), "[]"},
                {"triggerHomeButton", Arrays.asList(GLOBAL_ACTION_HOME), "[]"},
                {"triggerBackButton", Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK), "[]"},
                {"triggerRecentAppsButton", Arrays.asList(GLOBAL_ACTION_RECENTS),
                        "[" + Intent.ACTION_MAIN + ", " + Intent.ACTION_CLOSE_SYSTEM_DIALOGS + "]"},
                {"toggleAutoRotate", Arrays.asList(GLOBAL_ACTION_BACK), "[]"},
                {"toggleDoNotDisturb", Arrays.asList(GLOBAL_ACTION_BACK), "[]"},
                {"openAssistantApp", Arrays.asList(),
                        "[" + Intent.ACTION_MAIN + ", " + Intent.ACTION_ASSIST + ", " + Intent.ACTION_CLOSE_SYSTEM_DIALOGS + "]"},
                {"openGoogleAssistant", Arrays.asList(GLOBAL_ACTION_BACK), "[" + RecognizerIntent.ACTION_WEB_SEARCH + "]"},
                {"openVoiceSearch", Arrays.asList(GLOBAL_ACTION_BACK), "[" + Intent.ACTION_VOICE_ASSIST + "]"},
                {"openCamera", Arrays.asList(),
                        "[" + Intent.ACTION_MAIN + ", com.sec.android.app.camera, " + Intent.ACTION_CLOSE_SYSTEM_DIALOGS + "]"},
                {"showNotificationShade", Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_NOTIFICATIONS), "[]"},
                {"showQuickSettingsPanel", Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_QUICK_SETTINGS), "[]"},
                {"showPowerMenu", Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_POWER_DIALOG), "[]"},
                {"toggleSplitScreen", Arrays.asList(GLOBAL_ACTION_BACK, GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN), "[]"},
                {"triggerMediaAction", Arrays.asList(GLOBAL_ACTION_BACK),
                        "[key " + KeyEvent.KEYCODE_MEDIA_NEXT + " down, key " + KeyEvent.KEYCODE_MEDIA_NEXT + " up]"},
                {"openApp", Arrays.asList(),
                        "[" + Intent.ACTION_MAIN + ", com.example.notes, " + Intent.ACTION_CLOSE_SYSTEM_DIALOGS + "]"},
        };
        // Each row connects a fresh service, and sent() drains the shared intent lists, so each
        // row's expectations hold only that press's effects.
        for (Object[] row : rows) {
            AccessibilityService service = press((String) row[0]);
            assertEquals((String) row[0], row[1], system(service).getGlobalActionsPerformed());
            assertEquals((String) row[0], row[2], sent());
        }
        // Device state accumulates across the loop, so these checks confirm each toggle ran once
        // and only once.
        assertTrue(shadowOf(camera).getTorchMode("0"));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.getCurrentInterruptionFilter());
    }

    @Test
    public void withoutPermissionTheTogglesAskForItAndWebSearchFallsBackToTheAssistant() throws Exception {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Refusing the write-settings op makes toggleAutoRotate open the screen to grant it
        // instead of changing rotation.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        press("toggleAutoRotate");
        assertEquals("[" + Settings.ACTION_MANAGE_WRITE_SETTINGS + "]", sent());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));

        // Robolectric starts without notification policy access, so the Do Not Disturb toggle asks
        // for it and leaves the filter as it was.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        press("toggleDoNotDisturb");
        assertEquals("[" + Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS + "]", sent());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        // With access, Do Not Disturb that is on is turned off.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        press("toggleDoNotDisturb");
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());

        // An app that was chosen and then removed: home, and nothing more.
        prefs.edit().putString("openAppPackage", "com.example.removed").commit();
        press("openApp");
        assertEquals("[" + Intent.ACTION_MAIN + ", " + Intent.ACTION_CLOSE_SYSTEM_DIALOGS + "]", sent());

        // From here, starting an activity that no installed filter matches throws. Web search,
        // which nothing handles, fails, and the service falls back to ACTION_ASSIST, which
        // resolves to the assistant installed next.
        shadowOf(app).checkActivities(true);
        install("com.example.assistant", Intent.ACTION_ASSIST, Intent.CATEGORY_DEFAULT);
        press("openGoogleAssistant");
        assertEquals("[" + Intent.ACTION_ASSIST + "]", sent());
    }
}
