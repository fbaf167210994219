/*
 * Static fields shared by all code in the process, starting as null, zero and false; only an
 * explicit assignment changes them.
 */
package biblia.magyarul;

/**
 * State shared across the app for the life of the process.
 */
public final class AppState {

    // The text mode that AppUtils.convertText applies to texts read from the database.
    public static String textMode;

    // How many times getRandomBlessing has retried after finding no blessing.
    public static int blessingRetries;

    // Set once the database file is in place and upgraded.
    public static boolean databaseReady;

    /**
     * Private, so the class serves only as a holder of these static fields.
     */
    private AppState() {
    }
}
