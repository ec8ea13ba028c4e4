/*
 * Executor that hands each task to one cached thread pool whose threads are named through
 * ThreadUtils, so idle threads are reused and new ones are made on demand.
 */
package jp.co.sylalio.bepal.android.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {
	private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

	@Inject
	public BackgroundExecutor() {}

	@Override
	public void execute(Runnable runnable) {
		_instance.execute(runnable);
	}
}
