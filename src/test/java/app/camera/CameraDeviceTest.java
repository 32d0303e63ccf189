/*
 * Robolectric tests of CameraDevice against CameraEnd, a camera in this process attached to the
 * PPPP API under one DID. The end speaks a framed protocol: a stream-1 challenge and answer for
 * the password, then IOCTRL requests and replies on stream 4 with AES-encrypted heads and
 * XOR-masked payloads, and video frames on stream 2. CameraDevice callbacks are posted to a
 * main-looper Handler, so they appear in events only when that looper is idled, which await does.
 * CameraEnd and frame are public so other tests reuse the same end.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.p2p.pppp_api.PPPP_APIs;
import com.syrevio.util.AESCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {
    private static final String DID = "ABCD-123456-EFGHI";
    /**
     * Encrypts every stream-4 and stream-2 head in both directions; the end hands it to the client
     * only after a correct password, encrypted with that password.
     */
    public static final byte[] SESSION_KEY = "0123456789abcdef".getBytes();

    /** The camera: asks for the password, then answers DEVINFO (5) and the arm state (188 -> 189, armed). */
    public static class CameraEnd implements PPPP_APIs.CameraEnd {
        /** The view password the camera checks (AES key, 16 bytes). */
        public final byte[] key;
        /**
         * Sent in the opening packet; the client proves its password by returning this block
         * AES-encrypted with the password key.
         */
        final byte[] challenge = "challenge-16byte".getBytes();
        /**
         * Written from the link's callbacks and read by the test thread, hence copy-on-write
         * lists; requests and payloads grow in pairs, so one index names the same request in both.
         */
        public final List<Integer> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
        /** The payload of each request, unmasked with the head's key byte 4. */
        public final List<byte[]> payloads = new java.util.concurrent.CopyOnWriteArrayList<>();
        public PPPP_APIs.Link link;
        /** The device info the camera reports (reply 6); none leaves the request unanswered. */
        public byte[] devInfo = new byte[256];

        /**
         * The password bytes are zero-padded or cut to 16: "secret" becomes its 6 bytes followed
         * by 10 zeros.
         */
        public CameraEnd(String password) { key = Arrays.copyOf(password.getBytes(), 16); }

        /**
         * Processes a single 16-byte block with a 16-byte key, and the result is always a new
         * 16-byte array.
         */
        public static byte[] aes(boolean encrypt, byte[] in, byte[] key) {
            byte[] out = new byte[16];
            if (encrypt) AESCodec.AES_Encrypt(128, in, 16, key, 16, out); else AESCodec.AES_Decrypt(128, in, 16, key, 16, out);
            return out;
        }

        /** head: 3 bytes payload size, stream type; then a 16-byte head and the payload. */
        static byte[] packet(int streamType, byte[] head, byte[] payload) {
            // Example: a 1-byte payload gives size 17 written little-endian into bytes 0-2 and a
            // 21-byte packet; the head must hold 16 bytes.
            byte[] p = new byte[20 + payload.length];
            int size = 16 + payload.length;
            p[0] = (byte) size; p[1] = (byte) (size >> 8); p[2] = (byte) (size >> 16); p[3] = (byte) streamType;
            System.arraycopy(head, 0, p, 4, 16);
            System.arraycopy(payload, 0, p, 20, payload.length);
            return p;
        }

        /** An IOCTRL reply (stream type 4) or a video frame (2): head encrypted, data XOR-masked with head[4]. */
        public void send(int streamType, int type, byte[] data) { send(streamType, type, data, 0, 0); }

        /** A frame sent from a channel, with the head's flags (bit 0: recording to the SD card). */
        public void send(int streamType, int type, byte[] data, int channel, int flags) {
            byte[] head = new byte[16];
            // The type goes little-endian into bytes 0 and 1, and byte 4 holds the mask the
            // receiver XORs the payload with.
            head[0] = (byte) type; head[1] = (byte) (type >> 8); head[4] = 0x5a;
            if (streamType == 2) { head[2] = (byte) channel; head[3] = (byte) flags; }
            // IOCTRL heads keep the data length in bytes 2-3 and video heads in bytes 8-9, since
            // video uses bytes 2-3 for channel and flags; only the low 16 bits of the length are
            // written.
            head[streamType == 4 ? 2 : 8] = (byte) data.length; head[streamType == 4 ? 3 : 9] = (byte) (data.length >> 8);
            // Masking a clone leaves the caller's array unchanged.
            byte[] masked = data.clone();
            for (int i = 0; i < masked.length; i++) masked[i] ^= 0x5a;
            link.write(0, packet(streamType, aes(true, head, SESSION_KEY), masked));
        }

        @Override
        public void onOpen(PPPP_APIs.Link link) {
            this.link = link;
            link.write(0, packet(1, new byte[16], challenge)); // AUTH_TYPE_REQ
        }

        @Override
        public void onWrite(PPPP_APIs.Link link, int channel, byte[] data) {
            byte[] head = Arrays.copyOfRange(data, 4, 20);
            // Byte 3 is the stream type: 1 is the password answer, 4 an IOCTRL request, and any
            // other stream is ignored.
            if (data[3] == 1) {
                // Bytes 20-35 must equal the challenge encrypted with this end's key, which only a
                // client using the same password produces.
                boolean ok = Arrays.equals(Arrays.copyOfRange(data, 20, 36), aes(true, challenge, key));
                byte[] authHead = new byte[16];
                authHead[0] = (byte) (ok ? 1 : 2); // AUTH_TYPE_OK / AUTH_TYPE_FAILED
                // On success the payload is the session key encrypted with the password key, so
                // the client can decrypt later heads; on failure the payload is empty.
                link.write(0, packet(1, authHead, ok ? aes(true, SESSION_KEY, key) : new byte[0]));
            } else if (data[3] == 4) {
                head = aes(false, head, SESSION_KEY);
                int type = (head[0] & 0xff) | (head[1] & 0xff) << 8;
                // The payload length comes from head bytes 2-3 and the mask from head byte 4,
                // mirroring send.
                byte[] payload = Arrays.copyOfRange(data, 20, 20 + ((head[2] & 0xff) | (head[3] & 0xff) << 8));
                for (int i = 0; i < payload.length; i++) payload[i] ^= head[4];
                payloads.add(payload);
                requests.add(type);
                // Type 5 gets devInfo back as reply 6, 188 gets 189 with one byte 1, and 1 gets a
                // PNG frame on the channel in payload byte 1, so that request needs at least two
                // payload bytes.
                if (type == 5 && devInfo != null) send(4, 6, devInfo);
                if (type == 188) send(4, 189, new byte[]{1});
                if (type == 1) send(2, 0, frame(), payload[1], 0); // from the channel asked
                // Runs after the built-in replies, so a subclass can add replies but cannot
                // replace them.
                onIoctrl(type, payload);
            }
        }

        /** Further replies of a camera playing a part. */
        protected void onIoctrl(int type, byte[] payload) { }

        /**
         * Returns the payload of the latest request of that type; a type never requested throws,
         * because lastIndexOf gives -1.
         */
        public byte[] payloadOf(int type) { return payloads.get(requests.lastIndexOf(type)); }
    }

    /**
     * An 8x8 PNG encoded through Robolectric's Bitmap, giving the video replies a small valid
     * image.
     */
    public static byte[] frame() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The what codes of posted state messages, in arrival order; dataTypes and dataReceived are
     * appended together by the data callback, so their indices match.
     */
    private final List<Integer> events = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<Integer> dataTypes = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<byte[]> dataReceived = new java.util.concurrent.CopyOnWriteArrayList<>();
    private CameraDevice camera;

    @Before
    public void setUp() {
        // The PPPP layer is set up before the camera object is made and torn down after each test.
        DeviceBase.initPppp();
        camera = CameraDevice.create(RuntimeEnvironment.getApplication(), DID);
        // As the screens do: camera callbacks are posted to a Handler and handled on its looper.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> events.add(msg.what));
        camera.addStateListener(new ImageCallback() {
            public void onImageLoaded(Bitmap bitmap, Object sender) { }
            // Progress and error callbacks both become Handler messages, so both kinds land in
            // events by their what code.
            public void onProgress(int what, Object sender, int a1, int a2) { handler.obtainMessage(what, a1, a2, sender).sendToTarget(); }
            public void onError(int what, Object sender, int a1, int a2) { handler.obtainMessage(what, a1, a2, sender).sendToTarget(); }
        });
        camera.addDataCallback((what, sender, data) -> {
            dataTypes.add(what);
            dataReceived.add(data);
        });
    }

    @After
    public void tearDown() {
        // Detaching the end makes the DID unknown again for the next test.
        camera.disconnect(true);
        PPPP_APIs.attach(DID, null);
        DeviceBase.deinitPppp();
    }

    /** Attaches a camera whose password is "secret" and connects with the given one. */
    private CameraEnd connect(String password) {
        // The end's password is fixed, so any other argument drives the failed-password path.
        CameraEnd end = new CameraEnd("secret");
        PPPP_APIs.attach(DID, end);
        camera.setPassword(password);
        camera.connect(0);
        return end;
    }

    private void await(List<Integer> list, int value) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; each round idles the main looper so
        // posted callbacks are delivered before the check.
        for (int i = 0; i < 500 && !list.contains(value); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waited for " + value + ", got " + list, list.contains(value));
    }

    @Test
    public void rightPasswordConnectsAndHandsIoctrlRepliesToDataCallbacks() throws Exception {
        CameraEnd end = connect("secret");

        await(events, DeviceBase.CONN_CONNECTED);
        // Connection is reported before authentication succeeds: CONNECTING, CONNECTED, then
        // AUTH_OK.
        assertEquals(Arrays.asList(DeviceBase.CONN_CONNECTING, DeviceBase.CONN_CONNECTED, DeviceBase.AUTH_OK), events.subList(0, 3));
        assertTrue(camera.isConnected());
        await(dataTypes, 6); // the DEVINFO the camera object asks for itself

        camera.requestArmState();
        await(dataTypes, 189);
        assertTrue(end.requests.contains(188));
        // The reply's payload reaches the data callback unmasked, as the single byte 1 the end
        // sent.
        assertArrayEquals(new byte[]{1}, dataReceived.get(dataTypes.indexOf(189)));
        assertTrue(camera.isArmed());
    }

    /** A camera named with non-ASCII letters (UTF-8 in its DEVINFO reply) keeps that name whole. */
    @Test
    public void reportedAliasWithNonAsciiLettersIsKeptWhole() throws Exception {
        CameraEnd end = new CameraEnd("secret");
        // A 300-byte info leaves room past offset 0xD9; UTF-8 "Küche" is 6 bytes since ü takes
        // two, and the rest stays zero.
        end.devInfo = new byte[300];
        byte[] alias = "K\u00fcche".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        System.arraycopy(alias, 0, end.devInfo, 0xD9, alias.length);
        PPPP_APIs.attach(DID, end);
        camera.setPassword("secret");
        camera.connect(0);

        await(events, DeviceBase.ALIAS_READY);
        assertEquals("K\u00fcche", camera.getAlias());
    }

    @Test
    public void onePictureFromTheStreamBecomesTheSavedSnapshot() throws Exception {
        connect("secret");
        await(events, DeviceBase.CONN_CONNECTED);

        // This end sends video only in reply to request type 1.
        camera.startGetOnePicFromRealStream();
        await(events, DeviceBase.IMAGE_READY);
        assertTrue(events.contains(DeviceBase.ONE_PIC_DONE));
        assertFalse(camera.isOnePicPending());
        camera.processImage(RuntimeEnvironment.getApplication());
        await(events, DeviceBase.SNAPSHOT_SAVED);
        assertTrue(new java.io.File(camera.getSnapshotDir(), "snapshot.jpg").length() > 0);
    }

    @Test
    public void wrongPasswordGivesWrongPasswordAndAuthFailed() throws Exception {
        connect("guess");

        await(events, DeviceBase.AUTH_FAILED);
        assertTrue(events.contains(DeviceBase.CONN_WRONG_PWD));
        assertFalse(events.contains(DeviceBase.CONN_CONNECTED));
        assertFalse(camera.isConnected());
        assertTrue(camera.isNotAuth());
        // Without authentication, an IOCTRL send is refused with a negative result.
        assertTrue(camera.sendIOCtrl(188, new byte[4]) < 0);
    }

    @Test
    public void unknownDidAndSessionClosedByCameraAreReported() throws Exception {
        // Nothing is attached under DID yet, so this first connect finds no camera.
        camera.connect(0);
        await(events, DeviceBase.CONN_WRONG_DID);

        CameraEnd end = connect("secret");
        await(events, DeviceBase.CONN_CONNECTED);
        // The camera side closes the link, and the client must notice without any call from the
        // test.
        end.link.close();
        await(events, DeviceBase.CONN_SESSION_CLOSED);
        assertFalse(camera.isConnected());
    }
}
