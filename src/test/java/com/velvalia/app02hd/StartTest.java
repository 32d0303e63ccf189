/*
 * Checks app start under Robolectric: with its permissions granted, the splash screen starts
 * ActivityMain and finishes. Main shows an empty view without cameras, and the stored camera's
 * name in its list otherwise. A denied permission result keeps the splash from opening main. setUp
 * resets the singletons so each test reads the camera database afresh.
 */
package com.velvalia.app02hd;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.camera.AppSingletons;
import app.camera.CameraDatabase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Granted before the splash starts; the denied test passes one -1 for each of these five.
     */
    private static final String[] PERMS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO};

    @Before
    public void setUp() throws Exception {
        AppSingletons.reset();
    }

    private ActivityMain startFromSplash() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMS);
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // Two seconds of looper time let the splash's delayed start of main run.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(ActivityMain.class, next).setup().get();
    }

    @Test
    public void noCameraShowsEmptyScreen() {
        ActivityMain main = startFromSplash();
        // With no stored camera, the empty view is shown and the camera list is absent.
        assertNotNull(main.findViewById(R.id.viewLoadDb));
        assertNull(main.findViewById(R.id.lst_cams));
    }

    @Test
    public void storedCameraIsListed() {
        CameraDatabase.insertCamera(RuntimeEnvironment.getApplication(), "Garden", "ABCD-123456-EFGHI", "pwd");
        ActivityMain main = startFromSplash();
        ListView list = main.findViewById(R.id.lst_cams);
        assertNotNull(list);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the list a size before its first row is built.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Garden", ((TextView) row.findViewById(R.id.cam_name1)).getText().toString());
    }

    @Test
    public void deniedPermissionAsksAgainWithoutMain() {
        ActivityController<ActivitySplash> c = Robolectric.buildActivity(ActivitySplash.class).setup();
        ActivitySplash splash = c.get();
        // Simulates every permission being denied, with request code 100.
        splash.onRequestPermissionsResult(100, PERMS, new int[]{-1, -1, -1, -1, -1});
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Passes when nothing started, or when what started is not ActivityMain, including an
        // intent with no component.
        assertTrue(next == null || !ActivityMain.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
    }
}
