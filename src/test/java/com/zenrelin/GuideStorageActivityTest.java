/*
 * Runs the first-setup storage flow end to end against a local portal server and a local sign-in
 * server, with one member registered and the camera's account name, device id and password put in
 * the shared session. Clicking yes starts CloudStorageWeb. Each form on that screen is then posted
 * straight to the server the WebView last loaded, and each URL that comes back is handed to the
 * screen's WebView client, as if the page had navigated there. The test checks three things: a
 * wrong password shows the form again, the right one records the camera's owner, and the drive
 * picked on the list page is recorded before CloudSetupCompleteActivity starts.
 */
package com.zenrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.atomslabs.camsees.gcm.R;
import com.zenrelin.wizard.CloudSetupCompleteActivity;
import com.zenrelin.wizard.CloudStorageWeb;
import com.zenrelin.wizard.OAuthServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First-setup cloud storage: "yes" opens the storage portal's sign-in in CloudStorageWeb; signing in enrols the camera, its drive is
 * authorised in the page (portal stand-in OmguardServer, sign-in stand-in OAuthServer on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class GuideStorageActivityTest {
    @Before
    public void dropEarlierTestsSingletons() {
        // Clears the app-wide singletons, so that the session credentials and callbacks of an
        // earlier test are not carried into this one.
        app.camera.AppSingletons.reset();
    }

    @Test
    public void yesOpensTheStoragePortalSigningInEnrolsTheCameraAndItsDriveIsAuthorised() throws Exception {
        OmguardServer portal = new OmguardServer();
        // Only the side effect of url() matters here; its return value is not used.
        portal.url();
        OAuthServer signIn = new OAuthServer();
        signIn.url();
        // Registers the member with password "pw" and no camera, so the owner recorded below can
        // only come from the enrolment that sign-in performs.
        WebLoginActivityTest.member(portal, "ann@example.com", null);
        // The camera just set up, as the sensor-camera setup leaves it in the session.
        JswOmgWebController session = WebCredentials.getInstance(RuntimeEnvironment.getApplication());
        session.setAccountName("ZenreLin-123456");
        session.setDeviceId("ZLIN-123456-ABCDE");
        session.setPassword("123456");
        GuideStorageActivity guide = Robolectric.buildActivity(GuideStorageActivity.class).setup().get();
        guide.findViewById(R.id.btnYes).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(CloudStorageWeb.class.getName(), next.getComponent().getClassName());

        CloudStorageWeb web = Robolectric.buildActivity(CloudStorageWeb.class, next).setup().get();
        // A wrong password gives no redirect, so submit returns the page body, which still holds
        // the sign-in form.
        assertTrue(WebLoginActivityTest.submit(web, "email=ann%40example.com&password=bad").contains("<form"));
        // The right password answers with a redirect, so submit returns the resolved Location,
        // which is the portal's list page.
        String list = WebLoginActivityTest.submit(web, "email=ann%40example.com&password=pw");
        assertEquals("ann@example.com", portal.owners.get("ZLIN-123456-ABCDE"));
        WebView webView = web.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client must claim the URL and load it into the WebView, because the next submit
        // posts to whatever page was loaded last.
        assertTrue(client.shouldOverrideUrlLoading(webView, list));
        assertEquals(list, shadowOf(webView).getLastLoadedUrl());
        // An empty post to the list page returns its HTML, and the group captures the href of the
        // link whose text is the drive's name.
        Matcher drive = Pattern.compile("href=\"([^\"]*)\">Google Drive<").matcher(WebLoginActivityTest.submit(web, ""));
        assertTrue(drive.find());
        assertTrue(client.shouldOverrideUrlLoading(webView, drive.group(1))); // the sign-in's consent, in the page
        assertTrue(client.shouldOverrideUrlLoading(webView, WebLoginActivityTest.submit(web, ""))); // the portal's callback
        // The outcome is not asserted because this step ends by starting the next screen, which is
        // checked below.
        client.shouldOverrideUrlLoading(webView, WebLoginActivityTest.submit(web, "")); // its set-up-done page
        assertEquals(CloudSetupCompleteActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Google Drive", portal.drives.get("ZLIN-123456-ABCDE"));
        assertEquals("ann@example.com", WebCredentials.getWebAccount(web));
        session.clear(); // lets the login that saving started end
        portal.stop();
        signIn.stop();
    }
}
