/*
 * Collects log entries in a static in-memory list and uploads them in one batch through
 * HttpClient. Entries arrive through add, or through saveCrash, which persists a message in
 * KeyValueStore so a crash survives a restart. flush first moves that saved crash into the list,
 * then posts the whole list as one JSON text and clears it. flushIfDue decides whether to flush
 * from the pending count and the time since the last timed check.
 */
package app.common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CrashReporter {
    public static final Companion Companion = new Companion(null);

    /**
     * Shared by add, flush and flushIfDue; holds Json objects with "channel" and "msg" keys.
     */
    private static List<Json> pendingLogs = new ArrayList();

    /**
     * Updated only by the timed branch of flushIfDue, not by flushes triggered because logs were
     * pending.
     */
    private static Date lastCheck = new Date();

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Queues the crash saved by the previous run, if any, and clears it.
        private final void reportLastCrash() {
            KeyValueStore.Companion store = KeyValueStore.Companion;
            String lastCrash = store.get("lastcrashlog");
            // KeyValueStore.get returns "" for a missing or expired key, so empty means no saved
            // crash.
            if (lastCrash.length() == 0) {
                return;
            }
            // Cleared before queuing so the same crash is not reported again on a later flush.
            KeyValueStore.Companion.putDefault(store, "lastcrashlog", "", 0, 4, null);
            add(LogType.Crash, lastCrash);
        }

        private final String buildUrl(String service, String method, Map<String, String> params) {
            ArrayList<String> pairs = new ArrayList<>();
            if (params == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            // Keys and values are inserted as they are, with no encoding; with an empty map the
            // result ends in "&", e.g. the base plus "?method=ziplog&".
            for (String key : params.keySet()) {
                pairs.add(key + "=" + params.get(key));
            }
            String query = CollectionsKt.joinToString(pairs, "&", "", "", -1, "...", null);
            return ConfigHolder.Companion.getServiceUrls().get(service) + "?method=" + method + "&" + query;
        }

        static String buildUrlDefault(Companion companion, String service, String method, Map params, int mask, Object marker) {
            // Bit 4 of mask substitutes an empty map for params; upload always sets it, so log
            // uploads carry only the method parameter.
            return companion.buildUrl(service, method, (mask & 4) != 0 ? MapsKt.emptyMap() : params);
        }

        private final void upload(String content, Function1<? super Json, Unit> callback) {
            String url = buildUrlDefault(this, "log", "ziplog", null, 4, null);
            Json json = Json.Companion.of("content", content);
            HttpClient.Companion.post(url, json, true, false, callback);
        }

        static void uploadDefault(Companion companion, String content, Function1 callback, int mask, Object marker) {
            // Bit 2 of mask substitutes EmptyCallback, which ignores the response.
            companion.upload(content, (mask & 2) != 0 ? EmptyCallback.instance : callback);
        }

        public final void add(LogType lt, String msg) {
            Intrinsics.checkParameterIsNotNull(lt, "lt");
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            // For a version code of 12 and LogType.Crash this gives "calculator_12_Crash".
            String channel = "calculator_" + AppUtils.helpers.getVersionCode() + "_" + lt;
            CrashReporter.getPendingLogs().add(Json.Companion.of("channel", channel, "msg", msg));
        }

        // Stores a crash message so it is reported on the next flush.
        public final void saveCrash(String msg) {
            Intrinsics.checkParameterIsNotNull(msg, "msg");
            KeyValueStore.Companion.putDefault(KeyValueStore.Companion, "lastcrashlog", msg, 0, 4, null);
        }

        public final synchronized void flush() {
            reportLastCrash();
            if (CrashReporter.getPendingLogs().size() == 0) {
                return;
            }
            // The list's toString joins each Json's text, e.g. "[{...}, {...}]", and that text is
            // sent as the "content" field.
            uploadDefault(this, CrashReporter.getPendingLogs().toString(), null, 2, null);
            CrashReporter.getPendingLogs().clear();
        }

        public final void flushIfDue() {
            // Any pending entry flushes at once; otherwise a flush runs at most about once per
            // second, which also picks up a crash saved by an earlier run.
            if (CrashReporter.getPendingLogs().size() >= 1) {
                flush();
                return;
            }
            if (new Date().getTime() - CrashReporter.getLastCheck().getTime() > 1000) {
                flush();
                CrashReporter.setLastCheck(new Date());
            }
        }
    }

    public static void add(LogType lt, String msg) {
        Companion.add(lt, msg);
    }

    public static void saveCrash(String msg) {
        Companion.saveCrash(msg);
    }

    public static final Date getLastCheck() {
        return lastCheck;
    }

    public static final List getPendingLogs() {
        return pendingLogs;
    }

    public static final void setLastCheck(Date date) {
        lastCheck = date;
    }
}
