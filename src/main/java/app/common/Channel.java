/*
 * Resolves the app's distribution channel name from the installed APK file and caches it in a
 * static field. Companion.getChannel gets the APK path from the application info. It asks
 * ChannelReader for the V2 channel first, and for the V1 channel only when V2 gives null. It then
 * stores the result, so later calls return the cached value without reading the file again.
 */
package app.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.leon.channel.reader.ChannelReader;

import java.io.File;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Channel {
    public static final Companion Companion = new Companion(null);

    /**
     * Empty string means not yet resolved; Companion.getChannel tests for it before reading the
     * APK and again afterwards to apply the fallback.
     */
    private static String channel = "";

    public static final String getChannel() {
        return channel;
    }

    public static final void setChannel(String value) {
        channel = value;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns null when the application info is absent or the lookup throws; the error is only
         * printed.
         */
        private final String getApkPath(Context context) {
            String apkPath = null;
            try {
                ApplicationInfo applicationInfo = context.getApplicationInfo();
                if (applicationInfo != null) {
                    apkPath = applicationInfo.sourceDir;
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            return apkPath;
        }

        private final String getChannelByV1(Context context) {
            String apkPath = getApkPath(context);
            String channel = ChannelReader.getChannelByV1(new File(apkPath));
            Intrinsics.checkExpressionValueIsNotNull(channel, "ChannelReader.getChannelByV1(File(apkPath))");
            return channel;
        }

        private final String getChannelByV2(Context context) {
            String apkPath = getApkPath(context);
            String channel = ChannelReader.getChannelByV2(new File(apkPath));
            return channel;
        }

        // Reads the channel from the APK signature block once, falling back to "cn_base".
        public final String getChannel(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // Only an empty cache triggers a read; once a non-empty channel is stored, this block
            // is skipped for the life of the process.
            if (Intrinsics.areEqual(Channel.getChannel(), "")) {
                String channel = getChannelByV2(context);
                if (channel == null) {
                    channel = getChannelByV1(context);
                }
                Channel.setChannel(channel);
            }
            // Covers a reader that returned an empty string, so callers never get an empty
            // channel; e.g. V2 giving null and V1 giving "" leaves "cn_base" stored and returned.
            if (Intrinsics.areEqual(Channel.getChannel(), "")) {
                Channel.setChannel("cn_base");
            }
            return Channel.getChannel();
        }
    }
}
