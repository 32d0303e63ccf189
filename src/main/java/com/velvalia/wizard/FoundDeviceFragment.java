/*
 * Runs the wizard step shown after a device is found: it shows the device id, makes the user set a
 * new device password, then offers a Wi-Fi network and password, and finally hands the collected
 * values to the wizard activity. onActivityCreated appends the DID argument to the name label,
 * loads the access-point list from FragmentActivityWizard, and opens the password dialog while
 * devicePassword is empty. Confirming that dialog stores devicePassword and, if no Wi-Fi password
 * is set and networks exist, opens the network chooser, whose OK button stores wifiPassword.
 * Tapping the tips text copies devicePassword, wifiPassword and selectedNetwork into static fields
 * of FragmentActivityWizard and dispatches action 14.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.utility.PasswordUtility;

import app.device.protocol.NameRecord;

import java.util.ArrayList;
import java.util.Objects;

public class FoundDeviceFragment extends Fragment {

    /**
     * Starts empty, so onActivityCreated opens the password dialog until one has been set; only
     * that dialog's OK button assigns it.
     */
    private String devicePassword = "";
    /**
     * Null until the Wi-Fi dialog's OK accepts a password; it can still be null when action 14 is
     * sent.
     */
    private String wifiPassword;

    private TextView deviceNameText;
    private TextView  tipsToLiveText;

    /**
     * Filled from FragmentActivityWizard.getWifiApList() in onActivityCreated; both dialogs index
     * it by position, so it must stay in the order the items array was built from.
     */
    private ArrayList<NameRecord> networks;
    /**
     * Set from the spinner or the list dialog; stays null if no network was picked, and is copied
     * as it is when action 14 is sent.
     */
    private NameRecord selectedNetwork;

    /**
     * switch to another screen
     */
    WizardActionListener navigator = null;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(
            R.layout.setting_wizard_page_found_device, container, false
        );

        // tipsToLiveText is used in onActivityCreated without a null check, so the layout must
        // contain this id.
        tipsToLiveText = (TextView) view.findViewById(R.id.tvSettingWizardPageFoundDeviceTipsToLive);
        deviceNameText = (TextView) view.findViewById(R.id.tvSettingWizardPageFoundDeviceName);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String DID = bundle.getString("DID");
            if (DID != null && deviceNameText != null) {
                // Appends to the label's current text rather than replacing it: a label reading
                // "ID: " and DID "ABC" give "ID: ABC".
                deviceNameText.setText(deviceNameText.getText().toString() + DID);
            }
        }

        // networks.size() is called later without a null check, so this call is expected to return
        // a list, possibly empty.
        networks = FragmentActivityWizard.getWifiApList();

        /*
         * devicePassword = ""
         */
        if (devicePassword == null || devicePassword.length() == 0) {
            showModifyPasswordDialog();
        }

        tipsToLiveText.setOnClickListener(new TextView.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Results travel through static fields on the activity; the bundle carries only
                // the action code.
                FragmentActivityWizard.viewPassword = devicePassword;
                FragmentActivityWizard.wifiPassword = wifiPassword;
                FragmentActivityWizard.wifiApInfo = selectedNetwork;

                Bundle bundle = new Bundle();
                bundle.putInt("action", 14);
                navigator.dispatch(bundle);

            }

        });
    }


    /**
     * Hides the soft keyboard.
     */
    private void hideKeyboard(View view){

        // getActivity() is used unchecked, so this must run while the fragment is attached;
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }


    /**
     * Builds two dialogs: a management dialog with spinner, signal, security and password, kept
     * hidden at first, and a visible list of SSIDs. Picking a list item syncs the spinner and then
     * shows the management dialog, so the user always meets the list first.
     */
    private void showWifiDialog(){

        AlertDialog managementDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).create();
        managementDialog.setTitle(getText(R.string.dialog_ManagWiFiNetworks));
        managementDialog.setIcon(android.R.drawable.ic_menu_more);
        final View manageWiFiView = managementDialog.getLayoutInflater().inflate(R.layout.manage_device_wifi, null);
        managementDialog.setView(manageWiFiView);

        final Spinner spinSSID = (Spinner) manageWiFiView.findViewById(R.id.spinWiFiSSID);
        final TextView txtWiFiSignal = (TextView) manageWiFiView.findViewById(R.id.txtWiFiSignal);
        final TextView txtWiFiSecurity = (TextView) manageWiFiView.findViewById(R.id.txtWiFiSecurity);
        final EditText edtWiFiPassword = (EditText) manageWiFiView.findViewById(R.id.edtWiFiPassword);
        final CheckBox chbShowHiddenPassword = (CheckBox) manageWiFiView.findViewById(R.id.chbShowHiddenPassword);
        final Button buttonOk = (Button) manageWiFiView.findViewById(R.id.btn_ok);
        final Button buttonCancel = (Button) manageWiFiView.findViewById(R.id.btn_cancel);
        final AlertDialog managDialog = managementDialog;

         /* adapter for spinner including list of ssid*/
        String []items = new String[networks.size()];
        for( int i = 0; i < networks.size(); i++){
            // Each name is decoded from raw bytes with the default charset, and trim strips every
            // leading and trailing char at or below U+0020, NUL padding included.
            items[i] = new String(networks.get(i).nameBytes).trim();
        }

        // With no networks, every input and OK are disabled; the list dialog is then empty, so
        // nothing can open the management dialog from it.
        if (networks.size() == 0) {
            spinSSID.setEnabled(false);
            buttonOk.setEnabled(false);
            chbShowHiddenPassword.setEnabled(false);
            edtWiFiPassword.setEnabled(false);
        }

        // Cancel is hidden, leaving OK as the dialog's only button.
        buttonCancel.setVisibility(View.GONE);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                Objects.requireNonNull(getActivity()), android.R.layout.simple_spinner_item, items  );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSSID.setAdapter(adapter);

        // A spinner also reports its initial selection once laid out, so selectedNetwork becomes
        // position 0 even without a user choice.
        spinSSID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedNetwork = networks.get(pos);
                txtWiFiSecurity.setText(securityTypeName(selectedNetwork.flag2));
                // flag3 is shown as a percentage: a byte value 80 gives "80 %"; the cast keeps the
                // byte's sign, so values above 127 display as negative.
                txtWiFiSignal.setText((int)selectedNetwork.flag3 + " %");
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        /* show hidden password */
        float scale = getActivity().getResources().getDisplayMetrics().density;
        chbShowHiddenPassword.setPadding(
                chbShowHiddenPassword.getPaddingLeft() + (int)(5.0f * scale),
                chbShowHiddenPassword.getPaddingTop(),
                chbShowHiddenPassword.getPaddingRight(),
                chbShowHiddenPassword.getPaddingBottom());

        chbShowHiddenPassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                // Unchecked masks the text; checked switches to HideReturnsTransformationMethod,
                // which shows the characters.
                if (isChecked== false) {
                    edtWiFiPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    edtWiFiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });


        /* buttonOk.setOnClickListener */
        buttonOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(manageWiFiView);
                String password = edtWiFiPassword.getText().toString();

                // Open networks are recognised by the label text that securityTypeName sets, and
                // skip the length checks, so any password, even empty, is accepted.
                if (txtWiFiSecurity.getText().toString().equals("None")) {
                    PasswordUtility.process(password);
                    wifiPassword = password;
                    managDialog.dismiss();
                    return;
                }

                // Bounds come from integer resources. If min were 8 and max 63, a 7-char password
                // would show the length toast and keep the dialog open, while a 12-char one would
                // be stored and close it.
                int WIFI_PASSWORD_LENGTH_MIN = getResources().getInteger(R.integer.wifi_password_length_min);
                int WIFI_PASSWORD_LENGTH_MAX = getResources().getInteger(R.integer.wifi_password_length_max);
                if (password.length() == 0) {
                    Toast.makeText(getActivity(), R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();

                } else if (password.length() < WIFI_PASSWORD_LENGTH_MIN
                        || password.length() > WIFI_PASSWORD_LENGTH_MAX) {
                    Toast.makeText(getActivity(), String.format(getString(R.string.tips_fail_set_password_length),
                            WIFI_PASSWORD_LENGTH_MIN, WIFI_PASSWORD_LENGTH_MAX), Toast.LENGTH_SHORT).show();
                } else {
                    PasswordUtility.process(password);
                    wifiPassword = password;
                    managDialog.dismiss();
                }

            }

        });

        // This list dialog is what appears on screen; managDialog is shown only from its item
        // click.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getText(R.string.sc_network_hint));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // setSelection may also fire the spinner listener with the same values; setting
                // the fields here makes them current before the dialog shows.
                spinSSID.setSelection(position);
                selectedNetwork = networks.get(position);
                txtWiFiSecurity.setText(securityTypeName(selectedNetwork.flag2));
                txtWiFiSignal.setText((int)selectedNetwork.flag3 + " %");
                managDialog.show();
            }
        });
        builder.show();

    }


    /**
     * The dialog is not cancelable and has no Cancel button or old-password row, so the user must
     * enter and confirm a valid new password to close it.
     */
    private void showModifyPasswordDialog(){

        AlertDialog modifyDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).create();
        modifyDialog.setTitle(R.string.dialog_ModifyDevPasswd);
        modifyDialog.setIcon(android.R.drawable.ic_menu_more);
        modifyDialog.setCancelable(false);
        View modifyView = modifyDialog.getLayoutInflater().inflate(R.layout.modify_dev_passwd, null);
        modifyDialog.setView(modifyView);

        final LinearLayout ll_oldPassword = (LinearLayout)modifyView.findViewById(R.id.layoutOldPassword);
        final EditText edt_newPassword = (EditText)modifyView.findViewById(R.id.edtNewPassword);
        final EditText edt_confirmPassword = (EditText)modifyView.findViewById(R.id.edtConfirmPassword);
        final Button btnOK = (Button)modifyView.findViewById(R.id.btnOK);
        final Button btnCancel = (Button)modifyView.findViewById(R.id.btnCancel);
        final AlertDialog modifyDlg = modifyDialog;

        /* the password is empty, the mobile APP needs to hide old password layout */
        btnCancel.setVisibility(View.GONE);
        ll_oldPassword.setVisibility(View.GONE);

        btnOK.setOnClickListener(new TextView.OnClickListener(){
            @Override
            public void onClick(View v) {
                // oldPass is the default device password from resources; the new password has to
                // differ from it.
                String oldPass = Objects.requireNonNull(getActivity()).getResources()
                    .getString(R.string.device_default_security_psw);
                String pass = edt_newPassword.getText().toString();
                String confirmPass = edt_confirmPassword.getText().toString();

                // Checks run in order: empty, same as default, mismatch; each failure shows a
                // toast and keeps the dialog open. Example: new "abc" with confirm "abd" passes
                // the first two and fails the third.
                if( pass.length() == 0 || confirmPass.length() == 0){
                    Toast.makeText(getActivity(), R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                if( pass.equals(oldPass) ){ // the new password the same as the default password
                    Toast.makeText(getActivity(), R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
                    return;
                }

                if( !pass.equals(confirmPass) ){
                    Toast.makeText(getActivity(), R.string.tips_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();
                    return;
                }


                devicePassword = pass;

                /* wifiPassword = "" */
                if (wifiPassword == null || wifiPassword.length() == 0) {

                    /* popup setting wifi dialog */
                    if (networks.size() > 0) {
                        showWifiDialog();
                    }
                }
                modifyDlg.dismiss();
            }
        });

        modifyDialog.show();
    }


    /**
     * get ssid encryption mode friendly name
     *
     * @param secType encryption mode
     * @return encryption type name
     */
    private String securityTypeName(byte secType)
    {

        if (secType == 0)
            return "Invalid";
        if (secType == 1)
            return "None";
        if (secType == 2)
            return "WEP";
        if (secType == 6)
            return "WPA2 AES";
        if (secType == 5)
            return "WPA2 TKIP";
        if (secType == 4)
            return "WPA AES";
        if (secType == 3)
            return "WPA TKIP";
        return getText(R.string.Unknown).toString();
    }

    /**
     * navigator is set before super.onAttach here; the cast still requires a
     * FragmentActivityWizard host and throws ClassCastException otherwise.
     */
    @Override
    public void onAttach(Context context) {
        if (context instanceof Activity){
            this.navigator = (FragmentActivityWizard) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        // Assigns navigator only below API 23; from 23 on, onAttach(Context) alone sets it.
        if (Build.VERSION.SDK_INT < 23) {
            this.navigator = (FragmentActivityWizard) activity;
        }
        super.onAttach(activity);
    }

}
