/*
 * Runs a camera setup screen. On resume it starts a background thread that checks the saved Wi-Fi
 * credentials, switches the phone to the saved network, waits for that network and then for the
 * device to connect, and moves a circular progress image forward as it goes. The thread and the UI
 * share two flags: running, which onPause clears so the wait loops stop early, and
 * deviceConnected, which the device listener callbacks set and waitForDevice polls. UI changes go
 * through runOnUiThread because the sequence runs off the main thread. Each failure path opens
 * SetupCameraFailActivity with a numeric code, and success shows the Next button.
 */
package com.zenrelin.wizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;
import com.zenrelin.GuideStorageActivity;
import com.zenrelin.ResultCode;
import com.zenrelin.WebCallback;
import com.zenrelin.JswOmgWebController;
import com.zenrelin.WebCredentials;
import com.zenrelin.device.BaseDevice;
import com.zenrelin.device.DeviceListener;
import com.zenrelin.device.ErrorCode;
import com.zenrelin.device.ZenreLinDevice;

import java.util.List;

public class SetupCameraActivity extends Activity implements WebCallback, DeviceListener
{
	/**
	 * Set true in onResume and false in onPause. The sequence checks it between stages, so leaving
	 * the screen ends the sequence at its next check, which shows the failure screen.
	 */
	private boolean running = false;
	/**
	 * Thread running the current setup sequence; a resume while it is still alive lets it carry on.
	 */
	private Thread setupThread = null;
    /**
     * Set by onConnected or onModelReady. Once it is true, onResume no longer starts a sequence,
     * so the finished state stays on screen.
     */
    private boolean deviceConnected = false;

	private ImageView progressImage;
	private ImageButton nextButton = null;
	private ImageButton backButton = null;
	private TextView waitText;
	private TextView destText;

	/**
	 * Built once in onCreate and reused by every connection attempt in waitForDevice.
	 */
	private ZenreLinDevice connection = null;
	private JswOmgWebController session;

	/**
	 * These session callbacks are registered in onCreate through setCallback; this screen takes no
	 * action on them.
	 */
	@Override
	public void onEnrollSuccess()
	{
	}

	@Override
	public void onEnrollFailure(ResultCode errorCode)
	{
	}

	@Override
	public void onLoginSuccess()
	{
	}

	@Override
	public void onLoginFailure(ResultCode errorCode)
	{
	}

