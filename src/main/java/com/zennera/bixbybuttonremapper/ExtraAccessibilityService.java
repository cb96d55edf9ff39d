/*
 * Runs a user-chosen action each time the window of the package in spagePackageName reaches the
 * foreground, working as an accessibility service. Two paths detect the window: window-change
 * events in onAccessibilityEvent, and pollRunnable, which checks the active window's root every 15
 * ms while ScreenStateReceiver reports the screen on. Both paths call triggerBixbyAction, which
 * reads the static settings that loadSettings copies from default shared preferences and
 * dispatches to the torch, rotation, ringer, do-not-disturb, media-key, global-action and launch
 * helpers. onServiceConnected must run first, since it sets service, uiHandler, toast, prefs and
 * torchCallback, which those helpers use.
 */
package com.zennera.bixbybuttonremapper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

public class ExtraAccessibilityService extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds the connected instance from onServiceConnected; the static helpers and
     * toggleDoNotDisturb use it as their Context.
     */
    public static AccessibilityService service;

    protected final AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();

    SharedPreferences prefs;

    /**
     * Created in onServiceConnected and bound to that thread's Looper; every delayed action step
     * and the torch callbacks run through it.
     */
    static Handler uiHandler;

    /**
     * Keeps torchOn in step with torch changes made outside this service, so the flashlight toggle
     * picks the right direction.
     */
    static CameraManager.TorchCallback torchCallback;

    public static boolean torchOn = false;

    public static String bixbyButtonAction = "";

    public static String openAppPackage = "";

    /**
     * Values "0" to "5" select play/pause, play, pause, stop, next and previous in
     * triggerBixbyAction; any other value sends no key.
     */
    public static String mediaAction = "0";

    /**
     * Values "0", "1" and "2" select the none, alarms and priority filters in toggleDoNotDisturb;
     * any other value never turns do-not-disturb on.
     */
    public static String doNotDisturbType = "0";

    PackageManager packageManager;

    /**
     * Master switch read from the "appEnabled" preference.
     */
    boolean appEnabled = false;

    /**
     * Set by triggerBixbyAction and cleared by its one-second reset thread.
     */
    boolean actionInProgress = false;

    /**
     * The only package whose window triggers an action, and the only package configureServiceInfo
     * asks events for.
     */
    final String spagePackageName = "com.samsung.android.app.spage";

    Toast toast;

    /**
     * Polling continues only while this is true; onServiceConnected and ScreenStateReceiver set
     * it.
     */
    boolean screenOn = false;

    /**
     * Carries only pollRunnable, so clearing it on screen off drops pending polls without touching
     * the action steps queued on uiHandler.
     */
    Handler screenHandler = new Handler();

    ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver();

    /**
     * Milliseconds between a trigger and the posted part of the action; at 60, the back press and
     * the delayed actions fire about 60 ms after detection.
     */
    int actionDelay = 60;

    /**
     * Flips ACCELEROMETER_ROTATION: a stored 1 becomes 0 and any other value becomes 1. Without
     * write-settings permission, it shows a toast and opens the permission page for this package
     * instead, so that press does not rotate. Errors, including a missing setting in getInt, are
     * printed and swallowed.
     */
    public static void toggleAutoRotate(final Context context) {
        try {
            if (Settings.System.canWrite(context)) {

                if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1)
                {
                    Settings.System.putInt(
                            context.getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 0);
                } else {
                    Settings.System.putInt(
                            context.getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION, 1);
                }
            } else {
                Toast.makeText(context, "Please grant the 'Modify system settings' permission", Toast.LENGTH_LONG)
                        .show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // NEW_TASK is required because the caller passes a service Context, not an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        }
        catch(Exception e) {
            System.out.println(e);
        }

    }

    /**
     * Registered in onServiceConnected and unregistered in onDestroy; it starts and stops the poll
     * loop as the screen turns on and off.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;

                // Removes the queued poll; with screenOn already false, a poll that is running at
                // that moment does not repost either.
                screenHandler.removeCallbacksAndMessages(null);

            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;

                // Restarts the loop 15 ms after the screen comes on.
                screenHandler.postDelayed(pollRunnable, 15);
            }
        }
    }

    /**
     * Uses the first id from getCameraIdList as the torch camera. It sets torchOn directly as well
     * as through torchCallback, so the next toggle flips even before the callback arrives.
     */
    private static void turnTorchOn(Context context){
        try {
            CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

            String cameraId = cameraManager.getCameraIdList()[0];

            cameraManager.setTorchMode(cameraId, true);

            cameraManager.registerTorchCallback(torchCallback, uiHandler);

            torchOn = true;

        } catch (CameraAccessException e) {
            Log.e("ContentValues", e.getMessage());
            e.printStackTrace();
        }
    }

    private static void turnTorchOff(Context context){ // To turn off flashlight.
        try {
            CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, false);

            cameraManager.registerTorchCallback(torchCallback, uiHandler);

            torchOn = false;

        } catch (CameraAccessException e) {
            Log.e("ContentValues", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called on connect, on destroy, on every accessibility event and on every preference change.
     * appEnabled, bixbyButtonAction and openAppPackage keep their current values when a key is
     * missing; mediaAction and doNotDisturbType fall back to "0" (play/pause, no interruptions).
     */
    public void loadSettings() {

        appEnabled = prefs.getBoolean("appEnabled", appEnabled);

        bixbyButtonAction = prefs.getString("bixbyButtonAction", bixbyButtonAction);

        openAppPackage = prefs.getString("openAppPackage", openAppPackage);

        mediaAction = prefs.getString("mediaAction", "0");

        doNotDisturbType = prefs.getString("doNotDisturbType", "0");

    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launcher entry; then nothing
     * is started.
     */
    public void launchApp(String openPackage)
    {
        Intent launchApp = getPackageManager().getLaunchIntentForPackage(openPackage);
        if (launchApp != null) {
            // NEW_TASK is required because the start comes from a service Context.
            startActivity(launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Narrows delivery to window events from spagePackageName, with at most one event of a type
     * per 100 ms. The interactive-windows flag is what lets TYPE_WINDOWS_CHANGED events arrive at
     * all.
     */
    public void configureServiceInfo() {

        AccessibilityServiceInfo serviceInfo = getServiceInfo();

        serviceInfo.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        serviceInfo.packageNames = new String[]{spagePackageName};

        serviceInfo.notificationTimeout = 100;

        serviceInfo.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS |
                AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

        setServiceInfo(serviceInfo);
    }

    /**
     * Returns the package of the active window's root node, or null when there is no root or it
     * has no package name; both detection paths compare the result with spagePackageName.
     */
    public String getActivePackageName() {

        AccessibilityNodeInfo nodeInfo = getRootInActiveWindow();

        if (nodeInfo != null && nodeInfo.getPackageName() != null) {
            return nodeInfo.getPackageName().toString();
        } else {
            return null;
        }
    }

    /**
     * Runs the configured action, ignoring repeat calls for one second, since the poll and window
     * events can fire many times while the window is up. Immediate actions run first. Actions that
     * open something press home and close system dialogs to leave the window. Everything else is
     * posted delay ms later, after the back press. Nothing runs while the remapper is turned off in
     * settings (appEnabled false).
     */
    public void triggerBixbyAction()
    {
        if(appEnabled && !actionInProgress) {
            // Set before the reset thread starts, so a second call that comes before the thread
            // runs is still refused.
            actionInProgress = true;
            // Ignore further triggers for one second
            new Thread() {
                @Override
                public void run() {

                    try {
                        // Polling at 15 ms alone could call this about 66 times in that second
                        // (1000 / 15) while the window stays up.
                        Thread.sleep(1000);

                        actionInProgress = false;
                    } catch (Exception e) {
                    }
                }
            }.start();

            // True means the posted step first presses back to close the watched window. Home and
            // launch actions clear it because they already leave the window.
            boolean goBack = true;

            // A local copy that is never reassigned, so the posted Runnable can capture it.
            int delay = actionDelay;

            // Only these four actions run at once. An action name that matches neither switch does
            // nothing beyond the back press.
            switch (bixbyButtonAction) {
                case "toggleFlashlight":

                    // Chooses the direction from torchOn, which turnTorchOn, turnTorchOff and
                    // torchCallback keep current.
                    if (!torchOn) {
                        turnTorchOn(service);
                    }
                    else {
                        turnTorchOff(service);
                    }

                    break;

                case "toggleAutoRotate":

                    toggleAutoRotate(service);

                    break;

                case "triggerHomeButton":

                    triggerHomeButton();

                    // Home already leaves the watched window, so no back press follows.
                    goBack = false;

                    break;

                case "toggleVibrateMode":

                    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

                    // Normal becomes vibrate, and silent or vibrate becomes normal; a press from
                    // silent therefore lands on normal, not vibrate.
                    if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }
                    else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }


                    break;
            }



            // Launch-type actions. openApp with an empty openAppPackage is left out here, so the
            // watched window is closed by the back press instead.
            if (bixbyButtonAction.equals("openCamera") || (bixbyButtonAction.equals("triggerRecentAppsButton"))
                    || bixbyButtonAction.equals("openAssistantApp") || (bixbyButtonAction.equals("openApp") && !openAppPackage.equals("") )) {

                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
                // Pressing home and then closing system dialogs clears the watched window before
                // the target opens in the delayed step.
                startActivity(i);

                Intent closeSystemWindows = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeSystemWindows);

                goBack = false;
            }

        // A final copy, so the posted Runnable can read the value chosen above.
        final boolean goBackFinal = goBack;

        // Runs on uiHandler after delay ms; with actionDelay 60, the back press and the second
        // switch fire about 60 ms after the trigger.
        uiHandler.postDelayed(new Runnable() {
            public void run() {

                if (goBackFinal) {

                    performGlobalAction(GLOBAL_ACTION_BACK);
                }

                if (delay == 1000) {

                    Intent blankIntent = new Intent(service, BlankActivity.class);
                    startActivity(blankIntent);

                }

                // Actions that need the watched window gone before they run.
                switch (bixbyButtonAction) {
                    case "toggleSplitScreen":
                        // Waits a further 250 ms, about 310 ms after the trigger with actionDelay
                        // 60, giving the back press time to take effect first.
                        uiHandler.postDelayed(new Runnable() {
                            public void run() {

                                performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                            }
                        }, 250);


                        break;

                    case "toggleDoNotDisturb":

                        toggleDoNotDisturb();

                        break;

                    case "triggerBackButton":
                        // This second back press comes 500 ms after the first (about 560 ms after
                        // the trigger): the first closes the watched window, and this one acts as
                        // the remapped back button.
                        uiHandler.postDelayed(new Runnable() {
                            public void run() {

                                performGlobalAction(GLOBAL_ACTION_BACK);
                            }
                        }, 500);
                        break;

                    case "openAssistantApp":

                        openAssistant();

                            break;

                    case "openGoogleAssistant":

                        openGoogleAssistant();

                            break;

                        case "openVoiceSearch":

                            Intent voiceAssistantIntent = new Intent(
                                    Intent.ACTION_VOICE_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(voiceAssistantIntent);

                            break;

                    case "triggerMediaAction":
                            // Each branch sends an ordered MEDIA_BUTTON broadcast pair,
                            // ACTION_DOWN then ACTION_UP with the same key code, forming one full
                            // key press.
                            if (mediaAction.equals("0")) {

                                Intent downIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                downIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));

                                sendOrderedBroadcast(downIntent, null);


                                Intent upIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                upIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));

                                sendOrderedBroadcast(upIntent, null);

                            } else if (mediaAction.equals("1")) {
                                Intent downIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                downIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));

                                sendOrderedBroadcast(downIntent, null);


                                Intent upIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                upIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));

                                sendOrderedBroadcast(upIntent, null);

                            } else if (mediaAction.equals("2")) {

                                Intent downIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                downIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));

                                sendOrderedBroadcast(downIntent, null);


                                Intent upIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                upIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));

                                sendOrderedBroadcast(upIntent, null);

                            }
                            else if (mediaAction.equals("3")) {

                                Intent downIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                downIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));

                                sendOrderedBroadcast(downIntent, null);


                                Intent upIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                upIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));

                                sendOrderedBroadcast(upIntent, null);

                            }
                            else if (mediaAction.equals("4")) {

                                Intent downIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                downIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));

                                sendOrderedBroadcast(downIntent, null);


                                Intent upIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                upIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));

                                sendOrderedBroadcast(upIntent, null);

                            }
                            else if (mediaAction.equals("5")) {

                                Intent downIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                downIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));

                                sendOrderedBroadcast(downIntent, null);


                                Intent upIntent = new Intent("android.intent.action.MEDIA_BUTTON");
                                upIntent.putExtra("android.intent.extra.KEY_EVENT",
                                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));

                                sendOrderedBroadcast(upIntent, null);

                            }

                            break;

                    case "showPowerMenu":


                        // showPowerMenu adds 350 ms of its own, so the dialog opens about 410 ms
                        // after the trigger.
                        showPowerMenu();

                        break;

                    case "showQuickSettingsPanel":
                        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                        break;

                    case "showNotificationShade":

                        showNotificationShade();

                        break;

                    case "openApp":

                        launchApp(openAppPackage);

                        break;

                    case "openCamera":

                        openCamera();

                        break;

                    case "triggerRecentAppsButton":

                        triggerRecentApps();

                        break;


                }
            }
        }, delay);

        }

    }

    /**
     * Treats the alarms, none and priority filters as on and switches any of them back to ALL;
     * otherwise it applies the filter chosen by doNotDisturbType. Without policy access, it shows
     * a toast and opens the access settings, and any exception shows the same toast.
     */
    public void toggleDoNotDisturb() {
        try {

            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

            if (!notificationManager.isNotificationPolicyAccessGranted()) {

                // toast is created once in onServiceConnected and reused here.
                toast.setText("Please give the Bixby Remapper app permission to use Do Not Disturb mode.");
                toast.show();

                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else {
                // Example: from ALL with doNotDisturbType "1", the filter becomes ALARMS; the next
                // press sees ALARMS and sets ALL again.
                if (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALARMS ||
                        notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE ||
                        notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY)
                    notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                else {
                    if (doNotDisturbType.equals("0"))
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                    else if (doNotDisturbType.equals("1"))
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                    else if (doNotDisturbType.equals("2"))
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                }
            }
        }
        catch(Exception e) {

            toast.setText("Please give the Bixby Remapper app permission to use Do Not Disturb mode.");
            toast.show();
        }
    }

    public void showNotificationShade() {
        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
    }

    public void showPowerMenu() {

        // Posted 350 ms later on uiHandler, adding to the delay already spent before this call.
        uiHandler.postDelayed(new Runnable() {
            public void run() {
                performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
            }
        }, 350);

    }

    public void triggerRecentApps() {
        performGlobalAction(GLOBAL_ACTION_RECENTS);

    }

    public void triggerHomeButton()
    {
        performGlobalAction(GLOBAL_ACTION_HOME);
    }

    /**
     * Launches the fixed camera package through launchApp, so nothing starts if that package has
     * no launcher entry.
     */
    public void openCamera()
    {
        try {
            launchApp("com.sec.android.app.camera");
        }
        catch(Exception e) {

        }
    }

    public void openAssistant() {

        startActivity(new Intent(Intent.ACTION_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }

    /**
     * Starts the WEB_SEARCH activity and falls back to ACTION_ASSIST through openAssistant if
     * startActivity throws, for example when no activity handles the action.
     */
    public void openGoogleAssistant() {

        Intent i = new Intent("android.speech.action.WEB_SEARCH");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch(Exception e) {
            openAssistant();
        }

    }

    // Polls the active window while the screen is on
    Runnable pollRunnable = new Runnable() {
        public void run() {

            try {
                String activePackage = getActivePackageName();

                // Matches repeat every 15 ms while the window stays; actionInProgress absorbs
                // them, but once a second passes with the window still in front, the action runs
                // again.
                if( activePackage != null && activePackage.equals(spagePackageName)) {

                    triggerBixbyAction();

                }
            }
            catch(Exception exception) {

            }

            // Outside the try, so a failed action does not stop polling.
            if(screenOn)
                screenHandler.postDelayed(this, 15);


        }
    };

    /**
     * Reloads settings on every event, so each check uses current values.
     * TYPE_WINDOW_STATE_CHANGED events are subscribed but only cause this reload; just
     * TYPE_WINDOWS_CHANGED can trigger an action.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        loadSettings();

        // Events with a null package name lead to a lookup of the active window; events that
        // carry a package name are checked by that name.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            String activePackage;
            if(event.getPackageName() == null)
            {
                activePackage = getActivePackageName();
            }
            else
            {
                activePackage = event.getPackageName().toString();
            }

            if( activePackage != null && activePackage.equals(spagePackageName)) {

                triggerBixbyAction();

            }

        }
    }

    /**
     * Undoes the receiver and listener registrations from onServiceConnected and drops queued
     * polls, which ends the loop.
     */
    @Override
    public void onDestroy() {
        loadSettings();
        unregisterReceiver(screenStateReceiver);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        screenHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onInterrupt() {
        System.out.println("interrupted");
    }

    /**
     * Order matters: service, torchCallback, toast, prefs and uiHandler are all set before polling
     * starts, because a poll can reach triggerBixbyAction, which uses every one of them.
     */
    @Override
    protected void onServiceConnected() {

        try {
            // Turns off the running MainAccessibilityService instance, if any; a null instance or
            // any other failure is ignored.
            MainAccessibilityService.serviceInstance.disableSelf();
        }
        catch(Exception e) {

        }

        service = this;

        torchCallback = new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {

                // Records torch changes from any source, including other apps.
                torchOn = enabled;

                super.onTorchModeChanged(cameraId, enabled);
            }
        };

        toast = Toast.makeText(service, "", Toast.LENGTH_SHORT);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        prefs.registerOnSharedPreferenceChangeListener(this);

        packageManager = getApplicationContext().getPackageManager();

        // When MainActivity flags serviceEnableRequested, appEnabled is stored as true with a
        // synchronous commit, so the loadSettings call below reads it.
        if(MainActivity.serviceEnableRequested){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("appEnabled", true);
            editor.commit();
        }

        loadSettings();

        // Must be set before polling starts below, because the first matching poll posts to it.
        uiHandler = new Handler();

        configureServiceInfo();

        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

        // The receiver sees only later screen changes, so polling starts here if the screen is
        // already on.
        if(powerManager.isScreenOn()) {
            screenOn = true;
            screenHandler.postDelayed(pollRunnable, 15);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver( screenStateReceiver, filter );
    }

    /**
     * Any key change reloads every setting, not just the changed one.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        loadSettings();

    }
}
