/*
 * Posts account requests as JSON bodies through one OkHttp client owned by the single instance.
 * sendRequest joins the configured server with the request's path, adds the device id header,
 * records the request code, calls onStart on the caller's thread and then enqueues the call. The
 * callback reads the whole body before it picks a listener method.
 */
package app.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts the JCloud account requests and reports each result to the one listener: onError for an
 * error answer of the server (its JSON body), onFailure when no answer came. Results arrive on
 * OkHttp's threads. The server is read from the system property jcloud.url.
 */
public class RequestClient {
    public interface Listener {
        void onStart();

        void onSuccess(String result);

        void onError(String result);

        void onFailure(String result);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final RequestClient instance = new RequestClient();
    /**
     * Any sending thread writes this and any thread may read it. Each send overwrites it, so it
     * names the latest request, not the one whose answer is arriving.
     */
    private static volatile int requestCode;

    private final OkHttpClient client = new OkHttpClient();
    private Listener listener;

    public static RequestClient getInstance() {
        return instance;
    }

    /** The code of the request sent last. */
    public static int getRequestCode() {
        return requestCode;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void sendRequest(BaseRequest request) throws IOException {
        HttpUrl url = HttpUrl.parse(System.getProperty("jcloud.url", "https://api.jcloud.example") + request.getPath());
        // HttpUrl.parse returns null for a string it cannot parse, and that is reported as an
        // IOException before any listener call.
        if (url == null) {
            throw new IOException("bad JCloud server url");
        }
        Request httpRequest = new Request.Builder().url(url)
                .header("Device-Id", DeviceIdHolder.getAndroidId())
                .post(RequestBody.create(JSON, request.getBody()))
                .build();
        // A listener must be set before sending. It is captured here, so a setListener during the
        // call still routes this answer to the earlier listener.
        final Listener target = listener;
        requestCode = request.getRequestCode();
        target.onStart();
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                target.onFailure(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                // Try-with-resources closes the response once the body is read, and a failed read
                // counts as no answer.
                try (Response answer = response) {
                    body = answer.body().string();
                } catch (IOException e) {
                    target.onFailure(e.toString());
                    return;
                }
                // isSuccessful covers status codes 200 to 299; the body of any other status goes
                // to onError.
                if (response.isSuccessful()) {
                    target.onSuccess(body);
                } else {
                    target.onError(body);
                }
            }
        });
    }
}
