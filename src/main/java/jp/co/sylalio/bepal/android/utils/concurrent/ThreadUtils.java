/*
 * Helpers for running work on Android's main thread and naming background threads. One static
 * Handler on the main Looper serves every instance, so runnables posted from any thread queue on
 * the main thread and can be withdrawn through removeCallbacks.
 */
package jp.co.sylalio.bepal.android.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
	private static final Handler _uiHandler;

	static {
		_uiHandler = new Handler(Looper.getMainLooper());
	}

	public static ThreadFactory getNamedThreadFactory(final String name) {
		return new ThreadFactory() {
			// Per-factory counter; newThread is synchronized so no two threads get the same
			// suffix, e.g. "BackgroundExecutor-Thread-0", then "-1".
			private int count = 0;

			@Override
			public synchronized Thread newThread(Runnable runnable) {
				Thread thread = Executors.defaultThreadFactory().newThread(runnable);
				thread.setName(name + "-Thread-" + (count++));
				return thread;
			}
		};
	}

	@Inject
	public ThreadUtils() {}

	public boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public void runOnUiThread(Runnable runnable) {
		// Already on the main thread: run inline rather than post, so the work finishes before
		// this call returns.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			runnable.run();
			return;
		}

		_uiHandler.post(runnable);
	}

	public void postOnUiThread(Runnable runnable, long delayMillis, boolean removePending) {
		if (removePending) {
			_uiHandler.removeCallbacks(runnable);
		}

		// A delay of zero or less posts to the end of the queue right away.
		if (delayMillis > 0L) {
			_uiHandler.postDelayed(runnable, delayMillis);
		}
		else {
			_uiHandler.post(runnable);
		}
	}

	public void post(View view, Runnable runnable) {
		view.post(runnable);
	}

	public void removeUiThreadRunnable(Runnable runnable) {
		_uiHandler.removeCallbacks(runnable);
	}
}
