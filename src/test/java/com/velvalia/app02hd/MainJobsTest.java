/*
 * Runs the main camera-list screen under Robolectric the way a user would, with a simulated camera
 * end bound to DID so connections to the stored camera succeed. setUp and tearDown clear the
 * app-wide singletons and bind or unbind that end, so every test starts from an empty camera list.
 * The tests share the DeviceManager singleton, the stored database and the main controller field.
 * The helpers build on each other: startMain launches the screen, choose opens its popup menu, and
 * until polls the main looper while background work posts results to it. Tests that need a second
 * camera, a push server or a LAN answer set these up inside try/finally so they are removed again.
 */
package com.velvalia.app02hd;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.atomslabs.camsees.gcm.R;
import com.google.firebase.messaging.RemoteMessage;
import com.p2p.pppp_api.PPPP_APIs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.velvalia.wizard.FragmentActivityWizard;
import com.velvalia.wizard.FragmentActivityWizardTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import java.util.function.BooleanSupplier;

import app.camera.AppSingletons;
import app.camera.CameraDatabase;
import app.camera.CameraDevice;
import app.camera.CameraDeviceTest;
import app.camera.DeviceManager;
import app.camera.PushClient;
import app.diagnostics.DeviceLogger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, run as a user would, with a camera end on line for the stored camera. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * The stored camera and the simulated end both use this DID. The wizard test's refused inputs
     * each break its shape: one is empty, one is shortened, and one has a letter in the digit
     * group.
     */
    static final String DID = "ABCD-123456-EFGHI";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its password matches the "pwd" stored with each inserted camera. Tests close end.link to
     * drop the live connection and watch the list react.
     */
    final CameraDeviceTest.CameraEnd end = new CameraDeviceTest.CameraEnd("pwd");
    /**
     * Each startMain replaces this controller, so toggle, passcodeScreen and the menu helpers
     * always act on the most recently started screen.
     */
    ActivityController<ActivityMain> main;

    @Before
    public void setUp() throws Exception {
        // Clears cached state so cameras and clients from an earlier test do not carry over into
        // this one.
        AppSingletons.reset();
        DeviceManager.getInstance(app).reset();  // no push-selected camera left by an earlier test
        // Binds the end to DID, so any connection the app opens for DID reaches the simulated
        // camera.
        PPPP_APIs.attach(DID, end);
    }

    @After
    public void tearDown() {
        // Disconnects while the cameras are still listed, then empties the list, then unbinds the
        // end, so nothing stays bound to DID for the next test.
        DeviceManager.getInstance(app).disconnectAll(false);
        DeviceManager.getInstance(app).reset();
        PPPP_APIs.attach(DID, null);
    }

    /**
     * Polls up to 1500 rounds. Each round drains the paused main looper, so results posted by
     * background threads are handled, and then sleeps 10 ms. That gives about 15 seconds of wall
     * time plus the time spent idling.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the condition once more, so a success on the last round still passes and a
        // timeout fails here.
        assertTrue(done.getAsBoolean());
    }

    ActivityMain startWithCamera() throws InterruptedException {
        // The camera must be inserted before the screen starts, because the list is loaded when
        // the activity is created.
        CameraDatabase.insertCamera(app, "Door", DID, "pwd");
        return waitReady(startMain());
    }

    ActivityMain startMain() {
        // setup() takes the activity through create, start and resume. The idle afterwards runs
        // whatever those callbacks posted.
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    ActivityMain waitReady(ActivityMain activity) throws InterruptedException {
        // The lookup returns null until the list has loaded, so it is null-checked before isReady
        // is asked.
        until(() -> DeviceManager.findCameraByDid(DID) != null && DeviceManager.findCameraByDid(DID).isReady());
        return activity;
    }

    /** Opens the main screen's menu and picks the entry with that title. */
    void choose(ActivityMain activity, int title) {
        // The menu is a popup window opened by the info image. Its rows are plain TextViews
        // matched against the resolved title string, and the test fails if no row matches.
        activity.findViewById(R.id.img_info).performClick();
        ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(activity.getString(title))) {
                items.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu entry " + activity.getString(title));
    }

    static void type(EditText hidden, String pin) {
        // Appends one character at a time, as separate key presses would. It then advances the
        // main looper clock by one second, so anything posted with a delay up to that long runs.
        for (char c : pin.toCharArray()) hidden.append(String.valueOf(c));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Starts the main screen and answers its PIN dialog; the screen when the list opened. */
    ActivityMain unlock(String pin) {
        ActivityMain activity = startMain();
        // Reads the PIN dialog by reflection. When pin is null no lock is expected, so the dialog
        // is not checked and nothing is typed.
        AlertDialog dialog = ReflectionHelpers.getField(activity, "pinLockDialog");
        if (pin != null) {
            assertTrue(dialog.isShowing());
            assertNull(activity.findViewById(R.id.lst_cams));
            type(dialog.findViewById(R.id.passlock_editTextHide), pin);
        }
        // Returns null when the list never appeared, as happens after a wrong PIN, and the
        // activity otherwise.
        return activity.findViewById(R.id.lst_cams) != null ? activity : null;
    }

    /**
     * Unlocks with the given PIN, chooses the PIN-lock menu entry, and builds the passcode
     * activity from the intent that entry started.
     */
    ActivityPasscodeLock passcodeScreen(String pin) {
        choose(unlock(pin), R.string.menu_title_pin_lock);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityPasscodeLock.class, next).setup().get();
    }

    @Test
    public void passcodeSetAskedAtStartChangedAndDisabled() {
        // Trace: checking the box and entering 1234 twice sets the code and closes the screen.
        // 9999 is then refused and 1234 accepted. Next, 1234 followed by 5678 twice changes the
        // code. Finally, 5678 followed by unchecking the box removes the lock, so the next start
        // opens the list without a dialog.
        CameraDatabase.insertCamera(app, "Door", DID, "pwd");
        ActivityPasscodeLock lock = passcodeScreen(null);
        ((CheckBox) lock.findViewById(R.id.passlock_chk)).setChecked(true);
        type(lock.findViewById(R.id.passlock_editTextHide), "1234");
        type(lock.findViewById(R.id.passlock_editTextHide), "1234");
        assertTrue(lock.isFinishing());
        assertNull(unlock("9999"));
        assertNotNull(unlock("1234"));

        lock = passcodeScreen("1234");
        type(lock.findViewById(R.id.passlock_editTextHide), "1234");
        type(lock.findViewById(R.id.passlock_editTextHide), "5678");
        type(lock.findViewById(R.id.passlock_editTextHide), "5678");
        assertTrue(lock.isFinishing());
        assertNull(unlock("1234"));
        assertNotNull(unlock("5678"));

        lock = passcodeScreen("5678");
        type(lock.findViewById(R.id.passlock_editTextHide), "5678");
        ((CheckBox) lock.findViewById(R.id.passlock_chk)).setChecked(false);
        assertNotNull(unlock(null));
    }

    @Test
    public void biometricPromptAtStartOpensTheList() {
        CameraDatabase.insertTabPara(app, "11234");
        // Biometric use is switched on in the application, the permission is granted, and the
        // shadow manager reports that it can authenticate. With all of that in place, a prompt is
        // expected at start instead of the list.
        MainApplication.getInstance().setBiometricEnabled(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_BIOMETRIC);
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        ActivityMain activity = startMain();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(activity.findViewById(R.id.lst_cams));
        // After a successful authentication and an idle, the screen shows its loading view, which
        // stands for the list having been let through.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.viewLoadDb));
    }

    /**
     * Builds a push payload carrying DID, channel "0", the name and the given type, and delivers
     * it to a fresh PushService. It returns the next activity the app started, or null if none was
     * started.
     */
    Intent push(String type) {
        Bundle data = new Bundle();
        data.putString("did", DID);
        data.putString("ch", "0");
        data.putString("name", "Door");
        data.putString("type", type);
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds the first row straight from the adapter with no recycled view. It therefore reflects
     * the current camera data without needing a layout pass.
     */
    View row(ActivityMain activity) {
        ListView list = activity.findViewById(R.id.lst_cams);
        return list.getAdapter().getView(0, null, list);
    }

    String status(ActivityMain activity) {
        return ((TextView) row(activity).findViewById(R.id.cam_status1)).getText().toString();
    }

    @Test
    public void listShowsStatusAndSnapshotAndReconnectsByButtonAndSwipe() throws Exception {
        ActivityMain activity = startWithCamera();
        CameraDevice camera = DeviceManager.findCameraByDid(DID);
        // The snapshot is fetched after the connection is made, so this waits for it before
        // checking the row image.
        until(() -> camera.getSnapshot() != null);
        View r = row(activity);
        assertEquals("Door", ((TextView) r.findViewById(R.id.cam_name1)).getText().toString());
        assertNotNull(((ImageView) r.findViewById(R.id.ivScreenShot)).getDrawable());
        // Captures the connected status text instead of hard-coding it, so the test does not
        // depend on the wording of the string.
        String online = status(activity);
        end.link.close();
        until(() -> !status(activity).equals(online));
        activity.findViewById(R.id.img_reconn).performClick();
        until(() -> status(activity).equals(online));
        end.link.close();
        until(() -> !status(activity).equals(online));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        until(() -> status(activity).equals(online));
    }

    @Test
    public void doorbellCallOpensLiveViewOrTimesOutToNotification() throws Exception {
        ActivityMain activity = startWithCamera();
        // A call push must start the notification dialog activity, and its open button must
        // produce an intent for the main screen.
        Intent call = push("call");
        assertEquals(ActivityNotificationDialog.class.getName(), call.getComponent().getClassName());
        ActivityNotificationDialog dialog = Robolectric.buildActivity(ActivityNotificationDialog.class, call).setup().get();
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.btnOpen).performClick();
        Intent open = shadowOf(dialog).getNextStartedActivity();
        // The open intent is delivered to the already running main screen as a new intent. The
        // wait ends when that screen starts an activity whose class name ends in LiveView.
        main.newIntent(open);
        until(() -> {
            Intent live = shadowOf(activity).peekNextStartedActivity();
            return live != null && live.getComponent().getClassName().endsWith("LiveView");
        });
        // Returning result 0 from live view brings the main screen back to the foreground before
        // the second call arrives.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 0, null);  // back from live view

        dialog = Robolectric.buildActivity(ActivityNotificationDialog.class, push("call")).setup().get();
        // The second call is left unanswered. Advancing the looper clock 61 seconds lets the
        // dialog give up and finish.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(dialog.isFinishing());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder taps = new StringBuilder();
        // Collects each notification's tap intent did extra and its title, so the assertion
        // message lists everything that was posted if the expected pair is missing.
        for (Notification n : shadowOf(nm).getAllNotifications())
            taps.append(shadowOf(n.contentIntent).getSavedIntent().getStringExtra(app.getString(R.string.extra_fcm_did))).append(' ').append(n.extras.getString(Notification.EXTRA_TITLE)).append(';');
        assertTrue(taps.toString(), taps.toString().contains(DID + ":0:0 Door - No one answered the doorbell;"));
    }

    /**
     * Opens the menu entry's dialog, optionally flips its checkbox, confirms with OK and returns
     * the box's final state. A call with flip false therefore just reads the current state.
     */
    boolean toggle(int title, boolean flip) {
        choose(main.get(), title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox box = dialog.findViewById(R.id.cb_right_setting);
        if (flip) box.setChecked(!box.isChecked());
        dialog.findViewById(R.id.tv_tips_ok).performClick();
        return box.isChecked();
    }

    @Test
    public void menuTogglesKeptAndAboutSevenTapsOpensCommonSettings() {
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        // Biometrics are reported available before the screen starts, because the biometric toggle
        // is one of the entries exercised below.
        biometrics.setCanAuthenticate(true);
        CameraDatabase.insertCamera(app, "Door", DID, "pwd");
        startMain();
        // Each setting is flipped and saved, then the screen is restarted and the dialog read
        // again without flipping. Equal values show the choice was stored rather than kept only in
        // memory.
        for (int title : new int[] {R.string.biometric, R.string.optEventNotify, R.string.txtVideoHwDecodeEnable}) {
            boolean on = toggle(title, true);
            startMain();
            assertEquals(on, toggle(title, false));
        }

        choose(main.get(), R.string.optAbout);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // Seven taps on the version line, followed by OK, unlock an extra entry. It is expected as
        // the last popup row and must open CommonSettingsActivity.
        for (int i = 0; i < 7; i++) about.findViewById(R.id.api_ver).performClick();
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.img_info).performClick();
        ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        items.getChildAt(items.getChildCount() - 1).performClick();
        assertEquals(CommonSettingsActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Finds the shown alert dialog whose title is the privacy-policy string, and returns null when
     * none is showing.
     */
    AlertDialog policyDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && app.getString(R.string.privacy_policy).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }

    @Test
    public void privacyPolicyOnFirstRunOnlyAndTermsFromTheMenu() {
        CameraDatabase.insertCamera(app, "Door", DID, "pwd");
        startMain();
        AlertDialog policy = policyDialog();
        assertNotNull(policy);
        policy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the record of shown dialogs, so the check after the second start sees only
        // dialogs from that start.
        ShadowDialog.reset();
        startMain();
        assertNull(policyDialog());
        choose(main.get(), R.string.optGDPR);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        // The terms dialog opened from the menu shows its action bar, and the back button in that
        // bar dismisses it.
        assertEquals(View.VISIBLE, terms.findViewById(R.id.gdprActionBar).getVisibility());
        terms.findViewById(R.id.actionBarBtnBack).performClick();
        assertFalse(terms.isShowing());
    }

    @Test
    public void exitDisconnectsAllCameras() throws Exception {
        ActivityMain activity = startWithCamera();
        CameraDevice camera = DeviceManager.findCameraByDid(DID);
        // The options item picked here must both finish the screen and disconnect the camera.
        shadowOf(activity).clickMenuItem(1);
        assertTrue(activity.isFinishing());
        assertFalse(camera.isConnected());
    }

    /** Answers yes to the save confirmation. */
    static void confirm() {
        // Taps the positive button of the newest alert, then idles so the save work posted from
        // that click runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void save(ActivitySetting setting) {
        setting.findViewById(R.id.setting_tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addThroughWizardManualPathRefusesBadDidsAndTakesLanAndQrFinds() throws Exception {
        ActivityMain activity = startMain();
        // The add button starts the wizard for a result. That intent is replayed later to hand the
        // wizard's result back to the main screen.
        activity.findViewById(R.id.img_add_device).performClick();
        Intent wizardIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        FragmentActivityWizard wizard = Robolectric.buildActivity(FragmentActivityWizard.class, wizardIntent).create().get();
        // Calls the wizard's manual-entry step by reflection to skip the earlier pages and reach
        // the settings screen directly.
        ReflectionHelpers.callInstanceMethod(wizard, "openSettingActivity");
        Intent settingIntent = shadowOf(wizard).getNextStartedActivityForResult().intent;
        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class, settingIntent).setup().get();
        EditText did = setting.findViewById(R.id.dev_id1);
        // Saving any of these values must leave the settings screen open.
        for (String bad : new String[] {"", "ABCD-12", "ABCD-12X456-EFGHI"}) {
            did.setText(bad);
            save(setting);
            assertFalse(bad, setting.isFinishing());
        }

        setting.findViewById(R.id.settingBarcode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DecoratedBarcodeView scanner = ShadowDialog.getLatestDialog().findViewById(R.id.barcode_scanner);
        // Reads the scanner's decode callback by reflection, so decoded codes can be fed in
        // without a camera.
        BarcodeCallback decoded = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        // A code that is neither a DID nor an encoded one (a web address) is refused with a toast.
        decoded.barcodeResult(new BarcodeResult(new Result("https://www.example.com/", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(app.getString(R.string.info_connect_wrong_did), ShadowToast.getTextOfLatestToast());
        // The refused code leaves the field holding the last bad value typed in the loop above.
        assertEquals("ABCD-12X456-EFGHI", did.getText().toString());
        decoded.barcodeResult(new BarcodeResult(new Result("QRQR-000001-ABCDE", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals("QRQR-000001-ABCDE", did.getText().toString());

        // A local socket answers the LAN search for DID. The lookup properties are cleared even on
        // failure, so later tests start without them.
        try (DatagramSocket lan = FragmentActivityWizardTest.lanCameraAnswering(DID)) {
            setting.findViewById(R.id.setting_tv_search).performClick();
            // The search dialog fills its result list asynchronously, so this waits until the list
            // holds at least one entry.
            until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult) != null
                    && ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult)).getCount() > 0);
        } finally {
            System.clearProperty("searchdid.address");
            System.clearProperty("searchdid.port");
        }
        ListView found = ShadowDialog.getLatestDialog().findViewById(R.id.lstSearchResult);
        found.performItemClick(null, 0, 0);
        assertEquals(DID, did.getText().toString());
        ((EditText) setting.findViewById(R.id.view_pwd)).setText("pwd");
        save(setting);
        confirm();
        assertTrue(setting.isFinishing());

        // The results are chained back by hand: the settings result goes to the wizard, which must
        // finish, and the wizard result goes to the main screen, which must then connect the new
        // camera.
        shadowOf(wizard).receiveResult(settingIntent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        assertTrue(wizard.isFinishing());
        shadowOf(activity).receiveResult(wizardIntent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());
        waitReady(activity);
        assertEquals("HD-123456", ((TextView) row(activity).findViewById(R.id.cam_name1)).getText().toString());
    }

    @Test
    public void editSavesNameDidAndPasswordAndReconnects() throws Exception {
        String newDid = "WXYZ-654321-ABCDE";
        // The new DID gets its own end with password "new", so the edited camera can only become
        // ready if the new password was saved.
        PPPP_APIs.attach(newDid, new CameraDeviceTest.CameraEnd("new"));
        try {
            ActivityMain activity = startWithCamera();
            activity.findViewById(R.id.img_setting).performClick();
            row(activity).findViewById(R.id.linoutSettingInMain).performClick();
            Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The main screen is paused while the settings screen is in front and resumed once the
            // result is delivered, matching the real lifecycle.
            main.pause();
            ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class, edit).setup().get();
            ((EditText) setting.findViewById(R.id.cam_name)).setText("Gate");
            ((EditText) setting.findViewById(R.id.dev_id1)).setText(newDid);
            ((EditText) setting.findViewById(R.id.view_pwd)).setText("new");
            save(setting);
            confirm();
            assertTrue(setting.isFinishing());
            shadowOf(activity).receiveResult(edit, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
            main.resume();
            until(() -> DeviceManager.findCameraByDid(newDid) != null && DeviceManager.findCameraByDid(newDid).isReady());
            assertEquals("Gate", ((TextView) row(activity).findViewById(R.id.cam_name1)).getText().toString());

            // Resetting the singletons and restarting forces the camera to be reloaded from the
            // database, showing the edit was stored and not only held in memory.
            AppSingletons.reset();
            startMain();
            assertEquals("Gate", DeviceManager.findCameraByDid(newDid).getName());
            assertEquals("new", DeviceManager.findCameraByDid(newDid).getPassword());
        } finally {
            PPPP_APIs.attach(newDid, null);
        }
    }

    @Test
    public void deleteWithAndWithoutTheCheckboxRemovesAndUnmaps() throws Exception {
        List<String> pushRequests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port. Each request's query string is recorded and
        // answered with a fixed reply, and the property points push calls at this server.
        HttpServer push = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        push.createContext("/", exchange -> {
            pushRequests.add(exchange.getRequestURI().getQuery());
            byte[] reply = "unmapping is OK".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        push.start();
        System.setProperty("push.server.url", "http://127.0.0.1:" + push.getAddress().getPort() + "/");
        try {
            CameraDatabase.insertCamera(app, "Gate", "WXYZ-654321-ABCDE", "pwd");
            ActivityMain activity = startWithCamera();
            // Both cameras are deleted, the first with the checkbox clear and the second with it
            // checked. The loading view shown afterwards marks the list as empty.
            for (boolean checked : new boolean[] {false, true}) {
                activity.findViewById(R.id.img_setting).performClick();
                row(activity).findViewById(R.id.linoutDeleteInMain).performClick();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                ((CheckBox) dialog.findViewById(R.id.dlg_del_checkBox)).setChecked(checked);
                dialog.findViewById(R.id.btn_yes).performClick();
            }
            assertNotNull(activity.findViewById(R.id.viewLoadDb));
            // Each deletion must send exactly one unreg_mapping request whatever the checkbox
            // state, so the wait is for two.
            until(() -> pushRequests.stream().filter(q -> q.startsWith("cmd=unreg_mapping")).count() == 2);
            AppSingletons.reset();
            // After the singletons are reset, nothing loads from the database, so both rows were
            // removed from storage.
            assertEquals(0, DeviceManager.getInstance(app).loadCameras(app));
        } finally {
            System.clearProperty("push.server.url");
            push.stop(0);
        }
    }

    @Test
    public void reorderByDragKeptAfterRestart() throws Exception {
        CameraDatabase.insertCamera(app, "Door", DID, "pwd");
        CameraDatabase.insertCamera(app, "Gate", "WXYZ-654321-ABCDE", "pwd");
        ActivityMain activity = startMain();
        ListView list = activity.findViewById(R.id.lst_cams);
        // Measuring and laying out the list creates its child rows, which the drag needs as real
        // views.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        View gate = list.getChildAt(1);
        // A long click on the second row must start a drag and report the click as handled.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, gate, 1, 1));
        // DragEvent has no public constructor, so the drop is built by reflection with the drop
        // action and a local state naming the dragged row, its camera and the current list.
        DragEvent drop = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(drop, "mAction", DragEvent.ACTION_DROP);
        ReflectionHelpers.setField(drop, "mLocalState",
                activity.new DragState(gate, DeviceManager.getCameraAt(1), DeviceManager.getInstance(app).getCameras()));
        // The drop as the platform hands it to the first row's drag listener.
        Object info = ReflectionHelpers.callInstanceMethod(list.getChildAt(0), "getListenerInfo");
        ((View.OnDragListener) ReflectionHelpers.getField(info, "mOnDragListener")).onDrag(list.getChildAt(0), drop);
        // Dropping Gate onto the first row moves it to index 0. The restart below checks that the
        // new order was stored.
        assertEquals("Gate", DeviceManager.getCameraAt(0).getName());

        AppSingletons.reset();
        startMain();
        assertEquals("Gate", DeviceManager.getCameraAt(0).getName());
        assertEquals("Door", DeviceManager.getCameraAt(1).getName());
    }

    /** Picks the Common Settings entry with that tag as a tap on its row does. */
    static void pick(CommonSettingsActivity common, int tag) {
        // Walks each group by index until getItem returns null. The first matching tag is clicked
        // through the activity's own child click listener, as a tap on that row would be.
        List<ItemGroup> groups = ReflectionHelpers.getField(common, "groups");
        ExpandableListView.OnChildClickListener click = ReflectionHelpers.getField(common, "childClickListener");
        for (int g = 0; g < groups.size(); g++) {
            for (int c = 0; groups.get(g).getItem(c) != null; c++) {
                if (groups.get(g).getItem(c).tag == tag) {
                    click.onChildClick(common.findViewById(R.id.expandableListView), null, g, c, 0);
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        fail("no entry " + tag);
    }

    @Test
    public void commonSettingsInfoBackupRestoreQuickAddAndLogs() throws Exception {
        CameraDatabase.insertCamera(app, "Door", DID, "pwd");
        startMain();
        // An event push must be written to the device log with its did, and this log is checked
        // before the log entries are used below.
        push("event"); // the push log shows what arrived
        File log = new File(DeviceLogger.getInstance().getLogFilePath());
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("did=" + DID));
        CommonSettingsActivity common = Robolectric.buildActivity(CommonSettingsActivity.class).setup().get();
        pick(common, 105);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The info dialog must include the P2P section and the current push token.
        assertTrue(info, info.contains("P2P Info:") && info.contains(PushClient.getInstance().getToken()));

        // A second camera is inserted after entry 109 is picked. After entry 110 only one camera
        // loads and the result code is 100, so entry 110 returns the list to its state at 109.
        pick(common, 109);
        CameraDatabase.insertCamera(app, "Gate", "WXYZ-654321-ABCDE", "pwd");
        pick(common, 110);
        assertEquals(100, shadowOf(common).getResultCode());
        assertEquals(1, DeviceManager.getInstance(app).loadCameras(app));

        pick(common, 104);
        Dialog logs = ShadowDialog.getLatestDialog();
        logs.findViewById(R.id.dialogShare).performClick();
        // The share chooser wraps the real send intent. Its stream must be a content URI from the
        // app's provider, not a file path.
        Intent share = shadowOf(common).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.atomslabs.camsees.gcm.provider", stream.getScheme() + "://" + stream.getAuthority());
        logs.findViewById(R.id.dialogScrollDelect).performClick();
        // The delete button in the logs dialog must remove the log file itself.
        assertFalse(log.exists());

        // With a LAN camera answering for the second DID, entry 100 must finish the screen once
        // that camera is found. After that it is stored alongside the first, giving two cameras.
        try (DatagramSocket lan = FragmentActivityWizardTest.lanCameraAnswering("WXYZ-654321-ABCDE")) {
            pick(common, 100);
            until(common::isFinishing);
        } finally {
            System.clearProperty("searchdid.address");
            System.clearProperty("searchdid.port");
        }
        assertEquals(2, DeviceManager.getInstance(app).loadCameras(app));
    }
}
