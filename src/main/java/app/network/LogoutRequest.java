/*
 * Builds the sign-out request: request code 1002, posted to /user/logout, adding no fields.
 */
package app.network;

/** Signs out the account signed in from this device (the device id header names it). */
public class LogoutRequest extends BaseRequest {
    public LogoutRequest() {
        super(1002, "/user/logout");
    }
}
