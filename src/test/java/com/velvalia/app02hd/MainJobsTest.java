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
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.camera.AppSingletons;
import app.camera.CameraDatabase;
import app.camera.CameraDevice;
import app.camera.CameraDeviceTest;
import app.camera.DeviceManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, run as a user would, with a camera end on line for the stored camera. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    static final String DID = "ABCD-123456-EFGHI";
    final Application app = RuntimeEnvironment.getApplication();
    final CameraDeviceTest.CameraEnd end = new CameraDeviceTest.CameraEnd("pwd");
    ActivityController<ActivityMain> main;

    @Before
    public void setUp() throws Exception {
        AppSingletons.reset();
        PPPP_APIs.attach(DID, end);
    }

    @After
    public void tearDown() {
        PPPP_APIs.attach(DID, null);
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    ActivityMain startWithCamera() throws InterruptedException {
        CameraDatabase.insertCamera(app, "Door", DID, "pwd");
        return waitReady(startMain());
    }

    ActivityMain startMain() {
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    ActivityMain waitReady(ActivityMain activity) throws InterruptedException {
        until(() -> DeviceManager.findCameraByDid(DID) != null && DeviceManager.findCameraByDid(DID).isReady());
        return activity;
    }

    /** Opens the main screen's menu and picks the entry with that title. */
    void choose(ActivityMain activity, int title) {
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
        for (char c : pin.toCharArray()) hidden.append(String.valueOf(c));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Starts the main screen and answers its PIN dialog; the screen when the list opened. */
    ActivityMain unlock(String pin) {
        ActivityMain activity = startMain();
        AlertDialog dialog = ReflectionHelpers.getField(activity, "pinLockDialog");
        if (pin != null) {
            assertTrue(dialog.isShowing());
            assertNull(activity.findViewById(R.id.lst_cams));
            type(dialog.findViewById(R.id.passlock_editTextHide), pin);
        }
        return activity.findViewById(R.id.lst_cams) != null ? activity : null;
    }

    ActivityPasscodeLock passcodeScreen(String pin) {
        choose(unlock(pin), R.string.menu_title_pin_lock);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityPasscodeLock.class, next).setup().get();
    }

    @Test
    public void passcodeSetAskedAtStartChangedAndDisabled() {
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
        MainApplication.getInstance().setBiometricEnabled(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.USE_BIOMETRIC);
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        ActivityMain activity = startMain();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(activity.findViewById(R.id.lst_cams));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.viewLoadDb));
    }

    Intent push(String type) {
        Bundle data = new Bundle();
        data.putString("did", DID);
        data.putString("ch", "0");
        data.putString("name", "Door");
        data.putString("type", type);
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(data));
        return shadowOf(app).getNextStartedActivity();
    }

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
        until(() -> camera.getSnapshot() != null);
        View r = row(activity);
        assertEquals("Door", ((TextView) r.findViewById(R.id.cam_name1)).getText().toString());
        assertNotNull(((ImageView) r.findViewById(R.id.ivScreenShot)).getDrawable());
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
        Intent call = push("call");
        assertEquals(ActivityNotificationDialog.class.getName(), call.getComponent().getClassName());
        ActivityNotificationDialog dialog = Robolectric.buildActivity(ActivityNotificationDialog.class, call).setup().get();
        assertFalse(dialog.isFinishing());
        dialog.findViewById(R.id.btnOpen).performClick();
        Intent open = shadowOf(dialog).getNextStartedActivity();
        main.newIntent(open);
        until(() -> {
            Intent live = shadowOf(activity).peekNextStartedActivity();
            return live != null && live.getComponent().getClassName().endsWith("LiveView");
        });

        dialog = Robolectric.buildActivity(ActivityNotificationDialog.class, push("call")).setup().get();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(dialog.isFinishing());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder taps = new StringBuilder();
        for (Notification n : shadowOf(nm).getAllNotifications())
            taps.append(shadowOf(n.contentIntent).getSavedIntent().getStringExtra(app.getString(R.string.extra_fcm_did))).append(' ').append(n.extras.getString(Notification.EXTRA_TITLE)).append(';');
        assertTrue(taps.toString(), taps.toString().contains(DID + ":0:0 Door - No one answered the doorbell;"));
    }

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
        biometrics.setCanAuthenticate(true);
        CameraDatabase.insertCamera(app, "Door", DID, "pwd");
        startMain();
        for (int title : new int[] {R.string.biometric, R.string.optEventNotify, R.string.txtVideoHwDecodeEnable}) {
            boolean on = toggle(title, true);
            startMain();
            assertEquals(on, toggle(title, false));
        }

        choose(main.get(), R.string.optAbout);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 7; i++) about.findViewById(R.id.api_ver).performClick();
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(R.id.img_info).performClick();
        ViewGroup items = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        items.getChildAt(items.getChildCount() - 1).performClick();
        assertEquals(CommonSettingsActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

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
        ShadowDialog.reset();
        startMain();
        assertNull(policyDialog());
        choose(main.get(), R.string.optGDPR);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.VISIBLE, terms.findViewById(R.id.gdprActionBar).getVisibility());
        terms.findViewById(R.id.actionBarBtnBack).performClick();
        assertFalse(terms.isShowing());
    }

    @Test
    public void exitDisconnectsAllCameras() throws Exception {
        ActivityMain activity = startWithCamera();
        CameraDevice camera = DeviceManager.findCameraByDid(DID);
        shadowOf(activity).clickMenuItem(1);
        assertTrue(activity.isFinishing());
        assertFalse(camera.isConnected());
    }
}
