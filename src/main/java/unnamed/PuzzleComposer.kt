package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri

/** Result of [PuzzleComposer.puzzleUri]; override what you need. */
open class PuzzleCallback {
    open fun onSuccess(bitmap: Bitmap?) {}
    open fun onFailure(e: Exception?) {}
}

/** Stitches pictures top to bottom into one long image. */
object PuzzleComposer {

    /**
     * Decodes every uri, scales each to the narrowest picture's width and stacks them in list order
     * on a white background. Runs on the calling thread and reports through [callback]; a picture that
     * cannot be read or an image too large for memory ends in onFailure.
     */
    fun puzzleUri(activity: Activity, uris: List<Uri>, callback: PuzzleCallback) {
        val parts = ArrayList<Bitmap>()
        try {
            for (uri in uris) {
                val bitmap = activity.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                    ?: throw IllegalArgumentException("cannot decode $uri")
                parts.add(bitmap)
            }
            if (parts.isEmpty()) throw IllegalArgumentException("no pictures")
            val width = parts.minOf { it.width }
            val heights = parts.map { it.height * width / it.width }
            val result = Bitmap.createBitmap(width, heights.sum(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawColor(Color.WHITE)
            var top = 0
            parts.forEachIndexed { i, part ->
                canvas.drawBitmap(part, null, Rect(0, top, width, top + heights[i]), null)
                top += heights[i]
            }
            callback.onSuccess(result)
        } catch (e: Exception) {
            callback.onFailure(e)
        } catch (e: OutOfMemoryError) {
            callback.onFailure(RuntimeException(e))
        } finally {
            parts.forEach { it.recycle() }
        }
    }
}
