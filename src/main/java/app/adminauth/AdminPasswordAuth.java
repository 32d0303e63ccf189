/*
 * Runs admin-password checks against a camera device: it unlocks a stored password by biometrics,
 * sends a stored password directly, or shows a password dialog, then sends the password through
 * one of three device calls and handles the device's reply in onData. A single shared instance is
 * rebound by getInstance to the current activity and device, so getInstance must run before any
 * entry point. The listener, the callbacks, pendingPassword and pendingArm carry state from a send
 * to its reply. The reply decides whether DeviceManager stores the sent password (only when the
 * dialog checkbox was ticked) or drops a stored copy that matches it.
 */
package app.adminauth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.view.TipsDialogBuilder;
import com.velvalia.app02hd.ActivityScSettingAdvanced;
import com.velvalia.app02hd.ActivitySettingAdvanced;
import com.velvalia.app02hd.MainApplication;

import app.adminauth.biometric.BiometricSupport;
import app.camera.DataListener;
import app.camera.DeviceBase;
import app.camera.DeviceManager;
import app.crypto.PermissionChecker;
import app.device.protocol.DeviceSettings;

public class AdminPasswordAuth implements DataListener
{
    /**
     * The one shared object; every getInstance call overwrites its activity, device and checkbox
     * state.
     */
    private static AdminPasswordAuth instance;
    private AlertDialog dialog;
    private DeviceBase device;
    private Activity activity;
    /**
     * Password of the latest send, set in sendPasswordRequest and read by onData to store or
     * discard it; commit and clear reset it to null.
     */
    private String pendingPassword;
    /**
     * Mirrors the dialog checkbox and is reset to false on each bind; only when true does
     * commitPendingPassword store the password.
     */
    private boolean biometricConfirmed;
    /**
     * Read from a boolean resource on each bind; gates both direct use of a stored password and
     * the checkbox.
     */
    private boolean autoLoginEnabled;
    /**
     * Receives both dialog button events and type-48 replies; each prompt or sendPassword replaces
     * it.
     */
    private PasswordListener listener;
    private ResponseCallback responseCallback;
    private SignatureCallback resultCallback;
    private ArmCallback armCallback;
    /** The armed state a pending setArmed asks for. */
    private boolean pendingArm;


    /**
     * Called for type-143 replies with the raw packet and whether byte 2 was 1.
     */
    public interface SignatureCallback
    {
        void onResult(byte[] packet, boolean isSuccessful);
    }

    /**
     * Outcome of an arm toggle: success tells whether the camera took the password, isArm the state
     * that was asked for.
     */
    public interface ArmCallback
    {
        void onResult(Object source, boolean success, boolean isArm);
    }

    /**
     * Called for type-187 replies with the two flags that DeviceSettings parses from the packet.
     */
    public interface ResponseCallback
    {
        void onResponse(byte[] packet, boolean isSettingUnlocked, boolean isUnlockPassword);
    }

    /**
     * Dialog events (onPasswordEntered, onCancel) and device replies (onResult, onLocked, onError)
     * share one listener, so createPasswordListener can route both by the same type.
     */
    public interface PasswordListener
    {
        void onCancel();
        void onError(int errorCode);
        void onPasswordEntered(String password);
        void onResult(boolean isPasswordCorrect, String enteredPassword);
        void onLocked();
    }


    /**
     * Uses a type-2 listener, so OK sends the text through sendUserPassword with type as the user
     * index; the listener is read only on click, so setting it after showing is enough.
     */
    private void promptAdminPassword(int type)
    {
        showPasswordDialog(activity.getString(R.string.dialog_AuthAdminPasswd));
        setListener(createPasswordListener(2, type));
    }

    /**
     * True only with the permission granted, biometrics available, the app setting on and a stored
     * password, because a successful scan does nothing but release that stored password.
     */
    private boolean canUseBiometric()
    {
        if (!PermissionChecker.isPermissionGranted(activity, Manifest.permission.USE_BIOMETRIC)) {

            return false;
        }

        boolean isNeedAuth = BiometricSupport.getInstance(activity).isAvailable();
        boolean isAutoLoginEnabled = MainApplication.getInstance().isBiometricEnabled();

        return isNeedAuth && isAutoLoginEnabled && getSavedPassword() != null;
    }

