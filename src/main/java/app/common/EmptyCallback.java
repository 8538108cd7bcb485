/*
 * Provides one shared Function1 that does nothing, used where a callback is optional.
 */
package app.common;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Default callback for log uploads, ignores the response; also the default move callback of the
// slide listener, ignores the event.
final class EmptyCallback extends Lambda implements Function1 {

	final public static  EmptyCallback instance = new EmptyCallback();

    EmptyCallback() {
	// Arity one, as Function1 requires. Invoke ignores the event and returns Unit.
        super(1);
    }

    @Override
    public Object invoke(Object obj) {
        invoke((Json) obj);
        return Unit.INSTANCE;
    }

	public final void accept(Json it){
	}

    public final void invoke(Json json) {
        Intrinsics.checkParameterIsNotNull(json, "it");
    }
}
