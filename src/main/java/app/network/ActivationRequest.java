/*
 * Builds the JSON body for account creation from the user's details plus a UUID drawn once per
 * instance; getThirdPartyId returns the same value that went into the body.
 */
package app.network;

import java.util.UUID;

/** Creates an account; the server sends a verification link for the id made here. */
public class ActivationRequest extends BaseRequest {
    /**
     * Field initialisers run before the constructor body, so the id is already set when put reads
     * it.
     */
    private final String thirdPartyId = UUID.randomUUID().toString();

    public ActivationRequest(String email, String firstName, String lastName, String password) {
        super(1003, "/user/activation");
        put("email", email);
        put("first_name", firstName);
        put("last_name", lastName);
        put("password", password);
        put("third_party_id", thirdPartyId);
    }

    public String getThirdPartyId() {
        return thirdPartyId;
    }
}
