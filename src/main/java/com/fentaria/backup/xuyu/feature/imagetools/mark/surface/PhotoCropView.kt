package com.fentaria.backup.xuyu.feature.imagetools.mark.surface

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Shows the photo being cropped, fitted and centred in the view. [crop] cuts out the part of the photo
 * under a rectangle given in this view's coordinates (the frame of the [FrameOverlayView] laid over it).
 */
class PhotoCropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var bitmap: Bitmap? = null

    /** Loads the photo at [path]; null clears the view. */
    fun setFilePath(path: String?) {
        bitmap?.recycle()
        bitmap = path?.let { BitmapFactory.decodeFile(it) }
        invalidate()
    }

    /** Where the photo is drawn: fitted inside the view, keeping its aspect ratio, centred. */
    private fun imageRect(bm: Bitmap): RectF {
        val scale = minOf(width.toFloat() / bm.width, height.toFloat() / bm.height)
        val w = bm.width * scale
        val h = bm.height * scale
        return RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bm = bitmap ?: return
        if (width > 0 && height > 0) canvas.drawBitmap(bm, null, imageRect(bm), null)
    }

    /** The photo's pixels under [rect] (view coordinates), clipped to the photo; null if none. */
    fun crop(rect: Rect): Bitmap? {
        val bm = bitmap ?: return null
        if (width <= 0 || height <= 0) return null
        val shown = imageRect(bm)
        val scale = bm.width / shown.width()
        val left = ((rect.left - shown.left) * scale).toInt().coerceIn(0, bm.width)
        val top = ((rect.top - shown.top) * scale).toInt().coerceIn(0, bm.height)
        val right = ((rect.right - shown.left) * scale).toInt().coerceIn(0, bm.width)
        val bottom = ((rect.bottom - shown.top) * scale).toInt().coerceIn(0, bm.height)
        if (right - left <= 0 || bottom - top <= 0) return null
        val cropped = Bitmap.createBitmap(bm, left, top, right - left, bottom - top)
        // A frame over the whole photo gives back the shown bitmap itself; the caller recycles what it gets.
        return if (cropped === bm) bm.copy(Bitmap.Config.ARGB_8888, false) else cropped
    }
}
