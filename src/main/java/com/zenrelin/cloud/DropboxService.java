/*
 * Dropbox backend for the cloud drive contract, used as one shared instance. authorize stores a
 * bearer token on a short-lived thread and sets the authorized flag. Until that flag is set,
 * listFolders and listFiles start nothing; after it, each runs one background thread that GETs the
 * v1 metadata JSON and reports a list or a failure to the listener from that thread. downloadFile
 * streams one file at a time to a local path in an AsyncTask with percent progress, and deleteFile
 * posts a delete on the caller's thread. Each job field stays non-null while its job runs, which
 * blocks a second start.
 */
package com.zenrelin.cloud;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;


import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxService extends CloudServiceFactory {
	private final Context context;
	/**
	 * Bearer token sent in the Authorization header of every request; set only by refreshToken.
	 */
	private String accessToken = null;
	/**
	 * Token handed from authorize to the refresh thread, which copies it into accessToken.
	 */
	private String pendingToken = null;
	/**
	 * Gates listFolders and listFiles; false from a new authorize call until its thread finishes.
	 */
	private boolean authorized = false;
	private DriveListener listener = null;

	/**
	 * Each job field is non-null while that job runs and blocks a second start; the threads clear
	 * their own field when done, and the download field is cleared in onPostExecute or
	 * cancelDownload.
	 */
	TokenRefresher tokenThread = null;
	FolderLoader folderThread = null;
	FileLoader fileThread = null;
	DownloadTask downloadTask = null;

	/**
	 * Created on the first getInstance call; the arguments of later calls are not used.
	 */
	private static DropboxService instance;

	private DropboxService(Context context, final String API_KEY, final String API_SECRET) {

		this.context = context;
	}

	/**
	 * Applies the pending token off the caller's thread and reports the outcome, so the listener
	 * hears back asynchronously even though refreshToken does no I/O.
	 */
	class TokenRefresher extends Thread {
		@Override
		public void run() {
			super.run();
			Log.d("JswDropbox", "Enter refresh token thread");

			if (refreshToken()) {
				if (listener != null)
					listener.onTokenRefreshed();
			} else {
				if (listener != null)
					listener.onTokenFailed();
			}
			// Clearing the field lets the next authorize call start; until now, tokens passed to
			// authorize are dropped.
			tokenThread = null;

			Log.d("JswDropbox", "Leave  refresh token  thread");
		}
	};

	class FolderLoader extends Thread {
		@Override
		public void run() {
			super.run();
			Log.d("JswDropbox", "Enter getFolder thread");

			fetchFolderList();
			// Cleared after a failure too, so listFolders can be retried.
			folderThread = null;

			Log.d("JswDropbox", "Leave  getFolder  thread");
		}
	};

	/**
	 * Carries the folder chosen in listFiles to fetchFiles on its own thread.
	 */
	class FileLoader extends Thread {
		RemoteEntry folder;

		FileLoader(RemoteEntry parentRef) {
			folder = parentRef;
		}

		@Override
		public void run() {
			super.run();
			Log.d("JswDropbox", "Enter getFile thread");

			fetchFiles(folder);
			fileThread = null;

			Log.d("JswDropbox", "Leave  getFile  thread");
		}
	}

	/**
	 * Lists the Dropbox root and keeps only directories whose name, without its leading slash,
	 * matches the camera pattern; "/ABC-12-XY" becomes "ABC-12-XY" and is kept. An empty contents
	 * array still reports success with an empty list, while a null response or any item lacking
	 * path or is_dir reports onFoldersFailed for the whole call.
	 */
	private void fetchFolderList() {

		URI URI_URL = null;
		try {
			URI_URL = new URI(DropboxService.apiUri() + "/1/metadata/auto");
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		Log.d("JswDropbox", "URL=" + URI_URL);

		HttpGet getJson = new HttpGet(URI_URL);
		getJson.setHeader("Authorization", "Bearer " + accessToken);
		getJson.setHeader("Content-Type", "application/json");

		// Null when the request or the JSON parse fails, which falls through to onFoldersFailed.
		JSONObject jsonObject = executeGet(getJson);

		Log.d("JswDropbox", "jsonObject=" + jsonObject);

		if (jsonObject != null) {
			try {
				List<RemoteEntry> folderList = new ArrayList<RemoteEntry>();

				JSONArray items = jsonObject.getJSONArray("contents");

				for (int i = 0; i < items.length(); i++) {
					JSONObject folder = items.getJSONObject(i);

					String path = folder.getString("path");
					// Camera folders sit directly below the root
					if(path.startsWith("/"))
						path = path.substring(1);
					// A nested path such as "ABC-12-XY/sub" keeps its slash and fails the
					// whole-string match.
					if (Boolean.valueOf(folder.getBoolean("is_dir")) && isCameraFolder(path)) {

						Log.d("JswDropbox", "Get path=" + path);
						// The path goes first, so getName returns it; fetchFiles builds its URL
						// from that name.
						folderList.add(new RemoteEntry(path, "NULL"));
					}
				}

				listener.onFoldersLoaded(folderList);

				return;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		listener.onFoldersFailed();

	}

	/**
	 * Makes no network call: it adopts the pending token and returns true, so onTokenRefreshed
	 * always follows authorize.
	 */
	private boolean refreshToken() {
		accessToken = pendingToken;
		authorized = true;
		return true;
	}

	/**
	 * Starts a refresh only when none is running; the result arrives through onTokenRefreshed or
	 * onTokenFailed.
	 */
	@Override
	public void authorize(final String accessToken) {
		if (tokenThread == null) {
			authorized = false;

			pendingToken = accessToken;

			tokenThread = new TokenRefresher();
			tokenThread.start();
		}
	}

	/**
	 * Returns the one shared instance, creating it on first use with the given context.
	 */
	public static DropboxService getInstance(Context context, final String API_KEY, final String API_SECRET) {
		if (instance == null)
			instance = new DropboxService(context, API_KEY, API_SECRET);
		return instance;
	}

	/**
	 * Does nothing, with no callback, while a folder load runs or before authorize has completed.
	 */
	@Override
	public void listFolders() {
		if (folderThread == null && authorized) {
			folderThread = new FolderLoader();
			folderThread.start();
		}
	}

	/**
	 * Lists one camera folder and turns each entry into a RemoteFile with a short name, full path,
	 * content download URL and media type. An entry lacking path or mime_type is skipped while the
	 * others still load; a missing contents array or null response reports onFilesFailed.
	 */
	private void fetchFiles(RemoteEntry folder) {

		URI URI_URL = null;
		try {
			URI_URL = new URI(DropboxService.apiUri() + "/1/metadata/auto/" + folder.getName());
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		Log.d("JswDropbox", "URL=" + URI_URL);

		HttpGet getJson = new HttpGet(URI_URL);
		getJson.setHeader("Authorization", "Bearer " + accessToken);
		getJson.setHeader("Content-Type", "application/json");

		JSONObject jsonObject = executeGet(getJson);

		Log.d("JswDropbox", "jsonObject=" + jsonObject);
		
		if (jsonObject != null) {
			try {
				List<RemoteFile> fileList = new ArrayList<RemoteFile>();

				JSONArray items = jsonObject.getJSONArray("contents");

				for (int i = 0; i < items.length(); i++) {

					try {
						JSONObject file = items.getJSONObject(i);
						// Drops the leading slash, the folder name and the slash after it, hence
						// length + 2; for folder "ABC-12-XY" (9 chars) and path
						// "/ABC-12-XY/clip.mp4" the text starts at index 11, giving "clip.mp4".
						String temp = file.getString("path").substring(folder.getName().length()+2, file.getString("path").length() );
						// The name stops at the first dot, so "clip.v2.mp4" gives "clip"; a name
						// without a dot stays whole.
						String name = temp.indexOf(".") < 0 ? temp : temp.substring(0, temp.indexOf("."));
						String path = file.getString("path");
						String mimeType = file.getString("mime_type");
						// The content host comes from the dropbox.content.url property when set,
						// with the entry's full path appended unchanged.
						String downloadUrl = System.getProperty("dropbox.content.url", "https://content.dropboxapi.com") + "/1/files/auto" + file.getString("path");
						Log.d("JswDropbox", "downloadUrl = " + downloadUrl);
						// Only the exact type "video/mp4" counts as video; every other type,
						// "video/quicktime" included, is treated as an image.
						MediaType2 type = MediaType2.IMAGE;
						if (mimeType.equals("video/mp4"))
							type = MediaType2.VIDEO;
						RemoteFile remote = new RemoteFile(name, path, downloadUrl, "", type);
						fileList.add(remote);
					} catch (JSONException jsonE) {
						Log.d("JswDropbox", "Json Exception");
						jsonE.printStackTrace();
					}
				}

				// The list is empty when the folder is empty or every entry was skipped.
				listener.onFilesLoaded(fileList);
				return;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		listener.onFilesFailed();

	}

	/**
	 * Same gating as listFolders: ignored while a file load runs or before authorization.
	 */
	@Override
	public void listFiles(RemoteEntry folder) {
		if (fileThread == null && authorized) {
			fileThread = new FileLoader(folder);
			fileThread.start();
		}
	}

	/** Read at each call, so a setting made after the class is loaded applies. */
	private static String apiUri() { return System.getProperty("dropbox.api.url", "https://api.dropboxapi.com"); }

	/**
	 * Sends the POST on a new client and parses the whole body as one JSON object, whatever the
	 * HTTP status, so an error reply with a JSON body comes back non-null. Network, protocol and
	 * parse failures yield null.
	 */
	private JSONObject executePost(HttpPost httpPost) {

		JSONObject resultJSONObject = null;

		HttpClient httpclient = new DefaultHttpClient();

		try {

			HttpResponse response = httpclient.execute(httpPost);

			String charSet = EntityUtils.getContentCharSet(response.getEntity());
			charSet = charSet == null ? "UTF-8" : charSet;

			// Wraps the body in a gzip decoder when the response is gzip-encoded, else returns it
			// as is.
			InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());

			// Length -1 marks it unknown, so the body is read to its end.
			String jsonObjString = EntityUtils.toString(new InputStreamEntity(inputStream, -1), charSet);
			Log.d("JswDropbox", "Responese=" + jsonObjString);
			resultJSONObject = null;
			try {
				resultJSONObject = new JSONObject(jsonObjString);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (ClientProtocolException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return resultJSONObject;
	}

	/**
	 * Same steps as executePost for a GET; a body that is not a JSON object, such as an array,
	 * also yields null.
	 */
	private JSONObject executeGet(HttpGet httpGet) {

		JSONObject resultJSONObject = null;

		HttpClient httpclient = new DefaultHttpClient();

		try {

			HttpResponse response = httpclient.execute(httpGet);

			String charSet = EntityUtils.getContentCharSet(response.getEntity());
			charSet = charSet == null ? "UTF-8" : charSet;

			InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());

			String jsonObjString = EntityUtils.toString(new InputStreamEntity(inputStream, -1), charSet);
			Log.d("JswDropbox", "Responese=" + jsonObjString);
			resultJSONObject = null;
			try {
				resultJSONObject = new JSONObject(jsonObjString);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (ClientProtocolException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		return resultJSONObject;
	}

	/**
	 * True only when the whole name is 1 to 5 letters, a dash, 1 to 6 digits, a dash and 1 to 5
	 * letters, in any case; "abc-0042-x" passes, while "ABC-1234567-X" fails on its seven digits.
	 */
	boolean isCameraFolder(String path) {
		String CAMERA_NAME_FORMAT = "[A-Z]{1,5}-[0-9]{1,6}-[A-Z]{1,5}";
		Pattern pattern = Pattern.compile(CAMERA_NAME_FORMAT, Pattern.CASE_INSENSITIVE);
		if (pattern.matcher(path).matches()) {
			Log.d("JswDropbox", "Cam check success " + path);
			return true;
		}
		return false;
	}

	/**
	 * Must be set before listFolders or listFiles, whose result callbacks call it without a null
	 * check; the token and download paths do check it.
	 */
	@Override
	public void setListener(DriveListener listener) {
		this.listener = listener;

	}

	/**
	 * Starts a download only when none is running; a second request is ignored with no callback.
	 */
	@Override
	public void downloadFile(String destPath, RemoteFile file) {
		if (downloadTask == null) {
			downloadTask = new DownloadTask(context, destPath);
			downloadTask.execute(file.getDownloadUrl());
		}

	}

	/**
	 * Downloads one URL to destinationPath; doInBackground returns null for success or
	 * cancellation and error text otherwise, which onPostExecute maps to the listener.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {
		
		
		private String destinationPath;

		public DownloadTask(Context context, String dstPath) {
    		destinationPath = dstPath;
		}

		@Override
		protected String doInBackground(String... params) {

			OutputStream output = null;
			InputStream input = null;
			HttpURLConnection connection = null;

			try {
				URL url = new URL(params[0]);
				Log.d("JswDropbox", "Start download " + url);

				connection = (HttpURLConnection) url.openConnection(); // https, or the address a setting gives

				connection.setRequestProperty("Authorization", "Bearer " + accessToken);

				connection.connect();

				// A non-200 status ends here before the local file is opened, so nothing is
				// written.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.d("JswDropbox", "Start download fail : connect" + connection.getResponseCode());
					return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				}

				// -1 when the server sends no length; progress is then not reported.
				int fileLength = connection.getContentLength();

				input = connection.getInputStream();
				
				output = new FileOutputStream(destinationPath);
				
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// Checked once per chunk after a read, so a cancel takes effect within one
					// more read.
					if (isCancelled()) {
						input.close();
						return null;
					}
					total += count;

					// Percent done: 8192 of 16384 bytes gives 50; total is a long, so total * 100
					// does not overflow on large files.
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength)); // Report download progress
					output.write(data, 0, count); // Write byte data to local file
				}

				Log.d("JswDropbox", "Finish download");
				return null;

			} catch (Exception e) {
				// Any exception, including failure to open the destination file, becomes the
				// failure text.
				Log.d("JswDropbox", "Start download fail : Exception" + e.toString());
				return e.toString();
			} finally {
				try {

					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
		}

		/**
		 * Cancels with interruption and removes the partial file; a second call does nothing since
		 * the task is already cancelled.
		 */
		protected void cancelAndDelete() {
			if (!isCancelled()) {
				cancel(true);
				File file = new File(destinationPath);
				if (file.exists()) 
					file.delete();
			}
		}

		/**
		 * Runs on the UI thread with values from 0 to 100.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			if (listener != null)
				listener.onProgress(progress[0]);

		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Not called for a cancelled task, which is why cancelDownload clears downloadTask itself;
		 * error text gives onDownloadFailed, null gives onDownloadComplete with the path.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (result != null) {

					if (listener != null)
						listener.onDownloadFailed();

			} else {
				if (!isCancelled())
					if (listener != null)
						listener.onDownloadComplete(destinationPath);
			}
				// Clearing the field lets the next downloadFile call start.
				downloadTask = null;
		}
	}

	/**
	 * Cancels the running download, deletes its partial file and frees the slot at once; no
	 * listener callback follows.
	 */
	@Override
	public void cancelDownload() {
		if(downloadTask != null){
			downloadTask.cancelAndDelete();
			downloadTask = null;
		}

	}
	
	/**
	 * Deletes a path on the caller's thread through a form-encoded POST with root "dropbox"; true
	 * only when the reply parses as JSON with no "error" key, so a network failure or error reply
	 * gives false.
	 */
	@Override
	public boolean deleteFile(String path)
	{
		HttpPost httpPost = new HttpPost(DropboxService.apiUri() + "/1/fileops/delete");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("root", "dropbox"));
        nameValuePairs.add(new BasicNameValuePair("path", path));
        httpPost.setHeader("Authorization", "Bearer " + accessToken);
        try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
        JSONObject result = executePost(httpPost);
		return result != null && !result.has("error");
	}

}
