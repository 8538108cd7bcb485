/*
 * Brings the database in line with the AppConfig schema. migrate compares the schema's md5Hex
 * value with the one stored in the file commonlib.md5 and does nothing if they match. Otherwise
 * createTables creates each missing table and calls migrateTable to add columns that an existing
 * table lacks. createIndexes then adds every listed index, and only after that is the new value
 * written, so an interrupted run repeats on the next call. Each statement uses "if not exists" or
 * checks the existing columns first, so a repeated run does not duplicate anything.
 */
package com.ralvinia.commonlib.device;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchemaMigrator {
    public static final Migrator migrator = new Migrator(null);
    /**
     * A separate parse of the same schema text that Db uses.
     */
    private static final ParamMap config = new ParamMap(AppConfig.access.getDbSchema());

    public static final ParamMap getConfig() {
        return config;
    }

    public static final class Migrator {
        private Migrator() {
        }

        public Migrator(DefaultConstructorMarker marker) {
            this();
        }

        public final void migrate() {
            DeviceInfo.Helper deviceInfo = DeviceInfo.helper;
            String migrateMd5 = deviceInfo.md5Hex(AppConfig.access.getDbSchema());
            if (Intrinsics.areEqual(deviceInfo.readFile("commonlib.md5"), migrateMd5)) {
                return;
            }
            // Tables are created before indexes because an index on a table that does not exist
            // fails.
            createTables();
            createIndexes();
            deviceInfo.writeFile("commonlib.md5", migrateMd5, false);
        }

        public final void migrateTable(String table) {
            try {
                Intrinsics.checkParameterIsNotNull(table, "table");
                // table_info returns one row per existing column with its name and declared type;
                // mask 2 makes queryDefault pass an empty argument array.
                String pragma = "pragma table_info('" + table + "')";
                ParamMap existsCols = new ParamMap(null, 1, null);
                for (ParamMap row : (ArrayList<ParamMap>) Db.Executor.queryDefault(Db.executor, pragma, null, 2, null)) {
                    existsCols.set(row.getString("name"), row.getString("type"));
                }
                JSONObject newCols = SchemaMigrator.getConfig().getMap("table").jsonObject().getJSONObject(table);
                Iterator<String> names = newCols.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    // Only absent columns are added, and type changes to existing columns are not
                    // applied. Example: an existing kv table with id, key and value gets "alter
                    // table kv add column totime varchar".
                    if (!existsCols.contains(name)) {
                        String sql = "alter table " + table + " add column " + name + " " + newCols.getString(name);
                        Db.Executor.execDefault(Db.executor, sql, null, 2, null);
                    }
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        public final void createIndexes() {
            try {
                ParamMap tables = SchemaMigrator.getConfig().getMap("index");
                Iterator<String> keys = tables.jsonObject().keys();
                while (keys.hasNext()) {
                    String tableName = keys.next();
                    JSONArray tableIndexes = tables.jsonObject().getJSONArray(tableName);
                    int length = tableIndexes.length();
                    for (int index = 0; index < length; index++) {
                        ArrayList<String> cols = new ArrayList<>();
                        JSONArray indexColumns = tableIndexes.getJSONArray(index);
                        int columnCount = indexColumns.length();
                        for (int column = 0; column < columnCount; column++) {
                            cols.add(indexColumns.getString(column));
                        }
                        // For the shown schema this produces "create index if not exists ix_kv_key
                        // on kv (key)" and the same for totime; a two-column entry [a, b] on table
                        // t gives ix_t_a_b on t (a, b).
                        String sql = "create index if not exists ix_" + tableName + '_'
                                + CollectionsKt.joinToString(cols, "_", "", "", -1, "...", null)
                                + " on " + tableName + " ("
                                + CollectionsKt.joinToString(cols, ", ", "", "", -1, "...", null)
                                + ')';
                        Db.Executor.execDefault(Db.executor, sql, null, 2, null);
                    }
                }
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        public final void createTables() {
            ParamMap tables = SchemaMigrator.getConfig().getMap("table");
            Iterator<String> keys = tables.jsonObject().keys();
            while (keys.hasNext()) {
                String tableName = keys.next();
                ParamMap table = tables.getMap(tableName);
                ArrayList<String> cols = new ArrayList<>();
                Iterator<String> colKeys = table.jsonObject().keys();
                while (colKeys.hasNext()) {
                    String column = colKeys.next();
                    cols.add(column + " " + table.getString(column));
                }
                // Example: kv becomes "create table if not exists kv(id integer primary key
                // autoincrement, key varchar, value varchar, totime varchar)", with columns in the
                // order the keys iterate.
                String sql = "create table if not exists " + tableName + "("
                        + CollectionsKt.joinToString(cols, ", ", "", "", -1, "...", null) + ")";
                Db.Executor.execDefault(Db.executor, sql, null, 2, null);
                // "create if not exists" leaves an existing table unchanged, so migrateTable then
                // adds any newly declared columns to it.
                migrateTable(tableName);
            }
        }

        // Rethrows checked JSON exceptions without declaring them.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // This method never returns; the RuntimeException return type lets callers write
            // "throw sneakyThrow(e)" so the compiler treats that branch as ending.
            throw (T) thrown;
        }
    }
}
