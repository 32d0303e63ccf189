/*
 * Contract for a cloud drive backend: token authorization, folder and file listing, file download
 * with cancel, and deletion, reporting to a listener.
 */
package com.zenrelin.cloud;

public interface CloudService {
	public void authorize(final String accessToken);
	public void listFolders();
	public void listFiles(RemoteEntry parentFolder);
	public void setListener(DriveListener listener);
	public void downloadFile(String destinationPath, RemoteFile file);
	public boolean deleteFile(String path);
	public void cancelDownload();
}
