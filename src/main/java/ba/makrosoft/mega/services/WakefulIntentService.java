/*
 * Keeps the CPU awake from the moment background work is requested until an IntentService subclass
 * has finished it. One partial wake lock, held in a static field, is shared by every subclass.
 * sendWakefulWork acquires it and then starts the service. onHandleIntent runs doWakefulWork and
 * releases the lock afterwards, so each request takes one acquire and gives back one release.
 */
package ba.makrosoft.mega.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Base of the background services: the work is started under a partial wake lock, which is
 * released once doWakefulWork returns.
 */
public abstract class WakefulIntentService extends IntentService {

	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	public static void sendWakefulWork(Context context, Intent intent) {
		// Acquired before startService, so the CPU stays on between the request and
		// onHandleIntent. The application context is used because the lock lives in a static
		// field.
		getLock(context.getApplicationContext()).acquire();
		context.startService(intent);
	}

	public static void sendWakefulWork(Context context, Class<?> service) {
		sendWakefulWork(context, new Intent(context, service));
	}

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lock == null) {
			PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mega:wakeful");
			// Reference counting lets requests overlap: with two acquires pending, the first
			// release still leaves the lock held for the second.
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			// This runs in finally, so the count also drops when doWakefulWork throws.
			PowerManager.WakeLock wakeLock = getLock(getApplicationContext());
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
}
