package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

import java.util.ArrayList;
import java.util.List;

import app.camera.CameraDevice;
import app.camera.DeviceManager;

/**
 * Advanced settings of a camera that is not a running (battery) one; ActivityScSettingAdvanced
 * serves those. Reached through AdminPasswordAuth once the admin password is accepted (request
 * 9, extra P2PDev_index). Each row opens a picker; a picker's choice is kept in the row's intent,
 * so opening it again shows the choice. Time stamp and masks are sent to the camera by their
 * screens; the passwords are changed here and a new view password goes back to ActivitySetting
 * (result 1002, extra newPassword).
 */
public class ActivitySettingAdvanced extends Activity
{
    /** One row: its label and the picker it opens for a request code. */
    static class SettingAction
    {
        final String label;
        final int requestCode;
        final Intent intent;

        SettingAction(String label, int requestCode, Intent intent)
        {
            this.label = label;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final List<SettingAction> actions = new ArrayList<>();
    private CameraDevice device;
    private int deviceIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advancedsetting_items_listview);
        ((TextView) findViewById(R.id.actionBarTitle)).setText(R.string.setting_adv_title);
        findViewById(R.id.actionBarBtnBack).setOnClickListener(v -> finish());

        deviceIndex = getIntent().getIntExtra("P2PDev_index", -1);
        device = DeviceManager.getCameraAt(deviceIndex);
        if (device == null) {
            finish();
            return;
        }

        String title = getString(R.string.setting_adv_detect_mode);
        addAction(title, 1, new Intent(this, ActivityDetectMode.class)
                .putExtra("FunctionItems", SettingOptionLabels.getInstance(this).getDefaultDetectModeLabels())
                .putExtra("title", title)
                .putExtra("devModelName", device.gainControl().getModelName())
                .putExtra("PirIndex", 0));
        addAction(getString(R.string.txtTimeZone), 2, new Intent(this, ActivityTimeZone.class));
        addAction(getString(R.string.setting_adv_time_stamp), 3, new Intent(this, ActivityTimeStamp.class)
                .putExtra("P2PDev_index", deviceIndex));
        addAction(getString(R.string.txtMotionMask), 4, new Intent(this, ActivityMotionMask.class)
                .putExtra("P2PDev_index", deviceIndex).putExtra("mask_type", 0));
        addAction(getString(R.string.txtPrivateMask), 5, new Intent(this, ActivityMotionMask.class)
                .putExtra("P2PDev_index", deviceIndex).putExtra("mask_type", 1));
        addAction(getString(R.string.setting_adv_lighting), 6, new Intent(this, ActivityLightingSchedule.class));
        addAction(getString(R.string.dialog_ModifyDevPasswd), 7, new Intent(this, ActivityModifyPassword.class)
                .putExtra("deviceId", deviceIndex).putExtra("passwordType", 1002));
        addAction(getString(R.string.dialog_ModifyAdminPasswd), 8, new Intent(this, ActivityModifyPassword.class)
                .putExtra("deviceId", deviceIndex).putExtra("passwordType", 1001));
        title = getString(R.string.setting_adv_led);
        addAction(title, 9, new Intent(this, ActivityFunctionItems.class)
                .putExtra("FunctionItems", SettingOptionLabels.getInstance(this).getLedAdjustmentLabels())
                .putExtra("title", title));
        title = getString(R.string.txtChannelMotionDetection);
        addAction(title, 10, new Intent(this, ActivityRemoteCameraDetectMode.class)
                .putExtra("FunctionItems", SettingOptionLabels.getInstance(this).getDefaultDetectModeLabels())
                .putExtra("title", title)
                .putExtra("devModelName", device.gainControl().getModelName()));

        List<String> labels = new ArrayList<>();
        for (SettingAction action : actions) {
            labels.add(action.label);
        }
        ListView listView = (ListView) findViewById(R.id.lvContent);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SettingAction action = actions.get(position);
            startActivityForResult(action.intent, action.requestCode);
        });
    }

    private void addAction(String label, int requestCode, Intent intent)
    {
        actions.add(new SettingAction(label, requestCode, intent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || requestCode < 1 || requestCode > actions.size()) {
            return;
        }
        Intent intent = actions.get(requestCode - 1).intent;
        switch (requestCode) {
            case 3: { // time stamp: {align, color, font, font type}
                int[] stamp = data.getIntArrayExtra("timestamp");
                intent.putExtra("update", true).putExtra("enable", data.getBooleanExtra("enable", true));
                if (stamp != null) {
                    intent.putExtra("position", stamp[0]).putExtra("boardColor", stamp[1]);
                }
                break;
            }
            case 4:
                intent.putExtra("update", true).putExtra("motion_mask", data.getIntExtra("motion_mask", 0));
                break;
            case 7:
            case 8: {
                byte[] oldPwd = data.getStringExtra("oldPwd").getBytes();
                String newPwd = data.getStringExtra("newPwd");
                if (requestCode == 8) {
                    device.changeAdminPassword(oldPwd, newPwd.getBytes());
                } else if (device.modifyPassword(oldPwd, newPwd.getBytes()) >= 0) {
                    setResult(1002, new Intent().putExtra("newPassword", newPwd));
                }
                break;
            }
            default: // the other pickers return the extras they read; a chosen row is the next selection
                intent.putExtras(data);
                if (data.hasExtra("IndexOfFunctionItems")) {
                    intent.putExtra("SelectedItem", data.getIntExtra("IndexOfFunctionItems", 0));
                }
                break;
        }
    }
}
