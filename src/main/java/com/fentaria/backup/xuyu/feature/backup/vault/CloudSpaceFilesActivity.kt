/*
 * Shows one kind of saved cloud file as a paged list in which rows can be selected, and offers
 * delete and restore actions on the selection. The kind comes from an intent extra holding the
 * enum ordinal, and the first page loads as soon as setup ends. Scrolling near the end loads
 * further pages through the same page fetcher. The fetch runs on the IO dispatcher, and the result
 * is applied to the list on the main thread. The shared rows list is the source for the adapter
 * and for selection, and a successful delete reloads from page one.
 */
package com.fentaria.backup.xuyu.feature.backup.vault

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreRunningActivity
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.AppUtils

/**
 * 云空间某一类的已保存文件列表，支持多选、删除与还原。
 */
class CloudSpaceFilesActivity : BaseActivity() {

    private lateinit var kind: BackupPickKind

    private lateinit var adapter: CloudSpaceFileAdapter
    /**
     * Master copy of all loaded rows; the adapter gets a fresh copy of this list on each load, and
     * selectedItems reads selection from here.
     */
    private val rows = mutableListOf<CloudSpaceFileUiRow>()
    /**
     * Shared by both loaders so that a first-page load and a next-page load never run at once.
     */
    private var isLoadingList = false
    private val pageSize = CloudRecordsTools.DEFAULT_PAGE_SIZE
    /**
     * Taken from the server's returned page number plus one, not counted up locally.
     */
    private var nextPageNo = 1
    private var hasMorePages = true

    override fun setContentLayout(): Int = R.layout.activity_cloud_space_files

