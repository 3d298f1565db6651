/*
 * Exercises the newspapers database in two ways: through the content resolver, which reaches the
 * provider by its URI, and through the adapter opened on the same app context. Each check reads
 * the table back through the resolver helpers at the bottom, so both paths are judged by the same
 * stored rows, and the orders must run 1..n without gaps. Update calls carry an "action" number
 * that picks the kind of change, and delete passes the newspaper key as its selection string. The
 * static sort mode is shared by all tests, so it is put back after each one.
 */
package com.fenvonex.switzerlandnewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

// Each test starts on a new app, so on a fresh provider and a new database.
@RunWith(RobolectricTestRunner.class)
public class NewspapersDbAdapterTest {

    /**
     * The adapter tests open their adapter on this same context, so reads through this resolver
     * see the adapter's writes.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @After
    public void resetSortMode() {
        // sortMode is static, so a test that switches to "az" or "usage" would otherwise change
        // the list order seen by tests that run after it.
        Newspaper.sortMode = "order";
    }

    // Job 1
    @Test
    public void providerCreatesBuiltInNewspapersAndQueriesThem() {
        // Expect 56 built-in rows with no repeated key, and 20min at order 1.
        List<String> keys = keysByOrder();
        assertEquals(56, keys.size());
        assertEquals(56, new HashSet<>(keys).size());
        assertEquals("20min", keys.get(0));

        // The one-column projection is honoured, and "newspaper_name DESC" returns the two sport
        // rows as Sport before Blick Sport.
        Cursor cursor = resolver.query(NewspapersDbAdapter.databaseUri, new String[]{"newspaper_name"},
                "newspaper_type=?", new String[]{"sport"}, "newspaper_name DESC");
        assertEquals(1, cursor.getColumnCount());
        // The cursor's own observer must count one change from an action 3 update on an unrelated
        // row (nzz), so a provider cursor is notified of writes anywhere in the table.
        AtomicInteger changes = new AtomicInteger();
        cursor.registerContentObserver(counting(changes));
        ContentValues read = action(3);
        read.put("counter", 1);
        resolver.update(NewspapersDbAdapter.databaseUri, read, "newspaper_key=?", new String[]{"nzz"});
        assertEquals(1, changes.get());
        assertEquals(List.of("Sport", "Blick Sport"), names(cursor));
    }

    // Job 2
    @Test
    public void providerInsertPutsRowFirstAndRejectsIncompleteRow() {
        // The inserted row asks for order 1, and the built-in rows shift down, so 20min goes from
        // 1 to 2.
        resolver.insert(NewspapersDbAdapter.databaseUri, userRow("meinblatt"));
        assertEquals("1", value("meinblatt", "newspaper_order"));
        assertEquals("2", value("20min", "newspaper_order"));

        // A row holding only a key lacks the name, url and other columns, and the insert must fail
        // with SQLException instead of storing it.
        ContentValues incomplete = new ContentValues();
        incomplete.put("newspaper_key", "ohnename");
        assertThrows(SQLException.class, () -> resolver.insert(NewspapersDbAdapter.databaseUri, incomplete));
    }

    // Job 3, from a fresh provider
    @Test
    public void providerUpdateMovesWritesAndRestoresRows() {
        // The initial top three are 20min, heures, aargauerzeitung. Action 1 with order 3 lifts
        // aargauerzeitung to 2, giving 20min, aargauerzeitung, heures. Action 2 with order 1 drops
        // 20min one place, giving aargauerzeitung, 20min, heures. The row is named by "_id"
        // holding a key, with no selection.
        AtomicInteger changes = observeDatabaseUri();
        ContentValues up = action(1);
        up.put("newspaper_order", 3);
        up.put("_id", "aargauerzeitung");
        resolver.update(NewspapersDbAdapter.databaseUri, up, null, null);
        ContentValues down = action(2);
        down.put("newspaper_order", 1);
        down.put("_id", "20min");
        resolver.update(NewspapersDbAdapter.databaseUri, down, null, null);
        assertEquals(List.of("aargauerzeitung", "20min", "heures"), keysByOrder().subList(0, 3));

        // Action 3 with a key selection writes only the given column on the matching row, and
        // srf's unchanged url shows that other rows are left alone.
        ContentValues write = action(3);
        write.put("newspaper_url", "https://www.nzz.ch/neu");
        resolver.update(NewspapersDbAdapter.databaseUri, write, "newspaper_key=?", new String[]{"nzz"});
        assertEquals("https://www.nzz.ch/neu", value("nzz", "newspaper_url"));
        assertEquals("https://m.srf.ch", value("srf", "newspaper_url"));

        // The delete takes heures out of third place. Action 4 with is_deleted 0 and order 1 then
        // brings it back as the first row, ahead of the other three.
        resolver.delete(NewspapersDbAdapter.databaseUri, "heures", null);
        ContentValues restore = action(4);
        restore.put("newspaper_is_deleted", 0);
        restore.put("newspaper_order", 1);
        resolver.update(NewspapersDbAdapter.databaseUri, restore, "newspaper_key=?", new String[]{"heures"});
        assertEquals("0", value("heures", "newspaper_is_deleted"));
        assertEquals(List.of("heures", "aargauerzeitung", "20min", "arcinfo"), keysByOrder().subList(0, 4));
        // Five counted changes for the five calls: two moves, the write, the delete and the
        // restore.
        assertEquals(5, changes.get());
    }

    // Job 4, from a fresh provider
    @Test
    public void providerDeleteFlagsAppRowAndRemovesUserRow() {
        // Deleting built-in heures keeps the row but flags it. aargauerzeitung moves up from 3 to
        // 2, so the deleted row no longer holds its place.
        resolver.delete(NewspapersDbAdapter.databaseUri, "heures", null);
        assertEquals("1", value("heures", "newspaper_is_deleted"));
        assertEquals("2", value("aargauerzeitung", "newspaper_order"));

        // A user-added row is removed outright, so value finds nothing and returns null. 20min,
        // pushed to 2 by the insert, returns to 1.
        resolver.insert(NewspapersDbAdapter.databaseUri, userRow("meinblatt"));
        resolver.delete(NewspapersDbAdapter.databaseUri, "meinblatt", null);
        assertNull(value("meinblatt", "newspaper_order"));
        assertEquals("1", value("20min", "newspaper_order"));
    }

    // Job 5
    @Test
    public void adapterListsByTypeInTheChosenSortMode() {
        // Setup: heures goes to the top, srf is read twice, nzz and sportch once each, and srf,
        // nzz and blick are starred before blick is deleted.
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        adapter.moveNewspaper("heures", 2, 1);
        adapter.incrementCounter("srf");
        adapter.incrementCounter("srf");
        adapter.incrementCounter("nzz");
        adapter.incrementCounter("sportch");
        adapter.setFavorite("srf", true);
        adapter.setFavorite("nzz", true);
        adapter.setFavorite("blick", true);
        adapter.deleteNewspaper("blick");

        // In order mode the deleted Blick is left out of "all" (55 of 56), and heures' move puts
        // 24 heures ahead of 20 Minuten.
        List<String> all = names(adapter.fetchNewspapersWithType("all"));
        assertEquals(55, all.size());
        assertFalse(all.contains("Blick"));
        assertEquals(List.of("24 heures", "20 Minuten"), all.subList(0, 2));
        // Blick was starred, yet once deleted it is missing from favorites too.
        assertEquals(List.of("Neue Zürcher Zeitung", "SRF"), names(adapter.fetchNewspapersWithType("favorites")));
        assertEquals(List.of("Blick Sport", "Sport"), names(adapter.fetchNewspapersWithType("sport")));

        // In az mode "20 Minuten" sorts before "24 heures" because '0' precedes '4'.
        Newspaper.sortMode = "az";
        assertEquals(List.of("20 Minuten", "24 heures"), names(adapter.fetchNewspapersWithType("all")).subList(0, 2));
        assertEquals(List.of("Neue Zürcher Zeitung", "SRF"), names(adapter.fetchNewspapersWithType("favorites")));
        assertEquals(List.of("Chip", "Digitec", "Heise", "Inside IT", "PCtipp"), names(adapter.fetchNewspapersWithType("tech")));

        // In usage mode SRF (2 reads) leads. nzz and Sport both have 1, and nzz is expected first.
        // Within sport, Sport (1) beats Blick Sport (0).
        Newspaper.sortMode = "usage";
        assertEquals(List.of("SRF", "Neue Zürcher Zeitung", "Sport"), names(adapter.fetchNewspapersWithType("all")).subList(0, 3));
        assertEquals(List.of("SRF", "Neue Zürcher Zeitung"), names(adapter.fetchNewspapersWithType("favorites")));
        assertEquals(List.of("Sport", "Blick Sport"), names(adapter.fetchNewspapersWithType("sport")));
    }

    // Job 6
    @Test
    public void adapterCountsReads() {
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        // A fresh database has no reads. Two for welt and one for cash give a total of 3.
        assertEquals(0, adapter.getTotalCounter());
        adapter.incrementCounter("welt");
        adapter.incrementCounter("welt");
        adapter.incrementCounter("cash");
        assertEquals(3, adapter.getTotalCounter());
        Newspaper.sortMode = "usage";
        // Usage order gives Welt (2), then Cash (1), then 20 Minuten as the first of the rows read
        // zero times.
        assertEquals(List.of("Welt", "Cash", "20 Minuten"), names(adapter.fetchNewspapersWithType("all")).subList(0, 3));
    }

    // Job 7
    @Test
    public void adapterStarsAndUnstarsFavorites() {
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        // hasFavorites follows the star flag both ways.
        assertFalse(adapter.hasFavorites());
        adapter.setFavorite("watson", true);
        assertTrue(adapter.hasFavorites());
        assertEquals(List.of("Watson"), names(adapter.fetchNewspapersWithType("favorites")));
        adapter.setFavorite("watson", false);
        assertFalse(adapter.hasFavorites());

        // A starred row that is then deleted counts neither in the favorites list nor for
        // hasFavorites.
        adapter.setFavorite("tdg", true);
        adapter.deleteNewspaper("tdg");
        assertEquals(List.of(), names(adapter.fetchNewspapersWithType("favorites")));
        assertFalse(adapter.hasFavorites());
    }

    // Job 8
    @Test
    public void adapterReordersNewspapers() {
        // These five moveNewspaper calls must leave heures, aargauerzeitung, 20min, arcinfo at the
        // top and zsz last at 56, with the orders still gapless.
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        adapter.moveNewspaper("heures", 2, 1);
        adapter.moveNewspaper("heures", 1, 1);
        adapter.moveNewspaper("zsz", 56, 2);
        adapter.moveNewspaper("20min", 2, 3);
        adapter.moveNewspaper("20min", 2, 2);
        List<String> keys = keysByOrder();
        assertEquals(List.of("heures", "aargauerzeitung", "20min", "arcinfo"), keys.subList(0, 4));
        assertEquals("zsz", keys.get(55));

        // Read as from and to orders, starting from heures, aargauerzeitung, 20min, arcinfo,
        // basel: 5→2 gives heures, basel, aargauerzeitung, 20min, arcinfo. 1→56 sends heures to
        // the end, and 56→1 brings it back. 2→4 puts basel below 20min.
        AtomicInteger changes = observeDatabaseUri();
        assertTrue(adapter.moveNewspaperOrder(context, 5, 2));
        assertTrue(adapter.moveNewspaperOrder(context, 1, 56));
        assertEquals("heures", keysByOrder().get(55));
        assertTrue(adapter.moveNewspaperOrder(context, 56, 1));
        assertTrue(adapter.moveNewspaperOrder(context, 2, 4));
        assertEquals(List.of("heures", "aargauerzeitung", "20min", "basel", "arcinfo"), keysByOrder().subList(0, 5));
        // Each successful move raises one change on the URI, four in all.
        assertEquals(4, changes.get());

        // There are only 56 orders, so a move from 80 is refused and returns false.
        assertFalse(adapter.moveNewspaperOrder(context, 80, 1));
    }

    // Job 9
    @Test
    public void adapterDeletesUserRowAndFlagsAppRow() {
        // The row inserted through the provider carries addedby "user", which isUserAdded reports,
        // while built-in nzz does not.
        resolver.insert(NewspapersDbAdapter.databaseUri, userRow("meinblatt"));
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        assertTrue(adapter.isUserAdded("meinblatt"));
        assertFalse(adapter.isUserAdded("nzz"));

        // Deleting removes the user row entirely but only flags 20min. heures, next in line, takes
        // order 1.
        adapter.deleteNewspaper("meinblatt");
        assertFalse(adapter.existsNewspaper("meinblatt"));
        adapter.deleteNewspaper("20min");
        assertTrue(adapter.existsNewspaper("20min"));
        assertTrue(adapter.isDeletedNewspaper("20min"));
        assertFalse(adapter.isDeletedNewspaper("heures"));
        assertEquals("1", value("heures", "newspaper_order"));
    }

    // Job 10
    @Test
    public void adapterSyncUpdatesRestoresAndInserts() {
        // syncNewspapers takes a started activity. Each list entry is comma-separated column=value
        // pairs identified by newspaper_key.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NewspapersDbAdapter adapter = new NewspapersDbAdapter(context).open();
        adapter.deleteNewspaper("srf");

        String names = adapter.syncNewspapers(activity, new ArrayList<>(List.of(
                "newspaper_key=nzz,newspaper_name=NZZ",
                "newspaper_key=srf,newspaper_name=SRF",
                "newspaper_key=republik,newspaper_name=Republik,newspaper_url=https://www.republik.ch,"
                        + "newspaper_web_url=https://www.republik.ch,newspaper_type=news")));
        // The result names only srf, restored from deleted, and republik, newly added. nzz only
        // has its name rewritten and is not listed. Republik lands at order 1 and srf at 2, both
        // ahead of 20min, and the new row is starred and marked as added by the app.
        assertEquals("SRF, Republik", names);
        assertEquals("NZZ", value("nzz", "newspaper_name"));
        assertEquals("0", value("srf", "newspaper_is_deleted"));
        assertEquals(List.of("republik", "srf", "20min"), keysByOrder().subList(0, 3));
        assertEquals("1", value("republik", "newspaper_is_favorite"));
        assertEquals("app", value("republik", "newspaper_addedby"));

        // An entry that only changes the counter of a live row adds no name, so the result is the
        // empty string while the counter still becomes 9.
        assertEquals("", adapter.syncNewspapers(activity, new ArrayList<>(List.of("newspaper_key=cash,counter=9"))));
        assertEquals("9", value("cash", "counter"));
    }

    // Job 11
    @Test
    public void openingAnOlderDatabaseUpgradesIt() {
        // The file name must match the adapter's database, so that open finds this older table
        // instead of creating one.
        File file = context.getDatabasePath("newspapersdata.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 7 table lacks the web url, order, favorite and deleted columns. One user row
        // has an apostrophe in its key and name, written doubled in SQL.
        old.execSQL("create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, "
                + "newspaper_name text not null, newspaper_url text not null, newspaper_type text not null, "
                + "newspaper_addedby text not null, counter INTEGER)");
        old.execSQL("insert into newspapers (newspaper_key, newspaper_name, newspaper_url, newspaper_type, newspaper_addedby, counter)"
                + " values ('nzz', 'NZZ', 'https://www.nzz.ch', 'news', 'app', 7), ('le''blog', 'Le''Blog', 'https://blog.ch', 'news', 'user', 2)");
        // Version 7 makes the next open run the upgrade path from 7.
        old.setVersion(7);
        old.close();

        new NewspapersDbAdapter(context).open();
        // After the upgrade the user row comes first, then nzz, then the built-in list from 20min.
        // The 57 rows are the 56 built-ins plus the user row. The apostrophe is stored as a
        // backtick, the missing web url is copied from url, and the user row is starred.
        assertEquals(List.of("le`blog", "nzz", "20min"), keysByOrder().subList(0, 3));
        assertEquals(57, keysByOrder().size());
        assertEquals("Le`Blog", value("le`blog", "newspaper_name"));
        assertEquals("https://blog.ch", value("le`blog", "newspaper_web_url"));
        assertEquals("1", value("le`blog", "newspaper_is_favorite"));
        // Built-in nzz takes the built-in name but keeps its counter of 7, and the new columns
        // start at 0 on built-in rows.
        assertEquals("Neue Zürcher Zeitung", value("nzz", "newspaper_name"));
        assertEquals("7", value("nzz", "counter"));
        assertEquals("0", value("20min", "newspaper_is_favorite"));
        assertEquals("0", value("20min", "newspaper_is_deleted"));

        // As if this version had added zsz and stern to the built-in list.
        SQLiteDatabase v64 = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping zsz and stern while giving zentralplus and tagblatt user state lets the upgrade
        // from 64 show both re-adding and keeping.
        v64.execSQL("delete from newspapers where newspaper_key in ('zsz', 'stern')");
        v64.execSQL("update newspapers set newspaper_is_favorite=1, counter=4 where newspaper_key='zentralplus'");
        v64.execSQL("update newspapers set newspaper_is_deleted=1 where newspaper_key='tagblatt'");
        v64.setVersion(64);
        v64.close();

        // Reopening from 64 appends stern and zsz at orders 56 and 57 without disturbing the top
        // rows. It keeps the star, counter and deleted flag set above, and the re-added rows start
        // unstarred and not deleted.
        new NewspapersDbAdapter(context).open();
        List<String> keys = keysByOrder();
        assertEquals(List.of("le`blog", "nzz", "20min"), keys.subList(0, 3));
        assertEquals(List.of("stern", "zsz"), keys.subList(55, 57));
        assertEquals("1", value("zentralplus", "newspaper_is_favorite"));
        assertEquals("4", value("zentralplus", "counter"));
        assertEquals("1", value("tagblatt", "newspaper_is_deleted"));
        for (String key : List.of("zsz", "stern")) {
            assertEquals("0", value(key, "newspaper_is_favorite"));
            assertEquals("0", value(key, "newspaper_is_deleted"));
        }
    }

    // All keys by order, deleted rows included, checking that the orders run 1..n.
    private List<String> keysByOrder() {
        List<String> keys = new ArrayList<>();
        // The null projection returns every column, and the assert in the loop fails on any gap or
        // repeat in the orders.
        try (Cursor cursor = resolver.query(NewspapersDbAdapter.databaseUri, null, null, null, "newspaper_order")) {
            while (cursor.moveToNext()) {
                assertEquals(keys.size() + 1, cursor.getInt(cursor.getColumnIndexOrThrow("newspaper_order")));
                keys.add(cursor.getString(cursor.getColumnIndexOrThrow("newspaper_key")));
            }
        }
        return keys;
    }

    private String value(String key, String column) {
        // Returns null when no row has the key. getString reads integer columns as text, so
        // callers compare against strings like "1" or "7".
        try (Cursor cursor = resolver.query(NewspapersDbAdapter.databaseUri, null, "newspaper_key=?", new String[]{key}, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }

    private static List<String> names(Cursor cursor) {
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("newspaper_name")));
        }
        // Closes the cursor it was given, so callers must not reuse it.
        cursor.close();
        return names;
    }

    /**
     * Update calls carry this number to select the change. Here 1 and 2 move a row up and down, 3
     * writes columns and 4 restores a deleted row.
     */
    private static ContentValues action(int action) {
        ContentValues values = new ContentValues();
        values.put("action", action);
        return values;
    }

    /**
     * A complete, starred user row that asks for order 1, so an insert places it first.
     */
    private static ContentValues userRow(String key) {
        ContentValues values = new ContentValues();
        values.put("newspaper_key", key);
        values.put("newspaper_name", "Mein Blatt");
        values.put("newspaper_url", "https://meinblatt.ch");
        values.put("newspaper_web_url", "https://meinblatt.ch");
        values.put("newspaper_type", "news");
        values.put("newspaper_addedby", "user");
        values.put("counter", 0);
        values.put("newspaper_order", 1);
        values.put("newspaper_is_favorite", 1);
        values.put("newspaper_is_deleted", 0);
        return values;
    }

    private AtomicInteger observeDatabaseUri() {
        AtomicInteger changes = new AtomicInteger();
        // With notifyForDescendants false, only notifications for the exact database URI are
        // counted.
        resolver.registerContentObserver(NewspapersDbAdapter.databaseUri, false, counting(changes));
        return changes;
    }

    private static ContentObserver counting(AtomicInteger changes) {
        // With a null handler, onChange runs directly on the notifying thread, so the count is
        // already current when the resolver call returns.
        return new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes.incrementAndGet();
            }
        };
    }
}
