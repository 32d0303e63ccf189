package com.zenrelin.wizard;

import com.sun.net.httpserver.HttpExchange;
import com.zenrelin.OmguardServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the Google and Dropbox sign-in services that CloudSettingWeb reaches through
 * AppAuth (res/raw/auth_config_*.json, host of oauth.url) and first setup's portal page leads to, on
 * 127.0.0.1: /oauth/{google,dropbox}/ register (dynamic client registration), authorize (the user
 * always consents: a code for the registered redirect) and token (the code for an access token and a
 * refresh token). It keeps clients, codes and tokens in memory; the storage stand-ins (DropboxServer,
 * DriveServer) accept the tokens it gave out.
 */
public class OAuthServer {
    /** Client id -> its registered redirect URIs. */
    public final Map<String, JSONArray> clients = new HashMap<>();
    /** Code -> redirect URI it was given for; access token -> provider; refresh token -> provider. */
    private final Map<String, String> codes = new HashMap<>();
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public OAuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/oauth/", this::handle);
        server.start();
    }

    /** Points the app's sign-in endpoints at this server; its address. */
    public String url() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("oauth.url", url);
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", "oauth", provider, call
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> q = OmguardServer.parse(path[3].equals("token") ? body : exchange.getRequestURI().getRawQuery());
        try {
            switch (path[3]) {
                case "register":
                    String clientId = UUID.randomUUID().toString();
                    JSONArray redirects = new JSONObject(body).getJSONArray("redirect_uris");
                    clients.put(clientId, redirects);
                    send(exchange, 201, new JSONObject().put("client_id", clientId).put("redirect_uris", redirects).toString());
                    return;
                case "authorize":
                    JSONArray allowed = clients.get(q.get("client_id"));
                    String redirect = q.get("redirect_uri");
                    boolean known = false;
                    for (int i = 0; allowed != null && i < allowed.length(); i++) {
                        known |= allowed.getString(i).equals(redirect);
                    }
                    if (!known) {
                        send(exchange, 400, "unknown client or redirect");
                        return;
                    }
                    String code = UUID.randomUUID().toString();
                    codes.put(code, redirect);
                    exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                            + "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), "UTF-8"));
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                case "token":
                    String given = codes.remove(q.get("code"));
                    if (given == null || !given.equals(q.get("redirect_uri"))) {
                        send(exchange, 400, new JSONObject().put("error", "invalid_grant").toString());
                        return;
                    }
                    String token = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
                    tokens.put(token, path[2]);
                    refreshTokens.put(refresh, path[2]);
                    send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                            .put("expires_in", 3600).put("refresh_token", refresh).toString());
                    return;
                default:
                    send(exchange, 404, "no such call");
            }
        } catch (JSONException e) {
            send(exchange, 400, e.getMessage());
        }
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] answer = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
