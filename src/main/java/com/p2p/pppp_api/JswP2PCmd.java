/*
 * Wraps the PPPP native session calls for a camera device: a lazily run global setup, connect and
 * close by handle, reading framed stream packets and sending IO control packets. Every packet
 * starts with a 4-byte head carrying the type and payload size, followed by a 16-byte sub-header
 * and then the data. When encryption is on, the sub-header is processed as one AES-128 block with
 * the caller's key. The data after it is XORed with a one-byte key held in that sub-header.
 * readToBuffer underlies every read, and the static isInitialized flag is shared by all instances.
 */
package com.p2p.pppp_api;

import android.util.Log;

import com.syrevio.util.AESCodec;
import com.zenrelin.device.ErrorCode;
import com.zenrelin.device.DeviceException;

import app.device.protocol.FrameHeader;
import app.device.protocol.IoCtrlHeader;
import app.device.protocol.ByteUtil;
import app.device.protocol.PacketReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class JswP2PCmd {
    /**
     * Passed as bytes to PPPP_Initialize each time the native setup runs.
     */
    private static final String INIT_P2P_PARAM = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";
    static boolean isInitialized = false;
    private static final String TAG = "JswP2PCm";
    /**
     * This key is written into byte 8 of the next encrypted IO control packet. Each such send
     * replaces it with that packet's byte 0 XOR the key just used.
     */
    byte m_nextXorKeyForIO = 2;
    byte m_nextXorKeyForAudio = 3;

    public static void deInitialize() {
        // A no-op unless setup has run. Afterwards, the next initialize call runs the native setup
        // again.
        if (isInitialized) {
            PPPP_APIs.PPPP_DeInitialize();
            AESCodec.AES_Deinit();
            isInitialized = false;
        }
    }

    public static void initialize() {
        // connect calls this on every attempt, so the flag keeps the native setup to once per
        // initialized period.
        if (!isInitialized) {
            PPPP_APIs.PPPP_Initialize(INIT_P2P_PARAM.getBytes());
            AESCodec.AES_Init();
            isInitialized = true;
        }
    }

    /**
     * Fills dataBuf[0, readSize) through repeated PPPP_Read calls. Each call asks for the
     * remaining byte count, receives into tmpBuf and reports the actual count through
     * readDataSize[0]. That many bytes are then appended at tempReadSize.
     */
    private void readToBuffer(int sessionHandle, byte channel, byte[] dataBuf, byte[] tmpBuf, int readSize, int timeout) throws DeviceException {
        int timeoutCount = 0;
        int tempReadSize = 0;
        int returnSize = -1;
        int[] readDataSize = new int[1];

        while (tempReadSize < readSize) {
            readDataSize[0] = readSize - tempReadSize;

            returnSize = PPPP_APIs.PPPP_Read(sessionHandle, channel, tmpBuf, readDataSize, timeout);

            try {
                // If the reported count would run past dataBuf, arraycopy throws. The read stops
                // with only a log entry.
                System.arraycopy(tmpBuf, 0, dataBuf, tempReadSize, readDataSize[0]);
            } catch (Exception e) {
                Log.e("read AV data", "out of buffer size");
                break;
            }

            tempReadSize += readDataSize[0];

            // Return 0 resets the counter and -3 adds one timeout. Ten consecutive timeouts, with
            // no successful read in between, throw TIMEOUT.
            if (returnSize == 0) {
                timeoutCount = 0;
            } else if (returnSize == -3) {
                // Read timeout
                timeoutCount++;
            } else {
                // Any other code ends the loop with what was read so far. The checks below turn
                // -11 through -14 into exceptions; other codes return quietly with a partial
                // buffer.
                break;
            }

            if (timeoutCount >= 10) {
                throw new DeviceException(ErrorCode.TIMEOUT, "Read Timeout");
            }
        }

        if (returnSize == -13) {
            throw new DeviceException(ErrorCode.SESSION_CLOSED_TIMEOUT, "Read Timeout");
        }
        if (returnSize == -12) {
            throw new DeviceException(ErrorCode.SESSION_CLOSED_REMOTE, "Session closed remote");
        }
        if (returnSize == -14) {
            throw new DeviceException(ErrorCode.SESSION_CLOSED_CALLED, "Session closed called");
        }
        if (returnSize == -11) {
            throw new DeviceException(ErrorCode.INVALID_SESSION_HANDLE, "Invalid session handle");
        }
    }

    /**
     * 组装发往 Gateway 的认证信息，始终返回 true
     */
    public static boolean sendGatewayAuthInfo(int handle, String authInfo, boolean isReply) {
        // The header plus payload must fit this 256-byte buffer, or put throws
        // BufferOverflowException. The header is a little-endian int with the command in the top
        // byte and the length in the low bits. For example, a 32-byte reply gives the bytes 0x20,
        // 0x00, 0x00 and then the command byte.
        ByteBuffer sendBuffer = ByteBuffer.allocate(256);
        sendBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byte bCMD = P2PGatewayCmdEnum.AUTH_INFO.getType();
        int nTmpSize = 0;

        if(isReply) {
            final byte[] pCmd = authInfo.getBytes();
            // A reply is framed only when its byte length is a multiple of 16, the AES block size.
            // Otherwise the buffer stays empty and the write below carries zero bytes.
            if(pCmd.length % 16 == 0) {
                int lSendLen = (bCMD << 24) + pCmd.length;
                sendBuffer.putInt(lSendLen);
                sendBuffer.put(pCmd, nTmpSize, pCmd.length);
            }
        } else {
            // The length field always says 16, whatever authInfo holds. authInfo.length() is used
            // as the byte count copied from getBytes().
            int sendLen = (bCMD << 24) + 16;
            sendBuffer.putInt(sendLen);
            sendBuffer.put(authInfo.getBytes(), nTmpSize, authInfo.length());
        }
        // Only position() bytes are sent, which is the header plus the payload, not the whole
        // 256-byte array.
        PPPP_APIs.PPPP_Write(handle, P2PGatewayChannelEnum.IOCTRL.getType(), sendBuffer.array(), sendBuffer.position());
        return true;
    }

    /**
     * 解密数据
     */
    void DecryptData(byte[] data, int size, byte key)
    {
        // XOR is its own inverse, so the same pass both encrypts and decrypts; a key of 0 leaves
        // the data unchanged.
        for (int i = 0; i < size; i++)
        {
            data[i] ^= (key & 0xff);
        }
    }

    /**
     * 解密数据包
     */
    int DecryptPacket(int type, byte[] data, int size, byte[] key) {
        // Passes the first 16 bytes to AES_Decrypt as one block with a 16-byte key, then copies
        // size bytes of output back, so callers pass a size of 16. When the native call reports 0
        // or less, it returns -2 and leaves data untouched.
        byte[] input = new byte[size];
        byte[] output = new byte[size * 2];

        System.arraycopy(data, 0, input, 0, size);
        int nTempSize = AESCodec.AES_Decrypt(128, input, 16, key, 16, output);
        if (nTempSize <= 0) {
            return -2;
        } else {
            System.arraycopy(output, 0, data, 0, size);
            return 0;
        }
    }

    /**
     * 数据包加密
     */
    void EncryptPacket(byte[] data, int size, byte[] key) {
        // Packets shorter than the 4-byte head plus the 16-byte sub-header are left as they are.
        if (size < 20)
            return;

        PacketReader pHead = new PacketReader();
        pHead.load(data);
        VelvaLiaSteamIOTypeEnum type = VelvaLiaSteamIOTypeEnum.getInstance(pHead.getStreamType());
        switch (type) {
            case SIO_TYPE_IOCTRL:
                IoCtrlHeader pCtrlHead = new IoCtrlHeader();
                pCtrlHead.parse(data, 4);
                if (pCtrlHead.getDataLength() > 0) {
                    // Byte 8, the sub-header's key slot, receives the current key, and the data
                    // bytes from offset 20 are XORed with it. The next key is byte 0 XOR this key;
                    // for example, byte 0 = 0x18 with key 0x02 gives 0x1A.
                    data[8] = m_nextXorKeyForIO;
                    m_nextXorKeyForIO = (byte) ((data[0] ^ (data[8] & 0xff)) & 0xff);
                    for (int i = 20; i < (pCtrlHead.getDataLength() + 20); i++) {
                        data[i] ^= (data[8] & 0xff);
                    }
                }
                break;
            case SIO_TYPE_AUDIO:
                FrameHeader pFrameHead = new FrameHeader();
                pFrameHead.parse(data, 4);
                if (pFrameHead.getDataLength() > 0) {
                    // Audio always uses key 0, so the XOR loop leaves audio bytes as they were.
                    // The derived key goes to m_nextXorKeyForAudio.
                    data[8] = (byte)0;
                    m_nextXorKeyForAudio = (byte) ((data[0] ^ (data[8] & 0xff)) & 0xff);
                    for (int i = 20; i < (pFrameHead.getDataLength() + 20); i++) {
                        data[i] ^= (data[8] & 0xff);
                    }
                }
                break;
        }

        // Bytes 4 to 19, the sub-header including the key byte, are AES-encrypted as one block and
        // written back. The key must already be in byte 8, because readCamData decrypts the
        // sub-header first and then reads that key to undo the XOR. If AES_Encrypt returns 0 or
        // less, the sub-header stays in clear.
        byte[] input = new byte[32];
        byte[] output = new byte[16];
        Arrays.fill(input, (byte) 0);
        System.arraycopy(data, 4, output, 0, 16);
        int nEncSize = AESCodec.AES_Encrypt(128, output, 16, key, 16, input);
        if (nEncSize > 0) {
            System.arraycopy(input, 0, data, 4, 16);
        }
    }

    /**
     * 检查状态
     */
    public st_PPPP_Session check(int handle) {
        st_PPPP_Session session = new st_PPPP_Session();
        // Returns the filled session only when PPPP_Check returns 0; any other code gives null.
        if(PPPP_APIs.PPPP_Check(handle, session) == 0)
            return session;
        return null;
    }

    /**
     * 连接
     */
    public int connect(String uid) throws DeviceException {
        // Runs the native setup on the first connect, and again after a deInitialize.
        initialize();
        //通过连接uid来获取Session Handle，成功时返回>=0，失败返回<0
        int ret = PPPP_APIs.PPPP_Connect(uid, (byte)1, 0);
        if (ret < 0) {
            if (ret == -4 || ret == -8)
                throw new DeviceException(ErrorCode.NO_SUCH_DEVICE, "Connect fail");
            else if(ret == -6)
                throw new DeviceException(ErrorCode.DEVICE_NOT_ONLINE, "Connect fail");
            else
                throw new DeviceException(ErrorCode.CONNECT_FAIL, "Connect fail");
        }
        return ret;
    }

    /**
     * 断开连接
     */
    public void disconnect(int handle) {
        PPPP_APIs.PPPP_Close(handle);
    }


    /**
     * 读取摄像头数据
     */
    public void readCamData(int handle, byte[] key, byte channel, JswP2PReadResult result, int timeout, boolean isEnc) throws DeviceException {
        // Buffers are reused across calls. dataSize is reset to 0 first, so every early return
        // (unknown type, failed decrypt, oversized length) leaves a result with no data.
        if(result == null)
            return;
        result.setDataSize(0);

        byte readKey = 0;
        int type;

        // read head
        result.requestBuffer(4);
        // Every read lands at offset 0 of dataBuf and overwrites the previous piece. Each header
        // is therefore parsed into its holder object before the next read.
        readToBuffer(handle, channel, result.getDataBuf(), result.getTempBuf(), 4, timeout);
        result.getpStreamIOHead().load(result.getDataBuf());
        Log.d(TAG, "StreamT Type=" + result.getpStreamIOHead().getStreamType() + " Size=" + result.getpStreamIOHead().getPayloadSize());

        // read payload
        int readSize = 0;
        type = result.getpStreamIOHead().getStreamType();
        if (VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType() == type) {
            // The auth sub-header is never decrypted, and its data is the rest of the payload; for
            // example, a payload size of 48 leaves 32 data bytes.
            result.requestBuffer(16);
            readToBuffer(handle, channel, result.getDataBuf(), result.getTempBuf(), 16, timeout);
            result.getStAuthHead().parse(result.getDataBuf());
            readSize = result.getpStreamIOHead().getPayloadSize() - 16;
        } else if (VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType() == type) {
            result.requestBuffer(16);
            readToBuffer(handle, channel, result.getDataBuf(), result.getTempBuf(), 16, timeout);
            if (isEnc) {
                // Decryption comes first because the length and key fields can only be read after
                // the AES step.
                int returnSize = DecryptPacket(result.getpStreamIOHead().getStreamType(), result.getDataBuf(), 16, key);
                if (returnSize < 0){
                    return;
                }
            }
            result.getStIOCtrlHead().parse(result.getDataBuf(), 0);
            readSize = result.getStIOCtrlHead().getDataLength();
            readKey = result.getStIOCtrlHead().getKey();
        } else if (VelvaLiaSteamIOTypeEnum.SIO_TYPE_VIDEO.getType() == type || VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUDIO.getType() == type) {
            result.requestBuffer(16);
            readToBuffer(handle, channel, result.getDataBuf(), result.getTempBuf(), 16, timeout);
            if (isEnc) {
                int returnSize = DecryptPacket(result.getpStreamIOHead().getStreamType(), result.getDataBuf(), 16, key);
                if(returnSize < 0){
                    return;
                }
            }
            result.getStFrameHead().parse(result.getDataBuf(), 0);
            readSize = result.getStFrameHead().getDataLength();
            readKey = result.getStFrameHead().getKey();
        } else {
            return;
        }

        Log.d(TAG, "Read data =" + readSize);
        // The declared data length must fit in the payload after the 16-byte sub-header; for
        // example, a payload of 100 allows at most 84 data bytes. Auth packets meet this by
        // construction.
        if (readSize > result.getpStreamIOHead().getPayloadSize() - 16) {
            Log.e(TAG, "Data size exceeds payload size");
            return;
        }
        if (readSize > 0) {
            // requestBuffer may swap in larger arrays and drop the raw header bytes, which have
            // already been parsed by then.
            result.requestBuffer(readSize);
            readToBuffer(handle, channel, result.getDataBuf(), result.getTempBuf(), readSize, timeout);
            if (isEnc) {
                if(type != VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType()) {
                    // Non-auth data is XORed with the one-byte key from its sub-header, while auth
                    // data stays as received.
                    DecryptData(result.getDataBuf(), readSize, readKey);
                }
            }
        }

        result.setDataSize(readSize);
    }

    /**
     * 获取 Gateway IO 控制信息
     */
    public int readGatewayIoCtrl(int handle, P2PGatewayChannelEnum channel, int timeout) throws DeviceException {
        // Reads exactly 4 bytes from the gateway channel and returns them as one little-endian
        // int.
        int readSize = 4;
        byte[] dataBuf = new byte[readSize];
        byte[] tmpBuf = new byte[readSize];
        readToBuffer(handle, channel.getType(), dataBuf, tmpBuf, readSize, timeout);
        ByteBuffer byteBuffer = ByteBuffer.wrap(dataBuf);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer.getInt();
    }

    /**
     * 发送 IO 控制信息
     */
    public void sendIOCtrl(int handle, byte[] key, int type, int command, byte[] args, int arg_len, boolean isEnc) throws DeviceException {
        // encode
        int sendLen = arg_len + 20;
        // A packet is the 4-byte head, then the 16-byte sub-header, then the args. For example, an
        // arg_len of 8 gives a 28-byte packet with 24 declared in the head.
        byte[] sendBuf = new byte[sendLen];
        Arrays.fill(sendBuf, (byte) 0);

        // head
        int lSendLen = (arg_len + 16);
        byte[] pTmp = ByteUtil.intToBytes(lSendLen);
        System.arraycopy(pTmp, 0, sendBuf, 0, 4);
        // Byte 3 of the head is overwritten with the stream type, so the length keeps only the
        // other three bytes of the intToBytes output.
        sendBuf[3] = (byte)type;

        // payload
        sendBuf[4] = (byte) command;
        // The command is stored low byte first in bytes 4 and 5. The argument length goes in bytes
        // 6 and 7 only when args is non-null; with null args those bytes stay 0 while sendLen
        // still counts arg_len.
        sendBuf[5] = (byte) (command >>> 8);
        if (args != null) {
            sendBuf[6] = (byte) arg_len;
            sendBuf[7] = (byte) (arg_len >>> 8);
            System.arraycopy(args, 0, sendBuf, 20, arg_len);
        }

        if (isEnc) {
            if(type != VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType()) {
                // AUTH-type packets go out as built, and every other type gets the XOR and AES
                // steps of EncryptPacket.
                EncryptPacket(sendBuf, sendLen, key);
            }
        }
        // The packet always goes on the camera IOCTRL channel, and ErrorCode.throwIfFailed judges
        // the native return.
        ErrorCode.throwIfFailed((PPPP_APIs.PPPP_Write(handle, P2PCamChannelEnum.IOCTRL.getType(), sendBuf, sendLen)));
    }
}
