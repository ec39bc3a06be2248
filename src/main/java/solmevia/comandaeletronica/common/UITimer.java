package solmevia.comandaeletronica.common;

import android.os.Handler;

/**
 * Runs a Runnable on the given Handler every intervalMs milliseconds, from start() until stop().
 * The first run comes one interval after start(); start() on a running timer starts the count
 * again, and stop() before any start() does nothing.
 */
public class UITimer {
	private Handler handler;
	private Runnable runnable;
	private int intervalMs;
	/**
	 * Checked by a tick already running or queued when stop() runs, so that tick does nothing.
	 */
	private boolean rodando = false;

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!rodando) return;
			// The next run is scheduled first, so a stop() or start() inside the Runnable wins.
			handler.postDelayed(tick, intervalMs);
			// The next tick was posted before this run, so a Runnable that throws does not stop
			// the timer.
			runnable.run();
		}
	};

	public UITimer(Handler handler, Runnable runnable, int intervalMs) {
		this.handler = handler;
		this.runnable = runnable;
		this.intervalMs = intervalMs;
	}

	public void start() {
		rodando = true;
		// Removes any pending tick, so a second start() leaves one chain of ticks, not two.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, intervalMs);
	}

	public void stop() {
		rodando = false;
		handler.removeCallbacks(tick);
	}
}
