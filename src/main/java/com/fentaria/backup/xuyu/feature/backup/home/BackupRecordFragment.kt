/*
 * Shows locally stored backup files of one kind at a time, chosen by four tabs, and lets the user
 * select them to delete or to copy into the local backup directory. loadData wires the tabs,
 * select-all box and action buttons, then calls loadRecords, which lists files on the IO
 * dispatcher and attaches a new CategoryPickAdapter on every load. The select-all box and the
 * adapter stay in step two ways: the adapter's selection callback calls syncSelectAllBox, and
 * updatingSelectAll stops those code-driven changes from reaching the adapter again. recordsLoaded
 * guards every handler that touches pickAdapter, because that field is only assigned once a load
 * has finished.
 */
package com.fentaria.backup.xuyu.feature.backup.home

import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseFragment
import com.fentaria.backup.xuyu.feature.backup.offline.LocalBackupActivity
import com.fentaria.backup.xuyu.feature.backup.upload.BackupLocalFile
import com.fentaria.backup.xuyu.feature.backup.upload.BackupPickKind
import com.fentaria.backup.xuyu.feature.backup.upload.CategoryPickAdapter
import com.fentaria.backup.xuyu.feature.backup.vault.BackupDeleteConfirmDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.LocalBackupStorage
import unnamed.checkPermisssion
import unnamed.getPermissionExternal
import unnamed.showShortToast

class BackupRecordFragment : BaseFragment() {

    private lateinit var currentKind: BackupPickKind
    /**
     * Starts at 0 to match PICK_KINDS[0], which loadData assigns to currentKind.
     */
    private var selectedTab: Int = 0
    /**
     * Replaced by a new instance on every load, so earlier selections never carry over to a reload
     * or to another tab.
     */
    private lateinit var pickAdapter: CategoryPickAdapter
    /**
     * Lazy because requireView() only works once the view exists, and the first access happens in
     * loadData.
     */
    private val tabViews: List<TextView> by lazy {
        listOf<TextView>(
            requireView().findViewById(R.id.tv_tab_image),
            requireView().findViewById(R.id.tv_tab_video),
            requireView().findViewById(R.id.tv_tab_audio),
            requireView().findViewById(R.id.tv_tab_document)
        )
    }
    // Set while the select-all box is changed from code, so its listener ignores the change
    private var updatingSelectAll = false
    /**
     * False from the start of each load until the new adapter is attached; handlers return early
     * while it is false, which also keeps them off the uninitialised pickAdapter during the first
     * load.
     */
    private var recordsLoaded = false
    private var loadJob: Job? = null

    override fun loadData() {
        currentKind = LocalBackupActivity.PICK_KINDS[0]
        setStatusBar(requireView().findViewById<RelativeLayout>(R.id.rl_top), false)

        requireView().findViewById<CheckBox>(R.id.cb_select_all)
            .setOnCheckedChangeListener { button: CompoundButton, isChecked: Boolean ->
                onSelectAllChanged(
                    button,
                    isChecked
                )
            }
        requireView().findViewById<TextView>(R.id.tv_select_all_label)
            .setOnClickListener({ view: View ->
                onSelectAllLabelClick(view)
            })

        // Each listener captures its own loop index, so a tab's position in tabViews is the index
        // that selectTab receives.
        for (i in tabViews.indices) {
            tabViews[i].setOnClickListener({ view: View ->
                onTabClick(i, view)
            })
        }
        updateTabStyles()

        requireView().findViewById<LinearLayout>(R.id.ll_delete)
            .setOnClickListener({ view: View ->
                onDeleteClick(view)
            })
        requireView().findViewById<LinearLayout>(R.id.ll_export)
            .setOnClickListener({ view: View ->
                onExportClick(view)
            })

        loadRecords()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The view check skips reloading when the fragment is shown again with no view to fill.
        if (!hidden && view != null) {
            loadRecords()
        }
    }

