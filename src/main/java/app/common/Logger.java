/*
 * Writes debug output to Android's log under one tag, only when the app is debuggable. isEnabled
 * decides this once and caches the answer in level. log dispatches on the argument's type: a
 * pretty-printer for Json, a bracketed dump for ArrayList, a line per item for other lists, or
 * plain text. Each path checks isEnabled before writing.
 */
package app.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class Logger {

    public static final Companion Companion = new Companion(null);
    // -1 = not yet determined, 1 = enabled.
    private static int level;

    static {
        // Starts at -1 so the first isEnabled call inspects the app's flags; 0 is set only on an
        // exception.
        level = -1;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Logging is enabled for debuggable builds.
        public final boolean isEnabled() {
            boolean enabled = true;
            // A cached 0 or 1 is reused without touching the context.
            if (Logger.level > -1) {
                if (Logger.level != 1) {
                    enabled = false;
                }
                return enabled;
            }

            try {
                Context context = AppUtils.helpers.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                // When the flag is clear, level stays -1, so a non-debuggable build repeats this
                // check on every call and returns false.
                if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Logger.level = 1;
                }
            } catch (Exception e) {
                // A missing context lands here as the NullPointerException thrown above, so
                // logging is switched off for good.
                Logger.level = 0;
            }
            return Logger.level == 1;
        }

        public final void log(Object obj) {
            if (obj instanceof String) {
                logString((String) obj);
                return;
            }
            if (obj instanceof Json) {
                logJson((Json) obj);
                return;
            }
            // ArrayList is tested before List because every ArrayList is a List; only Json
            // elements are printed and others are skipped.
            if (obj instanceof ArrayList) {
                logString("=========[");

                for (Object next : (ArrayList) obj) {
                    if (next instanceof Json) {
                        logJson((Json) next);
                    }
                }

                logString("]==========");
                return;
            }
            if (obj instanceof List) {
                if (isEnabled()) {
                    for (Object item : (List) obj) {
                        // Both branches give the item's string form, with "null" for a null item.
                        logString(Intrinsics.areEqual(item, Boolean.valueOf(item instanceof Json)) ? item.toString() : String.valueOf(item));
                    }
                    return;
                }
                return;
            }
            if (isEnabled()) {
                Log.d("com.debug.calculator", String.valueOf(obj));
            }
        }

        private final void logJson(Json json) {
            String str = "null";
            if (!isEnabled()) {
                return;
            }
            String jsonText = String.valueOf(json);
            // Commas and braces are replaced as text, so those inside string values are split too;
            // e.g. {"a":1,"b":2} becomes four lines: {, tab "a":1, then tab "b":2, then }.
            String withCommas = StringsKt.replace(jsonText, ",", ",\n\t", false);
            String tag = "com.debug.calculator";
            String withOpenBraces = StringsKt.replace(withCommas, "{", "{\n\t", false);
            String msg = StringsKt.replace(withOpenBraces, "}", "\n}", false);
            StringBuilder sb = new StringBuilder();
            sb.append(" \n");
            sb.append(msg);
            String formatted = sb.toString();
            if (formatted != null) {
                str = formatted;
            }
            try {
                // If Log.d throws, the text goes to standard output instead.
                Log.d(tag, str);
            } catch (Exception e) {
                System.out.println(str);
            }
        }

        private final void logString(String str) {
            if (isEnabled()) {
                try {
                    Log.d("com.debug.calculator", str);
                } catch (Exception e) {
                    System.out.println(str);
                }
            }
        }
    }


    public static void log(Object obj) {
        Companion.log(obj);
    }

    public static boolean isEnabled() {
        return Companion.isEnabled();
    }

    public static final int getLevel() {
        return level;
    }

    public static final void setLevel(int i) {
        level = i;
    }
}
