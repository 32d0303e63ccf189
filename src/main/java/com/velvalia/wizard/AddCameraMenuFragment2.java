/*
 * Shows a menu of seven camera-type rows and turns a tap on any of them into a navigation request
 * to the hosting wizard activity. onCreateView inflates the layout and keeps a reference to each
 * row. onActivityCreated, which runs after it, attaches one shared click listener to every row
 * that was found. The listener maps the tapped view's id to an action code from 31 to 37 and
 * passes it in a Bundle to navigator, which onAttach takes from the host activity.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;

public class AddCameraMenuFragment2 extends Fragment{

   /*
    * UI get instance
    */
    LinearLayout ipCameraButton;
    LinearLayout sensorCameraButton;
    LinearLayout doorBellCameraButton;
    LinearLayout superSonicCameraButton;
    LinearLayout outdoorCameraButton;
    LinearLayout outdoorPtCameraButton;
    LinearLayout indoorPtCameraButton;

   /*
    * switch to another screen
    */
    WizardActionListener navigator = null;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; passing true would give the view a parent too early and adding it again would
        // fail.
        View view = inflater.inflate(
                R.layout.setting_wizard_page_menu, container, false
        );
        /*
        * UI get instance
        */
        ipCameraButton = (LinearLayout)  view.findViewById(R.id.llAddIpCamera);
        // A row id missing from the layout leaves its field null; onActivityCreated skips null
        // rows, so such a row gets no listener.
        sensorCameraButton = (LinearLayout) view.findViewById(R.id.llAddSensorCamera);
        doorBellCameraButton = (LinearLayout) view.findViewById(R.id.llAddDoorBellCamera);
        superSonicCameraButton = (LinearLayout) view.findViewById(R.id.llAddSuperSonicCam);
        outdoorCameraButton = (LinearLayout) view.findViewById(R.id.llAddOutdoorCamera);
        outdoorPtCameraButton = (LinearLayout) view.findViewById(R.id.llAddOutdoorPtCamera);
        indoorPtCameraButton = (LinearLayout) view.findViewById(R.id.llAddIndoorPtCamera);

        return view;
    }

    /**
     * One listener instance serves all seven rows, so only the view id decides the action code; it
     * is created with the fragment, before any row exists.
     */
    View.OnClickListener buttonListener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int com_class;
            // Example: a tap on the sensor row has id llAddSensorCamera, so com_class becomes 32
            // and the bundle carries action=32.
            switch(v.getId()) {
                case R.id.llAddIpCamera:
                    com_class = 31;
                    break;
                case R.id.llAddSensorCamera:
                    com_class = 32;
                    break;
                case R.id.llAddDoorBellCamera:
                    com_class = 33;
                    break;
                case R.id.llAddSuperSonicCam:
                    com_class = 34;
                    break;
                case R.id.llAddOutdoorCamera:
                    com_class = 35;
                    break;
                case R.id.llAddOutdoorPtCamera:
                    com_class = 36;
                    break;
                case R.id.llAddIndoorPtCamera:
                    com_class = 37;
                    break;
                // Any other id yields -1, which the check below treats as no action, so nothing is
                // dispatched.
                default:
                    com_class = -1;
                    break;
            }

            if (com_class != -1)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("action", com_class);
                // navigator is null until onAttach has run with a FragmentActivityWizard host, so
                // a click relies on the fragment being attached.
                navigator.dispatch(bundle);
            }
        }
    };

    /**
     * Listeners are wired here rather than in onCreateView, relying on onCreateView having already
     * filled the row fields, which the fragment lifecycle does first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

       /*
        * switch to another screen
        */
        if (ipCameraButton != null) {
            ipCameraButton.setOnClickListener(buttonListener);
        }

        if (sensorCameraButton != null) {
            sensorCameraButton.setOnClickListener(buttonListener);
        }

        if (doorBellCameraButton != null) {
            doorBellCameraButton.setOnClickListener(buttonListener);
        }

        if (superSonicCameraButton != null) {
            superSonicCameraButton.setOnClickListener(buttonListener);
        }

        if (outdoorCameraButton != null) {
            outdoorCameraButton.setOnClickListener(buttonListener);
        }

        if (outdoorPtCameraButton != null) {
			outdoorPtCameraButton.setOnClickListener(buttonListener);
		}

        if (indoorPtCameraButton != null) {
            indoorPtCameraButton.setOnClickListener(buttonListener);
        }
    }


    /**
     * Any Activity host is cast to FragmentActivityWizard, so hosting this fragment in another
     * activity type throws ClassCastException; a non-Activity context leaves navigator as it was.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.navigator = (FragmentActivityWizard) context;
        }
    }

    /**
     * Assigns navigator only below API 23; from 23 on, onAttach(Context) alone sets it, and when
     * both run they store the same host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            this.navigator = (FragmentActivityWizard) activity;
        }
    }
}
