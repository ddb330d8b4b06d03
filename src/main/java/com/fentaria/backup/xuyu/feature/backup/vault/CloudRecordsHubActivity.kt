/*
 * Shows a two-tab screen: a list of cloud space categories (the default tab) and a paged list of
 * restore records, with only one list visible at a time. Tapping a category opens
 * CloudSpaceFilesActivity for that kind. Restore records are fetched page by page on the IO
 * dispatcher through CloudRecordsTools and collected in a buffer, and the whole buffer is handed
 * to the adapter after every page. Opening the recovery tab, scrolling near the end of its list
 * and deleting all records all lead into loadRecoveryNextPage, which the loading and has-more
 * flags guard. recoveryAdapter is only assigned in initData, so loadRecoveryFirstPage must not run
 * before initData.
 */
package com.fentaria.backup.xuyu.feature.backup.vault

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import com.fentaria.backup.xuyu.feature.backup.recover.RecoveryHistoryAdapter
import com.fentaria.backup.xuyu.feature.backup.recover.RestoreListTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.showShortToast

/**
 * 云端空间：上方 Tab（云端 / 恢复）；下方为分类列表或恢复记录列表。
 */
class CloudRecordsHubActivity : BaseActivity() {

    /**
     * Assigned in initData; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var recoveryAdapter: RecoveryHistoryAdapter

    // ====== 恢复记录分页状态 ======
    private val restoreTaskBuffer = mutableListOf<RestoreListTask>()
    /**
     * The page to request next. It is taken from the returned pageNo, not counted locally.
     */
    private var restoreNextPage = 1
    /**
     * Becomes false once a response reports no more pages, which stops scroll loading until
     * loadRecoveryFirstPage resets it.
     */
    private var restoreHasMore = true
    /**
     * True while a page request is in flight, so scrolling cannot start overlapping requests. It
     * is read and written only on the main thread, because lifecycleScope runs on the main
     * dispatcher.
     */
    private var restoreLoading = false

    override fun setContentLayout(): Int = R.layout.activity_cloud_records_hub

    /**
     * 拉取恢复记录第一页，重置分页状态。
     * 切换到恢复 Tab 或删除全部记录后调用。
     */
    fun loadRecoveryFirstPage() {
        restoreTaskBuffer.clear()
        restoreNextPage = 1
        restoreHasMore = true
        recoveryAdapter.setList(emptyList())
        findViewById<TextView>(R.id.tv_recovery_empty).visibility = View.GONE
        // isInitial shows the full-list spinner instead of the small load-more spinner.
        loadRecoveryNextPage(isInitial = true)
    }

    override fun initData() {
        setStatusBar(findViewById<RelativeLayout>(R.id.rl_top), true)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // 一键删除全部恢复记录
        findViewById<ImageView>(R.id.iv_recovery_delete).setOnClickListener {
            // On confirm, every record is deleted off the main thread. On success the list reloads
            // from page 1; on failure only a toast is shown and the loaded list stays as it is.
            val dialog = BackupDeleteConfirmDialog(this)
                .setTitleText(getString(R.string.cloud_recovery_delete_all_title))
                .setContentText(getString(R.string.cloud_recovery_delete_all_message))
                .setCancelButtonText(getString(R.string.cloud_delete_cancel))
                .setConfirmButtonText(getString(R.string.cloud_recovery_delete_all_confirm))
                .setOnConfirmListener {
                    lifecycleScope.launch {
                        // The Boolean result comes back to the main thread before the toast and
                        // reload.
                        val ok = withContext(Dispatchers.IO) {
                            CloudRecordsTools.deleteAllRestoreRecords()
                        }
                        if (ok) {
                            showShortToast(getString(R.string.cloud_recovery_delete_all_success))
                            // 重新拉取列表刷新
                            loadRecoveryFirstPage()
                        } else {
                            showShortToast(getString(R.string.cloud_recovery_delete_all_failed))
                        }
                    }
                }
            dialog.show()
        }

        // 云端空间分类 RecyclerView（默认显示）
        findViewById<RecyclerView>(R.id.rv_categories).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_categories).adapter =
            CloudHubCategoryAdapter { kind ->
                val intent = Intent(this, CloudSpaceFilesActivity::class.java)
                // Only the ordinal is passed, so reordering the kind constants changes which space
                // the next screen receives.
                intent.putExtra("cloud_space_kind", kind.ordinal)
                startActivity(intent)
            }

