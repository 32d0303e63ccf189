/*
 * Fixes NanoHTTPD's serve to the five-argument form. It also adds a Response type that fills in
 * the content length itself.
 */
package com.velvalia.liveview;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import fi.iki.elonen.NanoHTTPD;

/**
 * The NanoHTTPD base HttpServer is written against: subclasses answer serve(uri, method, headers,
 * parms, files) with Responses built from a stream (its length is what the stream has available)
 * or from a string.
 */
public abstract class HttpServerBase extends NanoHTTPD {
    public HttpServerBase(int port) {
        super(port);
    }

    @Override
    public abstract Response serve(String uri, Method method, java.util.Map<String, String> headers,
                                   java.util.Map<String, String> parms, java.util.Map<String, String> files);

    public static class Response extends NanoHTTPD.Response {
        public Response(Status status, String mimeType, InputStream data) {
            // The length is taken from available() before any byte is sent. It equals the full
            // size only for streams that hold all their data in memory.
            super(status, mimeType, data, available(data));
        }

        public Response(Status status, String mimeType, String text) {
            // The text is encoded as UTF-8, so the length counts bytes, not characters: "é" counts
            // as 2.
            this(status, mimeType, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        }

        private static long available(InputStream data) {
            try {
                return data.available();
            } catch (IOException e) {
                // An unreadable stream still builds a response, with -1 as its length.
                return -1;
            }
        }
    }
}
