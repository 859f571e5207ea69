package ba.makrosoft.mega.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the services the app started, with the very intents it sent, as the system would.
 */
public class ServiceRunner {

	/**
	 * Returns how many services ran, including those started by services during this run.
	 */
	public static int runStartedServices() throws Exception {
		int count = 0;
		Intent intent;
		// The loop drains the queue until it is empty, so services queued while others run are
		// handled too.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends WakefulIntentService> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(WakefulIntentService.class);
			WakefulIntentService service = Robolectric.buildService(type, intent).create().get();
			// Called directly on the test thread, so the work is finished before this returns.
			service.onHandleIntent(intent);
			count++;
		}
		return count;
	}
}
