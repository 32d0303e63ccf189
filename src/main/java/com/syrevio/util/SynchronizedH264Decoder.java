/*
 * Drives the static H264Codec native decoder. The first decode initialises it for the video type,
 * and later calls reinitialise it when the type or a non-null remote id changes. Each decode
 * caches width, height and frame size from infoArray for the getters.
 */
package com.syrevio.util;

import android.util.Log;

public class SynchronizedH264Decoder
{
  private boolean initialized = false;
  private String owner = "";
  private int handle = -1;
  private int width = 0;
  private int height = 0;
  private int frameSize = 0;
  private int type = 1;
  
  public int decode(String remoteDid, int videoType, byte[] encodedFrameBuf, byte[] outputFrameBuf, int outputBufOfs, int[] infoArray)
  {
    if ((outputFrameBuf.length <= 0) || (encodedFrameBuf.length <= 0)) {
      return -1;
    }
    // A failed InitCodec leaves handle negative and initialized false, so the next call retries.
    if ((!initialized) && (handle < 0))
    {
      handle = H264Codec.InitCodec((byte)videoType);
      Log.i("SynchronizedH264", "H264 init codec = " + handle);
      if (handle < 0) {
        return -1;
      }
      type = videoType;
      initialized = true;
    }
    // owner starts empty, so the first call with a non-null id such as "A" initialises, then at
    // once reinitialises and records "A". A null id never counts as a change.
    if ((videoType != type) || ((remoteDid != null) && (!remoteDid.equals(owner))))
    {
      if (initialized)
      {
        H264Codec.UninitCodec();
        handle = H264Codec.InitCodec((byte)videoType);
        Log.v("SynchronizedH264", "Owner changed, " + owner + " -> " + remoteDid + " type " + type + " -> " + videoType + " init=" + handle);
        if (handle < 0) {
          return -1;
        }
      }
      owner = remoteDid;
      type = videoType;
    }
    int result = H264Codec.H264Decode(encodedFrameBuf, outputFrameBuf, outputBufOfs, infoArray);
    // infoArray needs at least four slots; slot 1 is not read here.
    width = infoArray[0];
    height = infoArray[2];
    frameSize = infoArray[3];
    return result;
  }
  
  public int getFrameSize()
  {
    return frameSize;
  }
  
  public int getHeight()
  {
    return height;
  }
  
  public int getWidth()
  {
    return width;
  }
}
