/*
 * Drives the camera settings screens end to end under Robolectric. Most tests store one camera
 * under DID, attach a scripted SettingsEnd to the PPPP layer, build the main screen and wait for
 * the camera to be ready, then click through dialogs and activities. SettingsEnd answers each
 * settings request type it knows with a fixed or computed reply, and keeps an admin password set
 * plus refuse and locked flags that tests flip mid-run to force refusals. Assertions read back the
 * request types and payloads the end recorded, the intents the screens started, toasts and the
 * stored camera row. setUp resets the app singletons, and tearDown disconnects the camera and
 * detaches the end.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.atomslabs.camsees.gcm.R;
import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.adminauth.AdminPasswordAuth;
import app.camera.AppSingletons;
import app.camera.CameraDatabase;
import app.camera.CameraDevice;
import app.camera.CameraDeviceTest;
import app.camera.DeviceManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings jobs from the main screen's row, against a camera end that answers the settings requests. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The key under which the fake end is attached and the camera row is stored; tearDown detaches
     * by the same value.
     */
    private static final String DID = "ABCD-123456-EFGHI";

    /** Admin password "1234" (and the default "admin" until it is changed); refuse makes it refuse settings and passwords. */
    static class SettingsEnd extends CameraDeviceTest.CameraEnd {
        /**
         * Read by onIoctrl and changed by the tests between steps: refuse fails both password
         * changes and the arm request but not the type-47 check, while locked is only echoed as
         * the second byte of the type-48 reply.
         */
        volatile boolean refuse, locked;
        /**
         * A successful admin change clears this set and adds only the new password, so after a
         * change from "admin" to "X" neither "1234" nor "admin" is accepted.
         */
        final java.util.Set<String> admins = new java.util.concurrent.CopyOnWriteArraySet<>(Arrays.asList("1234", "admin"));

        SettingsEnd(String password) { super(password); }

        /**
         * trim drops every character up to a space, NUL included, so "1234" padded with zero bytes
         * to a fixed-width field still matches.
         */
        private boolean admin(byte[] pwd) { return admins.contains(new String(pwd).trim()); }

        /** A password change (old, new: 32 bytes each), taken when the old one is the camera's. */
        private boolean change(byte[] payload, java.util.function.Predicate<String> current, java.util.function.Consumer<String> keep) {
            // Needs a payload of at least 64 bytes: the old password fills bytes 0..31 and the new
            // one bytes 32..63, each trimmed of padding.
            String oldPwd = new String(payload, 0, 32).trim(), newPwd = new String(payload, 32, 32).trim();
            // refuse wins over a correct old password, so a test can make an otherwise valid
            // change fail.
            boolean ok = !refuse && current.test(oldPwd);
            if (ok) keep.accept(newPwd);
            return ok;
        }

        @Override
        protected void onIoctrl(int type, byte[] payload) {
            // The whole payload is checked as an admin password; reply 48 carries 0 for a match
            // and 1 otherwise, followed by the locked flag.
            if (type == 47) send(4, 48, new byte[]{(byte) (admin(payload) ? 0 : 1), (byte) (locked ? 1 : 0)});
            if (type == 49) { // the admin password (old, new), or arm with the admin password
                // A 64-byte payload is an admin password change checked against the current admin
                // set; any other length is the arm request, whose first byte is skipped and whose
                // rest must be an admin password. Reply 50 carries 0 when taken.
                boolean taken = payload.length == 64 ? change(payload, admins::contains, p -> { admins.clear(); admins.add(p); })
                        : !refuse && admin(Arrays.copyOfRange(payload, 1, payload.length));
                send(4, 50, new byte[]{(byte) (taken ? 0 : 1), 0});
            }
            // Type 0x15 (21) changes the view password: the old one, padded or cut to 16 bytes,
            // must equal the end's key, and the new one is written into key in the same 16-byte
            // form before reply 22 reports 0 or 1.
            if (type == 0x15) send(4, 22, new byte[]{(byte) (change(payload, p -> Arrays.equals(key, Arrays.copyOf(p.getBytes(), 16)),
                    p -> System.arraycopy(Arrays.copyOf(p.getBytes(), 16), 0, key, 0, 16)) ? 0 : 1), 0});
            // Type 0xee gets four zero bytes back; the firmware test later reads a file name and a
            // little-endian size from this request's payload.
            if (type == 0xee) send(4, 239, new byte[4]);
            // The serialized STAMP, so the time-stamp screen starts from known values that the
            // test compares against request 116.
            if (type == 114) send(4, 115, STAMP.toBytes());
            // The mask test expects the 0x1f in byte 4 of this reply back as the first byte of the
            // set request.
            if (type == 162) send(4, 163, new byte[]{0, 0, 0, 0, 0x1f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}); // motion mask
            // Served as is; the privacy test expects these exact bytes back in request 170.
            if (type == 172) send(4, 173, PRIVATE_MASK);

            // Type 0xf4 also gets four zero bytes; the firmware test waits for this request after
            // the chunks.
            if (type == 0xf4) send(4, 245, new byte[4]);
        }
    }

    /** Channel, type, flag and a reserved byte, then the 40x24 cells: '1' hidden, '0' clear. */
    private static final byte[] PRIVATE_MASK = new byte[4 + 40 * 24];
    static {
        // Every cell starts as '0', clear, while the four header bytes stay zero.
        Arrays.fill(PRIVATE_MASK, 4, PRIVATE_MASK.length, (byte) '0');
        // Bytes 4..43 are the first 40 cells, one grid row's worth, marked hidden, so the returned
        // mask is not all clear.
        Arrays.fill(PRIVATE_MASK, 4, 44, (byte) '1');
    }
    /**
     * Only its getters are compared afterwards: enabled, position and X.
     */
    private static final app.device.protocol.TimeOsdSettings STAMP = new app.device.protocol.TimeOsdSettings(true, 2, 3, 0, 1);
    /**
     * Set by start; openRunningAdvanced sets it before openSetting so its device info is kept,
     * since openSetting only creates a new end when this is null.
     */
    private SettingsEnd end;
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        // Starts each test without the camera list or device manager of an earlier one.
        AppSingletons.reset();
    }

    /** The main screen with one stored camera whose view password is pwd, once connected. */
    private void start(String pwd, SettingsEnd camEnd) throws Exception {
        end = camEnd;
        // Attached before the activity is built, so the connection the main screen opens reaches
        // this end.
        PPPP_APIs.attach(DID, end);
        // The row must be stored before ActivityMain is created, because camera() reads index 0 of
        // the device manager.
        CameraDatabase.insertCamera(RuntimeEnvironment.getApplication(), "Garden", DID, pwd);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        await(() -> camera() != null && camera().isReady());
    }

    @After
    public void tearDown() {
        // camera() is null when a test never called start, as in the lighting schedule test.
        if (camera() != null) camera().disconnect(true);
        PPPP_APIs.attach(DID, null);
    }

    private static CameraDevice camera() { return DeviceManager.getCameraAt(0); }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of draining the main looper and sleeping 10 ms, about 10 s of wall
        // time, so replies posted from other threads get handled; the final assert fails the test
        // on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as the dismissal or the next activity start, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // taken only once; the activity is built from that intent so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The row's setting button opens ActivitySetting for the camera. */
    private ActivitySetting openSetting() throws Exception {
        // The view password "secret" is used both for the stored row and for a new end.
        start("secret", end == null ? new SettingsEnd("secret") : end);
        ListView list = main.findViewById(R.id.lst_cams);
        // The row view comes from the adapter with its click handlers, without needing the list to
        // be laid out.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.linoutSettingInMain).performClick();
        return next(main, ActivitySetting.class);
    }

    /** Enters the admin password in the dialog AdminPasswordAuth shows. */
    private static void enterAdmin(String pwd) {
        // Idling first lets a dialog shown by posted work exist before the latest one is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtAdminPassword)).setText(pwd);
        // btnOK belongs to the dialog's own layout, not to the AlertDialog button slots, so it is
        // found by id.
        dialog.findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void settingChangesNameAndAlertsAndSavesThem() throws Exception {
        ActivitySetting setting = openSetting();
        assertEquals("Garden", ((EditText) setting.findViewById(R.id.cam_name)).getText().toString());
        ((EditText) setting.findViewById(R.id.cam_name)).setText("Porch");
        // Toggling alerts sends SET_ALARM at once, before any save, and byte 1 of its payload is 1
        // after this toggle.
        setting.findViewById(R.id.check_event_notify).performClick();
        await(() -> end.requests.contains(CameraDevice.IOCTRL_SET_ALARM));
        assertEquals(1, end.payloadOf(CameraDevice.IOCTRL_SET_ALARM)[1]);

        setting.findViewById(R.id.setting_tv_save).performClick();
        // Confirms the save prompt; the activity then reports RESULT_OK.
        click(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        CameraDevice shown = camera();
        assertEquals("Porch", shown.getName());
        // After the reset, DeviceManager reloads its cameras from the database, so the name
        // checked here is the stored one.
        AppSingletons.reset(); // the stored row, as the next start reads it
        assertEquals("Porch", DeviceManager.getInstance(RuntimeEnvironment.getApplication()).getCameras().get(0).getName());
        // shown was taken before the reset, so it is disconnected here rather than through
        // camera() in tearDown.
        shown.disconnect(true);
    }

    @Test
    public void armIsReportedToTheCallbackAndARefusalShowsTheFailureDialog() throws Exception {
        ActivitySetting setting = openSetting();
        List<String> results = new ArrayList<>();
        // The callback reports the toggled state on success and the unchanged state on refusal:
        // with armed false the results are "true:true", then "false:false".
        boolean armed = camera().isArmed();
        AdminPasswordAuth auth = AdminPasswordAuth.getInstance(setting, camera());
        auth.authenticate();
        // Set after authenticate but before the password is entered, which is when the result
        // arrives.
        auth.setResultCallback((source, success, isArm) -> results.add(success + ":" + isArm));
        enterAdmin("1234");
        await(() -> results.size() == 1);
        assertEquals("true:" + !armed, results.get(0));

        // The arm request, type 49 with a non-64-byte payload, is now answered with 1.
        end.refuse = true;
        auth.authenticate();
        enterAdmin("1234");
        await(() -> results.size() == 2);
        assertEquals("false:" + armed, results.get(1));

        // With the camera disconnected no arm request goes out; the failure dialog is told apart
        // from the password dialog by having no password field.
        camera().disconnect(true); // the request can't be sent: the failure dialog shows
        auth.authenticate();
        enterAdmin("1234");
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failure.isShowing());
        assertNull(failure.findViewById(R.id.edtAdminPassword));
    }

    @Test
    public void adminGateOpensAdvancedOnlyForTheRightPasswordAndSendsTheChoices() throws Exception {
        ActivitySetting setting = openSetting();
        setting.findViewById(R.id.btn_advance).performClick();
        enterAdmin("0000");
        // Waits for either the wrong-password toast or a started activity, so a wrong start is
        // caught by the next assert instead of a timeout.
        await(() -> ShadowToast.showedToast(setting.getString(R.string.toast_wrong_admin_passwd)) || shadowOf(setting).peekNextStartedActivity() != null);
        assertNull(shadowOf(setting).peekNextStartedActivity());
        // The type-48 reply now carries locked = 1, and the screen shows the locked toast instead.
        end.locked = true;
        setting.findViewById(R.id.btn_advance).performClick();
        enterAdmin("0000");
        await(() -> ShadowToast.showedToast(setting.getString(R.string.toast_adv_set_locked_by_other_user)));
        end.locked = false;

        setting.findViewById(R.id.btn_advance).performClick();
        enterAdmin("1234");
        await(() -> shadowOf(setting).peekNextStartedActivity() != null);
        ActivitySettingAdvanced advanced = next(setting, ActivitySettingAdvanced.class);
        ListView list = advanced.findViewById(R.id.lvContent);
        // Item positions 0, 2, 3 and 4 are detect mode, time stamp, motion mask and private mask,
        // as the comments on these clicks say.
        list.performItemClick(null, 0, 0); // detect mode
        Intent picker = shadowOf(advanced).getNextStartedActivity();
        // The picker result's index 2 and sensitivities 3, 4 and 5 come out in that order as the
        // four bytes of SET_DETECT_MODE.
        shadowOf(advanced).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("IndexOfFunctionItems", 2)
                .putExtra("para_sBarMotionDetectDay", 3).putExtra("para_sBarMotionDetectNight", 4).putExtra("para_sBarIpdSensitivity", 5));
        await(() -> end.requests.contains(CameraDevice.IOCTRL_SET_DETECT_MODE));
        assertArrayEquals(new byte[]{2, 3, 4, 5}, end.payloadOf(CameraDevice.IOCTRL_SET_DETECT_MODE));

        list.performItemClick(null, 3, 3); // motion mask: read from the camera, sent back on submit
        ActivityMotionMask mask = next(advanced, ActivityMotionMask.class);
        await(() -> end.requests.contains(CameraDevice.IOCTRL_GET_MOTION_MASK));
        // Lets the mask reply reach the screen before submit, so the submitted mask is the one
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        mask.findViewById(R.id.motionMaskBtnSubmit).performClick();
        await(() -> end.requests.contains(CameraDevice.IOCTRL_SET_MOTION_MASK));
        // 0x1f is the value the end put in byte 4 of its GET reply.
        assertEquals(0x1f, end.payloadOf(CameraDevice.IOCTRL_SET_MOTION_MASK)[0]);

        list.performItemClick(null, 2, 2); // time stamp: read (115) over the snapshot, sent back on submit
        ActivityTimeStamp stamp = next(advanced, ActivityTimeStamp.class);
        await(() -> end.requests.contains(114));
        shadowOf(Looper.getMainLooper()).idle();
        stamp.findViewById(R.id.TimeStampBtnSubmit).performClick();
        await(() -> end.requests.contains(116));
        // The sent payload is parsed with the same class and compared by field, not byte for byte.
        app.device.protocol.TimeOsdSettings sent = new app.device.protocol.TimeOsdSettings();
        sent.parse(end.payloadOf(116));
        assertTrue(sent.isEnabled());
        assertEquals(STAMP.getPosition(), sent.getPosition());
        assertEquals(STAMP.getX(), sent.getX());

        list.performItemClick(null, 4, 4); // private mask: read from the camera (172), sent back as read
        ActivityMotionMask privacy = next(advanced, ActivityMotionMask.class);
        await(() -> end.requests.contains(172));
        shadowOf(Looper.getMainLooper()).idle();
        privacy.findViewById(R.id.motionMaskBtnSubmit).performClick();
        await(() -> end.requests.contains(170));
        // The whole array comes back unchanged, header bytes included.
        assertArrayEquals(PRIVATE_MASK, end.payloadOf(170));
    }

    @Test
    public void lightingTimeEditedAfterSwitchingFieldsIsReturned() {
        ActivityLightingSchedule schedule = Robolectric.buildActivity(ActivityLightingSchedule.class, new Intent()
                .putExtra("onHour", 7).putExtra("onMin", 15).putExtra("offHour", 19).putExtra("offMin", 45)).setup().get();
        // Switching to the off-time field first means setMinute(50) edits only the off minute: on
        // 7:15 stays and off 19:45 becomes 19:50.
        schedule.findViewById(R.id.tvScheduleOffTime).performClick();
        ((android.widget.TimePicker) schedule.findViewById(R.id.repeatWeekdayTimePicker)).setMinute(50);
        schedule.findViewById(R.id.advtimeScheduleBtnSave).performClick();
        Intent saved = shadowOf(schedule).getResultIntent();
        assertEquals(15, saved.getIntExtra("onMin", 0));
        assertEquals(19, saved.getIntExtra("offHour", 0));
        assertEquals(50, saved.getIntExtra("offMin", 0));
    }

    /** ActivityModifyPassword as started: the old (default) password is filled in and locked; the new one saved. */
    private static Intent modifyPassword(Intent started, String oldPwd, String newPwd) {
        ActivityModifyPassword modify = Robolectric.buildActivity(ActivityModifyPassword.class, started).setup().get();
        EditText old = modify.findViewById(R.id.edtOldPassword);
        // The old password arrives filled in and the field is disabled, so only the new one can be
        // typed.
        assertEquals(oldPwd, old.getText().toString());
        assertFalse(old.isEnabled());
        ((EditText) modify.findViewById(R.id.edtNewPassword)).setText(newPwd);
        ((EditText) modify.findViewById(R.id.edtConfirmPassword)).setText(newPwd);
        modify.findViewById(R.id.advModifyPwdBtnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        // The caller passes this result intent to the starting screen's receiveResult.
        return shadowOf(modify).getResultIntent();
    }

    @Test
    public void defaultAdminPasswordIsChangedAndTheNewOneOpensTheSettingsAfterAReconnect() throws Exception {
        ActivitySetting setting = openSetting();
        setting.findViewById(R.id.btn_advance).performClick();
        // "admin" is in the end's admin set, so the check passes and the app shows a prompt with
        // no password field, then starts the password change.
        enterAdmin("admin");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edtAdminPassword) == null);
        click(ShadowAlertDialog.getLatestAlertDialog());
        Intent intent = shadowOf(setting).getNextStartedActivity();
        assertEquals(1001, intent.getIntExtra("passwordType", 0));
        // The new password goes out as a 64-byte type-49 change, after which the end's admin set
        // holds only "Garden#20245".
        shadowOf(setting).receiveResult(intent, Activity.RESULT_OK, modifyPassword(intent, "admin", "Garden#20245"));
        await(() -> end.admins.contains("Garden#20245"));

        // Reconnecting before the new password is tried checks that the changed password works in
        // a fresh session.
        camera().disconnect(true);
        camera().startConnect();
        await(() -> camera().isReady());
        setting.findViewById(R.id.btn_advance).performClick();
        enterAdmin("Garden#20245");
        await(() -> shadowOf(setting).peekNextStartedActivity() != null);
        assertEquals(ActivitySettingAdvanced.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void defaultViewPasswordIsChangedOnTheCameraAndKeptForTheNextConnection() throws Exception {
        // The stored row and the end both start with "123456"; the main screen then shows a prompt
        // whose confirmation starts the password screen for result.
        start("123456", new SettingsEnd("123456"));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        click(ShadowAlertDialog.getLatestAlertDialog());
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, modifyPassword(started, "123456", "Garden#20245"));
        // Waits until the camera object holds the new password; the 0x15 change has put it into
        // the end's key.
        await(() -> "Garden#20245".equals(camera().getPassword()));

        camera().disconnect(true);
        camera().startConnect();
        await(() -> camera().isReady());
        // The main screen is rebuilt from the stored row after the reset; the last await passes
        // only once that camera is ready.
        AppSingletons.reset(); // the next start reads the stored row
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        await(() -> camera() != null && camera().isReady());
    }

    /** A running camera's advanced settings, reached through the admin gate, once loaded. */
    private ActivityScSettingAdvanced openRunningAdvanced() throws Exception {
        byte[] config = new byte[300];
        // 129 in byte 167 is what the screen shows as brightness position 3, as the test then
        // asserts.
        config[167] = (byte) 129; // brightness 3 of 0..6
        config[171] = 2; // record mode
        System.arraycopy("RVDP-HSR".getBytes(), 0, config, 0x119, 8);
        System.arraycopy("1234".getBytes(), 0, config, 68, 4); // firmware version
        end = new SettingsEnd("secret");
        // Set before openSetting so openSetting reuses this end.
        end.devInfo = config;
        ActivitySetting setting = openSetting();
        await(() -> camera().isRunning());
        setting.findViewById(R.id.btn_advance).performClick();
        enterAdmin("1234");
        await(() -> shadowOf(setting).peekNextStartedActivity() != null);
        ActivityScSettingAdvanced advanced = next(setting, ActivityScSettingAdvanced.class);
        // Position 2 is the record mode from byte 171; busy is a static flag of the screen and
        // must be clear before the test acts.
        await(() -> ((android.widget.Spinner) advanced.findViewById(R.id.spinRecordMode)).getSelectedItemPosition() == 2
                && advanced.settingsLoaded && !ActivityScSettingAdvanced.busy);
        return advanced;
    }

    /** The button's change-password dialog, filled and confirmed. */
    private static void fillPasswords(Activity screen, int button, String oldPwd, String newPwd) {
        screen.findViewById(button).performClick();
        // The dialog is taken right after the click, without idling, so the button must show it
        // synchronously.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtOldPassword)).setText(oldPwd);
        ((EditText) dialog.findViewById(R.id.edtNewPassword)).setText(newPwd);
        ((EditText) dialog.findViewById(R.id.edtConfirmPassword)).setText(newPwd);
        dialog.findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void runningCameraSettingsAreReadChangedRefusedAndTheRecordModeSentOnExit() throws Exception {
        ActivityScSettingAdvanced advanced = openRunningAdvanced();
        android.widget.Spinner recordMode = advanced.findViewById(R.id.spinRecordMode);
        // 3 is the brightness position derived from byte 167 of the device info.
        assertEquals(3, ((android.widget.Spinner) advanced.findViewById(R.id.spinBrightness)).getSelectedItemPosition());

        advanced.findViewById(R.id.chk_PIR_Enable).performClick();
        // The PIR toggle is sent at once as request 0x1f.
        await(() -> end.requests.contains(0x1f));

        end.refuse = true;
        // With refuse set, the view password change fails and the camera keeps "secret".
        fillPasswords(advanced, R.id.btnModifyPasswd, "secret", "other");
        await(() -> ShadowToast.showedToast(advanced.getString(R.string.tips_fail_set_password)));
        assertEquals("secret", camera().getPassword());
        fillPasswords(advanced, R.id.btnAdminPasswd, "1234", "5678");
        await(() -> ShadowToast.showedToast(advanced.getString(R.string.tips_fail_set_admin_password)));
        // 0x31 is type 49, and the first 4 bytes of its payload are the old admin password field,
        // still "1234".
        assertEquals("1234", new String(end.payloadOf(0x31), 0, 4));

        await(() -> !ActivityScSettingAdvanced.busy);
        // An ACTION_UP touch precedes setSelection(1); the record mode is then sent only when
        // leaving with back.
        recordMode.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        recordMode.setSelection(1);
        advanced.onBackPressed();
        await(() -> end.requests.contains(0x4f));
        // The record mode request 0xA4 carries the single byte 1, the spinner position chosen
        // above.
        assertArrayEquals(new byte[]{1}, end.payloadOf(0xA4));
    }

    @Test
    public void newerFirmwareIsDownloadedFromTheServerAndUploadedToTheCamera() throws Exception {
        byte[] image = new byte[2500];
        new java.util.Random(1).nextBytes(image);
        // %032x pads the hash to 32 hex digits, since the BigInteger drops leading zero bytes.
        String md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(image)));
        // A fixed port on loopback, stopped in the finally block so a later test can bind it
        // again.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 8081), 0);
        java.util.concurrent.CountDownLatch md5Served = new java.util.concurrent.CountDownLatch(1);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/firmware/RVDP-HSR/", exchange -> {
            String file = exchange.getRequestURI().getPath().replace("/firmware/RVDP-HSR/", "");
            try { // the app reads the MD5 beside the image download and checks it when the image is in
                // The image reply waits up to 5 s for the MD5 to be served, then 300 ms more, so
                // the MD5 is in before the image completes.
                if (file.equals("firmware.bin") && md5Served.await(5, java.util.concurrent.TimeUnit.SECONDS)) Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            byte[] body = file.equals("firmware.bin") ? image : (file.equals("version.txt") ? "9.9.9.9\n" : md5 + "\n").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted down after close, so the image wait ends only once the MD5 reply is out.
            if (file.equals("firmware.md5")) md5Served.countDown();
        });
        server.start();
        try {
            ActivityScSettingAdvanced advanced = openRunningAdvanced();
            // Removes any cached image so the check offers a download instead of an upload.
            new java.io.File(((app.camera.P2PDevice) camera()).getFirmwareFilePath()).delete();
            advanced.findViewById(R.id.btnFirmwareUpdate).performClick(); // check
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && advanced.getString(R.string.sc_download_image)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            click(ShadowAlertDialog.getLatestAlertDialog()); // download
            android.widget.Button update = advanced.findViewById(R.id.btnFirmwareUpdate);
            // The button text turning to sc_update marks the download as done and the upload
            // prompt as shown.
            await(() -> update.getText().toString().equals(advanced.getString(R.string.sc_update)));
            click(ShadowAlertDialog.getLatestAlertDialog()); // upload
            await(() -> end.requests.contains(0xf4) && advanced.isFinishing());
            assertEquals("FW.BIN", new String(end.payloadOf(0xee), 0, 6));
            // The size is 16-bit little-endian at bytes 32 and 33: 2500 is 0x09C4, sent as 0xC4
            // then 0x09.
            assertEquals(2500, (end.payloadOf(0xee)[32] & 0xff) | (end.payloadOf(0xee)[33] & 0xff) << 8);
            java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < end.requests.size(); i++) {
                // Each 0x96 chunk has an 8-byte header; the rest, concatenated in request order,
                // must rebuild the image exactly.
                if (end.requests.get(i) == 0x96) sent.write(end.payloads.get(i), 8, end.payloads.get(i).length - 8);
            }
            assertArrayEquals(image, sent.toByteArray());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void changesAfterAFetchTimeoutAreStillSentAndTheWifiAndClockReachTheCamera() throws Exception {
        ActivityScSettingAdvanced advanced = openRunningAdvanced();
        byte[] config = end.devInfo;
        // Without device info the end gives no reply to the settings fetch.
        end.devInfo = null; // the camera stops answering
        advanced.findViewById(R.id.chk_PIR_Enable).performClick();
        // 16 s of looper time passes the fetch timeout without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertTrue(ShadowToast.showedToast(advanced.getString(R.string.advance_setting_timeout)));
        end.devInfo = config;
        // A change made after the timeout must still be sent, as request 0x40.
        advanced.findViewById(R.id.chk_sdcard_overwrite__Enable).performClick();
        await(() -> end.requests.contains(0x40));

        advanced.findViewById(R.id.btnTimeSetup).performClick();
        await(() -> end.requests.contains(CameraDevice.IOCTRL_TIME_SYNC));
        ((android.widget.TextView) advanced.findViewById(R.id.txtWiFiSSID)).setText("Home");
        ((EditText) advanced.findViewById(R.id.editWiFiPassword)).setText("wifi-pass");
        // Back sends the Wi-Fi settings: 0xb0 with the SSID and 0xb2 with the password, awaited
        // last.
        advanced.findViewById(R.id.btn_back).performClick();
        await(() -> end.requests.contains(0xb2));
        assertEquals("Home", new String(end.payloadOf(0xb0)));
        assertEquals("wifi-pass", new String(end.payloadOf(0xb2)));
    }
}
