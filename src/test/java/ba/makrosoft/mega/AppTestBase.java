/*
 * Base class for the app's Robolectric tests. Before each test it drops the cached database
 * helper, starts a stub storage server with one account, points api.url and the download folder
 * preference at that server, and stops the server afterwards. Helpers sign in, poll until a
 * condition holds, write files, and look up nodes by name.
 */
package ba.makrosoft.mega;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import ba.makrosoft.mega.common.client.MegaClient;
import ba.makrosoft.mega.model.ListType;
import ba.makrosoft.mega.model.ResourceTree;
import ba.makrosoft.mega.sql.MEGASQLHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubStorageServer;

/**
 * Starts the storage stand-in on 127.0.0.1 for each test and points the app's api.url at it.
 */
@RunWith(MegaTestRunner.class)
public abstract class AppTestBase {

	protected static final String EMAIL = "user@example.com";
	protected static final String PASSWORD = "secret pass";

	protected StubStorageServer server;
	protected Application app;
	protected SharedPreferences prefs;
	protected File downloads;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own database: the helper is kept in a static field.
		Field helper = MEGASQLHelper.class.getDeclaredField("INSTANCE");
		helper.setAccessible(true);
		// The null target works because INSTANCE is a static field.
		helper.set(null, null);
		server = StubStorageServer.start(0, EMAIL, PASSWORD);
		// Set before the test body runs, so the app's calls in that body go to this server's URL.
		System.setProperty("api.url", server.getUrl());
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		downloads = new File(app.getFilesDir(), "downloads");
		downloads.mkdirs();
		// commit writes synchronously, so the preference is stored before any test code reads it.
		prefs.edit().putString("dwnld_dest", downloads.getAbsolutePath()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Signs in through MegaClient and stores the session as LoginActivity does.
	 */
	protected MegaClient signIn() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MegaClient client = new MegaClient(EMAIL, PASSWORD, activity);
		// These keys are the ones the tests expect a real sign-in to leave behind. Tests that read
		// the session through MegaClient.getInstance(prefs) depend on them.
		prefs.edit().putString("sid", client.getInfo().getSid()).putString("userKey", client.getInfo().getKey())
				.putString("private_rsa_key", client.getInfo().getPrivateKey()).putString("email", EMAIL).commit();
		return client;
	}

	/**
	 * Polls the condition up to 2000 times with 10 ms sleeps, so it gives up after about 20
	 * seconds plus the time the work takes, and then fails the test.
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 2000; i++) {
			// Runs the work queued on the main looper before each check, so results posted back
			// from background threads can land.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("condition not met in time");
	}

	protected File writeFile(File dir, String name, byte[] data) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/**
	 * Returns the first node with that name, or null when none matches. The name must not be null.
	 */
	protected static ResourceTree find(Iterable<ResourceTree> list, String name) {
		for (ResourceTree rt : list) {
			if (name.equals(rt.getResourceName())) {
				return rt;
			}
		}
		return null;
	}

	protected static String rootOf(MegaClient client) throws Exception {
		// Lists the cloud drive and returns the handle of its tree, which is used as the parent
		// for new folders.
		return client.list(ListType.CLOUD).getResourceTreeHandle();
	}
}
