/*
 * Summarizes an upload with success and failure counts and sizes, a backup status string, and the
 * per-file items.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

data class BackupUploadListResult(
    val successCount: Int,
    val failCount: Int,
    val successSize: Long,
    val failSize: Long,
    val backupStatus: String,
    val items: List<BackupUploadListItem>,
)
