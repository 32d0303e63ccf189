/*
 * Runs a wizard page in three stages. First, a continuous barcode scan accepts the first code that
 * DeviceBase.isValidDid approves. Next, the user is sent to the system Wi-Fi settings to pick a
 * router, and on return the connected SSID is shown in a password dialog. The dialog's OK plays
 * the SSID and password as sound through VoicePlayer. A VoiceRecognizer started at the same time
 * listens on the same 19 frequencies; when WifiMessageHandler gets a non-empty result from it, the
 * fragment dispatches action 50 with the accepted code. Settings screens return through
 * onActivityResult with request codes 1001 and 1002.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import app.camera.WifiHelper;
import app.camera.DeviceBase;
import app.util.TextUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import voice.SSIDWiFiInfo;
import voice.StringEncoder;
import voice.WiFiInfo;
import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;

public class WifiScanFragment extends Fragment {
    static {
        try {
            System.loadLibrary("voiceRecog");
        } catch (UnsatisfiedLinkError error) {
            System.out.println("loadLibrary(voiceRecog)," + error.getMessage());
        }
    }

    private Context context;
    private Handler messageHandler;
    private VoicePlayer voicePlayer;
    private VoiceRecognizer voiceRecognizer;
    private WizardActionListener wizardListener = null;
    private TextView titleText;
    private FrameLayout scannerFrame;
    private DecoratedBarcodeView barcodeView;
    /**
     * Only these two formats are decoded, because startBarcodeScan installs them in the decoder
     * factory.
     */
    private Collection<BarcodeFormat> supportedBarcodeFormats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
    /**
     * onActivityResult fills wifiSsid, wifiSignal and wifiSecurity from WifiHelper for the confirm
     * dialog. wifiPassword is prefilled in that dialog and replaced by the typed text on OK.
     */
    private String wifiSsid;
    private String wifiPassword;
    private String wifiSignal;
    private String wifiSecurity;
    /**
     * Starts empty, then holds the last accepted code, which is later sent to the wizard; a later
     * scan of a code that is not a DID does not replace it.
     */
    private String lastScanResult = "";

    /**
     * Codes that fail the DID check are still shown as status text but leave lastScanResult
     * unchanged, so a rejected code is shown again each time it is reported.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // decodeContinuous reports the same code repeatedly, so text equal to the accepted code
            // is ignored.
            if (result.getText() != null && !result.getText().equals(lastScanResult)) {
                barcodeView.setStatusText(result.getText());
                if (DeviceBase.isValidDid(result.getText())) {
                    lastScanResult = result.getText();
                    if (getActivity() != null) {
                        // Hiding the scanner frame ends the visible scan. The title and dialog are
                        // updated through runOnUiThread, and the dialog's OK opens Wi-Fi settings
                        // with request code 1001, which onActivityResult handles.
                        scannerFrame.setVisibility(View.INVISIBLE);
                        getActivity().runOnUiThread(() -> {
                            titleText.setText(result.getText());
                            new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                                    .setTitle(getText(R.string.tips))
                                    .setMessage(getString(R.string.choose_wifi_router))
                                    .setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialog, which) -> {
                                        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1001);
                                    })
                                    .show();
                        });
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    /**
     * Sets music volume to 80% of its maximum without showing the volume UI. For example, a
     * maximum of 15 gives (int) 12.0 = 12, and a maximum of 7 gives (int) 5.6 = 5.
     */
    private void raiseVolume() {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (0.8D * (double) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        }
    }

    private void finishActivity() {
        if (null != getActivity()) {
            getActivity().finish();
        }
    }

    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The handler created here binds to the calling thread's looper, the main thread when this
     * runs from onActivityCreated, so recognizer callbacks posted through it reach handleMessage
     * there. Player and recognizer share one frequency table: 19 tones from 16000 to 18700 in
     * steps of 150 (16000 + 18 * 150). The recognizer samples at 44100.
     */
    private void startVoiceRecognition() {
        messageHandler = new WifiMessageHandler();
        raiseVolume();
        final int[] freqs = new int[19];

        for (int i = 0; i < freqs.length; ++i) {
            freqs[i] = 16000 + i * 150;
        }

        this.voicePlayer = new VoicePlayer();
        this.voicePlayer.setFreqs(freqs);
        this.voiceRecognizer = new VoiceRecognizer(44100);
        this.voiceRecognizer.setFreqs(freqs);
        this.voiceRecognizer.setListener(new VoiceRecognizerListener() {
            @Override
            public void onRecognizeEnd(float time, int result, String data) {
                String message = "";

                // Only result 0 is decoded; any other result leaves the message empty, and
                // WifiMessageHandler ignores empty messages. An unrecognised info type still
                // yields the non-empty "Unknow data", which does trigger the dispatch.
                if (result == 0) {
                    // getBytes here uses the platform default charset.
                    byte[] bytes = data.getBytes();
                    int type = DataDecoder.decodeInfoType(bytes);
                    if (type == 3) {
                        message = DataDecoder.decodeString(result, bytes);
                    } else if (type == 1) {
                        SSIDWiFiInfo info = DataDecoder.decodeSSIDWiFi(result, bytes);
                        message = "ssid:" + info.ssid + ",pwd:" + info.pwd;
                    } else if (type == 0) {
                        WiFiInfo info = DataDecoder.decodeWiFi(result, bytes);
                        message = "mac:" + Arrays.toString(info.mac) + ",pwd:" + info.pwd;
                    } else {
                        message = "Unknow data";
                    }
                }

                // what 1 carries the decoded text, and what 2 below signals that recognition
                // started.
                WifiScanFragment.this.messageHandler.sendMessage(WifiScanFragment.this.messageHandler.obtainMessage(1, message));
            }

            @Override
            public void onRecognizeStart(float time) {
                WifiScanFragment.this.messageHandler.sendMessage(WifiScanFragment.this.messageHandler.obtainMessage(2));
            }
        });
        this.voiceRecognizer.start();
    }

    /**
     * The factory with the two allowed formats has to be set before decodeContinuous starts
     * delivering results to barcodeCallback.
     */
    private void startBarcodeScan() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                titleText.setText(R.string.setting_wizard_page_scan_qrcode);
                barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(supportedBarcodeFormats));
                barcodeView.decodeContinuous(barcodeCallback);
            });
        }
    }

    /**
     * Sends the accepted scan code to the wizard under action 50, along with the value 100 under a
     * key taken from string resources. If no code has been accepted yet, qrCode is the empty
     * string.
     */
    private void sendWifiConfigToCamera() {
        Bundle args = new Bundle();
        args.putInt("action", 50);
        args.putString("qrCode", lastScanResult);
        args.putInt(getString(R.string.extra_wait_ap_connected_time), 100);
        wizardListener.dispatch(args);
    }

    /**
     * The UTF-8 encoder is installed in DataEncoder before encoding, so the SSID and password are
     * turned into bytes as UTF-8.
     */
    private void playEncodedWifi() {
        DataEncoder.setStringEncoder(new Utf8StringEncoder());
        this.voicePlayer.play(DataEncoder.encodeSSIDWiFi(this.wifiSsid, this.wifiPassword), 1, 1000);
    }

    /**
     * The dialog cannot be cancelled, so it closes only through its controls. Tapping the SSID
     * reopens Wi-Fi settings with request 1001, and the dialog is built again on return. OK with
     * an empty password does nothing and leaves the dialog open. Cancel finishes the hosting
     * activity.
     */
    private void showWifiConfirmDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).create();
        LayoutInflater inflater = dialog.getLayoutInflater();
        View layout = inflater.inflate(R.layout.manage_device_wifi, null);
        dialog.setView(layout);

        layout.findViewById(R.id.spinWiFiSSID).setVisibility(View.GONE);
        layout.findViewById(R.id.llWiFiSSID).setVisibility(View.VISIBLE);
        TextView wifiSignalText = (TextView) layout.findViewById(R.id.txtWiFiSignal);
        TextView wifiSecurityText = (TextView) layout.findViewById(R.id.txtWiFiSecurity);

        Button okButton = (Button) layout.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) layout.findViewById(R.id.btn_cancel);
        TextView switchWifiText = (TextView) layout.findViewById(R.id.tvWiFiSSID);
        EditText passwordEdit = (EditText) layout.findViewById(R.id.edtWiFiPassword);
        CheckBox checkBox = (CheckBox) layout.findViewById(R.id.chbShowHiddenPassword);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                // hide password
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                // show password
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        });
        switchWifiText.setText(this.wifiSsid);
        wifiSignalText.setText(this.wifiSignal);
        wifiSecurityText.setText(this.wifiSecurity);
        passwordEdit.setText(this.wifiPassword);
        dialog.setCancelable(false);
        dialog.show();

        switchWifiText.setOnClickListener(v -> {
            dialog.dismiss();
            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1001);
        });

        okButton.setOnClickListener(v -> {
            if (passwordEdit.length() > 0) {
                wifiPassword = passwordEdit.getText().toString();
                playEncodedWifi();
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
            finishActivity();
        });
    }

    /**
     * Shown when the SSID cannot be read and GPS is off. OK opens location settings with request
     * code 1002, and Cancel finishes the activity.
     */
    private void showGpsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        dialog.setMessage(R.string.tips_gps_enable_for_getssid);
        dialog.setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialogInterface, which) -> {
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1002);
        });
        dialog.setNegativeButton(TextUtil.format(getText(R.string.btn_cancel)), (dialogInterface, which) -> {
            finishActivity();
        });
        AlertDialog alert = dialog.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Camera scanning and audio listening are paused together here and restarted together in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
        voiceRecognizer.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        barcodeView.resume();
        voiceRecognizer.start();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_wizard_scan_qr_code, container, false);
        titleText = rootView.findViewById(R.id.tvQrCodeTiTle);
        scannerFrame = rootView.findViewById(R.id.FrameLayoutBarcodeScanner);
        barcodeView = rootView.findViewById(R.id.barcode_scanner);
        barcodeView.setStatusText("");
        // The cancel button sends action 34 to the wizard.
        View cancelButton = rootView.findViewById(R.id.btn_cancel_barcode_scanner);
        cancelButton.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putInt("action", 34);
            wizardListener.dispatch(args);
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startBarcodeScan();
        startVoiceRecognition();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The context is kept for the system-service lookups in raiseVolume and isGpsEnabled and
        // for WifiHelper.
        this.context = context;
        if (context instanceof Activity) {
            this.wizardListener = (FragmentActivityWizard) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        // On platforms below Android M the listener is also taken from this Activity overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.wizardListener = (FragmentActivityWizard) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0x3e9 is 1001, the Wi-Fi settings request, and 0x3ea is 1002, the location settings
        // request. resultCode is not checked, so both paths run whether or not the user changed
        // anything.
        if (requestCode == 0x3e9) {
            WifiHelper wifiHelper = WifiHelper.getInstance(context.getApplicationContext());
            wifiSsid = wifiHelper.getConnectedSsid();
            wifiSignal = wifiHelper.getSignalStrength();
            wifiSecurity = wifiHelper.getCapabilities(wifiSsid);

            // On API 28 and later, an SSID read as "<unknown ssid>" with GPS off leads to the GPS
            // dialog first. Otherwise the confirm dialog shows the SSID as it was read.
            if ("<unknown ssid>".equals(wifiSsid) && Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                if (!isGpsEnabled()) {
                    showGpsDialog();
                } else {
                    showWifiConfirmDialog();
                }
            } else {
                showWifiConfirmDialog();
            }
        } else if (requestCode == 0x3ea) {
            // Only the SSID is read again after location settings return; signal and security keep
            // the values read on the 1001 path.
            if (isGpsEnabled()) {
                wifiSsid = WifiHelper.getInstance(context.getApplicationContext()).getConnectedSsid();
                showWifiConfirmDialog();
            } else {
                finishActivity();
            }
        }
    }

    /**
     * Both message kinds show a toast, and only a non-empty what-1 text goes on to
     * sendWifiConfigToCamera.
     */
    class WifiMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String resultIsToast = (String) msg.obj;
                if (null != resultIsToast && resultIsToast.length() > 0) {
                    Toast.makeText(getContext(), resultIsToast, Toast.LENGTH_SHORT).show();
                    sendWifiConfigToCamera();
                }
            } else if (msg.what == 2) {
                Toast.makeText(getContext(), "Set router info to camera, please waiting...", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Converts between strings and bytes with UTF-8 in both directions. bytes2String decodes only
     * the length bytes that start at offset.
     */
    class Utf8StringEncoder implements StringEncoder {
        @Override
        public String bytes2String(byte[] bytes, int offset, int length) {
            return new String(bytes, offset, length, StandardCharsets.UTF_8);
        }

        @Override
        public byte[] string2Bytes(String text) {
            byte[] buf = text.getBytes(StandardCharsets.UTF_8);
            return buf != null ? buf : text.getBytes();
        }
    }
}
