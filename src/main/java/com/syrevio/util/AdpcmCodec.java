/*
 * Exposes native ADPCM decode and reset calls from the AdpcmCodec library, which is loaded at
 * class init; a failed load is only printed.
 */
package com.syrevio.util;

public class AdpcmCodec
{
  static
  {
    try
    {
      System.loadLibrary("AdpcmCodec");
    }
    catch (UnsatisfiedLinkError x)
    {
      System.out.println("loadLibrary(AdpcmCodec)," + x.getMessage());
    }
  }
  
  public static native int decode(byte[] input, int length, byte[] output);
  
  public static native void resetDecoder(int sample, int index);
  
  public static native void resetEncoder(int sample, int index);
}
