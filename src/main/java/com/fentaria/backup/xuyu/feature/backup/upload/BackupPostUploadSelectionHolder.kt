/*
 * A single process-wide slot: the upload page writes the succeeded keys, the selection page reads
 * them, and clear empties the slot again.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

/**
 * 上传页交给选择页的「本次已确认上传成功」的文件键；null 表示没有待处理的结果。
 */
object BackupPostUploadSelectionHolder {

    @Volatile
    private var keys: Set<BackupLocalFileKey>? = null

    val succeededKeys: Set<BackupLocalFileKey>?
        get() = keys

    fun setSucceededKeys(succeeded: Set<BackupLocalFileKey>) {
        keys = succeeded
    }

    fun clear() {
        keys = null
    }
}
