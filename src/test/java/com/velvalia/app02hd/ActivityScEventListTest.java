/*
 * Follows the path from the main camera list to the event tab group and into its SD-card tab, with
 * a simulated camera attached under the DID. The test stores the camera, lets ActivityMain connect
 * until DeviceManager holds a camera that reports capabilities, and clicks the event area of the
 * first row. It builds the activity that click started and reads the tab intents from the
 * Robolectric tab shadows. Finally it builds the SD tab from its intent and checks that the tab
 * shows the DID.
 */
package com.velvalia.app02hd;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import app.camera.AppSingletons;
import app.camera.CameraDatabase;
import app.camera.CameraDevice;
import app.camera.CameraDeviceTest;
import app.camera.DeviceManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityScEventListTest {
    private static final String DID = "ABCD-123456-EFGHI";

    @Before
    public void setUp() throws Exception {
        AppSingletons.reset();
    }

    @After
    public void tearDown() {
        PPPP_APIs.attach(DID, null);
    }

    /** Robolectric launches no tab activities: the intent a tab would start. */
    private static Intent content(TabHost tabs, String tag) {
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabs).getSpecByTag(tag));
        return spec.getContentAsIntent();
    }

    /** A running camera's event button opens the tab group: cloud tab first (level 0), the SD tab lists its card. */
    @Test
    public void runningCameraEventsOpenSdAndCloudTabs() throws Exception {
        PPPP_APIs.attach(DID, new CameraDeviceTest.CameraEnd("pwd"));
        CameraDatabase.insertCamera(RuntimeEnvironment.getApplication(), "Door", DID, "pwd");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        CameraDevice camera = null;
        // Polls up to 500 times, idling the main looper and sleeping 10 ms each time, because the
        // connection completes asynchronously and getCameraAt(0) can return null until the stored
        // camera is loaded.
        for (int i = 0; i < 500 && (camera == null || !camera.capabilities()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            camera = DeviceManager.getCameraAt(0);
        }
        assertTrue(camera.capabilities());
        // deviceType is set before the click so the event button acts on that value.
        camera.deviceType = "ZenreLin";

        ListView list = main.findViewById(R.id.lst_cams);
        // The row view comes from the adapter, so the click on linoutEventInMain reaches the
        // handler bound for row 0.
        list.getAdapter().getView(0, null, list).findViewById(R.id.linoutEventInMain).performClick();
        Intent next = null;
        // The start happens once the click is handled on the looper, so the loop idles up to 200
        // times until getNextStartedActivity returns it.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            next = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(ActivityScEventList.class.getName(), next.getComponent().getClassName());

        ActivityScEventList group = Robolectric.buildActivity(ActivityScEventList.class, next).setup().get();
        TabHost tabs = group.findViewById(android.R.id.tabhost);
        // getCurrentTab is expected to be 1 right after setup, while the cloud and SD intents are
        // looked up by tag rather than by position.
        assertEquals(1, tabs.getCurrentTab());
        Intent cloud = content(tabs, "cloud");
        assertEquals(ActivityScCloudEventList.class.getName(), cloud.getComponent().getClassName());
        // The cloud tab's intent must carry a serializable DriveObject extra.
        assertNotNull(cloud.getSerializableExtra("DriveObject"));
        Intent sd = content(tabs, "sdcard");
        // The SD tab is built from its own intent, and its system-name text must contain the DID,
        // which shows that the intent carries the camera through.
        ActivityScEventListSD sdTab = Robolectric.buildActivity(ActivityScEventListSD.class, sd).setup().get();
        assertTrue(((TextView) sdTab.findViewById(R.id.txt_system_name)).getText().toString().contains(DID));
    }
}
