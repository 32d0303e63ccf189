/*
 * Singleton Google Drive v2 client whose jobs run off the caller's thread and report through one
 * DriveListener. authorize starts a thread that exchanges the stored refresh token for an access
 * token and sets tokenReady. listFolders and listFiles each start a worker thread only once
 * tokenReady is set, and only while no job of the same kind is running. downloadFile streams a
 * file through an AsyncTask, reporting progress. The rt, ft, ft2 and downloadTask fields are
 * non-null while their job runs, and each job clears its own field at the end so the next call can
 * start. The expected order is setListener, authorize, wait for onTokenRefreshed, then list or
 * download.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveClient extends CloudServiceFactory {
	/** The Google API server; the system property points a test or a try at this machine. */
	/** Read at each call, so a setting made after the class is loaded applies. */
	private static String googleApi() { return System.getProperty("googleapis.url", "https://www.googleapis.com"); }

	private final String clientId;
	private final String clientSecret;
	/**
	 * Built by the first getInstance call; the context, id and secret passed to any later call are
	 * ignored.
	 */
	private static GoogleDriveClient inst = null;
	private String accessToken = null;
	private String refreshToken = null;
	/**
	 * Cleared when authorize starts a refresh and set only after a response carrying access_token,
	 * so listings are refused between those points.
	 */
	private boolean tokenReady = false;
	private DriveListener mListener = null;
	/**
	 * Each of these four fields is non-null while its job runs, which makes a second start of the
	 * same kind a silent no-op.
	 */
	TokenRefreshThread rt = null;
	FolderFetchThread ft = null;
	FileFetchThread  ft2 = null;
	DownloadTask downloadTask = null;
	private final Context context;

	private GoogleDriveClient(Context ct, String id, String secret){
		clientId = id;
		clientSecret = secret;
		context = ct;
	}
	
    /**
     * Returns null on success or a text describing the error; AsyncTask runs onProgressUpdate and
     * onPostExecute on the main thread, so download callbacks arrive there rather than on a
     * worker.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

    	/**
    	 * A full file path: it is opened with FileOutputStream for writing and deleted by
    	 * discardDownload.
    	 */
    	private  String  destPath;
    	
        public DownloadTask(Context context, String path) {
        	this.destPath = path;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                Log.d("JswGoogleDrive", "Start download "+url);
                connection = (HttpURLConnection) url.openConnection(); // https, or the address a setting gives
                // The token is read once, when the download starts.
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);

                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.d("JswGoogleDrive", "Start download fail : connect"+connection.getResponseCode());
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(destPath);

                // The file is copied 4096 bytes per read, with progress published after each
                // chunk.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop early if the task was cancelled
                    if (isCancelled()) {
                        // A cancelled task gets no onPostExecute from AsyncTask, so the partial
                        // file is left for discardDownload to delete.
                        input.close();
                        return null;
                    }
                    // total is a long so that total * 100 cannot overflow for large files; with
                    // fileLength 10000 and total 4096, progress is 409600 / 10000 = 40.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
            	// Any failure, including being unable to create destPath, becomes the non-null
            	// result that onPostExecute turns into onDownloadFailed.
            	Log.d("JswGoogleDrive", "Start download fail : Exception"+e.toString());
                return e.toString();
            } finally {
                // Runs on every return path, including the error and cancel paths; errors while
                // closing are ignored.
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
            Log.d("JswGoogleDrive", "Finish download");
            return null;
        }
        
        /**
         * cancel(true) interrupts the worker, and the copy loop stops at its next isCancelled
         * check; the destination file is then removed.
         */
        protected void  discardDownload(){
        	if (!isCancelled()){
        		this.cancel(true);  
        	}
        	File df = new File(destPath);
        	if (df.exists()){
        		df.delete();
        	}
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (mListener != null){
            	mListener.onProgress(progress[0].intValue());
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result from a cancelled task produces no callback at all.
            if (result != null){
            	if (mListener != null){
            		mListener.onDownloadFailed();
            	}
            }
            else {
            	if (!isCancelled()){
            		if (mListener != null){
            			mListener.onDownloadComplete(destPath);
            		}
            	}
            }
            // Clearing the field lets downloadFile accept the next download.
            downloadTask = null;
        }
    }
    
	/**
	 * Sends one query for non-trashed folders whose parent is root and keeps only the titles that
	 * pass isCamTitle. It runs on FolderFetchThread, so the listener is called on that thread.
	 * Either a null response or a body without the expected keys ends in onFoldersFailed.
	 */
	private  void  listFolders2(){
		List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
		reqParams.add(new BasicNameValuePair("q","mimeType='application/vnd.google-apps.folder' and trashed=false  and 'root' in parents"));
		
		URI uri = null;
		try {
			uri = new URI(googleApi() + "/drive/v2/files?" + URLEncodedUtils.format(reqParams, "utf-8"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		Log.d("JswGoogleDrive", "URL="+uri);
    	HttpGet get = new HttpGet(uri);
    	get.setHeader("Authorization", "Bearer " + accessToken);
        get.setHeader("Content-Type", "application/json");
        JSONObject json = executeRequest(get);
    	
        if (null != json){
        	try {
				List<RemoteEntry> folders = new ArrayList<RemoteEntry>();
				JSONArray fileArray = json.getJSONArray("items");
				for (int i = 0; i < fileArray.length(); i++) {
					JSONObject item = fileArray.getJSONObject(i);
					String title = item.getString("title");
					String id = item.getString("id");
					if (isCamTitle(title)){
						Log.d("JswGoogleDrive", "Get Title="+title);
						folders.add(new RemoteEntry(title,id));
					}
				}
				// Reached even when no folder matches; the listener then gets an empty list.
				mListener.onFoldersLoaded(folders);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        mListener.onFoldersFailed();
    }

	/**
	 * OAuth refresh-token grant sent as a UTF-8 form POST. The refresh token stays unchanged, and
	 * only accessToken is replaced. An error reply parses as JSON but lacks access_token, so
	 * getString throws and the method returns false.
	 */
	private boolean refreshAccessToken(){
		HttpPost post = new HttpPost(googleApi() + "/oauth2/v3/token");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
    	params.add(new BasicNameValuePair("client_id", clientId));
    	params.add(new BasicNameValuePair("client_secret", clientSecret));
    	params.add(new BasicNameValuePair("refresh_token", refreshToken));
    	params.add(new BasicNameValuePair("grant_type", "refresh_token"));
    	post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
    	try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
    	JSONObject json = executeRequest(post);
    	if(json != null){
            try {
				accessToken = json.getString("access_token");
				tokenReady = true;
				Log.d("JswGoogleDrive", "AccessToken received");
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return false;
    }

	@Override
	public void authorize(String refreshToken) {
		// While a refresh is already running, a second call is ignored, including the refresh
		// token it passes.
		if (rt == null){
			tokenReady = false;
			this.refreshToken = refreshToken;
			rt = new TokenRefreshThread();
			rt.start();
		}
	}
	
	public static GoogleDriveClient getInstance(Context ct, String id, String secret) {
		if (inst == null) {
			inst = new GoogleDriveClient(ct, id, secret);
		}
		return inst;
	}

	@Override
	public void listFolders() {
		if ((ft == null) && (tokenReady == true)){
			ft = new FolderFetchThread();
			ft.start();
		}
	}

	/**
	 * Pages through the files of one folder until the server returns no nextPageToken, collecting
	 * every page into one list. With pages of 100 and 30 items, the listener gets a single
	 * onFilesLoaded carrying 130 files. If any page fails, the items collected so far are dropped
	 * and onFilesFailed is sent instead.
	 */
	private void listMediaFiles(RemoteEntry folder) 
	{
		// folder.getPath() is placed inside the quotes as the parent's id.
		String query = "(mimeType contains 'image/' or mimeType contains 'video/') and trashed=false  and '"+folder.getPath()+"' in parents";
		List<RemoteFile> files = new ArrayList<RemoteFile>();
		String pageToken = null;
		while (true) {
		List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
		reqParams.add(new BasicNameValuePair("q", query));
		if (pageToken != null){
			reqParams.add(new BasicNameValuePair("pageToken", pageToken));
		}
		
		URI uri = null;
		try {
			uri = new URI(googleApi() + "/drive/v2/files?" + URLEncodedUtils.format(reqParams, "utf-8"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		Log.d("JswGoogleDrive", "URL="+uri);
    	HttpGet get = new HttpGet(uri);
    	get.setHeader("Authorization", "Bearer " + accessToken);
        get.setHeader("Content-Type", "application/json");
        JSONObject json = executeRequest(get);
    	
        if (null != json){
        	try {
				JSONArray fileArray = json.getJSONArray("items");
				for (int i = 0; i < fileArray.length(); i++) {
					// Per-item handling: an item lacking title, id, mimeType or downloadUrl is
					// logged and skipped, and the rest of the page is kept.
					try{
						JSONObject item = fileArray.getJSONObject(i);
						String title = item.getString("title");
						String id = item.getString("id");
						String mimeType = item.getString("mimeType");
						String downloadUrl = item.getString("downloadUrl");
						String thumbnailLink;
						// Falls back from thumbnailLink to iconLink, then to an empty string.
						try{
							thumbnailLink = item.getString("thumbnailLink");
						} 
						catch(JSONException e){
							try {
								thumbnailLink = item.getString("iconLink");
								
							} catch (JSONException e1) {
								thumbnailLink = "";
							}
						}
						
						MediaType2 mediaType2 = MediaType2.IMAGE;
						// Only exactly "video/mp4" counts as video, so, for example,
						// "video/quicktime" is typed IMAGE.
						if (mimeType.equals("video/mp4")){
							mediaType2 = MediaType2.VIDEO;
						}
						RemoteFile rf = new RemoteFile(title, id, downloadUrl, thumbnailLink, mediaType2);
						files.add(rf);
					}
					catch (JSONException e) {
						Log.d("JswGoogleDrive", "Json Exception");
						e.printStackTrace();
					}
				}
				// isNull is also true when the key is absent, which ends the loop on the last
				// page.
				pageToken = json.isNull("nextPageToken") ? null : json.getString("nextPageToken");
				if (pageToken != null){
					continue;
				}
				mListener.onFilesLoaded(files);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        mListener.onFilesFailed();
        return;
		}
	 }

	/**
	 * The listener hears the outcome on this background thread; rt is cleared afterwards so
	 * authorize can start again.
	 */
	class TokenRefreshThread extends Thread {
		public void run(){
			super.run();
			
			Log.d("JswGoogleDrive", "Enter refresh token thread");
			if (refreshAccessToken()){
				if (mListener != null){
					mListener.onTokenRefreshed();
				}	
			}
			else{
				if (mListener != null){
					mListener.onTokenFailed();
				}	
			}
			rt = null;
			Log.d("JswGoogleDrive", "Leave  refresh token  thread");
		}
	}
	
	/**
	 * Clearing ft after listFolders2 returns lets the next listFolders call run.
	 */
	class FolderFetchThread extends Thread {
		public void run(){
			super.run();
			Log.d("JswGoogleDrive", "Enter getFolder thread");
			listFolders2();
			ft = null;
			Log.d("JswGoogleDrive", "Leave  getFolder  thread");
		}
	}

	/**
	 * Holds the folder for the whole run; clearing ft2 at the end lets listFiles start again.
	 */
	class FileFetchThread extends Thread {
		RemoteEntry folder;
		FileFetchThread(RemoteEntry folder){
			super();
			this.folder = folder;
		}
		
		public void run(){
			super.run();
			Log.d("JswGoogleDrive", "Enter getFile thread");
			listMediaFiles(folder);
			ft2 = null;
			Log.d("JswGoogleDrive", "Leave  getFile  thread");
		}
	}

	/**
	 * Creates a new DefaultHttpClient per call, decodes the body with the entity's charset or
	 * UTF-8, ungzips it when needed, and parses it as one JSON object. It returns null on network
	 * failure or a non-JSON body. The status code is not examined, so callers tell an error reply
	 * apart only by the keys they read.
	 */
	private JSONObject executeRequest(HttpPost request){
		JSONObject json = null;
		HttpClient client = new DefaultHttpClient();

        try {
            HttpResponse response = client.execute(request);
            String contentType = EntityUtils.getContentCharSet(response.getEntity());
            
            if (contentType == null)
                contentType = "UTF-8";

            InputStream is = AndroidHttpClient.getUngzippedContent(response.getEntity());
            String data = EntityUtils.toString(new InputStreamEntity(is, -1), contentType);
            try {
                json = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } 
        catch (ClientProtocolException e){
        	e.printStackTrace();
        } 
        catch (IOException e) {
        	e.printStackTrace();
        }
        return json;
	}
	
	/**
	 * Same steps as the POST overload, for GET requests.
	 */
	private JSONObject executeRequest(HttpGet request){
		JSONObject json = null;
		HttpClient client = new DefaultHttpClient();

        try {
            HttpResponse response = client.execute(request);
            String contentType = EntityUtils.getContentCharSet(response.getEntity());
            
            if (contentType == null)
                contentType = "UTF-8";

            InputStream is = AndroidHttpClient.getUngzippedContent(response.getEntity());
            String data = EntityUtils.toString(new InputStreamEntity(is, -1), contentType);
            try {
                json = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } 
        catch (ClientProtocolException e){
        	e.printStackTrace();
        } 
        catch (IOException e) {
        	e.printStackTrace();
        }
        return json;
	}

	/**
	 * Requires the whole title to match letters-digits-letters, ignoring case. For example,
	 * "abc-123-XYZ" passes, while "ABC-123" (no third part) and "ABCDEF-1-A" (six leading letters)
	 * fail.
	 */
	boolean  isCamTitle(String title){
		boolean  ok = false;
		Pattern pt = Pattern.compile("[A-Z]{1,5}-[0-9]{1,6}-[A-Z]{1,5}",
			      Pattern.CASE_INSENSITIVE);
		Matcher mc = pt.matcher(title);
		if (mc.matches()){
			ok = true;
			Log.d("JswGoogleDrive", "Cam check success "+title);
		}
		return ok;
	}

	@Override
	public void setListener(DriveListener listener) {
		this.mListener = listener;
	}

	@Override
	public void downloadFile(String destDir, RemoteFile file) {
		if (downloadTask == null){
			downloadTask = new DownloadTask(context, destDir);
			downloadTask.execute(file.getDownloadUrl());
		}
		
	}
	@Override
	public void listFiles(RemoteEntry folder) {
		// Requires a completed token refresh and no file listing already running.
		if ((ft2 == null) && (tokenReady == true)){
			ft2 = new FileFetchThread(folder);
			ft2.start();
		}
	}
	
	@Override
	public boolean deleteFile(String fileId) {

		String url = googleApi() + "/drive/v2/files/"+fileId;
		ArrayList reqParams = new ArrayList<NameValuePair>();
		URI uri;
		try {
			uri = new URI(url + "?" + URLEncodedUtils.format(reqParams, "utf-8"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
			uri = null;
		}
		Log.d("JswGoogleDrive", "URL="+uri);
		HttpDelete del = new HttpDelete(uri);
		del.setHeader("Authorization", "Bearer " + accessToken);
		// Returns true only when the server accepts the delete.
		return executeDelete(del);
	}

	@Override
	public void cancelDownload() {
		if (downloadTask != null){
			downloadTask.discardDownload();
			downloadTask = null;
		}
	}
	
	/**
	 * A 2xx status counts as success (Drive answers a delete with 204). Any other status, such as
	 * 404, and any network error return false.
	 */
	private boolean executeDelete(HttpDelete request){
		HttpClient client = new DefaultHttpClient();

        try {
            int code = client.execute(request).getStatusLine().getStatusCode();
            return code >= 200 && code < 300;
        } 
        catch (ClientProtocolException e){
        	e.printStackTrace();
        } 
        catch (IOException e) {
        	e.printStackTrace();
        }
        return false;
	}

}
