/*
 * Tests JswOmgWebController's login, enrolment, device-list and status calls against an in-process
 * HttpServer. The server answers each API page with a canned XML string and records the decoded
 * query that page received. The omguard.url system property points the controller at that server.
 * The callback sends every login and enrolment outcome into one blocking queue, so a test can wait
 * for results that arrive on another thread. Every test that needs a token signs in first through
 * login(), which also waits for the callback thread to end before it returns.
 */
package com.zenrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.lorsatec.utility.AesEncryptor;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web account calls of JswOmgWebController against an XML server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JswOmgWebControllerTest {
    private HttpServer server;
    /** The XML answer per API page, and the query each page got last. */
    private final Map<String, String> answers = new HashMap<>();
    private final Map<String, Map<String, String>> queries = new HashMap<>();
    /**
     * Each login or enrolment adds one entry, and tests poll it before the next call, so the queue
     * never nears its capacity of 4.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
    private JswOmgWebController controller;
    /**
     * Written on the callback thread and joined from the test thread; volatile makes that write
     * visible to the test thread.
     */
    private volatile Thread callbackThread;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/AppAPI/", exchange -> {
            // The page is the path after the context, so /AppAPI/APImRefreshOtp.ashx gives
            // APImRefreshOtp.ashx, and that string keys both maps.
            String page = exchange.getRequestURI().getPath().substring("/AppAPI/".length());
            Map<String, String> query = new HashMap<>();
            // The raw query is split before decoding, so an encoded '&' or '=' inside a value
            // stays part of that value; a key without '=' maps to null.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : null);
            }
            queries.put(page, query);
            byte[] answer = answers.get(page).getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which keeps the declared length equal to
            // the bytes written, even for non-ASCII answers.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // Port 0 let the system pick a free port; the real port is read back here so that the
        // controller's requests reach this server.
        System.setProperty("omguard.url", "http://127.0.0.1:" + server.getAddress().getPort());
        controller = new JswOmgWebController(RuntimeEnvironment.getApplication());
        controller.setCallback(new WebCallback() {
            // Success goes through onLoginFailure with SUCCESS, so every login outcome records its
            // thread and lands in the queue the same way.
            public void onLoginSuccess() { onLoginFailure(ResultCode.SUCCESS); }
            public void onLoginFailure(ResultCode result) {
                callbackThread = Thread.currentThread();
                results.add(result);
            }
            public void onEnrollSuccess() { results.add("enrolled"); }
            public void onEnrollFailure(ResultCode result) { results.add("enroll " + result); }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("omguard.url");
    }

    private Object login(String codeAnswer) throws InterruptedException {
        answers.put("APImRefreshOtp.ashx", "<Result>" + codeAnswer + "</Result>");
        controller.login("ann@example.com", "secret1");
        // Gives null if no callback arrives within 10 seconds, which then fails the caller's
        // assertion.
        Object result = results.poll(10, TimeUnit.SECONDS);
        callbackThread.join(); // the controller takes the next login once this one has ended
        return result;
    }

    @Test
    public void signInSendsTheEncryptedAccountAndKeepsTheOtp() throws Exception {
        assertEquals(ResultCode.SUCCESS, login("<CodeNo>1</CodeNo><OTP>otp42</OTP>"));
        String uid = queries.get("APImRefreshOtp.ashx").get("uid");
        // Decrypting the uid parameter with these AesEncryptor settings must give back the email,
        // which shows the account is sent encrypted.
        assertEquals("ann@example.com", new AesEncryptor("YOUR_AES_KEY", 256, "YOUR_AES_IV").decrypt(uid));
        assertTrue(controller.hasToken());
        assertEquals("otp42", controller.getToken());
        // The device list URL reuses the same encrypted uid and appends the OTP that login kept.
        assertTrue(controller.buildDidListUrl().endsWith("uid=" + uid + "&otp=otp42"));
    }

    @Test
    public void signInAnswersBecomeResultCodes() throws Exception {
        // CodeNo -2 maps to WRONG_ID_OR_PASSWORD and -3 to EXPIRED_ACCOUNT; a success code with an
        // empty OTP counts as HTTP_FAIL and leaves no token.
        assertEquals(ResultCode.WRONG_ID_OR_PASSWORD, login("<CodeNo>-2</CodeNo>"));
        assertEquals(ResultCode.EXPIRED_ACCOUNT, login("<CodeNo>-3</CodeNo>"));
        assertEquals(ResultCode.HTTP_FAIL, login("<CodeNo>1</CodeNo><OTP></OTP>"));
        assertFalse(controller.hasToken());
        // With the server stopped, the connection failure also comes back as HTTP_FAIL.
        server.stop(0);
        assertEquals(ResultCode.HTTP_FAIL, login("<CodeNo>1</CodeNo><OTP>x</OTP>"));
    }

    @Test
    public void enrolSendsTheCameraAndReadsTheCode() throws Exception {
        login("<CodeNo>1</CodeNo><OTP>otp42</OTP>");
        controller.setDeviceId("ABC-123456-XYZ");
        controller.setPassword("campw");
        answers.put("APImEnrollDID.ashx", "<Result><CodeNo>-2</CodeNo></Result>");
        controller.startEnroll();
        // On enrolment CodeNo -2 means ENROLLER_BY_OTHERS, which is a different meaning than the
        // same code has on login.
        assertEquals("enroll " + ResultCode.ENROLLER_BY_OTHERS, results.poll(10, TimeUnit.SECONDS));
        Map<String, String> query = queries.get("APImEnrollDID.ashx");
        assertEquals("ABC-123456-XYZ", query.get("did"));
        assertEquals("otp42", query.get("otp"));
        // The did and otp parameters are sent in plain form, while the camera password in pwd is
        // encrypted.
        assertEquals("campw", new AesEncryptor("YOUR_AES_KEY", 256, "YOUR_AES_IV").decrypt(query.get("pwd")));
    }

    @Test
    public void deviceListAndStatusAnswers() throws Exception {
        login("<CodeNo>1</CodeNo><OTP>otp42</OTP>");
        controller.setDeviceId("ABC-123456-XYZ");
        answers.put("APImGetDIDList.ashx", "<List><DID><ID>ABC-123456-XYZ</ID><IsGoogleAuthorized>No</IsGoogleAuthorized>"
                + "<IsDropboxAuthorized>Yes</IsDropboxAuthorized></DID></List>");
        // The result is 0 when the camera is listed with any drive authorised, and -2 when it is
        // listed with none.
        assertEquals(0, controller.checkDidBound());
        answers.put("APImGetDIDList.ashx", "<List><DID><ID>ABC-123456-XYZ</ID><IsGoogleAuthorized>No</IsGoogleAuthorized>"
                + "<IsDropboxAuthorized>No</IsDropboxAuthorized></DID></List>");
        assertEquals(-2, controller.checkDidBound());

        answers.put("APImGetDIDStatus.ashx", "<R><CodeNo>1</CodeNo><IsCloudAuthorized>Google Drive</IsCloudAuthorized></R>");
        // CodeNo 1 with an authorised drive gives 1, and CodeNo -1 comes back unchanged.
        assertEquals(1, controller.getDidStatus("ABC-123456-XYZ"));
        answers.put("APImGetDIDStatus.ashx", "<R><CodeNo>-1</CodeNo></R>");
        assertEquals(-1, controller.getDidStatus("ABC-123456-XYZ"));
        server.stop(0);
        // With the server down, the list check gives -1 and the status call gives -5.
        assertEquals(-1, controller.checkDidBound());
        assertEquals(-5, controller.getDidStatus("ABC-123456-XYZ"));
    }

    @Test
    public void portalDevicePageNeedsACamera() {
        controller.setDeviceId("");
        // An empty device id gives no management URL at all.
        assertNull(controller.getDeviceManagementUrl());
        controller.setDeviceId("ABC-123456-XYZ");
        controller.setModel("Cam 2");
        assertTrue(controller.getDeviceManagementUrl().contains("/Portal/PortalUserDIDList.aspx?"));
        assertTrue(controller.getOfflineDeviceUrl().contains("did=ABC-123456-XYZ&code="));
        // The model comes last and is form-encoded, so "Cam 2" is sent as "Cam+2".
        assertTrue(controller.getOfflineDeviceUrl().endsWith("&model=Cam+2"));
    }
}
