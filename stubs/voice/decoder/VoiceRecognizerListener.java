// Stand-in for the sound-wave SDK (voice.*): recognizer callbacks.
package voice.decoder;

public interface VoiceRecognizerListener {
    void onRecognizeStart(float time);

    void onRecognizeEnd(float time, int result, String data);
}
