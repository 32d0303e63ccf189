/*
 * Holds one device found by a LAN search: its raw device ID bytes, model name and IP address text.
 * Each getter returns an empty string in place of null, and the ID is read only up to its first
 * zero byte.
 */
package com.p2p.pppp_api;

public class SearchLAN_Result {
	byte[] dev_id = null;
	String ipaddress = null;
	String modelName = null;

	public SearchLAN_Result() { }

	public SearchLAN_Result(byte[] dev_id) {
		this.dev_id = dev_id;
	}
	
	public SearchLAN_Result(byte[] devid, String ipaddresstxt) {
		this.dev_id = devid;
		this.ipaddress = ipaddresstxt;
	}
	
	public SearchLAN_Result(byte[] dev_id, String modelName,
			String ipaddress) {
		super();
		this.dev_id = dev_id;
		this.modelName = modelName;
		this.ipaddress = ipaddress;
	}

	/**
	 * Cuts the ID at its first zero byte, so bytes "AB\0\0" give "AB"; with no zero byte the whole
	 * array is decoded, using the platform's default charset.
	 */
	private String bytesToString(byte[] devid) {
		int i = 0;
    	for (i = 0; i < devid.length; i++) {
    		if (devid[i] == 0) {
    			break;
    		}
    	}
    	if (i==0)
    		return "";
    	else 
    		return new String(devid, 0, i);
    }
	
	/*
	 * The remote device ID
	 */
	public String getDevId() { 
		if (dev_id == null) 
			return "";
		return bytesToString(dev_id);
	}

	public String getIPAddr() {
		if (ipaddress == null) 
			return "";
		return ipaddress;
	}
	public String getModelName() {
		if (modelName == null)
			return "";
		return modelName;
	}
}
