/*
 * Collects an email address for a password reset and hands it to a host listener. onCreateView
 * inflates the layout, caches the reset button and the email field, then attaches a shared click
 * handler to the reset button and the action bar back button. On reset, the handler reads the
 * field at tap time, trims surrounding whitespace and passes the result to onReset. Taps do
 * nothing while no listener is set.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

public class ForgotPasswordFragment extends Fragment {

    private EditText emailInput;
    private Button resetButton;
    private ForgotPasswordClickListener clickListener = new ForgotPasswordClickListener();
    private ForgotPasswordListener listener;

    @Override
    public void onResume() {
        super.onResume();
    }

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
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
        this.resetButton = rootView.findViewById(R.id.userForgotButtonReset);
        this.emailInput = rootView.findViewById(R.id.userSignInEditTextForgetPasswordInputEmail);
    }

    /**
     * The back button is looked up here rather than kept in a field, since only its click handler
     * is needed.
     */
    private void bindListeners(View rootView) {
        rootView.findViewById(R.id.actionBarBtnBack).setOnClickListener(this.clickListener);
        this.resetButton.setOnClickListener(this.clickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_login_forgot_password, container, false);
        bindViews(v);
        bindListeners(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(ForgotPasswordListener listener) {
        this.listener = listener;
    }

    private class ForgotPasswordClickListener implements View.OnClickListener {
        @Override
        public void onClick(View source) {
            switch (source.getId()) {
                case R.id.actionBarBtnBack: {
                    if (listener != null) {
                        listener.onBack();
                    }
                    break;
                }
                case R.id.userForgotButtonReset: {
                    if (listener != null) {
                        ForgotPasswordFragment.this.listener.onReset(emailInput.getText().toString().trim());
                    }
                    break;
                }
            }
        }
    }


    /**
     * onReset receives the trimmed text, which may be empty. Validation and sending the reset
     * request are up to the implementer.
     */
    public interface ForgotPasswordListener {
        void onBack();
        void onReset(String email);
    }
}
