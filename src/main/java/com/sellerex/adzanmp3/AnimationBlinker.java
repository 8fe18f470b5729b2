package com.sellerex.adzanmp3;

import android.os.Handler;

/**
 * Runs a task every half second on the main thread between start and stop, for example to blink a
 * view.
 */
public class AnimationBlinker {
	private static final long INTERVAL_MILLIS = 500L;
	/**
	 * The handler belongs to the thread that builds the blinker, so the task runs there.
	 */
	private final Handler handler = new Handler();
	private final Runnable task;
	/**
	 * Each run posts the next one, so the task repeats until stop() removes the pending tick.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public AnimationBlinker(Runnable task) {
		this.task = task;
	}

	public void start() {
		// A second start restarts the cycle instead of running two at once.
		handler.removeCallbacks(tick);
		// The first run comes one interval after start(), not at once.
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
