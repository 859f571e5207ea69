package ba.makrosoft.mega;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps org.apache.http out of Robolectric's sandbox, so the app uses httpclient 4.5.14 rather than
 * android-all's partial copy.
 */
public class MegaTestRunner extends RobolectricTestRunner {

	public MegaTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The prefix with its trailing dot covers every subpackage. The verifier class is named on
		// its own as well.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier")
				.build();
	}
}