    /**
     * Callers treat a null result as no stored password for the bound device.
     */
    private String getSavedPassword()
    {
        return DeviceManager.queryAdminPassword(activity, device);
    }

    /**
     * The parameter is used as the listener type (0 opens advanced settings, 1 toggles arming);
     * the dialog is posted to the UI thread so reply callbacks such as onResult can call this.
     */
    private void showPasswordPrompt(int checkbox)
    {
        String title = activity.getString(R.string.dialog_AuthAdminPasswd);
        activity.runOnUiThread(() -> showPasswordDialog(title));
        setListener(createPasswordListener(checkbox, 0));
    }

    /**
     * A stored password is used without biometrics only when the auto-login resource flag is on.
     */
    private boolean hasSavedPassword()
    {
        return autoLoginEnabled && getSavedPassword() != null;
    }

    /**
     * Each call inflates a new dialog and overwrites the dialog field, so dismissDialog closes
     * only the latest one. OK only hands the text to the listener and leaves the dialog open;
     * onData closes it when the reply arrives.
     */
    private void showPasswordDialog(String title)
    {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.auth_admin_passwd, null);

        ((TextView) contentView.findViewById(R.id.tv_title)).setText(title);

        EditText passwordEdit = contentView.findViewById(R.id.edtAdminPassword);
        contentView.findViewById(R.id.btnOK).setOnClickListener(v -> {
            PasswordListener listener = this.listener;
            if (listener != null) {
                listener.onPasswordEntered(passwordEdit.getText().toString());
            }
        });

