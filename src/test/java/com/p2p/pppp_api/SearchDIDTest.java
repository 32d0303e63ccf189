/*
 * Checks a LAN search end to end over UDP on the loopback address. A local socket plays the camera
 * and answers a query starting with WAI0 with a WAI1 reply built by the reply helper. SearchDID
 * then reports the DID, model name and IP address it read from that reply. System properties point
 * the search at the local socket and are cleared afterwards.
 */
package com.p2p.pppp_api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchDIDTest {
    /** A plain "WAI1" reply: DID at 16, model name at 48, words XOR-ing to all ones (checksum 0). */
    public static byte[] reply(String did, String model) {
        // 124 bytes: magic at 0, a length byte at 4, the DID from 16, the model from 48, and the
        // last four bytes as checks over four columns.
        byte[] r = new byte[124];
        System.arraycopy("WAI1".getBytes(), 0, r, 0, 4);
        r[4] = (byte) r.length;
        System.arraycopy(did.getBytes(), 0, r, 16, did.length());
        System.arraycopy(model.getBytes(), 0, r, 48, model.length());
        // The check byte is still 0 when its column is XORed, so setting it to 0xFF XOR the other
        // column bytes makes the whole column XOR to 0xFF; a column of only zeros gets 0xFF.
        for (int col = 0; col < 4; col++) {
            byte x = (byte) 0xFF;
            for (int i = col; i < r.length; i += 4)
                x ^= r[i];
            r[120 + col] = x;
        }
        return r;
    }

    @Test
    public void lanSearchAnsweredFromLocalhostFindsTheCamera() throws Exception {
        List<String> found = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is passed on through searchdid.port.
        try (DatagramSocket camera = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("searchdid.address", "127.0.0.1");
            System.setProperty("searchdid.port", String.valueOf(camera.getLocalPort()));
            // The thread answers one query only; a query that does not start with WAI0, or any
            // exception, ends it without a reply, and found then stays empty.
            Thread answer = new Thread(() -> {
                try {
                    DatagramPacket query = new DatagramPacket(new byte[32], 32);
                    camera.receive(query);
                    if (new String(query.getData(), 0, 4).equals("WAI0")) {
                        byte[] r = reply("TEST-000003-ABCDE", "WAPP-TEST");
                        camera.send(new DatagramPacket(r, r.length, query.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            answer.start();
            // setTimeout(500) bounds the wait, and the callback adds one line per result in the
            // form DID, model, IP.
            SearchDID.geInstance(RuntimeEnvironment.getApplication()).setTimeout(500).searchLAN(1,
                    results -> {
                        for (SearchLAN_Result r : results)
                            found.add(r.getDevId() + " " + r.getModelName() + " " + r.getIPAddr());
                    }, true, false);
            // join waits at most one second, so a thread stuck in receive cannot hang the test;
            // the socket closes when the try block ends.
            answer.join(1000);
        } finally {
            System.clearProperty("searchdid.address");
            System.clearProperty("searchdid.port");
        }
        assertEquals(List.of("TEST-000003-ABCDE WAPP-TEST 127.0.0.1"), found);
    }
}
