/*
 * Tests two things in ZenreLinDevice: the Wi-Fi setup posts against SetupHost, and password
 * authentication through the PPPP_APIs attach hook. sensorCamera plays the camera's side. It
 * answers an auth request with a challenge and checks the AES-encrypted challenge it gets back. If
 * the check passes it returns the session key encrypted under the password; any other packet is
 * queued. The second test decrypts the head of the first queued request with the session key,
 * which shows the stream request really is encrypted with it.
 */
package com.zenrelin.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.p2p.pppp_api.PPPP_APIs;
import com.syrevio.util.AESCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZenreLinDeviceTest {
    @Test
    public void wifiCredentialsArePostedToTheSetupHost() throws Exception {
        SetupHost host = new SetupHost();
        try {
            host.status = 200;
            host.answer = "SUCCESS";
            assertTrue(ZenreLinDevice.setWifiHttp("HomeNet", "secret1"));
            // The posted body must hold each field's value right after a blank line and followed
            // by CRLF.
            assertTrue(host.posted.toString().contains("\r\n\r\nHomeNet\r\n"));
            assertTrue(host.posted.toString().contains("\r\n\r\nsecret1\r\n"));
            assertTrue(ZenreLinDevice.setWifiOkHttp("HomeNet", "secret1"));
            host.answer = "FAIL";
            // setWifiHttp also depends on the answer text, so a 200 status with FAIL still gives
            // false; setWifiOkHttp gives false on status 500.
            assertFalse(ZenreLinDevice.setWifiHttp("HomeNet", "secret1"));
            host.status = 500;
            assertFalse(ZenreLinDevice.setWifiOkHttp("HomeNet", "secret1"));
        } finally {
            host.stop();
        }
    }

    /** An auth packet: 4-byte head (payload size, stream type 1), 16-byte auth head, data. */
    private static byte[] authPacket(int authType, byte[] data) {
        // For example, 16 bytes of data give a 36-byte packet: byte 0 is 32 (the payload size),
        // byte 3 is 1, byte 4 is the auth type, and the data starts at byte 20. Only one size byte
        // is written.
        byte[] p = Arrays.copyOf(new byte[] {(byte) (16 + data.length), 0, 0, 1, (byte) authType}, 20 + data.length);
        System.arraycopy(data, 0, p, 20, data.length);
        return p;
    }

    private static byte[] aes(boolean encrypt, byte[] in, byte[] key) {
        // Handles a single 16-byte block in 128-bit mode; the input must be at least 16 bytes
        // long, and the key is passed together with its own length.
        byte[] out = new byte[16];
        if (encrypt)
            AESCodec.AES_Encrypt(128, in, 16, key, key.length, out);
        else
            AESCodec.AES_Decrypt(128, in, 16, key, key.length, out);
        return out;
    }

    /** A sensor camera on the PPPP stand-in: it takes this password's auth; other requests go to requests. */
    public static PPPP_APIs.CameraEnd sensorCamera(byte[] password, byte[] challenge, byte[] sessionKey,
                                                   BlockingQueue<byte[]> requests) {
        return (link, channel, data) -> {
            // Byte 3 holds the packet type, where 6 is an auth request and 1 is an auth packet
            // that carries the proof.
            if (data[3] == 6) // AUTH REQ
                link.write(channel, authPacket(0, challenge));
            else if (data[3] == 1) {
                // The proof at bytes 20 to 35 must equal the challenge encrypted under the
                // password. Auth type 1 then carries the encrypted session key, while type 2 with
                // no data is a refusal.
                boolean proof = Arrays.equals(aes(true, challenge, password), Arrays.copyOfRange(data, 20, 36));
                link.write(channel, proof ? authPacket(1, aes(true, sessionKey, password)) : authPacket(2, new byte[0]));
            } else
                requests.add(data);
        };
    }

    @Test
    public void passwordAuthGivesTheSessionKeyThatEncryptsTheStreamRequest() throws Exception {
        String did = "TEST-000002-ABCDE";
        byte[] password = "1234abcd".getBytes();
        byte[] challenge = "challenge-16byte".getBytes();
        byte[] sessionKey = "session-key-16by".getBytes();
        BlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
        // Routes this did to the fake camera; the finally block detaches it by passing null, so
        // that no later connection reaches it.
        PPPP_APIs.attach(did, sensorCamera(password, challenge, sessionKey, requests));
        CountDownLatch connected = new CountDownLatch(1);
        ZenreLinDevice device = new ZenreLinDevice(did, "ZenreLin", new String(password));
        device.connect(new DeviceListener() {
            public void onConnected(BaseDevice dev) {
                connected.countDown();
            }

            public void onConnectFailed(BaseDevice dev, ErrorCode errorCode) {
            }

            public void onModelReady(BaseDevice dev) {
            }
        });
        try {
            assertTrue(connected.await(5, TimeUnit.SECONDS));
            byte[] start = requests.poll(5, TimeUnit.SECONDS);
            assertNotNull(start);
            assertEquals(4, start[3]); // IOCTRL
            // Bytes 4 to 19 of the request form one AES block under the session key, and the first
            // byte of the decrypted block is the command.
            byte[] head = aes(false, Arrays.copyOfRange(start, 4, 20), sessionKey);
            assertEquals(0x05, head[0]); // start stream
        } finally {
            device.disconnect();
            PPPP_APIs.attach(did, null);
        }
    }
}
