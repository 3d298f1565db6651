/*
 * Stores the app's list of newspapers in one SQLite table and serves it both as a ContentProvider
 * and as a directly opened adapter. Each row carries a key, name, URLs, type, usage counter,
 * favorite and deleted flags, and a position in a user-defined order that the move, delete and
 * insert paths keep numbered 1 to n. Adapter callers construct with a Context and call open()
 * before other methods, because those methods work on the shared database field. The provider
 * methods instead fetch a database from the helper on each call and store it in that same field.
 * syncNewspapers routes its rows through the content resolver, so its inserts and updates land in
 * insert() and update(). The nested helper creates the table seeded from a built-in list and, on
 * upgrade, rebuilds the app-provided rows while keeping their per-key state.
 */
package com.fenvonex.switzerlandnewspapers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressLint("ParserError")
public class NewspapersDbAdapter extends ContentProvider {

    //default newspapers table name
    public static final String DATABASE_TABLE = "newspapers";

    private static final String DATABASE_NAME = "newspapersdata.db";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on an existing database, which deletes and
     * reinserts the app-provided rows from newspaperData while carrying over their counter, order,
     * favorite and deleted values.
     */
    private static final int DATABASE_VERSION = 65;

    // Column names.
    private static final String KEY_ID = "_id";
    private static final String KEY_KEY = "newspaper_key";
    private static final String KEY_NAME = "newspaper_name";
    private static final String KEY_URL = "newspaper_url";
    private static final String KEY_WEB_URL = "newspaper_web_url";
    private static final String KEY_TYPE = "newspaper_type";
    private static final String KEY_COUNTER = "counter";
    private static final String KEY_FAVORITE = "newspaper_is_favorite";
    private static final String KEY_ORDER = "newspaper_order";
    private static final String KEY_ADDEDBY = "newspaper_addedby";
    private static final String KEY_DELETED = "newspaper_is_deleted";
    /**
     * Leaves out the added-by and deleted columns, so cursors built with this projection cannot
     * show whether a row is user-added or flagged deleted.
     */
    public static final String[] projection = {
            KEY_ID,
            KEY_KEY,
            KEY_NAME,
            KEY_URL,
            KEY_WEB_URL,
            KEY_TYPE,
            KEY_COUNTER,
            KEY_FAVORITE,
            KEY_ORDER
    };

    // Uri for content provider interface

    public static final Uri contentUri = Uri.parse("content://com.fenvonex.switzerlandnewspapers.NewspaperProvider");
    /**
     * Resolves to the authority plus "/newspapersdata.db"; used as the change-notification uri and
     * as the target of the inserts and updates sent by syncNewspapers.
     */
    public static final Uri databaseUri = Uri.withAppendedPath(contentUri, DATABASE_NAME);


