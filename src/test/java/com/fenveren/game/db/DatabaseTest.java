/*
 * Checks how AutoSaveDBHelper maps two small bean classes to SQLite tables, and how DownloadAppDb
 * keeps per-app download records keyed by downrelid. The first test reads the generated CREATE
 * statement back from sqlite_master to see which fields became columns. It then takes one table
 * through insert, ordered read, query, update and delete. The second test builds a table with a
 * UNIQUE column to check that a failing batch leaves no rows, and the third walks DownloadAppDb's
 * records from insert to clearing.
 */
package com.fenveren.game.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.fenveren.game.TestSupport;
import com.fenveren.game.bean.SaveAppBean;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Its public mutable fields are expected to become columns, with id as an autoincrement
     * primary key; the final, private and Object-typed fields are expected to be left out, as the
     * first test's schema check asserts.
     */
    public static class Player {
        @primary
        @autoincrement
        public int id;
        public String name;
        public long score;
        public boolean vip;
        public final int fixed = 1;
        private String hidden;
        public Object notStored;

        public Player() {
        }

        Player(String name, long score, boolean vip) {
            this.name = name;
            this.score = score;
            this.vip = vip;
        }
    }

    /**
     * A long primary key without autoincrement: the first test inserts one with id left at 0 and
     * expects to find it under id 1.
     */
    public static class Entry {
        @primary
        public long id;
        public String name;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the CREATE TABLE text SQLite stored for the named table; the result of moveToFirst
     * is not checked, so the table must already exist. try-with-resources closes the cursor either
     * way.
     */
    private static String tableSql(AutoSaveDBHelper<?> helper, String table) {
        try (Cursor c = helper.sqlDb.rawQuery("select sql from sqlite_master where name=?", new String[]{table})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void beanHelperStoresQueriesUpdatesAndDeletes() {
        // The table is expected to be named after the class, Player, in players.db at schema
        // version 1.
        AutoSaveDBHelper<Player> db = new AutoSaveDBHelper<>(context(), "players.db", Player.class, 1);
        String sql = tableSql(db, "Player");
        assertTrue(sql, sql.contains("id INTEGER PRIMARY KEY AUTOINCREMENT"));
        assertTrue(sql, sql.contains("name TEXT") && sql.contains("score INTEGER") && sql.contains("vip INTEGER"));
        // No ",," in the statement means the skipped fields leave no empty slot in the column
        // list.
        assertFalse(sql, sql.contains("fixed") || sql.contains("hidden") || sql.contains("notStored") || sql.contains(",,"));

        // insert is expected to return 1 for this first row, and -1 on a constraint failure, as
        // the rollback test shows.
        assertEquals(1, db.insert(new Player("ann", 5, true)));
        assertTrue(db.insertList(Arrays.asList(new Player("bob", 9, false), new Player("cy", 7, false))));
        List<Player> all = db.getAll();
        assertEquals(3, all.size());
        assertEquals("ann", all.get(0).name);
        assertTrue(all.get(0).vip);
        // Scores are ann 5, bob 9 and cy 7, so the expected order bob, cy, ann means
        // getAll(column) sorts descending; each getAll call reads the table again.
        assertEquals(Arrays.asList("bob", "cy", "ann"), Arrays.asList(db.getAll("score").get(0).name, db.getAll("score").get(1).name, db.getAll("score").get(2).name));

        // Autoincrement numbered ann 1, then the list rows in order, so bob is 2 and cy is 3.
        Player bob = db.query("name=?", new String[]{"bob"}).get(0);
        assertEquals(2, bob.id);
        bob.score = 1;
        assertEquals(1, db.update(bob, "id=?", new String[]{"2"}));
        // query also takes a whole select statement; once bob drops to score 1, only he is under
        // 2.
        assertEquals(1, db.query("select * from Player where score < ?", new String[]{"2"}).size());
        // No match yields null rather than an empty list.
        assertNull(db.query("name=?", new String[]{"nobody"}));
        assertTrue(db.queryIsExist("name=?", new String[]{"cy"}));

        assertEquals(1, db.delete("name=?", new String[]{"cy"}));
        assertFalse(db.queryIsExist("name=?", new String[]{"cy"}));
        // A null where clause deletes every remaining row, here ann and bob, and returns that
        // count.
        assertEquals(2, db.delete(null, null));
        assertEquals(0, db.getAll().size());

        AutoSaveDBHelper<Entry> entries = new AutoSaveDBHelper<>(context(), "entries.db", Entry.class, 1);
        Entry entry = new Entry();
        entry.name = "e";
        assertEquals(1, entries.insert(entry));
        assertEquals("e", entries.query("id=?", new String[]{"1"}).get(0).name);
    }

    @Test
    public void insertListRollsBackEveryRowWhenOneFails() {
        // This helper only opens roll.db so raw SQL can add a Uniq table whose name column is
        // UNIQUE.
        AutoSaveDBHelper<Player> first = new AutoSaveDBHelper<>(context(), "roll.db", Player.class, 1);
        first.sqlDb.execSQL("CREATE TABLE Uniq(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, score LONG, vip INTEGER)");
        // This helper shares the file but targets Uniq by name; createTable is expected not to
        // fail on the existing table.
        AutoSaveDBHelper<Player> db = new AutoSaveDBHelper<>(context(), "roll.db", "Uniq", Player.class, 1);
        db.createTable();
        // The third row repeats "a", and the empty table afterwards shows that the two rows before
        // it were rolled back as well.
        assertFalse(db.insertList(Arrays.asList(new Player("a", 1, false), new Player("b", 2, false), new Player("a", 3, false))));
        assertEquals(0, db.getAll().size());
        // A null list counts as success.
        assertTrue(db.insertList(null));
        db.insert(new Player("x", 1, false));
        assertEquals(-1, db.insert(new Player("x", 2, false)));
    }

    /**
     * Builds a download record whose packageName is the downrelid plus ".apk".
     */
    private static SaveAppBean app(String downrelid, String title) {
        SaveAppBean bean = new SaveAppBean();
        bean.downrelid = downrelid;
        bean.title = title;
        bean.packageName = downrelid + ".apk";
        return bean;
    }

    @Test
    public void downloadAppDbKeepsTheDownloadRecords() throws Exception {
        TestSupport.reset();
        DownloadAppDb db = DownloadAppDb.getInstance(context());
        assertTrue(db.insertApp(app("1", "one")));
        assertTrue(db.insertApp(app("2", "two")));
        assertTrue(db.getAPPIfExist("1"));
        assertFalse(db.getAPPIfExist("3"));
        // remark was never set, yet it reads back as the text "null".
        assertEquals("null", db.getAllApp().get(0).remark);

        SaveAppBean changed = app("1", "uno");
        changed.id = 1;
        // updateApp matches on id: 1 is the first record, while 99 matches none and returns false.
        assertTrue(db.updateApp(changed));
        changed.id = 99;
        assertFalse(db.updateApp(changed));
        assertEquals("uno", db.getAllApp().get(0).title);
        // A record read back carries its stored id, so it can be updated directly.
        SaveAppBean loaded = db.getAllApp().get(1);
        loaded.title = "dos";
        assertTrue(db.updateApp(loaded));
        assertEquals("dos", db.getAllApp().get(1).title);

        assertTrue(db.deleteInfo("1"));
        // A second delete of the same downrelid finds nothing and returns false.
        assertFalse(db.deleteInfo("1"));
        assertEquals(1, db.getAllApp().size());
        // deleteAll takes the database to use; the store stays usable afterwards, as the insert
        // that follows shows.
        db.deleteAll(db.getWritableDatabase());
        assertEquals(0, db.getAllApp().size());
        assertTrue(db.insertApp(app("4", "four")));
        assertTrue(db.getAPPIfExist("4"));
    }
}
