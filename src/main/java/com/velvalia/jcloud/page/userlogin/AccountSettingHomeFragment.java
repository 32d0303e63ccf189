/*
 * Shows the account settings screen and turns its taps into callbacks on a listener supplied by
 * the host. onCreateView inflates the layout, then bindViews caches the widgets, then
 * setupListeners wires them to one shared click handler and fills them from the LoginSession
 * singleton. bindViews has to run first because setupListeners reads the cached fields. A
 * logged-in session shows the sign-out button with the session's email and getDid value. Otherwise
 * the login and skip buttons show, and both text fields get the guest string.
 */
package com.velvalia.jcloud.page.userlogin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

public class AccountSettingHomeFragment extends Fragment {
    private Button signOutButton;
    private Button loginButton;
    private Button skipButton;
    private TextView accountEmailText;
    private TextView accountDidText;
    private TextView policyText;

    /**
     * One instance serves every clickable view and tells them apart by view id. Adding a button
     * therefore means adding both a setOnClickListener call and a matching case in onClick.
     */
    private AccountSettingHomeClickListener clickListener = new AccountSettingHomeClickListener();
    /**
     * The host sets this through setListener. No lifecycle method assigns it, so it stays null
     * until the host calls setListener.
     */
    private AccountSettingHomeListener listener;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks up the widgets in the newly inflated root. setupListeners dereferences these fields,
     * so it must be called after this method.
     */
    private void bindViews(View rootView) {
        this.signOutButton = rootView.findViewById(R.id.buttonSignOut);
        this.loginButton = rootView.findViewById(R.id.buttonLogin);
        this.skipButton = rootView.findViewById(R.id.buttonSkip);
        this.accountEmailText = rootView.findViewById(R.id.accountEmail);
        this.accountDidText = rootView.findViewById(R.id.accountDID);
        this.policyText = rootView.findViewById(R.id.userSignUpTextViewPolicy);
    }

    public static AccountSettingHomeFragment newInstance() {
        return new AccountSettingHomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Also sets the action bar title, because the title view belongs to the shared layout rather
     * than to a field. Login state is read only once, here at view creation, so a later change in
     * the session does not show until the view is created again.
     */
    private void setupListeners(View rootView) {
        ((TextView) rootView.findViewById(R.id.actionBarTitle)).setText(getString(R.string.account_setting_home_title));
        rootView.findViewById(R.id.actionBarBtnBack)
                .setOnClickListener(clickListener);
        signOutButton.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        skipButton.setOnClickListener(clickListener);
        policyText.setOnClickListener(clickListener);

        // Any exception from the session lookups is printed and swallowed. Whatever visibility and
        // text were applied before the failure stay as they are.
        try {
            // Show sign-out for a logged-in account, login/skip for a guest
            if (LoginSession.getInstance().isLoggedIn()) {
                signOutButton.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
            } else {
                signOutButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.VISIBLE);
            }
            // isLoggedIn is asked again for each field rather than cached. A logged-in user sees
            // the session email, and a guest sees the guest placeholder string.
            accountEmailText.setText(LoginSession.getInstance().isLoggedIn() ? LoginSession.getInstance().getEmail() : getString(R.string.account_setting_home_button_account_guest_text));
            accountDidText.setText(LoginSession.getInstance().isLoggedIn() ? LoginSession.getInstance().getDid() : getString(R.string.account_setting_home_button_account_guest_text));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account_setting_home, container, false);
        bindViews(v);
        setupListeners(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(AccountSettingHomeListener listener) {
        this.listener = listener;
    }

    /**
     * Maps the clicked view's id to one listener callback. Each callback is guarded by a null
     * check, so taps that come before setListener do nothing.
     */
    private class AccountSettingHomeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View source) {
            switch (source.getId()) {
                case R.id.actionBarBtnBack:
                    if (listener != null) {
                       listener.onBack();
                    }
                    break;
                case R.id.buttonSignOut:
                    if (listener != null) {
                        listener.onSignOut();
                    }
                    break;
                case R.id.buttonLogin:
                    if (listener != null) {
                        listener.onLogin();
                    }
                    break;
                case R.id.buttonSkip:
                    if (listener != null) {
                        listener.onSkip();
                    }
                    break;
            }
        }
    }

    /**
     * These are host callbacks. The fragment only reports the tap and performs no navigation or
     * sign-out itself.
     */
    public interface AccountSettingHomeListener {
        void onBack();
        void onSignOut();
        void onLogin();
        void onSkip();
    }
}
