/*
 * Holds fixed configuration as static values: base service URLs keyed by service name, and the
 * database schema as JSON text. Database parses the schema text to read its dbname. SchemaSync
 * parses it separately to read its tables and indexes, and hashes the raw text to decide whether
 * to rebuild. Any edit to the string, even whitespace, changes the hash and triggers a re-sync on
 * the next start.
 */
package app.common;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ConfigHolder {

    /**
     * CrashReporter.buildUrl looks up the "log" entry here and appends the method and query string
     * to it.
     */
    private static final Map<String, String> serviceUrls = MapsKt.mapOf(
        TuplesKt.to("log", "http://logcenter.appvendor.example/service/log"),
        TuplesKt.to("statistics", "http://statistics.appvendor.example/service/interface"),
        TuplesKt.to("rate", "http://interface.ratevendor.example/service/rate"));

    public static final Companion Companion = new Companion(null);
    // Database name, tables with their columns, and indexes per table.
    private static final String schemaJson =
        "{\n" +
            "    dbname:\"calculator.db\",\n" +
            "    table:{\n" +
            "        kv:{\n" +
            "            id:\"integer primary key autoincrement\",\n" +
            "            key:\"varchar\",\n" +
            "            value:\"varchar\",\n" +
            "            totime:\"varchar\"\n" +
            "        },\n" +
            "        history:{\n" +
            "            id:\"integer primary key autoincrement\",\n" +
            "            cmdline:\"varchar\",\n" +
            "            result:\"varchar\",\n" +
            "            addtime:\"varchar\"\n" +
            "        }\n" +
            "    },\n" +
            "    index:{\n" +
            "        kv:[\n" +
            "            [\"key\"],\n" +
            "            [\"totime\"]\n" +
            "        ],\n" +
            "        history:[\n" +
            "        ]\n" +
            "    }\n" +
            "}";

    /**
     * The Companion getters below delegate to these static getters, so both paths return the same
     * objects.
     */
    public static final String getSchemaJson() {
        return schemaJson;
    }

    public static final Map<String, String> getServiceUrls() {
        return serviceUrls;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getSchemaJson() {
            return ConfigHolder.getSchemaJson();
        }

        public final Map<String, String> getServiceUrls() {
            return ConfigHolder.getServiceUrls();
        }
    }
}
