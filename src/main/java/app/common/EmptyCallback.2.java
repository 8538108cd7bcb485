package app.common;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// default move callback of the slide listener, ignores the event
final  class EmptyCallback extends Lambda implements Function1{
	final public static  EmptyCallback instance = new EmptyCallback();
	EmptyCallback(){
	// Arity one, as Function1 requires. Invoke ignores the event and returns Unit.
	super(1);
}

	public final void accept(Json it){
	}

	@Override
	public Object invoke(Object p1){
		 accept((Json)p1);
			return Unit.INSTANCE;
	}
}
