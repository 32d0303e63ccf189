/*
 * Shows and edits the advanced settings of one P2P camera, chosen by the "P2PDev_index" intent
 * extra. onCreate sets up the views, then fetchSettings sends a device-info request and holds a
 * blocking LoadingDialog until the DataCallback reply reaches messageHandler on the main thread,
 * or until a 15 s timer gives up. The reply fills spinners and checkboxes. After that, user edits
 * send one-byte IO controls through sendCommand, which the loading/settingsLoaded flags gate so
 * only one request is outstanding, and each edit re-fetches. Wi-Fi scanning, both password dialogs
 * and a check → download → MD5 verify → upload firmware chain also run from here. Leaving always
 * goes through saveAndExit, which may send a control while a rebooting dialog shows before it
 * finishes.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.utility.Md5Utils;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.WebCredentials;
import com.zenrelin.wizard.AdvGuideStorageActivity;
import com.zenrelin.wizard.CloudSettingWeb;

import app.device.protocol.DeviceConfig;
import app.device.protocol.SignalLevel;
import app.camera.CameraDatabase;
import app.camera.DeviceManager;
import app.camera.DataCallback;
import app.camera.ImageCallback;
import app.camera.P2PDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Camera events arrive through DataCallback and ImageCallback, possibly off the main thread, and
 * are turned into Messages for messageHandler. The image and error callbacks have empty bodies.
 */
public class ActivityScSettingAdvanced extends TopActivityGuard implements DataCallback, ImageCallback, RepeatingTask.TickListener
{
	{
		// Runs for every instance before the constructor body; the created SignalLevel is not
		// kept.
		new SignalLevel();
	}
	private int firmwareVersionCode;
	private View ringLayout;
	private View recordModeLayout;
	private Context context;
	/**
	 * savedSsid and savedPassword come from the first fetched config. wifiSaveListener compares
	 * the edited values against them and replaces them after each send, so an unchanged tap sends
	 * nothing.
	 */
	private String savedSsid;  // 기억된 SSID
	private String savedPassword;
	private ProgressDialog progressDialog;
	private FirmwareDownloadTask imageDownloadTask;
	/**
	 * Static, so every instance of this activity shares it. It is true while a blocking dialog
	 * (fetch, check, scan, reboot) is up, and the fetch timer only reports a timeout while it is
	 * still true.
	 */
	public static boolean busy;
	/**
	 * True while a fetch or command is outstanding; sendCommand drops calls while it is set.
	 * finishLoading or the fetch timer's onFinish clears it.
	 */
	private boolean loading = false;
	public String camVersion;
	/**
	 * New device password, held until the camera's reply (case 22) reports success; only then is
	 * it written to the camera object and the database.
	 */
	private String pendingPassword = "";  // 임시 저장용 변수
	private int cameraIndex = -1;             // Intent에서 넘어온 인덱스
	private P2PDevice camera = null;      // 현재 카메라 객체 (null 허용)
	/**
	 * Static list shared by all instances. startWifiScan clears it, WifiScanReceiver appends to
	 * it, and the picker's adapter reads it directly by position.
	 */
	private static ArrayList<String> ssidList = new ArrayList<>();
	private View backButton;
	private View cloudSettingButton;
	private View modifyPasswdButton;            // 비밀번호 변경 버튼
	private View adminPasswdButton;             // Admin 비밀번호 설정 버튼
	private Button manageWifiButton;
	private View timeSetupButton;
	private Button firmwareUpdateButton;
	private TextView deviceTypeText;            // 디바이스 타입 텍스트
	private TextView deviceModelText;           // 카메라 모델/버전 텍스트
	private TextView deviceVersionText;         // MCU 버전 텍스트
	private TextView storageTotalText;          // 총 저장 용량 텍스트
	private TextView storageFreeText;           // 남은 저장 공간 텍스트
	private TextView ssidText;                  // SSID 텍스트
	private TextView firmwareTipsText;          // 펌웨어 업데이트 안내 텍스트
	private Spinner brightnessSpinner;          // 밝기 조절 스피너
	private Spinner powerSpinner;               // 절전 시간 선택 스피너
	private Spinner ringSpinner;
	private Spinner framerateSpinner;
	private Spinner recCycleSpinner;            // 5 / 10 / 15 / 30 / 60
	private Spinner resolutionSpinner;
	private EditText wifiPasswordEdit;          // WiFi 비밀번호 입력
	private CheckBox notifyEnableCheck;
	private CheckBox pirEnableCheck;
	private CheckBox ledEnableCheck;
	private CheckBox sdOverwriteCheck;
	/**
	 * Each blocking operation replaces this reference with a new dialog; finishLoading and the
	 * timer dismiss whichever one is current.
	 */
	LoadingDialog waitDialog = null;
	/**
	 * Set by user spinner changes, the record-mode change on exit and saveWifiConfig; saveAndExit
	 * sends its reboot-time control only when it is true.
	 */
	private boolean settingsChanged = false;   // 변경값 여부
	/**
	 * Non-null only while a fetch timeout is pending; finishLoading cancels it so a late onFinish
	 * cannot show the timeout toast.
	 */
	CountDownTimer fetchTimer = null;
	/**
	 * firstLoad makes only the first parsed config fill the Wi-Fi baseline. skipFirstSave
	 * suppresses the short "saved" dialog after the initial load but not after later ones.
	 */
	private boolean firstLoad = true;
	private boolean skipFirstSave = true;
	WifiManager wifiManager;
	WifiScanReceiver scanReceiver;
	private Spinner recordModeSpinner;
	PollThread pollThread = null;
	/**
	 * False from the start of each fetch until a reply is parsed or the timer expires; sendCommand
	 * refuses to send before that.
	 */
	boolean settingsLoaded = false;

