/*
 * Uploads the backup files handed over in the intent and shows progress for each kind.
 * readIntentFiles fills filesByKind, and initData builds one row per non-empty kind. A coroutine
 * then walks the kinds in enum order, split into batches: it prepares cache files, uploads them on
 * IO, adds up the sizes and confirmed keys, and deletes the cache files. The first failed batch
 * stops the whole run. Completion, failure, cancellation and both back paths all end in
 * navigateToResult, which runs only once because of navigatedToResult, publishes the confirmed
 * keys and opens the result page.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.content.Intent
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * 备份进行中：按类型固定顺序逐类上传并显示进度；返回时中止上传并进入结果页。
 */
class BackupRunningActivity : BaseActivity() {

    override fun setContentLayout(): Int = R.layout.activity_backup_running

    private lateinit var adapter: BackupKindProgressAdapter
    /**
     * Filled only by readIntentFiles, so kinds with a missing or empty extra have no entry.
     */
    private val filesByKind: MutableMap<BackupPickKind, List<BackupLocalFile>> = mutableMapOf()
    /**
     * Sum of every planned file's size, used as the baseline for the unsent bytes in
     * navigateToResult.
     */
    private var totalPlannedBytes: Long = 0L
    private var accumulatedSuccessSize: Long = 0L
    private var accumulatedFailSize: Long = 0L
    /**
     * Cleared by a failed prepare, a null or non-200 response, or a batch with failCount > 0; only
     * the first three also stop the run.
     */
    private var strictSuccess: Boolean = true
    /** 全流程是否未在中途因失败/取消而结束 */
    private var completedFullPipeline: Boolean = true
    /** 接口结果与本地文件逐一对齐后的当前会话内确认成功项（按 key） */
    private val confirmedSuccessKeys = mutableSetOf<BackupLocalFileKey>()
    private var uploadJob: Job? = null
    /**
     * Both the coroutine's finally block and the back handlers call navigateToResult, and this
     * flag keeps the result page from starting twice.
     */
    private var navigatedToResult: Boolean = false
    /** 用户主动结束备份（返回） */
    private var userInterrupted: Boolean = false

    override fun initData() {
        setStatusBar(findViewById<RelativeLayout>(R.id.rl_top), true)
        readIntentFiles()

        // Rows follow enum order and skip kinds with no files, which matches the kinds the upload
        // loop visits.
        val rows = BackupPickKind.entries
            .filter { (filesByKind[it] ?: emptyList()).isNotEmpty() }
            .map { BackupKindProgressRow(it, BackupKindRowState.WAITING) }
            .toMutableList()
        adapter = BackupKindProgressAdapter(rows)
        findViewById<RecyclerView>(R.id.rv_kind_progress).apply {
            layoutManager = LinearLayoutManager(this@BackupRunningActivity)
            adapter = this@BackupRunningActivity.adapter
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onUserLeaveWhileRunning() }

        // lifecycleScope cancels this job when the activity is destroyed, and its code runs on the
        // main thread, so the state fields need no locking.
        uploadJob = lifecycleScope.launch {
            try {
                for (kind in BackupPickKind.entries) {
                    // Lets a cancel from a back press take effect before the next kind starts.
                    yield()
                    val batch = filesByKind[kind] ?: emptyList()
                    if (batch.isEmpty()) continue

                    updateRow(kind, BackupKindRowState.UPLOADING)
                    var abortKind = false
                    // 每批最多 50 MB
                    for (uploadBatch in BackupUploadPrepare.splitIntoUploadBatches(
                        batch,
                        52428800L
                    )) {
                        yield()
                        // A null result means the batch could not be staged, so the run stops with
                        // this kind counted as failed.
                        val prepared = BackupUploadPrepare.prepareBatch(
                            this@BackupRunningActivity,
                            uploadBatch
                        )
                        if (prepared == null) {
                            strictSuccess = false
                            completedFullPipeline = false
                            abortKind = true
                            break
                        }
                        val apiResp = withContext(Dispatchers.IO) {
                            BackupTools.uploadBackupFileList(prepared.cacheFiles)
                        }
                        try {
                            when {
                                apiResp == null -> {
                                    strictSuccess = false
                                    completedFullPipeline = false
                                    abortKind = true
                                }
                                // A 200 response adds its sizes and keys even when some files
                                // failed; failCount > 0 only clears strictSuccess and the loop
                                // goes on.
                                apiResp.code == 200 -> {
                                    val data = apiResp.data as BackupUploadListResult
                                    accumulatedSuccessSize += data.successSize
                                    accumulatedFailSize += data.failSize
                                    if (data.failCount > 0) strictSuccess = false
                                    val ok = successfulKeysFromUploadResponse(
                                        uploadBatch,
                                        prepared.cacheFiles,
                                        data.items,
                                        data.failCount,
                                        data.successCount
                                    )
                                    confirmedSuccessKeys.addAll(ok)
                                }
                                else -> {
                                    strictSuccess = false
                                    completedFullPipeline = false
                                    abortKind = true
                                }
                            }
                        } finally {
                            // Runs even if processing the response throws, so temporary files are
                            // not left behind; delete errors are swallowed.
                            prepared.cacheFiles.forEach { runCatching { it.delete() } }
                        }
                        if (abortKind) break
                    }

                    // The kind is marked DONE even when aborted; after an abort the launch returns
                    // and later kinds stay WAITING.
                    updateRow(kind, BackupKindRowState.DONE)

                    if (abortKind) return@launch
                }
            } catch (e: CancellationException) {
                completedFullPipeline = false
                throw e
            } finally {
                if (!navigatedToResult) {
                    navigateToResult()
                }
            }
        }
    }

