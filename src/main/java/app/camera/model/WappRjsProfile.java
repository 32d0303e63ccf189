/*
 * WappRcsProfile plus dual stream and multi-channel, chosen for WAPP-RJS.
 */
package app.camera.model;

public class WappRjsProfile extends WappRcsProfile {
    @Override
    public boolean isDualStream() {
        return true;
    }

    @Override
    public boolean isMultiChannel() {
        return true;
    }
}
