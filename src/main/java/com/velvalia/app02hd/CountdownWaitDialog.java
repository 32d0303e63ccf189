/*
 * Shows a waiting dialog whose message counts down once per second and closes itself at zero. The
 * constructor inflates the layout, schedules the first tick and writes the first text. Each run
 * call then decrements secondsLeft, posts itself again and refreshes the text. Dismissal leads to
 * onStop, which removes pending ticks and then calls the subclass's onWaitEnd.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

 public  abstract class CountdownWaitDialog extends AlertDialog implements  Runnable{
	 
	 private  int delayMillis=1000;
	 protected int secondsLeft = 30;
	 protected int messageResId=0;
	 protected TextView messageView;
	 /**
	  * The no-argument Handler constructor binds ticks to the looper of the thread that builds the
	  * dialog.
	  */
	 CountdownTickHandler tickHandler = new CountdownTickHandler();
	 private  Context context;
	 class CountdownTickHandler extends Handler {
	    };
	 public CountdownWaitDialog(Context context,int seconds, int messageResId) {
		super(context);
		this.context=context;
		secondsLeft=seconds;
		this.messageResId=messageResId;
		LayoutInflater layoutInflater=(LayoutInflater)getContext().getSystemService("layout_inflater");
		  View view= layoutInflater.inflate(R.layout.dlg_wait, null);
	      setView(view);
	      messageView=(TextView)view.findViewById(R.id.text_tip);
	      
	      startCountdown(1000);
	      String script=String.format("%s\n%s", context.getText(messageResId).toString(),
		    	  context.getText(R.string.tips_wait_time).toString());
		  // The joined text is itself used as a format string, so a specifier in either resource
		  // receives the seconds left, for example 30 for a 30-second wait.
		  script=String.format(script, secondsLeft);
		  messageView.setText(script);
		
		
	}
	  protected void startCountdown(int milliSecond) {
		  delayMillis = milliSecond;
		  tickHandler.postDelayed(this, delayMillis);
	    }
	  protected void stopCountdown() {
		  secondsLeft = 100;
		  tickHandler.removeCallbacks(this);
	    }
	  /**
	   * Dialog dismissal reaches here whether the countdown ran out or the dialog was closed some
	   * other way, so onWaitEnd fires in both cases.
	   */
	  protected void onStop()
	   {
		  stopCountdown();
		  onWaitEnd();
		  super.onStop();
	   }
	@Override
	public void run() {
		// With seconds 30, the thirtieth tick brings the count to 0 and dismisses; a start value
		// of 1 or less dismisses on the first tick.
		secondsLeft--;
        if(secondsLeft <= 0) {
            dismiss();
            
        } else {
            tickHandler.postDelayed(this, delayMillis);
            String script=String.format("%s\n%s", context.getText(messageResId).toString(),
            						    context.getText(R.string.tips_wait_time).toString());
            script=String.format(script, secondsLeft);
            messageView.setText(script);
        }
		
	}
	public abstract void onWaitEnd() ;

}
