// Stand-in for the Android accessibility system's connection to a service, which Robolectric lacks:
// the system keeps each connected service's AccessibilityServiceInfo and turns off a service that
// calls disableSelf(). Robolectric's ShadowAccessibilityService, extended here, already records
// global actions and holds the active window. Registered for all tests in robolectric.properties.
package com.zennera.bixbybuttonremapper.stubs;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

@Implements(AccessibilityService.class)
public class ShadowAccessibilityConnection extends ShadowAccessibilityService {
    private AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
    private boolean disabled;

    @Implementation
    protected AccessibilityServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    @Implementation
    protected void setServiceInfo(AccessibilityServiceInfo info) {
        serviceInfo = info;
    }

    /**
     * Only sets a flag here; on Android the system unbinds a service that calls this, while this
     * one stays connected and keeps running.
     */
    @Implementation
    protected void disableSelf() {
        disabled = true;
    }

    /** Whether the service has turned itself off. */
    public boolean isDisabled() {
        return disabled;
    }
}
