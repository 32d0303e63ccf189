/*
 * Callbacks a cloud drive client uses to report token refresh, folder and file listing, download
 * progress, and the outcome of each.
 */
package com.zenrelin.cloud;

import java.util.List;

public interface DriveListener {
	void onTokenRefreshed();
	void onTokenFailed();
	void onFoldersLoaded(List<RemoteEntry> files);
	void onFoldersFailed();
	void onFilesLoaded(List<RemoteFile> files);
	void onFilesFailed();
	void onProgress(int percent);
	void onDownloadComplete(String url);
	void onDownloadFailed();
}
