/*
 * Lets the user place, show or hide and colour a camera's on-screen timestamp over a live
 * snapshot, then writes the setting to the camera and hands it back to the caller. Initial values
 * come either from intent extras or from a camera fetch whose reply arrives later as message 115.
 * Camera callbacks (onData, onProgress) are repackaged as Messages so messageHandler processes
 * them in order; onImageLoaded hops to the UI thread by itself. The alignLeft/alignTop flags and
 * boardColor are shared by the drag listener, the colour controls, the layout code and the value
 * sent to the camera.
 */
package com.velvalia.app02hd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.camsees.gcm.R;

import app.device.protocol.TimeOsdSettings;
import app.camera.DataListener;
import app.camera.DeviceBase;
import app.camera.DeviceManager;
import app.camera.StateListener;

import android.os.CountDownTimer;

public class ActivityTimeStamp extends Activity implements StateListener, DataListener
{
	private RelativeLayout rootLayout;
	private LinearLayout timeStampLayout;
	private LinearLayout waitingLayout;
	private CountDownTimer snapshotTimer;
	private ImageView snapshotImage;
	private TextView refreshButton;
	private TextView submitButton;
	private Button backButton;
	private Button styleButton0, styleButton1, styleButton2, styleButton3, styleButton4;
	private TextView previewText;
	private SeekBar frontColorBar, backColorBar;
	private ProgressDialog progressDialog;
	