    override fun initData() {
        // A missing extra gives -1, which getOrNull turns into null, as it does for any ordinal
        // out of range, so the screen closes.
        val ordinal = intent.getIntExtra(EXTRA_KIND, -1)
        val k = BackupPickKind.entries.getOrNull(ordinal)
        if (k == null) {
            finish()
            return
        }
        kind = k
        val rlTop: RelativeLayout = findViewById(R.id.rl_top)
        setStatusBar(rlTop, true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = titleForKind(kind)
        adapter = CloudSpaceFileAdapter(R.string.cloud_space_saved_hint) { _, _ ->
            // 行点击不做处理
        }
        findViewById<RecyclerView>(R.id.rv_files).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_files).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_files).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Skips upward scrolls, loads already in flight, exhausted paging and an empty
                // list, so an empty result never triggers paging.
                if (dy <= 0 || isLoadingList || !hasMorePages || rows.isEmpty()) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // With 20 items and a threshold of 5, the next page is requested once the last
                // visible index reaches 15.
                if (lm.findLastVisibleItemPosition() >= lm.itemCount - LOAD_MORE_THRESHOLD) {
                    loadMorePage()
                }
            }
        })
        findViewById<TextView>(R.id.btn_restore).setOnClickListener { onRestoreClick() }
        findViewById<TextView>(R.id.btn_delete).setOnClickListener { onDeleteClick() }
        loadFirstPage()
    }

    private fun loadFirstPage() {
        if (isLoadingList) return
        isLoadingList = true
        // Resets paging, so a reload after delete starts over even if earlier pages said there
        // were no more.
        nextPageNo = 1
        hasMorePages = true
        findViewById<ProgressBar>(R.id.pb_loading_overlay).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.pb_loading_more).visibility = View.GONE
        lifecycleScope.launch {
            try {
                val page = withContext(Dispatchers.IO) {
                    CloudRecordsTools.fetchCloudFileListPage(kind, pageNo = 1, pageSize = pageSize)
                }
                // The old rows are cleared only after the fetch succeeds, so a failed reload keeps
                // what was on screen.
                rows.clear()
                rows.addAll(page.items.map { CloudSpaceFileUiRow(it, selected = false) })
                // Passes a copy so that later adds to rows do not change the adapter's list
                // directly.
                adapter.setNewInstance(rows.toMutableList())
                nextPageNo = page.pageNo + 1
                hasMorePages = page.hasMore
                findViewById<TextView>(R.id.tv_empty).visibility =
                    if (rows.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
                AppUtils.showShortToast(this@CloudSpaceFilesActivity, getString(R.string.cloud_space_list_load_failed))
                // After a failure the empty hint shows only if nothing was loaded before.
                findViewById<TextView>(R.id.tv_empty).visibility =
                    if (rows.isEmpty()) View.VISIBLE else View.GONE
            } finally {
                isLoadingList = false
                findViewById<ProgressBar>(R.id.pb_loading_overlay).visibility = View.GONE
            }
        }
    }

    private fun loadMorePage() {
        if (isLoadingList || !hasMorePages) return
        isLoadingList = true
        findViewById<ProgressBar>(R.id.pb_loading_more).visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val page = withContext(Dispatchers.IO) {
                    CloudRecordsTools.fetchCloudFileListPage(kind, pageNo = nextPageNo, pageSize = pageSize)
                }
                // An empty page ends paging regardless of hasMore; the finally block still clears
                // the flag and hides the spinner.
                if (page.items.isEmpty()) {
                    hasMorePages = false
                    return@launch
                }
                // Appends to the existing rows and re-submits the whole list rather than only the
                // new items.
                rows.addAll(page.items.map { CloudSpaceFileUiRow(it, selected = false) })
                adapter.setNewInstance(rows.toMutableList())
                nextPageNo = page.pageNo + 1
                hasMorePages = page.hasMore
            } catch (e: Exception) {
                e.printStackTrace()
                AppUtils.showShortToast(this@CloudSpaceFilesActivity, getString(R.string.cloud_space_list_load_failed))
            } finally {
                isLoadingList = false
                findViewById<ProgressBar>(R.id.pb_loading_more).visibility = View.GONE
            }
        }
    }

    private fun onDeleteClick() {
        // The selection is captured now, so the confirm callback deletes exactly these records
        // even if selection changes while the dialog is open.
        val selected = selectedItems()
        if (selected.isEmpty()) {
            AppUtils.showShortToast(this, getString(R.string.cloud_space_select_first))
            return
        }
        BackupDeleteConfirmDialog(this)
            .setTitleText(getString(R.string.cloud_delete_confirm_title))
            .setContentText(getString(R.string.cloud_delete_confirm_message))
            .setCancelButtonText(getString(R.string.cloud_delete_cancel))
            .setConfirmButtonText(getString(R.string.cloud_delete_confirm))
            .setOnConfirmListener {
                lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        CloudRecordsTools.deleteCloudRecords(selected)
                    }
                    if (ok) {
                        AppUtils.showShortToast(this@CloudSpaceFilesActivity, getString(R.string.cloud_delete_done))
                        // Reloading rebuilds every row with selected = false, which clears the
                        // selection after a delete.
                        loadFirstPage()
                    } else {
                        AppUtils.showShortToast(this@CloudSpaceFilesActivity, getString(R.string.cloud_delete_failed))
                    }
                }
            }
            .show()
    }

    private fun onRestoreClick() {
        val selected = selectedItems()
        if (selected.isEmpty()) {
            AppUtils.showShortToast(this, getString(R.string.cloud_space_select_first))
            return
        }
        // Restore needs external storage permission first. The lambda builds the restore intent
        // with the kind and the selected records, copied into an ArrayList.
        val permissionExternal = AppUtils.getPermissionExternal()
        AppUtils.checkPermisssion(this, 5, *permissionExternal) {
            val i = Intent(this, RestoreRunningActivity::class.java)
            RestoreRunningActivity.putKindItems(i, kind, ArrayList(selected))
            startActivity(i)
        }
    }

    /**
     * Returns the underlying records of the selected rows, in list order; empty when nothing is
     * selected.
     */
    private fun selectedItems(): List<CloudSpaceRecordItem> =
        rows.filter { it.selected }.map { it.item }

    /**
     * The when has no else branch, so each new BackupPickKind entry needs a title here or the code
     * will not compile.
     */
    private fun titleForKind(k: BackupPickKind): String = when (k) {
        BackupPickKind.IMAGE -> getString(R.string.cloud_space_title_image)
        BackupPickKind.VIDEO -> getString(R.string.cloud_space_title_video)
        BackupPickKind.DOCUMENT -> getString(R.string.cloud_space_title_document)
        BackupPickKind.AUDIO -> getString(R.string.cloud_space_title_audio)
    }

    companion object {
        /**
         * Callers put BackupPickKind.ordinal under this key; initData decodes it back through
         * entries.
         */
        const val EXTRA_KIND = "cloud_space_kind"

        /** 距列表底部还差几行时开始拉下一页。 */
        const val LOAD_MORE_THRESHOLD = 5
    }
}
