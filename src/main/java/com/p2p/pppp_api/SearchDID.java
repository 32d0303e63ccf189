package com.p2p.pppp_api;

import android.content.Context;
import android.util.Log;

import app.camera.CameraDevice;
import app.camera.WifiHelper;
import app.device.protocol.ByteUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;

public class SearchDID {
	private static SearchDID mSearchDID = null;
	private static boolean DEBUG;
	private static String TAG = "SearchDID";
	
	private static final int UDP_SERVER_PORT = 7200;
	private static final int MAX_RECEIVE_DEVICES = 100;
	private static final int MAX_RECEIVE_DATA_LENGTH = 124;
	private static final int SOCKET_TIMEOUT = 800;
	private volatile int iRepetition;
	private int iTimeout = SOCKET_TIMEOUT; // default:800ms
	
	private DatagramSocket ds = null;
	private DatagramPacket dp = null;
	private InetAddress packetInetAddress = null;
	private InetAddress socketInetAddress = null;
	private LinkedList<SearchLAN_Result> resultList = new LinkedList<SearchLAN_Result>();
	
	/**
	 * Returns one shared instance and re-reads the broadcast and Wi-Fi addresses on every call, so
	 * the next search uses the current local address.
	 */
	public static SearchDID geInstance(Context ctx) {
		if(mSearchDID == null)
			mSearchDID = new SearchDID();
		
		mSearchDID.initInterAddress(ctx);
		
		return mSearchDID;
	}
	
	public interface searchLANCallback {
		void onFetchDeviceListCompleted(LinkedList<SearchLAN_Result> result);
	}
	/**
	 * UDP broadcast to fill in DeviceId(devid) & Ipaddress
	 * @param repeatTimes - number of search rounds
	 * @param listenerIn - receives the list of found devices
	 * @param plain - send the plain query
	 * @param only_encrypt - send the encrypted query
	 */

	public void searchLAN(int repeatTimes, searchLANCallback listenerIn,  boolean plain , boolean only_encrypt) {
		//defaultly: not get once
		searchLAN(repeatTimes, plain, only_encrypt, listenerIn, false);
	}
	public SearchDID setTimeout(int ms){
		this.iTimeout = ms;
		return this;
	}
	
	public void searchLAN(int repeatTimes, boolean plain , boolean only_encrypt, searchLANCallback listenerIn,  boolean getOnce) {
		if(DEBUG) { Log.d(TAG, "searchLAN(): repeat="+repeatTimes + " get once="+getOnce); }
		
		// The callback receives this same list object, and the next search clears it.
		resultList.clear();
		
		if(DEBUG) { Log.v(TAG, "Open socket UDP "+UDP_SERVER_PORT+" ip:"+(socketInetAddress == null ? "null" : socketInetAddress.getHostAddress())); }
        
        this.iRepetition = repeatTimes;
        // Each round sends the encrypted query before the plain one. With both flags false a round
        // sends nothing.
        while(iRepetition-- > 0 ) {
    		if(only_encrypt) {
    			sendQueryPacket(true); // only_encrypt
    			receiveBoardCastPackage();
    		}
    		if(plain){
    			sendQueryPacket(false); // plain query
    			receiveBoardCastPackage();
    		}
    			
    		// stop after the first round that found a device
    			if(getOnce) {
    				if(resultList.size() > 0) break;
    			}
        }
        
		if(ds != null) {
			ds.close();
			ds = null;
		}
		
		listenerIn.onFetchDeviceListCompleted(resultList);
		if(DEBUG) { Log.d(TAG, "searchLAN(): done! list size="+resultList.size()); }
		
	}
	
