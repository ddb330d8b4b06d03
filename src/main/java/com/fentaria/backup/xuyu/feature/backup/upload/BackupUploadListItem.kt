/*
 * Describes one uploaded file's name, size, folder and detected type, with its success flag and a
 * nullable failure reason.
 */
package com.fentaria.backup.xuyu.feature.backup.upload

data class BackupUploadListItem(
    val uploadId: String,
    val fileName: String,
    val fileSize: Long,
    val folderPath: String,
    val detectedType: String,
    val success: Boolean,
    val failReason: String?,
)
