/*
 * Drives the cloud portal screen under Robolectric against two local HTTP servers, a portal and a
 * sign-in server, started fresh for each test. setUp signs a member in through WebCredentials,
 * sets the device id and camera password, then opens CloudSettingWeb on the device management URL.
 * The shadowed WebView loads nothing, so fetchLoaded fetches its last URL over HTTP itself. link
 * then picks an anchor out of that HTML, and follow hands the chosen URL to the screen's
 * WebViewClient. Each test walks through the portal pages this way and checks which activity the
 * screen starts.
 */
package com.zenrelin.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.atomslabs.camsees.gcm.R;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.OmguardServer;
import com.zenrelin.WebCredentials;
import com.zenrelin.WebLoginActivityTest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The cloud portal screen against the portal (OmguardServer) and sign-in (OAuthServer) stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CloudSettingWebTest {
    private static final String DID = "ABC-123456-XYZ";
    private OmguardServer portal;
    private OAuthServer signIn;
    private CloudSettingWeb screen;

    @Before
    public void setUp() throws Exception {
        // Called before anything else is built, so the credentials and screen below are created
        // after the reset.
        app.camera.AppSingletons.reset();
        portal = new OmguardServer();
        // The url() results are not used; link() later reads the portal's address from the
        // cloudportal.url system property instead.
        portal.url();
        signIn = new OAuthServer();
        signIn.url();
        // Uses the same e-mail and device id that the login and setDeviceId calls below use.
        WebLoginActivityTest.member(portal, "ann@example.com", DID);
        JswOmgWebController web = WebCredentials.getInstance(RuntimeEnvironment.getApplication());
        // Cleared before logging in, so a token left by another test can't satisfy the wait below
        // at once.
        web.clear();
        web.login("ann@example.com", "pw");
        // While no token exists the supplier returns null rather than false; the Google Drive
        // test's waitFor likewise gets null until its result appears.
        WebLoginActivityTest.waitFor(() -> web.hasToken() ? true : null);
        web.setDeviceId(DID);
        web.setPassword("campw");
        // Built only after login and device settings, because the loadUrl extra comes from
        // getDeviceManagementUrl of the signed-in controller.
        screen = Robolectric.buildActivity(CloudSettingWeb.class,
                new Intent().putExtra("loadUrl", web.getDeviceManagementUrl())).setup().get();
    }

    @After
    public void tearDown() {
        WebCredentials.getInstance(RuntimeEnvironment.getApplication()).clear(); // lets a login in progress end
        portal.stop();
        signIn.stop();
    }

    /** What the WebView fetches for the page it loaded last: the page, or where it is sent. */
    private String fetchLoaded() throws IOException {
        // Robolectric's WebView only records the URL it was asked to load, so the test fetches
        // that URL itself.
        String page = shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so a Location answer reaches the caller as a URL instead of
        // being fetched. getInputStream throws for a status of 400 or above, which fails the test.
        connection.setInstanceFollowRedirects(false);
        try (InputStream in = connection.getInputStream()) {
            String location = connection.getHeaderField("Location");
            return location == null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : new URL(new URL(page), location).toString();
        }
    }

    /**
     * Takes the first anchor whose text is exactly text, which is used as a regular expression,
     * and fails the test if there is none. For href="/later" the result is the cloudportal.url
     * property followed by /later; absolute hrefs are returned unchanged.
     */
    private String link(String page, String text) {
        Matcher m = Pattern.compile("href=\"([^\"]*)\">" + text + "<").matcher(page);
        assertTrue(m.find());
        return m.group(1).startsWith("/") ? System.getProperty("cloudportal.url") + m.group(1) : m.group(1);
    }

    private boolean follow(String url) {
        WebView webView = screen.findViewById(R.id.webview);
        // Calls the client directly, as the WebView would on a link click. True means the screen
        // took the URL itself instead of letting the WebView load it.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Runs what the client posted to the main looper, so activities it starts or finishes are
        // visible to the caller.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    @Test
    public void portalPagesLeadWhereTheCodeSays() throws Exception {
        String page = fetchLoaded();
        assertTrue(page.contains("<li>" + DID));
        assertTrue(follow(link(page, "Later")));
        Intent later = shadowOf(screen).getNextStartedActivity();
        assertEquals(AdvGuideStorageActivity.class.getName(), later.getComponent().getClassName());
        assertTrue(later.getBooleanExtra("add_camera", false));
        assertTrue(screen.isFinishing());
        assertTrue(follow(link(page, "Close")));
        // getNextStartedActivity removes each intent it returns, so this check only sees what
        // Close started.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void googleDriveSignInStoresTheTokenAndFinishesSetUp() throws Exception {
        // Installs a signed browser package and a resolve entry for browsable http and https view
        // intents, so package queries for such an intent find a browser.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.signatures = new Signature[] {new Signature("00")};
        shadowOf(screen.getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = browser.packageName;
        info.activityInfo.name = "Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), info);

        String page = fetchLoaded();
        assertTrue(follow(link(page, "Google Drive")));
        // Waits until the screen starts an activity for result. The authorize URL on the sign-in
        // server is the data of the intent in that activity's authIntent extra.
        ShadowActivity.IntentForResult auth = WebLoginActivityTest.waitFor(() -> shadowOf(screen).getNextStartedActivityForResult());
        Uri authorize = ((Intent) auth.intent.getParcelableExtra("authIntent")).getData();
        // Exactly one client has been registered with the sign-in server by this point.
        assertEquals(1, signIn.clients.size());

        shadowOf(screen).receiveResult(auth.intent, Activity.RESULT_CANCELED, null);
        assertTrue(fetchLoaded().contains("not authorised"));
        assertFalse(portal.tokens.containsKey(DID));

        // Fetching the authorize URL without following redirects puts, in Location, the redirect a
        // browser would pass back to the app. That URI becomes the data of the OK result.
        HttpURLConnection consent = (HttpURLConnection) new URL(authorize.toString()).openConnection();
        consent.setInstanceFollowRedirects(false);
        String redirect = consent.getHeaderField("Location");
        shadowOf(screen).receiveResult(auth.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(redirect)));
        // After success the loaded page answers with a redirect, so fetchLoaded returns the target
        // URL, and following it leads to the setup-complete screen.
        assertTrue(follow(fetchLoaded()));
        assertEquals(CloudSetupCompleteActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Google Drive", portal.drives.get(DID));
        // The token the portal stored for the device is one the sign-in server issued for google.
        assertEquals("google", signIn.tokens.get(portal.tokens.get(DID)));
        assertEquals("ann@example.com", WebCredentials.getWebAccount(screen));
    }

    @Test
    public void storageGuideOpensTheMemberPageAndSignsOut() throws Exception {
        // The guide's Yes button starts CloudSettingWeb, and the screen built from that intent
        // replaces the one from setUp.
        AdvGuideStorageActivity guide = Robolectric.setupActivity(AdvGuideStorageActivity.class);
        guide.findViewById(R.id.btnYes).performClick();
        screen = Robolectric.buildActivity(CloudSettingWeb.class, shadowOf(guide).getNextStartedActivity()).setup().get();
        // A name input marks the member page rather than the device management page.
        assertTrue(fetchLoaded().contains("<input name=\"name\">"));
        guide.findViewById(R.id.btnSignout).performClick();
        assertFalse(WebCredentials.getInstance(guide).hasToken());
        assertEquals("", WebCredentials.getWebAccount(guide));
        assertTrue(guide.isFinishing());
    }
}
