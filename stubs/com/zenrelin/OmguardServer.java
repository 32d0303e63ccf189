/*
 * Runs an in-memory web account service on a free loopback port, each request going through the
 * synchronized handle. handle merges query and POST fields and decrypts uid to find the account.
 * It picks the XML API call or page by the path's last segment, and any other page needs a
 * sign-in. Login issues an OTP and redirects with the encrypted e-mail. The device page's drive
 * links come back to PortalOAuth.aspx, which trades the code through signIn and stores the drive
 * and tokens that APImGetDIDStatus reports.
 */
package com.zenrelin;

import com.lorsatec.utility.AesEncryptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the web account service (host of omguard.url and cloudportal.url): the XML API
 * (/AppAPI/APIm*.ashx) and the member pages (/Omguard/*, /Portal/*, first setup's /Cloud/*) of JswOmgWebController,
 * on 127.0.0.1. The portal's device page links to the Google/Dropbox sign-in (the providers' hosts, which
 * CloudSettingWeb hands to AppAuth; on a /Cloud/ page, shown as it is, the sign-in server at oauth.url with the portal
 * as its registered client); its callback trades the code for the drive's tokens at the sign-in server, which
 * APImGetDIDStatus then answers. It keeps accounts, one-time passwords and enrolled cameras in memory. uid is the
 * account as the app encrypts it (JswOmgWebController's key pair); a page form posts plain fields.
 */
public class OmguardServer {
    /** A member account. */
    public static class Account {
        public String password, name = "";
        public boolean expired;
        String otp = "";
        /** Every OTP given out stays good for the session (a page opened before a refresh still works). */
        final Set<String> issued = new HashSet<>();
    }

    public final Map<String, Account> accounts = new HashMap<>();
    /** Enrolled camera DID -> owner's e-mail; its cloud drive ("Google Drive", "Dropbox" or ""). */
    public final Map<String, String> owners = new LinkedHashMap<>();
    public final Map<String, String> drives = new HashMap<>();
    /** Enrolled camera DID -> the access and refresh tokens of its cloud drive, got by the portal's sign-in. */
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, String> refreshTokens = new HashMap<>();
    /** Provider -> the portal's client id at the sign-in server, for its /Cloud/ pages. */
    private final Map<String, String> clients = new HashMap<>();
    /** Mails sent to members (password resets), last per address. */
    public final Map<String, String> mails = new HashMap<>();
    private final HttpServer server;
    private final AesEncryptor cipher = new AesEncryptor("YOUR_AES_KEY", 256, "YOUR_AES_IV");

    public OmguardServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the app's web account and portal hosts at this server. */
    public String url() {
        String url = base();
        System.setProperty("omguard.url", url);
        System.setProperty("cloudportal.url", url);
        return url;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            q.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String page = exchange.getRequestURI().getPath();
        page = page.substring(page.lastIndexOf('/') + 1);
        String email = emailOf(q.get("uid"));
        Account account = email == null ? null : accounts.get(email);
        // Any OTP ever issued to the account passes, not only the latest; a missing otp fails,
        // since issued holds no null.
        boolean signedIn = account != null && account.issued.contains(q.get("otp"));
        String did = q.get("did");
        boolean cloud = exchange.getRequestURI().getPath().startsWith("/Cloud/");
        String done = cloud ? "/Cloud/CloudSetUpDone.aspx" : "/Portal/PortalCloudSetUpDone.aspx";
        switch (page) {
            case "APImRefreshOtp.ashx":
                if (account == null) {
                    xml(exchange, "<CodeNo>-2</CodeNo>");
                } else if (account.expired) {
                    xml(exchange, "<CodeNo>-3</CodeNo>");
                } else {
                    account.issued.add(account.otp = UUID.randomUUID().toString().substring(0, 8));
                    xml(exchange, "<CodeNo>1</CodeNo><OTP>" + account.otp + "</OTP>");
                }
                return;
            case "APImEnrollDID.ashx":
                String owner = did == null ? null : owners.get(did);
                if (!signedIn) {
                    xml(exchange, "<CodeNo>-3</CodeNo>");
                } else if (did == null || !did.matches("[A-Z]{1,5}-[0-9]{1,6}-[A-Z]{1,5}")) {
                    xml(exchange, "<CodeNo>-4</CodeNo>");
                } else if (owner != null) {
                    xml(exchange, "<CodeNo>" + (owner.equals(email) ? -1 : -2) + "</CodeNo>");
                } else {
                    owners.put(did, email);
                    xml(exchange, "<CodeNo>1</CodeNo>");
                }
                return;
            case "APImGetDIDList.ashx":
                StringBuilder list = new StringBuilder("<CodeNo>" + (signedIn ? 1 : -1) + "</CodeNo>");
                for (Map.Entry<String, String> entry : owners.entrySet()) {
                    if (signedIn && entry.getValue().equals(email)) {
                        String drive = drives.getOrDefault(entry.getKey(), "");
                        list.append("<DID><ID>").append(entry.getKey()).append("</ID><IsGoogleAuthorized>")
                                .append(drive.equals("Google Drive") ? "Yes" : "No").append("</IsGoogleAuthorized><IsDropboxAuthorized>")
                                .append(drive.equals("Dropbox") ? "Yes" : "No").append("</IsDropboxAuthorized></DID>");
                    }
                }
                xml(exchange, list.toString());
                return;
            case "APImGetDIDStatus.ashx":
                if (!signedIn || !email.equals(owners.get(did))) {
                    xml(exchange, "<CodeNo>" + (signedIn ? -1 : -4) + "</CodeNo>");
                } else {
                    xml(exchange, "<CodeNo>1</CodeNo><IsCloudAuthorized>" + drives.getOrDefault(did, "None") + "</IsCloudAuthorized><AccessToken>"
                            + tokens.getOrDefault(did, "") + "</AccessToken><RefreshToken>" + refreshTokens.getOrDefault(did, "") + "</RefreshToken>");
                }
                return;
            case "OmguardRegister.aspx":
                if (q.get("email") == null || accounts.containsKey(q.get("email"))) {
                    html(exchange, form("email", "password", "name") + (q.get("email") == null ? "" : "<p>Account exists</p>"));
                } else {
                    Account created = new Account();
                    created.password = q.get("password");
                    created.name = q.get("name");
                    accounts.put(q.get("email"), created);
                    redirect(exchange, "/Omguard/OmguardLogin.aspx");
                }
                return;
            case "OmguardForgotPwd.aspx":
                Account forgot = q.get("email") == null ? null : accounts.get(q.get("email"));
                if (forgot == null) {
                    html(exchange, form("email") + (q.get("email") == null ? "" : "<p>No such account</p>"));
                } else {
                    forgot.password = UUID.randomUUID().toString().substring(0, 8);
                    mails.put(q.get("email"), "New password: " + forgot.password);
                    redirect(exchange, "/Omguard/OmguardLogin.aspx");
                }
                return;
            case "OmguardLogin.aspx":
            case "PortalLoginNew.aspx": // the first-setup portal: signing in enrols the camera given
                Account login = q.get("email") == null ? null : accounts.get(q.get("email"));
                if (login == null || !login.password.equals(q.get("password")) || login.expired) {
                    html(exchange, form("email", "password"));
                } else if (did != null && !q.get("email").equals(owners.getOrDefault(did, q.get("email")))) {
                    html(exchange, "<p>Enrolled by another account</p>");
                } else {
                    login.issued.add(login.otp = UUID.randomUUID().toString().substring(0, 8));
                    if (did != null) {
                        owners.put(did, q.get("email"));
                    }
                    redirect(exchange, (did == null ? "/Portal/PortalUserDIDList.aspx" : "/Cloud/UserDIDList.aspx") + "?uid="
                            + cipher.encrypt(q.get("email")) + "&otp=" + login.otp + (did == null ? "" : "&did=" + did));
                }
                return;
            case "PortalOAuth.aspx":
                // state is provider.did, so google.ABC-1-XYZ splits into google and ABC-1-XYZ; a
                // missing state becomes ".", which splits into two empty parts.
                String[] state = q.getOrDefault("state", ".").split("\\.", 2);
                String owner2 = owners.get(state[1]);
                JSONObject token = q.get("code") == null || owner2 == null ? null : signIn(state[0] + "/token", "grant_type=authorization_code&code="
                        + q.get("code") + "&redirect_uri=" + URLEncoder.encode(base() + exchange.getRequestURI().getPath(), "UTF-8"));
                if (token == null) {
                    html(exchange, "<p>Cloud drive not authorised</p>");
                } else {
                    tokens.put(state[1], token.optString("access_token"));
                    refreshTokens.put(state[1], token.optString("refresh_token"));
                    drives.put(state[1], state[0].equals("google") ? "Google Drive" : "Dropbox");
                    redirect(exchange, done + "?uid=" + cipher.encrypt(owner2) + "&otp="
                            + accounts.get(owner2).otp + "&did=" + state[1]);
                }
                return;
            default:
                break;
        }
        if (!signedIn) {
            html(exchange, "<p>Please sign in</p><a href=\"/Omguard/OmguardLogin.aspx\">Sign in</a>");
        } else if (page.equals("OmguardUpdateMemberData.aspx") || page.equals("PortalUpdateMemberData.aspx")) {
            if (q.get("name") != null) {
                account.name = q.get("name");
            }
            html(exchange, "<p>" + account.name + "</p>" + form("name"));
        } else if (page.endsWith("UserDIDList.aspx")) {
            StringBuilder body = new StringBuilder();
            // Form decoding turns '+' in uid into spaces, so they are put back before uid goes
            // into the links.
            String query = "?uid=" + q.get("uid").replace(' ', '+') + "&otp=" + account.otp;
            for (Map.Entry<String, String> entry : owners.entrySet()) {
                if (entry.getValue().equals(email)) {
                    body.append("<li>").append(entry.getKey()).append(' ').append(drives.getOrDefault(entry.getKey(), "")).append("</li>");
                }
            }
            String callback = base() + (cloud ? "/Cloud/" : "/Portal/") + "PortalOAuth.aspx";
            String back = "&redirect_uri=" + URLEncoder.encode(callback, "UTF-8") + "&state=";
            html(exchange, "<ul>" + body + "</ul><a href=\"" + done + query + (did == null ? "" : "&did=" + did)
                    + "\">Done</a><a href=\"/SetUpLater.aspx" + query + "\">Later</a><a href=\"/CloseWebView.aspx\">Close</a>"
                    + "<a href=\"" + authorize(cloud, "google", "https://accounts.google.com/o/oauth2/auth", callback) + back + "google." + did + "\">Google Drive</a>"
                    + "<a href=\"" + authorize(cloud, "dropbox", "https://www.dropbox.com/oauth2/authorize", callback) + back + "dropbox." + did + "\">Dropbox</a>");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    /**
     * Where a drive link of the device page starts: the provider's sign-in host, or on a /Cloud/ page the sign-in
     * server itself, with the portal registered there (once per provider) as a client whose redirect is its callback.
     */
    private String authorize(boolean cloud, String provider, String host, String callback) {
        if (!cloud) {
            return host + "?response_type=code";
        }
        // Each provider is registered once and its client id reused; a failed registration yields
        // null, which computeIfAbsent does not store, so the next page tries again.
        String client = clients.computeIfAbsent(provider, p -> {
            JSONObject registered = signIn(p + "/register", "{\"redirect_uris\":[\"" + callback + "\"]}");
            return registered == null ? null : registered.optString("client_id");
        });
        return System.getProperty("oauth.url") + "/oauth/" + provider + "/authorize?response_type=code&client_id=" + client;
    }

    /** The portal's half of the sign-in: posts a call (provider/register, provider/token) to the sign-in server; its JSON answer, or null. */
    private static JSONObject signIn(String call, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("oauth.url") + "/oauth/" + call).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private String emailOf(String uid) {
        if (uid == null || uid.isEmpty()) {
            return null;
        }
        try {
            return cipher.decrypt(uid.replace(' ', '+'));
        } catch (RuntimeException notOurs) {
            return null;
        }
    }

    /** A query or form body as a map of its decoded values. */
    public static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                // A field without '=' maps to an empty value; a repeated name keeps its last
                // value, and body fields override query fields of the same name.
                map.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static String form(String... fields) {
        StringBuilder html = new StringBuilder("<form method=\"post\">");
        for (String field : fields) {
            html.append("<input name=\"").append(field).append("\">");
        }
        return html.append("<input type=\"submit\"></form>").toString();
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void xml(HttpExchange exchange, String content) throws IOException {
        send(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Result>" + content + "</Result>");
    }

    private static void html(HttpExchange exchange, String content) throws IOException {
        send(exchange, "text/html", "<html><body>" + content + "</body></html>");
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
