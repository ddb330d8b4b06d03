/*
 * Shows the outcome screen after a restore, reading two byte totals and an overall-success flag
 * from the launching intent. The companion start puts those three values under its extra keys, and
 * initData reads them back under the same keys, so the two must stay in step. initData fills the
 * size labels, then switches the icon, headline, banner, footer hint and main button between a
 * success layout and a failure layout. On failure, both the retry link and the main button lead
 * back to the cloud records hub and close this screen.
 */
package com.fentaria.backup.xuyu.feature.backup.recover

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import com.fentaria.backup.xuyu.feature.backup.upload.BackupSizeFormat
import com.fentaria.backup.xuyu.feature.backup.vault.CloudRecordsHubActivity

import unnamed.AppUtils

class RestoreResultActivity : BaseActivity() {

    override fun setContentLayout(): Int = R.layout.activity_backup_result

    override fun initData() {
        val rlTop: RelativeLayout = findViewById(R.id.rl_top)
        setStatusBar(rlTop, true)

        // Missing extras fall back to 0 bytes and to failure, so a launch without extras shows the
        // failure layout with two zero sizes.
        val successBytes = intent.getLongExtra(EXTRA_SUCCESS_BYTES, 0L)
        val failBytes = intent.getLongExtra(EXTRA_FAIL_BYTES, 0L)
        val overallSuccess = intent.getBooleanExtra(EXTRA_OVERALL_SUCCESS, false)

        findViewById<TextView>(R.id.tv_title).text = getString(R.string.restore_progress_title)
        findViewById<TextView>(R.id.tv_success_items_label).text = getString(R.string.restore_result_success_items)
        findViewById<TextView>(R.id.tv_fail_items_label).text = getString(R.string.restore_result_fail_items)
        findViewById<TextView>(R.id.tv_success_size).text = BackupSizeFormat.format(successBytes)
        findViewById<TextView>(R.id.tv_fail_size).text = BackupSizeFormat.format(failBytes)

        // Each branch sets visibility explicitly for the banner, hint and retry link, so the
        // layout's defaults do not decide what shows.
        if (overallSuccess) {
            findViewById<ImageView>(R.id.iv_symbol).setImageResource(R.mipmap.backup_oval_success_large)
            findViewById<TextView>(R.id.tv_result_headline).text = getString(R.string.restore_result_complete_headline)
            findViewById<TextView>(R.id.tv_result_banner).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_result_banner).text = getString(R.string.restore_result_thank_you)
            findViewById<TextView>(R.id.tv_retry_link).visibility = View.GONE
            findViewById<TextView>(R.id.tv_restore_footer_hint).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_restore_footer_hint).text = getString(R.string.restore_footer_go_files_hint)
            // Tapping the hint only shows a toast and starts no navigation.
            findViewById<TextView>(R.id.tv_restore_footer_hint).setOnClickListener {
                AppUtils.showShortToast(
                    this,
                    getString(R.string.restore_go_files_toast)
                )
            }
            findViewById<TextView>(R.id.btn_result_action).text = getString(R.string.restore_done)
        } else {
            findViewById<ImageView>(R.id.iv_symbol).setImageResource(R.mipmap.backup_oval_fail_large)
            findViewById<TextView>(R.id.tv_result_headline).text = getString(R.string.restore_result_failed_headline)
            findViewById<TextView>(R.id.tv_result_banner).visibility = View.GONE
            findViewById<TextView>(R.id.tv_restore_footer_hint).visibility = View.GONE
            findViewById<TextView>(R.id.tv_retry_link).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_retry_link).text = getString(R.string.restore_retry_link)
            findViewById<TextView>(R.id.btn_result_action).text = getString(R.string.restore_retry_action)
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // The listener is set in both cases, but the link can only be tapped on failure, because
        // success sets it to GONE.
        findViewById<TextView>(R.id.tv_retry_link).setOnClickListener { navigateRetryHub() }
        findViewById<TextView>(R.id.btn_result_action).setOnClickListener {
            // The same button closes the screen after success and returns to the hub after
            // failure, matching the label set above.
            if (overallSuccess) finish() else navigateRetryHub()
        }
    }

    private fun navigateRetryHub() {
        val intent = Intent(this, CloudRecordsHubActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses a hub already in the task and drops the screens above
        // it, instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        // Finishing also removes this screen when no hub was in the back stack and so nothing was
        // cleared.
        finish()
    }

    companion object {
        const val EXTRA_SUCCESS_BYTES = "restore_result_success_bytes"
        const val EXTRA_FAIL_BYTES = "restore_result_fail_bytes"
        const val EXTRA_OVERALL_SUCCESS = "restore_result_overall_success"

        /**
         * No flags are added, so the result screen is pushed on top of the caller, which stays in
         * the back stack.
         */
        fun start(
            activity: Activity,
            successBytes: Long,
            failBytes: Long,
            overallSuccess: Boolean
        ) {
            val intent = Intent(activity, RestoreResultActivity::class.java).apply {
                putExtra(EXTRA_SUCCESS_BYTES, successBytes)
                putExtra(EXTRA_FAIL_BYTES, failBytes)
                putExtra(EXTRA_OVERALL_SUCCESS, overallSuccess)
            }
            activity.startActivity(intent)
        }
    }
}
