/*
 * Shows the email verification screen with a resend button and a back-to-sign-in button, and
 * forwards each tap to a host listener. onCreateView inflates the layout, then bindViews finds the
 * two buttons, then bindListeners attaches one shared click handler. That order matters because
 * bindListeners reads the fields that bindViews fills. The handler calls the listener without a
 * null check, so setListener must be called before the user can tap.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

public class EmailVerifyFragment extends Fragment {

    private Button resendButton;
    private Button backToSignInButton;
    private EmailVerifyClickListener clickListener = new EmailVerifyClickListener();
    private EmailVerifyListener listener;

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindViews(View rootView) {
        this.resendButton = rootView.findViewById(R.id.userEmailVerifyButtonResend);
        this.backToSignInButton = rootView.findViewById(R.id.userEmailVerifyButtonBackToSignIn);
    }

    /**
     * Both buttons share clickListener, which tells them apart by view id.
     */
    private void bindListeners() {
        this.resendButton.setOnClickListener(this.clickListener);
        this.backToSignInButton.setOnClickListener(this.clickListener);
    }

    public static EmailVerifyFragment newInstance() {
        return new EmailVerifyFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_login_email_verify, container, false);
        bindViews(v);
        bindListeners();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(EmailVerifyListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the tap to onBackToSignIn or onResend according to the view id. The listener field is
     * dereferenced directly.
     */
    private class EmailVerifyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View source) {
            switch (source.getId()) {
                case R.id.userEmailVerifyButtonBackToSignIn: {
                    EmailVerifyFragment.this.listener.onBackToSignIn();
                    break;
                }
                case R.id.userEmailVerifyButtonResend: {
                    EmailVerifyFragment.this.listener.onResend();
                    break;
                }
            }
        }
    }

    /**
     * The host implements these callbacks and decides what resending and going back actually do.
     */
    public interface EmailVerifyListener {
        void onBackToSignIn();
        void onResend();
    }
}
