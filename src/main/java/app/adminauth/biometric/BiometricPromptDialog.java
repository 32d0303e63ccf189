/*
 * Full-screen dialog fragment with a status line, a use-password button and a cancel button,
 * reporting clicks and dismissal through DialogListener. The caller sets the listener, shows the
 * fragment, then calls updateState as a scan progresses; state 4 closes it after half a second.
 * Both buttons notify their listener method before dismissing, so onDismissed follows
 * onUsePassword or onCancel.
 */
package app.adminauth.biometric;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.atomslabs.camsees.gcm.R;

public class BiometricPromptDialog extends DialogFragment
{
    /**
     * Set from whichever onAttach overload the platform calls; updateState needs it for colours
     * and strings.
     */
    private Activity activity;
    private DialogListener listener;
    private TextView stateText;
    private TextView usePasswordButton;
    private TextView cancelButton;

    public interface DialogListener
    {
        void onUsePassword();

        void onDismissed();

        void onCancel();
    }

    /**
     * Creates the fragment with no arguments bundle.
     */
    public static BiometricPromptDialog newInstance()
    {
        BiometricPromptDialog fragment = new BiometricPromptDialog();
        return fragment;
    }

    public void setListener(DialogListener listener)
    {
        this.listener = listener;
    }

    /**
     * getDialog() is available here because onCreateDialog has already run, so the window can be
     * sized and positioned.
     */
    @Override
    public void onActivityCreated(Bundle arguments)
    {
        super.onActivityCreated(arguments);
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();

        setupDialogWindow(window);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested before content is set, as the platform requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.PrimeBackgroundColor);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.layout_biometric_prompt_dialog, container);

        RelativeLayout rootView = (RelativeLayout) view.findViewById(R.id.root_view);
        rootView.setClickable(false);

        stateText = (TextView) view.findViewById(R.id.state_tv);
        usePasswordButton = (TextView) view.findViewById(R.id.use_password_btn);
        cancelButton = (TextView) view.findViewById(R.id.cancel_btn);

        // Starts hidden, and updateState changes only the cancel button, so it is hidden on every
        // state.
        usePasswordButton.setVisibility(View.GONE);
        usePasswordButton.setOnClickListener(v ->
        {
            if (listener != null) {
                listener.onUsePassword();
            }
            dismiss();
        });

        cancelButton.setOnClickListener(v ->
        {
            if (listener != null) {
                listener.onCancel();
            }
            dismiss();
        });

        return view;
    }

    /**
     * Runs on every dismissal, including the button paths and the delayed close of state 4.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
    }

    /**
     * dimAmount 0 with FLAG_DIM_BEHIND gives no visible dimming; MATCH_PARENT on both axes fills
     * the screen.
     */
    private void setupDialogWindow(Window window)
    {
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            params.dimAmount = 0f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
            window.setBackgroundDrawableResource(R.color.PrimeBackgroundColor);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    // 1 - normal, 2 - failed, 3 - error, 4 - succeeded
    public void updateState(int state)
    {
        // Requires onCreateView to have run and the activity to be attached; other state values
        // leave the view unchanged.
        switch (state) {
            case 1: {

                stateText.setTextColor(ContextCompat.getColor(activity, R.color.PrimeColor));
                stateText.setText(activity.getString(R.string.biometric_dialog_state_normal));
                cancelButton.setVisibility(View.VISIBLE);
                break;
            }

            case 2: {

                stateText.setTextColor(ContextCompat.getColor(activity, R.color.red));
                stateText.setText(activity.getString(R.string.biometric_dialog_state_failed));
                cancelButton.setVisibility(View.VISIBLE);
                break;
            }

            case 3: {
                stateText.setTextColor(ContextCompat.getColor(activity, R.color.red));
                stateText.setText(activity.getString(R.string.biometric_dialog_state_error));
                // An error state hides the cancel button, leaving no button visible.
                cancelButton.setVisibility(View.GONE);
                break;
            }

            case 4: {
                stateText.setTextColor(ContextCompat.getColor(activity, R.color.status_connected));
                stateText.setText(activity.getString(R.string.biometric_dialog_state_succeeded));
                cancelButton.setVisibility(View.VISIBLE);
                // The close is posted on stateText 500 ms later, so the success text is visible
                // before onDismissed fires.
                stateText.postDelayed(() -> dismiss(), 500);
                break;
            }
        }
    }
}
