/*
 * Checks the two start paths: a first start copies the bundled database once and records it in
 * preferences, and a database file that lacks the bless table gets it back during setup.
 */
package biblia.magyarul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import biblia.magyarul.db.AppUtils;
import biblia.magyarul.db.BibleDbHelper;

import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    @Test
    public void firstStartCopiesTheDatabaseOnce() throws Exception {
        startApp();
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
        assertTrue(DB.isFile());
        assertTrue(AppState.databaseReady);
        // The copy is recorded under the key bpazsiGilead, and the book count 66 is kept under
        // bookTotal.
        assertTrue(prefs.getBoolean("bpazsiGilead", false));
        assertEquals(66, prefs.getInt("bookTotal", 0));

        // The next start finds the file upgraded: ready at once, nothing left to the background.
        launch();
        // launch runs no queued work, so this flag must have been set during onCreate on the
        // second start.
        assertTrue(AppState.databaseReady);
    }

    @Test
    public void startWithAnOlderDatabaseRunsBlessSql() throws Exception {
        try (InputStream bundled = RuntimeEnvironment.getApplication().getAssets().open("bible.db")) {
            // Places the bundled file where the app keeps its database before launch, so the app
            // finds an existing file.
            Files.copy(bundled, DB.toPath());
        }
        SQLiteDatabase older = SQLiteDatabase.openDatabase(DB.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // Dropping bless imitates an older database without that table.
        older.execSQL("DROP TABLE bless");
        older.close();

        BibleDbHelper helper = startApp();
        helper.openDatabase();
        // A blessing with all five fields shows that bless was recreated and filled during setup.
        assertEquals(5, helper.getRandomBlessing().size());
    }
}
