/*
 * Local HTTP server that records each body posted to /setsta and answers with a status and text
 * the test can set. Its address is published through the zenrelin.setup.host system property,
 * which stop() clears before shutting the server down.
 */
package com.zenrelin.device;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The camera's soft-AP setup address on 127.0.0.1: keeps what is posted to /setsta and answers answer/status. */
public class SetupHost {
    /**
     * The defaults mean failure unless a test sets otherwise; the fields are volatile because
     * server threads read what the test thread wrote.
     */
    public volatile int status = 500;
    public volatile String answer = "FAIL";
    /**
     * StringBuffer is synchronized, so appends from the server's handler threads are safe to read
     * from the test thread.
     */
    public final StringBuffer posted = new StringBuffer();
    private final HttpServer server;

    public SetupHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/setsta", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                posted.append(body);
            }
            // The answer is encoded with the platform default charset.
            byte[] reply = answer.getBytes();
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        System.setProperty("zenrelin.setup.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    public void stop() {
        System.clearProperty("zenrelin.setup.host");
        server.stop(0);
    }
}
