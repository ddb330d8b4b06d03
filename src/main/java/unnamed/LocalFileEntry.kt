package unnamed

import android.net.Uri
import com.fentaria.backup.xuyu.feature.backup.upload.BackupLocalFile
import java.io.File

/** RecordStorage 中一个本地备份文件（文件名 id__displayName 拆分而来）。 */
data class LocalFileEntry(
    val file: File,
    val id: Long,
    val displayName: String,
    val sizeBytes: Long,
    val lastModified: Long,
) {
    /** 供选择列表显示；uriString 为 file:// 地址，可由其 path 找回文件。 */
    fun toBackupLocalFile(): BackupLocalFile = BackupLocalFile(
        id = id,
        uriString = Uri.fromFile(file).toString(),
        displayName = displayName,
        sizeBytes = sizeBytes,
        dateModified = lastModified,
    )
}
