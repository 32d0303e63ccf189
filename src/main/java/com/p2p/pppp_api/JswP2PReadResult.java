/*
 * Holds the reusable buffers and parsed header objects that readCamData fills one packet at a
 * time. The header holders are created once and overwritten by each parse. dataBuf and tempBuf
 * grow together through requestBuffer, and dataSize says how many leading bytes of dataBuf are
 * valid data.
 */
package com.p2p.pppp_api;

import android.util.Log;

import app.device.protocol.FrameHeader;
import app.device.protocol.IoCtrlHeader;
import app.device.protocol.PacketReader;
import app.device.protocol.PointInfo;

public class JswP2PReadResult {
    public static final int MAX_SIZE_DATA_BUF = 512 * 1024;
    public static final int MAX_SIZE_IOCTRL_BUF = 5 * 1024;

    private final PacketReader pStreamIOHead = new PacketReader();
    private final IoCtrlHeader stIOCtrlHead = new IoCtrlHeader();
    private final PointInfo stAuthHead = new PointInfo();
    private final FrameHeader stFrameHead = new FrameHeader();

    private byte[] dataBuf = null;
    private int bufSize = 0;
    private int dataSize = 0;
    private byte[] tempBuf = null;

    public int getBufSize() {
        return bufSize;
    }

    public byte[] getDataBuf() {
        return dataBuf;
    }

    public int getDataSize() {
        return dataSize;
    }

    public PointInfo getStAuthHead() {
        return stAuthHead;
    }

    public FrameHeader getStFrameHead() {
        return stFrameHead;
    }

    public IoCtrlHeader getStIOCtrlHead() {
        return stIOCtrlHead;
    }

    public byte[] getTempBuf() {
        return tempBuf;
    }

    public PacketReader getpStreamIOHead() {
        return pStreamIOHead;
    }

    /**
     * The buffers only grow, in tiers: a request under 5120 gets 5120 bytes, one under 524288 gets
     * 524288, and anything larger gets exactly its size. For example, requests of 4, 16 and then
     * 6000 allocate 5120 once and later 524288. Each reallocation drops the earlier contents.
     */
    public void requestBuffer(int size) {
        if (size > bufSize) {
            // The test is strict, so a first request of exactly 5120 lands in the 524288 tier.
            if (size < MAX_SIZE_IOCTRL_BUF) {
                dataBuf = new byte[MAX_SIZE_IOCTRL_BUF];
                tempBuf = new byte[MAX_SIZE_IOCTRL_BUF];
                bufSize = MAX_SIZE_IOCTRL_BUF;
            } else if (size < MAX_SIZE_DATA_BUF) {
                dataBuf = new byte[MAX_SIZE_DATA_BUF];
                tempBuf = new byte[MAX_SIZE_DATA_BUF];
                bufSize = MAX_SIZE_DATA_BUF;
            } else {
                dataBuf = new byte[size];
                tempBuf = new byte[size];
                bufSize = size;
            }
            Log.d("JswReadbuffer", "Buffersize=" + bufSize);
        }
    }

    public void setDataSize(int size) {
        dataSize = size;
    }
}
