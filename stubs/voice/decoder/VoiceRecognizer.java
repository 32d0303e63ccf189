// Stand-in for the sound-wave SDK (voice.*): listens on the microphone for VoicePlayer's tones
// (Goertzel power per frequency over half-tone windows) and reports the message they carry.
package voice.decoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class VoiceRecognizer {
    private final int sampleRate;
    private int[] freqs;
    private VoiceRecognizerListener listener;
    private volatile Thread thread;
    private int last = -1;
    private int lastNibble = -1;
    private boolean started;
    private final ByteArrayOutputStream nibbles = new ByteArrayOutputStream();

    public VoiceRecognizer(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFreqs(int[] freqs) {
        this.freqs = freqs;
    }

    public void setListener(VoiceRecognizerListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (thread != null) return;
        thread = new Thread(this::listen);
        thread.start();
    }

    public void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) t.interrupt();
    }

    private void listen() {
        int window = sampleRate / 20;
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(window * 2, AudioRecord.getMinBufferSize(sampleRate,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            record.startRecording();
        } catch (RuntimeException e) {  // no microphone or no permission
            thread = null;
            return;
        }
        short[] buf = new short[window];
        while (thread == Thread.currentThread()) {
            int n = record.read(buf, 0, window);
            if (n > 0) accept(detect(buf, n));
            else SystemClock.sleep(50);
        }
        record.stop();
        record.release();
    }

    /** The strongest tone of the window, or -1 when none stands out of the window's energy. */
    int detect(short[] buf, int n) {
        double energy = 0;
        for (int i = 0; i < n; i++) energy += (double) buf[i] * buf[i];
        int best = -1;
        double bestPower = energy * n / 8;  // a pure tone gives energy * n / 2
        for (int f = 0; f < freqs.length; f++) {
            double coeff = 2 * Math.cos(2 * Math.PI * freqs[f] / sampleRate), s1 = 0, s2 = 0;
            for (int i = 0; i < n; i++) {
                double s0 = buf[i] + coeff * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
            if (power > bestPower) {
                bestPower = power;
                best = f;
            }
        }
        return best;
    }

    void accept(int symbol) {
        if (symbol < 0 || symbol == last) return;  // no two tones in a row are the same
        last = symbol;
        float time = SystemClock.uptimeMillis() / 1000f;
        if (symbol == 16) {
            started = true;
            nibbles.reset();
            lastNibble = -1;
            listener.onRecognizeStart(time);
        } else if (symbol == 17 && started) {
            started = false;
            byte[] n = nibbles.toByteArray();
            byte[] bytes = new byte[n.length / 2];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) ((n[2 * i] << 4) | n[2 * i + 1]);
            listener.onRecognizeEnd(time, n.length % 2 == 0 ? 0 : -1, new String(bytes, StandardCharsets.ISO_8859_1));
        } else if (started && symbol >= 0 && symbol <= 18) {
            lastNibble = symbol == 18 ? lastNibble : symbol;
            nibbles.write(lastNibble);
        }
    }
}
