/*
 * Checked exception that carries only a message, so callers must declare or catch it.
 */
package ba.makrosoft.mega.common;

public class DownloadCanceledException extends Exception {
	private static final long serialVersionUID = 1659208643429845244L;

	public DownloadCanceledException(String msg) {
		super(msg);
	}
}
