package com.zenrelin.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.atomslabs.camsees.gcm.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

/** ZenreLin sensor-camera setup: the home Wi-Fi goes to the camera's setup address (here 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class NewSetupCameraActivityTest {
    private HttpServer camera;
    private final StringBuffer posted = new StringBuffer();

    @Before
    public void setUp() throws Exception {
        camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        camera.createContext("/setsta", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                posted.append(body);
            }
            byte[] reply = "FAIL".getBytes();
            exchange.sendResponseHeaders(500, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        camera.start();
        System.setProperty("zenrelin.setup.host", "127.0.0.1:" + camera.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty("zenrelin.setup.host");
        camera.stop(0);
    }

    @Test
    public void aCameraRefusingTheHomeWifiEndsOnTheFailScreen() throws Exception {
        NewSetupCameraActivity activity = Robolectric.buildActivity(NewSetupCameraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.editNetwork)).setText("HomeNet");
        ((EditText) form.findViewById(R.id.editPassword)).setText("secret1");
        form.findViewById(R.id.btnNext).performClick();

        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SetupCameraFailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("errorCode", 0));
        assertTrue(posted.toString().contains("HomeNet") && posted.toString().contains("secret1"));
    }
}
