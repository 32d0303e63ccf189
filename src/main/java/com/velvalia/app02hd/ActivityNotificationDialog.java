package com.velvalia.app02hd;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

import app.camera.DeviceManager;

/**
 * Full-screen incoming-call screen. The static flags are shared with the code that launches it and
 * with other instances of this activity.
 */
public class ActivityNotificationDialog extends Activity implements RepeatingTask.TickListener {
	
	/**
	 * Tag used on log messages.
	 */
	private final static String logTag = ActivityNotificationDialog.class.getSimpleName();
	
	/**
	 * Singleton flag.
	 * Indicates that a single activity is active. This Activity represents a
	 * incoming call.
	 */
	public static boolean isActive = false;
	
	/**
	 * Indicates that the other user answered the call.
	 */
	private static boolean answeredElsewhere = false;
	
	/**
	 * Passed to moveTaskToBack when the call screen is closed.
	 */
	private boolean nonRootTask = true;
	
	/**
	 * Device name.
	 */
	private TextView deviceNameView;
	
	/**
	 * UID of the device.
	 */
	private String did;
	
	/**
	 * Camera channel.
	 */
	private String channel;
	
	/**
	 * FCM source name.
	 */
	private String deviceName;
	
	/**
	 * Number of ticks emitted by the RepeatingTask.
	 * Represents the number of seconds since the timer
	 * was started.
	 */
	private int ringCount = 0;
	
	/**
	 * UID of the device of the current call.
	 */
	private static String currentDid = null;
	
	/**
	 * {@code true} if a new incoming call intent was received
	 * since the activity was last stopped.
	 */
	private static boolean newIntentReceived = false;
	
	/**
	 * {@code true} while the call is not answered or declined on this phone.
	 */
	private boolean waitingForAnswer = true;
	
	/**
	 * Object that concentrates code to run certain operations
	 * in defined moments. Causes the ringing of the phone to end
	 * in a defined time. Also, ends this activity if the
	 * call is answered by the other user.
	 */
	private RepeatingTask callWatcher = new RepeatingTask(this);
	
	/**
	 * Shows the calling animation.
	 */
	private ImageView callingImage;
	
	/**
	 * Used to animate the calling icon.
	 */
	private AnimationDrawable callingAnimation;
	
	/**
	 * Ringtone played when the activity is in foreground.
	 */
	private Ringtone ringtone;
	
	/**
	 * Wake lock used to turn the screen on.
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * Vibrates the phone.
	 */
	private Vibrator vibrator;
	
	/**
	 * Sends a notification to the status bar and to the user.
	 * 
	 * @param stringResId ID of string resource.
	 */
	private void sendNotification(int stringResId) {
		String title = deviceName + " - " + getString(stringResId);
		// PushNotifier is given the device name, the formatted info and the title in this order.
		String info = DeviceManager.formatFcmInfo(did, channel, answeredElsewhere);
		PushNotifier.post(this, deviceName, info, title);
	}
	
	/**
	 * Binds the views and the button listeners.
	 */
	private void bindViews() {
		
		TextView txvCalling = (TextView) findViewById(R.id.txvVisitorCallingFrom);

		deviceNameView = (TextView) findViewById(R.id.txvDeviceName);

		callingImage = (ImageView) findViewById(R.id.imgvCalling);

		
		Button accept = (Button) findViewById(R.id.btnOpen);
		accept.setOnClickListener(v -> {
			waitingForAnswer = false;
			openLiveView();
		});

		Button decline = (Button) findViewById(R.id.btnClose);
		decline.setOnClickListener(v -> {
			waitingForAnswer = false;
			isActive = false;
			// With true, the task is moved back even when this activity is not the task root.
			moveTaskToBack(nonRootTask);
			finish();
		});
	}
	
	/**
	 * Recover info from intent that started this activity.
	 */
	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		// With no extras, the name, did and channel keep their previous values (null on first
		// launch).
		if (bundle == null) {
			Log.w(logTag, "getDataFromPreviousActivity, bundle is null");
			return;
		}
		
		deviceName = bundle.getString(getString(R.string.extra_fcm_model_name), null);
		did = bundle.getString(getString(R.string.extra_fcm_did), null);
		channel = bundle.getString(getString(R.string.extra_fcm_cam_index), null);
		// This sets currentDid, which markAnsweredElsewhere matches against.
		currentDid = did;
		
