/*
 * Lets the user pick files for backup in four categories and start an upload. Each
 * CategoryRowState holds a kind, its picked files and a checked flag. The adapter and this
 * activity share the same rows and change them in place. Tapping a row opens
 * CategoryBackupActivity, and its result replaces that row's files. The footer compares the total
 * of the checked rows with a remaining quota that is fetched again on every resume. The start
 * button hands the checked, non-empty rows to BackupRunningActivity. On return, keys from
 * BackupPostUploadSelectionHolder remove the files that were already uploaded.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.checkPermisssion
import unnamed.extClick
import unnamed.getPermissionExternal
import unnamed.showShortToast

class SelectBackupFilesActivity : BaseActivity() {

    /**
     * The order of this list sets the row order in the adapter, which gets this same list as its
     * data, so changes here show after a notify.
     */
    val categories: MutableList<CategoryRowState> = mutableListOf(
        CategoryRowState(BackupPickKind.IMAGE, emptyList(), false),
        CategoryRowState(BackupPickKind.VIDEO, emptyList(), false),
        CategoryRowState(BackupPickKind.DOCUMENT, emptyList(), false),
        CategoryRowState(BackupPickKind.AUDIO, emptyList(), false),
    )

    lateinit var categoryAdapter: BackupCategoryListAdapter

    /**
     * Stays 0 until the first quota fetch in onResume finishes, so any non-empty selection is
     * rejected as over quota until then.
     */
    var remainingQuotaBytes: Long = 0L

    override fun setContentLayout(): Int = R.layout.activity_select_backup_files

    override fun initData() {
        val rlTop = findViewById<RelativeLayout>(R.id.rl_top)
        setStatusBar(rlTop, true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // The checkbox callback only flips the flag on the matching row and redraws the footer; it
        // does not rebind the list.
        categoryAdapter = BackupCategoryListAdapter(
            data = categories,
            onGoSelect = { kind -> openCategoryWithPermission(kind) },
            onCategoryChecked = { kind, checked ->
                categories.find { it.kind == kind }?.categoryChecked = checked
                refreshFooter()
            },
        )
        findViewById<RecyclerView>(R.id.rv_categories).apply {
            layoutManager = LinearLayoutManager(this@SelectBackupFilesActivity)
            adapter = categoryAdapter
        }

        findViewById<TextView>(R.id.btn_start_backup).extClick {
            val total = totalSelectedBytes()
            if (total == 0L) {
                showShortToast(getString(R.string.backup_toast_need_selection))
                return@extClick
            }
            // Equal to the quota is allowed; only a strictly larger total is refused.
            if (total > remainingQuotaBytes) {
                showShortToast(getString(R.string.backup_toast_over_quota))
                return@extClick
            }
            // The holder is cleared before a new run, so keys left from an earlier run are not
            // applied when this screen resumes.
            BackupPostUploadSelectionHolder.clear()
            val intent = Intent(this, BackupRunningActivity::class.java)
            var hasAnyFile = false
            // Rows that are checked but empty are skipped, and each list is copied into an
            // ArrayList for the intent extra.
            categories.filter { it.categoryChecked }.forEach { row ->
                if (row.pickedFiles.isNotEmpty()) {
                    hasAnyFile = true
                    BackupRunningActivity.putKindFiles(
                        intent,
                        row.kind,
                        ArrayList(row.pickedFiles),
                    )
                }
            }
            if (!hasAnyFile) {
                showShortToast(getString(R.string.backup_toast_need_selection))
                return@extClick
            }
            startActivity(intent)
        }

        refreshFooter()
    }

    private fun openCategoryWithPermission(kind: BackupPickKind) {
        // The picker is started only from the callback given to checkPermisssion, and the kind is
        // sent as its enum ordinal.
        checkPermisssion(this, 5, *getPermissionExternal()) {
            val intent = Intent(this, CategoryBackupActivity::class.java)
            intent.putExtra("extra_kind", kind.ordinal)
            startActivityForResult(intent, REQUEST_CATEGORY)
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CATEGORY && resultCode == Activity.RESULT_OK && data != null) {
            val ord = data.getIntExtra("extra_kind_out", -1)
            // A missing extra gives -1, and any ordinal outside the enum ends handling without
            // changes.
            if (ord < 0 || ord >= BackupPickKind.values().size) return
            val kind = BackupPickKind.values()[ord]
            val list = data.getSerializableExtra("extra_files") as? ArrayList<BackupLocalFile>
            val row = categories.find { it.kind == kind } ?: return
            // The result replaces the row's files rather than merging them, and a missing list
            // empties the row. A non-empty result checks the row, but an empty one leaves the flag
            // as it was.
            row.pickedFiles = list?.toList() ?: emptyList()
            if (row.pickedFiles.isNotEmpty()) {
                row.categoryChecked = true
            }
            categoryAdapter.notifyDataSetChanged()
            refreshFooter()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it instead of the launching one.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Uploaded files are pruned at once, before the quota request, which refreshes the footer
        // again when it returns.
        applyPostUploadSelectionIfNeeded()
        lifecycleScope.launch {
            val cap = withContext(Dispatchers.IO) {
                BackupTools.getBackupSpace()
            }
            // A missing response or a value that cannot be parsed gives 0.0, which makes the quota
            // 0 bytes.
            val remainingNum = cap?.remainingCapacity?.toDoubleOrNull() ?: 0.0
            remainingQuotaBytes = remainingCapacityToBytes(remainingNum, cap?.capacityUnit)
            refreshFooter()
        }
    }

    private fun applyPostUploadSelectionIfNeeded() {
        // Null means nothing is pending; the keys are cleared right away so each result is applied
        // only once.
        val succeeded = BackupPostUploadSelectionHolder.succeededKeys ?: return
        BackupPostUploadSelectionHolder.clear()
        if (succeeded.isEmpty()) {
            refreshFooter()
            return
        }
        val skip = succeeded.toSet()
        var anyChange = false
        categories.forEach { row ->
            val before = row.pickedFiles.size
            // Files whose key is in the succeeded set are dropped, and any row left empty is
            // unchecked.
            row.pickedFiles = row.pickedFiles.filter { f ->
                BackupLocalFileKey(f) !in skip
            }
            if (row.pickedFiles.size != before) {
                anyChange = true
            }
            if (row.pickedFiles.isEmpty()) {
                row.categoryChecked = false
            }
        }
        if (anyChange) {
            categoryAdapter.notifyDataSetChanged()
        }
        refreshFooter()
    }

    /**
     * Only checked rows count; unchecked rows keep their files but add nothing.
     */
    private fun totalSelectedBytes(): Long {
        var sum = 0L
        categories.asSequence().filter { it.categoryChecked }.forEach { row ->
            row.pickedFiles.forEach { f -> sum += f.sizeBytes }
        }
        return sum
    }

    private fun refreshFooter() {
        val selTotal = totalSelectedBytes()
        val rem = remainingQuotaBytes
        findViewById<TextView>(R.id.tv_selection_size).text = getString(
            R.string.backup_your_selection,
            BackupSizeFormat.format(selTotal),
        )
        findViewById<TextView>(R.id.tv_remaining_size).text = getString(
            R.string.backup_remaining,
            BackupSizeFormat.format(rem),
        )
    }

    companion object {
        const val REQUEST_CATEGORY = 6101

        /**
         * @param amount 剩余配额的数值
         * @param capacityUnit 容量单位，如 B、KB、MB、GB、TB 等；未知或为空时按 MB 处理
         */
        fun remainingCapacityToBytes(amount: Double, capacityUnit: String?): Long {
            // For example, amount 1.5 with unit " gb " becomes "GB", and 1.5 × 1073741824 gives
            // 1610612736 bytes. An unknown or null unit is treated as MB, and very large products
            // saturate at Long.MAX_VALUE when converted.
            if (amount <= 0) return 0L
            val u = capacityUnit?.trim()?.uppercase(Locale.US) ?: ""
            val factor = when (u) {
                "B", "BYTE", "BYTES" -> 1L
                "KB" -> 1024L
                "MB" -> 1024L * 1024L
                "GB" -> 1024L * 1024L * 1024L
                "TB" -> 1024L * 1024L * 1024L * 1024L
                else -> 1024L * 1024L
            }
            return (amount * factor.toDouble()).toLong().coerceAtLeast(0L)
        }
    }
}
