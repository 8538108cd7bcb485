/*
 * Wraps an org.json JSONObject with getters that return a default for an absent key, and a factory
 * that builds an object from key-value pairs. JSON exceptions from parsing, or from reading a
 * value of the wrong type, are rethrown unchecked through rethrow, so callers need no throws
 * clause. Other classes use it for database rows, log entries and the parsed schema.
 */
package app.common;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class Json {

    private JSONObject json;
    public static final Companion Companion = new Companion(null);

    public Json() {
        this(null, 1, null);
    }

    /**
     * Invalid text throws the parser's JSONException, unchecked.
     */
    public Json(String jsonStr) {
        try {
            Intrinsics.checkParameterIsNotNull(jsonStr, "jstr");
            json = new JSONObject();
            json = new JSONObject(jsonStr);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Bit 1 of i replaces str with "{}", so new Json(null, 1, null) is an empty object; this is
     * the form used throughout.
     */
    public Json(String str, int i, DefaultConstructorMarker marker) {
        this((i & 1) != 0 ? "{}" : str);
    }

    public final void replaceJson(Json json) {
        Intrinsics.checkParameterIsNotNull(json, "json");
        // The two wrappers then share one JSONObject, so a put on either is seen by both.
        this.json = json.json;
    }

    public final boolean hasKey(String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        // isNull is true for an absent key and for an explicit JSON null, so both give false here.
        return !json.isNull(name);
    }

    public final boolean getBoolean(String name) {
        try {
            Intrinsics.checkParameterIsNotNull(name, "name");
            // Absent keys give false; a present value that is not a boolean throws.
            if (!json.has(name)) {
                return false;
            }
            return json.getBoolean(name);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final double getDouble(String name) {
        try {
            Intrinsics.checkParameterIsNotNull(name, "name");
            return !this.json.has(name) ? 0.0 : this.json.getDouble(name);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final Json getJson(String name) {
        try {
            Intrinsics.checkParameterIsNotNull(name, "name");
            // Unlike the scalar getters, an absent or non-object key throws instead of giving a
            // default.
            Json child = new Json(null, 1, null);
            JSONObject jSONObject = this.json.getJSONObject(name);
            Intrinsics.checkExpressionValueIsNotNull(jSONObject, "this._json.getJSONObject(name)");
            child.setJsonObject(jSONObject);
            return child;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final int getInt(String name) {
        try {
            Intrinsics.checkParameterIsNotNull(name, "name");
            if (!this.json.has(name)) {
                return 0;
            }
            return this.json.getInt(name);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final long getLong(String name) {
        try {
            Intrinsics.checkParameterIsNotNull(name, "name");
            if (!this.json.has(name)) {
                return 0;
            }
            return this.json.getLong(name);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final String getString(String name) {
        try {
            Intrinsics.checkParameterIsNotNull(name, "name");
            return !this.json.has(name) ? "" : this.json.getString(name);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public final JSONObject getJsonObject() {
        return json;
    }

    /**
     * Null names or values fail the parameter checks; the wrapped JSONObject is returned, not this
     * wrapper.
     */
    public final JSONObject put(String name, Object value) {
        try {
            Intrinsics.checkParameterIsNotNull(name, "name");
            Intrinsics.checkParameterIsNotNull(value, "value");
            return json.put(name, value);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Replaces the wrapped object by reference and returns this for chaining.
     */
    public final Json setJsonObject(JSONObject jSONObject) {
        Intrinsics.checkParameterIsNotNull(jSONObject, "obj");
        json = jSONObject;
        return this;
    }

    public String toString() {
        String text = json.toString();
        Intrinsics.checkExpressionValueIsNotNull(text, "this._json.toString()");
        return text;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static Json of(String... kvs) {
        return Companion.of(kvs);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Builds a Json from alternating keys and values.
        public final Json of(String... kvs) {
            Intrinsics.checkParameterIsNotNull(kvs, "kvs");
            Json json = new Json(null, 1, null);
            int length = kvs.length;
            // Each odd index stores the pair (kvs[i-1], kvs[i]), and a trailing key without a
            // value is skipped; e.g. of("a", "1", "b") gives {"a":"1"}. A repeated key keeps its
            // last value.
            for (int i = 0; i < length; i++) {
                if (i % 2 == 1) {
                    json.put(kvs[i - 1], kvs[i]);
                }
            }
            return json;
        }
    }
}
