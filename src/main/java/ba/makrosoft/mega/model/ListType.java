/*
 * Names the list modes a listing can be asked for; the constants carry no data.
 */
package ba.makrosoft.mega.model;

public enum ListType {
	CLOUD, TRASH, INBOX, FOLDERS_ONLY, FORCE_DECRYPT
}
