/*
 * Wraps the app's one SQLite Bible database, a file copied from the bundled assets on first run
 * and opened directly by its path; the SQLiteOpenHelper create and upgrade hooks are left empty.
 * openDatabase and releaseDatabase keep a count so that all callers share one SQLiteDatabase
 * handle, and most query methods read that handle without opening it, so a caller must have opened
 * it first. initializeDatabase runs at startup and either marks the database ready at once or
 * starts a background task that copies the file or loads the bless table. Book names, ids and
 * chapter counts are cached in SharedPreferences under keys ending in the id, so the database is
 * queried only the first time each id is asked for. Verse queries return cursors already moved to
 * their first row, or MatrixCursors whose text has been passed through convertText for
 * AppState.textMode.
 */
package biblia.magyarul.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.magyarul.AppState;
import biblia.magyarul.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Used as a process-wide singleton through getInstance, so the handle, the open count and the
 * cached preferences below are shared by every caller.
 */
public class BibleDbHelper extends SQLiteOpenHelper {

    /**
     * Set by openDatabase and closed once openCount falls back to zero, but the field is never set
     * back to null, so callers that want a live handle check isOpen() as well as null.
     */
    private SQLiteDatabase database;

    private final EventLogger logger = EventLogger.INSTANCE;

    private final AppUtils util = AppUtils.INSTANCE;

    private static BibleDbHelper instance = null;

    private Context context;

    /**
     * Number of openDatabase calls not yet matched by releaseDatabase; the handle opens when the
     * count goes from 0 to 1 and closes when it returns to 0, so every open must be paired with
     * exactly one release.
     */
    private AtomicInteger openCount = new AtomicInteger();

    private SharedPreferences prefs;

    /**
     * Copy of the "isUpgraded" preference; loadBlessSql and getRandomBlessing read it again
     * because the background task and loadBlessSql change the preference after construction, while
     * initializeDatabase uses the value read here.
     */
    private boolean upgraded;

    /**
     * Passes version 1 with no cursor factory, so the helper's own create and upgrade paths do
     * nothing; it also loads the upgrade flag and the text mode that later convertText calls use.
     */
    public BibleDbHelper(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = util.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        // AppState.textMode is read from the preference only here, which under getInstance means
        // once for the singleton; every name, verse, commentary and subheading conversion below
        // uses this value.
        AppState.textMode = prefs.getString("dbemeneHittet", "DEFAULT");
        File dbFile = context.getDatabasePath("bible.db");
        if (dbFile != null) {
            String dbPath = dbFile.toString();
        }
    }

