/*
 * Lets the user pick a new admin or device password and hands it back to the caller instead of
 * applying it. onCreate reads deviceId, passwordType and changeDefaultPassword from the launching
 * intent. initViews must run before initData, because initData fills and wires the views that
 * initViews found. Typing into the new and confirm fields updates their strength icons through
 * watchers from the shared PasswordStrengthChecker. Save runs the field checks in order and, on
 * success, returns deviceId, passwordType and both passwords as RESULT_OK extras and finishes.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.utility.PasswordStrengthChecker;

import app.adminauth.SetPasswordDialog;
import app.diagnostics.DialogHelper;

public class ActivityModifyPassword extends Activity {

    private Context context = null;
    private TextView titleView;
    private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
    private ImageView newPasswordStrength, confirmPasswordStrength, newPasswordToggle, confirmPasswordToggle;

    /**
     * 1001 marks the admin password. Any other value from the intent selects the device-password
     * title and, when a default is being changed, the security default.
     */
    private int passwordType = 1001;
    /**
     * Stays -1 when the intent has no deviceId, and is passed back unchanged in the result.
     */
    private int deviceId = -1;

    private Button saveButton;

    /**
     * One checker backs both strength watchers and both strength tests in the save listener.
     */
    private PasswordStrengthChecker passwordValidator = new PasswordStrengthChecker();

    /**
     * oldPasswordVisible tracks the new-password field and newPasswordVisible tracks the confirm
     * field; each flips on its own toggle click.
     */
    private boolean changeDefaultPassword, oldPasswordVisible, newPasswordVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        Intent intent = getIntent();
        deviceId = intent.getIntExtra("deviceId", -1);
        passwordType = intent.getIntExtra("passwordType", 1001);
        changeDefaultPassword = intent.getBooleanExtra("changeDefaultPassword", false);

        initViews();
        initData();
    }

    private void showPasswordFailDialog() {
        // The dialog is built from a layout, so its OK button is looked up on the dialog itself,
        // and that button only closes it.
        AlertDialog passwordFailDialog = DialogHelper.showDialog(context, R.layout.wizard_setup_password_fail_dialog);
        Button btnOK = passwordFailDialog.findViewById(R.id.btn_pwd_fail_ok);
        btnOK.setOnClickListener(view -> passwordFailDialog.dismiss());
    }

    private void initViews() {
        setContentView(R.layout.modify_passwd);

        titleView = findViewById(R.id.advModifyPwdTitle);
        oldPasswordEdit = findViewById(R.id.edtOldPassword);
        newPasswordEdit = findViewById(R.id.edtNewPassword);
        confirmPasswordEdit = findViewById(R.id.edtConfirmPassword);
        newPasswordStrength = findViewById(R.id.ivNewPasswordStrength);
        confirmPasswordStrength = findViewById(R.id.ivConfirmPasswordStrength);
        newPasswordToggle = findViewById(R.id.ivNewPassword);
        confirmPasswordToggle = findViewById(R.id.ivConfirmPassword);
        // The tips view is hidden every time this screen opens.
        findViewById(R.id.PwdTips).setVisibility(View.GONE);
        saveButton = findViewById(R.id.advModifyPwdBtnSave);
    }

    private void initData() {
        // 1001 is the admin password type
        if (passwordType == 1001)
            titleView.setText(getString(R.string.dialog_ModifyAdminPasswd));
        else
            titleView.setText(getString(R.string.dialog_ModifyDevPasswd));

        if (changeDefaultPassword) {
            // The user cannot edit the old password here, so validation always compares the new
            // password against the default of its type (admin or view).
            oldPasswordEdit.setText(getResources().getString(passwordType == 1001
                    ? R.string.device_default_admin_psw : R.string.device_default_security_psw));
            oldPasswordEdit.setEnabled(false);
        }

        // Each watcher is tied to one strength icon, so the two fields update their icons
        // separately.
        TextWatcher newPasswordWatcher = passwordValidator.createWatcher(context, newPasswordStrength);
        TextWatcher confirmPasswordWatcher = passwordValidator.createWatcher(context, confirmPasswordStrength);

        newPasswordEdit.addTextChangedListener(newPasswordWatcher);
        confirmPasswordEdit.addTextChangedListener(confirmPasswordWatcher);

        newPasswordToggle.setOnClickListener(toggleNewPasswordListener);
        confirmPasswordToggle.setOnClickListener(toggleConfirmPasswordListener);

        saveButton.setOnClickListener(saveClickListener);

    }

    View.OnClickListener toggleNewPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The flag is flipped before the call, so togglePasswordVisibility receives the new
            // state: the first click passes true.
            oldPasswordVisible = !oldPasswordVisible;
            SetPasswordDialog.togglePasswordVisibility(context, oldPasswordVisible, newPasswordEdit, newPasswordToggle);
        }
    };

    View.OnClickListener toggleConfirmPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            newPasswordVisible = !newPasswordVisible;
            SetPasswordDialog.togglePasswordVisibility(context, newPasswordVisible, confirmPasswordEdit, confirmPasswordToggle);
        }
    };

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String oldPassword = oldPasswordEdit.getText().toString();
            String newPassword = newPasswordEdit.getText().toString();
            String confirmPassword = confirmPasswordEdit.getText().toString();

            // Checks run in order and each stops at its first failure with one message: empty
            // fields, then new equal to old, then a mismatch, then strength. For example, old "a",
            // new "a" and confirm "b" report the same-as-old message, not the mismatch.
            if (oldPassword.length() == 0 || newPassword.length() == 0 || confirmPassword.length() == 0) {
                Toast.makeText(context, R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            if (newPassword.equals(oldPassword)) {
                Toast.makeText(context, R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
                return;
            }


            if (!newPassword.equals(confirmPassword)) {
                Toast.makeText(context, R.string.toast_new_and_confirm_psw_not_match, Toast.LENGTH_SHORT).show();
                return;
            }

            //enable check password complexity
            if (!passwordValidator.isStrong(newPassword)) {
                // A weak password shows the fail dialog instead of a toast, and the screen stays
                // open for another try.
                showPasswordFailDialog();
                return;
            }

            if (!passwordValidator.isStrong(confirmPassword)) {
                showPasswordFailDialog();
                return;
            }

            returnResultAndFinish(oldPassword, newPassword);
        }
    };

    /**
     * Nothing is sent to a device here; the result intent only carries the old and new passwords
     * together with the deviceId and passwordType that were received.
     */
    private void returnResultAndFinish(String oldPwd, String newPwd) {
        Intent intent = new Intent();
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("passwordType", passwordType);
        intent.putExtra("oldPwd", oldPwd);
        intent.putExtra("newPwd", newPwd);

        // RESULT_OK is set before finish so that the caller sees it together with these extras.
        setResult(RESULT_OK, intent);
        finish();
    }

}
