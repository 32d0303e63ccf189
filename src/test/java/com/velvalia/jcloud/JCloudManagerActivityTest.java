/*
 * Drives JCloudManagerActivity's account screens through sign-up, e-mail verification, sign-in,
 * sign-out, password reset, the privacy page and an unreachable server, against a JCloudServer on
 * 127.0.0.1. The tests read the server's accounts, mails and sessions maps directly to check what
 * each screen step did on the server side. Every UI helper goes through current(), so pending
 * main-thread work is drained before each click or text entry. Network replies arrive on other
 * threads, so steps that depend on them wait with waitFor rather than a single idle.
 */
package com.velvalia.jcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import app.network.JCloudServer;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.jcloud.page.userlogin.AccountSettingHomeFragment;
import com.velvalia.jcloud.page.userlogin.EmailVerifyFragment;
import com.velvalia.jcloud.page.userlogin.LoginSession;
import com.velvalia.jcloud.page.userlogin.PrivacyPolicyFragment;
import com.velvalia.jcloud.page.userlogin.SignInFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The JCloud account jobs through JCloudManagerActivity against the JCloud stand-in (stubs/app/network/JCloudServer) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JCloudManagerActivityTest {
    private JCloudServer server;
    private JCloudManagerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs first so singletons kept by an earlier test are reset before the server and
        // activity are created.
        app.camera.AppSingletons.reset();
        server = new JCloudServer();
        // url() is called before the activity is built, and tearDown clears the jcloud.url
        // property, so each test starts against its own server.
        server.url();
        activity = Robolectric.buildActivity(JCloudManagerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("jcloud.url");
    }

    private Fragment current() {
        // Idling the main looper first lets queued fragment transactions commit, so the fragment
        // found is the one now on screen and not the one before the last click.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.jcloud_container);
    }

    private void click(int id) {
        current().getView().findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) current().getView().findViewById(id)).setText(text);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s, and idles the looper between polls so
     * replies posted from background threads are handled. A condition still false at the end fails
     * the test through the final assert.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void signIn(String email, String password) {
        type(R.id.userSignInEditTextSignInInputEmail, email);
        type(R.id.userSignInEditTextSignInInputPwd, password);
        click(R.id.userSignInButtonSignIn);
    }

    /**
     * Starts from the home screen's login button and ends once the e-mail verification page shows,
     * which only follows a sign-up the server accepted.
     */
    private void signUp() throws Exception {
        click(R.id.buttonLogin);
        click(R.id.userSignInButtonSignUp);
        type(R.id.userSignInEditTextSignUpName, "Ann");
        type(R.id.userSignInEditTextSignUpLastName, "Lee");
        type(R.id.userSignInEditTextSignUpInputEmail, "ann@example.com");
        type(R.id.userSignInEditTextSignUpInputPwd, "secret1");
        click(R.id.userSignUpButtonSignUp);
        waitFor(() -> current() instanceof EmailVerifyFragment);
    }

    @Test
    public void signUpVerifySignInAndOut() throws Exception {
        signUp();
        // The server stores the account under its e-mail with the names and password typed on the
        // sign-up form.
        JCloudServer.Account ann = server.accounts.get("ann@example.com");
        assertEquals("Ann Lee secret1", ann.firstName + " " + ann.lastName + " " + ann.password);
        // Clearing the mails means the link opened below must come from the resend click and not
        // from the sign-up mail.
        server.mails.clear();
        click(R.id.userEmailVerifyButtonResend);
        waitFor(() -> current() instanceof SignInFragment);
        assertEquals(activity.getString(R.string.user_login_email_verify_send_success), ShadowToast.getTextOfLatestToast());

        signIn("ann@example.com", "secret1");
        // Signing in before the link is opened must fail: the toast carries the server's message
        // and the result dialog shows the format-error title.
        waitFor(() -> "e-mail not verified".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.user_login_sign_in_msg_dialog_email_format_error_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.userLoginDialogResultTip)).getText().toString());
        // Opening the mailed URL verifies the account on the server; reading the whole body makes
        // sure the request has completed before the second sign-in.
        try (InputStream link = new URL(server.mails.get("ann@example.com")).openStream()) {
            link.readAllBytes();
        }
        signIn("ann@example.com", "secret1");
        waitFor(() -> current() instanceof AccountSettingHomeFragment && LoginSession.getInstance().isLoggedIn());
        assertEquals("ann@example.com", ((TextView) current().getView().findViewById(R.id.accountEmail)).getText().toString());
        // The session's DID is the server's account id.
        assertEquals(ann.id, LoginSession.getInstance().getDid());
        assertEquals(1, server.sessions.size());

        click(R.id.buttonSignOut);
        waitFor(() -> current() instanceof SignInFragment);
        // Sign-out must also end the session on the server, not only locally.
        assertTrue(server.sessions.isEmpty());
        assertFalse(LoginSession.getInstance().isLoggedIn());
    }

    @Test
    public void forgotPasswordMailsANewOneToAKnownAccount() throws Exception {
        signUp();
        click(R.id.userEmailVerifyButtonBackToSignIn);
        click(R.id.userSignInTextViewForget);
        // The padding spaces and the unknown address together must still yield the not-found
        // toast.
        type(R.id.userSignInEditTextForgetPasswordInputEmail, " bob@example.com ");
        click(R.id.userForgotButtonReset);
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.user_forgot_pwd_not_found)));
        type(R.id.userSignInEditTextForgetPasswordInputEmail, "ann@example.com");
        click(R.id.userForgotButtonReset);
        // After the reset the mail to the known account ends with the password the server now
        // stores for it, so the mailed password and the account's password match.
        waitFor(() -> server.mails.get("ann@example.com").endsWith(server.accounts.get("ann@example.com").password));
    }

    @Test
    public void signUpShowsThePrivacyPolicy() {
        click(R.id.buttonLogin);
        click(R.id.userSignInButtonSignUp);
        click(R.id.userSignUpTextViewPolicy);
        WebView page = current().getView().findViewById(R.id.webViewGPL);
        assertTrue(current() instanceof PrivacyPolicyFragment);
        // The policy comes from a bundled asset page, so this test needs no server reply and does
        // not wait.
        assertEquals("file:///android_asset/jcloud-gdpr/gdpr.htm", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void unreachableServerShowsNetworkError() throws Exception {
        // With the server stopped before sign-in, the request fails and the generic network-error
        // toast appears.
        server.stop();
        click(R.id.buttonLogin);
        signIn("ann@example.com", "secret1");
        waitFor(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
