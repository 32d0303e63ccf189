/*
 * Runs an IP camera over the session BaseDevice opens. On the receive thread, processNextPacket
 * reads one packet from the IOCTRL channel and hands authentication packets to handleAuth and
 * IOCTRL packets, by type, to the event-list, security-code and model-info handlers. The handshake
 * answers the camera's request with data encrypted from the password; on the camera's OK it
 * decrypts into sessionKey, sets authenticated and READY and asks for the stream, and every later
 * send passes sessionKey and authenticated. The stop methods put state back to READY before
 * tearing down, and disconnect runs them before the base disconnect.
 */
package com.zenrelin.device;

import android.util.Log;

import com.syrevio.util.AESCodec;
import com.p2p.pppp_api.JswP2PReadResult;
import com.p2p.pppp_api.P2PCamChannelEnum;
import com.p2p.pppp_api.VelvaLiaAuthTypeEnum;
import com.p2p.pppp_api.VelvaLiaSteamIOTypeEnum;

import app.device.protocol.ByteUtil;
import app.device.protocol.DateUtil;
import app.device.protocol.PlaybackPacket;
import app.device.protocol.StorageInfo2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class IpCamDevice extends BaseDevice implements CameraEventSource
{
    public IpCamDevice(String uid, String alias, String password)
    {
        super(DeviceType.JSW_P2P_DEVICE_IPCAM, uid, alias, password);
    }

    @Override
    public void disconnect()
    {
        // Both stops run first so state is READY again, the only state in which the base
        // disconnect closes the session.
        stopPlayback();
        stopLiveStream();
        authenticated = false;
        super.disconnect();
    }

    public void stopLiveStream()
    {
        if(state == ConnectionState.LIVE_STREAMING)
        {
            // State goes back to READY before the commands, so it stays READY even if one fails;
            // an exception from stopVideo skips stopAudio and the decoder stop.
            state = ConnectionState.READY;
            try
            {
                stopVideo();
                stopAudio();
                decoder.stop();
            }
            catch(DeviceException e)
            {
                handleException(e);
            }
        }
    }

    protected boolean authenticated = false;

    /**
     * Zeroed on every auth request and filled by AES_Decrypt when the camera accepts the password.
     */
    protected byte[] sessionKey = new byte[32];

    private int sequence = 0;

    private final com.syrevio.util.MediaPipeline decoder = new com.syrevio.util.MediaPipeline();

    /**
     * One result object is reused for every read, so each packet overwrites the buffers of the one
     * before.
     */
    private final JswP2PReadResult readResult = new JswP2PReadResult();

    private boolean ptzSupported = false;

    private boolean intercomSupported = false;

    private CameraModel model = CameraModel.UNKW;

    private EventsListener eventsListener = null;

    public void stopPlayback()
    {
        if(state == ConnectionState.PLAYBACK)
        {
            state = ConnectionState.READY;
            try
            {
                // Sends playbackEvent with speed 3, then stops the decoder and clears the event;
                // an exception skips those last two steps.
                sendPlayback(playbackEvent, 3);
                decoder.stop();
                playbackEvent = null;
            }
            catch(DeviceException e)
            {
                handleException(e);
            }
        }
    }

    @Override
    protected boolean processNextPacket()
    {
        try
        {
            // Waits up to 500 ms for a packet; a timeout comes back as a DeviceException with
            // TIMEOUT.
            p2pCmd.readCamData(sessionId,
                    sessionKey,
                    P2PCamChannelEnum.IOCTRL.getType(),
                    readResult,
                    500,
                    authenticated);

            // Packets of any other stream type are dropped and the loop keeps going.
            if(VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType() == readResult.getpStreamIOHead().getStreamType())
            {
                handleAuth(readResult);
            }
            else if(VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType() == readResult.getpStreamIOHead().getStreamType())
            {
                dispatchIoctrl(readResult);
            }

            return true;
        }
        catch(DeviceException e)
        {
            // Timeouts keep the receive loop alive; any other error, including one thrown by
            // handleAuth, reaches errorListener and ends the loop by returning false.
            if(e.getErrorCode() == ErrorCode.TIMEOUT)
            {
                Log.d("JswIpCam", "handleIoctrl Read timeout");
                return true;
            }

            Log.d("JswIpCam", "Recv Ioctrl error=" + e.getMessage());
            if(errorListener != null)
                errorListener.onError(e.getErrorCode());

        }

        return false;
    }

    private void dispatchIoctrl(JswP2PReadResult readResult)
    {
        int type = readResult.getStIOCtrlHead().getIoCtrlType();
        Log.d("JswIpCam", "Get IOCTRL TYPE=" +type);

        // Types other than the three below are logged and ignored.
        switch(type)
        {
            case 0x0b:
                handleEventList(readResult);
                break;

            case 0x16:
                handleResetSecurityCode(readResult);
                break;

            case 6:
                handleModelInfo(readResult);
                break;
        }
    }

    public void stopAudio()
    {
        Log.d("JswIpCam", "Stop audio cmd");
        try
        {
            sendControlCmd(4);
        }
        catch(DeviceException e)
        {
            handleException(e);
        }
    }

    private void stopVideo() throws DeviceException
    {
        Log.d("JswIpCam", "Stop video cmd");
        sendControlCmd(2);
    }

    /**
     * Sent only from handleAuth after a successful handshake, with four zero bytes as payload.
     */
    private void sendStartStream() throws DeviceException
    {
        byte[] buf = new byte[4];

        Arrays.fill(buf, (byte) 0);

        p2pCmd.sendIOCtrl(sessionId,
                sessionKey,
                VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(),
                0x05,
                buf,
                buf.length,
                authenticated);
    }

    /**
     * The first 16 bytes of the camera's challenge are encrypted with the password bytes into
     * secretKey, whose first 16 bytes are sent back; a buffer shorter than 16 bytes makes
     * arraycopy throw.
     */
    private void sendAuthPassword(byte[] buf) throws DeviceException
    {
        byte secretKey[] = new byte[32];
        byte stBuf[] = password.getBytes();
        byte dataBuf[] = new byte[20];

        Arrays.fill(secretKey, (byte) 0);
        System.arraycopy(buf, 0, dataBuf, 0, 16);

        int encrypted = AESCodec.AES_Encrypt(128, dataBuf, 16, stBuf, stBuf.length, secretKey);

        // Only a positive result from AES_Encrypt counts as success; otherwise AUTH_FAIL is
        // reported and nothing is sent.
        if(encrypted > 0)
        {
            Log.d("JswIpCam", "Send password ioctrl");
            p2pCmd.sendIOCtrl(sessionId,
                    sessionKey,
                    VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType(),
                    VelvaLiaAuthTypeEnum.AUTH_TYPE_OK.getType(),
                    secretKey,
                    16, authenticated);
        }
        else
        {
            listener.onConnectFailed(this, ErrorCode.AUTH_FAIL);
        }
    }

    private void handleAuth(JswP2PReadResult readResult) throws DeviceException
    {
        Log.d("JswIpCam", "Handle auth type=" + readResult.getStAuthHead().getAuthType());

        if(VelvaLiaAuthTypeEnum.AUTH_TYPE_REQ.getType() == readResult.getStAuthHead().getAuthType())
        {
            // The old key is wiped before a new handshake so bytes from an earlier session are not
            // reused.
            Arrays.fill(sessionKey, (byte)0);
            sendAuthPassword(readResult.getDataBuf());
        }
        else if(VelvaLiaAuthTypeEnum.AUTH_TYPE_OK.getType() == readResult.getStAuthHead().getAuthType())
        {
            // Replies under 16 bytes, or a failed decrypt, are ignored: authenticated stays false
            // and no callback fires.
            if(readResult.getDataSize() >= 16)
            {
                byte[] stBuf = password.getBytes();
                byte[] dataBuf = new byte[20];

                System.arraycopy(readResult.getDataBuf(), 0, dataBuf, 0, 16);
                boolean decrypted = (AESCodec.AES_Decrypt(128, dataBuf, 16, stBuf, stBuf.length, sessionKey) > 0);
                if(decrypted)
                {
                    Log.d("JswIpCam", "Auth Success");
                    authenticated = true;
                    // Reaching READY here is what later lets disconnect close the session.
                    state = ConnectionState.READY;

                    sendStartStream();
                }
            }
        }
        else if(VelvaLiaAuthTypeEnum.AUTH_TYPE_FAILED.getType() == readResult.getStAuthHead().getAuthType())
        {
            Log.d("JswIpCam", "Auth Fail");
            listener.onConnectFailed(this, ErrorCode.AUTH_FAIL);
        }
    }

    private void sendControlCmd(int type) throws DeviceException
    {
        // Every control command carries a CommandHeader built from sequence as its whole payload.
        app.device.protocol.CommandHeader header = new app.device.protocol.CommandHeader(sequence);
        byte[] buf = header.getBytes();

        p2pCmd.sendIOCtrl(sessionId,
                sessionKey,
                VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(),
                type,
                buf, buf.length,
                authenticated);
    }

    /**
     * Errors are reported, not rethrown; with no errorListener they are only logged.
     */
    private void handleException(DeviceException e)
    {
        Log.d("JswIpCam", "Exception =" + e.getMessage());
        if(errorListener != null)
            errorListener.onError(e.getErrorCode());
    }

    private void handleEventList(JswP2PReadResult readResult)
    {
        Log.d("JswIpCam", "handle get event list");
        // The same list is cleared and refilled on every reply and handed to the listener as is,
        // so a listener must copy any events it keeps.
        events.clear();

        byte[] buf = readResult.getDataBuf();

        // Replies under 12 bytes are dropped without a callback; from 12 bytes up the listener is
        // called even when no event is parsed.
        if(readResult.getDataSize() >= 12)
        {
            // Bytes 0 to 3 hold the event type applied to every event, and byte 10 holds the
            // count.
            int type = ByteUtil.readInt(buf, 0);
            byte channel = buf[9];
            byte eventCount = buf[10];
            int size = (buf[11] & 0xFF);

            Log.d("JswIpCam", "Event Count =" + eventCount);

            // eventCount is a signed byte, so a count above 127 reads as negative and adds no
            // events.
            if(eventCount > 0)
            {
                for(int i = 0; i < eventCount; i++)
                {
                    byte[] arrayOfByte = new byte[8];
                    // Records are 12 bytes from offset 12: 8 date bytes, a level byte, then a
                    // channel byte. With 34 data bytes, record 1 starts at 24 and 24 + 10 = 34
                    // passes the check, so two records are read.
                    int no = 12 + i * (12);

                    if(no + 10 > readResult.getDataSize())
                        break;

                    System.arraycopy(buf, no, arrayOfByte, 0, 8);

                    DateUtil dateAndTime = new DateUtil(arrayOfByte);

                    no += 8;

                    byte b1 = buf[no];
                    no += 1;

                    byte b2 = buf[no];
                    no += 1;

                    // The date comes from DateUtil.toMillis(true); the name, note and label are
                    // discarded by DeviceEvent.
                    DeviceEvent event = new DeviceEvent(EventSourceType.IPCAM, "Cam", "Cam","Cam", new Date(dateAndTime.toMillis(true)));
                    event.setEventType(type);
                    event.setChannel(b2);
                    event.setLevel(b1);

                    events.add(event);
                }
            }

            if(eventsListener != null)
                eventsListener.onEventsReceived(events);
        }
    }

    private void handleResetSecurityCode(JswP2PReadResult readResult)
    {
        Log.d("JswIpCam", "handleResetSecurityCode response");

        // Replies shorter than 2 bytes are ignored.
        if(readResult.getDataSize() >= 2)
        {
            byte[] data_buf = readResult.getDataBuf();
            Log.d("JswIpCam", "Get Data " + data_buf[0]);

            switch(data_buf[0])
            {
                case 1:
                    break;
            }
        }
    }

    public void sendPlayback(DeviceEvent event, int speed) throws DeviceException
    {
        // The packet is built from the event's channel and type, the speed and the event timestamp
        // in milliseconds; a null event throws NullPointerException.
        byte[] buf = PlaybackPacket.build(event.getChannel(), event.getEventType(), speed, event.getTimestamp().getTime());

        p2pCmd.sendIOCtrl(
                sessionId,
                sessionKey,
                VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(),
                0x07,
                buf,
                buf.length,
                authenticated);
    }

    private void handleModelInfo(JswP2PReadResult readResult)
    {
        StorageInfo2 modelInfo = new StorageInfo2();
        modelInfo.parse(readResult.getDataBuf(), 0);
        String model = modelInfo.getHardwareIdHex();
        // The hardware id hex string serves as the type name, with the uid as a second clue; the
        // feature flags are set before onModelReady fires.
        this.model = CameraModel.parse(getUid(), model);
        ptzSupported = CameraModel.supportsPtz(this.model);
        intercomSupported = CameraModel.supportsIntercom(this.model);

        Log.d("JswIpCam", "Model=" + model);

        if(ptzSupported)
            Log.d("JswIpCam", "Support PTZ");

        if(intercomSupported)
            Log.d("JswIpCam", "Support Intercom");

        if(listener != null)
            listener.onModelReady(this);
    }

    DeviceEvent playbackEvent = null;

    private final List<DeviceEvent> events = new ArrayList<>();
}
