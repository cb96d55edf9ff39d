/*
 * Runs a user-chosen action whenever the page in targetPackage comes to the foreground. Two paths
 * detect it: onAccessibilityEvent receives window changes filtered to that package, and
 * pollRunnable checks the active window every 15 ms while the screen is on. Both call
 * handleBixbyButton, which debounces, leaves the page and runs the action. loadPreferences copies
 * settings from the default SharedPreferences into static fields on every event and every
 * preference change. onServiceConnected must run first: it creates serviceInstance, handler,
 * toast, prefs and torchCallback, which the action code relies on, and it starts the polling and
 * the screen receiver that onDestroy tears down.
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
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

public class MainAccessibilityService extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected final AccessibilityServiceInfo defaultServiceInfo = new AccessibilityServiceInfo();
    /**
     * Mirrors the "appEnabled" preference. It stays false until preferences load, so no action
     * runs before then.
     */
    boolean enabled = false;
    SharedPreferences prefs;
    /**
     * Set in onServiceConnected. The static helpers and several actions use it as their Context.
     */
    public static AccessibilityService serviceInstance;
    PackageManager pkgManager;
    /**
     * Both are static and created in onServiceConnected. enableTorch and disableTorch register
     * torchCallback on this handler, and handleBixbyButton posts its delayed actions to the same
     * handler.
     */
    static CameraManager.TorchCallback torchCallback;
    static Handler handler;
    /**
     * Written by enableTorch and disableTorch and by torchCallback, so a torch switched on or off
     * elsewhere keeps the toggle in step.
     */
    public static boolean torchOn = false;
    /**
     * The action key compared in both switches of handleBixbyButton. With an empty value no action
     * case matches, yet the page is still backed out of.
     */
    public static String bixbyButtonAction = "";
    public static String openAppPackage = "";
    /**
     * "0" to "5" select play/pause, play, pause, stop, next and previous. Any other value sends no
     * media key.
     */
    public static String mediaAction = "0";
    /**
     * "0", "1" and "2" select none, alarms-only and priority-only Do Not Disturb.
     */
    public static String doNotDisturbType = "0";
    Toast toast;
    /**
     * Debounce flag. It is set on the service thread and cleared by a sleeper thread one second
     * later.
     */
    boolean actionInProgress=false;
    final String targetPackage = "com.samsung.android.app.spage";
    /**
     * Controls polling. pollRunnable reschedules itself only while this is true.
     */
    boolean screenOn = false;
    Handler pollHandler = new Handler();
    /**
     * Milliseconds between leaving the page and running a deferred action.
     */
    int actionDelay=100;
    ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver();

    /**
     * Flips ACCELEROMETER_ROTATION: 1 becomes 0, and any other value becomes 1. Without the
     * write-settings grant it shows a toast and opens the grant screen. NEW_TASK is required
     * because the context is a service, not an activity. Exceptions are printed and swallowed.
     */
    public static void toggleAutoRotate(Context context) {
        try {
            if (Settings.System.canWrite(context)) {
                if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                } else {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
                }
            } else {
                Toast.makeText(context, "Please grant the 'Modify system settings' permission", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private static void enableTorch(Context context) {
        try {
            CameraManager camManager = (CameraManager) context.getSystemService(CAMERA_SERVICE);
            // Uses the first ID the camera service lists.
            String cameraId = camManager.getCameraIdList()[0];
            camManager.setTorchMode(cameraId, true);
            // Registered on each toggle so that torchCallback keeps torchOn current after this
            // call.
            camManager.registerTorchCallback(torchCallback, handler);
            torchOn = true;
        } catch (CameraAccessException e) {
            Log.e("ContentValues", e.getMessage());
            e.printStackTrace();
        }
    }

    private static void disableTorch(Context context) {
        try {
            CameraManager camManager = (CameraManager) context.getSystemService(CAMERA_SERVICE);
            String cameraId = camManager.getCameraIdList()[0];
            camManager.setTorchMode(cameraId, false);
            camManager.registerTorchCallback(torchCallback, handler);
            torchOn = false;
        } catch (CameraAccessException e) {
            Log.e("ContentValues", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * enabled, bixbyButtonAction and openAppPackage fall back to their current values, so a
     * missing key keeps the last setting. mediaAction and doNotDisturbType fall back to "0"
     * instead. prefs must already be set, which onServiceConnected does.
     */
    public void loadPreferences() {
        enabled = prefs.getBoolean("appEnabled", enabled);
        bixbyButtonAction = prefs.getString("bixbyButtonAction", bixbyButtonAction);
        openAppPackage = prefs.getString("openAppPackage", openAppPackage);
        mediaAction = prefs.getString("mediaAction", "0");
        doNotDisturbType = prefs.getString("doNotDisturbType", "0");
    }

    /**
     * A null launch intent, for a package with no launchable activity, does nothing. NEW_TASK is
     * needed to start an activity from a service.
     */
    public void launchApp(String packageName) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Limits delivered events to window changes from targetPackage, with at most one event every
     * 100 ms. Other packages never reach onAccessibilityEvent.
     */
    public void configureServiceInfo() {
        AccessibilityServiceInfo info = getServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        info.notificationTimeout = 100;
        info.packageNames = new String[]{targetPackage};
        setServiceInfo(info);
    }

    /**
     * Returns null when there is no active window root or the root has no package name. Both
     * callers treat null as "not the target page".
     */
    public String getForegroundPackage() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null && root.getPackageName() != null) {
            return root.getPackageName().toString();
        }
        return null;
    }

    /**
     * Polls every 15 ms while the screen is on, alongside onAccessibilityEvent. The reschedule
     * follows the try, so a failed action does not stop polling.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Catches the page even when no accessibility event arrives for it. The debounce
                // flag in handleBixbyButton keeps repeated hits from running the action again.
                String fg = getForegroundPackage();
                if (fg != null && fg.equals(targetPackage)) {
                    handleBixbyButton();
                }
            } catch (Exception e) {
                // ignore
            }
            // Reschedule only if screen is still on
            if (screenOn) {
                pollHandler.postDelayed(this, 15);
            }
        }
    };

    /**
     * Runs the configured action at most once per second. actionInProgress is set here and cleared
     * by a thread after 1000 ms, so repeated detections of the same page (the poll runs every 15
     * ms) are ignored. Flashlight, vibrate, home and auto-rotate run immediately below. All other
     * actions run on handler after actionDelay ms, after the back press has left the page. Nothing
     * runs while the remapper is turned off in settings (appEnabled false).
     */
    public void handleBixbyButton() {
        if (enabled && !actionInProgress) {
            // Set before the sleeper starts and before any action runs. For example, detections at
            // 0, 15 and 30 ms run the action once, and the next run can happen only after about
            // 1000 ms.
            actionInProgress = true;
            // Ignore further presses for one second
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        actionInProgress = false;
                    } catch (Exception e) {

                    }
                }
            }.start();

            // By default the deferred runnable presses Back first to leave the page. Home and the
            // actions that go home below switch this off.
            boolean performBackButton = true;
            switch (bixbyButtonAction) {
                case "toggleFlashlight":
                    // The choice depends only on torchOn, which torchCallback keeps current.
                    if (!torchOn) {
                        enableTorch(serviceInstance);
                    } else {
                        disableTorch(serviceInstance);
                    }
                    break;
                case "toggleVibrateMode":
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // Normal switches to vibrate. Silent or vibrate switches to normal, so a press
                    // in silent mode restores normal ringing.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                    break;
                case "triggerHomeButton":
                    triggerHomeButton();
                    // Home already leaves the page, so no Back press follows.
                    performBackButton = false;
                    break;
                case "toggleAutoRotate":
                    toggleAutoRotate(serviceInstance);
                    break;
                default:
                    break;
            }
            // Actions that open an app, the camera, the assistant or recents go home first instead of backing out of Bixby
            int delay = actionDelay;
            // openApp takes this path only when a package is set. With an empty openAppPackage it
            // keeps the Back-press path.
            if (bixbyButtonAction.equals("openCamera") || bixbyButtonAction.equals("triggerRecentAppsButton") || bixbyButtonAction.equals("openAssistantApp") || (bixbyButtonAction.equals("openApp") && !openAppPackage.equals(""))) {
                Intent intentHome = new Intent(Intent.ACTION_MAIN);
                intentHome.addCategory(Intent.CATEGORY_HOME);
                intentHome.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentHome);
                // Dismisses system dialogs and the notification shade that could cover the app
                // opened next.
                sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                performBackButton = false;
            }
            // Copied into a local that is never reassigned, because the anonymous Runnable below
            // can capture only effectively final locals and performBackButton is reassigned above.
            boolean postAction = performBackButton;
            // Runs actionDelay ms later on the static handler. bixbyButtonAction is read when this
            // runs, not when the button was detected.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (postAction) {
                        performGlobalAction(GLOBAL_ACTION_BACK);
                    }
                    if (delay == 1000) {
                        Intent blankIntent = new Intent(serviceInstance, BlankActivity.class);
                        startActivity(blankIntent);
                    }
                    switch (bixbyButtonAction) {
                        case "toggleDoNotDisturb":
                            toggleDoNotDisturb();
                            break;
                        case "openAssistantApp":
                            openAssistant();
                            break;
                        case "openGoogleAssistant":
                            openGoogleAssistant();
                            break;
                        case "openCamera":
                            openCamera();
                            break;
                        case "triggerRecentAppsButton":
                            triggerRecentApps();
                            break;
                        case "triggerBackButton":
                            // The first Back (postAction) leaves the page. This second Back is the
                            // user's own press, 500 ms later. For example, with a detection at 0
                            // ms the page closes at 100 ms and the user's Back fires at 600 ms.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    performGlobalAction(GLOBAL_ACTION_BACK);
                                }
                            }, 500);
                            break;
                        case "showNotificationShade":
                            showNotificationShade();
                            break;
                        case "showQuickSettingsPanel":
                            performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                            break;
                        case "showPowerMenu":
                            showPowerMenu();
                            break;
                        case "toggleSplitScreen":
                            // Waits a further 250 ms after leaving the page before toggling split
                            // screen.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                                }
                            }, 250);
                            break;
                        case "openVoiceSearch":
                            Intent voiceSearchIntent = new Intent(Intent.ACTION_VOICE_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(voiceSearchIntent);
                            break;
                        case "openApp":
                            launchApp(openAppPackage);
                            break;
                        case "triggerMediaAction":
                            if (mediaAction.equals("0")) { //play/pause
                                // Each media action sends a key-down broadcast and then a key-up
                                // broadcast for the same key code, like one full button press.
                                final Intent intentPlayPauseDn = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentPlayPauseDn.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                                sendOrderedBroadcast(intentPlayPauseDn, null);
                                final Intent intentPlayPauseUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentPlayPauseUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                                sendOrderedBroadcast(intentPlayPauseUp, null);
                            } else if (mediaAction.equals("1")) { //play
                                final Intent intentPlayDn = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentPlayDn.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
                                sendOrderedBroadcast(intentPlayDn, null);
                                final Intent intentPlayUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentPlayUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
                                sendOrderedBroadcast(intentPlayUp, null);
                            } else if (mediaAction.equals("2")) { //pause
                                final Intent intentPauseDn = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentPauseDn.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                                sendOrderedBroadcast(intentPauseDn, null);
                                final Intent intentPauseUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentPauseUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
                                sendOrderedBroadcast(intentPauseUp, null);
                            } else if (mediaAction.equals("3")) { //stop playback
                                final Intent intentStopDn = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentStopDn.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
                                sendOrderedBroadcast(intentStopDn, null);
                                final Intent intentStopUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentStopUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
                                sendOrderedBroadcast(intentStopUp, null);
                            } else if (mediaAction.equals("4")) { //next track
                                final Intent intentNextDn = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentNextDn.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                                sendOrderedBroadcast(intentNextDn, null);
                                final Intent intentNextUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentNextUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                                sendOrderedBroadcast(intentNextUp, null);
                            } else if (mediaAction.equals("5")) { //previous track
                                final Intent intentPrevDn = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentPrevDn.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                                sendOrderedBroadcast(intentPrevDn, null);
                                final Intent intentPrevUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                                intentPrevUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                                sendOrderedBroadcast(intentPrevUp, null);
                            }
                            break;
                    }
                }
            }, actionDelay);
        }
    }

    /**
     * If any Do Not Disturb filter (priority, alarms or none) is active, this switches back to all
     * interruptions. Otherwise it applies the filter chosen by doNotDisturbType, and any other
     * value leaves the state unchanged. Without policy access, or on any exception, it shows the
     * shared toast. Only the no-access case also opens the access settings screen.
     */
    public void toggleDoNotDisturb() {
        try {
            final NotificationManager notificationManager = (NotificationManager) serviceInstance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                toast.setText("Please give the Bixby Remapper app permission to use Do Not Disturb mode.");
                toast.show();
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                if (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_PRIORITY || notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALARMS || notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE) {
                    notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                } else {
                    if (doNotDisturbType.equals("0")) {
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                    } else if (doNotDisturbType.equals("1")) {
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                    } else if (doNotDisturbType.equals("2")) {
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                    }
                }
            }
        } catch (Exception e) {
            toast.setText("Please give the Bixby Remapper app permission to use Do Not Disturb mode.");
            toast.show();
        }
    }

    public void showNotificationShade() {
        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
    }

    public void showPowerMenu() {
        // Adds 350 ms on top of actionDelay, so with the default 100 ms the power dialog opens
        // about 450 ms after detection.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
            }
        }, 350);
    }

    public void triggerRecentApps() {
        performGlobalAction(GLOBAL_ACTION_RECENTS);
    }

    public void triggerHomeButton() {
        performGlobalAction(GLOBAL_ACTION_HOME);
    }

    public void openCamera() {
        try {
            // Launches a fixed package name. If that package is absent, launchApp does nothing,
            // and any exception is swallowed.
            launchApp("com.sec.android.app.camera");
        } catch (Exception e) {
        }
    }

    public void openAssistant() {
        startActivity(new Intent(Intent.ACTION_ASSIST).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * If starting the web-search intent throws, the generic assist intent is started instead.
     */
    public void openGoogleAssistant() {
        Intent intent = new Intent(RecognizerIntent.ACTION_WEB_SEARCH).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            openAssistant();
        }
    }

    /**
     * Preferences are reloaded before the event type is checked. packageName is looked up from the
     * active window when the event carries no package name of its own.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Settings are reloaded on every event, so the values used here are always the latest
        // stored ones.
        loadPreferences();
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            String packageName;
            if (event.getPackageName() == null) {
                packageName = getForegroundPackage();
            } else {
                packageName = event.getPackageName().toString();
            }
            if (packageName != null && packageName.equals(targetPackage)) {
                handleBixbyButton();
            }
        }
    }

    @Override
    public void onDestroy() {
        loadPreferences();
        unregisterReceiver(screenStateReceiver);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        pollHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onInterrupt() {
        System.out.println("interrupted");
    }

    @Override
    protected void onServiceConnected() {
        try {
            // Any exception from ExtraAccessibilityService.service.disableSelf(), including one
            // from a null reference, is ignored.
            ExtraAccessibilityService.service.disableSelf();
        } catch (Exception e) {
        }
        serviceInstance = MainAccessibilityService.this;
        // Keeps torchOn in step with the torch state, whoever changes it.
        torchCallback = new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torchOn = enabled;
                super.onTorchModeChanged(cameraId, enabled);
            }
        };
        // One Toast is created here and reused by toggleDoNotDisturb through setText.
        toast = Toast.makeText(serviceInstance, "", Toast.LENGTH_SHORT);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        pkgManager = getApplicationContext().getPackageManager();
        // appEnabled is written before loadPreferences below reads it, so the service starts
        // enabled.
        if(MainActivity.serviceEnableRequested) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("appEnabled",true);
            prefsEditor.commit();
        }
        loadPreferences();
        // Created here, so the delayed actions and torch callbacks run on the thread that connects
        // the service.
        handler = new Handler();
        configureServiceInfo();
        // Initialize screen state and start polling if screen is on
        {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Polling starts only if the screen is already on. Otherwise ScreenStateReceiver
            // starts it when the screen turns on.
            if (pm.isScreenOn()) {
                screenOn = true;
                pollHandler.postDelayed(pollRunnable, 15);
            }
        }
        // Register a receiver for screen on/off states
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // onDestroy unregisters this receiver, so the two calls must stay paired.
        registerReceiver(screenStateReceiver, filter);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Reloads every setting on any key change, not only the changed key.
        loadPreferences();
    }
    /*
    Stops polling for the Bixby page while the screen is off and restarts it when the screen comes back on.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // screenOn is cleared before the queue is emptied, so a poll already running does
                // not reschedule itself.
                screenOn = false;
                pollHandler.removeCallbacksAndMessages(null);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                // Restarts polling after a screen-off event has stopped it.
                pollHandler.postDelayed(pollRunnable, 15);
            }
        }
    }
}
