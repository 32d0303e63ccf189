/*
 * Runs a wizard that lists, pairs, adds, edits, deletes and positions the RF sensors of one
 * camera, swapping one fragment at a time into a single container. Fragments report user actions
 * through dispatch with an "action" code. Camera replies arrive through onData and onProgress,
 * which repost them onto handler so parsing and screen changes run on the thread that created the
 * activity. The camera, the sensor being worked on and the parsed list are static fields reachable
 * across the package. Most camera changes end in showConnecting, which refetches the list and
 * falls back to the list screen after five seconds without a reply.
 */
package com.velvalia.sensor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.wizard.WizardActionListener;

import app.device.protocol.ByteUtil;
import app.device.protocol.PtzPoint;
import app.device.protocol.SensorRecordParser;
import app.camera.CameraDevice;
import app.camera.DeviceManager;
import app.camera.DataCallback;
import app.camera.ImageCallback;
import app.util.TextUtil;
import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentActivitySensorSetup extends FragmentActivity implements
		WizardActionListener, ImageCallback, DataCallback {

	/**
	 * The current step decides what the back button does and which buttons each screen shows.
	 */
	private static enum Step {
		SENSOR_LIST,           // Start with Sensor List
		SELECT_DEVICE,         // switch to add sensor according to selected sensor type via selecting fragment
		PAIRRING,
		PAIR_FAIL,
		SENSOR_ADD,
		PAN_CONTROL,
		SENSOR_MODIFY,
	}
	private Context context;
	private ProgressDialog progressDialog;   // For showing connecting cam info
	/**
	 * Static, so it survives across instances. Without the intent extra in onCreate it keeps
	 * whatever an earlier instance set, and is null only if none did.
	 */
	public static CameraDevice device;
	/**
	 * Cases 4 and 177 assign a list entry itself to current, so later edits to current's fields
	 * also change that entry in sensorList.
	 */
	protected static PtzPoint current = new PtzPoint();   // currently parsed from calling fragments
	/**
	 * Replaced wholesale by each list reply, so any reference held elsewhere goes stale after a
	 * refresh.
	 */
	protected static List<PtzPoint> sensorList;
	private SensorRecordParser parser = new SensorRecordParser();

	private FragmentTransaction transaction;
	private SensorListFragment listFragment;
	private SensorSelectFragment selectFragment;
	private SensorSetupFragment addFragment;
	private SensorEditFragment editFragment;
	private SensorPairingFragment pairingFragment;
	private PanControlFragment panFragment;
	/**
	 * Five-second fallback started by showConnecting. It is cancelled once the list arrives or an
	 * error dialog opens.
	 */
	private CountDownTimer timer;
	private FragmentManager fragmentManager;

	private Step step = Step.SENSOR_LIST;
	ImageView backButton;
	ImageView cancelButton;  // Only showing on adding sensor mode
	TextView titleView;

	public static String currentSensorName() {
		return sensorPrefix(current.type);
	}

	/**
	 * The number after the prefix always comes from current.index minus 3, not from the type
	 * argument. With current.index 5 and type 0x11 the result is "PIR#2". Types 0x15 and 0x1a
	 * share "BUTTON#", and any unlisted type gets "Sensor#".
	 */
	public static String sensorPrefix(byte type){
		String prefix = "Sensor#";
		if (type == 0x10) {
			prefix = "MAG#";
		} else if (type == 0x11) {
			prefix = "PIR#";
		} else if (type == 0x26) {
			prefix = "POWER_SW#";
		} else if (type == 0x25) {
			prefix = "SIREN#";
		} else if (type == 0x37) {
			prefix = "SMOKE#";
		} else if (type == 0x16) {
			prefix = "REMOTE#";
		} else if (type == 0x28) {
			prefix = "CHIME#";
		} else if (type == 0x15 || type == 0x1a) {
			prefix = "BUTTON#";
		} else if (type == 0x38) {
			prefix = "WATER_LEAK#";
		} else if (type == 0x1b) {
			prefix = "SMART_PANEL#";
		}
		return prefix + (current.index - 3);
	}

	/* Get unused index of sensor list, starting from 3
	 */
	private int getUnusedIndex() {
		// Scans seq from 3 up to RDPM+2 and returns the first seq with no enabled list entry.
		// Disabled entries count as free. With RDPM 4 the candidates are 3 to 6, and if 3 and 4
		// are enabled the result is 5. If RDPM is 0 the loop never runs and -1 is returned.
		final int RDPM = getResources().getInteger(R.integer.rf_sensor_pairing_max);
		final int maxIndex = RDPM + 3;  // personal seq base on 3
		boolean blankIndex = false;
		int seq;

		for (seq = 3; seq < maxIndex; seq ++) {
			blankIndex = true;
			for (PtzPoint ptzPoint : sensorList) {
				if (ptzPoint.index == seq && ptzPoint.isEnabled()){
					blankIndex = false;
					break;
				}
			}
			if (blankIndex) {
				break;
			}
		}
		if (blankIndex) {
			Log.d("SensorSetup", "getUnusedIndex, index:" + seq);
			return seq;
		} else {
			Log.w("SensorSetup", "getUnusedIndex, Index FULL");
			return -1;
		}
	}

	/**
	 * Leaving the pan screen also detaches the video surface and stops the stream. The list screen
	 * closes the activity. Every other step returns to the list.
	 */
	View.OnClickListener backClick = view -> {
		switch (step) {
			case PAN_CONTROL:  // Go to sensor list
				showSensorList();
				releaseSurface();
				break;
			case SENSOR_LIST:
				// Finish after a short delay
				new Handler().postDelayed(() -> finish(), 250);
				break;
			default:
				showSensorList();
				break;
		}
	};

	/**
	 * Cancel is only visible on the pairing and add screens, and from either it returns to the
	 * list.
	 */
	View.OnClickListener cancelClick = view -> {
		switch (step) {
			default:
				showSensorList();
				break;
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		CameraDevice currentDevice = null;
		// Records the last status label, but only the 5006 case writes it to the log.
		String lastLog = "";

		@Override
		public void handleMessage(Message msg) {
			// If response from camera, set device instance for later data handling
			currentDevice = (CameraDevice) msg.obj;
			byte[] data = null;

			Bundle bundle = msg.getData();
			if (bundle != null) {
				data = bundle.getByteArray("data");
			}

			switch (msg.what) {
				case 6:
					lastLog = "ioCtrlHandler, IOCTRL_TYPE_DEVINFO_RESP";
					break;
				case 5001:
					lastLog = "ioCtrlHandler, CONN_INFO_CONNECTING";
					break;
				case 5099:
					lastLog = "ioCtrlHandler, CONN_INFO_CONNECTED";
					break;
				case 5005:
					// The device is flagged before the dialog appears. The dialog's message is the
					// literal "CONNECT_FAIL" text.
					if(currentDevice != null) {
						currentDevice.setNotifyFailed(true);
					}
					showErrorDialog(getText(R.string.tips), "CONNECT_FAIL");
					break;
				case 5003:
					showErrorDialog(getText(R.string.tips), "CONNECT_WRONG_DID");
					break;
				case 5004:
					Log.d("SensorSetup", "ioCtrlHandler, CONN_INFO_CONNECT_WRONG_PWD");
					showErrorDialog(getText(R.string.tips),
							getText(R.string.info_connect_wrong_pwd).toString());
					break;
				case 5006:
					lastLog = "ioCtrlHandler, CONN_INFO_SESSION_CLOSED";
					Log.w("SensorSetup", lastLog);
					showErrorDialog(getText(R.string.tips),
							getText(R.string.info_session_closed).toString());
					break;
				case 181:
					// The progress dialog and fallback timer are cleared before parsing, so the
					// five-second fallback cannot show the list a second time. With no data, the
					// dialog still closes but the list and screen stay unchanged.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					dismissTimer();
					if (data != null) {
						sensorList = parser.parseAll(data);
						showSensorList();
						Log.v("SensorSetup", "GET_RF_DEVICE_LIST_RESP, data length:" + data.length +
								           " list size:"+ sensorList.size());
					}
					break;
				case 179:
					// Only 32-byte replies are parsed, and the result is only logged.
					if (data != null && data.length == 32){
						PtzPoint respPtz = new PtzPoint();
						byte ret = respPtz.parse(data);
						Log.d("SensorSetup", "SET_RF_ADD_DEVICE_RESP, ret:" + ret + " type:" + respPtz.type +
								" id: node:" + respPtz.nodeId + ByteUtil.toHexString(current.idBytes) +
								" misc:" + respPtz.misc );
					}
					break;
				case 177:
					// Only 16-byte replies are handled. With ret 0 a known ID opens the edit
					// screen on the matching list entry, and an unknown ID becomes current with a
					// free index. For example, with IDs A and B listed, a reply for B edits B's
					// entry. With ret 1 pairing has only begun and nothing changes. Other ret
					// values are ignored.
					if (data != null && data.length == 16) {
						PtzPoint resp = new PtzPoint();
						byte ret = resp.parse(data);
						if (ret == 0) {
							if (sensorExists(resp)) {
								for (PtzPoint ptzPoint : sensorList) {
									if (Arrays.equals(resp.idBytes, ptzPoint.idBytes)) {
										current = ptzPoint;
										break;
									}
								}
								// Jump to edit mode
								showSensorEdit();
							} else {
								int index = getUnusedIndex();
								// getUnusedIndex returns 3 or more, or -1, so this separates a
								// free slot from a full list.
								if (index > 0) {
									// Take over from parsed resp
									current = resp;
									current.index = index;
									showSensorAdd(current.type);
									Log.d("SensorSetup", "SET_RF_PAIRING_RESP, index:" + index + " type:" + current.type +
											" ID:" + ByteUtil.toHexString(current.idBytes));
								} else { // Report error
									Toast.makeText(context, context.getText(R.string.sensorCountReachedTheLimit),
											Toast.LENGTH_SHORT).show();
								}
							}
						} else if (ret == 1) {
							Log.i("SensorSetup", "SET_RF_PAIRING_RESP, Pairring started.");
						}
					}
					break;
				// Listed only so they skip the unhandled-command warning below.
				case 5112:
				case 5115:
					break;
				default:
					Log.w("SensorSetup", "get not handle command:" + msg.what);
					break;
			}
		}

	};

	public static Drawable currentSensorDrawable(Context context) {
		return sensorDrawable(context, current.type);
	}

	/**
	 * Uses the same type codes as sensorPrefix. Any unlisted type returns null, so callers must
	 * handle a missing icon.
	 */
	public static Drawable sensorDrawable(Context context, byte type) {
		Drawable icon;
		int itemIconId = -1;
		if (type == 0x10) {
			itemIconId = R.mipmap.img_mag01_sensorsetup;
		} else if (type == 0x11) {
			itemIconId = R.mipmap.img_pir01_sensorsetup;
		} else if (type == 0x26) {
			itemIconId = R.mipmap.img_power01_sensorsetup;
		} else if (type == 0x25) {
			itemIconId = R.mipmap.img_indoor_siren01_sensorsetup;
		} else if (type == 0x37) {
			itemIconId = R.mipmap.img_smoke01_sensorsetup;
		} else if (type == 0x16) {
			itemIconId = R.mipmap.img_remote01_sensorsetup;
		} else if (type == 0x28) {
			itemIconId = R.mipmap.img_chime01_sensorsetup;
		} else if (type == 0x15 ||
				           type == 0x1a) {
			itemIconId = R.mipmap.img_button01_sensorsetup;
		} else if (type == 0x38) {
			itemIconId = R.mipmap.img_water_leak01_sensorsetup;
		} else if (type == 0x1b) {
			itemIconId = R.mipmap.img_smart_pane01_sensorsetup;
		}

		if (itemIconId == -1) {
			icon = null;
		} else {
			icon = context.getResources().getDrawable(itemIconId);
		}
		return icon;
	}

	/**
	 * Check if any exist sensors has matched ID
	 */
	private boolean sensorExists(PtzPoint compare) {
		boolean same = false;
		for (PtzPoint ptzPoint : sensorList) {
			same = Arrays.equals(compare.idBytes, ptzPoint.idBytes);
			Log.v("SensorSetup", "checkSensorExist, " + ptzPoint.index + ":" + ptzPoint.position + " " + ptzPoint.name + " exist?" + same);
			if (same) {
				break;
			}
		}
		return same;
	}

	/**
	 * Zeroing the position and resending the add frame stores the sensor with no pan position.
	 * dispatch case 13 treats a result above 0 as success.
	 */
	private int resetPos() {
		current.position = 0;
		return addDevices(true);
	}

	/**
	 * Sends the current sensor to the camera, to be added or, with add false, removed.
	 */
	private int addDevices(boolean add) {
		int ret = -1;
		// Without a device nothing is sent and -1 is returned, though the log line below still
		// runs.
		if (device!=null) {
			byte[] frame = current.buildAddFrame(add);
			ret = device.sendIoCtrlBytes(178, frame);
		}
		Log.d("SensorSetup", "setRfAddDevices, index:" + current.index + " pos:" +
						current.position +
						" type:" + current.type + " ID:" + ByteUtil.toHexString(current.idBytes) + " name:" + current.name);
		return ret;
	}

	private int setRfPairing(byte type) {
		int ret = -1;
		if (device != null) {
			// The pairing reply comes back later as message 177 through onData and handler.
			byte[] frame = SensorRecordParser.buildFrame(type);
			ret = device.sendIoCtrlBytes(176, frame);
			Log.d("SensorSetup", "setRfPairring type:" + type);
		}
		return ret;
	}

	/**
	 * Used by action 5 to send current.position before the pan screen opens. Returns -1 when no
	 * device is set.
	 */
	private int sendIndex(int index) {
		int ret = -1;
		if (device != null) {
			ret = device.sendIoCtrlInt(12, index);
		}
		return ret;
	}

	protected void showErrorDialog(CharSequence title, String message) {
		// Cancelling the timer first stops the five-second fallback from swapping to the list
		// behind the dialog. The OK button only closes the dialog.
		dismissTimer();
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(TextUtil.format(getText(R.string.btn_ok)), (dialog, which) -> {
				})
				.show();
	}

	private void dismissTimer() {
		if(timer != null) {
			timer.cancel();
			// Nulling the field makes repeated calls harmless.
			timer = null;
		}
	}

	private void requestSensorSetup(){
		if(device != null) {
			device.sendCommand(1, 3, (byte) 0, 0, false);
		}
	}

	private void releaseSurface(){
		if (device != null) {
			// Detaching the surface and stopping AV ends the video the pan screen used.
			device.setSurface((Surface) null);
			device.stopAV();
		}
	}

	private void showSensorList() {
		step = Step.SENSOR_LIST;
		titleView.setText(getString(R.string.SS_Title_SensorSetup));
		backButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		// The fragment is replaced only when it is absent or detached, so repeat calls on the same
		// screen do nothing. If commit throws IllegalStateException, for example after state is
		// saved, the step, title and buttons are already updated but the container is not.
		if(listFragment==null || !listFragment.isAdded()) {
			try {
				listFragment= new SensorListFragment();
				transaction= fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, listFragment);
				transaction.commit();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	private void showPairing() {
		step = Step.PAIRRING;
		titleView.setText(getString(R.string.SS_Title_Pairing));
		backButton.setVisibility(View.INVISIBLE); // Hide for pairing
		cancelButton.setVisibility(View.VISIBLE);
		// The pairing request goes out before the fragment swap, and its reply is handled in case
		// 177. Back is hidden, so only cancel leaves this screen.
		setRfPairing(current.type);
		if(pairingFragment==null || !pairingFragment.isAdded()){
			try {
				pairingFragment=new SensorPairingFragment();
				transaction= fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, pairingFragment);
				transaction.commit();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	private void showSelectDevice() {
		step = Step.SELECT_DEVICE;
		titleView.setText(getString(R.string.SS_Title_SelectDevice));
		backButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		if(selectFragment==null || !selectFragment.isAdded()) {
			try {
				selectFragment= new SensorSelectFragment();
				transaction= fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, selectFragment);
				transaction.commit();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	private void showPanControl() {
		step = Step.PAN_CONTROL;
		titleView.setText(getString(R.string.SS_Title_PanControl));
		backButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		if (panFragment == null || !panFragment.isAdded()) {
			try {
				panFragment = new PanControlFragment();
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, panFragment);
				Bundle priBundle = new Bundle();
				// The fragment receives "decodec" false, and requestSensorSetup runs only if the
				// commit did not throw.
				priBundle.putBoolean("decodec", false);
				panFragment.setArguments(priBundle);
				transaction.commit();
				requestSensorSetup();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Precondition: Sensor type determined from previous step
	 */
	private void showSensorAdd(byte type) {
		step = Step.SENSOR_ADD;
		titleView.setText(getString(R.string.SS_Title_SensorSetup));
		backButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		if(addFragment==null || !addFragment.isAdded()) {
			try {
				addFragment = new SensorSetupFragment();
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, addFragment);
				Bundle bundle = new Bundle();
				// The fragment receives the type under "sensorType". Back is hidden, so cancel is
				// the only way out.
				bundle.putByte("sensorType", type);
				addFragment.setArguments(bundle);
				transaction.commit();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Precondition: Sensor parsed from previous step
	 */
	private void showSensorEdit() {
		step = Step.SENSOR_MODIFY;
		titleView.setText(getString(R.string.SS_Title_SensorEdit));
		backButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.INVISIBLE);
		if(editFragment ==null || !editFragment.isAdded()) {
			try {
				editFragment = new SensorEditFragment();
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.sensor_setup_container, editFragment);
				Bundle priBundle = new Bundle();
				// Reads the device's info without a null check, so a camera must already be set.
				// Pan support needs both the sensor and the camera to allow it.
				boolean panSupport = current.isPanCapable() && device.getDeviceInfo().supportsPan();
				priBundle.putBoolean("panSupport", panSupport);
				editFragment.setArguments(priBundle);
				transaction.commit();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs a non-null device. It requests the list, shows a progress dialog and allows five
	 * seconds for reply 181. If the dialog is still showing after that, the timer closes it and
	 * shows the list with whatever sensorList holds.
	 */
	private void showConnecting(){
		device.fetchSensorList();
		progressDialog = new ProgressDialog(this);
		progressDialog.show();

		timer = new CountDownTimer(5000, 1000) {
			@Override
			public void onTick(long l) {
			}
			@Override
			public void onFinish() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					showSensorList();
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_sensor_main);
		context=this;

		FrameLayout fragmentContainer = (FrameLayout) findViewById(R.id.sensor_setup_container);
		backButton = (ImageView) findViewById(R.id.sensor_setup_back);
		cancelButton = (ImageView) findViewById(R.id.sensor_setup_cancel);
		titleView = (TextView) findViewById(R.id.sensor_setup_page_title);
		cancelButton.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(backClick);
		cancelButton.setOnClickListener(cancelClick);

		fragmentManager = getSupportFragmentManager();
		// Until this camera's list (181) arrives, the fallback shows an empty list.
		sensorList = new ArrayList<>();

		// -1 means no camera was chosen, so nothing is fetched and the screen stays without a
		// fragment.
		int position = getIntent().getIntExtra("P2PDev_index" , -1);
		if(position != -1){
			device = (CameraDevice) DeviceManager.getInstance(context).getCameras().get(position);
			showConnecting();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Callbacks are removed while paused, so camera replies during that time never reach
		// handler.
		if(device != null){
			device.removeImageCallback(this);
			device.removeDataCallback(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-registering on resume restores the path from camera replies to handler.
		if(device != null){
			device.addImageCallback(this);
			device.addDataCallback(this);
		}
	}

	@Override
	public void onImageLoaded(Bitmap bitmap, Object obj) {
		if (panFragment != null) {
			panFragment.isAdded();
		}
	}

	/**
	 * No data bundle is attached, so handler cases that need data ignore messages arriving this
	 * way.
	 */
	@Override
	public void onProgress(int index, Object obj,
			int total, int position) {
		android.os.Message message=handler.obtainMessage();
		message.what=index;
		message.arg1=total;
		message.arg2=position;
		message.obj=obj;
		handler.sendMessage(message);
	}

	@Override
	public void onError(int errorCode, Object obj, int total, int position) {
	}

	@Override
	public void onData(int index, Object obj, byte[] data) {
		// The callback's index becomes msg.what, and a null payload leaves the message without a
		// bundle.
		android.os.Message message = handler.obtainMessage();
		message.what = index;
		message.obj = obj;
		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			message.setData(bundle);
		}
		handler.sendMessage(message);
	}

	@Override
	public void dispatch(Bundle bundle) {
		// The action code comes from a fragment's bundle under "action". A code with no case is
		// ignored.
		int action = bundle.getInt("action");
		int index ;
		int seq;

		switch (action) {
			case 1:
				showSelectDevice();
				break;
			case 2:
				// The type is stored first because showPairing sends current.type.
				current.type = bundle.getByte("sensorType");
				showPairing();
				break;
			case 8: // Request pairing again for the current sensor type
				setRfPairing(current.type);
				break;
			case 3:
				current.name = bundle.getString("sensorName");
				current.type = bundle.getByte("sensorType");
				// The add is sent before the branch, so a sensor is stored even when the pan step
				// follows. The pan check reads the device without a null check.
				addDevices(true);

				if (!current.isPanCapable() || !device.getDeviceInfo().supportsPan()) {
					// There's no pan position to set for this device/sensor, so go back to the sensor list.
					showConnecting();
				} else {
					showPanControl();// Jump to pan control
				}
				Log.d("SensorSetup", "ACTION_DEVICE_ADDED, index:" + current.index +
								" pos:" + current.position + " name:"+current.name);
				break;
			case 4:
				// Takes the list entry itself, so edits made on the edit screen apply to that
				// entry directly.
				index = bundle.getInt("listIndex");
				current = sensorList.get(index);
				showSensorEdit(); // Jump to edit mode
				seq = current.index;
				Log.v("SensorSetup", "ACTION_DEVICE_MODIFY, list " + index + " index:" + seq +
								" pos:" + current.position + " name:" + current.name);
				break;
			case 6: // Request to delete sensor from camera
				addDevices(false);
				showConnecting();
				break;
			case 7:
				// Resends current as an add, storing edits made on the edit screen, then refreshes
				// the list.
				addDevices(true);
				showConnecting();
				break;
			case 5:
				sendIndex((int) current.position);
				showPanControl(); // Jump to pan control
				break;
			case 14: // Add device after set pan/tilt
				// The index number is stored as the position, truncated to a byte. For example,
				// index 5 gives position 5.
				current.position = (byte) current.index;
				if (addDevices(true) > 0) {
					Toast.makeText(context, getText(R.string.tips_save8), Toast.LENGTH_SHORT).show();
				}
				// and go to next case
			case 15: // Go back to sensor list.
				releaseSurface();
				showConnecting();
				break;
			case 9:  // Pan/tilt arrows up, down, left, right: camera directions 1-4
			case 10:
			case 11:
			case 12:
				if (device != null) {
					device.sendPtAction(action - 8, 5);
				}
				break;
			case 13:
				// Success is judged only by a return value above 0, and the list is refetched
				// either way.
				if (resetPos() > 0) {
					Toast.makeText(context, R.string.panControlResetSuccess, Toast.LENGTH_SHORT).show();
				}
				showConnecting();
				break;
		}
	}
}
