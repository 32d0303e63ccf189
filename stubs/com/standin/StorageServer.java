/* Base of the cloud storage stand-ins (DropboxServer, DriveServer): an HTTP server on 127.0.0.1 on a free port that
 * hands each request to the service's serve(). */
package com.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public abstract class StorageServer {
    private HttpServer server;

    protected abstract void serve(HttpExchange exchange) throws IOException, JSONException;

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** Starts serving; this server. */
    @SuppressWarnings("unchecked")
    public <T extends StorageServer> T start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (JSONException e) {
                answer(exchange, 500, e.getMessage().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return (T) this;
    }

    public void stop() { server.stop(0); }

    /** The request body, and a final "&" so that a form's last field ends like the others. */
    protected static String read(InputStream in) {
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return (s.hasNext() ? s.next() : "") + "&";
    }

    /** The token the request carries (Authorization: Bearer ...), or "". */
    protected static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    protected static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
