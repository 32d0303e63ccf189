/*
 * Tests the web account screens (create, sign-in, forgotten password, manage, account data and
 * device list) against a local OmguardServer. It also holds static helpers that other tests reuse.
 * member registers an account. submit posts a form to the URL the screen's WebView last loaded and
 * returns either the page body or the redirect target. follow hands a URL to the WebView client
 * and reports which screen started. waitFor polls while idling the main looper. setUp resets the
 * singletons and starts the server, and tearDown clears the shared credentials before stopping it.
 */
package com.zenrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.ActivityMain;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The web account screens against the web account stand-in (stubs/com/zenrelin/OmguardServer) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebLoginActivityTest {
    private OmguardServer server;

    @Before
    public void setUp() throws Exception {
        app.camera.AppSingletons.reset();
        server = new OmguardServer();
        server.url();
    }

    @After
    public void tearDown() {
        WebCredentials.getInstance(RuntimeEnvironment.getApplication()).clear(); // lets a login in progress end
        server.stop();
    }

    /** A member of the web account stand-in with password "pw", owning the camera did when one is given. */
    public static OmguardServer.Account member(OmguardServer server, String email, String did) {
        OmguardServer.Account account = new OmguardServer.Account();
        // Every account made by this helper has the fixed password "pw", which callers then
        // submit.
        account.password = "pw";
        server.accounts.put(email, account);
        if (did != null) {
            server.owners.put(did, email);
        }
        return account;
    }

    /** Submits the form of the page the screen's WebView shows, as the page would; the page it leads to. */
    public static String submit(Activity activity, String form) throws IOException {
        // The last URL loaded into the WebView serves as the form's action, so the screen must
        // already have loaded its page.
        String page = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so that the Location can be returned and then handed to the
        // WebView client.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        // Setting doOutput makes this a POST, and the form string is written as the raw UTF-8
        // body.
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            String location = connection.getHeaderField("Location");
            // A relative Location is resolved against the page's URL into an absolute one; when
            // there is no Location, the body is read as UTF-8 text.
            return location == null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : new URL(new URL(page), location).toString();
        }
    }

    /** Hands a link of the page to the screen's WebView client; the screen it starts. */
    static String follow(Activity activity, String link) {
        WebView webView = activity.findViewById(R.id.webview);
        // The client must claim the link, and idling the main looper runs the work it posted, so
        // that the started activity gets recorded.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Runs up to 500 rounds of a 10 ms sleep followed by a main looper idle, about 5 seconds in
     * all. This lets results posted to the main thread by background work be delivered. The test
     * fails if the supplier still gives null at the end.
     */
    public static <T> T waitFor(Supplier<T> result) throws InterruptedException {
        T value = null;
        for (int i = 0; i < 500 && value == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            value = result.get();
        }
        assertNotNull(value);
        return value;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog exists or it has been dismissed, so waitFor keeps polling.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void createdAccountSignsInAndEnrolsTheCamera() throws Exception {
        WebCreateActivity create = Robolectric.setupActivity(WebCreateActivity.class);
        // A successful create post redirects, and the create screen's client turns that redirect
        // into a start of WebLoginActivity.
        assertEquals(WebLoginActivity.class.getName(), follow(create, submit(create, "email=ann%40example.com&password=pw1&name=Ann")));

        WebLoginActivity login = Robolectric.setupActivity(WebLoginActivity.class);
        // Sign-in enrols the camera whose device id and account name sit in the shared
        // credentials, so these are set before the click.
        WebCredentials.getInstance(login).setDeviceId("ABC-123456-XYZ");
        WebCredentials.getInstance(login).setAccountName("cam");
        ((EditText) login.findViewById(R.id.editMail)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.editPassword)).setText("pw1");
        // An expired account must produce the sign-in failure dialog and no enrolment.
        server.accounts.get("ann@example.com").expired = true;
        login.findViewById(R.id.btnSignin).performClick();
        // The supplier only gives a value once the dialog shows the expected failure text, so an
        // earlier dialog cannot satisfy it.
        assertEquals(login.getString(R.string.sc_signin_fail), waitFor(() -> login.getString(R.string.sc_signin_fail).equals(dialogMessage()) ? dialogMessage() : null));
        assertFalse(server.owners.containsKey("ABC-123456-XYZ"));

        server.accounts.get("ann@example.com").expired = false;
        login.findViewById(R.id.btnSignin).performClick();
        // Once the account is no longer expired, sign-in succeeds, enrols the camera and opens the
        // device list.
        assertEquals(WebDevListActivity.class.getName(), waitFor(() -> shadowOf(login).getNextStartedActivity()).getComponent().getClassName());
        assertEquals("ann@example.com", server.owners.get("ABC-123456-XYZ"));
        assertEquals("ann@example.com", WebCredentials.getWebAccount(login));
        server.drives.put("ABC-123456-XYZ", "Dropbox"); // its cloud drive authorised: the device list hands back to the main screen
        WebDevListActivity list = Robolectric.setupActivity(WebDevListActivity.class);
        assertEquals(ActivityMain.class.getName(), waitFor(() -> shadowOf(list).getNextStartedActivity()).getComponent().getClassName());
    }

    @Test
    public void memberResetsPasswordEditsDataListsDevicesAndSignsOut() throws Exception {
        OmguardServer.Account bob = member(server, "bob@example.com", "ABC-123456-XYZ");
        server.drives.put("ABC-123456-XYZ", "Dropbox");
        WebForgetActivity forget = Robolectric.setupActivity(WebForgetActivity.class);
        // For an unknown email the server gives no redirect, just a page saying there is no such
        // account.
        assertTrue(submit(forget, "email=nobody%40example.com").contains("No such account"));
        assertEquals(WebLoginActivity.class.getName(), follow(forget, submit(forget, "email=bob%40example.com")));
        // The reset mail must end with the value now in the account's password field, and that
        // value is used to sign in below.
        assertTrue(server.mails.get("bob@example.com").endsWith(bob.password));

        WebManageActivity manage = Robolectric.setupActivity(WebManageActivity.class);
        ((EditText) manage.findViewById(R.id.editMail)).setText("bob@example.com");
        ((EditText) manage.findViewById(R.id.editPassword)).setText(bob.password);
        manage.findViewById(R.id.btnSignin).performClick();
        assertEquals(WebDevListActivity.class.getName(), waitFor(() -> shadowOf(manage).getNextStartedActivity()).getComponent().getClassName());
        // The device list page shows the camera together with the name of its authorised drive.
        assertTrue(submit(Robolectric.setupActivity(WebDevListActivity.class), "").contains("<li>ABC-123456-XYZ Dropbox</li>"));

        WebAccountActivity account = Robolectric.setupActivity(WebAccountActivity.class);
        assertTrue(submit(account, "name=Bob+Lee").contains("Bob Lee"));
        // Loading about:blank from the account screen takes the user back to the manage screen.
        assertEquals(WebManageActivity.class.getName(), follow(account, "about:blank"));

        manage.findViewById(R.id.btnSignout).performClick();
        // Signing out drops the token and leaves the stored web account empty.
        assertFalse(WebCredentials.getInstance(manage).hasToken());
        assertEquals("", WebCredentials.getWebAccount(manage));
    }
}
