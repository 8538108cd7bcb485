/*
 * Turns downward drags on a view into callbacks: each move past the threshold calls moveCallback
 * with the drag in dp, and lifting after such a drag calls callback before the start position and
 * distance are reset.
 */
package app.common;

import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

final  class SlideTouchListener implements View.OnTouchListener{
		final public  Ref.FloatRef distance ;
		final public  Ref.FloatRef threshold ;
		final public  Function1 moveCallback ;
		final public  Function1 callback ;
		SlideTouchListener(Ref.FloatRef distance, Ref.FloatRef threshold, Function1 moveCallback, Function1 callback){
			this.distance = distance ;this.threshold = threshold ;this.moveCallback = moveCallback ;this.callback = callback ;
		}
	@Override
	public final boolean onTouch(View view, MotionEvent event){
			// The start y is the static in ViewUtils, shared by every slide listener, and -1000000
			// means no drag is running. Example: start 100, threshold 48 and y 160 give distance
			// 60, so moveCallback fires; upward moves give negative distances.
			int action = event.getAction();
		if ( action==MotionEvent.ACTION_MOVE )		{
		// the first move of a slide records where it started
		if ( ViewUtils.getStartY() == -1000000F )
		ViewUtils.setStartY( event.getY() );			else{
		// get distance
		distance.element = event.getY() - ViewUtils.getStartY() ;
			// if moved far enough
			if (  distance.element  > threshold.element )
			moveCallback.invoke( Json.Companion.of( "length", String.valueOf(AppUtils.helpers.pxToDp( distance.element )) ));

		}
		}
		else if ( action==MotionEvent.ACTION_UP )		{		if (  distance.element  > threshold.element )			callback.invoke(new Json(null, 1, null));
		ViewUtils.setStartY( -1000000F );
		distance.element = 0F;
		}
			return false;
	}
	}