		deviceNameView.setText(deviceName);
		Log.v(logTag, "getDataFromPreviousActivity, name=" + deviceName + " did=" + did + " channel=" + channel);
	}
	
	/**
	 * Finishes this activity and opens the main activity.
	 */
	private void openMainAndFinish() {
		finish();
		startActivity(new Intent(this, ActivityMain.class));
	}
	
	/**
	 * Opens the main activity with the calling device and channel.
	 */
	private void openLiveView() {
		// Example: did "X" and channel "2" give "X:2:1", sent under the did extra key.
		String uid = did + ":" + channel + ":1";
        Intent intent = new Intent(this, ActivityMain.class);
        intent.putExtra(getString(R.string.extra_fcm_did), uid);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Reports if the phone interface is locked.
	 * @return A boolean to indicate.
	 */
	private boolean isKeyguardLocked() {
		KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		return keyguardManager.inKeyguardRestrictedInputMode();
	}
	
	/**
	 * Plays the animation for the calling status icon.
	 */
	private void startCallingAnimation() {
		callingAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.audio_notification_calling);
		callingImage.setImageDrawable(callingAnimation);
		callingAnimation.start();
	}
	
	/**
	 * Plays the default ringtone for the device.
	 */
	private void playRingtone() {
		ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		// getRingtone gives null when the phone has no ringtone to play.
		if (ringtone != null)
			ringtone.play();
	}
	
	/**
	 * Vibrates the phone with a repeating pattern.
	 */
	private void startVibration() {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Starting at index 0, the pattern repeats: wait 1000 ms, vibrate 10 ms, pause 100 ms,
		// vibrate 100 ms.
		vibrator.vibrate(new long[] { 1000, 10, 100, 100 }, 0);
	}
	
	/**
	 * Adjusts screen and window for the incoming call.
	 */
	private void prepareCallScreen() {
		wakeScreen();
		readIntentExtras();
	}
	
	/**
	 * Sets the notification as new and active.
	 */
	public static void markIncomingCall() {
		// This must run before launching, or onStart sees isActive false and redirects to the main
		// screen.
		isActive = true;
		answeredElsewhere = false;
		newIntentReceived = true;
		
	}
	
	/**
	 * Interrupts the animation, the ringtone
	 * and the phone vibration.
	 */
	private void stopCallEffects() {
		
		// This expects onResume to have created the animation, ringtone and vibrator; onResume
		// always comes before onPause.
		if (callingAnimation.isRunning())
			callingAnimation.stop();

		if (ringtone != null && ringtone.isPlaying())
			ringtone.stop();

		if (vibrator.hasVibrator())
			vibrator.cancel();
	}
	
	/**
	 * Shows the window over the lock screen, turns the screen on
	 * and wakes the device if it is not interactive.
	 */
	private void wakeScreen () {

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		PowerManager powerManager = (PowerManager) this.getApplicationContext().getSystemService(POWER_SERVICE);

		// isInteractive needs API 20, so older devices rely only on the window flags.
		if (Build.VERSION.SDK_INT >= 20) {
			if (powerManager != null && !powerManager.isInteractive()) {
				int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
				wakeLock = powerManager.newWakeLock(flags, "calling:wakeLockTag");
				// The 2000 ms timeout releases the lock even if onPause does not run.
				wakeLock.acquire(2000);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_caller_id);
		bindViews();
		prepareCallScreen();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		currentDid = null;
		isActive = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.v(logTag, "onNewIntent");

		setIntent(intent);
		// This keeps onRestart from clearing isActive for a call that arrived while the activity
		// was stopped.
		newIntentReceived = true;
		ringCount = 0;
		prepareCallScreen();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		callWatcher.stop();
		
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();

		stopCallEffects();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v(logTag, "onRestart(), isPhoneLocked = " + isKeyguardLocked());
		// onRestart runs before onStart, so clearing isActive here makes onStart redirect to the
		// main screen.
		if (!isKeyguardLocked() && !newIntentReceived)
			isActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.v(logTag, "onResume");

		callWatcher.start(1000);
		
		startCallingAnimation();
		playRingtone();
		startVibration();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (!isActive)
			openMainAndFinish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing this means only an intent that arrives after this stop counts for the next
		// onRestart.
		newIntentReceived = false;
		
		// While the lock screen is up, the call stays open even when stopped, for example when the
		// screen turns off.
		if (!isKeyguardLocked()) {
			isActive = false;
			finish();
		}
	}

	public static void markAnsweredElsewhere(String did) {
		
		// This matches only the call currently ringing. After the 60-tick timeout currentDid is
		// null, so nothing matches.
		if (did != null && did.equals(currentDid))
			answeredElsewhere  = true;
	}

	@Override
	public void tick() {
		
		ringCount++;
		// ringCount is kept across pause and resume, so the 60 s limit counts all ticks since
		// creation or the latest new intent. The answered-elsewhere check is skipped on tick 60 only.
		if (ringCount == 60) {
			currentDid = null;
			if (waitingForAnswer) {
				sendNotification(R.string.no_one_answered_the_doorbell);
				
				isActive = false;

				moveTaskToBack(nonRootTask);
				finish();
			} 
		} else if (answeredElsewhere) {
			waitingForAnswer = false;
			
			sendNotification(R.string.doorbell_answering);

			moveTaskToBack(nonRootTask);
			finish();
		}
	}
}
