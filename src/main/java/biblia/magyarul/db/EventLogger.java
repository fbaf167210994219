/*
 * Writes each app event to the device log as one info-level line under a fixed tag.
 */
package biblia.magyarul.db;

import android.content.Context;
import android.util.Log;

/**
 * Logs the app's events to the device log.
 */
public final class EventLogger {

    public static final EventLogger INSTANCE = new EventLogger();

    private EventLogger() {
    }

    public void logEvent(Context context, String category, String action, String label) {
        // Category Bible, action open and label 43 give "Bible / open / 43"; a null part prints as
        // null.
        Log.i("BibliaMagyarul", category + " / " + action + " / " + label);
    }
}
