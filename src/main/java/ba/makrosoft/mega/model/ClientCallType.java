/*
 * Names the kinds of operation a ClientCallParams can record, one constant per call.
 */
package ba.makrosoft.mega.model;

public enum ClientCallType {
    LIST_FILES, DOWNLOAD_FILE, UPLOAD_FILE, RENAME_RESOURCE, DELETE_RESOURCE, MOVE_RESOURCE, CREATE_FOLDER, GET_FILE_INFO, GENERATE_SHARE_LINK
}
