/*
 * Robolectric tests of touch handling in TouchedTextureView and TouchedView, driven by synthetic
 * MotionEvents against a connected CameraDevice. PtzCameraEnd extends the shared CameraEnd so the
 * camera reports a model that enables swiping, and it records the first four payload bytes of each
 * pan/tilt command. Each test builds a view of known size, so expected transforms and command
 * steps follow from pixel offsets. setUp does not return until the capabilities report swiping,
 * and fails after about five seconds otherwise.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorsatec.view.TouchedTextureView;
import com.lorsatec.view.TouchedView;
import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The live views' gestures (TouchedTextureView through TextureZoomController, and TouchedView): a
 * pinch and a drag move the picture, and a drag at minimum scale reaches the camera as a pan/tilt
 * command. The camera is a real CameraDevice talking to a PTZ camera end over the PPPP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PanZoomGestureTest {
    private static final String DID = "ABCD-123456-EFGHI";
    /**
     * Must equal CameraDeviceTest's key, because the inherited end hands out that key and the
     * heads decrypted here are encrypted with it.
     */
    private static final byte[] SESSION_KEY = "0123456789abcdef".getBytes();

    /** A GMPT (pan/tilt) camera: it reports that model and keeps the pan/tilt commands it gets. */
    static class PtzCameraEnd extends CameraDeviceTest.CameraEnd {
        final List<byte[]> ptzCommands = Collections.synchronizedList(new ArrayList<>());

        PtzCameraEnd() { super("secret"); }

        @Override
        public void onWrite(PPPP_APIs.Link link, int channel, byte[] data) {
            // The base end answers first, so a request 5 gets its zero-filled 256-byte info and
            // then the one sent here with the model.
            super.onWrite(link, channel, data);
            if (data[3] != 4) return;
            // The head is decrypted again because the base class keeps its decoded head local.
            byte[] head = aes(false, Arrays.copyOfRange(data, 4, 20), SESSION_KEY);
            int type = (head[0] & 0xff) | (head[1] & 0xff) << 8;
            if (type == 5) {
                byte[] info = new byte[300];
                // The model string goes at offset 0x119 of a 300-byte info, and the rest is zeros.
                System.arraycopy("GMPT".getBytes(), 0, info, 0x119, 4);
                send(4, 6, info);
            } else if (type == CameraDevice.IOCTRL_PTZ) {
                // Only the first four payload bytes are kept, unmasked with head byte 4 as the
                // base end does.
                byte[] command = Arrays.copyOfRange(data, 20, 24);
                for (int i = 0; i < command.length; i++) command[i] ^= head[4];
                ptzCommands.add(command);
            }
        }
    }

    private CameraDevice camera;
    private PtzCameraEnd end;
    private Activity activity;
    private long downTime;

    @Before
    public void setUp() throws Exception {
        AppSingletons.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceBase.initPppp();
        camera = CameraDevice.create(RuntimeEnvironment.getApplication(), DID);
        end = new PtzCameraEnd();
        PPPP_APIs.attach(DID, end);
        camera.setPassword("secret");
        camera.connect(0);
        // Up to 500 rounds of 10 ms, idling the main looper, until the model reply has made
        // swiping available.
        for (int i = 0; i < 500 && !camera.getCapabilities().isSwipeEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(camera.getCapabilities().isSwipeEnabled());
    }

    @After
    public void tearDown() {
        camera.disconnect(true);
        PPPP_APIs.attach(DID, null);
        DeviceBase.deinitPppp();
    }

    /** A touch event with one pointer per x,y pair; pointer index 1 for the pointer actions. */
    private MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Only ACTION_DOWN sets the down time, and later events of the same gesture reuse it.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // Every multi-pointer event other than MOVE is sent for pointer index 1: POINTER_DOWN (5)
        // becomes 5 | 1 << 8 = 261.
        if (count > 1 && action != MotionEvent.ACTION_MOVE) action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The remaining arguments are meta and button state 0, x and y precision 1, then device,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void touch(View view, int action, float... xy) {
        view.dispatchTouchEvent(event(action, xy));
    }

    /**
     * Reduces a transform to scale, x translation and y translation; y scale and skew are not
     * compared.
     */
    private static float[] values(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        return new float[]{v[Matrix.MSCALE_X], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]};
    }

    private byte[] awaitPtz() throws InterruptedException {
        // Commands arrive on the link's thread, so this polls up to 300 times 10 ms without idling
        // the looper, then requires exactly one command.
        for (int i = 0; i < 300 && end.ptzCommands.isEmpty(); i++) Thread.sleep(10);
        assertEquals(1, end.ptzCommands.size());
        return end.ptzCommands.get(0);
    }

    /** 1920x1080 video filling a 1920x1080 view, so the fitted scale is 1. */
    private TouchedTextureView textureView() {
        TouchedTextureView view = new TouchedTextureView(activity, null);
        view.attachController(camera, 0);
        // No window exists, so the surface callback is invoked directly before the view is
        // measured.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
        view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void textureViewPinchZoomsAboutTheMidpointAndDragPansInsideTheEdges() {
        TouchedTextureView view = textureView();
        // Fingers 200 px apart spread to 400 px about (900,500): scale 2, translate 900-1800, 500-1000.
        touch(view, MotionEvent.ACTION_DOWN, 800, 500);
        touch(view, MotionEvent.ACTION_POINTER_DOWN, 800, 500, 1000, 500);
        touch(view, MotionEvent.ACTION_MOVE, 700, 500, 1100, 500);
        assertArrayEquals(new float[]{2, -900, -500}, values(view.getTransform(null)), 0.01f);
        touch(view, MotionEvent.ACTION_POINTER_UP, 700, 500, 1100, 500);
        touch(view, MotionEvent.ACTION_UP, 700, 500);

        // A drag pans by the finger's offset from the down point.
        touch(view, MotionEvent.ACTION_DOWN, 500, 500);
        // Offset (200,100) from the down point is added to the zoomed translation: −900+200 = −700
        // and −500+100 = −400.
        touch(view, MotionEvent.ACTION_MOVE, 700, 600);
        assertArrayEquals(new float[]{2, -700, -400}, values(view.getTransform(null)), 0.01f);
        // Dragging past the left edge stops it at the view's edge.
        touch(view, MotionEvent.ACTION_MOVE, 1500, 500);
        assertArrayEquals(new float[]{2, 0, -500}, values(view.getTransform(null)), 0.01f);
        touch(view, MotionEvent.ACTION_UP, 1500, 500);

        // Pinching below the fitted scale snaps back to it.
        touch(view, MotionEvent.ACTION_DOWN, 800, 500);
        touch(view, MotionEvent.ACTION_POINTER_DOWN, 800, 500, 1200, 500);
        // Going from 400 px to 100 px would quarter the scale from 2 to 0.5, so it snaps to 1 with
        // no translation.
        touch(view, MotionEvent.ACTION_MOVE, 900, 500, 1000, 500);
        assertArrayEquals(new float[]{1, 0, 0}, values(view.getTransform(null)), 0.01f);
        // Pinches and drags made while zoomed only move the picture, and no pan/tilt command
        // reaches the end.
        assertTrue(end.ptzCommands.isEmpty());
    }

    @Test
    public void textureViewDragAtFittedScaleSwipesTheCamera() throws Exception {
        TouchedTextureView view = textureView();
        // 360 px to the right: direction 3, 360 / (1920 / 16) = 3 steps; 40 px down is below the threshold.
        touch(view, MotionEvent.ACTION_DOWN, 100, 500);
        touch(view, MotionEvent.ACTION_MOVE, 460, 540);
        touch(view, MotionEvent.ACTION_UP, 460, 540);

        // The swipe flag is set at once and cleared only after 250 ms of looper time, as checked
        // below.
        assertTrue(camera.swiping);
        assertArrayEquals(new byte[]{3, 3, 0, 0}, awaitPtz());
        // At the fitted scale the drag moves the camera instead of the picture, so the transform
        // stays the identity.
        assertArrayEquals(new float[]{1, 0, 0}, values(view.getTransform(null)), 0.01f);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        assertFalse(camera.swiping);
    }

    @Test
    public void touchedViewDragAtFittedScaleSendsPanTiltToTheCamera() throws Exception {
        TouchedView view = new TouchedView(activity, null);
        view.attachController(camera, 0);
        // The bitmap gives the view 640x480 content; idling delivers anything the view posted.
        view.onImageLoaded(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), camera);
        shadowOf(Looper.getMainLooper()).idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 640, 480);

        // 150 px up: direction 2, 150 / (480 / 5) = 1 step; 60 px sideways is below the threshold.
        touch(view, MotionEvent.ACTION_DOWN, 300, 400);
        touch(view, MotionEvent.ACTION_MOVE, 360, 250);
        touch(view, MotionEvent.ACTION_UP, 360, 250);

        // ptBusy is set when the command is sent and cleared once 250 ms of looper time have
        // passed.
        assertTrue(camera.ptBusy);
        assertArrayEquals(new byte[]{2, 1, 0, 0}, awaitPtz());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        assertFalse(camera.ptBusy);
    }
}
