/*
 * Launcher activity that, each time it is created, asks the shared database helper to set up the
 * database and does nothing else.
 */
package biblia.magyarul;

import android.app.Activity;
import android.os.Bundle;

import biblia.magyarul.db.BibleDbHelper;

/**
 * The launcher: sets up the database on start.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BibleDbHelper.getInstance(getApplicationContext()).initializeDatabase();
    }
}
