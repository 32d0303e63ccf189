/*
 * Decodes ADTS-framed AAC audio with an Android MediaCodec and writes the resulting PCM to an
 * AudioTrack. setAudioTrack stores the track and then builds, configures and starts the codec, so
 * it must run before decode. decode feeds one frame per call and drains every ready output buffer
 * into the track. getCsd0 derives the two-byte codec config from the sample rate and the fixed
 * mono channel count, and release shuts down both the track and the codec.
 */
package com.syrevio.util;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import app.device.protocol.ByteUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AacDecoder
{
  private static final String TAG = "a";
  private AudioTrack audioTrack;
  /**
   * Fixed at one channel; it feeds both the format's channel-count and the channel field written
   * into csd-0.
   */
  private int channelCount = 1;
  private MediaCodec codec;
  private int sampleRate;
  /**
   * Counts decode calls that found no output buffer ready, which includes format-change and
   * try-again results.
   */
  private int silentFrameCount = 0;
  
  public AacDecoder(int audioSampleRate)
  {
    sampleRate = audioSampleRate;
  }
  
  private boolean configureCodec()
  {
    try
    {
      codec = MediaCodec.createDecoderByType("audio/mp4a-latm");
      MediaFormat format = new MediaFormat();
      format.setString("mime", "audio/mp4a-latm");
      format.setInteger("channel-count", channelCount);
      format.setInteger("sample-rate", sampleRate);
      format.setInteger("bitrate", 128000);
      // is-adts 1 tells the codec that each input frame starts with an ADTS header; aac-profile 2
      // is AAC LC, the same object type that getCsd0 writes.
      format.setInteger("is-adts", 1);
      format.setInteger("aac-profile", 2);
      format.setByteBuffer("csd-0", ByteBuffer.wrap(getCsd0()));
      codec.configure(format, null, null, 0);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return false;
    }
    if (codec == null) {
      return false;
    }
    codec.start();
    return true;
  }
  
  /**
   * Both dequeues use a zero timeout, so a frame is dropped without notice when no input buffer is
   * free. codec is used before the try block, so calling this before setAudioTrack throws
   * NullPointerException.
   */
  public void decode(byte[] aacFrame, int of, int len)
  {
    ByteBuffer[] inputBuffers = codec.getInputBuffers();
    ByteBuffer[] outputBuffers = codec.getOutputBuffers();
    try
    {
      int inputBufIndex = codec.dequeueInputBuffer(0L);
      if (inputBufIndex >= 0)
      {
        ByteBuffer buffer = inputBuffers[inputBufIndex];
        buffer.clear();
        buffer.put(aacFrame, of, len);
        codec.queueInputBuffer(inputBufIndex, 0, len, 0L, 0);
      }
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int outputBufIndex = codec.dequeueOutputBuffer(info, 0L);
      if (outputBufIndex < 0) {
        silentFrameCount += 1;
      }
      while (outputBufIndex >= 0)
      {
        ByteBuffer outputBuffer = outputBuffers[outputBufIndex];
        final byte[] data = new byte[info.size];
        outputBuffer.get(data);
        outputBuffer.clear();
        audioTrack.write(data, 0, info.size);
        codec.releaseOutputBuffer(outputBufIndex, false);
        outputBufIndex = codec.dequeueOutputBuffer(info, 0L);
      }
    }
    catch (Exception ex)
    {
      Log.e(TAG, ex.toString());
      ex.printStackTrace();
    }
  }
  
  public byte[] getCsd0()
  {
    byte index = sampleRateIndex(sampleRate);
    byte[] cdsData = new byte[2];
    // Packs 5 bits of object type 2, 4 bits of rate index and 4 bits of channel count. For 44100
    // Hz mono, index 4 gives (4>>1)|0x10 = 0x12 and ((4&1)<<7)|(1<<3) = 0x08.
    cdsData[0] = ((byte)(index >> 1 | 0x10));
    cdsData[1] = ((byte)((index & 0x1) << 7 | channelCount << 3));
    Log.d(TAG, "getAacCsd0(), sample rate=" + sampleRate + " channel=" + channelCount + " raw=" + ByteUtil.bytesToString(cdsData));
    return cdsData;
  }
  
  public void release()
  {
    try
    {
      if (audioTrack != null)
      {
        audioTrack.release();
        audioTrack = null;
      }
      if (codec != null)
      {
        codec.stop();
        codec.release();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Maps a rate to its MPEG-4 sampling-frequency index; any unlisted rate returns 0, which is the
   * index for 96000 Hz.
   */
  private byte sampleRateIndex(int targetSampleRate)
  {
    switch (targetSampleRate)
    {
    default: 
      return 0;
    case 7350: 
      return 12;
    case 8000: 
      return 11;
    case 11025: 
      return 10;
    case 12000: 
      return 9;
    case 16000: 
      return 8;
    case 22050: 
      return 7;
    case 24000: 
      return 6;
    case 32000: 
      return 5;
    case 44100: 
      return 4;
    case 48000: 
      return 3;
    case 64000: 
      return 2;
    case 88200: 
      return 1;
    }
  }
  
  public void setAudioTrack(AudioTrack audioTrack)
  {
    this.audioTrack = audioTrack;
    configureCodec();
  }
}
