package app.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Ref;

// view utilities
public final class ViewUtils {

	// startY: y where the current slide started, -1000000 when no slide is running
	private static float startY = -1000000f;

	// instance: singleton instance
	public static final Companion instance = new Companion(null);

	/**
	 * One start position is shared by every view with a slide listener, and it is reset to the
	 * -1000000 sentinel after each release.
	 */
	public static final float getStartY(){  return startY; }

	public static final void setStartY(float value){  startY = value; }

public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker){  this(); }

		// setStatusBar: color the status bar, let content go under it and pick light or dark icons
		private void setStatusBar(Activity act, int color, boolean lightIcons){
		// Before API 21 the bar color cannot be set, so KitKat gets a translucent status bar
		// instead.
		if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP )		{
		act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);			act.getWindow().setStatusBarColor(color);
		}		else if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT )		{
		WindowManager.LayoutParams localLayoutParams = act.getWindow().getAttributes();			localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);		}		if ( Build.VERSION.SDK_INT>=Build.VERSION_CODES.M )		{
		// On API 23+ this replaces the flags set above. LIGHT_STATUS_BAR asks for dark icons on a
		// light bar.
		if ( lightIcons )				act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR + View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);			else				act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN + View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);		}
	}

		// getStatusBarHeight: get the statusbar's height, which is the content distance in the statusbar after set statusbar transparent; -1 if unknown
		private int getStatusBarHeight(){
		Resources resource= AppUtils.helpers.getPkgContext().getResources();
		// getIdentifier returns 0 when the framework has no such dimen, which yields -1 here.
		Integer resourceId = resource.getIdentifier("status_bar_height", "dimen", "android");
		return resourceId>0 ? AppUtils.helpers.getPkgContext().getResources().getDimensionPixelSize(resourceId) : -1;
	}

		// setOnClickListeners: assign OnClickListener to multiple views
		public final void setOnClickListeners(Function1<? super View, Unit> callback, View... views){
		// Each view gets its own adapter around the same callback, which replaces any earlier
		// click listener.
		for ( View view: views){
			view.setOnClickListener(new ClickAdapter( callback ) );
		}
	}

		// setSlideListener: assign slide down listener for view 
		@SuppressLint("ClickableViewAccessibility")
		public final void setSlideListener(View view, float distanceDp, Function1<? super Json, Unit> moveCallback, Function1<? super Json, Unit> callback){
		// Fresh holders per call keep the slide state per view. The threshold is converted to
		// pixels once, here.
		Ref.FloatRef distance = new Ref.FloatRef();
		distance.element =  0f ;
		Ref.FloatRef threshold = new Ref.FloatRef();
		threshold.element =  AppUtils.helpers.dpToPx(distanceDp) ;
		view.setOnTouchListener(new SlideTouchListener( distance,  threshold,  moveCallback,  callback ) );
	}

		// setSlideListener with default arguments; bit 4 of mask means no move callback
		public static void setSlideListenerDefault(Companion companion, View view, float distanceDp, Function1 moveCallback, Function1 callback, int mask, Object marker){
		companion.setSlideListener(view, distanceDp, (mask & 4) != 0 ? EmptyCallback.instance : moveCallback, callback);
	}

		// getDrawable: load a drawable resource by id
		public final Drawable getDrawable(int drawableId){
		// The single-argument getDrawable resolves without a theme.
		return AppUtils.helpers.getPkgContext().getResources().getDrawable(drawableId);
	}

		// getDrawableByName: get drawable by name
		public final Drawable getDrawableByName(String name){
		// An unknown name gives id 0, for which getDrawable throws Resources.NotFoundException.
		return getDrawable(AppUtils.helpers.getPkgContext().getResources().getIdentifier(name, "drawable", AppUtils.helpers.getPkgContext().getPackageName()));
	}

		// applyStatusBarPadding: apply statusbar padding with setStatusBar and using statusbarheight
		public final void applyStatusBarPadding(Activity act, ViewGroup cl_main, int color, boolean lightIcons){
		setStatusBar(act, color, lightIcons);
		// Left, right and bottom padding are reset to 0.
		cl_main.setPadding(0, ViewUtils.instance.getStatusBarHeight(), 0, 0);
	}

		// applyStatusBarPadding with default arguments: color 0 (bit 4) and light icons (bit 8)
		public static void applyStatusBarPaddingDefault(Companion companion, Activity act, ViewGroup cl_main, int color, boolean lightIcons, int mask, Object marker){
		// Color 0 is fully transparent.
		companion.applyStatusBarPadding(act, cl_main, (mask & 4) != 0 ? 0 : color, (mask & 8) != 0 ? true : lightIcons);
	}

		// showOnly: make showView visible and hide others
		public final void showOnly(View showView, View... allViews){
		// Hiding everything first lets showView be one of allViews and still end visible.
		for ( View view: allViews){
			view.setVisibility(View.GONE);
		}
		showView.setVisibility(View.VISIBLE);
	}

		// toggleViews: show first and hide second when condition holds, else the other way round
		public final void toggleViews(View first, View second, boolean condition){
		// GONE, not INVISIBLE, so the hidden view takes no layout space.
		first.setVisibility(condition ? View.VISIBLE : View.GONE);

		second.setVisibility(condition ? View.GONE : View.VISIBLE);
	}

		// setViewsVisible: show or hide all views
		public final void setViewsVisible(boolean visible, View... views){
		for ( View view: views){
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	}
}
