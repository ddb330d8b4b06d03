/*
 * Runs a restore of cloud record items grouped by kind, shows one progress row per kind, and then
 * hands the totals to the result screen. Items arrive in intent extras written by putKindItems and
 * are gathered into itemsByKind, which sets the planned byte total. The restore runs on the IO
 * dispatcher and reports into the shared restoreProgress snapshot. Normal completion, failure,
 * cancellation, the back button and the back icon all end in navigateToResult, which the
 * navigatedToResult flag lets run only once.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import com.fentaria.backup.xuyu.feature.backup.upload.BackupKindProgressAdapter
import com.fentaria.backup.xuyu.feature.backup.upload.BackupKindProgressRow
import com.fentaria.backup.xuyu.feature.backup.upload.BackupKindRowState
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import com.fentaria.backup.xuyu.feature.backup.vault.CloudSpaceRecordItem
import kotlinx.android.synthetic.main.activity_backup_running.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 恢复执行中页：退出/返回即结束并进入结果页。
 */
class RestoreRunningActivity : BaseActivity() {

    companion object {
        /**
         * Each kind's extra key is this prefix plus the kind's ordinal, so writer and reader must
         * agree on the enum order.
         */
        const val EXTRA_ITEMS_KIND = "restore_items_kind_"

        fun putKindItems(intent: Intent, kind: BackupPickKind, items: ArrayList<CloudSpaceRecordItem>) {
            intent.putExtra(EXTRA_ITEMS_KIND + kind.ordinal, items)
        }
    }

    private lateinit var adapter: BackupKindProgressAdapter
    /**
     * The map follows the order of BackupPickKind.values() and holds only kinds that have at least
     * one item.
     */
    private val itemsByKind = linkedMapOf<BackupPickKind, List<CloudSpaceRecordItem>>()
    private val restoreProgress = RestoreWorkflow.ProgressSnapshot()
    private var totalPlannedBytes: Long = 0L
    private var restoreJob: Job? = null
    private var navigatedToResult = false
    private var userInterrupted = false
    /**
     * Starts true and is cleared by a user cancel, an interrupt or an exception; together with
     * userInterrupted it decides whether unprocessed bytes count as failed.
     */
    private var completedFullPipeline = true

    override fun setContentLayout(): Int = R.layout.activity_backup_running

    private fun readIntentItems() {
        val kinds = BackupPickKind.values()
        for (kind in kinds) {
            // A missing extra, or one of another type, becomes null through the safe cast and is
            // skipped.
            val list = intent.getSerializableExtra(EXTRA_ITEMS_KIND + kind.ordinal) as? ArrayList<CloudSpaceRecordItem>
            if (!list.isNullOrEmpty()) {
                itemsByKind[kind] = list.toList()
            }
        }
        totalPlannedBytes = itemsByKind.values.flatten().sumOf { it.sizeBytes }
    }

    override fun initData() {
        setStatusBar(rl_top, true)
        tv_title.text = getString(R.string.restore_running_title)
        tv_running_hint.text = getString(R.string.restore_running_main_status)
        tv_running_banner.text = getString(R.string.restore_running_tip)
        backup_oval_accent_large.setImageDrawable(getDrawable(R.mipmap.backup_oval_accent_large_1))

        readIntentItems()
        // This uses the same non-empty filter as readIntentItems, so the rows match the map keys.
        val activeKinds = BackupPickKind.values().filter { (itemsByKind[it] ?: emptyList()).isNotEmpty() }
        val rows = activeKinds.map { BackupKindProgressRow(it, BackupKindRowState.WAITING) }.toMutableList()
        adapter = BackupKindProgressAdapter(rows)
        rv_kind_progress.layoutManager = LinearLayoutManager(this)
        rv_kind_progress.adapter = adapter
        iv_back.setOnClickListener { onUserLeaveWhileRunning() }

        restoreJob = lifecycleScope.launch {
            try {
                val all = ArrayList<CloudSpaceRecordItem>()
                for (kind in activeKinds) {
                    all.addAll(itemsByKind[kind] ?: emptyList())
                }
                // With nothing to restore, zeros are published and finally still navigates;
                // allSuccess is then false because totalPlannedBytes is 0.
                if (all.isEmpty()) {
                    completedFullPipeline = true
                    restoreProgress.publish(0L, 0L, 0)
                    return@launch
                }
                for (k in activeKinds) {
                    updateRow(k, BackupKindRowState.UPLOADING)
                }
                // The workflow updates restoreProgress while it runs, and navigateToResult later
                // reads those counters.
                val r = withContext(Dispatchers.IO) {
                    RestoreWorkflow.run(this@RestoreRunningActivity, all, restoreProgress)
                }
                // NonCancellable lets the flags and row updates finish even if the job is
                // cancelled at this point.
                withContext(NonCancellable) {
                    if (r.userCancelled) {
                        completedFullPipeline = false
                        userInterrupted = true
                    }
                    // Rows are not touched once the result screen has been opened or the activity
                    // is going away.
                    if (!navigatedToResult && !isFinishing && !isDestroyed) {
                        for (k in activeKinds) {
                            updateRow(k, BackupKindRowState.DONE)
                        }
                    }
                }
            } catch (e: Throwable) {
                // Cancelled (e.g. the screen destroyed) or failed, possibly before the workflow
                // counted anything: as after a user interrupt, unprocessed bytes count as failed.
                userInterrupted = true
                completedFullPipeline = false
                throw e
            } finally {
                // This runs on success, cancellation and failure; it is skipped when a user leave
                // has already navigated.
                if (!navigatedToResult) {
                    navigateToResult()
                }
            }
        }
    }

    private fun updateRow(kind: BackupPickKind, state: BackupKindRowState) {
        // Rows are matched by kind; a kind with no row is ignored.
        val i = adapter.data.indexOfFirst { it.kind == kind }
        if (i >= 0) {
            adapter.data[i].rowState = state
            adapter.notifyItemChanged(i)
        }
    }

    /** 汇总成功与失败字节数后进入结果页；中断时未处理部分计入失败 */
    private fun navigateToResult() {
        if (navigatedToResult) return
        navigatedToResult = true
        val success = restoreProgress.successSize
        val fail = restoreProgress.failSize
        // Example: planned 100, success 60, fail 10 gives 30 unprocessed. After an interrupt the
        // failure total is 40; after a full run it is 10. The lower bound of zero covers counters
        // that exceed the plan.
        val unprocessed = (totalPlannedBytes - success - fail).coerceAtLeast(0L)
        val unprocessedFinal = if (!userInterrupted && completedFullPipeline) 0L else unprocessed
        val failureTotal = fail + unprocessedFinal
        // All of these must hold: bytes were planned, nothing interrupted the run, the pipeline
        // finished and no item failed.
        val allSuccess = totalPlannedBytes > 0L && !userInterrupted && completedFullPipeline && restoreProgress.failCount == 0
        RestoreResultActivity.start(this, success, failureTotal, allSuccess)
        finish()
    }

    /**
     * The job is cancelled and navigation happens at once, so the job's finally block finds
     * navigatedToResult set and does not navigate again.
     */
    private fun onUserLeaveWhileRunning() {
        if (navigatedToResult) {
            finish()
            return
        }
        userInterrupted = true
        completedFullPipeline = false
        restoreJob?.cancel()
        navigateToResult()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Once the result screen is open, back behaves as usual; otherwise it interrupts the
        // restore just like the back icon.
        if (navigatedToResult) {
            super.onBackPressed()
            return
        }
        userInterrupted = true
        completedFullPipeline = false
        restoreJob?.cancel()
        navigateToResult()
    }
}
