package com.velvalia.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.atomslabs.camsees.gcm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The add-camera wizard's entry and camera-type menu on Robolectric's Wi-Fi and location. */
@RunWith(RobolectricTestRunner.class)
public class FragmentActivityWizardTest {
    private FragmentActivityWizard wizard;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(new java.util.ArrayList<>());  // no access point in range
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        wizard = Robolectric.buildActivity(FragmentActivityWizard.class).setup().get();
    }

    /** The wizard opens with the doorbell's BLE setup; backing out of it leaves the camera-type menu. */
    private void cancelBleWizard() {
        Intent ble = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(BleDeviceWizardActivity.class.getName(), ble.getComponent().getClassName());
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNotNull(wizard.findViewById(R.id.tvSettingWizardPageFoundNoDeviceTitle));
    }

    @Test
    public void aCameraAccessPointRefusingItsPasswordEndsTheWaitAtOnce() {
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.SSID = "HD-123456";
        ap.BSSID = "00:11:22:33:44:55";
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new java.util.ArrayList<>(java.util.Collections.singletonList(ap)));
        cancelBleWizard();
        wizard.findViewById(R.id.llAddIpCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect).performClick();
        shadowOf(Looper.getMainLooper()).idle();  // the one camera AP is joined

        wizard.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) android.net.wifi.SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(wizard.findViewById(R.id.tvSettingWizardPageFoundNoDeviceTitle));
    }
}
