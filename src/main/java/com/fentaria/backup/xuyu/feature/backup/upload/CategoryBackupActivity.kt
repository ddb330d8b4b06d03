/*
 * Lets the user pick files of one backup category and hands them back to the caller as an activity
 * result. initData reads the category from the intent, wires the header, select-all and complete
 * controls, then requests external storage permission and starts loadList from the grant callback.
 * loadList scans off the main thread, builds the adapter and layout, and only then sets
 * listLoaded, which gates the controls that touch the adapter. onPickSelectionChanged keeps the
 * select-all box and complete button in step with the adapter, using suppressSelectAll so its own
 * checkbox updates never feed back into setAllSelected.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.content.Intent
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppUtils

/**
 * 按分类选择要备份的文件，选中结果通过 setResult 返回。
 */
class CategoryBackupActivity : BaseActivity() {
    /**
     * EXTRA_KIND comes in with the request; EXTRA_KIND_OUT and EXTRA_FILES go out with the result.
     */
    companion object {
        const val EXTRA_KIND = "extra_kind"
        const val EXTRA_KIND_OUT = "extra_kind_out"
        const val EXTRA_FILES = "extra_files"
    }

    lateinit var pickAdapter: CategoryPickAdapter
    /**
     * True only while code itself sets the checkbox, so the checked listener ignores that change.
     */
    var suppressSelectAll = false
    /**
     * Guards pickAdapter, which is lateinit and unset until a load succeeds; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    var listLoaded = false
    lateinit var kind: BackupPickKind

    override fun setContentLayout(): Int = R.layout.activity_category_backup

    override fun initData() {
        val idx = intent.getIntExtra(EXTRA_KIND, 0)
        // A missing extra gives 0, and coerceIn clamps bad indexes, e.g. -1 becomes 0 and any
        // index past the end becomes the last kind.
        kind = BackupPickKind.values()[idx.coerceIn(0, BackupPickKind.values().lastIndex)]
        setStatusBar(findViewById<RelativeLayout>(R.id.rl_top), true)
        findViewById<TextView>(R.id.tv_title).setText(kind.titleRes())
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_complete).isEnabled = false
        findViewById<CheckBox>(R.id.cb_select_all).setOnCheckedChangeListener { _, isChecked ->
            if (suppressSelectAll) return@setOnCheckedChangeListener
            if (!listLoaded) return@setOnCheckedChangeListener
            pickAdapter.setAllSelected(isChecked)
        }
        findViewById<TextView>(R.id.tv_select_all_label).setOnClickListener {
            // performClick toggles the box, which runs the checked listener above.
            findViewById<CheckBox>(R.id.cb_select_all).performClick()
        }
        findViewById<TextView>(R.id.btn_complete).setOnClickListener {
            if (!listLoaded) return@setOnClickListener
            val picked = pickAdapter.selectedFiles()
            val data = Intent()
            data.putExtra(EXTRA_KIND_OUT, kind.ordinal)
            // putExtra has no List overload; ArrayList goes through its Serializable one.
            data.putExtra(EXTRA_FILES, ArrayList(picked))
            setResult(RESULT_OK, data)
            finish()
        }
        // loadList runs only from this callback, so without it listLoaded stays false.
        AppUtils.checkPermisssion(this, 5, *AppUtils.getPermissionExternal()) {
            loadList()
        }
    }

    private fun loadList() {
        // Ends with the screen, so a scan still running when it closes never touches it.
        lifecycleScope.launch {
            try {
                val files = withContext(Dispatchers.IO) {
                    // 52428800 = 50 MB
                    BackupMediaLoader.load(this@CategoryBackupActivity, kind, 52428800L)
                }
                val rows = CategoryPickAdapter.buildRows(kind, files)
                // The adapter calls back on every selection change so the controls can be
                // refreshed.
                pickAdapter = CategoryPickAdapter(rows, { onPickSelectionChanged() })
                if (kind.useGridLayout()) {
                    val rv = findViewById<RecyclerView>(R.id.rv_pick)
                    val lm = GridLayoutManager(this@CategoryBackupActivity, 4)
                    // The adapter decides how many of the 4 columns each row spans.
                    lm.spanSizeLookup = pickAdapter.spanSizeLookup()
                    rv.layoutManager = lm
                } else {
                    findViewById<RecyclerView>(R.id.rv_pick).layoutManager =
                        LinearLayoutManager(this@CategoryBackupActivity)
                }
                findViewById<RecyclerView>(R.id.rv_pick).adapter = pickAdapter
                // Set before the reset below, since both the listener and onPickSelectionChanged
                // return early until then.
                listLoaded = true
                // Without suppression, unchecking here would call setAllSelected(false).
                suppressSelectAll = true
                findViewById<CheckBox>(R.id.cb_select_all).isChecked = false
                suppressSelectAll = false
                onPickSelectionChanged()
            } catch (e: CancellationException) {
                // The screen was closed: not a load failure.
                throw e
            } catch (e: Exception) {
                // The activity closes without setResult, so the caller sees RESULT_CANCELED.
                e.printStackTrace()
                AppUtils.showShortToast(this@CategoryBackupActivity, getString(R.string.backup_load_failed))
                finish()
            }
        }
    }

    private fun onPickSelectionChanged() {
        if (!listLoaded) return
        suppressSelectAll = true
        findViewById<CheckBox>(R.id.cb_select_all).isChecked = pickAdapter.allSelectedNow()
        suppressSelectAll = false
        // An empty selection disables the button, so a result always carries at least one file.
        findViewById<TextView>(R.id.btn_complete).isEnabled = pickAdapter.selectedFiles().isNotEmpty()
    }
}
