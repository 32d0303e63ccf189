/*
 * Shows the sensor pairing screen, with a sensor-type animation, a progress animation and a
 * seconds counter while pairing runs, and a failure view with a retry image once the progress
 * animation finishes. onCreateView finds the views and reads the type code from
 * FragmentActivitySensorSetup.current. onActivityCreated then builds the progress animation and
 * starts the in-progress view, and the animation's finish hook switches to the failure view.
 * Tapping the retry image restarts the in-progress view and sends action 8 to the host activity.
 * Pause stops the timer and animations, and resume restarts whichever view was showing, while tick
 * advances the on-screen counter.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.RepeatingTask;
import com.velvalia.wizard.WizardActionListener;

public class SensorPairingFragment extends Fragment implements RepeatingTask.TickListener {
	// Listener to send action when user clicks on button.
	private WizardActionListener listener = null;
	private RelativeLayout pairingProgressLayout;
	private ImageView progressImage;
	private ImageView sensorTypeImage;
	/**
	 * Animation currently running on sensorTypeImage; it is replaced each time the in-progress or
	 * failure view swaps the drawable, and stopped in onPause.
	 */
	private AnimationDrawable animation = null;
	private FinishAwareAnimation progressAnimation = null;
	private TextView statusText;
	private TextView tipsText;
	private TextView progressText;
	/**
	 * Type code copied from FragmentActivitySensorSetup.current in onCreateView; it chooses the
	 * drawables in updateSensorImage and showPairingFailed.
	 */
	private byte sensorType;
	/**
	 * Created with this fragment as its listener, so its callbacks arrive in tick(); it is started
	 * with 1000 in showPairingInProgress.
	 */
	private RepeatingTask countdownTimer = new RepeatingTask(this);
	/**
	 * Number shown in progressText; reset to 0 each time pairing restarts.
	 */
	private int elapsedSeconds = 0;
	/**
	 * Set in onPause so that onResume restarts animations only after a real pause, not on the
	 * first resume.
	 */
	private boolean paused = false;
	private ImageView repairImage;
	/**
	 * Wraps the pairing drawable in a new progress animation, puts it on progressImage and starts
	 * the in-progress view; progressImage and the other views must already be set by onCreateView.
	 */
	private void setupProgressAnimation() {
		// ANIMATION
		progressAnimation = new FinishAwareAnimation(
				(AnimationDrawable) getResources().getDrawable(R.drawable.animation_sensor_pairing)) {
			// method from parent
			@Override
			void onFinished() {
				// Stopping first keeps the finished progress animation from running on behind the
				// failure view.
				progressAnimation.stop();
				showPairingFailed();
			}
		};
		progressImage.setImageDrawable(progressAnimation);

		showPairingInProgress();

	}

	/**
	 * Matches the type code to its animation drawable; codes 21 and 26 share the button animation,
	 * and a code with no branch leaves the current image as it is.
	 */
	private void updateSensorImage() {
		if (sensorType == 17) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_pir));
		} else if (sensorType == 16) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_mag));
		} else if (sensorType == 38) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_power_switch));
		} else if (sensorType == 37) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_siren));
		} else if (sensorType == 55) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_smoke));
		} else if (sensorType == 22) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_remote));
		} else if (sensorType == 40) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_door_chime));
		} else if (sensorType == 21 || sensorType == 26) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_button));
		} else if (sensorType == 56) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_water_leak));
		} else if (sensorType == 27) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_smart_pane));
		}
	}

	/**
	 * Hides the progress area, shows the retry image and swaps in the repair animation for the
	 * type; for codes without a branch here (21, 26, 56, 27) the drawable set by updateSensorImage
	 * stays and is restarted instead.
	 */
	private void showPairingFailed() {
		pairingProgressLayout.setVisibility(View.INVISIBLE);
		repairImage.setVisibility(View.VISIBLE);
		if (sensorType == 17) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_pir_repair));
		} else if (sensorType == 16) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_mag_repair));
		} else if (sensorType == 38) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_power_switch_repair));
		} else if (sensorType == 37) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_siren_repair));
		} else if (sensorType == 55) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_smoke_repair));
		} else if (sensorType == 22) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_remote_repair));
		} else if (sensorType == 40) {
			sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_door_chime));
		}

		// The cast requires the current drawable to be an AnimationDrawable, or a
		// ClassCastException is thrown.
		animation = (AnimationDrawable) sensorTypeImage.getDrawable();
		animation.start();

		// The text views are null-checked because findViewById returns null when the layout lacks
		// the id.
		if (statusText != null) {
			statusText.setText(getString(R.string.pairringNotComplete));
		}
		if (tipsText != null) {
			tipsText.setText(getString(R.string.pairringNotCompleteTips));
		}
	}

	private void showPairingInProgress() {
		// Stopping before starting keeps a retry from leaving two timers running; the counter is
		// reset so the next tick shows 0 again.
		countdownTimer.stop();
		countdownTimer.start(1000);
		elapsedSeconds = 0;
		repairImage.setVisibility(View.INVISIBLE);
		pairingProgressLayout.setVisibility(View.VISIBLE);

		// Resets to the normal type animation because the failure view may have left the repair
		// animation in place.
		updateSensorImage();
		animation = (AnimationDrawable) sensorTypeImage.getDrawable();
		animation.start();
		if (statusText != null) {
			statusText.setText(getString(R.string.pairringWaitingTips));
		}
		if (tipsText != null) {
			tipsText.setText(getString(R.string.pairringTips));
		}

		// start pairing progress animation
		progressAnimation.start();

	}


	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if(countdownTimer!=null)
			countdownTimer.stop();
		if (animation != null) {
			animation.stop();
		}
		if (progressAnimation != null) {
			progressAnimation.stop();
			// Both stop and stopTimer are called; onResume builds a new animation instead of
			// restarting this one.
			progressAnimation.stopTimer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (paused) {
			paused = false;
			// A visible progress area means pairing was still running when paused; otherwise the
			// failure view was showing and only its animation is restarted.
			if (pairingProgressLayout != null && pairingProgressLayout.getVisibility() == View.VISIBLE) {
				// The paused progress animation was released, so a new one is built and started.
				setupProgressAnimation();
			} else if (animation != null) {
				animation.start();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.setting_sensor_pairring, container, false);
		pairingProgressLayout = layout.findViewById(R.id.rlPairingProgressStatus);
		progressImage = (ImageView) layout.findViewById(R.id.iv_pairring_progress);
		repairImage = layout.findViewById(R.id.ivPairingRepair);
		sensorTypeImage = (ImageView) layout.findViewById(R.id.iv_pairingSensorType);
		statusText = (TextView) layout.findViewById(R.id.pairingStatus);
		tipsText = (TextView) layout.findViewById(R.id.pairingTips);
		progressText = (TextView) layout.findViewById(R.id.tv_pairring_progress);
		// Hidden with GONE at first; later the in-progress and failure views toggle it between
		// INVISIBLE and VISIBLE.
		repairImage.setVisibility(View.GONE);
		repairImage.setOnClickListener(repairClickListener);
		// FragmentActivitySensorSetup.current has to be set before this view is built.
		sensorType = FragmentActivitySensorSetup.current.type;
		// The type animation is set here, while the progress animation waits until
		// onActivityCreated.
		updateSensorImage();
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupProgressAnimation();
	}
	
	/**
	 * Restarts the timer and animations, then sends a bundle with action 8 through the listener,
	 * which stays null until onAttach has run.
	 */
	private View.OnClickListener repairClickListener = v -> {
		showPairingInProgress();
		// send action to activity
		Bundle bundle = new Bundle();
		bundle.putInt("action", 8);
		listener.dispatch(bundle);
	};

	@Override
	public void onAttach(Context context) {
		if (context instanceof Activity) {
			// The cast requires the host to be FragmentActivitySensorSetup; any other activity
			// throws ClassCastException.
			listener = (FragmentActivitySensorSetup) context;
		}
		super.onAttach(context);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		// On API levels below 23 this older callback also sets the listener; both callbacks store
		// the same host.
		if (Build.VERSION.SDK_INT < 23) {
			listener = (FragmentActivitySensorSetup) activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void tick() {
		if (progressText != null) {
			if (elapsedSeconds > 30 || elapsedSeconds > 30) {
				countdownTimer.stop();
			} else {
				progressText.setText(String.valueOf(elapsedSeconds++));
			}
		}
	}
}
