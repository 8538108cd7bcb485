package app.common;

import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Tracks a downward slide. Moves beyond the threshold report the length in dp, and a release
 * beyond it calls callback.
 */
final  class SlideTouchListener implements View.OnTouchListener{
		final public  c.r.c.j distance ;
		final public  c.r.c.k threshold ;
		final public  Function1 moveCallback ;
		final public  Function1 callback ;
		SlideTouchListener(c.r.c.j distance, c.r.c.k threshold, Function1 moveCallback, Function1 callback){
			this.distance = distance ;this.threshold = threshold ;this.moveCallback = moveCallback ;this.callback = callback ;
		}
	@Override
	public final boolean onTouch(View view, MotionEvent event){
			int earlyInt = event.getAction();
		if ( earlyInt==MotionEvent.ACTION_MOVE )		{
		// the first move of a slide records where it started
		if ( ViewUtils.getStartY() == -1000000F )
		ViewUtils.setStartY( event.getY() );			else{
		// get distance
		distance.d = event.getY() - ViewUtils.getStartY() ;
			// if moved far enough
			if (  distance.d  > threshold.d )
			moveCallback.invoke( Json.Companion.of( "length", String.valueOf(AppUtils.helpers.pxToDp( distance.d )) ));

		}
		}
		else if ( earlyInt==MotionEvent.ACTION_UP )		{		if (  distance.d  > threshold.d )			callback.invoke(new Json(null, 1, null));
		// Reset on every release so the next move starts a new slide.
		ViewUtils.setStartY( -1000000F );
		}
			// Returning false leaves the event to the view's own touch handling.
			return false;
	}
	}
