/*
 * Stand-in for android.net.http.AndroidHttpClient (Android's legacy Apache HTTP client, absent from
 * the android-all jar the build compiles against): only getUngzippedContent, which the app calls.
 */
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class AndroidHttpClient {
    private AndroidHttpClient() {
    }

    /** The entity's content, unzipped when its Content-Encoding is gzip; null without content. */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream content = entity.getContent();
        if (content == null)
            return null;
        Header encoding = entity.getContentEncoding();
        // A null header value throws here, whereas Android's method returns the stream unchanged.
        if (encoding != null && encoding.getValue().contains("gzip"))
            return new GZIPInputStream(content);
        return content;
    }
}
