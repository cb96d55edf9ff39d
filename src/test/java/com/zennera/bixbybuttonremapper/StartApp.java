/*
 * Starts the app as the system would and prints what a user would see. The activity class comes
 * from the package manager's launch intent, so whatever the manifest marks as the launcher is
 * started. After a real-time wait for the app list's threads, the main looper runs their posted
 * results and printTexts walks the window's view tree. The service is then created and connected
 * by hand, and the event types and packages printed come from its service info. The qualifiers fix
 * a phone-sized screen so the list lays out its rows.
 */
package com.zennera.bixbybuttonremapper;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, which stands in for Android: MainActivity from the package's
 * launch intent, as the launcher does, then MainAccessibilityService as the accessibility system
 * binds it once the user has turned it on. Prints what each then shows.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Loaded by name because the launch intent gives only a class name.
        Class<? extends Activity> launched = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible, and hands it the
        // launch intent as the system would.
        Activity activity = Robolectric.buildActivity(launched, launch).setup().get();
        // The app list loads labels and icons on threads of its own, then hands them to the UI thread.
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("== " + launched.getSimpleName() + " shows:");
        printTexts(activity.getWindow().getDecorView());

        MainAccessibilityService service = Robolectric.buildService(MainAccessibilityService.class).create().get();
        // create ran only onCreate; the connect call the accessibility system would make is made
        // here directly.
        service.onServiceConnected();
        AccessibilityServiceInfo info = service.getServiceInfo();
        System.out.println("== MainAccessibilityService connected; it listens for "
                + AccessibilityEvent.eventTypeToString(info.eventTypes) + " from " + Arrays.toString(info.packageNames));
    }

    private static void printTexts(View view) {
        // An invisible view hides its whole subtree, so the method returns before visiting the
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Switches and check boxes are TextViews as well, so they are tested first and print their
        // state instead of their label.
        if (view instanceof Checkable) {
            System.out.println(((Checkable) view).isChecked() ? "[on]" : "[off]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
