/*
 * Serves the JCloud account calls in memory on a free loopback port. handle looks up the account
 * by the body's email and answers through ok ({"Data":{"_id"}}) or error, which both write with
 * send. Sign-up mails a verify link, and only opening that link marks the account verified. login
 * requires that before it records the Device-Id session, which logout removes.
 */
package app.network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the JCloud account service (host of jcloud.url), on 127.0.0.1: the JSON posts of
 * RequestClient (/user/activation, verification_link, login, forgot_password, logout) and the
 * verification link it mails (GET /user/verify?third_party_id=). Accounts, the mails sent and the
 * signed-in devices (Device-Id header) are kept in memory; errors are {"ErrorCode","ErrorDesc"}.
 */
public class JCloudServer {
    /** An account; verified once its mailed link is opened. */
    public static class Account {
        public final String id = UUID.randomUUID().toString();
        public String firstName, lastName, password, thirdPartyId;
        public boolean verified;
    }

    public final Map<String, Account> accounts = new HashMap<>();
    /** The last mail (a link or a new password) sent to each address. */
    public final Map<String, String> mails = new HashMap<>();
    /** Device id -> signed-in e-mail. */
    public final Map<String, String> sessions = new HashMap<>();
    private final HttpServer server;

    public JCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/user/", this::handle);
        server.start();
    }

    /** Points the app's JCloud host at this server; its address. */
    public String url() {
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("jcloud.url", url);
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/user/".length());
        String query = exchange.getRequestURI().getQuery();
        String device = exchange.getRequestHeaders().getFirst("Device-Id");
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = new JSONObject(body.isEmpty() ? "{}" : body);
            String email = in.optString("email");
            Account account = accounts.get(email);
            switch (path) {
                case "activation":
                    if (account != null) {
                        error(exchange, 409, 3, "account exists");
                        return;
                    }
                    account = new Account();
                    account.firstName = in.getString("first_name");
                    account.lastName = in.getString("last_name");
                    account.password = in.getString("password");
                    account.thirdPartyId = in.getString("third_party_id");
                    accounts.put(email, account);
                    mails.put(email, url() + "/user/verify?third_party_id=" + account.thirdPartyId);
                    ok(exchange, account);
                    return;
                case "verification_link":
                case "verify":
                    // For /verify the id is all that follows the first '=' of the query, so
                    // third_party_id=abc gives abc; verification_link only mails the link again
                    // and leaves the account unverified.
                    String id = path.equals("verify") && query != null ? query.substring(query.indexOf('=') + 1) : in.optString("third_party_id");
                    for (Map.Entry<String, Account> entry : accounts.entrySet()) {
                        if (entry.getValue().thirdPartyId.equals(id) && !entry.getValue().verified) {
                            entry.getValue().verified = path.equals("verify");
                            if (!entry.getValue().verified) {
                                mails.put(entry.getKey(), url() + "/user/verify?third_party_id=" + id);
                            }
                            ok(exchange, entry.getValue());
                            return;
                        }
                    }
                    error(exchange, 404, 4, "no such sign-up");
                    return;
                case "login":
                    if (account == null || !account.password.equals(in.optString("password"))) {
                        error(exchange, 401, 1, "wrong e-mail or password");
                    } else if (!account.verified) {
                        error(exchange, 403, 2, "e-mail not verified");
                    } else {
                        sessions.put(device, email);
                        ok(exchange, account);
                    }
                    return;
                case "forgot_password":
                    if (account == null) {
                        error(exchange, 404, 4, "no such account");
                        return;
                    }
                    account.password = UUID.randomUUID().toString().substring(0, 8);
                    mails.put(email, "New password: " + account.password);
                    ok(exchange, account);
                    return;
                case "logout":
                    if (sessions.remove(device) == null) {
                        error(exchange, 401, 5, "not signed in");
                    } else {
                        send(exchange, 200, new JSONObject().put("Data", new JSONObject()));
                    }
                    return;
                default:
                    error(exchange, 404, 6, "no such request");
            }
        } catch (JSONException e) {
            error(exchange, 400, 7, e.getMessage());
        }
    }

    private static void ok(HttpExchange exchange, Account account) throws IOException {
        try {
            send(exchange, 200, new JSONObject().put("Data", new JSONObject().put("_id", account.id)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, int code, String text) throws IOException {
        try {
            send(exchange, status, new JSONObject().put("ErrorCode", code).put("ErrorDesc", text));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
