/*
 * Provides the sign-in form: email and password fields, sign-in, sign-up, skip and forgot-password
 * actions, and two inline controls that clear the email or show and hide the password.
 * onCreateView inflates the layout, then bindViews caches every widget, then bindListeners
 * attaches one shared click handler to six of them. That order is needed because bindListeners
 * reads the cached fields. Navigation actions go to a host SignInListener, used without a null
 * check, so setListener must come before any tap. The clear and show/hide controls only change the
 * fields locally.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

public class SignInFragment extends Fragment {

    private Button signInButton;
    private TextView forgotPasswordText;
    private Button signUpButton;
    private Button skipButton;
    private ImageView clearEmailButton;
    private ImageView togglePasswordButton;
    private EditText emailInput;
    private EditText passwordInput;

    /**
     * Shared by all six clickable views and routed by view id in onClick.
     */
    private SignInClickListener clickListener = new SignInClickListener();
    /**
     * Supplied by the host through setListener. The fragment never creates or restores it.
     */
    private SignInListener listener;

    @Override
    public void onResume() {
        super.onResume();
    }

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void bindViews(View rootView) {
        this.signInButton = rootView.findViewById(R.id.userSignInButtonSignIn);
        this.forgotPasswordText = rootView.findViewById(R.id.userSignInTextViewForget);
        this.signUpButton = rootView.findViewById(R.id.userSignInButtonSignUp);
        this.skipButton = rootView.findViewById(R.id.userSignInButtonSkip);
        this.clearEmailButton = rootView.findViewById(R.id.btnEmailReset);
        this.togglePasswordButton = rootView.findViewById(R.id.btnPwdShowHide);
        this.emailInput = rootView.findViewById(R.id.userSignInEditTextSignInInputEmail);
        this.passwordInput = rootView.findViewById(R.id.userSignInEditTextSignInInputPwd);
    }

    private void bindListeners() {
        this.signInButton.setOnClickListener(this.clickListener);
        this.forgotPasswordText.setOnClickListener(this.clickListener);
        this.signUpButton.setOnClickListener(this.clickListener);
        this.skipButton.setOnClickListener(this.clickListener);
        this.clearEmailButton.setOnClickListener(this.clickListener);
        this.togglePasswordButton.setOnClickListener(this.clickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_login_sign_in, container, false);
        bindViews(v);
        bindListeners();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(SignInListener listener) {
        this.listener = listener;
    }

    /**
     * Handles each tap by view id. Four ids become listener callbacks, and the other two act on
     * the text fields directly.
     */
    private class SignInClickListener implements View.OnClickListener {
        @Override
        public void onClick(View source) {
            switch (source.getId()) {
                case R.id.userSignInButtonSignIn: {
                    // Both values are read at tap time and trimmed, so leading and trailing spaces
                    // in the email or password are removed before onSignIn. Empty fields reach the
                    // listener as empty strings, with no check here.
                    String email = SignInFragment.this.emailInput.getText().toString().trim();
                    String password = passwordInput.getText().toString().trim();
                    SignInFragment.this.listener.onSignIn(email, password);
                    break;
                }
                case R.id.userSignInButtonSignUp: {
                    SignInFragment.this.listener.onSignUp();
                    break;
                }
                case R.id.userSignInButtonSkip: {
                    SignInFragment.this.listener.onSkip();
                    break;
                }
                case R.id.userSignInTextViewForget: {
                    SignInFragment.this.listener.onForgotPassword();
                    break;
                }
                // Clears only the email field and leaves the password as it is.
                case R.id.btnEmailReset: {
                    SignInFragment.this.emailInput.setText("");
                    break;
                }
                case R.id.btnPwdShowHide: {
                    // Toggle between masked and plain password display
                    if (SignInFragment.this.passwordInput.getInputType() == (InputType.TYPE_CLASS_TEXT | 224)) {
                        SignInFragment.this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | 144);
                        SignInFragment.this.passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        break;
                    } else {
                        SignInFragment.this.passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | 224);
                        SignInFragment.this.passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        break;
                    }
                }
            }
        }
    }


    /**
     * Implemented by the host. onSignIn receives the trimmed email and password, and the fragment
     * does no validation of its own.
     */
    public interface SignInListener {
        void onSignUp();

        void onSignIn(String email, String password);

        void onForgotPassword();

        void onSkip();
    }
}
