/*
 * A stateless single-instance callback that, given a Json, asks Stats to flush if a flush is due.
 * MainApplication subscribes it under the StatisticsSubmit service type.
 */
package com.ralvinia.calculator.logic;

import app.common.Json;
import app.common.Stats;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class StatisticsSubmitTask extends Lambda implements Function1 {
    public static final StatisticsSubmitTask instance;


    @Override
    public Object invoke(Object value) {
        this.submitStatistics((Json) value);
        return Unit.INSTANCE;
    }

    public final void submitStatistics(Json it) {
        Stats.Companion.flushIfDue();
    }

    StatisticsSubmitTask() {
        super(1);
    }

    static {
        instance = new StatisticsSubmitTask();
    }
}
