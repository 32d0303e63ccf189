/*
 * Presents the registration form with first name, last name, email and password fields and
 * forwards the user's actions to a host listener. onCreateView inflates the layout and caches the
 * four input fields. It then creates one click handler and attaches it to the back button, the
 * sign-up button and the policy text, which are looked up from the root rather than stored. On
 * sign-up, the four fields are read at tap time, trimmed and passed together. Every callback is
 * skipped while no listener is set.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

public class SignUpFragment extends Fragment {

    private EditText nameInput;
    private EditText lastNameInput;
    private EditText emailInput;
    private EditText passwordInput;

    /**
     * Set through setListener. Every use in SignUpClickListener checks it for null first.
     */
    private SignUpListener listener;

    @Override
    public void onResume() {
        super.onResume();
    }

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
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
        this.emailInput = rootView.findViewById(R.id.userSignInEditTextSignUpInputEmail);
        this.passwordInput = rootView.findViewById(R.id.userSignInEditTextSignUpInputPwd);
        this.nameInput = rootView.findViewById(R.id.userSignInEditTextSignUpName);
        this.lastNameInput = rootView.findViewById(R.id.userSignInEditTextSignUpLastName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_login_sign_up, container, false);
        bindViews(view);
        bindListeners(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(SignUpListener listener) {
        this.listener = listener;
    }

    /**
     * One handler instance is created each time the view is created and shared by the three
     * clickable views, which it tells apart by id.
     */
    private void bindListeners(View rootView) {
        SignUpClickListener signUpClickListener = new SignUpClickListener();
        rootView.findViewById(R.id.actionBarBtnBack).setOnClickListener(signUpClickListener);
        rootView.findViewById(R.id.userSignUpButtonSignUp).setOnClickListener(signUpClickListener);
        rootView.findViewById(R.id.userSignUpTextViewPolicy).setOnClickListener(signUpClickListener);
    }

    private class SignUpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View source) {
            switch (source.getId()) {
                case R.id.actionBarBtnBack: {
                    if (listener != null) {
                        listener.onBack();
                    }
                    break;
                }
                case R.id.userSignUpButtonSignUp: {
                    // All four values are trimmed, the password included, so " pass " is delivered
                    // as "pass". Blank fields arrive as empty strings, and nothing here checks
                    // their format or length.
                    String firstNameInput = SignUpFragment.this.nameInput.getText().toString().trim();
                    String lastNameInput = SignUpFragment.this.lastNameInput.getText().toString().trim();
                    String emailInput = SignUpFragment.this.emailInput.getText().toString().trim();
                    String passwordInput = SignUpFragment.this.passwordInput.getText().toString().trim();
                    if (listener != null) {
                        listener.onSignUp(firstNameInput, lastNameInput, emailInput, passwordInput);
                    }
                    break;
                }
                // Only reports the tap; showing the policy is left to the listener.
                case R.id.userSignUpTextViewPolicy: {
                    if (listener != null) {
                        listener.onPolicy();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Host callbacks. onSignUp receives first name, last name, email and password in that order,
     * already trimmed.
     */
    public interface SignUpListener {
        void onBack();

        void onSignUp(String firstName, String lastName, String email, String password);

        void onPolicy();
    }
}
