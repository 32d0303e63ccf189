/*
 * Carries one camera row's values in plain fields with getters and setters, and turns a Bitmap
 * into JPEG bytes for the snapshot column. The setters store what they are given, so setImage
 * keeps the caller's array itself and not a copy.
 */
package app.camera;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * One stored camera row as CameraDatabase reads it: timestamp is the row id, title the name,
 * content the DID, url the view password, imageUrl reserv1 (alias), badge reserv3 (push mapping
 * flag), ratio the intercom amplification and sound the wakeup pattern.
 */
public class PushMessage {
    private long timestamp;
    private String title, content, url, imageUrl, sound;
    private byte[] image;
    /**
     * Numeric fields read 0 until set, so a row whose badge was never set looks unmapped.
     */
    private int badge, priority, flags;
    private float ratio;

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public void setImage(byte[] image) { this.image = image; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public int getBadge() { return badge; }
    public void setBadge(int badge) { this.badge = badge; }
    public float getRatio() { return ratio; }
    public void setRatio(float ratio) { this.ratio = ratio; }
    public String getSound() { return sound; }
    public void setSound(String sound) { this.sound = sound; }
    public void setPriority(int priority) { this.priority = priority; }
    public void setFlags(int flags) { this.flags = flags; }

    /** JPEG bytes for the snapshot column; null for no bitmap. */
    public static byte[] encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 on the 0 to 100 scale. The bytes go to an in-memory stream, which needs no
        // closing.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
