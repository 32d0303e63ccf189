/*
 * Request code 1004, posted to /user/verification_link, carrying the given id as third_party_id.
 */
package app.network;

/** Asks the server to send the verification link of a sign-up again. */
public class VerificationLinkRequest extends BaseRequest {
    public VerificationLinkRequest(String thirdPartyId) {
        super(1004, "/user/verification_link");
        put("third_party_id", thirdPartyId);
    }
}
