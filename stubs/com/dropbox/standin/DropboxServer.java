/* Stand-in for the Dropbox storage service (api.dropboxapi.com and content.dropboxapi.com, API v1 as the app calls it),
 * which can't be reached here: a small stateful HTTP server on 127.0.0.1 holding the clips in memory. It serves folder
 * listings (/1/metadata/auto[/folder]), file bytes (/1/files/auto/path) and deletes (/1/fileops/delete) for the access
 * tokens the sign-in stand-in (OAuthServer) gave out for Dropbox; point dropbox.api.url and dropbox.content.url at url(). */
package com.dropbox.standin;

import com.sun.net.httpserver.HttpExchange;
import com.zenrelin.wizard.OAuthServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

public class DropboxServer extends com.standin.StorageServer {
    private final OAuthServer signIn;
    private final Map<String, byte[]> files = new ConcurrentSkipListMap<>();

    public DropboxServer(OAuthServer signIn) { this.signIn = signIn; }

    /** Stores a file under its path ("/FOLDER/name.ext"). */
    public void put(String path, byte[] data) { files.put(path, data); }

    public boolean contains(String path) { return files.containsKey(path); }

    @Override
    protected void serve(HttpExchange exchange) throws IOException, JSONException {
        if (!"dropbox".equals(signIn.tokens.get(bearer(exchange)))) {
            answer(exchange, 401, "{\"error\":\"invalid_access_token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/1/metadata/auto")) {
            answer(exchange, 200, listing(path.substring("/1/metadata/auto".length())).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/1/files/auto")) {
            // Dropbox matches paths case-insensitively, but this map matches them exactly, so
            // /Camera/a.mp4 and /CAMERA/a.mp4 differ here.
            byte[] data = files.get(path.substring("/1/files/auto".length()));
            answer(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
        } else if (path.equals("/1/fileops/delete")) {
            String removed = null;
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("path") && kv.length > 1) removed = URLDecoder.decode(kv[1], "UTF-8");
            }
            boolean found = removed != null && files.remove(removed) != null;
            answer(exchange, found ? 200 : 404, (found ? new JSONObject().put("path", removed).put("is_deleted", true) : new JSONObject().put("error", "Path not found")).toString().getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 404, new byte[0]);
        }
    }

    /** The root's folders, or a folder's files. */
    private JSONObject listing(String folder) throws JSONException {
        JSONArray contents = new JSONArray();
        if (folder.isEmpty() || folder.equals("/")) {
            Set<String> folders = new TreeSet<>();
            for (String path : files.keySet()) folders.add(path.substring(0, path.indexOf('/', 1)));
            for (String f : folders) contents.put(new JSONObject().put("path", f).put("is_dir", true));
        } else {
            // A folder with no files gives an empty listing here, whereas Dropbox answers 404 for
            // a path that doesn't exist.
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                if (!e.getKey().startsWith(folder + "/")) continue;
                // Every file not ending in .mp4 is reported as image/jpeg, whereas Dropbox derives
                // the type from the actual extension.
                contents.put(new JSONObject().put("path", e.getKey()).put("is_dir", false).put("bytes", e.getValue().length)
                        .put("mime_type", e.getKey().endsWith(".mp4") ? "video/mp4" : "image/jpeg"));
            }
        }
        return new JSONObject().put("path", folder.isEmpty() ? "/" : folder).put("is_dir", true).put("contents", contents);
    }
}
