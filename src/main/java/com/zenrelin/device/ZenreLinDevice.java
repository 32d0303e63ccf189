/*
 * Adds Wi-Fi setup and clock sync to the camera client. The two static setters post the same
 * hand-built body to the setup endpoint, one through Apache HttpClient and one through OkHttp,
 * with the same timeouts and the same reading of the reply, and they need no P2P session.
 * syncDateTime and the openSession override use the open session, the latter sending one extra
 * packet as soon as the base session is up.
 */
package com.zenrelin.device;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.p2p.pppp_api.VelvaLiaSteamIOTypeEnum;

import app.device.protocol.DateUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ZenreLinDevice extends IpCamDevice implements WifiConfigurable
{

    public ZenreLinDevice(String uid, String alias, String password) {
        super(uid, alias, password);
    }

    /**
     * The camera's setup endpoint on its soft AP; system property zenrelin.setup.host points it
     * at another host.
     */
    private static String setupUrl()
    {
        // Only the host can be overridden; the scheme and the /setsta path are fixed.
        return "http://" + System.getProperty("zenrelin.setup.host", "192.168.2.101") + "/setsta";
    }

    /**
     * Sends the Wi-Fi credentials to the camera's setup endpoint.
     */
    public static boolean setWifiHttp(String ssid, String password)
    {
        BasicHttpParams httpParams = new BasicHttpParams();
        // Two seconds to connect and three to wait for data, matching the OkHttp variant.
        HttpConnectionParams.setConnectionTimeout(httpParams, 2000);
        HttpConnectionParams.setSoTimeout(httpParams, 3000);

        HttpClient httpClient = new DefaultHttpClient(httpParams);
        String sendurl = setupUrl();
        // ssid and password are inserted as given between CRLF separators, so a value that
        // contains CRLF changes the body layout.
        String content = "name=\"ssid_name\"" + "\r\n\r\n" + ssid + "\r\n" + " name=\"password\"" + "\r\n\r\n" + password + "\r\n";
        HttpPost httpPost = new HttpPost(sendurl);
        try
        {
            httpPost.setEntity(new StringEntity(content));
            HttpResponse execute = httpClient.execute(httpPost);

            HttpEntity entity = execute.getEntity();

            // The body is un-gzipped if needed, then decoded with the reply's charset, or UTF-8
            // when it names none.
            InputStream ungzippedContent = AndroidHttpClient.getUngzippedContent(entity);
            HttpEntity httpEntity = new InputStreamEntity(ungzippedContent,-1L);
            String charset = EntityUtils.getContentCharSet(entity);

            String param = (charset == null) ? "UTF-8" : charset;

            String result = EntityUtils.toString(httpEntity, param);
            System.out.println("httpSetWifi, Responese=" + result);
            Log.d("JswP2PSensorCam", "Responese=" + result);
            // The HTTP status is not checked here; a body containing SUCCESS or PASSWORD ERROR
            // yields true, and anything else yields false.
            if(result.contains("SUCCESS"))
                return true;
            if(result.contains("PASSWORD ERROR"))
                return true;

            return false;
        }
        catch (IOException e)
        {
            // Network and read failures are printed and logged and give false.
            System.out.println("httpSetWifi, SendHtt" +e.toString());
            Log.d("JswP2PSensorCam", "SendHtt= "+ e.toString());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends the Wi-Fi credentials to the camera's setup endpoint using OkHttp.
     */
    public static boolean setWifiOkHttp(String ssid, String password)
    {
        String content = "name=\"ssid_name\"" + "\r\n\r\n" + ssid + "\r\n" + " name=\"password\"" + "\r\n\r\n" + password + "\r\n";

        // OkHttp retries failed connections; the timeouts match the other variant.
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(3, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(setupUrl())
                .post(RequestBody.create(MediaType.parse("text/x-markdown; charset=utf-8"), content))
                .build();

        try
        {
            Response response = client.newCall(request).execute();
            // A non-2xx status or a missing body gives false before the text is examined.
            if (response.isSuccessful())
            {
                ResponseBody body = response.body();
                if(body != null)
                {
                    String result = body.string();
                    Log.d("JswP2PSensorCam", "okhttpSetWifi, Responese=" + result);
                    if(result.contains("SUCCESS"))
                        return true;
                    if(result.contains("PASSWORD ERROR"))
                        return true;

                    return false;
                }
            }

            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public void syncDateTime()
    {
        // Uses the phone's local time in the default time zone.
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so March comes back as 2 and is sent as 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        Log.d("JswTest", "Date=" + year + " " + month + " " + day + "  " + hour + " " + minute + " " + second);
        // The packed date goes out as IOCTRL type 0x35; a send failure is only printed and never
        // reaches errorListener.
        byte buf[] = DateUtil.packTimeShort(year, month, day, hour, minute, second);

        try
        {
            p2pCmd.sendIOCtrl(
                    sessionId,
                    sessionKey,
                    VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType(),
                    0x35,
                    buf, buf.length,
                    authenticated);
        }
        catch (DeviceException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Send AUTH REQ
     */
    @Override
    protected boolean openSession(int retries)
    {
        // The packet goes out only after the base session is open and the receive thread is
        // running.
        if (!super.openSession(retries))
            return false;
        try
        {
            // Sent with no payload and authenticated false, before any handshake has run.
            p2pCmd.sendIOCtrl(
                    sessionId,
                    sessionKey,
                    6,
                    0,
                    null, 0, false);

            Log.d("JswP2PSensorCam", "Send AUTH REQ");
        }
        catch (DeviceException e) {
            Log.d("JswP2PSensorCam", "Send AUTH REQ FAIL " + e.getMessage());
        }
        // A failed send is only logged; the session still counts as opened.
        return true;
    }
}
