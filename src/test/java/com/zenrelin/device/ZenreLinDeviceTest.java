package com.zenrelin.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.p2p.pppp_api.PPPP_APIs;
import com.sun.net.httpserver.HttpServer;
import com.syrevio.util.AESCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ZenreLinDeviceTest {
    private volatile int status;
    private volatile String answer;
    private final StringBuilder posted = new StringBuilder();

    @Test
    public void wifiCredentialsArePostedToTheSetupHost() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/setsta", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                posted.append(body);
            }
            byte[] reply = answer.getBytes();
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.setProperty("zenrelin.setup.host", "127.0.0.1:" + server.getAddress().getPort());
        try {
            status = 200;
            answer = "SUCCESS";
            assertTrue(ZenreLinDevice.setWifiHttp("HomeNet", "secret1"));
            assertTrue(posted.toString().contains("\r\n\r\nHomeNet\r\n"));
            assertTrue(posted.toString().contains("\r\n\r\nsecret1\r\n"));
            assertTrue(ZenreLinDevice.setWifiOkHttp("HomeNet", "secret1"));
            answer = "FAIL";
            assertFalse(ZenreLinDevice.setWifiHttp("HomeNet", "secret1"));
            status = 500;
            assertFalse(ZenreLinDevice.setWifiOkHttp("HomeNet", "secret1"));
        } finally {
            System.clearProperty("zenrelin.setup.host");
            server.stop(0);
        }
    }

    /** An auth packet: 4-byte head (payload size, stream type 1), 16-byte auth head, data. */
    private static byte[] authPacket(int authType, byte[] data) {
        byte[] p = Arrays.copyOf(new byte[] {(byte) (16 + data.length), 0, 0, 1, (byte) authType}, 20 + data.length);
        System.arraycopy(data, 0, p, 20, data.length);
        return p;
    }

    private static byte[] aes(boolean encrypt, byte[] in, byte[] key) {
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
            if (data[3] == 6) // AUTH REQ
                link.write(channel, authPacket(0, challenge));
            else if (data[3] == 1) {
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
            byte[] head = aes(false, Arrays.copyOfRange(start, 4, 20), sessionKey);
            assertEquals(0x05, head[0]); // start stream
        } finally {
            device.disconnect();
            PPPP_APIs.attach(did, null);
        }
    }
}
