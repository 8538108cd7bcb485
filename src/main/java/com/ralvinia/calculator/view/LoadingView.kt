/*
 * Draws a looping circular spinner: a full-circle track in one colour with a 270° arc in another
 * colour on top. An infinite ValueAnimator moves the arc's start angle and asks for a redraw on
 * every tick, and onDraw paints both arcs from that angle. start shows the view and runs the
 * animator. pauseAndHide hides the view and pauses the animator.
 */
package com.ralvinia.calculator.view

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import app.core.base.R

class LoadingView : View {

    private var paint: Paint? = null

    private var startAngle = 0f
    private var sweepAngle = 0f
    private var animator: ValueAnimator? = null

    /**
     * Both constructors run this one. The view therefore starts out invisible, with its animator
     * built but not started.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initAnimator()
        visibility = INVISIBLE
    }

    /**
     * The stroke width is treated as dp and converted in dpToPx.
     */
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0) {
        // Only this two-argument constructor reads XML attributes. A view built with the
        // three-argument constructor keeps trackColor and progressColor at 0 and strokeWidth at 4.
        val typedArray = context!!.obtainStyledAttributes(attrs, R.styleable.LoadingView, 0, 0)
        trackColor = typedArray.getColor(R.styleable.LoadingView_trackColor, Color.parseColor("#00000000"))
        progressColor = typedArray.getColor(R.styleable.LoadingView_progressColor, Color.parseColor("#6699FF"))
        strokeWidth = typedArray.getDimension(R.styleable.LoadingView_strokeWidth, 4f)
        typedArray.recycle()
    }

    private var trackColor = 0
    private var progressColor = 0
    private var strokeWidth = 4f

    private val maxAngle = 360f

    /**
     * The animator cycles from the start every duration milliseconds, so a smaller duration spins
     * faster.
     */
    fun start(duration: Long = 1000) {
        visibility = VISIBLE
        animator!!.duration = duration
        animator!!.start()
    }

    fun pauseAndHide() {
        visibility = INVISIBLE
        animator!!.pause()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        initPaint()
        drawProgress(canvas)
    }

    /**
     * On every tick the start angle is 235 degrees less than the animated value. For example, a
     * value of 360 gives a start angle of 125. The sweep always stays 270, so the arc keeps its
     * length and only turns.
     */
    private fun initAnimator() {
        animator = ValueAnimator()
        animator!!.repeatCount = ValueAnimator.INFINITE
        animator!!.interpolator = LinearInterpolator()

        animator!!.setFloatValues(360f)
        animator!!.addUpdateListener { animation ->
            startAngle = animation.animatedValue as Float - 90 - 145
            sweepAngle = 270f
            postInvalidate()
        }
    }

    /**
     * A new Paint is built on each draw, so a drawProgress pass always begins in the track colour.
     */
    private fun initPaint() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint!!.isAntiAlias = true
        paint!!.alpha = 100
        paint!!.color = trackColor
        paint!!.style = Paint.Style.STROKE
        paint!!.strokeWidth = dpToPx(strokeWidth)
    }

    private fun drawProgress(canvas: Canvas) {
        val strokeWidthTemp = dpToPx(strokeWidth) / 2 //这里要用像素值而不是dp值
        // Each side is inset by the raw strokeWidth value plus half the stroke width in pixels.
        // The inset keeps the stroked arc inside the view bounds.
        val mRectF = RectF(
            strokeWidth + strokeWidthTemp, strokeWidth + strokeWidthTemp,
            width - strokeWidth - strokeWidthTemp, height - strokeWidth - strokeWidthTemp
        )
        paint?.apply {
            canvas.drawArc(mRectF, startAngle, maxAngle, false, this)
        }

        // This changes the shared paint after the track is drawn. The progress arc therefore lands
        // on top of the full track circle.
        paint!!.color = progressColor
        paint?.apply {
            canvas.drawArc(mRectF, startAngle, sweepAngle, false, this)
        }
    }

    private fun dpToPx(dp: Float) = dp * Resources.getSystem().displayMetrics.density
}
