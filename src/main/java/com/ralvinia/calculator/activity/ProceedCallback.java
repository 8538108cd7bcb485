/*
 * Adapts a no-argument callback into a one-argument one. On invoke it ignores the Json, starts the
 * application's services when the application instance is set, and then runs the wrapped callback.
 */
package com.ralvinia.calculator.activity;

import app.common.Json;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.ralvinia.calculator.logic.MainApplication;

final class ProceedCallback extends Lambda implements Function1 {
    ProceedCallback(Function0 callback) {
        super(1);
        this.callback = callback;
    }

    @Override
    public Object invoke(Object value) {
        this.invoke((Json) value);
        return Unit.INSTANCE;
    }

    public final void invoke(Json it) {
        MainApplication application = MainApplication.Companion.getInstance();
        // getInstance stays null until MainApplication has run initialize, so services start only
        // once that has happened.
        if (application != null) {
            application.startServices();
        }

        this.callback.invoke();
    }

    private final Function0 callback;
}
