/*
 * A stateless single-instance callback that ignores its ParamMap and blocks for 3000 through
 * DeviceInfo's sleep. FeedBackSuccessActivity passes it, together with a Handler, to
 * DeviceInfo.postCallbackToHandler.
 */
package com.ralvinia.commonlib;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.ralvinia.commonlib.device.DeviceInfo;
import com.ralvinia.commonlib.device.ParamMap;

final class DelayedDismissAction extends Lambda implements Function1 {
    public static final DelayedDismissAction instance;


    @Override
    public Object invoke(Object value) {
        this.delayDismiss((ParamMap) value);
        return Unit.INSTANCE;
    }

    public final void delayDismiss(ParamMap it) {
        // This blocks whichever thread runs the callback for the whole duration.
        DeviceInfo.helper.sleep(3000L);
    }

    DelayedDismissAction() {
        super(1);
    }

    static {
        instance = new DelayedDismissAction();
    }
}
