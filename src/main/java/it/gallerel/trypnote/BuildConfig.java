package it.gallerel.trypnote;

/**
 * Compile-time metadata for the current build.
 */
public final class BuildConfig {
    /** User-visible application version. */
    public static final String VERSION_NAME = "0.2.12";
    /** Android package version. */
    public static final int VERSION_CODE = 5;
}
