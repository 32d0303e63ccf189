/*
 * Login request that keeps its credentials in fields as well as in the body; the email key carries
 * whatever authentication string the caller passes.
 */
package app.network;

public class LoginRequest extends BaseRequest {
    private final String authenticationString;
    private final String password;

    public LoginRequest(String authenticationString, String password) {
        super(1001, "/user/login");
        this.authenticationString = authenticationString;
        this.password = password;
        put("email", authenticationString);
        put("password", password);
    }

    public String getAuthenticationString() {
        return authenticationString;
    }

    public String getPassword() {
        return password;
    }
}