    /**
     * Match codes handed to uriMatcher; no method in this class reads the matcher's result.
     */
    private static final int ALL_NEWSPAPERS = 1;
    private static final int ALL_NEWSPAPERS_WITH_TYPE = 2;
    private static final int SINGLE_NEWSPAPER = 3;
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.fenvonex.switzerlandnewspapers.NewspaperProvider", DATABASE_NAME, ALL_NEWSPAPERS);
        uriMatcher.addURI("com.fenvonex.switzerlandnewspapers.NewspaperProvider", DATABASE_NAME, ALL_NEWSPAPERS_WITH_TYPE);
        uriMatcher.addURI("com.fenvonex.switzerlandnewspapers.NewspaperProvider", DATABASE_NAME, SINGLE_NEWSPAPER);
    }

    /**
     * Shared by every adapter method; set by open() or by whichever provider method ran last, so
     * adapter methods called before either of them hit a null field.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Only read by open() to build the helper; stays null when the platform creates the provider
     * through the no-argument constructor.
     */
    private Context context;

    public NewspapersDbAdapter() {
    }

    public NewspapersDbAdapter(Context ctx) {
        this.context = ctx;
    }

    /**
     * Highest order over all rows, flagged-deleted ones included, narrowed through toInt so an
     * out-of-range value throws instead of wrapping.
     */
    private int getMaxOrder() {
        SQLiteStatement stmt = database.compileStatement("SELECT max(" + KEY_ORDER + ") FROM newspapers");
        return toInt(stmt.simpleQueryForLong());
    }

    /**
     * Narrows only when the value fits: 42L returns 42, while 3000000000L casts to -1294967296,
     * which differs from the input, so it throws.
     */
    public static int toInt(long value) {
        int i = (int) value;
        if (i != value) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return i;
    }

    /**
     * Swaps the newspaper with its neighbour: action 1 moves it one place up, action 2 one place
     * down; any other action, or a move past the first or the highest order, changes nothing. The
     * order argument is trusted as the row's current position and is not read back from the table.
     */
    public void moveNewspaper(String key, int order, int action) {
        int maxOrder = getMaxOrder();

        String keyEscaped = escape(key);

        //move up
        if (action == 1 && order > 1) {
            /* 1 -> 2
             * 2 -> 1
             */
            database.execSQL("UPDATE newspapers SET " + KEY_ORDER + "=" + (order) + " WHERE " + KEY_ORDER + "=" + (order - 1) + " ");
            // Must run after the neighbour update: if the key's row took order-1 first, the
            // neighbour update would match both rows. Example with the key at 3: the row at 2
            // becomes 3 (briefly two rows hold 3), then the key's row becomes 2.
            database.execSQL("UPDATE newspapers SET " + KEY_ORDER + "=" + (order - 1) + " WHERE " + KEY_KEY + "=? ", new Object[]{keyEscaped});
            return;
        } //move down
        else if (action == 2 && order < maxOrder) {
            // Mirror of the move up: with the key at 3 and at least 4 rows, the row at 4 becomes
            // 3, then the key's row becomes 4.
            database.execSQL("UPDATE newspapers SET " + KEY_ORDER + "=" + (order) + " WHERE " + KEY_ORDER + "=" + (order + 1) + " ");
            database.execSQL("UPDATE newspapers SET " + KEY_ORDER + "=" + (order + 1) + " WHERE " + KEY_KEY + "=? ", new Object[]{keyEscaped});
            return;
        }
    }

    // Moves the row at position to destination and renumbers the rows between, so orders stay
    // contiguous. Returns false as soon as a step that must match a row matches none, as when
    // position holds no row. Steps already run stay applied, since no transaction wraps them.
    public boolean moveNewspaperOrder(Context context, int position, int destination) {
        // The highest order decides whether the forward move targets the end of the list, which
        // needs no space made after the destination.
        int count = getMaxOrder();
        // Backward move traced with orders 1..5, position 4, destination 2: make space turns 2..5
        // into 3..6, so the moved row now sits at 5 = position+1; that row is set to 2; the gap at
        // 5 is closed, turning 6 into 5, leaving 1..5.
        if (position > destination) {
            // Make a space where the element will be moved
            String makeSpaceQuery = "UPDATE newspapers SET " + KEY_ORDER + "=(" + KEY_ORDER + "+1) WHERE " + KEY_ORDER + ">=" + destination;
            if (database.compileStatement(makeSpaceQuery).executeUpdateDelete() < 1) {
                return false;
            }

            String moveRowQuery = "UPDATE newspapers SET " + KEY_ORDER + "=" + destination + " WHERE " + KEY_ORDER + "=" + (position + 1) + " ";
            if (database.compileStatement(moveRowQuery).executeUpdateDelete() < 1) {
                return false;
            }

            // Matches no row when the moved row was the last one.
            String closeGapQuery = "UPDATE newspapers SET " + KEY_ORDER + "=" + KEY_ORDER + "-1 WHERE " + KEY_ORDER + ">=" + (position + 1);
            database.compileStatement(closeGapQuery).executeUpdateDelete();
        } else {
            //if moving the last element to the end of the list
            if (count == destination) {
                // Move to the end traced with orders 1..5, position 2, destination 5: the row at 2
                // becomes 6, then every order from 2 upward drops by one, leaving the moved row at
                // 5 and the rest at 1..4.
                String moveRowQuery = "UPDATE newspapers SET " + KEY_ORDER + "=" + (destination + 1) + " WHERE " + KEY_ORDER + "=" + position;
                if (database.compileStatement(moveRowQuery).executeUpdateDelete() < 1) {
                    return false;
                }
                String closeGapQuery = "UPDATE newspapers SET " + KEY_ORDER + "=" + KEY_ORDER + "-1 WHERE " + KEY_ORDER + ">=" + position + " ";
                if (database.compileStatement(closeGapQuery).executeUpdateDelete() < 1) {
                    return false;
                }
            } else {
                // Forward move traced with orders 1..5, position 2, destination 4: 5 becomes 6;
                // the row at 2 becomes 5; every order from 2 upward drops by one, so the moved row
                // ends at 4 = destination and the others fill 1..3 and 5. When no row lies beyond
                // destination, the first step updates nothing and the method returns false.
                String makeSpaceQuery = "UPDATE newspapers SET " + KEY_ORDER + "=" + KEY_ORDER + "+1 WHERE " + KEY_ORDER + ">" + destination;
                if (database.compileStatement(makeSpaceQuery).executeUpdateDelete() < 1) {
                    return false;
                }

                String moveRowQuery = "UPDATE newspapers SET " + KEY_ORDER + "=" + (destination + 1) + " WHERE " + KEY_ORDER + "=" + position + " ";
                if (database.compileStatement(moveRowQuery).executeUpdateDelete() < 1) {
                    return false;
                }

                String closeGapQuery = "UPDATE newspapers SET " + KEY_ORDER + "=" + KEY_ORDER + "-1 WHERE " + KEY_ORDER + ">=" + position;
                if (database.compileStatement(closeGapQuery).executeUpdateDelete() < 1) {
                    return false;
                }
            }

        }

        // A null context skips the notification, so observers of databaseUri are only told when a
        // context is passed.
        if (context != null)
            context.getContentResolver().notifyChange(databaseUri, null);
        return true;
    }

    /**
     * Sums the counter over all rows, flagged-deleted ones included; the long total is narrowed
     * with a plain cast.
     */
    public int getTotalCounter() {
        String querySelect = "select sum(" + KEY_COUNTER + ") from newspapers";
        SQLiteStatement stmt = database.compileStatement(querySelect);
        long count = stmt.simpleQueryForLong();

        return (int) count;
    }

    /**
     * User-added rows are removed outright; app-provided rows are only flagged deleted, so a later
     * sync can restore them with their counter intact.
     */
    public void deleteNewspaper(String key) {
        String keyEscaped = escape(key);

        //if user added the newspaper it will be deleted from db
        if (isUserAdded(keyEscaped))
        {
            // Runs before the delete because it reads the row's order by key, which would no
            // longer exist afterwards.
            closeOrderGapFor(keyEscaped);
            database.delete(DATABASE_TABLE, KEY_KEY + "=? ", new String[]{keyEscaped});
        }
        else{
            // The flagged row keeps its order value; the following gap closing shifts later rows
            // down by one, so the next visible row takes over that value.
            database.execSQL("UPDATE newspapers SET "+KEY_DELETED+"=1 WHERE "+KEY_KEY+"=? ", new Object[]{keyEscaped});
            closeOrderGapFor(keyEscaped);
        }

    }


    /**
     * Provider delete: the selection argument is the newspaper key itself, not a where clause, and
     * whereArgs is not read.
     */
    @Override
    public int delete(Uri uri, String newspaperKey, String[] whereArgs) {

        String sWhere;
        // Storing the database in the field is needed because isUserAdded queries through that
        // field, not through sdb.
        SQLiteDatabase sdb = database = dbHelper.getWritableDatabase();
        String newspaperKeyEscaped = escape(newspaperKey);
        sWhere = KEY_KEY + "=?";
        // Closes the gap first because getOrderForKey looks the row up by key, which would fail
        // once a user-added row is gone.
        dbHelper.closeOrderGap(sdb, newspaperKeyEscaped);

        if (isUserAdded(newspaperKeyEscaped)) {
            sdb.delete(DATABASE_TABLE, sWhere, new String[]{newspaperKeyEscaped});
        } else {
            sdb.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_DELETED + "=1 WHERE " + sWhere, new Object[]{newspaperKeyEscaped});
        }

        getContext().getContentResolver().notifyChange(uri, null);
        // Reports 1 whether the row was removed or only flagged.
        return 1;
    }

    /**
     * Fetch favorites sorted by name
     */
    public Cursor getFavoritesSortedByName() {
        // Comparing with != skips rows whose deleted flag is NULL as well as those set to 1, since
        // a comparison with NULL is not true in SQL.
        return database.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_KEY,
                        KEY_NAME, KEY_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_FAVORITE, KEY_ORDER},
                KEY_FAVORITE + "=? AND "+KEY_DELETED+"!=?", new String[]{"1","1"}, null, null, KEY_NAME + " COLLATE NOCASE");
    }

    /**
     * Fetch favorites sorted by usage
     */
    public Cursor getFavoritesSortedByUsage() {
        // Most-used first; equal counters fall back to the plain, case-sensitive name order.
        return database.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_KEY,
                        KEY_NAME, KEY_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_FAVORITE, KEY_ORDER},
                KEY_FAVORITE + "=? AND "+KEY_DELETED+"!=?", new String[]{"1","1"}, null, null, KEY_COUNTER + " DESC, " + KEY_NAME);
    }

    /**
     * Fetch favorites sorted by order
     */
    public Cursor getFavoritesSortedByOrder() {
        // Same filter as the other favorites queries, ordered by the user's positions.
        return database.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_KEY,
                        KEY_NAME, KEY_URL, KEY_WEB_URL, KEY_TYPE, KEY_COUNTER, KEY_FAVORITE, KEY_ORDER},
                KEY_FAVORITE + "=? AND "+KEY_DELETED+"!=?", new String[]{"1","1"}, null, null, KEY_ORDER + " COLLATE NOCASE");
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    /**
     * Fetch all newspapers (not deleted) sorted by name
     *
     * @return Cursor over all newspapers
     */
    public Cursor getAllSortedByName() {
        // Only the deleted flag filters these lists; favorites and non-favorites are both
        // included.
        return database.query(DATABASE_TABLE, projection, KEY_DELETED + "!=?",
                new String[]{"1"}, null, null, KEY_NAME + " COLLATE NOCASE");

    }

    /**
     * Fetch all newspapers (not deleted) sorted by usage(counter)
     *
     * @return Cursor over all newspapers
     */
    public Cursor getAllSortedByUsage() {
        // Counter descending, ties broken by name.
        return database.query(DATABASE_TABLE, projection, KEY_DELETED + "!=?",
                new String[]{"1"}, null, null, KEY_COUNTER + " DESC, " + KEY_NAME);
    }

    /**
     * Fetch all newspapers (not deleted) sorted by order
     *
     * @return Cursor over all newspapers
     */
    public Cursor getAllSortedByOrder() {
        // Ordered by the positions kept contiguous by the move and delete methods.
        return database.query(DATABASE_TABLE, projection, KEY_DELETED + "!=?",
                new String[]{"1"}, null, null, KEY_ORDER + " COLLATE NOCASE");
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Also stored in the field so adapter methods called afterwards on this instance see an
        // open database.
        SQLiteDatabase sdb = database = dbHelper.getWritableDatabase();
        // new rows are placed first, so shift all others down
        dbHelper.makeRoomAt(sdb, 0);
        // SQLiteDatabase.insert returns -1 on failure, which is turned into an SQLException; the
        // new row's order comes from the values, and syncNewspapers sets it to 1 so the row lands
        // in the slot makeRoomAt just freed.
        if (database.insert(DATABASE_TABLE, null, values) <= 0L) {
            throw new SQLException("Failed to insert row into " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Returns the uri it was given rather than a uri naming the new row.
        return uri;
    }

    /**
     * Applies rows of comma separated key=value pairs: existing newspapers are updated,
     * deleted ones are restored and unknown ones are inserted.
     *
     * @return names of the restored or inserted newspapers, comma separated
     */
    public final String syncNewspapers(Activity activity, final ArrayList<String> data) {

        // Collects names of rows that are inserted or restored, joined as "A, B, " and trimmed at
        // the end.
        String newspaperName="";
        String scondition = "";
        // Declared outside the loop, so these hold the last key seen; only rows that contained a
        // key token reach the update that uses them.
        String[] sconditionArgs = null;

        for (int i = 0; i < data.size(); i++) {

            ContentValues initialValue = new ContentValues();

            String queryString = data.get(i);
            StringTokenizer tokens = new StringTokenizer(queryString, ",");

            int action;

            String keyEtc = "";
            String indexAsString = "";

            String squery = "UPDATE "+DATABASE_TABLE+" SET ";

            boolean isDeleted = false;
            boolean isExists = false;

            while (tokens.hasMoreTokens()) {

                String parameterValuePair = tokens.nextToken();
                // The limit of 2 keeps any later '=' inside the value; a token with no '=' leaves
                // parts with one element, so reading parts[1] throws
                // ArrayIndexOutOfBoundsException.
                String[] parts = parameterValuePair.split("=", 2);

                String parameterKey = parts[0];
                String parameterValue = parts[1];

                initialValue.put(parameterKey, parameterValue);

                // The exists and deleted flags are only set once the key token is read, so pairs
                // that come before it in the row are handled as if the newspaper were new.
                if (parameterKey.equals(KEY_KEY)) {
                    isExists = existsNewspaper(parameterValue);
                    isDeleted = isDeletedNewspaper(parameterValue);
                    scondition = parameterKey + "=?";
                    sconditionArgs = new String[]{parameterValue};
                }

                // The name is only collected while the row counts as new or deleted, which is what
                // places inserted and restored newspapers in the returned text.
                if (!isDeleted & isExists) {
                    squery += parameterKey + "='" + parameterValue + "',";
                } else {
                    keyEtc += parameterKey + ",";
                    indexAsString += "'" + parameterValue + "',";
                    if (parameterKey.equals(KEY_NAME)) {
                        newspaperName += parameterValue + ", ";
                    }
                }
            }

            // Existing, visible newspaper: action 3 makes update() overwrite its columns and force
            // the deleted flag to 0.
            if(!isDeleted & isExists)
            {
                initialValue.put(KEY_DELETED,0);
                action = 3;
            }
            else if(isExists & isDeleted) {
                // Flagged-deleted newspaper: action 4 makes update() shift every row down first,
                // so order 1 puts the restored row at the top.
                initialValue.put(KEY_DELETED, 0);
                initialValue.put(KEY_ORDER, 1);
                action = 4;
            }
            else
            {
                // Unknown key: inserted as an app-provided favorite with a zero counter at order
                // 1; insert() shifts the others down to make room.
                keyEtc += KEY_ADDEDBY + "," + KEY_FAVORITE + "," + KEY_DELETED;
                indexAsString += "'app',1,0";
                initialValue.put(KEY_ADDEDBY, "app");
                initialValue.put(KEY_COUNTER, 0);
                initialValue.put(KEY_FAVORITE, 1);
                initialValue.put(KEY_DELETED, 0);
                initialValue.put(KEY_ORDER,1);

                // Continue skips the update below, since the row was just inserted.
                activity.getContentResolver().insert(NewspapersDbAdapter.databaseUri, initialValue);
                continue;
            }

            // The extra "action" entry is how update() picks its branch; update() removes it
            // before writing the values.
            initialValue.put("action", action);
            activity.getContentResolver().update(databaseUri, initialValue, scondition, sconditionArgs);
        }

        // Example: names "A" and "B" give "A, B, ", which trim turns into "A, B," and the
        // substring cuts to "A, B"; with no names an empty string is returned.
        newspaperName = newspaperName.trim();
        if (newspaperName.length() > 0)
            return newspaperName.substring(0, newspaperName.length() - 1);
        else
            return newspaperName;

    }

    /**
     * Fetch newspapers with specified type
     *
     * @param newspaperType News paper type
     * @return Cursor over all notes
     */
    public Cursor fetchNewspapersWithType(String newspaperType) {

        Log.d("GAZETELER_DEBUG", "fetchAllNewspapersWithType: " + newspaperType);

        // "all" and "favorites" are list selectors, not types; Newspaper.sortMode picks name
        // ("az"), usage ("usage"), or the user's order for any other value.
        if (newspaperType.equals("all")) {
            if (Newspaper.sortMode.equals("az"))
                return getAllSortedByName();
            else if (Newspaper.sortMode.equals("usage"))
                return getAllSortedByUsage();
            else
                return getAllSortedByOrder();
        } else if (newspaperType.equals("favorites")) {
            if (Newspaper.sortMode.equals("az"))
                return getFavoritesSortedByName();
            else if (Newspaper.sortMode.equals("usage"))
                return getFavoritesSortedByUsage();
            else
                return getFavoritesSortedByOrder();
        }

        // Default for a single type: the user's order, then name; replaced below by the same sort
        // modes used for the other lists.
        String orderby = KEY_ORDER + ", " + KEY_NAME + " COLLATE NOCASE";

        if (Newspaper.sortMode.equals("az"))
            orderby = KEY_NAME + " COLLATE NOCASE";
        else if (Newspaper.sortMode.equals("usage"))
            orderby = KEY_COUNTER + " DESC, " + KEY_NAME + " COLLATE NOCASE";

        // Any other string is matched against the type column, e.g. "tech" or "sport" from the
        // built-in list.
        return database.query(DATABASE_TABLE, projection, KEY_DELETED + "!=? AND " + KEY_TYPE + "=?"
                , new String[]{"1", newspaperType}, null, null, orderby);
    }


    public final void incrementCounter(String newspaperKey) {
        String newspaperKeyEscaped = escape(newspaperKey);
        // Bound as an argument rather than spliced into the SQL, so the key needs no quoting.
        String query = "UPDATE newspapers SET " + KEY_COUNTER + "=" + KEY_COUNTER + "+1 WHERE " + KEY_KEY + "=? ";
        database.execSQL(query, new Object[]{newspaperKeyEscaped});
    }



    public boolean isUserAdded(String newspaperKey)
    {
        // Expects a row for the key: moveToFirst on an empty cursor leaves no row to read, so
        // getString fails.
        Cursor cursor = database.query(DATABASE_TABLE, new String[]{KEY_KEY,KEY_ADDEDBY},
                KEY_KEY + "=?", new String[]{newspaperKey}, null, null, null);
        cursor.moveToFirst();
        String addedBy = cursor.getString(cursor.getColumnIndex(KEY_ADDEDBY));
        cursor.close();
        // Only "user" counts as user-added; app rows stored with "app" return false.
        return addedBy.equals("user");

    }



    // Counts favorites that are not flagged deleted, as the favorites lists do.
    public boolean hasFavorites()
    {
        Cursor cursor = database.query(
                DATABASE_TABLE, new String[]{KEY_KEY}, KEY_FAVORITE+" = 1 AND "+KEY_DELETED+"!=?",
                new String[]{"1"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count >= 1;
    }



    /**
     * Must be called before any adapter method, since they all use the database field set here.
     */
    public NewspapersDbAdapter open() {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    @Override
    public boolean onCreate() {

        // Only builds the helper; the database itself is opened lazily by the first query, insert,
        // update or delete.
        dbHelper = new DatabaseHelper(getContext());

        return true;
    }

    public boolean isDeletedNewspaper(String key)
    {
        // True only when the key exists and its deleted flag is 1.
        Cursor cursor = database.query(DATABASE_TABLE, new String[]{KEY_KEY,KEY_NAME},
                KEY_KEY + "=? AND "+KEY_DELETED+"=?", new String[]{key,"1"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    public boolean existsNewspaper(String key)
    {
        // Counts the key regardless of its deleted flag, so flagged rows still exist for
        // syncNewspapers.
        Cursor cursor = database.query(DATABASE_TABLE, new String[]{KEY_KEY,KEY_NAME},
                KEY_KEY + "=?", new String[]{key}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        // The uri is not used to choose rows: every call queries the whole table with the caller's
        // selection and sort order.
        database = dbHelper.getReadableDatabase();

        cursor = database.query(DATABASE_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for notifications on this uri, so the notifyChange calls in insert,
        // update and delete reach observers of the same uri.
        cursor.setNotificationUri (getContext().getContentResolver(), uri);
        return cursor;
    }

    public String escape(String str) {
        return str.replace("'", "'");
    }


    public final void setFavorite(String newspaperKey, boolean favoriteStatus) {
        String newspaperKeyEscaped = escape(newspaperKey);
        // Writes 1 or 0; the row stays visible either way and only the favorites lists change.
        String query = "UPDATE newspapers SET " + KEY_FAVORITE + "=" + ((favoriteStatus) ? 1 : 0) + " WHERE " + KEY_KEY + "=? ";
        database.execSQL(query, new Object[]{newspaperKeyEscaped});
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] whereArgs) {

        // Reads the "action" entry as an Integer and unboxes it, so values without that entry
        // throw a NullPointerException.
        int action = (int)contentValues.get("action");
        database = dbHelper.getWritableDatabase();

        if(action==1)
        {
            // Actions 1 and 2 pass the values' order and _id entries to moveNewspaper, as a move
            // up and a move down.
            int order = (int) contentValues.get(KEY_ORDER);
            String newspaperKey = (String) contentValues.get(KEY_ID);
            moveNewspaper(newspaperKey,order,1);

        }
        else if(action == 2)
        {
            int order = (int) contentValues.get(KEY_ORDER);
            String newspaperKey = (String) contentValues.get(KEY_ID);
            moveNewspaper(newspaperKey,order,2);
        }
        else if(action == 3)
        {
            // Action 3 drops the "action" entry so it is not written as a column, then updates the
            // rows matching the caller's selection.
            database = dbHelper.getReadableDatabase();
            contentValues.remove("action");
            database.update(DATABASE_TABLE, contentValues, selection, whereArgs);
        }
        else if (action == 4)
        {
            database = dbHelper.getReadableDatabase();
            contentValues.remove("action");
            // Action 4 shifts every row with a positive order down by one before the update,
            // freeing order 1 for the restored row.
            dbHelper.makeRoomAt(database,0);
            database.update(DATABASE_TABLE, contentValues, selection, whereArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // Reports 1 for every action, including unknown ones that wrote nothing.
        return 1;
    }

    /** Moves every newspaper after the given one up by one, unless it is the last one. */
    public void closeOrderGapFor(String key) {
        // Example with orders 1..5 and the key at 3: rows at 4 and 5 become 3 and 4; with the key
        // at 5 nothing changes.
        int maxOrder = getMaxOrder();
        String query = "SELECT " + KEY_ORDER + " FROM newspapers WHERE " + KEY_KEY + "=?";
        SQLiteStatement statement = database.compileStatement(query);
        statement.bindString(1, key);
        // simpleQueryForLong throws SQLiteDoneException when the key has no row, so the key must
        // still be present.
        long order = statement.simpleQueryForLong();
        if (order < maxOrder) {
            database.execSQL("UPDATE newspapers SET " + KEY_ORDER + "=" + KEY_ORDER + "-1 WHERE " + KEY_ORDER + ">" + order + " ");
        }
    }

    /**
     * Owns the table's creation and migration; its helpers take the database as a parameter
     * because onCreate and onUpgrade run before the outer class has one.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {


        /**
         * Each entry is key, name, url, web url and type, read by index 0 to 4. Keys are matched
         * against stored rows on upgrade, so each key is listed once.
         */
        public final String[][] newspaperData = new String[][]{

                {"20min", "20 Minuten", "https://www.20min.ch", "https://www.20min.ch", "news"},
                {"heures", "24 heures", "https://www.24heures.ch", "https://www.24heures.ch", "news"},
                {"aargauerzeitung", "Aargauer Zeitung", "https://www.aargauerzeitung.ch", "https://www.aargauerzeitung.ch", "news"}, {"arcinfo", "Arc Info", "https://www.arcinfo.ch", "https://www.arcinfo.ch", "news"},
                {"basel", "Basellandschaftliche", "https://www.basellandschaftlichezeitung.ch", "https://www.basellandschaftlichezeitung.ch", "news"},
                {"bazonline", "Basler Zeitung", "https://m.bazonline.ch", "https://www.bazonline.ch", "news"},
                {"bernerzeitung", "Berner Zeitung", "https://www.bernerzeitung.ch", "https://www.bernerzeitung.ch", "news"},
                {"bielertagblatt", "Bieler Tagblatt", "https://www.bielertagblatt.ch", "https://www.bielertagblatt.ch", "news"},
                {"bild", "Bild", "https://m.bild.de", "https://www.bild.de", "news"}, {"blick", "Blick", "https://www.blick.ch", "https://www.blick.ch", "news"},
                {"blicksport", "Blick Sport", "https://www.blick.ch/sport/", "https://www.blick.ch/sport/", "sport"},
                {"bluewin", "Bluewin", "https://www.bluewin.ch", "https://www.bluewin.ch", "news"},
                {"bote", "Bote der Urschweiz", "https://m.bote.ch", "https://www.bote.ch", "news"},
                {"cash", "Cash", "https://www.cash.ch", "https://www.cash.ch", "news"},
                {"chip", "Chip", "https://www.chip.de", "https://www.chip.de", "tech"}, {"cdt", "Corriere del Ticino", "https://www.cdt.ch", "https://www.cdt.ch", "news"},
                {"derbund", "Der Bund", "https://m.derbund.ch", "https://www.derbund.ch", "news"},
                {"derspiegel", "Der Spiegel", "https://m.spiegel.de", "https://www.spiegel.de", "news"},
                {"diezeit", "Die Zeit", "https://www.zeit.de", "https://www.zeit.de", "news"},
                {"suedostschweiz", "Die Südostschweiz", "https://www.suedostschweiz.ch", "https://www.suedostschweiz.ch", "news"},
                {"weltwoche", "Die Weltwoche", "https://www.weltwoche.ch", "https://www.weltwoche.ch", "news"},
                {"digitec", "Digitec", "https://www.digitec.ch", "https://www.digitec.ch", "tech"}, {"femina", "Femina", "https://www.femina.ch", "https://www.femina.ch", "news"},
                {"fuw", "Finanz und Wirtschaft", "https://www.fuw.ch", "https://www.fuw.ch", "news"}, {"gmx", "GMX", "https://www.gmx.ch", "https://www.gmx.ch", "news"},
                {"googlech", "Google News", "https://news.google.ch", "https://news.google.ch", "news"},
                {"heise", "Heise", "https://www.heise.de", "https://www.heise.de", "tech"},
                {"insideparadeplatz", "Inside Paradeplatz", "https://insideparadeplatz.ch", "https://insideparadeplatz.ch", "news"},
                {"insideit", "Inside IT", "https://www.inside-it.ch", "https://www.inside-it.ch", "tech"},
                {"jungfrauzeitung", "Jungfrau Zeitung", "https://mobile.jungfrauzeitung.ch", "https://www.jungfrauzeitung.ch", "news"},
                {"landbote", "Landbote", "https://www.landbote.ch", "https://www.landbote.ch", "news"}, {"lematin", "Le Matin Bleu", "https://m.lematin.ch", "https://www.lematin.ch", "news"},
                {"lenouvelliste", "Le Nouvelliste", "https://www.lenouvelliste.ch", "https://www.lenouvelliste.ch", "news"},
                {"letemps", "Le Temps", "https://www.letemps.ch", "https://www.letemps.ch", "news"},
                {"likemag", "LikeMag", "https://likemag.com/de", "https://likemag.com/de", "news"},
                {"luzerner", "Luzerner Zeitung", "https://www.luzernerzeitung.ch", "https://www.luzernerzeitung.ch", "news"},
                {"meteoch", "Meteo", "https://meteo.ch", "https://meteo.ch", "news"}, {"moneycab", "Moneycab", "https://www.moneycab.com", "https://www.moneycab.com", "news"},
                {"nau", "Nau", "https://www.nau.ch", "https://www.nau.ch", "news"}, {"nzz", "Neue Zürcher Zeitung", "https://www.nzz.ch", "https://www.nzz.ch", "news"},
                {"pctipp", "PCtipp", "https://m.pctipp.ch", "https://www.pctipp.ch", "tech"},
                {"sportch", "Sport", "https://sport.ch", "https://sport.ch", "sport"}, {"srf", "SRF", "https://m.srf.ch", "https://www.srf.ch", "news"},
                {"tagblatt", "St.Galler Tagblatt", "https://www.tagblatt.ch", "https://www.tagblatt.ch", "news"},
                {"stern", "Stern", "https://www.stern.de", "https://www.stern.de", "news"},
                {"swissinfofre", "Swiss Info French", "https://www.swissinfo.ch/fre/", "https://www.swissinfo.ch/fre/", "news"},
                {"swissinfoger", "Swiss Info German", "https://www.swissinfo.ch/ger/", "https://www.swissinfo.ch/ger/", "news"},
                {"tagesanzeiger", "Tages-Anzeiger", "https://m.tagesanzeiger.ch", "https://www.tagesanzeiger.ch", "news"},
                {"tageswoche", "TagesWoche", "https://tageswoche.ch", "https://tageswoche.ch", "news"},
                {"ticinonline", "Ticinonline", "https://m.tio.ch", "https://www.tio.ch", "news"},
                {"tdg", "Tribune de Genève", "https://m.tdg.ch", "https://www.tdg.ch", "news"},
                {"tsr", "Télévision Suisse", "https://www.rts.ch", "https://www.rts.ch", "news"},
                {"watson", "Watson", "https://www.watson.ch", "https://www.watson.ch", "news"},
                {"welt", "Welt", "https://www.welt.de", "https://www.welt.de", "news"},
                {"zentralplus", "Zentralplus", "https://www.zentralplus.ch", "https://www.zentralplus.ch", "news"},
                {"zsz", "Zürichsee-Zeitung", "https://www.zsz.ch", "https://www.zsz.ch", "news"}
        };

        /**
         * Name and version passed here decide whether SQLiteOpenHelper calls onCreate, onUpgrade
         * or neither on first open.
         */
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Writes one row with every column set, including the added-by and deleted values the
         * public projection leaves out.
         */
        public static long insertNewspaper(
                SQLiteDatabase db, String key, String name,
                String url, String web_url, String type, String addedby, int counter, int order, int isfavorite, int isdeleted) {

            String keyEscaped = escape(key);

            final ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_KEY, keyEscaped);
            initialValues.put(KEY_NAME, name);
            initialValues.put(KEY_URL, url);
            initialValues.put(KEY_WEB_URL, web_url);
            initialValues.put(KEY_TYPE, type);
            initialValues.put(KEY_ADDEDBY, addedby);
            initialValues.put(KEY_COUNTER, counter);
            initialValues.put(KEY_ORDER, order);
            initialValues.put(KEY_FAVORITE, isfavorite);
            initialValues.put(KEY_DELETED, isdeleted);

            // Returns the new row id, or -1 when the insert fails; insertDefaultNewspapers ignores
            // the result.
            return db.insert(DATABASE_TABLE, null, initialValues);
        }

        private int getOrderForKey(SQLiteDatabase sdb, String key) {
            String query = "SELECT " + KEY_ORDER + " FROM " + DATABASE_TABLE + " WHERE " + KEY_KEY + " = ?";
            SQLiteStatement statement = sdb.compileStatement(query);
            statement.bindString(1, key);
            // Narrowed through toInt; throws SQLiteDoneException when the key has no row.
            return toInt(statement.simpleQueryForLong());
        }


        public static String escape(String str) {
            return str.replace("'", "'");
        }

        public void closeOrderGap(SQLiteDatabase sdb, String key) {
            // Decrements every order above the key's own; when the key holds the highest order no
            // row matches and nothing changes.
            sdb.execSQL("UPDATE newspapers SET newspaper_order=newspaper_order-1 WHERE newspaper_order>" + getOrderForKey(sdb, key));
        }

        /**
         * The four maps are filled together in onUpgrade; a key found in the counter map is
         * assumed present in the other three.
         */
        public void insertDefaultNewspapers(SQLiteDatabase sdb, Map<String, Integer> newcounterlist, Map<String, Integer> neworderlist, Map<String, Integer> newdeletedlist, Map<String, Integer> newfavoritelist) {

                    try
                    {
                        for (int i = 0; i < newspaperData.length; i++) {
                            // Defaults for entries without saved state: 9999 parks them after
                            // every real position until a renumber pass assigns them contiguous
                            // orders.
                            int counter = 0,order = 9999, favorite = 0, deleted = 0;
                            final String key = newspaperData[i][0];
                            final String name = newspaperData[i][1];
                            final String url = newspaperData[i][2];
                            final String web_url = newspaperData[i][3];
                            final String type = newspaperData[i][4];

                            // A missing entry in one of the other maps would unbox null and throw,
                            // which the catch below turns into an early stop.
                            if (newcounterlist != null && newcounterlist.get(key) != null) {
                                counter = newcounterlist.get(key);
                                order = neworderlist.get(key);
                                favorite = newfavoritelist.get(key);
                                deleted = newdeletedlist.get(key);
                            }


                            Log.d("NewspapersDbAdapter", "bulkInsert: " + key + "|" + name + "|" + url + "|" + web_url + "|" + type + "|" + "app" + "|" + counter + "|" + favorite + "|" + deleted);
                            // Skips the entry keyed "sondakika" only when the device release
                            // string is exactly "4.2.1"; every other entry is inserted.
                            if (!(Build.VERSION.RELEASE.equals("4.2.1") && key.equals("sondakika")))
                                insertNewspaper(sdb, key, name, url, web_url, type, "app", counter, order,favorite,deleted);
                        }

                    }
                    catch (Exception e) {
                        // Any exception ends the loop; entries inserted before it stay in the
                        // table.
                        e.printStackTrace();
                    }
        }

        /**
         * Assigns orders 1..n by case-insensitive name over every row, deleted ones included; rows
         * are updated by key, so all rows sharing a key end with the last number given.
         */
        public void renumberByName(SQLiteDatabase db) {
            int i = 1;
            Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_KEY, KEY_ORDER}, null, null, null, null, KEY_NAME + " COLLATE NOCASE");
            if (cursor.moveToFirst()) {
                do {
                    String queryUpdate = "UPDATE newspapers SET " + KEY_ORDER + "=" + (i) + " WHERE " + KEY_KEY + "=? ";
                    db.execSQL(queryUpdate, new Object[]{cursor.getString(1)});
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        public void renumberByOrder(SQLiteDatabase db) {
            int i = 1;
            // Keeps the existing relative order and lists the 9999 entries last by name: orders 1,
            // 2, 3 plus new "Bild" and "Alpha" at 9999 become 1, 2, 3, then Alpha 4 and Bild 5.
            Cursor cursor = db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_KEY, KEY_ORDER}, null, null, null, null, KEY_ORDER + ", " + KEY_NAME + " COLLATE NOCASE");
            if (cursor.moveToFirst()) {
                do {
                    String queryUpdate = "UPDATE newspapers SET " + KEY_ORDER + "=" + (i) + " WHERE " + KEY_KEY + "=? ";
                    db.execSQL(queryUpdate, new Object[]{cursor.getString(1)});
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String DATABASE_CREATE = "create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, " +
                    "newspaper_name text not null, newspaper_url text not null, newspaper_web_url text not null, newspaper_type text not null, newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer, newspaper_addedby text not null, counter INTEGER);";
            Log.d("NewspapersDbAdapter", "onCreate: " + DATABASE_CREATE + ", version:" + db.getVersion());
            // After the table exists, every default entry is inserted with order 9999, then
            // renumbered alphabetically so a fresh install starts with orders 1..n.
            db.execSQL(DATABASE_CREATE);

            //insertdefaultnewspapers
            insertDefaultNewspapers(db,null,null,null,null);

            //renumber by name
            renumberByName(db);

        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Migrations run cumulatively from the old version, so a database several versions
            // behind passes through every later step in turn.
            Log.d("NewspapersDbAdapter", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            if(oldVersion<=7)
            {
                // Columns added here start NULL in old rows; only user-added rows are then set to
                // favorite 1 and deleted 0.
                db.execSQL("ALTER TABLE "+DATABASE_TABLE+" ADD "+KEY_FAVORITE+" integer");
                db.execSQL("ALTER TABLE "+DATABASE_TABLE+" ADD "+KEY_WEB_URL+" text");
                db.execSQL("ALTER TABLE "+DATABASE_TABLE+" ADD "+KEY_DELETED+ " integer");
                db.execSQL("UPDATE newspapers SET newspaper_web_url = newspaper_url");
                db.execSQL("UPDATE "+DATABASE_TABLE+" SET " + KEY_FAVORITE + "=1, " + KEY_DELETED + "=0" + " WHERE " + KEY_ADDEDBY + "='" + "user" + "'");
            }
            // Old rows get a NULL order here; renumberByOrder at the end gives every row a number.
            if (oldVersion <= 8)
                db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD " + KEY_ORDER + " integer");

            if (oldVersion <= 9) {
                // Replaces single quotes with backticks in stored keys and names for databases
                // from version 9 or older.
                db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_KEY + " = REPLACE(" + KEY_KEY + ",\"'\",'`')");
                db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_NAME + " = REPLACE(" + KEY_NAME + ",\"'\",'`')");
            }

            Map<String, Integer> newcounterlist = new HashMap<>();
            Map<String, Integer> neworderlist = new HashMap<>();
            Map<String, Integer> newdeletedlist = new HashMap<>();
            Map<String, Integer> newfavoritelist = new HashMap<>();

            // Saves per-key state of app-provided rows only; user-added rows are never deleted
            // below and keep their data.
            Cursor allRows = db.query(DATABASE_TABLE, new String[]{KEY_ID, KEY_KEY, KEY_NAME, KEY_URL, KEY_TYPE, KEY_FAVORITE, KEY_ADDEDBY, KEY_COUNTER, KEY_DELETED, KEY_ORDER},
                    KEY_ADDEDBY + "='app'",null,null,null,null);
            if (allRows.moveToFirst())
            {
                do {
                    String key = allRows.getString(1);
                    int counter = allRows.getInt(7);
                    int order = allRows.getInt(9);
                    int deleted = allRows.getInt(8);
                    int favorite = allRows.getInt(5);
                    // Databases from version 19 or older lose their app-provided favorite flags;
                    // counters, orders and deleted flags are kept.
                    if(oldVersion<=19)
                        favorite=0;
                    newcounterlist.put(key,counter);
                    neworderlist.put(key,order);
                    newdeletedlist.put(key,deleted);
                    newfavoritelist.put(key,favorite);
                } while (allRows.moveToNext());
            }
            // The app rows are then deleted and rebuilt from newspaperData with the saved state,
            // so list entries with no saved key arrive at 9999 and keys no longer in the list
            // disappear; renumberByOrder finally closes any gaps.
            allRows.close();

            //remove app-provided newspapers
            db.execSQL("DELETE FROM "+DATABASE_TABLE+" WHERE "+KEY_ADDEDBY+"='app'");

            //insertdefaultnewspapers
            insertDefaultNewspapers(db,newcounterlist,neworderlist,newdeletedlist,newfavoritelist);

            //renumber by order
            renumberByOrder(db);

        }

        /**
         * Adds one to every order above position; with position 0 every row with a positive order
         * moves down, freeing order 1.
         */
        public void makeRoomAt(SQLiteDatabase sdb, int position) {
            String queryString = "UPDATE newspapers SET " + KEY_ORDER + "=" + KEY_ORDER + "+1 WHERE " + KEY_ORDER + ">" + position;
            sdb.execSQL(queryString);
        }
    }
}
