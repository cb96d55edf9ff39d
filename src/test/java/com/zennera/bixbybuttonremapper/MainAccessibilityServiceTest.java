/*
 * Runs every AccessibilityServiceJobs test on MainAccessibilityService, with
 * ExtraAccessibilityService as the other service expected to be turned off.
 */
package com.zennera.bixbybuttonremapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainAccessibilityServiceTest extends AccessibilityServiceJobs {
    public MainAccessibilityServiceTest() {
        super(MainAccessibilityService.class, ExtraAccessibilityService.class);
    }
}
