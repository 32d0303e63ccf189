/*
 * Runs the cloud-account screens: one page fragment at a time sits in the container, and each
 * page's listener either swaps pages or builds a request and sends it through the shared
 * RequestClient. RequestCallback turns the client's callbacks into messages for MessageHandler. On
 * the main thread, MessageHandler closes any progress dialog, then branches on
 * RequestClient.getRequestCode() to update LoginSession, change pages, or show a dialog or toast.
 * signInRequest and signUpRequest are kept so later response handling and the verification resend
 * can reuse their data.
 */
package com.velvalia.jcloud;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.atomslabs.camsees.gcm.R;

import app.network.ActivationRequest;
import app.network.DeviceIdHolder;
import app.network.FetchResult;
import app.network.FetchStatus;
import app.network.ForgotPasswordRequest;
import app.network.LoginRequest;
import app.network.LogoutRequest;
import app.network.OrderedObjectMap;
import app.network.OrderedParamsMap;
import app.network.RequestClient;
import app.network.VerificationLinkRequest;

import com.velvalia.jcloud.page.userlogin.AccountSettingHomeFragment;
import com.velvalia.jcloud.page.userlogin.EmailVerifyFragment;
import com.velvalia.jcloud.page.userlogin.ForgotPasswordFragment;
import com.velvalia.jcloud.page.userlogin.LoginSession;
import com.velvalia.jcloud.page.userlogin.PrivacyPolicyFragment;
import com.velvalia.jcloud.page.userlogin.SignInFragment;
import com.velvalia.jcloud.page.userlogin.SignUpFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCloudManagerActivity extends FragmentActivity {

    /**
     * The hex identity hash is appended so log lines from separate activity instances can be told
     * apart, e.g. "JCloudManagerActivity@1a2b3c".
     */
    private final String logTag = JCloudManagerActivity.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
    /**
     * Created while the activity is constructed on the main thread, so the Handler's no-argument
     * constructor binds it to the main looper and every request callback is handled there.
     */
    private MessageHandler messageHandler = new MessageHandler(this);
    /**
     * Replaced on each showProgress call; dismissProgress only reaches the latest one.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the latest dialog from showMessageDialog; the OK-button lambdas read this field when
     * clicked, not when they were created.
     */
    private Dialog messageDialog;

    /**
     * Null until the first sign-in attempt; a successful sign-in response copies its credentials
     * into LoginSession.
     */
    LoginRequest signInRequest;
    /**
     * Null until the first sign-up attempt; onResend does nothing while it is null.
     */
    ActivationRequest signUpRequest;

    /**
     * Each show method builds a fresh page, attaches the matching listener so its clicks reach
     * this activity, and only then puts it in the container.
     */
    private void showVerifyEmailFragment()
    {
        EmailVerifyFragment fragment = EmailVerifyFragment.newInstance();
        fragment.setListener(new VerifyEmailListenerImpl());
        this.showFragment(fragment);
    }

    private void showForgotPasswordFragment()
    {
        ForgotPasswordFragment fragment = ForgotPasswordFragment.newInstance();
        fragment.setListener(new ForgotPasswordListenerImpl());
        this.showFragment(fragment);
    }

    private void showAccountFragment()
    {
        AccountSettingHomeFragment fragment = AccountSettingHomeFragment.newInstance();
        fragment.setListener(new AccountListenerImpl());
        this.showFragment(fragment);
    }

    private void showWelcomeFragment()
    {
        PrivacyPolicyFragment fragment = PrivacyPolicyFragment.newInstance();
        fragment.setListener(new WelcomeListenerImpl());
        this.showFragment(fragment);
    }

    private void showSignInFragment()
    {
        SignInFragment fragment = SignInFragment.newInstance();
        fragment.setListener(new SignInListenerImpl());
        this.showFragment(fragment);
    }

    private void showSignUpFragment()
    {
        SignUpFragment fragment = SignUpFragment.newInstance();
        fragment.setListener(new SignUpListenerImpl());
        this.showFragment(fragment);
    }


    /**
     * Does nothing when no dialog has been created yet or it is already hidden, so it can run
     * before every message.
     */
    protected void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }


    /**
     * Always builds a new dialog; it does not close a previous one, which is why handleMessage
     * dismisses first.
     */
    protected void showProgress() {
        this.progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        this.progressDialog.setMessage(this.getString(R.string.loading));
        this.progressDialog.show();
    }

    /**
     * Device id and session are set up, and the request callback is registered, before the first
     * page appears, so any request sent from a page reports back here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jcloud_manager);

        DeviceIdHolder.initAndroidId(this);
        LoginSession.getInstance().init(this);

        RequestClient.getInstance().setListener(new RequestCallback());
        // The account page is the entry page; the sign-in, sign-up and other pages are reached
        // from its listener.
        this.showAccountFragment();

    }

    /**
     * replace swaps out whatever page is in the container. The transaction is not added to the
     * back stack, so the system Back button does not return to the previous page.
     */
    private void showFragment(Fragment fragment) {
        if (fragment.isAdded()) {
            return;
        }
        @SuppressLint("CommitTransaction") FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.jcloud_container, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Forwards each RequestClient callback as a Message whose obj is the result string; the
     * request code is not carried and is read later by the handler.
     */
    private class RequestCallback implements RequestClient.Listener {

        /**
         * If the handler is null, the callback is dropped and nothing is shown.
         */
        private void dispatchMessage(int msg, String result) {
            if (messageHandler == null) {
                return;
            }
            messageHandler.obtainMessage(msg, result).sendToTarget();
        }

        @Override
        public void onStart() {
            dispatchMessage(MessageHandler.MSG_onStart, null);
        }

        @Override
        public void onSuccess(String result) {
            dispatchMessage(MessageHandler.MSG_onSuccess, result);
        }

        @Override
        public void onError(String result) {
            dispatchMessage(MessageHandler.MSG_onError, result);
        }

        @Override
        public void onFailure(String result) {
            dispatchMessage(MessageHandler.MSG_onFail, result);
        }
    }


    /**
     * handleMessage returns early once the weakly held activity has been collected.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {

        /**
         * The what values checked in handleMessage; RequestCallback sends onStart, onSuccess,
         * onError and onFail.
         */
        private static final int MSG_onStart = 9001;
        private static final int MSG_onSuccess = 1001;
        private static final int MSG_onError = 1002;
        private static final int MSG_onFSuccess = 1003;
        private static final int MSG_onFail = 1004;

        private WeakReference<JCloudManagerActivity> activityRef;

        MessageHandler(JCloudManagerActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {

            if (activityRef.get() == null) { return; }
            JCloudManagerActivity cloud = activityRef.get();
            cloud.dismissProgress();

            switch (message.what) {
                case MSG_onStart:
                    cloud.showProgress();
                    break;
                case MSG_onError:
                    // The code comes from RequestClient when the message is handled, so it names
                    // the request current at that moment.
                    handleFailure(RequestClient.getRequestCode(), (String) message.obj);
                    break;
                case MSG_onFail:
                    // A transport failure shows the generic network-error text without parsing the
                    // result.
                    ToastHelper.showToast(getApplicationContext(),
                            getApplicationContext().getResources().getString(R.string.network_error));
                    break;
                case MSG_onSuccess:
                    handleSuccess(RequestClient.getRequestCode(), (String)message.obj);
                    break;
                case MSG_onFSuccess:
                    ToastHelper.showToast(getApplicationContext(),(String)message.obj);
                    break;
                default:
                    return;
            }
        }

        // requestCode is the code of the request that just finished, as reported by RequestClient
        private void handleFailure( int requestCode, String result) {

            Log.w(logTag, "MSG_onFail, OKHttpAgent.getRequestCode()= " + requestCode);

            switch (requestCode) {

                case 1001:
                    showMessageDialog(DialogMessage.EMAIL_FORMAT_ERROR);
                    break;
                case 1002:
                    // Empties the stored credentials in the session rather than leaving values
                    // from a failed request.
                    LoginSession.getInstance().setAuthenticationString("");
                    LoginSession.getInstance().setPassword("");
                    break;
                case 1003:
                    showMessageDialog(DialogMessage.ACCOUNT_EXIST);
                    break;
                case 1011:
                    // Uses the activity's own string, so the text follows its locale.
                    Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.user_forgot_pwd_not_found), Toast.LENGTH_LONG).show();
                    break;
                case 1015:
                    Log.d(logTag, "msg=CODE_RENAME_DEVICE failed ");
                    break;
                default:
                    break;
            }



            try {
                JSONObject jObject = new JSONObject(result);
                String errdesc = jObject.get("ErrorDesc").toString();
                ToastHelper.showToast(getApplicationContext(),errdesc);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                JSONObject jObject = new JSONObject(result);
                int errcode = (int) jObject.get("ErrorCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Branches on the code of the request that just finished; codes not listed here do
         * nothing.
         */
        private void handleSuccess( int requestCode, String result) {

            Log.w(logTag, "MSG_onSuccess, OKHttpAgent.getRequestCode()= " + requestCode);
            switch (requestCode) {
                case 1003:
                    showVerifyEmailFragment();
                    break;
                // Trace: {"Data":{"_id":"u42"}} stores user id "u42". If parsing fails, the empty
                // string is stored instead. The credentials come from the last sign-in request, if
                // one was sent from this activity.
                case 1001:

                    String nickname = "";
                    try {
                        JSONObject jO = new JSONObject(result);
                        // Data is re-parsed from its text, so this works whether the server sends
                        // it as a nested object or as a JSON string.
                        JSONObject jO2 = new JSONObject(jO.get("Data").toString());
                        nickname = jO2.get("_id").toString();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    LoginSession.getInstance().setUserId(nickname);

                    if (signInRequest != null) {
                        LoginSession.getInstance().setAuthenticationString(signInRequest.getAuthenticationString());
                        LoginSession.getInstance().setPassword(signInRequest.getPassword());
                    }

                    Log.i(logTag, "Login success, id=" + nickname);
                    showAccountFragment();
                    break;
                case 1002:
                    // Clears the stored credentials before returning to the sign-in page.
                    LoginSession.getInstance().setAuthenticationString("");
                    LoginSession.getInstance().setPassword("");
                    showSignInFragment();
                    break;
                case 1011:
                    Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.user_login_email_verify_send_success), Toast.LENGTH_LONG).show();
                    break;
                case 1004:
                    showSignInFragment();
                    // The page changes first; the toast then shows over the new page.
                    Toast.makeText(activityRef.get(), activityRef.get().getResources().getString(R.string.user_login_email_verify_send_success), Toast.LENGTH_LONG).show();
                    break;
                case 1005:
                    String gwval = "";
                    try {
                        JSONObject jO = new JSONObject(result);
                        gwval = jO.get("Data").toString();
                        JSONObject jO2 = new JSONObject(gwval);
                        // A missing Data or gateway_entity_id key leaves gwval at the last value
                        // it reached, which is the empty string or the Data text.
                        gwval = jO2.get("gateway_entity_id").toString();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 1014:
                    LinkedHashMap<String, Object> oMap = new OrderedObjectMap();
                    oMap.put("map_key", FetchResult.FETCH_SUCCESS);
                    try {
                        JSONObject jO = new JSONObject(result);
                        // A missing Data key raises JSONException, leaving only map_key in the
                        // map.
                        JSONArray jao = (JSONArray) jO.get("Data");
                        oMap.put("map_obj", jao);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                case 1012:
                    LinkedHashMap<String, Object> sMap = new OrderedParamsMap();
                    sMap.put("map_key", FetchStatus.FETCH_SUCCESS);
                    try {
                        JSONObject jO = new JSONObject(result);
                        // Reads NumAffected as a JSON array; if it is absent, only map_key stays
                        // in the map.
                        JSONArray jao = (JSONArray) jO.get("NumAffected");
                        sMap.put("map_obj", jao);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Selects the text of showMessageDialog; EMAIL_SEND and FORGOT_PWD_EMAIL_SEND share one
     * string.
     */
    enum DialogMessage {
        EMAIL_FORMAT_ERROR,
        ACCOUNT_EXIST,
        PASSWORD_EMPTY,
        PASSWORD_FORMAT_ERROR,
        FORGOT_PWD_EMAIL_SEND,
        EMAIL_SEND,
        USER_NOT_FOUND,
        NETWORK_ERROR,
    }

    private class WelcomeListenerImpl implements PrivacyPolicyFragment.PrivacyPolicyListener {
    }

    /**
     * Inflates a new layout each call, sets the message text, and wires OK to dismiss
     * messageDialog. A constant without a case would leave the text unset and OK unwired, though
     * the dialog can still be cancelled.
     */
    private void showMessageDialog(DialogMessage msgCode) {

        View userLoginDialogView = View.inflate(this, R.layout.dialog_user_login_msg, null);
        TextView dialogMessageTextView = (TextView) userLoginDialogView.findViewById(R.id.userLoginDialogResultTip);
        View.OnClickListener buttonListener = null;

        switch (msgCode) {
            case EMAIL_FORMAT_ERROR:
                dialogMessageTextView.setText(R.string.user_login_sign_in_msg_dialog_email_format_error_title);
                buttonListener = (View view) -> messageDialog.dismiss();
                userLoginDialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(buttonListener);
                break;

            case ACCOUNT_EXIST:
                dialogMessageTextView.setText(R.string.user_login_sign_up_msg_dialog_account_exsit_title);
                buttonListener = (View view) -> messageDialog.dismiss();
                userLoginDialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(buttonListener);
                break;

            case PASSWORD_EMPTY:
                dialogMessageTextView.setText(R.string.user_login_sign_up_msg_dialog_password_empty_title);
                buttonListener = (View view) -> messageDialog.dismiss();
                userLoginDialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(buttonListener);
                break;

            case PASSWORD_FORMAT_ERROR:
                dialogMessageTextView.setText(R.string.user_login_sign_up_msg_dialog_password_format_error_title);
                buttonListener = (View view) -> messageDialog.dismiss();
                userLoginDialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(buttonListener);
                break;

            case EMAIL_SEND:
            case FORGOT_PWD_EMAIL_SEND:
                dialogMessageTextView.setText(R.string.user_forgot_pwd_email_send);
                buttonListener = (View view) -> messageDialog.dismiss();
                userLoginDialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(buttonListener);
                break;

            case USER_NOT_FOUND:
                dialogMessageTextView.setText(R.string.user_forgot_pwd_not_found);
                buttonListener = (View view) -> messageDialog.dismiss();
                userLoginDialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(buttonListener);
                break;

            case NETWORK_ERROR:
                dialogMessageTextView.setText(R.string.network_error);
                buttonListener = (View view) -> messageDialog.dismiss();
                userLoginDialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(buttonListener);
                break;

            default:
                break;
        }

        // Cancelable, so Back or an outside tap also closes the dialog without the OK listener.
        AlertDialog.Builder messageDialogBuilder = new AlertDialog.Builder(this, R.style.AppTheme_JswAlertDialog);
        messageDialogBuilder
                .setView(userLoginDialogView)
                .setCancelable(true);
        // Must be assigned before show, since the OK lambdas dismiss whatever this field holds.
        messageDialog = messageDialogBuilder.create();

        // Show the dialog unless it is already showing
        if (!messageDialog.isShowing()) {
            messageDialog.show();
        }
    }

    /**
     * Sends sign-in requests and moves between the sign-in, sign-up and forgot-password pages.
     */
    private class SignInListenerImpl implements SignInFragment.SignInListener {
        @Override
        public void onSignIn(String authenticationString, String password) {
            Log.d(logTag, "- UserSignInFragmentListener, clickSignIn()");

            try {
                // Stored before sending so the success branch can read the same credentials back.
                signInRequest = new LoginRequest(authenticationString, password);
                RequestClient.getInstance().sendRequest(signInRequest);
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(logTag, "UserLogin");
            }

        }


        @Override
        public void onSignUp() {
            JCloudManagerActivity.this.showSignUpFragment();
        }

        @Override
        public void onForgotPassword() {
            JCloudManagerActivity.this.showForgotPasswordFragment();
        }

        @Override
        public void onSkip() {
            JCloudManagerActivity.this.finish();
        }
    }

    private class SignUpListenerImpl implements SignUpFragment.SignUpListener {

        @Override
        public void onSignUp(String firstName, String lastName, String email, String password)
        {
            Log.d(logTag, "- UserSignUpFragmentListener, clickCreateAndHeadToEmailVerify()");
            // Only an empty password is checked here; it shows a dialog and sends nothing. Other
            // fields go to the server unchecked.
            if (password.isEmpty())
            {
                showMessageDialog(DialogMessage.PASSWORD_EMPTY);
            }
            else {

                try {
                    // Kept so onResend can later reuse its third-party id.
                    signUpRequest = new ActivationRequest(email, firstName, lastName, password);
                    RequestClient.getInstance().sendRequest(signUpRequest);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.w(logTag, "UserActivate");
                }

            }
        }

        @Override
        public void onBack()
        {
            JCloudManagerActivity.this.showSignInFragment();
        }

        @Override
        public void onPolicy()
        {
            JCloudManagerActivity.this.showWelcomeFragment();
        }
    }

    private class VerifyEmailListenerImpl implements EmailVerifyFragment.EmailVerifyListener {

        @Override
        public void onBackToSignIn() {
            JCloudManagerActivity.this.showSignInFragment();
        }

        @Override
        public void onResend() {
            // A resend needs an earlier sign-up in this activity.
            if (signUpRequest == null )
                return;

            try {

                // The link request is keyed by the id taken from the stored sign-up request.
                VerificationLinkRequest request = new VerificationLinkRequest(signUpRequest.getThirdPartyId());
                RequestClient.getInstance().sendRequest(request);

            } catch (IOException e) {
                e.printStackTrace();
                Log.w(logTag, "VerifyEmailResend");
            }


        }
    }

    private class ForgotPasswordListenerImpl implements ForgotPasswordFragment.ForgotPasswordListener {

        @Override
        public void onBack() {
            JCloudManagerActivity.this.showSignInFragment();
        }

        @Override
        public void onReset(String email) {

            try {
                // The email is sent exactly as entered on the page.
                ForgotPasswordRequest request = new ForgotPasswordRequest(email);
                RequestClient.getInstance().sendRequest(request);
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(logTag, "ForgetPassword");
            }
        }
    }


    private class AccountListenerImpl implements AccountSettingHomeFragment.AccountSettingHomeListener {

        /**
         * Reports RESULT_CANCELED to the caller before closing; onBack below does the same.
         */
        @Override
        public void onSkip() {
            JCloudManagerActivity.this.setResult(RESULT_CANCELED);
            JCloudManagerActivity.this.finish();
        }

        @Override
        public void onLogin() {
            JCloudManagerActivity.this.showSignInFragment();
        }

        @Override
        public void onSignOut() {
            // Nothing local is cleared here; LoginSession changes only when MessageHandler handles
            // the response.
            try {
                LogoutRequest logoutRequest = new LogoutRequest();
                RequestClient.getInstance().sendRequest(logoutRequest);
            } catch (IOException e) {
                e.printStackTrace();
                Log.w(logTag, "UserSignOut");
            }
        }

        @Override
        public void onBack() {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

}
