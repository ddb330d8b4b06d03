/*
 * Entry screen for cloud backup. It inflates its layout, applies the status bar setup to the top
 * bar, and sends its two image cards to the backup file picker and the cloud records screens. The
 * back icon closes the activity.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

import android.widget.ImageView
import android.widget.RelativeLayout
import com.fentaria.backup.xuyu.R
import com.fentaria.backup.xuyu.base.BaseActivity
import com.fentaria.backup.xuyu.feature.backup.vault.CloudRecordsHubActivity
import unnamed.extClick
import unnamed.internalStartActivity

class CloudBackupActivity : BaseActivity() {

    override fun setContentLayout(): Int = R.layout.activity_cloud_backup

    override fun initData() {
        val top: RelativeLayout = findViewById(R.id.rl_top)
        setStatusBar(top, true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Both cards are wired through extClick, unlike the back icon, which uses a plain click
        // listener.
        findViewById<ImageView>(R.id.iv_cloud_upload_card).extClick {
            onCloudUploadClick()
        }
        findViewById<ImageView>(R.id.iv_cloud_records_card).extClick {
            onCloudRecordsClick()
        }
    }

    /** 进入选择备份文件页面 */
    private fun onCloudUploadClick() {
        internalStartActivity(SelectBackupFilesActivity::class.java)
    }

    /** 进入云端记录页面 */
    private fun onCloudRecordsClick() {
        internalStartActivity(CloudRecordsHubActivity::class.java)
    }
}
