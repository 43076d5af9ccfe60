/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): counts
 * the time since start() and gives it as text ("mm:ss") to timerChanged() each second.
 */
package com.eva.android.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class TimerViewWrapper {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long startTime = 0;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			long s = (System.currentTimeMillis() - startTime) / 1000;
			timerChanged(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
			handler.postDelayed(this, 1000);
		}
	};

	public TimerViewWrapper(Activity activity) {
	}

	protected void timerChanged(String text) {
	}

	public void start() {
		stop();
		startTime = System.currentTimeMillis();
		handler.post(tick);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
