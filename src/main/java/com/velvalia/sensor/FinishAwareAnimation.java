/*
 * Copies the frames of an existing AnimationDrawable and calls the abstract onFinished once one
 * pass through them has elapsed. start schedules that call on a Handler bound to the calling
 * thread, and stopTimer cancels it. stopTimer therefore needs start to have run first.
 */
package com.velvalia.sensor;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

public abstract class FinishAwareAnimation extends AnimationDrawable {

	Handler handler;
	Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			onFinished();
		}
	};

	abstract void onFinished();

	public FinishAwareAnimation(AnimationDrawable anim) {
		for (int i = 0; i < anim.getNumberOfFrames(); i ++) {
			addFrame(anim.getFrame(i), anim.getDuration(i));
		}
	}

	public void stopTimer() {
		handler.removeCallbacks(finishRunnable);
	}

	/**
	 * Sums the frame durations, for example three frames of 100 ms each give 300 ms. start uses
	 * this sum as the delay before onFinished.
	 */
	public int totalDuration() {
		int length = 0;
		for (int i = 0; i < getNumberOfFrames(); i ++) {
			length += getDuration(i);
		}
		return length;
	}

	@Override
	public void start() {
		super.start();
		// A restart drops the finish still pending from the run before.
		if (this.handler != null) {
			stopTimer();
		}
		this.handler = new Handler();
		
		this.handler.postDelayed(finishRunnable, totalDuration());
	}

}
