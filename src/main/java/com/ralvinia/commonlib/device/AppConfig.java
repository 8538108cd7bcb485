/*
 * Holds static configuration: a map of service endpoints under the keys log and app, and the
 * schema text that Db and SchemaMigrator each parse into a ParamMap. The schema names the database
 * file, declares tables kv and adlog with their column types, and lists kv indexes on key and on
 * totime. ConfigAccess, reached through the access field, only forwards to the static getters.
 */
package com.ralvinia.commonlib.device;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AppConfig {
  public static final ConfigAccess access;

  private static final String dbSchema;

  private static final Map<String, String> serviceUrls;

  public static final String getDbSchema() {
    return dbSchema;
  }

  public static final Map getServiceUrls() {
    return serviceUrls;
  }

  public static final class ConfigAccess {
    public final String getDbSchema() {
      return AppConfig.getDbSchema();
    }

    public final Map<String, String> getServiceUrls() {
      return AppConfig.getServiceUrls();
    }

    private ConfigAccess() {
    }

    public ConfigAccess(DefaultConstructorMarker marker) {
      this();
    }
  }

  static {
    access = new ConfigAccess(null);
    serviceUrls = MapsKt.mapOf(TuplesKt.to("log", "http://logcenter.example/service/log"), TuplesKt.to("app", "http://appmanager.example/service/interface"));
    // Any change to this text changes its md5Hex value, which makes SchemaMigrator.migrate run
    // table, column and index creation again.
    dbSchema = "{\n    dbname:\"commonlib.db\",\n    table:{\n        kv:{\n            id:\"integer primary key autoincrement\",\n            key:\"varchar\",\n            value:\"varchar\",\n            totime:\"varchar\"\n        },\n        adlog:{\n            id:\"integer primary key autoincrement\",\n            key:\"varchar\",\n            addtime:\"varchar\"\n        }\n    },\n    index:{\n        kv:[\n            [\"key\"],\n            [\"totime\"]\n        ]\n    }\n}";
  }
}
