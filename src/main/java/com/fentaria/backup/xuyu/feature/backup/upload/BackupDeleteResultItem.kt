/*
 * Outcome for one file, named by folder path and file name, with an optional failure reason.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

data class BackupDeleteResultItem(
    val folderPath: String,
    val fileName: String,
    val success: Boolean,
    val failReason: String?
)
