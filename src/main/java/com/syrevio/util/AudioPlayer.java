/*
 * Plays raw PCM through one AudioTrack held in a static field, so every instance shares the same
 * track while each keeps its own initialized flag. All init overloads funnel into
 * initWithSessionId, which creates a streaming track sized to the minimum buffer. play starts the
 * track, write can apply gain before pushing data, stopPlayback stops and flushes, and release2
 * tears the track down.
 */
package com.syrevio.util;

import android.media.AudioTrack;
import android.util.Log;

import com.audio.util.AudioGainCtrl;

public class AudioPlayer
{
  private static AudioTrack audioTrack;
  private String TAG = AudioPlayer.class.getSimpleName();
  private boolean initialized;
  
  public AudioTrack getAudioTrack()
  {
    return audioTrack;
  }
  
  public synchronized boolean init(int audioSampleRate, int channelNum, int bitsPerSample)
  {
    // Passes 1 as the value that becomes the AudioTrack stream type argument.
    return init(audioSampleRate, channelNum, bitsPerSample, 1);
  }
  
  public synchronized boolean init(int audioSampleRate, int channelNum, int bitsPerSample, int audioSessionId)
  {
    return initWithSessionId(audioSampleRate, channelNum, bitsPerSample, audioSessionId, -1);
  }
  
  public synchronized boolean initWithSessionId(int audioSampleRate, int channelNum, int bitsPerSample, int audioSessionId, int sessionId)
  {
    if (!initialized)
    {
      int sampleRate = audioSampleRate;
      int channel;
      if (channelNum == 1) {
        channel = 3;
      } else {
        channel = 2;
      }
      int audioFomat;
      // bitsPerSample 1 selects ENCODING_PCM_16BIT (2); any other value selects ENCODING_PCM_8BIT
      // (3).
      if (bitsPerSample == 1) {
        audioFomat = 2;
      } else {
        audioFomat = 3;
      }
      int miniBufSize = AudioTrack.getMinBufferSize(sampleRate, channel, audioFomat);
      // ERROR_BAD_VALUE (-2) or ERROR (-1) means the device rejects this combination of rate,
      // channel and encoding.
      if ((miniBufSize == -2) || (miniBufSize == -1)) {
        return false;
      }
      // Releases any track left in the static field, which may be one created by another instance.
      if (audioTrack != null)
      {
        audioTrack.release();
        audioTrack = null;
      }
      try
      {
        if (sessionId != -1) {
          // Mode 1 is MODE_STREAM, so PCM arrives through write; a sessionId of -1 picks the
          // constructor without a session id.
          audioTrack = new AudioTrack(audioSessionId, sampleRate, channel, audioFomat, miniBufSize, 1, sessionId);
        } else {
          audioTrack = new AudioTrack(audioSessionId, sampleRate, channel, audioFomat, miniBufSize, 1);
        }
        Log.i(TAG, "Initial AudioTrack audioSessionId:" + sessionId + " sampleRate:" + sampleRate + " channel:" + channel + " audioFomat:" + audioFomat + " miniBufSize:" + miniBufSize);
      }
      catch (IllegalArgumentException e)
      {
        e.printStackTrace();
        return false;
      }
      initialized = true;
      return true;
    }
    // When already initialized, the existing track is kept and false is returned; release2 must
    // run before the track can be rebuilt.
    return false;
  }
  
  public boolean isPlaying()
  {
    // Play state 3 is PLAYSTATE_PLAYING.
    return (audioTrack != null) && (audioTrack.getPlayState() == 3);
  }
  
  public void play()
  {
    if (audioTrack != null) {
      audioTrack.play();
    }
  }
  
  public synchronized void release2()
  {
    if (initialized)
    {
      if (audioTrack != null)
      {
        if (audioTrack.getPlayState() == 3)
        {
          try
          {
            audioTrack.stop();
          }
          catch (IllegalStateException e)
          {
            e.printStackTrace();
            return;
          }
          audioTrack.flush();
        }
        audioTrack.release();
        audioTrack = null;
      }
      initialized = false;
    }
  }
  
  /**
   * Unlike release2, keeps the track and the initialized flag, so play can start the track again.
   */
  public void stopPlayback()
  {
    if ((audioTrack != null) && (audioTrack.getPlayState() == 3))
    {
      try
      {
        audioTrack.stop();
      }
      catch (IllegalStateException e)
      {
        Log.e(TAG, "release() Exception : " + e.toString());
        return;
      }
      audioTrack.flush();
    }
  }
  
  public void write(byte[] audioData, int byteOffset, int byteCount, boolean isBackCamera, double volumeScaleFL, double volumeScaleFR)
  {
    if ((audioData != null) && (audioData.length != 0)) {
      try
      {
        // The gain call receives the whole array rather than the offset and count. A null track
        // makes write throw, and that exception is caught and logged.
        if (isBackCamera) {
          AudioGainCtrl.PlaybackAmplifyPcmData(audioData, volumeScaleFL, volumeScaleFR);
        }
        audioTrack.write(audioData, byteOffset, byteCount);
      }
      catch (Exception e)
      {
        Log.e(TAG, "playAudioTrack Exception : " + e.toString());
      }
    }
  }
}