	private void bindViews()
	{
		nextButton = (ImageButton)findViewById(R.id.btnNext);
		// Stays hidden until showSuccess; a click moves on to GuideStorageActivity.
		nextButton.setVisibility(View.GONE);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(SetupCameraActivity.this, GuideStorageActivity.class);
				startActivity(intent);
			}
        });
		progressImage = (ImageView)findViewById(R.id.imgSetupProg);
		destText = (TextView)findViewById(R.id.textDest);
        waitText = (TextView)findViewById(R.id.textWait);
	}

    private boolean hasSavedCredentials()
    {
        // A false result from setWifiHttp, given the saved name and password, ends the sequence
        // with failure code 1.
        return ZenreLinDevice.setWifiHttp(WebCredentials.getWifiSsid(), WebCredentials.getWifiPassword());
    }

    private boolean connectToWifi()
    {
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks == null)
        {
            // A null list counts as no match, so the sequence ends with failure code 2.
            return false;
        }
        for (int i = 0; i< networks.size(); i++)
        {
            WifiConfiguration wifiConfiguration = networks.get(i);
            // Configured SSIDs are held in double quotes, so the quotes are stripped before
            // comparing with the saved name.
            String ssid = wifiConfiguration.SSID.replaceAll("\"", "");
            if (ssid.equals(WebCredentials.getWifiSsid()))
            {
                // Disconnect, enable the match with the second argument true (which disables the
                // other configured networks), then reconnect. The one-second sleep gives the
                // switch time to start; whether it succeeds is checked later by waitForWifi.
                wifiManager.disconnect();
                wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                wifiManager.reconnect();
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
                return true;
            }
        }

        return false;
    }

    private void runSetupSequence()
    {
        int index = 1;

        showStep(1);

        if (!hasSavedCredentials() || !running)
        {
            showFailure(1);
            return;
        }

        showStep(2);

        if (connectToWifi() && running)
        {
            showStep(3);

            // next progress step to show
            int slideIndex = 4;

            // Runs up to six waitForWifi rounds of about ten seconds each. After the third and
            // sixth failed rounds the image moves on one step: step 4 after round 3, step 5 after
            // round 6, which leaves slideIndex at 6. If all six rounds fail, the loop just ends
            // and setup goes on.
            for (; index <= 6; index++)
            {
                boolean wifiConnected = waitForWifi();

                if (!running)
                {
                    showFailure(3);
                    return;
                }

                if (wifiConnected)
                {
                    break;
                }

                if (index % 3 == 0)
                {
                    showStep(slideIndex);
                    slideIndex++;
                }
            }

            // Brings the image up to step 5. If Wi-Fi connects in round 1, steps 4 and 5 are shown
            // here; after six failed rounds slideIndex is already 6 and nothing is shown.
            for(; slideIndex <= 5; slideIndex++)
            {
                showStep(slideIndex);
                try
                {
                    Thread.sleep(250);
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

            // Because attempt < 5 is tested first, waitForDevice runs at most five times. The body
            // runs only after a failed attempt, pausing and then showing the next step, so five
            // failures show steps 6 through 10.
            for (int attempt = 0; attempt < 5 && !waitForDevice() && running; attempt++)
            {
                // 400 ms
                for (int delta = 0; delta < 100 && running; delta++)
                {
                    try
                    {
                        Thread.sleep(4);
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                }

                showStep(slideIndex);
                slideIndex++;
            }

            // Stopped, or every attempt failed: no success to report.
            if (! running || ! deviceConnected)
            {
                showFailure(4);
                return;
            }

            // Fills the image through step 16, which showStep maps to the final image. Starting
            // from 6 after a first-try connection, that is eleven steps 120 ms apart.
            for(; slideIndex <= 16; slideIndex++)
            {
                showStep(slideIndex);
                try
                {
                    Thread.sleep(120);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

            showSuccess();
        }
        else
        {
            // Reached when no configured network matches the saved name, or when the screen paused
            // during the switch.
            showFailure(2);
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sc_setup_camera);

        session = WebCredentials.getInstance(this);
        session.setCallback(this);

        // The device handle takes the session's device id and password.
        connection = new ZenreLinDevice(session.getDeviceId(), "ZenreLin", session.getPassword());

		setupActionBar();
        bindViews();
	}

	@Override
	public void onPause()
	{
		super.onPause();

        // The setup thread is not interrupted; it exits when it next checks running.
        running = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();

        // Keeps the success state rather than running setup again.
        if (deviceConnected)
        {
            return;
        }

        running = true;

        if (setupThread != null && setupThread.isAlive())
        {
            return;
        }

        Thread thSetup = new Thread()
        {
            public void run()
            {
                runSetupSequence();
            }
        };
        setupThread = thSetup;
        thSetup.start();
	}

	private void showStep(int slideNum)
	{
		// Any number outside 1 to 15, including 16 from the final loop, keeps this default final
		// image.
		int resourceId = R.mipmap.img_circle16_p7_setup;

		switch(slideNum)
		{
			case 1:
				resourceId = R.mipmap.img_circle01_p7_setup;
				break;
			case 2:
				resourceId = R.mipmap.img_circle02_p7_setup;
				break;
			case 3:
				resourceId = R.mipmap.img_circle03_p7_setup;
				break;
			case 4:
				resourceId = R.mipmap.img_circle04_p7_setup;
				break;
			case 5:
				resourceId = R.mipmap.img_circle05_p7_setup;
				break;
			case 6:
				resourceId = R.mipmap.img_circle06_p7_setup;
				break;
			case 7:
				resourceId = R.mipmap.img_circle07_p7_setup;
				break;
			case 8:
				resourceId = R.mipmap.img_circle08_p7_setup;
				break;
			case 9:
				resourceId = R.mipmap.img_circle09_p7_setup;
				break;
			case 10:
				resourceId = R.mipmap.img_circle10_p7_setup;
				break;
			case 11:
				resourceId = R.mipmap.img_circle11_p7_setup;
				break;
			case 12:
				resourceId = R.mipmap.img_circle12_p7_setup;
				break;
			case 13:
				resourceId = R.mipmap.img_circle13_p7_setup;
				break;
			case 14:
				resourceId = R.mipmap.img_circle14_p7_setup;
				break;
			case 15:
				resourceId = R.mipmap.img_circle15_p7_setup;
				break;
		}

		final int imageRes = resourceId;
		// Called from the setup thread, so the image change is posted to the main thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				progressImage.setImageResource(imageRes);
			}
		});
	}

    private boolean waitForDevice()
    {
        // Each call starts a new connect, then polls deviceConnected ten times 100 ms apart (about
        // one second). It returns false early if the screen pauses.
        connection.connect(this);

        for (int i = 0; i < 10; i++)
        {
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }

            if (!running)
            {
                return false;
            }
            if (deviceConnected)
            {
                return true;
            }
        }

        return false;
    }

    private boolean waitForWifi()
    {
        WifiManager wifiManager = (WifiManager)this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Polls the current connection up to 100 times, 100 ms apart (about ten seconds), until
        // its quote-stripped SSID matches the saved name. A null info just waits for the next
        // poll.
        for (int i = 0; i < 100; i++)
        {
            if (!running)
            {
                return false;
            }

            WifiInfo info = wifiManager.getConnectionInfo();
            if (info == null)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
                continue;
            }

            String ssid = info.getSSID().replaceAll("\"", "");
            if (ssid.equals(WebCredentials.getWifiSsid()))
            {
                return true;
            }

            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        return false;
    }

	  private void setupActionBar()
	{
		// Replaces the default title with a custom view whose back button calls onBackPressed.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		LayoutInflater mInflater = LayoutInflater.from(this);
		View view = mInflater.inflate(R.layout.actionbar_sc_title, null);

		backButton = (ImageButton)view.findViewById(R.id.imgBtnBack);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SetupCameraActivity.this.onBackPressed();

			}
		});

		TextView textTitle = (TextView)view.findViewById(R.id.textTitle);
		textTitle.setText(R.string.sc_title_sensor);

		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(view, layout);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	/**
	 * Codes: 1 credentials or stopped at start, 2 Wi-Fi switch, 3 stopped while waiting for Wi-Fi,
	 * 4 stopped while waiting for the device, or the device never answered.
	 */
	public void showFailure(final int errorCode)
	{
		// Called from the setup thread, so the new screen is started on the main thread and
		// receives the code as the errorCode extra.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				Intent intent = new Intent();
				intent.setClass(SetupCameraActivity.this, SetupCameraFailActivity.class);
                intent.putExtra("errorCode", errorCode);
				startActivity(intent);
			}
        });
	}

	public void showSuccess()
	{
        runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Shows Next and hides Back, so after success the user can only move forward.
				nextButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.INVISIBLE);
                destText.setText(R.string.sc_setup_success);
                waitText.setVisibility(View.INVISIBLE);
			}
        });
	}

    @Override
    public void onModelReady(BaseDevice dev) {
        // Either callback marks the device as connected; waitForDevice and onResume read the flag.
        deviceConnected = true;
    }

    @Override
    public void onConnected(BaseDevice dev) {
        deviceConnected = true;
    }

    @Override
    public void onConnectFailed(BaseDevice dev, ErrorCode err) {

    }
}
