/*
 * Keeps an AudioTrack and a playing flag under one lock; release does nothing unless playing is
 * set, and otherwise stops, releases and clears the track.
 */
package com.syrevio.util;

import android.media.AudioTrack;

public class AudioOutput
{
  private AudioTrack audioTrack = null;
  private final Object lock = new Object();
  private boolean playing = false;
  
  public void release()
  {
    synchronized (lock)
    {
      if (!playing)
      {
        return;
      }
      else
      {
        if (audioTrack != null)
        {
          // Only a playing track is stopped and flushed; play state 3 is PLAYSTATE_PLAYING.
          if (audioTrack.getPlayState() == 3)
          {
            try
            {
              audioTrack.stop();
            }
            catch (IllegalStateException e)
            {
              e.printStackTrace();
              // A failed stop returns at once, leaving the track and playing as they were.
              return;
            }
            audioTrack.flush();
          }
          audioTrack.release();
          audioTrack = null;
        }
        playing = false;
        return;
      }
    }
  }
}
