/*
 * Runs JswP2PCmd against a simulated camera end attached to PPPP_APIs under a fixed DID. Requests
 * the command writes reach the camera's onWrite, and packets the camera writes come back through
 * readCamData. The camera end is attached before each test, keeping the link it is handed on open
 * and queueing every write, and is detached after each test. The packet helper builds the expected
 * wire layout, and assertFails checks that SDK failures surface as DeviceException with the
 * matching ErrorCode.
 */
package com.p2p.pppp_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenrelin.device.DeviceException;
import com.zenrelin.device.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JswP2PCmdTest {
    static final String DID = "TEST-000001-ABCDE";
    private static final byte IOCTRL = P2PCamChannelEnum.IOCTRL.getType();
    private static final byte SIO_IOCTRL = VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType();

    private final JswP2PCmd cmd = new JswP2PCmd();
    private final byte[] key = new byte[32];
    /**
     * Writes arrive through a callback, so a blocking queue lets the test wait for a request with
     * a timeout.
     */
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
    /**
     * Volatile because it is assigned in the onOpen callback and read from the test thread.
     */
    private volatile PPPP_APIs.Link camera;

    @Before
    public void attachCamera() {
        PPPP_APIs.attach(DID, new PPPP_APIs.CameraEnd() {
            @Override
            public void onOpen(PPPP_APIs.Link link) {
                camera = link;
            }

            @Override
            public void onWrite(PPPP_APIs.Link link, int channel, byte[] data) {
                written.add(data);
            }
        });
    }

    @After
    public void detachCamera() {
        PPPP_APIs.attach(DID, null);
    }

    /** A stream packet: 4-byte head (payload size, stream type) and a 16-byte IOCTRL head. */
    static byte[] packet(int streamType, int headType, byte[] payload) {
        // Copying a 20-byte zero array out to the full length gives a zeroed head followed by room
        // for the payload.
        byte[] p = Arrays.copyOf(new byte[20], 20 + payload.length);
        // The three-byte size counts the 16-byte IOCTRL head plus the payload, low byte first: a
        // 3-byte payload gives 19 and a 6000-byte one gives 6016.
        int size = 16 + payload.length;
        p[0] = (byte) size;
        p[1] = (byte) (size >> 8);
        p[2] = (byte) (size >> 16);
        p[3] = (byte) streamType;
        // Head type and payload length take two bytes each, low byte first; the rest of the IOCTRL
        // head stays zero.
        p[4] = (byte) headType;
        p[5] = (byte) (headType >> 8);
        p[6] = (byte) payload.length;
        p[7] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, p, 20, payload.length);
        return p;
    }

    @Test
    public void ioctrlRequestReachesCameraAndItsReplyIsReadBack() throws Exception {
        int handle = cmd.connect(DID);
        cmd.sendIOCtrl(handle, key, SIO_IOCTRL, 0x0a, new byte[] {1, 2, 3}, 3, false);
        // The written bytes must equal the helper's layout for type 0x0a with payload 1, 2, 3;
        // poll waits at most one second for them.
        assertArrayEquals(packet(SIO_IOCTRL, 0x0a, new byte[] {1, 2, 3}), written.poll(1, TimeUnit.SECONDS));

        // larger than the 5 KB IOCTRL buffer
        byte[] payload = new byte[6000];
        for (int i = 0; i < payload.length; i++)
            payload[i] = (byte) (i * 7);
        // Filling with i * 7 gives a varied byte pattern, so a shifted or cut copy would not
        // compare equal.
        camera.write(IOCTRL, packet(SIO_IOCTRL, 0x0b, payload));
        JswP2PReadResult result = new JswP2PReadResult();
        // Waits up to 500 for data on the IOCTRL channel, then fills result with the stream head,
        // the IOCTRL head and the payload.
        cmd.readCamData(handle, key, IOCTRL, result, 500, false);
        assertEquals(SIO_IOCTRL, result.getpStreamIOHead().getStreamType());
        assertEquals(0x0b, result.getStIOCtrlHead().getIoCtrlType());
        assertEquals(payload.length, result.getDataSize());
        // Only the first 6000 bytes of the data buffer are compared, so the buffer may be longer
        // than the data.
        assertArrayEquals(payload, Arrays.copyOf(result.getDataBuf(), payload.length));
        cmd.disconnect(handle);
    }

    interface Call {
        void run() throws DeviceException;
    }

    /**
     * Passes only if the call throws DeviceException with the expected code; a normal return fails
     * the test, and any other exception propagates.
     */
    private static void assertFails(ErrorCode expected, Call call) {
        try {
            call.run();
            fail("expected " + expected);
        } catch (DeviceException e) {
            assertEquals(expected, e.getErrorCode());
        }
    }

    @Test
    public void sdkErrorsBecomeDeviceErrors() throws Exception {
        // An unknown DID maps to NO_SUCH_DEVICE; a read with a wait of only 5 and nothing written
        // maps to TIMEOUT.
        assertFails(ErrorCode.NO_SUCH_DEVICE, () -> cmd.connect("NONE-000000-ZZZZZ"));
        int handle = cmd.connect(DID);
        assertFails(ErrorCode.TIMEOUT, () -> cmd.readCamData(handle, key, IOCTRL, new JswP2PReadResult(), 5, false));
        // After the camera closes its link, both reading and sending are expected to report
        // SESSION_CLOSED_REMOTE.
        camera.close();
        assertFails(ErrorCode.SESSION_CLOSED_REMOTE,
                () -> cmd.readCamData(handle, key, IOCTRL, new JswP2PReadResult(), 500, false));
        assertFails(ErrorCode.SESSION_CLOSED_REMOTE,
                () -> cmd.sendIOCtrl(handle, key, SIO_IOCTRL, 0x0a, null, 0, false));
        cmd.disconnect(handle);
    }
}
