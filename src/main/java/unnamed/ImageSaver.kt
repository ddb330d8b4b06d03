package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import com.fentaria.backup.xuyu.R
import java.io.File

/** Where the image tools keep their working copies and their saved pictures. */
object ImageSaver {

    /** Working photos (camera shots, album copies, crops, watermarked pages): the app's cache. */
    fun getCachePhotoDir(context: Context): File = File(context.externalCacheDir ?: context.cacheDir, "photo")

    /** The phone's public pictures folder. */
    fun getRootPath(): String =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).absolutePath

    /** Writes [bitmap] as JPEG to Pictures/<app name>/<ms>.jpg and returns the file's path. */
    fun saveBitmap(bitmap: Bitmap, context: Context): String {
        val dir = File(getRootPath(), context.getString(R.string.app_name))
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, "${System.currentTimeMillis()}.jpg")
        if (!unnamed.saveBitmap(bitmap, file)) throw java.io.IOException("cannot write $file")
        return file.absolutePath
    }
}
