/*
 * Holds one peer-to-peer session for a device. connect starts a SearchThread that opens a session
 * through JswP2PCmd, checks it and tells the DeviceListener. It then starts a RecvThread that
 * keeps calling the subclass's processNextPacket while connected is true and that call returns
 * true. The connected flag, sessionId, state and both thread fields are shared by the caller and
 * these threads, and subclasses must move state to READY before disconnect will close the session.
 */
package com.zenrelin.device;

import android.util.Log;

import com.p2p.pppp_api.JswP2PCmd;

public abstract class BaseDevice implements Device
{
    /**
     * Each value goes through its setter; only uid and password end up stored.
     */
    public BaseDevice(DeviceType type, String uid, String alias, String password)
    {
        setDeviceType(type);
        setAlias(alias);
        setUid(uid);
        setPassword(password);
    }

    // The device type is not stored.
    public void setDeviceType(DeviceType type)
    {
    }

    // The alias is not stored.
    public void setAlias(String alias) {
    }

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }


    public void connect(DeviceListener listener)
    {
        Log.d("JswP2PDevice", "Connect");
        // The listener is replaced even when no new search starts, so a repeated connect only
        // swaps the callback target.
        this.listener = listener;

        // A search starts only when none is running and the state is still NULL; otherwise the
        // call does nothing more.
        if(searchThread == null)
        {
            if (ConnectionState.NULL == state)
            {
                Log.d("JswP2PDevice", "Start search device");
                searchThread = new SearchThread(10);
                searchThread.start();
            }
        }
    }

    class SearchThread extends Thread
    {
        int retries = 2;

        SearchThread(int retries)
        {
            this.retries = retries;
        }

        @Override
        public void run()
        {
            super.run();
            openSession(retries);
            // Clearing the field once openSession returns, whether it succeeded or not, lets a
            // later connect start a fresh search.
            searchThread = null;
        }
    }

    public void disconnect()
    {
        // In NULL, LIVE_STREAMING or PLAYBACK nothing happens, which is why IpCamDevice returns to
        // READY before calling this.
        if(ConnectionState.READY == state)
        {
            p2pCmd.disconnect(sessionId);

            state = ConnectionState.NULL;

            // Clearing connected before the join ends RecvThread's loop after its current
            // processNextPacket call, so join waits at most for that one read.
            connected = false;
            if(recvThread != null)
            {
                recvThread.stopAndJoin();
            }
        }
    }

    protected boolean openSession(int retries)
    {
        Log.d("JswP2PDevice", "P2P connect");

        int sessionId;

        try
        {
            sessionId = p2pCmd.connect(uid);
        }
        catch(DeviceException e)
        {
            Log.d("JswP2PDevice", "Connect fail = " + e.getMessage());
            if(listener != null)
            {
                listener.onConnectFailed(this, e.getErrorCode());
            }
            return false;
        }

        Log.d("JswP2PDevice", "Check session info");
        // A null check result counts as an unusable session: it is closed and SESSION_CHECK_FAIL
        // reported.
        if(p2pCmd.check(sessionId) == null)
        {
            p2pCmd.disconnect(sessionId);
            if(listener != null)
                listener.onConnectFailed(this, ErrorCode.SESSION_CHECK_FAIL);
            return false;
        }

        Log.d("JswP2PDevice", "Connect session=" + sessionId);
        // onConnected fires before sessionId and the receive thread are set, so code run inside it
        // still sees the old sessionId.
        if(listener != null)
            listener.onConnected(this);

        // connected must be true before the thread starts, or its loop would end on the first
        // test.
        connected = true;
        this.sessionId = sessionId;
        recvThread = new RecvThread();
        recvThread.start();
        return true;
    }

    /**
     * Returns true to keep reading or false to end the receive loop.
     */
    protected abstract boolean processNextPacket();

    private String uid;

    protected String password;

    /**
     * Stays -1 until a session has been opened.
     */
    protected int sessionId = -1;

    private boolean connected = false;

    protected ConnectionState state = ConnectionState.NULL;

    protected final JswP2PCmd p2pCmd = new JswP2PCmd();

    protected ErrorListener      errorListener = null;

    DeviceListener        listener = null;

    SearchThread          searchThread = null;

    RecvThread recvThread = null;

    class RecvThread extends Thread
    {
        /**
         * Blocks until the thread ends without interrupting it, so connected must already be
         * false; an interrupt abandons the wait.
         */
        public void stopAndJoin()
        {
            Log.d("JswP2PDevice", "stopRecvIoctrlThread Entry");

            try
            {
                if(isAlive())
                {
                    try
                    {
                        join();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (NullPointerException e)
            {
                //NOP
            }

            Log.d("JswP2PDevice", "stopThread Exit");
        }

        @Override
        public void run()
        {
            super.run();

            Log.d("JswP2PDevice", "Enter Ioctrl thread");

            while(connected && processNextPacket());

            // Cleared when the loop ends so a later disconnect does not join a finished thread.
            recvThread = null;
            Log.d("JswP2PDevice", "Leave Ioctrl thread");
        }
    }

}
