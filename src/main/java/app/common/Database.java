/*
 * Wraps a single SQLite database, opened lazily and cached in a static field, with helpers to run
 * statements. query turns every row into a Json of column name to string. first returns the first
 * column of the first row, and exec runs a statement without results. All three log failures
 * through Logger and return an empty or partial result instead of throwing, so callers such as
 * KeyValueStore and SchemaSync never see SQL errors. The file name comes from the "dbname" field
 * of the ConfigHolder schema.
 */
package app.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Database {
    public static final Companion Companion = new Companion(null);
    /**
     * Set by getDb on first use and reused by every later call.
     */
    private static SQLiteDatabase database;
    /**
     * Parsed when the class loads; a parse error here surfaces as a class initialization failure.
     */
    private static final Json schema = new Json(ConfigHolder.Companion.getSchemaJson());

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Opens the database on first use and caches it.
        private final SQLiteDatabase getDb() {

            if (Database.database != null) {
                SQLiteDatabase db = Database.database;
                if (db == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                return db;
            }
            // Needs AppUtils to hold a context already; a null context throws a
            // NullPointerException here, which the callers' catch blocks log.
            Context context = AppUtils.helpers.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            // MODE_PRIVATE keeps the database file private to the app.
            Database.database = context.openOrCreateDatabase(Database.schema.getString("dbname"), Context.MODE_PRIVATE, null);
            SQLiteDatabase openedDb = Database.database;
            if (openedDb == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            return openedDb;
        }

        public final ArrayList<Json> query(String sql, String[] args) {
            Intrinsics.checkParameterIsNotNull(sql, "sql");
            ArrayList<Json> rows = new ArrayList<>();
            try {
                SQLiteDatabase db = getDb();
                if (db != null) {
                    Cursor cursor = db.rawQuery(sql, args);
                    Intrinsics.checkExpressionValueIsNotNull(cursor, "db!!.rawQuery(sql, args)");
                    while (cursor.moveToNext()) {
                        Json json = new Json(null, 1, null);
                        int columnCount = cursor.getColumnCount();
                        for (int i = 0; i < columnCount; i++) {
                            String columnName = cursor.getColumnName(i);
                            Intrinsics.checkExpressionValueIsNotNull(columnName, "cursor.getColumnName(i)");
                            // SQL NULL becomes "", so a NULL column and an empty string look the
                            // same to callers.
                            String value = cursor.isNull(i) ? "" : cursor.getString(i);
                            Intrinsics.checkExpressionValueIsNotNull(value, "if(cursor.isNull(i)) \"\" else cursor.getString(i)");
                            json.put(columnName, value);
                        }
                        rows.add(json);
                    }
                    cursor.close();
                    return rows;
                }
                Intrinsics.throwNpe();
                throw null;
            } catch (Exception e) {
                // On error the rows read so far are returned; an error before the first row yields
                // an empty list.
                Logger.Companion.log(" \r\nquery:\r\n\tsql:" + sql + "\r\n\terror:" + e);
            }
            return rows;
        }

        public static ArrayList queryDefault(Companion companion, String sql, String[] args, int mask, Object marker) {
            // Bit 2 of mask replaces args with an empty array; SchemaSync passes null args with
            // this bit set.
            if ((mask & 2) != 0) {
                args = new String[0];
            }
            return companion.query(sql, args);
        }

        public final String first(String sql, String[] args) {
            Intrinsics.checkParameterIsNotNull(sql, "sql");
            String result = "";
            try {
                SQLiteDatabase db = getDb();
                if (db != null) {
                    Cursor cursor = db.rawQuery(sql, args);
                    Intrinsics.checkExpressionValueIsNotNull(cursor, "db!!.rawQuery(sql, args)");
                    // Only column 0 of the first row is read; no rows, a NULL value or an error
                    // all give "".
                    if (cursor.moveToNext()) {
                        String value = cursor.isNull(0) ? "" : cursor.getString(0);
                        Intrinsics.checkExpressionValueIsNotNull(value, "cursor.getString(0)");
                        result = value;
                    }
                    cursor.close();
                    return result;
                }
                Intrinsics.throwNpe();
                throw null;
            } catch (Exception e) {
                Logger.Companion.log(" \r\nfirst:\r\n\tsql:" + sql + "\r\n\terror:" + e);
            }
            return result;
        }

        public final void exec(String sql, String[] args) {
            Intrinsics.checkParameterIsNotNull(sql, "sql");
            try {
                SQLiteDatabase db = getDb();
                if (db != null) {
                    db.execSQL(sql, args);
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            } catch (Exception e) {
                // Errors are only logged, so a failed write is invisible to the caller.
                Logger.Companion.log(" \r\nexec:\r\n\tsql:" + sql + "\r\n\terror:" + e);
            }
        }

        public static void execDefault(Companion companion, String sql, String[] args, int mask, Object marker) {
            if ((mask & 2) != 0) {
                args = new String[0];
            }
            companion.exec(sql, args);
        }
    }

    public static final SQLiteDatabase getDatabase() {
        return database;
    }

    public static final Json getSchema() {
        return schema;
    }

    public static final void setDatabase(SQLiteDatabase sQLiteDatabase) {
        database = sQLiteDatabase;
    }
}
