/*
 * Runs the add-camera wizard under Robolectric with Wi-Fi enabled, both location providers on and
 * an empty scan list, all set before the wizard is built. The wizard first starts the BLE setup
 * for result, so most tests cancel it to reach the camera-type menu and then follow one path: the
 * LAN search, joining a camera's access point, sound-wave pairing, the outdoor guide or manual
 * entry. Fake cameras are CameraEnd subclasses attached to PPPP by DID, and the LAN search is
 * pointed through the searchdid system properties at a loopback socket, with the properties
 * cleared afterwards. Assertions check the requests a camera received, the wizard's result and the
 * device name saved for the DID.
 */
package com.velvalia.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Spinner;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.ActivitySetting;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchDIDTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import app.camera.CameraDatabase;
import app.camera.CameraDeviceTest;
import app.camera.DeviceBase;

/** The add-camera wizard's entry and camera-type menu on Robolectric's Wi-Fi and location. */
@RunWith(RobolectricTestRunner.class)
public class FragmentActivityWizardTest {
    private FragmentActivityWizard wizard;

    @Before
    public void setUp() throws Exception {
        app.camera.AppSingletons.reset();
        // Each test has its own application and Wi-Fi manager: no helper kept from an earlier one.
        java.lang.reflect.Field helper = app.camera.WifiHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        // A static field, so the instance argument is null; the next getter call builds a helper
        // for this test's application.
        helper.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(new java.util.ArrayList<>());  // no access point in range
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Built after Wi-Fi and location are set up, so its startup checks see them.
        wizard = Robolectric.buildActivity(FragmentActivityWizard.class).setup().get();
    }

