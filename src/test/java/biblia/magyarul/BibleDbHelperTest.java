/*
 * Exercises the helper's queries and updates on a freshly copied bible.db, checking row counts,
 * column values and round trips between methods. Each test starts the app, lets setup finish and
 * opens one connection. Cursors read without moveToFirst are expected to come back already on
 * their first row.
 */
package biblia.magyarul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import biblia.magyarul.db.AppUtils;
import biblia.magyarul.db.BibleDbHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the database layer on the bundled bible.db: books 1 (book_number 10, chapter 1,
 * verses 1-3) and 43 (book_number 430, chapter 1 verses 1-2 as _id 4-5, chapter 3 verses 16-17
 * as _id 6-7).
 */
public class BibleDbHelperTest extends AppTest {

    private BibleDbHelper helper;

    @Before
    public void start() throws Exception {
        helper = startApp();
        // This opening is counted, and connectionsAreCounted builds on it.
        helper.openDatabase();
    }

    private static String text(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("texto"));
    }

    @Test
    public void connectionsAreCounted() {
        // With this opening and the one in start there are two, so the first release leaves the
        // database open and the second closes it.
        helper.openDatabase();
        helper.releaseDatabase();
        assertTrue(helper.isOpen());
        helper.releaseDatabase();
        assertFalse(helper.isOpen());
        helper.openDatabase();
        // close ends the connection even while one opening is still counted.
        helper.close();
        assertFalse(helper.isOpen());
    }

    @Test
    public void booksByIdAndByNumber() {
        // Books have two keys, the _id from 1 to 66 and a book_number, such as 430 for _id 43;
        // getBookId and getBookNumber convert between them, and column 1 holds the name.
        Cursor range = helper.getBookRange(1, 66);
        assertEquals(66, range.getCount());
        assertEquals("Mózes I. könyve", range.getString(1));
        assertEquals(66, helper.getBookCount());
        assertEquals(43, helper.getBookId(430));
        assertEquals(430, helper.getBookNumber(43));
        assertEquals("János evangéliuma", helper.getBookNameByNumber(430));
        assertEquals("János evangéliuma", helper.getBookNameById(43));
    }

    @Test
    public void chaptersOfABook() {
        // Book 43 holds only chapters 1 and 3, so the count is of chapters present, not the
        // highest chapter number.
        assertEquals(2, helper.getChapterCount(43));
        Cursor chapters = helper.getChapterNumbers(43);
        assertEquals(2, chapters.getCount());
        // Column 1 holds the chapter number.
        assertEquals(1, chapters.getInt(1));
        chapters.moveToNext();
        assertEquals(3, chapters.getInt(1));
    }

    @Test
    public void readAChapter() {
        // Takes the book _id 43, whereas getVerseCursor takes the book_number 430.
        Cursor verses = helper.getChapterVerses(43, 3);
        assertEquals(2, verses.getCount());
        verses.moveToFirst();
        assertEquals(16, verses.getInt(verses.getColumnIndexOrThrow("numero")));
        assertTrue(text(verses).startsWith("Mert úgy szerette Isten e világot"));
    }

    @Test
    public void findInAChapterInAnyCase() {
        // An upper-case search still matches, and the match keeps its stored case inside the
        // highlight markup.
        Cursor found = helper.highlightChapterMatches(43, 3, "MERT ÚGY");
        assertEquals(1, found.getCount());
        found.moveToFirst();
        assertTrue(text(found).startsWith("<span style='background-color: #ffeb3b'>"
                + "<font color='#202020'>Mert úgy</font></span> szerette"));
        // With no match the returned cursor is already closed, so a caller must check isClosed
        // before reading it.
        assertTrue(helper.highlightChapterMatches(43, 3, "sehol sincs").isClosed());
    }

    @Test
    public void oneVerse() {
        // Verse 3:16 of book_number 430 is row _id 6, which getVerseById takes directly.
        Cursor verse = helper.getVerseCursor(430, 3, 16);
        assertEquals(6, verse.getInt(verse.getColumnIndexOrThrow("_id")));
        Cursor byId = helper.getVerseById(6);
        assertEquals(text(verse), text(byId));
        assertEquals(16, byId.getInt(byId.getColumnIndexOrThrow("numero")));
    }

    @Test
    public void blessingsComeLeastShownFirst() {
        // A blessing is a list of verse number, book _id, chapter, book name and text, which the
        // next lines use to look the verse up again.
        ArrayList<String> first = helper.getRandomBlessing();
        Cursor verse = helper.getVerseCursor(helper.getBookNumber(Integer.parseInt(first.get(1))),
                Integer.parseInt(first.get(2)), Integer.parseInt(first.get(0)));
        assertEquals(helper.getBookNameById(Integer.parseInt(first.get(1))), first.get(3));
        assertEquals(text(verse), first.get(4));

        // Three rows in bless: three calls give each of them once.
        Set<ArrayList<String>> shown = new HashSet<>();
        shown.add(first);
        shown.add(helper.getRandomBlessing());
        shown.add(helper.getRandomBlessing());
        assertEquals(3, shown.size());
        // A second, read-only connection shows that the sent flags can be seen outside the
        // helper's connection.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DB.getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Every row shown has sent set to 1, so after three calls none of the three rows is left
        // unshown.
        assertEquals(3, DatabaseUtils.longForQuery(db,
                "SELECT count(*) FROM bless WHERE sent = 1", null));
        db.close();
    }

    @Test
    public void marks() {
        // Verse ids are passed as strings; toggleMark returns true when it adds a mark and false
        // when it removes one.
        assertTrue(helper.toggleMark("4", 1));
        assertTrue(helper.toggleMark("5", 1));
        assertTrue(helper.isVerseMarked("4"));
        assertEquals(2, helper.getMarkedVerses().getCount());
        assertFalse(helper.toggleMark("4", 1));
        assertFalse(helper.isVerseMarked("4"));
        Cursor marked = helper.getMarkedVerses();
        assertEquals(1, marked.getCount());
        // Column 0 holds the verse _id, and only 5 is left after 4 comes off.
        assertEquals(5, marked.getInt(0));
    }

    @Test
    public void aMarkOtherThanOneComesOffAgain() {
        // Mark type 2 comes off on the second toggle, just as type 1 does.
        assertTrue(helper.toggleMark("6", 2));
        assertEquals(6, helper.getMarkedVerses().getInt(0));
        assertFalse(helper.toggleMark("6", 2));
        assertEquals(0, helper.getMarkedVerses().getCount());
    }

    @Test
    public void bisVerses() {
        // toggleBis keeps the same rule, true when it adds and false when it removes.
        assertTrue(helper.toggleBis("4"));
        assertTrue(helper.toggleBis("6"));
        assertTrue(helper.isBis("6"));
        assertEquals(2, helper.getBlessedVerses().getCount());
        assertFalse(helper.toggleBis("6"));
        assertFalse(helper.isBis("6"));
        Cursor bis = helper.getBlessedVerses();
        assertEquals(1, bis.getCount());
        // Column 0 holds the verse _id, and only 4 is left after 6 comes off.
        assertEquals(4, bis.getInt(0));
    }

    @Test
    public void notes() {
        // A second save at the same verse replaces the first, so one note is left there, holding
        // the last text.
        helper.saveNote(430, 3, 16, "első");
        helper.saveNote(430, 3, 16, "szeretet");
        helper.saveNote(10, 1, 1, "kezdet");
        int id = helper.getNoteId(430, 3, 16);
        // getNoteText packs the text, the stored timestamp and the note id as text|date|id.
        String[] stored = helper.getNoteText(430, 3, 16).split("\\|");
        assertEquals("szeretet", stored[0]);
        // The timestamp is stored as yyyy-MM-dd HH:mm:ss, the form formatDate parses.
        assertTrue(stored[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(String.valueOf(id), stored[2]);

        Cursor notes = helper.getNotesWithVerses();
        // Two notes: the replaced one at 430 3:16 and the one at 10 1:1, with the note at 430
        // expected first.
        assertEquals(2, notes.getCount());
        notes.moveToFirst();
        assertEquals("szeretet", notes.getString(notes.getColumnIndexOrThrow("notas")));
        assertEquals(16, notes.getInt(notes.getColumnIndexOrThrow("numero")));
        String date = notes.getString(notes.getColumnIndexOrThrow("date"));
        // The date column holds the locale date in parentheses rather than the raw timestamp.
        assertEquals("(" + AppUtils.INSTANCE.formatDate(stored[1]) + ")", date);
        assertFalse(date.contains(stored[1]));
        notes.moveToNext();
        assertEquals("kezdet", notes.getString(notes.getColumnIndexOrThrow("notas")));
        // libro holds the book _id 1, not the book_number 10.
        assertEquals(1, notes.getInt(notes.getColumnIndexOrThrow("libro")));

        helper.deleteNote(id);
        // After deleting, getNoteId gives 0 and getNoteText gives null for that verse.
        assertEquals(0, helper.getNoteId(430, 3, 16));
        assertNull(helper.getNoteText(430, 3, 16));
    }

    @Test
    public void commentaryOfAVerse() {
        assertTrue(helper.getCommentary(430, 3, 16).startsWith("Az evangélium summája"));
        // A verse with no commentary gives null, not an empty string.
        assertNull(helper.getCommentary(430, 3, 17));
    }

    @Test
    public void subheadingOfAVerse() {
        // The book is addressed by its book_number 10.
        assertEquals("A teremtés", helper.getSubheading(10, 1, 1));
        assertNull(helper.getSubheading(10, 1, 2));
    }
}
