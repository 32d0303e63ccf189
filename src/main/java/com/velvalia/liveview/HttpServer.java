/*
 * Serves files from one folder over HTTP as video/mp4 and supports byte ranges so players can
 * seek. serve strips the first slash from the request path, appends the rest to the folder string,
 * and answers 403 when the canonical result lies outside the folder. Accepted files go to
 * serveFile, which chooses 206, 416, 304 or 200 from the range and if-none-match headers. Streamed
 * replies advertise Accept-Ranges: bytes, and any IOException while opening or reading the file
 * becomes the same 403 text reply.
 */
package com.velvalia.liveview;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class HttpServer extends HttpServerBase {

    /**
     * The folder is joined to the request path as a plain string, so it needs a trailing
     * separator: folder "/data/rec/" with uri "/a.mp4" gives "/data/rec/a.mp4".
     */
    String folder = "";
    public HttpServer(int port, String folder) {
        super(port);
        this.folder = folder;


    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers,
                          Map<String, String> parms, Map<String, String> files) {
        Response res;
        // Only the first slash is removed, so "/clips/a.mp4" becomes "clips/a.mp4" and resolves
        // relative to the folder string.
        String me = uri.replaceFirst("/","");
        File f = new File(this.folder + me);
        Log.i("HttpServer", "serve, folder=" + this.folder + " uri=" + me);
        // The containment check runs before any stream is opened, so a path that climbs out with
        // ".." is refused without being read.
        if (!isInsideFolder(f)) {
            return stringResponse(Response.Status.FORBIDDEN, "text/plain",
                    "FORBIDDEN: Reading file failed.");
        }
        // The MIME type is fixed, so every file is labelled video/mp4 whatever its extension.
        res = serveFile(uri, headers, f, "video/mp4");
        return res;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test. An empty
     * folder means the working directory. getCanonicalPath drops a trailing separator, so it is
     * added back when the folder string had one. An IOException while resolving either path counts
     * as outside.
     */
    private boolean isInsideFolder(File file) {
        try {
            String folderName = String.valueOf(this.folder);
            String base = new File(folderName.isEmpty() ? "." : folderName).getCanonicalPath();
            if ((folderName.isEmpty() || folderName.endsWith(File.separator))
                    && !base.endsWith(File.separator)) {
                base += File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private Response streamResponse(Response.Status status, String mimeType,
                                    InputStream input) {
        Response response = new Response(status, mimeType, input);
        // Advertising byte ranges invites clients to send the range header that serveFile parses.
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    private Response stringResponse(Response.Status status, String mimeType,
                                    String message) {
        Response response = new Response(status, mimeType, message);
        return response;
    }

    private Response serveFile(String uri, Map<String, String> header, File file,
                               String mime) {
        Response res;
        try {
            // Calculate etag
            String etag = Integer.toHexString((file.getAbsolutePath() +
                    file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // endAt -1 means "to the end of the file". "bytes=200-499" parses to 200 and 499.
            // "bytes=100-" sets startFrom to 100, then the empty end fails to parse and endAt
            // stays -1. In "bytes=-500" the dash is at position 0, so nothing is parsed.
            long endAt = -1;
            String range = header.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus+1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Get and check only the requested range for http range requests
            long fileLen = file.length();
            // Any range header takes this branch, even one that parsed to nothing. startFrom is 0
            // in that case, so the reply is the whole file as 206. startFrom cannot be negative,
            // because the text before the first dash holds no minus sign.
            if (range != null && startFrom >= 0) {
                // A start at or past the end gets 416 with an empty body. For example,
                // "bytes=2000-" on a 1000-byte file is answered with Content-Range "bytes
                // 0-0/1000".
                if (startFrom >= fileLen) {
                    res = stringResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    res.addHeader("ETag", etag);
                }
                else {
                    // An open or oversized end is clamped to the last byte. On a 1000-byte file,
                    // "bytes=200-" and "bytes=200-5000" both become 200-999, giving newLen 800.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen-1;
                    }
                    long newLen = endAt - startFrom + 1;
                    // A reversed range such as "bytes=500-100" gives -399, which is floored to an
                    // empty body of length 0.
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    // available is overridden to report the range length instead of the bytes left
                    // in the file, cast to int.
                    FileInputStream fis = new FileInputStream(file) {
                        @Override
                        public int available()
                        {
                            return (int) dataLen;
                        }
                    };
                    // Skipping moves the stream to the first requested byte before it is handed to
                    // the response.
                    fis.skip(startFrom);

                    res = streamResponse(Response.Status.PARTIAL_CONTENT, mime, fis);
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" +
                            endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                }
            } else {
                // Without a range header, a matching ETag from the client gets an empty 304, so an
                // unchanged file is not sent again. Otherwise the whole file goes out as 200.
                if (etag.equals(header.get("if-none-match")))
                    res = stringResponse(
                            Response.Status.NOT_MODIFIED, mime, "");
                else {
                    res = streamResponse(Response.Status.OK, mime, new FileInputStream(file));
                    res.addHeader("Content-Length", "" + fileLen);
                    res.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            res = stringResponse(Response.Status.FORBIDDEN, "text/plain",
                    "FORBIDDEN: Reading file failed.");
        }

        return res;
    }
}
