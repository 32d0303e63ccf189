/* Stand-in for Google Drive (www.googleapis.com: OAuth token refresh and the Drive v2 files API as the app calls
 * them), which can't be reached here: a small stateful HTTP server on 127.0.0.1 holding folders and files in memory.
 * It trades a refresh token the sign-in stand-in (OAuthServer) gave out for Google for an access token
 * (/oauth2/v3/token), which it then accepts; it lists the root's folders or a folder's files
 * (/drive/v2/files?q=... 'id' in parents), serves a file's bytes (its downloadUrl) and deletes (DELETE
 * /drive/v2/files/id); point googleapis.url at url(). */
package com.google.standin;

import com.sun.net.httpserver.HttpExchange;
import com.zenrelin.OmguardServer;
import com.zenrelin.wizard.OAuthServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class DriveServer extends com.standin.StorageServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final OAuthServer signIn;
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    /** id -> {parent id, title, mime type}, and id -> bytes. */
    private final Map<String, String[]> entries = new ConcurrentSkipListMap<>();
    private final Map<String, byte[]> contents = new ConcurrentSkipListMap<>();

    public DriveServer(OAuthServer signIn) { this.signIn = signIn; }

    /** Adds a folder under the root; its id. */
    public String folder(String title) {
        String id = "f" + entries.size();
        entries.put(id, new String[]{"root", title, FOLDER});
        return id;
    }

    /** Adds a file to a folder; its id. */
    public String file(String parent, String title, String mimeType, byte[] data) {
        String id = "f" + entries.size();
        entries.put(id, new String[]{parent, title, mimeType});
        contents.put(id, data);
        return id;
    }

    public boolean contains(String id) { return entries.containsKey(id); }

    @Override
    protected void serve(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        // Only refresh_token is read, and client id, secret and grant type go unchecked, unlike
        // Google's endpoint. The token must be one OAuthServer gave out for google.
        if (path.equals("/oauth2/v3/token")) {
            String refreshToken = OmguardServer.parse(read(exchange.getRequestBody())).getOrDefault("refresh_token", "");
            String accessToken = UUID.randomUUID().toString();
            boolean ok = "google".equals(signIn.refreshTokens.get(refreshToken));
            if (ok) accessTokens.add(accessToken);
            answer(exchange, ok ? 200 : 400, (ok ? new JSONObject().put("access_token", accessToken).put("expires_in", 3600)
                    : new JSONObject().put("error", "invalid_grant")).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!accessTokens.contains(bearer(exchange))) {
            answer(exchange, 401, "{\"error\":\"invalid_token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = path.startsWith("/drive/v2/files/") ? path.substring("/drive/v2/files/".length()) : null;
        if (id == null && path.equals("/drive/v2/files")) {
            answer(exchange, 200, list(java.net.URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8")).toString().getBytes(StandardCharsets.UTF_8));
        } else if (id != null && exchange.getRequestMethod().equals("DELETE")) {
            boolean found = entries.remove(id) != null;
            contents.remove(id);
            answer(exchange, found ? 204 : 404, new byte[0]);
        } else if (id != null && contents.containsKey(id)) {
            answer(exchange, 200, contents.get(id));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    /** The entries whose parent the query names ("'id' in parents"), folders or media as it asks. */
    private JSONObject list(String query) throws JSONException {
        String parent = query.replaceAll(".*'([^']*)' in parents.*", "$1");
        boolean folders = query.contains(FOLDER);
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String[]> e : entries.entrySet()) {
            String[] v = e.getValue();
            if (!v[0].equals(parent) || folders != v[2].equals(FOLDER)) continue;
            JSONObject item = new JSONObject().put("id", e.getKey()).put("title", v[1]).put("mimeType", v[2]);
            if (!folders) item.put("downloadUrl", url() + "/drive/v2/files/" + e.getKey() + "?alt=media");
            items.put(item);
        }
        // All matches come in one page with no nextPageToken, and query terms other than the
        // parent and folder type are ignored.
        return new JSONObject().put("kind", "drive#fileList").put("items", items);
    }
}
