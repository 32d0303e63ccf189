/*
 * Downloads one URL to a local file on a background thread and publishes percentage progress.
 * doInBackground streams the response body to filePath in 4096-byte chunks. It returns 0 when the
 * copy finished and its size matches Content-Length (or no length was sent), and the HTTP status
 * code when the server does not answer 200. Any other failure or a cancellation returns -1 and
 * deletes the partial file. cancelAndDelete lets the caller stop the task and remove the file.
 */
package com.velvalia.app02hd;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Destination path, fixed at construction and used by both the cleanup in doInBackground and
     * cancelAndDelete.
     */
    protected String filePath;

    public FileDownloadTask(Context context, String filePath) {
        this.filePath = filePath;
    }

    /**
     * params[0] is the URL; any further entries are ignored.
     */
    @Override
    protected Integer doInBackground(String... params) {
        int count;
        // Replaced with the response's Content-Length, which is -1 when the server sends none.
        int fileLength = Integer.MAX_VALUE;
        // Stays -1 if the download never reaches the read loop.
        long total = -1;
        boolean failed = false;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(params[0]);
            Log.d("hsc", "Start download " + url);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only the connect phase is bounded at 5 s; no read timeout is set here.
            urlConnection.setConnectTimeout(5000);
            urlConnection.connect();
            Log.d("hsc", "Start download 1");

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d("hsc", "Start download fail : connect" + urlConnection.getResponseCode());
                // Returned before any file is opened, so a status such as 404 comes back as a
                // positive code. The finally block still disconnects.
                return urlConnection.getResponseCode();
            } else {
                Log.d("hsc", "Start download 2");
                fileLength = urlConnection.getContentLength();
                Log.d("hsc", "Start download 2-1, contentLengthStr = " + urlConnection.getHeaderField("content-length"));
                inputStream = urlConnection.getInputStream();
                outputStream = new FileOutputStream(this.filePath);

                Log.d("hsc", "Start download 3, fileLength = " + fileLength);
                byte[] data = new byte[4096];
                total = 0;
                Log.d("hsc", "Start download 4");
                while ((count = inputStream.read(data)) != -1) {
                    // Checked after each read, so the chunk just read is not written. The file is
                    // then deleted below.
                    if (this.isCancelled()) {
                        failed = true;
                        inputStream.close();
                        break;
                    }
                    total += count;
                    if (fileLength > 0) {
                        // The product is computed in long so large files do not overflow. For
                        // example, 2048 of 8192 bytes gives 2048*100/8192 = 25.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    outputStream.write(data, 0, count);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a write error, marks the transfer as
            // failed.
            failed = true;
            Log.d("hsc", "Start download fail : Exception" + e.toString());
        } finally {
            // Errors while closing are ignored so the disconnect below still runs.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        Log.d("hsc", "Start download 5, total = " + total);
        // An unknown length (0 or less) is reported as success when the transfer completed,
        // because there is nothing to compare against.
        if (!failed && (fileLength <= 0 || total == fileLength)) {
            return 0;
        }
        // Reached on an exception, a cancellation, or a byte count that differs from the declared
        // length. The partial file is removed before -1 is returned.
        File deleteFile = new File(this.filePath);
        if (deleteFile.exists())
            deleteFile.delete();

        return -1;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * AsyncTask delivers published percentages here on the UI thread. This class only passes them
     * on to super.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        Log.d("hsc", "DownloadFileAsyncTask onPostExecute");
    }

    /**
     * cancel(true) may interrupt the worker thread. The file is deleted here whether or not the
     * task has started.
     */
    protected void cancelAndDelete() {
        if (!isCancelled()) {
            cancel(true);
        }
        File deleteFile = new File(this.filePath);
        if (deleteFile.exists()) {
            deleteFile.delete();
        }
    }
}
