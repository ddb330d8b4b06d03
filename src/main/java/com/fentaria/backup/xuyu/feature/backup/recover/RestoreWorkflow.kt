/*
 * Runs one restore batch: it sends every item's folder path and name to the backend export call,
 * matches the returned files back to items by a normalized path key, and downloads each usable
 * file into the restore folder. Running totals of restored bytes, failed bytes and failure count
 * are kept in a ProgressSnapshot. Each handled item gets one success or failure entry in a report
 * list, and once a task id exists the finally block hands that list to a background report that
 * outlives the caller.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

import android.content.Context
import android.util.Log
import com.fentaria.backup.xuyu.feature.backup.upload.BackupTools
import com.fentaria.backup.xuyu.feature.backup.upload.restoreReport
import com.fentaria.backup.xuyu.feature.backup.vault.CloudRecordsTools
import com.fentaria.backup.xuyu.feature.backup.vault.CloudSpaceRecordItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 恢复全链路：后端导出 → 下载 → 上报（[RestoreStorage] / [BackupTools]）。
 */
object RestoreWorkflow {

    /** Logcat 标签 */
    const val TAG: String = "Ok"

    /** 恢复结果上报所用作用域；上报以 [NonCancellable] 启动，不随调用方取消 */
    private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Empty lists are skipped, so no report call is made for a batch with nothing recorded. Errors
     * from restoreReport are only logged and never reach run.
     */
    private fun enqueueRestoreReport(taskId: String, items: List<RestoreReportItemPayload>) {
        if (items.isEmpty()) return
        reportScope.launch(NonCancellable) {
            try {
                restoreReport(taskId, items)
            } catch (e: Exception) {
                Log.e(TAG, "enqueueRestoreReport ${e.message}", e)
            }
        }
    }

    /**
     * Holds the latest totals for a caller to read while run is working. Run writes it only
     * through publish, after each item and on every exit path except the early return when the
     * export answered.
     */
    class ProgressSnapshot {
        @Volatile var successSize: Long = 0L
        @Volatile var failSize: Long = 0L
        @Volatile var failCount: Int = 0
        fun publish(success: Long, fail: Long, fails: Int) {
            successSize = success
            failSize = fail
            failCount = fails
        }
    }

    /**
     * userCancelled is true only when run caught a cancellation. Export failures and per-file
     * failures still return false.
     */
    data class RunResult(val userCancelled: Boolean)

    /**
     * Builds the lookup key shared by export results, items and the cancel pass. For example, "
     * docs/ " with "a.txt" gives "docs/a.txt", the same key that "docs" gives.
     */
    private fun recordKey(folderPath: String, fileName: String): String =
        "${folderPath.trim().trimEnd('/')}/$fileName"

