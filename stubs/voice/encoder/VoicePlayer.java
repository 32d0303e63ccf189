// Stand-in for the sound-wave SDK (voice.*): plays a message as tones through AudioTrack. Each
// byte is two nibble tones (freqs[0..15]) between a start (freqs[16]) and an end tone (freqs[17]);
// a nibble equal to the one before is sent as freqs[18], so no two tones in a row are the same.
package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class VoicePlayer {
    public static final int SAMPLE_RATE = 44100;
    public static final int TONE_MS = 100;
    private int[] freqs;

    public void setFreqs(int[] freqs) {
        this.freqs = freqs;
    }

    /** The tone indexes for a message, start and end included. */
    public static int[] symbols(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(16);
        int last = 16;
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            for (int nibble : new int[]{(b >> 4) & 0xF, b & 0xF}) {
                int symbol = nibble == last ? 18 : nibble;
                out.write(symbol);
                last = symbol == 18 ? -1 : nibble;
            }
        }
        out.write(17);
        byte[] bytes = out.toByteArray();
        int[] symbols = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) symbols[i] = bytes[i];
        return symbols;
    }

    public void play(String text, int playCount, int muteInterval) {
        int[] symbols = symbols(text);
        int toneSamples = SAMPLE_RATE * TONE_MS / 1000;
        short[] pcm = new short[symbols.length * toneSamples];
        for (int s = 0; s < symbols.length; s++) {
            double step = 2 * Math.PI * freqs[symbols[s]] / SAMPLE_RATE;
            for (int i = 0; i < toneSamples; i++) pcm[s * toneSamples + i] = (short) (Math.sin(step * i) * 16000);
        }
        new Thread(() -> {
            int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            for (int n = 0; n < playCount; n++) {
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096), AudioTrack.MODE_STREAM);
                try {
                    track.play();
                    track.write(pcm, 0, pcm.length);  // blocks while the tones play
                    Thread.sleep(muteInterval);
                } catch (InterruptedException | IllegalStateException e) {
                    return;
                } finally {
                    track.release();
                }
            }
        }).start();
    }
}
