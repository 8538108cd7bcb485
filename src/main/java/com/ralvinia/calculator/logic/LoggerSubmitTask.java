/*
 * A stateless single-instance callback that, given a Json, asks CrashReporter to flush if a flush
 * is due. MainApplication subscribes it under the LoggerSubmit service type.
 */
package com.ralvinia.calculator.logic;

import app.common.Json;
import app.common.CrashReporter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class LoggerSubmitTask extends Lambda implements Function1 {
    public static final LoggerSubmitTask instance;


    @Override
    public Object invoke(Object value) {
        this.submitLogs((Json) value);
        return Unit.INSTANCE;
    }

    public final void submitLogs(Json it) {
        CrashReporter.Companion.flushIfDue();
    }

    LoggerSubmitTask() {
        super(1);
    }

    static {
        instance = new LoggerSubmitTask();
    }
}
