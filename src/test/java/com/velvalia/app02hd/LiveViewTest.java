package com.velvalia.app02hd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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

import java.util.List;
import java.util.function.BooleanSupplier;

import app.camera.AppSingletons;
import app.camera.CameraDatabase;
import app.camera.CameraDevice;
import app.camera.CameraDeviceTest;
import app.camera.DeviceBase;
import app.camera.DeviceManager;

/** The live view jobs from the main screen against a camera end on the PPPP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    static final String DID = "ABCD-123456-EFGHI";
    /**
     * Gives setUp the running method's name, from which modelFor picks the model.
     */
    @org.junit.Rule public org.junit.rules.TestName name = new org.junit.rules.TestName();
    CameraDeviceTest.CameraEnd end;
    ActivityMain main;

    /** The model the camera reports. */
    String model() { return model; }
    /**
     * Static, so a subclass can set it; ModelEnd reads it through model().
     */
    static String model = "";

    @Before
    public void setUp() throws Exception {
        AppSingletons.reset();
        // Only when the running class is exactly LiveViewTest is the model taken from the method
        // name; a subclass keeps its own. For example, talkSoundAndEarpiece starts with "talk" and
        // gets the door-phone model.
        model = getClass().getSimpleName().equals("LiveViewTest") ? modelFor(name.getMethodName()) : model;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        // The end is attached before the camera is stored and the main screen built, so the main
        // screen's first connection reaches it.
        end = new ModelEnd(model());
        PPPP_APIs.attach(DID, end);
        CameraDatabase.insertCamera(RuntimeEnvironment.getApplication(), "Garden", DID, "secret");
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    @After
    public void tearDown() {
        // Every camera the manager holds is disconnected, so no link outlives the test.
        for (CameraDevice c : DeviceManager.getInstance(main).getCameras()) c.disconnect(true);
        PPPP_APIs.attach(DID, null);
        DeviceManager.getInstance(main).setCurrentCamera(null); // the camera the main screen chose
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // The last result is kept in ok and asserted as is, without calling the condition again.
        // This matters for conditions that consume something, such as getNextStartedActivity in
        // tapCamera, which would return null on a second call.
        for (int i = 0; i < 300 && !(ok = done.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ok);
    }

    /** Taps the camera's picture on the main screen once it is ready: the live screen it opens. */
    Intent tapCamera() throws Exception {
        CameraDevice camera = DeviceManager.getCameraAt(0);
        await(camera::isReady);
        ListView list = main.findViewById(R.id.lst_cams);
        // The list is given a size before its row is built and clicked.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.ivScreenShot).performClick();
        Intent[] next = new Intent[1];
        // The array carries the consumed intent out of the lambda, since a second
        // getNextStartedActivity would return null.
        await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The model each test's camera reports: a door phone for talking and doors. */
    static String modelFor(String test) { return test.startsWith("talk") ? "DP-D2" : test.startsWith("panTilt") ? "WAPP-PS"
                : test.startsWith("light") ? "LC-W2" : test.startsWith("held") ? "WAPP-ES2" : test.startsWith("remote") ? "WAPP-RJS"
                : test.startsWith("running") ? "RVDP-JS" : test.startsWith("twoWay") ? "WAPP-LSE" : ""; }

    /** A DEVINFO reply naming the model, with an SD card. */
    static byte[] devInfo(String model) {
        byte[] d = new byte[300];
        d[146] = 1; // total size on the SD card (KB * 1024)
        // The same offset EventCamera uses for the model name.
        System.arraycopy(model.getBytes(), 0, d, 0x119, model.length());
        return d;
    }

    /** The camera end that reports the model in its device info. */
    static class ModelEnd extends CameraDeviceTest.CameraEnd {
        final String model;
        ModelEnd(String model) { super("secret"); this.model = model; }
        @Override protected void onIoctrl(int type, byte[] payload) {
            // Separate ifs rather than else: each recognised type gets its own reply, and unknown
            // types get none.
            if (type == 5) send(4, 6, devInfo(model));
            if (type == 49) send(4, 50, new byte[]{0, 0});        // arm: admin password accepted
            if (type == 142) send(4, 143, new byte[]{0, 0, 1});   // door: granted
        }
    }

    ActivityLiveView openLiveView() throws Exception {
        Intent it = tapCamera();
        assertEquals(ActivityLiveView.class.getName(), it.getComponent().getClassName());
        ActivityLiveView lv = Robolectric.buildActivity(ActivityLiveView.class, it).setup().get();
        // Request 1 starts the stream, so the screen is playing before the test goes on.
        await(() -> end.requests.contains(1));
        return lv;
    }

    /** The alert dialog that says message, once shown. */
    static android.app.AlertDialog awaitDialog(Activity a, int message) throws InterruptedException {
        // The dialog's message is compared as a string, so the test waits until that particular
        // dialog is the latest one.
        await(() -> a.getString(message).equals(String.valueOf(
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void watchOneCameraShowsItsFramesAndItsStates() throws Exception {
        ActivityLiveView lv = openLiveView();
        assertSame(DeviceManager.getCameraAt(0), lv.m_HDLiveView);
        // The resolution label appears once frames have been decoded.
        await(() -> "8X8".equals(text(lv, R.id.txvReso)));
        assertEquals(View.GONE, lv.findViewById(R.id.linoutOffline).getVisibility());

        // The camera records to its SD card, then sends channel 1: the screen follows it.
        end.send(2, 0, CameraDeviceTest.frame(), 0, 1);
        await(() -> lv.findViewById(R.id.linoutRecordingNow).getVisibility() == View.VISIBLE);
        // A frame on channel 1 with the recording flag cleared; the screen's channel spinner and
        // currentChannel must follow it.
        end.send(2, 0, CameraDeviceTest.frame(), 1, 0);
        await(() -> ((android.widget.Spinner) lv.findViewById(R.id.spnCameraIndex)).getSelectedItemPosition() == 1);
        assertEquals(1, lv.m_HDLiveView.currentChannel);

        // A third viewer: the screen says the camera is full and leaves.
        byte[] users = new byte[32];
        users[1] = 3;
        end.send(4, 101, users);
        awaitDialog(lv, R.string.tips_connection_full);

        // The camera goes offline: the main screen's reconnect finds no camera either.
        PPPP_APIs.attach(DID, null);
        end.link.close();
        await(() -> lv.m_HDLiveView.getNetInfo == DeviceBase.CONN_WRONG_DID);
        await(() -> text(lv, R.id.txvConnectStatus).equals(ActivityMain.getStatusText(lv, DeviceBase.CONN_WRONG_DID)));
        // Going offline clears the resolution and disables the snapshot button.
        assertEquals("", text(lv, R.id.txvReso));
        assertFalse(lv.findViewById(R.id.btnSnapshot).isEnabled());
    }

    @Test
    public void talkSoundAndEarpiece() throws Exception {
        ActivityLiveView lv = openLiveView();
        android.media.AudioManager audio = (android.media.AudioManager) lv.getSystemService(android.content.Context.AUDIO_SERVICE);
        await(() -> end.requests.contains(3)); // a door phone plays its sound from the start
        lv.findViewById(R.id.btnSound).performClick();
        // The sound button sends request 4.
        await(() -> end.requests.contains(4));

        View talk = lv.findViewById(R.id.btnIntercommBig);
        talk.performClick();
        // Talking starts with 0x50, switches to in-communication audio mode, and marks the button
        // selected.
        await(() -> end.requests.contains(0x50));
        assertTrue(talk.isSelected());
        assertEquals(android.media.AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        float amp = lv.m_HDLiveView.getAmplification();
        talk.performLongClick(); // the next amplification, kept for the camera
        // One step above the live amplification, stored per DID.
        assertEquals(amp + 1, CameraDatabase.getIntercomAmp(lv, DID), 0f);
        lv.findViewById(R.id.btnRvdpHandUp).performClick(); // to the earpiece
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(lv.findViewById(R.id.btnRvdpHandUp).isSelected());
        talk.performClick();
        // A second tap stops the talk with 0x51 and clears the selection.
        await(() -> end.requests.contains(0x51));
        assertFalse(talk.isSelected());

        // Held on the small button, the intercom is busy for the big one.
        lv.findViewById(R.id.btnIntercomm).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        talk.performClick();
        assertEquals(lv.getString(R.string.toast_systembusy), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(end.requests.size() - 1, end.requests.lastIndexOf(0x50)); // nothing more sent
    }

    @Test
    public void panTiltPresetsOnAFishEyeCamera() throws Exception {
        ActivityLiveView lv = openLiveView();
        assertEquals(View.VISIBLE, lv.findViewById(R.id.spherical_video_player).getVisibility());
        await(() -> end.requests.contains(8) && end.requests.contains(180)); // pan/tilt state, preset list
        byte[] points = new byte[3 * 28]; // three preset slots, the first one saved
        points[0] = 1;
        points[4] = 1;
        end.send(4, 181, points);
        end.send(4, 9, new byte[]{3}); // it moved left (handled after the list)
        await(() -> lv.findViewById(R.id.pt_arrow_left).getVisibility() == View.VISIBLE);
        // Each round opens the pan-tilt dialog with btnPtzZero, idles so it shows, then taps one
        // of its controls.
        for (int id : new int[]{R.id.ptzLlGoToPoint1, R.id.btnRecordPoint2, R.id.btnCalibration}) {
            lv.findViewById(R.id.btnPtzZero).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
        }
        assertArrayEquals(new byte[]{0, 0, 0, 0}, end.payloadOf(12)); // go to the first point
        assertArrayEquals(new byte[]{1, 0, 0, 0}, end.payloadOf(13)); // record the second
        assertTrue(end.requests.contains(16));                         // calibrate
    }

    @Test
    public void snapshotAndRecordingOnTheSdCard() throws Exception {
        MainApplication.getInstance().setLiveViewHwDecodeEnabled(false); // pictures drawn by TouchedView
        ActivityLiveView lv = openLiveView();
        await(() -> "8X8".equals(text(lv, R.id.txvReso)));
        lv.findViewById(R.id.btnSnapshot).performClick();
        // The first tap comes with external storage unmounted, so no snapshot is saved.
        assertEquals(lv.getString(R.string.tips_save1), org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); // no SD card
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        lv.findViewById(R.id.btnSnapshot).performClick();
        // The second tap, with storage mounted, writes exactly one decodable picture to the
        // snapshot folder.
        java.io.File[] shots = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "snapshot").listFiles();
        assertEquals(1, shots.length);
        assertNotNull(android.graphics.BitmapFactory.decodeFile(shots[0].getPath()));

        lv.findViewById(R.id.btnRec).performClick();
        // The record button sends 0x52 to start recording on the camera's SD card.
        await(() -> end.requests.contains(0x52));
        end.send(2, 0, CameraDeviceTest.frame(), 0, 1); // recording
        await(() -> lv.findViewById(R.id.linoutRecordingNow).getVisibility() == View.VISIBLE);
        lv.findViewById(R.id.btnRec).performClick();
        // While the camera reports recording, a press only says it is recording and sends nothing.
        assertEquals(lv.getString(R.string.tips_sdcard_recording), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        end.send(2, 0, CameraDeviceTest.frame(), 0, 0); // the camera ended the clip: the next press starts one
        await(() -> lv.findViewById(R.id.linoutRecordingNow).getVisibility() != View.VISIBLE);
        lv.findViewById(R.id.btnRec).performClick();
        // A second 0x52 shows the press after the clip ended started a new recording.
        await(() -> end.requests.indexOf(0x52) != end.requests.lastIndexOf(0x52));
        assertEquals(1, end.payloadOf(0x52)[0]);
    }

    /** Types the admin password into the gate's dialog. */
    /** Brings v into the scrolled page, then moves a finger through the window over points (x, y pairs from v's top left): v's top then. */
    static int drag(Activity a, View v, float... points) {
        // Scrolls v fully into view first, so the window coordinates read below are those after
        // scrolling.
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        for (int i = 0; i < points.length; i += 2) {
            // The first point is a press, the last a release, and every point between a move. Each
            // event's time is its index in points.
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == points.length - 2 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            a.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(0, i, action, at[0] + points[i], at[1] + points[i + 1], 0));
        }
        return at[1];
    }

    @Test
    public void heldTalkThatDriftsPastTheTouchSlopStopsOnRelease() throws Exception {
        ActivityLiveView lv = openLiveView();
        View talk = lv.findViewById(R.id.btnIntercomm);
        // Press at (20, 10), move 24 pixels down to (20, 34), release there: enough drift to pass
        // the touch slop.
        drag(lv, talk, 20, 10, 20, 34, 20, 34);
        await(() -> end.requests.contains(0x51));
        assertFalse(talk.isSelected());
    }

    @Test
    public void lightArcDraggedFromTwelveToSixSendsTheLevelWhereTheFingerEnds() throws Exception {
        ActivityLiveView lv = openLiveView();
        await(() -> end.requests.contains(538));
        // A zeroed light-setting reply makes the arc controls show.
        end.send(4, 539, new byte[16]);
        await(() -> lv.findViewById(R.id.rlSeekArc).getVisibility() == View.VISIBLE);
        com.lorsatec.view.SeekArc arc = lv.findViewById(R.id.seekArc);
        float[] path = new float[16];
        // Points on a circle of radius 75 around (80, 80) from the arc's top left, 25 degrees
        // apart. The path starts at (80, 5), straight up, and ends at 175 degrees, near (86.5,
        // 154.7), just short of straight down.
        for (int i = 0; i < 8; i++) { // round the right side, 0 to 175 degrees, near the rim
            double angle = Math.toRadians(25 * i);
            path[2 * i] = (float) (80 + 75 * Math.sin(angle));
            path[2 * i + 1] = (float) (80 - 75 * Math.cos(angle));
        }
        int top = drag(lv, arc, path);
        int[] at = new int[2];
        arc.getLocationInWindow(at);
        // drag returned the top after its scroll; the same top after the drag shows the drag did
        // not scroll the page.
        assertEquals(top, at[1]); // the page not scrolled
        assertEquals(4, arc.getProgress());
        await(() -> end.requests.contains(540));
        assertEquals(50, end.payloadOf(540)[1]); // the dimmer of progress 4
    }

    static void adminPassword(String pwd) {
        // Idled first so the password dialog opened by the previous tap is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) d.findViewById(R.id.edtAdminPassword)).setText(pwd);
        d.findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void lightsAlarmArmNotificationsDoorAndVideoAdjust() throws Exception {
        ActivityLiveView lv = openLiveView();
        // Waits for the light (538), alarm (213) and notification (71) queries before the replies
        // below answer them.
        await(() -> end.requests.containsAll(java.util.Arrays.asList(538, 213, 71)));
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        lv.findViewById(R.id.btnLight).performClick(); // tapped before the camera's WK light setting came: no dialog yet
        assertSame(shown, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        byte[] wk = new byte[16];
        wk[0] = 1;
        end.send(4, 539, wk);  // the WK light setting
        end.send(4, 214, new byte[]{1}); // the alarm is on
        end.send(4, 72, new byte[]{1, 2}); // notifications on, type 2
        end.send(4, 189, new byte[]{1}); // armed
        await(() -> lv.findViewById(R.id.rlSeekArc).getVisibility() == View.VISIBLE);
        lv.findViewById(R.id.btnLight).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_light_setting_save).performClick();
        await(() -> end.requests.contains(540)); // the WK light setting saved

        lv.findViewById(R.id.btnAlarm).performClick();
        // The alarm was on, so the button switches it off with a zero payload.
        assertArrayEquals(new byte[]{0, 0, 0, 0}, end.payloadOf(215)); // released
        lv.findViewById(R.id.imageViewNotifcationSwitch).performClick();
        // Notifications were on with type 2, so the switch sends off while keeping type 2.
        assertArrayEquals(new byte[]{0, 2, 0, 0}, end.payloadOf(0x45)); // off, same type

        lv.findViewById(R.id.imageViewArmLiveView).performClick();
        adminPassword("admin");
        await(() -> end.requests.contains(49));
        // The camera reported armed, so the button disarms, after the password and its 50 reply.
        assertEquals(0, end.payloadOf(49)[0]); // disarm
        lv.findViewById(R.id.btnDoorLock2).performClick();
        adminPassword("admin");
        await(() -> end.requests.contains(142));
        // The second door button sends door number 2.
        assertEquals(2, end.payloadOf(142)[0]); // door 2

        lv.findViewById(R.id.btnLiveAdjustVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog adj = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the video-adjust dialog sends 0x70.
        adj.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(end.requests.contains(0x70));
    }

    /** The hub's report of its remote cameras: a count, then 60-byte records (channel, name, model). */
    static byte[] remoteCameras(String... names) {
        // At least 64 bytes, with the count in byte 0. Record i starts at 4 + 60 * i with its
        // channel, and the name follows at the next byte. Two names give 124 bytes, with Porch at
        // 5 and Gate at 65; no names give 64 bytes with count 0.
        byte[] d = new byte[Math.max(64, 4 + 60 * names.length)];
        d[0] = (byte) names.length;
        for (int i = 0; i < names.length; i++) {
            d[4 + 60 * i] = (byte) i;
            System.arraycopy(names[i].getBytes(), 0, d, 5 + 60 * i, names[i].length());
        }
        return d;
    }

    /** A battery report: channel, mode (0 offline, 1 battery), capacity, charging. */
    static byte[] battery(int channel, int mode, int capacity) {
        // 16 bytes: channel at 0, mode at 4, capacity at 8. The charging byte is left at 0.
        return new byte[]{(byte) channel, 0, 0, 0, (byte) mode, 0, 0, 0, (byte) capacity, 0, 0, 0, 0, 0, 0, 0};
    }

    @Test
    public void remoteCamerasAndTheirBatteries() throws Exception {
        org.robolectric.shadows.ShadowBuild.setModel("SM-G960F"); // a phone the talk volume slider leaves out
        ActivityLiveView lv = openLiveView();
        // On this phone model the talk-volume slider stays hidden.
        assertEquals(View.GONE, lv.findViewById(R.id.layoutTalkingVolumeRef).getVisibility());
        end.send(4, 40962, remoteCameras("Porch", "Gate"));
        // The first remote camera, on channel 0, is shown in brackets after the camera name.
        await(() -> text(lv, R.id.txvCameraName).endsWith("(Porch)"));
        assertTrue(lv.findViewById(R.id.btnCamSwitch).isEnabled());

        // Channel 0 on battery at 80 percent fills the battery view to 80.
        end.send(4, 40448, battery(0, 1, 80));
        await(() -> ((com.lorsatec.view.BatteryView) lv.findViewById(R.id.batteryView)).getPercent() == 80);
        end.send(4, 40448, battery(0, 0, 80)); // the porch camera went offline
        await(() -> lv.findViewById(R.id.linoutOffline).getVisibility() == View.VISIBLE);
        // Offline, the snapshot button is disabled along with the offline overlay showing.
        assertFalse(lv.findViewById(R.id.btnSnapshot).isEnabled());

        end.send(4, 40962, remoteCameras()); // none paired any more: told, then the screen closes
        awaitDialog(lv, R.string.tips_no_pair_camera).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lv.isFinishing());
    }

    @Test
    public void runningCameraOpensTheScLiveViewWhoseTickerLeavesOnTheLockScreen() throws Exception {
        Intent it = tapCamera();
        // The running-camera model opens ActivityScLiveView instead of ActivityLiveView.
        assertEquals(ActivityScLiveView.class.getName(), it.getComponent().getClassName());
        ActivityScLiveView sc = Robolectric.buildActivity(ActivityScLiveView.class, it).setup().get();
        await(() -> "8X8".equals(text(sc, R.id.txvReso)));
        shadowOf(sc.getSystemService(android.app.KeyguardManager.class)).setinRestrictedInputMode(true);
        // Two seconds of ticks after restricted input mode is set are enough for the screen to
        // finish.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(sc.isFinishing());
    }

    @Test
    public void quadViewPlaysTheChosenCameraAndATapEnlargesItsCell() throws Exception {
        CameraDevice camera = DeviceManager.getCameraAt(0);
        await(camera::isReady);
        // Setting mode shows the rows' segment icons; row 0's icon puts the camera into segment 0
        // before the quad button is pressed.
        main.findViewById(R.id.img_setting).performClick(); // setting mode: the segment icons
        ListView list = main.findViewById(R.id.lst_cams);
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_segment).performClick();
        main.findViewById(R.id.img_quad_view).performClick();
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ActivityLiveViewQuad.class.getName(), next[0].getComponent().getClassName());
        assertEquals(0, next[0].getIntExtra("segment0", -1));

        org.robolectric.android.controller.ActivityController<ActivityLiveViewQuad> controller =
                Robolectric.buildActivity(ActivityLiveViewQuad.class, next[0]).setup();
        ActivityLiveViewQuad quad = controller.get();
        View cell = quad.findViewById(R.id.liveViewCell1);
        await(() -> "8X8".equals(((TextView) cell.findViewById(R.id.liveCellResolution)).getText().toString()));
        View picture = cell.findViewById(R.id.liveCellTochvLiveView);
        // A press and release at the same spot count as a tap, which enlarges cell 1 and hides
        // cell 2.
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, quad.findViewById(R.id.liveViewCell2).getVisibility());
        assertEquals(View.VISIBLE, cell.getVisibility());
        cell.findViewById(R.id.txvDoorLock1).performClick(); // the enlarged cell's door button
        adminPassword("admin");
        await(() -> end.requests.contains(142));
        // The enlarged cell's first door button sends door number 1 after the password.
        assertEquals(1, end.payloadOf(142)[0]);

        // The number of stream starts is recorded before the second tap, so the restart after it
        // can be detected.
        int started = java.util.Collections.frequency(end.requests, 1);
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, quad.findViewById(R.id.liveViewCell2).getVisibility());
        await(() -> java.util.Collections.frequency(end.requests, 1) > started); // the cells' streams back in view mode 3
        // Back in the grid, the stream restarts with view mode 3 as the first payload byte.
        assertEquals(3, end.payloadOf(1)[0]);

        // The screen goes off and on: the cell plays its camera again.
        int playing = java.util.Collections.frequency(end.requests, 1);
        controller.pause().resume();
        await(() -> java.util.Collections.frequency(end.requests, 1) > playing);
        assertFalse(quad.isFinishing());
    }

    @Test
    public void twoWayLightFollowsTheCamerasStatus() throws Exception {
        ActivityLiveView lv = openLiveView();
        // Request 192 asks for the light status; the reply below reports it on.
        await(() -> end.requests.contains(192));
        end.send(4, 193, new byte[]{1, 0, 0, 0, 0, 0, 0, 0}); // the light is on
        await(() -> lv.findViewById(R.id.linoutLight).getVisibility() == View.VISIBLE);
        lv.findViewById(R.id.btnLight).performClick();
        // With the light on, the button sends the off command 198 with a zero payload.
        assertArrayEquals(new byte[]{0, 0, 0, 0}, end.payloadOf(198)); // switched off
    }
}
