/*
 * Password-reset request whose JSON body carries only the email field.
 */
package app.network;

public class ForgotPasswordRequest extends BaseRequest {
    public ForgotPasswordRequest(String email) {
        super(1011, "/user/forgot_password");
        put("email", email);
    }
}
