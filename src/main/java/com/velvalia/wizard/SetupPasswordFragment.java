package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.utility.PasswordStrengthChecker;

import app.diagnostics.DialogHelper;

import app.camera.DeviceInfo;

import java.util.Objects;

/**
 * Collects a camera name and two passwords. It dispatches action 18 only when both passwords pass
 * the strength check.
 */
public class SetupPasswordFragment extends Fragment {

    private EditText camNameField;
    private EditText didField;
    private EditText liveViewPwdField;
    private EditText adminPwdField;
    private ImageView liveViewEyeIcon;
    private ImageView adminEyeIcon;
    private ImageView liveViewStrengthIcon;
    private ImageView adminStrengthIcon;
    private Button saveButton;

    /**
     * When true, the DID field shows DeviceInfo.encode(did) instead of the raw DID.
     */
    private boolean didEncoded = false;

    WizardActionListener wizardListener = null;

    /**
     * Both start true, so the first tap on either eye icon reveals that field's text.
     */
    private boolean liveViewPwdHidden = true;
    private boolean adminPwdHidden = true;

    private PasswordStrengthChecker passwordChecker = new PasswordStrengthChecker();
    private View.OnClickListener backClickListener = view -> ((FragmentActivityWizard) Objects.requireNonNull(g())).showWizardEntry();

    private View.OnClickListener liveViewToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            liveViewPwdHidden = !liveViewPwdHidden;

            // The icon shows what the next tap does: hidden text shows the "show" image.
            Drawable eyeIcon = A().getDrawable(
                    liveViewPwdHidden
                            ? R.mipmap.img_n_show_setup
                            : R.mipmap.img_n_hide_setup);
            liveViewEyeIcon.setImageDrawable(eyeIcon);

            if (liveViewPwdHidden) {
                // PasswordTransformationMethod masks the characters.
                // HideReturnsTransformationMethod shows them as typed.
                liveViewPwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                liveViewPwdField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        }
    };

    private View.OnClickListener adminToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adminPwdHidden = !adminPwdHidden;

            Drawable eyeIcon = A().getDrawable(
                    adminPwdHidden
                            ? R.mipmap.img_n_show_setup
                            : R.mipmap.img_n_hide_setup);
            adminEyeIcon.setImageDrawable(eyeIcon);

            if (adminPwdHidden) {
                adminPwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                adminPwdField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // validate password
            String liveViewPwd = liveViewPwdField.getText().toString().trim();
            String adminPwd = adminPwdField.getText().toString().trim();

            // The live-view password is checked first. Either failure shows the same dialog and
            // dispatches nothing.
            if (!passwordChecker.isStrong(liveViewPwd)) {
                showPasswordFailDialog();
            } else if (!passwordChecker.isStrong(adminPwd)) {
                showPasswordFailDialog();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("camName", camNameField.getText().toString().trim());
                bundle.putString("viewPassword", liveViewPwd);
                bundle.putString("adminPassword", adminPwd);
                bundle.putInt("action", 18);
                wizardListener.dispatch(bundle);
            }
        }
    };

    private void showPasswordFailDialog() {
        AlertDialog dialog = DialogHelper.showDialog(g(), R.layout.wizard_setup_password_fail_dialog);
        Button okButton = (Button) dialog.findViewById(R.id.btn_pwd_fail_ok);
        okButton.setOnClickListener(view -> dialog.dismiss());
    }

    private void showPasswordTipsDialog() {
        AlertDialog dialog = DialogHelper.showDialog(g(), R.layout.wizard_setup_password_tips_dialog);
        Button okButton = (Button) dialog.findViewById(R.id.btn_pwd_tips_ok);
        okButton.setOnClickListener(view -> dialog.dismiss());
    }

    @Override
    public void U() {
        super.U();
        // The password tips dialog opens every time this runs.
        showPasswordTipsDialog();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_outdoor_cam_setup_password, container, false);

        camNameField = view.findViewById(R.id.cam_name);
        didField = view.findViewById(R.id.cam_did);
        liveViewPwdField = view.findViewById(R.id.liveview_pwd);
        adminPwdField = view.findViewById(R.id.admin_pwd);
        liveViewEyeIcon = view.findViewById(R.id.view_liveview_pwd);
        adminEyeIcon = view.findViewById(R.id.view_admin_pwd);
        liveViewStrengthIcon = view.findViewById(R.id.imgLiveViewPwdStrength);
        adminStrengthIcon = view.findViewById(R.id.imgAdminPwdStrength);
        saveButton = view.findViewById(R.id.wizardOdCamBtnSave);

        ((FragmentActivityWizard) Objects.requireNonNull(g())).setTitleButtons(view, R.string.setting_wizard_title_setup_camera,
                null, backClickListener);

        return view;
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        Bundle bundle = l();
        if (bundle != null) {
            String did = bundle.getString("DID");
            // Fields stay empty when no DID was passed.
            if (did != null && didField != null) {
                // The name is "HD-" plus the second hyphen-separated part, so "ABC-123456-XYZ"
                // gives "HD-123456". The DID must contain a hyphen.
                camNameField.setText("HD-" + did.split("-")[1]);
                didField.setText(didEncoded ? DeviceInfo.encode(did) : did);
            }
        }
        // Placed here because the fields and icons are bound in the view-creating method, which
        // runs first. Each watcher updates its own strength icon as text changes.
        liveViewPwdField.addTextChangedListener(passwordChecker.createWatcher(g(), liveViewStrengthIcon));
        adminPwdField.addTextChangedListener(passwordChecker.createWatcher(g(), adminStrengthIcon));
        liveViewEyeIcon.setOnClickListener(liveViewToggleListener);
        adminEyeIcon.setOnClickListener(adminToggleListener);
        saveButton.setOnClickListener(saveClickListener);
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // Stays null when the context isn't an Activity.
        wizardListener = context instanceof Activity ? (FragmentActivityWizard) context : null;
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // Assigns only below M. The Context overload covers every version when given an Activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            wizardListener = (FragmentActivityWizard) activity;
        }
    }
}
