/*
 * Runs the sensor Wi-Fi setup screen. Each resume starts a worker thread that sends the stored
 * home Wi-Fi credentials to the device over HTTP and switches the phone to that saved network. The
 * worker then polls until the phone reports that SSID and retries a device connection, advancing a
 * circular progress image as it goes. The UI thread and the worker share the running flag,
 * setupThread and deviceReady: onPause clears running, each wait loop checks isRunning, and the
 * device listener callbacks set deviceReady, which waitForDevice polls. Success reveals a next
 * button to GuideStorageActivity; failure opens SetupCameraFailActivity.
 */
package com.zenrelin;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.velvalia.app02hd.TopActivityGuard;
import com.zenrelin.device.BaseDevice;
import com.zenrelin.device.DeviceListener;
import com.zenrelin.device.ErrorCode;
import com.zenrelin.device.ZenreLinDevice;

import java.util.List;

public class SensorSetupActivity  extends TopActivityGuard implements WebCallback,DeviceListener
{
    /**
     * Set true in onResume and false in onPause; volatile because the worker thread reads it while
     * the UI thread writes it.
     */
    private volatile boolean running = false;
    /**
     * Replaced by each onResume, so a worker left over from an earlier resume fails isRunning even
     * after running becomes true again.
     */
    private volatile Thread setupThread = null;

    // True only while running is set and the caller is the latest setup thread.
    private boolean isRunning()
    {
        return running && Thread.currentThread() == setupThread;
    }
    private ImageButton nextButton = null;
    private TextView destText;
    private ImageView setupProgress;
    /**
     * Built in onCreate from the stored device id and password, connected in waitForDevice and
     * disconnected in onPause.
     */
    private ZenreLinDevice sensorLink = null;
    private JswOmgWebController settings ;
    /**
     * Set by onConnected or onModelReady and cleared just before the device-connect loop, so a
     * callback from an earlier attempt does not count.
     */
    private boolean deviceReady = false ;

