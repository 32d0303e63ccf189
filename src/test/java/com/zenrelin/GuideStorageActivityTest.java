package com.zenrelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.atomslabs.camsees.gcm.R;
import com.zenrelin.wizard.CloudStorageWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First-setup cloud storage: "yes" opens the storage portal's sign-in page in CloudStorageWeb. */
@RunWith(RobolectricTestRunner.class)
public class GuideStorageActivityTest {
    @Test
    public void yesOpensTheStoragePortalInTheWebScreen() {
        // The camera just set up, as the sensor-camera setup leaves it in the session.
        JswOmgWebController session = WebCredentials.getInstance(RuntimeEnvironment.getApplication());
        session.setAccountName("ZenreLin-123456");
        session.setDeviceId("ZLIN-123456-ABCDE");
        session.setPassword("123456");
        GuideStorageActivity guide = Robolectric.buildActivity(GuideStorageActivity.class).setup().get();
        guide.findViewById(R.id.btnYes).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(CloudStorageWeb.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("loadUrl");
        assertTrue(url, url.contains("PortalLoginNew.aspx?did=ZLIN-123456-ABCDE&code=") && url.endsWith("&name=ZenreLin-123456"));

        CloudStorageWeb web = Robolectric.buildActivity(CloudStorageWeb.class, next).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
