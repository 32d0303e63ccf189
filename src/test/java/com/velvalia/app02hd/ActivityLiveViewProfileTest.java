/*
 * Checks that ActivityLiveView decides from the build manufacturer and model whether the phone is
 * on its excluded list.
 */
package com.velvalia.app02hd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ActivityLiveViewProfileTest {
    @Before
    public void dropEarlierTestsSingletons() {
        // Resets the singletons so that state left by earlier tests cannot affect the check.
        app.camera.AppSingletons.reset();
    }

    /** The talk-volume panel is left out on the phones device.profile names Galaxy S9 (SM-G960*, SM-S960F). */
    @Test
    public void galaxyS9PhonesAreExcluded() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        assertTrue(new ActivityLiveView().isDeviceExcluded());
        // A model with a different prefix must not match, so the manufacturer alone is not enough
        // to exclude a phone.
        ShadowBuild.setModel("SM-G970F");
        assertFalse(new ActivityLiveView().isDeviceExcluded());
    }
}
