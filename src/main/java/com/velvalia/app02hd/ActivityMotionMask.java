/*
 * Lets the user edit a camera's motion mask on a 5×5 grid, or its private mask on a 40×24 grid,
 * over a snapshot from the camera, then writes the mask to the camera. onCreate picks the camera
 * by index from DeviceManager, registers this activity for image and data callbacks and starts a
 * snapshot. It then either loads the mask from the intent or asks the camera for it. onData and
 * onProgress repost camera callbacks to MotionMaskHandler, which handles responses, snapshot
 * retries and closing in one place. onDestroy unregisters both callbacks.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import com.atomslabs.camsees.gcm.R;
import com.lorsatec.view.DrawView;

import app.device.protocol.MotionMaskMessage;
import app.camera.ImageCallback;
import app.camera.DataCallback;
import app.camera.DeviceBase;
import app.camera.DeviceManager;

import android.os.CountDownTimer;

public class ActivityMotionMask extends Activity implements ImageCallback, DataCallback {

	private final static String logTag = ActivityMotionMask.class.getSimpleName();

	private Context context;
	private boolean prevLoadMask;
	private CountDownTimer waitLatchCountdown;

	private ProgressDialog progressDialog;
	private FrameLayout layoutContainer;
	private LinearLayout waitingLayout;
	
	private ImageView snapshotImage; //mSSIvSnapshot
	private DrawView drawView;
	
	/**
	 * Holds the motion mask from the intent when prevLoadMask is set; only values above zero are
	 * pushed to the draw view.
	 */
	private int maskOfInverse = 0;
	private byte[] privateMask = null;
	private DeviceBase camera = null;

	/**
	 * Retry budget consumed by message 5214.
	 */
	private int maxReSnapshotCount = 3;
	/*
	 * 0 = Motion Mask
	 * 1 = Private Mask
	 * */
	private int maskType = 0;
	
	View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Closing goes through the handler as message 2002 after 500 ms, which finishes
			// without setting a result.
			MotionMaskHandler.sendEmptyMessageDelayed(2002, 500);
		}
	};
	
	View.OnClickListener maskButtonListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()){
				case R.id.motionMaskButtonClean:
					drawView.reset();
					break;
					
				case R.id.motionMaskButtonTwoFifthsOfTheRight:
					drawView.fillRight();
					break;
					
				case R.id.motionMaskThreeFifthsOfTheLeft:
					drawView.fillLeft();
					break;
			}
		}
	};
	
	/**
	 * Restarts the snapshot and its 11 s countdown, cancelling any timer still running.
	 */
	View.OnClickListener refreshClickListener = v -> startSnapshotCountdown();
	
	View.OnClickListener submitClickListener = new View.OnClickListener() {
		
		private void showMaskDisableDialog(){
			
			// A motion mask value of 0 asks for confirmation first with the motion-mask-disable
			// message; Cancel leaves the screen as it is.
			if (getMotionMaskValue() == 0) {
				new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.tips_motion_mask_disable)
				.setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> submitMotionMask())
				.setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> { })
				.show();
			} else
				submitMotionMask();
		}

		@Override
		public void onClick(View v) {
			// maskType values other than 0 and 1 make submit do nothing.
			if (maskType == 0) 
				showMaskDisableDialog();
			else if(maskType == 1)
				submitPrivateMask();
		}
	};
	
	private byte[] getPrivateMaskValue(){
		return drawView.getPrivacyMask();
	}
	
	private int getMotionMaskValue(){
		return drawView.getMaskOfInverse();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advancedsetting_motion_mask);
		context = this;
		
		layoutContainer= findViewById(R.id.motionMaskLayout);
		waitingLayout = findViewById(R.id.msWaitingSnapsoht);
		snapshotImage= findViewById(R.id.motionMaskIvSnapshot);
		drawView = findViewById(R.id.motionMaskDrawView);

		TextView title = findViewById(R.id.actionBarTitle);
		findViewById(R.id.actionBarBtnBack).setOnClickListener(backClickListener);
		findViewById(R.id.motionMaskButtonClean).setOnClickListener(maskButtonListener);
		findViewById(R.id.motionMaskButtonTwoFifthsOfTheRight).setOnClickListener(maskButtonListener);
		findViewById(R.id.motionMaskThreeFifthsOfTheLeft).setOnClickListener(maskButtonListener);
		findViewById(R.id.motionMaskBtnRefresh).setOnClickListener(refreshClickListener);
		findViewById(R.id.motionMaskBtnSubmit).setOnClickListener(submitClickListener);
		
				
		Intent intent = getIntent();		
		
		int deviceIndex = intent.getIntExtra("P2PDev_index", -1);
		
		prevLoadMask = intent.getBooleanExtra("update", false);
		
		maskType = intent.getIntExtra("mask_type", 0);
		
		Log.i(logTag, "Get intent, devIdx=" + deviceIndex + " bPrevLoadMask=" + prevLoadMask + " mask type=" + maskType);
		
		// An index outside the camera list leaves camera null, so no callbacks are registered, no
		// snapshot starts and the fetch requests skip their call.
		if(deviceIndex >= 0 && deviceIndex < DeviceManager.getInstance(context).getCameras().size()){
			
			camera = (DeviceBase) DeviceManager.getInstance(context).getCameras().get(deviceIndex);
			camera.registerImageCallback(this);
			camera.registerDataCallback(this);
			startSnapshotCountdown();
		}
		
		if(maskType == 0){
			title.setText(getString(R.string.txtMotionMask));
			drawView.setGridSize(5, 5);
			
			// With update set, the mask comes from the intent and the camera is not queried.
			// Otherwise a progress dialog shows until the response arrives.
			if (prevLoadMask) {
				maskOfInverse = intent.getIntExtra("motion_mask", 0);
				if (maskOfInverse > 0) 
					drawView.setMaskOfInverse(maskOfInverse);

			} else
				showMotionMaskRequest();
				
		} else if (maskType == 1){ 
			
			title.setText(getString(R.string.txtPrivateMask));
			drawView.setGridSize(40, 24);
			
			if (prevLoadMask) {
				
				privateMask = intent.getByteArrayExtra("private_mask");
				drawView.setPrivacyMask(privateMask);
			} else 
				requestPrivateMask();
			
		}
		// Posted so that it runs after the container is laid out; it resizes the container to
		// ActivityMain.fullWidth by ActivityMain.fullHeight169.
		layoutContainer.post(() -> {
            ViewGroup.LayoutParams layoutParams = layoutContainer.getLayoutParams();
            layoutParams.width = ActivityMain.fullWidth;
            layoutParams.height = ActivityMain.fullHeight169;
            layoutContainer.setLayoutParams(layoutParams);
            layoutContainer.invalidate();
        });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(camera != null){
			camera.unregisterDataCallback(this);
			camera.unregisterImageCallback(this);
		}
	}
	
	private void dismissProgress(){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
	
	private void showMotionMaskRequest(){
		if(camera != null){
			showProgress(getString(R.string.loading), getString(R.string.txtTimeStampFetchSetting));
			camera.fetchMotionMaskStatus();
		}
	}
	
	private void requestPrivateMask(){
		if (camera != null) {	
			showProgress(getString(R.string.loading), getString(R.string.txtTimeStampFetchSetting));
			camera.fetchPrivateMaskStatus();
		}
	}
	
	@SuppressLint("HandlerLeak") 
	private Handler MotionMaskHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// This is the source object passed with the callback and may be null; only cases 5215
			// and 5006 use it.
			DeviceBase cam = (DeviceBase) msg.obj;
			
			Bundle bundle = msg.getData();
			byte[] dataBuf = null;
			
			// Only onData attaches a "data" entry, and only when it has a payload, so messages
			// from onProgress or sendEmptyMessage leave dataBuf null.
			if (bundle != null) 
				dataBuf = bundle.getByteArray("data");
			
			switch (msg.what) {

				case 161: // set motion mask response
					
					// The progress dialog is dismissed before the size check here, so even a short
					// or missing set response closes it.
					dismissProgress();

					if(dataBuf == null) break;
					if(dataBuf.length < 16) break;
					
					MotionMaskMessage setResp = new MotionMaskMessage();
					setResp.parse(dataBuf, 0);
					Log.v(logTag, "IOCTRL_TYPE_SET_MOTION_MASK_RESP, value:" + setResp.getValue());

					break;
					
				case 163: // get motion mask response

					// A get response under 16 bytes is ignored and leaves the progress dialog
					// showing.
					if(dataBuf == null) break;
					if(dataBuf.length < 16) break;
					
					dismissProgress();

					MotionMaskMessage motionMaskResp = new MotionMaskMessage();
					motionMaskResp.parse(dataBuf, 0);

					applyMotionMask(motionMaskResp.getValue());
					Log.v(logTag, "IOCTRL_TYPE_GET_MOTION_MASK_RESP, value:" + motionMaskResp.getValue());
					break;

				case 173: // get private mask response: channel, type, flag, reserved, then the mask

					if(dataBuf == null) break;
					if(dataBuf.length < 4) break;

					dismissProgress();

					// The first 4 bytes are skipped. For example, a 124-byte response gives a
					// 120-byte mask, and a 4-byte response gives an empty mask.
					drawView.setPrivacyMask(Arrays.copyOfRange(dataBuf, 4, dataBuf.length));
					drawView.refreshAllCells();
					break;
				
				case 5214: // snapshot countdown
					// The post-decrement compares before the count drops. Starting from 3, the
					// values 3, 2 and 1 restart the snapshot, and 0 hides the waiting view and
					// shows the timeout toast.
					if(maxReSnapshotCount -- != 0)
						startSnapshotCountdown();
					else{
						waitingLayout.setVisibility(View.INVISIBLE);
						Toast.makeText(ActivityMotionMask.this, getString(R.string.tips_snapshot_timeout), Toast.LENGTH_LONG).show();
					}
					break;

				case 5215: // snapshot done
					waitingLayout.setVisibility(View.INVISIBLE);
					if (cam != null)
						cam.stopGetOnePic();
					break;
					
				case 2001: // return the mask and close
					// The result carries getMotionMaskValue() whichever mask type is being edited.
					Intent result = new Intent();
					result.putExtra("motion_mask", getMotionMaskValue());
					setResult(RESULT_OK, result);
					finish();
					break;

				case 2002: // close
					finish();
					break;
					
				case 5006: // session closed

					if (cam != null) {
						Toast.makeText(context, getString(R.string.info_session_closed), Toast.LENGTH_LONG).show();
						
						// After a session-closed notice, the screen returns its mask result 500 ms
						// later, the same way as after a submit.
						MotionMaskHandler.sendEmptyMessageDelayed(2001, 500);
						Log.w(logTag, "CONN_INFO_SESSION_CLOSED");
					}
					break;

				default:
					break;
			}
		}
	};

	private void startSnapshotCountdown(){
		
		// Skips when the camera is disconnected or already streaming, and the waiting view is not
		// shown then.
		if (!camera.isConnected() || camera.streaming){
			Log.w(logTag, "startGetSnapShot, camera not connected or bEnterLiveview");
			return;
		}
		
		waitingLayout.setVisibility(View.VISIBLE);
		
		if(camera != null)
			camera.startGetOnePicFromRealStream();

		if(waitLatchCountdown != null)
			waitLatchCountdown.cancel();
		
		// Only onFinish acts: 11 s after the start, the waiting view hides even if no image
		// arrived.
		waitLatchCountdown = new CountDownTimer(11000, 1000){

			@Override
			public void onFinish() {
				waitingLayout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onTick(long millisUntilFinished) {
				
			}
		};
		waitLatchCountdown.start();
	}
	
	private void submitMotionMask(){
		// A non-negative return counts as written; the toast shows, and message 2001 returns the
		// mask and closes 500 ms later. On a negative return, the screen stays open and only a
		// warning is logged.
		if (sendMotionMaskToDevice(getMotionMaskValue()) >= 0) {
			
			Toast.makeText(context, getString(R.string.tips_save8), Toast.LENGTH_LONG).show();
			
			MotionMaskHandler.sendEmptyMessageDelayed(2001, 500);
			
		} else 
			Log.w(logTag, "onSubmitClickListener, Motion mask write failure.");
	}
	
	private void submitPrivateMask(){
		// Same flow as submitMotionMask, using the private mask bytes from the draw view.
		if (sendPrivateMaskToDevice(getPrivateMaskValue()) >= 0) {

			Toast.makeText(context, getString(R.string.tips_save8), Toast.LENGTH_LONG).show();
			
			MotionMaskHandler.sendEmptyMessageDelayed(2001, 500);
		} else 
			Log.w(logTag, "onSubmitClickListener, Private mask write failure.");
	}
	
	private int sendMotionMaskToDevice(int dwMotionMask){
		Log.v(logTag, "setMotionMaskToDevice, value:" + dwMotionMask);
		return camera.setMotionMask(dwMotionMask, dwMotionMask);
	}
	
	private void applyMotionMask(int maskValue) {
		drawView.setMaskOfInverse(maskValue);
		drawView.refreshAllCells();
	}

	private int sendPrivateMaskToDevice(byte[] arrPrivacyMask) {
		Log.v(logTag, "setPrivateMaskToDevice");
		// The three leading arguments are passed as zero, and the mask bytes come straight from
		// the draw view.
		return camera.setPrivateMask((byte)0, (byte)0, (byte)0, arrPrivacyMask);	
	}
	
	private void showProgress(String title, String mesg) {
		// Each call creates a new dialog in the field, so dismissProgress only closes the latest
		// one.
		progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		
		if (title != null) 
			progressDialog.setTitle(title);
		
		if (mesg != null) 
			progressDialog.setMessage(mesg);
		
		progressDialog.show();
	}

	@Override
	public void onData(int evt, Object ob, byte[] data) {
		// Reposts the callback to the handler, with the event as what, the source as obj and the
		// payload under "data"; when there is no payload, the bundle is left off.
		Message msg = MotionMaskHandler.obtainMessage();
		msg.what = evt;
		msg.obj = ob;

		if (data != null) {
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}

		MotionMaskHandler.sendMessage(msg);
		
	}

	@Override
	public void onImageLoaded(final Bitmap bm, Object ex) {
		
		// The bitmap is set through runOnUiThread, so the image view is touched only on the main
		// thread.
		runOnUiThread(() -> snapshotImage.setImageBitmap(bm));
	}

	@Override
	public void onProgress(int evt, Object ob, int value, int max) {
		// Progress events reach the same handler with value and max in arg1 and arg2; no handler
		// case reads those two fields.
		Message msg = MotionMaskHandler.obtainMessage();
		msg.what = evt;
		msg.arg1 = value;
		msg.arg2 = max;
		msg.obj = ob;
		
		MotionMaskHandler.sendMessage(msg);
	}

	@Override
	public void onError(int evt, Object ob, int errorCode, int arg) {
		
	}
	

}