    /** The wizard opens with the doorbell's BLE setup; backing out of it leaves the camera-type menu. */
    private void cancelBleWizard() {
        // Taking the started intent also removes it, so a later getNextStartedActivityForResult
        // sees the following start.
        Intent ble = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(BleDeviceWizardActivity.class.getName(), ble.getComponent().getClassName());
        // RESULT_CANCELED with no data, as backing out would give; idling then runs the wizard's
        // result handling.
        shadowOf(wizard).receiveResult(ble, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancellingTheDoorbellSetupLeavesTheMenuWhoseIpCameraPathOpens() {
        cancelBleWizard();
        assertFalse(wizard.isFinishing());
        wizard.findViewById(R.id.llAddIpCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(wizard.findViewById(R.id.btnWizardAddDeviceFromLan));
    }

    @Test
    public void noCameraAccessPointInRangeEndsOnTheNoDeviceFoundPage() {
        cancelBleWizard();
        wizard.findViewById(R.id.llAddIpCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect).performClick();
        // 12 s of looper time runs out the search for a camera access point while the scan list
        // stays empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNotNull(wizard.findViewById(R.id.tvSettingWizardPageFoundNoDeviceTitle));
    }

    @Test
    public void aCameraAccessPointRefusingItsPasswordEndsTheWaitAtOnce() {
        joinCameraAccessPoint("HD-123456");

        // A supplicant disconnect with an authentication error; only 2 s pass afterwards, much
        // less than the 12 s of the empty-search test, so the no-device page must come from this
        // error.
        wizard.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) android.net.wifi.SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(wizard.findViewById(R.id.tvSettingWizardPageFoundNoDeviceTitle));
    }

    /** A camera on the LAN that takes new passwords and a home network; its AP list holds "Home". */
    static class NewCamera extends CameraDeviceTest.CameraEnd {
        /**
         * "123456" is the password the wizard connects with before new ones are set.
         */
        NewCamera() { super("123456"); }

        @Override
        protected void onIoctrl(int type, byte[] payload) {
            // Types 0x15, 0x31 and 29 each get the next type as reply with four zero bytes, e.g.
            // 0x15 answered by 0x16.
            if (type == 0x15 || type == 0x31 || type == 29) send(4, type + 1, new byte[4]);  // result 0
            if (type == 27) {
                // Four header bytes with a count of 1 in byte 0, then one 36-byte entry whose SSID
                // "Home" starts at byte 4.
                byte[] list = new byte[4 + 36];
                list[0] = 1;
                System.arraycopy("Home".getBytes(), 0, list, 4, 4);
                send(4, 28, list);
            }
        }
    }

    @Test
    public void cameraFoundOnTheLanGetsPasswordsNameAndHomeWifiAndIsSaved() throws Exception {
        String did = "TEST-000003-ABCDE";
        NewCamera camera = new NewCamera();
        // Started before attach, and stopped with deinitPppp at the end of the test.
        DeviceBase.initPppp();  // as the app has it when cameras are saved already
        PPPP_APIs.attach(did, camera);
        // The socket is closed on leaving the block, and the finally block clears the properties
        // so later searches use their defaults.
        try (DatagramSocket lan = lanCameraAnswering(did)) {
            cancelBleWizard();
            wizard.findViewById(R.id.llAddIpCamera).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            wizard.findViewById(R.id.btnWizardAddDeviceFromLan).performClick();
            // Waits for the connected dialog, i.e. the search found this DID and the P2P
            // connection came up.
            await(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.wizardOdCamConnConnectedBtnNext) != null);
        } finally {
            System.clearProperty("searchdid.address");
            System.clearProperty("searchdid.port");
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.wizardOdCamConnConnectedBtnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) wizard.findViewById(R.id.cam_name)).setText("Porch");
        ((EditText) wizard.findViewById(R.id.liveview_pwd)).setText("Secret#Pass123");
        ((EditText) wizard.findViewById(R.id.admin_pwd)).setText("Admin#Pass456");
        wizard.findViewById(R.id.wizardOdCamBtnSave).performClick();
        // Both the admin password change (0x31) and the access point list request (27) must have
        // gone out.
        await(() -> camera.requests.contains(0x31) && camera.requests.contains(27));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));  // save-success, then the Wi-Fi page

        Spinner networks = wizard.findViewById(R.id.spinWiFiSSID);
        assertEquals("Home", networks.getAdapter().getItem(0));
        // The listener is called directly with position 0, as a user pick of "Home" would.
        networks.getOnItemSelectedListener().onItemSelected(networks, null, 0, 0);
        ((EditText) wizard.findViewById(R.id.edtWiFiPassword)).setText("homepass");
        wizard.findViewById(R.id.btnOdCamSetWiFiOk).performClick();
        await(wizard::isFinishing);

        // Request 29 carries the SSID from byte 0 and the password from byte 36.
        assertEquals("Home", new String(camera.payloadOf(29), 0, 4));
        assertEquals("homepass", new String(camera.payloadOf(29), 36, 8));
        // The new view password is the second 32-byte half of the 0x15 payload; "Secret#Pass123"
        // is 14 characters.
        assertEquals("Secret#Pass123", new String(camera.payloadOf(0x15), 32, 14).trim());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals("Porch", CameraDatabase.getDeviceName(RuntimeEnvironment.getApplication(), did));
        PPPP_APIs.attach(did, null);
        DeviceBase.deinitPppp();
    }

    /** The phone is on the home Wi-Fi, "Home". */
    private static void joinHome() throws Exception {
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf(home).setBSSID("02:00:00:00:00:01");
        // A loopback address, so the phone's network address points at the local test sockets.
        shadowOf(home).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
    }

    /** On the home Wi-Fi the user searches the LAN, finds no camera and leaves: the home network stays saved. */
    @Test
    public void leavingAfterAnEmptyLanSearchKeepsTheHomeNetworkSaved() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        // WifiConfiguration holds a quoted SSID, so the later check compares against "\"Home\"".
        saved.SSID = "\"Home\"";
        wifi.addNetwork(saved);
        joinHome();
        // The controller is kept to drive pause, stop and destroy at the end.
        ActivityController<FragmentActivityWizard> controller = Robolectric.buildActivity(FragmentActivityWizard.class).setup();
        wizard = controller.get();
        // Queries reach a socket that never answers, so every search round ends empty.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("searchdid.address", "127.0.0.1");
            System.setProperty("searchdid.port", String.valueOf(silent.getLocalPort()));
            cancelBleWizard();
            wizard.findViewById(R.id.llAddIpCamera).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            wizard.findViewById(R.id.btnWizardAddDeviceFromLan).performClick();
            String noCamera = wizard.getString(R.string.tips_setting_wizard_cancel_by_no_match_device);
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && noCamera.equals(
                    String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));  // after 3 rounds
        } finally {
            System.clearProperty("searchdid.address");
            System.clearProperty("searchdid.port");
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.SSID = "Home";
        shadowOf(wifi).setScanResults(new java.util.ArrayList<>(java.util.Collections.singletonList(ap)));  // late: the app filters this list in place
        controller.pause().stop().destroy();
        // The saved home network must still be configured after the wizard is destroyed.
        assertTrue("home network forgotten", wifi.getConfiguredNetworks().stream().anyMatch(c -> c.SSID.equals("\"Home\"")));
    }

    /** With only this camera AP in range, the IP-camera path's Wi-Fi direct choice joins it. */
    private WifiManager joinCameraAccessPoint(String ssid) {
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.SSID = ssid;
        ap.BSSID = "02:00:00:00:00:05";
        // A WPA2 capability string so the access point is treated as secured.
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new java.util.ArrayList<>(java.util.Collections.singletonList(ap)));
        cancelBleWizard();
        wizard.findViewById(R.id.llAddIpCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return wifi;
    }

    /** The LAN search is pointed at a socket on 127.0.0.1 where the camera with this DID answers once. */
    public static DatagramSocket lanCameraAnswering(String did) throws Exception {
        // The search binds UDP 7200: wait until no earlier search (this run's or another's) holds it.
        await(() -> {
            // Binding and closing at once; success means no earlier search still holds port 7200.
            try (DatagramSocket probe = new DatagramSocket(7200)) {
                return true;
            } catch (java.net.SocketException e) {
                return false;
            }
        });
        // Port 0 takes a free port, which the properties then hand to the search.
        DatagramSocket lan = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        System.setProperty("searchdid.address", "127.0.0.1");
        System.setProperty("searchdid.port", String.valueOf(lan.getLocalPort()));
        // Answers exactly one query and ends; errors are ignored, e.g. when the test closes the
        // socket before any query arrives.
        new Thread(() -> {
            try {
                DatagramPacket query = new DatagramPacket(new byte[32], 32);
                lan.receive(query);
                byte[] r = SearchDIDTest.reply(did, "WAPP-TEST");
                // The reply goes back to the sender address of the query, where the search
                // listens.
                lan.send(new DatagramPacket(r, r.length, query.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }).start();
        return lan;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 3000 rounds of 10 ms, about 30 s, as sound and search steps run on real time.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The camera's sound reply, as the sound-wave setup's tones at 44.1 kHz. */
    static short[] tones(String message) {
        // Multiplying before dividing keeps the count exact; TONE_MS / 1000 would be 0 for tones
        // shorter than a second.
        int toneSamples = VoicePlayer.SAMPLE_RATE * VoicePlayer.TONE_MS / 1000;
        int[] symbols = VoicePlayer.symbols(message);
        short[] pcm = new short[symbols.length * toneSamples];
        for (int s = 0; s < symbols.length; s++) {
            // Each symbol is a tone 150 Hz apart above 16000 Hz, e.g. symbol 2 at 16300 Hz; step
            // is the phase advance per sample.
            double step = 2 * Math.PI * (16000 + symbols[s] * 150) / VoicePlayer.SAMPLE_RATE;
            // An amplitude of 16000 stays within the short range of ±32767.
            for (int i = 0; i < toneSamples; i++) pcm[s * toneSamples + i] = (short) (Math.sin(step * i) * 16000);
        }
        return pcm;
    }

    @Test
    public void batteryCameraScannedAndGivenTheWifiBySoundIsSavedWhenItAnswers() throws Exception {
        // Filled by the test with tone samples and drained by the fake microphone.
        java.util.concurrent.BlockingQueue<Short> microphone = new java.util.concurrent.LinkedBlockingQueue<>();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    Short sample = microphone.poll();
                    // An empty queue is heard as silence, zero samples.
                    buf[offset + i] = sample == null ? 0 : sample;
                }
                java.util.concurrent.locks.LockSupport.parkNanos(5_000_000);  // real time: the fake clock would run ahead of the wizard
                return size;
            }
        });
        joinHome();
        cancelBleWizard();
        wizard.findViewById(R.id.llAddSuperSonicCam).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.btnSettingWizardPageAddBatteryCameraKit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The camera's QR code is read; the user is sent to pick the home network in the settings.
        WifiScanFragment scan = (WifiScanFragment) wizard.getSupportFragmentManager().findFragmentById(R.id.main_container);
        for (short sample : tones("3" + DataEncoder.hex("OK".getBytes()))) microphone.add(sample);  // heard before any code
        await(() -> "OK".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertFalse(wizard.isFinishing());
        // The scanner's private callback is fetched to feed QR results without a camera.
        java.lang.reflect.Field callback = WifiScanFragment.class.getDeclaredField("barcodeCallback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scan)).barcodeResult(new BarcodeResult(
                new Result("TEST-000007-ABCDE", null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(wizard).getNextStartedActivityForResult().intent;
        // The settings screen where the user picks the home network returns RESULT_OK with no
        // data.
        shadowOf(wizard).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A stray code read later leaves the camera's code in place.
        ((BarcodeCallback) callback.get(scan)).barcodeResult(new BarcodeResult(
                new Result("WIFI:S:Home;;", null, null, BarcodeFormat.QR_CODE), null));

        Dialog confirm = ShadowDialog.getLatestDialog();
        // "Home" is the SSID joinHome put in the Wi-Fi connection info.
        assertEquals("Home", ((TextView) confirm.findViewById(R.id.tvWiFiSSID)).getText().toString());
        ((EditText) confirm.findViewById(R.id.edtWiFiPassword)).setText("homepass");
        confirm.findViewById(R.id.btn_ok).performClick();

        // The camera's second sound reply lets the wizard save the camera and finish.
        for (short sample : tones("3" + DataEncoder.hex("OK".getBytes()))) microphone.add(sample);
        await(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // The camera is saved under the scanned DID with this name.
        assertEquals("HD-000007", CameraDatabase.getDeviceName(RuntimeEnvironment.getApplication(), "TEST-000007-ABCDE"));
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void wifiThatCannotBeTurnedOnEndsTheWizardAfterItsNotice() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        // Wi-Fi is off and cannot be changed, so the wizard's attempt to turn it on fails.
        shadowOf(wifi).setWifiModifiable(false);
        FragmentActivityWizard wizard = Robolectric.buildActivity(FragmentActivityWizard.class).setup().get();
        String failure = wizard.getString(R.string.tips_turn_on_wifi_failure);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && failure.equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));  // after about 10 s
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
        // Leaving through the failure notice gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
    }

    @Test
    public void outdoorCameraGuideLeadsToTheResetGuideWhenNoCameraAnswers() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("searchdid.address", "127.0.0.1");
            System.setProperty("searchdid.port", String.valueOf(silent.getLocalPort()));
            cancelBleWizard();
            wizard.findViewById(R.id.llAddOutdoorCamera).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The outdoor guide's pages in order; wizard_btn_next is pressed on four consecutive
            // pages.
            for (int id : new int[]{R.id.wizardBtnConfighre, R.id.wizardOdCamConnBtnNext, R.id.wizard_btn_next,
                    R.id.wizard_btn_next, R.id.wizard_btn_next, R.id.wizard_btn_next, R.id.wizardOdCamConnFinishBtnNext}) {
                wizard.findViewById(id).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Up to 50 rounds of 100 ms looper time plus 20 ms real time until the reset dialog
            // appears after the empty search.
            for (int i = 0; i < 50 && (ShadowDialog.getLatestDialog() == null
                    || ShadowDialog.getLatestDialog().findViewById(R.id.wizardBtnReset) == null); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // the 2 s LAN search
                Thread.sleep(20);
            }
        } finally {
            // A cancelled search still ends its round (up to 800 ms for replies), then frees its port.
            SearchDID.geInstance(RuntimeEnvironment.getApplication()).cancel();
            // 900 ms outlasts the 800 ms reply window, and the second cancel covers a round
            // started in between.
            Thread.sleep(900);
            SearchDID.geInstance(RuntimeEnvironment.getApplication()).cancel();
            System.clearProperty("searchdid.address");
            System.clearProperty("searchdid.port");
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.wizardBtnReset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset guide's animation view shows the reset page opened.
        assertNotNull(wizard.findViewById(R.id.resetAnimImg));
    }

    @Test
    public void cameraJoinedOverItsAccessPointGetsANewPasswordAndTheHomeWifiAndIsSaved() throws Exception {
        String did = "TEST-000005-ABCDE";
        NewCamera camera = new NewCamera();
        DeviceBase.initPppp();
        PPPP_APIs.attach(did, camera);
        try (DatagramSocket lan = lanCameraAnswering(did)) {
            WifiManager wifi = joinCameraAccessPoint("HD-000005");

            WifiInfo onCameraAp = ShadowWifiInfo.newInstance();
            shadowOf(onCameraAp).setSSID("HD-000005");
            shadowOf(onCameraAp).setBSSID("02:00:00:00:00:05");
            shadowOf(onCameraAp).setInetAddress(InetAddress.getByName("127.0.0.1"));
            // The connection info now names the camera's access point, with the loopback address.
            shadowOf(wifi).setConnectionInfo(onCameraAp);
            // The connected broadcast tells the wizard it has joined the access point.
            wizard.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                            NetworkInfo.State.CONNECTED)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // then the LAN search and P2P connect
            // Waits for both the found-device page and the new-password dialog on top of it.
            await(() -> wizard.findViewById(R.id.tvSettingWizardPageFoundDeviceTipsToLive) != null
                    && ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.edtNewPassword) != null);
        } finally {
            System.clearProperty("searchdid.address");
            System.clearProperty("searchdid.port");
        }
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.edtNewPassword)).setText("view4321");
        ((EditText) password.findViewById(R.id.edtConfirmPassword)).setText("view4321");
        password.findViewById(R.id.btnOK).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera's networks, then the chosen one's password.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog network = ShadowDialog.getLatestDialog();
        ((EditText) network.findViewById(R.id.edtWiFiPassword)).setText("homepass");
        network.findViewById(R.id.btn_ok).performClick();
        // Going to live view finishes the wizard after saving the camera.
        wizard.findViewById(R.id.tvSettingWizardPageFoundDeviceTipsToLive).performClick();
        await(wizard::isFinishing);

        // "view4321" fills 8 bytes at offset 32, the new-password half of the 0x15 payload.
        assertEquals("view4321", new String(camera.payloadOf(0x15), 32, 8));
        assertEquals("Home", new String(camera.payloadOf(29), 0, 4));
        assertEquals("homepass", new String(camera.payloadOf(29), 36, 8));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals("HD-000005", CameraDatabase.getDeviceName(RuntimeEnvironment.getApplication(), did));
        PPPP_APIs.attach(did, null);
        DeviceBase.deinitPppp();
    }

    @Test
    public void manualEntryHandsTheCameraSavedInSettingsBackToTheMainScreen() {
        cancelBleWizard();
        wizard.findViewById(R.id.llAddIpCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.btnSettingWizardPageAddDeviceTipsSearchLan).performClick();
        Intent settings = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySetting.class.getName(), settings.getComponent().getClassName());
        // The settings screen returns the saved device's id 7.
        shadowOf(wizard).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("P2PDev_id", 7L));
        assertTrue(wizard.isFinishing());
        // The wizard ends with RESULT_FIRST_USER and passes the same id on to the main screen.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(wizard).getResultCode());
        assertEquals(7L, shadowOf(wizard).getResultIntent().getLongExtra("P2PDev_id", -1));
    }
}
