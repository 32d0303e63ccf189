/*
 * Wizard page that offers ways to add a device. Each of its three buttons sends the host wizard a
 * Bundle whose "action" integer is 5, 12 or 2. On resume, it sends action 17 when the host
 * activity holds no scan results. Every dispatch goes through the navigator set during attach, so
 * they work only while the fragment is attached to a FragmentActivityWizard.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

import java.util.Objects;

public class AddDeviceFragment extends Fragment {
    /**
     * Null until onAttach, which casts the host to FragmentActivityWizard, so a host of any other
     * Activity type throws ClassCastException there.
     */
    WizardActionListener navigator = null;

    @Override
    public void onResume() {
        super.onResume();

        // 活動中沒有掃描結果時通知精靈
        if (((FragmentActivityWizard) Objects.requireNonNull(getActivity())).getScanResults().size() != 0) return;

        Bundle args = new Bundle();
        args.putInt("action", 17);
        navigator.dispatch(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_wizard_page_add_device, container, false);
        final View btnWizardAddDeviceFromLan = v.findViewById(R.id.btnWizardAddDeviceFromLan);
        // Each click builds a fresh Bundle carrying only the "action" key, so the wizard decides
        // the next step from that single integer.
        btnWizardAddDeviceFromLan.setOnClickListener(v1 -> {
            Bundle args = new Bundle();
            args.putInt("action", 5);
            navigator.dispatch(args);
        });

        View btnWizardAddDeviceFromWifiDirect = v.findViewById(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect);
        btnWizardAddDeviceFromWifiDirect.setOnClickListener(v1 -> {
            Bundle args = new Bundle();
            args.putInt("action", 12);
            navigator.dispatch(args);
        });

        View btnWizardSearchCamerasFromLan = v.findViewById(R.id.btnSettingWizardPageAddDeviceTipsSearchLan);
        btnWizardSearchCamerasFromLan.setOnClickListener(v1 -> {
            Bundle args = new Bundle();
            args.putInt("action", 2);
            navigator.dispatch(args);
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.navigator = (FragmentActivityWizard) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assigned here only below API 23 (M); on newer levels the navigator comes from
        // onAttach(Context).
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            this.navigator = (FragmentActivityWizard) activity;
        }
    }
}
