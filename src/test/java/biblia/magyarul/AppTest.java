/*
 * Base for Robolectric tests that imitate a fresh device and process. Before each test the
 * database directory is emptied. launch clears the helper's singleton and AppState, then builds
 * MainActivity while any AsyncTask work is held in a paused executor. startApp goes on to run that
 * work and the main-thread callbacks, and after each test the helper is closed.
 */
package biblia.magyarul;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import biblia.magyarul.db.BibleDbHelper;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as its launcher does. The working directory (target/device) stands in for the
 * device's "/", under which the app keeps its database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A relative path, resolved against the working directory.
     */
    protected static final File DB = new File("data/data/biblia.magyarul/databases/bible.db");

    @Before
    public void newDevice() {
        // Creating the directory first means listFiles never returns null here.
        DB.getParentFile().mkdirs();
        // Deleting every file, not just bible.db, removes any companion files, so each test begins
        // as a first start.
        for (File file : DB.getParentFile().listFiles()) {
            file.delete();
        }
    }

    @After
    public void stopApp() throws Exception {
        // Reads the helper's static instance field by reflection; it is null if no helper was
        // created.
        BibleDbHelper helper = (BibleDbHelper) instanceField().get(null);
        if (helper != null) {
            helper.close();
        }
    }

    // Launches the app in a new process; what initializeDatabase hands to an AsyncTask waits in
    // the returned executor.
    protected PausedExecutorService launch() throws Exception {
        // Static state would otherwise carry over from the previous test or launch, so clearing it
        // imitates a new process.
        instanceField().set(null, null);
        AppState.textMode = null;
        AppState.blessingRetries = 0;
        AppState.databaseReady = false;
        PausedExecutorService background = new PausedExecutorService();
        // Installed before the activity is built, so work started from onCreate queues here
        // instead of running.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Robolectric.buildActivity(MainActivity.class).setup();
        return background;
    }

    // Launches the app and lets its database setup finish.
    protected BibleDbHelper startApp() throws Exception {
        // Runs the queued background work, then idles the main looper so callbacks posted back to
        // the main thread run before the helper is returned.
        launch().runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The null context relies on an instance that was already created during launch.
        return BibleDbHelper.getInstance(null);
    }

    private static Field instanceField() throws Exception {
        Field instance = BibleDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance;
    }
}
