/*
 * Holds a content view and side menus in one horizontal ViewGroup: the first child sets the
 * measured width, and every other child is laid out past its edge, to the right when swipeLeft is
 * set and to the left otherwise. dispatchTouchEvent follows a drag with scrollBy, keeps scrollX
 * between zero and the total menu width, and on release opens or closes based on fling velocity or
 * a 40% distance threshold. open and close animate scrollX and record in the shared openLayout
 * which instance is open, so a touch down on another instance closes it first. touchActive, which
 * is also shared, refuses a second touch sequence while one is running. onInterceptTouchEvent
 * takes gestures away from the children after a drag, or when an open layout is tapped on its
 * content.
 */
package com.ralvinia.calculator.layout

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import com.ralvinia.calculator.R
import kotlin.math.abs
import kotlin.math.max

/**
 * Horizontal swipe layout: the first child is the content, the other
 * children are revealed by sliding it sideways.
 */
class SwipeLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private var openAnimator: ValueAnimator? = null
    private var closeAnimator: ValueAnimator? = null
    /**
     * Sum of the measured widths of the visible children after the first, and the furthest scrollX
     * can go in either direction.
     */
    private var menuWidth = 0
    private var maxChildHeight = 0
    private var touchSlop = 0
    private var activePointerId = 0
    private var maxFlingVelocity = 0
    private val lastPoint = PointF()
    private val downPoint = PointF()
    /**
     * Scroll distance past which a slow release opens, 40% of menuWidth; a menuWidth of 300 gives
     * 120.
     */
    private var swipeThreshold = 0
    /**
     * Set to false once a move exceeds the touch slop; onInterceptTouchEvent closes an open layout
     * on release only while this stays true.
     */
    private var clickable = true
    private var velocityTracker: VelocityTracker? = null
    private var hasMoved = false
    private var swipeEnabled = false
    private var allowOpen = false
    private var swipeLeft = false
    /**
     * True when this gesture's down closed another open layout and allowOpen is set; such a
     * gesture is passed on without scrolling or snapping.
     */
    private var intercepted = false
    private var contentView: View? = null
    private var isOpen = false

    init { initAttributes(context, attrs, defStyleAttr) }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?, defStyle: Int) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity
        swipeEnabled = true; allowOpen = true; swipeLeft = true
        val arr = context.theme.obtainStyledAttributes(attrs, R.styleable.SwipeLayout, defStyle, 0)
        val n = arr.indexCount
        for (i in 0 until n) {
            val idx = arr.getIndex(i)
            // Each defaults to true when unset.
            when { idx == R.styleable.SwipeLayout_swipeEnabled -> swipeEnabled = arr.getBoolean(idx, true);
                   idx == R.styleable.SwipeLayout_allowOpen -> allowOpen = arr.getBoolean(idx, true);
                   idx == R.styleable.SwipeLayout_swipeLeft -> swipeLeft = arr.getBoolean(idx, true) }
        }
        arr.recycle()
    }

    // Re-measures match_parent-height children against the final measured height
    private fun initWeightChildren(spec: Int) {
        val n = childCount
        val hm = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        for (i in 0 until n) { val c = getChildAt(i); if (c.visibility == GONE) continue
            val lp = c.layoutParams as MarginLayoutParams; if (lp.height != LayoutParams.MATCH_PARENT) continue
            val cw = lp.width; lp.width = c.measuredWidth
            measureChildWithMargins(c, spec, 0, hm, 0); lp.width = cw
        }
    }

    /**
     * The measured width is the first child's width plus padding, so the menus sit outside the
     * bounds until scrolled in. For example, content 1080 with menus 150 and 150 gives a width of
     * 1080, a menuWidth of 300 and a threshold of 120.
     */
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        super.onMeasure(wSpec, hSpec); isClickable = true
        maxChildHeight = 0; menuWidth = 0
        val n = childCount; val hUnspec = MeasureSpec.getMode(hSpec) != MeasureSpec.EXACTLY
        var remeasure = false; var firstW = 0
        for (i in 0 until n) { val c = getChildAt(i); c.isClickable = true; if (c.visibility == GONE) continue
            measureChild(c, wSpec, hSpec); val lp = c.layoutParams as MarginLayoutParams
            maxChildHeight = max(maxChildHeight, c.measuredHeight)
            if (hUnspec && lp.height == LayoutParams.MATCH_PARENT) remeasure = true
            if (i > 0) { menuWidth += c.measuredWidth } else { contentView = c; firstW = c.measuredWidth }
        }
        setMeasuredDimension(firstW + paddingLeft + paddingRight, maxChildHeight + paddingTop + paddingBottom)
        swipeThreshold = menuWidth * 4 / 10; if (remeasure) initWeightChildren(wSpec)
    }

    /**
     * With swipeLeft, all children run left to right from paddingLeft. Otherwise the content
     * starts at paddingLeft and each menu is placed further left, at negative x, so that a
     * negative scroll reveals it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val n = childCount; var ll = paddingLeft; var rr = paddingLeft
        for (i in 0 until n) { val c = getChildAt(i); if (c.visibility == GONE) continue
            if (i == 0 || swipeLeft) { c.layout(ll, paddingTop, ll + c.measuredWidth, paddingTop + c.measuredHeight); ll += c.measuredWidth }
            else { c.layout(rr - c.measuredWidth, paddingTop, rr, paddingTop + c.measuredHeight); rr -= c.measuredWidth }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (swipeEnabled) {
            velocityTracker(ev)
            val vt = velocityTracker
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    hasMoved = false; clickable = true; intercepted = false
                    // A down that arrives while another sequence holds touchActive is refused, and
                    // that instance gets no further events for this gesture.
                    if (touchActive) return false; touchActive = true
                    lastPoint.set(ev.rawX, ev.rawY); downPoint.set(ev.rawX, ev.rawY)
                    // A different layout that is open gets closed. If allowOpen is set, this
                    // gesture is then marked intercepted, so it is consumed and does not move or
                    // snap this layout open or shut.
                    openLayout?.let { ol -> if (ol != this) { ol.close(); intercepted = allowOpen }; parent.requestDisallowInterceptTouchEvent(true) }
                    activePointerId = ev.getPointerId(0)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (intercepted) return super.dispatchTouchEvent(ev)
                    // dx is positive when the finger moves left, so scrollBy moves the content
                    // left and reveals right-hand menus.
                    val dx = lastPoint.x - ev.rawX
                    if (abs(dx) > 10 || abs(scrollX) > 10) { parent.requestDisallowInterceptTouchEvent(true) }
                    if (abs(dx) > touchSlop) clickable = false
                    scrollBy(dx.toInt(), 0)
                    // Clamped to [0, menuWidth] for left swipes and [-menuWidth, 0] otherwise,
                    // which stops the drag at the edge of the menus.
                    if (swipeLeft) { if (scrollX < 0) scrollTo(0, 0); if (scrollX > menuWidth) scrollTo(menuWidth, 0) }
                    else { if (scrollX < -menuWidth) scrollTo(-menuWidth, 0); if (scrollX > 0) scrollTo(0, 0) }
                    lastPoint.set(ev.rawX, ev.rawY); return super.dispatchTouchEvent(ev)
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    if (abs(ev.rawX - downPoint.x) > touchSlop) hasMoved = true
                    if (!intercepted) {
                        // Velocity is in pixels per second, capped at the system maximum fling.
                        // With swipeLeft, a value of -1500 opens and +1500 closes. Between -1000
                        // and 1000, only the distance matters: a scrollX of 130 against a
                        // threshold of 120 opens.
                        vt!!.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                        val vx = vt.getXVelocity(activePointerId)
                        val shouldOpen = if (abs(vx) > 1000) (if (vx < -1000) swipeLeft else !swipeLeft)
                        else abs(scrollX) > swipeThreshold
                        if (shouldOpen) open() else close()
                    }
                    releaseVelocityTracker(); touchActive = false
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun performLongClick(): Boolean {
        // A long press is suppressed while the layout is scrolled past the touch slop.
        if (abs(scrollX) > touchSlop) return false; return super.performLongClick()
    }

    /**
     * Running animations are cancelled first so two animators never drive scrollTo at once, then
     * scrollX eases back to 0 over 300 ms.
     */
    fun close() { openLayout = null; contentView?.isLongClickable = true; cancelAnimators()
        val a = ValueAnimator.ofInt(scrollX, 0); closeAnimator = a
        a.addUpdateListener { anim -> scrollTo(anim.animatedValue as Int, 0) }
        a.interpolator = AccelerateInterpolator()
        a.addListener(object : AnimatorListenerAdapter() { override fun onAnimationEnd(anim: Animator) { isOpen = false } })
        a.setDuration(300).start()
    }
    /**
     * Long click on the content is turned off while open, and the overshoot interpolator lets the
     * scroll pass the target briefly before settling.
     */
    fun open() { openLayout = this; contentView?.isLongClickable = false; cancelAnimators()
        val target = if (swipeLeft) menuWidth else -menuWidth
        val a = ValueAnimator.ofInt(scrollX, target); openAnimator = a
        a.addUpdateListener { anim -> scrollTo(anim.animatedValue as Int, 0) }
        a.interpolator = OvershootInterpolator()
        a.addListener(object : AnimatorListenerAdapter() { override fun onAnimationEnd(anim: Animator) { isOpen = true } })
        a.setDuration(300).start()
    }
    private fun cancelAnimators() { closeAnimator?.let { if (it.isRunning) it.cancel() }; openAnimator?.let { if (it.isRunning) it.cancel() } }
    /**
     * A detached layout that is still recorded as open is closed, and the shared reference is
     * cleared so it no longer points to this view.
     */
    override fun onDetachedFromWindow() { if (this == openLayout) { openLayout?.close(); openLayout = null }; super.onDetachedFromWindow() }
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean { if (swipeEnabled) { when (ev.action) {
        // The release is taken from the children when the layout is open past the slop and the
        // release lands on the part of the content still showing. With swipeLeft, a width of 1080
        // and a scrollX of 300, that means x below 780. If the gesture was a tap, the layout also
        // closes.
        MotionEvent.ACTION_UP -> { if (swipeLeft) { if (scrollX > touchSlop && ev.x < width - scrollX) { if (clickable) close(); return true } }
            else { if (-scrollX > touchSlop && ev.x > -scrollX) { if (clickable) close(); return true } }
            if (hasMoved) return true }
        // Any move past the slop from the down point is intercepted, so the children get no click
        // from a drag.
        MotionEvent.ACTION_MOVE -> if (abs(ev.rawX - downPoint.x) > touchSlop) return true
    }; if (intercepted) return true }; return super.onInterceptTouchEvent(ev)
    }

    /**
     * The tracker is obtained on first use and fed every event; releaseVelocityTracker clears it
     * at the end of each gesture.
     */
    private fun velocityTracker(ev: MotionEvent) { if (velocityTracker == null) velocityTracker = VelocityTracker.obtain(); velocityTracker!!.addMovement(ev) }
    private fun releaseVelocityTracker() { velocityTracker?.let { it.clear(); it.recycle(); velocityTracker = null } }
    fun setSwipeEnable(b: Boolean) { swipeEnabled = b }

    /**
     * These fields are static, so they are shared across every SwipeLayout in the process; close
     * and detach clear openLayout, and up or cancel clears touchActive.
     */
    companion object {
        // The layout that is currently swiped open
        private var openLayout: SwipeLayout? = null
        // Shared by all layouts: only one of them handles a touch sequence at a time
        private var touchActive = false
    }
}
