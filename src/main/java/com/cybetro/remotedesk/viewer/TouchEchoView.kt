/*
 * Keeps one dot per pointer id from the events passed to onTouch and draws each dot as a filled
 * circle with a ring. A dot stays fully opaque while its finger is down. After the finger lifts,
 * the dot fades over FADE_MS and onDraw deletes it. Further frames are scheduled only while some
 * dot is fading.
 */
package com.cybetro.remotedesk.viewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

/** Draws a fading circle at each finger contact point. Stays
 *  non-focusable and non-clickable. */
class TouchEchoView(context: Context) : View(context) {

    /**
     * An upAt of 0 means the finger is still down; otherwise it holds the uptime in milliseconds
     * when the finger lifted.
     */
    private class Dot(var x: Float = 0f, var y: Float = 0f, var upAt: Long = 0L)

    /**
     * Keyed by pointer id, which stays the same for a finger across events, unlike its index.
     */
    private val dots = HashMap<Int, Dot>()   // pointerId -> dot

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(90, 255, 255, 255) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
    }
    private val radius = 18f * resources.displayMetrics.density

    private companion object { const val FADE_MS = 200f }

    init {
        isClickable = false
        isFocusable = false
    }

    /** Feed every MotionEvent. offsetX/offsetY are added to each
     *  pointer position. */
    fun onTouch(e: MotionEvent, offsetX: Float, offsetY: Float) {
        when (e.actionMasked) {
            // Only the pointer at actionIndex went down; a reused dot is reset to opaque.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                val id = e.getPointerId(i)
                val d = dots.getOrPut(id) { Dot() }
                d.x = e.getX(i) + offsetX; d.y = e.getY(i) + offsetY; d.upAt = 0L
            }
            MotionEvent.ACTION_MOVE -> {
                // A move event carries every active pointer, so all of them are updated.
                for (i in 0 until e.pointerCount) {
                    val d = dots.getOrPut(e.getPointerId(i)) { Dot() }
                    d.x = e.getX(i) + offsetX; d.y = e.getY(i) + offsetY; d.upAt = 0L
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val i = e.actionIndex
                val d = dots.getOrPut(e.getPointerId(i)) { Dot() }
                d.x = e.getX(i) + offsetX; d.y = e.getY(i) + offsetY
                // Starts the fade; onDraw removes the dot, not this branch.
                d.upAt = SystemClock.uptimeMillis()
            }
            // Cancel drops every dot at once, with no fade.
            MotionEvent.ACTION_CANCEL -> { dots.clear(); postInvalidateOnAnimation(); return }
            else -> {}
        }
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        val iter = dots.values.iterator()
        var stillAnimating = false
        while (iter.hasNext()) {
            val d = iter.next()
            // 100 ms after lifting, alpha is 1 - 100/200 = 0.5, giving fill alpha 45 and ring
            // alpha 100.
            val alpha = if (d.upAt == 0L) 1f else 1f - (now - d.upAt) / FADE_MS
            if (alpha <= 0f) { iter.remove(); continue }
            if (d.upAt != 0L) stillAnimating = true
            fill.alpha = (90 * alpha).toInt()
            ring.alpha = (200 * alpha).toInt()
            canvas.drawCircle(d.x, d.y, radius, fill)
            canvas.drawCircle(d.x, d.y, radius, ring)
        }
        // Held dots need no new frames; only fading ones keep the redraw loop going.
        if (stillAnimating) postInvalidateOnAnimation()
    }
}