	/**
	 * 1. Send query package - queries broadcast packets
	 * 
	 */
	// send udp query
	private void sendQueryPacket(boolean is_encrypt) {
		byte data[];
    	data = getQuery(is_encrypt);
    	dp = new DatagramPacket(data, data.length, this.packetInetAddress, Integer.getInteger("searchdid.port", UDP_SERVER_PORT));
    	// The socket is bound to port 7200, the port the query goes to, so replies arrive on it.
    	// The query is sent only when the socket is opened here. receiveBoardCastPackage closes
    	// the socket after each round, so each query opens a new socket that takes the current
    	// iTimeout.
    	if(ds == null) {
    		try {
				if (socketInetAddress == null)
					ds = new DatagramSocket(UDP_SERVER_PORT);
				else
					ds = new DatagramSocket(UDP_SERVER_PORT, socketInetAddress);
				ds.setSoTimeout(iTimeout);
				ds.setBroadcast(true);
				ds.send(dp);
    		} catch (SocketException e) {
    			Log.e(TAG, "SocketException: Broadcast fail! " + e.getMessage());
    		} catch (IOException e) {
    			Log.e(TAG, "IOException: Sends a datagram packet from this socket fail! " + e.getMessage());
    		}
    	}

		if(DEBUG) { Log.d(TAG, "sendQueryPacket encrypt="+is_encrypt); }
	}
	
	/*
	 * Checksum algorithm
	 */
	private byte[] calcCheckSum(byte[] data) {
    	int temp;
    	byte[] buf_temp = new byte[4];
    	int checksum = 0;
    	// Reads 4-byte words, so the data length must be a multiple of 4 (32 for queries, 124 for
    	// replies) or arraycopy throws.
    	for (int i = 0; i < data.length; i = i + 4) {
        	System.arraycopy(data, i, buf_temp, 0, 4);
        	temp = ByteUtil.readInt(buf_temp, 0);
        	checksum = checksum ^ temp;
    	}
    	// The complement makes a packet that carries its own checksum verify to 0. If the other
    	// words XOR to X, the field holds ~X, X ^ ~X = 0xFFFFFFFF, and its complement is 0.
    	return ByteUtil.intToBytes(~checksum);
	}
	private int calc_checksum(byte[] data) {
		return ByteUtil.readInt(calcCheckSum(data), 0);
	}
	
	/*
	 * @fn getQuery
	 * @desc 1. If encryt ON header is WAI8 OFF header WAI0.
	 *       2. bytes 4-5 represent the length of the entire packet. 
	 *       3. The checksum is computed over the packet and written to bytes 24-27.
	 * @return The search value
	 */
	private byte[] getQuery(boolean is_encrypt) {
    	String queryStr  = is_encrypt ? "WAI8" : "WAI0";
    	byte[] queryByte = queryStr.getBytes();
    	byte[] data = new byte[32];
    	byte[] lengthOfPackage = ByteUtil.shortToBytes((short)data.length);
    	System.arraycopy(queryByte, 0, data, 0, queryByte.length);
    	System.arraycopy(lengthOfPackage, 0, data, 4, lengthOfPackage.length);
    	// Bytes 24-27 are still zero here, so the stored value is the complement of the XOR of the
    	// rest of the packet.
    	byte[] checkSum = calcCheckSum(data);
    	System.arraycopy(checkSum, 0, data, 24, checkSum.length);
    	return data;
	}
	
	/**
	 * Ends a search in progress: no further round starts, and closing the socket ends the
	 * current one's wait for replies.
	 */
	public void cancel() {
		iRepetition = 0;
		DatagramSocket socket = ds;
		if (socket != null)
			socket.close();
	}

