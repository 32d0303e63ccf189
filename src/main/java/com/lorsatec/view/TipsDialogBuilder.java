/*
 * Builds a notice dialog from a custom layout that at first shows only a message. The constructor
 * inflates the layout, hides the title, text input, switch and progress sections and both buttons,
 * and then sets or hides the message. setOkListener later reveals the OK button and turns off
 * cancelling.
 */
package com.lorsatec.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

public class TipsDialogBuilder extends AlertDialog.Builder {
    private Context context;
    private TextView titleText;      //tipsDialogTitle
    private TextView messageText;    //tipsDialogMsg
    private RelativeLayout editTextLayer; //tipsDialogEditTextLayout
    private LinearLayout switchLayer; //tipsDialogSwitchLayer

    /**
     * Section holding a progress bar and its labels, kept hidden by initView.
     */
    private LinearLayout progressLayer;

    private TextView okButton;
    private TextView cancelButton;

    public TipsDialogBuilder(Context con, CharSequence message) {
        super(con, AlertDialog.THEME_HOLO_LIGHT);
        this.context = con;
        initView(message);
    }

    private void initView(CharSequence message) {
        View diaview = View.inflate(this.context, R.layout.tips_alert_dialog, null);

        this.titleText       = diaview.findViewById(R.id.tipsDialogTitle);
        this.messageText     = diaview.findViewById(R.id.tipsDialogMsg);
        this.editTextLayer   = diaview.findViewById(R.id.tipsDialogEditTextLayout);
        final EditText editText       = diaview.findViewById(R.id.tipsDialogEditText);
        final ImageView iconIV        = diaview.findViewById(R.id.tipsDialogIV);
        final TextView switchText     = diaview.findViewById(R.id.tipsDialogSwText);
        this.okButton        = diaview.findViewById(R.id.tipsDialogOk);
        this.cancelButton    = diaview.findViewById(R.id.tipsDialogCancel);
        this.switchLayer     = diaview.findViewById(R.id.tipsDialogSwitchLayer);
        final TextView checkBoxStatus = diaview.findViewById(R.id.tipsDialogCheckboxStatus);
        final CheckBox checkboxView   = diaview.findViewById(R.id.tipsDialogCheckbox);
        // Progress layer
        this.progressLayer         = diaview.findViewById(R.id.tipsDialogProgressLayer);
        final ProgressBar progressBar = diaview.findViewById(R.id.tipsProgressBar);
        final TextView progressMsg    = diaview.findViewById(R.id.tvProgressMsg);
        final TextView progress       = diaview.findViewById(R.id.tvProgress);
        final TextView curPercentage  = diaview.findViewById(R.id.tvCurPercentage);
        final TextView totalPercentage= diaview.findViewById(R.id.tvTotalPercentage);
        

        this.titleText.setVisibility(View.GONE);
        this.editTextLayer.setVisibility(View.GONE);
        this.switchLayer.setVisibility(View.GONE);
        this.progressLayer.setVisibility(View.GONE);

        this.okButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.GONE);

        // A null message hides the text view instead of leaving an empty line.
        if (message != null) this.messageText.setText(message);
        else this.messageText.setVisibility(View.GONE);

        // Set through super so the inflated view becomes the dialog body.
        super.setView(diaview);
    }

    /**
     * A null listener changes nothing: the button stays hidden and the dialog stays cancelable.
     */
    public void setOkListener(final View.OnClickListener okListener) {
        if (okListener != null) {
            // The button is a view in the custom layout, not a builder button, so a click runs
            // only this listener and nothing here dismisses the dialog.
            this.okButton.setOnClickListener(okListener);
            this.okButton.setVisibility(View.VISIBLE);

            // With cancelling off, back presses and outside touches no longer close the dialog.
            this.setCancelable(false);
        }
    }
}
