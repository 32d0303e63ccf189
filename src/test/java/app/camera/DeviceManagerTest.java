/*
 * Robolectric tests of DeviceManager with three cameras stored in a freshly recreated database:
 * list order and per-camera fields survive a save and reload, reconnectAll follows the active
 * network, and push registration is checked against a local HttpServer. The camera list is static
 * in DeviceManager, so setUp resets the singletons before init.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private static final String[] DIDS = {"AAAA-000001-BBBBB", "CCCC-000002-DDDDD", "EEEE-000003-FFFFF"};
    private Context context;
    private DeviceManager manager;

    /** As ActivityMain.onCreate and ActivitySetting do: init, then cameras stored by the settings screen. */
    @Before
    public void setUp() {
        AppSingletons.reset();
        context = RuntimeEnvironment.getApplication();
        manager = DeviceManager.getInstance(context);
        manager.init(new Handler(Looper.getMainLooper()), "127.0.0.1");
        // Recreating the tables removes earlier tests' rows before the three inserts.
        CameraDatabase.recreateTables(context);
        for (String did : DIDS) {
            // The DID's first letter makes the name and password: the first DID gives "cam A" and
            // "pwdA".
            CameraDatabase.insertCamera(context, "cam " + did.charAt(0), did, "pwd" + did.charAt(0));
        }
        manager.reloadCameras(true);
    }

    @After
    public void tearDown() {
        // The push URL property is process-wide, so leaving it set would reach later tests.
        System.clearProperty("push.server.url");
        manager.disconnectAll(false);
    }

    private List<String> dids() {
        List<String> dids = new ArrayList<>();
        for (CameraDevice camera : manager.getCameras()) {
            dids.add(camera.getDeviceId());
        }
        return dids;
    }

    /** The list reordered by drag is saved and loads back in that order, with names, passwords and admin password. */
    @Test
    public void savedOrderLoadsBack() {
        assertEquals(List.of(DIDS), dids());
        // getCameras returns the manager's own list, so removing and inserting here reorders the
        // manager itself: E, A, C.
        CameraDevice last = manager.getCameras().remove(2);
        manager.getCameras().add(0, last);
        // Index 1 is now camera A, which gets the admin password and the push flag.
        DeviceManager.updateAdminPassword(context, "admin9", DeviceManager.getCameraAt(1));
        DeviceManager.getCameraAt(1).setPushMapped(1); // push mapped (reserv3), as toCamera sets it
        manager.saveCamerasToDb();

        // reloadCameras returns the number of cameras it read.
        assertEquals(3, manager.reloadCameras(true));
        assertEquals(List.of(DIDS[2], DIDS[0], DIDS[1]), dids());
        CameraDevice first = DeviceManager.getCameraAt(0);
        assertEquals("cam E", first.getName());
        assertEquals("pwdE", first.getPassword());
        // The admin password was read from the intercom amplification column.
        assertEquals("admin9", DeviceManager.getCameraAt(1).getAdminPassword());
        // A camera never given an admin password reads back as an empty string, not null.
        assertEquals("", first.getAdminPassword());
        // reserv3 is the push flag, not the direct/relay mode shown in the list.
        assertEquals(1, DeviceManager.getCameraAt(1).getPushMapped());
        assertEquals(0, DeviceManager.getCameraAt(1).getSessionMode());
    }

    /** reconnectAll reports the network (it returned an unrelated flag, so always "no network"). */
    @Test
    public void reconnectAllReportsNetwork() {
        // Robolectric reports an active network by default, so the first call is true.
        assertTrue(manager.reconnectAll(false, false));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the same call return false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(manager.reconnectAll(false, false));
    }

    /**
     * Push: the token is registered with the server on this machine and each camera mapped; a reply
     * naming this token marks the camera mapped (reserv3), a reply with another token does not, and
     * an unauthorised camera is then not mapped again (|| / && precedence).
     */
    @Test
    public void pushMappingFollowsServerReplies() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 takes any free port; the URL built below reads the actual port from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            requests.add(query);
            // replaceAll with a whole-query pattern extracts one parameter; a query without it
            // comes back unchanged.
            String token = query.replaceAll(".*token=([^&]*).*", "$1");
            // A request without a did gets an empty DID, so its reply starts with a space.
            String did = query.contains("did=") ? query.replaceAll(".*did=([^&]*).*", "$1") : "";
            // The second camera is answered with a token other than the client's, so it must stay
            // unmapped.
            String reply = did + " " + (did.equals(DIDS[1]) ? "stale" : token) + " mapping is OK";
            byte[] body = reply.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Points push traffic at the local server through a system property, which tearDown
            // clears.
            System.setProperty("push.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/push");
            manager.setupGcm(context.getPackageName(), "http://unused", PushClient.SERVER_DEFAULT, "udid", false);
            // Up to 100 rounds of 50 ms wait for the third camera to be marked mapped, idling the
            // main looper so posted work runs.
            for (int i = 0; i < 100 && CameraDatabase.getReserved3(context, DIDS[2]) != 1; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Half a second more lets any further mapping request arrive, so the request count
            // checked below is final.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            server.stop(0);
        }
        // The first request the server sees carries the token PushClient holds.
        assertTrue(requests.get(0).contains("token=" + PushClient.getInstance().getToken()));
        assertEquals(1, CameraDatabase.getReserved3(context, DIDS[0]));
        assertEquals(0, CameraDatabase.getReserved3(context, DIDS[1]));
        // Exactly one reg_mapping for the second camera shows it is not asked again after its
        // stale reply.
        assertEquals(1, requests.stream().filter(q -> q.startsWith("cmd=reg_mapping") && q.contains(DIDS[1])).count());
    }
}