	//Initialize the broadcast address of LAN and WIFI IP address
	// (system properties searchdid.address and searchdid.port point the query elsewhere)
	private void initInterAddress(Context ctx) {
		try {
			this.packetInetAddress = InetAddress.getByName(System.getProperty("searchdid.address", "255.255.255.255")); // Broadcast address
			this.socketInetAddress = WifiHelper.getInstance(ctx).getLocalInetAddress();
    	} catch (UnknownHostException e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * 2. Receive the replies to the broadcast query until the socket times out
	 * 
	 */
	// receive udp replies
	private void receiveBoardCastPackage() {
		// Declared outside the loop, so a reply that matches neither header is checked with the
		// previous reply's values.
		String devid = null, modelName = null;
		// Ends only when receive throws. SocketTimeoutException is an IOException, so iTimeout ms
		// without a reply ends the round.
		for (int i = 0; ds != null; i++)
		{
			// A fresh zeroed buffer each time. A shorter reply leaves trailing zeros, which do not
			// change the XOR checksum.
			byte data[] = new byte[MAX_RECEIVE_DATA_LENGTH];
			dp = new DatagramPacket(data, data.length);
			dp.setLength(data.length);
			String ipadr = "";
			String head;
			
			try {
				ds.receive(dp);
				// InetAddress.toString() gives "host/ip". With no host name, this drops the
				// leading slash.
				ipadr = (dp.getAddress() != null) ? dp.getAddress().toString().substring(1) : "unknow";
				if(DEBUG) { Log.v(TAG,"Try:"+i+"/"+MAX_RECEIVE_DEVICES+" IPAddress: "+ipadr+":"+dp.getPort()); }
				
				data = dp.getData();
				head = ByteUtil.bytesToString(data, 0, 4);
				short pktSize = ByteUtil.readShort(data, 4);
				if(DEBUG) { Log.v(TAG, "Receive package size: "+data.length+" head:"+head+" pkt size:"+pktSize);
					if(data.length < 64) {
						Log.d(TAG, " Data overflow, raw:"+Arrays.toString(data)); 
					}
				}
				
				if(head.equals("WAI1")) { // Plain data
					if(calc_checksum(data) == 0) {
						devid = getDeviceId(data);  // Device ID
						modelName = getModelName(data);
						if(DEBUG) { Log.d(TAG, "Found resp, head:"+head+ " DID:"+ devid + " ModelName:" + modelName);}
					} else { Log.w(TAG,"Found resp, checksum error"); }
	            	
		        } else if (head.equals("WAI9")) { // Encryption data
		        	// The checksum is checked over the bytes before they are unmasked.
		        	if(calc_checksum(data) == 0) {
	        			byte e = data[6]; // Encryption password
	        			// Only bytes 16-47 are masked. The 18-byte device ID at 16 is covered, and
	        			// the model name at 48 is read as received.
	        			for (int nn = 16; nn < 48; nn++) { data[nn] ^= e; } // Decrypt data
		        		devid = getDeviceId(data);  // Device ID
		        		modelName = getModelName(data);
		        		if(DEBUG) { Log.d(TAG, "Found encrypt resp, head:"+head +" DID:"+ devid + " ModelName:" + modelName);}
		        	} else { Log.w(TAG,"Found encrypt resp, checksum error"); }
		        	
		        }

				// skip invalid or duplicate DIDs and missing model names
				if (!CameraDevice.isValidDid(devid) || 
						checkDidInContainer(devid) || modelName == null) {
					Log.w(TAG, "Check pattern or in container or model name error.");
				} else {
					resultList.add(new SearchLAN_Result(devid.getBytes(), modelName, ipadr));
					if(DEBUG) { Log.v(TAG, "Saved! DID:"+ devid + " ModelName:" + modelName); }
				}
				
			} catch (IOException e) {
				Log.e(TAG,"IOException: Receive packet fail! " + e.getMessage());
				break;
			} catch(NullPointerException e) {
				Log.e(TAG, "NullPointerException: ds is null?" + (ds==null)+" err="+e.getMessage());
			}
		}
		// Closing here makes the next sendQueryPacket open a new socket and send.
		if(ds != null) {
			ds.close();
			ds = null;
		}
	}
	/**
	 * Compares against each stored result's ID, cut at its first zero byte.
	 */
	private boolean checkDidInContainer(String DID) {
		for (int num = 0; num < resultList.size(); num++) {
			if (DID.equals(resultList.get(num).getDevId()))
				return true;
		}
		return false;
	}
	private String getDeviceId(byte[] data) {
		return ByteUtil.bytesToString(data, 16, 18);
	}
	private String getModelName(byte[] data) {
		int modelNameOffset = 48;
		int modelNameLength = 16;
		return ByteUtil.bytesToString(data, modelNameOffset, modelNameLength);
	}
}
