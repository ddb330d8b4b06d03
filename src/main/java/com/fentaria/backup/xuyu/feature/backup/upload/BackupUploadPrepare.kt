/*
 * Copies a list of content URIs into a cache subdirectory so an upload can work from local files,
 * and splits file lists into size-bounded upload batches. prepareBatch runs on the IO dispatcher
 * and copies each file through uriToCacheFile, which picks a free name with getUniqueFileName. If
 * any copy fails, the copies already made are deleted and null is returned. splitIntoUploadBatches
 * works only on the declared sizes and copies nothing.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

object BackupUploadPrepare {

    const val CACHE_SUBDIR = "backup_upload_cache"

    data class PreparedBatch(
        val cacheFiles: List<File>
    )

    /**
     * 将 URI 复制到缓存（唯一文件名）。
     */
    private fun uriToCacheFile(
        context: Context,
        uri: Uri,
        fileName: String
    ): File? {
        return try {
            val cacheDir = File(context.cacheDir, CACHE_SUBDIR)
            if (!cacheDir.exists()) cacheDir.mkdirs()
            // File(fileName).name drops any directory part of the display name, and the unique
            // name keeps an earlier copy from being overwritten.
            val uniqueName = getUniqueFileName(cacheDir, File(fileName).name)
            val dest = File(cacheDir, uniqueName)
            // Rejects a destination that resolves outside the cache subdirectory, such as a name
            // of "..".
            if (dest.canonicalFile.parentFile != cacheDir.canonicalFile) return null
            context.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return null
            dest
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getUniqueFileName(dir: File, fileName: String): String {
        var file = File(dir, fileName)
        if (!file.exists()) return fileName

        // dot > 0 treats a leading dot as part of the base, so ".nomedia" has no extension and
        // "a.tar.gz" yields "a.tar_1.gz".
        val dot = fileName.lastIndexOf('.')
        val base = if (dot > 0) fileName.substring(0, dot) else fileName
        val ext = if (dot > 0) fileName.substring(dot) else ""

        var counter = 1
        // With "x.jpg" and "x_1.jpg" present, the loop ends on "x_2.jpg".
        while (file.exists()) {
            file = File(dir, "${base}_${counter}${ext}")
            counter++
        }
        return file.name
    }

    suspend fun prepareBatch(
        context: Context,
        files: List<BackupLocalFile>
    ): PreparedBatch? = withContext(Dispatchers.IO) {
        val cached = mutableListOf<File>()
        try {
            for (file in files) {
                val uri = Uri.parse(file.uriString)
                val cacheFile = uriToCacheFile(
                    context = context,
                    uri = uri,
                    fileName = file.displayName
                ) ?: run {
                    // One failed copy deletes every copy made so far, so the batch is all or
                    // nothing.
                    cached.forEach { runCatching { it.delete() } }
                    return@withContext null
                }
                cached += cacheFile
            }
            PreparedBatch(cached)
        } catch (e: Exception) {
            e.printStackTrace()
            cached.forEach { runCatching { it.delete() } }
            null
        }
    }

    /**
     * 按文件大小依次分组，每批总和不超过 maxBatchBytes（单个超限文件独占一批）。
     */
    fun splitIntoUploadBatches(
        files: List<BackupLocalFile>,
        maxBatchBytes: Long
    ): List<List<BackupLocalFile>> {
        if (files.isEmpty()) return emptyList()
        val batches = mutableListOf<List<BackupLocalFile>>()
        var current = mutableListOf<BackupLocalFile>()
        var acc = 0L
        for (file in files) {
            val size = file.sizeBytes.coerceAtLeast(0L)
            // Greedy split: with a limit of 10, sizes 4, 5 and 3 give [4, 5] and [3], and a file
            // of size 15 gets a batch of its own.
            if (current.isNotEmpty() && acc + size > maxBatchBytes) {
                batches += current
                current = mutableListOf()
                acc = 0L
            }
            current += file
            acc += size
        }
        if (current.isNotEmpty()) batches += current
        return batches
    }
}
