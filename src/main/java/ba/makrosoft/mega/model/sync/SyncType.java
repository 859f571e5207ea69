/*
 * Sync directions: to the cloud, from it, or both ways; migrated directories all get TO_CLOUD.
 */
package ba.makrosoft.mega.model.sync;

public enum SyncType {

    TO_CLOUD,

    FROM_CLOUD,

    BIDIRECTIONAL
}
