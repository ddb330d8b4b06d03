package unnamed

import android.graphics.Canvas
import android.graphics.Picture

/**
 * Record content on a [Picture] with a Canvas.
 * This function blocks until the recording is complete
 * @param width The expected width of the picture.
 * @param height The expected height of the picture.
 * @param block The recording instructions
 **/
public inline fun Picture.record(width: Int, height: Int, block : (Canvas) -> Unit) : Picture {
    val canvas = this.beginRecording(width, height)
    try {
        block(canvas)
    } finally {
        // Runs even if block throws, so the picture is never left recording.
        endRecording()
    }
    // Returning the receiver allows the call to be chained.
    return this
}
