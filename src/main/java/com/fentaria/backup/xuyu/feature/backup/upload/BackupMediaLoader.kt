/*
 * Queries MediaStore for one category of local files and turns each row into a BackupLocalFile.
 * The category picks the collection URI, and documents are also filtered by a fixed MIME list
 * because the shared Files collection holds every type. The size bound is passed as a selection
 * argument, and MediaStore returns the rows newest first, so the list comes back already ordered.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** 从 MediaStore 读取某一类别的本地文件（在 IO 线程调用；查询失败时抛出异常）。 */
object BackupMediaLoader {

    /** 文档类别按 MIME 类型从 MediaStore.Files 中筛选。 */
    private val DOCUMENT_MIME_TYPES = arrayOf(
        "application/pdf",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "text/plain",
    )

    /** 返回大小在 (0, maxSizeBytes] 内的文件，按修改时间从新到旧；dateModified 为毫秒。 */
    fun load(context: Context, kind: BackupPickKind, maxSizeBytes: Long = Long.MAX_VALUE): List<BackupLocalFile> {
        // IMAGE, VIDEO and AUDIO each use their own typed collection, while DOCUMENT uses the
        // volume-wide Files table.
        val collection: Uri = when (kind) {
            BackupPickKind.IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            BackupPickKind.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            BackupPickKind.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            BackupPickKind.DOCUMENT -> MediaStore.Files.getContentUri("external")
        }
        // Zero-byte rows are always excluded; with the default bound of Long.MAX_VALUE, the upper
        // limit excludes nothing.
        var selection = "${MediaStore.MediaColumns.SIZE} > 0 AND ${MediaStore.MediaColumns.SIZE} <= ?"
        val args = mutableListOf(maxSizeBytes.toString())
        if (kind == BackupPickKind.DOCUMENT) {
            // One placeholder per MIME type, so the eight types give IN (?,?,?,?,?,?,?,?); their
            // values must follow the size argument in the same order.
            selection += " AND ${MediaStore.MediaColumns.MIME_TYPE} IN (" +
                DOCUMENT_MIME_TYPES.joinToString(",") { "?" } + ")"
            args.addAll(DOCUMENT_MIME_TYPES)
        }
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
        )
        val result = mutableListOf<BackupLocalFile>()
        // A null cursor leaves the list empty instead of failing, and use closes the cursor even
        // if reading a row throws.
        context.contentResolver.query(
            collection, projection, selection, args.toTypedArray(),
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
        )?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val sizeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val dateCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                // The URI is rebuilt from the queried collection and the row id, so a document's
                // URI points into the Files table.
                result.add(
                    BackupLocalFile(
                        id = id,
                        uriString = ContentUris.withAppendedId(collection, id).toString(),
                        displayName = c.getString(nameCol).orEmpty(),
                        sizeBytes = c.getLong(sizeCol),
                        // MediaStore keeps seconds; the pick list groups by milliseconds.
                        dateModified = c.getLong(dateCol) * 1000L,
                    )
                )
            }
        }
        return result
    }
}
