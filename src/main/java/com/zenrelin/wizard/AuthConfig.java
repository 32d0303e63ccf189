/*
 * Parses the JSON once in the constructor and answers every getter from that object. Strings pass
 * through value, and URIs also pass through uri, which resolves server-relative paths. The
 * connection builder is chosen from https_required.
 */
package com.zenrelin.wizard;

import android.content.Context;
import android.net.Uri;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One OAuth provider's settings, read from a raw JSON resource (res/raw/auth_config_*.json):
 * client_id, authorization_scope, discovery_uri, the three endpoint URIs, additional_parameters and
 * https_required. Empty values read as null.
 */
public class AuthConfig {
    private final JSONObject json;

    public AuthConfig(Context context, int rawId) {
        JSONObject parsed;
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            // The buffer is sized by available() and filled in one read, and only the n bytes
            // actually read are decoded. A read of -1 yields an empty string, which fails to
            // parse.
            byte[] data = new byte[in.available()];
            int n = in.read(data);
            parsed = new JSONObject(new String(data, 0, Math.max(n, 0), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // A missing or malformed resource leaves an empty object. Every getter then returns
            // null, the parameter map is empty and HTTPS stays required.
            parsed = new JSONObject();
        }
        json = parsed;
    }

    private String value(String key) {
        // Missing keys and empty strings both come back as null, so callers only test for null.
        String v = json.optString(key, "");
        return v.isEmpty() ? null : v;
    }

    /** A path alone is on the sign-in server of the system property oauth.url (a stand-in on this machine). */
    private Uri uri(String key) {
        String v = value(key);
        // Example: "/token" becomes the oauth.url property followed by "/token"; a full URI is
        // parsed as written.
        return v == null ? null : Uri.parse(v.startsWith("/") ? System.getProperty("oauth.url", "http://127.0.0.1") + v : v);
    }

    public String getClientId() {
        return value("client_id");
    }

    public String getScope() {
        return value("authorization_scope");
    }

    public Uri getDiscoveryUri() {
        return uri("discovery_uri");
    }

    public Uri getAuthEndpointUri() {
        return uri("authorization_endpoint_uri");
    }

    public Uri getTokenEndpointUri() {
        return uri("token_endpoint_uri");
    }

    public Uri getRegistrationEndpointUri() {
        return uri("registration_endpoint_uri");
    }

    public Map<String, String> getAdditionalParameters() {
        // Each call returns a new map, so callers may change it. Non-string values come out as
        // text, e.g. 5 as "5".
        Map<String, String> params = new HashMap<>();
        JSONObject extra = json.optJSONObject("additional_parameters");
        if (extra != null) {
            for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, extra.optString(key));
            }
        }
        return params;
    }

    /** HTTPS only unless https_required is false (a provider on this machine). */
    public ConnectionBuilder getConnectionBuilder() {
        // A missing key reads as true.
        if (json.optBoolean("https_required", true)) {
            return DefaultConnectionBuilder.INSTANCE;
        }
        // Opens plain connections, so http URIs are accepted. The cast holds for http and https;
        // another scheme fails with ClassCastException.
        return uri -> (HttpURLConnection) new URL(uri.toString()).openConnection();
    }
}