    // Wait up to one second for the device to connect
    private  boolean waitForDevice()
    {
        // connect is issued once per attempt; its outcome arrives only through the listener
        // callbacks that set deviceReady.
        sensorLink.connect(this);
        // Ten 100 ms sleeps; deviceReady is checked only after a sleep, so even an immediate
        // callback is seen after about 100 ms at the earliest.
        for(int i=0 ; i< 10; i++)
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Returns false at once when the screen paused or a newer resume replaced this thread.
            if( !isRunning())
            {
                return false;
            }
            if( deviceReady == true)
            {
                return  true;
            }
        }
        return false;
    }

    /**
     * Polls the current connection up to 50 times, 100 ms apart (about five seconds), and returns
     * true once the phone reports the stored home SSID.
     */
    private  boolean waitForWifi()
    {
        WifiManager wifi_service = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        for(int i=0; i<50; i++)
        {
            // Checked before each poll, so a stopped run leaves without another sleep.
            if( !isRunning())
            {
                return false;
            }
            WifiInfo wifiInfo = wifi_service.getConnectionInfo();
            if( wifiInfo != null)
            {
                // getSSID wraps names in double quotes, for example "\"HomeNet\"" becomes HomeNet,
                // so it can be compared with the plain stored SSID.
                String SSID = wifiInfo.getSSID().replaceAll("\"","");
                Log.d("JswZenreLinTst", "New SSID="+SSID);
                if( SSID.equals(WebCredentials.getWifiSsid()) )
                {
                    Log.d("JswZenreLinTst", "Right SSID");
                    return true;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }



    /**
     * Swaps the default action bar for a custom layout whose back button calls onBackPressed,
     * which here opens HomeWifiSelActivity.
     */
    private void setupActionBar()
    {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // the embedded layout which includes the title and back button
        LayoutInflater mInflator = LayoutInflater.from(this);
        View customActionBarView = mInflator.inflate(R.layout.actionbar_sc_title, null);
        ImageButton nextBtn = (ImageButton) customActionBarView.findViewById(R.id.imgBtnBack);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView textTitleView = (TextView)customActionBarView.findViewById(R.id.textTitle);

       textTitleView.setText(R.string.sc_title_sensor);

        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * The next button stays hidden until showSuccess reveals it; onResume hides it again for each
     * new run.
     */
    private  void initViews()
    {
        nextButton = (ImageButton) this.findViewById(R.id.btnNext);
        nextButton.setVisibility(View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                //Start activity
                intent.setClass(SensorSetupActivity.this, GuideStorageActivity.class);
                startActivity(intent);
            }
        });
        setupProgress = (ImageView)this.findViewById(R.id.imgSetupProg);
        destText =(TextView)this.findViewById(R.id.textDest);
    }

    /**
     * The order is: send Wi-Fi credentials to the device, switch the phone to the home network,
     * wait for that network, then connect to the device. A failed step or a cleared running flag
     * ends in showFailure, which opens the fail screen.
     */
    private  void runSetupSequence()
    {
        boolean httpSuccess = false;


        showStep(1);
        // Step 1 fails as a whole when the HTTP send reports false.
        httpSuccess = sendWifiCredentials();

        if( !httpSuccess || !isRunning()) {
            showFailure();
            return;
        }

        showStep(2);
        Log.d("JswZenreLinTst", "Connect to home wifi");
        // connectConfiguredWifi is false when the stored SSID is not among the phone's saved
        // networks.
        if (!connectConfiguredWifi() || !isRunning()) {
            showFailure();
            return;
        }
        boolean bSuccess = false;

        // Up to six waitForWifi calls (about 30 seconds). The image advances after every second
        // miss: i=1 gives 4, i=3 gives 5 and i=5 gives 6. If all six miss, the sequence still goes
        // on to the device step.
        int iCount =3;
        showStep(iCount);
        Log.d("JswZenreLinTst", "Check wifi");
        for (int i = 0; i < 6; i++)
        {
            bSuccess = waitForWifi();
            if( !isRunning() )
            {
                showFailure();
                return;
            }
            if (bSuccess)
            {
                break;
            }
            if( (i & 0x01) == 0x01)
            {
                iCount++;
                showStep(iCount);
            }
        }

        Log.d("JswZenreLinTst", "Try to connect device");

        showStep(6);
        iCount = 6;
        bSuccess = false;
        deviceReady = false;
        // Up to nine device attempts, each about one second of waiting plus a pause of 100 × 13
        // ms. After each miss iCount rises from 6, so the image runs from 7 to 15.
        for (int i = 0; i < 9; i++)
        {
            bSuccess = waitForDevice();
            if( bSuccess ||  !isRunning())
            {
                break;
            }

            // The pause re-checks isRunning before every 13 ms sleep, so it ends early once the
            // run stops.
            for(int ij=0; (ij<100) && isRunning() ; ij++)
            {
                try {
                    Thread.sleep(13);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            iCount++;
            showStep(iCount);
        }

        // Re-checked because the loop also breaks when the run stops.
        if (bSuccess && isRunning())
        {
            showStep(15);
            // stopAudio is called only on this success path.
            sensorLink.stopAudio();

            // Step 16 matches no case in showStep, so its default image, img_circle16, is shown.
            showStep(16);
            showSuccess();
        }
        else
        {
            showFailure();
        }
    }

    // Connect iwth configured wifi (homewifi)
    private boolean  connectConfiguredWifi()
    {
        Log.d("JswZenreLinTst", "Check wifi :" + WebCredentials.getWifiSsid());
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getConfiguredNetworks may return null, which makes this method return false.
        List<WifiConfiguration> configedApList  = wifiManager.getConfiguredNetworks();
        if( configedApList != null)
        {
            for (int i = 0; i < configedApList.size(); i++) {
                WifiConfiguration ap = configedApList.get(i) ;
                String compSSID = ap.SSID.replaceAll("\"","");
                Log.d("JswZenreLinTst", "ConfiguredWifi index="+i+" ssid="+compSSID);
                // The first saved network whose unquoted SSID matches wins.
                if (compSSID.equals(WebCredentials.getWifiSsid()) ) {
                    // Disconnects, enables the match with disableOthers set, then reconnects. The
                    // one-second sleep gives the switch time before waitForWifi polls. True means
                    // the switch was requested, not that it finished.
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(ap.networkId, true);
                    wifiManager.reconnect();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            }
        }
        return false;
    }

    // Send configured home wifi SSID/pwd to device
    private boolean  sendWifiCredentials()
    {
        String ssid = WebCredentials.getWifiSsid();
        String pwd  = WebCredentials.getWifiPassword();
        Log.d("JswZenreLinTst", "Send http setsta = ssid="+ssid);
        // This boolean alone decides whether step 1 succeeded.
        return ZenreLinDevice.setWifiHttp( ssid, pwd );
    }

    /**
     * Posted to the UI thread because the worker calls it; it shows the next button and the
     * success text.
     */
    public void showSuccess()
    {
        runOnUiThread(new Runnable(){

            @Override
            public void run(){
                nextButton.setVisibility(View.VISIBLE);
                destText.setText(R.string.sc_setup_success);
            }});
    }

    /**
     * Logs the failure and opens SetupCameraFailActivity. It is posted to the UI thread because
     * the setup thread calls it.
     */
    public void showFailure()
    {
        if (Thread.currentThread() != setupThread) {
            return; // a run replaced on resume ends without the failure screen
        }
        Log.d("JswZenreLinTst", "Setup Fail");

        runOnUiThread(new Runnable(){

            @Override
            public void run(){
                Intent intent = new Intent();
                //Start activity
                intent.setClass(SensorSetupActivity.this, com.zenrelin.wizard.SetupCameraFailActivity.class);
                startActivity(intent);
            }});
    }

    /**
     * Goes back by starting HomeWifiSelActivity rather than finishing this screen; the action bar
     * back button uses it too.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        //Start activity
        intent.setClass(SensorSetupActivity.this, HomeWifiSelActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.activity_sc_sensorsetup );
        settings = WebCredentials.getInstance(this);
        // Registers this activity as the WebCallback of the shared credentials object.
        settings.setCallback(this);

        // Only builds the device object; no connection is made until waitForDevice runs.
        sensorLink = new ZenreLinDevice( settings.getDeviceId(),"ZenreLin", settings.getPassword());
        Log.d("JswZenreLinTst", "Create Zenrelin "
                + settings.getDeviceId() );

        setupActionBar();
        initViews();
    }

    /**
     * Clearing running makes the worker's loops return at their next check. The worker is not
     * joined, so it may still be sleeping when onPause returns.
     */
    @Override
    public void onPause()
    {
        running = false;
        if( sensorLink != null) {
            sensorLink.disconnect();
        }
        super.onPause();
    }

    /**
     * Resets the UI, then sets running before assigning and starting the new thread so its first
     * isRunning check passes. Replacing setupThread makes any older worker fail isRunning and
     * leave showFailure without opening the fail screen.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if( nextButton != null){
            nextButton.setVisibility(View.GONE);
        }
        if( destText != null){
            destText.setText(R.string.sc_setup_wait);
        }
        running = true;
        setupThread = new Thread()
        {
            public void run()
            {
                runSetupSequence();
            }
        };
        setupThread.start();
    }

    /**
     * Maps steps 1 to 15 to their circle images; any other value, including 16, keeps
     * img_circle16. The worker may call it because the image change is posted to the UI thread.
     */
    private  void showStep( final int step)
    {

        int  resImgInd = R.mipmap.img_circle16_p7_setup;
        switch( step)
        {
            case 1:
                resImgInd = R.mipmap.img_circle01_p7_setup;
                break;
            case 2:
                resImgInd = R.mipmap.img_circle02_p7_setup;
                break;
            case 3:
                resImgInd = R.mipmap.img_circle03_p7_setup;
                break;
            case 4:
                resImgInd = R.mipmap.img_circle04_p7_setup;
                break;
            case 5:
                resImgInd = R.mipmap.img_circle05_p7_setup;
                break;
            case 6:
                resImgInd = R.mipmap.img_circle06_p7_setup;
                break;
            case 7:
                resImgInd = R.mipmap.img_circle07_p7_setup;
                break;
            case 8:
                resImgInd = R.mipmap.img_circle08_p7_setup;
                break;
            case 9:
                resImgInd = R.mipmap.img_circle09_p7_setup;
                break;
            case 10:
                resImgInd = R.mipmap.img_circle10_p7_setup;
                break;
            case 11:
                resImgInd = R.mipmap.img_circle11_p7_setup;
                break;
            case 12:
                resImgInd = R.mipmap.img_circle12_p7_setup;
                break;
            case 13:
                resImgInd = R.mipmap.img_circle13_p7_setup;
                break;
            case 14:
                resImgInd = R.mipmap.img_circle14_p7_setup;
                break;

            case 15:
                resImgInd = R.mipmap.img_circle15_p7_setup;
                break;

            default:
                break;
        }
        // A final copy is needed because the anonymous Runnable captures it.
        final int resImgIndex = resImgInd ;

        runOnUiThread(new Runnable(){

            @Override
            public void run(){
                setupProgress.setImageResource(resImgIndex);
            }});
    }

    @Override
    public void onEnrollFailure(ResultCode enrollResult) {
    }

    @Override
    public void onLoginFailure(ResultCode loginResult) {
    }

    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onConnected(BaseDevice device) {
        // onConnected and onModelReady both set deviceReady, so either one ends waitForDevice with
        // true.
        deviceReady = true;
    }

    @Override
    public void onModelReady(BaseDevice device) {
        deviceReady = true;
    }

    /**
     * A failed connect changes nothing here; waitForDevice simply runs out its ten polls.
     */
    @Override
    public void onConnectFailed(BaseDevice device, ErrorCode reason) {

    }

    @Override
    public void onEnrollSuccess() {

    }

}
