/*
 * Bundles a video decoder, an audio output, two packet queues of 100 slots each and three thread
 * fields. Only stop acts. It is guarded by running, and it uninitialises the video decoder,
 * releases the audio output, clears the flag and signals the thread held in audioPlayer through
 * its shutdown flag.
 */
package com.syrevio.util;

import com.p2p.pppp_api.JswP2PCmd;
import com.p2p.pppp_api.JswP2PReadResult;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class MediaPipeline
{
  private final VideoDecoder videoDecoderCore = new VideoDecoder();
  private final AudioOutput audioOutput = new AudioOutput();
  private boolean running = false;
  BlockingQueue<JswP2PReadResult> packetQueue;
  ReaderThread aacDecoder;
  DecodeThread audioPlayer;
  PlayerThread videoDecoder;
  BlockingQueue<JswP2PReadResult> outputQueue;
  
  public MediaPipeline()
  {
    new JswP2PCmd();
    audioPlayer = null;
    videoDecoder = null;
    aacDecoder = null;
    new ArrayBlockingQueue<JswP2PReadResult>(201);
    // Bounded at 100 results each, so put blocks and offer fails once a queue is full.
    packetQueue = new ArrayBlockingQueue<>(100);
    outputQueue = new ArrayBlockingQueue<>(100);
  }
  
  public void stop()
  {
    if (!running) {
      return;
    }
    videoDecoderCore.uninit();
    audioOutput.release();
    running = false;
    audioPlayer.shutdown();
  }
  
  class ReaderThread
    extends Thread
  {
    ReaderThread() {}
  }
  
  class PlayerThread
    extends Thread
  {
    PlayerThread() {}
  }
  
  class DecodeThread
    extends Thread
  {
    /**
     * volatile so that a shutdown call from another thread is seen by any thread reading the flag.
     */
    private volatile boolean running = true;
    
    DecodeThread() {}
    
    public void shutdown()
    {
      running = false;
    }
  }
}
