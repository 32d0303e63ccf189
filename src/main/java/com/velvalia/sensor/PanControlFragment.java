/*
 * Shows a live view of the shared FragmentActivitySensorSetup.device and turns seven pan buttons
 * into numeric actions sent to the host activity through WizardActionListener.dispatch.
 * onCreateView inflates the layout, reads the "decodec" argument and wires the buttons.
 * onActivityCreated then picks one of the two live views by hwDecode, attaches the device to it
 * and sizes the view area. onPause detaches that same view and onResume reattaches it, both
 * branching on the shared hwDecode field, while paused stops a resume with no pause before it from
 * attaching again.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.view.TouchedTextureView;
import com.lorsatec.view.TouchedView;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.wizard.WizardActionListener;

public class PanControlFragment extends Fragment
{
    /**
     * Set in onAttach from the host activity; every button click dispatches through it.
     */
    WizardActionListener listener = null;
    /**
     * True selects liveTextureView, false selects liveView. onCreateView reads it from the
     * "decodec" argument, onActivityCreated sets it to false before branching, and onPause and
     * onResume branch on whatever value it then holds.
     */
    boolean hwDecode = false;
    private TouchedView liveView = null;
    private TouchedTextureView liveTextureView;
    private LinearLayout liveViewArea;
    /**
     * True after onPause and false again after the next onResume, so only a resume that follows a
     * pause reattaches the device.
     */
    private boolean paused = false;

    /**
     * Maps each button id to an action code: up 9, down 10, left 11, right 12, reset 13, save 14,
     * cancel 15. For example, tapping the left arrow sends a Bundle holding action 11.
     */
    View.OnClickListener panClickListener = view ->
    {
        int action = 0;
        boolean send = true;
        switch (view.getId())
        {
            case R.id.panCtrlPt_arrow_up:
                action = 9;
                break;
            case R.id.panCtrlPt_arrow_down:
                action = 10;
                break;
            case R.id.panCtrlPt_arrow_left:
                action = 11;
                break;
            case R.id.panCtrlPt_arrow_right:
                action = 12;
                break;
            case R.id.panCtrlPanSave:
                action = 14;
                break;
            case R.id.panCtrlCancel:
                action = 15;
                break;
            case R.id.panCtrlReset:
                action = 13;
                break;
            // An id not listed sends nothing.
            default:
                send = false;
                break;
        }
        if (send)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("action", action);
            listener.dispatch(bundle);
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Set before detaching so the next onResume knows the view lost its controller.
        paused = true;
        if (hwDecode)
        {
            if (liveTextureView != null)
            {
                liveTextureView.detachController();
                // The texture view also drops its surface texture listener, as the hidden texture
                // view does in onActivityCreated.
                liveTextureView.setSurfaceTextureListener(null);
            }
        }
        else
        {
            if (liveView != null)
            {
                liveView.detachController();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // False on the first resume, since onActivityCreated has already attached the device
        // there.
        if (paused)
        {
            paused = false;
            if (hwDecode)
            {
                if (liveTextureView != null)
                {
                    liveTextureView.attachController(FragmentActivitySensorSetup.device, 0);
                }
            }
            else
            {
                if (liveView != null)
                {
                    liveView.attachController(FragmentActivitySensorSetup.device, 0);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.setting_sensor_pan_control, container, false);
        liveView = view.findViewById(R.id.panCtrlTochvLiveView);
        liveTextureView = view.findViewById(R.id.panCtrlTochvHwDecodeLiveView);
        liveViewArea = view.findViewById(R.id.panCtrlLinoutViewArea);
        RelativeLayout panControlLayout = view.findViewById(R.id.panCtrlView_re_layout_parent);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // getBoolean gives false when the key is missing; with no arguments the field keeps
            // its false default.
            hwDecode = bundle.getBoolean("decodec");
        }

        view.findViewById(R.id.panCtrlPt_arrow_up).setOnClickListener(panClickListener);
        view.findViewById(R.id.panCtrlPt_arrow_down).setOnClickListener(panClickListener);
        view.findViewById(R.id.panCtrlPt_arrow_left).setOnClickListener(panClickListener);
        view.findViewById(R.id.panCtrlPt_arrow_right).setOnClickListener(panClickListener);
        view.findViewById(R.id.panCtrlReset).setOnClickListener(panClickListener);
        view.findViewById(R.id.panCtrlPanSave).setOnClickListener(panClickListener);
        view.findViewById(R.id.panCtrlCancel).setOnClickListener(panClickListener);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        hwDecode = false;
        // hwDecode was just set to false, so the else branch runs: liveView is shown and attached,
        // and the texture view is hidden with its listener cleared.
        if (hwDecode)
        {
            liveView.setVisibility(View.GONE);
            liveTextureView.setVisibility(View.VISIBLE);
            liveTextureView.attachController(FragmentActivitySensorSetup.device, 0);
        }
        else
        {
            liveView.setVisibility(View.VISIBLE);
            liveView.attachController(FragmentActivitySensorSetup.device, 0);
            liveTextureView.setVisibility(View.GONE);
            liveTextureView.setSurfaceTextureListener(null);
        }
        // The view area takes its size from the static ActivityMain.fullWidth and
        // ActivityMain.fullHeight169, replacing the size from the layout.
        ViewGroup.LayoutParams params = liveViewArea.getLayoutParams();
        params.width = ActivityMain.fullWidth;
        params.height = ActivityMain.fullHeight169;
        liveViewArea.setLayoutParams(params);
        liveViewArea.invalidate();
    }

    @Override
    public void onAttach(Context context)
    {
        // The cast throws ClassCastException if the host activity is not a
        // FragmentActivitySensorSetup.
        if (context instanceof Activity)
        {
            listener = (FragmentActivitySensorSetup)context;
        }
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity)
    {
        // This overload assigns the listener only below Android M, with the same cast as
        // onAttach(Context).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            listener = (FragmentActivitySensorSetup)activity;
        }
        super.onAttach(activity);
    }
}
