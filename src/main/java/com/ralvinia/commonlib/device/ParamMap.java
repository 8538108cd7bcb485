/*
 * Wraps an org.json JSONObject behind lenient getters and rethrows every JSONException as an
 * unchecked IllegalArgumentException. A map built from text parses it once. getMap and the private
 * constructor wrap an existing object without copying it, so writes through a child map show up in
 * its parent, and jsonObject hands out that same live object.
 */
package com.ralvinia.commonlib.device;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's JSON map: the schema of Db and SchemaMigrator, collected device info, query rows and
 * the privacy config. A missing key reads as "" or 0.
 */
public final class ParamMap {
    private final JSONObject json;

    public ParamMap(String jsonStr) {
        try {
            // Text that is not a JSON object, such as "[1]", throws here.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ParamMap() {
        this("{}");
    }

    /**
     * Only bit 0 of mask is read. When it is set, jsonStr is ignored and the map starts empty, as
     * with the no-argument constructor.
     */
    public ParamMap(String jsonStr, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "{}" : jsonStr);
    }

    private ParamMap(JSONObject json) {
        this.json = json;
    }

    public final JSONObject jsonObject() {
        return json;
    }

    public final boolean contains(String key) {
        return json.has(key);
    }

    public final String getString(String key) {
        return json.optString(key, "");
    }

    public final long getLong(String key) {
        // optLong also converts numeric strings, so a stored "12" reads as 12; anything it cannot
        // convert gives 0.
        return json.optLong(key, 0);
    }

    public final ParamMap getMap(String key) {
        return new ParamMap(json.optJSONObject(key));
    }

    public final void set(String key, Object value) {
        put(key, value);
    }

    public final void put(String key, Object value) {
        try {
            // org.json rejects NaN and infinite numbers with JSONException, which surfaces here as
            // IllegalArgumentException. A null value removes the key.
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