    /**
     * @param items 待恢复列表（含 [CloudSpaceRecordItem.folderPath]）
     */
    suspend fun run(
        context: Context,
        items: List<CloudSpaceRecordItem>,
        progress: ProgressSnapshot,
    ): RunResult {
        if (items.isEmpty()) {
            progress.publish(0L, 0L, 0)
            return RunResult(userCancelled = false)
        }
        val appCtx = context.applicationContext
        val reportItems = mutableListOf<RestoreReportItemPayload>()
        // Stays null until the export succeeds. The catch and finally blocks check it to decide
        // whether a report can be sent.
        var taskId: String? = null
        var successSize = 0L
        var failSize = 0L
        var failCount = 0

        try {
            val exportPayload = BackupTools.restoreExport(
                items.map { r ->
                    RestoreExportFilePayload(
                        folderPath = r.folderPath.ifBlank { CloudRecordsTools.folderPathForKind(r.kind) },
                        fileName = r.displayName,
                    )
                },
            )
            // A null payload, a code other than 200 or missing data all count as the whole batch
            // failing. With three items of 10, 20 and 30 bytes, progress becomes 0 succeeded, 60
            // failed and 3 failures, and no report is sent because there is no task id.
            val exportData = exportPayload?.takeIf { it.code == 200 }?.data
            if (exportData == null) {
                progress.publish(0L, items.sumOf { it.sizeBytes }, items.size)
                return RunResult(userCancelled = false)
            }
            taskId = exportData.taskId
            val root = RestoreStorage.restoreRoot(appCtx)
            // If two returned files share a key, associateBy keeps the last one.
            val resultMap = exportData.files.associateBy { recordKey(it.folderPath, it.fileName) }

            for (item in items) {
                // Lets cancellation take effect between files; a cancelled job throws here and
                // lands in the catch block.
                kotlinx.coroutines.yield()
                // Uses the same fallback as the export request, so this key matches the one built
                // from the backend's reply.
                val fp = item.folderPath.ifBlank { CloudRecordsTools.folderPathForKind(item.kind) }
                val match = resultMap[recordKey(fp, item.displayName)]
                if (match == null) {
                    reportItems.add(
                        RestoreReportItemPayload(
                            folderPath = fp,
                            fileName = item.displayName,
                            success = false,
                            failReason = "导出结果缺失",
                        ),
                    )
                    failSize += item.sizeBytes
                    failCount += 1
                    progress.publish(successSize, failSize, failCount)
                    continue
                }
                // A non-blank reason from the export marks the file failed without trying a
                // download.
                if (!match.failReason.isNullOrBlank()) {
                    reportItems.add(
                        RestoreReportItemPayload(
                            folderPath = match.folderPath,
                            fileName = match.fileName,
                            success = false,
                            failReason = match.failReason,
                        ),
                    )
                    failSize += item.sizeBytes
                    failCount += 1
                    progress.publish(successSize, failSize, failCount)
                    continue
                }
                val url = BackupTools.resolveRestoreDownloadUrl(match.downloadUrl)
                if (url.isEmpty()) {
                    reportItems.add(
                        RestoreReportItemPayload(
                            folderPath = match.folderPath,
                            fileName = match.fileName,
                            success = false,
                            failReason = "下载地址无效",
                        ),
                    )
                    failSize += item.sizeBytes
                    failCount += 1
                    progress.publish(successSize, failSize, failCount)
                    continue
                }
                // The file is written under the restore root using the backend's folder path and
                // name, not the item's.
                val dest = RestoreStorage.outputFile(root, match.folderPath, match.fileName)
                val ok = BackupTools.downloadToFile(url, dest)
                if (ok) {
                    reportItems.add(
                        RestoreReportItemPayload(
                            folderPath = match.folderPath,
                            fileName = match.fileName,
                            success = true,
                            failReason = "",
                        ),
                    )
                    successSize += item.sizeBytes
                } else {
                    reportItems.add(
                        RestoreReportItemPayload(
                            folderPath = match.folderPath,
                            fileName = match.fileName,
                            success = false,
                            failReason = "下载失败",
                        ),
                    )
                    failSize += item.sizeBytes
                    failCount += 1
                }
                progress.publish(successSize, failSize, failCount)
            }

            return RunResult(userCancelled = false)
        } catch (e: CancellationException) {
            // The export had answered, so entries already recorded are kept and only items missing
            // from the report list get an interrupted entry. The reported set stops duplicates, so
            // two items with the same key add only one entry and one failure.
            if (taskId != null) {
                val reported = reportItems.map { recordKey(it.folderPath, it.fileName) }.toMutableSet()
                for (item in items) {
                    val fp = item.folderPath.ifBlank { CloudRecordsTools.folderPathForKind(item.kind) }
                    val k = recordKey(fp, item.displayName)
                    if (k !in reported) {
                        reportItems.add(
                            RestoreReportItemPayload(
                                folderPath = fp,
                                fileName = item.displayName,
                                success = false,
                                failReason = "用户中断",
                            ),
                        )
                        failSize += item.sizeBytes
                        failCount += 1
                        reported.add(k)
                    }
                }
            } else {
                // Cancelled before the export answered, so nothing can be reported; every item
                // counts as failed and success drops to zero.
                reportItems.clear()
                failSize = items.sumOf { it.sizeBytes }
                failCount = items.size
                successSize = 0L
            }
            progress.publish(successSize, failSize, failCount)
            return RunResult(userCancelled = true)
        } finally {
            // Runs on every exit, including the early returns. The list is copied before it is
            // handed to the background report.
            val toReport = reportItems.toList()
            if (taskId != null && toReport.isNotEmpty()) {
                enqueueRestoreReport(taskId, toReport)
            }
        }
    }
}
