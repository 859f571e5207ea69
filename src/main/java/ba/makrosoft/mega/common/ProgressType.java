/*
 * Tells ProgressHandler which icons, texts and cancel action a transfer uses.
 */
package ba.makrosoft.mega.common;

public enum ProgressType {

	UPLOAD,
	DOWNLOAD		
}
