/*
 * Keeps a crop rectangle in view coordinates and lets the user edit it by touch. ACTION_DOWN picks
 * a drag mode from where the finger lands, each ACTION_MOVE applies the movement since the
 * previous event, and UP or CANCEL ends the drag. Corner drags are clamped so the frame stays
 * inside the view and at least minSize pixels wide and tall, and moves are clamped so the whole
 * frame stays inside. The frame is reset whenever the view's size changes.
 */
package com.fentaria.backup.xuyu.feature.imagetools.mark.surface

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * The crop frame laid over [PhotoCropView]: outside the frame is dimmed. Dragging near a corner resizes
 * the frame, dragging inside it moves it. [getFrameRect] gives the frame in view coordinates.
 */
class FrameOverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val frame = Rect()
    private val maskPaint = Paint().apply { color = Color.parseColor("#99000000") }
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    /**
     * A touch counts as on a corner when both of its coordinates lie within 48 px of that corner.
     */
    private val touchSlop = 48
    private val minSize = 60
    // 0 moves the frame, 1..4 drag the top-left, top-right, bottom-left, bottom-right corner, -1 nothing.
    private var dragging = -1
    private var lastX = 0
    private var lastY = 0

    fun getFrameRect(): Rect = Rect(frame)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Starts as the middle 80 % of the view.
        frame.set(w / 10, h / 10, w - w / 10, h - h / 10)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top.toFloat(), maskPaint)
        canvas.drawRect(0f, frame.bottom.toFloat(), width.toFloat(), height.toFloat(), maskPaint)
        canvas.drawRect(0f, frame.top.toFloat(), frame.left.toFloat(), frame.bottom.toFloat(), maskPaint)
        canvas.drawRect(frame.right.toFloat(), frame.top.toFloat(), width.toFloat(), frame.bottom.toFloat(), maskPaint)
        canvas.drawRect(frame, framePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x.toInt()
        val y = event.y.toInt()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Corners are tested before the interior, so a touch just inside a corner resizes
                // instead of moving. On a frame narrower than twice the slop, earlier corners win
                // ties, top-left first.
                dragging = when {
                    near(x, frame.left) && near(y, frame.top) -> 1
                    near(x, frame.right) && near(y, frame.top) -> 2
                    near(x, frame.left) && near(y, frame.bottom) -> 3
                    near(x, frame.right) && near(y, frame.bottom) -> 4
                    frame.contains(x, y) -> 0
                    else -> -1
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = x - lastX
                val dy = y - lastY
                when (dragging) {
                    0 -> {
                        // Example: with frame.left 20, a drag of dx -50 is clamped to -20, so the
                        // frame stops at the left edge without changing size.
                        val mx = dx.coerceIn(-frame.left, width - frame.right)
                        val my = dy.coerceIn(-frame.top, height - frame.bottom)
                        frame.offset(mx, my)
                    }
                    // Example: with frame.right at 300, left can go no further right than 240,
                    // which keeps the width at least 60.
                    1 -> { frame.left = x.coerceIn(0, frame.right - minSize); frame.top = y.coerceIn(0, frame.bottom - minSize) }
                    2 -> { frame.right = x.coerceIn(frame.left + minSize, width); frame.top = y.coerceIn(0, frame.bottom - minSize) }
                    3 -> { frame.left = x.coerceIn(0, frame.right - minSize); frame.bottom = y.coerceIn(frame.top + minSize, height) }
                    4 -> { frame.right = x.coerceIn(frame.left + minSize, width); frame.bottom = y.coerceIn(frame.top + minSize, height) }
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = -1
        }
        // Stored after every event, including DOWN, so the first MOVE is measured from the
        // touch-down point.
        lastX = x
        lastY = y
        // Returning true claims every gesture, including touches outside the frame that start no
        // drag.
        return true
    }

    private fun near(a: Int, b: Int) = abs(a - b) <= touchSlop
}
