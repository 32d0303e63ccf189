/*
 * Runs the main screen against a local web server and a simulated camera to check the enrollment
 * step at start. Setup resets singletons, starts the server with one member tied to the DID, and
 * attaches a camera end that answers the device-info request with a model name. It also stores the
 * camera and the saved account in preferences and clears any held credentials. Each test then
 * starts ActivityMain and watches which IOCTRL requests reach the camera: a valid account leads to
 * request 0x40 with payload byte 1, and an expired one leaves no token and no 0x40.
 */
package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import app.camera.AppSingletons;
import app.camera.CameraDatabase;
import app.camera.CameraDeviceTest;

import com.p2p.pppp_api.PPPP_APIs;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.OmguardServer;
import com.zenrelin.WebCredentials;
import com.zenrelin.WebLoginActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen signs in to the stored web account at start and tells a connected camera whether it is enrolled. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainWebAccountTest {
    private static final String DID = "ABCD-123456-EFGHI";
    private OmguardServer server;
    /** A camera of a running model (door phone RVDP-DSI): its device info names the model at 0x119. */
    private final CameraDeviceTest.CameraEnd end = new CameraDeviceTest.CameraEnd("pwd") {
        @Override
        protected void onIoctrl(int type, byte[] payload) {
            // Request 5 is answered by send(4, 6, info): 300 bytes with the 8 model bytes at 0x119
            // (281) and zeros elsewhere.
            if (type == 5) {
                byte[] info = new byte[300];
                System.arraycopy("RVDP-DSI".getBytes(), 0, info, 0x119, 8);
                send(4, 6, info);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        AppSingletons.reset();
        server = new OmguardServer();
        server.url();
        WebLoginActivityTest.member(server, "ann@example.com", DID);
        PPPP_APIs.attach(DID, end);
        Application app = RuntimeEnvironment.getApplication();
        CameraDatabase.insertCamera(app, "Door", DID, "pwd");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // commit writes the stored sign-in under webaccount and webpassword synchronously, so it
        // is present before the activity starts.
        app.getSharedPreferences("Preference", 0).edit().putString("webaccount", "ann@example.com").putString("webpassword", "pw").commit();
        // Credentials are cleared before and after each test so a token from one test cannot
        // satisfy hasToken in the next.
        WebCredentials.getInstance(app).clear();
    }

    @After
    public void tearDown() {
        WebCredentials.getInstance(RuntimeEnvironment.getApplication()).clear();
        PPPP_APIs.attach(DID, null);
        server.stop();
    }

    @Test
    public void enrolledCameraGetsAutoDeleteOnAfterTheStartSignIn() throws Exception {
        Robolectric.buildActivity(ActivityMain.class).setup();
        JswOmgWebController web = WebCredentials.getInstance(RuntimeEnvironment.getApplication());
        // waitFor polls until the camera has received request 0x40, since the sign-in and
        // enrollment do not finish within setup().
        WebLoginActivityTest.waitFor(() -> end.requests.contains(0x40) ? true : null);
        assertTrue(web.hasToken());
        // indexOf finds the first 0x40, and payloads is indexed in step with requests; its first
        // byte is expected to be 1, the on value.
        assertEquals(1, end.payloads.get(end.requests.indexOf(0x40))[0]);
    }

    @Test
    public void expiredAccountSendsNothing() throws Exception {
        server.accounts.get("ann@example.com").expired = true;
        Robolectric.buildActivity(ActivityMain.class).setup();
        // Request 5 shows the camera connected; idling the main looper after it gives any 0x40
        // that would follow a chance to be sent before the check.
        WebLoginActivityTest.waitFor(() -> end.requests.contains(5) ? true : null);
        for (int i = 0; i < 30; i++) { // time for the sign-in and the device info to be handled
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(WebCredentials.getInstance(RuntimeEnvironment.getApplication()).hasToken());
        assertFalse(end.requests.contains(0x40));
    }
}