    private fun readIntentFiles() {
        for (kind in BackupPickKind.entries) {
            @Suppress("UNCHECKED_CAST")
            val list = intent.getSerializableExtra(EXTRA_FILES_KIND + kind.ordinal) as? ArrayList<BackupLocalFile>
            if (!list.isNullOrEmpty()) {
                filesByKind[kind] = list.toList()
            }
        }
        // Example: kinds holding 30 and 70 bytes give 100.
        totalPlannedBytes = filesByKind.values.flatten().sumOf { it.sizeBytes }
    }

    /**
     * Does nothing for a kind with no row.
     */
    private fun updateRow(kind: BackupPickKind, state: BackupKindRowState) {
        val pos = adapter.data.indexOfFirst { it.kind == kind }
        if (pos >= 0) {
            adapter.data[pos].rowState = state
            adapter.notifyItemChanged(pos)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (navigatedToResult) {
            super.onBackPressed()
            return
        }
        // The flags are set before navigateToResult runs in this same call, so bytes not yet sent
        // count as failed.
        userInterrupted = true
        completedFullPipeline = false
        uploadJob?.cancel()
        if (!navigatedToResult) {
            navigateToResult()
        }
    }

    /**
     * Same flow as onBackPressed for the back icon, but once the result page is open it only
     * finishes.
     */
    private fun onUserLeaveWhileRunning() {
        if (navigatedToResult) {
            finish()
            return
        }
        userInterrupted = true
        completedFullPipeline = false
        uploadJob?.cancel()
        if (!navigatedToResult) {
            navigateToResult()
        }
    }

    private fun navigateToResult() {
        if (navigatedToResult) return
        navigatedToResult = true
        val total = totalPlannedBytes
        // Example: total 100, success 60, fail 10 gives remaining 30. An interrupted or aborted
        // run reports fail 40; a full run reports 10.
        val remaining = (total - accumulatedSuccessSize - accumulatedFailSize).coerceAtLeast(0L)
        val fail = accumulatedFailSize + if (userInterrupted || !completedFullPipeline) remaining else 0L
        // True only if the run was not interrupted, finished every batch, and no batch reported a
        // failure or failed bytes.
        val success = !userInterrupted && completedFullPipeline && strictSuccess && accumulatedFailSize == 0L
        // Keys are stored before the result page starts so it can read them.
        BackupPostUploadSelectionHolder.setSucceededKeys(confirmedSuccessKeys.toSet())
        BackupResultActivity.start(
            this,
            accumulatedSuccessSize,
            fail,
            success
        )
        finish()
    }

    companion object {
        const val EXTRA_FILES_KIND = "backup_running_files_kind_"

        fun putKindFiles(intent: Intent, kind: BackupPickKind, files: ArrayList<BackupLocalFile>) {
            intent.putExtra(EXTRA_FILES_KIND + kind.ordinal, files)
        }

        /**
         * 根据备份接口 [BackupUploadListResult] 与本地文件列表对齐，得到本次批次内服务端已确认成功的文件 key。
         */
        internal fun successfulKeysFromUploadResponse(
            locals: List<BackupLocalFile>,
            cacheFiles: List<File>,
            items: List<BackupUploadListItem>,
            failCount: Int,
            successCount: Int
        ): Set<BackupLocalFileKey> {
            // Keys are paired with local files by position, so lists of different length give no
            // keys.
            if (locals.isEmpty() || locals.size != cacheFiles.size) return emptySet()

            // With no item list the batch is all or nothing. Example: 3 locals, successCount 3 and
            // failCount 0 give all 3 keys; failCount 1 gives none.
            if (items.isEmpty()) {
                if (failCount != 0 || successCount < locals.size) return emptySet()
                return locals.map { BackupLocalFileKey(it) }.toSet()
            }

            val out = mutableSetOf<BackupLocalFileKey>()
            for (i in locals.indices) {
                val local = locals[i]
                val wantedName = cacheFiles[i].name
                val sz = local.sizeBytes
                // 先按文件名和大小匹配，否则取同一位置且大小一致的项
                val matched = items.firstOrNull { item ->
                    item.fileName == wantedName && item.fileSize == sz
                }
                    ?: items.getOrNull(i)?.takeIf { it.fileSize == sz }
                if (matched != null && matched.success) out.add(BackupLocalFileKey(local))
            }
            return out
        }
    }
}
