/*
 * Remote file entry that adds a download URL, a description and a media type to a RemoteEntry's
 * name and path. The constructor sets all three through the public setters, which callers may also
 * use later to replace them; DropboxService fills the URL with the content address and the
 * description with an empty string.
 */
package com.zenrelin.cloud;

public class RemoteFile extends RemoteEntry {
    private String downloadUrl;
    private String description;
    private MediaType2 type;

    public RemoteFile(String name, String path, String downloadUrl, String description, MediaType2 type) {
        super(name, path);
        setDownloadUrl(downloadUrl);
        setType(type);
        setDescription(description);
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDescription() {
        return description;
    }

    public MediaType2 getType() {
        return type;
    }

    public void setType(MediaType2 type) {
        this.type = type;
    }
}
