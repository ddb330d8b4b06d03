/*
 * Lets the user pick local image, video, audio or document files by category tab and copy the
 * chosen ones into local backup storage. initData wires the views, and the permission callback
 * then runs loadPickList, which loads files for currentKind off the main thread, builds a fresh
 * CategoryPickAdapter and swaps it into the list. Selection changes come back from the adapter
 * through onPickSelectionChanged, which syncs the select-all box and the backup button. The shared
 * flags adapterReady and ignoreSelectionEvents keep these callbacks from touching a missing
 * adapter or feeding back into each other.
 */
package com.fentaria.backup.xuyu.feature.backup.offline

import android.os.SystemClock
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import com.fentaria.backup.xuyu.feature.backup.upload.BackupMediaLoader
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import com.fentaria.backup.xuyu.feature.backup.upload.CategoryPickAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppUtils
import unnamed.LoadingDialog
import unnamed.LocalBackupStorage

/** 一键备份（离线版）：按类别选择本地文件并备份。 */
class LocalBackupActivity : BaseActivity() {

    companion object {
        /**
         * Carries an index into PICK_KINDS, so the value picks the opening tab.
         */
        const val EXTRA_INITIAL_TAB = "extra_initial_tab"

        /** loadPickList 加载与备份各操作最小展示时长。 */
        const val MIN_SCAN_DURATION_MS = 2000L

        /**
         * The order must match tabViews, because one selectedTab index is used for both lists.
         */
        val PICK_KINDS = listOf(
            BackupPickKind.IMAGE,
            BackupPickKind.VIDEO,
            BackupPickKind.AUDIO,
            BackupPickKind.DOCUMENT,
        )

    }

    /**
     * Index into both PICK_KINDS and tabViews, and always kept in step with currentKind.
     */
    private var selectedTab = 0
    private lateinit var currentKind: BackupPickKind
    private lateinit var pickAdapter: CategoryPickAdapter
    /**
     * False while a load is in flight and before the first one finishes, so handlers never read
     * the lateinit pickAdapter before it is assigned or while it is being replaced.
     */
    private var adapterReady = false
    /**
     * Set around programmatic changes to the select-all box, so its listener does not push that
     * change back into the adapter.
     */
    private var ignoreSelectionEvents = false
    private var loadJob: Job? = null

    /**
     * Lazy, so the lookups run only after the layout has been set and initData has started.
     */
    private val tabViews by lazy {
        listOf(
            findViewById<TextView>(R.id.tv_tab_image),
            findViewById<TextView>(R.id.tv_tab_video),
            findViewById<TextView>(R.id.tv_tab_audio),
            findViewById<TextView>(R.id.tv_tab_document),
        )
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_local_backup
    }

