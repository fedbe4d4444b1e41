/*
 * Shrinks a SurfaceView to the largest size that keeps the video's aspect ratio inside the space
 * its parent offers.
 */
package com.cybetro.remotedesk.viewer

import android.content.Context
import android.view.SurfaceView

class AspectSurfaceView(context: Context) : SurfaceView(context) {
    private var videoW = 0
    private var videoH = 0

    fun setVideoSize(w: Int, h: Int) {
        if (w == videoW && h == videoH) return
        videoW = w; videoH = h
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val pw = MeasureSpec.getSize(widthMeasureSpec)
        val ph = MeasureSpec.getSize(heightMeasureSpec)
        // Until a nonzero video size is set, the view takes the parent's full size.
        if (videoW == 0 || videoH == 0) {
            setMeasuredDimension(pw, ph)
            return
        }
        // With a 1080x1920 parent and 1920x1080 video, scale = min(0.5625, 1.78) = 0.5625, which
        // measures 1080x607.
        val scale = minOf(pw.toFloat() / videoW, ph.toFloat() / videoH)
        setMeasuredDimension((videoW * scale).toInt(), (videoH * scale).toInt())
    }
}
