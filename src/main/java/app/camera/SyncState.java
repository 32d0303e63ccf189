/*
 * Gives TabParam's id and value sync names, so a sync time and token share the same two fields as
 * a PIN row.
 */
package app.camera;

/** CameraDatabase's name for {@link TabParam}: the sync time is the row id, the token the value. */
public class SyncState extends TabParam {
    public long getLastSyncTime() { return getId(); }
    public void setLastSyncTime(long time) { setId(time); }
    public String getSyncToken() { return getValue(); }
    public void setSyncToken(String token) { setValue(token); }
}
