/*
 * Shows a firmware upload dialog with a per-second countdown, an OK button and a multi-line status
 * text. The constructor inflates the layout, wires the button, schedules the first tick and writes
 * the first text. Each run call decrements secondsLeft, posts itself again and rewrites the text.
 * Pressing OK sets the count to zero and dismisses the dialog, and onStop removes pending ticks so
 * run is no longer called.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

public class FirmwareUploadDialog extends AlertDialog implements Runnable{
	private  int delayMillis=1000;	 
	 protected int secondsLeft = 300;
	 /**
	  * Handler() binds to the looper of the thread that constructs the dialog, so that thread must
	  * have one.
	  */
	 UploadTickHandler tickHandler = new UploadTickHandler();
	 private  Context context;
	 public Button okButton;
	 protected TextView messageView;
	class UploadTickHandler extends Handler {
	    };
	public FirmwareUploadDialog(Context context,int seconds, int messageResId) {
		super(context);
		this.context=context;
		secondsLeft=seconds;
		LayoutInflater layoutInflater=(LayoutInflater)getContext().getSystemService("layout_inflater");
		  View view= layoutInflater.inflate(R.layout.dlg_wait_firmware2, null);
	      setView(view);
	      okButton=(Button)view.findViewById(R.id.btn_OK);
	      okButton.setOnClickListener(okClickListener);
	      messageView=(TextView)view.findViewById(R.id.text_tip);
	      startCountdown(1000);
	      String msg_footer= context.getString(R.string.FWUploadOK) + 
	     	  			      "\n" +
	      	  			 context.getString(R.string.startUpgradeFW)+
	      	  			  "\n" +
	      	  			  context.getString(R.string.PressSkipOrFinishToContinue);
	  
	     String msg=String.format("%s\n%s",context.getString(R.string.UploadFW),msg_footer);		    	  
		  // The joined text is used again as a format string, so any specifier in the resources
		  // receives the seconds passed to the constructor.
		  msg=String.format(msg, secondsLeft); 
		  messageView.setText(msg);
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
	 private android.view.View.OnClickListener okClickListener = new android.view.View.OnClickListener() {

		    public void onClick(View view) { 
		    	// Setting the count to zero before dismissing mirrors the finished state, and the
		    	// dismissal then reaches onStop, which removes the pending tick.
		    	secondsLeft=0;
				dismiss();
		    }
		   };
	@Override
	public void run() {
		secondsLeft--;
        // Clamping keeps the count at 0 on later ticks, so a start of 300 reaches 0 on tick 300
        // and stays there; the OK button takes the finish label.
        if(secondsLeft <= 0) {
        	secondsLeft=0;
        	String msg_footer= context.getString(R.string.FWUploadOK) + 
      	  			      "\n" +
      	  			 context.getString(R.string.startUpgradeFW)+
      	  			  "\n" +
      	  			  context.getString(R.string.PressSkipOrFinishToContinue);
      	  
      	     String msg=String.format("%s\n%s",context.getString(R.string.finish),msg_footer);		    	  
      		  msg=String.format(msg, secondsLeft);
      		  messageView.setText(msg);
      		  okButton.setText(context.getString(R.string.finish));
            
        } 
        // The tick is posted again on every call, zero included, until onStop removes it, and the
        // text written below replaces the one set above on each tick.
        tickHandler.postDelayed(this, delayMillis);
        String msg_footer= context.getString(R.string.FWUploadOK) + 
  	  			      "\n" +
  	  				  context.getString(R.string.startUpgradeFW)+
  	  			      "\n" +
  	  				   context.getString(R.string.PressSkipOrFinishToContinue);

        String msg=String.format("%s\n%s",msg_footer,
        						context.getText(R.string.tips_wait_time).toString());
        msg=String.format(msg, secondsLeft);
        messageView.setText(msg);
            
        
		
	}
	 protected void stopCountdown() {
		  secondsLeft = 100;
		  tickHandler.removeCallbacks(this);
	    }

}
