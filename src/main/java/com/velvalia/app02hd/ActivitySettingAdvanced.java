/*
 * onCreate builds ten rows in order, each pairing a label, a request code from 1 to 10 and a ready
 * intent, and shows the labels in a list. A tap starts that row's intent for a result.
 * onActivityResult finds the row again as actions at requestCode - 1 and writes the returned
 * values onto the stored intent, so the next opening starts from them. For the picker rows it also
 * passes the values to sendChoice, which packs them into a byte array for one camera command. The
 * password rows call the device directly instead.
 */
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
 * so opening it again shows the choice, and is sent to the camera. Time stamp and masks are sent
 * by their screens; the passwords are changed here and a new view password goes back to
 * ActivitySetting (result 1002, extra newPassword).
 */
public class ActivitySettingAdvanced extends Activity
{
    /** One row: its label and the picker it opens for a request code. */
    static class SettingAction
    {
        final String label;
        final int requestCode;
        /**
         * The same Intent object is launched on every tap and gains extras from each result, so it
         * carries state from one opening to the next.
         */
        final Intent intent;

        SettingAction(String label, int requestCode, Intent intent)
        {
            this.label = label;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    /**
     * Each row's position must equal requestCode - 1, which holds while rows are added in order
     * with codes 1, 2, 3 and so on; onActivityResult indexes by it.
     */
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
        // With no device for the index, or no index at all, the screen closes before any row is
        // built.
        if (device == null) {
            finish();
            return;
        }

        String title = getString(R.string.setting_adv_detect_mode);
        addAction(title, 1, new Intent(this, ActivityDetectMode.class)
                .putExtra("FunctionItems", SettingOptionLabels.getInstance(this).getDefaultDetectModeLabels())
                .putExtra("title", title)
                .putExtra("devModelName", device.getCapabilities().getModelName())
                .putExtra("PirIndex", 0));
        addAction(getString(R.string.txtTimeZone), 2, new Intent(this, ActivityTimeZone.class));
        addAction(getString(R.string.setting_adv_time_stamp), 3, new Intent(this, ActivityTimeStamp.class)
                .putExtra("P2PDev_index", deviceIndex));
        addAction(getString(R.string.txtMotionMask), 4, new Intent(this, ActivityMotionMask.class)
                .putExtra("P2PDev_index", deviceIndex).putExtra("mask_type", 0));
        addAction(getString(R.string.txtPrivateMask), 5, new Intent(this, ActivityMotionMask.class)
                .putExtra("P2PDev_index", deviceIndex).putExtra("mask_type", 1));
        addAction(getString(R.string.setting_adv_lighting), 6, new Intent(this, ActivityLightingSchedule.class));
        // deviceId carries the list index. passwordType is 1002 here and 1001 for the admin row,
        // but onActivityResult tells the two results apart by request code.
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
                .putExtra("devModelName", device.getCapabilities().getModelName()));

        List<String> labels = new ArrayList<>();
        for (SettingAction action : actions) {
            labels.add(action.label);
        }
        ListView listView = (ListView) findViewById(R.id.lvContent);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            SettingAction action = actions.get(position);
            // Starts the stored intent, so extras added by earlier results travel with it.
            startActivityForResult(action.intent, action.requestCode);
        });
    }

    private void addAction(String label, int requestCode, Intent intent)
    {
        actions.add(new SettingAction(label, requestCode, intent));
    }

    /** A picker's choice as the camera's request: one byte a value. */
    private void sendChoice(int requestCode, Intent data)
    {
        // Missing extras read as 0. Each value is cast to a byte, which keeps only its low 8 bits,
        // so 300 becomes 44.
        int item = data.getIntExtra("IndexOfFunctionItems", 0);
        int day = data.getIntExtra("para_sBarMotionDetectDay", 0);
        // Only codes 1, 2, 6, 9 and 10 send a command; any other code, such as 5 from the private
        // mask row, sends nothing.
        switch (requestCode) {
            case 1:
                // Four bytes: item, day sensitivity, night sensitivity and IPD sensitivity.
                device.sendIOCtrl(CameraDevice.IOCTRL_SET_DETECT_MODE, new byte[]{(byte) item, (byte) day,
                        (byte) data.getIntExtra("para_sBarMotionDetectNight", 0), (byte) data.getIntExtra("para_sBarIpdSensitivity", 0)});
                break;
            case 2:
                // Time zone index, falling back to 29 when absent, then 1 or 0 for daylight saving
                // and two zero bytes.
                device.sendIOCtrl(CameraDevice.IOCTRL_SET_TIME_ZONE, new byte[]{(byte) data.getIntExtra("index_TimeZone", 29),
                        (byte) (data.getBooleanExtra("daylight_saving", false) ? 1 : 0), 0, 0});
                break;
            case 6:
                // Eight bytes: enable, hour, minute and week for switching on, then the same four
                // for switching off.
                device.sendIOCtrl(CameraDevice.IOCTRL_SET_LIGHTING_SCHEDULE, new byte[]{
                        (byte) (data.getBooleanExtra("onenabled", false) ? 1 : 0), (byte) data.getIntExtra("onHour", 0),
                        (byte) data.getIntExtra("onMin", 0), (byte) data.getIntExtra("onWeek", 0),
                        (byte) (data.getBooleanExtra("offenabled", false) ? 1 : 0), (byte) data.getIntExtra("offHour", 0),
                        (byte) data.getIntExtra("offMin", 0), (byte) data.getIntExtra("offWeek", 0)});
                break;
            case 9:
                device.sendIOCtrl(CameraDevice.IOCTRL_SET_LED, new byte[]{(byte) item, 0, 0, 0});
                break;
            case 10:
                // Channel, chosen item, day sensitivity and a zero pad byte.
                device.sendIOCtrl(CameraDevice.IOCTRL_SET_CHANNEL_DETECT, new byte[]{(byte) data.getIntExtra("channel", 0), (byte) item, (byte) day, 0});
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, missing data or a code outside 1 to actions.size() is ignored, which
        // also keeps the index below in range.
        if (resultCode != RESULT_OK || data == null || requestCode < 1 || requestCode > actions.size()) {
            return;
        }
        Intent intent = actions.get(requestCode - 1).intent;
        switch (requestCode) {
            case 3: { // time stamp: {align, color, font, font type}
                int[] stamp = data.getIntArrayExtra("timestamp");
                // enable defaults to true when the result lacks it.
                intent.putExtra("update", true).putExtra("enable", data.getBooleanExtra("enable", true));
                if (stamp != null) {
                    // Only the first two of the four values are kept on the row's intent.
                    intent.putExtra("position", stamp[0]).putExtra("boardColor", stamp[1]);
                }
                break;
            }
            case 4:
                // Only row 4 reaches here; the private mask row, code 5, falls to the default
                // case.
                intent.putExtra("update", true).putExtra("motion_mask", data.getIntExtra("motion_mask", 0));
                break;
            case 7:
            case 8: {
                // Both passwords are turned into bytes in the platform's default charset.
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
                // putExtras copies every returned extra and replaces keys already on the intent,
                // so the picker reopens with what it returned.
                intent.putExtras(data);
                if (data.hasExtra("IndexOfFunctionItems")) {
                    intent.putExtra("SelectedItem", data.getIntExtra("IndexOfFunctionItems", 0));
                }
                // Runs after the intent is updated; for codes that have no command it only stores
                // the values.
                sendChoice(requestCode, data);
                break;
        }
    }
}
