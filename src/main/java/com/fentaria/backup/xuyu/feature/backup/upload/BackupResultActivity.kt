/*
 * Shows the outcome of a backup run from three intent extras written by the companion's start
 * method: successful bytes, failed bytes and an overall flag. initData reads them, formats both
 * sizes through BackupSizeFormat, and switches the icon, headline, banner, retry link and main
 * button on the flag. The retry link, and the main button on failure, both go through
 * navigateRetry back to file selection.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity

/**
 * @Description 备份结果页
 */
class BackupResultActivity : BaseActivity() {

    override fun initData() {
        val topRelative = findViewById<RelativeLayout>(R.id.rl_top)
        setStatusBar(topRelative, true)

        // Missing extras default to zero bytes and a failed result, so a launch without extras
        // shows the failure layout with both sizes as 0KB.
        val successBytes = intent.getLongExtra(EXTRA_SUCCESS_BYTES, 0L)
        val failBytes = intent.getLongExtra(EXTRA_FAIL_BYTES, 0L)
        val overall = intent.getBooleanExtra(EXTRA_OVERALL_SUCCESS, false)

        findViewById<TextView>(R.id.tv_success_size).text = BackupSizeFormat.format(successBytes)
        findViewById<TextView>(R.id.tv_fail_size).text = BackupSizeFormat.format(failBytes)
        findViewById<TextView>(R.id.tv_restore_footer_hint).visibility = View.GONE

        ContextCompat.getColor(this, R.color.color_ffffff)

        if (overall) {
            findViewById<ImageView>(R.id.iv_symbol).setImageResource(R.mipmap.backup_oval_success_large)
            findViewById<TextView>(R.id.tv_result_headline).text =
                getString(R.string.backup_result_complete_headline)
            // Both branches set the banner and the retry link, so exactly one of the two is
            // visible for any result.
            findViewById<TextView>(R.id.tv_result_banner).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_retry_link).visibility = View.GONE
            findViewById<TextView>(R.id.btn_result_action).text = getString(R.string.backup_complete)
        } else {
            findViewById<ImageView>(R.id.iv_symbol).setImageResource(R.mipmap.backup_oval_fail_large)
            findViewById<TextView>(R.id.tv_result_headline).text =
                getString(R.string.backup_result_failed_headline)
            findViewById<TextView>(R.id.tv_result_banner).visibility = View.GONE
            findViewById<TextView>(R.id.tv_retry_link).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btn_result_action).text =
                getString(R.string.backup_result_action_retry)
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_retry_link).setOnClickListener { navigateRetry() }
        findViewById<TextView>(R.id.btn_result_action).setOnClickListener {
            // Uses the same flag that chose the label above, so the action always matches the
            // button text.
            if (overall) finish() else navigateRetry()
        }
    }

    /**
     * @Description 回到备份文件选择页，并关闭本页。
     */
    private fun navigateRetry() {
        val i = Intent(this, SelectBackupFilesActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a selection page already in the task, dropping
        // activities above it, instead of stacking a new copy.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(i)
        finish()
    }

    override fun setContentLayout(): Int {
        return R.layout.activity_backup_result
    }

    companion object {
        /**
         * The same keys are used by start and initData; a mismatch makes initData fall back to the
         * defaults without an error.
         */
        const val EXTRA_SUCCESS_BYTES = "backup_result_success_bytes"
        const val EXTRA_FAIL_BYTES = "backup_result_fail_bytes"
        const val EXTRA_OVERALL_SUCCESS = "backup_result_overall_success"

        /**
         * @Description 打开结果页，传入成功/失败字节数及是否全部成功。
         */
        fun start(activity: Activity, successBytes: Long, failBytes: Long, overallSuccess: Boolean) {
            val intent = Intent(activity, BackupResultActivity::class.java)
            intent.putExtra(EXTRA_SUCCESS_BYTES, successBytes)
            intent.putExtra(EXTRA_FAIL_BYTES, failBytes)
            intent.putExtra(EXTRA_OVERALL_SUCCESS, overallSuccess)
            activity.startActivity(intent)
        }
    }
}