        contentView.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            PasswordListener listener = this.listener;
            if (listener != null) {
                listener.onCancel();
            }
            dismissDialog();
        });

        CheckBox checkBox = contentView.findViewById(R.id.checkBoxBiometricVerify);
        // Shown only with auto-login on and no stored password (null or empty), so the offer to
        // store a password appears only when none is stored yet.
        boolean showCheckbox = this.autoLoginEnabled && (getSavedPassword() == null || getSavedPassword().length() <= 0);
        checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> biometricConfirmed = isChecked);

        // With the biometric setting off, the checkbox is relabelled as plain auto-login.
        if (this.autoLoginEnabled && !MainApplication.getInstance().isBiometricEnabled()) {
            checkBox.setText(activity.getString(R.string.auto_login));
        }

        // Non-cancelable on both the builder and the dialog, so back presses and outside touches
        // leave it open; only Cancel or a device reply close it.
        dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                .setCancelable(false)
                .setView(contentView)
                .create();

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Resetting biometricConfirmed keeps a tick from an earlier dialog from storing a password for
     * this device.
     */
    private void bindContext(Activity activity, DeviceBase device)
    {
        this.activity = activity;
        this.device = device;
        this.autoLoginEnabled = this.activity.getResources().getBoolean(R.bool.settingAdvancedAutoLogin);
        this.biometricConfirmed = false;
    }

    /**
     * Entry point for the arm toggle; all three routes send through method 1. A biometric failure,
     * error or cancel only shows a toast, with no fallback dialog. Returns this so a caller can
     * chain setResultCallback.
     */
    public AdminPasswordAuth authenticate()
    {
        if (activity != null && canUseBiometric()) {

            BiometricSupport.getInstance(activity).authenticate(new BiometricSupport.BiometricCallback()
            {
                @Override
                public void onSuccess()
                {
                    sendSavedPassword(getSavedPassword());
                }

                @Override
                public void onUsePassword()
                {
                    showPasswordPrompt(1); // ... and the user wants to type the password manually.
                }

                @Override
                public void onFailed()
                {
                    showToast(R.string.biometric_dialog_state_failed);
                }

                @Override
                public void onError(int errCode, String errorString)
                {
                    showToast(R.string.biometric_dialog_state_error);
                }

                @Override
                public void onCancel()
                {
                    showToast(R.string.biometric_dialog_state_cancel);
                }
            });
        }
        else if (hasSavedPassword()) {
            sendSavedPassword(getSavedPassword());
        }
        else {
            showPasswordPrompt(1);
        }
        return this;
    }
    /**
     * Synchronized lazy creation; every call rebinds, so replies still pending are handled with
     * the latest caller's activity and device.
     */
    public static synchronized AdminPasswordAuth getInstance(Activity activity, DeviceBase device)
    {
        if (instance == null) {
            instance = new AdminPasswordAuth();
        }

        instance.bindContext(activity, device);
        return instance;
    }

    /**
     * Sends any given password as an arm toggle, including text typed into a type-1 dialog.
     */
    private void sendSavedPassword(String password)
    {
        sendPasswordRequest(password, 1, 0);
    }

    /**
     * Does nothing when no dialog was built or it is already closed.
     */
    public void dismissDialog()
    {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * type picks what OK sends and what a correct password does: 0 opens the advanced settings
     * screen, 1 reports the arm result, 2 sends a user password with userIndex. onResult runs only
     * for type-48 replies.
     */
    private PasswordListener createPasswordListener(int type, int userIndex)
    {
        return new PasswordListener()
        {
            private void showToast(int messageResId)
            {
                activity.runOnUiThread(() -> Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onError(int errorCode)
            {
                // session closed
                if (errorCode == 5006) {
                    showToast(R.string.info_session_closed);
                }
            }

            @Override
            public void onCancel()
            {
                dismissDialog();
            }

            // True only when the resource flag forbids the default admin password and the entered
            // text equals that default string.
            private boolean isDefaultPassword(String enteredPassword)
            {
                String defaultAdminPassword = activity.getString(R.string.device_default_admin_psw);
                boolean isCompanyAdmin = AdminPasswordAuth.this.activity.getResources().getBoolean(R.bool.admin_psw_not_allow_default);
                return isCompanyAdmin && enteredPassword.equals(defaultAdminPassword);
            }

            @Override
            public void onPasswordEntered(String password)
            {
                // Empty input shows a hint and sends nothing; the dialog stays open.
                if (password.length() == 0) {
                    showToast(R.string.tips_input_password);
                    return;
                }

                if (type == 0) {
                    AdminPasswordAuth.this.sendPassword(password);
                }
                else if (type == 1) {
                    AdminPasswordAuth.this.sendSavedPassword(password);
                }
                else if (type == 2) {
                    AdminPasswordAuth.this.sendPasswordOfType(password, userIndex);
                }
            }

            @Override
            public void onResult(boolean isPasswordCorrect, String enteredPassword)
            {
                // A correct but forbidden default password, for any type, logs the admin out and
                // shows the change-password warning instead of proceeding.
                if (isPasswordCorrect) {
                    if (isDefaultPassword(enteredPassword)) {
                        device.logoutAdmin();
                        dismissDialog();
                        activity.runOnUiThread(() -> SetPasswordDialog.showDefaultPasswordWarning(activity,
                                device, 1001,
                               activity.getResources().getBoolean(R.bool.enhance_password_rule)));
                    }
                    else if (type == 0) {
                        Intent intent = new Intent();
                        // Passes the device's position in DeviceManager's camera list so the
                        // settings screen can find the same device; request code 9 identifies the
                        // result.
                        intent.putExtra("P2PDev_index", DeviceManager.indexOfCamera(device));

                        Class<?> settingClass = device.isRunning() ?
                                ActivityScSettingAdvanced.class :
                                ActivitySettingAdvanced.class ;

                        intent.setClass(activity, settingClass);
                        activity.startActivityForResult(intent, 9);
                    }
                    else if (type == 1) {
                        reportArm(device, true);
                    }
                }
                else if (type == 1) {
                    reportArm(device, false);
                    showToast(R.string.toast_wrong_admin_passwd);
                }
                else if (AdminPasswordAuth.this.hasSavedPassword()) {
                    AdminPasswordAuth.this.showPasswordPrompt(0);
                }
                else {
                    showToast(R.string.toast_wrong_admin_passwd);
                }
            }

            @Override
            public void onLocked()
            {
                showToast(R.string.toast_adv_set_locked_by_other_user);
            }
        };
    }

    /**
     * Installs a type-0 listener before sending, because the biometric and stored-password routes
     * of authenticateAndPrompt show no dialog that would have set one.
     */
    private void sendPassword(String password)
    {
        setListener(createPasswordListener(0, 0));
        sendPasswordRequest(password, 0, 0);
    }

    /**
     * Stores only when the checkbox was ticked and the password is nonempty, and always clears
     * pendingPassword so a later reply cannot reuse it.
     */
    private void commitPendingPassword(DeviceBase device)
    {
        if (biometricConfirmed && pendingPassword != null && pendingPassword.length() > 0) {
            DeviceManager.updateAdminPassword(activity, pendingPassword, device);
        }
        pendingPassword = null;
    }

    private void sendPasswordOfType(String password, int userIndex)
    {
        sendPasswordRequest(password, 2, userIndex);
    }

    /**
     * pendingPassword and the device listener are set before the send so the reply can be matched.
     * Methods: 0 admin password, 1 arm toggle, 2 user password.
     */
    private void sendPasswordRequest(String password, int method, int userIndex)
    {
        int result;

        pendingPassword = password;
        device.addListener(this);

        switch (method) {
            case 0:  // sendAdminPassword
                result = device.sendAdminPassword(password.getBytes());
                break;

            case 1:  // setArmed
                // The target is the inverse of the current state: an armed device gets pendingArm
                // false, a disarm request, and reportArm later passes that false on.
                pendingArm = !device.isArmed();
                result = device.setArmed(pendingArm, password);
                break;

            case 2:  // sendUserPassword
                result = device.sendUserPassword(userIndex, password.getBytes());
                break;

            default:
                return;
        }

        // A negative send result only shows an error dialog; pendingPassword and the listener
        // registration stay in place.
        if (result < 0) {
            TipsDialogBuilder builder = new TipsDialogBuilder(activity, activity.getString(R.string.toast_fail_send_admin_passwd));
            AlertDialog alertDialog = builder.create();

            builder.setOkListener(v -> alertDialog.dismiss());
            alertDialog.show();
        }
    }

    /**
     * Entry point for user-password actions; every route ends in showAdminResult, with the stored
     * password after a biometric success or auto-login, or null to prompt for typing.
     */
    public void authenticateAndSend(int addeManagerIndex)
    {
        if (activity != null && canUseBiometric()) {

            BiometricSupport.getInstance(activity).authenticate(new BiometricSupport.BiometricCallback()
            {
                @Override
                public void onSuccess()
                {
                    showAdminResult(addeManagerIndex, getSavedPassword());
                }

                @Override
                public void onUsePassword()
                {
                    showAdminResult(addeManagerIndex, null); // ... and the user wants to type the password manually.
                }

                @Override
                public void onFailed()
                {
                    showToast(R.string.biometric_dialog_state_failed);
                }

                @Override
                public void onError(int errCode, String errorString)
                {
                    showToast(R.string.biometric_dialog_state_error);
                }

                @Override
                public void onCancel()
                {
                    showToast(R.string.biometric_dialog_state_cancel);
                }
            });
        }
        else if (hasSavedPassword()) {
            showAdminResult(addeManagerIndex, getSavedPassword());
        }
        else {
            showAdminResult(addeManagerIndex, null);
        }
    }

    /**
     * Posts to the UI thread so reply handlers can call it from any thread.
     */
    private void showToast(int messageResId)
    {
        activity.runOnUiThread(() -> Toast.makeText(activity, messageResId, Toast.LENGTH_SHORT).show());
    }

    /**
     * Only one listener is active; a new one replaces the old.
     */
    public void setListener(PasswordListener listener)
    {
        this.listener = listener;
    }

    public void setResponseCallback(ResponseCallback callback)
    {
        this.responseCallback = callback;
    }

    /**
     * A two-argument lambda resolves to this overload, a three-argument one to the public
     * ArmCallback overload.
     */
    private void setResultCallback(SignatureCallback callback)
    {
        this.resultCallback = callback;
    }

    /**
     * Receives the outcome of the arm toggle that authenticate() sends.
     */
    public void setResultCallback(ArmCallback callback)
    {
        this.armCallback = callback;
    }

    /**
     * Posted to the UI thread and passes pendingArm, the state that was asked for, not a state
     * read back from the device.
     */
    private void reportArm(Object source, boolean success)
    {
        ArmCallback callback = armCallback;
        if (callback != null) {
            activity.runOnUiThread(() -> callback.onResult(source, success, pendingArm));
        }
    }

    /**
     * Dispatches a reply by data type. Whatever the type, including ones not listed, it then
     * detaches itself from the device and closes the dialog.
     */
    @Override
    public void onData(int dataTypeId, Object source, byte[] orgData)
    {
        switch (dataTypeId) {
            case 48:
                if (listener != null && orgData != null) {
                    // Byte 0 equal to 0 means accepted; otherwise byte 1 equal to 0 means wrong
                    // password, else locked. For example {1,0} is wrong and {1,1} is locked. With
                    // no listener the reply changes nothing and pendingPassword stays.
                    if (orgData[0] == 0) {
                        listener.onResult(true, pendingPassword);
                        commitPendingPassword((DeviceBase) source);
                    }
                    else if (orgData[1] == 0) {
                        listener.onResult(false, pendingPassword);
                        clearPendingPassword((DeviceBase) source);
                    }
                    else {
                        listener.onLocked();
                    }
                }
                break;

            case 50:
                if (orgData != null) {
                    // Byte 0 equal to 0 means the arm toggle succeeded; this is reported even with
                    // no listener set.
                    reportArm(source, orgData[0] == 0);
                    if (orgData[0] == 0) {
                        commitPendingPassword((DeviceBase) source);
                    }
                    else {
                        clearPendingPassword((DeviceBase) source);
                    }
                }
                break;

            case 143:
                if (resultCallback != null && orgData != null) {
                    // orgData[2]: 0 - rejected, 1 - granted
                    if (orgData[2] == 0) {
                        resultCallback.onResult(orgData, false);
                        clearPendingPassword((DeviceBase) source);
                    }
                    else if (orgData[2] == 1) {
                        resultCallback.onResult(orgData, true);
                        commitPendingPassword((DeviceBase) source);
                    }
                }
                break;

            case 187:
                // Handled only when a responseCallback is set; the parsed unlocked flag decides
                // between storing and dropping the password.
                if (responseCallback != null) {
                    DeviceSettings settings = new DeviceSettings();
                    settings.parse(orgData);

                    responseCallback.onResponse(orgData, settings.isUnlocked(), settings.isActive());

                    if (settings.isUnlocked()) {
                        commitPendingPassword((DeviceBase) source);
                    }
                    else {
                        clearPendingPassword((DeviceBase) source);
                        showToast(R.string.toast_wrong_admin_passwd);
                        dismissDialog();
                    }
                }
                break;

            // session closed
            case 5006:
                if (listener != null) {
                    listener.onError(5006);
                }
                break;
        }
        // Runs for every type, so a dialog is closed whether or not the reply was handled.
        device.removeListener(this);
        dismissDialog();
    }

    /**
     * Removes the stored password only when it equals the rejected one: a stored password that no
     * longer works is dropped, while a wrong typed password leaves a different stored one in
     * place.
     */
    private void clearPendingPassword(DeviceBase device)
    {
        if (pendingPassword != null) {
            String userApPassword = DeviceManager.queryAdminPassword(activity, device);
            if (pendingPassword.equals(userApPassword)) {
                DeviceManager.removeAdminPassword(activity, device);
            }
            pendingPassword = null;
        }
    }

    /**
     * Entry point for advanced settings; each route ends in a type-0 send or prompt, so a correct
     * password opens the settings screen.
     */
    public void authenticateAndPrompt()
    {
        if (activity != null && canUseBiometric()) {

            BiometricSupport.getInstance(activity).authenticate(new BiometricSupport.BiometricCallback()
            {
                @Override
                public void onSuccess()
                {
                    sendPassword(getSavedPassword());
                }

                @Override
                public void onUsePassword()
                {
                    showPasswordPrompt(0);
                }

                @Override
                public void onFailed()
                {
                    showToast(R.string.biometric_dialog_state_failed);
                }

                @Override
                public void onError(int errCode, String errorString)
                {
                    showToast(R.string.biometric_dialog_state_error);
                }

                @Override
                public void onCancel()
                {
                    showToast(R.string.biometric_dialog_state_cancel);
                }
            });
        }
        else if (hasSavedPassword()) {
            sendPassword(getSavedPassword());
        }
        else {
            showPasswordPrompt(0);
        }
    }

    /**
     * The toast-only type-143 callback is installed before the send so the reply finds it; a null
     * password leads to a dialog instead of a send.
     */
    private void showAdminResult(int admaneManager, String password)
    {
        AdminPasswordAuth.this.setResultCallback((pack, success) -> showToast(success ? R.string.toast_rvdp_door_lock_action_granted :
                R.string.toast_rvdp_door_lock_action_rejected));

        if (password == null) {
            promptAdminPassword(admaneManager);
        }
        else {
            sendPasswordOfType(password, admaneManager);
        }
    }
}
