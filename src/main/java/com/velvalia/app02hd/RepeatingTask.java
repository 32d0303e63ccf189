/*
 * Calls listener.tick repeatedly on the thread whose looper backs RepeatPoster, created with the
 * task: start posts the first tick at once, and each run reposts itself after intervalMs until
 * stop.
 */
package com.velvalia.app02hd;

import android.os.Handler;

public class RepeatingTask implements Runnable {
	RepeatPoster handler = new RepeatPoster();
	int intervalMs = 1000;
	TickListener listener;
	boolean running = false;

	public RepeatingTask(TickListener listener) {
		this.listener = listener;
	}

	/**
	 * A second start while running is ignored, so only one chain exists; a negative interval falls
	 * back to 1000 ms, while 0 repeats without delay.
	 */
	public void start(int intervalMs) {
		if (!running) {
			running = true;
			if (intervalMs < 0)
				this.intervalMs = 1000;
			else
				this.intervalMs = intervalMs;
			handler.post(this);
		}
	}

	@Override
	public void run() {
		listener.tick();
		// Each tick schedules the next while running; stop removes the pending one.
		if (running)
			handler.postDelayed(this, intervalMs);
	}

	public void stop() {
		handler.removeCallbacks(this);
		running = false;
	}

	public interface TickListener {
		void tick();
	}

	class RepeatPoster extends Handler {
	}

}
