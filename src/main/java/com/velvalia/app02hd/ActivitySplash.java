/*
 * Requests the runtime permissions the app uses, then opens ActivityMain and finishes. The splash
 * lasts 1600 ms on a first launch in the process and is skipped afterwards. All delayed work is
 * posted on splashHandler, which finish clears. A refused request is either retried after 1600 ms
 * or, if permanently refused, sent to the system settings dialog, and checkPermissions runs again
 * on return.
 */
package com.velvalia.app02hd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ActivitySplash extends Activity implements EasyPermissions.PermissionCallbacks
{
    private static final String TAG = ActivitySplash.class.getSimpleName();
    /**
     * Static, so it lasts for the whole process and controls both the delay and whether the splash
     * layout is shown.
     */
    public static boolean isFirstLaunch = true;

    private String[] requiPermissions =
    {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    {
        // From Android 13 on, WRITE_EXTERNAL_STORAGE is refused without a dialog, so it is asked
        // for only below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            List<String> perms = new ArrayList<>(Arrays.asList(requiPermissions));
            perms.remove(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            requiPermissions = perms.toArray(new String[0]);
        }
    }

    /**
     * Main-thread handler holding the delayed launch and retry posts, so one
     * removeCallbacksAndMessages call cancels all of them.
     */
    private Handler splashHandler = new Handler()
    {
    };

    private void checkPermissions()
    {
        // Below Android 6.0 permissions are granted at install, so the main screen is scheduled
        // directly. Otherwise request code 100 answers through onRequestPermissionsResult to the
        // callbacks below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || EasyPermissions.hasPermissions(this, requiPermissions))
            scheduleMain();
        else
            EasyPermissions.requestPermissions(this, "This app may not work correctly with out the requested permissions.", 100, requiPermissions);
    }

    private void goToMain()
    {
        isFirstLaunch = false;
        startActivity(new Intent(ActivitySplash.this, ActivityMain.class));
        ActivitySplash.this.finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    private void scheduleMain()
    {
        // Runs on splashHandler, so finish drops it. The delay is 1600 ms on first launch and
        // 0 afterwards.
        splashHandler.postDelayed(this::goToMain, isFirstLaunch ? 1600 : 0);
    }

    @Override
    public void finish()
    {
        // Drops a pending goToMain or permission retry so nothing fires after this activity is
        // gone.
        splashHandler.removeCallbacksAndMessages(null);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the app settings screen
        if (requestCode == 16061)
        {
            // Coming back from settings skips the splash delay when the check passes.
            isFirstLaunch = false;
            checkPermissions();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_splash);

        View layoutSplash = findViewById(R.id.splash);
        TextView tvVersion = (TextView) findViewById(R.id.versionName);

        getApplicationContext().getPackageName();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        try
        {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (tvVersion != null && version != null)
                tvVersion.setText(version);
        }
        catch (PackageManager.NameNotFoundException e) { Log.e(TAG, " NameNotFoundException"+e.toString()); }

        // Later launches in the same process hide the splash artwork and go straight through.
        if (!isFirstLaunch)
            layoutSplash.setVisibility(View.INVISIBLE);

        // We do check every time we come back here.

        checkPermissions();
    }

    /**
     * Left empty, so a new intent sent to a running splash changes nothing.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        // Permanently refused permissions can only be granted in settings. Otherwise the request
        // is repeated after 1600 ms, looping until everything is granted or something is
        // permanently refused.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms))
            new AppSettingsDialog.Builder(this).build().show();
        else
            splashHandler.postDelayed(this::checkPermissions, 1600);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // With some permissions denied, onPermissionsDenied runs too and schedules the next check.
        if (perms.size() < requiPermissions.length)
            return;
        // Reached only when every requested permission was granted in this result;
        // checkPermissions then schedules the main screen without delay.
        isFirstLaunch = false;
        checkPermissions();
    }
}
