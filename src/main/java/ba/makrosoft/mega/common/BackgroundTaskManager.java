/*
 * Lazily creates one executor shared across the process. getInstance is synchronized, so
 * concurrent first calls still share a single instance.
 */
package ba.makrosoft.mega.common;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundTaskManager {

	private BlockingQueue<Runnable> queue;
	private ThreadPoolExecutor executor;
	private static BackgroundTaskManager instance;

	private BackgroundTaskManager() {
		queue = new LinkedBlockingQueue<Runnable>();
		// The LinkedBlockingQueue here is unbounded, so the executor never needs threads beyond
		// the core size of 5. At most five tasks run at once and the rest wait in order.
		executor = new ThreadPoolExecutor(5, 25, 60000, TimeUnit.MILLISECONDS,
				queue);
	}

	public static synchronized BackgroundTaskManager getInstance() {
		if (instance == null)
			instance = new BackgroundTaskManager();
		return instance;
	}

	public void submit(Runnable runnable) {
		executor.execute(runnable);
	}
}
