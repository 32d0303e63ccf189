/*
 * Manages call-style audio for a two-way talk session. Construction switches the audio mode to
 * communication, turns the speakerphone on and registers a headset-plug receiver, plus the
 * proximity sensor when the device has one. Every route change goes through setSpeaker, which sets
 * the AudioManager and then tells the subclass through onSpeakerStateChanged. stop removes only
 * the headset receiver, so the proximity listener stays until unregisterProximity runs, and
 * suspend restores normal audio without touching either registration.
 */
package app.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;

/**
 * Routes a hand-up (intercom call) between the speaker and the earpiece: the earpiece while the
 * phone is held to the ear (proximity sensor), or by the hand-up button; a plugged headset is
 * reported to the owner. Starts on construction.
 */
public abstract class AudioRouter implements SensorEventListener {
    private final Context context;
    private final AudioManager audioManager;
    private final SensorManager sensorManager;
    private boolean started = false;

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ACTION_HEADSET_PLUG state extra is 1 when a headset is plugged in; an unplug (0)
            // is ignored.
            if (intent.getIntExtra("state", 0) == 1) {
                onHeadsetPlugged();
            }
        }
    };

    public AudioRouter(Context context) {
        // The receiver is registered on the application context, so it stays registered until stop
        // is called on this object.
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        // Runs inside the superclass constructor, so the first onSpeakerStateChanged(true) reaches
        // the subclass before its own fields are initialised.
        start();
    }

    public abstract void onSpeakerStateChanged(boolean usingSpeaker);

    public abstract void onHeadsetPlugged();

    public void start() {
        // started keeps a second start from registering the headset receiver and the sensor
        // listener again.
        if (started) {
            return;
        }
        started = true;
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        Sensor proximity = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) {
            sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setSpeaker(true);
    }

    /** Gives the audio back to normal playback. */
    public void suspend() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void stop() {
        if (started) {
            started = false;
            context.unregisterReceiver(headsetReceiver);
        }
    }

    public void unregisterProximity() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void useEarpiece() {
        setSpeaker(false);
    }

    /** The hand-up button: switches between the speaker and the earpiece. */
    public void toggleAutoRoute() {
        // Reads the AudioManager's current state, so the button inverts whatever the proximity
        // sensor last chose.
        setSpeaker(!audioManager.isSpeakerphoneOn());
    }

    private void setSpeaker(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        onSpeakerStateChanged(on);
    }

    /**
     * Example: with a maximum range of 5, a reading of 0 selects the earpiece and a reading of 5
     * the speaker.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Near reads below the sensor's maximum range: held to the ear.
        setSpeaker(event.values[0] >= event.sensor.getMaximumRange());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
