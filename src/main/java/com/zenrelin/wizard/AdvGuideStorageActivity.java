/*
 * Lets the user edit the web account, open cloud settings for a camera, or sign out. The first two
 * actions open CloudSettingWeb with a "loadUrl" extra and an "exitString" label. Sign-out clears
 * the stored credentials and closes the screen. For camera settings, the controller's device
 * management URL is used directly when it exists. When it is null, the user first picks an online
 * camera: its id, name and password are copied into the controller, and then a running or an
 * offline URL is chosen. A boolean intent extra decides whether the controller is refreshed in
 * onCreate and in onResume.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.view.CameraListAdapter;
import com.lorsatec.view.CameraSelectDialog;
import com.lorsatec.view.MaxHeightRecyclerView;
import com.velvalia.app02hd.TopActivityGuard;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.WebCredentials;

import app.camera.DeviceBase;
import app.camera.DeviceManager;

public class AdvGuideStorageActivity extends TopActivityGuard {
    /**
     * Read from the intent extra whose key is the btn_device_management string. When true, the
     * controller is refreshed in onCreate and again in every onResume, so a fresh start refreshes
     * twice.
     */
    private boolean bBackPress = false;

    private JswOmgWebController mWeb;

    /**
     * Some themes have no action bar, so getActionBar can return null; the screen then keeps no
     * custom title. The custom back image calls onBackPressed, which finishes.
     */
    private void setupActionBar() {
        if (getActionBar() == null) {
            return;
        }

        ActionBar bar = getActionBar();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.actionbar_sc_title, null);
        ImageButton backButton = (ImageButton) mCustomView.findViewById(R.id.imgBtnBack);
        backButton.setOnClickListener(v -> onBackPressed());
        TextView titleTextView = (TextView) mCustomView.findViewById(R.id.textTitle);
        titleTextView.setText(R.string.sc_title_storage);

        bar.setCustomView(mCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bar.setDisplayShowCustomEnabled(true);
    }

    private void setupButtons() {
        Button btnStorage = (Button) findViewById(R.id.btnYes);
        // The "Yes" button loads the account-edit page. The exit label passed with it differs from
        // the one openCloudSettings passes.
        btnStorage.setOnClickListener(view -> {
            Intent i = new Intent();
            i.setClass(AdvGuideStorageActivity.this, CloudSettingWeb.class);
            Bundle bun = new Bundle();
            bun.putString("loadUrl", mWeb.getEditAccountUrl());
            bun.putString("exitString", getString(R.string.exit_cloud_setting_edit_account));

            i.putExtras(bun);
            startActivity(i);
        });

        Button btnCmrView = (Button) findViewById(R.id.btnNo);
        btnCmrView.setOnClickListener(view -> {
            // When the controller has no management URL, a camera is picked first. Otherwise
            // openCloudSettings(null) falls back to that same URL.
            if (null == mWeb.getDeviceManagementUrl()) {
                showCameraSelectDialog();
            } else {
                openCloudSettings(null);
            }
        });

        // Clearing the controller and overwriting the saved account and OTP with empty strings
        // logs the user out, then the screen closes.
        findViewById(R.id.btnSignout).setOnClickListener(view -> {
            mWeb.clear();
            WebCredentials.saveWebAccount(this, "", "");
            onBackPressed();
        });
    }

    private void showCameraSelectDialog(){
        String[] names = DeviceManager.getOnlineCameraNames();
        // With no online cameras the dialog is never built, so the click does nothing.
        if(names.length == 0) return;

        View dialogContent = LayoutInflater.from(this).inflate(R.layout.dialog_camera_select, null);
        final CameraSelectDialog selectDialog = new CameraSelectDialog(this, dialogContent);

        MaxHeightRecyclerView cameraList = dialogContent.findViewById(R.id.rv_camera_list);
        CameraListAdapter adapter = new CameraListAdapter(names);
        cameraList.setAdapter(adapter);
        cameraList.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));
        // The selected name is looked up again among online cameras; if the lookup returns null,
        // the dialog stays open. The device fields are copied into the controller before the URL
        // getters run, so the URL can reflect the chosen camera.
        adapter.setListener(selected -> {
            DeviceBase device = DeviceManager.getOnlineCamera(selected);
            if(device == null)return;
            selectDialog.dismiss();
            mWeb.setDeviceId(device.getDeviceId());
            mWeb.setModel(device.getName());
            mWeb.setPassword(device.getPassword());
            openCloudSettings(device.isRunning() ? mWeb.getDeviceManagementUrl() : mWeb.getOfflineDeviceUrl());
        });
        TextView cancelBtn = dialogContent.findViewById(R.id.tv_cancel);
        cancelBtn.setOnClickListener(v -> {
            if(selectDialog != null && selectDialog.isShowing())selectDialog.dismiss();
        });
        selectDialog.show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sc_adv_guidestorage);
        setupActionBar();
        setupButtons();

        // Assigned after setupButtons, which is fine because the listeners read mWeb only when
        // clicked, after onCreate returns.
        mWeb = WebCredentials.getInstance(this);

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            bundle.getString("exitString", "exit");

            // The key is a localized resource string, so the sender must use the same string. A
            // missing key yields false.
            bBackPress = bundle.getBoolean(getString(R.string.btn_device_management));
        }

        if(bBackPress){
            mWeb.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(bBackPress){
            mWeb.refresh();
        }
    }

    /**
     * A null url means the controller's current device management URL is loaded instead.
     */
    private void openCloudSettings(String url) {
        Intent i = new Intent();
        i.setClass(AdvGuideStorageActivity.this, CloudSettingWeb.class);

        Bundle bun = new Bundle();
        bun.putString("loadUrl", null == url ? mWeb.getDeviceManagementUrl() : url);
        bun.putString("exitString", getString(R.string.exit_cloud_setting_device_management));

        i.putExtras(bun);
        startActivity(i);
    }
}