	@Override
	public void onBackPressed()
	{
		// super is not called. The activity finishes from saveAndExit's worker thread, after any
		// reboot wait.
		saveAndExit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sc_setting_advanced);
		context = this;
		// The extra defaults to -1, in which case no camera is looked up and camera stays null.
		cameraIndex = getIntent().getIntExtra("P2PDev_index", -1);
		if (cameraIndex >= 0)
		{
			camera = (P2PDevice) DeviceManager.getInstance(context).getCameras().get(cameraIndex);
			// Registered before fetchSettings so the reply to the device-info request reaches this
			// activity.
			camera.registerDataCallback(this);
		}
		System.out.println("ActivitySettingAdvanced, m_curIndex=" + cameraIndex + ", m_curCamera=" + camera);
		Log.d("JswScAdvancSetting", "Start Sc Advanc Setting");
		// loading starts true so the setSelection(0) calls inside refreshUi cannot send commands.
		loading = true;
		bindViews();
		bindListeners();
		// refreshUi installs adapters and listeners before fetchSettings sends the request, so the
		// reply has spinners to select into.
		refreshUi();
		fetchSettings();
		// Cleared after setup so that initial selections never count as user changes.
		settingsChanged =false;
	}


	@Override
	protected void onDestroy() {
		if(busy == false)
		{
			if(null != pollThread) {
				pollThread.abort();
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Consumed here, so the key-up does not run onBackPressed (and the reboot) again.
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keep-alive is sent on its own thread; the 500 ms sleep then blocks the main thread,
		// giving that thread time to run before the callbacks below are removed.
		sendKeepAlive();
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (camera != null) {
			camera.unregisterDataCallback(this);
			camera.unregisterImageCallback(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(camera != null)
		{
			// Re-adds the callbacks that onPause removed, so replies keep arriving after returning
			// from a dialog activity or the cloud screens.
			camera.registerDataCallback(this);
			camera.registerImageCallback(this);
		}
	}

	private void bindListeners() {
		findViewById(R.id.actionBarBtnBack).setOnClickListener(v -> onBackPressed());

		backButton.setOnClickListener(wifiSaveListener);
		modifyPasswdButton.setOnClickListener(modifyDevPasswdListener);
		adminPasswdButton.setOnClickListener(modifyAdminPasswdListener);
		cloudSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The device id, account and password are copied into the shared credentials
				// object before branching, so both target screens see this camera.
				JswOmgWebController webCreador = WebCredentials.getInstance(ActivityScSettingAdvanced.this);
				boolean isLogin = webCreador.hasToken();
				webCreador.setDeviceId(camera.getDeviceId());
				webCreador.setAccountName(camera.getAccount());
				webCreador.setPassword(camera.getPassword());
				// With a stored token the storage guide opens directly; otherwise the web login
				// page opens with its URL and an exit string passed in the bundle.
				if(isLogin)
				{
					Intent intent = new Intent();
					intent.setClass(ActivityScSettingAdvanced.this, AdvGuideStorageActivity.class);

					Bundle bundle = new Bundle();
					intent.putExtras(bundle);
					ActivityScSettingAdvanced.this.startActivity(intent);
				}
				else
				{
					Intent intent = new Intent();
					intent.setClass(ActivityScSettingAdvanced.this, CloudSettingWeb.class);

					Bundle bundle = new Bundle();
					bundle.putString("loadUrl", webCreador.getLoginUrl());
					bundle.putString("exitString", getString(R.string.exit_cloud_setting_login));
					intent.putExtras(bundle);
					ActivityScSettingAdvanced.this.startActivity(intent);
				}
			}
		});
		manageWifiButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startWifiScan();
			}
		});
		timeSetupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The settings are fetched again after the time sync so that the screen shows the
				// values the device reports.
				camera.syncTime();
				fetchSettings();
			}
		});
		firmwareUpdateButton.setOnClickListener(firmwareCheckListener);
		notifyEnableCheck.setOnClickListener(notifyClickListener);
		pirEnableCheck.setOnClickListener(pirClickListener);
		ledEnableCheck.setOnClickListener(ledClickListener);
		sdOverwriteCheck.setOnClickListener(sdOverwriteClickListener);
	}

	/**
	 * Builds a white list dialog over the static ssidList. Picking an entry puts it in ssidText
	 * and enables the password field, which refreshUi left disabled.
	 */
	private void showSsidPicker() {
		LinearLayout layout = new LinearLayout
				(
						new ContextThemeWrapper(this, R.style.CustomListView)
				);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ListView lv = new ListView(this);
		lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		lv.setBackgroundColor(0xFFFFFFFF);
		lv.setDivider(new ColorDrawable(getResources().getColor(R.color.black)));
		lv.setDividerHeight(2);
		lv.setFadingEdgeLength(1);
		ArrayAdapter<String> adapt = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ssidList)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				tv.setTextColor(0xFF000000);
				return view;
			}
		};
		lv.setAdapter(adapt);
		layout.addView(lv);

		final AlertDialog dialog = new AlertDialog.Builder(
				new ContextThemeWrapper(this, R.style.ListDialogCustom))
				.setView(layout)
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Log.d("JswSetting", "Listsize=" +ssidList.size());
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, final View arg1, int arg2, long arg3) {
				String curSSID = ssidList.get(arg2);
				// Choosing the SSID already shown keeps the typed password; a different SSID
				// clears it.
				if ( !curSSID.equals(ssidText.getText().toString() ))
				{
					ssidText.setText(curSSID);
					wifiPasswordEdit.setText("");
				}
				wifiPasswordEdit.setEnabled(true);
				wifiPasswordEdit.requestFocus();
				dialog.cancel();
			}
		});
	}

	/**
	 * The branch depends on the button label. With the check label it downloads the version file;
	 * with any other label (set by checkFirmwareFiles or the download task) it starts the upload
	 * by sending the file header. The device's event 239 then triggers the chunk upload, and event
	 * 245 ends it.
	 */
	private View.OnClickListener firmwareCheckListener =  new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {

			Button btn = (Button)v;
			if(btn.getText().equals(getString(R.string.sc_check)))
			{
				Log.v("JswScAdvancSetting", "check firmware");
				// Shows a non-cancelable dialog and sets busy before the version download starts;
				// FirmwareCheckTask.onPostExecute dismisses it.
				waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 180000, Integer.valueOf(R.string.tips_checking_for_updates));
				waitDialog.setCancelable(false);
				busy = true;
				waitDialog.show();



				File mfile = new File(camera.getFirmwareDir());
				if (!mfile.exists()) {
					try {
						mfile.mkdirs();   //如果没有这个sd卡目录，自己创建一个。
					} catch (SecurityException se) {
						return;
					}
				}
				String versionFilePath = camera.getVersionFilePath();
				// Downloads the version file from getVersionUrl into getVersionFilePath. The
				// result code is handled in FirmwareCheckTask.onPostExecute.
				FirmwareCheckTask checkTask = new FirmwareCheckTask(ActivityScSettingAdvanced.this, versionFilePath);
				Log.v("JswScAdvancSetting", "the version url = " + camera.getVersionUrl());
				checkTask.execute(camera.getVersionUrl());
			}
			else
			{
				Log.v("JswScAdvancSetting", "update firmware");
				if( progressDialog != null)
				{
					progressDialog.dismiss();
				}

				progressDialog = new ProgressDialog(ActivityScSettingAdvanced.this,
						android.R.style.Theme_Holo_Light_Dialog);
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// A null number format hides the "n/max" counter, leaving only the percentage bar.
				progressDialog.setProgressNumberFormat(null);
				progressDialog.setCancelable(false);
				progressDialog.setProgress(0);
				progressDialog.setMessage(getResources().getString(R.string.sc_firmware_updating));
				progressDialog.show();
				TextView view = (TextView) progressDialog.findViewById(android.R.id.message);
				if(view != null) {
					view.setGravity(Gravity.CENTER);
				}
				String firmformFile = camera.getFirmwareFilePath();
				// Sends only the name/length header; the file data goes out later from case 239 on
				// a worker thread.
				sendFirmwareInfo(firmformFile);
			}
		}
	};

	private View.OnClickListener notifyClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Sends 1 when checked and 0 otherwise, then re-fetches. If sendCommand drops the call
			// because a fetch is pending, the next parsed config resets the box to the device's
			// value.
			sendCommand(0x45, notifyEnableCheck.isChecked() ? (byte) 1 : (byte) 0, true);
		}
	};

	private View.OnClickListener pirClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Same pattern as the notify box with control 0x1f; the fetch handler syncs this box
			// from isAudioEnabled.
			sendCommand(0x1f, pirEnableCheck.isChecked() ? (byte) 1 : (byte) 0,true);
		}
	};

	private View.OnClickListener ledClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// Control 0xba; the box is synced on fetch from isNightVisionEnabled.
			sendCommand(0xba, ledEnableCheck.isChecked() ? (byte) 1 : (byte) 0, true);
		}
	};
	private View.OnClickListener sdOverwriteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			// Control 0x40; the box is synced on fetch from isCloudEnabled.
			sendCommand(0x40, sdOverwriteCheck.isChecked() ? (byte) 1 : (byte) 0,true);
		}
	};
	private void sendKeepAlive() {
		// The control is sent off the main thread so the network call cannot block the UI.
		new Thread(() -> camera.sendCtrl(0xb6)).start();
	}

	private void refreshUi() {
		// Cleared so no command can go out while adapters are replaced; the fetch reply or timer
		// sets it again.
		settingsLoaded = false;

		showRetrievingPlaceholders();
		setupBrightnessSpinner();
		setupFramerateSpinner();
		setupRecCycleSpinner();
		setupResolutionSpinner();
		setupPowerSavingSpinner();

		// Only cameras passing this check get the ring row and an adapter on ringSpinner; for the
		// others the row is hidden.
		if( camera.isZenreLin() )
		{
			ringLayout.setVisibility(View.VISIBLE);
			setupRingSpinner();
		}
		else
		{
			ringLayout.setVisibility(View.GONE);
		}

		// The record-mode row and spinner exist only for cameras using the newer protocol.
		if( camera.hasNewProtocol() )
		{
			recordModeLayout.setVisibility(View.VISIBLE);
			setupRecordModeSpinner();
		}
		else
		{
			recordModeLayout.setVisibility(View.GONE);
		}

		LinearLayout firmware_update =  (LinearLayout)findViewById(R.id.linearLayout_firmware_update);
		// The firmware row appears only for these cameras. checkFirmwareFiles then decides from
		// local files whether the button reads "check" or "update".
		if(camera!=null &&  camera.isRvdpBs())
		{
			firmware_update.setVisibility(View.VISIBLE);
			checkFirmwareFiles();
		}
		else
		{
			firmware_update.setVisibility(View.GONE);
		}
		// Stays disabled until an SSID is picked from the scan list.
		wifiPasswordEdit.setEnabled(false);
	}

	/**
	 * Handles the scan-results broadcast that startWifiScan registered for. It keeps only 2.4 GHz
	 * networks: 2437 MHz is kept and 5180 MHz is dropped. SSIDs seen on several access points are
	 * appended once per result.
	 */
	private class WifiScanReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			List<ScanResult> wifiScanList = wifiManager.getScanResults();
			for(int i = 0; i < wifiScanList.size(); i++)
			{
				int freq = wifiScanList.get(i).frequency;
				// 2.4GHz 대역만 목록에 추가
				if( freq >= 2400 && freq <= 2500 )
				{
					ssidList.add(wifiScanList.get(i).SSID);
					Log.d("JswSetting", "SSID=" +wifiScanList.get(i).SSID);
				}
			}
			// Unregister after successful scan
			unregisterReceiver(scanReceiver);
			// Context-registered receivers run on the main thread by default, so this usually runs
			// at once. It dismisses the scan dialog and opens the picker.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (waitDialog != null) {
						waitDialog.dismiss();
						waitDialog = null;
					}
					showSsidPicker();
				}
			});

		}
	}

	private void bindViews() {
		((TextView) findViewById(R.id.actionBarTitle)).setText(R.string.setting_adv_title);
		backButton = findViewById(R.id.btn_back);
		manageWifiButton = (Button) findViewById(R.id.btnManageWiFiNetworks);
		timeSetupButton = findViewById(R.id.btnTimeSetup);
		modifyPasswdButton = findViewById(R.id.btnModifyPasswd);
		adminPasswdButton = findViewById(R.id.btnAdminPasswd);
		cloudSettingButton = findViewById(R.id.btnCloudSetting);
		notifyEnableCheck = (CheckBox) findViewById(R.id.chk_Notify_Enable);
		pirEnableCheck = (CheckBox) findViewById(R.id.chk_PIR_Enable);
		ledEnableCheck = (CheckBox) findViewById(R.id.chk_led_Enable);
		sdOverwriteCheck = (CheckBox) findViewById(R.id.chk_sdcard_overwrite__Enable);
		ssidText = (TextView) findViewById(R.id.txtWiFiSSID);
		wifiPasswordEdit = (EditText) findViewById(R.id.editWiFiPassword);
		deviceTypeText = (TextView) findViewById(R.id.txtDeviceType);
		deviceModelText = (TextView) findViewById(R.id.txtDeviceModel);
		deviceVersionText = (TextView) findViewById(R.id.txtDeviceVersion);
		storageTotalText = (TextView)findViewById(R.id.txtStorageTotalSize);
		storageFreeText = (TextView) findViewById(R.id.txtStorageFreeSize);
		brightnessSpinner = (Spinner) findViewById(R.id.spinBrightness);
		powerSpinner = (Spinner) findViewById(R.id.spinPower);
		ringSpinner = (Spinner) findViewById(R.id.spinRing);
		framerateSpinner = (Spinner) findViewById(R.id.spinFramerate);
		recCycleSpinner = (Spinner) findViewById(R.id.spinRecCycle);
		resolutionSpinner = (Spinner) findViewById(R.id.spinResolution);
		firmwareTipsText = (TextView) findViewById(R.id.txtFirmwareUpdateTips);
		ringLayout = findViewById(R.id.linearLayout_ring);
		recordModeSpinner = (Spinner)findViewById(R.id.spinRecordMode);
		recordModeLayout = (LinearLayout) findViewById(R.id.linearLayout_recordMode);
		firmwareUpdateButton = (Button) findViewById(R.id.btnFirmwareUpdate);
	}
	private class PollThread extends Thread {
		public int state;
		public void abort() {
			throw new NullPointerException();
		}
	}

	/**
	 * Shows a blocking dialog, arms a 15 s timer (onTick is empty; only onFinish matters) and
	 * sends the info request. Either finishLoading runs first and cancels the timer, or onFinish
	 * clears loading and sets settingsLoaded, so commands work again even when no reply came.
	 */
	private void fetchSettings() {
		Log.d("JswTest", "Fetch Setting");
		settingsLoaded = false;
		waitDialog = new LoadingDialog(
				ActivityScSettingAdvanced.this,
				180000, Integer.valueOf(R.string.tips_waiting));
		waitDialog.setCancelable(false);
		busy = true;
		waitDialog.show();
		fetchTimer = new CountDownTimer(15000,1000) {
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				// The toast appears only if the dialog is still up and busy; a fetch that
				// completed but was not cancelled stays silent.
				if (waitDialog.isShowing() && busy)
				{
					AlertUtils.showToast(ActivityScSettingAdvanced.this,
							getString(R.string.advance_setting_timeout));
					waitDialog.dismiss();
					busy = false;
				}
				loading = false;
				settingsLoaded = true;
				fetchTimer = null;
			}
		}.start();
		// Sent after the timer starts, so the timeout covers the whole round trip.
		requestDeviceInfo();

	}

	/**
	 * This Handler is created on the main thread during field init, so it runs there. msg.what is
	 * the camera event code, and the payload sits under the "data" key of the bundle.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}

			switch(msg.what) {
				// Parses a DeviceConfig from offset 0 and updates every control. Each setSelection
				// happens only when the value differs. A programmatic selection still fires
				// onItemSelected, but the touch flag is false, so only the last-position field is
				// updated and no command is sent back.
				case 6: {
					if (data != null)
					{
						DeviceConfig dev_config= new DeviceConfig();
						dev_config.parse(data, 0);

						copyString(dev_config.getHardwareIdHex());
						final String s = dev_config.getModelNameText();
						final String hwname = "CAM("+dev_config.getVersionString()+")";
						final String mcu_fw = "MCU("+dev_config.getSecondIdHex()+")";
						deviceTypeText.setText(s);
						deviceModelText.setText(hwname);
						deviceVersionText.setText(mcu_fw);
						String v = dev_config.getVersionString();
						// Dots are removed, then a four-digit result gets a 0 before its last
						// digit: "1.20.3" → "1203" → "12003". Integer.parseInt throws if any
						// non-digit is left.
						v = v.replace(".", "");
						// 네 자리 버전은 마지막 자리 앞에 0을 넣어 다섯 자리로 맞춤
						if(v.length() == 4 )
						{

							v = v.substring(0, v.length()-1) + "0" + v.substring(v.length()-1,v.length());
						}

						firmwareVersionCode =  Integer.parseInt(v);
						camVersion = dev_config.getVersionString();
						final long free_size_clone = dev_config.getTotalSize();
						final long free_size_clone2 = dev_config.getFreeSize();

						// The SSID and the Wi-Fi password shown come from getSerialNumber and
						// getDeviceAlias of this config.
						final String ssid = dev_config.getSerialNumber();
						final String ssid_password = dev_config.getDeviceAlias();

						storageTotalText.setText(free_size_clone + " MB");
						storageFreeText.setText(free_size_clone2 + " MB");
						ssidText.setText(ssid);
						wifiPasswordEdit.setText(ssid_password);

						// 최초 Fetch 시에 reload 비교용 백업 저장
						if (firstLoad) {
							firstLoad = false;
							savedSsid = dev_config.getSerialNumber();
							savedPassword = dev_config.getDeviceAlias();
						}

						if(brightnessToIndex(dev_config.getBrightness()) != brightnessSpinner.getSelectedItemPosition())
							brightnessSpinner.setSelection(brightnessToIndex(dev_config.getBrightness()));
						if(savingTimeToIndex(dev_config.getSavingTime()) != powerSpinner.getSelectedItemPosition())
							powerSpinner.setSelection(savingTimeToIndex(dev_config.getSavingTime()));
						// Once the user has touched the record-mode spinner, fetches stop
						// overwriting it; otherwise its position and recordModeLastPos follow the
						// device so saveAndExit can detect a change.
						if(!recordModeTouched)
						{
							if(dev_config.getRecordMode() != recordModeSpinner.getSelectedItemPosition())
								recordModeSpinner.setSelection(dev_config.getRecordMode());
							recordModeLastPos = dev_config.getRecordMode();
						}
						if(ringToIndex(dev_config.getDisplayMode()) != ringSpinner.getSelectedItemPosition())
							ringSpinner.setSelection(ringToIndex(dev_config.getDisplayMode()));
						if(framerateToIndex(dev_config.getFramerate()) != framerateSpinner.getSelectedItemPosition()) {
							framerateSpinner.setSelection(framerateToIndex(dev_config.getFramerate()));
						}
						if(recCycleToIndex(dev_config.getRecordCycle()) != recCycleSpinner.getSelectedItemPosition()) {
							recCycleSpinner.setSelection(recCycleToIndex(dev_config.getRecordCycle()));
						}
						if(dev_config.getResolutionType() != resolutionSpinner.getSelectedItemPosition())
							resolutionSpinner.setSelection(dev_config.getResolutionType());
						if(dev_config.isMotionDetectEnabled() != notifyEnableCheck.isChecked())
							notifyEnableCheck.setChecked(dev_config.isMotionDetectEnabled());
						if(dev_config.isCloudEnabled() != sdOverwriteCheck.isChecked())
							sdOverwriteCheck.setChecked(dev_config.isCloudEnabled());
						if(dev_config.isAudioEnabled() != pirEnableCheck.isChecked())
							pirEnableCheck.setChecked(dev_config.isAudioEnabled());
						if(dev_config.isNightVisionEnabled() != ledEnableCheck.isChecked())
							ledEnableCheck.setChecked(dev_config.isNightVisionEnabled());
						// Must be set before finishLoading, which does nothing while
						// settingsLoaded is false.
						settingsLoaded = true;
						finishLoading();

						Log.d("JswScAdvancSetting", "Update Setting Data Finish");

					}
				}
				break;
				// Reply to the device-password change; a nonzero first byte means failure. On
				// success pendingPassword is applied to the camera and to CameraDatabase, keyed by
				// the camera UID.
				case 22:
					if(data != null)
					{
						if (data[0] != 0)
						{
							AlertUtils.showToast(
									ActivityScSettingAdvanced.this,
									getText(R.string.tips_fail_set_password).toString());
						}
						else if (camera != null) {
							camera.setViewPassword(pendingPassword);
							CameraDatabase.updateViewPassword(ActivityScSettingAdvanced.this, pendingPassword, camera.getUid());
							waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 1, Integer.valueOf(R.string.tips_save7), false);
							waitDialog.setCancelable(false);
							waitDialog.show();
						}
					}
					break;
				// Reply to the admin-password change, using the same status byte; nothing is
				// stored locally on success.
				case 50:
					if(data != null)
					{
						if (data[0] != 0)
						{
							AlertUtils.showToast(
									ActivityScSettingAdvanced.this,
									getText(R.string.tips_fail_set_admin_password).toString());
						}
						else
						{
							waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this,  1, Integer.valueOf(R.string.tips_save7), false);
							waitDialog.setCancelable(false);
							waitDialog.show();
						}
					}
					break;
				// The first byte sets the notify box (0 unchecks it, anything else checks it), and
				// then loading is finished.
				case 72:
					if(data != null)
					{
						if (data[0] == 0)
						{
							notifyEnableCheck.setChecked(false);
						}
						else
						{
							notifyEnableCheck.setChecked(true);
						}
						finishLoading();
					}
					break;
				// The device has accepted the header from sendFirmwareInfo. The chunk loop runs on
				// a new thread because it blocks on every send.
				case 239:
				{
					new Thread(new Runnable() {
						public void run() {
							String firmformFile = camera.getFirmwareFilePath();
							sendFirmwareFile(firmformFile);
						}
					}).start();
				}
				break;
				// Upload finished: the progress bar is closed, success is toasted and the activity
				// finishes without going through saveAndExit.
				case 245:
				{
					if( progressDialog != null)
					{
						progressDialog.dismiss();
					}
					AlertUtils.showToast(
							ActivityScSettingAdvanced.this,
							getText(R.string.tips_update_firmware_success).toString());
					finish();
				}
				break;
				case 5006:
				{
					if (pollThread != null && pollThread.state != 1) {
						pollThread.abort();
					}
				}
				break;
			}
		}
	};

	@Override
	public void onProgress(int event, Object sender, int progress, int param) {
		Message msg = messageHandler.obtainMessage();
		msg.what = event;
		msg.arg1 = progress;
		msg.arg2 = param;
		msg.obj = sender;
		messageHandler.sendMessage(msg);
	}
	@Override
	public void onData(int event, Object sender, byte[] data) {
		Message msg = messageHandler.obtainMessage();
		msg.what = event;
		msg.obj = sender;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onError(int what, Object sender, int error_code, int error_code_opt) {

	}

	@Override
	public void onImageLoaded(Bitmap bitmap, Object sender) {

	}

	@Override
	public void tick() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a one-byte IO control. Calls are dropped while a fetch or command is pending or before
	 * the first load. With readAgain the follow-up fetch keeps loading set until its reply or
	 * timeout. saveAndExit passes false because it runs off the main thread.
	 */
	void sendCommand(int cmd, byte value, boolean readAgain)
	{
		if (loading == true || settingsLoaded == false)
			return;
		loading = true;
		Log.d("JswSetting", "Send Command="+cmd+" data=" +(int)value);
		byte[] data = new byte[1];
		data[0] = value;
		camera.sendIoCtrl(cmd, data);
		if( readAgain)
			fetchSettings();
	}

	private boolean recordModeTouched = false;
	private int recordModeLastPos = -1;
	static String copyString(String string) {
		return string;
	}
	/**
	 * Maps a 0..255 device brightness to a spinner index 0..6 by integer division by 42 with
	 * clamping: 128 → 3, 255 → 6.
	 */
	private int brightnessToIndex(int brightness) {
		brightness = brightness/42;
		if(brightness < 0)
			brightness = 0;
		if(brightness >= 6)
			return 6;
		else
			return brightness;
	}
	/**
	 * Inverse of brightnessToIndex: index × 43, capped at 255. Index 3 → 129, which maps back to
	 * 3; index 6 → 258 → 255, which maps back to 6.
	 */
	private byte toBrightnessByte(int brightness) {
		brightness = brightness * 43;
		if(brightness < 0)
			brightness  = 0;
		if(brightness > 255)
			return (byte)255;
		else
			return (byte)brightness;
	}

	/**
	 * Spinner index 0..2 becomes device code 1..3; any other index falls back to 1. ringToIndex
	 * reverses this.
	 */
	private byte toRingCode(int index) {
		switch(index)
		{
			case 0:  return 1;
			case 1:  return 2;
			case 2:  return 3;
			default: return 1;
		}
	}

	/**
	 * Buckets the device value by thresholds 10, 15 and 30: 8 → 0, 12 → 1, 20 → 2, 30 or more → 3.
	 */
	private int framerateToIndex(int f) {
		if (f < 10)
			return 0;
		else if (f < 15)
			return 1;
		else if (f <30)
			return 2;
		else
			return 3;
	}
	/**
	 * Indexes 0..2 are written as themselves and every higher index as 5.
	 */
	private byte toFramerateCode(int index) {
		if(index == 0)
			return 0;
		else if(1 == index)
			return 1;
		else if(2 == index)
			return 2;
		else
			return 5;
	}

	/** 녹화시간 값을 인덱스로 변환
	 */
	private int recCycleToIndex(int c) {
		// Rounds up to the next cycle bucket: 5 → 0, 7 → 1, 20 → 3, anything above 30 → 4.
		// toRecCycleCode maps the index back to 5, 10, 15, 30 or 60, so device values from those
		// five round-trip exactly.
		if (c<=5)
			return 0;
		else if (c<=10)
			return 1;
		else if (c<=15)
			return 2;
		else if (c<=30)
			return 3;
		else
			return 4;
	}

	private byte toRecCycleCode(int index)
	{
		if(index == 0)
			return 5;
		else if(1 == index)
			return 10;
		else if(2 == index)
			return 15;
		else if(3 == index)
			return 30;
		else
			return 60;
	}

	/** 절전시간 값을 인덱스로 변환
	 */
	private int savingTimeToIndex(int timeout)
	{
		// 0 and anything above 120 both select the last entry (index 5); otherwise it rounds up:
		// 45 → index 2, which writes back as 60.
		if(timeout == 0)
			return 5;
		else if(timeout <= 15)
			return 0;
		else if(timeout <= 30)
			return 1;
		else if(timeout <= 60)
			return 2;
		else if(timeout <= 90)
			return 3;
		else if(timeout <= 120)
			return 4;
		else
			return 5;
	}

	/**
	 * Index 5 or higher writes 0, matching savingTimeToIndex's 0 → 5.
	 */
	private byte toPowerCode(int index)
	{
		if(index == 0)
			return 15;
		else if(1 == index)
			return 30;
		else if(2 == index)
			return 60;
		else if(3 == index)
			return 90;
		else if(4 == index)
			return 120;
		else
			return 0;

	}

	/**
	 * Device codes 1..3 become indexes 0..2; unknown codes show as index 0.
	 */
	private int ringToIndex(int res) {
		switch(res)
		{
			case 1:  return 0;
			case 2:  return 1;
			case 3:  return 2;
			default: return 0;
		}
	}

	/**
	 * Sets the pattern used by the other spinners. A finger lift sets a touch flag, and the next
	 * onItemSelected sends a command only if that flag is set and the position changed, then
	 * clears the flag. onTouch returns false so the spinner still opens its dropdown.
	 */
	private void setupRingSpinner() {

		ArrayAdapter<CharSequence> resAdapter = ArrayAdapter.createFromResource(this, R.array.sc_ring, android.R.layout.simple_spinner_item);
		resAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // The drop down vieww

		ringSpinner.setAdapter(resAdapter);
		ringSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String text = ringSpinner.getItemAtPosition(pos).toString();
				if (ringTouched)
				{
					ringTouched = false;
					if (ringLastPos != pos) {
						sendCommand(0xbe,toRingCode(ringSpinner.getSelectedItemPosition()), true);
					}
				}
				// The last position is recorded even for programmatic selections, so a fetched
				// value counts as the baseline for the next user change.
				ringLastPos = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ringSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					ringTouched = true;
				}
				return false;
			}
		});

		ringSpinner.setSelection(0);
		ringSpinner.setEnabled(true);
	}

	private boolean ringTouched = false;
	private int ringLastPos = -1;

	/** 녹화모드 스피너 설정
	 *
	 */
	private void setupRecordModeSpinner() {
		ArrayAdapter<CharSequence> recModeAdapter = ArrayAdapter.createFromResource(this, R.array.sc_record_mode, android.R.layout.simple_spinner_item);
		recModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		recordModeSpinner.setAdapter(recModeAdapter);
		recordModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String text = recordModeSpinner.getItemAtPosition(pos).toString();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		recordModeSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					recordModeTouched = true;
				}
				return false;
			}
		});

		recordModeSpinner.setSelection(0);
		recordModeSpinner.setEnabled(true);
	}

	private void setupPowerSavingSpinner() {
		ArrayAdapter<CharSequence> powerSavingAdapter = ArrayAdapter.createFromResource(this, R.array.sc_powersaving_time, android.R.layout.simple_spinner_item);
		powerSavingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // The drop down vieww
		powerSpinner.setAdapter(powerSavingAdapter);
		powerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Log.d("JswSetting", "Selected " + powerSpinner.getSelectedItem().toString());
				if (powerTouched)
				{
					powerTouched = false;
					if (powerLastPos != pos) {
						// The index is translated to a saving time with toPowerCode;
						// settingsChanged makes exit trigger the reboot step.
						sendCommand(0xb8,toPowerCode(powerSpinner.getSelectedItemPosition()), true);
						settingsChanged = true;
					}
				}
				powerLastPos = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		powerSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					powerTouched = true;
				}
				return false;
			}
		});
		powerSpinner.setSelection(0);
		powerSpinner.setEnabled(true);
	}
	private boolean powerTouched = false;
	private int powerLastPos = -1;
	private boolean brightnessTouched = false;
	private int brightnessLastPos = -1;
	private void setupBrightnessSpinner() {
		ArrayAdapter<CharSequence> resAdapter = ArrayAdapter.createFromResource(this, R.array.sc_video_brightness, android.R.layout.simple_spinner_item);
		resAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // The drop down vieww
		brightnessSpinner.setAdapter(resAdapter);
		brightnessSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Log.d("JswSetting", "Selected " + brightnessSpinner.getSelectedItem().toString());
				if (brightnessTouched)
				{
					brightnessTouched = false;
					if (brightnessLastPos != pos) {
						// The index is scaled to 0..255 by toBrightnessByte before sending.
						sendCommand(0x82, toBrightnessByte(brightnessSpinner.getSelectedItemPosition()), true);
						settingsChanged = true;
					}
				}
				brightnessLastPos = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		brightnessSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					brightnessTouched = true;
				}
				return false;
			}
		});

		brightnessSpinner.setSelection(0);
		brightnessSpinner.setEnabled(true);
	}

	private boolean framerateTouched = false;
	private int framerateLastPos = -1;
	private void setupFramerateSpinner() {
		ArrayAdapter<CharSequence> resAdapter = ArrayAdapter.createFromResource(this, R.array.sc_framerate, android.R.layout.simple_spinner_item);
		resAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // The drop down vieww
		framerateSpinner.setAdapter(resAdapter);
		framerateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Log.d("JswSetting", "Selected " + framerateSpinner.getSelectedItem().toString());
				if (framerateTouched)
				{
					framerateTouched = false;
					if (framerateLastPos != pos) {
						// The index is sent as the 0, 1, 2 or 5 code from toFramerateCode.
						sendCommand(0x96, toFramerateCode(framerateSpinner.getSelectedItemPosition()), true);
						settingsChanged = true;
					}
				}
				framerateLastPos = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		framerateSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					framerateTouched = true;
				}
				return false;
			}
		});

		framerateSpinner.setSelection(0);
		framerateSpinner.setEnabled(true);
	}

	private boolean recCycleTouched = false;
	private int recCycleLastPos = -1;
	private void setupRecCycleSpinner() {
		ArrayAdapter<CharSequence> resAdapter = ArrayAdapter.createFromResource(this, R.array.sc_reccycle, android.R.layout.simple_spinner_item);
		resAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // The drop down vieww
		recCycleSpinner.setAdapter(resAdapter);
		recCycleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Log.d("JswSetting", "Rec Cycle Selected " + recCycleSpinner.getSelectedItem().toString());
				if (recCycleTouched)
				{
					recCycleTouched = false;
					if (recCycleLastPos != pos) {
						// The index is sent as 5, 10, 15, 30 or 60 via toRecCycleCode.
						sendCommand(0xA6, toRecCycleCode(recCycleSpinner.getSelectedItemPosition()), true);
						settingsChanged = true;
					}
				}
				recCycleLastPos = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		recCycleSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					recCycleTouched = true;
				}
				return false;
			}
		});

		recCycleSpinner.setSelection(0);
		recCycleSpinner.setEnabled(true);
	}

	private void setupResolutionSpinner() {
		ArrayAdapter<CharSequence> resAdapter = ArrayAdapter.createFromResource(this, R.array.sc_resolution, android.R.layout.simple_spinner_item);
		resAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // The drop down vieww
		resolutionSpinner.setAdapter(resAdapter);
		resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Log.d("JswSetting", "Selected " + resolutionSpinner.getSelectedItem().toString());
				if (resolutionTouched)
				{
					resolutionTouched = false;
					if (resolutionLastPos != pos) {
						// The position is sent as the raw byte, matching the fetch handler, which
						// uses getResolutionType directly as the position.
						sendCommand(0x94,(byte)resolutionSpinner.getSelectedItemPosition(), true);
						settingsChanged = true;
					}
				}
				resolutionLastPos = pos;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		resolutionSpinner.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					resolutionTouched = true;
				}
				return false;
			}
		});

		resolutionSpinner.setSelection(0);
		resolutionSpinner.setEnabled(true);
	}

	private boolean resolutionTouched = false;
	private int resolutionLastPos = -1;
	/**
	 * Runs on a worker thread because it sleeps. A touched and changed record mode is sent first,
	 * without re-fetching. If anything changed, the rebooting dialog goes up on the main thread,
	 * control 0x4f is sent after 200 ms, and the thread waits about 5 s before finishing. With no
	 * change it finishes at once.
	 */
	private void saveAndExit() {
		new Thread(new Runnable() {
			public void run() {
				byte data = 0;

				if (recordModeTouched)
				{
					if (recordModeLastPos != recordModeSpinner.getSelectedItemPosition()) {
						data =(byte) recordModeSpinner.getSelectedItemPosition();
						// Goes through sendCommand, so it is dropped if a fetch is still pending
						// or settings never loaded, though settingsChanged is still set.
						sendCommand(0xA4,data, false);
						settingsChanged =true;
					}
				}
				// 변경된 설정이 있으면 카메라를 재부팅
				if (settingsChanged)
				{

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 180000, Integer.valueOf(R.string.tips_waiting), Integer.valueOf(R.string.sc_system_rebooting));
							waitDialog.setCancelable(false);
							busy = true;
							waitDialog.show();
						}
					});
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					camera.sendCtrl(0x4f);
					// 50 × 100 ms gives about a 5 s wait before finish.
					for(int i=0;i<50;i++)
					{
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// Cleared before finish so the next instance of the activity sees busy as false.
				busy = false;
				finish();
			}
		}).start();
	}

	private void startWifiScan() {
		// Shows the scanning dialog and sets busy; WifiScanReceiver dismisses it once results
		// arrive.
		waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 180000, Integer.valueOf(R.string.tips_scanning), null);
		waitDialog.setCancelable(false);
		busy = true;
		waitDialog.show();
		wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		scanReceiver = new WifiScanReceiver();
		// Register the broadcast receiver for WiFi scan results
		registerReceiver(scanReceiver,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ssidList.clear();
		wifiManager.startScan();
	}

	/**
	 * Bound to btn_back. Reads the SSID and password on a new thread and sends them only when
	 * either differs from the saved baseline, which it then updates.
	 */
	private View.OnClickListener wifiSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					String currentSsid = ssidText.getText().toString();
					String newPassword = wifiPasswordEdit.getText().toString();
					Log.d("JswSetting", "SSID=" +currentSsid);
					// SSID 또는 비번이 바뀌면 저장 시도
					if (!currentSsid.equals(savedSsid) || !newPassword.equals(savedPassword))
					{
						saveWifiConfig(currentSsid, newPassword);
						savedSsid = currentSsid;
						savedPassword = newPassword;
					}
				}
			}).start();
		}
	};


	/**
	 * Asks before downloading the firmware image. OK replaces any progress dialog with a
	 * cancelable one whose cancel button deletes the partial file through cancelAndDelete. The
	 * download then starts with the MD5 URL and image URL built from the version file f.
	 */
	private void showDownloadPrompt(final File f) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		String mess = getResources().getString(R.string.sc_download_image);
		SpannableString redSpannable = new SpannableString(mess);
		redSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, mess.length(), 0);
		builder.append(redSpannable);
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setMessage(redSpannable)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if( progressDialog != null)
						{
							progressDialog.dismiss();
						}
						progressDialog = new ProgressDialog(ActivityScSettingAdvanced.this,
								android.R.style.Theme_Holo_Light_Dialog);
						progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setProgressNumberFormat(null);
						progressDialog.setCancelable(false);
						progressDialog.setProgress(0);
						progressDialog.setButton(getResources().getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// imageDownloadTask is assigned below, after this button
										// is created but before the dialog can be clicked.
										imageDownloadTask.cancelAndDelete();
									}
								});

						progressDialog.setMessage(getResources().getString(R.string.tips_downloading_updates));
						progressDialog.show();
						TextView view = (TextView) progressDialog.findViewById(android.R.id.message);
						if(view != null) {
							view.setGravity(Gravity.CENTER);
						}
						String md5File = null;
						try {
							// Any exception while building the URLs or starting the task is only
							// printed; the progress dialog stays shown.
							md5File = camera.getMd5Url(f);
							Log.v("JswScAdvancSetting", "onPostExecute small Than - 2, md5File = " + md5File);
							String firmformFile = camera.getFirmwareFilePath();
							imageDownloadTask = new FirmwareDownloadTask(ActivityScSettingAdvanced.this, firmformFile, md5File);
							imageDownloadTask.execute(camera.getImageUrl(f));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		int color = getResources().getColor(R.color.light_blue);
		Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(positive != null) {
			positive.setTextColor(color);
			positive.invalidate();
		}
		Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if(negative != null){
			negative.setTextColor(color);
			negative.invalidate();
		}
		TextView view = (TextView) dialog.findViewById(android.R.id.message);
		if(view != null)
			view.setGravity(Gravity.CENTER);
	}

	/**
	 * After a verified download the button label already reads "update", so callOnClick takes the
	 * upload branch of firmwareCheckListener.
	 */
	private void showFirmwareUpdateConfirm() {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		String mess = getResources().getString(R.string.sc_update_firmware);
		SpannableString redSpannable = new SpannableString(mess);
		redSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, mess.length(), 0);
		builder.append(redSpannable);
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setMessage(redSpannable)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						firmwareUpdateButton.callOnClick();
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		int color = getResources().getColor(R.color.light_blue);
		Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if(positive != null) {
			positive.setTextColor(color);
			positive.invalidate();
		}
		Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if(negative != null){
			negative.setTextColor(color);
			negative.invalidate();
		}
		TextView view = (TextView) dialog.findViewById(android.R.id.message);
		if(view != null)
			view.setGravity(Gravity.CENTER);
	}

	/**
	 * Validates that all three fields are filled and that the new password and confirmation match.
	 * It sends a 64-byte block with the old password in bytes 0..31 and the new one in bytes
	 * 32..63, zero-padded. Each password must fit in 32 bytes in the platform default charset: a
	 * longer new password makes arraycopy throw, and a longer old one spills into the new-password
	 * field.
	 */
	private View.OnClickListener modifyDevPasswdListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final AlertDialog d = new AlertDialog.Builder(ActivityScSettingAdvanced.this).create();
			d.setTitle(R.string.dialog_ModifyDevPasswd);
			d.setIcon(android.R.drawable.ic_menu_more);
			View view = d.getLayoutInflater().inflate(R.layout.modify_dev_passwd, null);
			d.setView(view);

			final EditText oldPassword = (EditText) view.findViewById(R.id.edtOldPassword);
			oldPassword.setTextColor(0xFF000000);
			final EditText newPassword = (EditText) view.findViewById(R.id.edtNewPassword);
			newPassword.setTextColor(0xFF000000);
			final EditText confirmPassword = (EditText) view.findViewById(R.id.edtConfirmPassword);
			confirmPassword.setTextColor(0xFF000000);
			final Button btnOK = (Button) view.findViewById(R.id.btnOK);
			final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
			btnOK.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String old_pass = oldPassword.getText().toString();
					String new_pass = newPassword.getText().toString();
					String confirm_pass = confirmPassword.getText().toString();
					if(old_pass.length() == 0 || new_pass.length() == 0 || confirm_pass.length() == 0)
					{
						AlertUtils.showToast(
								ActivityScSettingAdvanced.this,
								getText(R.string.tips_all_field_can_not_empty).toString());
						return ;
					}
					if (!new_pass.equals(confirm_pass))
					{
						AlertUtils.showToast(
								ActivityScSettingAdvanced.this,
								getText(R.string.tips_new_passwords_do_not_match).toString());
						return ;
					}
					if (camera != null) {
						// 앞 32바이트: 기존 비밀번호, 뒤 32바이트: 새 비밀번호
						byte data[] = new byte[64];
						Arrays.fill(data, (byte) 0);
						byte[] old = old_pass.getBytes();
						System.arraycopy(old, 0, data, 0, old.length);
						byte[] pass = new_pass.getBytes();
						System.arraycopy(pass, 0, data, 32, pass.length);
						int ret = camera.sendIoCtrl(0x15, data);
						// A positive return only means the request went out; the password is
						// applied when case 22 reports success.
						if (ret > 0) {
							// 명령 전송 성공: 펜딩으로 두고 NOTIFIER 성공 시 적용
							pendingPassword = new_pass;
						}
					}
					hideKeyboard(v);
					d.dismiss();
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideKeyboard(v);
					d.dismiss();
				}
			});
			d.show();

		}
	};

	/**
	 * Same dialog and 64-byte layout as the device password, sent as control 0x31. No pending
	 * value is kept; case 50 only reports the result.
	 */
	private View.OnClickListener modifyAdminPasswdListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final AlertDialog d = new AlertDialog.Builder(ActivityScSettingAdvanced.this).create();
			d.setTitle(R.string.dialog_ModifyAdminPasswd);
			d.setIcon(android.R.drawable.ic_menu_more);
			View view = d.getLayoutInflater().inflate(R.layout.modify_admin_passwd, null);
			d.setView(view);

			final EditText oldPassword = (EditText) view.findViewById(R.id.edtOldPassword);
			oldPassword.setTextColor(0xFF000000);
			final EditText newPassword = (EditText) view.findViewById(R.id.edtNewPassword);
			newPassword.setTextColor(0xFF000000);
			final EditText confirmPassword = (EditText) view.findViewById(R.id.edtConfirmPassword);
			confirmPassword.setTextColor(0xFF000000);
			final Button btnOK = (Button) view.findViewById(R.id.btnOK);
			final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
			btnOK.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String old_pass = oldPassword.getText().toString();
					String new_pass = newPassword.getText().toString();
					String confirm_pass = confirmPassword.getText().toString();
					if(old_pass.length() == 0 || new_pass.length() == 0 || confirm_pass.length() == 0)
					{
						AlertUtils.showToast(
								ActivityScSettingAdvanced.this,
								getText(R.string.tips_all_field_can_not_empty).toString());
						return ;
					}
					if (!new_pass.equals(confirm_pass))
					{
						AlertUtils.showToast(
								ActivityScSettingAdvanced.this,
								getText(R.string.tips_new_passwords_do_not_match).toString());
						return ;
					}
					if (camera != null) {
						byte data[] = new byte[64];
						Arrays.fill(data, (byte) 0);
						byte[] old = old_pass.getBytes();
						System.arraycopy(old, 0, data, 0, old.length);
						byte[] pass = new_pass.getBytes();
						System.arraycopy(pass, 0, data, 32, pass.length);
						camera.sendIoCtrl(0x31, data);
					}
					hideKeyboard(v);
					d.dismiss();
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideKeyboard(v);
					d.dismiss();
				}
			});
			d.show();

		}
	};

	/**
	 * Runs on the wifiSaveListener thread. It sends the SSID bytes, pauses 100 ms, then sends the
	 * password bytes, both in the platform default charset with no terminator. settingsChanged
	 * makes exit trigger the reboot step, and the fetch is posted to the main thread because it
	 * creates dialogs and a timer.
	 */
	private void saveWifiConfig(String ssid, String password)
	{
		byte[] ssid_data = ssid.getBytes();
		camera.sendIoCtrl(0xb0, ssid_data);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] password_data = password.getBytes();
		camera.sendIoCtrl(0xb2, password_data);
		settingsChanged =true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fetchSettings();
			}
		});
	}


	private void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Version and storage fields show a "retrieving" text until the case 6 reply overwrites them.
	 */
	private void showRetrievingPlaceholders() {
		deviceVersionText.setText(getText(R.string.tips_wifi_retrieving));
		storageTotalText.setText(getText(R.string.tips_wifi_retrieving));
		storageFreeText.setText(getText(R.string.tips_wifi_retrieving));
	}

	/**
	 * Sends four zero bytes as control 0x05; case 6 of messageHandler is where a DeviceConfig
	 * payload is parsed.
	 */
	private void requestDeviceInfo() {
		if( camera != null)
		{
			byte[] data = new byte[4];
			Arrays.fill(data, (byte)0);
			camera.sendIoCtrl(0x05, data);
		}
	}

	/**
	 * Acts only once settings are loaded. After 300 ms off the main thread it clears busy,
	 * replaces the wait dialog with a short "saved" dialog (skipped on the first load), clears
	 * loading and cancels the fetch timer.
	 */
	private void finishLoading() {
		if(settingsLoaded)
		{
			new Thread()
			{
				@Override
				public void run() {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							busy = false;
							waitDialog.dismiss();
							if(skipFirstSave) {
								skipFirstSave = false;
							} else {
								waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 1, Integer.valueOf(R.string.tips_save7), false);
								waitDialog.setCancelable(false);
								waitDialog.show();
							}

							loading = false;
							if (fetchTimer != null) {
								fetchTimer.cancel();
								fetchTimer = null;
							}
							Log.d("JswScAdvancSetting","Finish Loading");
						}
					});
				}
			}.start();
		}
	}

	/**
	 * When both the image and the version file are present and the version is newer, the button
	 * switches to "update". Otherwise any leftover file is deleted, so the next check starts from
	 * a clean directory.
	 */
	private void checkFirmwareFiles() {
		File f = new File(camera.getFirmwareFilePath());
		File md5 = new File(camera.getVersionFilePath());
		if(f.exists() && md5.exists() && camera.isVersionGreaterThan(md5)) {
			firmwareUpdateButton.setText(getString(R.string.sc_update));
			firmwareTipsText.setText(getString(R.string.tips_firmware_update));
		}
		else {
			if(f.exists())
				f.delete();
			if(md5.exists())
				md5.delete();
		}
	}

	/**
	 * Streams the image in 1004-byte chunks with an increasing index and stops at the first
	 * negative return. For a 10040-byte file the first chunk reports 10 %. available() serves as
	 * the total length, and current_len * 100 is int math, so the percentage is exact only below
	 * about 21 million bytes. On failure it toasts; on success, with the camera still connected,
	 * it sends control 0xf4 after 1 s.
	 */
	private void sendFirmwareFile(final String firmformFile) {
		try {
			File filedata = new File(firmformFile);
			FileInputStream reader = new FileInputStream(filedata);
			byte[] data = new byte[1004];
			int sendIdx = 0;
			int all_len = reader.available();
			int length = reader.read(data, 0, data.length);
			int current_len = 0;

			int ret = 0;
			while (length > 0)
			{
				if (camera != null) {
					ret = camera.sendFirmwareData(sendIdx, data, length, 0x96);
					if(ret < 0){
						Log.v("JswScAdvancSetting", "sendFirmwareFile ret = " + ret);
						break;
					}
					sendIdx++;
				}
				current_len += length;
				final int progress = current_len * 100 / all_len;
				if (progressDialog != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setProgress(progress);
						}
					});
				}
				length = reader.read(data, 0, data.length);
			}
			if(ret < 0){

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if( progressDialog != null)
						{
							progressDialog.dismiss();
						}
						AlertUtils.showToast(
								ActivityScSettingAdvanced.this,
								getText(R.string.tips_firmware_update_fail).toString());
					}
				});
			}
			else if(camera != null && camera.isConnected())
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				camera.sendCtrl(0xf4);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a 36-byte header: "FW.BIN" zero-padded in bytes 0..31 and the file length
	 * little-endian in bytes 32..35. A 1,000,000-byte file gives 40 42 0F 00.
	 */
	private void sendFirmwareInfo(String firmformFile) {
		try {
			File filedata = new File(firmformFile);
			FileInputStream reader = new FileInputStream(filedata);
			int firmform_file_len = reader.available();
			if (camera != null) {
				// 앞 32바이트: 파일 이름, 뒤 4바이트: 파일 길이
				byte[] data = new byte[36];
				byte[] txt = "FW.BIN".getBytes(StandardCharsets.UTF_8);
				System.arraycopy(txt, 0, data, 0, txt.length);
				byte[] value = longToBytes(firmform_file_len);
				System.arraycopy(value, 0, data, 32, value.length);
				camera.sendIoCtrl(0xee, data);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the downloaded version file. Result 0 with a newer version opens the download prompt.
	 * Result 404 keeps the "latest installed" message, and any other nonzero result shows the
	 * check-failed message in a short dialog.
	 */
	public class FirmwareCheckTask extends FileDownloadTask {

		public FirmwareCheckTask(Context context, String filepath) {
			super(context, filepath);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Log.v("JswScAdvancSetting", "onPostExecute result = " + result);

			busy = false;
			if(waitDialog  != null )
				waitDialog.dismiss();
			int tipMessage = R.string.tips_latest_update_have_been_installed;
			if(result == 0)
			{
				File f = new File(filePath);
				if(f.exists() && camera.isVersionGreaterThan(f))
				{
					Log.v("JswScAdvancSetting", "onPostExecute isVersionGreaterThan");
					showDownloadPrompt(f);
					return;
				}
			}
			else if(result != 404){
				tipMessage = R.string.tips_check_for_updates_fail;
			}
			waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 2,
					Integer.valueOf(tipMessage), false);
			waitDialog.setCancelable(false);
			waitDialog.show();
		}
	}



	/**
	 * Downloads the image and checks it against an MD5 fetched in parallel. A match relabels the
	 * button and asks to update; any other outcome shows the download-failed dialog.
	 */
	public class FirmwareDownloadTask extends FileDownloadTask {

		private String md5Url = null;
		private String imageMd5 = null;

		public FirmwareDownloadTask(Context context, String filepath, String md5Url) {
			super(context, filepath);
			this.md5Url = md5Url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The MD5 text is fetched on its own thread with 5 s connect and read timeouts, and
			// only the first 32 characters of the first line are kept. Errors and non-200 replies
			// leave imageMd5 null.
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(md5Url);
					try {
						HttpParams httpParams = httpClient.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
						HttpConnectionParams.setSoTimeout(httpParams, 5000);
						HttpResponse response = httpClient.execute(httpGet);
						if (response.getStatusLine().getStatusCode() == 200) {
							HttpEntity entity = response.getEntity();
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(entity.getContent()));
							String md5_string = reader.readLine();
							imageMd5 = md5_string.substring(0, 32);
							Log.v("JswScAdvancSetting", "GetImageFile onPreExecute imageMD5 = " + imageMd5);
						}

					} catch (Exception e) {
					}
				}
			}).start();

		}
		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);
			Log.v("JswScAdvancSetting", "GetImageFileAsyncTask onProgressUpdate + " + values[0]);
			if (progressDialog != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setProgress(values[0]);
					}
				});
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Log.v("JswScAdvancSetting", "GetImageFile onPostExecute result = " + result);

			if( progressDialog != null)
			{
				progressDialog.dismiss();
			}
			if(result == 0)
			{
				File f = new File(filePath);
				// Compares the downloaded file with imageMd5, which the parallel thread filled in
				// or left null.
				if(Md5Utils.verifyMd5(imageMd5, f))
				{
					firmwareUpdateButton.setText(getString(R.string.sc_update));
					firmwareTipsText.setText(getString(R.string.tips_firmware_update));
					showFirmwareUpdateConfirm();
					return;
				}
			}
			waitDialog = new LoadingDialog(ActivityScSettingAdvanced.this, 2, Integer.valueOf(R.string.tips_download_updates_fail), false);
			waitDialog.setCancelable(false);
			waitDialog.show();
		}
	}


	// 리틀 엔디언 4바이트로 변환
	public byte[] longToBytes(long x) {
		// Writes the low byte first and drops the upper 32 bits of the long: 0x12345678 → 78 56 34
		// 12.
		byte[] buf = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			int offset = i * 8;
			buf[i] = (byte) (x >>> offset);
		}
		return buf;
	}

}
