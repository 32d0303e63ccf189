/*
 * Stand-in for the CS2 Network PPPP SDK (native library behind JNI) and the network it reaches,
 * neither of which is to be had here. In-process and not a camera: PPPP_Connect(did, ...) opens a
 * session to the camera end that a test or a try attached for that DID with attach(did, end); bytes
 * the app writes on a channel go to that end, and PPPP_Read returns only what the end wrote back on
 * that channel. Return codes are the SDK's (ERROR_PPPP_*).
 */
package com.p2p.pppp_api;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PPPP_APIs {
    public static final int ERROR_PPPP_SUCCESSFUL = 0;
    public static final int ERROR_PPPP_NOT_INITIALIZED = -1;
    public static final int ERROR_PPPP_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPPP_TIME_OUT = -3;
    public static final int ERROR_PPPP_INVALID_ID = -4;
    public static final int ERROR_PPPP_INVALID_PARAMETER = -5;
    public static final int ERROR_PPPP_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPPP_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPPP_SESSION_CLOSED_CALLED = -14;

    /** Version of this stand-in, shown where the app shows the SDK's API version. */
    public static int ms_verAPI = 0x01000000;

    /** The camera side of the sessions to one DID, given by a test or a try. */
    public interface CameraEnd {
        /** A session to this end was opened. */
        default void onOpen(Link link) {
        }

        /** The app wrote data on channel of the session that link belongs to. */
        void onWrite(Link link, int channel, byte[] data);
    }

    /** The camera end's handle on one session: it writes back to the app and closes. */
    public static final class Link {
        private final ByteArrayOutputStream[] channels = new ByteArrayOutputStream[8];
        private final CameraEnd end;
        private boolean closedRemote;
        private boolean closedCalled;

        Link(CameraEnd end) {
            this.end = end;
            for (int i = 0; i < channels.length; i++)
                channels[i] = new ByteArrayOutputStream();
        }

        /** Bytes the app's PPPP_Read on channel gets next. */
        public synchronized void write(int channel, byte[] data) {
            channels[channel].write(data, 0, data.length);
            notifyAll();
        }

        /** The camera closes the session: the app's reads and writes get SESSION_CLOSED_REMOTE. */
        public synchronized void close() {
            closedRemote = true;
            notifyAll();
        }

        synchronized void closeCalled() {
            closedCalled = true;
            notifyAll();
        }

        synchronized int read(int channel, byte[] buf, int[] size, int timeoutMs) {
            int want = size[0];
            ByteArrayOutputStream pending = channels[channel];
            long deadline = System.currentTimeMillis() + timeoutMs;
            try {
                for (long left = timeoutMs; pending.size() < want && !closedRemote && !closedCalled && left > 0;
                        left = deadline - System.currentTimeMillis())
                    wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] all = pending.toByteArray();
            int n = Math.min(want, all.length);
            System.arraycopy(all, 0, buf, 0, n);
            pending.reset();
            pending.write(all, n, all.length - n);
            size[0] = n;
            if (n == want)
                return ERROR_PPPP_SUCCESSFUL;
            if (closedCalled)
                return ERROR_PPPP_SESSION_CLOSED_CALLED;
            return closedRemote ? ERROR_PPPP_SESSION_CLOSED_REMOTE : ERROR_PPPP_TIME_OUT;
        }
    }

    private static final Map<String, CameraEnd> ends = new ConcurrentHashMap<>();
    private static final Map<Integer, Link> sessions = new ConcurrentHashMap<>();
    private static final AtomicInteger nextHandle = new AtomicInteger();
    private static volatile boolean initialized;

    /** Puts end on line for did (null takes it off); sessions already open stay. */
    public static void attach(String did, CameraEnd end) {
        if (end == null)
            ends.remove(did);
        else
            ends.put(did, end);
    }

    /**
     * The parameter is ignored here, while the SDK reads its server string from it.
     */
    public static synchronized int PPPP_Initialize(byte[] parameter) {
        if (initialized)
            return ERROR_PPPP_ALREADY_INITIALIZED;
        initialized = true;
        return ERROR_PPPP_SUCCESSFUL;
    }

    public static synchronized int PPPP_DeInitialize() {
        if (!initialized)
            return ERROR_PPPP_NOT_INITIALIZED;
        for (Integer handle : sessions.keySet())
            PPPP_Close(handle);
        initialized = false;
        return ERROR_PPPP_SUCCESSFUL;
    }

    /** Opens a session to the end attached for did; returns its handle, or an error below 0. */
    public static int PPPP_Connect(String did, byte bEnableLanSearch, int udpPort) {
        // bEnableLanSearch and udpPort are ignored here, while the SDK uses them for LAN search
        // and its UDP port.
        if (!initialized)
            return ERROR_PPPP_NOT_INITIALIZED;
        CameraEnd end = did == null ? null : ends.get(did);
        if (end == null)
            return ERROR_PPPP_INVALID_ID;
        Link link = new Link(end);
        int handle = nextHandle.getAndIncrement();
        sessions.put(handle, link);
        end.onOpen(link);
        return handle;
    }

    /** Breaks connects in progress; here a connect never waits, so there is none to break. */
    public static int PPPP_Connect_Break() {
        return ERROR_PPPP_SUCCESSFUL;
    }

    /**
     * Nothing is filled into session, while the SDK reports the session's socket, addresses and
     * mode there.
     */
    public static int PPPP_Check(int handle, st_PPPP_Session session) {
        Link link = sessions.get(handle);
        if (link == null)
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        synchronized (link) {
            return link.closedRemote ? ERROR_PPPP_SESSION_CLOSED_REMOTE : ERROR_PPPP_SUCCESSFUL;
        }
    }

    public static int PPPP_Close(int handle) {
        Link link = sessions.remove(handle);
        if (link == null)
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        link.closeCalled();
        return ERROR_PPPP_SUCCESSFUL;
    }

    /** Returns the count written, or an error below 0. */
    public static int PPPP_Write(int handle, byte channel, byte[] data, int size) {
        Link link = sessions.get(handle);
        if (link == null)
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        if (channel < 0 || channel >= link.channels.length || size < 0 || size > data.length)
            return ERROR_PPPP_INVALID_PARAMETER;
        synchronized (link) {
            if (link.closedRemote)
                return ERROR_PPPP_SESSION_CLOSED_REMOTE;
        }
        byte[] copy = new byte[size];
        System.arraycopy(data, 0, copy, 0, size);
        link.end.onWrite(link, channel, copy);
        return size;
    }

    /**
     * Waits up to timeoutMs for size[0] bytes on channel and sets size[0] to the count read: 0 when
     * all came, else TIME_OUT or the close that ended the wait.
     */
    public static int PPPP_Read(int handle, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Link link = sessions.get(handle);
        if (link == null) {
            size[0] = 0;
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        if (channel < 0 || channel >= link.channels.length || size[0] < 0 || size[0] > buf.length) {
            size[0] = 0;
            return ERROR_PPPP_INVALID_PARAMETER;
        }
        return link.read(channel, buf, size, timeoutMs);
    }
}
