/*
 * Two source kinds, local or cloud; the migration tags every entry it writes as LOCAL.
 */
package ba.makrosoft.mega.model.sync;

public enum SourceType {

    LOCAL,

    CLOUD
}
