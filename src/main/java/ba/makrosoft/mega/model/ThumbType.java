/*
 * Three thumbnail kinds: image, video, or none at all.
 */
package ba.makrosoft.mega.model;

public enum ThumbType {

    IMAGE,

    VIDEO,

    NONE
}
