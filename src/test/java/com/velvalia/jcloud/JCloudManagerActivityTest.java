package com.velvalia.jcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;
import com.sun.net.httpserver.HttpServer;
import com.velvalia.jcloud.page.userlogin.AccountSettingHomeFragment;
import com.velvalia.jcloud.page.userlogin.EmailVerifyFragment;
import com.velvalia.jcloud.page.userlogin.LoginSession;
import com.velvalia.jcloud.page.userlogin.SignInFragment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The JCloud account jobs through JCloudManagerActivity against a JCloud server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JCloudManagerActivityTest {
    private HttpServer server;
    private final List<String> paths = new ArrayList<>();
    private final List<JSONObject> bodies = new ArrayList<>();
    private volatile int status = 200;
    private volatile String reply = "{}";
    private JCloudManagerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                bodies.add(new JSONObject(body));
            } catch (Exception e) {
                bodies.add(null);
            }
            paths.add(exchange.getRequestURI().getPath());
            byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.setProperty("jcloud.url", "http://127.0.0.1:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(JCloudManagerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("jcloud.url");
    }

    private Fragment current() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.jcloud_container);
    }

    private void click(int id) {
        current().getView().findViewById(id).performClick();
    }

    private void type(int id, String text) {
        ((EditText) current().getView().findViewById(id)).setText(text);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void signIn(String email, String password) {
        click(R.id.buttonLogin);
        type(R.id.userSignInEditTextSignInInputEmail, email);
        type(R.id.userSignInEditTextSignInInputPwd, password);
        click(R.id.userSignInButtonSignIn);
    }

    @Test
    public void signInThenSignOut() throws Exception {
        reply = "{\"Data\":{\"_id\":\"u7\"}}";
        signIn("ann@example.com", "secret1");
        waitFor(() -> current() instanceof AccountSettingHomeFragment && LoginSession.getInstance().isLoggedIn());
        assertEquals("/user/login", paths.get(0));
        assertEquals("ann@example.com", bodies.get(0).getString("email"));
        assertEquals("secret1", bodies.get(0).getString("password"));
        assertEquals("ann@example.com", ((TextView) current().getView().findViewById(R.id.accountEmail)).getText().toString());
        assertEquals("u7", LoginSession.getInstance().getDid());

        click(R.id.buttonSignOut);
        waitFor(() -> current() instanceof SignInFragment);
        assertEquals("/user/logout", paths.get(1));
        assertFalse(LoginSession.getInstance().isLoggedIn());
    }

    @Test
    public void signInErrorShowsDialogAndServerText() throws Exception {
        status = 401;
        reply = "{\"ErrorCode\":3,\"ErrorDesc\":\"wrong password\"}";
        signIn("ann@example.com", "bad");
        waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.user_login_sign_in_msg_dialog_email_format_error_title),
                ((TextView) dialog.findViewById(R.id.userLoginDialogResultTip)).getText().toString());
        assertFalse(LoginSession.getInstance().isLoggedIn());
    }

    @Test
    public void signUpSendsFieldsInOrderAndResendsTheLink() throws Exception {
        click(R.id.buttonLogin);
        click(R.id.userSignInButtonSignUp);
        type(R.id.userSignInEditTextSignUpName, "Ann");
        type(R.id.userSignInEditTextSignUpLastName, "Lee");
        type(R.id.userSignInEditTextSignUpInputEmail, "ann@example.com");
        type(R.id.userSignInEditTextSignUpInputPwd, "secret1");
        click(R.id.userSignUpButtonSignUp);
        waitFor(() -> current() instanceof EmailVerifyFragment);
        JSONObject signUp = bodies.get(0);
        assertEquals("/user/activation", paths.get(0));
        assertEquals("ann@example.com", signUp.getString("email"));
        assertEquals("Ann", signUp.getString("first_name"));
        assertEquals("Lee", signUp.getString("last_name"));

        click(R.id.userEmailVerifyButtonResend);
        waitFor(() -> current() instanceof SignInFragment);
        assertEquals("/user/verification_link", paths.get(1));
        assertEquals(signUp.getString("third_party_id"), bodies.get(1).getString("third_party_id"));
        assertEquals(activity.getString(R.string.user_login_email_verify_send_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordForUnknownAccount() throws Exception {
        status = 404;
        reply = "{\"ErrorCode\":4,\"ErrorDesc\":\"no such account\"}";
        click(R.id.buttonLogin);
        click(R.id.userSignInTextViewForget);
        type(R.id.userSignInEditTextForgetPasswordInputEmail, " bob@example.com ");
        click(R.id.userForgotButtonReset);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("/user/forgot_password", paths.get(0));
        assertEquals("bob@example.com", bodies.get(0).getString("email"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.user_forgot_pwd_not_found)));
    }

    @Test
    public void unreachableServerShowsNetworkError() throws Exception {
        server.stop(0);
        signIn("ann@example.com", "secret1");
        waitFor(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
