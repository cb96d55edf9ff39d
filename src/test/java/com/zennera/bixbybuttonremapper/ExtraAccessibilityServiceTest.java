/*
 * Runs every AccessibilityServiceJobs test on ExtraAccessibilityService, with
 * MainAccessibilityService as the other service expected to be turned off.
 */
package com.zennera.bixbybuttonremapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtraAccessibilityServiceTest extends AccessibilityServiceJobs {
    public ExtraAccessibilityServiceTest() {
        super(ExtraAccessibilityService.class, MainAccessibilityService.class);
    }
}
