/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): runs
 * fireRun() once on this thread's looper after the delay, counted from construction, unless
 * stop() comes first.
 */
package com.eva.android;

import android.os.Handler;
import android.os.Looper;

public abstract class DelayedHandler {
	private final Handler handler = new Handler(Looper.myLooper());
	private final Runnable runnable = this::fireRun;

	public DelayedHandler(long delayMillis) {
		handler.postDelayed(runnable, delayMillis);
	}

	protected abstract void fireRun();

	public void stop() {
		handler.removeCallbacks(runnable);
	}
}
