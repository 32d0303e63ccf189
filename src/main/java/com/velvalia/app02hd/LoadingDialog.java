/*
 * Shows a modal wait dialog with an optional tip, title and progress bar, and dismisses it after a
 * countdown. Each constructor starts the countdown at once by posting the dialog itself as a
 * Runnable to its handler. Each run lowers remainingTicks by one and reposts after delayMs until
 * the count reaches zero. Stopping the dialog cancels any pending tick.
 */
package com.velvalia.app02hd;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.atomslabs.camsees.gcm.R;

public class LoadingDialog extends AlertDialog implements Runnable {
	TickHandler handler = new TickHandler();
	protected TextView tipView;
	private int delayMs = 1000;
	/**
	 * With the default 1000 ms delay, one tick is one second. A timeout of 3 dismisses about 3 s
	 * after construction, counting 2, 1, 0.
	 */
	protected int remainingTicks = 30;     //seconds

	class TickHandler extends Handler{
	}

	public LoadingDialog(Context context, int p_timeout, Integer p_tip, Integer p_title){
		super(context, AlertDialog.THEME_HOLO_LIGHT);
		remainingTicks = p_timeout;

		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
		View view = ((LayoutInflater)getContext().getSystemService("layout_inflater")).inflate(R.layout.loading_dlgwait, null);
		if (p_title != null) {
			this.setTitle(p_title);
		}
		this.setView(view);

		if (p_tip != null) {
			tipView = (TextView)view.findViewById(R.id.text_tip);
			tipView.setText(p_tip);
		}
		// The countdown starts here, before show(), so any time before the dialog is shown counts
		// against the timeout.
		scheduleTick(delayMs);
	}

	public LoadingDialog(Context context, int p_timeout, Integer p_tip, boolean p_progressVisible){
		super(context, AlertDialog.THEME_HOLO_LIGHT);
		remainingTicks = p_timeout;

		View view = ((LayoutInflater)getContext().getSystemService("layout_inflater")).inflate(R.layout.loading_dlgwait, null);
		this.setView(view);

		if (p_tip != null) {
			tipView = (TextView)view.findViewById(R.id.text_tip);
			tipView.setText(p_tip);
		}

		// Only hides the spinner; the countdown still runs.
		if (p_progressVisible == false) {
			ProgressBar v = (ProgressBar) view.findViewById(R.id.progress_bar);
			v.setVisibility(View.GONE);
		}
		scheduleTick(delayMs);
	}

	public LoadingDialog(Context context, int p_timeout, Integer p_tip) {
		// The cast selects the overload with a nullable title, passing no title.
		this(context, p_timeout, p_tip, (Integer) null);
	}

	protected void scheduleTick(int delay) {
		delayMs = delay;
		handler.postDelayed(this, delayMs);
	}

	@Override
	protected void onStop() {
		cancelCountdown();
		super.onStop();
	}

	@Override
	public void run() {
		remainingTicks--;
		// A timeout of 0 or 1 also dismisses on the first tick, one delay after construction.
		if (remainingTicks <= 0) {
			dismiss();
		} else {
			handler.postDelayed(this, delayMs);
		}
	}

	protected void cancelCountdown() {
		// The pending tick is removed, and the count is left at 100.
		remainingTicks = 100;
		handler.removeCallbacks(this);
	}
}
