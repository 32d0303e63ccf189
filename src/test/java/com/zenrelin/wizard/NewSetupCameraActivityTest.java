/*
 * Robolectric tests drive the camera setup screens against a local SetupHost and a fake P2P peer,
 * then check which screen each flow starts next and what reached the camera. The shared field
 * `camera` is rebuilt before each test and stopped after it. Tests set its `status` and `answer`
 * and read back `posted`. The helpers `openWithHomeWifiTyped`, `next`, `nextStarted` and
 * `awaitShown` pump the main looper, because the setup work finishes on its own schedule.
 */
package com.zenrelin.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.atomslabs.camsees.gcm.R;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.app02hd.ActivityMain;
import com.zenrelin.GuideStorageActivity;
import com.zenrelin.HomeWifiSelActivity;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.WebCredentials;
import com.zenrelin.device.SetupHost;
import com.zenrelin.device.ZenreLinDeviceTest;

import app.camera.CameraDeviceTest;
import app.camera.DeviceBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

/** ZenreLin sensor-camera setup: the home Wi-Fi goes to the camera's setup address (here 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class NewSetupCameraActivityTest {
    /**
     * Fake setup endpoint. Tests set `status` and `answer` before the screen posts, and read
     * `posted` to see what the screen sent.
     */
    private SetupHost camera;

    @Before
    public void setUp() throws Exception {
        camera = new SetupHost();
    }

    @After
    public void tearDown() {
        // Attaches null under DID, undoing the peers that the P2P tests attach. This runs before
        // the host stops.
        PPPP_APIs.attach(DID, null);
        camera.stop();
    }

    /** The setup screen with the home network typed into its Wi-Fi form and sent. */
    private static NewSetupCameraActivity openWithHomeWifiTyped() {
        // `setup()` takes the activity through create, start and resume. The idle after it lets
        // the Wi-Fi form dialog appear, so `getLatestDialog` returns that form.
        NewSetupCameraActivity activity = Robolectric.buildActivity(NewSetupCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.editNetwork)).setText("HomeNet");
        ((EditText) form.findViewById(R.id.editPassword)).setText("secret1");
        form.findViewById(R.id.btnNext).performClick();
        return activity;
    }

    /**
     * Polls up to 500 rounds. Each round moves the looper clock 100 ms and sleeps 10 ms, so up to
     * 50 s of simulated time passes, enough to cover timed setup steps. Returns null if no
     * activity was started in that window.
     */
    private static Intent nextStarted(Activity screen) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void aCameraRefusingTheHomeWifiEndsOnTheFailScreen() throws Exception {
        // The host keeps the values SetupHost starts with, since this test sets no status or
        // answer. The screen must still post the typed network before it gives up.
        NewSetupCameraActivity activity = openWithHomeWifiTyped();

        Intent next = nextStarted(activity);
        assertEquals(SetupCameraFailActivity.class.getName(), next.getComponent().getClassName());
        // Error code 1 marks a refused post, while the next test expects 2 when the post succeeds
        // but the join fails. The default of 0 keeps a missing extra from passing.
        assertEquals(1, next.getIntExtra("errorCode", 0));
        assertTrue(camera.posted.toString().contains("HomeNet") && camera.posted.toString().contains("secret1"));
    }

    @Test
    public void homeWifiThatThePhoneNeverJoinsEndsOnTheFailScreen() throws Exception {
        // The camera accepts here, but the phone's Wi-Fi info is never set to HomeNet, so only the
        // join step can fail.
        camera.status = 200;
        camera.answer = "SUCCESS";
        Intent next = nextStarted(openWithHomeWifiTyped());  // after the 45 s join step
        assertEquals(SetupCameraFailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("errorCode", 0));
    }

    /**
     * Device id shared by the stored session, the P2P attach and the teardown.
     */
    private static final String DID = "ZLIN-123456-ABCDE";

    /**
     * The camera takes the home Wi-Fi and answers on P2P once the phone is back on the home
     * network, which it knows already.
     */
    private void cameraTakingTheHomeWifi() throws Exception {
        camera.status = 200;
        camera.answer = "SUCCESS";
        // Stores the device id and the password "123456" in the app-wide credentials singleton.
        // The screens then use that password to reach the camera over P2P.
        JswOmgWebController session = WebCredentials.getInstance(RuntimeEnvironment.getApplication());
        session.setDeviceId(DID);
        session.setPassword("123456");
        // Each byte array passed here is 16 bytes long except the password. The queue is a fresh,
        // empty one.
        PPPP_APIs.attach(DID, ZenreLinDeviceTest.sensorCamera("123456".getBytes(), "challenge-16byte".getBytes(),
                "session-key-16by".getBytes(), new LinkedBlockingQueue<>()));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        // The SSID is wrapped in quotes, as WifiConfiguration expects for a named network. The
        // bare "HomeNet" below is what the connection info reports.
        home.SSID = "\"HomeNet\"";
        wifi.addNetwork(home);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Clicks next on this screen and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity screen) throws ClassNotFoundException {
        screen.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Loads the started screen's class by the name in the intent. Building it with that same
        // intent passes along whatever extras the previous screen put there.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void awaitShown(View view) throws InterruptedException {
        // Waits up to 1000 rounds of 10 ms without moving the looper clock. Only tasks already due
        // run, so the wait relies on background work finishing in real time.
        for (int i = 0; i < 1000 && view.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void networkTypedOnTheSelectScreenGoesToTheCameraWhichThenAnswersOnTheHomeNetwork() throws Exception {
        cameraTakingTheHomeWifi();
        Activity select = Robolectric.buildActivity(SelectWifiNetworkActivity.class).setup().get();
        ((EditText) select.findViewById(R.id.editNetwork)).setText("HomeNet");
        ((EditText) select.findViewById(R.id.editPassword)).setText("secret1");
        Activity setup = next(select);
        // The next button becomes visible only once the setup screen finishes, so the post is
        // checked after this wait.
        awaitShown(setup.findViewById(R.id.btnNext));
        assertTrue(camera.posted.toString().contains("HomeNet") && camera.posted.toString().contains("secret1"));
        setup.findViewById(R.id.btnNext).performClick();
        assertEquals(GuideStorageActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sensorGuideSendsTheHomeWifiItReadAndTheTypedPasswordToTheCamera() throws Exception {
        cameraTakingTheHomeWifi();
        Activity home = Robolectric.buildActivity(HomeWifiSelActivity.class).setup().get();
        // The three clicks move through the guide, the camera Wi-Fi check and the Wi-Fi send
        // screen, each started from the one before.
        Activity send = next(next(next(home)));  // guide, camera Wi-Fi check, Wi-Fi send
        // The field is prefilled from the connection info set in `cameraTakingTheHomeWifi`.
        assertEquals("HomeNet", ((EditText) send.findViewById(R.id.editWifi)).getText().toString());
        ((EditText) send.findViewById(R.id.editPassword)).setText("secret1");
        Activity setup = next(send);
        awaitShown(setup.findViewById(R.id.btnNext));
        assertTrue(camera.posted.toString().contains("HomeNet") && camera.posted.toString().contains("secret1"));
    }

    @Test
    public void cameraGivenTheHomeWifiAnswersOnP2pAndItsDefaultPasswordIsReplaced() throws Exception {
        // Resets the app singletons before the fake peer and the P2P layer are set up for this
        // test.
        app.camera.AppSingletons.reset();
        cameraTakingTheHomeWifi();
        // This local `camera` hides the SetupHost field. The field was already set to answer
        // SUCCESS in the line above, and it still serves the setup post.
        CameraDeviceTest.CameraEnd camera = new CameraDeviceTest.CameraEnd("123456") {
            @Override
            protected void onIoctrl(int type, byte[] payload) {
                if (type == 0x15) send(4, 22, new byte[4]);  // new password taken
            }
        };
        // Replaces the sensor camera attached by `cameraTakingTheHomeWifi` with this CameraEnd,
        // which answers the password change.
        PPPP_APIs.attach(DID, camera);
        DeviceBase.initPppp();
        NewSetupCameraActivity activity = openWithHomeWifiTyped();
        // Same wait as `nextStarted`, up to 1000 rounds of 100 ms of looper time, here ending when
        // the next button shows.
        for (int i = 0; i < 1000 && activity.findViewById(R.id.btnNext).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnNext).getVisibility());
        activity.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog reset = ShadowDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.edtNewPassword)).setText("view4321");
        ((EditText) reset.findViewById(R.id.edtConfirmPassword)).setText("view4321");
        reset.findViewById(R.id.btnSave).performClick();
        Intent next = nextStarted(activity);
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // Reads the 8 bytes from offset 32 of the 0x15 request, where the new password "view4321"
        // (8 characters) is expected.
        assertEquals("view4321", new String(camera.payloadOf(0x15), 32, 8));
        // The new password must also replace the stored "123456" in the credentials singleton.
        assertEquals("view4321", WebCredentials.getInstance(RuntimeEnvironment.getApplication()).getPassword());
        DeviceBase.deinitPppp();
    }
}
