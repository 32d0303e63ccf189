/*
 * Base activity that shuts the whole app down when it stops while another package's activity is in
 * front. onStop asks isTopActivity whether this app still owns the top running task. If it does
 * not, shutdownApp cancels notifications, marks connected cameras as disconnected, calls
 * DeviceBase.deinitPppp and kills the process.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import app.camera.DeviceBase;
import app.camera.DeviceManager;

import java.util.List;

public class TopActivityGuard extends Activity {
	protected static boolean isTopActivity(final Context context) {
        final String packageName = context.getApplicationContext().getPackageName();
        final ActivityManager activityManager = (ActivityManager) context
                                .getSystemService(Context.ACTIVITY_SERVICE); 
        final List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                        .getRunningTasks(1);

        // Only the most recent task is requested, and an empty list counts as not on top.
        return (runningTaskInfos.size() > 0
        		&& packageName.equals(runningTaskInfos.get(0).topActivity.getPackageName()));
    }
	
	private void shutdownApp()
	{
		cancelNotifications();
		
		DeviceManager deviceManager = DeviceManager.getInstance(this);
		List<? extends DeviceBase> cameras = deviceManager.getCameras();
		for (DeviceBase camera : cameras)
		{
			if ( camera.isConnected())
			{
				camera.setConnected(false);
			}
		}

		DeviceBase.deinitPppp();
		
		android.os.Process.killProcess(android.os.Process.myPid());
		finish();
	}
	
	private void cancelNotifications()
	{
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the untagged notifications with ids 0 and 1; other notifications stay.
		notificationManager.cancel(0);
		notificationManager.cancel(1);
	}
	
    @Override
    protected void onStop()
    {
	      super.onStop();
	      // Moving to another activity of this app keeps the process alive, because that
	      // activity's package is still on top.
	      if ( !isTopActivity(this) )
	      {
			     Log.d("JswTest", "Acitivty is not top (" + this + ")");
			     shutdownApp();
	      }
    }

}