	/**
	 * -1 means no camera index was passed; then no camera is bound and no click, drag or colour
	 * listeners are registered.
	 */
	private int deviceIndex = -1;
	private DeviceBase camera = null;
	/**
	 * Mirrors whether the timestamp overlay is shown; toggled by tapping the root layout and sent
	 * as the enable flag.
	 */
	private boolean enabled = false;
	private boolean centered = false;
	private boolean alignLeft = true;
	/**
	 * Despite the name, true pins the overlay to the bottom of the preview (see
	 * updateTimeStampLayout and the drag handler).
	 */
	private boolean alignTop = true;
	/**
	 * fontIndex and fontType are only set here, so every write sends 14 and 2.
	 */
	private int fontIndex = 14;
	private int boardColor = 1;
	private int fontType = 2;
	/**
	 * Post-decremented on each snapshot timeout, so a snapshot is re-requested at most three times
	 * before the timeout toast.
	 */
	private int retryCount = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advancedsetting_timestamp);
		
		rootLayout = (RelativeLayout)findViewById(R.id.TimeStampRootLayout);
		timeStampLayout = (LinearLayout)findViewById(R.id.TimeStampLayout);
		waitingLayout = (LinearLayout)findViewById(R.id.tsWaitingSnapsoht);
		backButton = (Button)findViewById(R.id.TimeStampBtnBack);
		snapshotImage = (ImageView)findViewById(R.id.TimeStampIvSnapshot);
		previewText = (TextView)findViewById(R.id.TimeStampTextView);
		styleButton0 = (Button)findViewById(R.id.TimeStampButton0);
		styleButton1 = (Button)findViewById(R.id.TimeStampButton1);
		styleButton2 = (Button)findViewById(R.id.TimeStampButton2);
		styleButton3 = (Button)findViewById(R.id.TimeStampButton3);
		styleButton4 = (Button)findViewById(R.id.TimeStampButton4);
		refreshButton = (TextView)findViewById(R.id.TimeStampBtnRefresh);
		submitButton = (TextView)findViewById(R.id.TimeStampBtnSubmit);
		frontColorBar = (SeekBar)findViewById(R.id.TimeStampFrontColorSeekBar);
		backColorBar = (SeekBar)findViewById(R.id.TimeStampBackColorSeekBar);
		
		timeStampLayout.setTag("The TimeStamp Tag");
		frontColorBar.setTag("front color Tag");
		frontColorBar.setVisibility(View.INVISIBLE);
		backColorBar.setTag("back color Tag");
		backColorBar.setVisibility(View.INVISIBLE);
		
		// Sizes the preview area from values held by ActivityMain, so the drag handler can read
		// these layout params as the preview's width and height.
		ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
		layoutParams.width = ActivityMain.screenWidth;
		layoutParams.height = ActivityMain.itemHeight169;
		rootLayout.setLayoutParams(layoutParams);
		rootLayout.invalidate();
		
		Intent intent = getIntent();
		deviceIndex = intent.getIntExtra("P2PDev_index", -1);
		if(deviceIndex >= 0)
		{
			camera = (DeviceBase)DeviceManager.getInstance(this).getCameras().get(deviceIndex);
			camera.addStateListener(this);
			camera.addDataListener(this);
			
			// Centered devices have a fixed position: the overlay is laid out once and cannot be
			// dragged.
			if(camera.getDeviceInfo().isTimeStampCentered())
			{
				centered = true;
				
				//hide the tips text
				findViewById(R.id.tipsTimeStamp).setVisibility(View.INVISIBLE);
				
				updateTimeStampLayout();
			}
			else
			{
				//add label of user guide
				findViewById(R.id.tipsTimeStamp).setVisibility(View.VISIBLE);
				
				// Long-press starts the drag and the root layout receives the drop; both are
				// needed for repositioning.
				timeStampLayout.setOnLongClickListener(new DragStartListener());
				rootLayout.setOnDragListener(new DragPositionListener());
			}
			
			rootLayout.setOnClickListener(rootClickListener);
			backButton.setOnClickListener(backClickListener);
			styleButton0.setOnClickListener(styleClickListener);
			styleButton1.setOnClickListener(styleClickListener);
			styleButton2.setOnClickListener(styleClickListener);
			styleButton3.setOnClickListener(styleClickListener);
			styleButton4.setOnClickListener(styleClickListener);
			refreshButton.setOnClickListener(refreshClickListener);
			submitButton.setOnClickListener(submitClickListener);
			frontColorBar.setOnSeekBarChangeListener(colorSeekListener);
			backColorBar.setOnSeekBarChangeListener(colorSeekListener);
			
			requestSnapshot();
		}
		
		// With "update" the caller already has the settings, so they are applied from extras;
		// otherwise they are requested from the camera and applied when message 115 arrives.
		if(intent.getBooleanExtra("update", false) == true)
		{
			setAlignment(intent.getIntExtra("position", 5));
			setBoardColor(intent.getIntExtra("boardColor", 1));
			
			String format = intent.getStringExtra("osdFormat");
			if(format != null)
				setOsdFormat(format);
			
			enabled = intent.getBooleanExtra("enable", true);
			setTimeStampVisible(enabled);
		}
		else
			fetchTimeStampSetting();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Unregisters so the camera stops delivering callbacks to this destroyed activity.
		if(camera != null)
		{
			camera.removeDataListener(this);
			camera.removeStateListener(this);
		}
	}

	private boolean applyTimeStamp()
	{
		boolean result = false;
		
		int[] timeStamp = { getAlignment(), boardColor, fontIndex, fontType };
		// sendTimeStamp's result is treated as success when it is 0 or greater; fontType is passed
		// in the format slot.
		if(sendTimeStamp(enabled, timeStamp[0], timeStamp[1], timeStamp[2], timeStamp[3]) > -1)
		{
			result = true;
		}
		
		return result;
	}
	
	private void requestSnapshot()
	{
		if (!camera.isConnected() || camera.enterLiveView)
		{
			Log.w("TimeStamp", "startGetSnapShot, camera not connected or bEnterLiveview");
			return;
		}
		
		// The waiting indicator is hidden either by the timer below or by the snapshot-done
		// message 5215.
		waitingLayout.setVisibility(View.VISIBLE);
		if(camera != null)
			camera.startSnapshot();
		
		// Cancels any earlier timer so a refresh restarts the 11-second window instead of letting
		// an older timer hide the indicator early.
		if(snapshotTimer != null)
			snapshotTimer.cancel();
		
		snapshotTimer = new CountDownTimer(11000, 1000)
		{
			@Override
			public void onFinish()
			{
				waitingLayout.setVisibility(View.INVISIBLE);
			}
			@Override
			public void onTick(long millisUntilFinished)
			{
			}
		};
		
		snapshotTimer.start();
	}
	
	private void updateTimeStampLayout()
	{
		RelativeLayout.LayoutParams tsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Centered ignores the flags and anchors bottom-centre; rules are cleared with 0 because
		// params are freshly built each call.
		if(centered)
		{
			tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			tsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		}
		else
		{
			if(alignLeft)
			{
				tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			}
			else
			{
				tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
				
			// alignTop true maps to ALIGN_PARENT_BOTTOM, matching the drag handler, which sets it
			// for drops in the lower half.
			if(alignTop)
			{
				tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			}
			else
			{
				tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				tsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			}
		}
		
		timeStampLayout.setLayoutParams(tsLayoutParams);
	}
	
	private void fetchTimeStampSetting()
	{
		if(camera != null)
		{
			// The dialog stays up until a valid 115 reply (at least 8 bytes) calls
			// dismissProgress.
			showProgress(this.getString(R.string.loading), this.getString(R.string.txtTimeStampFetchSetting));
			camera.fetchTimeStampStatus();
		}
	}
	
	private int sendTimeStamp(boolean enable, int pos, int x, int font, int format)
	{
		Log.v("TimeStamp", "SET_TIMESTAMP, enable:"+enable+" pos:"+pos+" color board:"+x+" font:"+font);
		return camera.setTimeStamp(enable, pos, x, font, format);
	}
	
	private void showProgress(String title, String message)
	{
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		
		if(title != null)
			progressDialog.setTitle(title);
		
		if(message != null)
			progressDialog.setMessage(message);
		
		progressDialog.show();
	}
	
	private void dismissProgress()
	{
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	
	/**
	 * Encodes the two flags as the camera's position code: left+alignTop gives 3, left only gives
	 * 0, neither gives 2, alignTop only gives 5; the final else cannot be reached.
	 */
	private int getAlignment()
	{
		if(alignLeft && alignTop)
			return 3;
		else if(alignLeft && !alignTop)
			return 0;
		else if(!alignLeft && !alignTop)
			return 2;
		else if(!alignLeft && alignTop)
			return 5;
		else
			return 5;
	}
	
	private void setTimeStampVisible(boolean eable)
	{
		if(eable)
			timeStampLayout.setVisibility(View.VISIBLE);
		else
			timeStampLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Inverse of getAlignment; any other code leaves both flags unchanged but still re-applies the
	 * layout.
	 */
	private void setAlignment(int pos)
	{
		if(pos == 3)
		{
			alignLeft = true;
			alignTop = true;
		}
		else if(pos == 5)
		{
			alignLeft = false;
			alignTop = true;
		}
		else if(pos == 0)
		{
			alignLeft = true;
			alignTop = false;
		}
		else if(pos == 2)
		{
			alignLeft = false;
			alignTop = false;
		}
		
		updateTimeStampLayout();
	}
	
	/**
	 * Stores the raw code even when unknown; unknown codes preview with timestamp_color0, the same
	 * as code 1.
	 */
	private void setBoardColor(int color)
	{
		boardColor = color;
		
		int preColor = getResources().getColor(R.color.timestamp_color0);
		
		if(boardColor == 1)
		{
			preColor = getResources().getColor(R.color.timestamp_color0);
		}
		else if(boardColor == 12)
		{
			preColor = getResources().getColor(R.color.timestamp_color1);
		}
		else if(boardColor == 6)
		{
			preColor = getResources().getColor(R.color.timestamp_color2);
		}
		else if(boardColor == 2)
		{
			preColor = getResources().getColor(R.color.timestamp_color3);
		}
		else if(boardColor == 13)
		{
			preColor = getResources().getColor(R.color.timestamp_color4);
		}
		
		previewText.setBackgroundColor(preColor);
	}
	
	private void setOsdFormat(String format)
	{
	}
	
	private final class DragStartListener implements View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v)
		{
			// The tag set in onCreate is both clip text and label, so v.getTag() must be non-null
			// here.
			ClipData.Item item = new ClipData.Item((CharSequence)v.getTag());
			String[] mimeTypes = { ClipDescription.MIMETYPE_TEXT_PLAIN };
			ClipData data = new ClipData(v.getTag().toString(), mimeTypes, item);
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);
			
			// The view itself is passed as local state so the drop handler can make it visible
			// again after hiding it below.
			v.startDrag(data,  shadowBuilder, v, 0);
			v.setVisibility(View.INVISIBLE);
			
			return true;
		}
	}
	
	class DragPositionListener implements View.OnDragListener
	{
		@Override
		public boolean onDrag(View v, DragEvent event)
		{
			final int action = event.getAction();
			switch(action)
			{
				case DragEvent.ACTION_DRAG_STARTED:
				break;
				
				case DragEvent.ACTION_DRAG_ENTERED:
				break;
				
				case DragEvent.ACTION_DRAG_LOCATION:
				break;
				
				// leaving the area is handled like a drop
				case DragEvent.ACTION_DRAG_EXITED:
				case DragEvent.ACTION_DROP:
				{
					int vW = rootLayout.getLayoutParams().width;
					int vH = rootLayout.getLayoutParams().height;
					// Splits the preview into quadrants at its midpoint; e.g. width 1080, height
					// 607, drop at (300, 400): 300 < 540 gives left and 400 > 303.5 gives
					// alignTop, which is bottom-left, code 3.
					alignLeft = ((event.getX() < vW * 1.0 / 2) ? true : false);
					alignTop = ((event.getY() > vH * 1.0 / 2) ? true : false);
					
					View view = (View)event.getLocalState();
					
					updateTimeStampLayout();
					view.setVisibility(View.VISIBLE);
					Log.v("TimeStamp", "DragEvent.ACTION_DROP, view w:"+vW+" h:"+vH+" x:"+event.getX()+" y:"+event.getY());
				}
				break;
				
				case DragEvent.ACTION_DRAG_ENDED:
				break;
			}
			
			return true;
		}
	}
	
	@Override
	public void onData(int where, Object who, byte[] data)
	{
		// Each callback becomes a Message: what is the event code, obj is the sending device, and
		// any payload travels in the bundle under "data".
		Message msg = messageHandler.obtainMessage();
		msg.what = where;
		msg.obj = who;
		
		if(data != null)
		{
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			msg.setData(bundle);
		}
		
		messageHandler.sendMessage(msg);
	}
	
	
    /**
     * Created during activity construction, so messages are handled on the thread that built the
     * activity.
     */
    @SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
    	private DeviceBase device;
    	
        @Override
        public void handleMessage(Message msg)
        {
        	// Overwritten by every message; cases use it only within that same message.
        	device = (DeviceBase)msg.obj;
			Bundle bundle = msg.getData();
			byte[] data = null;
			if(bundle != null)
				data = bundle.getByteArray("data");
			
        	switch (msg.what)
        	{
	        	// time stamp settings response
	        	case 115:
	        	{
	        		// Shorter or missing payloads are ignored, leaving the loading dialog showing.
	        		if(data != null && data.length >= 8)
	        		{
	        			dismissProgress();
	        			
	        			TimeOsdSettings timeOsdSettings = new TimeOsdSettings();
	    				timeOsdSettings.parse(data);
	    				
	    				setBoardColor(timeOsdSettings.getX());
	    				setAlignment(timeOsdSettings.getPosition());
	    				setOsdFormat(timeOsdSettings.getTimeFormat());
	    				
	    				enabled = timeOsdSettings.isEnabled();
	    				setTimeStampVisible(enabled);
	    				
	    				Log.v("TimeStamp", "GET_TIMESTAMP_RESP, pos:"+timeOsdSettings.getPosition()+" color board:"+timeOsdSettings.getX()+" font:"+timeOsdSettings.getTextColor());
	        		}
	        	}
	        	break;
	        	
	        	// session closed
	        	case 5006:
	        		if(device != null)
	        		{
	        			Toast.makeText(ActivityTimeStamp.this, ActivityTimeStamp.this.getText(R.string.info_session_closed), Toast.LENGTH_LONG).show();
	        			// Delayed 2001 lets the toast appear, then returns the current settings
	        			// and finishes.
	        			messageHandler.sendEmptyMessageDelayed(2001, 500);
	        			
	        			Log.e("TimeStamp", "CONN_INFO_SESSION_CLOSED");
	        		}
	        	break;
	        	
	        	// no snapshot reply, retry
	        	case 5214:
		    		// Post-decrement: with retryCount 3, timeouts 1 to 3 re-request and timeout 4
		    		// shows the toast.
		    		if(retryCount -- > 0)
		    			requestSnapshot();
		    		else
		    			Toast.makeText(ActivityTimeStamp.this, ActivityTimeStamp.this.getText(R.string.tips_snapshot_timeout), Toast.LENGTH_LONG).show();
		    	break;
		    	
		    	// snapshot done
		    	case 5215:
				{
						waitingLayout.setVisibility(View.INVISIBLE);
						if(device != null)
							device.finishSnapshot();
				}
				break;
				
				case 2001:
				{
					// Falls through into 2002 so the result set here is followed by finish(); 2002
					// alone (back button) finishes without setting a result.
					Intent intent = new Intent();
					intent.putExtra("enable", enabled);
					// The array order matches applyTimeStamp: position code, board colour, font
					// index, font type.
					intent.putExtra("timestamp", new int[] { getAlignment(), boardColor, fontIndex, fontType });
					setResult(RESULT_OK, intent);
				}
				
				case 2002:
					finish();
					break;
        	}
        }
    };

	private View.OnClickListener rootClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Toggles by inverting the current visibility, then writes the new state to the camera
			// at once.
			enabled = (timeStampLayout.getVisibility() != View.VISIBLE);
			
			int enableStatus = R.string.txtTimeStampEnable;
			if(!enabled)
				enableStatus = R.string.txtTimeStampDisable;
			
			setTimeStampVisible(enabled);
			
			// The toast appears only on a successful write; the local state and visibility change
			// regardless.
			if(applyTimeStamp())
				Toast.makeText(ActivityTimeStamp.this, ActivityTimeStamp.this.getString(enableStatus), Toast.LENGTH_SHORT).show();
		}
	};
	
	private View.OnClickListener backClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			messageHandler.sendEmptyMessageDelayed(2002, 500);
		}
	};
	
	private View.OnClickListener styleClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Colour changes are ignored while the overlay is hidden.
			if(!enabled)
				return;
			
			int progress = 0;
			// Buttons 0 to 4 map to codes 1, 12, 6, 2, 13, and the seek bar positions below use
			// the same mapping, so both controls agree.
			if(v.getId() == R.id.TimeStampButton0)
			{
				boardColor = 1;
				progress = 0;
			}
			else if(v.getId() == R.id.TimeStampButton1)
			{
				boardColor = 12;
				progress = 1;
			}
			else if(v.getId() == R.id.TimeStampButton2)
			{
				boardColor = 6;
				progress = 2;
			}
			else if(v.getId() == R.id.TimeStampButton3)
			{
				boardColor = 2;
				progress = 3;
			}
			else if(v.getId() == R.id.TimeStampButton4)
			{
				boardColor = 13;
				progress = 4;
			}
			
			backColorBar.setProgress(progress);
			
			setBoardColor(boardColor);
		}
	};
	
    private SeekBar.OnSeekBarChangeListener colorSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
    	@Override
    	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    	{
    		// Out-of-range progress falls back to code 1.
    		boardColor = 1;
			if(progress == 0)
				boardColor = 1;
			else if(progress == 1)
				boardColor = 12;
			else if(progress == 2)
				boardColor = 6;
			else if(progress == 3)
				boardColor = 2;
			else if(progress == 4)
				boardColor = 13;
    		
    		setBoardColor(boardColor);
    	}
    	
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
    };
    
    private View.OnClickListener refreshClickListener = new View.OnClickListener()
    {
    	@Override
    	public void onClick(View arg0)
    	{
    		requestSnapshot();
    	}
    };
    
    private View.OnClickListener submitClickListener = new View.OnClickListener()
    {
    	@Override
    	public void onClick(View arg0)
    	{
    		if(applyTimeStamp())
			{
        		Toast.makeText(ActivityTimeStamp.this, getString(R.string.tips_save8), Toast.LENGTH_LONG).show();
        		// The result is returned only after a successful write; on failure the activity
        		// stays open.
        		messageHandler.sendEmptyMessageDelayed(2001, 500);
			}
    		else
    			Log.w("TimeStamp", "onSubmitClickListener, time stamp write failure.");
    	}
    };
    
	@Override
	public void onProgress(int where, Object who, int arg1, int arg2)
	{
		Message msg = messageHandler.obtainMessage();
		msg.what = where;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = who;
		
		messageHandler.sendMessage(msg);
	}
	
	@Override
	public void onError(int where, Object who, int arg1, int arg2)
	{
	}
	
	@Override
	public void onImageLoaded(final Bitmap bmp, Object who)
	{
		// Posted to the UI thread because the ImageView may only be changed there.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				snapshotImage.setImageBitmap(bmp);
			}
		});
	}
}
