package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.utility.ScreenUtils;
import com.lorsatec.utility.WifiConnector;
import com.lorsatec.view.CircleView;
import com.lorsatec.view.AngleAnimation;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.app02hd.LoadingDialog;
import com.velvalia.app02hd.Toaster;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.GuideStorageActivity;
import com.zenrelin.WebCredentials;
import com.zenrelin.device.ZenreLinDevice;

import app.camera.DataListener;
import app.camera.DeviceBase;
import app.camera.P2PDevice;
import app.camera.StateListener;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewSetupCameraActivity extends Activity implements StateListener, DataListener {

    private TextView destText;
    private TextView waitText;
    private CircleView circleView = null;
    private AngleAnimation progressAnimation = null;

    private boolean setupDone = false;
    private boolean cancelled = false;
    private JswOmgWebController cameraConfig;
    private LoadingDialog progressDialog;
    private ScanResultReceiver scanReceiver;

    private ArrayList<String> ssidList = new ArrayList<>();
    private Button nextButton = null;
    private ImageButton showPasswordButton = null;
    private AlertDialog dialog = null;
    private AlertDialog wifiDialog = null;
    private P2PDevice p2pClient = null;
    private String newPassword = null;

    private EditText networkEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        setContentView(R.layout.activity_sc_setup_camera_new_alc_style);
        this.cameraConfig = WebCredentials.getInstance(this);
        initViews();
        startSetupFlow();
    }

    /**
     * Back is ignored so the setup flow cannot be left part-way through.
     */
    @Override
    public void onBackPressed() {}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancel the pending 7 s timeout and run the results step now. Without this it would
            // run a second time, and unregisterReceiver would fail on a receiver that is no longer
            // registered.
            mainHandler.removeCallbacks(scanResultsRunnable);
            mainHandler.post(scanResultsRunnable);
        }
    }

    private void setupWifiDialogViews(View view)
    {
        networkEdit = (EditText) view.findViewById(R.id.editNetwork);
        networkEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    networkEdit.setHint(R.string.sc_network_hint);
                } else {
                    networkEdit.setHint("");
                }
            }
        });

        passwordEdit = (EditText) view.findViewById(R.id.editPassword);
        passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    passwordEdit.setHint(R.string.sc_password_hint);
                } else {
                    passwordEdit.setHint("");
                }
            }
        });

        ImageButton nextBtn = (ImageButton) view.findViewById(R.id.btnNext);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty SSID shows a notice and keeps the form open. An empty password is
                // accepted.
                if (networkEdit.getText().toString().length() == 0) {
                    showNoWifiDialog();
                    return;
                }
                // The credentials are stored before the dialog closes, because steps 4 and 5 read
                // them back from WebCredentials.
                WebCredentials.setWifiSsid(networkEdit.getText().toString());
                WebCredentials.setWifiPassword(passwordEdit.getText().toString());
                wifiDialog.dismiss();
                wifiDialog = null;
                // Fill to 30 over 500 ms, then start step 4 once that animation has finished.
                animateProgress(30, 500);
                Message msg = mainHandler.obtainMessage();
                msg.what = 4;
                mainHandler.sendMessageDelayed(msg, 500);
            }
        });

        ImageButton searchBtn = (ImageButton) view.findViewById(R.id.btnSearchWifi);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWifiScan();
            }
        });

        showPasswordButton = (ImageButton) view.findViewById(R.id.btnShowPassword);
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 129 is TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, which is masked. 145 is
                // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, which is shown in plain
                // text.
                if (passwordEdit.getInputType() == 129) {
                    passwordEdit.setInputType(145);
                    showPasswordButton.setImageResource(R.mipmap.icon_eye_show_field);
                } else {
                    passwordEdit.setInputType(129);
                    showPasswordButton.setImageResource(R.mipmap.icon_eye_hide_field);
                }
                // setFilters replaces the whole filter list, so every filter the field needs must
                // be listed here.
                passwordEdit.setFilters(new InputFilter[]{wifiPasswordFilter});
                // Put the cursor back at the end after the input type changes.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });
    }

    private void initViews() {
        destText = (TextView) findViewById(R.id.textDest);
        waitText = (TextView) findViewById(R.id.textWait);

        nextButton = (Button) findViewById(R.id.btnNext);
        // Hidden until showSuccess makes it visible.
        nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a camera whose password is still "123456" is sent through the reset dialog.
                // Any other password goes straight to the storage guide.
                if (NewSetupCameraActivity.this.cameraConfig.getPassword().equals("123456")) {
                    NewSetupCameraActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NewSetupCameraActivity.this.showResetPasswordDialog();
                        }
                    });
                } else {
                    NewSetupCameraActivity.this.openGuideStorage();
                }
            }
        });

        circleView = (CircleView) findViewById(R.id.circleView);
        circleView.setBackgroundColor(Color.WHITE);
        circleView.setColor(0xFF8FD3F5);
        circleView.setStrokeWidth(60);
    }

    private void openMainActivity() {
        synchronized (this) {
            if (p2pClient != null) {
                // Remove the listeners before disconnecting so no callbacks reach this activity
                // during or after teardown.
                p2pClient.removeListener((DataListener) this);
                p2pClient.removeListener((StateListener) this);
                p2pClient.disconnect(false);
                p2pClient = null;
            }
        }

        Intent intent = new Intent();
        intent.setClass(this, ActivityMain.class);
        intent.putExtra("P2PDev_index", 0);
        intent.putExtra("EqualsDefaultPWD", false);
        intent.putExtra("needReconnect", true);
        // CLEAR_TOP returns to an existing ActivityMain and removes the setup screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void openGuideStorage() {
        synchronized (this) {
            if (p2pClient != null) {
                p2pClient.removeListener((DataListener) this);
                p2pClient.removeListener((StateListener) this);
                p2pClient.disconnect(false);
                p2pClient = null;
            }
        }

        Intent intent = new Intent();
        intent.setClass(this, GuideStorageActivity.class);
        startActivity(intent);
    }

    private void startWifiScan() {
        progressDialog = new LoadingDialog(this, 100, Integer.valueOf(R.string.tips_scanning), null);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The application context is used so the system service does not hold on to this activity.
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scanReceiver = new ScanResultReceiver();
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("android.net.wifi.SCAN_RESULTS");
        registerReceiver(scanReceiver, localIntentFilter);
        // The list is cleared before every scan, so the dialog shows only this scan's results.
        ssidList.clear();
        wifiManager.startScan();
        // This is the fallback if no scan broadcast arrives within 7 s. Results are then read from
        // whatever scan data the platform already holds.
        mainHandler.postDelayed(scanResultsRunnable, 7000);
    }

    private Runnable scanResultsRunnable = new Runnable() {
        @Override
        public void run() {
            unregisterReceiver(scanReceiver);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (int i = 0; i < scanResults.size(); i++) {
                int freq = scanResults.get(i).frequency;
                // Keep only 2.4 GHz access points (2400 to 2500 MHz) and drop camera SSIDs. The
                // same SSID can appear once per access point, because entries are not
                // de-duplicated.
                if (freq >= 2400 && freq <= 2500) {
                    if(!P2PDevice.isDeviceSsid(scanResults.get(i).SSID))
                        ssidList.add(scanResults.get(i).SSID);
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();

                        progressDialog = null;
                    }
                    showSsidListDialog();
                }
            });
        }
    };

    private InputFilter lengthFilter = new  InputFilter.LengthFilter(15);
    /**
     * The whole insertion is rejected if any one character is missing from the allowed set in the
     * rule string. A paste with one bad character inserts nothing. Returning null keeps the input
     * unchanged.
     */
    private InputFilter securityCodeFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned dest, int dstart, int dend) {
            char[] validateChars = getText(R.string.rule_security_code).toString().toCharArray();
            for (int i = start; i < end; i++) {
                String validate = new String(validateChars);
                if (!validate.contains(charSequence.charAt(i)+"")) {
                    return "";
                }
            }
            return null;
        }
    };
    private InputFilter wifiPasswordFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence charSequence, int start, int end, Spanned dest, int dstart, int dend) {
            char[] validateChars = getText(R.string.rule_wifi_password).toString().toCharArray();
            for (int i = start; i < end; i++) {
                String validate = new String(validateChars);
                if (!validate.contains(charSequence.charAt(i)+"")) {
                    return "";
                }
            }
            return null;
        }
    };

    private Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Setup steps run in order: 3 shows the wifi form, 4 sends the credentials to the
            // camera, 5 joins the phone to that network, 6 connects over P2P, and 7 shows success.
            // Progress moves around the circle through 5, 30, 60, 180, 355 and 360 degrees.
            switch (msg.what) {
                case 3:
                    showWifiDialog();
                    break;

                case 4:
                    // Animate the circle view progress from 30 to 60 in 10 seconds
                    animateProgress(60, 10000);

                    // Wifi name and password are ready, do set wifi
                    Thread setWifiThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = trySetWifi();

                            if (!success) {
                                // The fail screen codes are 1 when the camera rejects the
                                // credentials, 2 when the phone cannot join the network, 3 when
                                // P2P times out and 4 on device event 5004.
                                showFailScreen(1);
                            } else {
                                animateProgress(60, 500);

                                Message msg1 = mainHandler.obtainMessage();
                                msg1.what = 5;
                                mainHandler.sendMessageDelayed(msg1, 500);
                            }
                        }
                    });
                    setWifiThread.start();
                    break;

                case 5:
                    // Animate the circle view progress from 60 to 180 in N seconds
                    animateProgressRange(60, 180, 45000);

                    // Connect phone to the selected wifi network
                    WifiConnector connector = new WifiConnector(getApplicationContext());
                    connector.setListener(new WifiConnector.ConnectionListener() {
                        @Override
                        public void onConnected() {
                            // Phone joined the selected wifi network
                            animateProgress(180, 500);

                            Message msg = mainHandler.obtainMessage();
                            msg.what = 6;
                            mainHandler.sendMessageDelayed(msg, 500);
                        }

                        @Override
                        public void onFailure(int reason) {
                            // Joining the selected wifi network failed
                            animateProgress(180, 500);

                            showFailScreen(2);
                        }
                    });

                    connector.connect(WebCredentials.getWifiSsid(), WebCredentials.getWifiPassword());
                    break;

                case 6:
                    // Animate the circle view progress from 180 to 355 in N seconds
                    animateProgressRange(180, 355, 120000);

                    // Connect to the camera over P2P
                    synchronized (NewSetupCameraActivity.this) {
                        // The static init settings must be in place before P2PDevice is
                        // constructed and initialized.
                        DeviceBase.setInitEnabled(true);
                        DeviceBase.setInitParams(getResources().getString(R.string.pppp_init_params));
                        p2pClient = new P2PDevice(NewSetupCameraActivity.this);
                        p2pClient.setDeviceType("ZenreLin");
                        p2pClient.setDeviceId(cameraConfig.getDeviceId());
                        p2pClient.setPassword(cameraConfig.getPassword());
                        p2pClient.initialize();
                        // Listeners are added before connect so the earliest state and data events
                        // are not missed.
                        p2pClient.addListener((StateListener) NewSetupCameraActivity.this);
                        p2pClient.addListener((DataListener) NewSetupCameraActivity.this);
                        p2pClient.connect(0);
                    }

                    // Retry connecting until done or timed out
                    new CountDownTimer(120000, 5000) {
                        boolean finished = false;

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The same check runs in onTick and onFinish. Success, a 5004 event or
                            // an earlier stop all end the timer without a fail screen.
                            if (cancelled || setupDone || finished) {
                                finished = true;
                                this.cancel();
                                return;
                            }

                            // Reconnect every 5 s for up to 120 s, which is about 24 attempts.
                            // connect(0) is skipped once another path has nulled the client.
                            synchronized (NewSetupCameraActivity.this) {
                                if (p2pClient != null)
                                    p2pClient.connect(0);
                            }
                        }

                        @Override
                        public void onFinish() {
                            if (cancelled || setupDone || finished) {
                                finished = true;
                                this.cancel();
                                return;
                            }

                            // Reached only if no success arrived in 120 s. This matches the 120000
                            // ms animation from 180 to 355, so a timeout leaves the circle nearly
                            // full.
                            showFailScreen(3);
                        }
                    }.start();
                    break;

                case 7:
                    showSuccess();
                    break;
            }
        }
    };

    private boolean trySetWifi() {
        String ssid = WebCredentials.getWifiSsid();
        String password = WebCredentials.getWifiPassword();

        // Up to 3 rounds, each trying the OkHttp request and then the plain HTTP one, which makes
        // at most 6 requests. The loop stops at the first success.
        int retry = 3;
        boolean success = false;

        while (!success && retry-- > 0) {

            success = ZenreLinDevice.setWifiOkHttp(ssid, password);
            System.out.println("okhttpSetWifi, success="+success);

            if (!success) {

                success = ZenreLinDevice.setWifiHttp(ssid, password);
                System.out.println("httpSetWifi, success=" + success);
            }
        }

        return success;
    }

    private void showWifiDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.activity_sc_select_wifi_network, null);

        if (wifiDialog != null) {
            wifiDialog.dismiss();
            wifiDialog = null;
        }

        // wifiDialog must be assigned before setupWifiDialogViews, because the Next handler
        // dismisses it through this field.
        wifiDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setView(view)
                .create();

        setupWifiDialogViews(view);

        wifiDialog.setCanceledOnTouchOutside(false);
        wifiDialog.setCancelable(false);
        wifiDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        wifiDialog.show();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(wifiDialog.getWindow().getAttributes());
        // Height is 19/24 of the screen. For a 1920 px screen, 1920 * 19 / 24 = 1520 px.
        params.height = ScreenUtils.getScreenHeight(this) * 19 / 24;
        wifiDialog.getWindow().setAttributes(params);
    }

    private void showNoWifiDialog() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String noWifiStr = getResources().getString(R.string.sc_null_wifi);
        SpannableString spannableString = new SpannableString(noWifiStr);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, noWifiStr.length(), 0);
        builder.append(spannableString);

        dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setMessage(spannableString)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        int colorId = getResources().getColor(R.color.light_blue);
        // The dialog buttons and message view exist only after show(), so they are styled after
        // that call.
        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btnPositive != null) {
            btnPositive.setTextColor(colorId);
            btnPositive.invalidate();
        }

        TextView textView = (TextView)dialog.findViewById(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
    }

    private void showSsidListDialog() {
        LinearLayout container = new LinearLayout(new ContextThemeWrapper(this, R.style.CustomListView));
        container.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(this);
        listView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        listView.setBackgroundColor(Color.WHITE);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.black)));
        listView.setDividerHeight(2);
        listView.setFadingEdgeLength(1);

        // list ap ssid info
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ssidList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setTextColor(Color.BLACK);
                return view;
            }
        };
        listView.setAdapter(adapter);
        container.addView(listView);

        dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.ListDialogCustom))
                .setView(container)
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        /**
         * put selected wifi name to UIEditText
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String prevSSID = networkEdit.getText().toString();
                String wifiName = ssidList.get(position);
                // Clear the password only when a different network is picked, so picking the same
                // one again keeps what was typed.
                if (!wifiName.equals(prevSSID)) {
                    networkEdit.setText(wifiName);
                    passwordEdit.setText("");
                }
                // This refers to the activity's dialog field, which holds this list dialog at this
                // point.
                dialog.dismiss();
            }
        });
    }

    private void startSetupFlow() {
        // Initialize the circle view
        circleView.setAngle(5);

        // Send message to main handler to scan wifi
        Message msg = mainHandler.obtainMessage();
        msg.what = 3;
        mainHandler.sendMessage(msg);
    }

    private void animateProgress(final int angle, final long time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clear the running animation so only one progress animation drives the circle at
                // a time.
                circleView.clearAnimation();
                progressAnimation = new AngleAnimation(circleView, angle);
                progressAnimation.setDuration(time);
                circleView.startAnimation(progressAnimation);
            }
        });
    }

    private void animateProgressRange(final int fromAngle, final int toAngle, final long time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                circleView.clearAnimation();
                progressAnimation = new AngleAnimation(circleView, fromAngle, toAngle);
                progressAnimation.setDuration(time);
                circleView.startAnimation(progressAnimation);
            }
        });
    }

    public void showFailScreen(final int errorCode) {
        synchronized (this) {
            if (p2pClient != null) {
                p2pClient.removeListener((DataListener) this);
                p2pClient.removeListener((StateListener) this);
                p2pClient.disconnect(false);
                p2pClient = null;
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(NewSetupCameraActivity.this, SetupCameraFailActivity.class);
                intent.putExtra("errorCode", errorCode);
                startActivity(intent);
            }
        });
    }

    public void showResetPasswordDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_sc_resetpwd, null);

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_DialogWhenLarge)
                .setView(view)
                .create();
        setupResetPasswordViews(view);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        // Height is 2/3 of the screen and width is 0.715 of that height. For 1920 px that gives
        // 1280 px by 915 px.
        params.height = ScreenUtils.getScreenHeight(this) * 2 / 3;
        params.width = (int)(params.height * 0.715);
        dialog.getWindow().setAttributes(params);
    }

    public void showSuccess() {
        // Set this flag before posting the UI change so the countdown's next tick stops retrying
        // even if the UI runnable has not run yet.
        setupDone = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextButton.setVisibility(View.VISIBLE);
                destText.setText(R.string.sc_setup_success);
                waitText.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void setupResetPasswordViews(View view)
    {
        final EditText newPasswordEdit = (EditText) view.findViewById(R.id.edtNewPassword);
        newPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    newPasswordEdit.setHint(R.string.sc_hint_enter_new_code);
                } else {
                    newPasswordEdit.setHint("");
                }
            }
        });

        final EditText confirmPasswordEdit = (EditText) view.findViewById(R.id.edtConfirmPassword);
        confirmPasswordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (!focus) {
                    confirmPasswordEdit.setHint(R.string.sc_hint_confirm_again);
                } else {
                    confirmPasswordEdit.setHint("");
                }
            }
        });

        ImageButton registerBtn = (ImageButton) view.findViewById(R.id.btnSave);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String newPass = newPasswordEdit.getText().toString();
                String confirm = confirmPasswordEdit.getText().toString();

                if (newPass.length() == 0 || confirm.length() == 0) {
                    Activity activity = NewSetupCameraActivity.this;
                    Toaster.show(activity, activity.getText(R.string.tips_all_field_can_not_empty).toString());
                    return;
                }

                // Reject "123456" as the new password, because the reset request always sends it
                // as the old one.
                if (newPass.equals("123456")) {
                    Activity activity = NewSetupCameraActivity.this;
                    Toaster.show(activity, activity.getText(R.string.tips_fail_set_password).toString());
                    return;
                }

                if (!newPass.equals(confirm)) {
                    Activity activity = NewSetupCameraActivity.this;
                    Toaster.show(activity, activity.getText(R.string.tips_new_passwords_do_not_match).toString());
                    return;
                }

                // The same activity monitor guards p2pClient here, in the countdown ticks, in
                // showFailScreen (which can run on the set-wifi thread) and in the device handler,
                // so the client cannot be nulled between the check and sendCommand.
                synchronized (NewSetupCameraActivity.this) {
                    if (p2pClient != null) {
                        // Old password at offset 0, new password at offset 32
                        byte[] sdata = new byte[64];
                        Arrays.fill(sdata, (byte) 0);
                        byte[] oldPwd = "123456".getBytes();
                        System.arraycopy(oldPwd, 0, sdata, 0, oldPwd.length);
                        byte[] retData = newPass.getBytes();
                        System.arraycopy(retData, 0, sdata, 32, retData.length);
                        int ret = p2pClient.sendCommand(0x15, sdata);
                        if (ret > 0) {
                            // This only records the password. The camera config is changed and
                            // saved only when the reply arrives in deviceHandler with a zero
                            // status byte.
                            newPassword = newPass;
                        } else {
                            Toaster.show(NewSetupCameraActivity.this, getText(R.string.tips_fail_set_password).toString());
                        }
                    } else {
                        Toaster.show(NewSetupCameraActivity.this, getText(R.string.tips_fail_set_password).toString());
                    }
                }

            }
        });

        final ImageButton showNewPasswordButton = (ImageButton) view.findViewById(R.id.btnShowNewPassword);
        showNewPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (newPasswordEdit.getInputType() == 129) {
                    newPasswordEdit.setInputType(145);
                    showNewPasswordButton.setImageResource(R.mipmap.icon_eye_show_field);
                } else {
                    newPasswordEdit.setInputType(129);
                    showNewPasswordButton.setImageResource(R.mipmap.icon_eye_hide_field);
                }
                // The security code is limited to characters from the rule string and to 15
                // characters.
                newPasswordEdit.setFilters(new InputFilter[]{securityCodeFilter, lengthFilter});
                newPasswordEdit.setSelection(newPasswordEdit.getText().length());
            }
        });

        final ImageButton showConfirmPasswordButton = (ImageButton) view.findViewById(R.id.btnShowConfirmPassword);
        showConfirmPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmPasswordEdit.getInputType() == 129) {
                    confirmPasswordEdit.setInputType(145);
                    showConfirmPasswordButton.setImageResource(R.mipmap.icon_eye_show_field);
                } else {
                    confirmPasswordEdit.setInputType(129);
                    showConfirmPasswordButton.setImageResource(R.mipmap.icon_eye_hide_field);
                }
                confirmPasswordEdit.setFilters(new InputFilter[]{securityCodeFilter, lengthFilter});
                confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().length());
            }
        });
    }

    @Override
    public void onData(int dataId, Object parentName, byte[] data) {
        // Device callbacks are forwarded to deviceHandler so they are handled on the thread that
        // created it. Data ids and progress ids share msg.what.
        Message msg = deviceHandler.obtainMessage();
        msg.what = dataId;
        msg.obj = parentName;
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
        }
        deviceHandler.sendMessage(msg);
    }

    @Override
    public void onProgress(int dataId, Object tag, int cur, int total) {
        Message msg = deviceHandler.obtainMessage();
        msg.what = dataId;
        msg.arg1 = cur;
        msg.arg2 = total;
        msg.obj = tag;
        deviceHandler.sendMessage(msg);
    }

    @Override
    public void onError(int cameraId, Object parentName, int errorCode, int errorLevel) {

    }

    @Override
    public void onImageLoaded(Bitmap bitmap, Object parentName) {

    }

    private Handler deviceHandler = new Handler() {
        public void handleMessage(Message msg) {
            byte[] data = null;
            Bundle bundle = msg.getData();
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            switch (msg.what) {
                case 5004: {
                    // Setting cancelled stops the countdown. The client is dropped without
                    // removing listeners, so the showFailScreen call below finds it null and skips
                    // its own teardown.
                    cancelled = true;
                    synchronized (NewSetupCameraActivity.this) {
                        if (p2pClient != null) {
                            p2pClient.disconnect(false);
                            p2pClient = null;
                        }
                    }
                    showFailScreen(4);
                } break;

                // Reply to the password change request
                case 22:
                    if (data != null) {
                        // A zero first byte means the camera accepted the new password. Any other
                        // value only shows a toast, and the dialog stays open.
                        if (data[0] == 0) {
                            // Skip saving if the client has already been torn down.
                            if (p2pClient != null) {
                                cameraConfig.setPassword(newPassword);
                                WebCredentials.reconnectDevice(NewSetupCameraActivity.this);
                                openMainActivity();
                            }

                        } else if (data[0] != 0) {
                            Activity activity = NewSetupCameraActivity.this;
                            Toaster.show(activity, activity.getText(R.string.tips_fail_set_password).toString());
                        }
                    }
                    break;

                case 5099:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Animate the circle view progress from 355 to 360 in N seconds
                            animateProgress(360, 500);
                        }
                    });

                    // Queue step 7 after the 500 ms final animation, so the success text appears
                    // once the circle reaches 360.
                    if (p2pClient != null)
                        p2pClient.changeDateTime2();
                    Message msg1 = mainHandler.obtainMessage();
                    msg1.what = 7;
                    mainHandler.sendMessageDelayed(msg1, 500);
                    break;
            }
        }
    };
}