    // Creates the bless table and fills it from the bundled SQL script, once.
    private void loadBlessSql() {
        // Read again so that a run by the background task, or by an earlier call, is not repeated.
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                // Raises openCount; the releaseDatabase in the finally block is its matching call,
                // whatever the outcome.
                openDatabase();
                // All statements of the script run in one transaction. The finally block marks it
                // successful even after an IOException, so the CREATE TABLE and any lines already
                // run are kept and isUpgraded is still set to true.
                database.beginTransactionNonExclusive();
                database.execSQL("CREATE TABLE IF NOT EXISTS bless " +
                        "(id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                        "book int(11) NOT NULL, " +
                        "chapter int(11) NOT NULL, " +
                        "verse TEXT NOT NULL, " +
                        "sent int(4) NOT NULL);");
                // The whole asset is read into memory and then run one line at a time, so the
                // script must hold exactly one complete SQL statement per line.
                String sql = readStream(context.getResources().getAssets().open("bless.sql"));
                Scanner scanner = new Scanner(sql);
                String line = "";
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();
                    // Only IOException is caught here. A SQLException thrown by a bad line still
                    // passes through the finally block, which commits the earlier lines and sets
                    // the flag, and then leaves this method.
                    database.execSQL(line);
                }
                scanner.close();
            } catch (IOException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                database.setTransactionSuccessful();
                database.endTransaction();
                releaseDatabase();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Synchronized so that two threads cannot both build an instance; the Context from the first
     * call is kept for as long as the instance lives.
     */
    public static synchronized BibleDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDbHelper(context);
        }
        return instance;
    }

    /**
     * Returns true only when the file exists, is not a directory, and SQLite opens it read-write
     * without an SQLiteException. A missing file and a failed open both leave the local handle
     * null, so both give false at the return.
     */
    private boolean databaseExists() {
        boolean hasDb = true;
        SQLiteDatabase database = null;
        try {
            File dbFile = new File("data/data/biblia.magyarul/databases/bible.db");
            if (!dbFile.exists() || dbFile.isDirectory()) {
                hasDb = false;
            } else {
                database =
                    SQLiteDatabase.openDatabase(
                        "data/data/biblia.magyarul/databases/bible.db",
                        null,
                        SQLiteDatabase.OPEN_READWRITE);
                database.setLocale(Locale.getDefault());
                database.setLockingEnabled(true);
                // Stamps user_version 1, the same version given to the SQLiteOpenHelper
                // constructor, before the handle is closed again below.
                database.setVersion(1);
            }
        } catch (SQLiteException e) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if (database != null) {
            database.close();
        }
        return (database != null ? hasDb : false);
    }

    /**
     * Streams the bundled bible.db asset over the database path in 1 KB chunks.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream input = context.getAssets().open("bible.db");
            String path = "data/data/biblia.magyarul/databases/bible.db";
            OutputStream output = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            // The failure is logged first and then thrown as an Error, not an Exception, so catch
            // blocks for Exception will not stop it, including inside the background task.
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Decodes the stream as UTF-8 in chunks of 2048 characters. The stream is closed in the
     * finally block even when a read fails, and the exception then goes to the caller.
     */
    private static String readStream(InputStream is) throws IOException {
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        return writer.toString();
    }

    public void releaseDatabase() {
        // Closes only on the last release; earlier calls just lower the count, so the handle stays
        // usable by the other holders.
        if (openCount.decrementAndGet() == 0) {
            if (database !=null) {
                database.close();
            }
        }
    }

    /**
     * Only the call that raises the count to 1 opens the file, and nested calls share that handle.
     * If the open throws, the count stays raised and the field keeps its old value, so the caller
     * still owes a releaseDatabase.
     */
    public void openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            try {
                database =
                    SQLiteDatabase.openDatabase(
                        "data/data/biblia.magyarul/databases/bible.db",
                        null,
                        SQLiteDatabase.OPEN_READWRITE);
                // Write-ahead logging lets readers keep working while a write transaction is open
                // on the same file.
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * False before the first successful openDatabase and after the last release has closed the
     * handle.
     */
    public boolean isOpen() {
        if (database != null) {
            return database.isOpen();
        }
        return false;
    }

    /**
     * Left empty because the schema comes with the copied asset file, and the bless table is
     * created by loadBlessSql.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns five strings: verse number, book column, chapter, book name and converted verse
     * text, or an empty list when nothing is found. The bless row sent the fewest times is chosen,
     * with ties broken at random, and its count is then raised by one. For example, with sent
     * counts 0, 0 and 1, one of the two zero rows is picked and becomes 1, so blessings take
     * turns.
     */
    public ArrayList<String> getRandomBlessing() {
        Cursor c = null;
        ArrayList<String> bless = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        // Needs a handle that is already open; this method never opens one itself.
        if (database != null) {
            if (upgraded && tableExists(database, "bless")) {
                try {
                // Columns are read by position below: 0 is id, 1 book, 2 chapter, 3 verse (stored
                // as TEXT but read with getInt) and 4 sent.
                Cursor blessCursor = database.rawQuery("SELECT * FROM bless ORDER BY sent " +
                            "ASC, RANDOM() ASC LIMIT 1", null);
                    if (blessCursor != null && blessCursor.moveToFirst()) {
                        // getVerseCursor treats its first argument as a book_number and turns it
                        // into the libros _id through getBookId.
                        c = getVerseCursor(
                            blessCursor.getInt(1),
                            blessCursor.getInt(2),
                            blessCursor.getInt(3));
                        if (c != null && c.moveToFirst()) {
                            bless.add(c.getString(c.getColumnIndexOrThrow("numero")));
                            bless.add(c.getString(c.getColumnIndexOrThrow("libro")));
                            bless.add(c.getString(c.getColumnIndexOrThrow("capitulo")));
                            // The libro column of versiculos holds the libros _id, so the name is
                            // looked up by id and not by book number.
                            bless.add(getBookNameById(Integer.parseInt(
                                    c.getString(c.getColumnIndexOrThrow("libro")))));
                            bless.add(util.convertText(c.getString(c.getColumnIndexOrThrow("texto")),
                                    AppState.textMode));
                            // The sent count is raised only when the verse itself was found, so a
                            // bless row without a matching verse keeps its low count and may be
                            // chosen again.
                            ContentValues updateBless = new ContentValues();
                            updateBless.put("sent", blessCursor.getInt(4) + 1);
                            String selection = "id=?";
                            String[] selectionArgs = { String.valueOf(blessCursor.getInt(0)) };
                            try {
                                database.beginTransaction();
                                database.update("bless", updateBless, selection, selectionArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                    }
                    if (c != null) {
                        c.close();
                    }
                    if (blessCursor != null) {
                        blessCursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    // Thrown by getColumnIndexOrThrow when a column is missing; the list may then
                    // be partly filled, which counts as not empty below.
                    e.printStackTrace();
                }
                if (bless.isEmpty()) {
                    // AppState.blessingRetries is not reset in this method. Starting from 0 it
                    // allows nine recursive attempts (1 through 9) before giving up with an empty
                    // list.
                    if (++AppState.blessingRetries < 10) {
                        bless =
                            getRandomBlessing();
                    }
                }
            } else if (!tableExists(database, "bless")) {
                // Only when the table is missing. loadBlessSql then runs the script only if
                // isUpgraded is false, and this call still returns an empty list.
                loadBlessSql();
            }
        }
        return bless;
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Fast path: if the file opens and the flag read in the constructor is set, the database is
     * marked ready at once on the calling thread. Otherwise the work moves to the background task.
     */
    public void initializeDatabase() {
        if (databaseExists() && upgraded) {
            prefs.edit().putBoolean("bpazsiGilead", true).apply();
            AppState.databaseReady = true;
        } else {
            new DatabaseInitTask(this).execute();
        }
    }

    /**
     * A non-static inner class, so it uses the helper's preferences and methods directly. The file
     * work runs off the main thread, and the ready flags are set afterwards in onPostExecute.
     */
    private class DatabaseInitTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<BibleDbHelper> ownerRef;
        DatabaseInitTask(BibleDbHelper owner) {
            this.ownerRef = new WeakReference<>(owner);
        }
        @Override
        protected Void doInBackground(Void... args) {
            // A missing file is copied and the upgrade flag is set, so loadBlessSql will skip the
            // script from then on. An existing but not yet upgraded file gets the bless script
            // instead.
            if (!databaseExists()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                loadBlessSql();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void args) {
            super.onPostExecute(args);
            prefs.edit().putBoolean("bpazsiGilead", true).apply();
            AppState.databaseReady = true;
            // The book total is counted only once. getBookCount does not open the handle itself,
            // so it is wrapped in an explicit open and release pair.
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
            }
        }
    }

    /**
     * Looks up a name by libros.book_number and returns null when there is no row. The name is
     * cached already converted with the text mode in force at the time, so a later mode change
     * does not reach names that are already cached.
     */
    public String getBookNameByNumber(int id) {
        String bookName = prefs.getString("ibethsabHordano_" + id, null);
        if (bookName == null) {
            // Opens the handle without a matching release, so openCount stays above zero and the
            // handle stays open for later queries.
            if (database == null || !(database.isOpen())) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor c = database.rawQuery("SELECT nombre FROM libros " +
                        "WHERE book_number = " + id, null);
                if (c != null && c.moveToFirst()) {
                    bookName = util.convertText(c.getString(0), AppState.textMode);
                    prefs.edit().putString("ibethsabHordano_" + id, bookName).apply();
                }
                if (c != null) {
                    c.close();
                }
            }
        }
        return bookName;
    }

    /**
     * Returns 0 when no note exists for the verse; SQLite row ids start at 1, so 0 cannot be a
     * real note id. Needs an already open handle.
     */
    public int getNoteId(int bookId, int chapterId, int verseId) {
        Cursor c = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + bookId +
                " AND chapter = " + chapterId + " AND verse = " + verseId, null);
        int noteId = 0;
        if (c != null && c.moveToFirst()) {
            noteId = c.getInt(0);
        }
        if (c != null) {
            c.close();
        }
        return noteId;
    }

    /**
     * Same cache-then-query pattern as getBookNameByNumber, but keyed by libros._id under its own
     * preference prefix.
     */
    public String getBookNameById(int id) {
        String bookName = prefs.getString("mhullaikEnged_" + id, null);
        if (bookName == null) {
            if (database == null || !(database.isOpen())) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor c = database.rawQuery("SELECT nombre FROM libros " +
                        "WHERE _id = " + id, null);
                if (c != null && c.moveToFirst()) {
                    bookName = util.convertText(c.getString(0), AppState.textMode);
                    prefs.edit().putString("mhullaikEnged_" + id, bookName).apply();
                }
                if (c != null) {
                    c.close();
                }
            }
        }
        return bookName;
    }

    public int getBookId(int bookNumber) {
        // 0 doubles as "not cached", so a book number with no libros row is queried again on every
        // call and returns 0.
        int dbBookId = prefs.getInt("iundbiGileadb_" + bookNumber, 0);
        if (dbBookId == 0) {
            if (database == null || !(database.isOpen())) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor c = database.rawQuery("SELECT _id FROM libros " +
                        "WHERE book_number = " + bookNumber, null);
                if (c != null && c.moveToFirst()) {
                    dbBookId = c.getInt(0);
                    prefs.edit().putInt("iundbiGileadb_" + bookNumber, dbBookId).apply();
                }
                if (c != null) {
                    c.close();
                }
            }
        }
        return dbBookId;
    }

    public int getBookNumber(int bookId) {
        // Inverse of getBookId: maps a libros _id to its book_number and caches it the same way,
        // with 0 again meaning not cached or not found.
        int bookNumber = prefs.getInt("meltunFuvas_" + bookId, 0);
        if (bookNumber == 0) {
            if (database == null || !(database.isOpen())) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor c = database.rawQuery("SELECT book_number FROM libros " +
                        "WHERE _id = " + bookId, null);
                if (c != null && c.moveToFirst()) {
                    bookNumber = c.getInt(0);
                    prefs.edit().putInt("meltunFuvas_" + bookId, bookNumber).apply();
                }
                if (c != null) {
                    c.close();
                }
            }
        }
        return bookNumber;
    }

    public int getChapterCount(int bookId) {
        int totalChapters = prefs.getInt("jcsapasFelolok_" + bookId, 0);
        if (totalChapters == 0) {
            if (database == null || !(database.isOpen())) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                // Counts the distinct chapter values among the book's verses; a book with no
                // verses gives 0, which is not cached and is asked for again next time.
                Cursor c = database.rawQuery("SELECT count(DISTINCT capitulo) " +
                        "FROM versiculos WHERE libro = " + bookId, null);
                if (c != null && c.moveToFirst()) {
                    totalChapters = c.getInt(0);
                    prefs.edit().putInt("jcsapasFelolok_" + bookId, totalChapters).apply();
                }
                if (c != null) {
                    c.close();
                }
            }
        }
        return totalChapters;
    }

    /**
     * Returns 0 when the handle is null; it does not open the handle and does not check whether it
     * is open.
     */
    public int getBookCount() {
        int totalBooks = 0;
        if (database != null) {
            Cursor c = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (c != null && c.moveToFirst()) {
                totalBooks = c.getInt(0);
            }
            if (c != null) {
                c.close();
            }
        }
        return totalBooks;
    }

    public Cursor getChapterNumbers(int bookId) {
        String[] chapterQueryColumns = new String[] {
                "_id",
                "capitulo"
        };
        // Grouping by capitulo gives one row per chapter. In that row SQLite takes _id from one of
        // the group's verse rows, which supplies the _id column that cursor adapters need.
        Cursor chapterCursor = database.query("versiculos", chapterQueryColumns,
            "libro = " + bookId,
            null,
            "capitulo",
            null, null, null);
        if (chapterCursor != null) {
            chapterCursor.moveToFirst();
        }
        return chapterCursor;
    }

    /**
     * Copies the chapter's rows into a MatrixCursor with the text converted for the current mode,
     * then closes the source cursor. The result is left before its first row, unlike the query
     * cursors that follow.
     */
    public Cursor getChapterVerses(int book, int chapter) {
        prefs = util.getPreferences(context);
        MatrixCursor mc = new MatrixCursor(new String[] {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"});
        String[] verseQueryColumns = new String[] {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        };
        Cursor cvc = database.query("versiculos", verseQueryColumns,
            "libro = " + book + " AND " + "capitulo = " + chapter, null, null, null, null);
        if (cvc != null) {
            cvc.moveToFirst();
            while (!cvc.isAfterLast()) {
                String newVerse = util.convertText(
                    cvc.getString(cvc.getColumnIndexOrThrow("texto")), AppState.textMode);
                int verseId = cvc.getInt(cvc.getColumnIndexOrThrow("_id"));
                int numero = cvc.getInt(cvc.getColumnIndexOrThrow("numero"));
                int capitulo = cvc.getInt(cvc.getColumnIndexOrThrow("capitulo"));
                int libro = cvc.getInt(cvc.getColumnIndexOrThrow("libro"));
                int bis = cvc.getInt(cvc.getColumnIndexOrThrow("bis"));
                int mark = cvc.getInt(cvc.getColumnIndexOrThrow("mark"));
                mc.addRow(new Object[] {
                        verseId,
                        numero,
                        capitulo,
                        libro,
                        newVerse,
                        bis,
                        mark,
                });
                cvc.moveToNext();
            }
            cvc.close();
        }
        return mc;
    }

    /**
     * Builds each note's row by hand from its verse row, with notes in _id order. Every note must
     * have a matching verse row, because getInt is called on the verse cursor without checking
     * that a row was found.
     */
    public Cursor getNotesWithVerses() {
        MatrixCursor matrixCursor = new MatrixCursor(new String[] {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark",
                "notas",
                "date"
        });
        String[] notesColumns = {
                "_id",
                "book_number",
                "chapter",
                "verse",
                "text",
                "date"
        };
        Cursor notesCursor = database.query("notas", notesColumns, null,
            null, null, null, "_id");
        Cursor verseCursor = null;
        if (notesCursor != null) {
            notesCursor.moveToFirst();
            while (!notesCursor.isAfterLast()) {
                // Each earlier verse cursor is closed before it is replaced, and the last one is
                // closed after the loop.
                if (verseCursor != null) {
                    verseCursor.close();
                }
                verseCursor = getVerseCursor(
                    notesCursor.getInt(notesCursor.getColumnIndexOrThrow("book_number")),
                    notesCursor.getInt(notesCursor.getColumnIndexOrThrow("chapter")),
                    notesCursor.getInt(notesCursor.getColumnIndexOrThrow("verse")));
                int verseId = verseCursor.getInt(
                    verseCursor.getColumnIndexOrThrow("_id"));
                int numero = verseCursor.getInt(
                    verseCursor.getColumnIndexOrThrow("numero"));
                int capitulo = verseCursor.getInt(
                    verseCursor.getColumnIndexOrThrow("capitulo"));
                int libro = verseCursor.getInt(
                    verseCursor.getColumnIndexOrThrow("libro"));
                // The verse text is copied as stored, without convertText, unlike
                // getChapterVerses.
                String verseText = verseCursor.getString(
                    verseCursor.getColumnIndexOrThrow("texto"));
                int bis = verseCursor.getInt(
                    verseCursor.getColumnIndexOrThrow("bis"));
                int mark = verseCursor.getInt(
                    verseCursor.getColumnIndexOrThrow("mark"));
                String noteText = notesCursor.getString(
                    notesCursor.getColumnIndexOrThrow("text"));
                String noteDate = notesCursor.getString(
                    notesCursor.getColumnIndexOrThrow("date"));
                // For example, a stored date becomes "(" + formatDate(date) + ")", so the list
                // shows the date in parentheses.
                noteDate = "(" + util.formatDate(noteDate) + ")";
                matrixCursor.addRow(new Object[] {
                        verseId,
                        numero,
                        capitulo,
                        libro,
                        verseText,
                        bis,
                        mark,
                        noteText,
                        noteDate
                });
                notesCursor.moveToNext();
            }
            notesCursor.close();
        }
        if (verseCursor != null) {
            verseCursor.close();
        }
        return matrixCursor;
    }

    public Cursor getMarkedVerses() {
        String[] headings = new String[] {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        };
        // Any non-zero mark counts here, as in isVerseMarked.
        Cursor verseCursor = database.query("versiculos", headings,
            "mark != 0",
            null,
            null,
            null, null);
        // Already on its first row when returned; the caller owns the cursor and must close it.
        if (verseCursor != null) {
            verseCursor.moveToFirst();
        }
        return verseCursor;
    }

    public Cursor getBlessedVerses() {
        String[] headings = new String[] {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark"
        };
        // Matches only bis exactly 1, which is the value toggleBis writes when setting the flag.
        Cursor verseCursor = database.query("versiculos", headings,
            "bis = 1",
            null,
            null,
            null, null);
        if (verseCursor != null) {
            verseCursor.moveToFirst();
        }
        return verseCursor;
    }

    public Cursor highlightChapterMatches(int bookId, int chapter, String searchString) {
        // The alpha byte is masked off and toHexString adds no leading zeros. For example,
        // 0xFFFFEB3B becomes "ffeb3b".
        String hex = Integer.toHexString(
            ContextCompat.getColor(context, R.color.highlightText) & 0xFFFFFF);
        String hexSelect = Integer.toHexString(
            ContextCompat.getColor(context, R.color.highlightBackground) & 0xFFFFFF);
        int matchCount = 0;
        MatrixCursor highlight = new MatrixCursor(new String[] {
                "_id",
                "numero",
                "capitulo",
                "libro",
                "texto",
                "bis",
                "mark",
        });
        // Searches the converted text, because getChapterVerses has already applied the current
        // text mode.
        Cursor cvc = getChapterVerses(bookId, chapter);
        if (cvc != null) {
            cvc.moveToFirst();
            while (!cvc.isAfterLast()) {
                String oldVerse = cvc.getString(cvc.getColumnIndexOrThrow("texto"));
                // Pattern.quote makes the search literal and (?iu) ignores case, accented letters
                // included; $0 reinserts the matched text as found, so its original casing is kept.
                String newVerse = oldVerse.replaceAll("(?iu)" + Pattern.quote(searchString),
                        "<span style='background-color: #" + hexSelect + "'>" +
                                "<font color='#" + hex + "'>$0</font></span>");
                int verseId = cvc.getInt(cvc.getColumnIndexOrThrow("_id"));
                int numero = cvc.getInt(cvc.getColumnIndexOrThrow("numero"));
                int capitulo = cvc.getInt(cvc.getColumnIndexOrThrow("capitulo"));
                int libro = cvc.getInt(cvc.getColumnIndexOrThrow("libro"));
                int bis = cvc.getInt(cvc.getColumnIndexOrThrow("bis"));
                int mark = cvc.getInt(cvc.getColumnIndexOrThrow("mark"));
                // A verse whose text did not change had no match, so only matching verses end up
                // in the result. An empty search string matches at every position, so every
                // non-empty verse is changed and kept.
                if (!(newVerse.equals(oldVerse))) {
                    highlight.addRow(new Object[] {
                        verseId,
                        numero,
                        capitulo,
                        libro,
                        newVerse,
                        bis,
                        mark,
                    });
                    matchCount++;
                }
                cvc.moveToNext();
            }
            // With no matches the returned cursor is closed, so callers must be ready to receive a
            // closed, empty cursor.
            if (matchCount == 0) {
                highlight.close();
            }
        }
        return highlight;
    }

    /**
     * The first argument is a book_number, turned through getBookId into the libros _id that
     * versiculos.libro stores. An unknown book number gives 0 and so a query for libro 0.
     */
    public Cursor getVerseCursor(int bookNumber, int chapterId, int verseId) {
        int book = getBookId(bookNumber);
        String[] columns = new String[] {
            "_id",
            "numero",
            "capitulo",
            "libro",
            "texto",
            "bis",
            "mark"
        };
        Cursor verseCursor = database.query("versiculos", columns,
            "libro = " + book + " AND " + "capitulo = " + chapterId + " AND " +
                "numero = " + verseId,
            null,
            null,
            null, null);
        if (verseCursor != null) {
            verseCursor.moveToFirst();
        }
        return verseCursor;
    }


    /**
     * Returns the same columns as the other verse queries except mark.
     */
    public Cursor getVerseById(int verseId) {
        String[] columns = new String[] {
            "_id",
            "numero",
            "capitulo",
            "libro",
            "texto",
            "bis",
        };
        Cursor verseCursor = database.query("versiculos", columns,
            "_id = " + verseId,
            null,
            null,
            null, null);
        if (verseCursor != null) {
            verseCursor.moveToFirst();
        }
        return verseCursor;
    }

    /**
     * Returns libros rows whose _id lies between the two arguments, both ends included, with the
     * second argument used as the upper id. The handle is opened if it is null or closed.
     */
    public Cursor getBookRange(int theBookId, int theBookTotal) {
        String[] columns = new String[] {
            "_id",
            "nombre",
        };
        Cursor bookCursor = null;
        if (database == null || !(database.isOpen())) {
            openDatabase();
        }
        if (database != null && database.isOpen()) {
            bookCursor = database.query("libros", columns,
                "_id BETWEEN " + theBookId + " AND " + theBookTotal,
                null,
                null,
                null, null);
            if (bookCursor != null) {
                bookCursor.moveToFirst();
            }
        }
        return bookCursor;
    }

    public boolean isVerseMarked(String currentVerse) {
        boolean verseIsMarked = false;
        String[] columns = new String[] {
            "mark"
        };
        // The verse _id is passed as a bound argument rather than put into the SQL text.
        Cursor verseCursor = database.query("versiculos", columns, "_id = ?",
                new String[]{ currentVerse }, null, null, null);
        if (verseCursor != null && verseCursor.moveToFirst()) {
            // Any non-zero mark counts as marked, as in getMarkedVerses, so toggleMark clears it.
            if (verseCursor.getInt(0) != 0) {
                verseIsMarked = true;
            }
        }
        if (verseCursor != null) {
            verseCursor.close();
        }
        return verseIsMarked;
    }

    /**
     * Stores the given mark when the verse is unmarked and 0 when it is marked, and returns the
     * new state. Passing mark 0 writes 0 but still returns true.
     */
    public boolean toggleMark(String currentVerse, int mark) {
        ContentValues markUpdate = new ContentValues();
        boolean marked;
        if (!(isVerseMarked(currentVerse))) {
            markUpdate.put("mark", mark);
            marked = true;
        } else {
            markUpdate.put("mark", "0");
            marked = false;
        }
        String selection = "_id = ?";
        String[] selectionArgs = { currentVerse };
        try {
            database.beginTransaction();
            database.update("versiculos", markUpdate, selection, selectionArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return marked;
    }

    public boolean isBis(String currentVerse) {
        boolean isBis = false;
        String[] columns = new String[] {
                "bis"
        };
        Cursor verseCursor = database.query("versiculos", columns, "_id = ?",
                new String[]{ currentVerse }, null, null, null);
        if (verseCursor != null && verseCursor.moveToFirst()) {
            // Compares the value as the string "1", matching what toggleBis writes.
            if (verseCursor.getString(0).equals("1")) {
                isBis = true;
            }
        }
        if (verseCursor != null) {
            verseCursor.close();
        }
        return isBis;
    }

    /**
     * Flips bis between "1" and "0" in one transaction and returns the new state, using isBis to
     * read the current one.
     */
    public boolean toggleBis(String currentVerse) {
        ContentValues bisUpdate = new ContentValues();
        boolean isBis;
        if (!(isBis(currentVerse))) {
            bisUpdate.put("bis", "1");
            isBis = true;
        } else {
            bisUpdate.put("bis", "0");
            isBis = false;
        }
        String selection = "_id = ?";
        String[] selectionArgs = { currentVerse };
        try {
            database.beginTransaction();
            database.update("versiculos", bisUpdate, selection, selectionArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return isBis;
    }

    /**
     * Returns null when the comentarios table is absent or has no row. Only the starting chapter
     * and verse of an entry are matched, so a verse inside a range gets nothing.
     */
    public String getCommentary(int bookId, int chapterId, int verseId) {
        if (tableExists(database, "comentarios")) {
            String commentary = null;
            Cursor c = database.rawQuery("SELECT text FROM comentarios " +
                    "WHERE book_number = " + bookId + " AND chapter_number_from = " + chapterId +
                    " AND verse_number_from = " + verseId, null);
            if (c != null && c.moveToFirst()) {
                commentary = util.convertText(c.getString(0), AppState.textMode);
            }
            if (c != null) {
                c.close();
            }
            return commentary;
        }
        return null;
    }

    /**
     * Inserts or updates the note for this verse, using getNoteId (0 means none) to choose. An
     * update replaces every column, including the date. For example, a note saved again later
     * keeps its _id but takes the new text and a date such as "2024-01-02 13:05:00" in local time.
     */
    public void saveNote(int bookId, int chapterId, int verseId, String note) {
        DateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        int foundId = getNoteId(bookId, chapterId, verseId);
        ContentValues values = new ContentValues();
        values.put("book_number", bookId);
        values.put("chapter", chapterId);
        values.put("verse", verseId);
        values.put("text", note);
        values.put("date", dateFormat.format(date));
        if (foundId == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            String where = "_id = " + foundId;
            try {
                database.beginTransaction();
                database.update("notas", values, where, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    public String getNoteText(int bookId, int chapterId, int verseId) {
        String noteStored = null;
        Cursor c = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = "
                + bookId + " AND chapter = " + chapterId + " AND verse = " + verseId, null);
        if (c != null && c.moveToFirst()) {
            // Packed as text|date|id, so the caller splits on '|' to get the three fields back.
            noteStored = c.getString(1) + "|" + c.getString(2) + "|" + c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        return noteStored;
    }

    /**
     * Deletes by note _id; an id with no row deletes nothing and raises no error.
     */
    public void deleteNote(int noteId) {
        String whereClause = "_id = " + noteId;
        try {
            database.beginTransaction();
            database.delete("notas", whereClause, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public String getSubheading(int bookId, int chapterId, int verseId) {
        // Creates the table if it is missing on every call, so the SELECT below never fails on a
        // database without it; the method returns null when there is no subheading.
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales " +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "book_number int(11) NOT NULL, " +
                "chapter int(11) NOT NULL, " +
                "verse int(11) NOT NULL, " +
                "subheading text NOT NULL);"
        );
        String text = null;
        Cursor c = database.rawQuery("SELECT subheading FROM cabezales " +
                "WHERE book_number = " + bookId + " AND " +
                "chapter = " + chapterId + " AND " +
                "verse = " + verseId, null);
        if (c != null && c.moveToFirst()) {
            text = util.convertText(c.getString(0), AppState.textMode);
        }
        if (c != null) {
            c.close();
        }
        return text;
    }

    /**
     * Checks sqlite_master for any entry with that table name and reports whether at least one row
     * came back.
     */
    public boolean tableExists(SQLiteDatabase database, String table) {
        String sqlTableExistQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table + "'";
        Cursor cursor = database.rawQuery(sqlTableExistQuery, null);
        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        } else {
            return false;
        }
    }

}
