package unnamed

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File

object GalleryUtils {
    /** Asks the media scanner to index [file] so the gallery shows it. */
    fun refresh(context: Context, file: File) {
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
}
