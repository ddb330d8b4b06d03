/*
 * Keeps backup copies of picked items in app-private storage, one subfolder per kind under
 * RecordStorage, each named as the numeric id, the delimiter, then a sanitized display name.
 * Exporting reads the item's content Uri through the ContentResolver into that target path.
 * Listing parses the names back into id and name, skips files that do not parse, and sorts newest
 * first. Every directory getter calls mkdirs each time, so callers never need to create folders
 * first.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreStorage
import com.fentaria.backup.xuyu.feature.backup.upload.BackupLocalFile
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import java.io.File
import java.io.FileOutputStream

/**
 * 本地备份文件的存储、导出、列表、删除等操作。
 * 备份文件按类型存放在 filesDir/RecordStorage/image|video|document|audio/ 下，
 * 文件名格式：id__displayName。
 */
object LocalBackupStorage {

    /**
     * The id is a Long and cannot contain this delimiter, so splitting at its first occurrence
     * recovers the id even when the display name contains it.
     */
    const val DELIMITER = "__"

    fun getRecordStorageDir(context: Context): File {
        val dir = File(context.filesDir, "RecordStorage")
        dir.mkdirs()
        return dir
    }

    fun getLocalDir(context: Context): File {
        // This folder sits under the external app root, apart from the RecordStorage tree used for
        // backups.
        val dir = File(RestoreStorage.appExternalRoot(context), "local")
        dir.mkdirs()
        return dir
    }

    fun getKindDir(context: Context, kind: BackupPickKind): File {
        val sub = when (kind) {
            BackupPickKind.IMAGE -> "image"
            BackupPickKind.VIDEO -> "video"
            BackupPickKind.DOCUMENT -> "document"
            BackupPickKind.AUDIO -> "audio"
        }
        val dir = File(getRecordStorageDir(context), sub)
        dir.mkdirs()
        return dir
    }

    fun getBackupTargetFile(context: Context, kind: BackupPickKind, file: BackupLocalFile): File {
        val name = buildFileName(file)
        return File(getKindDir(context, kind), name)
    }

    fun fileExists(context: Context, kind: BackupPickKind, file: BackupLocalFile): Boolean {
        return getBackupTargetFile(context, kind, file).exists()
    }

    fun exportFile(context: Context, kind: BackupPickKind, file: BackupLocalFile): Boolean {
        val target = getBackupTargetFile(context, kind, file)
        val uri = android.net.Uri.parse(file.uriString)
        return copyUriToFile(context, uri, target)
    }

    fun buildFileName(file: BackupLocalFile): String {
        // Characters that are illegal in file names become underscores. For example, id 7 with
        // name "a/b:c.jpg" gives "7__a_b_c.jpg", and an empty name gives "7__file".
        val safeName = file.displayName.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifEmpty { "file" }
        return "${file.id}${DELIMITER}$safeName"
    }

    /**
     * Returns true only when the stream opened and the copy finished.
     */
    fun copyUriToFile(context: Context, uri: Uri, dest: File): Boolean {
        try {
            dest.parentFile?.mkdirs()
            // A null stream means nothing was opened; the destination is left untouched.
            val copied = context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
            return copied != null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after an exception, so a partly written destination is removed.
        if (dest.exists()) dest.delete()
        return false
    }

    private fun copyFile(src: File, dest: File): Boolean {
        try {
            dest.parentFile?.mkdirs()
            src.inputStream().use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * The copy is written under a free name, so an existing file in destDir is never overwritten.
     */
    fun copyFileToDir(src: File, destDir: File): File? {
        val name = src.name
        val dest = uniqueFile(destDir, name)
        if (!copyFile(src, dest)) return null
        return dest
    }

    /**
     * Appends _1, _2 and so on before the extension until a name is free. For example, an existing
     * "photo.jpg" yields "photo_1.jpg", and an existing "notes" yields "notes_1".
     */
    fun uniqueFile(dir: File, originalName: String): File {
        var f = File(dir, originalName)
        if (!f.exists()) return f
        val base = originalName.substringBeforeLast('.', originalName)
        val ext = originalName.substringAfterLast('.', "").let { if (it == originalName) "" else it }
        var n = 1
        while (true) {
            val name = if (ext.isEmpty()) "${base}_$n" else "${base}_$n.$ext"
            f = File(dir, name)
            if (!f.exists()) return f
            n++
        }
    }

    /**
     * 列出本地 RecordStorage 下某类型目录中的文件（解析 id__displayName）。
     */
    fun listLocalFiles(context: Context, kind: BackupPickKind): List<LocalFileEntry> {
        val dir = getKindDir(context, kind)
        // listFiles returns null when the directory cannot be read.
        val files = dir.listFiles() ?: return emptyList()
        return files.mapNotNull { file ->
            if (!file.isFile) return@mapNotNull null
            val (id, displayName) = splitIdAndName(file.name) ?: return@mapNotNull null
            LocalFileEntry(
                file = file,
                id = id,
                displayName = displayName,
                sizeBytes = file.length(),
                lastModified = file.lastModified(),
            )
        }.sortedByDescending { it.lastModified }
    }

    private fun splitIdAndName(s: String): Pair<Long, String>? {
        val idx = s.indexOf(DELIMITER)
        // An index of zero means the name starts with the delimiter, so there is no id.
        if (idx <= 0) return null
        val id = s.substring(0, idx).toLongOrNull() ?: return null
        // For "12__a__b.txt" this gives id 12 and name "a__b.txt".
        val name = s.substring(idx + DELIMITER.length)
        return id to name
    }

    /**
     * 删除指定文件列表，返回成功删除数量。
     */
    fun deleteFiles(files: List<File>): Int {
        var n = 0
        for (f in files) {
            // Directories and failed deletions are not counted.
            if (f.isFile && f.delete()) n++
        }
        return n
    }

    fun getLocalPath(context: Context): String {
        val folder = RestoreStorage.sanitizedAppFolderName(context)
        // Builds a display label only. The label is never opened as a filesystem path.
        return "内部存储/$folder/local"
    }
}
