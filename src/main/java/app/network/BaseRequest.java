/*
 * Subclasses pass their code and path to the constructor and add string fields with put. getBody
 * serialises whatever has been put so far, so puts made after construction still change the body.
 */
package app.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JCloud account request: the code RequestClient reports for it, the path it is posted to and
 * its JSON body.
 */
public abstract class BaseRequest {
    private final int requestCode;
    private final String path;
    private final JSONObject body = new JSONObject();

    protected BaseRequest(int requestCode, String path) {
        this.requestCode = requestCode;
        this.path = path;
    }

    protected void put(String name, String value) {
        try {
            body.put(name, value);
        } catch (JSONException e) {
            // Rethrown unchecked, so subclass constructors need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getPath() {
        return path;
    }

    public String getBody() {
        return body.toString();
    }
}
