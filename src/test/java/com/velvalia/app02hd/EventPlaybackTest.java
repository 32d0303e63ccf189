package com.velvalia.app02hd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.atomslabs.camsees.gcm.R;
import com.github.mikephil.charting.charts.BarChart;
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

import java.util.function.BooleanSupplier;

import app.camera.AppSingletons;
import app.camera.CameraDatabase;
import app.camera.CameraDeviceTest;
import app.camera.DeviceBase;
import app.camera.DeviceManager;
import app.device.protocol.DateUtil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Event lists, playback and downloads, from the main screen's row against a camera end on the PPPP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventPlaybackTest {
    static final String DID = "ABCD-123456-EFGHI";
    static final long T0 = 1765000000000L; // whole seconds

    /** A camera that keeps events: lists them (11), counts them per slot (529), sends snapshots (535), deletes (109). */
    static class EventCamera extends CameraDeviceTest.CameraEnd {
        int events = 2;
        EventCamera() { super("secret"); }

        @Override protected void onIoctrl(int type, byte[] payload) {
            if (type == 5) { // a model that records (DWS), told again in the longer record
                byte[] info = new byte[300];
                System.arraycopy("DWS".getBytes(), 0, info, 0x119, 3);
                send(4, 6, info);
            } else if (type == 10) {
                byte[] r = new byte[12 + 12 * events];
                r[9] = 1; r[10] = (byte) events; r[11] = 1;
                for (int i = 0; i < events; i++) {
                    System.arraycopy(DateUtil.timeToBytes(T0 + i * 60000L), 0, r, 12 + 12 * i, 8);
                    r[12 + 12 * i + 8] = 1;
                }
                send(4, 11, r);
            } else if (type == 528) {
                byte[] slots = new byte[1008];
                slots[1000] = (byte) events;
                send(4, 529, slots);
            } else if (type == 108) {
                events--;
                send(4, 109, new byte[16]);
            }
        }
    }

    EventCamera camera;

    @Before
    public void setUp() throws Exception {
        AppSingletons.reset();
        DeviceBase.initPppp();
        camera = new EventCamera();
        PPPP_APIs.attach(DID, camera);
    }

    @After
    public void tearDown() {
        PPPP_APIs.attach(DID, null);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The main screen with the stored camera connected; its row's event button gives the screen it opens. */
    Intent eventButtonOfRow() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        CameraDatabase.insertCamera(RuntimeEnvironment.getApplication(), "Garden", DID, "secret");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        await(() -> DeviceManager.getCameraAt(0) != null && DeviceManager.getCameraAt(0).getDeviceInfo().isDownloadSupported());
        ListView list = main.findViewById(R.id.lst_cams);
        list.getAdapter().getView(0, null, list).findViewById(R.id.linoutEventInMain).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void motionEventsOfTheLastHourAreChartedListedAndDeleted() throws Exception {
        Intent it = eventButtonOfRow();
        assertEquals(ActivityEventList.class.getName(), it.getComponent().getClassName());
        ActivityEventList list = Robolectric.buildActivity(ActivityEventList.class, it).setup().get();
        ListView view = list.findViewById(R.id.lstEventList);
        await(() -> view.getAdapter() != null && view.getAdapter().getCount() - view.getFooterViewsCount() == 2);
        assertEquals(4, ((BarChart) list.findViewById(R.id.chart1)).getBarData().b()); // the day in four 6-hour bars

        list.findViewById(R.id.del_recfile_btn).performClick();
        ((CheckBox) view.getAdapter().getView(0, null, view).findViewById(R.id.check_del)).performClick();
        list.findViewById(R.id.del_confirm_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> view.getAdapter().getCount() - view.getFooterViewsCount() == 1);
        assertTrue(camera.requests.contains(108));
    }
}
