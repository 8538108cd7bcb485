/*
 * Keeps one process-wide SQLiteDatabase in a static field and runs SQL on it through Executor. The
 * first exec or query opens or creates the file named by dbname in the AppConfig schema in private
 * mode, and later calls reuse that handle. Failures in exec and query are logged, not thrown, so
 * callers see either nothing happen or a shorter result list.
 */
package com.ralvinia.commonlib.device;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.common.Logger;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Db {
    private static SQLiteDatabase db;
    public static final Executor executor = new Executor(null);
    /**
     * Parsed once from the schema text; only its dbname is read here.
     */
    private static final ParamMap config = new ParamMap(AppConfig.access.getDbSchema());

    public static final SQLiteDatabase getDb() {
        return db;
    }

    public static final ParamMap getConfig() {
        return config;
    }

    public static final void setDb(SQLiteDatabase database) {
        Db.db = database;
    }

    public static final class Executor {
        private Executor() {
        }

        public Executor(DefaultConstructorMarker marker) {
            this();
        }

        // Bit 2 of the mask replaces the arguments with an empty array.
        public static void execDefault(Executor executor, String sql, String[] args, int mask, Object marker) {
            executor.exec(sql, (mask & 2) != 0 ? new String[0] : args);
        }

        /**
         * Returns the cached handle, or opens one from the current DeviceInfo context and caches
         * it; throws NullPointerException when no context is available.
         */
        private final SQLiteDatabase openDatabase() {
            if (Db.getDb() != null) {
                SQLiteDatabase database = Db.getDb();
                if (database == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                return database;
            }
            Context context = DeviceInfo.helper.getContext();
            if (context == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            Db.setDb(context.openOrCreateDatabase(Db.getConfig().getString("dbname"), Context.MODE_PRIVATE, null));
            SQLiteDatabase database = Db.getDb();
            if (database == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            return database;
        }

        // Bit 2 of the mask replaces the arguments with an empty array.
        public static ArrayList queryDefault(Executor executor, String sql, String[] args, int mask, Object marker) {
            return executor.query(sql, (mask & 2) != 0 ? new String[0] : args);
        }

        /**
         * Any exception, including a missing context while opening, is logged with the SQL text
         * and then swallowed.
         */
        public final void exec(String sql, String[] args) {
            Intrinsics.checkParameterIsNotNull(sql, "sql");
            try {
                openDatabase().execSQL(sql, args);
            } catch (Exception e) {
                Logger.Companion.log(" \r\nexec:\r\n\tsql:" + sql + "\r\n\terror:" + e);
            }
        }

        public final ArrayList<ParamMap> query(String sql, String[] args) {
            Intrinsics.checkParameterIsNotNull(sql, "sql");
            ArrayList<ParamMap> list = new ArrayList<>();
            // try-with-resources closes the cursor even when reading a row fails, and rows read
            // before the failure stay in the returned list.
            try (Cursor cursor = openDatabase().rawQuery(sql, args)) {
                while (cursor.moveToNext()) {
                    ParamMap pm = new ParamMap(null, 1, null);
                    int columnCount = cursor.getColumnCount();
                    for (int index = 0; index < columnCount; index++) {
                        // Every column is read as a string keyed by its column name, and SQL NULL
                        // becomes an empty string, so callers cannot tell NULL from "".
                        pm.set(cursor.getColumnName(index), cursor.isNull(index) ? "" : cursor.getString(index));
                    }
                    list.add(pm);
                }
            } catch (Exception e) {
                Logger.Companion.log(" \r\nquery:\r\n\tsql:" + sql + "\r\n\terror:" + e);
            }
            return list;
        }
    }
}
