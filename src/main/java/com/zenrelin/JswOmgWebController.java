/*
 * Wraps an HTTP/XML web service that logs in a web account, enrolls a device ID and reads that
 * device's cloud-storage status, and builds page URLs that carry the resulting credentials.
 * login() stores the stripped account and its encrypted form as userId. A LoginThread then calls
 * refreshOtp, which stores the server's OTP in token and reports through the WebCallback, and
 * startEnroll() runs enrollDid the same way on an EnrollThread. The requests and URL builders all
 * read the shared userId, token, deviceId, accountName and encryptedPassword fields, so login and
 * the setters must run first for them to hold values. Every request goes through fetchXml, and
 * each caller turns its null result into its own failure value.
 */
package com.zenrelin;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.util.Log;

import com.lorsatec.utility.AesEncryptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JswOmgWebController {
	/**
	 * Set only through the setters and used by the DID-list, enroll and login-page URLs; these are
	 * separate from webAccount and webPassword, which login stores.
	 */
	private String accountName, password;
	private String deviceId = "";
	private String model = "";
	/**
	 * OTP from the last successful refreshOtp; it is empty until then, and login() and clear()
	 * empty it again.
	 */
	private String token = "";
	private String webAccount = "";
	private String webPassword = "";
	/**
	 * Encrypted form of the space-stripped web account, set by login and sent as the uid
	 * parameter.
	 */
	private String userId = "";
	/**
	 * Kept in step with password by setPassword; it is "" when the password is null.
	 */
	private String encryptedPassword = "";
	private WebCallback callback = null;
	/**
	 * Non-null while a login runs; the thread sets it back to null at the end of run, which lets
	 * the next login() start.
	 */
	private LoginThread loginThread = null;
	private EnrollThread enrollThread = null;

	/**
	 * Runs refreshOtp off the caller's thread, so the callback methods are invoked on this worker
	 * thread, not the caller's.
	 */
	class LoginThread extends Thread {
		private final String threadAccount;
		private final String threadPassword;

		LoginThread(String account, String password) {
			super();
			this.threadAccount = account;
			this.threadPassword = password;
		}

		/**
		 * Blocks the caller until run() returns; the request is not interrupted, so the wait can
		 * last as long as the HTTP timeouts.
		 */
		public void stopLogin() {
			Log.d("JswOmgWebController", "stoploginWebThread Entry");
			
			try {
				if (isAlive()) {
					try {
						join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	        } catch (NullPointerException npe) {
	        }
			Log.d("JswOmgWebController", "stopThread Exit");
		}

		@Override
		public void run() {
			super.run();
			Log.d("JswOmgWebController", "Enter login thread");
			ResultCode result;
			result = refreshOtp(threadAccount, threadPassword);
			if (ResultCode.SUCCESS == result) {
				if (callback != null) {
					callback.onLoginSuccess();
				}
			} else {
				if (callback != null) {
					callback.onLoginFailure(result);
				}
			}
			loginThread = null;
			Log.d("JswOmgWebController", "Leave login thread");
		}
	}

	/**
	 * Same pattern as LoginThread, applied to enrollDid; startEnroll starts one only while
	 * enrollThread is null.
	 */
	class EnrollThread extends Thread {
		@Override
		public void run() {
			super.run();
			Log.d("JswOmgWebController", "Enter enrollThread");
			ResultCode result = enrollDid();

			if (ResultCode.SUCCESS == result) {
				if (callback != null) {
					callback.onEnrollSuccess();
				}
			} else {
				if (callback != null) {
					callback.onEnrollFailure(result);
				}
			}
			enrollThread = null;
			Log.d("JswOmgWebController", "Leave enrollThread");
		}
	}

	/** Server hosts; the system properties point a test or a try at a server on this machine. */
	private static String host() {
		return System.getProperty("omguard.url", "https://web.vendor.example");
	}

	/**
	 * Same override scheme as host(), but read from the cloudportal.url property and used for the
	 * portal pages.
	 */
	public static String portalHost() {
		return System.getProperty("cloudportal.url", "https://web.camcloud.example");
	}

	/**
	 * The context argument is not used.
	 */
	public JswOmgWebController(Context context) {

	}

	/**
	 * Builds a new AesEncryptor on each call, with key size 256.
	 */
	private String encryptText(String plainText) {
		AesEncryptor aesEncryptor = new AesEncryptor("YOUR_AES_KEY", 256, "YOUR_AES_IV");
		return aesEncryptor.encrypt(plainText);
	}

	private String decryptText(String plainText) {
		AesEncryptor aesEncryptor = new AesEncryptor("YOUR_AES_KEY", 256, "YOUR_AES_IV");
		return aesEncryptor.decrypt(plainText);
	}

	private String transformText(String plainText) {
		AesEncryptor aesEncryptor = new AesEncryptor("YOUR_AES_KEY", 256, "YOUR_AES_IV");
		return aesEncryptor.encrypt(plainText);
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setPassword(String password) {
		this.password = password;
		// reset() passes null here, which empties encryptedPassword as well.
		this.encryptedPassword = (password == null) ? "" : transformText(password);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getPassword() {
		return password;
	}

	public String getToken() {
		return token;
	}

	/**
	 * The code and name values are computed from password and accountName at call time, while
	 * deviceId is inserted without URL encoding.
	 */
	public String buildLoginUrl() {
		return host() + "/WAPP/WAPPLogin.aspx" + "?" + "did=" + deviceId + "&" + "code="
				+ transformText(password) + "&" + "name=" + encodeAccountName(accountName);
	}

	/**
	 * Mixes the login side (webAccount encrypted as uid, plus token) with the setter side
	 * (deviceId, password and accountName).
	 */
	public String buildWapUserDidListUrl() {
		return host() + "/WAPP/WAPPUserDIDList.aspx" + "?" + "uid=" + transformText(webAccount) + "&"
				+ "otp=" + token + "&" + "did=" + deviceId + "&" + "code=" + transformText(password) + "&" + "name="
				+ encodeAccountName(accountName);
	}

	public String getWebAccount() {
		return webAccount;
	}

	public String getWebPassword() {
		return webPassword;
	}

	/**
	 * Clears only the setter-side values; clear() handles the login session.
	 */
	public void reset() {
		setAccountName(null);
		setDeviceId(null);
		setPassword(null);
	}

	public boolean hasToken() {
		// True once refreshOtp has stored an OTP.
		return token.length() > 0;
	}

	/**
	 * Joining first lets a running login finish, including its callback, before the session fields
	 * are emptied.
	 */
	public void clear() {
		if (loginThread != null) {
			loginThread.stopLogin();
			loginThread = null;
		}
		webAccount = "";
		webPassword = "";
		token = "";
		userId = "";
		encryptedPassword = "";
	}

	// Always encodes the stored account name; the argument is not used
	private String encodeAccountName(String accountName) {
		try {
			return URLEncoder.encode(this.accountName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("JswOmgWebController", "urlEncode, UnsupportedEncodingException:" + e.toString());
		}

		return "";
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String buildUpdateMemberUrl() {
		return host() + "/Omguard/OmguardUpdateMemberData.aspx" + "?" + "uid=" + userId + "&" + "otp="
				+ token;
	}

	private String getElementText(Element element, String tag) {
		NodeList nodeList = element.getElementsByTagName(tag);
		// Only the first match counts, and getElementsByTagName searches the whole subtree, so a
		// nested element with the same tag can match; a missing tag gives "", which callers treat
		// as failure.
		if (nodeList.getLength() > 0) {
			return ((Element) nodeList.item(0)).getTextContent();
		} else {
			return "";
		}
	}

	/**
	 * Returns the parsed response, or null on any protocol, I/O, parser-setup or XML error; each
	 * call creates a new client with 7000 ms connect and read timeouts.
	 */
	private Document fetchXml(HttpGet httpGet) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
		HttpConnectionParams.setSoTimeout(httpParameters, 7000);
		HttpResponse response;

		try {
			response = httpClient.execute(httpGet);
			// Falls back to UTF-8 when the Content-Type names no charset.
			String charset = EntityUtils.getContentCharSet(response.getEntity());
			if (charset == null) {
				charset = "UTF-8";
			}

			// dump response string
			InputStream stream = AndroidHttpClient.getUngzippedContent(response.getEntity());
			String dump = EntityUtils.toString(new InputStreamEntity(stream, -1), charset);
			Log.d("JswOmgWebController", "Response length=" + dump.length());

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try {
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException unsupported) {
			}
			// When the feature is not supported, parsing goes on with the factory's default
			// settings.
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			return documentBuilder.parse(new InputSource(new StringReader(dump)));
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Requests a new OTP for the given account and stores it in token; the password argument is
	 * not sent. Example: CodeNo 1 with OTP "abc" stores "abc" and returns SUCCESS, while CodeNo -3
	 * returns EXPIRED_ACCOUNT.
	 */
	private ResultCode refreshOtp(String account, String password) {
		URI uri = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uid", transformText(account)));
			// Form encoding turns spaces into '+', so this removes them; a literal '+' is encoded
			// as %2B and survives.
			String paramString = URLEncodedUtils.format(params, "utf-8").replace("+", "");

			uri = new URI(host() + "/AppAPI/APImRefreshOtp.ashx" + "?" + paramString);
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}

		/* validate the responseCode from server */
		Document xmlDoc = fetchXml(new HttpGet(uri));
		if (xmlDoc == null) {
			return ResultCode.HTTP_FAIL;
		}

		Log.v("JswOmgWebController", "URL = " + uri);

		/* parse the response XML */
		Element root = xmlDoc.getDocumentElement();
		String codeStr = getElementText(root, "CodeNo");
		if (codeStr.length() <= 0) {
			return ResultCode.HTTP_FAIL;
		}

		Log.d("JswOmgWebController", "CodeNo=" + codeStr);
		// A CodeNo that is not an integer throws NumberFormatException out of this method; the
		// other parsers below behave the same way.
		switch (Integer.parseInt(codeStr)) {
			/* [Refresh otp Success] */
			case 1:
				break;
			case -1:
			case -2:
				return ResultCode.WRONG_ID_OR_PASSWORD;
			case -3:
				return ResultCode.EXPIRED_ACCOUNT;
			case -4:
				return ResultCode.WRONG_ID_OR_PASSWORD;
			default:
				return ResultCode.HTTP_FAIL;
		}

		// Get new token
		token = getElementText(root, "OTP");
		if (token.length() <= 0) {
			return ResultCode.HTTP_FAIL;
		}
		Log.d("JswOmgWebController", "Token received");
		return ResultCode.SUCCESS;
	}

	/**
	 * Enrolls deviceId for the logged-in user. CodeNo 1 and -1 both give SUCCESS, -2 gives
	 * ENROLLER_BY_OTHERS, -3 gives ENROLL_FAIL and any other code gives INVALID_DID; no response
	 * or no CodeNo gives HTTP_FAIL.
	 */
	private ResultCode enrollDid() {
		/* Configure the URL */
		String url = getEnrollUrl();
		URI uri = null;
		/* Execute HTTP GET Request */
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Unlike refreshOtp, '+' is kept here, and accountName is sent form-encoded rather than
		// encrypted.
		params.add(new BasicNameValuePair("uid", userId));
		params.add(new BasicNameValuePair("otp", token));
		params.add(new BasicNameValuePair("did", deviceId));
		params.add(new BasicNameValuePair("pwd", encryptedPassword));
		params.add(new BasicNameValuePair("name", accountName));
		try {
			uri = new URI(url + "?" + URLEncodedUtils.format(params, "utf-8"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		// Only the base URL is logged, not the query that carries the OTP and the password.
		Log.d("JswOmgWebController", "URL=" + url);

		HttpGet httpGet = new HttpGet(uri);
		Document xmlDoc = fetchXml(httpGet);
		if (xmlDoc == null) {
			return ResultCode.HTTP_FAIL;
		}

		/* parse the response XML */
		Element root = xmlDoc.getDocumentElement();
		String codeStr = getElementText(root, "CodeNo");
		if (codeStr.length() <= 0) {
			return ResultCode.HTTP_FAIL;
		}

		Log.d("JswOmgWebController", "CodeNo=" + codeStr);
		switch (Integer.parseInt(codeStr)) {
		/* [Enroll Success] */
		case 1:
			return ResultCode.SUCCESS;
		case -1:
			return ResultCode.SUCCESS;
		/* [Enrolled by other] */
		case -2:
			return ResultCode.ENROLLER_BY_OTHERS;
		/* [Enroll failed] */
		case -3:
			return ResultCode.ENROLL_FAIL;
		default:
			break;
		}

		return ResultCode.INVALID_DID;
	}

	private String getEnrollUrl() {
		return host() + "/AppAPI/APImEnrollDID.ashx";
	}

	/**
	 * Returns null only when deviceId is null; an empty deviceId still builds a URL, unlike
	 * buildPortalDeviceUrl.
	 */
	public String buildSignedDidListUrl() {
		if (this.deviceId == null) {
			return null;
		}
		String aname = "";

		try {
			aname = URLEncoder.encode(this.accountName, "utf-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// userId, token, deviceId and encryptedPassword are inserted as stored, without URL
		// encoding; only the account name is encoded.
		return host() + "/Omguard/OmguardUserDIDList.aspx" + "?" + "uid=" + this.userId + "&" + "otp="
				+ this.token + "&" + "did=" + this.deviceId + "&" + "code=" + this.encryptedPassword + "&" + "name=" + aname;
	}

	public String getLoginUrl() {
		return host() + "/Omguard/OmguardLogin.aspx";
	}

	public String buildDidListUrl() {
		return host() + "/Omguard/OmguardUserDIDList.aspx" + "?" + "uid=" + this.userId + "&" + "otp="
				+ this.token;
	}

	public String getUserDidListPage() {
		return "OmguardUserDIDList";
	}

	public String getForgotPasswordUrl() {
		return host() + "/Omguard/OmguardForgotPwd.aspx";
	}

	public String getRegisterUrl() {
		return host() + "/Omguard/OmguardRegister.aspx";
	}

	public void setCallback(WebCallback callback) {
		this.callback = callback;
	}

	/**
	 * Starts at most one login at a time; a call while loginThread is set is ignored and fires no
	 * callback. A null account throws NullPointerException from replace, and "a b" logs in as
	 * "ab", with userId the encryption of "ab".
	 */
	public void login(String account, String password) {
		Log.d("JswOmgWebController", "Web Account =  " + account);
		if (loginThread == null) {
			// Emptying token first keeps hasToken() false until the new refreshOtp succeeds.
			token = "";
			this.webAccount = account.replace(" ", "");
			this.webPassword = password;
			userId = transformText(this.webAccount);
			loginThread = new LoginThread(this.webAccount, password);
			loginThread.start();
		}
	}

	/**
	 * Returns 0 when the user's list has a DID whose ID equals deviceId and whose
	 * IsGoogleAuthorized or IsDropboxAuthorized is "Yes", -1 when no document is obtained, and -2
	 * otherwise. Example: with deviceId B, the entries {A, No, Yes} and {B, No, No} give -2.
	 */
	public int checkDidBound() {
		Log.d("JswOmgWebController", "CheckDIDBInd");
		/* Configure the URL */
		String url = host() + "/AppAPI/APImGetDIDList.ashx";
		URI uri = null;
		/* Execute HTTP GET Request */
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", userId));
		params.add(new BasicNameValuePair("otp", token));
		try {
			uri = new URI(url + "?" + URLEncodedUtils.format(params, "utf-8"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		Log.d("JswOmgWebController", "URL=" + url);

		HttpGet httpGet = new HttpGet(uri);
		Document xmlDoc = fetchXml(httpGet);
		if (xmlDoc == null) {
			return -1;
		}

		/* parse the response XML */
		Element root = xmlDoc.getDocumentElement();
		// Matches DID elements anywhere under the root and skips entries with an empty ID or no
		// authorized store.
		NodeList nodeList = root.getElementsByTagName("DID");
		for (int i = 0; i < nodeList.getLength(); ++i) {
			Element element = (Element) nodeList.item(i);
			String id = getElementText(element, "ID");
			String isGoogleAuthorized = getElementText(element, "IsGoogleAuthorized");
			String isDropboxAuthorized = getElementText(element, "IsDropboxAuthorized");
			if ((id.length() > 0) && (isGoogleAuthorized.equals("Yes") || isDropboxAuthorized.equals("Yes"))) {
				Log.d("JswOmgWebController", "Find DID=" + id);
				if (id.equals(this.deviceId)) {
					Log.d("JswOmgWebController", "Find the same did");
					if (isGoogleAuthorized.equals("Yes")) {
						return 0;
					} else if (isDropboxAuthorized.equals("Yes")) {
						return 0;
					} else {
						return 0;
					}
				}
			}
		}

		return -2;
	}

	/**
	 * The enroll request sends userId and token, which only a completed login fills.
	 */
	public void startEnroll() {
		if (this.enrollThread == null) {
			this.enrollThread = new EnrollThread();
			this.enrollThread.start();
		}
	}

	/**
	 * Returns -5 for no response, no CodeNo or no IsCloudAuthorized, and any CodeNo other than 1
	 * unchanged. Otherwise it returns 2 for "Dropbox", 1 for "Google Drive" and 0 for any other
	 * value, so CodeNo 1 with "None" gives 0 and CodeNo -2 gives -2.
	 */
	public int getDidStatus(String did) {
		Log.d("JswOmgWebController", "GetDIDStatus");
		/* Configure the URL */
		String url = host() + "/AppAPI/APImGetDIDStatus.ashx";
		URI uri = null;
		/* Execute HTTP GET Request */
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Log.d("JswOmgWebController", "webAccount = " + this.webAccount);
		params.add(new BasicNameValuePair("uid", userId));
		params.add(new BasicNameValuePair("otp", token));
		params.add(new BasicNameValuePair("did", did));
		try {
			uri = new URI(url + "?" + URLEncodedUtils.format(params, "utf-8"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		Log.d("JswOmgWebController", "URL=" + url);

		HttpGet httpGet = new HttpGet(uri);
		Document xmlDoc = fetchXml(httpGet);
		if (xmlDoc == null) {
			return -5;
		}

		/* parse the response XML */
		Element root = xmlDoc.getDocumentElement();
		String codeStr = getElementText(root, "CodeNo");
		if (codeStr.length() <= 0) {
			return -5;
		}
		Log.d("JswOmgWebController", "CodeNo=" + codeStr);
		int returnCode = Integer.parseInt(codeStr);
		/* any code other than 1 is returned as is */
		if (returnCode != 1) {
			return returnCode;
		}

		String isCloudAuthorized = getElementText(root, "IsCloudAuthorized");
		if (isCloudAuthorized.length() <= 0) {
			return -5;
		}
		Log.d("JswOmgWebController", "isCloudAuthorized = " + isCloudAuthorized);
		switch (isCloudAuthorized) {
		case "Dropbox":
			return 2;

		case "Google Drive":
			return 1;

		default:
			break;
		}
		return 0;
	}

	/**
	 * Like getDidStatus, but CodeNo 1 becomes 0, other codes are returned unchanged, and the
	 * bundle receives DriveType, AccessToken, RefreshToken and ExpireDate. The -5 returns leave
	 * the bundle untouched.
	 */
	public int getDidStatusWithBundle(String did, Bundle bundle) {
		Log.d("JswOmgWebController", "GetDIDStatus");
		/* Configure the URL */
		String url = host() + "/AppAPI/APImGetDIDStatus.ashx";
		URI uri = null;
		/* Execute HTTP GET Request */
		List<NameValuePair> params = new ArrayList<>();
		Log.d("JswOmgWebController", "webAccount = " + this.webAccount);
		params.add(new BasicNameValuePair("uid", userId));
		params.add(new BasicNameValuePair("otp", token));
		params.add(new BasicNameValuePair("did", did));
		String expireDate = "";
		String refreshToken = "";
		String accessToken = "";
		int driveType = 0;
		try {
			uri = new URI(url + "?" + URLEncodedUtils.format(params, "utf-8"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		Log.d("JswOmgWebController", "URL=" + url);

		HttpGet httpGet = new HttpGet(uri);
		Document xmlDoc = fetchXml(httpGet);
		if (xmlDoc == null) {
			return -5;
		}

		/* parse the response XML */
		Element root = xmlDoc.getDocumentElement();
		String codeStr = getElementText(root, "CodeNo");
		if (codeStr.length() <= 0) {
			return -5;
		}
		Log.d("JswOmgWebController", "CodeNo=" + codeStr);

		int returnCode = Integer.parseInt(codeStr);
		if (returnCode == 1) {
			returnCode = 0;
		}
		// Every code except -1, failure codes included, reads the storage fields; for -1 the
		// bundle gets DriveType 0 and empty strings.
		if (returnCode != -1) {
			String isCloudAuthorized = getElementText(root, "IsCloudAuthorized");
			if (isCloudAuthorized == null || isCloudAuthorized.length() <= 0) {
				return -5;
			}
			Log.d("JswOmgWebController", "isCloudAuthorized = " + isCloudAuthorized);
			switch (isCloudAuthorized) {
			case "Dropbox":
				driveType = 2;
				break;

			case "Google Drive":
				driveType = 1;
				break;

			default:
				break;
			}

			accessToken = getElementText(root, "AccessToken");
			refreshToken = getElementText(root, "RefreshToken");
			expireDate = getElementText(root, "ExpireDate");
			// ExpireDate is encrypted only when a known drive type was found; otherwise it goes
			// into the bundle as plain text.
			if (driveType != 0 && expireDate != null && expireDate.length() > 0) {
				expireDate = encryptText(expireDate);
			}
		}
		bundle.putInt("DriveType", driveType);
		bundle.putString("AccessToken", accessToken);
		bundle.putString("RefreshToken", refreshToken);
		bundle.putString("ExpireDate", expireDate);

		return returnCode;
	}

	public void setModel(String model) {
		this.model = model;
	}

	/** Logs in again with the stored web account, for a fresh OTP. */
	public void refresh() {
		// Reuses login(), so it is ignored while a login runs and empties token until the new OTP
		// arrives.
		login(webAccount, webPassword);
	}

	public String getEditAccountUrl() {
		// userId and token go in unencoded, and both are empty before a login.
		return portalHost() + "/Portal/PortalUpdateMemberData.aspx" + "?" + "uid=" + userId + "&" + "otp=" + token;
	}

	/** The selected camera's page in the cloud portal, or null before a camera is selected. */
	public String getDeviceManagementUrl() {
		return buildPortalDeviceUrl("/Portal/PortalUserDIDList.aspx");
	}

	public String getOfflineDeviceUrl() {
		return buildPortalDeviceUrl("/Portal/PortalOfflineDevice.aspx");
	}

	/**
	 * Returns null for a null or empty deviceId; unlike buildSignedDidListUrl, every value here is
	 * form-encoded.
	 */
	private String buildPortalDeviceUrl(String page) {
		if (deviceId == null || deviceId.length() == 0) {
			return null;
		}
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("uid", userId));
		params.add(new BasicNameValuePair("otp", token));
		params.add(new BasicNameValuePair("did", deviceId));
		params.add(new BasicNameValuePair("code", encryptedPassword));
		params.add(new BasicNameValuePair("model", model));
		return portalHost() + page + "?" + URLEncodedUtils.format(params, "utf-8");
	}
}
