/*
 * Decodes H.264 frames straight onto a Surface with an Android MediaCodec. init creates the codec
 * with built-in parameter sets, then configures and starts it. decodeFrame queues one frame and
 * renders at most one output buffer per call while tracking size, frame count and frames per
 * second. uninit stops and releases the codec and resets those figures. The per-instance lock
 * serialises these three methods, while the static LOCK makes configure calls across all instances
 * run one at a time.
 */
package com.syrevio.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder
{
  private static final Object LOCK = new Object();
  private static int instanceCount = 0;
  private final Object lock = new Object();
  /**
   * A static counter gives each instance's log tag a distinct numeric suffix.
   */
  private final String TAG = VideoDecoder.class.getSimpleName() + (instanceCount++);
  private MediaCodec.BufferInfo bufferInfo = null;
  private MediaCodec codec = null;
  private boolean debug = false;
  private double fps = 0.0D;
  private int frameCount = 0;
  private MediaFormat format = null;
  private int height = 0;
  private ByteBuffer[] inputBuffers = null;
  private boolean initialized = false;
  private long startTime = 0L;
  private Surface surface;
  private int width = 0;
  
  public double getFps()
  {
    return fps;
  }
  
  public int getFrameCount()
  {
    return frameCount;
  }
  
  public int getHeight()
  {
    return height;
  }
  
  public int getWidth()
  {
    return width;
  }
  
  public boolean init(Surface surfaceParam, int vWidth, int vHeight)
  {
    synchronized (lock)
    {
      if (debug) {
        Log.d(TAG, "init, initialized=" + initialized + " this surface=" + surfaceParam + " surface=" + surfaceParam + " w=" + vWidth + " h=" + vHeight);
      }
      // Skips setup when a surface is held and the decoder is initialized, no new surface is
      // given, or the same surface is passed; for example, init(s2) while running on s1 returns
      // true and keeps s1.
      if ((surface != null) && ((initialized) || (surfaceParam == null) || (surface == surfaceParam))) {
        return true;
      }
      surface = surfaceParam;
      try
      {
        codec = MediaCodec.createDecoderByType("video/avc");
        format = MediaFormat.createVideoFormat("video/avc", vWidth, vHeight);
        // Parameter sets in Annex B form, each prefixed 0,0,0,1, are passed as csd-0 and csd-1 at
        // configure time.
        byte[] SPS = { 0, 0, 0, 1, 103, 100, 0, 40, -84, 52, -59, 1, -32, 17, 31, 120, 11, 80, 16, 16, 31, 0, 0, 3, 3, -23, 0, 0, -22, 96, -108 };
        byte[] PPS = { 0, 0, 0, 1, 104, -18, 60, -128 };
        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        // Asks for input buffers of at least 2,073,600 bytes, since each frame is copied whole
        // into a single buffer.
        format.setInteger("max-input-size", 2073600);
        if (Build.VERSION.SDK_INT >= 21) {
          // COLOR_FormatYUV420Flexible
          format.setInteger("color-format", 2135033992);
        }
        if (debug) {
          Log.d(TAG, "Create format width=" + vWidth + " height" + vHeight + "\nmime=" + format.getString("mime") + "\ncsd-0=" + format.getByteBuffer("csd-0") + "\ncsd-1=" + format.getByteBuffer("csd-1") + "\nmax input size=" + format.getInteger("max-input-size"));
        }
      }
      catch (IOException e)
      {
        Log.e(TAG, "Create decoder exception:" + e.toString());
        return false;
      }
      // Held across all instances, so only one decoder is configured at a time.
      synchronized (LOCK)
      {
        try
        {
          codec.configure(format, surface, null, 0);
        }
        catch (IllegalStateException e)
        {
          Log.e(TAG, "Configure media IllegalStateException:" + e.toString());
          // Clearing surface makes the next init run a full setup instead of returning early.
          codec.release();
          surface = null;
          return false;
        }
      }
      codec.start();
      // Before API 21 the input buffer array is fetched once here; later releases look up each
      // buffer with getInputBuffer.
      if (Build.VERSION.SDK_INT < 21) {
        inputBuffers = codec.getInputBuffers();
      }
      bufferInfo = new MediaCodec.BufferInfo();
      initialized = true;
      if (debug) {
        Log.d(TAG, "MediaCodec created, Start decoder!!! ");
      }
      try
      {
        // Sleeps 100 ms while still holding lock, so decodeFrame and uninit calls from other
        // threads wait out the pause.
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    return true;
  }
  
  public void uninit()
  {
    synchronized (lock)
    {
      if (!initialized) {
        return;
      }
      Log.d(TAG, "uninit");
      frameCount = 0;
      width = 0;
      height = 0;
      fps = 0.0D;
      format = null;
      try
      {
        // A failed stop is only logged; release still runs and initialized is cleared, so a later
        // init rebuilds the codec.
        codec.stop();
      }
      catch (IllegalStateException e)
      {
        Log.e(TAG, "Stop decoder IllegalStateException:" + e.toString());
      }
      codec.release();
      initialized = false;
      surface = null;
    }
  }
  
  /**
   * Returns 0 if not initialized, -1 if dequeueing input throws, inIndex if queueing fails, -2
   * after a format change, -1 or 5116 on an output timeout, and otherwise the rendered buffer
   * index. Waits up to 10 ms for input and 100 ms for output; with no free input buffer the frame
   * is dropped, but output is still polled.
   */
  public int decodeFrame(byte[] videoframe, long pts)
  {
    synchronized (lock)
    {
      int index = 0;
      if (!initialized) {
        return index;
      }
      int inIndex;
      try
      {
        inIndex = codec.dequeueInputBuffer(10000L);
      }
      catch (IllegalStateException e)
      {
        Log.e(TAG, "decodeFrame, dequeueInputBuffer IllegalStateException:" + e.toString());
        return -1;
      }
      if (inIndex >= 0)
      {
        try
        {
          ByteBuffer buffer;
          if (Build.VERSION.SDK_INT < 21)
          {
            buffer = inputBuffers[inIndex];
            buffer.clear();
          }
          else
          {
            buffer = codec.getInputBuffer(inIndex);
          }
          if (buffer != null) {
            buffer.put(videoframe, 0, videoframe.length);
          }
          codec.queueInputBuffer(inIndex, 0, videoframe.length, pts, 0);
        }
        catch (IllegalStateException e)
        {
          Log.e(TAG, "decodeFrame, dequeueInputBuffer IllegalStateException:" + e.toString());
          return inIndex;
        }
      }
      try
      {
        index = codec.dequeueOutputBuffer(bufferInfo, 100000L);
      }
      catch (IllegalStateException e)
      {
        Log.e(TAG, "decodeFrame, dequeueOutputBuffer IllegalStateException:" + e.toString());
      }
      // INFO_OUTPUT_FORMAT_CHANGED
      if (index == -2)
      {
        MediaFormat outputFormat = codec.getOutputFormat();
        width = outputFormat.getInteger("width");
        height = outputFormat.getInteger("height");
        // Height is capped at 1080, so a reported 1088 becomes 1080; width is kept as reported.
        height = (height <= 1080 ? height : 1080);
        Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED " + codec.getOutputFormat());
        return index;
      }
      // INFO_TRY_AGAIN_LATER
      if (index == -1)
      {
        Log.w(TAG, "dequeueOutputBuffer timed out! size:" + bufferInfo.size);
        // bufferInfo is reused across calls, so size may still hold a value from an earlier
        // dequeue; 5116 is returned only when size is zero, which tells the two timeout cases
        // apart.
        if (bufferInfo.size == 0) {
          index = 5116;
        }
        return index;
      }
      // fps is recomputed every 15 frames as the frame count times 1000 over the milliseconds
      // since the first frame; for example, a count of 30 at 1500 ms gives 30000/1500 = 20.0.
      if (frameCount == 0)
      {
        startTime = System.currentTimeMillis();
      }
      else if (frameCount % 15 == 0)
      {
        long currentTime = System.currentTimeMillis();
        double d = frameCount * 1000;
        long l = startTime;
        fps = (d / (currentTime - l));
      }
      frameCount += 1;
      try
      {
        // true renders the buffer to the configured surface as it is released.
        codec.releaseOutputBuffer(index, true);
      }
      catch (IllegalStateException e)
      {
        Log.e(TAG, "decodeFrame, Release output buffer IllegalStateException:" + e.toString());
      }
      return index;
    }
  }
}
