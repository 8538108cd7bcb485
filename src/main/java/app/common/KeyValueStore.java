/*
 * Persists string values with an expiry time in the kv table through Database. put replaces any
 * row for the key and records an expiry time computed from the current time plus the given
 * minutes. get returns the value only while that time is still ahead of the current time, and ""
 * otherwise. The Default helpers supply omitted arguments by bitmask, and getUuid builds a
 * persistent id on top of get and put.
 */
package app.common;

import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class KeyValueStore {
    public static final Companion Companion = new Companion(null);

    public static String get(String key) {
        return Companion.get(key);
    }

    public static void put(String key, String value, int expireMinutes) {
        Companion.put(key, value, expireMinutes);
    }

    public static String getUuid() {
        return Companion.getUuid();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Returns the stored installation id, creating it on first use.
        public final String getUuid() {
            Companion companion = KeyValueStore.Companion;
            String storedUuid = companion.get("store_uuid");
            if (AppUtils.helpers.isEmpty(storedUuid)) {
                String uuid = UUID.randomUUID().toString();
                Intrinsics.checkExpressionValueIsNotNull(uuid, "UUID.randomUUID().toString()");
                // Removing the dashes turns the 36-character UUID text into 32 hex characters.
                storedUuid = StringsKt.replace(uuid, "-", "", false);
                KeyValueStore.Companion.putDefault(companion, "store_uuid", storedUuid, 0, 4, null);
            }
            return storedUuid;
        }

        public final boolean getBoolean(String key, boolean defaultValue) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            // An empty or expired entry gives defaultValue; otherwise only "1" counts as true.
            return get(key).length() == 0 ? defaultValue : Intrinsics.areEqual(get(key), "1");
        }


        public static void putDefault(Companion companion, String key, String value, int expireMinutes, int mask, Object marker) {
            if ((mask & 4) != 0) {
                // The (long) cast in put keeps this from overflowing: Integer.MAX_VALUE * 60 is
                // 128849018820 seconds, beyond int range.
                expireMinutes = Integer.MAX_VALUE;
            }
            companion.put(key, value, expireMinutes);
        }

        public static boolean getBooleanDefault(Companion companion, String key, boolean defaultValue, int mask, Object marker) {
            if ((mask & 2) != 0) {
                defaultValue = false;
            }
            return companion.getBoolean(key, defaultValue);
        }

        // Keys longer than 32 characters are stored by their hash.
        public final void put(String key, String value, int expireMinutes) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Intrinsics.checkParameterIsNotNull(value, "value");
            // get applies the same rule, so a long key maps to the same stored key in both.
            String storedKey = key.length() > 32 ? AppUtils.helpers.md5(key) : key;
            // Delete then insert keeps at most one row per stored key.
            Database.Companion.exec("delete from kv where key=?", new String[]{storedKey});
            Database.Companion.exec("insert into kv (value,totime,key) values(?,?,?)", new String[]{value, AppUtils.helpers.formatTimeOffset((long) expireMinutes * 60), storedKey});
        }

        public final String get(String key) {
            Intrinsics.checkParameterIsNotNull(key, "key");

            String storedKey = key.length() > 32 ? AppUtils.helpers.md5(key) : key;
            // totime is compared as text, so this relies on formatTimeOffset producing strings
            // that sort in time order. Expired rows are not removed here; they stay until the key
            // is written again.
            return Database.Companion.first("select value from kv where key=? and totime>?", new String[]{storedKey, AppUtils.helpers.formatTimeOffset(0L)});
        }
    }


}