        // 恢复记录 RecyclerView
        recoveryAdapter = RecoveryHistoryAdapter()
        findViewById<RecyclerView>(R.id.rv_recovery).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_recovery).adapter = recoveryAdapter

        // 滚动监听：分页加载
        findViewById<RecyclerView>(R.id.rv_recovery).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    // Only downward scrolls count. The dy is 0 on layout passes and negative when
                    // scrolling up.
                    if (dy <= 0) return
                    if (restoreLoading || !restoreHasMore) return
                    val lm = rv.layoutManager as? LinearLayoutManager ?: return
                    val lastVisible = lm.findLastVisibleItemPosition()
                    val totalCount = lm.itemCount
                    // With 20 items and a threshold of 5, the next page loads once the last
                    // visible index reaches 15.
                    if (lastVisible >= totalCount - LOAD_MORE_THRESHOLD) {
                        loadRecoveryNextPage()
                    }
                }
            },
        )

        // Tab 切换点击
        findViewById<TextView>(R.id.tv_tab_cloud).setOnClickListener { showCloudTabContent() }
        findViewById<TextView>(R.id.tv_tab_recovery).setOnClickListener {
            showRecoveryTabContent()
            // Every tap on this tab throws away the loaded pages and starts again from page 1.
            loadRecoveryFirstPage()
        }

        // 默认云端空间 tab
        showCloudTabContent()
    }

    /** 分页加载恢复记录下一页 */
    private fun loadRecoveryNextPage(isInitial: Boolean = false) {
        // Returns at once while a request is running or after the last page, so repeated scroll
        // events start at most one fetch.
        if (restoreLoading || !restoreHasMore) return
        restoreLoading = true
        if (isInitial) {
            findViewById<ProgressBar>(R.id.pb_recovery_loading).visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.pb_recovery_more).visibility = View.VISIBLE
        }
        lifecycleScope.launch {
            try {
                val page = withContext(Dispatchers.IO) {
                    CloudRecordsTools.fetchRestoreListPage(restoreNextPage)
                }
                restoreTaskBuffer.addAll(page.tasks)
                // For example, a request for page 1 that returns pageNo 1 sets the next page to 2.
                restoreNextPage = page.pageNo + 1
                restoreHasMore = page.hasMore
                // 合并所有已加载任务后交给 Adapter
                recoveryAdapter.submitTasks(this@CloudRecordsHubActivity, restoreTaskBuffer.toList())
                // 空状态
                findViewById<TextView>(R.id.tv_recovery_empty).visibility =
                    if (restoreTaskBuffer.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // Paging state is left unchanged here, so the next scroll near the end asks for
                // the same page again. The empty label appears only if nothing has loaded yet.
                e.printStackTrace()
                showShortToast(getString(R.string.cloud_recovery_load_failed))
                if (restoreTaskBuffer.isEmpty()) {
                    findViewById<TextView>(R.id.tv_recovery_empty).visibility = View.VISIBLE
                }
            } finally {
                // Runs on success and on failure: it clears the flag so loading can resume, and
                // hides both spinners whichever one was shown.
                restoreLoading = false
                findViewById<ProgressBar>(R.id.pb_recovery_loading).visibility = View.GONE
                findViewById<ProgressBar>(R.id.pb_recovery_more).visibility = View.GONE
            }
        }
    }

    /**
     * Marks the cloud tab as selected, shows the category list and hides the recovery list and its
     * delete-all button.
     */
    private fun showCloudTabContent() {
        val selectedTextColor = ContextCompat.getColor(this, R.color.color_ffffff)
        val unselectedTextColor = ContextCompat.getColor(this, R.color.color_333333)

        findViewById<TextView>(R.id.tv_tab_cloud).setBackgroundResource(R.drawable.shape_cloud_tab_selected)
        findViewById<TextView>(R.id.tv_tab_cloud).setTextColor(selectedTextColor)
        findViewById<TextView>(R.id.tv_tab_recovery).setBackgroundResource(R.drawable.shape_cloud_tab_unselected)
        findViewById<TextView>(R.id.tv_tab_recovery).setTextColor(unselectedTextColor)

        findViewById<RecyclerView>(R.id.rv_categories).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.fl_recovery_list).visibility = View.GONE
        // 隐藏删除按钮
        findViewById<ImageView>(R.id.iv_recovery_delete).visibility = View.GONE
    }

    /**
     * Mirrors showCloudTabContent: it marks the recovery tab as selected and shows the recovery
     * list and delete-all button.
     */
    private fun showRecoveryTabContent() {
        val selectedTextColor = ContextCompat.getColor(this, R.color.color_ffffff)
        val unselectedTextColor = ContextCompat.getColor(this, R.color.color_333333)

        findViewById<TextView>(R.id.tv_tab_recovery).setBackgroundResource(R.drawable.shape_cloud_tab_selected)
        findViewById<TextView>(R.id.tv_tab_recovery).setTextColor(selectedTextColor)
        findViewById<TextView>(R.id.tv_tab_cloud).setBackgroundResource(R.drawable.shape_cloud_tab_unselected)
        findViewById<TextView>(R.id.tv_tab_cloud).setTextColor(unselectedTextColor)

        findViewById<RecyclerView>(R.id.rv_categories).visibility = View.GONE
        findViewById<FrameLayout>(R.id.fl_recovery_list).visibility = View.VISIBLE
        // 恢复记录tab显示删除按钮
        findViewById<ImageView>(R.id.iv_recovery_delete).visibility = View.VISIBLE
    }

    companion object {
        /**
         * How many items from the end of the list the last visible one may be before the next page
         * is requested.
         */
        const val LOAD_MORE_THRESHOLD = 5
    }
}
