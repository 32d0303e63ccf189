/*
 * Shows the add-camera menu page of the setup wizard and turns each of its two buttons into a
 * request to the hosting wizard activity. The view and buttons are created first, click handlers
 * are wired once the activity exists, and the listener those handlers call is taken from the
 * activity when the fragment attaches, so attaching must happen before any click.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

public class AddCameraMenuFragment extends Fragment {
    WizardActionListener wizardListener = null;
    private Button batteryKitButton;
    private Button searchLanButton;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setting_wizard_page_add_battery_camera_kit_menu, container, false);
        batteryKitButton = rootView.findViewById(R.id.btnSettingWizardPageAddBatteryCameraKit);
        searchLanButton = rootView.findViewById(R.id.btnSettingWizardPageAddDeviceTipsSearchLan);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each button sends the wizard a new Bundle whose only entry is an integer under "action":
        // 11 for the battery kit button and 2 for the LAN search button.
        batteryKitButton.setOnClickListener(view -> {
            Bundle args = new Bundle();
            args.putInt("action", 11);
            wizardListener.dispatch(args);
        });
        searchLanButton.setOnClickListener(view -> {
            Bundle args = new Bundle();
            args.putInt("action", 2);
            wizardListener.dispatch(args);
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The cast requires the hosting activity to be a FragmentActivityWizard; any other
        // activity throws ClassCastException here.
        if (context instanceof Activity) {
            this.wizardListener = (FragmentActivityWizard) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {

        // On platforms below Android M the listener is also taken from this Activity overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.wizardListener = (FragmentActivityWizard) activity;
        }

        super.onAttach(activity);
    }
}