    override fun initData() {
        // Out-of-range extras are clamped rather than rejected: 7 becomes 3 (DOCUMENT), and -1
        // becomes 0 (IMAGE).
        selectedTab = intent.getIntExtra(EXTRA_INITIAL_TAB, 0)
            .coerceIn(0, PICK_KINDS.lastIndex)
        currentKind = PICK_KINDS[selectedTab]

        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        setStatusBar(rlTop, true)
        findViewById<TextView>(R.id.tv_title).setText(R.string.local_backup_select_title)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // Starts disabled. onPickSelectionChanged enables it once at least one file is selected.
        findViewById<TextView>(R.id.btn_backup_now).isEnabled = false

        findViewById<CheckBox>(R.id.cb_select_all).setOnCheckedChangeListener { _, isChecked ->
            onSelectAllChecked(isChecked)
        }
        findViewById<TextView>(R.id.tv_select_all_label).setOnClickListener {
            // performClick toggles the box, so the checked-change listener above still runs and
            // applies select-all.
            findViewById<CheckBox>(R.id.cb_select_all).performClick()
        }

        findViewById<TextView>(R.id.btn_backup_now).setOnClickListener {
            if (!adapterReady) return@setOnClickListener
            val selected = pickAdapter.selectedFiles()
            if (selected.isEmpty()) {
                AppUtils.showShortToast(this, getString(R.string.backup_toast_need_selection))
                return@setOnClickListener
            }
            val dialog = LoadingDialog(this, LoadingDialog.Status.BACKING_UP)
            dialog.show()
            lifecycleScope.launch {
                try {
                    // 备份耗时可能不足最小展示时长，runWithMinDuration 内不足时补齐；finally 保证异常也会 dismiss。
                    val exported = runWithMinDuration(MIN_SCAN_DURATION_MS) {
                        withContext(Dispatchers.IO) {
                            // Counts only the files for which exportFile returned true. The result
                            // is compared with selected.size below.
                            selected.count { file ->
                                LocalBackupStorage.exportFile(this@LocalBackupActivity, currentKind, file)
                            }
                        }
                    }
                    // exportFile returns false when a copy fails, e.g. on a full disk or an
                    // unreadable source, so success is shown only when every file was copied.
                    AppUtils.showShortToast(
                        this@LocalBackupActivity,
                        getString(
                            if (exported == selected.size) R.string.local_backup_success
                            else R.string.backup_result_failed_headline
                        ),
                    )
                } finally {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
                // Reached only when the backup did not throw, since an exception passes through
                // finally. The rebuilt adapter re-runs isBackedUp, so newly exported files show
                // as backed up.
                loadPickList()
            }
        }

        tabViews.forEachIndexed { index, view ->
            view.setOnClickListener { selectTab(index) }
        }
        updateTabStyles()

        // The first load is the only one that shows the scanning dialog. Tab switches reload
        // without it.
        AppUtils.checkPermisssion(this, 5, *AppUtils.permissionExternal) {
            loadPickList(showScanningDialog = true)
        }
    }

    private fun selectTab(index: Int) {
        // Tapping the tab already shown does nothing, so the list is not reloaded.
        if (selectedTab == index) return
        selectedTab = index
        currentKind = PICK_KINDS[index]
        updateTabStyles()
        loadPickList()
    }

    private fun updateTabStyles() {
        tabViews.forEachIndexed { index, tv ->
            if (index == selectedTab) {
                tv.setBackgroundResource(R.drawable.shape_cloud_tab_selected)
                tv.setTextColor(ContextCompat.getColor(this, R.color.color_ffffff))
            } else {
                tv.setBackgroundResource(R.drawable.shape_cloud_tab_unselected)
                tv.setTextColor(ContextCompat.getColor(this, R.color.color_333333))
            }
        }
    }

    /** 执行 block，耗时不足 minDurationMs 时延迟补齐；block 抛出异常时同样补齐后再抛出。 */
    private suspend fun <T> runWithMinDuration(minDurationMs: Long, block: suspend () -> T): T {
        // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or lengthen
        // the padding. For example, a block that takes 500 ms is followed by a 1500 ms delay, and
        // one that takes 2500 ms gets no delay.
        val startAt = SystemClock.elapsedRealtime()
        val result = try {
            block()
        } catch (e: Throwable) {
            val remaining = minDurationMs - (SystemClock.elapsedRealtime() - startAt)
            if (remaining > 0L) {
                delay(remaining)
            }
            throw e
        }
        val remaining = minDurationMs - (SystemClock.elapsedRealtime() - startAt)
        if (remaining > 0L) {
            delay(remaining)
        }
        return result
    }

    private fun loadPickList(showScanningDialog: Boolean = false) {
        // Cleared first, so taps on backup or select-all during the reload are ignored until the
        // new adapter is attached.
        adapterReady = false
        val loadingDialog = if (showScanningDialog) {
            LoadingDialog(this, LoadingDialog.Status.SCANNING).also { it.show() }
        } else {
            null
        }
        // A newer load replaces one still running, so an earlier, slower load cannot finish last
        // and overwrite the list.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                val files = if (showScanningDialog) {
                    runWithMinDuration(MIN_SCAN_DURATION_MS) {
                        withContext(Dispatchers.IO) {
                            BackupMediaLoader.load(this@LocalBackupActivity, currentKind)
                        }
                    }
                } else {
                    withContext(Dispatchers.IO) {
                        BackupMediaLoader.load(this@LocalBackupActivity, currentKind)
                    }
                }
                // The adapter is rebuilt on every load instead of being refilled, so all selection
                // state is reset for the new list.
                val pickRows = CategoryPickAdapter.buildRows(currentKind, files)
                pickAdapter = CategoryPickAdapter(
                    pickRows,
                    onSelectionChanged = { onPickSelectionChanged() },
                    isBackedUp = { file ->
                        LocalBackupStorage.fileExists(this@LocalBackupActivity, currentKind, file)
                    },
                )
                if (currentKind.useGridLayout()) {
                    val gridManager =
                        GridLayoutManager(this@LocalBackupActivity, 4)
                    // Lets the adapter decide how many of the 4 columns each row spans.
                    gridManager.spanSizeLookup = pickAdapter.spanSizeLookup()
                    findViewById<RecyclerView>(R.id.rv_pick).layoutManager = gridManager
                } else {
                    findViewById<RecyclerView>(R.id.rv_pick).layoutManager =
                        LinearLayoutManager(this@LocalBackupActivity)
                }
                findViewById<RecyclerView>(R.id.rv_pick).adapter = pickAdapter
                // Set only after the adapter is attached to the RecyclerView, so handlers that
                // pass the guard see the new list.
                adapterReady = true

                val empty = files.isEmpty()
                findViewById<LinearLayout>(R.id.ll_empty).visibility =
                    if (empty) View.VISIBLE else View.GONE
                findViewById<RecyclerView>(R.id.rv_pick).visibility =
                    if (empty) View.GONE else View.VISIBLE

                // Clears the select-all box for the new list without calling setAllSelected. The
                // call that follows then syncs the box and the backup button with the adapter's
                // real state.
                ignoreSelectionEvents = true
                findViewById<CheckBox>(R.id.cb_select_all).isChecked = false
                ignoreSelectionEvents = false
                onPickSelectionChanged()
            } catch (e: CancellationException) {
                // Replaced by a newer load or the screen was closed: not a load failure.
                throw e
            } catch (e: Exception) {
                // Any other load failure ends the screen, because there is no list to pick from.
                e.printStackTrace()
                AppUtils.showShortToast(
                    this@LocalBackupActivity,
                    getString(R.string.backup_load_failed),
                )
                finish()
            } finally {
                // Null for loads without the scanning dialog. A cancelled load still reaches this
                // block and closes its own dialog.
                loadingDialog?.let { dialog ->
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    private fun onSelectAllChecked(isChecked: Boolean) {
        // Skips changes made by code so that only user taps select or clear every row.
        if (ignoreSelectionEvents) return
        if (!adapterReady) return
        pickAdapter.setAllSelected(isChecked)
    }

    /**
     * Called by the adapter on each selection change. The guard matters: with 10 files selected,
     * unchecking one makes allSelectedNow false, and without the guard the box's listener would
     * call setAllSelected(false) and clear the other 9.
     */
    fun onPickSelectionChanged() {
        if (!adapterReady) return
        ignoreSelectionEvents = true
        findViewById<CheckBox>(R.id.cb_select_all).isChecked = pickAdapter.allSelectedNow()
        ignoreSelectionEvents = false
        findViewById<TextView>(R.id.btn_backup_now).isEnabled =
            pickAdapter.selectedFiles().isNotEmpty()
    }
}
