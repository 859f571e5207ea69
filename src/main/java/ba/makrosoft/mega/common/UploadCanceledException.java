/*
 * Checked exception that carries only a message, so callers must catch it or declare it.
 */
package ba.makrosoft.mega.common;

public class UploadCanceledException extends Exception {

	private static final long serialVersionUID = 1659208643429845244L;

	public UploadCanceledException(String msg) {			
		super(msg);
	}
}
