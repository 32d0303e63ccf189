/*
 * Builds the About dialog from the about layout: the two texts passed in, the PPPP API version, an
 * optional network status line and an optional web link. Tapping the API version line sets the
 * static ActivityMain.showCommonSettings flag, and the single OK button only closes the dialog.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.p2p.pppp_api.PPPP_APIs;

import app.device.protocol.ByteUtil;
import app.util.TextUtil;

public class AboutDialog extends AlertDialog implements DialogInterface.OnClickListener {
    private Context context; int tapCount = 0;

    AboutDialog(Context context /* activity */, String ver, String api_ver, String netStat) {
        super(context, THEME_HOLO_LIGHT);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.about, null);
        setView(view);
        setButton(BUTTON_POSITIVE, TextUtil.format(context.getText(R.string.btn_ok)), this);
        TextView title = (TextView) view.findViewById(R.id.app_title);
        TextView version = (TextView) view.findViewById(R.id.app_version);
        TextView api_version = (TextView) view.findViewById(R.id.api_ver);
        title.setText(ver);
        version.setText(api_ver);
        // The API version line joins the API_ver string resource with ByteUtil.formatVersion
        // applied to the library's version number.
        api_version.setText(context.getString(R.string.API_ver)+ByteUtil.formatVersion(PPPP_APIs.ms_verAPI));
        // seven taps on the API version turn on developer mode
        api_version.setOnClickListener(v -> {
            // The count lives in this dialog instance, so a new dialog starts again from zero;
            // from the seventh tap on, each tap sets the static flag again.
            if (++tapCount >= 7)
                ActivityMain.showCommonSettings = true;
        });
        TextView app_net = (TextView) view.findViewById(R.id.net_info);
        // A null status hides the line instead of showing an empty one.
        if (netStat != null) {
            app_net.setText(netStat);
            app_net.setVisibility(View.VISIBLE);
        } else {
            app_net.setVisibility(View.GONE);
        }
        TextView app_url = (TextView) view.findViewById(R.id.web_url);
        String url = context.getString(R.string.about_url);
        // An empty about_url resource hides the link view entirely.
        if (url.length() > 0) {
            app_url.setText(url);
            app_url.setOnClickListener(v -> {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK lets the view intent start even when the context is not an activity;
                // the dialog is cancelled once the browser is launched.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);
                cancel();
            });
        } else {
            app_url.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to do here: the positive button closes the dialog by itself.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