    private fun loadRecords() {
        val ctx = requireContext()
        recordsLoaded = false
        // Tied to the view, so a load still listing when the view is destroyed never resumes;
        // a newer load replaces one still running, so an earlier, slower one cannot land last.
        loadJob?.cancel()
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val rawFiles = withContext(Dispatchers.IO) {
                LocalBackupStorage.listLocalFiles(ctx, currentKind)
            }
            val displayFiles = rawFiles.map { it.toBackupLocalFile() }
            val adapterRows = CategoryPickAdapter.buildRows(currentKind, displayFiles)
            // The first callback runs when the adapter reports a selection change and resyncs the
            // box; the second callback returns true for every call.
            pickAdapter = CategoryPickAdapter(
                adapterRows,
                { syncSelectAllBox() },
                { true }
            )
            // Grid kinds use 4 columns, and the adapter's span lookup decides how many of the 4
            // each row takes.
            if (currentKind.useGridLayout()) {
                val gridLayoutManager = GridLayoutManager(ctx, 4)
                gridLayoutManager.spanSizeLookup = pickAdapter.spanSizeLookup()
                requireView().findViewById<RecyclerView>(R.id.rv_records).layoutManager =
                    gridLayoutManager
            } else {
                requireView().findViewById<RecyclerView>(R.id.rv_records).layoutManager =
                    LinearLayoutManager(ctx)
            }
            requireView().findViewById<RecyclerView>(R.id.rv_records).adapter = pickAdapter
            // Set before syncSelectAllBox below, which would otherwise return without doing
            // anything.
            recordsLoaded = true
            val isEmpty = displayFiles.isEmpty()
            requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                if (isEmpty) View.VISIBLE else View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_records).visibility =
                if (isEmpty) View.GONE else View.VISIBLE
            // The box is cleared with the flag raised, so the listener does not call
            // setAllSelected(false) on the new adapter. syncSelectAllBox then sets the box from
            // the adapter's own state.
            updatingSelectAll = true
            requireView().findViewById<CheckBox>(R.id.cb_select_all).isChecked =
                false
            updatingSelectAll = false
            syncSelectAllBox()
        }
    }


    private fun onTabClick(index: Int, view: View) {
        selectTab(index)
    }

    private fun selectTab(index: Int) {
        // Tapping the tab that is already selected neither restyles the tabs nor reloads.
        if (selectedTab == index) return
        selectedTab = index
        // The tab index is used directly as an index into PICK_KINDS, so tabViews must keep the
        // same order as that list.
        currentKind = LocalBackupActivity.PICK_KINDS[index]
        updateTabStyles()
        loadRecords()
    }

    private fun updateTabStyles() {
        val ctx = requireContext()
        for (i in tabViews.indices) {
            val tv = tabViews[i]
            if (i == selectedTab) {
                tv.setBackgroundResource(R.drawable.shape_cloud_tab_selected)
                tv.setTextColor(ContextCompat.getColor(ctx, R.color.color_ffffff))
            } else {
                tv.setBackgroundResource(R.drawable.shape_cloud_tab_unselected)
                tv.setTextColor(ContextCompat.getColor(ctx, R.color.color_333333))
            }
        }
    }

    private fun onSelectAllChanged(
        button: CompoundButton,
        isChecked: Boolean
    ) {
        if (updatingSelectAll) return
        if (!recordsLoaded) return
        // A user toggle applies to every row, and the adapter's callback then resyncs the box
        // through syncSelectAllBox.
        pickAdapter.setAllSelected(isChecked)
    }

    private fun onSelectAllLabelClick(view: View) {
        // performClick toggles the box as if it had been tapped, so the toggle goes through
        // onSelectAllChanged like a real tap.
        requireView().findViewById<CheckBox>(R.id.cb_select_all).performClick()
    }

    private fun syncSelectAllBox() {
        if (!recordsLoaded) return
        updatingSelectAll = true
        val cb = requireView().findViewById<CheckBox>(R.id.cb_select_all)
        cb.isChecked = pickAdapter.allSelectedNow()
        updatingSelectAll = false
    }

    private fun onDeleteClick(view: View) {
        if (!recordsLoaded) return
        // The file list is taken now, so the confirm action deletes what was selected when the
        // dialog opened.
        val selected = getSelectedFiles()

        if (selected.isEmpty()) {
            requireContext().showShortToast(
                getString(R.string.local_backup_delete_need_selection)
            )
            return
        }

        BackupDeleteConfirmDialog(requireActivity())
            .setTitleText(getString(R.string.cloud_delete_confirm_title))
            .setContentText(getString(R.string.cloud_delete_confirm_message))
            .setCancelButtonText(getString(R.string.cloud_delete_cancel))
            .setConfirmButtonText(getString(R.string.cloud_delete_confirm))
            .setOnConfirmListener {
                // deleteFiles returns a count, so a partial delete still counts as done and
                // triggers a reload; the list is refreshed only when at least one file went away.
                val deleted = LocalBackupStorage.deleteFiles(selected)
                if (deleted > 0) {
                    requireContext().showShortToast(getString(R.string.cloud_delete_done))
                    loadRecords()
                } else {
                    requireContext().showShortToast(getString(R.string.cloud_delete_failed))
                }
            }
            .show()
    }

    private fun onExportClick(view: View) {
        // 5 is the request code, and exportSelected is passed as the block to run once the
        // permissions are handled.
        checkPermisssion(
            requireActivity(),
            5,
            *getPermissionExternal()
        ) { exportSelected() }
    }

    private fun exportSelected() {
        if (!recordsLoaded) return
        // The selection is resolved before the coroutine starts, so later changes to the selection
        // do not affect this export.
        val selected = getSelectedFiles()

        if (selected.isEmpty()) {
            requireContext().showShortToast(
                getString(R.string.local_backup_export_need_selection)
            )
            return
        }

        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            val localDir = withContext(Dispatchers.IO) {
                LocalBackupStorage.getLocalDir(ctx)
            }
            val successCount = withContext(Dispatchers.IO) {
                // A null return from copyFileToDir counts as a failure. For example, with 3 files
                // selected and one null result, successCount is 2 and the success toast is shown.
                selected.count { LocalBackupStorage.copyFileToDir(it, localDir) != null }
            }

            if (successCount > 0) {
                ctx.showShortToast(
                    getString(
                        R.string.local_backup_export_success,
                        LocalBackupStorage.getLocalPath(ctx)
                    )
                )
            } else {
                // When no copy succeeded, the toast reuses the list-load-failure string.
                ctx.showShortToast(getString(R.string.cloud_space_list_load_failed))
            }
        }
    }

    /**
     * Entries that resolveFile rejects are dropped without notice. If 4 rows are selected and one
     * no longer exists on disk, 3 files are returned, and an empty result triggers the
     * need-selection toasts.
     */
    private fun getSelectedFiles(): List<File> {
        return pickAdapter.selectedFiles()
            .mapNotNull { resolveFile(it) }
    }

    private fun resolveFile(file: BackupLocalFile): File? {
        val path = Uri.parse(file.uriString).path ?: return null
        val javaFile = File(path)
        // Directories and paths that no longer exist both yield null here.
        return if (javaFile.isFile) javaFile else null
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_backup_record
    }

    override fun onDestroyView() {
        // No extra teardown is needed, because coroutines launched in
        // viewLifecycleOwner.lifecycleScope are cancelled when the view is destroyed.
        super.onDestroyView()
    }

}
