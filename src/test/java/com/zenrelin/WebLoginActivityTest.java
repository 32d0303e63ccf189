package com.zenrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.atomslabs.camsees.gcm.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web account sign-in screen: sign in, enrol the camera, then the device list, against 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginActivityTest {
    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/AppAPI/", exchange -> {
            String page = exchange.getRequestURI().getPath();
            String xml = page.endsWith("APImRefreshOtp.ashx") ? "<R><CodeNo>1</CodeNo><OTP>otp1</OTP></R>" : "<R><CodeNo>1</CodeNo></R>";
            byte[] answer = xml.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
        });
        server.start();
        System.setProperty("omguard.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stop() { server.stop(0); }

    @Test
    public void signInEnrolsAndOpensTheDeviceList() throws Exception {
        WebLoginActivity activity = Robolectric.buildActivity(WebLoginActivity.class).setup().get();
        WebCredentials.getInstance(activity).setDeviceId("ABC-123456-XYZ");
        WebCredentials.getInstance(activity).setAccountName("cam");
        ((EditText) activity.findViewById(R.id.editMail)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.editPassword)).setText("pw");
        activity.findViewById(R.id.btnSignin).performClick();
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(WebDevListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ann@example.com", WebCredentials.getWebAccount(activity));
    }
}
