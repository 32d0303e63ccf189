/*
 * Builds a password dialog for picking a Wi-Fi network from a list of NameRecord entries, plus an
 * optional popup list of the same entries. showPasswordDialog must run first: it stores the list,
 * builds the AlertDialog and finds the spinner and label views that showWifiList later uses. The
 * AlertDialog is built there but not shown; it appears when the popup from showWifiList is
 * dismissed. Picking an entry in either the popup or the spinner fills the security and signal
 * labels. Confirm validates the password before handing the selected record to the listener.
 */
package com.lorsatec.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.atomslabs.camsees.gcm.R;

import app.device.protocol.NameRecord;

import java.util.ArrayList;

public class WifiPasswordDialog {
    public interface WifiDialogListener {
        void onConfirm(View view, String password, NameRecord record);

        void onCancel(View view);
    }

    private View dialogView;
    private AlertDialog dialog;
    private WifiDialogListener listener;
    private Context context;
    private TextView signalText;
    private TextView securityText;
    private String[] ssidNames;
    private ArrayList<NameRecord> wifiList;
    private Spinner ssidSpinner;
    private EditText passwordEdit;


    public WifiPasswordDialog(Context context) {
        this.context = context;
    }

    /**
     * Uses wifiList, ssidSpinner, securityText, signalText and dialog, all set by
     * showPasswordDialog; if that has not run yet, these are null.
     */
    public void showWifiList(CharSequence title) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_wifi_select, null);
        PopupDialog popupDialog = new PopupDialog(context, view);
        TextView titleTextView = view.findViewById(R.id.tv_wifi_title);
        titleTextView.setText(title);

        MaxHeightRecyclerView recyclerView = view.findViewById(R.id.rv_wifi_list);

        WifiListAdapter adapter = new WifiListAdapter(wifiList);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));


        adapter.setOnItemClickListener(position -> {
            ssidSpinner.setSelection(position);
            NameRecord record = wifiList.get(position);
            securityText.setText(securityName(record.flag2));
            // "%%" is a literal percent sign, so a flag3 value of 80 reads "80 %".
            signalText.setText(String.format("%s %%", record.flag3));
            popupDialog.dismiss();
        });
        // Runs on every dismissal, whether after an item tap or any other close, so the password
        // dialog always follows the popup. Making it non-cancelable leaves the two buttons as the
        // only way to close it.
        popupDialog.setOnDismissListener(dialog -> {
            this.dialog.setCancelable(false);
            this.dialog.show();
        });
        popupDialog.show();
    }

    public void showPasswordDialog(ArrayList<NameRecord> list, WifiDialogListener listener) {
        this.wifiList = list;
        // ssidNames has one entry per record in the same order, so a spinner position indexes
        // wifiList directly.
        this.ssidNames = new String[wifiList.size()];
        this.listener = listener;


        dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        dialogView = dialog.getLayoutInflater().inflate(R.layout.manage_device_wifi, null);
        dialog.setView(dialogView);

        ssidSpinner = dialogView.findViewById(R.id.spinWiFiSSID);
        signalText = dialogView.findViewById(R.id.txtWiFiSignal);
        securityText = dialogView.findViewById(R.id.txtWiFiSecurity);
        passwordEdit = dialogView.findViewById(R.id.edtWiFiPassword);
        CheckBox showHiddenPasswordChb = dialogView.findViewById(R.id.chbShowHiddenPassword);
        Button confirmButton = dialogView.findViewById(R.id.btn_ok);
        Button cancelButton = dialogView.findViewById(R.id.btn_cancel);

        for (int i = 0; i < wifiList.size(); i++) {
            // trim drops leading and trailing characters up to U+0020, including NUL padding,
            // before the name goes into the spinner.
            ssidNames[i] = new String(wifiList.get(i).nameBytes).trim();
        }

        // With no records every control except cancel is disabled, which also keeps confirm from
        // indexing an empty list.
        if(wifiList.size() == 0) {
            ssidSpinner.setEnabled(false);
            confirmButton.setEnabled(false);
            showHiddenPasswordChb.setEnabled(false);
            passwordEdit.setEnabled(false);
        }

        ArrayAdapter<CharSequence> aa = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, ssidNames);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ssidSpinner.setAdapter(aa);
        ssidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                NameRecord record = wifiList.get(position);
                securityText.setText(securityName(record.flag2));
                signalText.setText(String.format("%s %%", record.flag3));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 文字与 Checkbox 对齐
        float scale = context.getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels; for example, a density of 2.0 adds 10 px to the left padding.
        showHiddenPasswordChb.setPadding(showHiddenPasswordChb.getPaddingLeft() + (int) (5.0f * scale),
                showHiddenPasswordChb.getPaddingTop(),
                showHiddenPasswordChb.getPaddingRight(),
                showHiddenPasswordChb.getPaddingBottom());

        showHiddenPasswordChb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(!isChecked) {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                // 设密码与 Visible
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        });

        // 设置 Dialog 动作
        // Dialog 点击 “确定”
        confirmButton.setOnClickListener(v -> {
            String password = passwordEdit.getText().toString();
            // Security is read back from the label, which holds a securityName result, so the
            // "None" and "Invalid" comparisons below depend on those exact words.
            String security = securityText.getText().toString();
            int minLen = context.getResources().getInteger(R.integer.wifi_password_length_min);
            int maxLen = context.getResources().getInteger(R.integer.wifi_password_length_max);

            // An empty password is rejected here only when the label is neither "None" nor
            // "Invalid". It must still pass the length range check that follows.
            if ((password.length() == 0)
                && !security.equalsIgnoreCase("None")
                && !security.equalsIgnoreCase("Invalid")) {
                Toast.makeText(context, R.string.tips_all_field_can_not_empty,
                    Toast.LENGTH_SHORT).show();
                return;
            }
            // Both bounds are inclusive: if the resources held 8 and 63, lengths 8 and 63 would
            // pass and 7 would not.
            if (password.length() < minLen || password.length() > maxLen) {
                Toast.makeText(context,
                    String.format(context.getString(R.string.tips_fail_set_password_length), minLen, maxLen),
                    Toast.LENGTH_SHORT).show();
                return;
            }

            // The dialog is dismissed before the callback, so the listener runs with the dialog
            // already closed.
            dialog.dismiss();

            if (this.listener != null) {
                // 获取配置信息（WiFi 名称与密码）
                this.listener.onConfirm(dialogView, password, this.wifiList.get(
                        ssidSpinner.getSelectedItemPosition()));
            }
        });

        // Dialog 点击 “取消”
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (this.listener != null) {
                this.listener.onCancel(dialogView);
            }
        });
    }

    /**
     * 获取安全选项对应的字符。
     */
    private String securityName(byte security) {
        // Maps the security byte to a label. Codes 0 to 6 give fixed English words; for example, 6
        // gives "WPA2 AES" and 3 gives "WPA TKIP". Any other value gives the localized Unknown
        // string.
        if (security == 0) {
            return "Invalid";
        } else if (security == 1) {
            return "None";
        } else if (security == 2) {
            return "WEP";
        } else if (security == 6) {
            return "WPA2 AES";
        } else if (security == 5) {
            return "WPA2 TKIP";
        } else if (security == 4) {
            return "WPA AES";
        } else if (security == 3) {
            return "WPA TKIP";
        } else {
            return context.getText(R.string.Unknown).toString();
        }
    }
}
