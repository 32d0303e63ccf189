/*
 * Maps numeric ioctrl response codes and connection and status codes to their constant names; any
 * other code comes back as its decimal string, e.g. 42 gives "42".
 */
package com.velvalia.app02hd;

public class IoctrlCodeNames {

	/**
	 * Map ioctrl code to its name
	 */
	public static String codeToName(Integer code) {
		String ret;
		// The switch unboxes code, so a null argument throws NullPointerException.
		switch (code) {
			case 6:
				ret = "IOCTRL_TYPE_DEVINFO_RESP";
				break;
			case 101:
				ret = "IOCTRL_TYPE_GET_ONET_DEVINFO_RESP";
				break;
			case 192:
				ret = "IOCTRL_TYPE_VIDEO_START_RESP";
				break;
			case 193:
				ret = "IOCTRL_TYPE_VIDEO_STOP_RESP";
				break;
			case 194:
				ret = "IOCTRL_TYPE_AUDIO_START_RESP";
				break;
			case 195:
				ret = "IOCTRL_TYPE_AUDIO_STOP_RESP";
				break;
			case 196:
				ret = "IOCTRL_TYPE_SPEAKER_START_RESP";
				break;
			case 197:
				ret = "IOCTRL_TYPE_SPEAKER_STOP_RESP";
				break;
			/* Network status */
			case 5000:
				ret = "CONN_INFO_UNKNOWN";
				break;
			// Codes 5000 to 5006 and 5099 are connection states; EventTimelineHelper treats 5001
			// up to 5098 as still connecting.
			case 5001:
				ret = "CONN_INFO_CONNECTING";
				break;
			case 5002:
				ret = "CONN_INFO_NO_NETWORK";
				break;
			case 5099:
				ret = "CONN_INFO_CONNECTED";
				break;
			case 5003:
				ret = "CONN_INFO_CONNECT_WRONG_DID";
				break;
			case 5004:
				ret = "CONN_INFO_CONNECT_WRONG_PWD";
				break;
			case 5005:
				ret = "CONN_INFO_CONNECT_FAIL";
				break;
			case 5006:
				ret = "CONN_INFO_SESSION_CLOSED";
				break;
			case 5111:
				ret = "STATUS_INFO_AV_ONLINENUM";
				break;
			case 5112:
				ret = "STATUS_INFO_AV_RESOLUTION";
				break;
			case 5113:
				ret = "STATUS_INFO_CAM_INDEX_FROM_DEV";
				break;
			case 5114:
				ret = "STATUS_INFO_REMOTE_RECORDING";
				break;
			case 5210:
				ret = "OM_GET_ONE_PIC_FROM_STREAM";
				break;
			case 5211:
				ret = "OM_IOCTRL_RECORD_PLAY_END";
				break;
			case 5212:
				ret = "OM_SHOW_DEVICE_VIDEO";
				break;
			case 5213:
				ret = "OM_SHOW_OFFLINE_PIC";
				break;
			case 5214:
				ret = "OM_GET_ONE_PIC_TIMEOUT";
				break;
			// Unknown codes fall back to the number itself, so a non-null code never yields null.
			default:
				ret = code.toString();
				break;
		}
		return ret;
	}

}
