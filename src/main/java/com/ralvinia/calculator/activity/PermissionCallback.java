/*
 * A no-argument callback that, when invoked, passes a newly built Json to the one-argument
 * callback it wraps and returns Unit. SplashActivity passes it to the privacy check with a
 * ProceedCallback inside.
 */
package com.ralvinia.calculator.activity;

import app.common.Json;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.ralvinia.commonlib.PrivacyPolicy;

final class PermissionCallback extends Lambda implements Function0 {
    PermissionCallback(Function1 callback) {
        super(0);
        this.callback = callback;
    }

    @Override
    public Object invoke() {
        this.onGranted();
        return Unit.INSTANCE;
    }

    public final void onGranted() {
        PrivacyPolicy.helper.isPrivacyAccepted();
        // The flag 1 leaves the first Json constructor parameter at its default value.
        this.callback.invoke(new Json(null, 1, null));
    }

    private final Function1 callback;
}
