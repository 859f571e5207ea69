/*
 * Rejects, with an SSLException, any non-null host name that does not contain the allowed domain
 * string, then hands every remaining case to the standard certificate name check with sub-domain
 * strictness turned off.
 */
package ba.makrosoft.mega.common;

import android.util.Log;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

public class CustomHostVerifier extends AbstractVerifier {
	
	private static String VALID = "mega.co.nz";

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		if (host != null && !host.contains(VALID) ) {
			Log.e("HOST_VERIFIER","Invalid host access, host: " + host);
			throw new SSLException("Host: " + host + " is not in list of allowed hosts!");
		}
		verify(host, cns, subjectAlts, false);
	}
}
