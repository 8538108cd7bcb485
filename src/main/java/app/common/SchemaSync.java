/*
 * Creates and updates the SQLite tables and indexes described by the ConfigHolder schema. sync
 * hashes the raw schema text and compares it with a hash saved in a file. Only on a mismatch does
 * it run createTables and then createIndexes, which builds one index per listed column group.
 * createTables issues create-if-not-exists for each table, then calls syncColumns to add columns
 * missing from existing tables. The new hash is written last. SQL errors are logged and swallowed
 * by Database, while failed schema lookups throw.
 */
package app.common;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SchemaSync {

    public static final Companion Companion = new Companion(null);
    /**
     * A separate parse of the same text Database parses; the two classes do not share the object.
     */
    private static final Json schema = new Json(ConfigHolder.Companion.getSchemaJson());

    public static final Json getSchema() {
        return schema;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Recreates tables and indexes only when the schema's hash has changed.
        public final void sync() {
            AppUtils.Helpers helpers = AppUtils.helpers;
            String md5Key = "calculator.md5";
            String schemaJson = ConfigHolder.Companion.getSchemaJson();
            String md5 = helpers.md5(schemaJson);
            // readFile and writeFile use the same name, so a stored hash equal to the current one
            // means this schema was already applied.
            if (Intrinsics.areEqual(helpers.readFile(md5Key), md5)) {
                return;
            }
            Companion companion = SchemaSync.Companion;
            companion.createTables();
            companion.createIndexes();
            // Written only after both steps return, so a thrown error leaves the old hash and the
            // sync runs again next time; failed SQL statements do not throw and so do not stop
            // this write.
            helpers.writeFile(md5Key, md5, false);
        }

        // Adds columns that the schema declares but the existing table lacks.
        public final void syncColumns(String table) {
            Intrinsics.checkParameterIsNotNull(table, "table");
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("pragma table_info('");
                sb.append(table);
                sb.append("')");
                String pragmaSql = sb.toString();
                Json existingColumns = new Json(null, 1, null);
                ArrayList rows = Database.Companion.queryDefault(Database.Companion, pragmaSql, null, 2, null);
                Iterator it = rows.iterator();
                while (it.hasNext()) {
                    Json row = (Json) it.next();
                    // existingColumns serves as a set of names: only whether a column name is
                    // present is checked, not its type.
                    existingColumns.put(row.getString("name"), row.getString("type"));
                }
                Json tables = getSchema().getJson("table");
                // Throws if table is not in the schema's table section; the catch rethrows it
                // unchecked.
                JSONObject cols = tables.getJsonObject().getJSONObject(table);
                Iterator<String> keys = cols.keys();
                Intrinsics.checkExpressionValueIsNotNull(keys, "cols.keys()");
                while (keys.hasNext()) {
                    String name = keys.next();
                    Intrinsics.checkExpressionValueIsNotNull(name, "name");
                    if (!existingColumns.hasKey(name)) {
                        // Uses the schema's type text, e.g. a new column "note" of "varchar" on
                        // history gives "alter table history add column note varchar".
                        String alterSql = "alter table " + table + " add column " + name + " " + cols.getString(name);
                        Database.Companion.execDefault(Database.Companion, alterSql, null, 2, null);
                    }
                }
            } catch (Throwable th) {
                throw rethrow(th);
            }
        }

        public final void createIndexes() {
            try {
                Json indexes = getSchema().getJson("index");
                Iterator<String> keys = indexes.getJsonObject().keys();
                Intrinsics.checkExpressionValueIsNotNull(keys, "tables.jsonObject().keys()");
                while (keys.hasNext()) {
                    String name = keys.next();
                    // Each table maps to an array of column lists; an empty array, as for history,
                    // creates no index.
                    JSONArray tableIndexes = indexes.getJsonObject().getJSONArray(name);
                    int length = tableIndexes.length();
                    for (int i = 0; i < length; i++) {
                        ArrayList<String> columns = new ArrayList<>();
                        JSONArray indexColumns = tableIndexes.getJSONArray(i);
                        Intrinsics.checkExpressionValueIsNotNull(indexColumns, "indexs.getJSONArray(i)");
                        int columnCount = indexColumns.length();
                        for (int j = 0; j < columnCount; j++) {
                            columns.add(indexColumns.getString(j));
                        }
                        // The name joins table and columns with underscores, e.g. ["key"] on kv
                        // gives "create index if not exists ix_kv_key on kv (key)", and [a, b]
                        // gives ix_kv_a_b on kv (a, b).
                        StringBuilder sb = new StringBuilder();
                        sb.append("create index if not exists ix_");
                        sb.append(name);
                        sb.append('_');
                        sb.append(CollectionsKt.joinToString(columns, "_", "", "", -1, "...", null));
                        sb.append(" on ");
                        sb.append(name);
                        sb.append(" (");
                        sb.append(CollectionsKt.joinToString(columns, ", ", "", "", -1, "...", null));
                        sb.append(')');
                        Database.Companion.execDefault(Database.Companion, sb.toString(), null, 2, null);
                    }
                }
            } catch (Throwable th) {
                throw rethrow(th);
            }
        }

        public final void createTables() {
            Json tables = getSchema().getJson("table");
            Iterator<String> keys = tables.getJsonObject().keys();
            Intrinsics.checkExpressionValueIsNotNull(keys, "tables.jsonObject().keys()");
            while (keys.hasNext()) {
                String tableName = keys.next();
                Intrinsics.checkExpressionValueIsNotNull(tableName, "tableName");
                Json table = tables.getJson(tableName);
                ArrayList<String> columnDefs = new ArrayList<>();
                Iterator<String> columnKeys = table.getJsonObject().keys();
                Intrinsics.checkExpressionValueIsNotNull(columnKeys, "table.jsonObject().keys()");
                while (columnKeys.hasNext()) {
                    String column = columnKeys.next();
                    Intrinsics.checkExpressionValueIsNotNull(column, "column");
                    // Each definition is the column name followed by its type text, e.g. "id
                    // integer primary key autoincrement".
                    columnDefs.add(column + " " + table.getString(column));
                }
                String createSql = "create table if not exists " + tableName + '(' + CollectionsKt.joinToString(columnDefs, ", ", "", "", -1, "...", null) + ')';
                Database.Companion.execDefault(Database.Companion, createSql, null, 2, null);
                // create table if not exists leaves an existing table unchanged, so syncColumns is
                // what brings an older table up to the current column list.
                syncColumns(tableName);
            }
        }

        // Rethrows a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
