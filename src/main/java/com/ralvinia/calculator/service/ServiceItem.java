/*
 * A value holder that pairs a one-argument Json callback with a Handler. Equality, the hash and
 * the string form are all derived from just these two fields.
 */
package com.ralvinia.calculator.service;

import app.common.Json;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ServiceItem {
    public final Function1<Json, Unit> getCallback() {
        // Unchecked cast from the wildcard type to the exact function type.
        return (Function1<Json, Unit>) this.callback;
    }

    public final Handler getHandler() {
        return this.handler;
    }

    public ServiceItem(Function1<? super Json, Unit> callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public String toString() {
        return "ServiceItem(callback=" + this.callback + ", handler=" + this.handler + ")";
    }

    @Override
    public int hashCode() {
        Function1<? super Json, Unit> callback = this.callback;
        // A null field counts as 0. For example, a callback hash of 2 and a handler hash of 5 give
        // 2 * 31 + 5 = 67.
        int result = (callback != null ? callback.hashCode() : 0) * 31;
        Handler handler = this.handler;
        return result + (handler != null ? handler.hashCode() : 0);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof ServiceItem) {
                ServiceItem item = (ServiceItem) other;
                // areEqual treats two nulls as equal, so two items whose matching fields are both
                // null compare equal.
                if (Intrinsics.areEqual(this.callback, item.callback) && Intrinsics.areEqual(this.handler, item.handler)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    private Function1<? super Json, Unit> callback;
    private Handler handler;
}
