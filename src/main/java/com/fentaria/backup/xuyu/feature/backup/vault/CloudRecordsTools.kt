/*
 * Wraps the backup service calls behind the cloud records screen: paged listing of backed-up files
 * for one media kind, paged listing of restore tasks, and deletion of either. Each kind maps to a
 * fixed folder prefix, which is used for listing and as the fallback folder when deleting. A
 * missing list response becomes an empty page. Delete errors become false, but coroutine
 * cancellation is rethrown.
 */
package com.fentaria.backup.xuyu.feature.backup.vault

import android.util.Log
import com.fentaria.backup.xuyu.bean.ApiResult
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreListTask
import com.fentaria.backup.xuyu.feature.backup.upload.BackupDeleteFileEntry
import com.fentaria.backup.xuyu.feature.backup.upload.BackupListItem
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import com.fentaria.backup.xuyu.feature.backup.upload.BackupTools
import com.fentaria.backup.xuyu.feature.backup.upload.getRestoreList
import java.util.concurrent.CancellationException

/** 云空间「记录」：从云端分页拉取备份文件、按类型删除；删除失败返回 false。 */
object CloudRecordsTools {

    /**
     * Tag for the error logs written when a delete fails.
     */
    const val TAG = "Ok"

    const val DEFAULT_PAGE_SIZE: Int = 20

    /** 单页拉取结果；[hasMore] 表示未加载完。 */
    data class CloudFileListPage(
        val items: List<CloudSpaceRecordItem>,
        val total: Int,
        val pageNo: Int,
        val pageSize: Int,
    ) {
        /**
         * With a server total, this compares rows covered so far: page 2 of 20 with total 45 gives
         * 40 < 45, so true; page 3 gives 60, so false. Without a total, a full page is taken to
         * mean more may follow.
         */
        val hasMore: Boolean
            get() = if (total > 0) {
                pageNo * pageSize < total
            } else {
                items.size >= pageSize
            }
    }

    /** 恢复记录分页结果；[hasMore] 表示可能还有下一页。 */
    data class RestoreListPage(
        val tasks: List<RestoreListTask>,
        val pageNo: Int,
        val pageSize: Int,
        val hasMore: Boolean,
    )

    /**
     * Loads only the first page, so later rows are never returned.
     */
    suspend fun fetchCloudFileList(kind: BackupPickKind): List<CloudSpaceRecordItem> {
        return fetchCloudFileListPage(kind, pageNo = 1, pageSize = DEFAULT_PAGE_SIZE).items
    }

    /** 按页拉取某一类型的云端文件列表。 */
    suspend fun fetchCloudFileListPage(
        kind: BackupPickKind,
        pageNo: Int,
        pageSize: Int = DEFAULT_PAGE_SIZE,
    ): CloudFileListPage {
        val path = folderPathForKind(kind)
        // A null response yields no items and total 0, so hasMore is false for any positive page
        // size.
        val data = BackupTools.getBackupFileList(
            folderPath = path,
            pageNo = pageNo.toString(),
            pageSize = pageSize.coerceAtLeast(1).toString(),
        ) ?: return CloudFileListPage(emptyList(), total = 0, pageNo = pageNo, pageSize = pageSize)
        val items = data.list.map { row ->
            CloudSpaceRecordItem(
                recordId = stableRecordId(row),
                displayName = row.fileName,
                sizeBytes = row.fileSize,
                kind = kind,
                folderPath = row.folderPath,
                thumbUrl = row.thumbnailUrl,
            )
        }
        // Page numbers come from the server response, not from the arguments.
        return CloudFileListPage(items, total = data.total, pageNo = data.pageNo, pageSize = data.pageSize)
    }

    /** 从云端分页拉取恢复任务。 */
    suspend fun fetchRestoreListPage(pageNo: Int, pageSize: Int = DEFAULT_PAGE_SIZE): RestoreListPage {
        val size = pageSize.coerceAtLeast(1)
        val list = getRestoreList(pageNo = pageNo.toString(), pageSize = size.toString()) ?: emptyList()
        // A full page counts as possibly more: 20 tasks at size 20 gives true even if nothing
        // remains.
        val hasMore = list.size >= size
        return RestoreListPage(tasks = list, pageNo = pageNo, pageSize = size, hasMore = hasMore)
    }

    private fun stableRecordId(item: BackupListItem): String {
        // Trimming the slash keeps "/image/" plus "a.jpg" as "/image/a.jpg" instead of a double
        // slash.
        val folder = item.folderPath.trimEnd('/')
        return "$folder/${item.fileName}"
    }

    /**
     * 批量删除云端文件。folderPath 为空时按类型回退到对应的目录前缀。
     * @return 是否删除成功（code==200）
     */
    suspend fun deleteCloudRecords(items: List<CloudSpaceRecordItem>): Boolean {
        // An empty selection is reported as failure without any request.
        if (items.isEmpty()) return false
        val entries = items.map { row ->
            val folder = if (row.folderPath.isNotBlank()) row.folderPath else folderPathForKind(row.kind)
            BackupDeleteFileEntry(folderPath = folder, fileName = row.displayName)
        }
        return try {
            val ro = BackupTools.deleteBackupFiles(entries)
            ro != null && ro.code == 200
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "deleteCloudRecords ${e.message}", e)
            false
        }
    }

    /** 删除「恢复记录」下所有恢复任务。 */
    suspend fun deleteAllRestoreRecords(): Boolean {
        return try {
            BackupTools.deleteAllRestoreRecords()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "deleteAllRestoreRecords ${e.message}", e)
            false
        }
    }

    /**
     * The when must cover every kind, so a new kind needs its own prefix here.
     */
    fun folderPathForKind(kind: BackupPickKind): String = when (kind) {
        BackupPickKind.IMAGE -> "/image/"
        BackupPickKind.VIDEO -> "/video/"
        BackupPickKind.DOCUMENT -> "/file/"
        BackupPickKind.AUDIO -> "/audio/"
    }
}
