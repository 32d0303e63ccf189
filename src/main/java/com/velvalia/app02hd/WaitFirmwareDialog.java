/*
 * Shows a firmware wait layout and closes it by itself after a given number of one-second ticks,
 * with no text updates. The constructor schedules the first tick, and each run call decrements the
 * count and posts itself again until it reaches zero. onStop removes any pending tick.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

public class WaitFirmwareDialog extends AlertDialog implements Runnable{
	private  int delayMillis=1000;	 
	 protected int secondsLeft = 30;
	 /**
	  * Handler() binds ticks to the looper of the thread that constructs the dialog.
	  */
	 WaitTickHandler tickHandler = new WaitTickHandler();
	class WaitTickHandler extends Handler {
	    };
	public WaitFirmwareDialog(Context context,int seconds, int messageResId) {
		super(context);
		secondsLeft=seconds;
		LayoutInflater layoutInflater=(LayoutInflater)getContext().getSystemService("layout_inflater");
		  View view= layoutInflater.inflate(R.layout.dlg_wait_firmware, null);
	      setView(view);
	      TextView messageView=(TextView)view.findViewById(R.id.text_tip);
	      startCountdown(1000);
	}
	protected void startCountdown(int milliSecond) {
		  delayMillis = milliSecond;
		  tickHandler.postDelayed(this, delayMillis);
	    }
	protected void onStop()
	 {
		stopCountdown();
		super.onStop();
	 }
	
	@Override
	public void run() {
		secondsLeft--;
        // With seconds 30 the dialog is dismissed on the thirtieth tick, about 30 seconds after
        // construction; a start of 1 or less dismisses on the first tick.
        if(secondsLeft <= 0) {
            dismiss();            
        } else {
            tickHandler.postDelayed(this, delayMillis);
        
        }
		
	}
	 protected void stopCountdown() {
		  secondsLeft = 100;
		  tickHandler.removeCallbacks(this);
	    }

}
