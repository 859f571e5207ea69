package ba.makrosoft.mega;

public final class BuildConfig {

    /** Whether we are in debug mode */
    public static final boolean DEBUG = false;

}
