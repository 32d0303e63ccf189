/*
 * Shows the wizard page for when no device was found and offers two ways on: reconnect, sending
 * action 15, or LAN search, sending action 2, both through navigator to the host activity. Each
 * onResume checks the activity's scan results and, if there are none, dispatches action 17 at
 * once. onActivityCreated replaces the title with a timeout message when the activity reports
 * isCameraSsid().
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

import java.util.Objects;

public class NoDeviceFoundFragment extends Fragment {

    TextView titleText;
    TextView reconnectText;

    Button searchLanButton;

    /*
     * switch to another screen
     */
    WizardActionListener navigator = null;

    @Override
    public void onResume() {
        super.onResume();
        // The host is cast to FragmentActivityWizard, the same type onAttach requires.
        FragmentActivityWizard fragmentActivityWizard = (FragmentActivityWizard) getActivity();
        // With no scan results, action 17 is dispatched at once each time U() runs, so this page
        // moves straight on. requireNonNull throws if getActivity() returns null.
        if (Objects.requireNonNull(fragmentActivityWizard).getScanResults().size() == 0){

            /*
             * switch to another screen
             */
            Bundle bundle = new Bundle();
            bundle.putInt("action", 17);
            // navigator was set in onAttach, which the lifecycle runs before onResume.
            navigator.dispatch(bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(
                R.layout.setting_wizard_page_found_no_device, container, false);

        // These views are used in onActivityCreated without null checks, so the layout must
        // contain all three ids.
        titleText = (TextView) view.findViewById(R.id.tvSettingWizardPageFoundNoDeviceTitle);
        reconnectText = (TextView) view.findViewById(R.id.tvSettingWizardPageFoundNoDeviceToReconnect);
        searchLanButton = (Button) view.findViewById(R.id.btnSettingWizardPageFoundNoDeviceTipsSearchLan);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivityWizard fragmentActivityWizard = (FragmentActivityWizard) getActivity();
        // Only this case changes the title; otherwise the layout's own title stays.
        if (Objects.requireNonNull(fragmentActivityWizard).isCameraSsid()) {

            titleText.setText(getString(R.string.setting_wizard_page_found_no_device_timeout));
        }

        /*
         * switch to another screen
         */
        reconnectText.setOnClickListener(new TextView.OnClickListener(){
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putInt("action", 15);
                navigator.dispatch(bundle);

            }

        } );

        /*
         * switch to another screen
         */
        searchLanButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putInt("action", 2);
                navigator.dispatch(bundle);

            }

        } );

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            // Any Activity host is cast to FragmentActivityWizard, so another activity type throws
            // ClassCastException; a non-Activity context leaves navigator unchanged.
            this.navigator = (FragmentActivityWizard) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assigns navigator only below API 23; from 23 on, onAttach(Context) alone sets it, and
        // both store the same host.
        if (Build.VERSION.SDK_INT < 23) {
            this.navigator = (FragmentActivityWizard) activity;
        }
    }

}
