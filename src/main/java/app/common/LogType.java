/*
 * Categories for CrashReporter entries; the name is embedded in each entry's channel.
 */
package app.common;

public enum LogType {
    Info,
    Error,
    Warm,
    Crash
}
