/*
 * Stateless helpers reached through one shared instance: the app's private preferences file, a
 * text conversion that passes text through, and turning stored timestamps into dates in the
 * device's locale.
 */
package biblia.magyarul.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class AppUtils {

    /**
     * The only instance, since the constructor is private.
     */
    public static final AppUtils INSTANCE = new AppUtils();

    private AppUtils() {
    }

    // The app's own preferences, the same file for every caller.
    public SharedPreferences getPreferences(Context context) {
        // With the package biblia.magyarul this opens the private file
        // biblia.magyarul_preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    // "DEFAULT", the only text mode, shows the text as it is stored.
    public String convertText(String text, String mode) {
        return text;
    }

    // Turns a date stored as yyyy-MM-dd HH:mm:ss (see BibleDbHelper.saveNote) into a date in the
    // device's locale; a date in another form is shown as it is.
    public String formatDate(String date) {
        try {
            // The MEDIUM date format keeps only the day, so the parsed time is dropped, and
            // parsing stops at the end of the pattern, so text after the seconds is ignored.
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
